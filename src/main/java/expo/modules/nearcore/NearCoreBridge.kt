/*
 * Posts the engine's background notifications. Each public notify method picks its texts from
 * StringCatalog and calls post with a channel, a tag and an id. post stores the application
 * context for cancelAll, makes sure the channel exists, and builds a notification that cancels
 * itself when tapped. Android keys a notification by tag and id together, so reusing both replaces
 * the earlier notification instead of adding another.
 */
package expo.modules.nearcore

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import app.near.StringCatalog

/**
 * The notifications NearEngine posts while the app is in the background. Texts come from
 * [StringCatalog], so saved overrides apply.
 */
object NearCoreBridge {
    private const val SOCIAL_CHANNEL = "near_social"
    private const val PEOPLE_CHANNEL = "near_people"

    /** The application context of the last notification, kept so [cancelAll] can reach it. */
    @Volatile
    private var appContext: Context? = null

    private fun text(context: Context, key: String): String = StringCatalog.INSTANCE.getString(context, key)

    private fun named(context: Context, key: String, name: String): String =
        StringCatalog.INSTANCE.formatString(context, key, name)

    private fun post(context: Context, channel: String, tag: String, id: Int, title: String, body: String) {
        val app = context.applicationContext
        // Until some post runs, this stays null and cancelAll does nothing.
        appContext = app
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any channel other than SOCIAL_CHANNEL gets the people texts.
            val (nameKey, descriptionKey) =
                if (channel == SOCIAL_CHANNEL) "socialChannel" to "socialChannelBody" else "peopleChannel" to "peopleChannelBody"
            val created = NotificationChannel(channel, text(app, nameKey), NotificationManager.IMPORTANCE_DEFAULT)
            created.description = text(app, descriptionKey)
            // This runs on every post. Android keeps the importance of an existing channel but
            // takes the new name and description, so changed catalog texts reach the settings
            // screen.
            manager.createNotificationChannel(created)
        }
        val notification = NotificationCompat.Builder(app, channel)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .build()
        manager.notify(tag, id, notification)
    }

    /**
     * The id is nearId.hashCode(), so a later match from the same peer replaces its earlier
     * notification instead of stacking.
     */
    fun notifyMatch(context: Context, nearId: String, name: String) =
        post(context, SOCIAL_CHANNEL, "match", nearId.hashCode(), text(context, "matchTitle"), named(context, "matchBody", name))

    fun notifySuperWave(context: Context, nearId: String, name: String) =
        post(context, SOCIAL_CHANNEL, "superWave", nearId.hashCode(), named(context, "superWaveTitle", name), text(context, "superWaveBody"))

    /** A plain wave does not name its sender. */
    fun notifyWave(context: Context) =
        post(context, SOCIAL_CHANNEL, "wave", 0, text(context, "waveTitle"), text(context, "waveBody"))

    fun notifyMessage(context: Context, nearId: String, name: String) =
        post(context, SOCIAL_CHANNEL, "message", nearId.hashCode(), named(context, "messageTitle", name), text(context, "messageBody"))

    fun notifyPeersNearby(context: Context, count: Int) {
        // For count 3, "{n}" in aroundMany becomes "3". A count of 0 also takes aroundMany.
        val title = if (count == 1) text(context, "aroundOne") else text(context, "aroundMany").replace("{n}", count.toString())
        post(context, PEOPLE_CHANNEL, "around", 0, title, text(context, "aroundBody"))
    }

    fun notifyReconnected(context: Context, nearId: String, name: String?, queued: Boolean) {
        val who = if (name.isNullOrBlank()) text(context, "someone") else name
        val body = text(context, if (queued) "peerBackQueued" else "peerBackIdle")
        post(context, PEOPLE_CHANNEL, "peerBack", nearId.hashCode(), named(context, "peerBackTitle", who), body)
    }

    fun notifyMegaphone(context: Context, line: Int, name: String?) {
        val title = if (name == null) text(context, "megaphoneTitle") else named(context, "megaphoneTitleNamed", name)
        post(context, SOCIAL_CHANNEL, "megaphone", line, title, text(context, "megaphone$line"))
    }

    fun cancelAll() {
        val app = appContext ?: return
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }
}
