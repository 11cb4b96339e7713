/*
 * Checks how PeerProfile.parse bounds a peer's fields and boost, and that toJson output parses
 * back equal.
 */
package peer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PeerProfileTest {
    private fun parse(vararg fields: Pair<String, Any>) = PeerProfile.parse(JSONObject(mapOf(*fields)).toString())

    @Test
    fun parseClampsWhatAPeerSends() {
        val profile = parse(
            "displayName" to "n".repeat(41),
            "bio" to "b".repeat(161),
            "modes" to " a, ,b ",
            "interests" to (1..13).joinToString(",") { "i".repeat(25) },
            "waveTerms" to 12,
        )
        // Per the asserts, a name keeps 40 characters and a bio 160, comma lists lose blanks and
        // empty items, interests stop at 12 of 24 characters each, and a waveTerms of 12 becomes
        // 9.
        assertEquals(40, profile.displayName.length)
        assertEquals(160, profile.bio.length)
        assertEquals(listOf("a", "b"), profile.modes)
        assertEquals(List(12) { "i".repeat(24) }, profile.interests)
        assertEquals(9, profile.waveTerms)
    }

    @Test
    fun onlyARunningBoostOfAtMostEightHoursSurvives() {
        val now = System.currentTimeMillis()
        assertEquals(now + 3_600_000, parse("boostedUntil" to now + 3_600_000, "boostedAt" to now - 1).boostedUntil)
        // Nine hours exceeds the eight-hour cap, so the boost reads 0.
        assertEquals(0L, parse("boostedUntil" to now + 9 * 3_600_000L, "boostedAt" to now - 1).boostedUntil)
        // Starting a minute ahead, the boost is not running yet, so 0.
        assertEquals(0L, parse("boostedUntil" to now + 3_600_000, "boostedAt" to now + 60_000).boostedUntil)
        val sent = PeerProfile("n", "b", listOf("x"), emptyList(), now + 1_000, now - 1, 2)
        assertEquals(sent, PeerProfile.parse(sent.toJson()))
    }
}
