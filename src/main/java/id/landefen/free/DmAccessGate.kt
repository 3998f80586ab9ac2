/*
 * Returns null when direct messages may be opened, otherwise a user-facing reason. A local
 * denied-permission set is checked first, then the profile is fetched through dmApiCall.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

object DmAccessGate {
    suspend fun denialMessage(): String? {
        if (PttManager.deniedUserPermissions.value.contains("dm")) {
            return "Izin pesan pribadi Anda dinonaktifkan oleh admin."
        }

        return when (val result = PttManager.dmApiCall { RakomApi.getProfile(it) }) {
            is ApiResult.Success -> {
                val profile = result.data
                // A null dmCanSend counts as not allowed; only the "expired" trial state gets its
                // own message.
                if (profile.dmCanSend == true) {
                    null
                } else if (profile.dmTrialState == "expired") {
                    "Masa trial pesan pribadi telah berakhir. Aktifkan ID Khusus untuk melanjutkan."
                } else {
                    "Anda tidak memiliki izin untuk membuka pesan pribadi."
                }
            }
            is ApiResult.Error -> "Izin pesan pribadi belum dapat diperiksa. Coba lagi saat koneksi stabil."
        }
    }
}
