package app.nearby

import m8.j_2

/**
 * Noise handshake over the role-split three-message pattern:
 *   msg1: -> e
 *   msg2: <- e, ee, s, es
 *   msg3: -> s, se
 */
class HandshakeState(
    private val initiator: Boolean,
    private val localIdentity: Identity,
    prologue: ByteArray = byteArrayOf(),
    keys: ProtocolSuite? = null,
) {
    private var step = 0
    private val symmetricState = SymmetricState()
    private val keys: ProtocolSuite = keys ?: ProtocolSuite.b()
    private var peerEphemeral: j_2? = null
    private var peerStatic: j_2? = null
    var session: Session? = null
        private set

    init {
        // The prologue is hashed before any message, so both sides must pass the same bytes.
        symmetricState.mixHash(prologue)
    }

    /**
     * Null until the peer static key has been read. Otherwise it is the first 8 bytes of its
     * digest, in hex.
     */
    val peerFingerprint: String?
        get() = peerStatic?.b()?.let { Hex.toHex(KeyDerivation.digest(it).copyOf(8)) }

    fun writeMessage(payload: ByteArray = byteArrayOf()): ByteArray =
        when {
            initiator && step == 0 -> writeFirstMessage(payload)
            !initiator && step == 1 -> writeSecondMessage(payload)
            initiator && step == 2 -> writeThirdMessage(payload)
            else -> throw FrameException("write out of order at step $step")
        }

    fun readMessage(message: ByteArray): ByteArray =
        when {
            !initiator && step == 0 -> readFirstMessage(message)
            initiator && step == 1 -> readSecondMessage(message)
            !initiator && step == 2 -> readThirdMessage(message)
            else -> throw FrameException("read out of order at step $step")
        }

    /**
     * Sends the ephemeral in clear; the payload is then processed after that ephemeral has been
     * mixed into the hash.
     */
    private fun writeFirstMessage(payload: ByteArray): ByteArray {
        val ephemeral = keys.b().b()
        symmetricState.mixHash(ephemeral)
        val encrypted = symmetricState.encryptAndHash(payload)
        step = 1
        return ephemeral + encrypted
    }

    private fun readFirstMessage(message: ByteArray): ByteArray {
        // The first 32 bytes are the peer ephemeral; the rest is the payload.
        if (message.size < 32) throw FrameException("msg1 too short")
        peerEphemeral = j_2(message, 0)
        symmetricState.mixHash(message.copyOf(32))
        val payload = symmetricState.decryptAndHash(message.copyOfRange(32, message.size))
        // Step advances only after decryption succeeds, so a failed read leaves the state where it
        // was.
        step = 1
        return payload
    }

    private fun writeSecondMessage(payload: ByteArray): ByteArray {
        val remoteEphemeral = peerEphemeral ?: throw FrameException("no peer ephemeral")
        val ephemeral = keys.b().b()
        symmetricState.mixHash(ephemeral)
        symmetricState.mixKey(KeyDerivation.sharedSecret(keys.a(), remoteEphemeral))
        val encryptedStatic = symmetricState.encryptAndHash(localIdentity.e())
        symmetricState.mixKey(KeyDerivation.sharedSecret(localIdentity.c(), remoteEphemeral))
        val encryptedPayload = symmetricState.encryptAndHash(payload)
        step = 2
        return ephemeral + encryptedStatic + encryptedPayload
    }

    private fun readSecondMessage(message: ByteArray): ByteArray {
        // 32-byte ephemeral plus a 48-byte encrypted static that must decrypt to 32 bytes: 32 + 48
        // = 80 minimum.
        if (message.size < 80) throw FrameException("msg2 too short")
        val remoteEphemeral = j_2(message, 0)
        peerEphemeral = remoteEphemeral
        symmetricState.mixHash(message.copyOf(32))
        symmetricState.mixKey(KeyDerivation.sharedSecret(keys.a(), remoteEphemeral))
        val remoteStatic = symmetricState.decryptAndHash(message.copyOfRange(32, 80))
        if (remoteStatic.size != 32) throw FrameException("bad peer static key")
        val remoteIdentity = j_2(remoteStatic, 0)
        peerStatic = remoteIdentity
        symmetricState.mixKey(KeyDerivation.sharedSecret(keys.a(), remoteIdentity))
        val payload = symmetricState.decryptAndHash(message.copyOfRange(80, message.size))
        step = 2
        return payload
    }

    private fun writeThirdMessage(payload: ByteArray): ByteArray {
        val remoteEphemeral = peerEphemeral ?: throw FrameException("no peer ephemeral")
        val encryptedStatic = symmetricState.encryptAndHash(localIdentity.e())
        symmetricState.mixKey(KeyDerivation.sharedSecret(localIdentity.c(), remoteEphemeral))
        val encryptedPayload = symmetricState.encryptAndHash(payload)
        finishHandshake()
        return encryptedStatic + encryptedPayload
    }

    private fun readThirdMessage(message: ByteArray): ByteArray {
        // Only the 48-byte encrypted static precedes the payload here, since no ephemeral is sent.
        if (message.size < 48) throw FrameException("msg3 too short")
        val remoteStatic = symmetricState.decryptAndHash(message.copyOf(48))
        if (remoteStatic.size != 32) throw FrameException("bad peer static key")
        val remoteIdentity = j_2(remoteStatic, 0)
        peerStatic = remoteIdentity
        symmetricState.mixKey(KeyDerivation.sharedSecret(keys.a(), remoteIdentity))
        val payload = symmetricState.decryptAndHash(message.copyOfRange(48, message.size))
        finishHandshake()
        return payload
    }

    /**
     * Step 3 matches no branch in writeMessage or readMessage, so any later read or write throws.
     */
    private fun finishHandshake() {
        val split = symmetricState.split(initiator)
        val remoteStatic = peerStatic?.b()
            ?: throw FrameException("handshake finished without peer static key")
        session = Session(
            sendKey = split.first,
            receiveKey = split.second,
            remoteStaticPublicKey = remoteStatic,
            handshakeHash = symmetricState.handshakeHash().copyOf(),
        )
        step = 3
    }
}
