package id.landefen.free.data

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log
import java.util.Locale

object RadioWakePermission {
    /**
     * The op code is passed to checkOpNoThrow below. Any result other than
     * AppOpsManager.MODE_ALLOWED counts as not allowed.
     */
    private const val LOCK_SCREEN_APP_OP = 10020

    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("floating_ptt", Context.MODE_PRIVATE)

    /** Izin overlay (selalu ada sebelum Android M). */
    fun permitted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)

    fun isXiaomi(): Boolean =
        Build.MANUFACTURER.lowercase(Locale.ROOT) in setOf("xiaomi", "redmi", "poco")

    /** Xiaomi lock-screen permission, checked through a private app op. */
    fun lockScreenAllowed(context: Context): Boolean {
        // Devices from any other manufacturer skip the check and report allowed.
        if (!isXiaomi()) return true
        return runCatching {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // This checkOpNoThrow overload is not public API, so it is reached by reflection. Any
            // failure falls into getOrElse below.
            val check = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow", Int::class.java, Int::class.java, String::class.java
            )
            check.invoke(
                appOps, LOCK_SCREEN_APP_OP, Process.myUid(), context.packageName
            ) == AppOpsManager.MODE_ALLOWED
        }.getOrElse { throwable ->
            // Treat as allowed when the op cannot be inspected.
            Log.w("PttWake", "OEM lock-screen permission cannot be inspected", throwable)
            true
        }
    }

    /**
     * Both conditions must hold: overlay permission and lock-screen permission.
     */
    fun ready(context: Context): Boolean = permitted(context) && lockScreenAllowed(context)

    /**
     * This targets a manufacturer security app. Where that app is not installed, startActivity
     * throws ActivityNotFoundException.
     */
    fun settingsIntent(context: Context): Intent =
        Intent("miui.intent.action.APP_PERM_EDITOR")
            .setPackage("com.miui.securitycenter")
            .putExtra("extra_package_uid", Process.myUid())
            .putExtra("extra_pkgname", context.packageName)
}
