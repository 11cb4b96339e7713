package app.near

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory rate limiter keyed by nearId.
 *
 * Maintains request timestamps per user (nearId) and enforces hourly limits per user.
 * Automatically cleans up old entries when checking limits.
 */
class NearbyRateLimiter {
    /**
     * Each limit keeps its own log. A request recorded under one limit uses none of the other's
     * quota.
     */
    private val fiveLimitLog = ConcurrentHashMap<String, MutableList<Long>>()
    private val thirtyLimitLog = ConcurrentHashMap<String, MutableList<Long>>()

    /**
     * Attempts to record a request for this user, allowing at most 5 per hour.
     * @param nearId The user's identifier
     * @param now The current time in milliseconds
     * @return true if the request is allowed, false if rate limit exceeded
     */
    fun allowFivePerHour(nearId: String, now: Long): Boolean {
        return tryRecord(fiveLimitLog, nearId, now, 5)
    }

    /**
     * Attempts to record a request for this user, allowing at most 30 per hour.
     * @param nearId The user's identifier
     * @param now The current time in milliseconds
     * @return true if the request is allowed, false if rate limit exceeded
     */
    fun allowThirtyPerHour(nearId: String, now: Long): Boolean {
        return tryRecord(thirtyLimitLog, nearId, now, 30)
    }

    private fun tryRecord(map: ConcurrentHashMap<String, MutableList<Long>>, nearId: String, now: Long, limit: Int): Boolean {
        // Lists are never removed from the map. Every call for a nearId locks the same list.
        val times = map.getOrPut(nearId) { mutableListOf() }

        // Eviction, the check and the add share this list's lock. Two concurrent calls at limit -
        // 1 therefore cannot both pass.
        synchronized(times) {
            // Evict timestamps older than 1 hour
            times.removeAll { isOlderThanHour(now, it) }

            // Check if limit reached
            if (times.size >= limit) {
                return false
            }

            // Record this request
            times.add(now)
            return true
        }
    }

    /**
     * A timestamp exactly 3,600,000 ms old already counts as expired.
     */
    private fun isOlderThanHour(now: Long, then: Long): Boolean = (now - then) >= 60 * 60 * 1000L
}
