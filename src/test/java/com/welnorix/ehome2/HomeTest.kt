/*
 * Checks the home screen reached after login, with a fresh PortalServer started before each test
 * and stopped after it. It covers the login round trip, including a second start that logs in on
 * its own, and the logout. It checks that every home entry opens its screen and can be backed out
 * of. It also checks that the push entry's unread count comes from the stored messages and drops
 * to zero once the list has been viewed. Each test begins from loggedIn(), and screen and waitFor
 * decide when the expected fragment is showing.
 */
package com.welnorix.ehome2

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.welnorix.ehome2.TestSupport.loggedIn
import com.welnorix.ehome2.TestSupport.screen
import com.welnorix.ehome2.TestSupport.startApp
import com.welnorix.ehome2.TestSupport.waitFor
import com.welnorix.ehome2.base.HomeFragment
import com.welnorix.ehome2.aircon.DeviceControlFragment
import com.welnorix.ehome2.base.push.PushListFragment
import com.welnorix.ehome2.base.security.SecurityFragment
import com.welnorix.ehome2.community.CommunityFragment
import com.welnorix.ehome2.db.PushMessageStore
import com.welnorix.ehome2.lock.LockFragment
import com.welnorix.ehome2.login.LoginFragment
import com.welnorix.ehome2.monitor.MonitorFragment
import com.welnorix.ehome2.situation.SituationFragment
import com.welnorix.ehome2.sip.AmsipService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portal.PortalServer

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before fun startPortal() { PortalServer.start(0) }
    @After fun stopPortal() { PortalServer.stop() }

    @Test
    fun loginShowsHomeAndLogoutReturnsToLogin() {
        // This is the first session; the second start below is a separate activity, and the logout
        // is clicked on this first one.
        val activity = loggedIn()
        assertTrue(activity.findViewById<View>(R.id.home_device).isShown)
        // the next start fills the form with what was typed and logs in on its own; holding the
        // stand-in's lock keeps its answer back until the form is read
        val again = synchronized(PortalServer::class.java) {
            // Reading the three fields inside the synchronized block checks the values the form
            // was filled with before the login's answer can move the screen on; the expected
            // address is built from the live port.
            startApp().also { a ->
                assertEquals(listOf("127.0.0.1:${PortalServer.port()}", "A101", "1234"),
                    listOf(R.id.server_ip, R.id.account, R.id.password).map { a.findViewById<EditText>(it).text.toString() })
            }
        }
        // Only after the lock is released can the held login answer bring the second activity to
        // HomeFragment.
        waitFor { screen(again) is HomeFragment }
        activity.findViewById<View>(R.id.home_logout).performClick()
        waitFor { screen(activity) is LoginFragment }
        // isLogout true in the default preferences marks the session as ended; the login tests
        // elsewhere expect it false after a successful login.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isLogout", false))
        // nextStoppedService takes the oldest stop the shadow application recorded, so the SIP
        // service must be the first service stopped.
        assertEquals(AmsipService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
        // the ended session's screens are gone: Back leaves
        activity.onBackPressed()
        // isFinishing being true means Back found no fragment left on the back stack to pop.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachEntryOpensItsScreen() {
        val activity = loggedIn()
        // Each home button id is paired with the fragment class it should show; all of them are
        // opened in turn from the same activity.
        val entries = mapOf(
            R.id.home_device to DeviceControlFragment::class.java,
            R.id.home_security to SecurityFragment::class.java,
            R.id.home_lock to LockFragment::class.java,
            R.id.home_monitor to MonitorFragment::class.java,
            R.id.home_community to CommunityFragment::class.java,
            R.id.home_situation to SituationFragment::class.java,
            R.id.home_push to PushListFragment::class.java)
        for ((id, screenClass) in entries) {
            activity.findViewById<View>(id).performClick()
            // isInstance is used because the expected class is a runtime value here, not a type
            // written in the code.
            waitFor { screenClass.isInstance(screen(activity)) }
            // Back, as often as the screen's own tabs were stacked
            while (screen(activity) !is HomeFragment) activity.supportFragmentManager.popBackStackImmediate()
        }
    }

    @Test
    fun unreadCountFollowsStoredPushesUntilTheListIsOpened() {
        // Two messages are stored before login, each through its own store instance, so the label
        // can only come from what was persisted.
        PushMessageStore(RuntimeEnvironment.getApplication()).addMessage("first")
        PushMessageStore(RuntimeEnvironment.getApplication()).addMessage("second")
        val activity = loggedIn()
        // With two stored messages, the label reads "Messages (2)".
        assertEquals("Messages (2)", activity.findViewById<Button>(R.id.home_push).text.toString())
        activity.findViewById<View>(R.id.home_push).performClick()
        waitFor { screen(activity) is PushListFragment }
        // One pop leaves the list; the label must then read 0, so opening the list counts the
        // messages as read.
        activity.supportFragmentManager.popBackStackImmediate()
        waitFor { screen(activity) is HomeFragment }
        assertEquals("Messages (0)", activity.findViewById<Button>(R.id.home_push).text.toString())
    }
}
