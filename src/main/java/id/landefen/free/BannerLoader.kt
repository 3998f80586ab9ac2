/*
 * Loads a banner into an ImageView by checking an in-memory bitmap map first, then a file in the
 * app cache, and only then downloading from the URL. The cache file is named by the SHA-256 hex of
 * the URL, and downloaded bytes are written there before decoding. Decoding subsamples by powers
 * of two toward the requested width. The view's tag holds the latest URL, so a result that arrives
 * after the view was rebound is dropped.
 */
package id.landefen.free

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import id.landefen.free.net.TlsCompat
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mengunduh banner dari URL dan menyimpannya ke cache lokal agar tidak diunduh ulang.
 * Hasil decode juga disimpan di cache memori.
 */
object BannerLoader {

    /**
     * Keyed by the raw URL, not the digest, and holds the already-subsampled bitmap, so a later
     * call with another width reuses the first size.
     */
    private val mem = ConcurrentHashMap<String, Bitmap>()

    private fun keyOf(url: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits (0x0a gives "0a"), so the name is 64
        // characters.
        return md.digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun cacheDir(ctx: Context): File =
        File(ctx.cacheDir, "banners").apply { if (!exists()) mkdirs() }

    private fun decodeSampled(bytes: ByteArray, reqWidth: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        if (reqWidth > 0) {
            var w = bounds.outWidth
            // Halves while half still reaches the target: outWidth 1000 and reqWidth 300 go 1000
            // to 500 (sample 2), then stop since 250 < 300.
            while (w / 2 >= reqWidth) { w /= 2; sample *= 2 }
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    fun load(view: ImageView, url: String, scope: CoroutineScope, reqWidthPx: Int) {
        if (url.isBlank()) return
        view.tag = url
        mem[url]?.let { view.setImageBitmap(it); return }
        val ctx = view.context.applicationContext
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                // Any network, file or decode failure becomes null, and the view is left
                // unchanged.
                runCatching {
                    val file = File(cacheDir(ctx), keyOf(url))
                    val bytes = if (file.exists() && file.length() > 0) {
                        file.readBytes()
                    } else {
                        val conn = URL(url).openConnection().apply {
                            connectTimeout = 8000
                            readTimeout = 8000
                            if (this is HttpsURLConnection) {
                                TlsCompat.legacySocketFactoryOrNull()?.let { sslSocketFactory = it }
                            }
                        }
                        val data = conn.inputStream.use { it.readBytes() }
                        // A failed cache write is ignored so the downloaded image still shows.
                        runCatching { file.writeBytes(data) }
                        data
                    }
                    decodeSampled(bytes, reqWidthPx)?.also { mem[url] = it }
                }.getOrNull()
            }
            // guard: view mungkin sudah bind ke banner lain saat download selesai
            if (bmp != null && view.tag == url) view.setImageBitmap(bmp)
        }
    }
}
