/*
 * Holds this device's long-term X25519 private key. It derives the 32-byte public key once at
 * construction, and from that the nearId fingerprint. generate makes a random identity, and
 * fromSeed a fixed one.
 */
package app.nearby

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import java.security.SecureRandom

/** The long-term X25519 static key of this device. */
class Identity(val privateKey: X25519PrivateKeyParameters) {
    /** The 32-byte public key, sent encrypted during the handshake. */
    val publicKey: ByteArray = privateKey.generatePublicKey().encoded

    /** First 8 bytes of SHA-256 of [publicKey], in hex; what peers see as our fingerprint. */
    val nearId: String = KeyDerivation.fingerprint(publicKey)

    companion object {
        /** A fresh random identity. */
        fun generate(): Identity = Identity(X25519PrivateKeyParameters(SecureRandom()))

        /** The identity whose private key is [seed]; the seed must be exactly 32 bytes. */
        fun fromSeed(seed: ByteArray): Identity {
            // Checked so that a wrong-size seed fails with its size stated, rather than inside
            // BouncyCastle.
            require(seed.size == X25519PrivateKeyParameters.KEY_SIZE) {
                "seed must be ${X25519PrivateKeyParameters.KEY_SIZE} bytes, got ${seed.size}"
            }
            return Identity(X25519PrivateKeyParameters(seed, 0))
        }
    }
}
