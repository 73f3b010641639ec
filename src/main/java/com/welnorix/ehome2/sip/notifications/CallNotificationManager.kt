/*
 * Turns the SIP service's status reports and call events into two notifications with fixed ids: an
 * ongoing status line and one door-call notification. It registers itself as a call listener on
 * construction, and removeListener unregisters it and cancels the call notification. A ringing
 * incoming call gets full-screen, answer and decline intents. Once the answer is sent, the same id
 * is reused for a hang-up notification, and removing a call cancels it.
 */
package com.welnorix.ehome2.sip.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.beldanix.amsip.AmsipCall
import com.beldanix.amsip.AmsipNotificationManager
import com.beldanix.amsip.AmsipServiceBase
import com.beldanix.amsip.AmsipServiceBase.AmsipNotificationBroadcastReceiver
import com.beldanix.amsip.OnAmsipEventListener
import com.welnorix.ehome2.R
import com.welnorix.ehome2.sip.VideoCallActivity

/**
 * The SIP service's notifications: its status (made the foreground notification when the service
 * reports from onCreate) and the door call. While the call rings, the notification opens
 * VideoCallActivity, answers there ("isNotification") or declines; once answered it hangs up. The
 * decline and hang-up actions go to AmsipNotificationBroadcastReceiver. It goes when the call is
 * removed.
 */
class CallNotificationManager(private val service: AmsipServiceBase) : AmsipNotificationManager, OnAmsipEventListener {
    /**
     * Taken from the service, whose lifetime bounds this object.
     */
    private val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Channels exist only from Android O, and earlier versions ignore the channel id given to
        // the builders. Creating a channel that already exists does not reset the user's settings
        // for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(STATUS_CHANNEL, "SIP status", NotificationManager.IMPORTANCE_LOW))
            manager.createNotificationChannel(NotificationChannel(CALL_CHANNEL, "Door calls", NotificationManager.IMPORTANCE_HIGH))
        }
        // Registration happens in the constructor, so events arrive as soon as the object exists;
        // removeListener undoes it.
        service.addListener(this)
    }

    override fun notifyAppStatus(status: Int, code: Int, reason: String?, fromOnCreate: Boolean) {
        // For example, status -3 with reason "Forbidden" shows "Not registered: Forbidden", and a
        // null reason leaves just "Not registered".
        val text = when (status) {
            0 -> "Registered"
            -1 -> "Registering"
            -2 -> "No SIP account"
            -4 -> "No network"
            else -> "Not registered" + (reason?.let { ": $it" } ?: "")
        }
        val notification = NotificationCompat.Builder(service, STATUS_CHANNEL)
            .setSmallIcon(R.mipmap.notification_icon)
            .setContentTitle(service.getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .build()
        // The first report from onCreate promotes the service to the foreground. Later reports
        // reuse STATUS_ID, so notify replaces that same notification in place.
        if (fromOnCreate) {
            service.startForeground(STATUS_ID, notification)
        } else {
            manager.notify(STATUS_ID, notification)
        }
    }

    override fun removeListener() {
        service.removeListener(this)
        // Also drops a leftover call notification, so none outlives the listener.
        manager.cancel(CALL_ID)
    }

    private fun showCall(call: AmsipCall, answered: Boolean) {
        // NEW_TASK is needed to start an activity from a service context.
        val open = Intent(service, VideoCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val builder = NotificationCompat.Builder(service, CALL_CHANNEL)
            .setSmallIcon(R.mipmap.notification_icon)
            .setContentTitle(call.remoteUri)
            .setContentText(if (answered) "Call in progress" else "Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(service, 0, open, 0))
        if (answered) {
            // An answered call offers only hang-up. Because the id is the same, this replaces the
            // ringing actions.
            builder.addAction(0, "Hang up", broadcast(AmsipNotificationBroadcastReceiver.ACTION_HANG_UP_ONGOING_CALL))
        } else {
            // Another request code, or the answer intent would be the content intent (extras don't count).
            val answer = Intent(open).putExtra("isNotification", true)
            // Same request code and intent as the content intent, so the system returns the same
            // PendingIntent for both.
            builder.setFullScreenIntent(PendingIntent.getActivity(service, 0, open, 0), true)
                .addAction(0, "Answer", PendingIntent.getActivity(service, 1, answer, 0))
                .addAction(0, "Decline", broadcast(AmsipNotificationBroadcastReceiver.ACTION_DECLINE_INCOMING_CALL))
        }
        // CALL_ID is shared by all calls, so a second call replaces the first call's notification.
        manager.notify(CALL_ID, builder.build())
    }

    private fun broadcast(action: String): PendingIntent =
        PendingIntent.getBroadcast(service, 0, Intent(action).setClass(service, AmsipNotificationBroadcastReceiver::class.java), 0)

    override fun onAmsipEventCallNew(call: AmsipCall?) {
        // Ignores the null tick; only incoming calls in status 0 or 1 (received or proceeding)
        // ring.
        if (call != null && call.isIncomingCall && call.status < 2) showCall(call, false)
    }

    /** The door station acknowledged the answer. */
    override fun onAmsipEventCallInitial2xxAnswerSent(call: AmsipCall) {
        showCall(call, true)
    }

    override fun onAmsipEventCallRemove(call: AmsipCall) {
        // Cancels whatever call is shown, whichever call was removed.
        manager.cancel(CALL_ID)
    }

    /**
     * Left empty; the status display comes through the AmsipNotificationManager overload that
     * carries fromOnCreate.
     */
    override fun notifyAppStatus(status: Int, code: Int, reason: String?) {}
    override fun onRegistrationEvent(rid: Int, remoteUri: String?, code: Int, reason: String?) {}
    override fun onAmsipEventCallInitial1xxAnswerReceived(call: AmsipCall) {}
    override fun onAmsipEventCallInitial2xxAnswerReceived(call: AmsipCall) {}
    override fun onAmsipEventCallMediaUpdate2xxAnswerReceived(call: AmsipCall) {}
    override fun onAmsipEventCallMediaUpdate2xxAnswerSent(call: AmsipCall) {}
    override fun onAmsipEventCallOtherAnswerReceived(call: AmsipCall) {}
    override fun onAmsipEventCallOtherRequestReceived(call: AmsipCall) {}

    companion object {
        private const val STATUS_CHANNEL = "sip_status"
        private const val CALL_CHANNEL = "door_call"
        private const val STATUS_ID = 1
        private const val CALL_ID = 2
    }
}
