/*
 * A central logger with one tag. log writes at info level always, and debug writes at debug level
 * only while debugEnabled is on, which starts true until setDebug changes it.
 */
package common.lib.core

import android.util.Log

/**
 * The app's one logger. log lines are always written; debug lines only while debug is on.
 */
object AppLog {
    private const val TAG = "ehome"
    private var debugEnabled = true

    fun setDebug(enabled: Boolean) {
        debugEnabled = enabled
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun debug(message: String) {
        if (debugEnabled) Log.d(TAG, message)
    }
}
