/*
 * Runs a Bluetooth LE proximity engine. It advertises a beacon, turns scanned beacons into
 * per-address Peer records with a proximity zone, and opens sessions to them, either by dialing
 * out through ClientLink or by accepting links on the GATT server. Both kinds of session are
 * registered in sessionsByAddress. Waves, messages and photo requests wait in per-nearId queues
 * until a ready session exists. They are flushed on handshake, and waves and messages are removed
 * once the peer confirms delivery. Main-looper timers drive EID rotation, a 5 s sweep and the
 * megaphone window, and reconcileSessions lets PeerScheduler decide which links to time out,
 * release or dial. start must run before the setters take effect on the radio, and stop cancels
 * every posted callback; each callback also re-checks running.
 */
package app.near

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.nearcore.NearCoreBridge
import ble.BleAdvertiser
import ble.BleScanner
import ble.BeaconScanner
import ble.ClientLink
import ble.ErrorCode
import ble.GattServerManager
import ble.ScanPowerMode
import ble.Sighting
import app.nearby.BeaconConfig
import app.nearby.DiscoveryModes
import app.nearby.EphemeralId
import app.nearby.Hex
import expo.modules.nearcore.nearby.IdentityLoader
import app.nearby.KeyDerivation
import app.nearby.ProximityTracker
import peer.ChunkSink
import peer.PeerEvents
import peer.PeerProfile
import peer.PeerSession
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The running BLE engine. Owns the advertiser, the scanners, the GATT server, the dialer, and the
 * peer/session registries, and reports events through [emit].
 */
