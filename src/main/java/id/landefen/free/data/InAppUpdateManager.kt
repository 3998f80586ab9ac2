package id.landefen.free.data

import android.app.Activity
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import android.content.IntentSender

/**
 * Mengelola update otomatis di dalam aplikasi lewat Google Play In-App Updates API.
 * Menggunakan FLEXIBLE flow: user bisa lanjut memakai app sambil update didownload diam‑diam,
 * lalu dipasang setelah dikonfirmasi (onDownloaded -> completeUpdate).
 */
class InAppUpdateManager(
    activity: Activity,
    private val launcher: ActivityResultLauncher<IntentSenderRequest>,
    private val onDownloaded: () -> Unit
) {

    companion object { private const val TAG = "InAppUpdate" }

    private val manager: AppUpdateManager = AppUpdateManagerFactory.create(activity)

    // Listener yang memanggil onDownloaded saat update selesai diunduh (siap dipasang).
    private val listener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // This can fire together with onResume's check, so onDownloaded must tolerate being
            // called more than once.
            onDownloaded()
        }
    }

    /**
     * Cek ketersediaan update dan mulai alur FLEXIBLE jika tersedia.
     */
    fun checkForUpdate() {
        // The listener is registered on every call and stays registered until unregister() is
        // called.
        manager.registerListener(listener)

        val infoTask = manager.appUpdateInfo

        infoTask.addOnSuccessListener { info ->

            val updateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            val flexibleAllowed = info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)

            // The flow starts only when an update exists and FLEXIBLE is allowed; otherwise
            // nothing happens and the user is not told.
            if (updateAvailable && flexibleAllowed) {
                try {
                    manager.startUpdateFlowForResult(
                        info,
                        launcher,
                        AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE)
                    )
                } catch (e: IntentSender.SendIntentException) {
                    // A launch failure is logged and dropped, so no update prompt appears on this
                    // check.
                    Log.w(TAG, "Gagal memulai alur update", e)
                }
            }
        }.addOnFailureListener { e ->
            Log.d(TAG, "Cek update gagal/dilewati: ${e.message}")
        }
    }

    /**
     * Panggil dari onResume untuk memeriksa apakah update sudah selesai diunduh
     * sehingga bisa ditawarkan instalasi.
     */
    fun onResume() {
        // The listener misses a download that finishes while the activity is not resumed; this
        // check catches that case.
        val infoTask = manager.appUpdateInfo

        infoTask.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                onDownloaded()
            }
        }
    }

    /**
     * Memasang update yang sudah diunduh (memicu restart aplikasi).
     */
    fun completeUpdate() {
        manager.completeUpdate()
    }

    fun unregister() {
        // Any exception is ignored, so teardown can call this even when checkForUpdate never ran.
        try {
            manager.unregisterListener(listener)
        } catch (e: Exception) {
            // abaikan
        }
    }
}
