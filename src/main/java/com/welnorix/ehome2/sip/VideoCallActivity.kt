/*
 * Shows a video call and lets the user answer, hang up, call dtmfOpen, mute, switch the speaker
 * and save a snapshot of the remote video. onCreate requests audio focus, wires the buttons and
 * picks the first incoming call with a positive cid and a status below 2. It answers that call at
 * once when launched with the isNotification extra, then registers itself as a service listener.
 * Answering starts a one-second duration timer and a proximity wake lock, and new-call events fill
 * activeCalls, which onResume scans for a call in progress. A remove event stops the timer and
 * finishes the activity, and onDestroy releases focus, timer, sound and wake lock and ends a call.
 */
package com.welnorix.ehome2.sip

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaActionSound
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.beldanix.amsip.AmsipCall
import com.beldanix.amsip.AmsipLog
import com.beldanix.amsip.AmsipServiceBase
import com.beldanix.amsip.AudioCompatibility
import com.beldanix.amsip.OnAmsipEventListener
import com.welnorix.ehome2.MainActivity
import com.welnorix.ehome2.R
import common.lib.core.AppLog
import app.common.util.ImageSaver

class VideoCallActivity : AppCompatActivity(), View.OnClickListener, OnAmsipEventListener {

    private lateinit var answerButton: ImageButton
    private lateinit var remoteView: MyVideoDisplay
    private lateinit var hangButton: ImageButton
    private lateinit var openButton: ImageButton
    private lateinit var photoButton: ImageButton
    private lateinit var muteButton: ImageButton
    private lateinit var speakerButton: ImageButton
    /**
     * Local record of the speaker state: toggleSpeaker flips it, onResume can set it and onPause
     * resets it to false, always together with the button background.
     */
    private var speakerOn: Boolean = false
    private lateinit var durationTextView: TextView
    private var wakeLock: PowerManager.WakeLock? = null
    private lateinit var audioManager: AudioManager
    private var currentCall: AmsipCall? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var normalBackground: Drawable? = null
    private var activeBackground: Drawable? = null
    /**
     * Holds the thread priority read in onResume so onPause can restore it after onResume lowered
     * it.
     */
    private var savedThreadPriority: Int = -4
    /**
     * Filled only by onAmsipEventCallNew, which skips entries whose cid and did pair is already
     * listed, and emptied by onAmsipEventCallRemove and onDestroy.
     */
    private var activeCalls = mutableListOf<AmsipCall>()
    private val logTag = "VideoCallActivity"
    private var displayName = ""
    /**
     * -1 means not answered yet, and updateDuration then shows 00:00. answerCall sets it to the
     * elapsedRealtime of answering.
     */
    private var callStartTime: Long = -1
    /**
     * Bound to the looper of the thread that constructs the activity, so updateRunnable runs on
     * that thread and can touch the views.
     */
    private val handler = Handler(Looper.myLooper()!!)
    private val updateRunnable = Runnable { updateDuration() }
    /** One shutter sound for every photo, released in onDestroy. */
    private val shutterSound = MediaActionSound()


