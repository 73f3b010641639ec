/*
 * Runs the SIP layer as an Android service built on AmsipServiceBase. On creation it fills a
 * DefaultSipAccount from the default shared preferences and hands it to the base class, then
 * returns a ServiceBinder from onBind until the service is destroyed. When the base class reports
 * an incoming call, it opens VideoCallActivity with the caller's user part, but only on API levels
 * below 29.
 */
package com.welnorix.ehome2.sip

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.preference.PreferenceManager
import com.beldanix.amsip.AmsipCall
import com.beldanix.amsip.AmsipLog
import com.beldanix.amsip.AmsipServiceBase
import com.welnorix.ehome2.sip.notifications.CallNotificationManager

class AmsipService : AmsipServiceBase() {
    /**
     * Created in onCreate and cleared in onDestroy, so onBind returns null outside that window.
     */
    private var binder: ServiceBinder? = null
    private val logTag = "AmsipService"

    override fun onSipLayerStarted() {}

    override fun onSipLayerStopped() {}

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        AmsipLog.i(logTag, "lifecycle // onCreate")
        amsipNotificationManager = CallNotificationManager(this)
        //setting the account params
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val account = DefaultSipAccount()
        with(account) {
            // Missing preferences fall back to empty strings.
            setDomain(prefs.getString("key_domain", ""))
            setUserid(prefs.getString("key_username", ""))
            setPasswd(prefs.getString("key_password", ""))
        }

        // The account and the binder are both set before super.onCreate runs.
        setAccount(account)
        binder = ServiceBinder(this)
        super.onCreate()
    }

    override fun onDestroy() {
        AmsipLog.i(logTag, "lifecycle // onDestroy")
        super.onDestroy()
        binder = null
        AmsipLog.i(logTag, "lifecycle // onDestroy: done")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed; it then
        // restarts it with a null intent.
        return START_STICKY
    }

    override fun startNewIncomingCallActivity(pCall: AmsipCall) {
        // On API 29 and above this method starts no activity.
        if (Build.VERSION.SDK_INT < 29) {
            val i = Intent()
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.setClass(applicationContext, VideoCallActivity::class.java)
            val b = Bundle()
            // Passed under the key "from"; the remote URI is cut down to its user part first.
            b.putString("from", extractUserName(pCall.remoteUri))
            i.putExtras(b)
            try {
                startActivity(i)
            } catch (e: Exception) {
                AmsipLog.e(
                    logTag,
                    "I would really be interested in a bug report // this is not supposed to happen: $e"
                )
            }
        }
    }

    private fun extractUserName(uri: String): String {
        var uri = uri
        // Keeps the text before the first "@", then the part after the first ":", so
        // "sip:door1@domain" becomes "sip:door1" and then "door1".
        if (uri.split("@").toTypedArray().isNotEmpty()) {
            uri = uri.split("@").toTypedArray()[0]
            if (uri.split(":").toTypedArray().isNotEmpty()) {
                uri = uri.split(":").toTypedArray()[1]
            }
        }
        return uri
    }
}
