package peer

import app.near.ImageValidator
import app.near.Metrics

import app.nearby.CipherState
import app.nearby.FrameCodec
import app.nearby.FrameException
import app.nearby.FrameReassembler
import app.nearby.FrameSplitter
import app.nearby.HandshakeState
import app.nearby.Identity
import app.nearby.SafetyNumber
import app.nearby.Session

import ble.ErrorCode

import android.util.Log

/**
 * Drives one link's lifecycle: the handshake first, then encrypted frames in both directions.
 * Outbound transport writes are serialized, and every inbound frame is dispatched on the
 * delivering thread. [close] is idempotent and notifies the owner once.
 */
class PeerSession(
  private val link: ChunkSink,
  val isInitiator: Boolean,
  private val identity: Identity,
  private val localProfile: (peerId: String?) -> PeerProfile,
  /** Returns a previously stored photo for the given peer identifier, or null if none. */
  private val localPhoto: (peerId: String?) -> String?,
  /** Returns true if our photo should be sent to the given peer right after the handshake. */
  private val pushPhoto: (peerId: String?) -> Boolean,
  private val events: PeerEvents,
  /**
   * Asked on the initiator side with the peer's fingerprint, before the handshake reply is sent.
   * A false return closes the link without replying. Defaults to true.
   */
  private val beforeRevealing: (fingerprint: String) -> Boolean = { true },
) {

  private val handshake = HandshakeState(isInitiator, identity)
  private val reassembler = FrameReassembler()
  val startedAt: Long = System.currentTimeMillis()

  // Refreshed on every received chunk and every frame written, and readable from any thread.
  @Volatile var lastActivity: Long = startedAt
    private set

  private var session: Session? = null
  val address: String get() = link.address
  val linkLimit: Int get() = link.mtu
  val pendingSends: Int get() = link.pendingCount
  val fingerprint: String?
    get() = session?.let {
      SafetyNumber.compute(identity.publicKey, it.peerStaticKey)
    }
  val hasSecureSession: Boolean get() = session != null
  var remoteId: String? = null
    private set

  @Volatile
  var isPeerReady: Boolean = false
    private set

  @Volatile
  private var handshakeRejected = false

  fun setPeerReadyFlag(ready: Boolean) {
    isPeerReady = ready
  }

  /** Set by the owner once it has announced the connection. */
  var handshakeDone = false

  private var closed = false
  private var decryptedFrames = 0

  fun startHandshake() {
    // Only the initiator speaks first; the responder waits for the first handshake frame.
    if (!isInitiator) return
    try {
      // Handshake messages go out unencrypted through sendChunked, while every other type is
      // encrypted by sendFrame.
      sendChunked(TYPE_HANDSHAKE, handshake.writeMessage())
    } catch (ex: Exception) {
      fail(ErrorCode.HANDSHAKE_FAILED, ex.message ?: "msg1")
    }
  }

  /** Feed a received chunk into this session. */
  @Synchronized
  fun receiveChunk(chunk: ByteArray) {
    if (closed) return
    lastActivity = System.currentTimeMillis()
    Metrics.increment("recv_chunks")
    Metrics.increment("recv_bytes", chunk.size)
    val frames = try {
      reassembler.feed(chunk)
    } catch (ex: FrameException) {
      fail(ErrorCode.PROTOCOL_ERROR, ex.message ?: "reassembly")
      return
    }
    // Frames are handled in arrival order on this thread while the session lock is held.
    for (frame in frames) handleFrame(frame)
  }

  /** Ask the peer for its photo. Before the secure channel is up the request is dropped and reported. */
  fun requestPhoto() { sendFrame(TYPE_PHOTO_REQ, ByteArray(0)) }

  // Truncates by characters, not bytes; the receiver applies the same 2000-character cap.
  fun sendMessage(text: String) { sendFrame(TYPE_MSG, text.take(2000).toByteArray()) }

  /** Send our stored photo (if any) to the peer. */
  fun sendPhoto() {
    // Does nothing when no photo is stored, and unlike sendFrame it reports no drop.
    val photoB64 = localPhoto(remoteId) ?: return
    sendFrame(TYPE_PHOTO, photoB64.toByteArray())
  }

  /** Send our profile to the peer. */
  fun sendProfile() {
    val bytes = localProfile(remoteId).toJson().toByteArray()
    sendFrame(TYPE_PROFILE, bytes)
  }

  fun sendWave(superWave: Boolean) {
    sendFrame(TYPE_WAVE, byteArrayOf(if (superWave) 1 else 0))
  }

  /** Reset the reassembler and close the link, notifying the owner once. */
  fun close() {
    // Under the lock that receiveChunk holds, so the reset never meets a feed and one caller wins.
    synchronized(this) {
      if (closed) return
      closed = true
      reassembler.reset()
    }
    try {
      // A failing link close is only logged, so onSessionEnded still fires.
      link.close()
    } catch (ex: Exception) {
      Log.w(TAG, "close: ${ex.message}")
    }
    events.onSessionEnded(this)
  }

  // --- inbound ---------------------------------------------------------------------------------

  private fun completeHandshake(session: Session) {
    // The session is stored before notifying, so sends made from onHandshake are encrypted rather
    // than dropped.
    this.session = session
    remoteId = session.peerId
    isPeerReady = true
    events.onHandshake(this, session.peerId, System.currentTimeMillis() - startedAt)
    // onHandshake may have closed the link.
    if (!closed) {
      sendProfile()
      if (pushPhoto(remoteId)) sendPhoto()
    }
  }

  private fun fail(code: ErrorCode, reason: String) {
    // onFailure fires at most once per session, and always before onSessionEnded.
    if (closed) return
    Log.w(TAG, "session failed: $code $reason")
    events.onFailure(this, code, reason)
    close()
  }

  private fun Byte.frameName(): String =
    when (this) {
      TYPE_HANDSHAKE -> "handshake"
      TYPE_PROFILE_REQ -> "profile_req"
      TYPE_PROFILE -> "profile"
      TYPE_PHOTO -> "photo"
      TYPE_PHOTO_REQ -> "photo_req"
      TYPE_WAVE -> "wave"
      TYPE_WAVE_ACK -> "wave_ack"
      TYPE_MSG -> "msg"
      TYPE_MSG_ACK -> "msg_ack"
      TYPE_PRESENCE -> "presence"
      TYPE_ERROR -> "error"
      else -> "unknown"
    }

  private fun handleFrame(frame: FrameCodec.ParsedFrame) {
    Metrics.increment("recv_${frame.type.frameName()}")
    // Any exception here, including a bad decrypt or malformed profile JSON, ends in a single
    // PROTOCOL_ERROR failure.
    try {
      if (frame.type == TYPE_HANDSHAKE) return handleHandshake(frame.payload)
      // Any non-handshake frame that arrives before the session exists is fatal.
      val sesh = session
        ?: return fail(ErrorCode.PROTOCOL_ERROR, "frame 0x%02x before handshake".format(frame.type))
      val plaintext = try {
        sesh.receiveState.decrypt(frame.payload, null).also { decryptedFrames++ }
      } catch (ex: Exception) {
        Metrics.increment("decrypt_failed_${frame.type.frameName()}")
        // Example: a failure after three good frames records decrypt_failed_after_3.
        Metrics.increment("decrypt_failed_after_$decryptedFrames")
        throw ex
      }
      when (frame.type) {
        TYPE_PROFILE_REQ -> sendProfile()
        TYPE_PHOTO_REQ -> sendPhoto()
        TYPE_PROFILE -> events.onProfile(this, sesh.peerId, PeerProfile.parse(String(plaintext)))
        TYPE_PHOTO -> {
          Metrics.increment("photo_decrypted_ok")
          // Capped at 32768 chars before validation, so an oversized photo is checked in its
          // truncated form.
          val photoData = String(plaintext).take(32768)
          if (!ImageValidator.INSTANCE.isJpegBase64(photoData)) {
            Metrics.increment("photos_rejected")
            Log.w(TAG, "photo rejected: not a JPEG")
          } else
            events.onPhoto(this, sesh.peerId, photoData)
        }
        TYPE_WAVE -> {
          // Only a first byte of 1 means true; an empty payload or any other value means false.
          val superWave = plaintext.isNotEmpty() && plaintext[0] == 1.toByte()
          events.onWave(this, sesh.peerId, superWave)
          sendFrame(TYPE_WAVE_ACK, ByteArray(0))
        }
        TYPE_MSG -> {
          events.onMessage(this, sesh.peerId, String(plaintext).take(2000))
          sendFrame(TYPE_MSG_ACK, ByteArray(0))
        }
        TYPE_WAVE_ACK,
        TYPE_MSG_ACK -> events.onDeliveryConfirmed(this, sesh.peerId, frame.type)
        // A peer-reported error ends the session, and only its first 80 chars are kept in the
        // reason.
        TYPE_ERROR -> fail(ErrorCode.PROTOCOL_ERROR, "peer error: ${String(plaintext).take(80)}")
        TYPE_PRESENCE -> Unit
        else -> Log.w(TAG, "ignoring unknown frame type 0x%02x".format(frame.type))
      }
    } catch (ex: Exception) {
      fail(ErrorCode.PROTOCOL_ERROR, ex.message ?: "frame handling")
    }
  }

  private fun handleHandshake(payload: ByteArray) {
    // A second handshake frame after completion is fatal.
    if (session != null) return fail(ErrorCode.PROTOCOL_ERROR, "handshake after completion")
    val hs = handshake
    try {
      hs.readMessage(payload)
      // No session after reading means our reply is still owed.
      if (hs.session == null) {
        // Initiator only: the peer's fingerprint is known before our reply, so a rejected peer is
        // closed without any acknowledgement or key material being sent.
        if (isInitiator) {
          val fp = hs.peerFingerprint
          if (fp == null || !beforeRevealing(fp)) {
            handshakeRejected = true
            return close()
          }
        }
        sendChunked(TYPE_HANDSHAKE, hs.writeMessage())
      }
      // Completes on whichever step leaves the state holding a session: right after reading, or
      // after our reply.
      hs.session?.let { completeHandshake(it) }
    } catch (ex: Exception) {
      fail(ErrorCode.HANDSHAKE_FAILED, ex.message ?: "handshake")
    }
  }

  /**
   * Encrypt and send one frame. Before the secure channel is up the frame is dropped and reported
   * through [PeerEvents.onSendDropped].
   */
  @Synchronized
  private fun sendFrame(type: Byte, payload: ByteArray) {
    val sesh = session ?: run {
      Log.w(TAG, "dropping 0x%02x before handshake".format(type))
      events.onSendDropped(this, type, "unsecured_${type.frameName()}")
      return
    }
    try {
      sendChunked(type, sesh.sendState.encrypt(payload, null))
    } catch (ex: Exception) {
      fail(ErrorCode.PROTOCOL_ERROR, ex.message ?: "encrypt")
    }
  }

  // Shares the instance lock with receiveChunk and sendFrame, so one frame's chunks are written
  // contiguously.
  @Synchronized
  private fun sendChunked(type: Byte, frame: ByteArray) {
    if (closed) {
      events.onSendDropped(this, type, "closed_${type.frameName()}")
      return
    }
    lastActivity = System.currentTimeMillis()
    Metrics.increment("sent_${type.frameName()}")
    Metrics.increment("frame_bytes_${type.frameName()}", frame.size)
    // A non-positive link.mtu falls back to DEFAULT_MTU.
    val limit = if (link.mtu > 0) link.mtu else DEFAULT_MTU
    Metrics.increment("mtu_$limit")
    for (chunk in FrameSplitter.split(type, frame, limit)) {
      Metrics.increment("sent_chunks")
      Metrics.increment("sent_bytes", chunk.size)
      link.sendBytes(chunk)
    }
  }

  private companion object {
    private const val TAG = "PeerSession"

    // Used when the link reports no chunk size of its own.
    private const val DEFAULT_MTU = 23

    /**
     * These are wire values shared with the peer, so changing one breaks interoperability.
     */
    private const val TYPE_HANDSHAKE: Byte = 1
    private const val TYPE_PROFILE_REQ: Byte = 16
    private const val TYPE_PROFILE: Byte = 17
    private const val TYPE_PHOTO: Byte = 18
    private const val TYPE_PHOTO_REQ: Byte = 19
    private const val TYPE_WAVE: Byte = 32
    private const val TYPE_WAVE_ACK: Byte = 33
    private const val TYPE_MSG: Byte = 48
    private const val TYPE_MSG_ACK: Byte = 49
    private const val TYPE_PRESENCE: Byte = 64
    private const val TYPE_ERROR: Byte = 127
  }

}
