/*
 * Runs the client side of a BLE link to one discovered device. The connection goes through these
 * steps in order: connect, discover services after a short delay, request a larger MTU, enable
 * notifications on the TX characteristic, and write its CCCD descriptor. The link counts as ready
 * only when that descriptor write succeeds. Outgoing chunks wait in a FIFO queue and are written
 * one at a time to the RX characteristic, and each write callback starts the next write. Every
 * failure path and disconnect goes through closeGatt, which runs once, discards pending chunks and
 * calls onClosed.
 */
package ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.near.Metrics
import peer.ChunkSink

/**
 * Link degli advertiser che scopriamo. Scrive sulla RX del peer
 * e riceve NOTIFY sulla TX. Le write sono serializzate su coda FIFO: una
 * sola write GATT in volo per volta.
 */
class ClientLink(
    private val context: Context,
    private val device: BluetoothDevice,
    private val onReady: (ClientLink) -> Unit,
    private val onBytes: (ByteArray) -> Unit,
    private val onClosed: (String) -> Unit,
    private val onFailure: (ErrorCode, String) -> Unit
) : ChunkSink {

    /**
     * Stays null until connect, and is cleared on close so later sends find no GATT and stop.
     */
    private var gatt: BluetoothGatt? = null
    private var rxCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Starts at the BLE default ATT MTU of 23 and changes only when MTU negotiation succeeds.
     */
    override var mtu = DEFAULT_MTU
        private set
    /**
     * Set only by the first successful CCCD write. It decides whether a disconnect is a normal
     * close or DISCONNECTED_EARLY, and whether the timeout still fires.
     */
    private var linked = false
    /**
     * Makes reportError and closeGatt run their effects at most once, whichever is called first.
     */
    private var closed = false
    private val handler = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<ByteArray>()
    /**
     * Holds the chunk awaiting its write callback, so a failed write can be put back at the head
     * of the queue.
     */
    private var inFlight: ByteArray? = null
    /**
     * Allows only one GATT write in flight; sendNext returns early while it is set.
     */
    private var writing = false
    /**
     * Shared by the refused-write and failed-write retry paths, and reset by any successful start
     * or completion.
     */
    private var retryCount = 0

    fun connect() {
        // The timeout is posted before connecting, so it covers the whole handshake up to the CCCD
        // write.
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS)
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        if (gatt == null) reportError(ErrorCode.GATT_ERROR_OTHER, "connectGatt returned null")
    }

    override fun sendBytes(bytes: ByteArray) {
        // If a write is already in flight, sendNext does nothing and the write callback drains the
        // queue later.
        synchronized(this) { queue.addLast(bytes) }
        sendNext()
    }

    override val address: String get() = device.address

    override fun close() {
        closeGatt()
    }

    /**
     * Counts the in-flight chunk too: 3 queued plus 1 awaiting its callback gives 4.
     */
    override val pendingCount: Int get() = synchronized(this) {
        queue.size + (if (inFlight != null) 1 else 0)
    }

    private val connectTimeout = Runnable {
        if (!linked) reportError(ErrorCode.CONNECT_TIMEOUT, "no link after ${CONNECT_TIMEOUT_MS}ms")
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Reports an error only when the status is an error and the state is not connected.
            // For example, status 133 with DISCONNECTED maps to GATT_ERROR_133, while a clean
            // disconnect with status 0 falls through to the when.
            if (status != BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_CONNECTED) {
                val err = if (status == 133) ErrorCode.GATT_ERROR_133 else ErrorCode.GATT_ERROR_OTHER
                reportError(err, "status=$status state=$newState")
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Discovery runs 200 ms after connecting, and any exception it throws is
                    // swallowed.
                    handler.postDelayed({ g.runCatching { discoverServices() } }, 200)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    if (linked) closeGatt() else reportError(ErrorCode.DISCONNECTED_EARLY, "status=$status")
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            // Notifications are set up after the MTU step whether or not negotiation succeeded.
            mtu = if (status == BluetoothGatt.GATT_SUCCESS) newMtu else DEFAULT_MTU
            setupNotifications(g)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportError(ErrorCode.GATT_ERROR_OTHER, "discoverServices status=$status")
                return
            }
            val service = g.getService(BleUuids.serviceUuid())
            if (service == null) {
                reportError(ErrorCode.SERVICE_NOT_FOUND, "no NEAR service")
                return
            }
            rxCharacteristic = service.getCharacteristic(BleUuids.writeCharacteristicUuid())
            if (rxCharacteristic == null) {
                reportError(ErrorCode.SERVICE_NOT_FOUND, "no RX characteristic")
                return
            }
            // A refused MTU request is reported through onFailure without closing, and setup
            // continues at the default MTU.
            if (!g.requestMtu(REQUESTED_MTU)) {
                onFailure(ErrorCode.MTU_FAILED, "requestMtu refused")
                setupNotifications(g)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == BleUuids.cccdUuid()) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    reportError(ErrorCode.NOTIFY_FAILED, "CCCD write status=$status")
                    return
                }
                // This guard makes onReady fire only once, even if the CCCD is written again.
                if (!linked) {
                    linked = true
                    handler.removeCallbacks(connectTimeout)
                    onReady(this@ClientLink)
                }
            }
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // Older callback form, which reads the characteristic's value. Both forms pass on a
            // copy of the bytes.
            if (ch.uuid == BleUuids.notifyCharacteristicUuid()) ch.value?.let { onBytes(it.copyOf()) }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            if (ch.uuid == BleUuids.notifyCharacteristicUuid()) onBytes(value.copyOf())
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            // Esito della write: se fallita rimettiamo il chunk in testa per ritentarla.
            val failed = status != BluetoothGatt.GATT_SUCCESS
            // Locks on the ClientLink itself, because here this would refer to the callback
            // object.
            synchronized(this@ClientLink) {
                val chunk = inFlight
                inFlight = null
                writing = false
                if (failed && chunk != null) queue.addFirst(chunk)
            }
            if (failed) {
                // Retries 25 times, 20 ms apart. The 26th consecutive failure reports an error and
                // closes the link.
                if (retryCount < 25) {
                    retryCount++
                    handler.postDelayed({ sendNext() }, 20)
                } else {
                    retryCount = 0
                    reportError(ErrorCode.GATT_ERROR_OTHER, "write status=$status")
                }
            } else {
                retryCount = 0
                sendNext()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun setupNotifications(gatt: BluetoothGatt) {
        val ch = gatt.getService(BleUuids.serviceUuid())?.getCharacteristic(BleUuids.notifyCharacteristicUuid())
        if (ch == null) {
            reportError(ErrorCode.SERVICE_NOT_FOUND, "no TX characteristic")
            return
        }
        if (!gatt.setCharacteristicNotification(ch, true)) {
            reportError(ErrorCode.NOTIFY_FAILED, "setCharacteristicNotification failed")
            return
        }
        val cccd = ch.getDescriptor(BleUuids.cccdUuid())
        if (cccd == null) {
            reportError(ErrorCode.NOTIFY_FAILED, "no CCCD")
            return
        }
        // Uses the deprecated descriptor-value API, and completion arrives in onDescriptorWrite.
        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (!gatt.writeDescriptor(cccd)) reportError(ErrorCode.NOTIFY_FAILED, "writeDescriptor refused")
    }

    /**
     * Adds the device address to the detail text, then closes the link.
     */
    private fun reportError(code: ErrorCode, detail: String) {
        if (closed) return
        onFailure(code, "${device.address} $detail")
        closeGatt()
    }

    private fun closeGatt() {
        if (closed) return
        closed = true
        handler.removeCallbacks(connectTimeout)
        // Disconnect and close are each wrapped, so a throw from one cannot skip the other.
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null
        synchronized(this) {
            // Records the number of discarded chunks in Metrics before the queue is emptied.
            val n = queue.size + (if (inFlight != null) 1 else 0)
            if (n > 0) Metrics.increment("chunks_discarded_on_close", n)
            queue.clear()
        }
        onClosed(device.address)
    }

    @Suppress("DEPRECATION")
    private fun sendNext() {
        val chunk: ByteArray
        synchronized(this) {
            if (writing || closed) return
            // Returns when the queue is empty. Otherwise it claims the writing flag while still
            // holding the lock.
            chunk = queue.removeFirstOrNull() ?: return
            writing = true
            inFlight = chunk
        }
        val g = gatt
        val ch = rxCharacteristic
        if (g == null || ch == null) {
            synchronized(this) { writing = false }
            return
        }
        // A write with response, so onCharacteristicWrite fires and drives the next chunk.
        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        ch.value = chunk
        if (!g.writeCharacteristic(ch)) {
            // Rimetti in testa e riprova dopo un attimo.
            synchronized(this) {
                queue.addFirst(chunk); inFlight = null; writing = false
            }
            if (retryCount < 25) {
                retryCount++
                handler.postDelayed({ sendNext() }, 20)
            } else {
                retryCount = 0
                // When the retry limit is reached, the error is posted to the handler instead of
                // being reported inline.
                handler.post { reportError(ErrorCode.GATT_ERROR_OTHER, "writeCharacteristic refused") }
            }
        } else retryCount = 0
    }

    private companion object {
        const val DEFAULT_MTU = 23
        /**
         * The MTU requested after discovery. The device may agree to a smaller value.
         */
        const val REQUESTED_MTU = 517
        const val CONNECT_TIMEOUT_MS = 8000L
    }
}
