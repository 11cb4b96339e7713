/*
 * Reads a JSON script, builds a Host with one Phone per listed name, and walks the steps in order.
 * It prints every module call's result or error, every event and every new notification as one
 * JSON object per line. Each step first applies at most one of advance, rssi, bluetooth or beacon,
 * then may make a call on its phone. Notifications are printed after the setup and again after the
 * call, so each appears next to the step that caused it. value turns script arguments into what
 * JavaScript would pass, and last carries a successful result to later steps.
 */
package example

import android.app.Notification
import app.nearby.Hex
import device.PhoneNotifications
import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import radio.Radio

/**
 * Runs a script of calls against NearCore modules as the app's JavaScript would, and prints each
 * result, each event and each notification posted as one JSON line tagged with its phone:
 *
 *     mvn -B test -Dtest=NearCoreHost -Dscript=example/one-phone.json -Dsurefire.failIfNoSpecifiedTests=false
 *
 * A script is {"phones": ["A", ...], "steps": [...]}, each step one of
 * {"phone": "A", "call": "name", "args": [...]} (the phone defaults to the first), {"advance": ms},
 * {"rssi": {"A-B": -60}} (null: out of range), {"bluetooth": {"phone": "B", "on": false}} or
 * {"beacon": {"address": "...", "manufacturer": 76, "data": "10", "rssi": -55}}, a device of another
 * kind that advertises one manufacturer record. In an argument, "@B" stands for phone B's nearId
 * and "$last" for the previous call's result.
 */
@RunWith(RobolectricTestRunner::class)
class NearCoreHost {
  @Test
  fun run() {
    // The script path comes from the script system property and is read relative to the working
    // directory.
    val script = JSONObject(File(System.getProperty("script", "example/one-phone.json")).readText())
    val host = Host()
    val names = script.getJSONArray("phones")
    for (i in 0 until names.length()) {
      val name = names.getString(i)
      // Events print as they arrive, inside the call or advance that sent them, before that step's
      // own line.
      host.phone(name) { event, body -> print(JSONObject().put("phone", name).put("event", event).put("body", JSONObject.wrap(body))) }
    }
    var last: Any? = null
    val steps = script.getJSONArray("steps")
    for (i in 0 until steps.length()) {
      val step = steps.getJSONObject(i)
      // Only the first of these keys that a step has is applied; the others are ignored.
      when {
        step.has("advance") -> host.advance(step.getLong("advance"))
        step.has("rssi") -> step.getJSONObject("rssi").let { pairs ->
          for (pair in pairs.keys()) pair.split("-").let { (a, b) -> host.setRssi(a, b, if (pairs.isNull(pair)) null else pairs.getInt(pair)) }
        }
        step.has("bluetooth") -> step.getJSONObject("bluetooth").let { host.setBluetooth(it.getString("phone"), it.getBoolean("on")) }
        step.has("beacon") -> step.getJSONObject("beacon").let {
          Radio.addBeacon(it.getString("address"), it.getInt("manufacturer"), Hex.fromHex(it.getString("data")), it.getInt("rssi"))
        }
      }
      printNotifications(host)
      if (!step.has("call")) continue
      // Without a phone key the call goes to the first listed phone.
      val phone = host.phones.getValue(step.optString("phone", names.getString(0)))
      val function = step.getString("call")
      val args = (step.optJSONArray("args") ?: JSONArray()).let { array -> List(array.length()) { value(host, array.get(it), last) } }
      val line = JSONObject().put("phone", phone.name).put("call", function)
      try {
        // On a CodedException this assignment never happens, so $last keeps the previous
        // successful result.
        last = phone.call(function, *args.toTypedArray())
        // wrap returns null for a value it cannot convert; JSONObject.NULL keeps the result key,
        // which put with null would drop.
        line.put("result", JSONObject.wrap(last) ?: JSONObject.NULL)
      } catch (e: CodedException) {
        line.put("error", e.code).put("message", e.message)
      }
      print(line)
      printNotifications(host)
    }
  }

  /**
   * Every notification already printed. HashSet.add is true only the first time, so each is
   * printed once even though posted is read in full at every pass.
   */
  private val shown = HashSet<Notification>()

  /** Notifications posted since the last step, as their phone shows them. */
  private fun printNotifications(host: Host) {
    for (phone in host.phones.values) {
      for (posted in Shadow.extract<PhoneNotifications>(phone.context.notificationManager).posted.filter { shown.add(it) }) {
        val extras = posted.extras
        // Only the title and text extras are shown; a missing one leaves its key out.
        val shownAs = JSONObject().put("title", extras.getCharSequence(Notification.EXTRA_TITLE)).put("text", extras.getCharSequence(Notification.EXTRA_TEXT))
        print(JSONObject().put("phone", phone.name).put("notification", shownAs))
      }
    }
  }

  private fun print(line: JSONObject) = println(line.toString())

  /** A script value as JavaScript passes it: numbers as Double, arrays as lists, objects as maps. */
  private fun value(host: Host, raw: Any?, last: Any?): Any? = when {
    // Checked before the string cases, so JSON null becomes Kotlin null.
    raw == JSONObject.NULL -> null
    raw == "\$last" -> last
    // Resolved by calling getNearId on that phone each time the argument is read, so the phone
    // must be listed.
    raw is String && raw.startsWith("@") -> host.phones.getValue(raw.substring(1)).call("getNearId")
    // JavaScript numbers arrive as doubles, so 3 becomes 3.0.
    raw is Number -> raw.toDouble()
    raw is JSONArray -> List(raw.length()) { value(host, raw.get(it), last) }
    // Keys pass through value too, so a key "$last" or "@B" is substituted like a value.
    raw is JSONObject -> raw.keys().asSequence().associate { value(host, it, last) to value(host, raw.get(it), last) }
    else -> raw
  }
}
