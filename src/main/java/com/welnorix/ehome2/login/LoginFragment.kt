/*
 * Takes the server address, account and password, stores them in the default preferences and asks
 * the host activity to log in, with this fragment as the HTTP callback. On a "Success" answer it
 * fills the activity's device lists from DeviceList, updates the push installation and its
 * channels, starts the SIP service if a SIP domain is set, and opens home. Any other answer or
 * error brings the form back with a message. onStart may log in by itself, either from an
 * attempt_login argument or when the stored isLogout flag is false, and it also turns a double
 * back press into an exit.
 */
package com.welnorix.ehome2.login

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.beldanix.amsip.AmsipServiceBase
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.parse.SaveCallback
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import com.welnorix.ehome2.sip.AmsipService
import common.lib.core.AppLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import org.json.JSONObject

class LoginFragment : BaseFragment(), Callback {

    companion object {
        /**
         * After a save that ends without error, unsubscribes the installation from every channel
         * in its "channels" list. It is used only when a rejected login first turns push off.
         */
        private val ChannelResetCallback = SaveCallback { e ->
            if (e == null) {
                val installation = ParseInstallation.getCurrentInstallation()
                //remove old push channels
                val channels = installation.getList<String>("channels")
                if (channels != null) {
                    for (oldChannel in channels) {
                        ParsePush.unsubscribeInBackground(oldChannel)
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreateView and read by attemptLogin and onStart, so both of those need the
     * view to have been created first.
     */
    private lateinit var preferences: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        preferences = PreferenceManager.getDefaultSharedPreferences(requireHostActivity())
        val serverIpView = view.findViewById<TextView>(R.id.server_ip)
        // The fields are prefilled with the values attemptLogin saved last time, or left empty
        // when nothing has been stored.
        serverIpView.text = preferences.getString("ip", "")
        val accountView = view.findViewById<TextView>(R.id.account)
        accountView.text = preferences.getString("account", "")
        val passwordView = view.findViewById<TextView>(R.id.password)
        passwordView.text = preferences.getString("password", "")
        view.findViewById<Button>(R.id.btn_sign_in).setOnClickListener { attemptLogin() }
        view.findViewById<Button>(R.id.btn_scan_qrcode).setOnClickListener { requireMainActivity().showFragment(QrScanFragment()) }
        view.findViewById<Button>(R.id.btn_sip_pref).setOnClickListener { requireMainActivity().showFragment(SipSettingsFragment()) }
        var debugString = ""
        try {
            // For a debuggable build the version label gets "-Debug" appended to the version name.
            if ((requireHostActivity().getApplicationInfo().flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debugString = "-Debug"
            }
            val packageInfo = requireHostActivity().packageManager.getPackageInfo(requireHostActivity().packageName, 0)
            view.findViewById<TextView>(R.id.version).text = packageInfo.versionName + debugString
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return view
    }

    /**
     * Kept from the last attempt because onResponse needs them after the request returns: serverIp
     * is written to the push installation and account becomes the push channel.
     */
    private var serverIp = ""
    private var account = ""
    /**
     * Zero means back has not been pressed yet on this screen.
     */
    private var lastBackPressTime: Long = 0

    private fun attemptLogin() {
        view?.let {
            val serverIpView = it.findViewById<EditText>(R.id.server_ip)
            val accountView = it.findViewById<EditText>(R.id.account)
            val passwordView = it.findViewById<EditText>(R.id.password)
            accountView.error = null
            passwordView.error = null
            serverIp = serverIpView.text.toString()
            account = accountView.text.toString()
            val password = passwordView.text.toString()
            var cancel = false
            var focusView: View? = null
            // The checks run in the order password, account, server, and each one overwrites
            // focusView, so focus lands on the topmost empty field. For example, with both account
            // and password empty, both fields get an error and focus goes to the account field.
            if (TextUtils.isEmpty(password)) {
                passwordView.error = getString(R.string.error_field_required)
                focusView = passwordView
                cancel = true
            }
            if (TextUtils.isEmpty(account)) {
                accountView.error = getString(R.string.error_field_required)
                focusView = accountView
                cancel = true
            }
            if (TextUtils.isEmpty(serverIp)) {
                serverIpView.error = getString(R.string.error_field_required)
                focusView = serverIpView
                cancel = true
            }
            // When a field is missing, no request is sent and nothing is saved.
            if (cancel) {
                focusView?.requestFocus()
            } else {
                val loginProgress = it.findViewById<View>(R.id.login_progress)
                loginProgress.visibility = View.VISIBLE
                val loginForm = it.findViewById<View>(R.id.login_form)
                loginForm.visibility = View.GONE
                // The values are stored before any answer arrives, so even a rejected attempt is
                // prefilled next time.
                preferences.edit().putString("ip", serverIp).putString("account", account).putString("password", password).apply()
                requireMainActivity().loginToServer(serverIp, account, password, this)
            }
        }
    }

    /**
     * It is called from the HTTP callbacks, so the view change is posted to the UI thread. Nothing
     * happens if the fragment no longer has a view.
     */
    private fun showLoginForm() {
        view?.let{
            requireHostActivity().runOnUiThread(object : Runnable {
                override fun run() {
                    val loginProgress = it.findViewById<View>(R.id.login_progress)
                    loginProgress.visibility = View.GONE
                    val loginForm = it.findViewById<View>(R.id.login_form)
                    loginForm.visibility = View.VISIBLE
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        view?.let {
            it.isFocusableInTouchMode = true
            it.requestFocus()
            // The listener sits on the root view, which needs the focus requested above to receive
            // key events.
            it.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                    if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        // The first back press records the time and shows a hint. A second press
                        // within 3000 ms stops AmsipService and finishes the activity, and a later
                        // one restarts the window. For example, presses at 10000 and 12500 ms exit
                        // the app, while presses at 10000 and 14000 ms only move the mark to
                        // 14000.
                        if (lastBackPressTime == 0L) {
                            lastBackPressTime = SystemClock.elapsedRealtime()
                            showToastRes(R.string.hint_press_back_to_exit2)
                        } else {
                            val time = SystemClock.elapsedRealtime()
                            if (time - lastBackPressTime < 3000) {
                                val amsipIntent = Intent(requireHostActivity().applicationContext, AmsipService::class.java)
                                requireHostActivity().stopService(amsipIntent)
                                requireMainActivity().finish()
                            } else {
                                lastBackPressTime = time
                                showToastRes(R.string.hint_press_back_to_exit2)
                            }
                        }
                        // Consuming the back key keeps the default back handling from running.
                        return true
                    }
                    return false
                }
            })
        }

        // The arguments are read once and cleared, so this screen, shown again from the back
        // stack after a logout, does not log in again with them.
        val bundle = arguments
        arguments = null

        if (bundle != null) {
            AppLog.log("接收到bundle")
            val attemptLogin = bundle.getBoolean("attempt_login")
            if (attemptLogin) attemptLogin()
        } else {
            AppLog.log("沒有bundle")
            // The default is true, so when no flag has been stored yet there is no automatic
            // login.
            if (!preferences.getBoolean("isLogout", true)) attemptLogin()
        }

    }

    /**
     * A network failure brings the form back and shows the offline message.
     */
    override fun onFailure(call: Call, e: IOException) {
        AppLog.log("連線失敗")
        showLoginForm()
        showToastRes(R.string.server_offline)
    }

    override fun onResponse(call: Call, response: Response) {
        val result = response.body!!.string()
        // Malformed JSON, missing keys and any other exception in this block bring the form back
        // with the offline message.
        try {
            val json = JSONObject(result)
            if ("Success" == json.getString("Status")) {
                // Setting isLogout to false lets onStart log in again automatically the next time
                // this screen starts without arguments.
                preferences.edit().putBoolean("isLogout", false).apply()
                //login success
                val deviceJsonArray = json.getJSONArray("DeviceList")
                // All eight lists are cleared first, so a device type missing from this answer
                // does not keep the list from an earlier login. For example, with no "Door" entry,
                // lockList stays null and the lock screen shows no rows.
                requireMainActivity().lightList = null
                requireMainActivity().acList = null
                requireMainActivity().curtainList = null
                requireMainActivity().lockList = null
                requireMainActivity().loopList = null
                requireMainActivity().gasList = null
                requireMainActivity().ipcamList = null
                requireMainActivity().situationList = null

                // Each entry is checked against the keys in a fixed order and only its first
                // matching key is read. A later entry with the same key replaces the earlier list.
                for (i in 0 until deviceJsonArray.length()) {
                    val deviceJson = deviceJsonArray.getJSONObject(i)
                    if (deviceJson.has("Light")) {
                        requireMainActivity().lightList = deviceJson.getJSONArray("Light")
                    } else if (deviceJson.has("Curtain")) {
                        requireMainActivity().curtainList = deviceJson.getJSONArray("Curtain")
                    } else if (deviceJson.has("Security")) {
                        requireMainActivity().loopList = deviceJson.getJSONArray("Security")
                    } else if (deviceJson.has("Door")) {
                        requireMainActivity().lockList = deviceJson.getJSONArray("Door")
                    } else if (deviceJson.has("AC")) {
                        requireMainActivity().acList = deviceJson.getJSONArray("AC")
                    } else if (deviceJson.has("Gas")) {
                        requireMainActivity().gasList = deviceJson.getJSONArray("Gas")
                    } else if (deviceJson.has("Ipcam")) {
                        requireMainActivity().ipcamList = deviceJson.getJSONArray("Ipcam")
                    } else if (deviceJson.has("Situation")) {
                        requireMainActivity().situationList = deviceJson.getJSONArray("Situation")
                    }
                }
                AppLog.log("lightList: " + requireMainActivity().lightList + " ")
                AppLog.log("curtainList: " + requireMainActivity().curtainList + " ")
                AppLog.log("loopList: " + requireMainActivity().loopList + " ")
                AppLog.log("lockList: " + requireMainActivity().lockList + " ")
                AppLog.log("acList: " + requireMainActivity().acList + " ")
                AppLog.log("gasList: " + requireMainActivity().gasList + " ")
                AppLog.log("ipcamList: " + requireMainActivity().ipcamList + " ")
                AppLog.log("situationList: " + requireMainActivity().situationList + " ")
                //parse push
                val installation = ParseInstallation.getCurrentInstallation()
                // enableAlarmSound defaults to true only when it is absent, so a value that was
                // stored before is kept.
                installation.put("enablePush", true)
                installation.put("ehomeServer", serverIp)
                if (!installation.has("enableAlarmSound"))
                    installation.put("enableAlarmSound", true)
                // Once the installation has been saved, the old channels are unsubscribed and the
                // account name is subscribed as the new channel.
                installation.saveInBackground(object : SaveCallback {
                    override fun done(e: ParseException?) {
                        if (e == null) {
                            //remove old push channels
                            val channels = ParseInstallation.getCurrentInstallation().getList<String>("channels")
                            if (channels != null) {
                                for (oldChannel in channels) {
                                    ParsePush.unsubscribeInBackground(oldChannel)
                                }
                            }
                            // Associate the device with a user
                            ParsePush.subscribeInBackground(account)
                        }
                    }
                })
                //sip
                val sipDomain = preferences.getString("key_domain","")!!
                // The SIP service is started only when a domain is set and no service instance
                // exists yet. On Android O and later it must be started as a foreground service.
                if (!sipDomain.isBlank() && AmsipServiceBase.getService() == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        requireHostActivity().startForegroundService(Intent(requireHostActivity().applicationContext, AmsipService::class.java))
                    } else {
                        val amsipIntent = Intent(requireHostActivity().applicationContext, AmsipService::class.java)
                        requireHostActivity().startService(amsipIntent)
                    }
                }
                requireMainActivity().showHome()
            } else {
                // For a non-Success answer, push is turned off only if the installation has never
                // had enablePush. The channels are then cleared through ChannelResetCallback.
                val currentInstallation = ParseInstallation.getCurrentInstallation()
                if (!currentInstallation.has("enablePush")) {
                    currentInstallation.put("enablePush", false)
                    currentInstallation.saveInBackground(ChannelResetCallback)
                }
                // Setting isLogout to true stops the automatic login in onStart, and a running SIP
                // service is stopped as well.
                preferences.edit().putBoolean("isLogout", true).apply()
                showLoginForm()
                showToastRes(R.string.error_incorrect_password)
                if (AmsipServiceBase.getService() != null) {
                    val amsipIntent = Intent(requireHostActivity().applicationContext, AmsipService::class.java)
                    requireHostActivity().stopService(amsipIntent)
                }
            }
        }catch (e: Exception) {
            showLoginForm()
            // isAdded guards the toast, since this can run after the fragment has left its
            // activity.
            if (isAdded) showToastRes(R.string.server_offline)
        }

    }
}
