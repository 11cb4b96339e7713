package example

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import android.provider.MediaStore
import app.registry.Promise
import device.DownloadsProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.nearcore.NearCoreModule
import java.io.File
import java.security.Security
import java.time.Duration
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host app's part for NearCore modules inside Robolectric: the device keystore, the
 * Bluetooth adapter switched on, the media store, one module per phone, and the passing of time.
 */
class Host {
  val app: Application = RuntimeEnvironment.getApplication()
  val phones = LinkedHashMap<String, Phone>()

  init {
    // A provider left by another sandbox would hold that sandbox's classes.
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider())
    shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
  }

  /** The first phone is the app itself; every other one gets storage of its own. */
  fun phone(name: String, onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }): Phone =
    Phone(name, if (phones.isEmpty()) app else PhoneContext(app, name), onEvent).also { phones[name] = it }

  /** Lets [ms] milliseconds pass on the main looper, running what falls due. */
  fun advance(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  }
}

/** One phone: its NearCore module, created as the host creates it, and the events it sent. */
class Phone(val name: String, val context: Context, onEvent: (String, Map<String, Any?>?) -> Unit) {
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

  fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second.orEmpty() }
}

/** A second phone's own storage: preferences, files and databases apart from the first's. */
class PhoneContext(base: Context, private val phone: String) : ContextWrapper(base) {
  private val root = File(base.filesDir.parentFile, "phone-$phone")

  override fun getApplicationContext(): Context = this

  override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
    super.getSharedPreferences("$phone.$name", mode)

  override fun getFilesDir(): File = File(root, "files").apply { mkdirs() }

  override fun getCacheDir(): File = File(root, "cache").apply { mkdirs() }

  override fun getDatabasePath(name: String): File = File(File(root, "databases").apply { mkdirs() }, name)

  override fun deleteDatabase(name: String): Boolean = getDatabasePath(name).delete()
}
