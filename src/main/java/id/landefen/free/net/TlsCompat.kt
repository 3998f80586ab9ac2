/*
 * Holds the TLS hooks that RakomApi uses when it builds its OkHttpClient. Both hooks are no-ops
 * that return their input or null.
 */
package id.landefen.free.net

import javax.net.ssl.SSLSocketFactory
import okhttp3.OkHttpClient

/**
 * TLS settings for Android releases before 5.0, where TLS 1.2 exists but is off by default. The
 * app's minSdk is 24, where TLS 1.2 is on, so every supported device keeps the platform defaults:
 * [apply] returns the builder unchanged and [legacySocketFactoryOrNull] returns null.
 */
object TlsCompat {
    fun apply(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder

    fun legacySocketFactoryOrNull(): SSLSocketFactory? = null
}
