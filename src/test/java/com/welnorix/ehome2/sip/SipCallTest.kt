/*
 * Drives AmsipService against ShadowAmsipTask, which plays the SIP engine and the door station.
 * startService() creates and starts the service, waits until it has registered a connectivity
 * receiver, sends CONNECTIVITY_ACTION and waits for isRegister; every test then works on that
 * registered service. Tests place and end door calls through ShadowAmsipTask and read back the
 * answers, DTMF digits, hang-ups, invites and registrations the app sent. Those lists are static
 * in the shadow, so tearDown resets them, destroys the service and stops PortalServer.
 */
package com.welnorix.ehome2.sip

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.beldanix.amsip.AmsipServiceBase
import com.beldanix.amsip.stub.ShadowAmsipTask
import com.welnorix.ehome2.Fcm
import com.welnorix.ehome2.MainActivity
import com.welnorix.ehome2.R
import com.welnorix.ehome2.TestSupport.waitFor
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import portal.PortalServer

/** The SIP layer as the app joins it; connectivity and the door's INVITE are the host's part. */
@RunWith(RobolectricTestRunner::class)
class SipCallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null until startService runs, so tearDown destroys a service only in tests that built one.
     */
    private var service: ServiceController<AmsipService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        ShadowAmsipTask.reset() // Robolectric does not call this shadow's @Resetter by itself
        PortalServer.stop()
    }

    /**
     * commit writes synchronously, before the service reads these values. Username 101 and domain
     * localhost give the registration sip:101@localhost checked below.
     */
    private fun sipAccount() = PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("key_domain", "localhost").putString("key_username", "101").putString("key_password", "pw").commit()

    /** The host's part: the system creates the started service, then the network comes up. */
    private fun startService(intent: Intent = Intent(app, AmsipService::class.java)): AmsipService {
        service = Robolectric.buildService(AmsipService::class.java, intent).create().startCommand(0, 1)
        // A broadcast sent before the service registers its receiver would reach no receiver, so
        // this waits for the registration first.
        waitFor {
            shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) }
        }
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { service!!.get().isRegister }
        return service!!.get()
    }

    @Test
    fun loginWithSipDomainStartsRegisteredService() {
        sipAccount()
        val port = PortalServer.start(0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.server_ip).setText("127.0.0.1:$port")
        activity.findViewById<EditText>(R.id.account).setText("A101")
        activity.findViewById<EditText>(R.id.password).setText("1234")
        activity.findViewById<View>(R.id.btn_sign_in).performClick()
        // Sign-in is answered on OkHttp threads, so the start arrives later. Peek leaves the
        // intent queued for nextStartedService to take.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(AmsipService::class.java.name, intent.component!!.className)
        // The service starts with the very intent the app sent.
        startService(intent)
        assertEquals(listOf("sip:101@localhost"), ShadowAmsipTask.getRegistrations().toList())
    }

    @Test
    fun doorCallAnswerOpenMuteSpeakerHangUp() {
        sipAccount()
        val sip = startService()
        val cid = ShadowAmsipTask.placeIncomingCall("<sip:door@localhost>")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The incoming INVITE shows a call notification, and its full-screen intent's saved intent
        // opens VideoCallActivity as the system would.
        waitFor { notifications.allNotifications.any { it.category == Notification.CATEGORY_CALL } }
        val ring = notifications.allNotifications.first { it.category == Notification.CATEGORY_CALL }
        val screen = Robolectric.buildActivity(VideoCallActivity::class.java, shadowOf(ring.fullScreenIntent).savedIntent)
            .setup().get()
        val call = sip.amsipCalls.single()
        fun press(id: Int) = screen.findViewById<View>(id).performClick()
        press(R.id.answer_call_button)
        waitFor { call.status == 2 }
        // The shadow records codes in order: 180 and then 200 for this call.
        assertEquals(listOf(180, 200), ShadowAmsipTask.getAnswers())
        // A second door call while one is live is answered busy.
        ShadowAmsipTask.placeIncomingCall("<sip:door@localhost>")
        waitFor { ShadowAmsipTask.getAnswers() == listOf(180, 200, 486) }
        press(R.id.Button_open)
        // Open sends the single DTMF digit # on the live call.
        assertEquals(listOf("#"), ShadowAmsipTask.getDtmf())
        press(R.id.mute)
        waitFor { call.isMuted }
        press(R.id.speaker)
        waitFor { app.getSystemService(AudioManager::class.java).isSpeakerphoneOn }
        press(R.id.Button_hang)
        waitFor { screen.isFinishing }
        // The shadow logs a hang-up only for a call it still holds, so the cid shows that the app
        // ended this call.
        assertEquals(listOf(cid), ShadowAmsipTask.getHangUps())
        assertFalse(sip.isCalling)
        assertTrue(notifications.allNotifications.none { it.category == Notification.CATEGORY_CALL })
    }

    /** The system restarts the killed sticky service with a null intent. */
    @Test
    fun stickyRestartWithNullIntent() {
        sipAccount()
        val sip = startService()
        // Calls onStartCommand directly, with startId 2 following the first start's 1.
        assertEquals(Service.START_STICKY, (sip as Service).onStartCommand(null, 0, 2))
    }

    /** Two door calls one after the other: each answered call takes the audio focus. */
    @Test
    fun eachAnsweredDoorCallTakesAudioFocus() {
        sipAccount()
        val sip = startService()
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // Each round waits for a new request object (!==), then waits for that request's listener
        // to be abandoned after the door hangs up.
        var focus = audio.lastAudioFocusRequest
        repeat(2) {
            val cid = ShadowAmsipTask.placeIncomingCall("<sip:door@localhost>")
            waitFor { sip.amsipCalls.isNotEmpty() }
            // The call is answered through the service itself, with no call screen.
            sip.answerCall(sip.amsipCalls.single())
            waitFor { audio.lastAudioFocusRequest !== focus }
            focus = audio.lastAudioFocusRequest
            ShadowAmsipTask.remoteHangUp(cid)
            waitFor { audio.lastAbandonedAudioFocusListener === focus.listener }
        }
    }

    /** The call screen is destroyed while its call goes on: its duration timer stops. */
    @Test
    fun destroyedCallScreenStopsDurationTimer() {
        sipAccount()
        val sip = startService()
        ShadowAmsipTask.placeIncomingCall("<sip:door@localhost>")
        waitFor { sip.amsipCalls.isNotEmpty() }
        // This screen is built without an intent, unlike the screen opened from the notification.
        val screen = Robolectric.buildActivity(VideoCallActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.answer_call_button).performClick()
        waitFor { sip.amsipCalls.single().status == 2 }
        screen.pause().stop().destroy()
        val duration = screen.get().findViewById<TextView>(R.id.voip_call_info)
        val shown = duration.text.toString()
        // idleFor moves the main looper's clock three seconds on and runs what falls due, so an
        // unchanged text means no timer callback altered it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(shown, duration.text.toString())
    }

    @Test
    fun outgoingCallIsRefusedByLicenceCheck() {
        sipAccount()
        val sip = startService()
        sip.initiateOutgoingCall("door", false)
        // Wait for the call job on the service's single worker thread.
        (AmsipServiceBase::class.java.getDeclaredField("mExecutorService").apply { isAccessible = true }
            .get(sip) as ExecutorService).submit {}.get()
        // The shadow logs every amsessionstart target, so an empty list means no INVITE was
        // started.
        assertEquals(listOf<String>(), ShadowAmsipTask.getInvites())
        assertFalse(sip.isCalling)
    }

    @Test
    fun changePasswordPushStopsService() {
        sipAccount()
        startService()
        // onReceive is called directly on the test thread, so no looper idle runs between it and
        // the asserts.
        Fcm().onReceive(app, Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", """{"alert":"Password changed","changePassword":true}"""))
        assertEquals(AmsipService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isLogout", false))
    }
}
