/*
 * Starts AmsipService when a broadcast arrives, unless the stored "isLogout" flag is true or no
 * "key_domain" preference is saved.
 */
package com.welnorix.ehome2.sip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.preference.PreferenceManager

class BootStart : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val isLogout = prefs.getBoolean("isLogout", false)
        val domain = prefs.getString("key_domain", "")
        // A missing domain defaults to the empty string, so it counts as not configured.
        if (!isLogout && !TextUtils.isEmpty(domain)) {
            // From API 26 the service is started with startForegroundService, and older versions
            // use startService.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(
                    Intent(
                        context.applicationContext,
                        AmsipService::class.java
                    )
                )
            } else {
                context.startService(Intent(context.applicationContext, AmsipService::class.java))
            }
        }
    }
}
