/*
 * Turns each Preferences snapshot into the keep-screen-on flag. The flow class starts a fresh
 * subscription for every collect, and its collector reads KEY_KEEP_SCREEN_ON and forwards one
 * Boolean per snapshot.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Keep-screen-on flag, defaulting to false
class KeepScreenOnFlow(
	private val flow: Flow<Preferences>
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		// Emits on every preferences snapshot, not only when this flag changes.
		flow.collect(KeepScreenOnFlowCollector(collector))
	}
}

/**
 * Holds only the downstream collector and keeps nothing between snapshots.
 */
class KeepScreenOnFlowCollector(
	private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		// An absent key emits false, leaving the screen-on behaviour off until true is stored.
		collector.emit(value[UserDataStore.KEY_KEEP_SCREEN_ON] ?: false)
	}
}
