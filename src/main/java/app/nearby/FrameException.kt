package app.nearby

/**
 * A frame, handshake message or byte stream the protocol refuses. Unchecked, so Java callers can
 * catch it around calls that declare nothing.
 */
class FrameException(message: String) : RuntimeException(message)
