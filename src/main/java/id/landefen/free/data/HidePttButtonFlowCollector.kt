/*
 * Reads KEY_HIDE_PTT_BUTTON from each snapshot and forwards it. Only a stored true emits true; a
 * stored false and a missing key both emit false.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class HidePttButtonFlowCollector(
  private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
  /**
   * An exception thrown by downstream goes back through upstream.collect to whoever called
   * collect.
   */
  public override suspend fun emit(`value`: Preferences) {
    // Defaults to false while the preference has never been stored
    downstream.emit(`value`[UserDataStore.KEY_HIDE_PTT_BUTTON] ?: false)
  }
}
