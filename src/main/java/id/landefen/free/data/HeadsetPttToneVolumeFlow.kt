/*
 * Pairs the flow and its collector for the headset PTT tone volume. collect wraps the caller's
 * collector, so each Preferences snapshot is turned into a clamped Float before it reaches the
 * caller.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Headset PTT tone volume, defaulting to 1 and clamped to 0..1
class HeadsetPttToneVolumeFlow(
	private val flow: Flow<Preferences>
) : Flow<Float> {
	override suspend fun collect(collector: FlowCollector<Float>) {
		// Every preferences snapshot produces one emission, even when this volume is unchanged.
		flow.collect(HeadsetPttToneVolumeFlowCollector(collector))
	}
}

/**
 * Keeps no state, so the new instance made for each collection carries nothing over from earlier
 * ones.
 */
class HeadsetPttToneVolumeFlowCollector(
	private val collector: FlowCollector<Float>
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		// An absent key emits full volume 1.0; stored values are clamped, so 1.5 emits 1.0 and
		// -0.2 emits 0.0.
		collector.emit((value[UserDataStore.KEY_HEADSET_PTT_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f))
	}
}
