/*
 * Covers the login screen's own jobs, using a lazily started activity and stopping PortalServer
 * after every test. A scanned QR code whose JSON carries the portal and SIP logins is stored and
 * logs in, and logout afterwards stays on the form. The SIP settings screen writes its fields back
 * on leaving, and Back must be pressed twice within three seconds to exit. Only the QR test starts
 * the server. Scanning is driven by calling the scanner view's callback directly with results
 * built by ZXing, with no camera involved.
 */
package com.welnorix.ehome2

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.welnorix.ehome2.TestSupport.screen
import com.welnorix.ehome2.TestSupport.startApp
import com.welnorix.ehome2.TestSupport.waitFor
import com.welnorix.ehome2.base.HomeFragment
import com.welnorix.ehome2.login.LoginFragment
import com.welnorix.ehome2.login.QrScanFragment
import com.welnorix.ehome2.login.SipSettingsFragment
import com.welnorix.ehome2.sip.AmsipService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import portal.PortalServer
import java.time.Duration

/** The login screen's own jobs: QR login, SIP settings and back-to-exit. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    /**
     * These are the preferences where the scanned login and the SIP settings are expected to land.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * by lazy delays startApp until a test first touches activity, so the QR test can start the
     * server before the app begins.
     */
    private val activity by lazy { startApp() }

    @After
    fun stopPortal() = PortalServer.stop()

    private fun open(button: Int) {
        activity.findViewById<View>(button).performClick()
        // Idling the main looper runs the work the click posted, so screen(activity) already
        // reflects the new fragment.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scannedCodeStoresLoginAndLogsIn() {
        val port = PortalServer.start(0)
        // The six keys map to the preference keys asserted below: ip, account and password keep
        // their names, while sip_server, sip_account and sip_password become key_domain,
        // key_username and key_password.
        val text = """{"ip":"127.0.0.1:$port","account":"A101","password":"1234","sip_server":"sip.local","sip_account":"101","sip_password":"s1"}"""
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // The index walks the 200×200 matrix row by row, with x = it % 200 and y = it / 200, so
        // pixel 201 is (1, 1); dark modules become opaque black and the rest become -1, which is
        // opaque white.
        val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) 0xFF000000.toInt() else -1 }
        // Decoding the drawn image back gives a full Result with points and raw bytes, like one
        // coming from the camera.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(200, 200, pixels))))
        // The scan's beep is the device's media: Robolectric's player accepts any sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        open(R.id.btn_scan_qrcode)
        assertTrue(screen(activity) is QrScanFragment)
        // The camera's decoder thread hands its result to the callback the fragment gave the view.
        val barcodeView = activity.findViewById<CompoundBarcodeView>(R.id.barcode_scanner).barcodeView
        // The callback is a private field of the barcode view, so it is read through
        // ReflectionHelpers.
        val callback = ReflectionHelpers.getField<BarcodeCallback>(barcodeView, "callback")
        // a code that is not a login is passed over and scanning goes on
        callback.barcodeResult(BarcodeResult(Result("hello", null, null, BarcodeFormat.QR_CODE), null))
        // JSON holding only an ip is not a full login either, so both results leave the scanner
        // showing.
        callback.barcodeResult(BarcodeResult(Result("{\"ip\":\"127.0.0.1\"}", null, null, BarcodeFormat.QR_CODE), null))
        assertTrue(screen(activity) is QrScanFragment)
        callback.barcodeResult(BarcodeResult(decoded, null))
        assertEquals(listOf("127.0.0.1:$port", "A101", "1234", "sip.local", "101", "s1"),
            listOf("ip", "account", "password", "key_domain", "key_username", "key_password").map { prefs.getString(it, null) })
        waitFor { screen(activity) is HomeFragment }
        assertFalse(prefs.getBoolean("isLogout", true))
        // logging out stays on the form: the scan's login screen, popped back to, signs in no more
        val requests = PortalServer.requests.get()
        open(R.id.home_logout)
        // The sleep gives any request the popped screen might send time to reach the server before
        // the counts are compared.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen(activity) is LoginFragment)
        assertEquals(requests, PortalServer.requests.get())
        assertTrue(prefs.getBoolean("isLogout", false))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sipSettingsAreWrittenBackOnLeaving() {
        prefs.edit().putString("key_domain", "old.local").commit()
        open(R.id.btn_sip_pref)
        assertTrue(screen(activity) is SipSettingsFragment)
        assertEquals("old.local", activity.findViewById<EditText>(R.id.domain).text.toString())
        activity.findViewById<EditText>(R.id.domain).setText("sip.local")
        activity.findViewById<EditText>(R.id.sip_account).setText("101")
        activity.findViewById<EditText>(R.id.sip_password).setText("s1")
        open(R.id.back)
        assertTrue(screen(activity) is LoginFragment)
        assertEquals(listOf("sip.local", "101", "s1"), listOf("key_domain", "key_username", "key_password").map { prefs.getString(it, null) })
    }

    private fun pressBack() {
        // A down and up pair makes a full Back key press through the activity's key dispatch,
        // unlike the onBackPressed calls used elsewhere.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun backTwiceWithinThreeSecondsExitsSlowerOnlyHints() {
        pressBack()
        // 3.5 s is past the three-second window, so the second press is treated as a new first
        // press and shows a hint again; the two toasts counted next are those two hints.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3500))
        pressBack()
        assertFalse(activity.isFinishing)
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(activity.getString(R.string.hint_press_back_to_exit2), ShadowToast.getTextOfLatestToast())
        // 2.5 s falls within the window, so this third press exits the app and stops the SIP
        // service.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500))
        pressBack()
        assertTrue(activity.isFinishing)
        assertEquals(AmsipService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }
}
