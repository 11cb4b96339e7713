/*
 * Wraps an X25519 private key together with its public half, computed once at construction.
 * generate draws a new key, and fromPrivateKey rebuilds one from fixed bytes.
 */
package app.nearby

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import java.security.SecureRandom

/** An X25519 key pair used for one handshake only. */
class EphemeralKey(val privateKey: X25519PrivateKeyParameters) {
    /** The public half, sent in clear during the handshake. */
    val publicKey: X25519PublicKeyParameters = privateKey.generatePublicKey()

    companion object {
        /** A fresh random key pair. */
        fun generate(): EphemeralKey = EphemeralKey(X25519PrivateKeyParameters(SecureRandom()))

        /** A key pair from a fixed 32-byte private key (for test vectors). */
        fun fromPrivateKey(bytes: ByteArray): EphemeralKey {
            // X25519 private keys are 32 bytes; any other size is refused before BouncyCastle
            // reads the array.
            require(bytes.size == X25519PrivateKeyParameters.KEY_SIZE) {
                "private key must be ${X25519PrivateKeyParameters.KEY_SIZE} bytes, got ${bytes.size}"
            }
            return EphemeralKey(X25519PrivateKeyParameters(bytes, 0))
        }
    }
}
