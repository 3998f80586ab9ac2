/*
 * Wraps a Preferences flow so that collectors see only the hide-PTT-button flag, one value per
 * snapshot, computed by HidePttButtonFlowCollector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class HidePttButtonFlow(
  private val upstream: Flow<Preferences>
) : Flow<Boolean> {
  public override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Nothing is read until collect is called, and cancelling the caller also stops the upstream
    // collection.
    upstream.collect(HidePttButtonFlowCollector(collector))
  }
}
