/*
 * Keeps one MediaSession that unpacks media button intents into KeyEvents and offers them to
 * PttHardwareBridge. open creates the session once, close releases it, and reassertDuringSco
 * toggles it to regain button priority.
 */
package id.landefen.free.data

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.view.KeyEvent

/**
 * Memegang MediaSession yang membawa tombol headset/Bluetooth ke PTT hardware.
 */
object PttMediaButtonCapture {
    /** Opened by the radio service once it routes media buttons to the hardware PTT. */
    @Volatile private var session: MediaSession? = null

    /** Opens the session; its media buttons go to [PttHardwareBridge]. */
    fun open(context: Context) {
        // A second open is ignored while a session exists; close must run before a new session can
        // be created.
        if (session != null) return
        session = MediaSession(context, "PttMediaButtons").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                    @Suppress("DEPRECATION")
                    val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    // Returns true when the bridge consumes the key; a missing or rejected key
                    // goes to default handling.
                    return (event != null && PttHardwareBridge.handleKeyEvent(event)) || super.onMediaButtonEvent(mediaButtonIntent)
                }
            })
            isActive = true
        }
    }

    fun close() {
        session?.release()
        session = null
    }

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
