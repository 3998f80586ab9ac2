/*
 * Maps each preferences snapshot from the upstream flow to a PttAudioMode. Every collect starts
 * its own upstream collection, wrapped in an AudioModeFlowCollector that does the mapping.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import id.landefen.free.audio.PttAudioMode

/**
 * Emits one audio mode per preferences snapshot, starting a fresh upstream collection per
 * collector.
 */
class AudioModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<PttAudioMode> {

    override suspend fun collect(collector: FlowCollector<PttAudioMode>) {
        upstream.collect(AudioModeFlowCollector(collector))
    }
}
