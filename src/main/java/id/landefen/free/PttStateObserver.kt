package id.landefen.free

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/**
 * Mengamati perubahan nilai Channel dan ConnState dari PttViewModel
 * secara gabungan (combine) dan memperbarui info PTT terakhir.
 */
class PttStateObserver(private val activity: MainActivity) {
    suspend operator fun invoke() {
        combine(
            activity.pttViewModel.channel,
            activity.pttViewModel.connState
        ) { ch, state -> ch to state }
            .collectLatest { PttChannelStateHandler(activity)(it) }
    }
}
