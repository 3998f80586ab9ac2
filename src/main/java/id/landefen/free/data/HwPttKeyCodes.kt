package id.landefen.free.data

import android.view.KeyEvent

/** Hardware PTT key codes. */
object HwPttKeyCodes {
    /** The headset's PTT button: the key used while none is bound (the store keeps 0 then). */
    const val DEFAULT = KeyEvent.KEYCODE_HEADSETHOOK
}
