/*
 * Builds and reads the 10-byte service-data record a beacon advertises. create takes the current
 * EphemeralId token and brings each field into byte range, and toBytes lays the fields out in the
 * documented order. parse reverses that, so parse(toBytes()) gives back the same fields. Powers
 * are kept signed and the other fields unsigned on both sides, so the two directions agree.
 */
package app.nearby

/**
 * What a beacon advertises, as service data in the scan response. 10 bytes, within the 13 that
 * a 128-bit service UUID leaves there:
 *   [0] version (1)
 *   [1..4] ephemeral id
 *   [5] mode bits ([DiscoveryModes])
 *   [6] TX power, signed dBm
 *   [7] measured power at 1 m, signed dBm
 *   [8] megaphone line in bits 0-6 (0 = none), bit 7 = anonymous
 *   [9] megaphone sequence
 */
class BeaconConfig private constructor(
    private val eid: ByteArray,
    val modes: Int,
    val txPower: Int,
    val measuredPower: Int,
    private val rawLine: Int,
    val megaphoneSeq: Int,
) {
    /** The ephemeral id in lower-case hex. */
    val eidHex: String get() = Hex.toHex(eid)

    /** The megaphone line without the anonymous bit; 0 when there is none. */
    val megaphoneLine: Int get() = rawLine and 0x7F

    /** Whether the megaphone is sent without a name. */
    val anonymous: Boolean get() = rawLine and ANONYMOUS != 0

    /** The service data bytes. */
    fun toBytes(): ByteArray {
        val out = ByteArray(SIZE)
        out[0] = VERSION
        // The eid is always 4 bytes, from create's copyOf or parse's copyOfRange, so it fills
        // bytes 1 to 4 exactly.
        eid.copyInto(out, 1)
        out[5] = modes.toByte()
        // toByte keeps the low 8 bits, so -60 is stored as 0xC4 and parse reads it back as -60.
        out[6] = txPower.toByte()
        out[7] = measuredPower.toByte()
        out[8] = rawLine.toByte()
        out[9] = megaphoneSeq.toByte()
        return out
    }

    companion object {
        private const val VERSION: Byte = 1
        private const val SIZE = 10
        private const val EID_SIZE = 4
        /**
         * Bit 7 of the megaphone byte.
         */
        private const val ANONYMOUS = 0x80

        /**
         * Our beacon for now, under the current ephemeral id. [megaphoneLine] is the raw byte,
         * anonymous bit included. Out-of-range values are clamped to what a byte carries.
         */
        fun create(
            txPower: Int,
            modes: Int,
            measuredPower: Int,
            megaphoneLine: Int,
            megaphoneSeq: Int,
        ): BeaconConfig =
            BeaconConfig(
                EphemeralId.current().copyOf(EID_SIZE),
                modes and 0xFF,
                txPower.coerceIn(-128, 127),
                measuredPower.coerceIn(-128, 127),
                megaphoneLine and 0xFF,
                megaphoneSeq and 0xFF,
            )

        /** Reads service data; null for a wrong length or version. */
        fun parse(bytes: ByteArray): BeaconConfig? {
            // Any other length, or a version byte other than 1, is refused; field values are not
            // checked further.
            if (bytes.size != SIZE || bytes[0] != VERSION) return null
            // Bytes 6 and 7 sign-extend through toInt and the others are masked to 0..255,
            // matching how create stores them.
            return BeaconConfig(
                bytes.copyOfRange(1, 1 + EID_SIZE),
                bytes[5].toInt() and 0xFF,
                bytes[6].toInt(),
                bytes[7].toInt(),
                bytes[8].toInt() and 0xFF,
                bytes[9].toInt() and 0xFF,
            )
        }
    }
}
