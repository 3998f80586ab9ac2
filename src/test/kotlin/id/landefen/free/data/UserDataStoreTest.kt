/*
 * Checks UserDataStore under Robolectric: settings written through one store are read back by a
 * new one, some of them corrected, and the DM PIN counts misses and locks after too many.
 */
package id.landefen.free.data

import android.content.Context
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

// The data package is instrumented so that the PIN lock's System.currentTimeMillis() follows Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["id.landefen.free.data"])
class UserDataStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun settingsWrittenThroughTheStoreAreReadBackByAFreshStore() = runBlocking {
        val store = UserDataStore(context)
        store.saveRadioTheme(RadioTheme.LIGHT)
        store.setMeEndToneVolume(1.5f)
        store.setRemoteEndToneFile("ptt_tone_3.wav")
        store.setMicGain(0.5f)
        store.setKeepScreenOnWhileTalking(false)
        store.setVoxHangMs(100)
        store.setLcdColor("amber")
        store.setLastChannel(7)
        assertTrue(store.setDmPin("2468"))

        // This is a new UserDataStore over the same context, so the values are read from storage
        // and not from the first object.
        val fresh = UserDataStore(context)
        assertEquals(RadioTheme.LIGHT, fresh.radioTheme.first())
        // Choosing the LIGHT theme reads back as darkMode false.
        assertFalse(fresh.darkMode.first())
        // Values outside the accepted ranges come back corrected: a volume of 1.5 as 1, a mic gain
        // of 0.5 as 1 and a VOX hang of 100 ms as 300.
        assertEquals(1f, fresh.meEndToneVolume.first())
        assertEquals(1f, fresh.getMeEndToneVolume())
        assertEquals("ptt_tone_3.wav", fresh.remoteEndToneFileName.first())
        assertEquals(1f, fresh.getMicGain())
        assertFalse(fresh.keepScreenOnWhileTalking.first())
        assertEquals(300, fresh.voxHangMs.first())
        assertEquals(300, fresh.getVoxHangMs())
        assertEquals("amber", fresh.lcdColor.first())
        assertEquals(7, fresh.getLastChannel())
        assertTrue(fresh.isDmPinEnabled())
    }

    @Test
    fun dmPinCountsMissesAndLocksOnTheFifthUntilTheLockRunsOut() = runBlocking {
        val store = UserDataStore(context)
        // Starts with no PIN, so the first check is NotConfigured whatever the other test stored.
        store.clearDmPin()
        assertEquals(DmPinCheck.NotConfigured, store.verifyDmPin("1234"))
        assertFalse(store.setDmPin("12a4"))
        assertTrue(store.setDmPin("1234"))

        repeat(3) { assertEquals(DmPinCheck.Incorrect, store.verifyDmPin("9999")) }
        assertEquals(DmPinCheck.Success, store.verifyDmPin("1234"))
        // The success reset the count, so four more misses are still only Incorrect.
        repeat(4) { assertEquals(DmPinCheck.Incorrect, store.verifyDmPin("9999")) }
        // The fifth miss in a row locks the PIN for 30 s, and while it is locked even the right
        // PIN only gets the time remaining.
        assertEquals(DmPinCheck.Locked(30), store.verifyDmPin("9999"))
        assertEquals(DmPinCheck.Locked(30), store.verifyDmPin("1234"))

        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        // Twenty seconds of Robolectric's clock leave 10 s; after 30 s in all, the lock has run
        // out.
        assertEquals(DmPinCheck.Locked(10), store.verifyDmPin("1234"))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        assertEquals(DmPinCheck.Success, store.verifyDmPin("1234"))
    }
}
