/*
 * Works out which frame of an animation is showing at a given time, and when the next frame
 * starts, from the per-frame durations and the repeat count that AnimationInformation supplies.
 * totalDuration adds the durations once and caches the sum. nextFrameStart and frameIndexAt both
 * take time modulo that total and walk the frames with a running sum. A repeat count of 0 loops
 * forever; otherwise any time past repeatCount full cycles gives -1.
 */
package animation

import backend.AnimationInformation

class AnimationTimeline(private val animationInformation: AnimationInformation) : Timeline {

    /**
     * -1 means not yet computed; after the first sum, later changes to frame durations are not
     * picked up.
     */
    private var cachedDuration: Long = -1

    override fun nextFrameStart(time: Long): Long {
        val totalDuration = totalDuration()

        if (totalDuration == 0L) {
            return -1
        }

        // With durations 100 and 200 (total 300) and repeatCount 2, time 600 gives 600 / 300 = 2,
        // which is not below 2, so playback has ended.
        if (!isInfinite() && time / totalDuration >= animationInformation.repeatCount()) {
            return -1 // animation finished
        }

        val offset = time % totalDuration
        var timer = 0L
        for (i in 0 until animationInformation.frameCount()) {
            timer += animationInformation.frameDuration(i)
            // With offset 150, the running sum 100 does not pass it but 300 does, so the next
            // frame starts 150 after time.
            if (timer > offset) {
                return time + (timer - offset)
            }
        }

        return time + (timer - offset)
    }

    // Only the first argument decides the frame; the second one is not used.
    override fun frameIndexAt(time: Long, referenceTime: Long): Int {
        val totalDuration = totalDuration()

        if (totalDuration == 0L) {
            // This returns -1, since a total of 0 leaves no frame with a positive duration to
            // cover offset 0.
            return frameIndexForOffset(0)
        }

        if (!isInfinite() && time / totalDuration >= animationInformation.repeatCount()) {
            return -1 // animation finished
        }

        val offset = time % totalDuration
        return frameIndexForOffset(offset)
    }

    /**
     * offset must be below totalDuration(). Returns -1 when no frame covers it, as with no frames
     * or durations that are all 0.
     */
    fun frameIndexForOffset(offset: Long): Int {
        var i = 0
        var timer = 0L
        while (i < animationInformation.frameCount()) {
            timer += animationInformation.frameDuration(i)
            // A frame with duration 0 adds nothing to timer, so it is never returned.
            if (offset < timer) {
                return i
            }
            i++
        }
        return -1
    }

    fun totalDuration(): Long {
        if (cachedDuration != -1L) {
            return cachedDuration
        }

        cachedDuration = 0L
        for (i in 0 until animationInformation.frameCount()) {
            cachedDuration += animationInformation.frameDuration(i)
        }
        return cachedDuration
    }

    fun isInfinite(): Boolean {
        return animationInformation.repeatCount() == 0
    }
}
