/*
 * Immutable location value holding coordinates, address strings and an accuracy, with two factory
 * helpers.
 */
package id.landefen.free.data

data class LocationResult(
    val latitude: Double,
    val longitude: Double,
    val fullAddress: String,
    val city: String,
    val province: String,
    val country: String,
    val district: String = "",
    val village: String = "",
    val accuracy: Int = 0
) {
    companion object {
        fun unknown() = LocationResult(0.0, 0.0, "", "", "", "")
        /**
         * Unlike unknown(), this keeps the given coordinates and accuracy, while every text field
         * stays empty.
         */
        fun empty(lat: Double, lon: Double, acc: Int = 0) = LocationResult(lat, lon, "", "", "", "", "", "", acc)
    }
}
