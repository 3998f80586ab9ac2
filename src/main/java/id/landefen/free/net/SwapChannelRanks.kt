package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Calls `POST /api/admin/channels/{number}/swap-ranks` with an empty body
 * to swap the rank of the channel at slot [number].
 */
internal suspend fun RakomApi.swapChannelRanks(number: Int, accessToken: String): ApiResult<Unit> =
    withContext(Dispatchers.IO) {
        // The slot number travels only in the path. The body is an empty JSON object.
        val outcome = postAuthorizedJson(
            "${ApiConfig.BASE_URL}/api/admin/channels/$number/swap-ranks",
            accessToken,
            JSONObject(),
        )
        // Every Failure outcome is reported as network. A non-2xx reply keeps the server's
        // status code.
        when (outcome) {
            is RakomApi.RawResponse.Failure -> ApiResult.Error(outcome.message, network = true)
            is RakomApi.RawResponse.Body ->
                if (outcome.isSuccess) ApiResult.Success(Unit)
                else ApiResult.Error(extractError(outcome.json, outcome.code), statusCode = outcome.code)
        }
    }
