/*
 * Mirrors one admin channel's private-talk key flag into a dialog: each matching update sets the
 * switch, shows or hides the key section and writes the status label.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import id.landefen.free.net.AdminChannel

import kotlinx.coroutines.flow.FlowCollector

internal class PrivateTalkKeyCollector(
    private val number: Int,
    private val enableSwitch: SwitchCompat,
    private val keySection: View,
    private val current: TextView,
) : FlowCollector<AdminChannel?> {

    override suspend fun emit(value: AdminChannel?) {
        // Null values and updates for other channel numbers are ignored, so the widgets keep
        // whatever the last matching update set.
        if (value != null && value.number == number) {
            val hasKey = value.hasPrivateTalkKey
            enableSwitch.isChecked = hasKey
            keySection.visibility = if (hasKey) View.VISIBLE else View.GONE
            current.text = if (hasKey) "Status: AKTIF" else "Status: Nonaktif"
        }
    }
}
