/*
 * Bundles device identity with coordinates and address parts. All ten fields are required and none
 * has a default.
 */
package id.landefen.free.data

data class DeviceInfo(
    val androidId: String,
    val androidVersion: String,
    val brand: String,
    val model: String,
    val latitude: Double,
    val longitude: Double,
    val fullAddress: String,
    val city: String,
    val province: String,
    val country: String
)
