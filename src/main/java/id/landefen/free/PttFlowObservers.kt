package id.landefen.free

import id.landefen.free.data.PttConnectionState
import kotlinx.coroutines.flow.combine

// The radio's observers that [observePttScope] launches beside the observer classes, one flow each.

internal suspend fun observePttConnState(a: MainActivity): Unit = a.pttViewModel.connState.collect { state ->
    a.connected = state == PttConnectionState.CONNECTED
    a.applyRadioState(a.connected)
    a.updateTxStatus()
    a.applyMessageButtonState(a.connected)
}

internal suspend fun observePttChannel(a: MainActivity): Unit = a.pttViewModel.channel.collect {
    a.channel = it
    a.channelNumber.text = if (it > 0) it.toString() else "--"
}

internal suspend fun observePttChannelTitle(a: MainActivity): Unit = a.pttViewModel.channelTitle.collect { a.updateBarge() }
internal suspend fun observePttChannelDescription(a: MainActivity): Unit = a.pttViewModel.channelDescription.collect {
    a.channelDesc.text = it
}
internal suspend fun observePttUserCode(a: MainActivity): Unit = a.pttViewModel.userCode.collect { a.updateHeaderSpeaker() }
internal suspend fun observePttAudioLevel(a: MainActivity): Unit = a.pttViewModel.audioLevel.collect {
    a.vuMeter.progress = (it * a.vuMeter.max).toInt()
}
internal suspend fun observePttScanning(a: MainActivity): Unit = a.pttViewModel.scanning.collect { a.updateTxStatus() }
internal suspend fun observePttBarge(a: MainActivity): Unit =
    combine(a.pttViewModel.bargers, a.pttViewModel.bargerNames, a.pttViewModel.channelBargeProtected) { _, _, _ -> }
        .collect { a.updateBarge() }
internal suspend fun observePttDeviceRole(a: MainActivity): Unit =
    combine(a.pttViewModel.capability, a.pttViewModel.moderatorId, a.pttViewModel.selfUserId) { _, _, _ -> }
        .collect { a.updateDeviceRoleBadge() }
internal suspend fun observePttTransportStatus(a: MainActivity): Unit = a.pttViewModel.transportStatus.collect {
    a.findViewById<android.widget.TextView>(R.id.pocLatencyCaption).text = it.ifBlank { "PING" }
}
internal suspend fun observePttTalkAllowance(a: MainActivity): Unit =
    combine(a.pttViewModel.channelGrace, a.pttViewModel.unverifiedTalkLimit, a.pttViewModel.privateConversationActive) { _, _, _ -> }
        .collect { a.updateTxStatus() }
internal suspend fun observePttChannelBusy(a: MainActivity): Unit = a.pttViewModel.channelBusy.collect { a.updateTxStatus() }
internal suspend fun observePttTransmitStop(a: MainActivity): Unit = a.pttViewModel.transmitStopSignal.collect {
    a.updatePttButton(a.pttViewModel.transmitActive.value)
}
internal suspend fun observePttChannelTalkLimit(a: MainActivity): Unit = a.pttViewModel.channelTalkLimitMs.collect { a.updateTxStatus() }
