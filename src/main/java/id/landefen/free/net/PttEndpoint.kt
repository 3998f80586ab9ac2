/*
 * Describes the two kinds of PTT connection target. The label gives each one a display string: the
 * URL, or host:port.
 */
package id.landefen.free.net

/** Where PttClient connects: a WebSocket URL, or TLS over a raw TCP socket (DirectSocket). */
sealed class PttEndpoint {
    abstract val label: String

    data class WebSocket(val url: String) : PttEndpoint() {
        override val label: String get() = url
    }

    data class DirectSocket(val host: String, val port: Int) : PttEndpoint() {
        override val label: String get() = "$host:$port"
    }
}
