package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

/** The talk timer: while transmitting the status line counts up, against the channel's talk limit when it has one. */
internal class TalkTimerCollector(
    private val activity: MainActivity,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (value <= 0L || !activity.pttViewModel.transmitActive.value) return activity.updateTxStatus()
        val limit = activity.pttViewModel.channelTalkLimitMs.value
        activity.radioStatus.text = "TRANSMIT " + clock(value) + if (limit > 0) " / " + clock(limit.toLong()) else ""
    }

    private fun clock(ms: Long) = "%02d:%02d".format(ms / 60_000, ms / 1000 % 60)
}
