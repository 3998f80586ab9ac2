/*
 * Forwards channel mode settings to RakomApi and returns its result holding the updated
 * AdminChannel.
 */
package id.landefen.free.data

import id.landefen.free.net.AdminChannel
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

/**
 * Only maxUsers is clamped to 1..5000 before sending, so 0 becomes 1 and 9000 becomes 5000; every
 * other argument goes through unchanged.
 */
suspend fun updateAdminChannelModeResult(
        token: String,
        number: Int,
        mode: String,
        maxUsers: Int,
        privateKey: String,
        keyTtlDays: Int,
        bargeMode: String,
        bargeSafeMs: Int,
        bargeOverDuration: Boolean,
    ): ApiResult<AdminChannel> = RakomApi.updateAdminChannelMode(token, number, mode, maxUsers.coerceIn(1, 5000), privateKey, keyTtlDays, bargeMode, bargeSafeMs, bargeOverDuration)
