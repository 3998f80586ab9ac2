package id.landefen.free

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Waspada: Mengamati perubahan state kanal dan pesan hasil aksi (saat dialog masih terbuka).
 */
class PrivateTalkDialogWatcher(
    private val activity: MainActivity,
    private val number: Int,
    private val enableSwitch: SwitchCompat,
    private val keySection: View,
    private val current: TextView,
    private val status: TextView,
) {
    /**
     * Waspada: Menjalankan dua koleksi flow secara konkuren selama parent scope masih hidup.
     */
    fun run(scope: CoroutineScope) {
        // Each collect suspends, so each one needs its own coroutine. Run one after the other, the
        // second would never start. Both stop when the scope is cancelled.
        scope.launch {
            PrivateTalkKeyWatcher(activity, number, enableSwitch, keySection, current).run()
        }
        scope.launch { PrivateTalkStatusWatcher(activity, status).run() }
    }
}
