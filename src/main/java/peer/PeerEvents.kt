/*
 * Callbacks from a PeerSession to its owner. Each method takes the session first, so one listener
 * can serve many sessions. onHandshake gives the peer's nearId and how long the handshake took,
 * onFailure carries an ErrorCode, and onSendDropped names the frame type that was not sent.
 */
package peer

import ble.ErrorCode

/**
 * What a [PeerSession] reports to its owner.
 */
interface PeerEvents {
  fun onHandshake(session: PeerSession, nearId: String, durationMs: Long)

  fun onSessionEnded(session: PeerSession)

  /** The peer acknowledged a frame of [type] (a wave or a message). */
  fun onDeliveryConfirmed(session: PeerSession, nearId: String, type: Byte)

  fun onProfile(session: PeerSession, nearId: String, profile: PeerProfile)

  fun onWave(session: PeerSession, nearId: String, superWave: Boolean)

  fun onMessage(session: PeerSession, nearId: String, text: String)

  fun onSendDropped(session: PeerSession, type: Byte, reason: String)

  fun onPhoto(session: PeerSession, nearId: String, base64: String)

  fun onFailure(session: PeerSession, kind: ErrorCode, detail: String)
}
