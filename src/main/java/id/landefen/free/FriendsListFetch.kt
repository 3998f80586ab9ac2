/*
 * Private MainActivity extension that forwards to the friends-list API call.
 */
package id.landefen.free

import id.landefen.free.net.RakomApi

private suspend fun MainActivity.friendsListFetch(it: String) = RakomApi.friendsList(it)
