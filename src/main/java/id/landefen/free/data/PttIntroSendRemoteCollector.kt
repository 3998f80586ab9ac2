/*
 * Emits KEY_PTT_INTRO_SEND_REMOTE for each snapshot; unlike the other Boolean settings here, an
 * unset key yields false.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PttIntroSendRemoteCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserDataStore.KEY_PTT_INTRO_SEND_REMOTE] ?: false)
    }
}
