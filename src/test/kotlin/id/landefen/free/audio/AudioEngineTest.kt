/*
 * Runs AudioEngine under Robolectric with a generated microphone signal and an AudioTrack shadow
 * that records every PCM frame written. One test closes a loop from capture through encoding,
 * resubmission as a remote speaker and decoding to playback. The other checks a bundled tone
 * loaded through PttTonePcm. Recorded frames live in a static list that tearDown clears, along
 * with the engine and the record source, so each test starts empty.
 */
package id.landefen.free.audio

import android.media.AudioTrack
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioEngineTest.PcmTrack::class])
class AudioEngineTest {

    /** Robolectric's AudioTrack shadow takes byte writes only; playback writes shorts. */
    @Implements(AudioTrack::class)
    class PcmTrack : ShadowAudioTrack() {
        /**
         * Copies only the written range, e.g. offset 0 and size 1920 store 1920 samples, and
         * returns size so the caller sees a complete write.
         */
        @Implementation
        protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, block: Boolean): Int {
            played.add(data.copyOfRange(offset, offset + size))
            return size
        }

        companion object {
            /**
             * Static because Robolectric creates one shadow per AudioTrack; a copy-on-write list
             * lets the playback thread add frames while the test thread reads them.
             */
            val played = CopyOnWriteArrayList<ShortArray>()
        }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val engine = AudioEngine()

    @After
    fun tearDown() {
        engine.release()
        ShadowAudioRecord.clearSource()
        PcmTrack.played.clear()
    }

    @Test
    fun talkIsEncodedByCaptureAndPlayedByPlaybackDecoder() {
        // A 1 kHz tone at half scale (stereo, interleaved) comes from the mic, paced like a 48 kHz record.
        var phase = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Each interleaved sample advances phase by one, so a channel sees a period of 48
                // frames: 48000 / 48 = 1 kHz. The amplitude 16000 is about half of full scale.
                for (i in 0 until size) buf[offset + i] = (16000 * sin(PI * (phase++) / 48)).toInt().toShort()
                // 96 interleaved samples make one millisecond of 48 kHz stereo, e.g. 1920 samples
                // sleep 20 ms.
                Thread.sleep(size / 96L)
                return size
            }
        })
        engine.attachContext(context)
        engine.setStereoCapture(true)
        engine.setAudioProfile(1)
        engine.setUseBluetoothMic(true)
        engine.isAudioQualityHighQuality = true
        engine.startPlayback()

        // The relay hands our own frames back as speaker 7's talk.
        val sent = AtomicInteger()
        // Each captured batch is fed back as speaker 7's frames with rising sequence numbers, and
        // sent counts them.
        engine.startCapture(onBatch = { frames ->
            frames.forEach { engine.submitAudioFrame(7, it, sent.getAndIncrement(), overlay = false) }
        })
        // The threshold of 8000 is half the input amplitude, so silence or faint decoder noise
        // does not count as hearing the tone.
        val toneHeard = { PcmTrack.played.any { frame -> frame.any { abs(it.toInt()) > 8000 } } }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s of real time, then stops capture either way and asserts.
        while (!toneHeard() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        engine.stopCapture()

        assertTrue("capture sent no Opus frames", sent.get() > 0)
        assertTrue("no decoded tone reached the AudioTrack", toneHeard())
        // Playback decodes to interleaved stereo, 960 samples per channel per frame.
        assertEquals(1920, PcmTrack.played.first().size)
    }

    @Test
    fun pttTonePcmLoadsAPlaceholderToneResampled() {
        val pcm = PttTonePcm.load(context, "ptt_tone_17.wav", 48000, 2, 0.5f)!!

        // 0.2 s at 48 kHz, two channels; the tone is half scale, the volume halves it again.
        assertEquals(2 * 9600, pcm.size)
        // About 16384 halved by the volume gives about 8192; the 7500..8500 range allows for
        // resampling error.
        assertTrue(pcm.maxOf { abs(it.toInt()) } in 7500..8500)
        // Indices 1000 and 1001 are the left and right samples of one stereo frame.
        assertEquals(pcm[1000], pcm[1001])
    }
}
