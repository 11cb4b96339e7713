/*
 * Frame count, per-frame durations and repeat count that AnimationTimeline reads to map elapsed
 * time to frames.
 */
package backend

/**
 * The frames of an animation and how often it plays.
 */
interface AnimationInformation {
    fun frameCount(): Int

    /** How long frame [index] is shown, in milliseconds. */
    fun frameDuration(index: Int): Int

    /** How many times the animation plays; 0 means it loops forever. */
    fun repeatCount(): Int
}
