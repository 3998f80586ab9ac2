/*
 * Starts two coroutines side by side in the caller's scope for the channel profile screen. One
 * runs ProfileChannelWatcher with the screen's views and shared Ref holders. The other runs
 * ProfileStatusWatcher on the status text.
 */
package id.landefen.free

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.channelProfileJobs(
    activity: MainActivity,
    number: Int,
    serverCanEdit: Ref.BooleanRef,
    regionalLimited: Ref.BooleanRef,
    view: View,
    name: EditText,
    info: EditText,
    reactionsCheck: CheckBox,
    status: TextView,
    originalName: Ref.ObjectRef<String?>,
    originalReactions: Ref.BooleanRef,
    originalInfo: Ref.ObjectRef<String?>,
    logoPreview: ImageView,
    saveBtn: View
) {
    // The Ref holders are mutable objects shared by reference, so any value this watcher writes
    // into them is seen by all other code holding the same objects.
    launch { ProfileChannelWatcher(activity, number, serverCanEdit, regionalLimited, view, name, info, reactionsCheck, status, originalName, originalReactions, originalInfo, logoPreview, saveBtn).run() }
    // Neither launch waits for the other, and both are cancelled along with the receiver scope.
    launch { ProfileStatusWatcher(activity, status).run() }
}
