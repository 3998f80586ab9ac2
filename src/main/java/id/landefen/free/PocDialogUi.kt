package id.landefen.free

import android.app.Dialog
import android.view.ViewGroup
import android.view.WindowManager

/**
 * Gives a shown dialog the launcher look: launcher styling, responsive sizes and D-pad focus on its
 * decor, and a width that fits compact radio screens.
 */
object PocDialogUi {

    fun apply(dialog: Dialog) {
        val window = dialog.window ?: return
        val decor = window.decorView
        if (PocSystemBars.isCompactRadio(dialog.context)) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        PocLauncherUi.prepare(decor)
        PocResponsiveUi.prepare(decor)
        PocDpadUi.prepare(decor)
    }
}
