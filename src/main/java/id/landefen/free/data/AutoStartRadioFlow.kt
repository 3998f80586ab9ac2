/*
 * Exposes the auto-start-radio setting as a cold Flow of Boolean. It wraps a Preferences flow and
 * hands every snapshot to AutoStartRadioFlowCollector, which reads the value.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class AutoStartRadioFlow(
  private val upstream: Flow<Preferences>
) : Flow<Boolean> {
  public override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Maps each Preferences snapshot to exactly one Boolean, and no snapshots are dropped or
    // merged.
    upstream.collect(AutoStartRadioFlowCollector(collector))
  }
}
