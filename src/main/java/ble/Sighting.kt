package ble

import android.bluetooth.BluetoothDevice
import app.nearby.BeaconConfig

/**
 * One advert of a peer, heard at [rssi] dBm at [timestamp] (epoch milliseconds).
 */
data class Sighting(
    val device: BluetoothDevice,
    val beacon: BeaconConfig,
    val rssi: Int,
    val timestamp: Long,
)
