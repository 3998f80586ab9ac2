/*
 * Sets channel reactions on or off through RakomApi and returns its AdminChannel result unchanged.
 */
package id.landefen.free.data

import id.landefen.free.net.AdminChannel
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

suspend fun updateAdminChannelReactionsResult(token: String, number: Int, enabled: Boolean): ApiResult<AdminChannel> =
        RakomApi.updateAdminChannelReactions(token, number, enabled)
