/*
 * Publishes the stored hardware PTT key code as a Flow of Int. The flow class subscribes to
 * preferences on each collect, and its collector reads KEY_HW_PTT_KEYCODE from every snapshot.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Hardware PTT key code, defaulting to 0
class HwPttKeycodeFlow(
	private val flow: Flow<Preferences>
) : Flow<Int> {
	override suspend fun collect(collector: FlowCollector<Int>) {
		// Emits once per preferences snapshot, including repeats of the same code.
		flow.collect(HwPttKeycodeFlowCollector(collector))
	}
}

/**
 * Passes the stored code on unchecked; 0 is the value that PttHardwareBridge.setHwKeycode maps to
 * HwPttKeyCodes.DEFAULT.
 */
class HwPttKeycodeFlowCollector(
	private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		// An absent key and a stored 0 both emit 0, so callers cannot tell them apart.
		collector.emit(value[UserDataStore.KEY_HW_PTT_KEYCODE] ?: 0)
	}
}
