/*
 * Maps each Preferences snapshot to the hide-message-button flag read from
 * KEY_HIDE_MESSAGE_BUTTON. It emits the flag downstream before returning, so upstream cannot get
 * ahead of the consumer.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class HideMessageButtonFlowCollector(
  private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
  /**
   * An explicitly stored false and a missing key emit the same value.
   */
  public override suspend fun emit(`value`: Preferences) {
    // Defaults to false while the preference has never been stored
    downstream.emit(`value`[UserDataStore.KEY_HIDE_MESSAGE_BUTTON] ?: false)
  }
}
