/*
 * Keeps the register dialog's location fields in step with the country spinner. On each selection
 * it resolves the chosen code through MainActivity.selectedCountryCode. Only when that code
 * differs from the one in the shared activeCountryCode holder does it reset the foreign city
 * picker and store the new code. The field layout is refreshed on every selection event and also
 * when nothing is selected.
 */
package id.landefen.free

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout

import kotlin.jvm.internal.Ref

/** Updates location fields and resets the foreign city picker whenever the country changes. */
class CountrySelectionListener internal constructor(
    private val activeCountryCode: Ref.ObjectRef<String>,
    private val foreignCityPicker: MainActivity.InternationalCityPicker,
    private val countryCodes: List<String>,
    private val spCountry: Spinner,
    private val provinceLabel: TextView,
    private val spProvince: Spinner,
    private val cityLabel: TextView,
    private val spCity: Spinner,
    private val foreignCityLayout: TextInputLayout,
    private val locationHint: TextView,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selectedCode = MainActivity.selectedCountryCode(countryCodes, spCountry)
        // Comparing with the stored code means that choosing the same country again leaves the
        // foreign city picker as it is.
        if (activeCountryCode.element != selectedCode) {
            foreignCityPicker.onCountryChanged()
            activeCountryCode.element = selectedCode
        }
        // This runs even when the country is unchanged, so the province, city and foreign-city
        // fields follow every selection event.
        MainActivity.updateLocationFields(
            provinceLabel,
            spProvince,
            cityLabel,
            spCity,
            foreignCityLayout,
            locationHint,
            countryCodes,
            spCountry,
        )
    }

    /**
     * With no selection, the fields are still refreshed from whatever selectedCountryCode returns
     * for the spinner.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        MainActivity.updateLocationFields(
            provinceLabel,
            spProvince,
            cityLabel,
            spCity,
            foreignCityLayout,
            locationHint,
            countryCodes,
            spCountry,
        )
    }
}
