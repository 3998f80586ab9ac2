/*
 * Forwards the lock state, reason and forceMove flag to RakomApi.setAdminChannelLock and returns
 * its ApiResult, with no checks here.
 */
package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

suspend fun setAdminChannelLockResult(token: String, number: Int, locked: Boolean, reason: String, forceMove: Boolean): ApiResult<Unit> =
        RakomApi.setAdminChannelLock(token, number, locked, reason, forceMove)
