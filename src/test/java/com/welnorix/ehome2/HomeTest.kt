package com.welnorix.ehome2

import android.view.View
import android.widget.Button
import androidx.preference.PreferenceManager
import com.welnorix.ehome2.TestSupport.loggedIn
import com.welnorix.ehome2.TestSupport.screen
import com.welnorix.ehome2.TestSupport.waitFor
import com.welnorix.ehome2.base.HomeFragment
import com.welnorix.ehome2.login.LoginFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import portal.PortalServer

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before fun startPortal() { PortalServer.start(0) }
    @After fun stopPortal() { PortalServer.stop() }

    @Test
    fun loginShowsHomeAndLogoutReturnsToLogin() {
        val activity = loggedIn()
        assertTrue(activity.findViewById<View>(R.id.home_device).isShown)
        activity.findViewById<View>(R.id.home_logout).performClick()
        waitFor { screen(activity) is LoginFragment }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isLogout", false))
    }
}
