/*
 * Checks that RakomApi.parseIsoMs turns ISO-8601 times with any offset into epoch milliseconds.
 */
package id.landefen.free.net

import org.junit.Assert.assertEquals
import org.junit.Test

/** The server's ISO-8601 times, as the activity log and the other screens read them. */
class RakomApiTimeTest {
    @Test
    fun parseIsoMsReadsAnyFractionLength() {
        val second = 1797314079000L // 2026-12-15T05:54:39Z
        assertEquals(second, RakomApi.parseIsoMs("2026-12-15T05:54:39Z"))
        assertEquals(second + 511, RakomApi.parseIsoMs("2026-12-15T05:54:39.511Z"))
        // Nine fraction digits keep only the milliseconds (511), and the +07:00 offset is taken
        // off: 12:54 there is 05:54 UTC.
        assertEquals(second + 511, RakomApi.parseIsoMs("2026-12-15T12:54:39.511672416+07:00"))
        assertEquals(second + 250, RakomApi.parseIsoMs("2026-12-15T11:24:39.250+05:30"))
    }
}
