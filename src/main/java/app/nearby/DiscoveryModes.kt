/*
 * Turns a beacon's mode byte into names.
 */
package app.nearby

/** Names for the mode bits a beacon carries. */
object DiscoveryModes {
    /**
     * Mask 3 gives incognito then discoverable; mask 4 gives an empty list.
     */
    private val NAMES = listOf(1 to "incognito", 2 to "discoverable")

    /** The name of every known bit set in [mask], lowest bit first; other bits are ignored. */
    fun fromBitmask(mask: Int): List<String> =
        NAMES.filter { (bit, _) -> mask and bit != 0 }.map { it.second }
}
