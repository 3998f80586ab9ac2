/*
 * Reads KEY_KEEP_SCREEN_ON_WHILE_TALKING from each snapshot. Unlike the plain keep-screen-on flag,
 * it is on by default, so only a stored false emits false.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class KeepScreenOnWhileTalkingFlowCollector(
  private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
  /**
   * Emits once for every upstream snapshot, even when the value is unchanged, and holds upstream
   * until downstream returns.
   */
  public override suspend fun emit(`value`: Preferences) {
    // Defaults to true while the preference has never been stored
    downstream.emit(`value`[UserDataStore.KEY_KEEP_SCREEN_ON_WHILE_TALKING] ?: true)
  }
}
