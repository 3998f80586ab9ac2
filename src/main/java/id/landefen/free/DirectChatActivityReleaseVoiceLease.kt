package id.landefen.free

import id.landefen.free.data.PttManager

/** Ends the DM voice recording held through [PttManager]. */
internal suspend fun DirectChatActivity.releaseVoiceLease() {
    PttManager.endDmVoiceRecording()
}
