/*
 * Fetches one admin channel by number with the session token; the API result passes through
 * unchanged.
 */
package id.landefen.free.data

import id.landefen.free.net.AdminChannel
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

suspend fun loadAdminChannel(token: String, number: Int): ApiResult<AdminChannel> =
    RakomApi.getAdminChannel(token, number)
