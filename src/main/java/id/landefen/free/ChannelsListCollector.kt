/*
 * Renders each channel-list update into the channel picker while its page is open. Emissions are
 * dropped once the dialog stops showing. Otherwise the views, the Ref holders and the new list go
 * to MainActivity.showChannelListRender.
 */
package id.landefen.free

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import id.landefen.free.data.ChannelInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class ChannelsListCollector(
  private val dialog: PocPage,
  private val progress: View,
  private val searchInput: EditText,
  private val tabUmum: TextView,
  private val tabRegional: TextView,
  private val current: Ref.ObjectRef<List<ChannelInfo>>,
  private val currentTab: Ref.ObjectRef<String>,
  private val shown: Ref.IntRef,
  private val container: LinearLayout,
  private val activity: MainActivity,
  private val density: Float,
  private val pageSize: Int,
) : FlowCollector<List<ChannelInfo>> {
  override suspend fun emit(value: List<ChannelInfo>) {
    if (!dialog.isShowing) return
    // The Ref holders are passed by reference, so whatever the renderer or the caller stores in
    // them carries over between emissions.
    MainActivity.showChannelListRender(
      progress,
      searchInput,
      tabUmum,
      tabRegional,
      current,
      currentTab,
      shown,
      container,
      activity,
      density,
      pageSize,
      dialog,
      value,
    )
  }
}
