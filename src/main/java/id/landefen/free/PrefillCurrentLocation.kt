/*
 * Wraps the register dialog's use-current-location step as a no-argument function. It holds the
 * views and shared holders it needs and passes them unchanged to
 * MainActivity.prefillFromCurrentLocation when invoked. The province lists are passed as
 * Ref.ObjectRef holders rather than as list snapshots, so the call gets the holders whose contents
 * can change after construction.
 */
package id.landefen.free

import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.net.LocationProvinceOption

import kotlin.jvm.internal.Ref

/** Function reference that runs the register dialog's prefill-from-current-location step. */
internal class PrefillCurrentLocation(
    private val useCurrentLocation: TextView,
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val error2: TextView?,
    private val spCountry: Spinner,
    private val countryCodes: List<String>,
    private val provinceNames: Ref.ObjectRef<List<String>>,
    private val spProvince: Spinner,
    private val provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    private val spCity: Spinner,
    private val foreignCityPicker: MainActivity.InternationalCityPicker,
) : () -> Unit {
    /**
     * Each invocation forwards the same arguments that were captured at construction.
     */
    override fun invoke() {
        MainActivity.prefillFromCurrentLocation(
            useCurrentLocation,
            activity,
            dialog,
            error2,
            spCountry,
            countryCodes,
            provinceNames,
            spProvince,
            provinces,
            spCity,
            foreignCityPicker,
        )
    }
}
