/*
 * Keeps the running transcript hash h and the chaining key ck of a Noise handshake. mixHash binds
 * public data and mixKey folds in key material. encryptAndHash and decryptAndHash tie payloads to
 * the transcript, and split ends the handshake with two transport ciphers. Both peers must make
 * the same calls in the same order, or their h and ck differ and decryption fails.
 */
package app.nearby

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter

/** Noise SymmetricState for Noise_XX_25519_ChaChaPoly_SHA256: chaining key, hash and cipher. */
class SymmetricState() {
    private var h: ByteArray
    private var ck: ByteArray
    private var cipher = CipherState()

    init {
        val name = PROTOCOL_NAME.toByteArray(Charsets.US_ASCII)
        // The protocol name is exactly 32 ASCII bytes, so the first branch runs and copyOf adds no
        // padding; a longer name would be hashed instead.
        h = if (name.size <= HASH_LEN) name.copyOf(HASH_LEN) else KeyDerivation.digest(name)
        ck = h.copyOf()
    }

    /** h = HASH(h || data). */
    fun mixHash(data: ByteArray) {
        h = KeyDerivation.digest(h + data)
    }

    /** ck, k = HKDF(ck, ikm); the cipher restarts with k and nonce 0. */
    fun mixKey(ikm: ByteArray) {
        val (nextCk, tempK) = hkdf(ck, ikm)
        ck = nextCk
        cipher = CipherState(tempK)
    }

    /** Encrypts with h as associated data, then mixes the ciphertext into h. */
    fun encryptAndHash(plain: ByteArray): ByteArray =
        cipher.encrypt(plain, h).also { mixHash(it) }

    /** Decrypts with h as associated data, then mixes the ciphertext into h. */
    fun decryptAndHash(cipherText: ByteArray): ByteArray {
        // mixHash runs only after decrypt returns. It hashes the ciphertext, not the plaintext, as
        // encryptAndHash does on the sending side, so both transcripts stay equal.
        val plain = cipher.decrypt(cipherText, h)
        mixHash(cipherText)
        return plain
    }

    /** A copy of the current handshake hash h. */
    fun handshakeHash(): ByteArray = h.copyOf()

    /** The two transport ciphers as (send, receive); the initiator sends with the first key. */
    fun split(initiator: Boolean): Pair<CipherState, CipherState> {
        // The input key material is empty. The initiator sends with k1, so the responder receives
        // with k1, and the reverse holds for k2.
        val (k1, k2) = hkdf(ck, ByteArray(0))
        val first = CipherState(k1)
        val second = CipherState(k2)
        return if (initiator) first to second else second to first
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = HMac(SHA256Digest())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        return ByteArray(mac.macSize).also { mac.doFinal(it, 0) }
    }

    /** HKDF with two outputs, as defined in the Noise spec. */
    private fun hkdf(chainingKey: ByteArray, ikm: ByteArray): Pair<ByteArray, ByteArray> {
        val tempKey = hmac(chainingKey, ikm)
        // out1 is HMAC(temp, 0x01) and out2 is HMAC(temp, out1 || 0x02). Each is 32 bytes, since
        // HMAC with SHA-256 outputs 32.
        val out1 = hmac(tempKey, byteArrayOf(1))
        val out2 = hmac(tempKey, out1 + byteArrayOf(2))
        return out1 to out2
    }

    private companion object {
        const val PROTOCOL_NAME = "Noise_XX_25519_ChaChaPoly_SHA256"
        const val HASH_LEN = 32
    }
}
