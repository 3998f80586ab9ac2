/*
 * Keyed reads of a JSON-like object: strings, longs, presence and null checks.
 */
package id.landefen.free.dm

interface DmJson {
    fun optString(key: String): String
    fun optLong(key: String): Long
    fun has(key: String): Boolean
    fun isNull(key: String): Boolean
}
