/*
 * Keeps a channel-mode dialog in step with the view model through two coroutines launched in the
 * receiver scope. The first collects admin channel updates and ignores those for other channel
 * numbers. It stores the current channel in the shared `loadedMode` ref, fills the radio groups,
 * inputs and checkbox from it, and then recomputes the save button through `refreshModeSave`. The
 * second collects action results, shows each message in `status` and calls
 * `consumeAdminChannelMessage` after each one. Both collectors run until the scope is cancelled.
 */
package id.landefen.free

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import id.landefen.free.net.AdminChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.channelModeJob(
    activity: MainActivity,
    number: Int,
    loadedMode: Ref.ObjectRef<AdminChannel?>,
    view: View,
    modes: List<String>,
    modeGroup: RadioGroup,
    modeRadioIds: List<Int>,
    ttlValues: List<Int>,
    keyTtlGroup: RadioGroup,
    ttlRadioIds: List<Int>,
    maxUsersInput: EditText,
    bargeGroup: RadioGroup,
    bargeSeconds: EditText,
    bargeOvertime: CheckBox,
    saveModeBtn: View,
    canEdit: Boolean,
    keyInput: EditText,
    status: TextView
) {
    launch {
        activity.authViewModel.adminChannel.collect { ch ->
            if (ch == null || ch.number != number) return@collect
            // This must be set before `refreshModeSave` runs, because that call compares the form
            // against this ref, and `ChannelModeWatcher` reads the same ref.
            loadedMode.element = ch
            view.findViewById<RadioButton>(R.id.cmodeRegional).visibility =
                if (ch.region.isNotBlank()) View.VISIBLE else View.GONE
            if (ch.region.isNotBlank()) {
                view.findViewById<TextView>(R.id.cmodeTitle).text =
                    "Mode ${ch.name.ifBlank { ch.region }}"
            }
            // If the mode is not in `modes`, `indexOf` gives -1 and the coercion picks index 0, so
            // an unknown mode checks the first radio button. This assumes `modeRadioIds` is at
            // least as long as `modes`.
            val modeIdx = modes.indexOf(ch.mode).coerceAtLeast(0)
            modeGroup.check(modeRadioIds[modeIdx])
            val ttlIdx = ttlValues.indexOf(ch.keyTtlDays).coerceAtLeast(0)
            keyTtlGroup.check(ttlRadioIds[ttlIdx])
            // A focused field is left as it is, so an update does not overwrite what the user is
            // typing.
            if (!maxUsersInput.hasFocus()) maxUsersInput.setText(ch.maxUsers.toString())
            bargeGroup.check(
                if (ch.bargeMode == "protected") R.id.cmodeBargeProtected
                else R.id.cmodeBargeAllowed
            )
            if (!bargeSeconds.hasFocus()) {
                // This converts milliseconds to whole seconds with a floor of 30. For example,
                // 12500 ms becomes 12, then 30. `refreshModeSave` applies the same rule, so a
                // freshly filled field does not count as changed.
                bargeSeconds.setText((ch.bargeSafeMs / 1000).coerceAtLeast(30).toString())
            }
            bargeOvertime.isChecked = ch.bargeOverDuration
            // Checking the radio groups does not go through the text watcher, so the button is
            // refreshed here against the new baseline.
            refreshModeSave(
                saveModeBtn,
                canEdit,
                loadedMode,
                bargeSeconds,
                maxUsersInput,
                keyInput,
                bargeGroup,
                bargeOvertime,
                modeRadioIds,
                modeGroup,
                modes,
                ttlRadioIds,
                keyTtlGroup,
                ttlValues
            )
        }
    }
    launch {
        activity.authViewModel.adminChannelActionState.collect { st ->
            st.message?.let { msg ->
                status.text = msg
                status.visibility = View.VISIBLE
                // Error messages appear only in `status`. Other messages also show a short toast.
                if (st.isError) Unit else Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                activity.authViewModel.consumeAdminChannelMessage()
            }
        }
    }
}
