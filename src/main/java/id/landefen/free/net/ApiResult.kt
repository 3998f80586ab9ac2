/*
 * Wraps an API call's outcome: Success carries the parsed value, and Error carries a message plus
 * optional flags and codes describing the failure.
 */
package id.landefen.free.net

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(
        val message: String,
        val unverified: Boolean = false,
        val blocked: Boolean = false,
        val email: String? = null,
        val appealStatus: String? = null,
        val network: Boolean = false,
        val statusCode: Int? = null,
        val code: String? = null,
    ) : ApiResult<Nothing>()
}
