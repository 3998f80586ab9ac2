/*
 * Stateless checks that gate work on microphone permission and SDK level.
 */
package id.landefen.free.data

import android.os.Build

internal object PttForegroundPolicy {
    fun allowIdleKeepAlive(sdk: Int, microphoneGranted: Boolean): Boolean {
        // Always false on API 34 (UPSIDE_DOWN_CAKE) and above, whatever the permission.
        return sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE && microphoneGranted
    }

    fun allowRadioStart(
        sdk: Int,
        microphoneGranted: Boolean,
        activityVisible: Boolean
    ): Boolean {
        // The microphone is always required; from API 34 the activity must also be visible, so sdk
        // 34 while hidden gives false.
        return microphoneGranted && (sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || activityVisible)
    }
}
