package id.landefen.free.data

internal suspend fun PttManager.talkNow(source: TalkSource) {
    try {
        audio.playHeadsetStartTone(headsetPttToneVolume)
    } finally {
        // Cleared in finally so a failed or cancelled tone never leaves these set.
        headsetStartToneActive = false
        talkStartJob = null
        // Capture starts even if the start tone failed, as long as talk is still wanted and granted.
        if (talkRequested && talkSource == source && _connState.value == PttConnectionState.CONNECTED && talkGranted) {
            beginCapture()
        }
    }
}
