/*
 * Reads KEY_AUTO_START_RADIO from each Preferences snapshot and forwards the result. It returns
 * only after downstream has taken the value, so upstream waits on every emission.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class AutoStartRadioFlowCollector(
  private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
  /**
   * A stored true and a missing key both emit true, so downstream cannot tell them apart.
   */
  public override suspend fun emit(`value`: Preferences) {
    // Defaults to true while the preference has never been stored
    downstream.emit(`value`[UserDataStore.KEY_AUTO_START_RADIO] ?: true)
  }
}
