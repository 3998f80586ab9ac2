/*
 * Serializes token refresh so concurrent callers run one at a time, then calls the refresh
 * endpoint with the stored tokens and maps the reply to Success, Transient or Permanent. New
 * tokens are saved only when both returned tokens are non-blank, and only codes in permanentCodes
 * give Permanent.
 */
package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.LoginResult
import id.landefen.free.net.RakomApi

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object SessionRefreshCoordinator {
    /**
     * Held for the whole refresh, so a second caller reads tokens only after the first has stored
     * its new pair.
     */
    private val mutex = Mutex()
    internal val permanentCodes = setOf("POC_UNLINKED", "USER_DELETED")

    sealed class Outcome {
        data object Success : Outcome()
        data class Transient(val message: String) : Outcome()
        data class Permanent(val code: String, val message: String) : Outcome()
    }

    suspend fun refresh(store: UserDataStore): Outcome = mutex.withLock {
        val currentRefresh = store.getRefreshToken()
        if (currentRefresh.isNullOrBlank()) {
            // Returning from inside withLock still releases the mutex.
            return Outcome.Transient("Sesi belum tersedia.")
        }

        return when (val result = RakomApi.refresh(currentRefresh, store.getAccessToken())) {
            is ApiResult.Success -> {
                val accessToken = result.data.accessToken
                val refreshToken = result.data.refreshToken
                if (accessToken.isBlank() || refreshToken.isBlank()) {
                    Outcome.Transient("Respons token server belum lengkap.")
                } else {
                    store.updateTokens(result.data)
                    Outcome.Success
                }
            }
            is ApiResult.Error -> {
                // Uppercasing makes the match case-insensitive, so "user_deleted" gives Permanent,
                // while a null code becomes empty and gives Transient.
                val code = result.code.orEmpty().uppercase()
                if (code in permanentCodes) {
                    Outcome.Permanent(code, result.message)
                } else {
                    Outcome.Transient(result.message)
                }
            }
        }
    }
}
