/*
 * Sends a report for a conversation's last message via RakomApi.dmReport, always passing "other"
 * and null.
 */
package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import org.json.JSONObject

/**
 * Returns dmReport's result unchanged; only c.lastMessageId is used from the conversation.
 */
internal suspend fun dmReportCall(c: DmInboxActivity.Conv, accessToken: String): ApiResult<JSONObject> =
    RakomApi.dmReport(accessToken, c.lastMessageId, "other", null)
