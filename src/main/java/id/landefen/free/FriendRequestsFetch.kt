/*
 * Private MainActivity extension that forwards to the friend-requests API call.
 */
package id.landefen.free

import id.landefen.free.net.RakomApi

private suspend fun MainActivity.friendRequestsFetch(it: String) = RakomApi.friendRequests(it)
