/*
 * Calls the module's functions by name on a simulated phone, as the app's JavaScript does, with a
 * new phone from a new Host for each test. Results are checked through return values, through the
 * counters in getSessionInfo and getMetrics, or through the codes and messages of CodedException.
 */
package expo.modules.nearcore

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.near.CrashReporter
import example.Host
import example.Phone
import expo.modules.kotlin.exception.CodedException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module's jobs that need no radio, each called as the app's JavaScript calls it. */
@RunWith(RobolectricTestRunner::class)
class NearCoreModuleTest {
  private lateinit var phone: Phone

  @Before
  fun setUp() {
    phone = Host().phone("A")
  }

  /**
   * Returns the CodedException the call raises. A call that succeeds throws AssertionError
   * instead, which the catch does not take, so the test fails.
   */
  private fun refusal(function: String, vararg args: Any?): CodedException =
    try {
      phone.call(function, *args)
      throw AssertionError("$function was not refused")
    } catch (e: CodedException) {
      e
    }

  /**
   * optInt gives 0 for a counter never set, so a fresh phone reads zero.
   */
  private fun counter(name: String) =
    JSONObject(phone.call("getSessionInfo") as String).getJSONObject("counters").optInt(name)

  @Test
  fun metricsCountWhatTheModuleDoes() {
    // Counts are compared with their value before the call, so the test holds whatever the counter
    // started at.
    val before = counter("invite_tokens")
    phone.call("generateInviteToken")
    assertEquals(before + 1, counter("invite_tokens"))
    // getMetrics reports the same counter as getSessionInfo.
    assertEquals(before + 1, JSONObject(phone.call("getMetrics") as String).getJSONObject("counters").getInt("invite_tokens"))
  }

  @Test
  fun inviteTokensAreElevenUrlSafeCharactersAndSharingIsCounted() {
    val token = phone.call("generateInviteToken") as String
    assertTrue(token, token.matches(Regex("[A-Za-z0-9_-]{11}")))
    val shared = counter("invite_shared")
    assertEquals(true, phone.call("markInviteShared"))
    assertEquals(shared + 1, counter("invite_shared"))
  }

  @Test
  fun backupOpensOnlyWithItsPassword() {
    val sealed = phone.call("encryptBackup", "{\"people\":[]}", "correct horse") as String
    assertEquals("{\"people\":[]}", phone.call("decryptBackup", sealed, "correct horse"))
    // "wrong horse!" has 12 characters, which passes the length rule, so it is refused with the
    // password code; "short" has only 5 and fails the 8-character rule.
    assertEquals("E_BACKUP_PASSWORD", refusal("decryptBackup", sealed, "wrong horse!").code)
    assertEquals("a backup password has to be at least 8 characters", refusal("encryptBackup", "x", "short").message)
  }

  @Test
  fun backupSavedToDownloadsReadsBackThroughItsUri() {
    val where = phone.call("saveBackupFile", "{\"v\":2}") as String
    assertTrue(where, where.matches(Regex("Downloads/ahoy-backup-.*\\.json")))
    // Reading goes through a content URI, not through the returned path.
    assertEquals("{\"v\":2}", phone.call("readBackupFile", "content://media/external/downloads/1"))
  }

  @Test
  fun scriptErrorsAndUncaughtExceptionsLeaveAReport() {
    phone.call("reportScriptError", "TypeError: x is undefined")
    assertTrue((phone.call("readLastCrash") as String).endsWith("TypeError: x is undefined"))
    // After deletion, readLastCrash returns null.
    phone.call("deleteLastCrash")
    assertNull(phone.call("readLastCrash"))

    // The handler is installed once per process; earlier tests installed it for another app.
    CrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
    CrashReporter.instance.install(phone.context)
    // join waits until the throwing thread, and the handler it runs, has finished, so the report
    // exists when it is read.
    Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }
    val report = phone.call("readLastCrash") as String
    // A report from an uncaught exception names its kind, the thread and the message.
    assertTrue(report, report.startsWith("kind: native") && "thread: worker" in report && "boom" in report)
  }

  @Test
  fun secureStoreKeepsRemovesAndClears() {
    phone.call("securePut", "a", "1")
    phone.call("securePut", "b", "2")
    assertEquals("1", phone.call("secureGet", "a"))
    phone.call("secureRemove", "a")
    assertNull(phone.call("secureGet", "a"))
    phone.call("secureClear")
    assertNull(phone.call("secureGet", "b"))
  }

  @Test
  fun socialDatabaseSavesWholeBatchesOnly() {
    // Wiping first makes the counts start at zero whatever earlier tests saved.
    phone.call("wipeDatabase")
    val good = """{"people":[{"id":"p1","record":"{}"}],"messages":[{"id":"m1","personId":"p1","text":"hi","at":7,"state":"sent"}],"meta":{"v":"1"}}"""
    assertEquals(true, phone.call("saveBatch", good))
    // The second message lacks its text, so the person saved before it is rolled back too.
    val bad = """{"people":[{"id":"p2","record":"{}"}],"messages":[{"id":"m2","personId":"p2","at":8,"state":"sent"}]}"""
    assertEquals(false, phone.call("saveBatch", bad))
    // Only the good batch is counted: one person, no photos, one message.
    assertEquals("{\"people\":1,\"photos\":0,\"messages\":1}", phone.call("countRecords"))
    val export = JSONObject(phone.call("exportAll") as String)
    assertEquals("p1", export.getJSONArray("people").getJSONObject(0).getString("id"))
    assertEquals("hi", export.getJSONArray("messages").getJSONObject(0).getString("text"))
    assertEquals("1", export.getJSONObject("meta").getString("v"))
    phone.call("wipeDatabase")
    assertEquals("{\"people\":0,\"photos\":0,\"messages\":0}", phone.call("countRecords"))
  }

  @Test
  fun selfTestPassesTheStorageChecksOnTheEncryptedDatabase() {
    // Runs on the phone's encrypted database; exactly eight results are named with "storage:", and
    // all of them must pass.
    val results = JSONObject(phone.call("runSelfTest") as String).getJSONArray("results")
    val storage = (0 until results.length()).map { results.getJSONObject(it) }.filter { it.getString("name").startsWith("storage:") }
    assertEquals(8, storage.size)
    assertTrue(storage.toString(), storage.all { it.getBoolean("ok") })
  }

  @Test
  fun batteryInfoReportsTheDevice() {
    val info = phone.call("getBatteryInfo") as Map<*, *>
    assertEquals(35, info["sdkInt"])
    assertEquals(false, info["aggressiveVendor"])
  }

  @Test
  fun savedNotificationStringsAreUsed() {
    // A key the module does not know is ignored rather than refused.
    phone.call("setNotificationStrings", mapOf("waveTitle" to "Someone said hello", "unknownKey" to "ignored"))
    NearCoreBridge.notifyWave(phone.context)
    val manager = phone.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The notification posted last carries the saved title.
    val posted = shadowOf(manager).allNotifications.last()
    assertEquals("Someone said hello", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
  }

  @Test
  fun argumentsAreConvertedToTheirDeclaredTypes() {
    // A JavaScript number becomes the Int line; the engine is not running, so it is refused.
    assertEquals(false, phone.call("startMegaphone", 3.0, false))
    // A null key for secureGet is refused with ERR_NULL_ARGUMENT, while setPhoto takes null
    // without an exception.
    assertEquals("ERR_NULL_ARGUMENT", refusal("secureGet", null).code)
    phone.call("setPhoto", null)
  }
}
