package id.landefen.free

import id.landefen.free.net.RakomApi

/**
 * The token from PttManager.dmApiCall arrives as it; the last dmReport argument is always null.
 */
internal suspend fun DirectChatActivity.reportMessageIdRes(it: String, messageId: Int, code: String) = RakomApi.dmReport(it, messageId, code, null)
