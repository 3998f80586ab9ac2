/*
 * Hands the picked image URI to the activity's imageProcessor and suspends until it finishes.
 */
package id.landefen.free

import android.net.Uri

internal suspend fun DirectChatActivity.prepareSelectedImage(uri: Uri) = imageProcessor.prepare(uri)
