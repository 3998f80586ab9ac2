/*
 * Loads a menu item's HTML by id and shows it in the WebView under its title. A fallback title and
 * an offline notice are set first. Each is replaced only by a non-blank server value, so an error
 * or an empty field still renders a page.
 */
package id.landefen.free

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal suspend fun MainActivity.loadInternalMenuPage(
    fallbackTitle: String,
    menuId: Long,
    titleView: TextView,
    progress: ProgressBar,
    web: WebView,
) {
    var title = fallbackTitle
    var body = "<p style=\"opacity:.7\">Konten tidak tersedia. Periksa koneksi internet Anda.</p>"
    when (val res = RakomApi.fetchMenuItemContent(menuId)) {
        is ApiResult.Success -> {
            if (res.data.title.isNotBlank()) title = res.data.title
            if (res.data.html.isNotBlank()) body = res.data.html
        }
        is ApiResult.Error -> Unit
    }
    titleView.text = title
    progress.visibility = View.GONE
    web.loadDataWithBaseURL(
        "https://app.example",
        buildWebPageDoc(body),
        "text/html",
        "utf-8",
        null,
    )
}
