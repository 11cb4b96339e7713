/*
 * Derives a short code both peers can compare from two public keys. compute puts the keys in a
 * fixed order with compareUnsigned, hashes them joined with KeyDerivation.digest, and prints five
 * digit groups taken from the hash.
 */
package app.nearby

/** A number both peers can read aloud to check that no one sits between them. */
object SafetyNumber {
    private const val GROUPS = 5
    private const val BYTES_PER_GROUP = 6

    /**
     * Five groups of four digits from SHA-256 of both public keys in unsigned lexicographic
     * order, so both sides get the same number.
     */
    fun compute(localPub: ByteArray, remotePub: ByteArray): String {
        // Calling with the arguments swapped picks the same order, so both sides hash identical
        // bytes; equal keys take the first branch.
        val (low, high) = if (compareUnsigned(localPub, remotePub) <= 0) {
            localPub to remotePub
        } else {
            remotePub to localPub
        }
        val hash = KeyDerivation.digest(low + high)
        return (0 until GROUPS).joinToString(" ") { g ->
            var value = 0L
            for (i in 0 until BYTES_PER_GROUP) {
                // Six bytes are read big-endian, which fits in 48 bits of a Long without overflow.
                // Group g reads bytes 6g to 6g+5, so 30 of the 32 hash bytes are used.
                value = (value shl 8) or (hash[g * BYTES_PER_GROUP + i].toLong() and 0xFF)
            }
            (value % 10_000).toString().padStart(4, '0')
        }
    }

    private fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (d != 0) return d
        }
        // When one key is a prefix of the other, the shorter one sorts first.
        return a.size - b.size
    }
}
