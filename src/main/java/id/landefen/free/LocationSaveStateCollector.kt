/*
 * Mirrors the location save state onto the Simpan button. locSaving keeps the previous value, so
 * the dialog is dismissed only when a save goes from true to false with no privacy error.
 */
package id.landefen.free

import android.widget.TextView

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class LocationSaveStateCollector(
    private val saveBtn: TextView,
    private val locSaving: Ref.BooleanRef,
    private val activity: MainActivity,
    private val dialog: PocPage,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        saveBtn.isEnabled = !value
        saveBtn.text = if (value) "Menyimpan…" else "Simpan"
        if (locSaving.element &&
            !value &&
            activity.authViewModel.locationPrivacyError.value == null
        ) {
            dialog.dismiss()
        }
        // Stored last, so the check above compares against the previous emission.
        locSaving.element = value
    }
}