    private val audioFocusListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    AppLog.log("AUDIOFOCUS_GAIN")
                }

                // Permanent loss of focus ends the call through hangUp, while a transient loss is
                // only logged and the call keeps running.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    AppLog.log("AUDIOFOCUS_LOSS")
                    hangUp()
                }

                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    AppLog.log("AUDIOFOCUS_LOSS_TRANSIENT")
                }
            }
        }

    private fun answerCall() {
        if(currentCall!= null) {
            // The call is flagged for the video GUI before the service answers it.
            currentCall!!.setOpenVideoGUI(true)
            val service = AmsipServiceBase.getService()
            if (service != null) {
                service.answerCall(currentCall)
                answerButton.isEnabled = false
                openButton.isEnabled = true
                photoButton.isEnabled = true
                muteButton.isEnabled = true
                speakerButton.isEnabled = true
                // The start time and the first timer post happen only here, so the shown duration
                // counts from answering and not from ringing.
                callStartTime = SystemClock.elapsedRealtime()
                handler.postDelayed(updateRunnable, 1000)
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                // The wake lock is acquired without a timeout and stays held until onDestroy
                // releases it.
                wakeLock = pm.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,  // screen off while the proximity sensor is covered
                    "Call:Sensor"
                )
                    wakeLock?.acquire()
            }
        }
    }

    private fun saveBitmap(bitmap: Bitmap) {
        // Check for write permission
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When permission is missing, this call only requests it with request code 42 and
            // saves nothing, so the photo is not written this time.
            ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE),
                42)
        } else {
            ImageSaver.save(this, bitmap)
        }
    }

    private fun sendDtmfOpen() {
        val service = AmsipServiceBase.getService()
        if (service != null && currentCall != null) {
            service.dtmfOpen(currentCall)
        }
    }

    /**
     * Keeps the part between the first colon and the first @. Example: "sip:door@host" splits on @
     * into "sip:door", which splits on : into ["sip", "door"], giving "door".
     */
    private fun parseDisplayName(remoteUri: String?): String {
        var sipName = remoteUri
        val spl = sipName!!.split("@").toTypedArray()
        if (spl.isNotEmpty()) {
            sipName = spl[0]
            val spl2 = sipName.split(":").toTypedArray()
            if (spl2.isNotEmpty()) {
                sipName = spl2[1]
            }
        }
        return sipName
    }


    /**
     * Handles only the first call in the service's list and returns: an incoming call is rejected
     * with 486 "Missed call", any other call is terminated. stopPlayer runs only when the list is
     * empty.
     */
    private fun hangUp() {
        val service = AmsipServiceBase.getService()
        if (service != null) {
            for (call in service.amsipCalls) {
                if (call.isIncomingCall) {
                    //offer busy
                    service.rejectCall(call, 486, "Missed call")
                } else {
                    //terminate call
                    service.terminateCall(call, null)
                }
                return //done.
            }
            //no call..
            service.stopPlayer()
        }
    }


    private fun toggleMute() {
        // Acts only on a call with a positive cid and status 2, the same test onResume uses to
        // find a call in progress. The mute state is read from the call itself, not from a local
        // flag.
        if (currentCall != null && currentCall!!.cid > 0 && currentCall!!.status == 2) {
            val service = AmsipServiceBase.getService()
            if (service != null) {
                if (currentCall!!.isMuted) {
                    Log.i("Fenlarex", "unmuteCall")
                    service.unmuteCall(currentCall)
                    muteButton.background = normalBackground
                } else {
                    Log.i("Fenlarex", "muteCall")
                    service.muteCall(currentCall)
                    muteButton.background = activeBackground
                }
            }
        }
    }

    private fun takePhoto() {
        // Snapshots whatever frame the remote view holds at this moment. With no frame yet,
        // nothing is played or saved.
        val bitmap = remoteView.incomingImage
        if(bitmap != null) {
            shutterSound.play(MediaActionSound.SHUTTER_CLICK)
            // Below Android Q the save goes through the storage permission check, and from Q on it
            // is saved directly.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                saveBitmap(bitmap)
            }
            else{
                ImageSaver.save(this, bitmap)
            }
        }
    }

    private fun toggleSpeaker() {
        if (currentCall != null) {
            val service = AmsipServiceBase.getService()
            // The same cid and status test as toggleMute, so the button does nothing before the
            // call reaches status 2.
            if (service != null && currentCall!!.cid > 0 && currentCall!!.status == 2) {
                if (speakerOn) {
                    service.setSpeakerModeOff()
                    speakerButton.background = normalBackground; speakerOn = false
                } else {
                    service.setSpeakerModeOn()
                    speakerOn = true
                    speakerButton.background = activeBackground
                }
            }
        }
    }


    /**
     * Re-posts itself every second until onAmsipEventCallRemove or onDestroy removes the
     * callbacks. Example:
     * 125 s after answering, the text is "name   02:05". Before answering (callStartTime == -1) it
     * shows 00:00.
     */
    private fun updateDuration() {
        var minutes = 0
        var seconds = 0
        if (callStartTime != -1L) {
            val currentTime = SystemClock.elapsedRealtime()
            // Integer division truncates, so 125,999 ms counts as 125 s.
            val duration = ((currentTime - callStartTime) / 1000).toInt()
            minutes = duration / 60
            seconds = duration % 60
        }
        durationTextView.text = String.format("%s   %02d:%02d", displayName, minutes, seconds)

        // Posting again from inside the runnable keeps one post pending per tick, and
        // removeCallbacks cancels it.
        handler.postDelayed(updateRunnable, 1000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppLog.log("VideoCallActivity onCreate")
        super.onCreate(savedInstanceState)
        normalBackground = ResourcesCompat.getDrawable(resources, R.drawable.shape_circle, null)
        activeBackground = ResourcesCompat.getDrawable(resources, R.drawable.shape_circle_red, null)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Starts as failed, so a result is only logged as granted when the request for this API
        // level returns granted.
        var focusresult    = AudioManager.AUDIOFOCUS_REQUEST_FAILED
        // Before Android O focus is requested with the listener and the stream type from
        // AudioCompatibility. From O on an AudioFocusRequest is built for voice communication and
        // kept, so onDestroy can abandon that same request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            focusresult    = audioManager.requestAudioFocus(
                audioFocusListener, AudioCompatibility.mAudiomanager_stream_type, AudioManager.AUDIOFOCUS_GAIN
            )
        }
        else {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            audioFocusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build()
            focusresult = audioManager.requestAudioFocus(audioFocusRequest!!)
        }

        if (focusresult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AppLog.log("AudioMode: requestAudioFocus granted")
        }

        val service = AmsipServiceBase.getService()
        //no call active ? return to main activity
        if (service != null && !service.isCalling){
            startActivity(Intent(this, MainActivity::class.java))
        }

        // From API 28 on the lock-screen and turn-on behaviour is set through activity methods,
        // and older versions use the equivalent window flags. Both keep the screen on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        setContentView(R.layout.activity_video_call)
        remoteView = findViewById(R.id.video_view2)
        answerButton = findViewById(R.id.answer_call_button)
        answerButton.setOnClickListener(this)
        hangButton = findViewById(R.id.Button_hang)
        hangButton.setOnClickListener(this)
        openButton = findViewById(R.id.Button_open)
        openButton.isEnabled = false    //enable after answering call
        openButton.setOnClickListener(this)
        photoButton = findViewById(R.id.take_photo_button)
        photoButton.isEnabled = false    //enable after answering call
        photoButton.setOnClickListener(this)
        val fullscreen = findViewById<ImageButton>(R.id.fullscreen_button)
        // The fullscreen button stays disabled and onClick has no branch for its id, so clicks on
        // it do nothing.
        fullscreen.isEnabled = false
        fullscreen.setOnClickListener(this)
        muteButton = findViewById(R.id.mute)
        muteButton.isEnabled = false    //enable after answering call
        muteButton.setOnClickListener(this)
        speakerButton = findViewById(R.id.speaker)
        speakerButton.isEnabled = false    //enable after answering call
        speakerButton.setOnClickListener(this)
        durationTextView = findViewById(R.id.voip_call_info)

        val callService = AmsipServiceBase.getService()
        if (callService != null) {
            for (call in callService.amsipCalls) {
                // Only an incoming call with a positive cid and status below 2 is taken as
                // currentCall. The break stops at the first such call, and calls that are not
                // incoming are skipped.
                if (call.cid > 0 && call.status < 2) {
                    when {
                        call.isIncomingCall -> {
                            currentCall = call
                            val remoteUri = currentCall!!.remoteUri
                            displayName = parseDisplayName(remoteUri)
                            val bundle = intent.extras
                            // When launched with the isNotification extra set, the call is
                            // answered right away instead of waiting for the answer button.
                            if (bundle != null && bundle.getBoolean("isNotification")) {
                                answerCall()
                            }
                            break
                        }
                    }
                }
            }
            // The listener is registered only if the service existed at this point, so no call
            // events reach this activity otherwise.
            callService.addListener(this)
        }
        // Initial label with a zero duration. The timer starts only in answerCall.
        durationTextView.text = String.format("%s   00:00", displayName)

    }


    /**
     * Releases audio focus, the duration timer, the shutter sound, the wake lock and any call, then
     * unregisters the listener. An exception while abandoning focus is only logged, so the rest
     * still runs.
     */
    override fun onDestroy() {
        AppLog.log("VideoCallActivity onDestroy")
        handler.removeCallbacks(updateRunnable)
        shutterSound.release()
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocus(audioFocusListener)
            } else {
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest!!)
                }
            }
        } catch (e: Exception) {
            AmsipLog.i(
                logTag,
                "AudioMode: requestAudioFocus failure"
            )
        }
        // Released before hangUp, so the screen is no longer held off by the proximity sensor
        // while the call ends.
        wakeLock?.release()
        hangUp()
        activeCalls.clear()
        val service = AmsipServiceBase.getService()
        // The listener is removed last, after hangUp, so events raised while the call ends can
        // still reach this activity.
        service?.removeListener(this)
        super.onDestroy()
    }

    /**
     * Left empty, so the back button does not leave the call screen.
     */
    override fun onBackPressed() {}


    override fun onPause() {
        AppLog.log("VideoCallActivity onPause")
        // Restores the priority saved in onResume, before the speaker is switched off and the
        // video display is paused.
        Process.setThreadPriority(savedThreadPriority)
        super.onPause()
        val service = AmsipServiceBase.getService()
        service?.setSpeakerModeOff()
        speakerOn = false
        speakerButton.background = normalBackground
        remoteView.onPauseVideoDisplay()
    }

    override fun onResume() {
        super.onResume()
        AppLog.log("VideoCallActivity onResume")
        // The current priority is saved before the thread is dropped to the lowest priority, and
        // onPause puts it back.
        savedThreadPriority = Process.getThreadPriority(Process.myTid())
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)
        var inCall: AmsipCall? = null
        // Finds the first listed call with a positive cid and status 2. Ringing calls do not
        // count, so the speaker is left alone until a call is in progress.
        for (call in activeCalls) {
            if (call.cid > 0 && call.status == 2) {
                inCall = call
                break
            }
        }
        if (inCall == null) {
            //no call currently in progress.
            return
        }
        val service = AmsipServiceBase.getService()
        // The speaker is forced on only when the call has a positive did and no headset is
        // connected. With a headset the speaker state is left as it is.
        if (service != null && inCall.did > 0) {
            if (!service.IsHeadsetConnected()) {
                service.setSpeakerModeOn()
                speakerOn = true
                speakerButton.background = activeBackground
            }
        }
    }


    /* events */
    override fun onAmsipEventCallNew(call: AmsipCall?) {
        AmsipLog.i("Fenlarex", "onAmsipEventCallNew")
        if (call == null) {
            //invalid call id .. failed call
            return
        }
        try {
            for (item in activeCalls) {
                //same call already listed: ignore, otherwise add at end of list
                if (item.cid == call.cid && item.did == call.did) {
                    AmsipLog.e(logTag, "Adding twice the same call on FragmentInCall")
                    return
                }
            }
            // Any exception from the scan or the add is caught and ignored, so this event never
            // throws back to the service.
            activeCalls.add(call)
        } catch (e: Exception) {
        }
    }

    override fun onAmsipEventCallRemove(call: AmsipCall) {
        AmsipLog.e(logTag, "onAmsipEventCallRemove")
        // Stops the timer before finishing, and finish leads to onDestroy, which releases the rest
        // and calls hangUp again.
        handler.removeCallbacks(updateRunnable)
        activeCalls.remove(call)
        finish()
    }

    override fun onClick(v: View) {
        // Dispatch by view id. The fullscreen button's id has no branch here.
        when (v.id) {
            R.id.Button_hang -> hangUp()
            R.id.answer_call_button -> answerCall()
            R.id.Button_open -> sendDtmfOpen()
            R.id.mute -> toggleMute()
            R.id.speaker -> toggleSpeaker()
            R.id.take_photo_button -> takePhoto()
        }
        }

    /* unsupported events  */
    override fun notifyAppStatus(status: Int, code: Int, reason: String?) {}
    /**
     * These callbacks have empty bodies, so the matching events leave the screen unchanged.
     */
    override fun onAmsipEventCallInitial1xxAnswerReceived(call: AmsipCall) {}
    override fun onAmsipEventCallInitial2xxAnswerReceived(call: AmsipCall) {}
    override fun onAmsipEventCallInitial2xxAnswerSent(call: AmsipCall) {}
    override fun onAmsipEventCallMediaUpdate2xxAnswerReceived(call: AmsipCall) {}
    override fun onAmsipEventCallMediaUpdate2xxAnswerSent(call: AmsipCall) {}
    override fun onAmsipEventCallOtherAnswerReceived(call: AmsipCall) {}
    override fun onAmsipEventCallOtherRequestReceived(call: AmsipCall) {}
    override fun onRegistrationEvent(rid: Int, remoteUri: String?, code: Int, reason: String?) {}
}
