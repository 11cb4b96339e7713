/*
 * Seals and opens byte strings with an AES-256-GCM key held under an alias in the Android
 * keystore. seal makes the key on first use of an alias, while open only looks it up, so a value
 * sealed under a deleted alias can no longer be opened. openWithRetry runs open up to three times
 * and stops at once when isUnrecoverable says the failure will not pass. Each call reloads the
 * keystore and builds its own Cipher.
 */
package app.nearby

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Seals small secrets with AES-GCM under a key that lives in the "AndroidKeyStore" provider and
 * never leaves it. A sealed value is base64 of the 12-byte IV followed by the ciphertext and tag.
 */
object KeystoreCipher {
    private const val PROVIDER = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val ATTEMPTS = 3

    /**
     * The AndroidKeyStore provider needs load(null) before entries can be read.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    /**
     * Null when the alias has no entry; keys from this provider have no password.
     */
    private fun existingKey(alias: String): SecretKey? = keyStore().getKey(alias, null) as SecretKey?

    /** Made on first use of an alias. */
    private fun keyFor(alias: String): SecretKey =
        existingKey(alias) ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER).run {
            // Allows both encryption and decryption, GCM without padding and a 256-bit key,
            // matching TRANSFORMATION.
            init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build(),
            )
            // A key generated through this provider is stored under alias, so later existingKey
            // calls find it.
            generateKey()
        }

    fun seal(alias: String, plain: ByteArray): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The keystore picks the IV, as it requires for encryption.
        cipher.init(Cipher.ENCRYPT_MODE, keyFor(alias))
        // cipher.iv holds the 12-byte IV the keystore chose; it goes first so open can read it
        // back.
        return Base64.encodeToString(cipher.iv + cipher.doFinal(plain), Base64.NO_WRAP)
    }

    private fun open(alias: String, sealed: String): ByteArray {
        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        // The value must hold more than the IV. A too-short value fails with
        // IllegalArgumentException, which counts as unrecoverable.
        require(bytes.size > IV_BYTES) { "sealed value too short" }
        // open never creates a key; a missing alias throws GeneralSecurityException, which is also
        // unrecoverable.
        val key = existingKey(alias) ?: throw GeneralSecurityException("no key under $alias")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Uses a 128-bit tag and takes the IV from the first 12 bytes.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, IV_BYTES))
        return cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES)
    }

    /** Opens a sealed value, trying again when the keystore fails for a reason that may pass. */
    fun openWithRetry(alias: String, sealed: String): ByteArray {
        var attempt = 1
        while (true) {
            try {
                return open(alias, sealed)
            } catch (e: Exception) {
                // A KeyStoreException on the first two tries is retried at once. A bad tag or a
                // missing key throws straight away, and the third failure of any kind is rethrown.
                if (isUnrecoverable(e) || attempt >= ATTEMPTS) throw e
                attempt++
            }
        }
    }

    /**
     * True when the value can never be opened: its key is gone or changed, or the bytes are not a
     * sealed value. A busy or failing keystore is not such a case.
     */
    fun isUnrecoverable(e: Throwable): Boolean =
        (e is GeneralSecurityException && e !is KeyStoreException) || e is IllegalArgumentException

    fun deleteKey(alias: String) {
        // Afterwards, opening under this alias throws, and the next seal makes a new key.
        keyStore().deleteEntry(alias)
    }
}
