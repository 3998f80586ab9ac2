/*
 * Captures member details in a suspend lambda whose string argument goes first to
 * RakomApi.addChannelMember.
 */
package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

fun AuthViewModel.addChannelMemberResult(number: Int, userId: Int, role: String): suspend (String) -> ApiResult<Unit> =
    { RakomApi.addChannelMember(it, number, userId, role) }
