/*
 * Produces a one-shot LocationResult for the device. It checks permission, prefers a fresh fix
 * from currentFix and otherwise the newest last-known fix, then reverse-geocodes it with an
 * Indonesian locale on Dispatchers.IO. Every missing prerequisite ends in null rather than an
 * exception, while geocoder trouble only blanks the address fields.
 */
package id.landefen.free.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** The device's location, with its address names from [Geocoder] where one is present. */
object DeviceInfoHelper {
    /**
     * Upper bound on waiting for a current fix; after it, getLocation falls back to last-known
     * fixes.
     */
    private const val FIX_TIMEOUT_MS = 10_000L

    /** A current fix (or the newest last-known one) and its address; null without location permission or any fix. */
    @SuppressLint("MissingPermission")
    suspend fun getLocation(context: Context): LocationResult? = withContext(Dispatchers.IO) {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return@withContext null
        val lm = context.getSystemService(LocationManager::class.java) ?: return@withContext null
        val providers = lm.getProviders(true)
        if (providers.isEmpty()) return@withContext null
        // Asks every enabled provider for its last-known fix, skips providers that throw, and
        // keeps the fix with the latest time.
        val fix = currentFix(context, lm, providers)
            ?: providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
            ?: return@withContext null
        @Suppress("DEPRECATION")
        val address = if (Geocoder.isPresent()) {
            // Only the first address match is used; if the geocoder throws, address stays null and
            // all name fields below become empty strings.
            runCatching { Geocoder(context, Locale("id", "ID")).getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull() }.getOrNull()
        } else null
        // The fourth value is subAdminArea, or locality when that is null; accuracy is truncated
        // to whole metres.
        LocationResult(
            fix.latitude,
            fix.longitude,
            address?.getAddressLine(0).orEmpty(),
            (address?.subAdminArea ?: address?.locality).orEmpty(),
            address?.adminArea.orEmpty(),
            address?.countryName.orEmpty(),
            address?.locality.orEmpty(),
            address?.subLocality.orEmpty(),
            fix.accuracy.toInt(),
        )
    }

    @SuppressLint("MissingPermission")
    private suspend fun currentFix(context: Context, lm: LocationManager, providers: List<String>): Location? {
        // getCurrentLocation with an Executor needs API 30 (R), so older devices go straight to
        // last-known fixes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val provider = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { it in providers } ?: return null
        return withTimeoutOrNull(FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                val cancel = android.os.CancellationSignal()
                // The timeout cancels the platform request through the signal, and a null
                // delivered by the consumer also makes currentFix return null.
                cont.invokeOnCancellation { cancel.cancel() }
                lm.getCurrentLocation(provider, cancel, context.mainExecutor) { cont.resume(it) }
            }
        }
    }
}
