/*
 * Fetches a page's title and HTML by key and shows them in a WebView. A failed request or blank
 * fields keep the fallback title and the offline notice, so the view is always filled and the
 * spinner hidden.
 */
package id.landefen.free

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

suspend fun MainActivity.showWebPageContent(
    fallbackTitle: String,
    pageKey: String,
    titleView: TextView,
    progress: ProgressBar,
    web: WebView,
) {
    var html = "<p style=\"opacity:.7\">Konten tidak tersedia. Periksa koneksi internet Anda.</p>"
    var title = fallbackTitle
    when (val res = RakomApi.getPageContent(pageKey)) {
        is ApiResult.Success -> {
            if (res.data.title.isNotBlank()) title = res.data.title
            // Each field falls back on its own, so a blank title with real HTML still shows the
            // content.
            if (res.data.html.isNotBlank()) html = res.data.html
        }
        is ApiResult.Error -> { /* keep fallback */ }
    }
    titleView.text = title
    progress.visibility = View.GONE
    web.loadDataWithBaseURL(
        "https://web.example",
        buildWebPageDoc(html),
        "text/html",
        "utf-8",
        null,
    )
}
