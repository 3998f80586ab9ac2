package id.landefen.free.data

import android.app.Application

/** Ambil lokasi perangkat sekali lewat [DeviceInfoHelper]. */
suspend fun Application.locationOnceOrNull(): LocationResult? =
    DeviceInfoHelper.getLocation(this)
