/*
 * Checks Noise_XX handshakes against a fixed vector, then the session's ordering and refusal rules
 * and the safety number. The two sides call HandshakeState's write and read in turn. After the
 * third message each side holds a Session whose send and receive states keep separate counters.
 */
package app.nearby

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Noise_XX_25519_ChaChaPoly_SHA256 against a public test vector, then the session's rules. */
class HandshakeVectorTest {

    private fun hex(s: String) = Hex.fromHex(s)

    /**
     * The fixed ephemeral key and prologue make every handshake message reproducible, so its bytes
     * can be compared with the vector.
     */
    private fun newHandshake(initiator: Boolean, static: String, ephemeral: String) =
        HandshakeState(initiator, Identity.fromSeed(hex(static)), hex(PROLOGUE), EphemeralKey.fromPrivateKey(hex(ephemeral)))

    @Test
    fun handshakeMatchesVector() {
        val i = newHandshake(true, INIT_STATIC, INIT_EPHEMERAL)
        val r = newHandshake(false, RESP_STATIC, RESP_EPHEMERAL)
        // XX takes three messages: initiator, then responder, then initiator. Each writer's output
        // must equal the vector's ciphertext, and the reader must recover the payload.
        for ((n, sides) in listOf(i to r, r to i, i to r).withIndex()) {
            val (writer, reader) = sides
            val (payload, cipher) = MESSAGES[n]
            assertEquals("msg$n ciphertext", cipher, Hex.toHex(writer.writeMessage(hex(payload))))
            assertEquals("msg$n payload", payload, Hex.toHex(reader.readMessage(hex(cipher))))
        }
        // Both sides have a session only once the third message has been read.
        val si = checkNotNull(i.session)
        val sr = checkNotNull(r.session)
        assertEquals(HANDSHAKE_HASH, Hex.toHex(si.handshakeHash))
        assertEquals(HANDSHAKE_HASH, Hex.toHex(sr.handshakeHash))
        // Each side ends up holding the other's static public key, derived here again from the
        // same seeds.
        assertArrayEquals(Identity.fromSeed(hex(RESP_STATIC)).publicKey, si.peerStaticKey)
        assertArrayEquals(Identity.fromSeed(hex(INIT_STATIC)).publicKey, sr.peerStaticKey)
        val (payload, cipher) = MESSAGES[3]
        // The fourth vector entry is a transport message from responder to initiator with no
        // associated data.
        assertEquals(cipher, Hex.toHex(sr.sendState.encrypt(hex(payload), null)))
        assertEquals(payload, Hex.toHex(si.receiveState.decrypt(hex(cipher), null)))
    }

    @Test
    fun sessionRefusesBadCiphertextsAndAgreesOnSafetyNumber() {
        val (ours, theirs) = sessionPair()
        val first = ours.sendState.encrypt("one".toByteArray(), null)
        val second = ours.sendState.encrypt("two".toByteArray(), null)
        val third = ours.sendState.encrypt("three".toByteArray(), null)
        assertRefused("empty") { theirs.receiveState.decrypt(ByteArray(0), null) }
        assertRefused("truncated") { theirs.receiveState.decrypt(first.copyOf(first.size - 1), null) }
        // "second" is refused before "first", yet "first" still decrypts afterwards, so a refused
        // ciphertext does not move the receive counter.
        assertRefused("skipped") { theirs.receiveState.decrypt(second, null) }
        assertEquals("one", String(theirs.receiveState.decrypt(first, null)))
        assertRefused("replayed") { theirs.receiveState.decrypt(first, null) }
        assertEquals("two", String(theirs.receiveState.decrypt(second, null)))
        val stranger = sessionPair().second
        // The stranger's session came from a different handshake, so a ciphertext from ours cannot
        // be opened there.
        assertRefused("foreign") { stranger.receiveState.decrypt(ours.sendState.encrypt(byteArrayOf(), null), null) }
        // "third" still decrypts in order after the refusals in between.
        assertEquals("three", String(theirs.receiveState.decrypt(third, null)))

        val a = Identity.generate()
        val b = Identity.generate()
        // The number is the same whichever key comes first, has five groups of four digits, and
        // changes when either key does.
        val number = SafetyNumber.compute(a.publicKey, b.publicKey)
        assertEquals(number, SafetyNumber.compute(b.publicKey, a.publicKey))
        assertTrue(number, Regex("\\d{4}( \\d{4}){4}").matches(number))
        assertNotEquals(number, SafetyNumber.compute(a.publicKey, Identity.generate().publicKey))
        // A seed must be 32 bytes; 31 is refused.
        assertRefused("31-byte seed") { Identity.fromSeed(ByteArray(31)) }
    }

    /**
     * Runs a full handshake with new identities and empty payloads, giving two sessions keyed only
     * to each other.
     */
    private fun sessionPair(): Pair<Session, Session> {
        val i = HandshakeState(true, Identity.generate())
        val r = HandshakeState(false, Identity.generate())
        r.readMessage(i.writeMessage())
        i.readMessage(r.writeMessage())
        r.readMessage(i.writeMessage())
        return i.session!! to r.session!!
    }

    /**
     * Unlike the frame tests, any exception counts as a refusal here.
     */
    private fun assertRefused(what: String, action: () -> Unit) {
        val refused = try {
            action()
            false
        } catch (e: Exception) {
            true
        }
        assertTrue("$what ciphertext was accepted", refused)
    }

    /**
     * Fixed hex inputs and expected outputs for the vector test; the static keys come from the
     * seeds, and both sides must reach the expected handshake hash.
     */
    private companion object {
        const val PROLOGUE = "4a6f686e2047616c74"
        const val INIT_STATIC = "e61ef9919cde45dd5f82166404bd08e38bceb5dfdfded0a34c8df7ed542214d1"
        const val INIT_EPHEMERAL = "893e28b9dc6ca8d611ab664754b8ceb7bac5117349a4439a6b0569da977c464a"
        const val RESP_STATIC = "4a3acbfdb163dec651dfa3194dece676d437029c62a408b4c5ea9114246e4893"
        const val RESP_EPHEMERAL = "bbdb4cdbd309f1a1f2e1456967fe288cadd6f712d65dc7b7793d5e63da6b375b"
        const val HANDSHAKE_HASH = "c8e5f64e846193be2a834104c2a009868d6c9f3bd3c186299888b488b2f1f58e"

        /** (payload, ciphertext): the three handshake messages, then responder -> initiator. */
        val MESSAGES = listOf(
            "4c756477696720766f6e204d69736573" to
                "ca35def5ae56cec33dc2036731ab14896bc4c75dbb07a61f879f8e3afa4c79444c756477696720766f6e204d69736573",
            "4d757272617920526f746862617264" to
                "95ebc60d2b1fa672c1f46a8aa265ef51bfe38e7ccb39ec5be34069f14480884381cbad1f276e038c48378ffce2b65285e08d6b68aaa3629a5a8639392490e5b9bd5269c2f1e4f488ed8831161f19b7815528f8982ffe09be9b5c412f8a0db50f8814c7194e83f23dbd8d162c9326ad",
            "462e20412e20486179656b" to
                "c7195ffacac1307ff99046f219750fc47693e23c3cb08b89c2af808b444850a80ae475b9df0f169ae80a89be0865b57f58c9fea0d4ec82a286427402f113e4b6ae769a1d95941d49b25030",
            "4361726c204d656e676572" to "96763ed773f8e47bb3712f0e29b3060ffc956ffc146cee53d5e1df",
        )
    }
}
