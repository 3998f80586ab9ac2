/*
 * Fetches the profile for a token by delegating to RakomApi.getProfile, returning its ApiResult
 * unchanged.
 */
package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import id.landefen.free.net.ServerProfile

internal suspend fun dmProfileResult(token: String): ApiResult<ServerProfile> =
    RakomApi.getProfile(token)
