/*
 * Lets peer code send bytes without knowing which GATT role it holds; mtu bounds each chunk and
 * pendingCount shows the backlog.
 */
package peer

/**
 * One open link to a peer, on either side of the GATT connection: chunks written here reach the
 * peer in order.
 */
interface ChunkSink {
  val address: String

  /** The ATT MTU agreed on the link; each chunk is at most this minus the 3-byte ATT header. */
  val mtu: Int

  /** Chunks queued or in flight. */
  val pendingCount: Int

  fun sendBytes(bytes: ByteArray)

  fun close()
}
