/*
 * Derives the rotating 4-byte token from wall-clock time. epochOf buckets the time, computeId MACs
 * the label and the epoch under the lazily made secret, and current joins the two for now.
 * millisUntilRotation says when to recompute. reset and key share one lock, so concurrent first
 * uses make only one secret.
 */
package app.nearby

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The 4-byte beacon token. It changes every 15-minute epoch (96 a day) and is an HMAC-SHA256 of
 * the epoch under a random secret, so tokens cannot be linked without it. The secret is made at
 * [reset], or on first use, and never leaves memory.
 */
object EphemeralId {
    /**
     * 900,000 ms. At an exact multiple, millisUntilRotation returns this full value, never 0.
     */
    private const val EPOCH_MS = 15 * 60 * 1000L
    private const val ID_SIZE = 4
    private const val SECRET_SIZE = 32
    /**
     * Fed into the MAC before the epoch bytes.
     */
    private val LABEL = "beacon-eid-v1".toByteArray(Charsets.US_ASCII)

    @Volatile
    private var secret: ByteArray? = null

    /** The epoch a wall-clock time in milliseconds falls in. */
    fun epochOf(ms: Long): Long = Math.floorDiv(ms, EPOCH_MS)

    /** The token for [epoch] under the current secret. */
    fun computeId(epoch: Long): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key(), "HmacSHA256"))
        mac.update(LABEL)
        // The epoch as 8 bytes, most significant first.
        for (shift in 56 downTo 0 step 8) mac.update((epoch ushr shift).toByte())
        return mac.doFinal().copyOf(ID_SIZE)
    }

    /** The token for now. */
    fun current(): ByteArray = computeId(epochOf(System.currentTimeMillis()))

    /** Milliseconds until the token next changes: more than 0, at most 15 minutes. */
    fun millisUntilRotation(): Long = EPOCH_MS - Math.floorMod(System.currentTimeMillis(), EPOCH_MS)

    /** Makes a new secret, so no later token links to an earlier one. */
    @Synchronized
    fun reset() {
        secret = KeyDerivation.randomBytes(SECRET_SIZE)
    }

    /**
     * Shares reset's lock, so a secret made here is not overwritten by a concurrent first use.
     */
    @Synchronized
    private fun key(): ByteArray = secret ?: KeyDerivation.randomBytes(SECRET_SIZE).also { secret = it }
}
