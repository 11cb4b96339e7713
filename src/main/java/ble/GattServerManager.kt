/*
 * Runs a BLE GATT server that accepts connections from remote centrals, passes bytes written to
 * the write characteristic to onBytes, and sends outgoing chunks to each device as notifications,
 * one at a time. openServer must run first, because it creates the server and the notify
 * characteristic that drainQueue needs. A device becomes a usable ChunkSink only after it writes
 * the enable-notification value to the CCCD. Chunks pass through queueChunk into a per-address
 * deque, drainQueue sends the head, and onNotificationSent frees the slot, puts a failed chunk
 * back and triggers the next send. All per-device state is keyed by address and is cleared on
 * disconnect or by closeServer.
 */
package ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.near.Metrics
import peer.ChunkSink
import java.util.concurrent.ConcurrentHashMap

/** GATT server: accepts Central connections, forwards characteristic writes and sends queued notifications. */
class GattServerManager(
  private val context: Context,
  private val manager: BluetoothManager,
  private val onLinkReady: (ChunkSink) -> Unit,
  private val onBytes: (String, ByteArray) -> Unit,
  private val onLinkClosed: (String) -> Unit,
  private val onFailure: (ErrorCode, String) -> Unit,
) {
  private var gattServer: BluetoothGattServer? = null
  private var notifyCharacteristic: BluetoothGattCharacteristic? = null

  private val connectedDevices = ConcurrentHashMap<String, BluetoothDevice>()
  private val mtuByAddress = ConcurrentHashMap<String, Int>()
  private val notifyEnabled = ConcurrentHashMap<String, Boolean>()
  /**
   * These deques are not thread-safe, so queueChunk, drainQueue, onNotificationSent and the
   * disconnect branch change them only while holding this instance's monitor.
   */
  private val pendingChunks = ConcurrentHashMap<String, ArrayDeque<ByteArray>>()
  /**
   * True from the moment a notification is handed to the stack until onNotificationSent runs,
   * which limits each device to one outstanding notification.
   */
  private val notifyInFlight = ConcurrentHashMap<String, Boolean>()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Counts consecutive send failures per address and resets on any success; after 25 retries the
   * link is dropped.
   */
  private val retryCounts = ConcurrentHashMap<String, Int>()
  /**
   * Holds the chunk currently being sent, so a failed chunk can return to the head of the queue
   * and still counts in pendingCount.
   */
  private val inFlightPayloads = ConcurrentHashMap<String, ByteArray>()

  private val serverCallback = object : BluetoothGattServerCallback() {
    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
      when (newState) {
        BluetoothProfile.STATE_CONNECTED -> {
          connectedDevices[device.address] = device
          // 23 is the default BLE ATT MTU and is used until onMtuChanged reports a negotiated
          // value.
          mtuByAddress[device.address] = 23
        }
        BluetoothProfile.STATE_DISCONNECTED -> {
          // Takes the same lock as queueChunk and drainQueue, so teardown cannot interleave with a
          // send that is halfway done.
          synchronized(this@GattServerManager) {
            connectedDevices.remove(device.address)
            mtuByAddress.remove(device.address)
            notifyEnabled.remove(device.address)
            // Counts queued chunks plus any chunk in flight; for example, 3 queued and 1 in flight
            // records 4 discarded.
            val n = (pendingChunks[device.address]?.size ?: 0) +
                    (if (inFlightPayloads.containsKey(device.address)) 1 else 0)
            if (n > 0) Metrics.increment("chunks_discarded_on_close", n)
            pendingChunks.remove(device.address)
            notifyInFlight.remove(device.address)
            inFlightPayloads.remove(device.address)
            retryCounts.remove(device.address)
          }
          onLinkClosed(device.address)
        }
      }
    }

    override fun onCharacteristicWriteRequest(
      device: BluetoothDevice,
      requestId: Int,
      characteristic: BluetoothGattCharacteristic,
      preparedWrite: Boolean,
      responseNeeded: Boolean,
      offset: Int,
      value: ByteArray,
    ) {
      // The success response is sent before the UUID check, so writes to any characteristic are
      // acknowledged, but only the write characteristic's bytes are forwarded.
      if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
      if (characteristic.uuid == BleUuids.writeCharacteristicUuid()) {
        onBytes(device.address, value)
      }
    }

    override fun onDescriptorWriteRequest(
      device: BluetoothDevice,
      requestId: Int,
      descriptor: BluetoothGattDescriptor,
      preparedWrite: Boolean,
      responseNeeded: Boolean,
      offset: Int,
      value: ByteArray,
    ) {
      if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
      if (descriptor.uuid == BleUuids.cccdUuid()) {
        // Any other value, including the disable or indication value, marks the device as not
        // notifying.
        val enabled = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        notifyEnabled[device.address] = enabled
        // Each enable write builds a new GattLink, so re-enabling hands a further sink to
        // onLinkReady.
        if (enabled) onLinkReady(GattLink(device))
      }
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
      val failed = status != BluetoothGatt.GATT_SUCCESS
      var shouldRetry = false
      synchronized(this@GattServerManager) {
        val payload = inFlightPayloads.remove(device.address)
        // Putting the failed chunk back at the head keeps chunk order intact across retries.
        if (failed && payload != null) pendingChunks[device.address]?.addFirst(payload)
        notifyInFlight[device.address] = false
        
        if (failed) {
          Metrics.increment("notify_status_$status")
          val retries = (retryCounts[device.address] ?: 0) + 1
          // Up to 25 consecutive failures are retried 20 ms apart; the 26th reports NOTIFY_FAILED
          // and drops the connection.
          if (retries <= 25) {
            retryCounts[device.address] = retries
            shouldRetry = true
          } else {
            retryCounts.remove(device.address)
          }
        } else {
          retryCounts.remove(device.address)
        }
      }
      // Callbacks and reposts run outside the lock.
      if (failed) {
        if (shouldRetry) {
          mainHandler.postDelayed({ drainQueue(device) }, 20)
        } else {
          onFailure(ErrorCode.NOTIFY_FAILED, "status=$status ${device.address}")
          runCatching { gattServer?.cancelConnection(device) }
        }
      } else {
        drainQueue(device)
      }
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) { mtuByAddress[device.address] = mtu }
  }

  private inner class GattLink(private val device: BluetoothDevice) : ChunkSink {
    override val address get() = device.address
    /**
     * Falls back to 23 once disconnect has removed the entry.
     */
    override val mtu get() = mtuByAddress[device.address] ?: 23
    override val pendingCount: Int
      get() = (pendingChunks[device.address]?.size ?: 0) + if (inFlightPayloads.containsKey(device.address)) 1 else 0

    override fun sendBytes(bytes: ByteArray) {
      // Chunks sent before the CCCD is enabled are dropped and counted, not queued for later.
      if (notifyEnabled[device.address] != true) {
        Log.w("NearGattServer", "notify before CCCD enabled on ${device.address}")
        Metrics.increment("chunks_dropped_not_notifying")
        return
      }
      queueChunk(device, bytes)
    }
    /**
     * Only cancels the connection; the state cleanup happens in the disconnect callback.
     */
    override fun close() { runCatching { gattServer?.cancelConnection(device) } }
  }

  @Synchronized
  private fun queueChunk(device: BluetoothDevice, payload: ByteArray) {
    val queue = pendingChunks.getOrPut(device.address) { ArrayDeque() }
    queue.addLast(payload)
    drainQueue(device)
  }

  @Synchronized
  private fun drainQueue(device: BluetoothDevice) {
    // If a notification is outstanding, returning here is enough, because onNotificationSent calls
    // drainQueue again when it completes.
    if (notifyInFlight[device.address] == true) return
    if (notifyEnabled[device.address] != true) return
    val queue = pendingChunks[device.address] ?: return
    val payload = queue.removeFirstOrNull() ?: return
    val server = gattServer ?: return
    val characteristic = notifyCharacteristic ?: return
    // Marked in flight before notifying, so a reentrant call cannot send a second chunk.
    notifyInFlight[device.address] = true
    inFlightPayloads[device.address] = payload
    // All devices share one characteristic object, so setting the value and notifying both happen
    // under the lock.
    characteristic.value = payload
    // A false result means the stack did not accept the notification; the chunk is restored and
    // retried after 20 ms, using the same counter and limit of 25 as onNotificationSent.
    if (!server.notifyCharacteristicChanged(device, characteristic, false)) {
      queue.addFirst(payload)
      inFlightPayloads.remove(device.address)
      notifyInFlight[device.address] = false
      val retries = (retryCounts[device.address] ?: 0) + 1
      if (retries <= 25) {
        retryCounts[device.address] = retries
        mainHandler.postDelayed({ drainQueue(device) }, 20)
      } else {
        retryCounts.remove(device.address)
        onFailure(ErrorCode.NOTIFY_FAILED, device.address)
        // Posted to the main handler so the disconnect happens after the lock is released.
        mainHandler.post { runCatching { gattServer?.cancelConnection(device) } }
      }
    } else {
      retryCounts.remove(device.address)
    }
  }

  fun openServer(): Boolean {
    // A thrown exception or a null server both report GATT_ERROR_OTHER and make openServer return
    // false.
    gattServer = try {
      manager.openGattServer(context, serverCallback)
    } catch (e: Exception) {
      onFailure(ErrorCode.GATT_ERROR_OTHER, e.message ?: "openGattServer")
      return false
    } ?: run {
      onFailure(ErrorCode.GATT_ERROR_OTHER, "openGattServer returned null")
      return false
    }

    val service = BluetoothGattService(BleUuids.serviceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    
    // Accepts writes both with and without response.
    val writeChar = BluetoothGattCharacteristic(BleUuids.writeCharacteristicUuid(),
      BluetoothGattCharacteristic.PROPERTY_WRITE or
      BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
      BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    val notifyChar = BluetoothGattCharacteristic(BleUuids.notifyCharacteristicUuid(),
      BluetoothGattCharacteristic.PROPERTY_NOTIFY,
      BluetoothGattCharacteristic.PERMISSION_READ,
    )
    // The CCCD must be writable, because a central enables notifications through it and no chunk
    // is sent before that.
    val cccd = BluetoothGattDescriptor(BleUuids.cccdUuid(),
      BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
    )
    notifyChar.addDescriptor(cccd)
    notifyCharacteristic = notifyChar

    service.addCharacteristic(writeChar)
    service.addCharacteristic(notifyChar)
    gattServer!!.addService(service)
    return true
  }

  /**
   * Cancels every known connection and clears all per-device state without recording
   * discarded-chunk metrics, then closes the server.
   */
  fun closeServer() {
    for (device in connectedDevices.values) runCatching { gattServer?.cancelConnection(device) }
    connectedDevices.clear()
    mtuByAddress.clear()
    notifyEnabled.clear()
    pendingChunks.clear()
    notifyInFlight.clear()
    retryCounts.clear()
    inFlightPayloads.clear()
    runCatching { gattServer?.close() }
    gattServer = null
  }
}
