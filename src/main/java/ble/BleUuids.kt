/*
 * Holds the fixed UUIDs of the peer GATT service and its two characteristics. The scanner's
 * filter, advert parsing and both link sides all use them. Changing any of them stops this app
 * from meeting devices that use the old values.
 */
package ble

import java.util.UUID

/**
 * The GATT service peers advertise and connect to: the central writes to one characteristic and
 * the server notifies on the other.
 */
object BleUuids {
    private val service = UUID.fromString("5b3e0001-8c2d-4f6a-9e17-3a4c6d2b8f90")
    private val write = UUID.fromString("5b3e0002-8c2d-4f6a-9e17-3a4c6d2b8f90")
    private val notify = UUID.fromString("5b3e0003-8c2d-4f6a-9e17-3a4c6d2b8f90")

    /** The Client Characteristic Configuration descriptor, 0x2902 on the Bluetooth base UUID. */
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    fun serviceUuid(): UUID = service

    fun writeCharacteristicUuid(): UUID = write

    fun notifyCharacteristicUuid(): UUID = notify

    fun cccdUuid(): UUID = cccd
}
