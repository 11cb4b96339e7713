/*
 * Runs two phones, A and B, on a fresh Host that carries their radio traffic and clock. Each
 * NearEngine is driven only through module calls, and the test advances the host time before
 * checking the events, counters and notifications that result. The helpers start a phone with a
 * fixed profile, read its nearId, filter its events by name and list its posted notification
 * titles. Counters come from Metrics, which is read without naming a phone.
 */
package app.near

import android.app.Notification
import device.PhoneNotifications
import example.Host
import example.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystem
import radio.Radio

/** NearEngine's jobs between two phones on the radio stand-in, called through the module. */
@RunWith(RobolectricTestRunner::class)
class NearEngineTest {
  private lateinit var host: Host
  private lateinit var a: Phone
  private lateinit var b: Phone

  @Before
  fun setUp() {
    host = Host()
    a = host.phone("A")
    b = host.phone("B")
  }

  /**
   * txPower is sent as the Double 18.0, as JavaScript would send it; every phone gets the same
   * modes and interests.
   */
  private fun Phone.start(name: String) =
    call("start", "active", mapOf("txPower" to 18.0), mapOf("displayName" to name, "bio" to "$name's bio", "modes" to listOf("friends"), "interests" to listOf("chess")))

  private val Phone.id get() = call("getNearId") as String

  private fun Phone.seen(event: String) = eventsNamed(event)

  /**
   * The titles are read from the Robolectric shadow of this phone's notification manager.
   */
  private fun Phone.notificationTitles() =
    Shadow.extract<PhoneNotifications>(context.notificationManager).posted.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

  /**
   * optInt gives 0 for a counter that was never incremented.
   */
  private fun counter(name: String) = Metrics.snapshot().getJSONObject("counters").optInt(name)

  /** Both phones started and connected. */
  private fun meet() {
    a.start("Ada")
    b.start("Bo")
    // Ten seconds of host time is enough for both phones to discover each other and finish the
    // handshake, giving exactly one connection on each side.
    host.advance(10_000)
    assertEquals(1, a.seen("onPeerConnected").size)
    assertEquals(1, b.seen("onPeerConnected").size)
  }

  @Test
  fun startPowerModeAndStop() {
    assertEquals(true, a.start("Ada"))
    assertEquals(mapOf("running" to true, "mode" to "ACTIVE", "nearId" to a.id), a.seen("onStateChanged").last())
    a.call("setPowerMode", "saver")
    assertEquals("SAVER", a.seen("onStateChanged").last()["mode"])
    a.call("stop")
    assertEquals(false, a.seen("onStateChanged").last()["running"])
    assertEquals(false, a.call("isRunning"))
  }

  @Test
  fun discoveryFollowsTheSignalAndLosesASilentPeer() {
    // At -90 dBm the peer is still IN_RANGE. Raising the signal to -50 moves it to VERY_CLOSE, and
    // null takes it off the radio, so it is lost within 60 s.
    host.setRssi("A", "B", -90)
    a.start("Ada")
    b.call("setGhostMode", true) // B only listens, so no link keeps it in A's roster.
    b.start("Bo")
    b.call("setGhostMode", false)
    host.advance(2_000)
    val found = a.seen("onPeerDiscovered").single()
    assertEquals("IN_RANGE", found["bucket"])
    assertTrue(found["eid"].toString().matches(Regex("[0-9a-f]{8}")))
    // The discovered modes come from the advert, not from B's profile modes of friends.
    assertEquals(listOf("discoverable"), found["modes"])
    host.setRssi("A", "B", -50)
    host.advance(4_000)
    assertEquals("VERY_CLOSE", a.seen("onPeerUpdated").last()["bucket"])
    assertEquals(found["address"], (a.call("getPeers") as List<*>).map { (it as Map<*, *>)["address"] }.single())
    host.setRssi("A", "B", null)
    host.advance(60_000)
    assertEquals(found["address"], a.seen("onPeerLost").single()["address"])
  }

  @Test
  fun handshakeAgreesOnTheSafetyNumberAndSwapsProfiles() {
    b.call("setIncognito", true)
    meet()
    assertEquals(b.id, a.seen("onPeerIdentified").first()["nearId"])
    val safety = a.seen("onPeerConnected").single()["safety"] as String
    // The code is five groups of four digits, as SafetyNumber.compute prints it, and both sides
    // match because it orders the keys before hashing.
    assertTrue(safety.matches(Regex("\\d{4}( \\d{4}){4}")))
    assertEquals(safety, b.seen("onPeerConnected").single()["safety"])
    assertEquals("Ada", b.seen("onPeerProfile").last()["displayName"])
    // B is incognito and has not revealed itself: A gets the reduced profile.
    val reduced = a.seen("onPeerProfile").last()
    assertEquals(listOf("", "", listOf("friends")), listOf(reduced["displayName"], reduced["bio"], reduced["modes"]))
  }

