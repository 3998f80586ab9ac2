/*
 * Caches banner URLs as one newline-joined string alongside the version they belong to.
 */
package id.landefen.free.data

internal fun androidx.datastore.preferences.core.MutablePreferences.saveBannerCache(
    version: Int,
    urls: List<String>,
) {
    this[UserDataStore.KEY_BANNER_VERSION] = version
    this[UserDataStore.KEY_BANNER_URLS] = urls.joinToString(separator = "\n")
}
