/*
 * Runs the app's Parse push handling, push list and boot receiver under Robolectric. push() sends
 * the receive broadcast with a JSON payload and idles the main looper, so the receiver has
 * finished before any assertion. The SharedPreferences keys isLogout and key_domain decide whether
 * the SIP service starts or stops, while PushMessageStore and the push_notification_id channel
 * show what a push left behind.
 */
package com.welnorix.ehome2

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.welnorix.ehome2.TestSupport.loggedIn
import com.welnorix.ehome2.TestSupport.screen
import com.welnorix.ehome2.TestSupport.waitFor
import com.welnorix.ehome2.base.push.PushListFragment
import com.welnorix.ehome2.db.PushMessageStore
import com.welnorix.ehome2.sip.AmsipService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import portal.PortalServer

/** Push messages as Parse delivers them, the push list, and the boot receiver. */
@RunWith(RobolectricTestRunner::class)
class PushBootTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * A getter, so each read asks the shadow NotificationManager again and sees what has been
     * posted since the last read.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == "push_notification_id" }

    private val played = mutableListOf<DataSource>()

    @After
    fun stopPortal() = PortalServer.stop()

    /** Parse's push router hands a push on as this broadcast, which the manifest routes to Fcm. */
    private fun push(json: String) {
        // Answers ShadowMediaPlayer's request for media info with an empty MediaInfo and records
        // which source the app asked to play.
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo() }
        app.sendBroadcast(Intent("com.parse.push.intent.RECEIVE").setPackage(app.packageName).putExtra("com.parse.Data", json))
        // Delivery happens on the main looper, so idling runs the receiver, and anything it posts,
        // before push() returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pushIsStoredSoundedNotifiedAndRestartsSip() {
        prefs.edit().putBoolean("isLogout", false).putString("key_domain", "sip.local").commit()
        push("""{"alert":"Parcel at the lobby","sound":"alarm.caf"}""")
        assertEquals(listOf("Parcel at the lobby"), PushMessageStore(app).getAll().map { it.message })
        // The payload names alarm.caf, yet the app plays its own raw resource alert.
        assertEquals(listOf(DataSource.toDataSource("android.resource://${app.packageName}/raw/alert")), played)
        // android.text is the key of Notification.EXTRA_TEXT.
        assertEquals("Parcel at the lobby", notifications.single().extras.getString("android.text"))
        // Logged in with a domain and no SIP service running: the push restarts it.
        assertEquals(AmsipService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun pushWithoutSoundIsNeitherStoredNorShown() {
        push("""{"alert":"No sound"}""")
        assertEquals(0, PushMessageStore(app).getAll().size)
        assertEquals(0, notifications.size)
    }

    @Test
    fun changePasswordPushLogsOutAndStopsSip() {
        prefs.edit().putBoolean("isLogout", false).putString("key_domain", "sip.local").commit()
        // Gives the password-change push a running AmsipService to stop, and the finally destroys
        // it even if the push throws.
        val service = Robolectric.buildService(AmsipService::class.java).create()
        try {
            push("""{"changePassword":true,"alert":"Password changed","sound":"default"}""")
        } finally {
            service.destroy()
        }
        assertTrue(prefs.getBoolean("isLogout", false))
        assertEquals(AmsipService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // This payload carries a sound, yet a password change is neither stored nor notified.
        assertEquals(0, PushMessageStore(app).getAll().size)
        assertEquals(0, notifications.size)
    }

    @Test
    fun pushListShowsNewestFirstMarksReadAndDeletesAllAfterConfirm() {
        push("""{"alert":"First","sound":"default"}""")
        push("""{"alert":"Second","sound":"default"}""")
        // Port 0 lets the server pick a free port, which fillLogin reads back through
        // PortalServer.port().
        PortalServer.start(0)
        val activity = loggedIn()
        assertEquals(app.getString(R.string.dialog_message) + " (2)", activity.findViewById<TextView>(R.id.home_push).text.toString())
        activity.findViewById<TextView>(R.id.home_push).performClick()
        waitFor { screen(activity) is PushListFragment }
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Second, pushed last, sits at position 0: the list runs newest first, with one TextView
        // per row.
        assertEquals(listOf("Second", "First"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        // Opening the list marks every stored message read.
        assertEquals(0, PushMessageStore(app).getUnreadCount())

        activity.findViewById<TextView>(R.id.del_all).performClick()
        // Pressing del_all only opens a confirmation dialog, and nothing is deleted until its
        // positive button is pressed.
        assertEquals(2, PushMessageStore(app).getAll().size)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, PushMessageStore(app).getAll().size)
        assertEquals(0, list.childCount)
    }

    @Test
    fun bootStartsSipWhenLoggedInWithDomain() {
        prefs.edit().putBoolean("isLogout", false).putString("key_domain", "sip.local").commit()
        // The intent is not bound to a package, so Robolectric delivers it to the receivers the
        // manifest declares for this action.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AmsipService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun bootWhenLoggedOutStartsNothing() {
        prefs.edit().putBoolean("isLogout", true).putString("key_domain", "sip.local").commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService is null when no start was queued.
        assertNull(shadowOf(app).nextStartedService)
    }
}
