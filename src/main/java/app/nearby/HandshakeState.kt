/*
 * Runs one side of a three-message Noise-style handshake, chosen by the initiator flag, and
 * produces a Session. The initiator writes, reads, then writes, and the responder reads, writes,
 * then reads, with the step counter enforcing that order. Every handler feeds keys and DH results
 * into one SymmetricState, so both sides must make the same mixHash and mixKey calls in the same
 * order. After the third message, finishHandshake splits that state into send and receive states.
 */
package app.nearby

import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Noise handshake over the role-split three-message pattern:
 *   msg1: -> e
 *   msg2: <- e, ee, s, es
 *   msg3: -> s, se
 */
class HandshakeState(
    private val initiator: Boolean,
    private val localIdentity: Identity,
    prologue: ByteArray? = byteArrayOf(),
    keys: EphemeralKey? = null,
) {
    /**
     * Counts completed messages: 0 before msg1, 1 after it, 2 after msg2, and 3 once the session
     * exists, after which every call throws.
     */
    private var step = 0
    private val symmetricState = SymmetricState()
    /**
     * A supplied key replaces the freshly generated ephemeral pair.
     */
    private val keys: EphemeralKey = keys ?: EphemeralKey.generate()
    private var peerEphemeral: X25519PublicKeyParameters? = null
    private var peerStatic: X25519PublicKeyParameters? = null
    var session: Session? = null
        private set

    /**
     * Both sides must mix identical prologue bytes first or their transcript hashes diverge; a
     * null prologue counts as empty.
     */
    init {
        symmetricState.mixHash(prologue ?: byteArrayOf())
    }

    /**
     * Stays null until the peer's static key has been decrypted; after that it is the first 8
     * bytes of that key's digest in hex.
     */
    val peerFingerprint: String?
        get() = peerStatic?.encoded?.let { Hex.toHex(KeyDerivation.digest(it).copyOf(8)) }

    fun writeMessage(payload: ByteArray? = byteArrayOf()): ByteArray =
        when {
            initiator && step == 0 -> writeFirstMessage(payload ?: byteArrayOf())
            !initiator && step == 1 -> writeSecondMessage(payload ?: byteArrayOf())
            initiator && step == 2 -> writeThirdMessage(payload ?: byteArrayOf())
            else -> throw FrameException("write out of order at step $step")
        }

    fun readMessage(message: ByteArray): ByteArray =
        when {
            !initiator && step == 0 -> readFirstMessage(message)
            initiator && step == 1 -> readSecondMessage(message)
            !initiator && step == 2 -> readThirdMessage(message)
            else -> throw FrameException("read out of order at step $step")
        }

    private fun writeFirstMessage(payload: ByteArray): ByteArray {
        val ephemeral = keys.publicKey.encoded
        symmetricState.mixHash(ephemeral)
        val encrypted = symmetricState.encryptAndHash(payload)
        step = 1
        return ephemeral + encrypted
    }

    private fun readFirstMessage(message: ByteArray): ByteArray {
        if (message.size < 32) throw FrameException("msg1 too short")
        // The first 32 bytes are the peer's ephemeral public key, and the rest is the encrypted
        // payload.
        peerEphemeral = X25519PublicKeyParameters(message, 0)
        symmetricState.mixHash(message.copyOf(32))
        val payload = symmetricState.decryptAndHash(message.copyOfRange(32, message.size))
        step = 1
        return payload
    }

    private fun writeSecondMessage(payload: ByteArray): ByteArray {
        val remoteEphemeral = peerEphemeral ?: throw FrameException("no peer ephemeral")
        val ephemeral = keys.publicKey.encoded
        symmetricState.mixHash(ephemeral)
        // ee uses both ephemerals and is mixed before the static key is encrypted.
        symmetricState.mixKey(KeyDerivation.sharedSecret(keys.privateKey, remoteEphemeral))
        val encryptedStatic = symmetricState.encryptAndHash(localIdentity.publicKey)
        // es from the responder's side uses its static private key with the initiator's ephemeral.
        // The initiator derives the same secret in readSecondMessage from its ephemeral private
        // key and this static key.
        symmetricState.mixKey(KeyDerivation.sharedSecret(localIdentity.privateKey, remoteEphemeral))
        val encryptedPayload = symmetricState.encryptAndHash(payload)
        step = 2
        return ephemeral + encryptedStatic + encryptedPayload
    }

    private fun readSecondMessage(message: ByteArray): ByteArray {
        // The layout is a 32-byte ephemeral key, then a 48-byte encrypted static key, then the
        // encrypted payload, so 80 bytes is the minimum.
        if (message.size < 80) throw FrameException("msg2 too short")
        val remoteEphemeral = X25519PublicKeyParameters(message, 0)
        peerEphemeral = remoteEphemeral
        symmetricState.mixHash(message.copyOf(32))
        symmetricState.mixKey(KeyDerivation.sharedSecret(keys.privateKey, remoteEphemeral))
        val remoteStatic = symmetricState.decryptAndHash(message.copyOfRange(32, 80))
        if (remoteStatic.size != 32) throw FrameException("bad peer static key")
        val remoteIdentity = X25519PublicKeyParameters(remoteStatic, 0)
        peerStatic = remoteIdentity
        // es from the initiator's side uses its ephemeral private key with the responder's static
        // key.
        symmetricState.mixKey(KeyDerivation.sharedSecret(keys.privateKey, remoteIdentity))
        val payload = symmetricState.decryptAndHash(message.copyOfRange(80, message.size))
        step = 2
        return payload
    }

    private fun writeThirdMessage(payload: ByteArray): ByteArray {
        val remoteEphemeral = peerEphemeral ?: throw FrameException("no peer ephemeral")
        val encryptedStatic = symmetricState.encryptAndHash(localIdentity.publicKey)
        // se uses the initiator's static key with the responder's ephemeral, and readThirdMessage
        // derives it from the opposite key halves.
        symmetricState.mixKey(KeyDerivation.sharedSecret(localIdentity.privateKey, remoteEphemeral))
        val encryptedPayload = symmetricState.encryptAndHash(payload)
        finishHandshake()
        return encryptedStatic + encryptedPayload
    }

    private fun readThirdMessage(message: ByteArray): ByteArray {
        // Message 3 holds only the 48-byte encrypted static key followed by the encrypted payload.
        if (message.size < 48) throw FrameException("msg3 too short")
        val remoteStatic = symmetricState.decryptAndHash(message.copyOf(48))
        if (remoteStatic.size != 32) throw FrameException("bad peer static key")
        val remoteIdentity = X25519PublicKeyParameters(remoteStatic, 0)
        peerStatic = remoteIdentity
        symmetricState.mixKey(KeyDerivation.sharedSecret(keys.privateKey, remoteIdentity))
        val payload = symmetricState.decryptAndHash(message.copyOfRange(48, message.size))
        finishHandshake()
        return payload
    }

    private fun finishHandshake() {
        // The role is passed to split. The first state of the pair becomes this side's send state
        // and the second its receive state.
        val split = symmetricState.split(initiator)
        val remoteStatic = peerStatic?.encoded
            ?: throw FrameException("handshake finished without peer static key")
        session = Session(
            sendState = split.first,
            receiveState = split.second,
            peerStaticKey = remoteStatic,
            handshakeHash = symmetricState.handshakeHash().copyOf(),
        )
        step = 3
    }
}