  @Test
  fun aWaveBackIsAMatchThatRevealsProfileAndPhoto() {
    b.call("setIncognito", true)
    b.call("setPhoto", JPEG)
    meet()
    a.call("sendWave", b.id, false)
    host.advance(2_000)
    assertEquals(mapOf("nearId" to a.id, "superWave" to false), b.seen("onWave").single())
    // A's wave alone gets A no photo; only B's wave back makes a match.
    assertTrue(a.seen("onPeerPhoto").isEmpty())
    b.call("sendWave", a.id, false)
    host.advance(2_000)
    assertEquals("Bo", a.seen("onPeerProfile").last()["displayName"])
    assertEquals(JPEG, a.seen("onPeerPhoto").single()["photo"])
    // Both waves were acknowledged, and the counter is read for both phones at once, so 1 + 1 = 2.
    assertEquals(2, counter("wave_confirmed"))
  }

  @Test
  fun messagesArriveWaitOutOfRangeAndAreCappedPerHour() {
    meet()
    a.call("sendMessage", b.id, "hello")
    host.advance(1_000)
    assertEquals(mapOf("nearId" to a.id, "text" to "hello"), b.seen("onMessage").single())

    host.setRssi("A", "B", null)
    // With B out of range the message waits, is still undelivered after 30 s, and arrives once the
    // signal returns.
    host.advance(2_000)
    a.call("sendMessage", b.id, "still there?")
    host.advance(30_000)
    assertEquals(1, b.seen("onMessage").size)
    host.setRssi("A", "B", -60)
    host.advance(90_000)
    assertEquals("still there?", b.seen("onMessage").last()["text"])

    repeat(30) { a.call("sendMessage", b.id, "spam $it") }
    host.advance(5_000)
    // Two messages were delivered earlier, so only 28 of these 30 get through and 2 are refused,
    // capping the hour at 30.
    assertEquals(30, b.seen("onMessage").size)
    assertEquals(2, counter("messages_refused"))
  }

  @Test
  fun requestedPhotosArriveOnlyAsJpeg() {
    meet()
    a.call("setPhoto", JPEG)
    b.call("requestPhoto", a.id)
    host.advance(2_000)
    assertEquals(mapOf("nearId" to a.id, "photo" to JPEG), b.seen("onPeerPhoto").single())
    // The receiver drops this non-JPEG photo: no new onPeerPhoto arrives and photos_rejected is 1.
    a.call("setPhoto", "aGVsbG8gd29ybGQh")
    b.call("requestPhoto", a.id)
    host.advance(2_000)
    assertEquals(1, b.seen("onPeerPhoto").size)
    assertEquals(1, counter("photos_rejected"))
  }

  @Test
  fun shoutsArriveOnceNamedOrAnonymousAndFloodsAreHeldBack() {
    meet()
    assertEquals(true, b.call("startMegaphone", 3, false))
    host.advance(5_000)
    // The shout carries B's nearId because anonymous was false; the later anonymous shout arrives
    // with nearId null.
    assertEquals(mapOf("address" to a.seen("onPeerDiscovered").single()["address"], "nearId" to b.id, "message" to 3, "anonymous" to false), a.seen("onShout").single())
    assertEquals(false, b.call("startMegaphone", 4, false)) // within a minute of the last one
    host.advance(70_000)
    // B may start again 75 s after its first shout, more than a minute later. A holds the shout
    // back until two minutes have passed, so nothing new arrives at 78 s, and it arrives by 138 s.
    assertEquals(true, b.call("startMegaphone", 4, true))
    host.advance(3_000)
    assertEquals(1, a.seen("onShout").size) // two minutes have not passed since B's last shout
    assertTrue(counter("megaphone_refused_too_soon") > 0)
    host.advance(60_000)
    assertEquals(mapOf("nearId" to null, "message" to 4, "anonymous" to true), a.seen("onShout").last().filterKeys { it != "address" })
    assertEquals(2, a.seen("onShout").size)
  }

  @Test
  fun ghostModeAndBlockingEndSessionsAndEvents() {
    meet()
    val ended = a.seen("onPeerSessionEnded").size
    b.call("setGhostMode", true)
    host.advance(2_000)
    // Ghost mode ends the live session within 2 s.
    assertEquals(ended + 1, a.seen("onPeerSessionEnded").size)
    host.advance(10_000)
    assertEquals(1, a.seen("onPeerConnected").size) // B neither advertises nor accepts a link
    b.call("setGhostMode", false)
    host.advance(10_000)
    // Leaving ghost mode lets A connect again within 10 s, which counts as a second
    // onPeerConnected.
    assertEquals(2, a.seen("onPeerConnected").size)

    b.call("setBlockedIds", listOf(a.id))
    host.advance(2_000)
    // before marks where B's event log stood, so only events after the block are inspected.
    val before = b.events.size
    a.call("sendWave", b.id, true)
    a.call("sendMessage", b.id, "hi?")
    host.advance(30_000)
    // A's link is refused at the handshake; nothing else of A reaches B.
    assertEquals(setOf("onPeerSessionEnded"), b.events.drop(before).map { it.first }.toSet())

    val discovered = b.seen("onPeerDiscovered").size
    val connected = b.seen("onPeerConnected").size
    b.call("setBlockedIds", emptyList<String>())
    host.advance(10_000)
    // Unblocked, A is shown and connected again.
    assertEquals(discovered + 1, b.seen("onPeerDiscovered").size)
    assertEquals(connected + 1, b.seen("onPeerConnected").size)
  }

