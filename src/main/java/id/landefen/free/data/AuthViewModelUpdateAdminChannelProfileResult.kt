/*
 * Forwards name, info and the reactions flag to RakomApi unchanged; cleanName and cleanInfo are
 * not trimmed or checked here.
 */
package id.landefen.free.data

import id.landefen.free.net.AdminChannel
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

suspend fun updateAdminChannelProfileResult(token: String, number: Int, cleanName: String, cleanInfo: String, reactionsEnabled: Boolean): ApiResult<AdminChannel> =
        RakomApi.updateAdminChannelProfile(token, number, cleanName, cleanInfo, reactionsEnabled)
