/*
 * Shared helpers: a process-wide SecureRandom, SHA-256 through BouncyCastle, X25519 agreement, and
 * the 16-hex-character fingerprint that Identity uses as nearId.
 */
package app.nearby

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import java.security.SecureRandom

/** Randomness, hashing and key agreement shared by the handshake and identity code. */
object KeyDerivation {
    /**
     * One instance for every caller of randomBytes, including EphemeralId's secret.
     */
    private val random = SecureRandom()

    /** Returns [n] bytes from a SecureRandom. */
    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /** SHA-256 of [bytes]. */
    fun digest(bytes: ByteArray): ByteArray {
        val sha = SHA256Digest()
        sha.update(bytes, 0, bytes.size)
        // digestSize is 32 for SHA-256.
        return ByteArray(sha.digestSize).also { sha.doFinal(it, 0) }
    }

    /** First 8 bytes of SHA-256 of a static public key, in hex: the id peers know it by. */
    fun fingerprint(publicKey: ByteArray): String = Hex.toHex(digest(publicKey).copyOf(8))

    /** X25519 shared secret (32 bytes); throws if the result is all zeroes. */
    fun sharedSecret(
        privateKey: X25519PrivateKeyParameters,
        publicKey: X25519PublicKeyParameters,
    ): ByteArray {
        // SECRET_SIZE is 32; generateSecret fills the array from offset 0.
        val out = ByteArray(X25519PrivateKeyParameters.SECRET_SIZE)
        privateKey.generateSecret(publicKey, out, 0)
        return out
    }
}
