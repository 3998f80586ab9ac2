/*
 * Forwards an admin user search to RakomApi, passing a null channelNumber through as is, and
 * returns its result.
 */
package id.landefen.free.data

import id.landefen.free.net.AdminUserSearchResult
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

suspend fun searchUsersResult(token: String, query: String, channelNumber: Int?): ApiResult<List<AdminUserSearchResult>> =
        RakomApi.searchAdminUsers(token, query, channelNumber)
