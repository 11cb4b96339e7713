/*
 * Defines three BLE scan power levels, each pairing an Android ScanSettings scan mode with a scan
 * window length and a pause length in milliseconds, plus a parser that maps text to a level.
 */
package ble

import android.bluetooth.le.ScanSettings

enum class ScanPowerMode(
  val level: Int,
  val scanMode: Int,
  val scanWindowMs: Long,
  val pauseMs: Long,
) {
  ACTIVE(level = 2, scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY, scanWindowMs = 0L, pauseMs = 0L),
  BALANCED(level = 1, scanMode = ScanSettings.SCAN_MODE_BALANCED, scanWindowMs = 4_000L, pauseMs = 26_000L),
  SAVER(level = 0, scanMode = ScanSettings.SCAN_MODE_LOW_POWER, scanWindowMs = 4_000L, pauseMs = 116_000L);

  companion object {
    // Unknown or missing values fall back to BALANCED.
    fun parse(raw: String?): ScanPowerMode = when (raw?.lowercase()) {
      "active" -> ACTIVE
      "saver" -> SAVER
      else -> BALANCED
    }
  }
}
