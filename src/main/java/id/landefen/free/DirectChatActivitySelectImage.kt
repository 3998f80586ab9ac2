/*
 * Prepares a picked image on the IO dispatcher and installs it as the selected attachment, unless
 * a newer selection began meanwhile. Through the generation check, only the latest selection
 * resets imagePrepareJob, mediaUploadInFlight, the banner and the send button, and the source file
 * is deleted on every exit.
 */
package id.landefen.free

import android.net.Uri
import id.landefen.free.dm.DmImageProcessor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DirectChatActivity.selectImage(generation: Int, sourceFileToDelete: File?, uri: Uri) {
        var prepared: DmImageProcessor.PreparedImage? = null
        fun cleanup() {
            sourceFileToDelete?.delete()
            if (generation == imageSelectionGeneration) {
                imagePrepareJob = null
                mediaUploadInFlight = false
                applyBanner()
                updateSendButtonMode()
            }
        }
        try {
            prepared = withContext(Dispatchers.IO) { prepareSelectedImage(uri) }
            // A newer selection started meanwhile: discard this result.
            if (generation != imageSelectionGeneration) {
                prepared?.file?.delete()
                return cleanup()
            }
            // A null result clears the selection and shows a toast instead of installing anything.
            prepared =
                prepared ?: run {
                    selectedImageUri = null
                    selectedImageCaption = ""
                    toast("Foto tidak dapat diproses. Pilih foto lain.")
                    return cleanup()
                }
            selectedPreparedImage = prepared
            selectedImageUri = Uri.fromFile(prepared.file)
            showSelectedImagePreview(prepared)
            cleanup()
        } catch (error: Throwable) {
            // On any error, the prepared file is removed and cleanup runs before the error,
            // cancellation included, is rethrown.
            prepared?.file?.delete()
            cleanup()
            throw error
        }
    }
