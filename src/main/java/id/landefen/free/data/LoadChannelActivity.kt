/*
 * Lists the activity entries of a channel by number with the token, returning the API result
 * directly.
 */
package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.ChannelActivityEntry
import id.landefen.free.net.RakomApi

suspend fun loadChannelActivity(token: String, number: Int): ApiResult<List<ChannelActivityEntry>> =
    RakomApi.listChannelActivity(token, number)
