// Stand-in for a second phone in the same process: a context with its own preferences, files and
// databases, its own Bluetooth adapter on the radio stand-in, its own notifications and its own
// broadcast receivers, so that turning one phone's Bluetooth off reaches only that phone.
package device

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import radio.Radio

class PhoneContext(base: Context, private val phone: String) : ContextWrapper(base) {
  private val root = File(base.filesDir.parentFile, "phone-$phone")
  private val receivers = LinkedHashMap<BroadcastReceiver, IntentFilter>()
  val bluetoothManager: BluetoothManager =
    ReflectionHelpers.callConstructor(BluetoothManager::class.java, ClassParameter.from(Context::class.java, this))
  val notificationManager: NotificationManager = ReflectionHelpers.callConstructor(
    NotificationManager::class.java,
    ClassParameter.from(Context::class.java, this),
    ClassParameter.from(Handler::class.java, null),
  )

  init {
    Radio.join(this)
  }

  /**
   * Returns this phone itself, whereas Android returns the process's application context.
   */
  override fun getApplicationContext(): Context = this

  override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
    super.getSharedPreferences("$phone.$name", mode)

  override fun getFilesDir(): File = File(root, "files").apply { mkdirs() }

  override fun getCacheDir(): File = File(root, "cache").apply { mkdirs() }

  override fun getDatabasePath(name: String): File = File(File(root, "databases").apply { mkdirs() }, name)

  override fun deleteDatabase(name: String): Boolean = getDatabasePath(name).delete()

  override fun getSystemService(name: String): Any? = when (name) {
    Context.BLUETOOTH_SERVICE -> bluetoothManager
    Context.NOTIFICATION_SERVICE -> notificationManager
    else -> super.getSystemService(name)
  }

  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter): Intent? =
    registerReceiver(receiver, filter, null, null, 0)

  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter, flags: Int): Intent? =
    registerReceiver(receiver, filter, null, null, flags)

  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter, permission: String?, scheduler: Handler?): Intent? =
    registerReceiver(receiver, filter, permission, scheduler, 0)

  /**
   * Ignores permission, scheduler and flags and always returns null, where Android returns a
   * matching sticky broadcast if one exists.
   */
  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter, permission: String?, scheduler: Handler?, flags: Int): Intent? {
    if (receiver != null) receivers[receiver] = filter
    return null
  }

  override fun unregisterReceiver(receiver: BroadcastReceiver) {
    requireNotNull(receivers.remove(receiver)) { "Receiver not registered: $receiver" }
  }

  /** Delivers to this phone's receivers only, on the main looper. */
  override fun sendBroadcast(intent: Intent) {
    Handler(Looper.getMainLooper()).post {
      for ((receiver, filter) in receivers.entries.toList()) {
        // Matches on action only; Android's delivery also checks the filter's categories and data.
        if (filter.hasAction(intent.action)) receiver.onReceive(this, intent)
      }
    }
  }
}

/** Keeps, beside Robolectric's process-wide record, the notifications each phone posted. */
@Implements(NotificationManager::class)
class PhoneNotifications : ShadowNotificationManager() {
  val posted = ArrayList<Notification>()

  @Implementation
  override fun notify(tag: String?, id: Int, notification: Notification) {
    super.notify(tag, id, notification)
    posted += notification
  }
}
