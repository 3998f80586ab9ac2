package id.landefen.free.data

import android.view.KeyEvent

/** Routes the bound hardware key (a headset or device PTT button) to [PttManager]'s hardware talk. */
object PttHardwareBridge {
    @Volatile private var hwEnabled = true
    @Volatile private var hwKeycode = HwPttKeyCodes.DEFAULT
    /** Toggle mode: one press starts talk, the next ends it; otherwise talk lasts while the key is held. */
    @Volatile private var toggleMode = false

    fun setHwEnabled(enabled: Boolean) { hwEnabled = enabled }

    /** 0 (nothing bound) falls back to [HwPttKeyCodes.DEFAULT]. */
    fun setHwKeycode(code: Int) { hwKeycode = code.takeIf { it > 0 } ?: HwPttKeyCodes.DEFAULT }

    fun setToggleMode(enabled: Boolean) { toggleMode = enabled }

    fun keyLabel(code: Int): String = when (val c = code.takeIf { it > 0 } ?: HwPttKeyCodes.DEFAULT) {
        KeyEvent.KEYCODE_HEADSETHOOK -> "Tombol headset"
        KeyEvent.KEYCODE_VOLUME_UP -> "Volume naik"
        KeyEvent.KEYCODE_VOLUME_DOWN -> "Volume turun"
        else -> KeyEvent.keyCodeToString(c).removePrefix("KEYCODE_").replace('_', ' ')
    }

    /** Handles a key event of the bound key; returns true when it was consumed. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (!hwEnabled || event.keyCode != hwKeycode) return false
        when (event.action) {
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                if (toggleMode) PttManager.toggleHardwareTalkFromService() else PttManager.setHardwareTalkFromService(true)
            }
            KeyEvent.ACTION_UP -> if (!toggleMode) PttManager.setHardwareTalkFromService(false)
        }
        return true
    }
}
