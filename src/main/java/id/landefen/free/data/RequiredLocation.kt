package id.landefen.free.data

import android.app.Application

/** Ambil lokasi perangkat yang dibutuhkan lewat [DeviceInfoHelper]. */
suspend fun Application.requiredLocation(): LocationResult? =
    DeviceInfoHelper.getLocation(this)
