/*
 * Starts and stops one BLE advertisement at a time for a BeaconConfig payload, reporting start
 * problems through onFailure instead of throwing. startAdvertising first tears down any earlier
 * advertisement, then checks the adapter, builds settings, a primary packet and a scan response,
 * and registers a callback that stopAdvertising later uses to end it. Both methods synchronize on
 * the instance, so a start and a stop cannot interleave.
 */
package ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.ParcelUuid
import android.util.Log
import app.nearby.BeaconConfig

/**
 * Advertises the [BleUuids.serviceUuid()] service UUID, with the [BeaconConfig] bytes
 * as service data in the scan response. Transport only; payload bytes are built upstream.
 */
class BleAdvertiser(
    private val adapter: BluetoothAdapter?,
    private val onFailure: (ErrorCode, String) -> Unit,
) {

    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * Non-null from a start attempt until the next stop; stopAdvertising treats null as nothing to
     * stop and returns early.
     */
    private var callback: AdvertiseCallback? = null
    private var active = false

    /**
     * False when the adapter is null as well as when it reports no multiple-advertisement support.
     */
    val isSupported: Boolean
        get() = adapter?.isMultipleAdvertisementSupported == true

    @Synchronized
    fun startAdvertising(payload: BeaconConfig, mode: ScanPowerMode) {
        // Clears any earlier advertisement first, so a repeat call replaces it rather than adding
        // a second one.
        stopAdvertising()
        val ad = adapter ?: run {
            onFailure(ErrorCode.BLUETOOTH_OFF, "adapter unavailable")
            return
        }
        if (!ad.isEnabled) {
            onFailure(ErrorCode.BLUETOOTH_OFF, "adapter unavailable")
            return
        }
        val adv = ad.bluetoothLeAdvertiser
        if (adv == null) {
            onFailure(ErrorCode.ADVERTISE_UNSUPPORTED, "device cannot advertise")
            return
        }
        advertiser = adv

        // Timeout 0 keeps advertising until stopped; connectable and high transmit power are
        // fixed, and only the mode comes from the caller.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(mode.level)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .setTimeout(0)
            .build()

        // The primary packet carries only the service UUID, leaving the payload bytes to the scan
        // response.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(ParcelUuid(BleUuids.serviceUuid()))
            .build()

        val scanResponse = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceData(ParcelUuid(BleUuids.serviceUuid()), payload.toBytes())
            .build()

        val cb = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                active = true
            }

            // Runs asynchronously after startAdvertising returns; an unlisted code such as 42 is
            // reported as UNKNOWN_42.
            override fun onStartFailure(errorCode: Int) {
                active = false
                val detail = when (errorCode) {
                    ADVERTISE_FAILED_ALREADY_STARTED -> "ALREADY_STARTED"
                    ADVERTISE_FAILED_DATA_TOO_LARGE -> "DATA_TOO_LARGE"
                    ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "FEATURE_UNSUPPORTED"
                    ADVERTISE_FAILED_INTERNAL_ERROR -> "INTERNAL_ERROR"
                    ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "TOO_MANY_ADVERTISERS"
                    else -> "UNKNOWN_$errorCode"
                }
                onFailure(ErrorCode.ADVERTISE_FAILED, detail)
            }
        }
        // Stored before the start call so a stop can cancel it while the asynchronous result is
        // still pending.
        callback = cb

        // A synchronous throw is reported with the same ADVERTISE_FAILED code as an asynchronous
        // failure.
        try {
            adv.startAdvertising(settings, data, scanResponse, cb)
        } catch (e: Exception) {
            onFailure(ErrorCode.ADVERTISE_FAILED, e.message ?: "exception")
        }
    }

    @Synchronized
    fun stopAdvertising() {
        val cb = callback ?: return
        // Errors while stopping are only logged, so the state below is still reset.
        try {
            advertiser?.stopAdvertising(cb)
        } catch (e: Exception) {
            Log.w(TAG, "stopAdvertising: ${e.message}")
        }
        callback = null
        active = false
    }

    private companion object {
        private const val TAG = "NearAdvertiser"
    }
}
