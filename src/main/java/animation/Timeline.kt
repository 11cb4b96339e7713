package animation

/**
 * Maps a time since the start of an animation to the frame to show.
 */
interface Timeline {
    /** The time at which the next frame starts, or -1 when there is none. */
    fun nextFrameStart(time: Long): Long

    /**
     * The frame to show at [time], or -1 once the animation has finished or when it has no frame
     * to show.
     */
    fun frameIndexAt(time: Long, referenceTime: Long): Int
}
