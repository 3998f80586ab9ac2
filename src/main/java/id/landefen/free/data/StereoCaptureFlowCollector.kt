/*
 * Maps each Preferences snapshot to the stereo capture flag, which reads false until the key has
 * been stored.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class StereoCaptureFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing key reads as false; every snapshot emits, even when the value is unchanged.
        val stereoCapture = value[UserDataStore.KEY_STEREO_CAPTURE] ?: false
        collector.emit(stereoCapture)
    }
}
