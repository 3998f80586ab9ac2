/*
 * Re-renders the channel list on every edit of the search field by passing the views, paging
 * values and Ref holders to MainActivity.showChannelListRender. The Ref holders carry the current
 * list, the tab and the shown count by reference, so changes the render makes to them stay visible
 * to anything else holding the same refs.
 */
package id.landefen.free

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import id.landefen.free.data.ChannelInfo
import kotlin.jvm.internal.Ref

class ChannelListTextWatcher(
    private val activity: MainActivity, private val progress: View, private val searchInput: EditText,
    private val tabUmum: TextView, private val tabRegional: TextView,
    private val current: Ref.ObjectRef<List<ChannelInfo>>, private val currentTab: Ref.ObjectRef<String>,
    private val shown: Ref.IntRef, private val container: LinearLayout, private val density: Float,
    private val pageSize: Int, private val dialog: id.landefen.free.PocPage
) : TextWatcher {
    /**
     * Only the text change itself triggers rendering, so the before and after hooks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // channelsList.value is read directly here instead of being collected, so each keystroke
        // renders the newest snapshot of the list.
        MainActivity.showChannelListRender(
            progress, searchInput, tabUmum, tabRegional, current, currentTab, shown, container, activity, density, pageSize, dialog, activity.pttViewModel.channelsList.value
        )
    }
    override fun afterTextChanged(s: Editable?) {}
}
