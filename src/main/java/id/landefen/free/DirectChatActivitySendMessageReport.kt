package id.landefen.free

import id.landefen.free.net.RakomApi

/**
 * The token from PttManager.dmApiCall arrives as accessToken; the last dmReport argument is always null.
 */
internal suspend fun DirectChatActivity.sendMessageReport(accessToken: String, messageId: Int, code: String) = RakomApi.dmReport(accessToken, messageId, code, null)
