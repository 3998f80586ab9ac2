/*
 * Collects the view model's admin channel flow into a PrivateTalkKeyCollector bound to one channel
 * number; run stays suspended for as long as that collection lasts.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

internal class PrivateTalkKeyWatcher(
    private val activity: MainActivity,
    private val number: Int,
    private val enableSwitch: SwitchCompat,
    private val keySection: View,
    private val current: TextView,
) {

    suspend fun run() {
        activity.authViewModel.adminChannel
            .collect(PrivateTalkKeyCollector(number, enableSwitch, keySection, current))
    }
}
