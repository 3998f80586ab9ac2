/*
 * Collects the view model's location options while the calling coroutine runs, and each emission
 * replaces the shared province list. The province spinner is built once, at the first non-empty
 * emission. Both its listener and the initial call fill the city spinner from the current list.
 */
package id.landefen.free

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

import id.landefen.free.net.LocationProvinceOption

import kotlin.jvm.internal.Ref

internal suspend fun MainActivity.collectLocationOptions(
    provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    spProvince: Spinner,
    spCity: Spinner,
) {
    authViewModel.locationOptions.collect { opts ->
        provinces.element = opts
        if (opts.isNotEmpty() && spProvince.adapter == null) {
            spProvince.adapter = showLocationDialogSpinnerAdapter(opts.map { it.name })
            spProvince.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long,
                    ) {
                        // Reads the provinces through the Ref, so it sees the latest emitted list,
                        // not the one present when the adapter was set.
                        showLocationDialogBindCities(provinces, spCity, position)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
            showLocationDialogBindCities(provinces, spCity, 0)
        }
    }
}
