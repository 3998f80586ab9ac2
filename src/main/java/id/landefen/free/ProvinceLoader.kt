package id.landefen.free

import android.widget.ArrayAdapter
import android.widget.Spinner

import id.landefen.free.net.ApiResult
import id.landefen.free.net.LocationProvinceOption
import id.landefen.free.net.RakomApi

import kotlin.jvm.internal.Ref

/**
 * Fetches provinces from [RakomApi.getPublicLocationOptions], populates the province spinner
 * and rebinds the cities if a province is already selected.
 */
internal class ProvinceLoader(
    private val provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    private val provinceNames: Ref.ObjectRef<List<String>>,
    private val activity: MainActivity,
    private val provHint: String,
    private val spProvince: Spinner,
    private val cityHint: String,
    private val spCity: Spinner,
) {
    /**
     * On a failed call or an empty list, the previous provinces, names and spinner adapter are all
     * kept unchanged.
     */
    suspend fun load() {
        val pubRes = RakomApi.getPublicLocationOptions()
        if (pubRes is ApiResult.Success && pubRes.data.isNotEmpty()) {
            provinces.element = pubRes.data
            provinceNames.element = provinces.element.map { it.name }
            // Position 0 is the hint entry. It is read before the new adapter resets the selection.
            val preProv = spProvince.selectedItemPosition - 1
            // The hint is prepended, so spinner position equals province index plus one; position
            // 3 maps to provinces[2].
            spProvince.adapter = ArrayAdapter(activity, R.layout.spinner_item_auth, listOf(provHint) + provinceNames.element)
                .apply { setDropDownViewResource(R.layout.spinner_item_auth) }
            // Cities are rebound only when a real province, not the hint, was selected; it stays selected.
            if (preProv >= 0) {
                spProvince.setSelection(preProv + 1)
                MainActivity.bindCities(provinces, activity, cityHint, spCity, preProv)
            }
        }
    }
}
