/*
 * Exposes the keep-screen-on-while-talking setting as a cold Flow of Boolean, passing every
 * snapshot of the wrapped preferences to KeepScreenOnWhileTalkingFlowCollector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class KeepScreenOnWhileTalkingFlow(
  private val upstream: Flow<Preferences>
) : Flow<Boolean> {
  public override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Each collect call subscribes to upstream afresh with its own collector, so separate
    // collectors share no state.
    upstream.collect(KeepScreenOnWhileTalkingFlowCollector(collector))
  }
}
