/*
 * Starts the application and MainActivity the way the launcher does, then checks the first screen.
 * Permission prompts come one at a time, the end drawer is locked shut, and the login form shows
 * its fields, its buttons and the version label. Back leaves the app.
 */
package com.welnorix.ehome2

import android.Manifest
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /** Start as the launcher does: the application, then MainActivity with the login form. */
    @Test
    fun startShowsLoginForm() {
        assertTrue(RuntimeEnvironment.getApplication() is EhomeApplication)
        // setup() drives the activity through create, start, resume and visible, so the permission
        // request and the layout are already in place.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // camera first; audio once camera is answered, even when it was denied
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Pausing and resuming counts as the camera request being answered;
        // lastRequestedPermission then holds the audio request alone.
        controller.pause().resume()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // LOCK_MODE_LOCKED_CLOSED on the END side keeps the drawer from being swiped open while
        // the login form is shown.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(android.view.Gravity.END))
        for (id in intArrayOf(R.id.server_ip, R.id.account, R.id.password)) {
            assertTrue(activity.findViewById<EditText>(id).isShown)
        }
        for (id in intArrayOf(R.id.btn_sign_in, R.id.btn_scan_qrcode, R.id.btn_sip_pref)) {
            assertTrue(activity.findViewById<Button>(id).isShown)
        }
        // The version text must read exactly "2.0".
        assertEquals("2.0", activity.findViewById<TextView>(R.id.version).text.toString())
        // Back from a field of the form, which the form's own key listener does not see, leaves
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
