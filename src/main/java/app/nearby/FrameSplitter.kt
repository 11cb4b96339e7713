/*
 * Sends a message through FrameCodec in pieces that a FrameReassembler on the other side can join.
 */
package app.nearby

/** Cuts one message into encoded frames that each fit a single ATT write. */
object FrameSplitter {
    /** The ATT header takes 3 bytes of every write. */
    private const val ATT_HEADER = 3

    /**
     * Every piece is at most mtu - 3 bytes; all but the last carry the more flag. An empty
     * [frame] gives one empty piece. A frame the peer would refuse to reassemble throws.
     */
    fun split(type: Byte, frame: ByteArray, mtu: Int): List<ByteArray> {
        // Each write loses 3 bytes to ATT and 5 to the frame header, so an mtu of 23 leaves 15.
        val room = mtu - ATT_HEADER - FrameCodec.HEADER_SIZE
        require(room > 0) { "mtu $mtu leaves no room for a payload" }
        // The same limit the reassembler enforces.
        if (frame.size > FrameCodec.MAX_REASSEMBLED) {
            throw FrameException(
                "frame of ${frame.size} bytes exceeds ${FrameCodec.MAX_REASSEMBLED}"
            )
        }
        if (frame.isEmpty()) return listOf(FrameCodec.encode(type, frame, false))
        // Capped at 4096 for large MTUs.
        val step = minOf(room, FrameCodec.MAX_PAYLOAD)
        val pieces = ArrayList<ByteArray>((frame.size + step - 1) / step)
        var offset = 0
        while (offset < frame.size) {
            val end = minOf(offset + step, frame.size)
            // 40 bytes at mtu 23 make pieces of 15, 15 and 10 payload bytes, and the first two
            // have more set.
            pieces.add(FrameCodec.encode(type, frame.copyOfRange(offset, end), end < frame.size))
            offset = end
        }
        return pieces
    }
}
