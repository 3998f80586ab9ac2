/*
 * Carries inspect's details of a pending device request for approve.
 */
package id.landefen.free.net

data class DeviceCodePreview(
    val requestId: String,
    val code: String,
    val deviceLabel: String,
    val clientKind: String,
)
