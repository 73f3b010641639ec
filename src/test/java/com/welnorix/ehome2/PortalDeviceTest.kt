/*
 * Exercises the logged-in screens against PortalServer, which is started before every test and
 * stopped after it. Helpers open a home entry, select a device tab, lay out a list to fetch a row,
 * tap a button and read which drawable resource an ImageView came from. Device state is changed
 * directly in the server's JSON under its class lock. The main looper is advanced a second at a
 * time so the screens' polls pick up the change. sent() compares PortalServer.lastCommands with
 * the expected commands regardless of order.
 */
package com.welnorix.ehome2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.parse.ParseInstallation
import com.welnorix.ehome2.TestSupport.fillLogin
import com.welnorix.ehome2.TestSupport.loggedIn
import com.welnorix.ehome2.TestSupport.loggedInController
import com.welnorix.ehome2.TestSupport.screen
import com.welnorix.ehome2.TestSupport.startApp
import com.welnorix.ehome2.TestSupport.waitFor
import com.welnorix.ehome2.aircon.AirConditionerFragment
import com.welnorix.ehome2.aircon.CurtainFragment
import com.welnorix.ehome2.aircon.DeviceControlFragment
import com.welnorix.ehome2.aircon.GasFragment
import com.welnorix.ehome2.aircon.LightFragment
import com.welnorix.ehome2.base.HomeFragment
import com.welnorix.ehome2.login.LoginFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import portal.PortalServer
import java.util.concurrent.TimeUnit

