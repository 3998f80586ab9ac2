/*
 * Loads stored audio and PTT settings into PttManager fields, then pushes them into the hardware
 * bridge and the audio engine. A few values are fixed in code and written back to the store when
 * the stored value differs. Store reads all finish before the engine setters run, so the engine
 * only receives final values. The call ends with applying the effective mic gain.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.first

/**
 * Memuat pengaturan audio/PTT dari DataStore ke [PttManager] lalu menerapkannya ke engine audio.
 * remoteLoudnessMb selalu di-reset 0 (bukan dari DataStore).
 */
internal suspend fun PttManager.loadAudioSettings() {
    audioMode = store.getAudioMode()
    remoteLoudnessMb = 0
    micGain = store.getMicGain()
    // Nilai tetap; DataStore disamakan bila berbeda.
    playbackQueueFrames = 15
    // The stored value is read first, so the store is rewritten only when it differs from 15.
    if (store.getPlaybackQueueFrames() != 15)
        store.setPlaybackQueueFrames(15)
    meEndToneVolume = store.getMeEndToneVolume()
    remoteEndToneVolume = store.getRemoteEndToneVolume()
    startToneVolume = store.getStartToneVolume()
    pttIntroEnabled = store.getPttIntroEnabled()
    pttIntroSendRemote = store.getPttIntroSendRemote()
    pttIntroFile = store.getPttIntroFile()
    headsetPttToneVolume = store.getHeadsetPttToneVolume()
    meEndToneFile = store.getMeEndToneFile()
    remoteEndToneFile = store.getRemoteEndToneFile()
    connectToneEnabled = store.getConnectToneEnabled()
    hwPttEnabled = store.getHwPttEnabled()
    hwPttKeycode = store.getHwPttKeycode()
    // The hardware PTT flag and keycode go to the bridge right after they are read, not in the
    // engine block below.
    PttHardwareBridge.setHwEnabled(hwPttEnabled)
    PttHardwareBridge.setHwKeycode(hwPttKeycode)
    // Toggle mode goes only to the hardware bridge and is not kept in a field, so it is read
    // straight from DataStore.
    PttHardwareBridge.setToggleMode(store.getPttToggleMode())
    // hwPttOpenAppInBackground is a flow, so first() suspends until it emits its first value.
    PttHardwareBridge.setOpenApp(store.hwPttOpenAppInBackground.first())
    voxEnabled = store.getVoxEnabled()
    voxSensitivity = store.getVoxSensitivity()
    voxHangMs = store.getVoxHangMs()
    // Stereo capture, profile 1, Bluetooth mic and high quality are forced on each init; a
    // differing stored value is overwritten, so user changes to these do not survive a restart.
    stereoCapture = true
    if (!store.getStereoCapture())
        store.setStereoCapture(true)
    audioProfile = 1
    if (store.getAudioProfile() != 1)
        store.setAudioProfile(1)
    // Of the processing settings in this block, only audioProcess is taken from the store
    // unchanged.
    audioProcess = store.getAudioProcess()
    useBluetoothMic = true
    if (!store.getUseBluetoothMic())
        store.setUseBluetoothMic(true)
    audioQualityHigh = true
    if (!store.getAudioQualityHigh())
        store.setAudioQualityHigh(true)
    // The engine is configured only after every field is loaded.
    audio.setAudioMode(audioMode)
    audio.setRemoteLoudnessMb(remoteLoudnessMb)
    audio.setMicGain(micGain)
    audio.setPlaybackQueueFrames(playbackQueueFrames)
    audio.setStereoCapture(stereoCapture)
    audio.setAudioProfile(audioProfile)
    audio.setAudioProcess(audioProcess)
    audio.setUseBluetoothMic(useBluetoothMic)
    audio.isAudioQualityHighQuality = audioQualityHigh
    // Fallback is reported through _toast.
    audio.qualityManager.onFallback = {
        this@loadAudioSettings._toast.value = "Kualitas audio diturunkan otomatis karena perangkat tidak stabil."
    }
    audio.setMeEndToneVolume(meEndToneVolume)
    audio.setRemoteEndToneVolume(remoteEndToneVolume)
    audio.setStartToneVolume(startToneVolume)
    // The intro plays at the start tone volume; it has no volume of its own.
    audio.setPttIntro(
        pttIntroEnabled,
        pttIntroSendRemote,
        pttIntroFile,
        startToneVolume,
    )
    audio.setMeEndToneFile(meEndToneFile)
    audio.setRemoteEndToneFile(remoteEndToneFile)
    // The stored sensitivity is turned into an engine threshold by voxThresholdFromSensitivity;
    // the hang time is passed through unchanged.
    audio.setVoxConfig(
        voxEnabled,
        PttManager.voxThresholdFromSensitivity(
            voxSensitivity,
        ),
        voxHangMs
    )
    // This is called last, after micGain and every engine setter above have been applied.
    PttManager.applyEffectiveMicGain()
}
