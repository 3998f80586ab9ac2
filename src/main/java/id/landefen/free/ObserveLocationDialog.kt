/*
 * Binds the location dialog's views to the auth view model by launching one coroutine per flow in
 * the caller's scope, so each flow updates its own views independently. The Ref holders belong to
 * the caller, so flags such as locSaving and modeInitialized keep their values across emissions
 * and outside this function.
 */
package id.landefen.free

import android.view.View
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import id.landefen.free.net.LocationProvinceOption
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.observeLocationDialog(
    activity: MainActivity,
    provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    spProvince: Spinner,
    spCity: Spinner,
    saveBtn: TextView,
    locSaving: Ref.BooleanRef,
    dialog: PocPage,
    errorView: TextView,
    detected: TextView,
    modeInitialized: Ref.BooleanRef,
    rbManual: RadioButton,
    rbReal: RadioButton,
    manualPanel: View,
    applyModeUi: (RadioButton, View, TextView) -> Unit,
) {
    launch { activity.collectLocationOptions(provinces, spProvince, spCity) }
    launch {
        // Busy-state handling is delegated to LocationSaveStateCollector, which receives the
        // shared locSaving flag along with the dialog.
        activity.authViewModel.locationPrivacyBusy.collect(LocationSaveStateCollector(saveBtn, locSaving, activity, dialog))
    }
    launch {
        activity.authViewModel.locationPrivacyError.collect { err ->
            if (err != null) {
                errorView.text = err
                errorView.visibility = View.VISIBLE
                // The message stays visible after it is consumed, because nothing here hides
                // errorView again.
                activity.authViewModel.consumeLocationPrivacyError()
            }
        }
    }
    launch {
        activity.authViewModel.locationDetectedText.collect { txt ->
            detected.text = txt.ifBlank { "Mendeteksi lokasi…" }
        }
    }
    launch {
        activity.authViewModel.locationMode.collect { mode ->
            // Only the first emitted mode selects the initial radio button
            if (!modeInitialized.element) {
                modeInitialized.element = true
                // Any mode other than "manual" selects rbReal.
                if (mode == "manual") rbManual.isChecked = true else rbReal.isChecked = true
                applyModeUi(rbManual, manualPanel, detected)
            }
        }
    }
}
