/*
 * For each non-null message, the update signal is marked consumed and power intent, PTT, toggle
 * and radio are switched off. Only then is the message shown unchanged in the update dialog.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

/**
 * Dipanggil saat sinyal update-required diterima.
 * Menghentikan PTT & menampilkan pesan update aplikasi.
 */
class UpdateRequiredCollector(private val activity: MainActivity) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            activity.pttViewModel.consumeUpdateRequired()
            activity.powerIntent = false
            activity.pttViewModel.stop()
            activity.setToggleChecked(false)
            activity.applyRadioState(false)
            activity.showUpdateRequiredDialog(value)
        }
    }
}
