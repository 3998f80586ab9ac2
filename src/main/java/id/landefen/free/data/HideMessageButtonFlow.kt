/*
 * Exposes the hide-message-button setting as a cold Flow of Boolean, passing each snapshot of the
 * wrapped Preferences flow to HideMessageButtonFlowCollector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class HideMessageButtonFlow(
  private val upstream: Flow<Preferences>
) : Flow<Boolean> {
  public override suspend fun collect(collector: FlowCollector<Boolean>) {
    // The order of emitted values always follows the order of upstream snapshots.
    upstream.collect(HideMessageButtonFlowCollector(collector))
  }
}
