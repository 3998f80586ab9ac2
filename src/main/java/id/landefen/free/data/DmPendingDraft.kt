/*
 * Pairs a draft's localId with its body text as one immutable value.
 */
package id.landefen.free.data

data class DmPendingDraft(
    val localId: String,
    val body: String
)
