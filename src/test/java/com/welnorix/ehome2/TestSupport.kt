/*
 * Holds the steps the tests share: starting MainActivity, idling the main looper until a condition
 * holds, and filling in and submitting the login form. loggedInController ties them together: it
 * starts the app, fills the form and waits until the container holds HomeFragment. PortalServer
 * must already be running, since fillLogin's default server address is read from its port.
 */
package com.welnorix.ehome2

import android.os.Looper
import android.widget.EditText
import androidx.fragment.app.Fragment
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import portal.PortalServer

/** Shared steps of the tests: the app's start, waiting for network answers, login through the form. */
object TestSupport {

    fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** OkHttp answers on its own threads and posts to the main looper: idle it until [done] holds. */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
        // The deadline is fixed once, so with the default 5000 ms and a 20 ms sleep a wait runs at
        // most about 250 rounds.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // This is checked after done(), so a condition met in the last round still passes.
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Null while the container holds no fragment.
     */
    fun screen(activity: MainActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    /** Types the portal stand-in's address and the account into the login form and signs in. */
    fun fillLogin(activity: MainActivity, account: String = "A101", password: String = "1234",
                  server: String = "127.0.0.1:${PortalServer.port()}") {
        activity.findViewById<EditText>(R.id.server_ip).setText(server)
        activity.findViewById<EditText>(R.id.account).setText(account)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<android.view.View>(R.id.btn_sign_in).performClick()
    }

    /** Starts the app and logs in to the running portal stand-in; returns on the home screen. */
    fun loggedIn(): MainActivity = loggedInController().get()

    /** As [loggedIn], keeping the controller, to pause, resume, stop or recreate the activity. */
    fun loggedInController(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also {
            fillLogin(it.get())
            waitFor { screen(it.get()) is com.welnorix.ehome2.base.HomeFragment }
        }
}
