package id.landefen.free

import id.landefen.free.data.DeviceInfoHelper
import id.landefen.free.data.LocationResult

/** Looks up the device's current location through [DeviceInfoHelper]. */
internal class LocationLookup(private val activity: MainActivity) {
    /**
     * May return null; callers must handle the no-result case.
     */
    suspend fun lookup(): LocationResult? = DeviceInfoHelper.getLocation(activity)
}
