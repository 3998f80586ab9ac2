package id.landefen.free

import id.landefen.free.data.PttConnectionState
import kotlinx.coroutines.flow.combine

/** The children [observePttScope] launches: the radio's observers, one flow each. */
internal suspend fun observePttChild1(a: MainActivity) = a.observeMembers()
internal suspend fun observePttChild2(a: MainActivity) = a.observeMuted()
internal suspend fun observePttChild3(a: MainActivity) = a.observeActiveSpeaker()
internal suspend fun observePttChild4(a: MainActivity) = a.observeTransmitActive()
internal suspend fun observePttChild5(a: MainActivity) = a.observeSelfSilenced()
internal suspend fun observePttChild6(a: MainActivity) = a.observePokes()
internal suspend fun observePttChild7(a: MainActivity) = a.observeDmUnreadTotal()
internal suspend fun observePttChild8(a: MainActivity) = TalkTimerObserver(a)()
internal suspend fun observePttChild9(a: MainActivity) = ProfileChangedObserver(a)()
internal suspend fun observePttChild10(a: MainActivity) = LatencyObserver(a)()
internal suspend fun observePttChild11(a: MainActivity) = ToastObserver(a)()
internal suspend fun observePttChild12(a: MainActivity) = ReactionToastObserver(a)()
internal suspend fun observePttChild13(a: MainActivity) = AuthExpiredObserver(a)()
internal suspend fun observePttChild14(a: MainActivity) = ChannelKeyRequestObserver(a)()
internal suspend fun observePttChild15(a: MainActivity) = ForceCloseObserver(a)()
internal suspend fun observePttChild16(a: MainActivity) = PrivateInviteObserver(a)()
internal suspend fun observePttChild17(a: MainActivity) = UpdateRequiredObserver(a)()
internal suspend fun observePttChild18(a: MainActivity) = PttStateObserver(a)()
internal suspend fun observePttChild19(a: MainActivity) = observePttPrivateMembers(a)
internal suspend fun observePttChild20(a: MainActivity) = observePttServiceStartErrors(a)

internal suspend fun observePttChild21(a: MainActivity): Unit = a.pttViewModel.connState.collect { state ->
    a.connected = state == PttConnectionState.CONNECTED
    a.applyRadioState(a.connected)
    a.updateTxStatus()
    a.applyMessageButtonState(a.connected)
}

internal suspend fun observePttChild22(a: MainActivity): Unit = a.pttViewModel.channel.collect {
    a.channel = it
    a.channelNumber.text = if (it > 0) it.toString() else "--"
}

internal suspend fun observePttChild23(a: MainActivity): Unit = a.pttViewModel.channelTitle.collect { a.updateBarge() }
internal suspend fun observePttChild24(a: MainActivity): Unit = a.pttViewModel.channelDescription.collect {
    a.channelDesc.text = it
}
internal suspend fun observePttChild25(a: MainActivity): Unit = a.pttViewModel.userCode.collect { a.updateHeaderSpeaker() }
internal suspend fun observePttChild26(a: MainActivity): Unit = a.pttViewModel.audioLevel.collect {
    a.vuMeter.progress = (it * a.vuMeter.max).toInt()
}
internal suspend fun observePttChild27(a: MainActivity): Unit = a.pttViewModel.scanning.collect { a.updateTxStatus() }
internal suspend fun observePttChild28(a: MainActivity): Unit =
    combine(a.pttViewModel.bargers, a.pttViewModel.bargerNames, a.pttViewModel.channelBargeProtected) { _, _, _ -> }
        .collect { a.updateBarge() }
internal suspend fun observePttChild29(a: MainActivity): Unit =
    combine(a.pttViewModel.capability, a.pttViewModel.moderatorId, a.pttViewModel.selfUserId) { _, _, _ -> }
        .collect { a.updateDeviceRoleBadge() }
internal suspend fun observePttChild30(a: MainActivity): Unit = a.pttViewModel.transportStatus.collect {
    a.findViewById<android.widget.TextView>(R.id.pocLatencyCaption).text = it.ifBlank { "PING" }
}
internal suspend fun observePttChild31(a: MainActivity): Unit =
    combine(a.pttViewModel.channelGrace, a.pttViewModel.unverifiedTalkLimit, a.pttViewModel.privateConversationActive) { _, _, _ -> }
        .collect { a.updateTxStatus() }
internal suspend fun observePttChild32(a: MainActivity): Unit = a.pttViewModel.channelBusy.collect { a.updateTxStatus() }
internal suspend fun observePttChild33(a: MainActivity): Unit = a.pttViewModel.transmitStopSignal.collect {
    a.updatePttButton(a.pttViewModel.transmitActive.value)
}
internal suspend fun observePttChild34(a: MainActivity): Unit = a.pttViewModel.channelTalkLimitMs.collect { a.updateTxStatus() }
