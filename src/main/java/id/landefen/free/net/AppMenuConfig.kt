/*
 * Holds extra menu entries, which are empty when none are supplied.
 */
package id.landefen.free.net

data class AppMenuConfig(
    val extraMenus: List<ExtraMenuItem> = emptyList(),
)
