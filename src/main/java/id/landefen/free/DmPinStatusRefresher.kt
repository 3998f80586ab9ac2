package id.landefen.free

import android.view.View

import id.landefen.free.data.UserDataStore

/** Reads DM PIN enabled status dari UserDataStore + update subtitle row. */
suspend fun MainActivity.refreshDmPinStatus(rowMessageLock: View) {
    val prefs = UserDataStore(this)
    // Read once per call, so the subtitle won't follow later changes until this runs again.
    val enabled = prefs.isDmPinEnabled()
    setActionSubtitle(
        rowMessageLock,
        if (enabled) "Aktif — PIN diperlukan untuk membuka pesan" else "Tidak aktif"
    )
}