class NearEngine(
    private val context: Context,
    private val emit: (type: String, data: Map<String, Any?>) -> Unit,
) : PeerEvents {

    /**
     * Every timer and reconcile pass is posted here, so that work runs on the main looper even
     * when it is triggered from Bluetooth callbacks. stop removes all pending posts at once.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Null on hardware without Bluetooth; the advertiser and scanners receive it as nullable, and
     * reopenAfterBluetoothOn checks it before restarting.
     */
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
    /**
     * Supplies the local nearId used in state events and in duplicate-session arbitration, and is
     * handed to every PeerSession.
     */
    private val identity = IdentityLoader.loadOrCreate(context)

    /**
     * Advertiser, beacon scanner and GATT server failures all go through onFailure, which logs
     * them, records a metric and emits an onFailure event.
     */
    private val advertiser = BleAdvertiser(bluetoothAdapter, ::onFailure)
    private val beaconScanner = BeaconScanner(bluetoothAdapter, ::onSighting, ::onFailure)
    // Passive scan that only counts devices nearby (no connection) — feeds the ambient dots.
    private val ambientScanner = BleScanner(bluetoothAdapter, ::onAmbientCounts, ::onAmbientScanFailed)

    // Contact names keyed by nearId, set through setContacts.
    private val namesByNearId = ConcurrentHashMap<String, String>()
    /**
     * Filled by setSocialState. These names win over namesByNearId in displayNameFor and
     * showShout.
     */
    private val nameOverrides = ConcurrentHashMap<String, String>()
    // Contacts that still have messages waiting to go out.
    private val queuedPeerIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * Replaced as a whole by setBlockedIds. It is checked at handshake, at identity confirmation,
     * on every incoming event, on enqueue, and when choosing the profile or photo to share.
     */
    private val blockedIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * Only suppresses background message notifications in onMessage; the onMessage event is still
     * emitted.
     */
    private val mutedIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Records waves sent and received and answers the reveal and visibility questions that decide
     * which profile and photo a peer gets.
     */
    private val waveStore = WaveTracker()
    /**
     * Per sender key, decides whether a megaphone is shown, treated as a repeat, or refused for
     * some other named reason.
     */
    private val megaphoneLimiter = ShowLimiter()
    // Per-sender caps on incoming waves and messages.
    private val rateLimiter = NearbyRateLimiter()
    // Low byte of a counter that changes with every megaphone announce.
    @Volatile
    private var megaphoneSeqByte = KeyDerivation.randomBytes(1)[0].toInt() and 0xFF
    /**
     * start sets this last and stop clears it first. Every posted callback and every reconcile
     * checks it, so work scheduled before stop does nothing.
     */
    @Volatile
    private var running = false

    /**
     * One Peer per Bluetooth address seen. sweep removes an entry once its tracker times out and
     * no session exists for it, and stop clears the map.
     */
    private val peersByAddress = ConcurrentHashMap<String, Peer>()
    /**
     * Holds inbound and outbound sessions alike, keyed by link address. dropSession removes
     * entries unconditionally; onSessionEnded removes one only if it is still the same session
     * object.
     */
    private val sessionsByAddress = ConcurrentHashMap<String, PeerSession>()
    /**
     * Written only after a handshake survives arbitration, so it points at the surviving session's
     * address. findPeer, displayNameFor and setBlockedIds read it.
     */
    private val addressByNearId = ConcurrentHashMap<String, String>()
    /**
     * Each list is guarded by synchronizing on the list itself. A list holds at most 20 actions
     * and drops any older than six hours in the sweep.
     */
    private val queuesByNearId = ConcurrentHashMap<String, MutableList<Action>>()
    /**
     * Addresses with an outbound dial pending. acceptInbound counts them toward the link limit,
     * and the set is cleared on connect, on failure and in dropSession.
     */
    private val inFlight: MutableSet<String> = Collections.newSetFromMap(
        ConcurrentHashMap<String, Boolean>(),
    )

    /**
     * These three are set by start (powerMode also by setPowerMode) and feed beaconConfig, the
     * scanners and profileFor.
     */
    private var powerMode: ScanPowerMode = ScanPowerMode.BALANCED
    private var txPowerDbm: Int = 18
    private var localProfile: PeerProfile =
        PeerProfile("Ahoy device", "", listOf("friends"), emptyList())

    // Ghost mode: nothing is advertised, inbound links are refused and only peers we
    // still have business with are dialed.
    @Volatile
    private var ghostMode = false

    // Incognito: the full profile and photo are only shared where the wave state allows it.
    @Volatile
    private var incognito = false

    /**
     * Included in the shared profile only while boostedUntil lies in the future; see profileFor.
     */
    @Volatile
    private var boostedUntil = 0L
    @Volatile
    private var boostedAt = 0L
    /**
     * Null means there is no photo to share; setPhoto maps a blank string to null.
     */
    @Volatile
    private var displayPhoto: String? = null

    /**
     * One outbound link per address. A newer dial overwrites the entry, and each link's callbacks
     * use the two-argument remove so they cannot evict a newer link.
     */
    private val clients = ConcurrentHashMap<String, ClientLink>()
    /**
     * Non-null only while the server is open. scheduleDial refuses to dial without it, and
     * turnOffCleanup uses it as the marker that cleanup is still needed.
     */
    private var gattServer: GattServerManager? = null

    // "nearId:photoHash" entries already pushed, so the same photo is not sent twice.
    private val photoPushed: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    // Kept registered while the engine is running so Bluetooth off/on cycles are observed.
    private var stateReceiverRegistered = false

    // While the app is in the foreground no notifications are posted.
    @Volatile
    private var appActive = true

    // The ambient scan runs only while enabled, running and in the foreground.
    @Volatile
    private var ambientEnabled = false

    // Megaphone announce state carried in the advert.
    @Volatile
    private var megaphoneLine: Int = 0
    /**
     * End of the current announce, 5 minutes after it starts. startMegaphone recovers the start
     * time by subtracting 300000 from it.
     */
    @Volatile
    private var megaphoneUntil: Long = 0L

    /**
     * Lets sweep notify only on a change from zero visible peers to some. For example, going 0 → 3
     * posts one notification, and 3 → 5 posts none.
     */
    @Volatile
    private var lastVisibleCount = 0

    /**
     * Maps eidHex to the time the peer was lost. sweep prunes entries older than 60 s, and
     * onSighting consumes an entry when a new Peer appears with the same EID.
     */
    private val lostAt = ConcurrentHashMap<String, Long>()

    /**
     * Registered only between start and stop through setStateReceiver.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                // On STATE_ON the reopen runs 750 ms later, and reopenAfterBluetoothOn re-checks
                // both running and adapter.isEnabled at that point.
                BluetoothAdapter.STATE_ON -> mainHandler.postDelayed({ reopenAfterBluetoothOn() }, 750L)
                // Both states post cleanup. The second post finds gattServer already null and
                // returns, so the teardown happens once.
                BluetoothAdapter.STATE_TURNING_OFF,
                BluetoothAdapter.STATE_OFF -> mainHandler.post { turnOffCleanup() }
            }
        }
    }

    /**
     * Mutable per-address state. PeerScheduler sees it through toPeerStatus. pendingShout is read
     * and written only inside synchronized(peer).
     */
    private class Peer(
        val address: String,
        val device: BluetoothDevice,
        var eidHex: String,
        var modes: Int,
        var txPowerDbm: Int,
        val tracker: ProximityTracker,
        val firstSeen: Long,
    ) {
        /**
         * Null until a handshake or confirmIdentity sets it through setNearIdFor.
         */
        var nearId: String? = null
        var displayName: String? = null
        // Nothing left to dial for: connected, refused or abandoned.
        var parked = false
        /**
         * Set true by reconcileSessions just before dial, and cleared on connect failure, in
         * dropSession, when parked, or when a dial is skipped.
         */
        var dialing = false
        /**
         * Incremented before each dial and reset to 0 on a successful handshake. Its current value
         * is handed to PeerScheduler.nextRetry after a failure or timeout.
         */
        var failures = 0
        /**
         * 0 means no wait is pending. Otherwise it is a wall-clock time taken from nextRetry or
         * from the 3 s deferral in scheduleDial.
         */
        var retryAt = 0L
        /**
         * Records whether onPeerDiscovered was emitted. onPeerLost and onPeerIdentified are sent
         * only for discovered peers, and unblocking resets it so the next sighting announces the
         * peer again.
         */
        var discovered = false
        // Dropped from the roster, e.g. because the peer turned out to be blocked.
        var blocked = false
        // Megaphone received before the peer's nearId was known; shown once they are named.
        var pendingShout: PendingShout? = null
        /**
         * Used only by the 30 s redial throttle in maybeRedialQueued.
         */
        var lastDialAt = 0L
        /**
         * Time of the last discovered or updated event emitted, not of the last sighting. The 10 s
         * refresh is measured from it.
         */
        var lastSeenAt = 0L
    }

    /**
     * Queued outgoing work. at is the creation time that expireQueued measures against. Because
     * these are data classes, removeQueued's list.remove drops the first value-equal element.
     */
    private sealed class Action {
        abstract val at: Long

        data class Message(val text: String, override val at: Long = System.currentTimeMillis()) : Action()

        data class PhotoRequest(override val at: Long = System.currentTimeMillis()) : Action()

        data class Wave(val superWave: Boolean, override val at: Long = System.currentTimeMillis()) : Action()
    }

    /**
     * message is the megaphone line as received; at is compared against a 5 minute window in
     * setNearIdFor.
     */
    private data class PendingShout(val message: Int, val at: Long)

    /**
     * Callers set dialing and increment failures beforehand. The address goes into inFlight before
     * connect, so acceptInbound counts the pending dial toward the link limit. On connect, an
     * initiator session is built with confirmIdentity as its identity gate.
     */
    private fun dial(peer: Peer) {
        val attemptedAt = System.currentTimeMillis()
        Metrics.increment("connect_attempts")
        inFlight.add(peer.address)
        // Callbacks unregister only this exact client, never a newer attempt for the same address.
        lateinit var client: ClientLink
        /**
         * The callbacks capture this variable; it is assigned before connect() runs, so it is set
         * by the time any callback fires.
         */
        client = ClientLink(
            context,
            peer.device,
            { link ->
                clients.remove(peer.address, client)
                // If stop ran while the connect was pending, the link is closed and never
                // registered; stop has already cleared inFlight.
                if (!running) {
                    runCatching { link.close() }
                } else {
                    inFlight.remove(peer.address)
                    Metrics.recordTiming("connect_ms", System.currentTimeMillis() - attemptedAt)
                    // The true argument marks this side as initiator, which onHandshake uses to
                    // decide which of two duplicate sessions survives.
                    val session = PeerSession(
                        link,
                        true,
                        identity,
                        ::profileFor,
                        ::photoFor,
                        ::shouldPushPhoto,
                        this,
                    ) { them -> confirmIdentity(peer, them) }
                    sessionsByAddress[link.address] = session
                    // The handshake may still be abandoned when confirmIdentity returns false for
                    // a blocked peer, an already-connected peer, or an unreachable peer in ghost
                    // mode.
                    session.startHandshake()
                }
            },
            { bytes -> sessionsByAddress[peer.address]?.receiveChunk(bytes) },
            { address ->
                clients.remove(peer.address, client)
                dropSession(address)
            },
            { kind, detail ->
                clients.remove(peer.address, client)
                onFailure(kind, detail)
                inFlight.remove(peer.address)
                peer.dialing = false
                // On failure, dialing is cleared and the retry time comes from
                // PeerScheduler.nextRetry. Then a reconcile is posted so the next plan sees it.
                val retry = PeerScheduler.instance.nextRetry(peer.failures, System.currentTimeMillis(), budgetLimits)
                // nextRetry is given the count already incremented in reconcileSessions and
                // returns both the new attempt count and the next allowed attempt time.
                peer.failures = retry.attempts
                peer.retryAt = retry.nextAttemptAt
                reconcileNow()
            },
        )
        clients[peer.address] = client
        client.connect()
    }

    // ===== Inbound =====

    private fun acceptInbound(link: ChunkSink) {
        // If a session already exists for this address, it is kept and the new link is left alone.
        if (sessionsByAddress.containsKey(link.address)) return
        if (ghostMode) {
            // Ghost mode refuses inbound connections.
            Metrics.increment("inbound_refused_ghost")
            runCatching { link.close() }
            return
        }
        // Example: 4 registered sessions plus 2 pending dials gives 6, which is checked against
        // budgetLimits before the link is accepted.
        val totalOpen = sessionsByAddress.size + inFlight.size
        if (!PeerScheduler.instance.withinLinkLimit(totalOpen, budgetLimits)) {
            Metrics.increment("inbound_refused")
            runCatching { link.close() }
            return
        }
        Metrics.increment("inbound_links")
        // An inbound session gets no identity callback, so blocked and duplicate checks for it
        // happen later in onHandshake.
        val session = PeerSession(
            link,
            false,
            identity,
            ::profileFor,
            ::photoFor,
            ::shouldPushPhoto,
            this,
        )
        sessionsByAddress[link.address] = session
    }

    // ===== Sighting pipeline =====

    private fun onSighting(s: Sighting) {
        // Each sighting updates or creates the Peer, may emit a discovered or updated event,
        // handles any megaphone in the advert, and then either schedules a dial or checks for a
        // queued-message redial.
        val address = s.device.address
        val beacon = s.beacon
        val peer = peersByAddress[address] ?: run {
            Metrics.increment("peers_discovered")
            // Seen again within 60 s of being lost.
            if (lostAt.remove(beacon.eidHex) != null) {
                Metrics.increment("peer_back_within_60s")
            }
            val created = Peer(
                s.device.address,
                s.device,
                beacon.eidHex,
                beacon.modes,
                beacon.txPower,
                ProximityTracker(beacon.measuredPower),
                s.timestamp,
            )
            // If another thread inserted a Peer first, putIfAbsent returns that one, so each
            // address maps to a single Peer.
            peersByAddress.putIfAbsent(address, created) ?: created
        }
        // The zone is captured before the new sample so a zone change caused by this sample can be
        // detected below.
        val previousBucket = peer.tracker.zone
        peer.tracker.addSample(s.rssi, s.timestamp)
        // EID, modes and tx power are overwritten on every sighting because the advertised values
        // can change.
        peer.eidHex = beacon.eidHex
        peer.modes = beacon.modes
        peer.txPowerDbm = beacon.txPower

        // A blocked peer still feeds its tracker, so sweep can time it out. It emits no events,
        // handles no megaphone and is never dialed.
        if (peer.blocked) return
        if (!peer.discovered) {
            peer.discovered = true
            peer.lastSeenAt = s.timestamp
            emit("onPeerDiscovered", peerSnapshot(peer, rssi = s.rssi))
        } else if (peer.tracker.zone != previousBucket ||
            s.timestamp - peer.lastSeenAt >= 10_000L
        ) {
            // Zone changes go out at once; unchanged presence is refreshed every 10 s.
            if (peer.tracker.zone == previousBucket) {
                Metrics.increment("presence_refreshes")
            }
            peer.lastSeenAt = s.timestamp
            emit("onPeerUpdated", peerSnapshot(peer, rssi = s.rssi))
        }

        // A megaphone rides the advert, so it is handled for any sighting, even before a connection.
        if (beacon.megaphoneLine != 0) {
            handleMegaphone(peer, beacon)
        }

        // New or unparked peers go to scheduleDial. Parked or dialing peers are only checked for a
        // redial on behalf of queued messages.
        if (!peer.parked && !peer.dialing) {
            scheduleDial(peer, forceNow = false)
            return
        }
        maybeRedialQueued(peer)
    }

    /**
     * On failure gattServer is left untouched, and both callers stop their start-up at that point.
     */
    private fun openServer(): Boolean {
        val manager = GattServerManager(
            context,
            bluetoothManager,
            { acceptInbound(it) },
            { address, data -> onInboundChunk(address, data) },
            { address -> onInboundAddressRemoved(address) },
            ::onFailure,
        )
        if (!manager.openServer()) return false
        gattServer = manager
        return true
    }

    /**
     * The same shape serves onPeerDiscovered, onPeerUpdated and snapshotPeers. connected is true
     * only when a registered session for the address reports isPeerReady.
     */
    private fun peerSnapshot(peer: Peer, rssi: Int): Map<String, Any?> {
        val sess = sessionsByAddress[peer.address]
        return mapOf(
            "address" to peer.address,
            "eid" to peer.eidHex,
            "nearId" to peer.nearId,
            "displayName" to peer.displayName,
            "modes" to DiscoveryModes.fromBitmask(peer.modes),
            "bucket" to peer.tracker.zone.name,
            "bucketLabel" to peer.tracker.zone.label,
            "rssi" to rssi,
            "firstSeen" to peer.firstSeen,
            "connected" to (sess?.isPeerReady == true),
        )
    }

    // ===== Commands =====

    /**
     * Enqueue a wave for a peer. With a connected session the action is delivered immediately;
     * otherwise it waits in [queuesByNearId] and a dial is kicked for that peer. Queued actions
     * are delivered in order on handshake.
     */
    fun sendWaveTo(nearId: String, superWave: Boolean): Boolean {
        // In ghost mode the wave is rejected before anything is recorded.
        if (ghostMode) return false
        // The wave is recorded even when enqueueAction then refuses it for a blocked nearId.
        waveStore.recordWaveSent(nearId, superWave)
        return enqueueAction(nearId, Action.Wave(superWave))
    }

    fun isScanning(): Boolean = advertiser.isSupported

    /**
     * The flag also gates every notification posted by the event handlers.
     */
    fun setAppActive(active: Boolean) {
        appActive = active
        refreshAmbientScan()
    }

    fun setAmbientEnabled(enabled: Boolean) {
        ambientEnabled = enabled
        refreshAmbientScan()
    }

    /**
     * All three conditions are required, and every setter that changes one of them calls this, so
     * the scan follows the latest combination.
     */
    private fun refreshAmbientScan() {
        if (running && appActive && ambientEnabled) {
            ambientScanner.start()
            return
        }
        ambientScanner.stop()
    }

    /**
     * Register/unregister the Bluetooth adapter state receiver. Kept registered
     * while the engine is active so an Off → On cycle is observed; toggled off on
     * [stop]. Both directions are idempotent.
     */
    private fun setStateReceiver(register: Boolean) {
        // The guard makes repeated calls no-ops. The flag changes only after the register or
        // unregister call succeeds, so a failed attempt is tried again next time.
        if (register == stateReceiverRegistered) return
        try {
            if (register) {
                ContextCompat.registerReceiver(
                    context,
                    stateReceiver,
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
            } else {
                context.unregisterReceiver(stateReceiver)
            }
            stateReceiverRegistered = register
        } catch (t: Throwable) {
            Log.w(TAG, "bluetooth state receiver: ${t.message}")
        }
    }

    /**
     * Bluetooth came back after [turnOffCleanup]. Reopen the GATT server if needed and restart
     * advertising and scanning.
     */
    private fun reopenAfterBluetoothOn() {
        // Bails out if the engine stopped or Bluetooth turned off again during the 750 ms delay.
        if (!running) return
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) return
        // Reuses a surviving server; otherwise reopens one and gives up if that fails.
        if (gattServer == null && !openServer()) return
        // Advertising and scanning are stopped before they are started so they pick up the current
        // config and power mode.
        advertiser.stopAdvertising()
        if (!ghostMode) advertiser.startAdvertising(beaconConfig(), powerMode)
        beaconScanner.stop()
        beaconScanner.start(powerMode)
        Metrics.increment("bluetooth_reopened")
        emit("onStateChanged", mapOf("running" to true, "mode" to powerMode.name, "nearId" to localNearId()))
    }

    /** Bluetooth went off: close sessions and the GATT server; discovered peers are kept. */
    private fun turnOffCleanup() {
        if (!running) return
        // A null server means cleanup already ran, so repeated TURNING_OFF and OFF broadcasts do
        // nothing.
        val wasServing = gattServer != null
        if (!wasServing) return
        Metrics.increment("bluetooth_turned_off")
        beaconScanner.stop()
        advertiser.stopAdvertising()
        // The keys are copied because dropSession removes from the map during the loop.
        for (addr in sessionsByAddress.keys.toList()) dropSession(addr)
        runCatching { gattServer?.closeServer() }
        gattServer = null
        // Queues and peers are kept, so queued actions can still go out after Bluetooth returns
        // and reconnects.
        inFlight.clear()
        onFailure(ErrorCode.BLUETOOTH_OFF, "bluetooth turned off")
    }

    /** Ambient scan result: passive counts only, never dials. */
    private fun onAmbientCounts(counts: BleScanner.Counts) {
        Metrics.increment("ambient_windows")
        Metrics.setCounter("ambient_devices_last", counts.deviceCount)
        Metrics.setCounter("ambient_phone_like_last", counts.phoneLikeTotal)
        Metrics.setCounter("ambient_accessories_last", counts.accessories)
        Metrics.setCounter("ambient_ahoy_last", counts.ahoy)
        // roomKinds adds one metric counter per kind, incremented by that kind's count.
        counts.roomKinds.forEach { (kind, count) -> Metrics.increment("ambient_room_$kind", count) }
        val event = mapOf(
            "devices" to counts.deviceCount,
            "phoneLike" to counts.phoneLikeTotal,
            "dots" to counts.dots.map { (key, bucket) -> mapOf("key" to key, "bucket" to bucket) },
        )
        emit("onAmbient", event)
    }

    private fun onAmbientScanFailed(reason: String) {
        Metrics.increment("ambient_scan_failed")
        Log.w(TAG, "ambient: $reason")
    }

    private fun onInboundAddressRemoved(address: String) {
        dropSession(address)
    }

    private fun onFailure(kind: ErrorCode, detail: String) {
        Log.w(TAG, "$kind: $detail")
        // Example: the ambient scan starts at t and a SCAN_FAILED arrives at t+3 s, so it is also
        // counted under near_scan_failed_after_ambient.
        if (kind == ErrorCode.SCAN_FAILED &&
            System.currentTimeMillis() - ambientScanner.lastScanStartEpochMs < 5_000L
        ) {
            Metrics.increment("near_scan_failed_after_ambient")
        }
        Metrics.recordFailure(kind, detail)
        emit("onFailure", mapOf("kind" to kind.name, "detail" to detail))
    }

    private fun onInboundChunk(address: String, bytes: ByteArray) {
        // Inbound chunks for a server-side link route to the session created in acceptInbound.
        sessionsByAddress[address]?.receiveChunk(bytes)
    }

    // ===== PeerEvents =====

    override fun onHandshake(session: PeerSession, nearId: String, durationMs: Long) {
        // A completed handshake is checked for a block, then for a duplicate session, then
        // registered, and finally the queued actions are flushed.
        Metrics.recordTiming("handshake_ms", durationMs)
        Metrics.increment("handshakes_ok")
        if (blockedIds.contains(nearId)) {
            Metrics.increment("blocked_refused")
            val blockedPeer = peersByAddress[session.address]
            // The peer is parked and marked blocked, and onPeerLost is emitted only if the UI had
            // been shown it.
            if (blockedPeer != null) {
                blockedPeer.nearId = nearId
                blockedPeer.parked = true
                blockedPeer.dialing = false
                if (!blockedPeer.blocked) {
                    blockedPeer.blocked = true
                    if (blockedPeer.discovered) {
                        emit("onPeerLost", mapOf("address" to blockedPeer.address))
                    }
                }
            }
            dropSession(session.address)
            return
        }
        val discoveredPeer = peersByAddress[session.address]
        if (discoveredPeer != null) setNearIdFor(discoveredPeer, nearId)
        // Looks for a different, already-ready session to the same nearId.
        val existing = sessionsByAddress.values.firstOrNull {
            it !== session && it.remoteId == nearId && it.isPeerReady
        }
        if (existing != null) {
            // Duplicate-session arbitration: both sides keep the session dialed by the device
            // with the lower nearId, so they agree on which link survives.
            val localIsLower = localNearId() < nearId
            // Example: local "a1" < remote "b2", so localIsLower is true. If the new session was
            // dialed by us (isInitiator true), keepNew is true and the old session is closed. If
            // the new session is inbound, it loses. The other device computes the opposite
            // localIsLower and sees the opposite initiator flag on each link, so it reaches the
            // same verdict.
            val keepNew = session.isInitiator == localIsLower
            val loser = if (keepNew) existing else session
            Metrics.increment("duplicate_session_closed")
            dropSession(loser.address)
            if (loser === session) {
                // Our new session lost; do not register.
                resetPeersFor(nearId)
                return
            }
            // Fall through: the new session wins (the old one was just closed).
        }
        // The mapping is set only after arbitration, so it names the surviving session's address.
        addressByNearId[nearId] = session.address
        resetPeersFor(nearId)
        peersByAddress[session.address]?.let {
            it.nearId = nearId
            it.parked = true
            it.dialing = false
            it.failures = 0
            it.retryAt = 0L
            // Measured from the peer's first sighting, not from the start of the dial.
            Metrics.recordTiming("discovery_to_secure_ms", System.currentTimeMillis() - it.firstSeen)
        }
        // Delivery happens after registration, so actions queued from now on see a connected
        // session and go out directly.
        deliverQueued(session, nearId)
    }

    /** Strip a closed session from the registry so the next discovery can re-dial the peer. */
    override fun onSessionEnded(session: PeerSession) {
        // The two-argument remove leaves a newer session registered at the same address in place.
        sessionsByAddress.remove(session.address, session)
        Metrics.increment("sessions_ended")
        emit("onPeerSessionEnded", mapOf("address" to session.address, "nearId" to session.remoteId))
    }

    override fun onDeliveryConfirmed(session: PeerSession, nearId: String, type: Byte) {
        val queue = queuesByNearId[nearId] ?: return
        // Type 33 confirms a queued wave, 49 a queued message.
        val confirmed = synchronized(queue) {
            // Only the first action of the confirmed kind is removed, for example type 33 on
            // [Message, Wave, Wave] removes the first Wave, which matches in-order delivery.
            val index = queue.indexOfFirst {
                when (type.toInt()) {
                    33 -> it is Action.Wave
                    49 -> it is Action.Message
                    else -> false
                }
            }
            if (index >= 0) queue.removeAt(index) else null
        }
        if (confirmed != null) {
            Metrics.increment(if (type.toInt() == 33) "wave_confirmed" else "msg_confirmed")
        }
    }

    override fun onProfile(session: PeerSession, nearId: String, profile: PeerProfile) {
        if (blockedIds.contains(nearId)) return
        Metrics.increment("profiles_received")
        // The first profile on a session is what triggers the onPeerConnected event.
        notifyPeerConnected(session, nearId)
        // The stored name is the last fallback in displayNameFor and showShout.
        peersByAddress[session.address]?.displayName = profile.displayName
        emit("onPeerProfile", mapOf(
            "address" to session.address,
            "nearId" to nearId,
            "displayName" to profile.displayName,
            "bio" to profile.bio,
            "modes" to profile.modes,
            "interests" to profile.interests,
            "boostedUntil" to profile.boostedUntil,
            "boostedAt" to profile.boostedAt,
            "waveTerms" to profile.waveTerms,
        ))
    }

    override fun onWave(session: PeerSession, nearId: String, superWave: Boolean) {
        if (blockedIds.contains(nearId)) return
        // Rate limiting happens before waveStore sees the wave, so a refused wave changes no wave
        // state.
        if (!rateLimiter.allowFivePerHour(nearId, System.currentTimeMillis())) {
            Metrics.increment("waves_refused")
            return
        }
        Metrics.increment("waves_received")
        val received = waveStore.receiveWave(nearId, superWave)
        // When the tracker reports a reveal, the profile and photo are sent straight back on the
        // same session.
        if (received.revealNow) {
            session.sendProfile()
            session.sendPhoto()
        }
        emit("onWave", mapOf("nearId" to nearId, "superWave" to superWave))
        // Notifications are posted only in the background; the notice type from waveStore picks
        // which one.
        if (!appActive) {
            when (received.notice) {
                WaveTracker.NoticeType.MATCH -> NearCoreBridge.notifyMatch(context, nearId, displayNameFor(nearId))
                WaveTracker.NoticeType.SUPER_WAVE -> NearCoreBridge.notifySuperWave(context, nearId, displayNameFor(nearId))
                WaveTracker.NoticeType.WAVE -> NearCoreBridge.notifyWave(context)
            }
        }
    }

    override fun onMessage(session: PeerSession, nearId: String, text: String) {
        if (blockedIds.contains(nearId)) return
        if (!rateLimiter.allowThirtyPerHour(nearId, System.currentTimeMillis())) {
            Metrics.increment("messages_refused")
            return
        }
        Metrics.increment("messages_received")
        emit("onMessage", mapOf("nearId" to nearId, "text" to text))
        // Muting suppresses only the notification; the event above is always emitted.
        if (!appActive && !mutedIds.contains(nearId)) {
            NearCoreBridge.notifyMessage(context, nearId, displayNameFor(nearId))
        }
    }

    override fun onSendDropped(session: PeerSession, type: Byte, reason: String) {
        Metrics.increment("send_dropped_$reason")
    }

    override fun onPhoto(session: PeerSession, nearId: String, base64: String) {
        if (blockedIds.contains(nearId)) return
        Metrics.increment("photos_received")
        emit("onPeerPhoto", mapOf("nearId" to nearId, "photo" to base64))
    }

    private fun reconcileNow() {
        // Runs the scheduler with force false.
        mainHandler.post { reconcileSessions(force = false) }
    }

    /**
     * Builds scheduler views of every peer and session, then applies the plan in order: timeouts
     * with backoff, releases, and dials.
     */
    private fun reconcileSessions(force: Boolean) {
        if (!running) return
        val views = peersByAddress.values.map(::toPeerStatus)
        val sessions = sessionsByAddress.map { (addr, sess) ->
            val nearId = sess.remoteId
            // A session has work if it has unsent data or queued actions for its nearId;
            // PeerScheduler receives this as busy.
            val hasWork = sess.pendingSends > 0 ||
                (nearId != null && queuesByNearId[nearId]?.isNotEmpty() == true)
            // Busy links are reported as such through hasWork.
            PeerScheduler.Link(addr, sess.isPeerReady, sess.startedAt, sess.lastActivity, hasWork)
        }
        val plan = PeerScheduler.instance.plan(
            views,
            sessions,
            inFlight.toSet(),
            System.currentTimeMillis(),
            budgetLimits,
            force,
        )
        // A timed-out handshake counts as a failure and gets a backoff the same way a failed
        // connect does.
        for (addr in plan.timedOut) {
            Metrics.recordFailure(ErrorCode.HANDSHAKE_TIMEOUT, addr)
            dropSession(addr)
            peersByAddress[addr]?.let { p ->
                val delay = PeerScheduler.instance.nextRetry(p.failures, System.currentTimeMillis(), budgetLimits)
                p.failures = delay.attempts
                p.retryAt = delay.nextAttemptAt
            }
        }
        for (addr in plan.released) {
            Metrics.increment("sessions_released")
            dropSession(addr)
        }
        for (addr in plan.dial) {
            val p = peersByAddress[addr] ?: continue
            // Don't dial out if we already have an open session to this peer.
            val nid = p.nearId
            if (nid != null && findConnectedSession(nid) != null) {
                Metrics.increment("dial_skipped_already_connected")
                p.dialing = false
                continue
            }
            // A peer with no nearId is never ghost-reachable, so unknown peers are parked in ghost
            // mode.
            if (ghostMode && !isGhostReachable(p.nearId)) {
                Metrics.increment("dial_skipped_ghost")
                p.dialing = false
                p.parked = true
                continue
            }
            // The attempt is counted before dialing. A failure callback then passes this count to
            // PeerScheduler.nextRetry.
            p.dialing = true
            p.failures += 1
            dial(p)
        }
    }

    /**
     * Only messages make a peer reachable in ghost mode: either the contact list flags queued
     * messages or the queue holds an Action.Message. Waves and photo requests do not count.
     */
    private fun isGhostReachable(nearId: String?): Boolean {
        if (nearId == null) return false
        if (queuedPeerIds.contains(nearId)) return true
        val q = queuesByNearId[nearId] ?: return false
        return synchronized(q) { q.any { it is Action.Message } }
    }

    /** Park every peer that maps to [nearId] and clear its failure/backoff state. */
    private fun resetPeersFor(nearId: String) {
        for (p in peersByAddress.values) {
            if (p.nearId == nearId) {
                p.parked = true
                p.dialing = false
                p.failures = 0
                p.retryAt = 0L
            }
        }
    }

    /**
     * Does not dial itself; it only adjusts retryAt and posts a reconcile, and the scheduler
     * decides.
     */
    private fun scheduleDial(p: Peer, forceNow: Boolean) {
        if (!running || p.parked || p.dialing || gattServer == null) return
        // While our current EID sorts at or above the peer's, push a first dial back by 3 s.
        if (!forceNow && p.retryAt == 0L &&
            Hex.toHex(EphemeralId.current()).compareTo(p.eidHex) >= 0
        ) {
            p.retryAt = System.currentTimeMillis() + 3_000L
        }
        reconcileNow()
    }

    private fun beaconConfig(): BeaconConfig {
        // A megaphone line is only advertised until its window has elapsed.
        val live = megaphoneLine != 0 && System.currentTimeMillis() < megaphoneUntil
        // The flag argument always has bit 2 set and adds bit 1 while incognito.
        return BeaconConfig.create(
            txPowerDbm,
            (if (incognito) 1 else 0) or 2,
            -59,
            if (live) megaphoneLine else 0,
            if (live) megaphoneSeqByte else 0,
        )
    }

    private fun clearMegaphoneWindow() {
        // If a later announce pushed megaphoneUntil forward, this timer returns and leaves
        // clearing to that announce's own timer.
        if (!running || System.currentTimeMillis() < megaphoneUntil) return
        megaphoneLine = 0
        advertiser.stopAdvertising()
        if (!ghostMode) advertiser.startAdvertising(beaconConfig(), powerMode)
    }

    private fun scheduleEidRotation() {
        // Fires 500 ms after the EphemeralId rotation point, and rotateEid re-posts it, forming a
        // chain that lasts until stop clears the handler.
        mainHandler.postDelayed({ rotateEid() }, EphemeralId.millisUntilRotation() + 500)
    }

    private fun rotateEid() {
        if (!running) return
        // Restarting the advertiser rebuilds the advert from beaconConfig; in ghost mode it stays
        // stopped.
        advertiser.stopAdvertising()
        if (!ghostMode) advertiser.startAdvertising(beaconConfig(), powerMode)
        Metrics.increment("eid_rotations")
        scheduleEidRotation()
    }

    private fun scheduleSweep() {
        mainHandler.postDelayed({ sweep() }, 5_000L)
    }

    /** Drops stale peers, expires old queued actions and re-plans sessions every 5 s. */
    private fun sweep() {
        // Also re-posts itself at the end, so a sweep happens every 5 s while running.
        if (!running) return
        val now = System.currentTimeMillis()
        lostAt.entries.removeAll { now - it.value > 60_000L }
        // The values are copied because peers are removed while iterating.
        for (p in peersByAddress.values.toList()) {
            // A peer with a registered session is kept even after its tracker times out.
            if (p.tracker.isTimedOut(now) && !sessionsByAddress.containsKey(p.address)) {
                peersByAddress.remove(p.address)
                p.nearId?.let { addressByNearId.remove(it) }
                Metrics.increment("peers_lost")
                // Keyed by EID, so only a reappearance with the same EID within 60 s is counted as
                // a return.
                lostAt[p.eidHex] = now
                if (p.discovered) {
                    emit("onPeerLost", mapOf("address" to p.address))
                }
            }
        }
        expireQueued(now)
        // This periodic pass is the one that calls the scheduler with force true.
        reconcileSessions(force = true)
        val visible = peersByAddress.values.count { it.discovered }
        if (!appActive && lastVisibleCount == 0 && visible > 0) {
            NearCoreBridge.notifyPeersNearby(context, visible)
        }
        lastVisibleCount = visible
        scheduleSweep()
    }

    private fun expireQueued(now: Long) {
        for (queue in queuesByNearId.values) {
            synchronized(queue) {
                val before = queue.size
                // Queued actions older than six hours are dropped.
                queue.removeAll { now - it.at > 21_600_000L }
                if (queue.size != before) {
                    Metrics.increment("pending_expired", before - queue.size)
                }
            }
        }
    }

    /**
     * Called from onProfile; the handshakeDone flag on the session makes the event fire at most
     * once per session.
     */
    private fun notifyPeerConnected(session: PeerSession, nearId: String) {
        // Fire once per session.
        if (session.handshakeDone) return
        session.handshakeDone = true
        val handshakeMs = System.currentTimeMillis() - session.startedAt
        emit("onPeerConnected", mapOf(
            "address" to session.address,
            "nearId" to nearId,
            "handshakeMs" to handshakeMs,
            "safety" to session.fingerprint,
        ))
        // The reconnection notice goes only to known contacts, with their contact name and whether
        // messages are queued for them.
        if (namesByNearId.containsKey(nearId)) {
            Metrics.increment("reconnections")
            NearCoreBridge.notifyReconnected(
                context,
                nearId,
                namesByNearId[nearId],
                queuedPeerIds.contains(nearId),
            )
        }
    }

    fun sendMessage(nearId: String, text: String): Boolean {
        return enqueueAction(nearId, Action.Message(text))
    }

    fun requestPhoto(nearId: String): Boolean {
        return enqueueAction(nearId, Action.PhotoRequest())
    }

    // ===== Queueing & delivery =====

    private fun enqueueAction(nearId: String, action: Action): Boolean {
        if (blockedIds.contains(nearId)) return false
        val queue = queuesByNearId.getOrPut(nearId) { ArrayList() }
        synchronized(queue) {
            // At most 20 queued actions per peer; the oldest goes first.
            if (queue.size >= 20) queue.removeAt(0)
            queue.add(action)
        }
        val peer = findPeer(nearId)
        val session = findConnectedSession(nearId)
        // When connected, the action is sent now but stays queued until confirmed, except photo
        // requests, which are never confirmed and are removed here.
        if (session != null) {
            deliver(session, action)
            if (action is Action.PhotoRequest) removeQueued(nearId, action)
            return true
        }
        if (peer != null) {
            // Unparks the peer and clears its backoff so the forced dial is not delayed.
            peer.parked = false
            peer.dialing = false
            peer.retryAt = 0L
            scheduleDial(peer, forceNow = true)
        }
        return true
    }

    /**
     * For a wave the profile goes out first when waveStore allows a reveal, and the photo goes out
     * only once per photo per peer.
     */
    private fun deliver(session: PeerSession, action: Action) {
        when (action) {
            is Action.Wave -> {
                val nearId = session.remoteId
                val reveal = waveStore.allowsReveal(nearId, incognito)
                if (reveal) session.sendProfile()
                session.sendWave(action.superWave)
                if (reveal && markPhotoPush(nearId)) session.sendPhoto()
            }
            is Action.PhotoRequest -> session.requestPhoto()
            is Action.Message -> session.sendMessage(action.text)
        }
    }

    private fun deliverQueued(session: PeerSession, nearId: String) {
        val queue = queuesByNearId[nearId] ?: return
        // Delivery happens outside the lock on a snapshot. Waves and messages stay queued until
        // confirmed, so they are sent again on a later handshake if no confirmation arrives.
        val snapshot = synchronized(queue) { queue.toList() }
        if (snapshot.isEmpty()) return
        for (action in snapshot) deliver(session, action)
        Metrics.increment("queued_actions_delivered", snapshot.size)
        // Photo requests are not confirmed by the peer, so they leave the queue once sent.
        for (request in snapshot.filterIsInstance<Action.PhotoRequest>()) removeQueued(nearId, request)
    }

    private fun removeQueued(nearId: String, action: Action) {
        val queue = queuesByNearId[nearId] ?: return
        synchronized(queue) { queue.remove(action) }
    }

    /**
     * Prefers a Peer already tagged with the nearId, then falls back to the last handshake
     * address.
     */
    private fun findPeer(nearId: String): Peer? {
        val byNearId = peersByAddress.values.firstOrNull { it.nearId == nearId }
        if (byNearId != null) return byNearId
        val address = addressByNearId[nearId] ?: return null
        return peersByAddress[address]
    }

    private fun findConnectedSession(nearId: String): PeerSession? =
        sessionsByAddress.values.firstOrNull { it.remoteId == nearId && it.isPeerReady }

    /**
     * Closing errors are swallowed. The peer's parked state is untouched, so whether it is dialed
     * again depends on the scheduler.
     */
    private fun dropSession(address: String) {
        sessionsByAddress.remove(address)?.let { session -> runCatching { session.close() } }
        inFlight.remove(address)
        peersByAddress[address]?.dialing = false
    }

    /** Called by an outbound session once the peer's nearId is known; false abandons the handshake. */
    private fun confirmIdentity(peer: Peer, nearId: String): Boolean {
        setNearIdFor(peer, nearId)
        if (blockedIds.contains(nearId)) {
            Metrics.increment("handshake_abandoned_blocked")
            peer.parked = true
            peer.dialing = false
            if (!peer.blocked) {
                peer.blocked = true
                if (peer.discovered) {
                    emit("onPeerLost", mapOf("address" to peer.address))
                }
            }
            return false
        }
        if (findConnectedSession(nearId) != null) {
            Metrics.increment("handshake_abandoned_already_connected")
            peer.parked = true
            peer.dialing = false
            peer.failures = 0
            peer.retryAt = 0L
            return false
        }
        if (ghostMode && !isGhostReachable(nearId)) {
            Metrics.increment("handshake_abandoned_ghost")
            peer.parked = true
            peer.dialing = false
            return false
        }
        return true
    }

    /**
     * Applies only to contacts that setContacts flagged as having queued messages and that have no
     * ready session.
     */
    private fun maybeRedialQueued(peer: Peer) {
        val nearId = peer.nearId ?: return
        if (!running || !queuedPeerIds.contains(nearId) || peer.dialing || peer.blocked ||
            blockedIds.contains(nearId) || findConnectedSession(nearId) != null
        ) {
            return
        }
        val now = System.currentTimeMillis()
        // At most one redial every 30 s per peer.
        if (now - peer.lastDialAt >= 30_000L) {
            peer.lastDialAt = now
            Metrics.increment("dial_for_queued_message")
            peer.parked = false
            scheduleDial(peer, forceNow = true)
        }
    }

    /**
     * Runs over every known peer after setContacts supplies new queued ids.
     */
    private fun redialQueued() {
        for (p in peersByAddress.values) maybeRedialQueued(p)
    }

    // ===== Megaphone =====

    private fun handleMegaphone(peer: Peer, beacon: BeaconConfig) {
        // Before the sender is named, shouts are rate-limited under an "eid:" key, so the limiter
        // state changes once the nearId is known.
        val nearId = peer.nearId
        if (nearId != null && blockedIds.contains(nearId)) return
        val key = nearId ?: "eid:${beacon.eidHex}"
        val verdict = megaphoneLimiter.tryShow(key, beacon.megaphoneLine, beacon.megaphoneSeq, System.currentTimeMillis())
        if (verdict == ShowLimiter.Decision.SHOW) {
            Metrics.increment("megaphone_received")
            // Only a named, non-anonymous shout from an unidentified peer waits; outside ghost
            // mode a dial is forced to learn the name.
            if (!beacon.anonymous && nearId == null && !ghostMode) {
                // A named shout from a peer we can't name yet: dial and wait up to 8 s for the name.
                Metrics.increment("megaphone_waiting_for_name")
                // The shout can be taken either by flushPendingShout or by setNearIdFor, whichever
                // comes first; the lock ensures only one of them gets it.
                synchronized(peer) {
                    peer.pendingShout = PendingShout(beacon.megaphoneLine, System.currentTimeMillis())
                }
                scheduleDial(peer, forceNow = true)
                mainHandler.postDelayed({ flushPendingShout(peer) }, 8_000L)
                return
            }
            showShout(peer, beacon.megaphoneLine, !beacon.anonymous && nearId != null)
            return
        }
        // Repeats are dropped silently; every other refusal gets a metric named after the
        // decision.
        if (verdict != ShowLimiter.Decision.REPEAT) {
            Metrics.increment("megaphone_refused_" + verdict.name.lowercase(Locale.ROOT))
        }
    }

    /**
     * After 8 s, a shout that is still pending is shown without a name.
     */
    private fun flushPendingShout(peer: Peer) {
        val shout = synchronized(peer) {
            peer.pendingShout.also { peer.pendingShout = null }
        }
        if (shout != null) {
            Metrics.increment("megaphone_name_not_found")
            showShout(peer, shout.message, false)
        }
    }

    /**
     * The event is always emitted for non-blocked senders. A notification follows only in the
     * background and only for lines with a catalog string.
     */
    private fun showShout(peer: Peer, line: Int, named: Boolean) {
        val nearId = if (named) peer.nearId else null
        if (nearId != null && blockedIds.contains(nearId)) return
        emit("onShout", mapOf(
            "address" to peer.address,
            "nearId" to nearId,
            "message" to line,
            "anonymous" to (nearId == null),
        ))
        if (appActive) return
        if (!StringCatalog.INSTANCE.hasString("megaphone$line")) {
            Metrics.increment("megaphone_unknown_line")
            return
        }
        val name = if (nearId != null) {
            // Name priority is user override, then contact name, then the name from the peer's
            // profile.
            nameOverrides[nearId] ?: namesByNearId[nearId] ?: peer.displayName
        } else {
            null
        }
        // A blank name is passed as null so the notification shows no name.
        NearCoreBridge.notifyMegaphone(context, line, if (name != null && !name.isBlank()) name else null)
    }

    fun startMegaphone(line: Int, anonymous: Boolean): Boolean {
        if (!running || ghostMode || line !in 1..31) return false
        val now = System.currentTimeMillis()
        val startedAt = megaphoneUntil - 300_000L
        // A new announce is refused within a minute of the last one while it is still live.
        if (megaphoneUntil > now && now - startedAt < 60_000L) return false
        // Wraps within one byte, for example 255 → 0.
        megaphoneSeqByte = (megaphoneSeqByte + 1) and 0xFF
        megaphoneLine = line or (if (!anonymous && !incognito) 0 else 128)
        megaphoneUntil = now + 300_000L
        advertiser.stopAdvertising()
        advertiser.startAdvertising(beaconConfig(), powerMode)
        Metrics.increment("megaphone_sent")
        // The clear runs 500 ms after the window ends, so the check in clearMegaphoneWindow sees
        // it as elapsed.
        mainHandler.postDelayed({ clearMegaphoneWindow() }, 300_500L)
        return true
    }

    fun isRunning(): Boolean = running

    fun localNearId(): String = identity.nearId

    /**
     * Blocked peers are hidden and the list is sorted by zone level, highest first. rssi is
     * reported as 0 because no current sample is attached.
     */
    fun snapshotPeers(): List<Map<String, Any?>> =
        peersByAddress.values
            .filter { !it.blocked }
            .sortedByDescending { it.tracker.zone.level }
            .map { peerSnapshot(it, rssi = 0) }

    fun start(
        powerMode: ScanPowerMode,
        txPowerDbm: Int,
        localProfile: PeerProfile,
    ): Boolean {
        // Calling start while running restarts everything from a clean state.
        if (running) stop()
        Metrics.reset()
        this.powerMode = powerMode
        this.txPowerDbm = txPowerDbm
        this.localProfile = localProfile
        EphemeralId.reset()
        // If the server cannot open, start returns false with running still false and nothing
        // advertised or scanned.
        if (!openServer()) return false
        if (!ghostMode) advertiser.startAdvertising(beaconConfig(), this.powerMode)
        beaconScanner.start(this.powerMode)
        scheduleEidRotation()
        scheduleSweep()
        // Set only after the radio work and timers are in place; both timers are posted with a
        // delay of at least 500 ms.
        running = true
        setStateReceiver(true)
        refreshAmbientScan()
        emit("onStateChanged", mapOf("running" to true, "mode" to this.powerMode.name, "nearId" to localNearId()))
        return true
    }

    fun stop() {
        // Flip [running] first so anything still scheduled bails out, then cancel timers and tear down.
        running = false
        // The blocked, muted, contact and name sets survive stop; peers, sessions and queues do
        // not.
        setStateReceiver(false)
        NearCoreBridge.cancelAll()
        // Drops every pending sweep, rotation, megaphone clear, reconcile and delayed shout flush.
        mainHandler.removeCallbacksAndMessages(null)
        beaconScanner.stop()
        ambientScanner.stop()
        megaphoneLine = 0
        megaphoneUntil = 0L
        advertiser.stopAdvertising()
        for (s in sessionsByAddress.values) runCatching { s.close() }
        sessionsByAddress.clear()
        for (link in clients.values) runCatching { link.close() }
        clients.clear()
        photoPushed.clear()
        gattServer?.closeServer()
        gattServer = null
        peersByAddress.clear()
        addressByNearId.clear()
        queuesByNearId.clear()
        inFlight.clear()
        emit("onStateChanged", mapOf("running" to false, "mode" to powerMode.name, "nearId" to localNearId()))
    }

    override fun onFailure(session: PeerSession, kind: ErrorCode, detail: String) {
        // Session-level failures go through the same log, metric and event path as radio failures.
        onFailure(kind, detail)
    }

    /**
     * The advert is rebuilt with the new flag bit, and ready sessions get a fresh profile, since
     * profileFor depends on incognito.
     */
    fun setIncognito(incognito: Boolean) {
        this.incognito = incognito
        if (!running) return
        advertiser.stopAdvertising()
        if (!ghostMode) advertiser.startAdvertising(beaconConfig(), powerMode)
        for (session in sessionsByAddress.values) {
            if (session.isPeerReady) {
                runCatching { session.sendProfile() }
            }
        }
    }

    fun setBlockedIds(ids: Collection<String>) {
        blockedIds.clear()
        blockedIds.addAll(ids)
        // A peer that is no longer blocked is shown and dialed again from its next sighting.
        for (p in peersByAddress.values) {
            // A peer that is no longer in the set is unhidden and unparked, so its next sighting
            // emits onPeerDiscovered and may dial.
            if (p.blocked && p.nearId !in blockedIds) {
                p.blocked = false
                p.discovered = false
                p.parked = false
            }
        }
        // For each blocked id, its queue is discarded, the peer at its last handshake address is
        // hidden, and every session with that remote id is dropped.
        for (id in ids) {
            queuesByNearId.remove(id)
            val address = addressByNearId[id]
            if (address != null) {
                peersByAddress[address]?.blocked = true
            }
            val addresses = sessionsByAddress.values.filter { it.remoteId == id }.map { it.address }
            for (sessionAddress in addresses) dropSession(sessionAddress)
        }
    }

    /**
     * The new boost is pushed through profileFor to every registered session, ready or not.
     */
    fun setBoost(until: Long, at: Long) {
        boostedUntil = until
        boostedAt = at
        if (!running) return
        for (session in sessionsByAddress.values) {
            runCatching { session.sendProfile() }
        }
    }

    fun setGhostMode(ghost: Boolean) {
        val wasGhost = ghostMode
        ghostMode = ghost
        if (!running) return
        // Entering ghost mode stops advertising and closes all sessions once; setting it again
        // while already in ghost mode only stops advertising.
        if (ghost) {
            advertiser.stopAdvertising()
            if (!wasGhost) {
                val addresses = sessionsByAddress.keys.toList()
                for (addr in addresses) dropSession(addr)
                if (addresses.isNotEmpty()) {
                    Metrics.increment("ghost_sessions_closed", addresses.size)
                }
            }
        } else {
            advertiser.startAdvertising(beaconConfig(), powerMode)
            // Leaving ghost mode unparks non-blocked peers, clears their backoff and reconciles,
            // so dials resume.
            if (wasGhost) {
                for (p in peersByAddress.values) {
                    if (!p.blocked) {
                        p.parked = false
                        p.retryAt = 0L
                    }
                }
                reconcileNow()
            }
        }
        emit("onStateChanged", mapOf("running" to true, "mode" to powerMode.name, "nearId" to localNearId()))
    }

    fun setPhoto(base64: String?) {
        displayPhoto = if (base64 == null || base64.isBlank()) null else base64
    }

    /**
     * Restarts scanning and advertising so the new mode takes effect immediately.
     */
    fun setPowerMode(powerMode: ScanPowerMode) {
        this.powerMode = powerMode
        if (!running) return
        beaconScanner.stop()
        advertiser.stopAdvertising()
        if (!ghostMode) advertiser.startAdvertising(beaconConfig(), this.powerMode)
        beaconScanner.start(this.powerMode)
        emit("onStateChanged", mapOf("running" to true, "mode" to this.powerMode.name, "nearId" to localNearId()))
    }

    fun setSocialState(
        wavedAtIds: Collection<String>,
        mutedIds: Collection<String>,
        nameMap: Map<String, String>,
        wavedUsIds: Collection<String>,
        revealedIds: Collection<String>,
    ) {
        // Restores the wave tracker and replaces the muted set and name overrides wholesale.
        waveStore.restore(wavedAtIds, wavedUsIds, revealedIds)
        this.mutedIds.clear()
        this.mutedIds.addAll(mutedIds)
        nameOverrides.clear()
        nameOverrides.putAll(nameMap)
    }

    fun setContacts(entries: Map<String, String>, withQueuedMessages: List<String>) {
        namesByNearId.clear()
        namesByNearId.putAll(entries)
        queuedPeerIds.clear()
        queuedPeerIds.addAll(withQueuedMessages)
        // When any contact has queued messages, a redial pass is posted.
        if (running && withQueuedMessages.isNotEmpty()) {
            mainHandler.post { redialQueued() }
        }
    }

    /**
     * Falls through override, contact name and seen profile name, skipping blanks, and otherwise
     * returns the catalog's "stranger" string.
     */
    private fun displayNameFor(nearId: String): String {
        nameOverrides[nearId]?.takeIf { !it.isBlank() }?.let { return it }
        namesByNearId[nearId]?.takeIf { !it.isBlank() }?.let { return it }
        val address = addressByNearId[nearId]
        val seenName = if (address != null) peersByAddress[address]?.displayName else null
        if (seenName != null && !seenName.isBlank()) return seenName
        return StringCatalog.INSTANCE.getString(context, "stranger")
    }

    private fun shouldPushPhoto(nearId: String?): Boolean {
        // Example: with 12 known peers any nearId qualifies; with 13, only revealed ones do.
        val allowed = waveStore.isRevealed(nearId) || peersByAddress.size <= 12
        return allowed && markPhotoPush(nearId)
    }

    /** True when there is a photo to share and this exact photo has not been pushed to [nearId] yet. */
    private fun markPhotoPush(nearId: String?): Boolean {
        val photo = photoFor(nearId) ?: return false
        if (nearId == null) return true
        val added = photoPushed.add("$nearId:${photo.hashCode()}")
        if (!added) Metrics.increment("photo_push_skipped")
        return added
    }

    private fun photoFor(nearId: String?): String? {
        // A blocked peer never gets the photo, and anyone else gets it only when visibility is
        // EVERYTHING.
        if (nearId != null && blockedIds.contains(nearId)) return null
        return if (waveStore.visibility(nearId, incognito, false) ==
            WaveTracker.Visibility.EVERYTHING
        ) displayPhoto else null
    }

    private fun profileFor(nearId: String?): PeerProfile {
        // A blocked peer receives an all-empty profile.
        if (nearId != null && blockedIds.contains(nearId)) {
            return PeerProfile("", "", emptyList(), emptyList())
        }
        // Example: if boostedUntil has passed, both until and grace become 0.
        val until = boostedUntil.takeIf { it > System.currentTimeMillis() } ?: 0L
        val grace = if (until > 0) boostedAt else 0L
        // Full visibility sends the whole profile with waveTerms 2. Otherwise name and bio are
        // blank, modes and interests are kept, and waveTerms is 0.
        return if (waveStore.visibility(nearId, incognito, false) ==
            WaveTracker.Visibility.EVERYTHING
        ) {
            localProfile.copy(boostedUntil = until, boostedAt = grace, waveTerms = 2)
        } else {
            PeerProfile("", "", localProfile.modes, localProfile.interests, until, grace, 0)
        }
    }

    /**
     * Gives 0 for a peer with queued actions, 1 for a known contact, and 2 otherwise; the value is
     * handed to PeerScheduler.
     */
    private fun dialPriority(p: Peer): Int {
        val nearId = p.nearId
        if (nearId != null && queuesByNearId[nearId]?.isNotEmpty() == true) return 0
        if (nearId != null && namesByNearId.containsKey(nearId)) return 1
        return 2
    }

    private fun toPeerStatus(p: Peer): PeerScheduler.Peer =
        PeerScheduler.Peer(
            p.address,
            dialPriority(p),
            p.tracker.zone.level,
            p.failures,
            p.firstSeen,
            p.parked,
            p.dialing,
            p.retryAt,
        )

    /**
     * The nearId is stored even when blocked, but only a change triggers events. A blocked
     * sender's pending shout is discarded.
     */
    private fun setNearIdFor(p: Peer, nearId: String) {
        val previous = p.nearId
        p.nearId = nearId
        if (previous == nearId) return
        if (blockedIds.contains(nearId)) {
            synchronized(p) { p.pendingShout = null }
            return
        }
        Metrics.increment("peer_identified")
        if (p.discovered && !p.blocked) {
            emit("onPeerIdentified", mapOf("address" to p.address, "nearId" to nearId))
        }
        val shout = synchronized(p) {
            p.pendingShout.also { p.pendingShout = null }
        }
        // A shout waiting for its sender's name is shown named if the name arrives within 5 minutes.
        if (shout != null && System.currentTimeMillis() - shout.at < 300_000L) {
            Metrics.increment("megaphone_named_after_wait")
            showShout(p, shout.message, true)
        }
    }

    companion object {
        private const val TAG = "NearEngine"

        /**
         * One set of limits shared by every PeerScheduler call in this class: planning, retries
         * and the inbound link check.
         */
        private val budgetLimits = PeerScheduler.Limits(
            3,
            6,
            5_000L,
            4_000L,
            90_000L,
            2_000L,
            60_000L,
            10,
        )
    }
}
