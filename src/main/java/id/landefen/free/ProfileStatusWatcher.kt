/*
 * Collects the view model's admin channel action state into a ProfileStatusCollector that writes
 * to the given label.
 */
package id.landefen.free

import android.widget.TextView

internal class ProfileStatusWatcher(
    private val activity: MainActivity,
    private val status: TextView,
) {

    suspend fun run() {
        activity.authViewModel.adminChannelActionState
            .collect(ProfileStatusCollector(status, activity))
    }
}
