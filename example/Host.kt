/*
 * Sets up one Robolectric process as a host for several NearCore modules, each a Phone with its
 * own PhoneContext. The init block installs a fresh AndroidKeyStore provider, resets Radio and
 * registers DownloadsProvider under the MediaStore authority, so a Host must be built before any
 * phone. phone stores each new Phone in phones under its name, and setRssi and setBluetooth look
 * phones up there, so a name must be added first or getValue throws. advance moves the main
 * looper's clock, and that is how timed work in the modules runs.
 */
package example

import android.app.Application
import android.os.Looper
import android.provider.MediaStore
import app.registry.Promise
import device.DownloadsProvider
import device.PhoneContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.nearcore.NearCoreModule
import java.security.Security
import java.time.Duration
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import radio.Radio

/**
 * Does the host app's part for NearCore modules inside Robolectric: the device keystore, the radio,
 * the media store, one module per phone, and the passing of time.
 */
class Host {
  val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Keyed by name in insertion order; adding a name again replaces the earlier phone.
   */
  val phones = LinkedHashMap<String, Phone>()

  init {
    // A provider left by another sandbox would hold that sandbox's classes.
    Security.removeProvider("AndroidKeyStore")
    // Security.addProvider does nothing when a provider of that name is already installed, so the
    // removal above must come first.
    Security.addProvider(AndroidKeyStoreProvider())
    Radio.reset()
    Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
  }

  /** Each phone gets storage and a Bluetooth adapter of its own. */
  fun phone(name: String, onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }): Phone =
    Phone(name, PhoneContext(app, name), onEvent).also { phones[name] = it }

  /** How strongly phones [a] and [b] hear each other, in dBm; null puts them out of range. */
  fun setRssi(a: String, b: String, rssi: Int?) = Radio.setRssi(phones.getValue(a).context, phones.getValue(b).context, rssi)

  fun setBluetooth(phone: String, on: Boolean) = Radio.setBluetooth(phones.getValue(phone).context, on)

  /** Lets [ms] milliseconds pass on the main looper, running what falls due. */
  fun advance(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  }
}

/** One phone: its NearCore module, created as the host creates it, and the events it sent. */
class Phone(val name: String, val context: PhoneContext, onEvent: (String, Map<String, Any?>?) -> Unit) {
  /**
   * Declared before module and definition, so the list already exists when onCreate below sends an
   * event.
   */
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  val module = NearCoreModule().also {
    it.appContext = AppContext(context) { event, body ->
      events += event to body
      onEvent(event, body)
    }
  }
  val definition: ModuleDefinitionData = module.definition().also { it.onCreate() }

  /** Calls a module function with JavaScript's arguments; a rejected promise throws. */
  fun call(function: String, vararg args: Any?): Any? {
    // Only a settlement made while definition.call runs is seen here; a resolve with null falls
    // back to the call's own return value.
    var settled: Any? = null
    var rejection: CodedException? = null
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        settled = value
      }

      override fun reject(code: String, message: String, cause: Throwable?) {
        rejection = CodedException(code, message, cause)
      }
    }
    val result = definition.call(function, args.toList(), promise)
    rejection?.let { throw it }
    return settled ?: result
  }

  /**
   * A null event body reads as an empty map.
   */
  fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second.orEmpty() }
}
