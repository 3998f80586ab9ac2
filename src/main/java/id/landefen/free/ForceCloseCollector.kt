/*
 * Each non-null title-and-message pair is first marked consumed, then power intent, PTT, toggle
 * and radio are all switched off. Only after that is one dialog chosen, by case-insensitive
 * keyword checks on the pair.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

/**
 * Dipanggil saat sinyal force-close diterima.
 * Menghentikan PTT, lalu menampilkan dialog update, dialog lokasi wajib,
 * atau info pemutusan koneksi sesuai judul dan pesan.
 */
class ForceCloseCollector(private val activity: MainActivity) : FlowCollector<Pair<String, String>?> {
    override suspend fun emit(value: Pair<String, String>?) {
        if (value != null) {
            activity.pttViewModel.consumeForceClose()
            activity.powerIntent = false
            activity.pttViewModel.stop()
            activity.setToggleChecked(false)
            activity.applyRadioState(false)
            
            val title = value.first
            val msg = value.second
            
            // Update is checked before location, so a title such as "Lokasi Versi" shows the
            // update dialog.
            val isUpdate = title.contains("Versi", true) || msg.contains("update", true) || msg.contains("perbarui", true)
            val isLoc = title.contains("Lokasi", true)
            
            if (isUpdate) {
                // A blank message falls back to the fixed update text.
                activity.showUpdateRequiredDialog(msg.ifBlank { "Versi aplikasi terlalu lama. Mohon perbarui dari Play Store untuk melanjutkan." })
            } else if (isLoc) {
                // Uses the logged-in user, or an empty string when there is none.
                activity.showForcedLocationDialog(activity.authViewModel.loggedInUser.value ?: "")
            } else {
                // Anything else, such as the title "Info", gets an OK-only dialog; a blank title
                // becomes "Koneksi Diputus".
                activity.showInfoDialog(
                    icon      = R.drawable.ic_block_red,
                    iconBg    = R.drawable.circle_red_soft,
                    title     = title.ifBlank { "Koneksi Diputus" },
                    msg       = msg,
                    confirm   = "OK",
                    onConfirm = null,
                )
            }
        }
    }
}
