package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

/** Hapus logo kanal lewat jalur API admin. */
suspend fun deleteAdminChannelLogo(token: String, number: Int): ApiResult<Unit> =
    RakomApi.deleteAdminChannelLogo(token, number)
