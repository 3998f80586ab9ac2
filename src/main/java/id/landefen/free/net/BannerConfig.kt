/*
 * Pairs a version number with a list of banner URLs.
 */
package id.landefen.free.net

data class BannerConfig(
    val version: Int,
    val urls: List<String>,
)
