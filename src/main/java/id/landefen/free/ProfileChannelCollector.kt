/*
 * Keeps a channel profile edit dialog in step with the admin channel flow. Each matching update
 * stores the edit permission and identity lock in Ref holders shared with the caller. It then
 * enables or hides the name, info, reaction and logo controls from those flags and refreshes field
 * values with their original baselines. It loads the logo and finally asks
 * MainActivity.channelProfileCheckDirty to re-evaluate the save button.
 */
package id.landefen.free

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import id.landefen.free.net.AdminChannel

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileChannelCollector(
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
    private val activity: MainActivity,
    private val saveBtn: View,
) : FlowCollector<AdminChannel?> {

    override suspend fun emit(value: AdminChannel?) {
        // Updates that are null or for another channel number return before any Ref or view is
        // touched.
        if (value == null || value.number != number) return
        serverCanEdit.element = value.canEditProfile
        regionalLimited.element = value.profileIdentityLocked
        if (value.region.isNotBlank()) {
            dialogView.findViewById<TextView>(R.id.cpTitle).text =
                "Profil ${value.name.ifBlank { value.region }}"
        }
        // Name, info and logo controls need edit permission and no identity lock, while reactions
        // need only edit permission. With canEditProfile true and profileIdentityLocked true, only
        // the reactions checkbox stays editable.
        name.isEnabled = serverCanEdit.element && !regionalLimited.element
        info.isEnabled = serverCanEdit.element && !regionalLimited.element
        reactionsCheck.isEnabled = serverCanEdit.element
        dialogView.findViewById<View>(R.id.cpLogo).visibility =
            if (serverCanEdit.element && !regionalLimited.element) {
                View.VISIBLE
            } else {
                View.GONE
            }
        dialogView.findViewById<View>(R.id.cpLogoDelete).visibility =
            if (serverCanEdit.element && !regionalLimited.element) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // A status line that starts with the view-only prefix is hidden once editing is allowed;
        // any other message stays visible.
        if (serverCanEdit.element && status.text.toString().startsWith("Mode lihat saja")) {
            status.visibility = View.GONE
        }
        // A focused field is not overwritten and its baseline keeps the older value, so text being
        // typed survives a refresh.
        if (!name.hasFocus()) {
            name.setText(value.name)
            originalName.element = value.name
        }
        // Reactions have no focus guard, so each update resets both the checkbox and its baseline.
        reactionsCheck.isChecked = value.reactionsEnabled
        originalReactions.element = value.reactionsEnabled
        if (!info.hasFocus()) {
            info.setText(value.info)
            originalInfo.element = value.info
        }
        if (value.logoPath.isNotBlank()) {
            logoPreview.visibility = View.VISIBLE
            AvatarLoader.loadChannelLogo(
                logoPreview,
                value.logoPath,
                activity.lifecycleScope,
            )
        } else {
            logoPreview.visibility = View.GONE
        }
        // This runs last, after the flags and baselines are set, so the dirty check compares
        // against this update's values.
        MainActivity.channelProfileCheckDirty(
            regionalLimited,
            reactionsCheck,
            originalReactions,
            name,
            originalName,
            info,
            originalInfo,
            saveBtn,
            serverCanEdit,
        )
    }
}
