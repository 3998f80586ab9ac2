/*
 * Adds a public message id to a comma-separated seen list, keeping the newest 50 unique ids.
 */
package id.landefen.free.data

internal fun androidx.datastore.preferences.core.MutablePreferences.addSeenPublicMessageId(id: Long) {
    // distinct keeps an existing id at its old position, and unparseable entries drop out: stored
    // "4,x,7" plus 4 stays "4,7".
    val seen = (this[UserDataStore.KEY_PUBLIC_MSG_SEEN]
        ?.split(',')
        ?.mapNotNull { it.trim().toLongOrNull() }
        ?: emptyList())
        .plus(id)
        .distinct()
        .takeLast(50)
    this[UserDataStore.KEY_PUBLIC_MSG_SEEN] = seen.joinToString(",")
}
