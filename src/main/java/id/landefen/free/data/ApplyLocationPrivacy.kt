package id.landefen.free.data

suspend fun AuthViewModel.applyLocationPrivacy(mode: String, province: String, city: String) {
    try {
        // Any mode other than "manual", including an empty one, is treated as "real".
        val cleanMode = if (mode == "manual") "manual" else "real"
        if (cleanMode == "real") {
            val real = collectRealLocationOrNull()
            if (real == null) {
                _locationPrivacyError.value =
                    "Lokasi asli belum berhasil didapatkan. Pastikan GPS aktif, lalu coba bagikan lokasi asli lagi."
                // Nothing is saved or pushed when no real location is available.
                return
            }
            store.saveRealLocation(real)
            _userProfile.value = store.getUserProfile()
            PttManager.applyLocationPrivacy("real", "", "")
            pushLocationToServerWithRetry("real", real, "", "")
            _userProfile.value = store.getUserProfile()
        } else {
            // Fresh real location is cached; otherwise fall back to the last cached one
            val real = collectRealLocationOrNull()?.also { store.saveRealLocationCache(it) } ?: store.getRealLocationCache()
            store.saveLocationPrivacy("manual", province, city)
            _userProfile.value = store.getUserProfile()
            PttManager.applyLocationPrivacy("manual", province, city)
            pushLocationToServerWithRetry("manual", real, province, city)
            _userProfile.value = store.getUserProfile()
        }
    } finally {
        // The busy flag is cleared on every exit, including the early return and thrown
        // exceptions.
        _locationPrivacyBusy.value = false
    }
}

suspend fun PttManager.applyLocationPrivacy(
    mode: String,
    province: String,
    city: String,
) {
    // A failed save is swallowed, so the location is still pushed.
    runCatching {
        PttManager.store.saveLocationPrivacy(mode, province, city)
    }
    PttManager.pushLocationNow(true)
}
