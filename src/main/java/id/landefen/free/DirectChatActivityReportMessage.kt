/*
 * Sends a report on one direct message through PttManager.dmApiCall and toasts the result. The
 * activity's reportOperationInFlight flag is cleared whichever way the call ends.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult

internal suspend fun DirectChatActivity.reportMessage(messageId: Int,code: String) {
        try {
            when (
                val res =
                    PttManager.dmApiCall { sendMessageReport(it, messageId, code) }
            ) {
                is ApiResult.Success -> toast("Laporan terkirim")
                is ApiResult.Error -> toast(res.message)
            }
        } finally {
            // Reset in finally so the flag clears even when the call throws or is cancelled.
            reportOperationInFlight = false
        }
    }
