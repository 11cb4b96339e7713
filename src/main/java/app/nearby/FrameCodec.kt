/*
 * Writes the frame header described above. FrameReassembler reads it back, and FrameSplitter calls
 * encode once per fragment.
 */
package app.nearby

/**
 * One frame on the wire, a 5-byte header then the payload:
 *   [0] version (1)
 *   [1] type
 *   [2] flags: bit 0 = more, a fragment that the next frame continues; other bits must be 0
 *   [3..4] payload length, unsigned big-endian, at most [MAX_PAYLOAD]
 */
object FrameCodec {
    internal const val VERSION: Byte = 1
    internal const val HEADER_SIZE = 5
    internal const val FLAG_MORE = 0x01

    /** Largest payload one frame may carry; bigger messages are fragmented. */
    internal const val MAX_PAYLOAD = 4096

    /** Largest message the fragments of one frame may add up to. */
    internal const val MAX_REASSEMBLED = 32 * 1024

    /** A complete frame, after any fragments have been joined. */
    class ParsedFrame(val type: Byte, val payload: ByteArray)

    /** Encodes one frame; [more] marks a fragment that the next frame continues. */
    fun encode(type: Byte, payload: ByteArray, more: Boolean): ByteArray {
        require(payload.size <= MAX_PAYLOAD) {
            "payload of ${payload.size} bytes exceeds $MAX_PAYLOAD"
        }
        val out = ByteArray(HEADER_SIZE + payload.size)
        out[0] = VERSION
        out[1] = type
        out[2] = (if (more) FLAG_MORE else 0).toByte()
        /**
         * A 300-byte payload gives 0x01 then 0x2C; toByte keeps the low 8 bits of each shift.
         */
        out[3] = (payload.size ushr 8).toByte()
        out[4] = payload.size.toByte()
        payload.copyInto(out, HEADER_SIZE)
        return out
    }
}
