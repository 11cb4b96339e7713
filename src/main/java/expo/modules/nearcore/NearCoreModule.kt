/*
 * Registers the NearCore functions and events with the Expo host and routes each call to
 * NearEngine or to a storage, backup, crash or battery helper. Arguments arrive as an untyped
 * array and are cast to the expected types; a cast that does not match throws. The engine is
 * created lazily through near, and every event it emits goes to sendEvent with its type and data.
 * Everything that needs Android reads context, which throws E_NO_CONTEXT when the host has no
 * React context.
 */
package expo.modules.nearcore

import android.content.Context
import android.net.Uri
import app.near.BatteryOptimizer
import app.near.CrashReporter
import app.near.NearEngine
import app.near.ProtocolSelfTest
import app.near.SecureStore
import app.near.SocialDatabase
import app.near.StringCatalog
import app.registry.Promise
import ble.ScanPowerMode
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import peer.PeerProfile

/**
 * The module the app's JavaScript calls: it starts [NearEngine] and forwards its events, and it
 * exposes the storage, backup, crash-report and diagnostics jobs.
 */
@Suppress("UNCHECKED_CAST")
class NearCoreModule : Module() {
  val context: Context
    get() = appContext.reactContext ?: throw CodedException("E_NO_CONTEXT", "the Android context is not available", null)

  private var engine: NearEngine? = null

  /** Made on first use, so it is bound to the context the host gave. */
  private val near: NearEngine
    /**
     * The getter is synchronized, so two first calls from different threads build a single engine;
     * the callback forwards every engine event to JavaScript.
     */
    @Synchronized get() = engine ?: NearEngine(context) { type, data -> sendEvent(type, data) }.also { engine = it }

