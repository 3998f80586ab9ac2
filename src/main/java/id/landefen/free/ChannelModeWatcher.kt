/*
 * Decides whether the channel-mode save button is enabled and recomputes that decision each time a
 * watched text field changes. `ChannelModeWatcher` holds the same views and the shared
 * `loadedMode` ref as the dialog, and it forwards every finished edit to `refreshModeSave`. That
 * function reads the current form, checks it for validity and compares it with the loaded channel.
 * Because it reads the ref on each call, it always compares against the latest channel stored by
 * the collector.
 */
package id.landefen.free

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import id.landefen.free.net.AdminChannel
import kotlin.jvm.internal.Ref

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
     * Only the finished edit matters, so these two callbacks do nothing.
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

/**
 * Enables [saveModeBtn] when the account may edit, the numbers are valid (at least one user, a
 * protection of at least 30 seconds, a key for a private channel that has none) and the dialog
 * differs from [loadedMode].
 */
internal fun refreshModeSave(
    saveModeBtn: View,
    canEdit: Boolean,
    loadedMode: Ref.ObjectRef<AdminChannel?>,
    bargeSeconds: EditText,
    maxUsersInput: EditText,
    keyInput: EditText,
    bargeGroup: RadioGroup,
    bargeOvertime: CheckBox,
    modeRadioIds: List<Int>,
    modeGroup: RadioGroup,
    modes: List<String>,
    ttlRadioIds: List<Int>,
    keyTtlGroup: RadioGroup,
    ttlValues: List<Int>
) {
    val ch = loadedMode.element
    // With nothing checked, `checkedRadioButtonId` is -1, `indexOf` gives -1 and `getOrNull` gives
    // null, so the form is not valid.
    val mode = modes.getOrNull(modeRadioIds.indexOf(modeGroup.checkedRadioButtonId))
    val ttl = ttlValues.getOrNull(ttlRadioIds.indexOf(keyTtlGroup.checkedRadioButtonId))
    // Empty or non-numeric text parses to null, which makes the form invalid.
    val maxUsers = maxUsersInput.text.toString().toIntOrNull()
    val seconds = bargeSeconds.text.toString().toIntOrNull()
    val key = keyInput.text.toString().trim()
    val isProtected = bargeGroup.checkedRadioButtonId == R.id.cmodeBargeProtected
    val valid = mode != null && maxUsers != null && maxUsers > 0 && seconds != null && seconds >= 30 &&
        (mode != "private" || key.isNotEmpty() || ch?.hasKey == true)
    // If no channel has been loaded, `dirty` is false and the button stays disabled. Any non-blank
    // key counts as a change.
    val dirty = ch != null && (mode != ch.mode || ttl != ch.keyTtlDays || maxUsers != ch.maxUsers || key.isNotEmpty() ||
        isProtected != (ch.bargeMode == "protected") || seconds != (ch.bargeSafeMs / 1000).coerceAtLeast(30) ||
        bargeOvertime.isChecked != ch.bargeOverDuration)
    saveModeBtn.isEnabled = canEdit && valid && dirty
    // A disabled button is dimmed to 40% opacity.
    saveModeBtn.alpha = if (saveModeBtn.isEnabled) 1f else 0.4f
}
