/*
 * Forwards the private-talk key and the clearPrivateTalkKey flag to RakomApi unchanged and returns
 * its result holding the updated AdminChannel.
 */
package id.landefen.free.data

import id.landefen.free.net.AdminChannel
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

suspend fun updateAdminChannelPrivateTalkResult(token: String, number: Int, privateTalkKey: String, clearPrivateTalkKey: Boolean): ApiResult<AdminChannel> =
        RakomApi.updateAdminChannelPrivateTalk(token, number, privateTalkKey, clearPrivateTalkKey)
