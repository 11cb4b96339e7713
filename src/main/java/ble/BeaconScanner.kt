/*
 * Runs a duty-cycled BLE scan for peer adverts on the main looper. start opens a scan, then
 * cycleRunnable alternates between closing it for pauseMs and reopening it for scanWindowMs until
 * stop. Each result goes through handleResult, which parses the advert into a BeaconConfig and
 * hands a Sighting to onSighting. Adapter, scanner and scan errors go to onFailure with an
 * ErrorCode rather than being thrown. startScan, stopScan, start and stop share one lock, so a
 * mode change and a cycle tick do not interleave.
 */
package ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import app.nearby.BeaconConfig

class BeaconScanner(
  private val adapter: BluetoothAdapter?,
  private val onSighting: (Sighting) -> Unit,
  private val onFailure: (ErrorCode, String) -> Unit,
) {
  private val handler = Handler(Looper.getMainLooper())
  private var powerMode: ScanPowerMode = ScanPowerMode.BALANCED
  private var running = false
  /**
   * True only between a startScan that did not throw and the next stopScan or onScanFailed; the
   * cycle tick reads it to choose between closing a window and opening one.
   */
  private var scanning = false
  private var leScanner: BluetoothLeScanner? = null
  private var scanCallback: ScanCallback? = null

  // While running, alternates between a scan window and a pause.
  private val cycleRunnable = object : Runnable {
    override fun run() {
      if (!running) return
      if (scanning) {
        stopScan()
        handler.postDelayed(this, powerMode.pauseMs)
      } else {
        startScan()
        handler.postDelayed(this, powerMode.scanWindowMs)
      }
    }
  }

  /**
   * Service data under the service UUID is preferred, with manufacturer data for company ID 0xFFFF
   * as the fallback. Results with neither, or that BeaconConfig cannot parse, are ignored.
   */
  private fun handleResult(result: ScanResult) {
    val scanRecord = result.scanRecord ?: return
    val uuid = BleUuids.serviceUuid()
    val data = scanRecord.getServiceData(ParcelUuid(uuid))
      ?: scanRecord.getManufacturerSpecificData(0xFFFF)
      ?: return
    val config = BeaconConfig.parse(data) ?: return
    // The timestamp is the wall-clock time when the callback runs.
    onSighting(Sighting(result.device, config, result.rssi, System.currentTimeMillis()))
  }

  @Synchronized
  private fun startScan() {
    // A missing adapter and a disabled adapter both report BLUETOOTH_OFF. scanning stays false, so
    // a running cycle tries again on its next tick.
    val adapter = adapter ?: run {
      onFailure(ErrorCode.BLUETOOTH_OFF, "adapter unavailable")
      return
    }
    if (!adapter.isEnabled) {
      onFailure(ErrorCode.BLUETOOTH_OFF, "adapter unavailable")
      return
    }
    val scanner = adapter.bluetoothLeScanner ?: run {
      onFailure(ErrorCode.SCAN_FAILED, "no scanner")
      return
    }
    leScanner = scanner
    val filters = listOf(
      ScanFilter.Builder().setServiceUuid(ParcelUuid(BleUuids.serviceUuid())).build(),
    )
    // CALLBACK_TYPE_ALL_MATCHES with report delay 0 delivers each matching advert as it arrives,
    // not batched, so every advert brings a fresh RSSI.
    val settings = ScanSettings.Builder()
      .setScanMode(powerMode.scanMode)
      .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
      .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
      .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
      .setReportDelay(0)
      .build()
    // A new callback is created on every start, and stopScan stops only the latest one.
    val callback = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) = handleResult(result)
      override fun onBatchScanResults(results: MutableList<ScanResult>) {
        results.forEach(::handleResult)
      }
      override fun onScanFailed(errorCode: Int) {
        // Clearing the flag makes the next cycle tick start a new scan window instead of stopping.
        scanning = false
        val reason = when (errorCode) {
          ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "ALREADY_STARTED"
          ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "REGISTRATION_FAILED"
          ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "INTERNAL_ERROR"
          ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "FEATURE_UNSUPPORTED"
          else -> "UNKNOWN_$errorCode"
        }
        onFailure(ErrorCode.SCAN_FAILED, reason)
      }
    }
    scanCallback = callback
    try {
      scanner.startScan(filters, settings, callback)
      // Set only when startScan did not throw, so a failed start is retried on the next cycle
      // tick.
      scanning = true
    } catch (e: Exception) {
      onFailure(ErrorCode.SCAN_FAILED, e.message ?: "exception")
    }
  }

  @Synchronized
  private fun stopScan() {
    val callback = scanCallback ?: return
    try {
      // If leScanner.stopScan throws, the exception is logged and scanning is still cleared, so
      // the cycle moves on to the pause.
      leScanner?.stopScan(callback)
    } catch (e: Exception) {
      Log.w("NearScanner", "stopScan: ${e.message}")
    }
    scanning = false
  }

  @Synchronized
  fun start(powerMode: ScanPowerMode) {
    this.powerMode = powerMode
    running = true
    // Drops any pending tick so a restart with a new mode does not run two cycles.
    handler.removeCallbacks(cycleRunnable)
    // A window still open is stopped first, since startScan replaces its callback.
    if (scanning) stopScan()
    startScan()
    // With scanWindowMs 0 no tick is posted, so the scan opened above stays open until stop or the
    // next start.
    if (this.powerMode.scanWindowMs > 0) {
      handler.postDelayed(cycleRunnable, this.powerMode.scanWindowMs)
    }
  }

  @Synchronized
  fun stop() {
    // Cleared first so a tick that is already dispatched returns without restarting the scan.
    running = false
    handler.removeCallbacks(cycleRunnable)
    stopScan()
  }
}
