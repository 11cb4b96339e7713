package app.nearby

/** The result of a completed handshake: one cipher per direction and the peer's static key. */
class Session(
    val sendState: CipherState,
    val receiveState: CipherState,
    val peerStaticKey: ByteArray,
    val handshakeHash: ByteArray,
) {
    /** First 8 bytes of SHA-256 of [peerStaticKey], in hex; the peer's id. */
    val peerId: String = KeyDerivation.fingerprint(peerStaticKey)
}