  override fun definition() = ModuleDefinition {
    Name("NearCore")
    Events(
      "onStateChanged", "onPeerDiscovered", "onPeerUpdated", "onPeerLost", "onPeerIdentified", "onPeerConnected",
      "onPeerProfile", "onPeerSessionEnded", "onWave", "onMessage", "onPeerPhoto", "onShout", "onAmbient", "onFailure",
    )
    // The crash handler is installed when the module is created, before any engine call.
    OnCreate { CrashReporter.instance.install(context) }
    // This reads engine, not near, so destroying a module that never started creates no engine
    // just to stop it.
    OnDestroy { engine?.stop() }

    // The engine.
    Function("start", arrayOf(StringArgTypeSupplier, StringToObjectMapTypeSupplier, StringToObjectMapTypeSupplierTwo)) {
      val options = it[1] as Map<String, Any?>
      // JavaScript numbers arrive as Number (the test passes 18.0), so toInt turns 18.0 into 18. A
      // missing txPower also means 18.
      near.start(ScanPowerMode.parse(it[0] as String), (options["txPower"] as Number?)?.toInt() ?: 18, profileOf(it[2] as Map<String, Any?>))
    }
    Function("stop", arrayOf()) { near.stop() }
    Function("isRunning", arrayOf()) { near.isRunning() }
    Function("isScanning", arrayOf()) { near.isScanning() }
    Function("getNearId", arrayOf()) { near.localNearId() }
    Function("getPeers", arrayOf()) { near.snapshotPeers() }
    Function("setPowerMode", arrayOf(StringArgTypeSupplierTwo)) { near.setPowerMode(ScanPowerMode.parse(it[0] as String)) }
    Function("sendWave", arrayOf(StringArgTypeSupplierThree, BooleanArgTypeSupplier)) { near.sendWaveTo(it[0] as String, it[1] as Boolean) }
    Function("sendMessage", arrayOf(StringArgTypeSupplierFour, StringArgTypeSupplierFive)) { near.sendMessage(it[0] as String, it[1] as String) }
    Function("requestPhoto", arrayOf(StringArgTypeSupplierSix)) { near.requestPhoto(it[0] as String) }
    Function("setPhoto", arrayOf(NullableStringArgTypeSupplier)) { near.setPhoto(it[0] as String?) }
    Function("startMegaphone", arrayOf(IntArgTypeSupplier, BooleanArgTypeSupplierTwo)) { near.startMegaphone(it[0] as Int, it[1] as Boolean) }
    Function("setIncognito", arrayOf(BooleanArgTypeSupplierThree)) { near.setIncognito(it[0] as Boolean) }
    Function("setGhostMode", arrayOf(BooleanArgTypeSupplierFour)) { near.setGhostMode(it[0] as Boolean) }
    Function("setAppActive", arrayOf(BooleanArgTypeSupplierFive)) { near.setAppActive(it[0] as Boolean) }
    Function("setAmbientEnabled", arrayOf(BooleanArgTypeSupplierSix)) { near.setAmbientEnabled(it[0] as Boolean) }
    Function("setBoost", arrayOf(DoubleArgTypeSupplier, DoubleArgTypeSupplierTwo)) {
      // Both values come as JavaScript numbers, and toLong drops any fraction, so 1000.9 becomes
      // 1000.
      near.setBoost((it[0] as Double).toLong(), (it[1] as Double).toLong())
    }
    Function("setBlockedIds", arrayOf(StringListTypeSupplier)) { near.setBlockedIds(it[0] as List<String>) }
    Function("setContacts", arrayOf(StringToStringMapTypeSupplier, StringListTypeSupplierTwo)) {
      near.setContacts(it[0] as Map<String, String>, it[1] as List<String>)
    }
    Function("setSocialState", arrayOf(StringToObjectMapTypeSupplierThree)) {
      val state = it[0] as Map<String, Any?>
      // A missing key gives an empty list, and every entry becomes text through toString. A
      // partial map, such as the engine test's revealed-only call, therefore still works, and
      // missing names give an empty map.
      fun ids(key: String) = (state[key] as List<Any?>?).orEmpty().map(Any?::toString)
      near.setSocialState(ids("wavedAt"), ids("muted"), (state["names"] as Map<String, String>?).orEmpty(), ids("wavedUs"), ids("revealed"))
    }
    // The overrides are saved through StringCatalog, which NearCoreBridge also reads, so changed
    // texts reach later notifications.
    Function("setNotificationStrings", arrayOf(StringToStringMapTypeSupplierTwo)) { StringCatalog.INSTANCE.saveOverrides(context, it[0] as Map<String, String>) }

    // Backups.
    Function("encryptBackup", arrayOf(StringArgTypeSupplierSeven, StringArgTypeSupplierEight), BackupEncryptFunction())
    Function("decryptBackup", arrayOf(StringArgTypeSupplierNine, StringArgTypeSupplierTen), BackupDecryptFunction())
    Function("saveBackupFile", arrayOf(StringArgTypeSupplierEleven)) { BackupCrypto.INSTANCE.saveBackupFile(context, it[0] as String) }
    // The argument is a URI string, parsed before reading.
    Function("readBackupFile", arrayOf(StringArgTypeSupplierTwelve)) { BackupCrypto.INSTANCE.readText(context, Uri.parse(it[0] as String)) }

    // Crash reports.
    Function("reportScriptError", arrayOf(StringArgTypeSupplierThirteen), nonNull(JavascriptErrorReporter(this, this@NearCoreModule)))
    Function("readLastCrash", arrayOf()) { CrashReporter.instance.readLastCrash(context) }
    Function("deleteLastCrash", arrayOf()) { CrashReporter.instance.deleteLastCrash(context) }

    // Secure store.
    Function("secureGet", arrayOf(StringArgTypeSupplierFourteen)) { SecureStore.INSTANCE.get(context, it[0] as String) }
    Function("securePut", arrayOf(StringArgTypeSupplierFifteen, StringArgTypeSupplierSixteen)) {
      SecureStore.INSTANCE.put(context, it[0] as String, it[1] as String)
    }
    Function("secureRemove", arrayOf(StringArgTypeSupplierSeventeen)) { SecureStore.INSTANCE.remove(context, it[0] as String) }
    Function("secureClear", arrayOf()) { SecureStore.INSTANCE.clear(context) }

    // The private database.
    Function("saveBatch", arrayOf(StringArgTypeSupplierEighteen)) { SocialDatabase.INSTANCE.saveBatch(context, it[0] as String) }
    Function("countRecords", arrayOf()) { SocialDatabase.INSTANCE.countRecords(context) }
    Function("exportAll", arrayOf()) { SocialDatabase.INSTANCE.exportAll(context) }
    Function("wipeDatabase", arrayOf()) { SocialDatabase.INSTANCE.wipe(context) }
    Function("isDatabaseAvailable", arrayOf()) { SocialDatabase.INSTANCE.isAvailable(context) }
    AsyncFunction("runSelfTest", arrayOf(PromiseTypeSupplier)) {
      val promise = it[0] as Promise
      try {
        val database = SocialDatabase.INSTANCE
        // The protocol checks run first, then the database self-test, and mergeResults combines
        // both into the resolved value.
        promise.resolve(database.mergeResults(ProtocolSelfTest.INSTANCE.runAll(), database.runSelfTest(context)))
      } catch (e: Exception) {
        // Any exception rejects with code E_SELF_TEST and its message, or with its toString when
        // the message is null.
        promise.reject("E_SELF_TEST", e.message ?: e.toString(), e)
      }
    }

    // Diagnostics, invites and battery.
    Function("getMetrics", arrayOf(), nonNull(MetricsGetter()))
    // nonNull runs requireNoNulls on the argument array, which throws IllegalArgumentException if
    // any element is null before the wrapped function runs.
    Function("getSessionInfo", arrayOf(), nonNull(SessionInfoGetter()))
    Function("generateInviteToken", arrayOf(), nonNull(InviteTokenGenerator()))
    Function("markInviteShared", arrayOf(), nonNull(InviteSharedMarker()))
    Function("getBatteryInfo", arrayOf()) { BatteryOptimizer.INSTANCE.batteryInfo(context) }
    Function("openBatterySettings", arrayOf()) { BatteryOptimizer.INSTANCE.openBatterySettings(context) }
  }

  /** The function classes that take no null argument. */
  private fun nonNull(body: (Array<Any>) -> Any): (Array<Any?>) -> Any? = { body(it.requireNoNulls()) }

  private fun profileOf(map: Map<String, Any?>): PeerProfile {
    fun list(key: String) = (map[key] as List<Any?>?).orEmpty().map(Any?::toString)
    // An absent displayName or bio becomes an empty string and absent lists become empty lists, so
    // a partial profile map is accepted.
    return PeerProfile(map["displayName"] as String? ?: "", map["bio"] as String? ?: "", list("modes"), list("interests"))
  }
}
