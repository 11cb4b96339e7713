/*
 * ProximityTracker turns RSSI samples into a zone. A change needs three agreeing samples, and the
 * thresholds for leaving a zone sit further out than those for entering it. A calibration value
 * shifts every sample, and silence times out.
 */
package app.nearby

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProximityTrackerTest {
    /**
     * Every sample is stamped 1 000 ms, so the timeout counts from there.
     */
    private fun ProximityTracker.feed(rssi: Int, times: Int) = repeat(times) { addSample(rssi, 1_000L) }

    @Test
    fun zonesChangeOnlyAfterThreeAgreeingSamplesAndHoldWithHysteresis() {
        val tracker = ProximityTracker(-59)
        tracker.feed(-50, 4)
        assertEquals(ProximityZone.IN_RANGE, tracker.zone) // the third and fourth samples are only two candidates
        tracker.feed(-50, 1)
        assertEquals(ProximityZone.VERY_CLOSE, tracker.zone)
        tracker.feed(-62, 5)
        assertEquals(ProximityZone.VERY_CLOSE, tracker.zone) // -62 would be NEARBY on the way in
        tracker.feed(-70, 5)
        assertEquals(ProximityZone.NEARBY, tracker.zone)
        tracker.feed(-78, 5)
        assertEquals(ProximityZone.NEARBY, tracker.zone) // leaving NEARBY takes -80 or below
        tracker.feed(-81, 5)
        assertEquals(ProximityZone.IN_RANGE, tracker.zone)
    }

    @Test
    fun calibrationShiftsTheSignalAndSilenceTimesOut() {
        // The calibration is 6 below the -59 used above, so every sample is raised by 6.
        val tracker = ProximityTracker(-65)
        assertFalse(tracker.isTimedOut(100_000L)) // never heard
        tracker.feed(-70, 5)
        assertEquals(ProximityZone.NEARBY, tracker.zone) // -70 counts as -64
        // The last sample was at 1 000 ms, so 45 000 ms of silence still passes and one
        // millisecond more times out.
        assertFalse(tracker.isTimedOut(46_000L))
        assertTrue(tracker.isTimedOut(46_001L))
    }
}
