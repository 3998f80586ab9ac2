/*
 * Captures ban details in a suspend lambda whose string argument goes first to
 * RakomApi.addChannelBan.
 */
package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

fun AuthViewModel.addChannelBanResult(number: Int, userId: Int, reason: String): suspend (String) -> ApiResult<Unit> =
    { RakomApi.addChannelBan(it, number, userId, reason) }
