/*
 * Pushes framed bytes through the codec, splitter and reassembler. A message split into small
 * pieces must come back whole, and several frames or a partial frame in one chunk must be handled.
 * Bad versions, interleaved fragments and oversized messages must raise FrameException. The beacon
 * encoding is also round-tripped field by field.
 */
package app.nearby

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class FramingTest {
    /**
     * Only FrameException counts as a refusal; any other exception escapes and fails the test.
     */
    private fun assertRefused(block: () -> Unit) {
        try {
            block()
            fail("expected FrameException")
        } catch (expected: FrameException) {
        }
    }

    private fun frame(type: Int, payload: ByteArray, more: Boolean = false) =
        FrameCodec.encode(type.toByte(), payload, more)

    @Test
    fun splitsReassemblesAndBuffersTheStream() {
        val message = ByteArray(600) { (it % 251).toByte() }
        val pieces = FrameSplitter.split(48, message, 23)
        assertTrue(pieces.size > 1 && pieces.all { it.size <= 20 })
        val reassembler = FrameReassembler()
        // The reassembler returns nothing until the last piece arrives, so all 600 bytes come back
        // as a single frame of type 48.
        val out = pieces.flatMap { reassembler.feed(it) }
        assertEquals(48.toByte(), out.single().type)
        assertArrayEquals(message, out.single().payload)

        val two = frame(32, byteArrayOf(0)) + frame(48, byteArrayOf())
        assertEquals(listOf<Byte>(32, 48), reassembler.feed(two).map { it.type })
        val full = frame(48, "split me".toByteArray())
        // Four bytes are not a whole frame, so they are held until the rest arrives.
        assertTrue(reassembler.feed(full.copyOf(4)).isEmpty())
        val rest = reassembler.feed(full.copyOfRange(4, full.size))
        assertEquals("split me", String(rest.single().payload))
        assertTrue(reassembler.feed(byteArrayOf()).isEmpty())
    }

    @Test
    fun refusesBadVersionsInterleavingAndOversizedFragments() {
        // The first byte is the version; setting it to 2 gets the frame refused.
        val wrongVersion = frame(48, byteArrayOf(1)).also { it[0] = 2 }
        assertRefused { FrameReassembler().feed(wrongVersion) }
        // A fragment marked as having more, followed by a fragment of another type, is refused
        // rather than mixed in.
        val interleaved = frame(48, byteArrayOf(1), true) + frame(32, byteArrayOf(2), true)
        assertRefused { FrameReassembler().feed(interleaved) }

        val reassembler = FrameReassembler()
        var accepted = 0
        // 136 fragments of 256 bytes would make 34 816 bytes. The refusal must come near 32 768,
        // so between 32 512 and 32 768 bytes are accepted before it.
        assertRefused {
            repeat(136) {
                reassembler.feed(frame(48, ByteArray(256), true))
                accepted += 256
            }
        }
        assertTrue("accepted $accepted", accepted in 32 * 1024 - 256..32 * 1024)
    }

    @Test
    fun beaconRoundTripsEveryField() {
        // The ephemeral id may change between reads, so it is read before create and again after
        // parse, and either value must match.
        val before = Hex.toHex(EphemeralId.current())
        val created = BeaconConfig.create(-7, 3, -59, 5 or 128, 200)
        val bytes = created.toBytes()
        assertTrue(bytes.size <= 13)
        val parsed = BeaconConfig.parse(bytes)!!
        assertEquals(created.eidHex, parsed.eidHex)
        assertTrue(parsed.eidHex == before || parsed.eidHex == Hex.toHex(EphemeralId.current()))
        assertEquals(listOf(3, -7, -59, 5, 200), parsed.run {
            listOf(modes, txPower, measuredPower, megaphoneLine, megaphoneSeq)
        })
        assertTrue(parsed.anonymous)
        assertFalse(BeaconConfig.parse(BeaconConfig.create(0, 2, -59, 9, 1).toBytes())!!.anonymous)

        // A beacon one byte short, one byte long, or with a changed first byte parses to null.
        assertNull(BeaconConfig.parse(bytes.copyOf(bytes.size - 1)))
        assertNull(BeaconConfig.parse(bytes + 0))
        assertNull(BeaconConfig.parse(bytes.copyOf().also { it[0] = 9 }))
    }
}
