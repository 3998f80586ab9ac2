/*
 * Keeps the hardware key settings in volatile fields: the setters write them and handleKeyEvent
 * reads them, possibly on another thread. handleKeyEvent matches each event against the bound
 * code, may bring the app forward, and maps key down and up to PttManager's hardware talk, either
 * press-and-hold or toggle.
 */
package id.landefen.free.data

import android.view.KeyEvent

/** Routes the bound hardware key (a headset or device PTT button) to [PttManager]'s hardware talk. */
object PttHardwareBridge {
    @Volatile private var hwEnabled = true
    @Volatile private var hwKeycode = HwPttKeyCodes.DEFAULT
    /** Toggle mode: one press starts talk, the next ends it; otherwise talk lasts while the key is held. */
    @Volatile private var toggleMode = false
    /** Open-app: a press of the bound key, a volume key excepted, brings MainActivity to the front when it is not there. */
    @Volatile private var openApp = false

    fun setHwEnabled(enabled: Boolean) { hwEnabled = enabled }

    /** 0 (nothing bound) falls back to [HwPttKeyCodes.DEFAULT]. */
    fun setHwKeycode(code: Int) { hwKeycode = code.takeIf { it > 0 } ?: HwPttKeyCodes.DEFAULT }

    fun setToggleMode(enabled: Boolean) { toggleMode = enabled }

    fun setOpenApp(enabled: Boolean) { openApp = enabled }

    /**
     * Applies the same fallback as setHwKeycode, so 0 is labelled as the headset button; unnamed
     * codes use the platform name, so KEYCODE_CAMERA shows as "CAMERA".
     */
    fun keyLabel(code: Int): String = when (val c = code.takeIf { it > 0 } ?: HwPttKeyCodes.DEFAULT) {
        KeyEvent.KEYCODE_HEADSETHOOK -> "Tombol headset"
        KeyEvent.KEYCODE_VOLUME_UP -> "Volume naik"
        KeyEvent.KEYCODE_VOLUME_DOWN -> "Volume turun"
        else -> KeyEvent.keyCodeToString(c).removePrefix("KEYCODE_").replace('_', ' ')
    }

    /** Handles a key event of the bound key; returns true when it was consumed. [inFront]: MainActivity has the key. */
    fun handleKeyEvent(event: KeyEvent, inFront: Boolean = false): Boolean {
        // Other keys, and every key while disabled, return false so the caller handles them
        // normally.
        if (!hwEnabled || event.keyCode != hwKeycode) return false
        when (event.action) {
            // Only the first down of a press acts; auto-repeat downs are consumed but ignored, so
            // holding the key does not restart talk.
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                if (openApp && !inFront && hwKeycode != KeyEvent.KEYCODE_VOLUME_UP && hwKeycode != KeyEvent.KEYCODE_VOLUME_DOWN) {
                    PttManager.appContext?.let { it.packageManager.getLaunchIntentForPackage(it.packageName)?.let(it::startActivity) }
                }
                if (toggleMode) PttManager.toggleHardwareTalkFromService() else PttManager.setHardwareTalkFromService(true)
            }
            // In toggle mode key-up does nothing, and the next press ends talk through the toggle.
            KeyEvent.ACTION_UP -> if (!toggleMode) PttManager.setHardwareTalkFromService(false)
        }
        return true
    }
}
