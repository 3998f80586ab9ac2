/*
 * Turns avatar and channel-logo paths into absolute URLs, fetches the images off the main thread,
 * downsamples them to about 512 px and keeps the decoded bitmaps in one shared in-memory LRU cache
 * keyed by URL. Both load functions resolve the URL, stamp it on the view's tag, use a cached
 * bitmap when there is one, and otherwise show the placeholder and start a fetch on the caller's
 * scope.
 */
package id.landefen.free

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import id.landefen.free.net.ApiConfig
import id.landefen.free.net.TlsCompat
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AvatarLoader {
    /**
     * Heap limit in KiB, so with a 256 MiB heap this is 262144 and the cache below gets 32768 KiB.
     */
    private val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    private val cacheSize = maxMemory / 8
    private val cache = object : LruCache<String, Bitmap>(cacheSize) {
        // Sizes are counted in KiB to match cacheSize, so the limit is an eighth of the heap
        // rather than a number of entries.
        override fun sizeOf(key: String, bitmap: Bitmap) = bitmap.byteCount / 1024
    }

    /**
     * Prefixes are checked in order: full URLs pass through, rooted and api/ paths are joined to
     * BASE_URL, channels/bg/ paths gain an /api/ segment, and anything else goes to
     * ApiConfig.profileAvatarUrl. Blank input gives an empty string, which the callers treat as no
     * image.
     */
    fun resolveUrl(path: String): String {
        val p = path.trim()
        if (p.isBlank()) return ""
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        if (p.startsWith("/")) return "${ApiConfig.BASE_URL}$p"
        if (p.startsWith("api/")) return "${ApiConfig.BASE_URL}/$p"
        // backend may return channels asset paths like: channels/bg/xxx.webp
        if (p.startsWith("channels/bg/")) return "${ApiConfig.BASE_URL}/api/$p"
        return ApiConfig.profileAvatarUrl(p)
    }

    /** Logo / wallpaper channel (path relatif atau URL). */
    fun resolveChannelLogoUrl(path: String): String {
        val p = path.trim()
        if (p.isBlank()) return ""
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        if (p.startsWith("/")) return "${ApiConfig.BASE_URL}$p"
        if (p.startsWith("api/")) return "${ApiConfig.BASE_URL}/$p"
        if (p.startsWith("channels/bg/")) return "${ApiConfig.BASE_URL}/api/$p"
        // The rules match resolveUrl, and only this last fallback differs.
        return ApiConfig.channelLogoUrl(p)
    }

    fun load(view: ImageView, path: String, scope: CoroutineScope, circular: Boolean = false) {
        // In minimal mode the view is cleared and gets neither a placeholder nor a fetch.
        if (PocThemeUi.isMinimal(view.context)) {
            view.setImageDrawable(null)
            return
        }
        val url = resolveUrl(path)
        if (url.isBlank()) {
            showPlaceholder(view)
            // Clearing the tag makes any fetch still running for this view skip applying its
            // result.
            view.tag = null
            return
        }
        view.tag = url
        cache[url]?.let { applyBitmap(view, it, circular); return }
        showPlaceholder(view)
        scope.launch {
            val bmp = withContext(Dispatchers.IO) { fetchAndDecode(url) }
            // The tag check keeps a view that was rebound to another URL during the fetch from
            // showing the old image. The bitmap is cached inside fetchAndDecode either way.
            if (bmp != null && view.tag == url) applyBitmap(view, bmp, circular)
        }
    }

    /** Sama seperti [load] tapi memakai URL logo channel. */
    fun loadChannelLogo(view: ImageView, path: String, scope: CoroutineScope, circular: Boolean = false) {
        if (PocThemeUi.isMinimal(view.context)) {
            view.setImageDrawable(null)
            return
        }
        val url = resolveChannelLogoUrl(path)
        if (url.isBlank()) {
            showPlaceholder(view)
            view.tag = null
            return
        }
        view.tag = url
        cache[url]?.let { applyBitmap(view, it, circular); return }
        showPlaceholder(view)
        scope.launch {
            val bmp = withContext(Dispatchers.IO) { fetchAndDecode(url) }
            if (bmp != null && view.tag == url) applyBitmap(view, bmp, circular)
        }
    }

    private fun applyBitmap(view: ImageView, bmp: Bitmap, circular: Boolean) {
        if (circular) setCircular(view, bmp) else view.setImageBitmap(bmp)
    }

    /**
     * Any network or decode failure is logged as a warning and gives null. Only a bitmap that
     * decodes is cached.
     */
    private fun fetchAndDecode(url: String): Bitmap? =
        runCatching {
            val conn = URL(url).openConnection().apply {
                connectTimeout = 6000
                readTimeout = 6000
                // Use the legacy TLS socket factory when one is available
                if (this is HttpsURLConnection) {
                    TlsCompat.legacySocketFactoryOrNull()?.let { sslSocketFactory = it }
                }
            }
            val bytes = conn.getInputStream().use { it.readBytes() }
            // The first pass reads only the dimensions, so the sample size is chosen before any
            // pixels are allocated.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            opts.inSampleSize = calculateInSampleSize(opts, 512, 512)
            opts.inJustDecodeBounds = false
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts).also { if (it != null) cache.put(url, it) }
        }.onFailure { Log.w("AvatarLoader", "Avatar request failed (${it.javaClass.simpleName}): ${it.message}") }.getOrNull()

    /**
     * Doubles the sample while half the size, divided by it, still meets both limits. For
     * 2048x1536 at 512, the halves are 1024x768: sample 1 passes and becomes 2, then 384 < 512
     * stops it, so the image decodes at 1024x768.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val h = options.outHeight; val w = options.outWidth
        var sample = 1
        if (h > reqHeight || w > reqWidth) {
            val hh = h / 2; val hw = w / 2
            while (hh / sample >= reqHeight && hw / sample >= reqWidth) sample *= 2
        }
        return sample
    }

    private fun showPlaceholder(view: ImageView) {
        view.setImageResource(R.drawable.ic_avatar_placeholder)
    }

    private fun setCircular(view: ImageView, bmp: Bitmap) {
        val d = RoundedBitmapDrawableFactory.create(view.resources, bmp).apply { isCircular = true }
        view.setImageDrawable(d)
    }
}
