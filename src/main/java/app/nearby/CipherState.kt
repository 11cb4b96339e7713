/*
 * Encrypts and decrypts messages with ChaCha20-Poly1305, deriving each message's 12-byte nonce
 * from a counter. Both ends must therefore process messages in the same order to stay in step.
 * Without a key, both directions pass data through unchanged and the counter stays at 0. Each
 * operation builds a fresh BouncyCastle cipher from the key and the current counter.
 */
package app.nearby

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Noise CipherState for ChaChaPoly: a 32-byte key (null until set) and a 64-bit nonce counter.
 * The nonce advances only after a successful operation.
 */
class CipherState(key: ByteArray? = null) {
    /**
     * Copied so later changes to the caller's array do not alter the key.
     */
    private var key: ByteArray? = key?.copyOf()
    private var nonce = 0L

    /** Encrypts with associated data [ad] (null = empty); without a key returns [plaintext]. */
    fun encrypt(plaintext: ByteArray, ad: ByteArray?): ByteArray {
        val k = key ?: return plaintext
        checkNonce()
        val out = crypt(true, k, plaintext, ad)
        // crypt throws before this on failure, so a failed call leaves the nonce where it was.
        nonce++
        return out
    }

    /**
     * Decrypts and authenticates [ciphertext] with [ad] (null = empty); without a key returns
     * [ciphertext]. A bad tag, a wrong nonce or a ciphertext shorter than the tag throws.
     */
    fun decrypt(ciphertext: ByteArray, ad: ByteArray?): ByteArray {
        val k = key ?: return ciphertext
        checkNonce()
        // Checked before crypt, so a too-short input fails with this message and the nonce does
        // not move.
        require(ciphertext.size >= TAG_SIZE) { "ciphertext shorter than the tag" }
        val out = try {
            crypt(false, k, ciphertext, ad)
        } catch (e: InvalidCipherTextException) {
            // A failed tag check surfaces as IllegalArgumentException; the nonce++ below is
            // skipped, so the next message uses the same nonce.
            throw IllegalArgumentException("ciphertext rejected", e)
        }
        nonce++
        return out
    }

    private fun checkNonce() {
        // 2^64 - 1 is reserved by the spec, so the counter never wraps.
        check(nonce != -1L) { "nonce exhausted" }
    }

    private fun crypt(forEncryption: Boolean, k: ByteArray, input: ByteArray, ad: ByteArray?): ByteArray {
        val cipher = ChaCha20Poly1305()
        // The tag length is given in bits, 128; a null ad is authenticated as empty.
        cipher.init(forEncryption, AEADParameters(KeyParameter(k), TAG_SIZE * 8, nonceBytes(), ad ?: ByteArray(0)))
        // getOutputSize is an upper bound: input plus 16 when encrypting and minus 16 when
        // decrypting. The copy below trims the result to what was written.
        val out = ByteArray(cipher.getOutputSize(input.size))
        val n = cipher.processBytes(input, 0, input.size, out, 0)
        val total = n + cipher.doFinal(out, n)
        return if (total == out.size) out else out.copyOf(total)
    }

    /** 4 zero bytes followed by the counter, little-endian. */
    private fun nonceBytes(): ByteArray {
        val bytes = ByteArray(12)
        // Counter 258 gives bytes 0x02 and 0x01 at offsets 4 and 5, and zeros everywhere else.
        for (i in 0 until 8) bytes[4 + i] = (nonce ushr (8 * i)).toByte()
        return bytes
    }

    private companion object {
        const val TAG_SIZE = 16
    }
}
