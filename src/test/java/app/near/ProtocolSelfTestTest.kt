/*
 * Runs the protocol self-test through its JSON report and checks which checks fail and how the
 * totals add up; the report's results array holds one object per check, each with a name.
 */
package app.near

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ProtocolSelfTestTest {
    /**
     * Every check runs; the only failure is the one whose data the source leaves blank: the fixed
     * Noise vector, whose empty seed is refused, so the check reports that it threw before it
     * reached its own safety-number pattern (blank too).
     */
    @Test
    fun runAllPassesAllButTheBlankVectorChecks() {
        val report = JSONObject(ProtocolSelfTest.INSTANCE.runAll())
        val results = report.getJSONArray("results")
        val failed = (0 until results.length()).map { results.getJSONObject(it) }
            .filter { !it.getBoolean("") }
            .map { it.getString("name") }
        assertEquals(listOf("noise vector"), failed)
        assertEquals(1, report.getInt("failed"))
        // Every result other than the single failure must be counted as passed, so passed plus
        // failed equals the number of results.
        assertEquals(results.length() - 1, report.getInt("passed"))
    }
}
