package id.landefen.free

import kotlinx.coroutines.delay

// Re-requests the channel list every 4 seconds while the dialog stays open.
internal suspend fun MainActivity.refreshChannelsList(dialog: PocPage) {
  while (dialog.isShowing) {
    delay(4000)
    // Checked again because the dialog may close during the delay.
    if (dialog.isShowing) pttViewModel.requestChannelsList()
  }
}
