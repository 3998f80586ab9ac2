/*
 * Collects the view model's admin channel flow into a ProfileChannelCollector, passing on the
 * dialog's views and the Ref holders the caller owns. The holders are passed as objects, not
 * copied, so values the collector writes to serverCanEdit, regionalLimited and the original
 * baselines are seen by any other code holding the same Ref.
 */
package id.landefen.free

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class ProfileChannelWatcher(
    private val activity: MainActivity,
    private val number: Int,
    private val serverCanEdit: Ref.BooleanRef,
    private val regionalLimited: Ref.BooleanRef,
    private val dialogView: View,
    private val name: EditText,
    private val info: EditText,
    private val reactionsCheck: CheckBox,
    private val status: TextView,
    private val originalName: Ref.ObjectRef<String?>,
    private val originalReactions: Ref.BooleanRef,
    private val originalInfo: Ref.ObjectRef<String?>,
    private val logoPreview: ImageView,
    private val saveBtn: View,
) {

    suspend fun run() {
        activity.authViewModel.adminChannel
            .collect(
                ProfileChannelCollector(
                    number, serverCanEdit, regionalLimited, dialogView, name, info, reactionsCheck,
                    status, originalName, originalReactions, originalInfo, logoPreview, activity, saveBtn,
                ),
            )
    }
}
