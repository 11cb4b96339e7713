// Stand-in for the Bluetooth radio between phones in one process. Robolectric's Bluetooth shadows
// record calls but carry nothing between two parties; with the shadows in RadioShadows.kt this
// carries each phone's advert (its scan response too) to the other phones' scans, adverts of other
// devices to every scan, and GATT connections, writes and notifications between a phone's client
// and another phone's server, each callback posted on the main looper as a radio delivers it.
package radio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import device.PhoneContext
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.robolectric.Shadows.shadowOf

object Radio {
  /** How often an advert is heard, in milliseconds. */
  const val ADVERT_INTERVAL_MS = 1_000L
  /**
   * Phone pairs not given a strength through setRssi hear each other at this fixed value, where a
   * real radio's strength varies from one advert to the next.
   */
  private const val DEFAULT_RSSI = -60
  private const val MAX_MTU = 517
  private const val GATT_CONN_TIMEOUT = 8
  private const val GATT_ERROR = 133

  /**
   * One phone on the radio. As on a phone, the address it connects from is not the one it
   * advertises, so a peer can hold a link in each direction to it.
   */
  class Station(val context: PhoneContext, val adapter: BluetoothAdapter, val connectionAddress: String) {
    var advert: ByteArray? = null
    val scans = LinkedHashMap<ScanCallback, List<ScanFilter>?>()
    var server: Server? = null
  }

  class Server(val station: Station, val real: BluetoothGattServer, val callback: BluetoothGattServerCallback)

  /** A central's GATT client connected to a peripheral's server. */
  class Link(val central: Station, val server: Server, val gatt: BluetoothGatt, val callback: BluetoothGattCallback) {
    /** The central as the server sees it. */
    val centralDevice: BluetoothDevice = server.station.adapter.getRemoteDevice(central.connectionAddress)
    var services: List<BluetoothGattService> = emptyList()
    var open = false

    /** The client closed its BluetoothGatt: no more callbacks reach it. */
    var closed = false
  }

  /** Another kind of device that only advertises, such as a phone of another app or an accessory. */
  class Beacon(val address: String, val record: ByteArray, val rssi: Int)

  private val main = Handler(Looper.getMainLooper())
  private val stations = ArrayList<Station>()
  private val rssi = HashMap<Set<String>, Int?>()
  private val beacons = ArrayList<Beacon>()
  private val links = ArrayList<Link>()

  private val tick = object : Runnable {
    override fun run() {
      deliverAdverts()
      main.postDelayed(this, ADVERT_INTERVAL_MS)
    }
  }

  /** Empties the radio and starts hearing adverts. */
  fun reset() {
    stations.clear()
    rssi.clear()
    beacons.clear()
    links.clear()
    main.removeCallbacks(tick)
    main.postDelayed(tick, ADVERT_INTERVAL_MS)
  }

  /** A phone joins with its adapter on and an address of its own. */
  fun join(context: PhoneContext) {
    val adapter = context.bluetoothManager.adapter
    val number = stations.size + 1
    shadowOf(adapter).setAddress("02:00:00:00:00:%02X".format(number))
    shadowOf(adapter).setEnabled(true)
    stations += Station(context, adapter, "02:00:00:00:01:%02X".format(number))
  }

  fun station(adapter: BluetoothAdapter): Station = stations.first { it.adapter === adapter }

  private fun station(address: String): Station? = stations.firstOrNull { it.adapter.address == address }

  /** Sets how strongly two phones hear each other; null puts them out of range. */
  fun setRssi(a: PhoneContext, b: PhoneContext, value: Int?) {
    val pair = setOf(a.bluetoothManager.adapter.address, b.bluetoothManager.adapter.address)
    rssi[pair] = value
    // The link ends at once with this status, where a real link ends only after its supervision
    // timeout passes.
    if (value == null) links.filter { setOf(it.central.adapter.address, it.server.station.adapter.address) == pair }.forEach { drop(it, GATT_CONN_TIMEOUT) }
  }

  private fun rssiBetween(a: Station, b: Station): Int? {
    val pair = setOf(a.adapter.address, b.adapter.address)
    return if (pair in rssi) rssi[pair] else DEFAULT_RSSI
  }

  /** A device of another kind, advertising one manufacturer record, heard by every phone. */
  fun addBeacon(address: String, manufacturerId: Int, data: ByteArray, rssi: Int) {
    beacons += Beacon(address, record(AdvertiseData.Builder().addManufacturerData(manufacturerId, data).build()), rssi)
  }

  /** Switches a phone's Bluetooth, ending its adverts, scans and links, and tells the phone. */
  fun setBluetooth(context: PhoneContext, on: Boolean) {
    val station = station(context.bluetoothManager.adapter)
    shadowOf(station.adapter).setEnabled(on)
    if (!on) {
      station.advert = null
      station.scans.clear()
      links.filter { it.central === station || it.server.station === station }.forEach { drop(it, GATT_CONN_TIMEOUT) }
      station.server = null
    }
    val states = if (on) listOf(BluetoothAdapter.STATE_ON) else listOf(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF)
    for (state in states) context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
  }

