/*
 * Decides whether an item, identified by sender, type and subtype, may be shown at time now. It
 * combines a duplicate check, a per-sender cooldown and a cap on shows within a sliding window.
 * All state is held in three in-memory collections that are pruned at the start of each tryShow,
 * and tryShow is synchronized, so concurrent calls run one at a time.
 */
package app.near

class ShowLimiter(
    private val windowMillis: Long = 5 * 60 * 1000L,
    private val cooldownMillis: Long = 2 * 60 * 1000L,
    private val maxInWindow: Int = 6
) {
    enum class Decision {
        SHOW,
        REPEAT,
        TOO_SOON,
        TOO_MANY,
        INVALID
    }
    private val lastShownByKey = HashMap<String, Long>()
    private val lastShownBySender = HashMap<String, Long>()
    private val recentShows = ArrayDeque<Long>()

    @Synchronized
    fun tryShow(senderKey: String, type: Int, subtype: Int, now: Long): Decision {
        if (type !in 1..31) return Decision.INVALID

        purgeExpired(now)

        val key = "$senderKey|$type|$subtype"
        // The wildcard entry marks the type and subtype for every sender, so the same pair from
        // another sender within the window counts as REPEAT.
        val wildcardKey = "*|$type|$subtype"

        if (lastShownByKey.containsKey(key) || lastShownByKey.containsKey(wildcardKey)) {
            // Only the exact key is refreshed, which extends its duplicate window, and a repeat is
            // not added to recentShows.
            lastShownByKey[key] = now
            return Decision.REPEAT
        }

        val last = lastShownBySender[senderKey]
        if (last != null && now - last < cooldownMillis) {
            return Decision.TOO_SOON
        }
        if (recentShows.size >= maxInWindow) {
            return Decision.TOO_MANY
        }

        lastShownByKey[key] = now
        lastShownByKey[wildcardKey] = now
        lastShownBySender[senderKey] = now
        recentShows.addLast(now)
        return Decision.SHOW
    }

    private fun purgeExpired(now: Long) {
        lastShownByKey.entries.removeAll { entry ->
            now - entry.value > windowMillis
        }

        lastShownBySender.entries.removeAll { entry ->
            now - entry.value > windowMillis
        }

        // Times are added in order, so pruning from the front can stop at the first one still
        // inside the window.
        while (!recentShows.isEmpty() && now - recentShows.first() > windowMillis) {
            recentShows.removeFirst()
        }
    }
}
