/*
 * Turns each Preferences snapshot into the hardware-PTT open-app flag. The flow class subscribes
 * once per collect, and its collector reads KEY_HW_PTT_OPEN_APP and forwards one Boolean per
 * snapshot.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Whether hardware PTT opens the app, defaulting to false
class HwPttOpenAppFlow(
	private val flow: Flow<Preferences>
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		// Each preferences snapshot yields one emission, repeated values included.
		flow.collect(HwPttOpenAppFlowCollector(collector))
	}
}

/**
 * Holds only the downstream collector and keeps nothing between snapshots.
 */
class HwPttOpenAppFlowCollector(
	private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		// An absent key emits false, so opening the app requires true to be stored.
		collector.emit(value[UserDataStore.KEY_HW_PTT_OPEN_APP] ?: false)
	}
}
