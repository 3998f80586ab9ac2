/*
 * Connects pttViewModel.channelsList to a ChannelsListCollector built from the dialog's views and
 * shared state, with this activity as the renderer's context.
 */
package id.landefen.free

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import id.landefen.free.data.ChannelInfo
import kotlin.jvm.internal.Ref

internal suspend fun MainActivity.collectChannelsList(
  dialog: PocPage,
  progress: View,
  searchInput: EditText,
  tabUmum: TextView,
  tabRegional: TextView,
  current: Ref.ObjectRef<List<ChannelInfo>>,
  currentTab: Ref.ObjectRef<String>,
  shown: Ref.IntRef,
  container: LinearLayout,
  density: Float,
  pageSize: Int,
) {
  // collect returns only when the flow completes or the calling coroutine is cancelled.
  pttViewModel.channelsList.collect(
    ChannelsListCollector(
      dialog,
      progress,
      searchInput,
      tabUmum,
      tabRegional,
      current,
      currentTab,
      shown,
      container,
      this,
      density,
      pageSize,
    ),
  )
}
