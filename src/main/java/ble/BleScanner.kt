/*
 * Counts nearby BLE devices by opening a short scan window on a repeating main-looper schedule and
 * reporting one summary per window through onWindow. start picks a fresh hashing salt and arms the
 * schedule, windowTask opens a scan each poll interval, and each window gathers results into
 * per-address maps until a delayed task stops the scan and builds a Counts. ScanClassifier turns
 * each scan record into a DeviceKind and a grouping label, and maps signal strength to a range
 * label. stop cancels all pending work so no window reports afterwards.
 */
package ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

class BleScanner(
    private val adapter: BluetoothAdapter?,
    private val onWindow: (Counts) -> Unit,
    private val onStartFailed: (details: String) -> Unit,
) {

    /**
     * Window openings and their finishing tasks are all posted here, so stop() can cancel every
     * pending one with a single call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var scanning = false
    private var callback: ScanCallback? = null

    /**
     * Mixed into every hashed device id and refilled on each start(), so ids match across windows
     * of one run but not across runs.
     */
    private val salt = ByteArray(16)

    fun start() {
        // A second start while running is ignored, keeping the current salt and schedule.
        if (scanning) return
        scanning = true
        SecureRandom().nextBytes(salt)
        // The first window opens 15 s after start, then windowTask repeats every 30 s.
        handler.postDelayed(windowTask, FIRST_WINDOW_DELAY_MS)
    }

    fun stop() {
        scanning = false
        // Drops the next window and an open window's finishing task, so no counts follow stop().
        handler.removeCallbacksAndMessages(null)
        stopCurrentScan()
    }

    private val windowTask = object : Runnable {
        override fun run() {
            if (!scanning) return
            runScanWindow()
            // Reposts even when runScanWindow returned early because Bluetooth was off, so windows
            // resume once the adapter is enabled again.
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    /**
     * Volatile so readers on other threads see the latest window start time.
     */
    @Volatile
    var lastScanStartEpochMs: Long = 0L
        private set

    private fun runScanWindow() {
        val ad = adapter?.takeIf { it.isEnabled } ?: return
        val scanner = ad.bluetoothLeScanner ?: return

        // Per-window state keyed by device address, shared by the scan callback and the finishing
        // task of this window.
        val inWindow = HashMap<String, DeviceKind>()
        val rssiMap = HashMap<String, Int>()
        val roomIdMap = HashMap<String, String>()

        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val kind = ScanClassifier.classify(result.scanRecord)
                val addr = result.device.address
                val prior = inWindow[addr]
                // A known kind sticks once seen, but an UNKNOWN can be replaced by a later record
                // from the same address; the grouping label follows the same rule.
                if (prior == null || prior == DeviceKind.UNKNOWN) {
                    inWindow[addr] = kind
                    roomIdMap[addr] = ScanClassifier.describe(result.scanRecord)
                }
                val p = rssiMap[addr]
                // Keeps the strongest reading, e.g. -85 then -70 stores -70.
                rssiMap[addr] = if (p == null) result.rssi else maxOf(p, result.rssi)
            }

            override fun onScanFailed(errorCode: Int) {
                onStartFailed("AMBIENT_$errorCode")
            }
        }
        callback = cb

        // With null filters and all-matches reporting, every advertisement heard in the short
        // window is delivered.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0)
            .build()

        try {
            // Recorded before startScan, so it is updated even when the start throws.
            lastScanStartEpochMs = System.currentTimeMillis()
            scanner.startScan(null, settings, cb)
        } catch (e: Exception) {
            onStartFailed(e.message ?: "exception")
            return
        }

        // Finish the window after SCAN_WINDOW_MS
        handler.postDelayed(
            {
                stopCurrentScan()
                val kinds = inWindow.values
                // Room counts only phone-like or unknown devices at NEARBY or closer, grouped by
                // describe label; e.g. devices at -60 and -75 labelled svc_feaa plus one at -90
                // yield {svc_feaa=2}.
                val room = inWindow
                    .filter { (_, kind) -> kind == DeviceKind.PHONE_LIKE || kind == DeviceKind.UNKNOWN }
                    .filter { (addr, _) ->
                        val rssi = rssiMap[addr] ?: -100
                        ScanClassifier.rangeLabel(rssi) != "IN_RANGE"
                    }
                    .entries
                    .groupingBy { (addr, _) -> roomIdMap[addr] ?: "bare" }
                    .eachCount()
                // Dots are the MAX_DOTS strongest phone-like or unknown devices as hashed id and
                // range label; a missing reading defaults to -100, which is IN_RANGE and sorts
                // last.
                val dots = inWindow
                    .filter { (_, kind) ->
                        kind == DeviceKind.PHONE_LIKE || kind == DeviceKind.UNKNOWN
                    }
                    .map { (addr, _) ->
                        val rssi = rssiMap[addr] ?: -100
                        Pair(addr, rssi)
                    }
                    .sortedByDescending { it.second }
                    .take(MAX_DOTS)
                    .map { (addr, rssi) -> anonymizeDeviceId(addr) to ScanClassifier.rangeLabel(rssi) }

                // AHOY and ACCESSORY devices appear in the totals but never in dots or roomKinds.
                onWindow(
                    Counts(
                        phoneLike = kinds.count { it == DeviceKind.PHONE_LIKE },
                        unknown = kinds.count { it == DeviceKind.UNKNOWN },
                        accessories = kinds.count { it == DeviceKind.ACCESSORY },
                        dots = dots,
                        ahoy = kinds.count { it == DeviceKind.AHOY },
                        roomKinds = room,
                    ),
                )
                inWindow.clear()
                rssiMap.clear()
                roomIdMap.clear()
            },
            SCAN_WINDOW_MS,
        )
    }

    private fun stopCurrentScan() {
        // Returns without touching the platform when no scan is open, and swallows stopScan errors
        // so the reference is still cleared.
        val cb = callback ?: return
        try {
            adapter?.bluetoothLeScanner?.stopScan(cb)
        } catch (_: Exception) {
        }
        callback = null
    }

    private fun anonymizeDeviceId(address: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt)
        md.update(address.toByteArray(Charsets.UTF_8))
        // Keeps the first 6 digest bytes as 12 lowercase hex characters, stable for one address
        // under one salt.
        return md.digest().copyOf(6).joinToString("") { "%02x".format(it) }
    }

    enum class DeviceKind {
        AHOY,
        PHONE_LIKE,
        ACCESSORY,
        UNKNOWN,
    }

    data class Counts(
        val phoneLike: Int,
        val unknown: Int,
        val accessories: Int,
        val dots: List<Pair<String, String>>,
        val ahoy: Int,
        val roomKinds: Map<String, Int>,
    ) {
        /**
         * Unknown devices are counted together with phone-like ones here.
         */
        val phoneLikeTotal: Int
            get() = phoneLike + unknown

        /** Every device seen in the window, whatever its kind. */
        val deviceCount: Int
            get() = phoneLike + unknown + accessories + ahoy
    }

    /**
     * Works only on advertisement contents; classify and describe just unpack a ScanRecord into
     * the list and map forms.
     */
    object ScanClassifier {
        fun classifyDevice(
            serviceUuids: List<UUID>,
            manufacturer: Map<Int, ByteArray>,
        ): DeviceKind {
            for (u in serviceUuids) {
                // The app's own service UUID wins over every other signal, even an accessory
                // service id in the same record.
                if (u == BleUuids.serviceUuid()) return DeviceKind.AHOY
            }
            for (u in serviceUuids) {
                val short = shortServiceId(u)
                if (short != null && short in accessoryServiceIds) return DeviceKind.ACCESSORY
            }
            // Only manufacturer id 0x4c is examined; its first byte selects the kind, and a
            // missing entry or empty array gives UNKNOWN.
            val appleData = manufacturer[0x4c] ?: return DeviceKind.UNKNOWN
            val type = appleData.firstOrNull()?.toInt()?.and(0xff) ?: return DeviceKind.UNKNOWN
            if (type in phoneLikeCodes) return DeviceKind.PHONE_LIKE
            if (type in accessoryCodes) return DeviceKind.ACCESSORY
            return DeviceKind.UNKNOWN
        }

        fun describeDevice(
            serviceUuids: List<UUID>,
            manufacturer: Map<Int, ByteArray>,
        ): String {
            // Label priority is manufacturer id, then 16-bit service id, then any service UUID;
            // e.g. key 0x1a gives mfr_001a and service 0xfeaa gives svc_feaa.
            val mfr = manufacturer.keys.firstOrNull()
            if (mfr != null) return "mfr_%04x".format(mfr)
            val svc = serviceUuids.firstNotNullOfOrNull { shortServiceId(it) }
            if (svc != null) return "svc_%04x".format(svc)
            return if (serviceUuids.isNotEmpty()) "svc128" else "bare"
        }

        /**
         * Service UUIDs and service-data keys are merged, so a device that only sends service data
         * is still matched.
         */
        fun classify(record: android.bluetooth.le.ScanRecord?): DeviceKind =
            if (record == null) DeviceKind.UNKNOWN
            else classifyDevice(
                (record.serviceUuids?.map { it.uuid } ?: emptyList()) +
                    (record.serviceData?.keys?.map { it.uuid } ?: emptyList()),
                buildMap {
                    record.manufacturerSpecificData?.let { sparse ->
                        for (i in 0 until sparse.size()) {
                            put(sparse.keyAt(i), sparse.valueAt(i))
                        }
                    }
                },
            )

        fun describe(record: android.bluetooth.le.ScanRecord?): String =
            if (record == null) "bare"
            else describeDevice(
                (record.serviceUuids?.map { it.uuid } ?: emptyList()) +
                    (record.serviceData?.keys?.map { it.uuid } ?: emptyList()),
                buildMap {
                    record.manufacturerSpecificData?.let { sparse ->
                        for (i in 0 until sparse.size()) {
                            put(sparse.keyAt(i), sparse.valueAt(i))
                        }
                    }
                },
            )

        /**
         * Thresholds in dBm: -65 and stronger is VERY_CLOSE, -66 down to -80 is NEARBY, e.g. -70,
         * and anything weaker is IN_RANGE.
         */
        fun rangeLabel(rssi: Int): String = when {
            rssi >= -65 -> "VERY_CLOSE"
            rssi >= -80 -> "NEARBY"
            else -> "IN_RANGE"
        }

        private fun shortServiceId(uuid: UUID): Int? {
            val s = uuid.toString()
            // Only UUIDs built on the Bluetooth base UUID have a 16-bit form; e.g.
            // 0000feaa-0000-1000-8000-00805f9b34fb gives characters 4 to 7, feaa, parsed as
            // 0xfeaa.
            if (!s.endsWith("-0000-1000-8000-00805f9b34fb")) return null
            return s.substring(4, 8).toIntOrNull(16)
        }

        private val phoneLikeCodes = setOf(0x10, 0x0c)
        private val accessoryCodes = setOf(0x07, 0x12, 0x02, 0x09)

        private val accessoryServiceIds = setOf(
            0xfe2c,
            0xfeaa,
            0xfd5a,
            0xfeed,
            0xfeec,
        )
    }

    companion object {
        /**
         * A 2 s window in each 30 s period, so once started the radio scans about one fifteenth of
         * the time.
         */
        private const val SCAN_WINDOW_MS = 2_000L
        private const val FIRST_WINDOW_DELAY_MS = 15_000L
        private const val POLL_INTERVAL_MS = 30_000L
        private const val MAX_DOTS = 12
    }
}
