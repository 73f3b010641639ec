/*
 * Handles Parse push broadcasts after the base receiver's own handling, reading a JSON payload
 * from the com.parse.Data extra. A payload with changePassword marks the user logged out in shared
 * preferences and stops the SIP service. Any other payload is stored as a message, and the SIP
 * service may be restarted for a logged-in user with a domain. It then plays a sound and posts a
 * high-priority notification that opens MainActivity. The isLogout flag read and written here is
 * also written by MainActivity.logout.
 */
package com.welnorix.ehome2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

import com.beldanix.amsip.AmsipServiceBase
import com.parse.Parse
import com.parse.ParsePushBroadcastReceiver
import com.welnorix.ehome2.db.PushMessageStore
import com.welnorix.ehome2.sip.AmsipService

import common.lib.core.AppLog

import org.json.JSONException
import org.json.JSONObject

class Fcm : ParsePushBroadcastReceiver() {
    /**
     * Every notification posted here uses this one channel, which is created before each notify on
     * Android O and later.
     */
    private val channelId: String = "push_notification_id"

    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
        // Intents without extras or without this data string get only the base receiver's
        // handling.
        intent?.extras?.getString("com.parse.Data")?.let {
            try {
                AppLog.log("receive push: $it")
                val json = JSONObject(it)
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                // This branch returns before anything is stored or shown, and apply writes the
                // flag asynchronously.
                if (json.has("changePassword")) {
                    prefs.edit().apply {
                        putBoolean("isLogout", true)
                        apply()
                    }
                    if (AmsipServiceBase.getService() != null) {
                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.setClass(context.applicationContext, AmsipService::class.java)
                        context.stopService(intent)
                    }
                    return
                }

                // Both keys are required: a payload missing alert or sound throws JSONException,
                // so nothing is stored, played or shown.
                val body = json.getString("alert")
                val sound = json.getString("sound")

                // A missing flag counts as logged out, so before any login the service is never
                // started from here.
                val isLogout = prefs.getBoolean("isLogout", true)
                val domain = PreferenceManager.getDefaultSharedPreferences(context).getString("key_domain", "")
                if (!isLogout && !TextUtils.isEmpty(domain)) {
                    val service = AmsipServiceBase.getService()
                    // A running service that reports itself registered is left alone; otherwise
                    // the service is started.
                    if (service == null || !service.isRegister) {
                        // From Android O a start from the background must go through
                        // startForegroundService, which requires the service to call
                        // startForeground shortly afterwards.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(Intent(context.applicationContext, AmsipService::class.java))
                        } else {
                            context.startService(Intent(context.applicationContext, AmsipService::class.java))
                        }
                    }
                }

                // The message is stored whether or not the user is logged out.
                PushMessageStore(context).addMessage(body)
                // Only the sound name alarm.caf selects the bundled raw alert sound; any other
                // value uses the default notification sound.
                val soundUri: Uri = if (sound == "alarm.caf") {
                    Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/raw/alert")
                } else {
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                }
                // The sound is played directly through RingtoneManager; the builder below sets no
                // sound of its own.
                RingtoneManager.getRingtone(Parse.getApplicationContext(), soundUri).play()

                val activityIntent = Intent(Parse.getApplicationContext(), MainActivity::class.java)
                // Request code 0 with the same intent on every push, so all notifications share
                // one pending intent that opens MainActivity.
                val contentIntent = PendingIntent.getActivity(
                    Parse.getApplicationContext(), 0, activityIntent, 0
                )

                val builder = NotificationCompat.Builder(context, channelId).apply {
                    setSmallIcon(R.mipmap.notification_icon)
                    setLargeIcon(getLargeIcon(context, intent))
                    setContentText(body)
                    setAutoCancel(true)
                    setContentIntent(contentIntent)
                    setPriority(NotificationCompat.PRIORITY_HIGH)
                    setStyle(NotificationCompat.BigTextStyle().bigText(body))
                }
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // toInt keeps the low 32 bits of the millisecond clock, so pushes at least a
                // millisecond apart get different IDs and each one adds a notification instead of
                // replacing the last.
                val notificationId = System.currentTimeMillis().toInt()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(
                        NotificationChannel(
                            channelId,
                            "Push notifications",
                            NotificationManager.IMPORTANCE_HIGH
                        )
                    )
                }

                notificationManager.notify(notificationId, builder.build())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
