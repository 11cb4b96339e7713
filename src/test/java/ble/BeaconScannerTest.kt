/*
 * Restarting BeaconScanner in another power mode must replace the earlier scan, so that stop
 * leaves no scan still reporting sightings. Phone B advertises so that phone A has something to
 * hear.
 */
package ble

import android.bluetooth.BluetoothManager
import android.content.Context
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconScannerTest {
  @Test
  fun aRestartWithAnotherModeLeavesNoScanBehindOnStop() {
    val host = Host()
    val a = host.phone("A")
    host.phone("B").call("start", "active", mapOf("txPower" to 18.0), mapOf("displayName" to "Bo"))
    val adapter = (a.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val sightings = mutableListOf<Sighting>()
    val scanner = BeaconScanner(adapter, { sightings += it }, { _, _ -> })
    scanner.start(ScanPowerMode.BALANCED)
    // The second start changes mode with no stop in between.
    scanner.start(ScanPowerMode.ACTIVE)
    host.advance(2_000)
    val heard = sightings.size
    scanner.stop()
    host.advance(10_000)
    // No sighting may arrive in the 10 000 ms of simulated time after stop.
    assertEquals(heard, sightings.size)
  }
}
