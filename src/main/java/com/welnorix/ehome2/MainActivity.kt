/*
 * Hosts the app's screens in one container and forwards each server request to a PortalApi
 * instance together with the caller's OkHttp callback. Login is shown on a fresh start and clears
 * the back stack, while other screens are pushed with showFragment so that Back returns to the
 * previous one. On resume it asks for camera permission and then audio permission. Logout sets the
 * isLogout flag that Fcm reads, stops the SIP service and disables push on the Parse installation.
 * Once that save succeeds, it unsubscribes from each channel the installation lists.
 */
package com.welnorix.ehome2

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager

import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.parse.SaveCallback
import com.welnorix.ehome2.api.PortalApi
import com.welnorix.ehome2.base.HomeFragment
import com.welnorix.ehome2.login.LoginFragment
import com.welnorix.ehome2.sip.AmsipService

import okhttp3.Callback

import org.json.JSONArray

class MainActivity : AppCompatActivity() {
    /**
     * Every request wrapper below goes through this single PortalApi, and responses arrive on the
     * OkHttp callback passed in.
     */
    private val serverApi = PortalApi()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Locked closed, the drawer can't be swiped open by the user.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // A recreated activity keeps the screens its fragment manager restored.
        if (savedInstanceState == null) showLoginFragment()
    }

    /** Each permission is asked once per activity; a denied one is not asked again on resume. */
    private val askedPermissions = HashSet<String>()

    override fun onResume() {
        super.onResume()
        // Checked on every resume. Only one request is raised at a time, and audio is asked once
        // camera has been answered.
        requestPermissions()
    }

    private fun requestPermissions() {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        val cameraRequestCode = 1
        val audioRequestCode = 2
        // HashSet.add returns false for a permission already asked, which moves the request on to
        // audio. Example: the first resume asks for camera; answering the dialog resumes the
        // activity again, and with camera still denied, audio is asked next.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED && askedPermissions.add(Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), cameraRequestCode)
        } else if (audioPermission != PackageManager.PERMISSION_GRANTED && askedPermissions.add(Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), audioRequestCode)
        }
    }

    /**
     * The fragment gets attempt_login only when loginWithToken is true. Otherwise it has no
     * arguments. Login starts the back stack anew: Back on it leaves rather than returning to an
     * empty container or to the screens of a session that has ended.
     */
    fun showLoginFragment(loginWithToken: Boolean = false) {
        val fragment = LoginFragment()
        if (loginWithToken) {
            fragment.arguments = Bundle().apply {
                putBoolean("attempt_login", true)
            }
        }
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // commit runs the swap asynchronously, and it throws IllegalStateException if called after
        // the activity state has been saved.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    /**
     * Home is pushed onto the back stack, so Back from it pops the transaction and brings login
     * back.
     */
    fun showHome() {
        val fragment = HomeFragment()
        showFragment(fragment)
    }

    fun showFragment(fragment: Fragment, args: Bundle? = null) {
        // Given args replace any arguments already set on the fragment, while null keeps them.
        if (args != null) {
            fragment.arguments = args
        }
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        // Back pops this transaction and restores the fragment it replaced.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun loginToServer(serverIP: String, account: String, password: String, callback: Callback) {
        serverApi.login(serverIP, account, password, callback)
    }

    /**
     * Can be called off the UI thread, as from an OkHttp callback: logout runs on the calling
     * thread, and only the dialog is posted with runOnUiThread.
     */
    fun showAuthFailedDialog() {
        logout()
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            with(builder) {
                setMessage(R.string.auth_fail)
                val dialogClickListener = DialogInterface.OnClickListener { _, _ ->
                    showLoginFragment()
                }
                setPositiveButton(R.string.logout, dialogClickListener)
                // With cancelling off, the only way out is the button, which shows login.
                setCancelable(false)
            }
            val alertDialog: AlertDialog = builder.create()
            alertDialog.show()
        }
    }

    /**
     * These lists live as long as the activity, not as long as any one fragment. devices can be
     * set only from this class, the rest from anywhere, and all of them start null.
     */
    var devices: JSONArray? = null
        private set
    var curtainList: JSONArray? = null
    var ipcamList: JSONArray? = null
    var lightList: JSONArray? = null
    var situationList: JSONArray? = null
    var loopList: JSONArray? = null
    var acList: JSONArray? = null
    var lockList: JSONArray? = null
    var gasList: JSONArray? = null

    fun getSecurityInfo(callback: Callback) {
        serverApi.getSecurityInfo(callback)
    }

    /**
     * Each wrapper forwards its arguments unchanged; indexes, actions and uuids are checked by
     * PortalApi, if at all, not here.
     */
    fun controlLight(index: Int, isOn: Boolean, callback: Callback) {
        serverApi.controlLight(index, isOn, callback)
    }

    fun controlDoor(index: Int, callback: Callback) {
        serverApi.controlDoor(index, callback)
    }

    fun controlAc(index: Int, action: String, callback: Callback) {
        serverApi.controlAc(index, action, callback)
    }

    fun controlCurtain(index: Int, action: String, callback: Callback) {
        serverApi.controlCurtain(index, action, callback)
    }

    fun setPoll(uuid: String, answer: Int, callback: Callback) {
        serverApi.setPoll(uuid, answer, callback)
    }

    fun controlGas(index: Int, callback: Callback) {
        serverApi.controlGas(index, callback)
    }

    fun setSituation(mode: String, callback: Callback) {
        serverApi.setSituation(mode, callback)
    }

    fun setSecurity(isArmed: Boolean, callback: Callback) {
        serverApi.setSecurity(isArmed, callback)
    }

    fun controlLoop(index: Int, action: String, callback: Callback) {
        serverApi.controlLoop(index, action, callback)
    }

    fun queryPoll(uuid: String, callback: Callback) {
        serverApi.queryPoll(uuid, callback)
    }

    fun queryPollResult(uuid: String, callback: Callback) {
        serverApi.queryPollResult(uuid, callback)
    }

    fun cancelReservation(uuid: String, callback: Callback) {
        serverApi.cancelReservation(uuid, callback)
    }

    fun reserveFacility(index: Int, start: String, end: String, callback: Callback) {
        serverApi.reserveFacility(index, start, end, callback)
    }

    fun getLightInfo(callback: Callback) {
        serverApi.getLightInfo(callback)
    }

    fun queryPoints(callback: Callback) {
        serverApi.queryPoints(callback)
    }

    fun queryPollList(callback: Callback) {
        serverApi.queryPollList(callback)
    }

    fun queryReservation(callback: Callback) {
        serverApi.queryReservation(callback)
    }

    fun getMessages(callback: Callback) {
        serverApi.getMessages(callback)
    }

    fun queryFacility(callback: Callback) {
        serverApi.queryFacility(callback)
    }

    /**
     * isLogout is written before the save, so Fcm stops restarting the SIP service even if the
     * installation save fails. The SIP service stops with the logout.
     */
    fun logout() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().apply {
            putBoolean("isLogout", true)
            apply()
        }
        stopService(Intent(applicationContext, AmsipService::class.java))
        val installation = ParseInstallation.getCurrentInstallation()
        // enablePush is an installation field set to false here; the save runs in the background
        // and reports to UnsubscribeCallback.
        installation.put("enablePush", false)
        installation.saveInBackground(UnsubscribeCallback)
    }

    /**
     * As an object it holds no reference to the activity, so it can outlive the activity while the
     * save is pending.
     */
    private object UnsubscribeCallback : SaveCallback {
        override fun done(e: ParseException?) {
            // On a failed save the error is dropped and no channel is unsubscribed.
            if (e == null) {
                val channels: List<String>? = ParseInstallation.getCurrentInstallation().getList<String>("channels")
                // An installation with no channels list has nothing to unsubscribe.
                if (channels != null) {
                    for (channel in channels) {
                        ParsePush.unsubscribeInBackground(channel)
                    }
                }
            }
        }
    }
}
