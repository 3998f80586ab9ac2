/*
 * Pairs a sender's id and name with a count and a millisecond timestamp.
 */
package id.landefen.free.data

data class PokeEntry(
    val fromId: Int,
    val fromName: String,
    val count: Int,
    val lastAtMs: Long
)
