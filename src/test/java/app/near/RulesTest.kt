/*
 * Drives the scheduler, the limiters and the wave tracker with explicit timestamps, so every
 * window and timeout is tested without a real clock. Each limiter and tracker is built fresh
 * inside its own test, so no state carries between tests, while the scheduler is one shared
 * instance given all of its inputs on every call.
 */
package app.near

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules NearEngine's jobs rest on: scheduling, the megaphone limiter, rate limits and waves. */
class RulesTest {
    private val scheduler = PeerScheduler.instance
    /**
     * The assertions below rest on these values: two link slots, unconnected links timed out after
     * 5 000 ms, idle links released after 4 000 ms, retries starting at 1 000 ms and a 60 000 ms
     * rest at the third attempt.
     */
    private val limits = PeerScheduler.Limits(2, 3, 5_000L, 4_000L, 90_000L, 1_000L, 60_000L, 3)

    /**
     * Varies only address, tier, bucket, exchanged and retry time; the other positions stay at
     * zero or false.
     */
    private fun peer(address: String, tier: Int, bucket: Int = 0, exchanged: Boolean = false, retryAt: Long = 0L) =
        PeerScheduler.Peer(address, tier, bucket, 0, 0L, exchanged, false, retryAt)

    @Test
    fun planDialsTheBestCandidatesInTheFreeSlotsAndDropsStaleLinks() {
        val now = 100_000L
        val peers = listOf(
            peer("low", 2),
            peer("contact", 1),
            peer("close", 2, bucket = 2),
            peer("done", 0, exchanged = true),
            peer("waiting", 0, retryAt = now + 1),
        )
        val links = listOf(
            PeerScheduler.Link("stuck", false, now - 5_001L, now, false),
            PeerScheduler.Link("idle", true, now - 50_000L, now - 4_001L, false),
            PeerScheduler.Link("busy", true, now - 50_000L, now - 4_001L, true),
        )
        val plan = scheduler.plan(peers, links, setOf("dialing"), now, limits, false)
        // "stuck" never connected and was opened 5 001 ms ago, just past the 5 000 ms limit.
        assertEquals(listOf("stuck"), plan.timedOut)
        // "idle" is connected but has been silent for 4 001 ms, so it is released; "busy" has been
        // silent just as long but is marked busy, so it is kept.
        assertEquals(listOf("idle"), plan.released)
        // Two slots, minus the busy link and the dial in flight: none is free.
        assertEquals(emptyList<String>(), plan.dial)
        // With no links and no dials in flight, both slots are free. "contact" (tier 1) comes
        // before the tier-2 peers, and "close" beats "low" on its higher bucket. "done" has
        // already exchanged, and "waiting" has a retry time 1 ms in the future.
        assertEquals(listOf("contact", "close"), scheduler.plan(peers, emptyList<PeerScheduler.Link>(), emptySet<String>(), now, limits, false).dial)
        // Nothing to dial and no force: links are not even checked.
        assertEquals(emptyList<String>(), scheduler.plan(emptyList<PeerScheduler.Peer>(), links, emptySet<String>(), now, limits, false).timedOut)
        assertTrue(scheduler.withinLinkLimit(2, limits))
        assertFalse(scheduler.withinLinkLimit(3, limits))
    }

    @Test
    fun retriesBackOffThenRest() {
        // The wait doubles from 1 000 ms to 2 000 ms, and at the third attempt the count resets to
        // 0 with a 60 000 ms rest.
        assertEquals(PeerScheduler.Retry(1, 1_000L), scheduler.nextRetry(1, 0L, limits))
        assertEquals(PeerScheduler.Retry(2, 2_000L), scheduler.nextRetry(2, 0L, limits))
        assertEquals(PeerScheduler.Retry(0, 60_000L), scheduler.nextRetry(3, 0L, limits))
    }

    @Test
    fun showLimiterPassesEachShoutOnceAndHoldsBackFloods() {
        val limiter = ShowLimiter()
        assertEquals(ShowLimiter.Decision.SHOW, limiter.tryShow("a", 3, 1, 0L))
        assertEquals(ShowLimiter.Decision.REPEAT, limiter.tryShow("a", 3, 1, 1_000L))
        assertEquals(ShowLimiter.Decision.REPEAT, limiter.tryShow("b", 3, 1, 1_000L)) // the same shout from another sender
        // A new shout from "a" only 2 000 ms after its first shown one is held back; at 121 000 ms
        // the same shout passes.
        assertEquals(ShowLimiter.Decision.TOO_SOON, limiter.tryShow("a", 4, 2, 2_000L))
        assertEquals(ShowLimiter.Decision.SHOW, limiter.tryShow("a", 4, 2, 121_000L))
        assertEquals(ShowLimiter.Decision.INVALID, limiter.tryShow("c", 32, 1, 121_000L))
        listOf("c", "d", "e", "f").forEachIndexed { i, sender -> assertEquals(ShowLimiter.Decision.SHOW, limiter.tryShow(sender, 5, i, 122_000L + i)) }
        // Six shows so far, five of them between 121 000 and 122 003 ms, so a new sender at 200
        // 000 ms is held back as TOO_MANY.
        assertEquals(ShowLimiter.Decision.TOO_MANY, limiter.tryShow("g", 6, 1, 200_000L))
    }

    @Test
    fun rateLimitsCountPerSenderAndPerKindForAnHour() {
        val limiter = NearbyRateLimiter()
        // Five calls for "x" within the hour pass and the sixth is refused; "y" and the
        // thirty-per-hour count are kept separately.
        repeat(5) { assertTrue(limiter.allowFivePerHour("x", 1_000L)) }
        assertFalse(limiter.allowFivePerHour("x", 2_000L))
        assertTrue(limiter.allowFivePerHour("y", 2_000L))
        assertTrue(limiter.allowThirtyPerHour("x", 2_000L))
        assertTrue(limiter.allowFivePerHour("x", 3_601_000L)) // exactly an hour later the first ones expire
    }

    @Test
    fun wavesMatchOnceAndDecideWhatIsShown() {
        val waves = WaveTracker()
        assertEquals(WaveTracker.NoticeType.SUPER_WAVE, waves.receiveWave("x", true).notice)
        assertTrue(waves.recordWaveSent("x", false)) // x waved first, so waving back reveals
        assertFalse(waves.recordWaveSent("y", false))
        // We waved at y before y waved, so y's wave is the match and reveals at once.
        val match = waves.receiveWave("y", true)
        assertEquals(listOf(WaveTracker.NoticeType.MATCH, true), listOf(match.notice, match.revealNow))
        // A second wave from y reveals nothing new; the match happens only once.
        assertFalse(waves.receiveWave("y", false).revealNow)
        // z never matched, so with the same flags it stays anonymous while matched y sees
        // everything; the flags false then true hide everything even from y.
        assertEquals(WaveTracker.Visibility.ANONYMOUS, waves.visibility("z", true, false))
        assertEquals(WaveTracker.Visibility.EVERYTHING, waves.visibility("y", true, false))
        assertEquals(WaveTracker.Visibility.NOTHING, waves.visibility("y", false, true))
        assertFalse(waves.allowsReveal(null, true))
        // The third list restores revealed senders, so z counts as revealed without any wave.
        waves.restore(emptyList<String>(), emptyList<String>(), listOf("z"))
        assertTrue(waves.isRevealed("z"))
    }
}
