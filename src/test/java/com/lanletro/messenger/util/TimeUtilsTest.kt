/*
 * Checks that TimeUtils turns server time strings with an offset, without one, or with only a date
 * into the epoch milliseconds java.time gives for the matching UTC instant.
 */
package com.lanletro.messenger.util

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant

/** [data] server time strings: with a zone, without one (UTC), and a date alone. */
class TimeUtilsTest {
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test
    fun parsesZonedZonelessAndDateOnlyStrings() {
        assertEquals(ms("2024-06-05T00:00:00Z"), TimeUtils.parseEpochMillis("2024-06-05"))
        assertEquals("03:00", TimeUtils.timeHm("2024-06-05"))
        assertEquals(ms("2024-06-05T18:12:30.123Z"), TimeUtils.parseEpochMillis("2024-06-05T18:12:30.123Z"))
        // 18:12:30 at +03 is 15:12:30 UTC, while the zoneless string on the next line is read as
        // UTC itself.
        assertEquals(ms("2024-06-05T15:12:30Z"), TimeUtils.parseEpochMillis("2024-06-05 18:12:30+03"))
        assertEquals(ms("2024-06-05T18:12:30Z"), TimeUtils.parseEpochMillis("2024-06-05T18:12:30"))
    }
}