  @Test
  fun socialStateRevealsAnIncognitoProfileAndBoostTravels() {
    b.call("setIncognito", true)
    meet()
    assertEquals("", a.seen("onPeerProfile").last()["displayName"])
    // Only revealed is set, and the module fills the other lists with empty ones. Listing A lets A
    // see B's full profile.
    b.call("setSocialState", mapOf("revealed" to listOf(a.id)))
    val now = ShadowSystem.currentTimeMillis() // the engine's clock
    // The boost starts now and ends one hour later on the engine's clock. The values are sent as
    // Doubles, like JavaScript numbers, and come back as a Long.
    b.call("setBoost", (now + 3_600_000).toDouble(), now.toDouble())
    host.advance(1_000)
    val profile = a.seen("onPeerProfile").last()
    assertEquals("Bo", profile["displayName"])
    assertEquals(now + 3_600_000, profile["boostedUntil"])
  }

  @Test
  fun ambientScanCountsDevicesWhileEnabledAndInTheForeground() {
    host.setRssi("A", "B", -60)
    a.start("Ada")
    Radio.addBeacon("11:22:33:44:55:66", 0x4c, byteArrayOf(0x10, 0x05), -62)
    Radio.addBeacon("11:22:33:44:55:77", 0x4c, byteArrayOf(0x07, 0x01), -70)
    a.call("setAmbientEnabled", true)
    host.advance(20_000)
    val window = a.seen("onAmbient").single()
    // Within 20 s the window counts two devices, one of them phone-like.
    assertEquals(listOf(2, 1), listOf(window["devices"], window["phoneLike"]))
    assertEquals("VERY_CLOSE", ((window["dots"] as List<*>).single() as Map<*, *>)["bucket"])
    a.call("setAppActive", false)
    host.advance(60_000)
    // In the background, no further ambient window arrives over 60 s.
    assertEquals(1, a.seen("onAmbient").size)
  }

  @Test
  fun bluetoothOffClosesSessionsAndOnBringsThePeerBack() {
    meet()
    host.setBluetooth("B", false)
    host.advance(1_000)
    // Turning B's Bluetooth off reports BLUETOOTH_OFF and ends B's sessions within a second.
    assertEquals("BLUETOOTH_OFF", b.seen("onFailure").last()["kind"])
    assertTrue(b.seen("onPeerSessionEnded").isNotEmpty())
    val heard = a.seen("onPeerUpdated").size
    host.setBluetooth("B", true)
    // Once Bluetooth is back on, B runs and advertises again, and A can deliver a message within 5
    // s.
    host.advance(15_000)
    assertEquals(true, b.seen("onStateChanged").last()["running"])
    assertTrue(a.seen("onPeerUpdated").size > heard) // B advertises again
    a.call("sendMessage", b.id, "welcome back")
    host.advance(5_000)
    assertEquals("welcome back", b.seen("onMessage").single()["text"])
  }

  @Test
  fun notificationsArePostedInTheBackgroundUnlessMuted() {
    // B knows A as the contact "Ada C.", so B's notifications use that name rather than A's
    // profile name. B is in the background, so notifications are posted.
    b.call("setContacts", mapOf(a.id to "Ada C."), emptyList<String>())
    b.call("setAppActive", false)
    a.start("Ada")
    b.start("Bo")
    host.advance(10_000)
    a.call("sendWave", b.id, true)
    a.call("sendMessage", b.id, "hi")
    host.advance(2_000)
    b.call("sendWave", a.id, false)
    a.call("sendWave", b.id, false)
    host.advance(2_000)
    a.call("startMegaphone", 2, false)
    host.advance(3_000)
    val catalog = StringCatalog.INSTANCE
    val context = b.context
    // Expected in this order: the reconnection, one peer nearby, the super wave, the message, the
    // match after B waved and A waved back, and A's named shout.
    assertEquals(
      listOf(
        catalog.formatString(context, "peerBackTitle", "Ada C."),
        catalog.getString(context, "aroundOne"),
        catalog.formatString(context, "superWaveTitle", "Ada C."),
        catalog.formatString(context, "messageTitle", "Ada C."),
        catalog.getString(context, "matchTitle"),
        catalog.formatString(context, "megaphoneTitleNamed", "Ada C."),
      ),
      b.notificationTitles(),
    )
    // A never called setAppActive(false), so it posts nothing.
    assertTrue(a.notificationTitles().isEmpty())

    // Muting silences the notification, not the message.
    b.call("setSocialState", mapOf("muted" to listOf(a.id)))
    a.call("sendMessage", b.id, "still there?")
    host.advance(2_000)
    assertEquals(2, b.seen("onMessage").size)
    // The muted message is delivered but adds no notification, so the count stays at six.
    assertEquals(6, b.notificationTitles().size)
  }

  private companion object {
    /**
     * A short base64 string that the engine accepts as a JPEG photo.
     */
    const val JPEG = "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAgGBgcG"
  }
}
