package id.landefen.free.data

import android.util.Log

internal suspend fun beginCapture() {
    if (!PttManager.transmitting || !PttManager.talkRequested) {
        PttManager.audio.releaseBluetoothMicRouting()
        return
    }
    val source = PttManager.talkSource
    // The intro is skipped only for hardware talk on a PTT headset.
    val allowPttIntro = source != TalkSource.HARDWARE || !PttManager.audio.hasPttHeadset()
    // An intro that is not sent plays on this phone; the capture loop waits out what is left of it.
    if (allowPttIntro && PttManager.pttIntroEnabled && !PttManager.pttIntroSendRemote) {
        PttManager.audio.playPttIntroLocal(PttManager.pttIntroFile, PttManager.startToneVolume)
        PttManager.audio.noteLocalPttIntroStarted()
    }
    Log.i("PttManager", "capture starting source=$source voxAutoStop=${source == TalkSource.VOX}")
    PttManager.audio.startCapture(
        { batch -> PttManager.client?.sendAudioBatch(batch) },
        allowPttIntro,
        source == TalkSource.VOX,
    )
}
