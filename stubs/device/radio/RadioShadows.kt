// Stand-in for the Bluetooth radio (see Radio.kt): Robolectric shadows that send what the
// engine's Bluetooth calls do through the radio. Listed in src/test/resources/robolectric.properties.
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
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothManager
import org.robolectric.util.ReflectionHelpers

/** Each manager has its own adapter, and a server it opens joins the radio. */
@Implements(BluetoothManager::class)
class RadioBluetoothManager : ShadowBluetoothManager() {
  @RealObject private lateinit var manager: BluetoothManager

  @Implementation
  override fun getAdapter(): BluetoothAdapter = ReflectionHelpers.getField(manager, "mAdapter")

  @Implementation
  override fun openGattServer(context: Context, callback: BluetoothGattServerCallback, transport: Int): BluetoothGattServer =
    super.openGattServer(context, callback, transport).also { Radio.openServer(getAdapter(), it, callback) }
}

@Implements(BluetoothLeAdvertiser::class)
class RadioAdvertiser {
  @RealObject private lateinit var advertiser: BluetoothLeAdvertiser

  private val adapter: BluetoothAdapter get() = ReflectionHelpers.getField(advertiser, "mBluetoothAdapter")

  @Implementation
  protected fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, scanResponse: AdvertiseData?, callback: AdvertiseCallback) =
    Radio.advertise(adapter, settings, data, scanResponse, callback)

  /**
   * Stops this adapter's one advert whichever callback is passed, where Android stops only the
   * advertising started with that callback.
   */
  @Implementation
  protected fun stopAdvertising(callback: AdvertiseCallback) = Radio.stopAdvertising(adapter)
}

@Implements(BluetoothLeScanner::class)
class RadioScanner {
  @RealObject private lateinit var scanner: BluetoothLeScanner

  private val adapter: BluetoothAdapter get() = ReflectionHelpers.getField(scanner, "mBluetoothAdapter")

  /**
   * The scan settings are ignored, so scan mode and report delay have no effect.
   */
  @Implementation
  protected fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) =
    Radio.startScan(adapter, filters, callback)

  @Implementation
  protected fun stopScan(callback: ScanCallback) = Radio.stopScan(adapter, callback)
}

/** A connection from this device's side goes through the radio to the device's server. */
@Implements(BluetoothDevice::class)
class RadioDevice : ShadowBluetoothDevice() {
  @RealObject private lateinit var device: BluetoothDevice

  @Implementation
  override fun connectGatt(context: Context, autoConnect: Boolean, callback: BluetoothGattCallback, transport: Int): BluetoothGatt {
    // autoConnect and transport are ignored: the attempt is made once, at once.
    val gatt = ShadowBluetoothGatt.newInstance(device)
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    Radio.connect(adapter, device, gatt, callback)
    return gatt
  }
}

@Implements(BluetoothGatt::class)
class RadioGatt : ShadowBluetoothGatt() {
  @RealObject private lateinit var gatt: BluetoothGatt

  @Implementation
  override fun discoverServices(): Boolean = Radio.discoverServices(gatt)

  @Implementation
  override fun getService(uuid: UUID): BluetoothGattService? = Radio.service(gatt, uuid)

  @Implementation
  override fun requestMtu(mtu: Int): Boolean = Radio.requestMtu(gatt, mtu)

  /**
   * Registers nothing and returns true; the radio delivers notifications whether or not this was
   * called.
   */
  @Implementation
  override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean = true

  @Implementation
  override fun writeDescriptor(descriptor: BluetoothGattDescriptor): Boolean = Radio.writeDescriptor(gatt, descriptor)

  @Implementation
  override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean = Radio.writeCharacteristic(gatt, characteristic)

  @Implementation
  override fun disconnect() = Radio.disconnect(gatt)

  @Implementation
  override fun close() = Radio.close(gatt)
}

@Implements(BluetoothGattServer::class)
class RadioGattServer : ShadowBluetoothGattServer() {
  @RealObject private lateinit var server: BluetoothGattServer

  /**
   * confirm is ignored, so an indication goes out like a notification, with no acknowledgement
   * from the client.
   */
  @Implementation
  protected fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean): Boolean =
    Radio.notify(server, device, characteristic)

  @Implementation
  override fun cancelConnection(device: BluetoothDevice) {
    super.cancelConnection(device)
    Radio.cancelConnection(server, device)
  }

  @Implementation
  override fun close() {
    super.close()
    Radio.closeServer(server)
  }
}
