/*
 * A WebViewClient that keeps every navigation inside the WebView by returning false, and hides the
 * progress bar whenever a page finishes loading.
 */
package id.landefen.free

import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

class ExternalPageClient(private val progress: ProgressBar) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false
    override fun onPageFinished(view: WebView?, url: String?) { progress.visibility = View.GONE }
}
