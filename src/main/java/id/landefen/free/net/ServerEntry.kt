/*
 * One server endpoint given by type, host and port, with order and retry values.
 */
package id.landefen.free.net

internal data class ServerEntry(
    val type: String,
    val order: Int,
    val retry: Int,
    val host: String,
    val port: Int
)