/** Login, device control, security, door and situation screens against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class PortalDeviceTest {
    @Before fun startPortal() { PortalServer.start(0) }
    @After fun stopPortal() { PortalServer.stop() }

    /**
     * Clicks a home entry and returns whatever fragment replaced HomeFragment; callers check its
     * type themselves.
     */
    private fun open(a: MainActivity, id: Int): Fragment {
        a.findViewById<View>(id).performClick()
        waitFor { screen(a) !is HomeFragment }
        return screen(a)!!
    }

    private fun tab(a: MainActivity, i: Int): Fragment {
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!.select()
        // The tab's fragment goes into control_container, and waiting for isResumed ensures its
        // views exist before the test reads them.
        waitFor { a.supportFragmentManager.findFragmentById(R.id.control_container)?.isResumed == true }
        return a.supportFragmentManager.findFragmentById(R.id.control_container)!!
    }

    private fun row(f: Fragment, i: Int, list: Int = R.id.recycler_view): View {
        val rv = f.requireView().findViewById<RecyclerView>(list)
        // Measuring and laying out at a fixed 1080×1920 creates view holders for the visible rows;
        // a row outside that area has no holder, and the !! throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun tap(v: View, id: Int = R.id.button) = v.findViewById<View>(id).performClick()

    /**
     * createdFromResId gives the resource the drawable was loaded from, so asserts compare ids
     * such as R.drawable.door1 rather than bitmaps.
     */
    private fun image(v: View, id: Int = R.id.button) = shadowOf(v.findViewById<ImageView>(id).drawable).createdFromResId

    /** Waits until the first poll has answered (its progress dialog closes). */
    private fun firstPoll() = waitFor { !ShadowDialog.getLatestDialog().isShowing }

    /** Advances the clock a second at a time, running the polls, until [done] holds. */
    private fun polled(done: () -> Boolean) = waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); done() }

    /** Lets the answers to requests already sent arrive, then runs what they posted. */
    private fun settle() {
        // Answers arrive on other threads; the 300 ms sleep gives them time to post before the
        // looper runs what they posted.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads a device of one category straight from the server's state; for example,
     * device("Light", 0) is the first light. Callers hold the class lock when they change it.
     */
    private fun device(type: String, i: Int): JSONObject =
        PortalServer.state().getJSONObject("devices").getJSONArray(type).getJSONObject(i)

    private fun sent(vararg commands: String) {
        // Waits until at least as many commands as expected have arrived; sorting both sides
        // ignores order but still counts duplicates.
        waitFor { PortalServer.lastCommands.size >= commands.size }
        assertEquals(commands.sorted(), PortalServer.lastCommands.sorted())
    }

    @Test
    fun loginFillsEachListFromItsCategory() {
        val a = loggedIn()
        // Every list must be non-null after login, and each first entry's name is read from
        // whichever key it has, Name or name.
        val lists = listOf(a.lightList, a.curtainList, a.loopList, a.lockList, a.acList, a.gasList, a.ipcamList, a.situationList)
        assertEquals(listOf("Living room", "Living room curtain", "Front door", "Front door lock", "Living room AC",
            "Kitchen gas valve", "Lobby", "Home"), lists.map { it!!.getJSONObject(0).run { optString("Name", optString("name")) } })
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("isLogout", true))
        // The server address is also stored on the Parse installation under ehomeServer.
        assertEquals("127.0.0.1:${PortalServer.port()}", ParseInstallation.getCurrentInstallation().getString("ehomeServer"))
    }

    @Test
    fun loginRefusesEmptyFieldWrongPasswordAndOfflineServer() {
        val a = startApp()
        // An empty account is refused in the form itself: the field shows the required error, the
        // form stays visible and no progress is shown.
        fillLogin(a, account = "")
        assertEquals(a.getString(R.string.error_field_required), a.findViewById<EditText>(R.id.account).error)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.login_form).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.login_progress).visibility)

        // The wrong password 0000 reaches the server and comes back as an incorrect-password
        // toast, which leaves isLogout true and the login screen showing.
        fillLogin(a, password = "0000")
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.error_incorrect_password) }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("isLogout", false))
        assertTrue(screen(a) is LoginFragment)

        // an answer that is not the portal's JSON brings the form back
        PortalServer.errorPage = "<html>Bad gateway</html>"
        fillLogin(a)
        waitFor { a.findViewById<View>(R.id.login_form).visibility == View.VISIBLE &&
            ShadowToast.getTextOfLatestToast() == a.getString(R.string.server_offline) }

        // the same toast again: wait for a new one, so no answer of this test is left to the next
        val toasts = ShadowToast.shownToastCount()
        val port = PortalServer.port()
        // Stopping the server and logging in to its old port gives the unreachable case, which
        // ends in the same server_offline toast.
        PortalServer.stop()
        fillLogin(a, server = "127.0.0.1:$port")
        waitFor { ShadowToast.shownToastCount() > toasts }
        assertEquals(a.getString(R.string.server_offline), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lightsFollowThePollAndTapToggles() {
        val a = loggedIn()
        open(a, R.id.home_device)
        val lights = tab(a, 0)
        assertTrue(lights is LightFragment)
        firstPoll()
        // The first poll shows light 0 as off; setting its Status to On in the server state is
        // picked up by a later poll as the on drawable.
        assertEquals(R.drawable.selector_lightoff, image(row(lights, 0)))
        synchronized(PortalServer::class.java) { device("Light", 0).put("Status", "On") }
        polled { image(row(lights, 0)) == R.drawable.selector_lighton }
        tap(row(lights, 0))
        // Tapping a light that is on sends its opposite; the light at index 0 is numbered 1 in the
        // command.
        sent("Light 1 Off")
    }

    @Test
    fun deviceScreenKeepsItsTabAcrossPauseAndRecreation() {
        val c = loggedInController()
        open(c.get(), R.id.home_device)
        assertTrue(tab(c.get(), 0) is LightFragment)
        // After pause and resume, LightFragment must be back in the container and resumed, not
        // replaced by another tab.
        c.pause().resume()
        waitFor { c.get().supportFragmentManager.findFragmentById(R.id.control_container).let { it is LightFragment && it.isResumed } }
        // recreated (as on rotation) the screen stays, although the login's lists are gone
        c.recreate()
        // c.get() returns the new activity after recreate, so the screen is read from that
        // activity.
        waitFor { screen(c.get()) is DeviceControlFragment }
    }

    @Test
    fun airConditionerPanelSendsCommandsWithinBoundsAndKeepsSettingsPerUnit() {
        val a = loggedIn()
        open(a, R.id.home_device)
        val acs = tab(a, 1)
        assertTrue(acs is AirConditionerFragment)
        val temp = a.findViewById<TextView>(R.id.ac_temp)
        // press clicks one button the given number of times.
        val press = { id: Int, times: Int -> repeat(times) { a.findViewById<View>(id).performClick() } }
        tap(row(acs, 0))
        // The drawer slides open as the window is drawn.
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        polled { a.window.decorView.draw(canvas); a.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END) }
        // Each unit starts at 25.
        assertEquals("25", temp.text.toString())
        press(R.id.ac_power, 1)
        press(R.id.ac_mode_cool, 1)
        press(R.id.ac_fan_hi, 1)
        // Eight presses up from 25 stop at 32: only 26 through 32 are sent, seven commands, so the
        // last press sends nothing and 32 is the upper bound.
        press(R.id.ac_temp_up, 8)
        assertEquals("32", temp.text.toString())
        tap(row(acs, 1))
        assertEquals("25", temp.text.toString())
        // Ten presses down from 25 on unit 2 stop at 16: nine commands, 24 down to 16, so 16 is
        // the lower bound.
        press(R.id.ac_temp_down, 10)
        assertEquals("16", temp.text.toString())

        tap(row(acs, 0))
        // Returning to unit 1 shows its own 32, power, cool mode and high fan, so the panel keeps
        // settings per unit rather than sharing them.
        assertEquals("32", temp.text.toString())
        assertEquals(R.drawable.selector_power, image(a.window.decorView, R.id.ac_power))
        assertTrue(a.findViewById<View>(R.id.ac_mode_cool).isSelected && a.findViewById<View>(R.id.ac_fan_hi).isSelected)
        assertFalse(a.findViewById<View>(R.id.ac_mode_blast).isSelected || a.findViewById<View>(R.id.ac_fan_auto).isSelected)
        sent("AC 1 Power On", "AC 1 Mode Cool", "AC 1 Fan Hi", *(26..32).map { "AC 1 Temperature $it" }.toTypedArray(),
            *(16..24).map { "AC 2 Temperature $it" }.toTypedArray())
    }

    @Test
    fun curtainsAndGasValveSendTheirCommands() {
        val a = loggedIn()
        open(a, R.id.home_device)
        val curtains = tab(a, 2)
        assertTrue(curtains is CurtainFragment)
        // Row 1 is curtain 2; close, stop and open each send one command.
        for (id in intArrayOf(R.id.close, R.id.stop, R.id.open)) tap(row(curtains, 1), id)
        val gas = tab(a, 3)
        assertTrue(gas is GasFragment)
        // The gas command carries only the unit number, with no on or off word.
        tap(row(gas, 0))
        sent("Curtain 2 Close", "Curtain 2 Stop", "Curtain 2 Open", "Gas 1")
    }

    @Test
    fun securityFollowsThePollArmsAndTogglesLoopDetection() {
        val a = loggedIn()
        val security = open(a, R.id.home_security)
        // loop(i) picks tile i of grid_security instead of the default recycler_view.
        val loop = { i: Int -> row(security, i, R.id.grid_security) }
        firstPoll()
        // For loop 0 the test expects door1 with Status 0 and door2 with Status 1 while disarmed,
        // then door4 with Status 1 and door3 with Status 0 once armed.
        assertEquals(R.drawable.door1, image(loop(0)))
        synchronized(PortalServer::class.java) { device("Security", 0).put("Status", 1) }
        polled { image(loop(0)) == R.drawable.door2 }

        // Back door (ID 1, Index 2) is off: its flag turns on, the other loops of ID 1 keep theirs.
        tap(loop(2))
        sent("Loop 1 1 1 1 0 0 0 0 0")
        polled { image(loop(2)) == R.drawable.door1 }
        tap(loop(3)) // gas tile: no command
        tap(security.requireView(), R.id.btn_security)
        // The expected list repeats the Loop command, so lastCommands still holds the commands
        // sent earlier in the test.
        sent("Loop 1 1 1 1 0 0 0 0 0", "Security On")
        polled { image(security.requireView(), R.id.btn_security) == R.drawable.selector_security_on }
        assertEquals(R.drawable.door4, image(loop(0)))
        tap(loop(1)) // armed: no command
        synchronized(PortalServer::class.java) { device("Security", 0).put("Status", 0) }
        polled { image(loop(0)) == R.drawable.door3 }
        // The same two commands as before show that neither the tap while armed nor the status
        // change sent anything.
        sent("Loop 1 1 1 1 0 0 0 0 0", "Security On")

        val alarm = security.requireView().findViewById<Switch>(R.id.alarm_switch)
        // The alarm switch starts checked; one click sets enableAlarmSound to false on the Parse
        // installation.
        assertTrue(alarm.isChecked)
        alarm.performClick()
        assertFalse(ParseInstallation.getCurrentInstallation().getBoolean("enableAlarmSound"))
    }

    @Test
    fun securityKeepsOnePollAcrossAPauseDuringARequestAndPollsOnAfterABadAnswer() {
        val c = loggedInController()
        // Holding the class lock keeps the server's answers back while the security screen opens
        // and the activity pauses and resumes.
        synchronized(PortalServer::class.java) {
            c.get().findViewById<View>(R.id.home_security).performClick()
            // Two requests must have reached the server, so the security screen's request is in
            // flight when the pause comes.
            waitFor { PortalServer.requests.get() == 2 }
            c.pause().resume()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Once no dialog is showing, the held answers have been handled.
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }
        settle()
        // requests that reach the portal in one poll interval
        val tick = {
            val before = PortalServer.requests.get()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            settle()
            PortalServer.requests.get() - before
        }
        // One request per one-second tick shows the pause did not start a second poll beside the
        // first.
        assertEquals(1, tick())
        PortalServer.errorPage = "<html>Bad gateway</html>"
        // The first tick after errorPage is set gets the bad answer and is not counted; the next
        // tick still sends exactly one request.
        tick()
        assertEquals(1, tick())
    }

    @Test
    fun situationTapSendsTheMode() {
        val a = loggedIn()
        // Row 1 of the situation list is the Away mode.
        tap(row(open(a, R.id.home_situation), 1))
        sent("Situation Away")
    }

    @Test
    fun doorOpensUntilThePasswordChangesThenAuthFailureReturnsToLogin() {
        val a = loggedIn()
        val locks = open(a, R.id.home_lock)
        tap(row(locks, 0))
        sent("Door 1")
        // Changing the account's password on the server makes the next door request fail
        // authentication while the app still sends 1234.
        PortalServer.setPassword("A101", "4321")
        tap(row(locks, 1))
        // isLogout is already set while the auth_fail alert is showing, before its positive button
        // is pressed.
        waitFor { ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)?.text == a.getString(R.string.auth_fail) }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("isLogout", false))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { screen(a) is LoginFragment }
        // Only the first door command reached the server; the second door request sent no command.
        sent("Door 1")
    }
}
