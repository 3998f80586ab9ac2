package id.landefen.free.data

import android.media.session.MediaSession

/**
 * Memegang MediaSession yang membawa tombol headset/Bluetooth ke PTT hardware.
 */
object PttMediaButtonCapture {
    /** Opened by the radio service once it routes media buttons to the hardware PTT. */
    @Volatile private var session: MediaSession? = null

    /**
     * Saat SCO naik, sistem memberi tombol media ke sesi aktif terbaru; sesi ini diaktifkan ulang
     * agar kembali di depan dan tombol PTT headset tetap sampai ke aplikasi.
     */
    fun reassertDuringSco() {
        val s = session ?: return
        try {
            s.isActive = false
            s.isActive = true
        } catch (_: Exception) {}
    }
}
