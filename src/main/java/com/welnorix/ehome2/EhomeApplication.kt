/*
 * Sets up process-wide state when the app starts: it turns debug logging off, initializes the
 * Parse SDK with its application ID and server, then saves the current installation in the
 * background.
 */
package com.welnorix.ehome2

import android.app.Application

import com.parse.Parse
import com.parse.ParseInstallation

import common.lib.core.AppLog

class EhomeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLog.setDebug(false)
        AppLog.log("EhomeApplication onCreate")
        val configuration = Parse.Configuration.Builder(applicationContext)
        configuration.applicationId("YOUR_PARSE_APPLICATION_ID")
        configuration.clientKey(null)
        configuration.server("https://notify.example/parse/")
        Parse.initialize(configuration.build())
        ParseInstallation.getCurrentInstallation().saveInBackground()
    }
}
