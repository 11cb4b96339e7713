/*
 * Turns RSSI readings into a ProximityZone. It keeps the last five readings and offsets their
 * median by the calibration. The zone changes only after three matching classifications in a row,
 * and hysteresis makes the current zone harder to leave.
 */
package app.nearby

class ProximityTracker(private val calibration: Int) {
    private val samples = ArrayDeque<Int>()
    private var lastSampleTime = 0L
    private var candidateZone: ProximityZone? = null
    private var candidateCount = 0
    var zone = ProximityZone.IN_RANGE
        private set

    fun addSample(rssi: Int, time: Long) {
        lastSampleTime = time
        samples.addLast(rssi)
        while (samples.size > 5) samples.removeFirst()
        if (samples.size >= 3) {
            // With a calibration of -65 the offset is +6, so a median of -70 becomes -64, which is
            // NEARBY when starting from IN_RANGE.
            val candidate = classifyZone(median() - (calibration - txPower), zone)
            if (candidate == zone) {
                candidateZone = null
                candidateCount = 0
            } else {
                if (candidate == candidateZone) candidateCount++
                else {
                    candidateZone = candidate
                    candidateCount = 1
                }
                // Any sample that classifies back to the current zone resets the streak.
                if (candidateCount >= candidateStability) {
                    zone = candidate
                    candidateZone = null
                    candidateCount = 0
                }
            }
        }
    }

    /**
     * This is false before the first sample, while lastSampleTime is still 0.
     */
    fun isTimedOut(now: Long = System.currentTimeMillis(), timeout: Long = sampleTimeout): Boolean =
        lastSampleTime != 0L && now - lastSampleTime > timeout

    private fun classifyZone(rssi: Int, current: ProximityZone): ProximityZone {
        // A zone already reached has its threshold lowered by 5, so VERY_CLOSE holds until the
        // value drops to -65 or below.
        val close = if (current.level >= ProximityZone.VERY_CLOSE.level) -60 - hysteresis else -60
        val near = if (current.level >= ProximityZone.NEARBY.level) -75 - hysteresis else -75
        return when {
            rssi > close -> ProximityZone.VERY_CLOSE
            rssi > near -> ProximityZone.NEARBY
            else -> ProximityZone.IN_RANGE
        }
    }

    private fun median(): Int {
        val sorted = samples.sorted()
        // With four samples this takes the upper of the two middle values.
        return sorted[sorted.size / 2]
    }

    companion object {
        private const val txPower = -59
        private const val hysteresis = 5
        private const val candidateStability = 3
        private const val sampleTimeout = 45_000L
    }
}
