package id.landefen.free

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import id.landefen.free.net.AdminChannel
import kotlin.jvm.internal.Ref

/**
 * Re-evaluates the save button after each text edit. It uses the same references as
 * channelModeJob, so typing and incoming channel data compute the same state.
 */
class ChannelModeWatcher(
    private val saveModeBtn: View,
    private val canEdit: Boolean,
    private val loadedMode: Ref.ObjectRef<AdminChannel?>,
    private val bargeSeconds: EditText,
    private val maxUsersInput: EditText,
    private val keyInput: EditText,
    private val bargeGroup: RadioGroup,
    private val bargeOvertime: CheckBox,
    private val modeRadioIds: List<Int>,
    private val modeGroup: RadioGroup,
    private val modes: List<String>,
    private val ttlRadioIds: List<Int>,
    private val keyTtlGroup: RadioGroup,
    private val ttlValues: List<Int>
) : TextWatcher {

    /**
     * Only the final text matters, so the before and during hooks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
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