  // ----- adverts and scans -----

  fun advertise(adapter: BluetoothAdapter, settings: AdvertiseSettings, data: AdvertiseData, scanResponse: AdvertiseData?, callback: AdvertiseCallback) {
    val station = station(adapter)
    if (!adapter.isEnabled) {
      main.post { callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) }
      return
    }
    // Nothing limits the size here, whereas Android's advertiser fails with
    // ADVERTISE_FAILED_DATA_TOO_LARGE when a legacy advert outgrows 31 bytes; a second start also
    // just replaces the advert, where Android fails a start whose callback is already advertising.
    station.advert = record(data) + (scanResponse?.let(::record) ?: ByteArray(0))
    main.post { callback.onStartSuccess(settings) }
  }

  fun stopAdvertising(adapter: BluetoothAdapter) {
    station(adapter).advert = null
  }

  fun startScan(adapter: BluetoothAdapter, filters: List<ScanFilter>?, callback: ScanCallback) {
    // A scan started with Bluetooth off is silently dropped; Android's scanner throws
    // IllegalStateException instead.
    if (adapter.isEnabled) station(adapter).scans[callback] = filters
  }

  fun stopScan(adapter: BluetoothAdapter, callback: ScanCallback) {
    station(adapter).scans.remove(callback)
  }

  private fun deliverAdverts() {
    for (scanner in stations.filter { it.adapter.isEnabled && it.scans.isNotEmpty() }) {
      val heard = stations.filter { it !== scanner && it.adapter.isEnabled }.mapNotNull { other ->
        val advert = other.advert ?: return@mapNotNull null
        val strength = rssiBetween(scanner, other) ?: return@mapNotNull null
        Triple(other.adapter.address, advert, strength)
      } + beacons.map { Triple(it.address, it.record, it.rssi) }
      for ((address, bytes, strength) in heard) {
        // Each advert reaches each matching scan once per tick, always as
        // CALLBACK_TYPE_ALL_MATCHES, whatever callback type the scan asked for.
        val result = ScanResult(scanner.adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), strength, SystemClock.elapsedRealtimeNanos())
        for ((callback, filters) in scanner.scans.entries.toList()) {
          if (filters.isNullOrEmpty() || filters.any { it.matches(result) }) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
      }
    }
  }

  /** The advertising structures of [data]: 128-bit service UUIDs, service data, manufacturer data. */
  private fun record(data: AdvertiseData): ByteArray {
    val out = ByteArrayOutputStream()
    fun field(type: Int, body: ByteArray) {
      out.write(body.size + 1)
      out.write(type)
      out.write(body)
    }
    // Only these three field kinds are written: 16- and 32-bit UUIDs still go out in full 128-bit
    // form, and the device name, transmit power and flags that Android may add never appear.
    if (data.serviceUuids.isNotEmpty()) field(0x07, data.serviceUuids.flatMap { bytes(it.uuid).asList() }.toByteArray())
    for ((uuid, body) in data.serviceData) field(0x21, bytes(uuid.uuid) + body)
    val makers = data.manufacturerSpecificData
    for (i in 0 until makers.size()) field(0xFF, byteArrayOf(makers.keyAt(i).toByte(), (makers.keyAt(i) shr 8).toByte()) + makers.valueAt(i))
    return out.toByteArray()
  }

  /** A 128-bit UUID as it goes on air: little-endian. */
  private fun bytes(uuid: UUID): ByteArray =
    ByteArray(16) { i -> ((if (i < 8) uuid.leastSignificantBits else uuid.mostSignificantBits) shr (8 * (i % 8))).toByte() }

  // ----- GATT -----

  fun openServer(adapter: BluetoothAdapter, real: BluetoothGattServer, callback: BluetoothGattServerCallback) {
    val station = station(adapter)
    station.server = Server(station, real, callback)
  }

  fun connect(adapter: BluetoothAdapter, device: BluetoothDevice, gatt: BluetoothGatt, callback: BluetoothGattCallback) {
    val central = station(adapter)
    val server = station(device.address)?.server
    if (server == null || !adapter.isEnabled || rssiBetween(central, server.station) == null) {
      main.post { callback.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED) }
      return
    }
    val link = Link(central, server, gatt, callback).also { links += it }
    link.open = true
    main.post {
      server.callback.onConnectionStateChange(link.centralDevice, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
      if (!link.closed) callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    }
  }

  private fun link(gatt: BluetoothGatt): Link? = links.lastOrNull { it.gatt === gatt }

  /** Posts [event] to the client while the link stands. */
  private fun toClient(link: Link, event: BluetoothGattCallback.() -> Unit) {
    main.post { if (link.open && !link.closed) link.callback.event() }
  }

  fun discoverServices(gatt: BluetoothGatt): Boolean {
    val link = link(gatt)?.takeIf { it.open } ?: return false
    main.post {
      link.services = link.server.real.services.map { copy(it) }
      if (link.open && !link.closed) link.callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)
    }
    return true
  }

  fun service(gatt: BluetoothGatt, uuid: UUID): BluetoothGattService? = link(gatt)?.services?.firstOrNull { it.uuid == uuid }

  /** The client's own copy of a server's service. */
  private fun copy(service: BluetoothGattService) = BluetoothGattService(service.uuid, service.type).apply {
    for (ch in service.characteristics) {
      addCharacteristic(BluetoothGattCharacteristic(ch.uuid, ch.properties, ch.permissions).apply {
        for (d in ch.descriptors) addDescriptor(BluetoothGattDescriptor(d.uuid, d.permissions))
      })
    }
  }

  private fun serverCharacteristic(link: Link, uuid: UUID): BluetoothGattCharacteristic? =
    link.server.real.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) }

  fun requestMtu(gatt: BluetoothGatt, mtu: Int): Boolean {
    val link = link(gatt)?.takeIf { it.open } ?: return false
    val agreed = minOf(mtu, MAX_MTU)
    main.post { if (link.open) link.server.callback.onMtuChanged(link.centralDevice, agreed) }
    toClient(link) { onMtuChanged(gatt, agreed, BluetoothGatt.GATT_SUCCESS) }
    return true
  }

  fun writeDescriptor(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor): Boolean {
    val link = link(gatt)?.takeIf { it.open } ?: return false
    val value = descriptor.value?.copyOf() ?: ByteArray(0)
    val target = serverCharacteristic(link, descriptor.characteristic.uuid)?.getDescriptor(descriptor.uuid) ?: return false
    // Both writes report success to the client without waiting for the server's sendResponse,
    // which on a real link would set the client's status; request ids and offsets are always 0.
    main.post {
      if (link.open) link.server.callback.onDescriptorWriteRequest(link.centralDevice, 0, target, false, true, 0, value)
      toClient(link) { onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS) }
    }
    return true
  }

  fun writeCharacteristic(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
    val link = link(gatt)?.takeIf { it.open } ?: return false
    val value = characteristic.value?.copyOf() ?: ByteArray(0)
    val target = serverCharacteristic(link, characteristic.uuid) ?: return false
    val responseNeeded = characteristic.writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    main.post {
      if (link.open) link.server.callback.onCharacteristicWriteRequest(link.centralDevice, 0, target, false, responseNeeded, 0, value)
      toClient(link) { onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS) }
    }
    return true
  }

  fun notify(server: BluetoothGattServer, device: BluetoothDevice, characteristic: BluetoothGattCharacteristic): Boolean {
    val link = links.lastOrNull { it.server.real === server && it.open && it.centralDevice.address == device.address } ?: return false
    val value = characteristic.value?.copyOf() ?: ByteArray(0)
    main.post {
      val target = link.services.firstNotNullOfOrNull { it.getCharacteristic(characteristic.uuid) }
      if (link.open && !link.closed && target != null) link.callback.onCharacteristicChanged(link.gatt, target, value)
      if (link.open) link.server.callback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
    }
    return true
  }

  /** The client disconnects, closes its gatt, or the server cancels the connection. */
  fun disconnect(gatt: BluetoothGatt) {
    link(gatt)?.let { drop(it, BluetoothGatt.GATT_SUCCESS) }
  }

  fun close(gatt: BluetoothGatt) {
    link(gatt)?.let {
      drop(it, BluetoothGatt.GATT_SUCCESS)
      it.closed = true
    }
  }

  fun cancelConnection(server: BluetoothGattServer, device: BluetoothDevice) {
    links.filter { it.server.real === server && it.centralDevice.address == device.address }.forEach { drop(it, BluetoothGatt.GATT_SUCCESS) }
  }

  fun closeServer(server: BluetoothGattServer) {
    links.filter { it.server.real === server }.forEach { drop(it, BluetoothGatt.GATT_SUCCESS) }
    stations.filter { it.server?.real === server }.forEach { it.server = null }
  }

  /** Ends a link: both sides hear the disconnection, the server only while it is open. */
  private fun drop(link: Link, status: Int) {
    if (!link.open) return
    link.open = false
    links.remove(link)
    main.post {
      if (link.server.station.server === link.server) {
        link.server.callback.onConnectionStateChange(link.centralDevice, status, BluetoothProfile.STATE_DISCONNECTED)
      }
      if (!link.closed) link.callback.onConnectionStateChange(link.gatt, status, BluetoothProfile.STATE_DISCONNECTED)
    }
  }
}
