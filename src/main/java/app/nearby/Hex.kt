/*
 * Converts between bytes and hex text, two digits per byte with the high nibble first.
 */
package app.nearby

/** Lower-case hexadecimal encoding and decoding. */
object Hex {
    private const val DIGITS = "0123456789abcdef"

    /** Encodes [bytes] as lower-case hex. */
    @JvmStatic
    fun toHex(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masked so that negative bytes index 0..255: -85 becomes 171, written "ab".
            val v = b.toInt() and 0xFF
            out.append(DIGITS[v ushr 4]).append(DIGITS[v and 0x0F])
        }
        return out.toString()
    }

    /** Decodes [hex] (either case); the empty string gives an empty array. */
    @JvmStatic
    fun fromHex(hex: String): ByteArray {
        // Odd lengths fail before any digit is read.
        require(hex.length % 2 == 0) { "odd hex length ${hex.length}" }
        return ByteArray(hex.length / 2) { i ->
            ((nibble(hex[2 * i]) shl 4) or nibble(hex[2 * i + 1])).toByte()
        }
    }

    private fun nibble(c: Char): Int {
        val v = Character.digit(c, 16)
        // A non-hex character throws IllegalArgumentException naming it.
        require(v >= 0) { "not a hex digit: '$c'" }
        return v
    }
}
