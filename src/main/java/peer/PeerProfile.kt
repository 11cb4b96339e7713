package peer

import org.json.JSONObject

/**
 * The cleartext public profile that two peers swap after the handshake. No third party ever sees
 * it: both payloads travel inside the encrypted channel.
 *
 * A profile boost is advisory and time bound. The receiver clamps older or longer-lived boosts to
 * zero, so a peer cannot mint a permanent "boosted" flag by crafting a large JSON number.
 */
data class PeerProfile(
  val displayName: String,
  val bio: String,
  val modes: List<String>,
  val interests: List<String>,
  val boostedUntil: Long = 0L,
  val boostedAt: Long = 0L,
  val waveTerms: Int = 0,
) {
  fun toJson(): String =
    JSONObject().apply {
      put("displayName", displayName)
      put("bio", bio)
      // Comma-joined, so an entry that itself holds a comma comes back as two entries after parse.
      put("modes", modes.joinToString(","))
      put("interests", interests.joinToString(","))
      // Boost fields are omitted when unset, and parse then reads them as zero.
      if (boostedUntil > 0) {
        put("boostedUntil", boostedUntil)
        put("boostedAt", boostedAt)
      }
      if (waveTerms > 0) put("waveTerms", waveTerms)
    }.toString()

  companion object {
    fun parse(raw: String): PeerProfile {
      // Malformed JSON throws here, and PeerSession turns that into a protocol failure.
      val json = JSONObject(raw)
      val now = System.currentTimeMillis()
      var rawUntil = json.optLong("boostedUntil", 0L)
      var rawAt = json.optLong("boostedAt", 0L)
      // A boost must still be running and may end at most eight hours from now.
      if (rawUntil > now + 28_800_000L || rawUntil < now + 1 || rawAt <= 0 || rawAt > now) {
        rawUntil = 0
        rawAt = 0
      }
      // Example: " a, ,b " gives [a, b]. Each entry is capped at 24 chars and the list at 12
      // entries.
      fun list(key: String): List<String> =
        json.optString(key).split(",")
          .map { it.trim().take(24) }
          .filter { it.isNotEmpty() }
          .take(12)
      return PeerProfile(
        displayName = json.optString("displayName").take(40),
        bio = json.optString("bio").take(160),
        modes = list("modes"),
        interests = list("interests"),
        boostedUntil = if (rawAt > 0) rawUntil else 0L,
        boostedAt = rawAt,
        waveTerms = json.optInt("waveTerms", 0).coerceIn(0, 9),
      )
    }
  }
}
