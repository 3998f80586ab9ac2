/*
 * Turns each Preferences snapshot into the hardware-PTT-enabled flag. HwPttEnabledFlow subscribes
 * to the wrapped flow once per collect, and HwPttEnabledFlowCollector reads KEY_HW_PTT_ENABLED and
 * passes the result on.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Hardware PTT enabled flag, defaulting to false
class HwPttEnabledFlow(
	private val flow: Flow<Preferences>
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		// Each collection starts a new collection of the preferences flow.
		flow.collect(HwPttEnabledFlowCollector(collector))
	}
}

/**
 * Holds only the downstream collector and keeps nothing between snapshots.
 */
class HwPttEnabledFlowCollector(
	private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		// An absent key reads as disabled, so hardware PTT stays off until true is stored.
		collector.emit(value[UserDataStore.KEY_HW_PTT_ENABLED] ?: false)
	}
}
