package id.landefen.free.audio

import android.content.Context
import android.media.AudioManager
import android.util.Log

class AudioFocusController(private val appContext: Context) {
    companion object { private const val TAG = "AudioFocus" }

    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    var onFocusLost: (() -> Unit)? = null
    // Dipanggil setelah onFocusLost saat panggilan telepon/VOIP terdeteksi.
    var onFocusLostToCall: (() -> Unit)? = null
    var onFocusGained: (() -> Unit)? = null

    @Volatile private var callActive = false

    // Deteksi state panggilan murni dari mode AudioManager, tanpa mengambil audio focus.
    fun pollCallState() {
        // If the mode cannot be read, it falls back to MODE_NORMAL, which is treated as no call.
        val mode = try { audioManager.mode } catch (_: Exception) { AudioManager.MODE_NORMAL }
        // IN_CALL dan RINGING selalu panggilan. Mode komunikasi hanya dianggap
        // panggilan jika bukan kita sendiri yang memegangnya (routing mic Bluetooth).
        val isCall = mode == AudioManager.MODE_IN_CALL ||
            mode == AudioManager.MODE_RINGTONE ||
            (mode == AudioManager.MODE_IN_COMMUNICATION && !BluetoothMicRouter.ownsCommunicationMode)
        // Edge-triggered: the callbacks fire only when the state changes, so repeated polls during
        // one call invoke them once.
        if (isCall && !callActive) {
            callActive = true
            Log.d(TAG, "Telepon/VOIP terdeteksi (mode=$mode) — tutup gate + stop capture")
            onFocusLost?.invoke()
            onFocusLostToCall?.invoke()
        } else if (!isCall && callActive) {
            callActive = false
            Log.d(TAG, "Telepon selesai (mode=$mode) — buka kembali audio gate")
            onFocusGained?.invoke()
        }
    }
}
