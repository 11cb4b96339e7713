/*
 * Checks AnimationTimeline against a stub AnimationInformation built from a repeat count and a
 * list of frame durations.
 */
package animation

import backend.AnimationInformation
import org.junit.Assert.assertEquals
import org.junit.Test

class AnimationTimelineTest {
    private fun timeline(repeatCount: Int, vararg durations: Int) = AnimationTimeline(object : AnimationInformation {
        override fun frameCount() = durations.size
        override fun frameDuration(index: Int) = durations[index]
        override fun repeatCount() = repeatCount
    })

    @Test
    fun mapsTimesToFramesAndNextFrameStarts() {
        val twice = timeline(2, 100, 200)
        // With frames of 100 and 200 ms, one loop lasts 300 ms. At 450, 450 - 300 = 150 falls in
        // frame 1, and the next frame after 450 starts at 600.
        assertEquals(listOf(0, 0, 1, 0, 1), listOf(0L, 99L, 100L, 300L, 450L).map { twice.frameIndexAt(it, 0) })
        assertEquals(listOf(100L, 300L, 600L), listOf(0L, 100L, 450L).map { twice.nextFrameStart(it) })
    }

    @Test
    fun finishesAfterRepeatCountLoopsUnlessEndlessAndZeroTotalHasNoNextFrame() {
        val twice = timeline(2, 100, 200)
        assertEquals(1, twice.frameIndexAt(599, 0))
        // Two loops of 300 ms end at 600, so 600 maps to -1 and has no next frame.
        assertEquals(-1, twice.frameIndexAt(600, 0))
        assertEquals(-1L, twice.nextFrameStart(600))
        val endless = timeline(0, 100, 200)
        // Repeat count 0 loops forever: 300050 mod 300 = 50 falls in frame 0, which ends at
        // 300100.
        assertEquals(0, endless.frameIndexAt(300_050, 0))
        assertEquals(300_100L, endless.nextFrameStart(300_050))
        assertEquals(-1L, timeline(1, 0, 0).nextFrameStart(0))
        // No frame covers any time when the durations are all 0, or there are no frames.
        assertEquals(listOf(-1, -1), listOf(timeline(1, 0, 0), timeline(0)).map { it.frameIndexAt(0, 0) })
    }
}
