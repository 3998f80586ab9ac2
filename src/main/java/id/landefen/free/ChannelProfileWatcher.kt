/*
 * A TextWatcher that, after each edit to a field it is attached to, hands the current views and
 * stored originals to MainActivity.channelProfileCheckDirty. The originals and server flags are
 * held in Ref objects, so the check reads whatever they hold at call time, not at construction.
 */
package id.landefen.free

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref

class ChannelProfileWatcher(
    private val regionalLimited: Ref.BooleanRef,
    private val reactionsCheck: CheckBox,
    private val originalReactions: Ref.BooleanRef,
    private val name: EditText,
    private val originalName: Ref.ObjectRef<String?>,
    private val info: EditText,
    private val originalInfo: Ref.ObjectRef<String?>,
    private val saveBtn: View,
    private val serverCanEdit: Ref.BooleanRef
) : TextWatcher {
    /**
     * Only the after-change callback does work; these two are empty because the interface requires
     * them.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        MainActivity.channelProfileCheckDirty(regionalLimited, reactionsCheck, originalReactions, name, originalName, info, originalInfo, saveBtn, serverCanEdit)
    }
}
