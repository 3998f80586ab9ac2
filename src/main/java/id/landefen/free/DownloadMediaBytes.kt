/*
 * Thin wrapper passing a token and media URL to RakomApi.dmDownloadMedia.
 */
package id.landefen.free

import id.landefen.free.net.RakomApi

internal suspend fun downloadMediaBytes(tok: String, url: String) =
    RakomApi.dmDownloadMedia(tok, url)
