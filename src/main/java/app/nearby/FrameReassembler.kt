/*
 * Keeps unparsed bytes in buffer across feed calls, and a partly joined fragmented frame in
 * pending. feed walks buffer from the front and validates each header with checkHeader before its
 * payload has arrived. It then hands out whole frames directly, or appends fragments to pending
 * until one without the more flag closes it. What remains after the last whole frame is kept for
 * the next feed. Every refusal goes through fail, so a caller that catches FrameException sees a
 * cleared reassembler.
 */
package app.nearby

import java.io.ByteArrayOutputStream

/**
 * Turns a byte stream of [FrameCodec] frames back into whole frames. Deliveries may split a frame
 * anywhere or hold several; fragments are joined. Anything malformed throws [FrameException],
 * after which the state is cleared.
 */
class FrameReassembler {
    /** Received bytes not yet parsed into a frame. */
    private var buffer = ByteArray(0)

    /** Payload of the fragmented frame in progress, and its type (-1 when there is none). */
    private val pending = ByteArrayOutputStream()
    private var pendingType = -1

    /** Returns every frame the bytes so far complete, in order; a partial frame waits. */
    fun feed(chunk: ByteArray): List<FrameCodec.ParsedFrame> {
        // An empty chunk changes nothing.
        if (chunk.isEmpty()) return emptyList()
        buffer += chunk
        val frames = ArrayList<FrameCodec.ParsedFrame>()
        var pos = 0
        while (true) {
            val available = buffer.size - pos
            if (available <= 0) break
            // The version is checked on its first byte, so a wrong stream fails at once.
            if (buffer[pos] != FrameCodec.VERSION) fail("unsupported frame version ${buffer[pos]}")
            // With fewer than 5 bytes, wait for the rest of the header.
            if (available < FrameCodec.HEADER_SIZE) break
            val type = buffer[pos + 1]
            val flags = buffer[pos + 2].toInt() and 0xFF
            val length =
                ((buffer[pos + 3].toInt() and 0xFF) shl 8) or (buffer[pos + 4].toInt() and 0xFF)
            // Run before the payload check below, so a bad header fails even while its payload is
            // still missing.
            checkHeader(type, flags, length)
            if (available < FrameCodec.HEADER_SIZE + length) break
            val start = pos + FrameCodec.HEADER_SIZE
            pos = start + length
            val more = flags and FrameCodec.FLAG_MORE != 0
            // With a fragment pending, even a frame without the more flag is its closing piece and
            // joins pending.
            if (pendingType < 0 && !more) {
                frames.add(FrameCodec.ParsedFrame(type, buffer.copyOfRange(start, pos)))
                continue
            }
            pending.write(buffer, start, length)
            pendingType = type.toInt() and 0xFF
            // Payloads of 4096, 4096 and 10 bytes, the first two with more set, give one frame of
            // 8202 bytes.
            if (!more) {
                frames.add(FrameCodec.ParsedFrame(type, pending.toByteArray()))
                pending.reset()
                pendingType = -1
            }
        }
        // The bytes of a partial frame stay for the next feed.
        buffer = buffer.copyOfRange(pos, buffer.size)
        return frames
    }

    /** Drops buffered bytes and any fragmented frame in progress. */
    fun reset() {
        buffer = ByteArray(0)
        pending.reset()
        pendingType = -1
    }

    /** Refuses a header before any of its payload is stored. */
    private fun checkHeader(type: Byte, flags: Int, length: Int) {
        // Any flag bit besides bit 0 fails, so flags of 0x02 are refused.
        if (flags and FrameCodec.FLAG_MORE.inv() != 0) fail("unknown frame flags $flags")
        if (length > FrameCodec.MAX_PAYLOAD) {
            fail("frame length $length exceeds ${FrameCodec.MAX_PAYLOAD}")
        }
        val more = flags and FrameCodec.FLAG_MORE != 0
        // An empty closing fragment is allowed; an empty one with more set is not.
        if (more && length == 0) fail("empty fragment")
        if (pendingType >= 0 && (type.toInt() and 0xFF) != pendingType) {
            fail("frame type $type continues a fragmented frame of type $pendingType")
        }
        // The closing fragment is counted too: with 32,760 bytes pending, a 10-byte piece fails.
        if ((more || pendingType >= 0) && pending.size() + length > FrameCodec.MAX_REASSEMBLED) {
            fail("fragmented frame exceeds ${FrameCodec.MAX_REASSEMBLED} bytes")
        }
    }

    /**
     * Frames already completed in this feed call are not returned, because the throw ends it.
     */
    private fun fail(reason: String): Nothing {
        reset()
        throw FrameException(reason)
    }
}
