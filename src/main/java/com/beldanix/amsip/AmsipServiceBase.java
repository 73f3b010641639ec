/*
 * Runs a SIP calling stack inside an Android service and keeps the phone's audio, Bluetooth and
 * power state in step with the calls it carries. Stack events reach messageHandler, which routes
 * them by registration, call or subscription id to handlers that run as jobs on one single-thread
 * executor. Most public call actions, network changes, alarm ticks and lifecycle steps are queued
 * on that same executor, so call state in mAmsipCalls and the stack are changed in submission
 * order. onCreate queues the initialization jobs, and the receivers it registers then drive
 * StopAmsipLayer, StartAmsipLayer, RefreshAmsipLayer and registration refreshes. Listeners and the
 * notification manager receive status and call updates, and the mListeners monitor also guards
 * most compound work on the call lists.
 */
package com.beldanix.amsip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Base service running the amsip stack: call control jobs, Bluetooth headset and
 * A2DP profile handling, audio and screen state, codec setup, and the call event dispatch.
 *
 * Base service that holds per-call media state: H264 codec selection, ringback and ringtone
 * players, vibration, Bluetooth SCO routing and the screen and Wi-Fi locks.
 *
 * Base service for calls. Call actions are queued on mExecutorService as jobs rather than run on
 * the caller's thread. Subclasses supply the incoming-call screen.
 *
 * Abstract service that follows connectivity broadcasts and a wake-up alarm. It turns them into
 * StopAmsipLayer, RefreshAmsipLayer, StartAmsipLayer and register-refresh jobs, all run on
 * mExecutorService.
 */
public abstract class AmsipServiceBase extends Service {

    /**
     * Set from AmsipTask.getAmsipTask in onCreate and cleared in onDestroy. Public actions check
     * it for null and then check its thread_started and running flags before queuing. Most Job
     * methods check again when they run, because the state can change while a job waits in the
     * queue.
     */
    public AmsipTask mAmsipTask;
    /**
     * Supplied through setAccount, which has to happen before onCreate. onCreate logs and stops
     * early when it is null, and most jobs read it without a check.
     */
    private AmsipAccount mAccount;

    /**
     * Status triple that addListener replays to each new listener. The values set in this class
     * are -2 for an undefined account or a missing domain or userid, -1 while starting, -3 when
     * the network layer fails to start and -4 when the network is lost. After a registration
     * result they hold the registration event type.
     */
    public int mCurrent_status_event = -2;
    public int mCurrent_status_code = -1;
    public String mCurrent_status_reason = null;

    /**
     * Consulted when calling out: isNotAcceptable stops an outgoing call before anything is sent,
     * and isValid picks the user agent string. StartAmsipLayer calls pingServer after each start.
     */
    public AmsipLicenseCheck lcv = new AmsipLicenseCheck();

    /**
     * Counters kept between readCore calls, so usage can be computed from the difference of two
     * reads. Slot 0 holds the aggregate cpu line of /proc/stat and slot i the line that follows
     * it.
     */
    private final long[] workValues =  new long[16];
    private final long[] totalValues = new long[16];
    private final float[] cpuUsage =  new float[16];

    private final String mTag = "AmsipServiceBase";
    private static final String TAG = "AmsipServiceBase";

    /**
     * Default only; initAmsipLayer replaces it with a random port.
     */
    public static int mMssocketreader_videoport = 5676;

    /**
     * Receives stack events from mAmsipTask, which StartAmsipLayer starts with this handler. A
     * Handler built without a Looper binds to the thread that constructs the service, which for a
     * Service is the main thread, so this method runs there and only routes work. msg.obj carries
     * the native event handle as a Long. Each path either releases it here or hands it to a job
     * that releases it.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Events that arrive with no task, or before its thread has started, are ignored.
            // onDestroy sets this handler to null.
            if (mAmsipTask == null) return;
            if (!mAmsipTask.thread_started) {
                return;
            }
            long evt;
            // A what of -1 carries no event handle. Every listener gets onAmsipEventCallNew with
            // null, and nothing else is done.
            if (msg.what == -1) {
                synchronized (mListeners) {
                    for (Iterator<OnAmsipEventListener> iterator = mListeners.iterator(); iterator
                            .hasNext(); ) {
                        OnAmsipEventListener listener = iterator.next();
                        listener.onAmsipEventCallNew(null);
                    }
                }

                return;
            } else if (msg.what >= 0) evt = (Long) msg.obj;
            else evt = 0;
            // Any other negative what leaves evt at 0, and a zero handle is dropped before any
            // native accessor is called on it.
            if (evt == 0) return;
            AmsipLog.i("AmsipServiceBase", "AmsipEvent received (?" + msg.what + " "
                    + msg.arg1 + " " + msg.arg2 + ")");

            // The four ids decide which handler owns the event. They are tested in the order
            // registration, call, incoming subscription, outgoing subscription, so an event with
            // both a positive rid and a positive cid goes to the registration handler only.
            int cid = mAmsipTask.ameventgetcid(evt);
            int rid = mAmsipTask.ameventgetrid(evt);
            int nid = mAmsipTask.ameventgetnid(evt);
            int sid = mAmsipTask.ameventgetsid(evt);

            /* the specific handlers take over the event */
            if (rid > 0) {
                // The handler queues a job that owns evt and releases it after use, so this path
                // returns before the release at the end of the method.
                onAmsipRegistrationEvent(msg.what, evt);
                return;
            }
            if (cid > 0) {
                onAmsipCallEvent(msg.what, evt);
                return;
            }
            if (nid > 0) {
                onIncomingSubscriptionEvent(msg.what, evt);
                return;
            }
            if (sid > 0) {
                onOutgoingSubscriptionEvent(msg.what, evt);
                return;
            }
            // An out-of-dialog request that no id claimed. Only a MESSAGE body is shown, as a long
            // toast, but every such request is answered 200 whatever its method.
            if (msg.what == AmsipTask.EXOSIP_MESSAGE_NEW) {
                byte body_array[] = mAmsipTask.ameventgetrequestbody(evt, 0);
                String method = mAmsipTask.ameventgetmethod(evt);
                // The try covers only decoding and display. Any exception there, such as a missing
                // body or method, is printed and the 200 answer below still goes out.
                try {
                    if (method.equalsIgnoreCase("MESSAGE")) {
                        String tmp = new String(body_array, "UTF-8");
                        Toast.makeText(getApplicationContext(), "Chat Message: \n" + tmp, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                int tid = mAmsipTask.ameventgettid(evt);
                mAmsipTask.ammessageanswer(tid, 200);
            }

            // Reached by events handled in this method, including those that matched no id and
            // were not a new message. They are released here because no job took them.
            mAmsipTask.ameventrelease(evt);
        }
    };

    /**
     * The four receivers are created and registered on the executor by setupBroadcastReceiver and
     * unregistered in onDestroy. restartNetworkDetection re-registers only the network one.
     */
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    private AmsipAlarmBroadcastReceiver amsipAlarmBroadcastReceiver;
    private AmsipBroadcastReceiver amsipBroadcastReceiver;
    private AmsipPhoneStateBroadcastReceiver amsipPhoneStateBroadcastReceiver;

    /**
     * Set by setupBroadcastReceiver once the headset, alarm and phone-state receivers are
     * registered. onDestroy waits for it, restartNetworkDetection needs it, and every network job
     * checks it before queuing layer changes.
     */
    private boolean broadcastReceiversIsInitialized = false;

    /* audio */
    private	AudioManager			mAManager;
    /**
     * Single worker thread created in onCreate. It runs call state changes, stack calls and player
     * control one job at a time in submission order. It is null after onDestroy.
     */
    private ExecutorService mExecutorService;

    /**
     * Null whenever Bluetooth is off, unusable or has failed. checkBluetoothDevice opens it again,
     * and every Bluetooth failure path resets it together with the two profile proxies.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothA2dp mBluetoothA2dp;
    /**
     * Set by the headset profile scan and by ACL broadcasts, and cleared on ACL disconnect and on
     * any Bluetooth failure. Speaker switching and toggleBluetoothSupport read it to decide on SCO
     * routing.
     */
    private boolean mBluetoothDeviceIsConnected = false;
    /**
     * Follows the wired headset plug broadcast; only state 1 sets it.
     */
    private boolean mHeadsetIsConnected = false;

    /**
     * Non-null only between the first setAudioInCallMode after a normal-mode switch and the next
     * setAudioNormalMode, which abandons focus with it.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    /**
     * Screen lock created in onCreate and held while a call is active. turnKeepScreenActiveOn and
     * turnKeepScreenActiveOff take and release it together with mWifiLockCall.
     */
    private PowerManager.WakeLock mScreenWakeLock;

    private WifiManager.WifiLock mWifiLockCall;
    private static final String	 VBYANTISIP_WIFILOCK = "com.beldanix.VBYANTISIP_WIFI_LOCK";

    private static final String	 VBYANTISIP_WAKELOCK = "vbyantisip:com.beldanix.VBYANTISIP_CAUSES_WAKEUP";
    /**
     * Action of the registration refresh alarm. The receiver filter, SetAlarm and CancelAlarm all
     * build their intents from this one string, so they match.
     */
    private static final String	 VBYANTISIP_ALARM_WAKEUP = "com.beldanix.VBYANTISIP_ALARM_WAKEUP";

    /**
     * Null when idle. startRingbackJob and startRingtoneJob create or reuse the players, and
     * stopPlayerJob releases both and sets them to null.
     */
    private MediaPlayer mPlayer_ringback = null;
    private MediaPlayer mPlayer_ringtone = null;

    /**
     * Published in onCreate only after the stack and account checks pass, and cleared in
     * onDestroy. The static notification receiver reaches the service through it.
     */
    private static AmsipServiceBase mAmsipService;
    /**
     * Besides guarding its own iteration, this list's monitor is the lock for adding and removing
     * calls and for walking mAmsipCalls in the receivers. Listeners therefore see list changes and
     * their notifications together.
     */
    private final List<OnAmsipEventListener> mListeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * Live calls. Outgoing ones are added only once the stack has given them a positive cid. A
     * call that ends moves to mTerminatedAmsipCalls, but StopAmsipLayer clears this list without
     * moving them.
     */
    private List<AmsipCall> mAmsipCalls = new ArrayList<>();
    /**
     * Ended calls are kept so that late stack events can still be matched by cid and answered or
     * stopped. Only onDestroy clears this list.
     */
    private List<AmsipCall> mTerminatedAmsipCalls =  new ArrayList<>();

    private final int mMaxConcurentCall = 1;
    /**
     * Id of the current registration, from amregisterstartwithparameters. It is positive while
     * registered or trying. StopAmsipLayer sets it to 0, which stops refreshes and makes the alarm
     * skip its wake lock.
     */
    private int registration_id = 0;
    /**
     * Set by each outgoing or transfer call request and handed out once by getAutoExitApp.
     */
    private boolean mAutoExitApp = false;
    /**
     * True when the stack has just been reset by initAmsipLayer or StopAmsipLayer. StartAmsipLayer
     * then skips its own amreset and clears the flag, so a stop followed by a start resets once. A
     * second StopAmsipLayer in a row skips both amreset and onSipLayerStopped.
     */
    private boolean amreset_done = false;
    private TelephonyManager mTelephonyManager;
    private Vibrator mVibrator;
    /**
     * Guard for the in-call audio setup. It is true from setAudioInCallMode until
     * setAudioNormalMode, so each of the two runs its body once per switch.
     */
    private boolean mInCallAudioMode = false;
    /**
     * True while this service holds the audio manager in its in-call mode. The focus listener and
     * the mode switches read it to avoid redundant setMode calls.
     */
    private boolean mSoloEnabled = false;
    /**
     * mBluetoothScoOn records that SCO routing was switched on by this service, and
     * mBluetoothStartedOn that startBluetoothSco was also called. stopRoutingAudioToBluetooth
     * undoes only what they mark.
     */
    private boolean mBluetoothScoOn = false;
    private boolean mBluetoothStartedOn = false;
    /**
     * Last speaker state requested. setSpeakerModeOnJob uses it to skip repeats, and
     * closeAudioIfNotRequired uses it to decide whether to switch the speaker off.
     */
    private boolean mSpeakerModeOn;
    /**
     * Set on registration success and cleared on failure and by StopAmsipLayer.
     */
    private boolean isRegister;
    private AmsipNotificationManager mAmsipNotificationManager;
    /**
     * Target of the outgoing call currently queued or running, used to drop a second identical
     * request. The job clears it when it finishes.
     */
    private String prevent_doublecall = null;
    /**
     * Set on registration success; no code in this class clears it.
     */
    private boolean mRegistrationDone = false;


    /**
     * Brings the stack up for the current account and returns the registration id, which is
     * positive when a registration was added. It returns -999 for an undefined account and -1 when
     * amreset or the network start fails. Runs on the executor, in the order status, reset,
     * options and codecs, network, registration, event thread, alarm.
     */
    private int StartAmsipLayer() {
        // Device and stack version summary, only logged.
        String amsip_hw = "HW-INFO:" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + Build.DEVICE + "/" + Build.BRAND + "/av:"+mAmsipTask.amoptiongetversion();
        Log.i(mTag,amsip_hw);
        int err;

        /* START SIP Layer */
        if (!this.mAccount.isDefined()) {
            // With no defined account the status becomes -2 for the notification manager and the
            // listeners, and nothing in the stack is touched.
            mCurrent_status_event = -2;
            mCurrent_status_code = -1;
            mCurrent_status_reason = null;
            if(mAmsipNotificationManager!=null) mAmsipNotificationManager.notifyAppStatus(-2, -1, null, false);

            synchronized (mListeners) {
                for (Iterator<OnAmsipEventListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
                    OnAmsipEventListener listener = iterator.next();
                    listener.notifyAppStatus(-2, -1, null);
                }
            }
            return -999;
        }

        // The starting status -1 is published before any stack call, so the UI reflects the
        // attempt even if a later step fails.
        mCurrent_status_event = -1;
        mCurrent_status_code = -1;
        mCurrent_status_reason = null;
        if(mAmsipNotificationManager!=null) mAmsipNotificationManager.notifyAppStatus(-1, -1, null, false);

        synchronized (mListeners) {
            for (Iterator<OnAmsipEventListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
                OnAmsipEventListener listener = iterator.next();
                listener.notifyAppStatus(-1, -1, null);
            }
        }


        // amreset is skipped when initAmsipLayer or a StopAmsipLayer has just reset the stack. A
        // failed reset aborts the start with -1 before any option is set.
        if (!amreset_done) {
            err = this.mAmsipTask.amreset(this.mAccount.getKey_debug_level());
            if (err != 0) {
                AmsipLog.e(mTag, "amreset failed");
                return -1;
            }
        }

        // Cleared so that the next start resets again, unless a stop or init runs first.
        amreset_done = false;

        // Both branches set 1023 and 1024 on the same pair of filter names with the ids swapped,
        // so the account flag decides which name gets which id. The video output pair below
        // follows the same pattern.
        if (this.mAccount.key_use_opusbychunk_recorder) {
            this.mAmsipTask.amoptionsetoptionstring(1023, "MSFileRecOpusByChunk");
            this.mAmsipTask.amoptionsetoptionstring(1024, "MSFileRec");
        } else {
            this.mAmsipTask.amoptionsetoptionstring(1024, "MSFileRecOpusByChunk");
            this.mAmsipTask.amoptionsetoptionstring(1023, "MSFileRec");
        }

        if (this.mAccount.key_video_out_opengl) {
            this.mAmsipTask.amoptionsetoptionstring(1023, "MSVideoOutGlAndroid");
            this.mAmsipTask.amoptionsetoptionstring(1024, "MSVideoOutAndroid");
        } else {
            this.mAmsipTask.amoptionsetoptionstring(1024, "MSVideoOutGlAndroid");
            this.mAmsipTask.amoptionsetoptionstring(1023, "MSVideoOutAndroid");
        }

        // Probes hardware H.264 codecs only when an enabled one has not been found yet. It waits
        // up to 1000 ms (50 polls of 20 ms), so setupPreferenceH264Filter sees the result.
        configureH264Hardware(false, 1000);
        setupPreferenceH264Filter();

        // Each OnloadPreference call reloads the account fields that the setup method right after
        // it reads, so every start applies the currently stored preferences.
        this.mAccount.OnloadPreferenceAudioCodecs(this);
        setupAudioCodecs();

        this.mAccount.OnloadPreferenceVideoCodecs(this);
        setupVideoCodecs();

        this.mAccount.OnloadPreferenceSecondary(this);
        setupPreferenceSecondary();

        /* user agent */
        this.mAmsipTask.amoptionsetoptionstring(1200, this.mAccount.app_name +"/"+ this.mAccount.app_version +" "+ Build.MODEL +"/"+ Build.VERSION.RELEASE);
        // The account sample rate preference is converted by AudioCompatibility.getRate before it
        // is passed as audio option 5000.
        this.mAmsipTask.amoptionsetaudiooptioninteger(5000, AudioCompatibility.getRate(this.mAccount.key_samplerate));

        // Voice preferences are reloaded before the audio processing choice below.
        this.mAccount.OnloadPreferenceVoice(this);

        // The ipv6 preference becomes 2 or 0 for option 2004.
        if (this.mAccount.key_ipv6){
            this.mAmsipTask.amoptionsetoptioninteger(2004, 2);
        }else{
            this.mAmsipTask.amoptionsetoptioninteger(2004, 0);
        }

        this.mAmsipTask.amoptionsetoptioninteger(1003, 1);

        this.mAmsipTask.amoptionsetoptioninteger(1005, 1);

        // Sound card 0 is selected for input and for output. A failure is only logged and the
        // start goes on.
        err = this.mAmsipTask.amoptionselectinsoundcard(0);
        if(err != 0) AmsipLog.e(mTag, "amoptionselectinsoundcard failed");

        err = this.mAmsipTask.amoptionselectoutsoundcard(0);
        if(err != 0) AmsipLog.e(mTag, "amoptionselectoutsoundcard failed");

        AmsipLog.i(mTag, "key_apm_alternative = " + this.mAccount.key_apm_alternative);
        // The string "0" selects the webrtc processing and any other value the amsip one. Both get
        // the account earpiece flag, so at start the processing is set up for earpiece use on
        // devices that have one.
        if (this.mAccount.key_apm_alternative.equalsIgnoreCase("0")) /* no alternative filter */
            webrtcapm_configure(this.mAccount.key_haveearpiecemode);
        else
            amsipapm_configure(this.mAccount.key_haveearpiecemode);

        // The allowed SIP methods and the option tags 100rel and replaces are passed to the stack
        // as literal comma-separated strings.
        this.mAmsipTask.amoptionsetoptionstring(1204,
                "INVITE, ACK, BYE, OPTIONS, CANCEL, INFO, UPDATE, REFER, NOTIFY, MESSAGE");
        this.mAmsipTask.amoptionsetoptionstring(1203,
                "100rel, replaces");
        this.mAmsipTask.amoptionsetoptioninteger(1201,
                0);

        // The account domain goes to option 1021. A failure is logged and the start continues.
        err = this.mAmsipTask.amoptionsetoptionstring(1021,
                this.mAccount.getDomain());
        if (err != 0) AmsipLog.e(mTag, "amoptionsetipv4forgateway failed");

        if (this.mAccount.key_automaticmasquerading)
            this.mAmsipTask.amoptionsetoptioninteger(1025, 1);
        else
            this.mAmsipTask.amoptionsetoptioninteger(1025, 0);

        // The password is set only when the account has one, with an empty first argument and the
        // account userid.
        String passwd = this.mAccount.getPasswd();
        if (passwd != null)
            this.mAmsipTask.amoptionsetpassword("", this.mAccount.getUserid(), passwd);

        // SIP DSCP value from the account.
        this.mAmsipTask.amoptionsetoptioninteger(1008, this.mAccount.key_dscp_sip);

        // The two TLS labels from the preference both collapse to "TLS", and other values pass
        // unchanged. Only the verify variant also installs roots.pem as the fourth argument; the
        // second onCreate job copied that file into the files directory.
        String transport = this.mAccount.getTransport();
        if (transport.equalsIgnoreCase("TLS (Accept all certificates)")) {
            transport = "TLS";
        }

        if (transport.equalsIgnoreCase("TLS (Verify certificates)")) {
            transport = "TLS";
            String roots = new File(getFilesDir(), "roots.pem").getAbsolutePath();
            this.mAmsipTask.amoptionsettlscertificate(null, null, null, roots);
        }

        // The instance id is skipped when it is null or "0".
        String instance_id = this.mAccount.key_sip_instance;
        if(instance_id != null && !instance_id.equalsIgnoreCase("0"))
            this.mAmsipTask.amoptionsetoptionstring(1208, instance_id);

        /* start the network layer now */
        err = this.mAmsipTask.amnetworkstart(transport,
                this.mAccount.key_local_sip_port);
        // When the configured local port cannot be used, the network is started again on port 0,
        // which lets the stack choose the port.
        if (err < 0) {
            // try with 0 for auto port
            err = this.mAmsipTask.amnetworkstart(transport,
                    0);
        }
        // If both attempts fail, the status becomes -3, listeners are told, and the method returns
        // -1 without registering or starting the event thread.
        if (err < 0) {
            AmsipLog.e(mTag, "amnetworkstart failed");

            mCurrent_status_event = -3;
            mCurrent_status_code = -1;
            mCurrent_status_reason = null;
            if(mAmsipNotificationManager!=null) mAmsipNotificationManager.notifyAppStatus(-3, -1, null, false);

            synchronized (mListeners) {
                for (Iterator<OnAmsipEventListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
                    OnAmsipEventListener listener = iterator.next();
                    listener.notifyAppStatus(-3, -1, null);
                }
            }


            return -1;
        }

        // Subclass hook, called on the executor thread after the network is up and before the
        // registration is added.
        onSipLayerStarted();

        /* add the registration */
        registration_id = this.mAmsipTask.amregisterstartwithparameters(this.mAccount.getIdentity(),
                "sip:" + this.mAccount.getDomain(),
                this.mAccount.getOutboundProxy(),
                this.mAccount.getRegisterInterval(),
                this.mAccount.key_pnprovider,
                this.mAccount.key_pnparam,
                this.mAccount.key_pnprid);

        // The event thread starts only now, after the registration was added, so stack events
        // reach messageHandler from this point on.
        mAmsipTask.start(messageHandler);

        // A 32000 ms outgoing wake lock covers the first registration exchange.
        if (registration_id > 0)
            AmsipWakeLock.acquireOutgoingWakeLock(32000);

        /* initialize alarm */
        amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(), (this.mAccount.getRegisterInterval() * 4) / 5, this.mAccount.getRegisterInterval() / 5);
        // The refresh alarm is armed whether or not registration succeeded. With a register
        // interval of 600 it is set for 480 s with precision 120. A negative id is only logged and
        // then returned.
        if (registration_id < 0) AmsipLog.e(mTag, "amregisterstart failed error=" + registration_id);

        // pingServer is given the service itself.
        lcv.pingServer(this);
        return registration_id;
    }

    /**
     * Refreshes the registration and the established sessions after a change of network, without
     * tearing the stack down. The 500 ms sleep holds the single executor thread, so every queued
     * job waits behind it.
     */
    private void RefreshAmsipLayer() {
        if (mAmsipTask == null) return;

        try {
            Thread.sleep(500);
        }catch(Exception e){
            e.printStackTrace();
        }

        // Option 1037 is set to 1 before the refresh. The registration is refreshed only when a
        // registration id exists.
        mAmsipTask.amoptionsetoptioninteger(1037, 1);
        if (registration_id>0) mAmsipTask.amregisterrefresh(registration_id, mAccount.getRegisterInterval());

        // Session refreshes need the event thread, so they are skipped until it runs.
        if (!mAmsipTask.thread_started) return;

        // Only established calls (status 2) with both a positive cid and a positive did are
        // refreshed. Pending calls are left alone.
        for (Iterator<AmsipCall> iterator = mAmsipCalls.iterator(); iterator.hasNext();) {
            AmsipCall call = iterator.next();

            if (call.getCid() <= 0)
                continue;
            if (call.getDid() <= 0)
                continue;

            if(call.getStatus() == 2) mAmsipTask.amsessionrefresh(call.getDid());
        }

    }

    /**
     * Tears the stack down. Established calls are stopped, the registration is removed and the
     * event thread stopped. Every live call is then closed locally and announced as removed, media
     * is released, the alarm cancelled and the stack reset. Runs on the executor, queued by
     * network changes and by onDestroy.
     */
    private void StopAmsipLayer() {
        if (mAmsipTask == null) return;

        // Calls are stopped through the stack only while the event thread runs; otherwise they are
        // just marked below.
        if (mAmsipTask.thread_started) {
            for (Iterator<AmsipCall> iterator = mAmsipCalls.iterator(); iterator.hasNext();) {
                AmsipCall call = iterator.next();
                if (call.getCid() <= 0)
                    continue;
                if (call.getDid() <= 0)
                    continue;

                call.stop();
            }
        }

        /* send unregister first */
        if (registration_id>0)
            mAmsipTask.amregisterstop(registration_id);

        mAmsipTask.stop();

        // registration_id goes to 0, so alarm ticks and deleteRegistrationJob no longer address
        // the old registration.
        isRegister = false;
        registration_id = 0;

        // Every live call is closed locally. Pending incoming calls become missed, pending
        // outgoing ones get the internet-lost text, established ones get an end time, and all get
        // did 0 and status 3. They are not moved to mTerminatedAmsipCalls, so late events for them
        // find no call and are dropped.
        for (Iterator<AmsipCall> iterator = mAmsipCalls.iterator(); iterator.hasNext();) {
            AmsipCall call = iterator.next();

            if (call.isIncomingCall() && call.getStatus() < 2) {
                call.setDescription((String) getText(R.string.missed_call));
            }
            else if (!call.isIncomingCall() && call.getStatus() < 2) {
                call.setDescription((String) getText(R.string.internet_lost));
            }
            else if (call.getStatus() == 2) {
                Date now = (new GregorianCalendar()).getTime();
                call.setEndDate(now.getTime());
            }

            call.setDid(0);
            call.setStatus(3);

            synchronized (mListeners) {
                for (OnAmsipEventListener arrayListener : mListeners) {
                    arrayListener.onAmsipEventCallRemove(call);
                }
            }
        }

        // The list is emptied only after every listener has seen the removals.
        mAmsipCalls.clear();
        // The same media teardown as the last branch of closeAudioIfNotRequired, but done whatever
        // calls existed.
        stopPlayerJob();
        stopRoutingAudioToBluetooth();
        setAudioNormalMode();

        turnKeepScreenActiveOff();
        AudioOutput.beready = false;
        AudioInput.beready = false;

        /* remove alarm */
        amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());

        int err;
        // amreset and the onSipLayerStopped hook run only when no reset has happened since the
        // last start, so repeated stops reset once. A failed reset returns with amreset_done still
        // false, so the next stop tries again.
        if (!amreset_done) {
            err = this.mAmsipTask.amreset(mAccount.getKey_debug_level());
            if (err != 0) {
                AmsipLog.e(mTag, "amreset failed");
                return;
            }
            onSipLayerStopped();
        }

        // Marks the stack as freshly reset, which lets the next StartAmsipLayer skip its own
        // amreset.
        amreset_done = true;

    }

    /**
     * Job behind addVideo. It returns the result of call.startvideo, or -1 when the task is
     * missing or not running.
     */
    private int addVideoJob(AmsipCall call) {
        if (mAmsipTask == null) return -1;
        if (mAmsipTask.thread_started && mAmsipTask.running)
            return call.startvideo();
        return -1;
    }


    /**
     * Sets up the amsip echo processing for earpiece use (true) or speaker use (false);
     * key_apm_in_earpiecemode turns an earpiece request into the speaker path. Earpiece use
     * disables both the canceller and the limiter. Speaker use enables the limiter when
     * key_echo_limiter is set; otherwise it disables the limiter and sets the canceller from the
     * account.
     */
    private void amsipapm_configure(Boolean have_earpiece_mode) {
        if (this.mAccount.key_apm_in_earpiecemode)
            have_earpiece_mode = false;

        if (have_earpiece_mode) {
            mAmsipTask.amoptionenableechocanceller(0, 0, 0);
            AmsipLog.i(mTag, "earpiece_mode: echo canceller disabled");

            try {
                // The four limiter values come from the account. Any exception while reading or
                // applying them is only logged, so the canceller setting above stands.
                Float threshold = this.mAccount.key_threshold;
                Float speed = this.mAccount.key_speed;
                Float force = this.mAccount.key_force;
                Integer sustain = this.mAccount.key_sustain;
                mAmsipTask.amoptionsetecholimitation(0, threshold, speed, force, sustain);
                AmsipLog.i(mTag, "earpiece_mode: echo limitation disabled");
            } catch (Exception e) {
                AmsipLog.e(mTag, "amsipapm_configure // exception" + e);
            }
        } else {
            // configure echo limitation settings!
            if (this.mAccount.key_echo_limiter) {
                mAmsipTask.amoptionenableechocanceller(0, 0, 0);
                AmsipLog.i(mTag, "speaker_mode: echo canceller enabled");

                try {
                    Float threshold = this.mAccount.key_threshold;
                    Float speed = this.mAccount.key_speed;
                    Float force = this.mAccount.key_force;
                    Integer sustain = this.mAccount.key_sustain;
                    mAmsipTask.amoptionsetecholimitation(1, threshold, speed, force, sustain);
                    AmsipLog.i(mTag, "speaker_mode: echo limitation enabled");
                } catch (Exception e) {
                    AmsipLog.e(mTag, "amsipapm_configure // exception" + e);
                }
            }//END ECHO LIMITATION
            else {
                // disable echo limiter
                try {
                    Float threshold = this.mAccount.key_threshold;
                    Float speed = this.mAccount.key_speed;
                    Float force = this.mAccount.key_force;
                    Integer sustain = this.mAccount.key_sustain;
                    mAmsipTask.amoptionsetecholimitation(0, threshold, speed, force, sustain);
                    AmsipLog.i(mTag, "speaker_mode: echo limitation disabled");
                } catch (Exception e) {
                    AmsipLog.e(mTag, "amsipapm_configure // exception" + e);
                }

                // With echo cancellation on, the canceller is enabled with the values 160 and 3200
                // (1600*2).
                if (!this.mAccount.isEchoCancellation()) {
                    mAmsipTask.amoptionenableechocanceller(0, 0, 0);
                    AmsipLog.i(mTag, "speaker_mode: echo canceller disabled");
                } else {
                    mAmsipTask.amoptionenableechocanceller(1, 160, 1600*2);
                    AmsipLog.i(mTag, "speaker_mode: echo canceller enabled");
                }
            }
        }
    }

	/**
	 * Like the other call jobs, returns -1 when the task is missing or its thread is not running.
	 */
	private int answerCallJob(AmsipCall call) {
		if (mAmsipTask == null) {
			return -1;
		}
		if (mAmsipTask.thread_started == false || mAmsipTask.running == false)
			return -1;

		int i = call.answer(200, 1);
		// Only a successful answer switches from player and speaker to in-call audio.
		if (i >= 0) {
			// The player stops and the speaker goes off before setAudioInCallMode runs, so the
			// ringtone has ended and the earpiece gains are set before the in-call mode switch.
			stopPlayerJob();
			setSpeakerModeOffJob();
			setAudioInCallMode();
		}
		return i;
	}


	@SuppressLint("NewApi")
	private void checkBluetoothDevice(Context mContext) {
		// Opens the adapter only once. Every failure path below resets it to null so a later call
		// can retry.
		if (mBluetoothAdapter != null) {
			AmsipLog.i("AmsipServiceBase", "mBluetoothAdapter is already opened");
			return;
		}

		try {
			// From API 18 the adapter comes from BluetoothManager. A null manager returns here
			// with the adapter still null, so the next call tries again.
			if (Build.VERSION.SDK_INT >= 18) {
				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				if (bluetoothManager == null)
					return;
				mBluetoothAdapter = bluetoothManager.getAdapter();
			} else {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
		} catch (Exception exception) {
			AmsipLog
					.e("AmsipServiceBase",
							"Unable get bluetooth adapter",
							exception);
			mBluetoothAdapter = null;
		}
		
		// A missing adapter, as on a device without Bluetooth, ends the check before any profile
		// is requested.
		if (mBluetoothAdapter == null)
			return;

		try {
			// With Bluetooth off, all profile state is cleared so no stale headset is used.
			if (mBluetoothAdapter.isEnabled() == false) {
				// Bluetooth is not enabled
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected=false;
				return;
			}
		} catch (SecurityException e) {
			// We need Bluetooth permission to check if BT is enabled
			// app will continue but wont support bluetooth
			AmsipLog.e("AmsipServiceBase", "SecurityException occured // bluetooth support is not granted...",
					e);
			mBluetoothAdapter = null;
			return;
		}
		// Set up the proxy object to connect to the Bluetooth Headset
		// service.
		BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {

			// Runs asynchronously after getProfileProxy. The headset and A2DP fields stay null
			// until this callback arrives.
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				AmsipLog.i("AmsipServiceBase","bluetooth: onServiceConnected");
				try {
					// Both profiles share this listener and are told apart by the profile
					// argument.
					if (profile == BluetoothProfile.A2DP) {
						mBluetoothA2dp = (BluetoothA2dp) proxy;
						AmsipLog.i("AmsipServiceBase","bluetooth: onServiceConnected BluetoothProfile.A2DP");
					}
					if (profile == BluetoothProfile.HEADSET) {
						mBluetoothHeadset = (BluetoothHeadset) proxy;
						AmsipLog.i("AmsipServiceBase","bluetooth: onServiceConnected BluetoothProfile.HEADSET");
						
						// The scan only sets the flag and never clears it. Clearing is left to
						// checkIfBluetoothDeviceIsConnected and the ACL broadcasts.
						for (BluetoothDevice device : mBluetoothHeadset.getConnectedDevices()) {											
							if (mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
								AmsipLog.i("AmsipServiceBase","bluetooth: onServiceConnected headset device connected: "+device);
								mBluetoothDeviceIsConnected=true;
							}
						}
					}
				} catch (SecurityException e) {
					// We need Bluetooth permission to check if BT is enabled
					AmsipLog.e("AmsipServiceBase", "SecurityException occured // onServiceConnected // bluetooth support is not granted...",
							e);
					// Any failure in a callback drops all Bluetooth state, including the adapter,
					// so the next check starts over.
					mBluetoothAdapter = null;
					mBluetoothA2dp = null;
					mBluetoothHeadset = null;
					mBluetoothDeviceIsConnected = false;
				} catch (Exception e) {
					AmsipLog.e("AmsipServiceBase", "Exception occured // onServiceConnected // bluetooth support is broken...",
							e);
					mBluetoothAdapter = null;
					mBluetoothA2dp = null;
					mBluetoothHeadset = null;
					mBluetoothDeviceIsConnected=false;
				}
					
			}

			// Losing a profile proxy clears only that proxy. mBluetoothDeviceIsConnected keeps its
			// value until the next scan.
			public void onServiceDisconnected(int profile) {
				AmsipLog.i("AmsipServiceBase","bluetooth: onServiceDisconnected");
				try {
					if (profile == BluetoothProfile.A2DP) {
						mBluetoothA2dp = null;
						AmsipLog.i("AmsipServiceBase","bluetooth: onServiceDisconnected BluetoothProfile.A2DP");
					}
					if (profile == BluetoothProfile.HEADSET) {
						mBluetoothHeadset = null;
						AmsipLog.i("AmsipServiceBase","bluetooth: onServiceDisconnected BluetoothProfile.HEADSET");
						
					}
				} catch (SecurityException e) {
					// We need Bluetooth permission to check if BT is enabled
					AmsipLog.e("AmsipServiceBase", "SecurityException occured // onServiceDisconnected // bluetooth support is not granted...",
							e);
					mBluetoothAdapter = null;
					mBluetoothA2dp = null;
					mBluetoothHeadset = null;
					mBluetoothDeviceIsConnected=false;
				} catch (Exception e) {
					AmsipLog.e("AmsipServiceBase", "Exception occured // onServiceDisconnected // bluetooth support is broken...",
							e);
					mBluetoothAdapter = null;
					mBluetoothA2dp = null;
					mBluetoothHeadset = null;
					mBluetoothDeviceIsConnected=false;
				}
			}
		};
		// Both proxies are requested with the same listener. They arrive asynchronously, so right
		// after this method returns mBluetoothHeadset and mBluetoothA2dp may still be null and a
		// connection scan finds nothing.
		mBluetoothAdapter.getProfileProxy(mContext, serviceListener,
				BluetoothProfile.HEADSET);

		mBluetoothAdapter.getProfileProxy(mContext, serviceListener,
				BluetoothProfile.A2DP);
	}

	@TargetApi(11)
	private void checkIfBluetoothDeviceIsConnected() {
		
		try {
			// Reset before scanning so a headset that went away does not stay marked as connected.
			// Only headset devices set the flag; A2DP devices are only logged.
			mBluetoothDeviceIsConnected=false;
			// A null proxy means the profile has not connected yet or was lost, and the scan then
			// leaves the flag false.
			if (mBluetoothHeadset != null) {
				for (BluetoothDevice device : mBluetoothHeadset.getConnectedDevices()) {
					
					if (mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
						AmsipLog.i("AmsipServiceBase","bluetooth: checkIfBluetoothDeviceIsConnected headset device connected: "+device);
						mBluetoothDeviceIsConnected=true;
					}
					else if (mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
						AmsipLog.i("AmsipServiceBase","bluetooth: checkIfBluetoothDeviceIsConnected headset device connecting: "+device);
					}
					
				}
			}
					 
			
			if (mBluetoothA2dp != null) {
				for (BluetoothDevice device : mBluetoothA2dp.getConnectedDevices()) {
					if (mBluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
						AmsipLog.i("AmsipServiceBase","bluetooth: checkIfBluetoothDeviceIsConnected A2dp device connected: "+device);
					}
					else if (mBluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
						AmsipLog.i("AmsipServiceBase","bluetooth: checkIfBluetoothDeviceIsConnected A2dp device connecting: "+device);
					}
					
				}
			}
			
		} catch (SecurityException e) {
			// We need Bluetooth permission to check if BT is enabled
			AmsipLog.e("AmsipServiceBase", "SecurityException occured // checkIfBluetoothDeviceIsConnected // bluetooth support is not granted...",
					e);
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected=false;
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "Exception occured // checkIfBluetoothDeviceIsConnected // bluetooth support is broken...",
					e);
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected=false;
		}
	}
	/**
	 * Leaves audio alone while any call is connected (status 2) or still pending (status below 2).
	 * Only with no such call does it reset speaker, Bluetooth routing, audio mode, screen and
	 * readiness flags.
	 */
	private void closeAudioIfNotRequired() {
		AmsipLog.i("AmsipServiceBase", "closeAudioIfNotRequired");

		int  connected_call_counter = 0;
		// Only calls with a positive cid count in both passes.
		for (AmsipCall call : mAmsipCalls) {	
			if (call.getCid() > 0 && call.getStatus() == 2)
				connected_call_counter++;
		}
		
		// A connected call only needs the player stopped; routing and mode must stay as they are.
		if (connected_call_counter > 0) {
			stopPlayerJob();
			return;
		}

		int pending_call_counter = 0;
		for (AmsipCall call : mAmsipCalls) {
			if (call.getCid() > 0 && call.getStatus() < 2) {
				pending_call_counter++;
			}
		}

		if (pending_call_counter > 0)	
			return;
		
		// No call is live or pending from here on, so everything set up for calls is undone.
		stopPlayerJob();

		// The speaker is switched off only when it is on. setSpeakerModeOffJob may also start
		// Bluetooth routing, which the next step stops again.
		if (mSpeakerModeOn)
			setSpeakerModeOffJob();

		stopRoutingAudioToBluetooth();

		setAudioNormalMode();

		turnKeepScreenActiveOff();

		AudioOutput.beready = false;
		AudioInput.beready = false;
	}

	/**
	 * Closes whichever profile proxies are open and forgets all Bluetooth state, so the next
	 * checkBluetoothDevice starts from scratch. Called on adapter STATE_OFF and at the end of
	 * onDestroy.
	 */
	private void closeBluetoothDevice() {
		try {
			if (mBluetoothAdapter != null && mBluetoothHeadset != null)
				mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
						mBluetoothHeadset);
			if (mBluetoothAdapter != null && mBluetoothA2dp != null)
				mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP,
						mBluetoothA2dp);
			// Cleared on every path so checkBluetoothDevice will open the profiles again.
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected=false;
		} catch (SecurityException e) {
			// We need Bluetooth permission to check if BT is enabled
			AmsipLog.e("AmsipServiceBase", "SecurityException occured // closeBluetoothDevice // bluetooth support is not granted...",
					e);
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected=false;
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "Exception occured // closeBluetoothDevice // bluetooth support is broken...",
					e);
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected=false;
		}
	}

	/**
	 * Lists H.264 codecs through AmsipMediaCodecFinder on a new thread and waits a bounded time
	 * for the result. testsupport true forces the probe, as onCreate does. With false it probes
	 * only when an enabled hardware encoder or decoder has not been found yet.
	 */
	private void configureH264Hardware(final boolean testsupport, int waittime) {
		// Hardware codec probing needs API 16; below that nothing is probed.
		if (Build.VERSION.SDK_INT < 16)
			return;
		// only probe when asked to, or when an enabled hardware codec has not been found yet
		if (testsupport == false
				&& !(AmsipMediaCodecFinder.AvcEncoders.size()==0 && mAccount.key_videocodec_h264_hw_encoder)
				&& !(AmsipMediaCodecFinder.AvcDecoders.size()==0 && mAccount.key_videocodec_h264_hw_decoder))
			return;

		// Codec listing runs on its own thread so the caller waits only as long as waittime
		// allows.
		Thread t = new Thread(new Runnable() {
			@TargetApi(16)
			@Override
			public void run() {
				// init default media codec for this app
				int verbose = 1;
				try {
					// Lists "video/avc" codecs with verbose logging and the account's hardware
					// flags. An exception from the listing is only printed.
					AmsipMediaCodecFinder.ListAllMediaCodec("video/avc", verbose, mAccount.key_videocodec_h264_hw_encoder, mAccount.key_videocodec_h264_hw_decoder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		// A waittime below 20 would give zero polls, so the probe thread is left running without
		// any wait.
		if (waittime<20)
			return;
		// If nothing is loaded yet and neither hardware H.264 option is on, there is nothing worth
		// waiting for.
		if (AmsipMediaCodecFinder.codec_loaded==false)
			if (mAccount.key_videocodec_h264_hw_encoder==false && mAccount.key_videocodec_h264_hw_decoder==false)
				return;
		try {
			// Waits in 20 ms steps, bounded by waittime. A waittime of 500 gives 25 polls, about
			// 500 ms at most. The wait ends early once codec_loaded turns true.
			int loopnumber=waittime/20;
			while (AmsipMediaCodecFinder.codec_loaded==false && loopnumber > 0) {
				Thread.sleep(20);
				loopnumber--;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
		
	/**
	 * Copies a raw resource into the app's files directory once. For filename "holdmusic.wav" and
	 * folder "/rings" the target is <filesDir>/rings/holdmusic.wav. A failed directory creation is
	 * only logged; the file creation below then throws and is caught.
	 */
	private void createFileFromRessource(String filename, String folder, int ressource) {
		// The folder is appended as plain text, so it needs a leading separator, as in "/sounds".
		// mkdir creates just one level.
		String path = getApplication().getApplicationContext().getFilesDir()
				.getAbsolutePath()
				+ folder;
		File file = new File(path, filename);
		try {
			File storedir = new File(path);
			if (!storedir.exists()) {
				boolean creating = storedir.mkdir();
				if (creating) {
					AmsipLog.i("AmsipServiceBase", folder + " directory Created");
				} else {
					AmsipLog.e("AmsipServiceBase", folder + " directory Not created");
				}
			}

			// An existing file is never overwritten, so a changed resource is not copied again.
			if (!file.exists()) {
				if (file.createNewFile()) {
					// ok
				} else
					return;
			} else {
				// already exists
				return;
			}

			// Both streams are closed when the block ends, including when the copy throws.
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				 BufferedInputStream bis = new BufferedInputStream(getResources().openRawResource(ressource))) {
				byte[] buffer = new byte[2048];
				int bread;
				// read returns -1 at end of stream, which ends the loop.
				while ((bread = bis.read(buffer)) > 0) {
					bos.write(buffer, 0, bread);
				}
				bos.flush();
			}
			AmsipLog.i("AmsipServiceBase", file.getAbsolutePath() + " Created");
		} catch (IOException e) {
			e.printStackTrace();
			// A partial copy is removed, so the next call copies the resource again.
			file.delete();
			return;
		}
	}	
	
	/**
	 * Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 * @return The number of cores, or 1 if failed to get result
	 */
	private int getNumCores() {
	    //Private Class to display only CPU devices in the directory listing
	    class CpuFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            //Check if filename is "cpu", followed by one or more digits
	            if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
	                return true;
	            }
	            return false;
	        }      
	    }
	 
	    // A missing directory makes listFiles return null. The resulting exception falls back to
	    // 1. "cpu0" and "cpu12" count, but "cpufreq" does not.
	    try {
	        //Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        //Filter to only list the devices we care about
	        File[] files = dir.listFiles(new CpuFilter());
	        //Return the number of cores (virtual CPU devices)
	        return files.length;
	    } catch(Exception e) {
	        //Default to return 1 core
	        return 1;
	    }
	}

	/**
	 * Returns the static instance, which can be null.
	 */
	public static AmsipServiceBase getService() {
		return mAmsipService;
	}

	/**
	 * Job behind holdCall. holdmusic is a file path handed on to call.hold, and -1 means the task
	 * was missing or not running.
	 */
	private int holdCallJob(AmsipCall call, String holdmusic) {
		if (mAmsipTask == null) {
			return -1;
		}
		if (mAmsipTask.thread_started == false || mAmsipTask.running == false)
			return -1;

		return call.hold(holdmusic);
	}

	/**
	 * The stack's first setup, run once as the third onCreate job: aminit with the debug level, a
	 * random video port, audio registration and the H.264 filter. Setting amreset_done at the end
	 * lets the first StartAmsipLayer skip its amreset.
	 */
	@SuppressLint("DefaultLocale")
	private void initAmsipLayer() {
		int ret = 0;
		// Stops on any nonzero result, leaving amreset_done false.
		ret = mAmsipTask.aminit(mAccount.getKey_debug_level());
		if (ret != 0) {
			return;
		}
	
		// Picks a per-process video port in 50101..50980. The random factor is below 1, so the
		// product is below 880 and the cast yields 0..879. For example, 0.5 gives 440 + 50101 =
		// 50541.
		mMssocketreader_videoport = (int)(Math.random()*880)+50101;
		AmsipLog.i("AmsipServiceBase", "AmsipServiceVideoEnc will use mssocketreader video port = "
				+ mMssocketreader_videoport);
		// The chosen port goes to the stack as option -1000 and is also kept in the public static
		// field.
		mAmsipTask.amoptionsetoptioninteger(-1000,
				mMssocketreader_videoport);
		mAmsipTask.registeraudio();
				
		// The H.264 selection uses whatever the onCreate probe has found so far. If codec listing
		// has not finished, nothing is selected here; StartAmsipLayer runs the selection again
		// later.
		setupPreferenceH264Filter();
		
		amreset_done = true;
	}

	/**
	 * Builds and starts an outgoing call on the executor. is_video 1 requests video, and
	 * replace_cid and replace_did link the new call to the call being transferred. Every early
	 * return drops the request without telling the listeners.
	 */
	private void initiateOutgoingCallJob(String number, int is_video,
			int replace_cid, int replace_did) {
		// An undefined account drops the request.
		if (!mAccount.isDefined()) {
			return;
		}
		if (mAmsipTask.thread_started == false || mAmsipTask.running == false)
			return;

		int alive_session_number = 0;
		for (AmsipCall acall : mAmsipCalls) {
			if (acall.getCid() > 0) {
				if (acall.getStatus() <= 2) {
					alive_session_number++;
				}
			}
		}
		// At most two live sessions (cid > 0, status up to 2) are allowed. A third call is dropped
		// silently, with no listener notified.
		if (alive_session_number >= 2) {
			return;
		}

		boolean standard_enum_query = false;

		// Trimming comes first, so "  1234 " is both dialled and displayed as "1234".
		number = number.trim();
		// Keeps the trimmed input as typed. The remote URI shown for the call is this value, not
		// the ENUM result or the sip: form built below.
		String dialedNumber = number;
		// ENUM is tried only for numbers beginning with "+". e164.arpa is queried first, and
		// enum.enumer.org only when the first lookup gave nothing.
		if (number.startsWith("+") && (mAccount.key_enum_e164arpa || mAccount.key_enum_enumererorg)) {
			String realm = "e164.arpa";

			String udnumber = null;
			if (mAccount.key_enum_e164arpa) {
				// On a hit the ENUM result replaces the number and marks the call as
				// ENUM-resolved, which the provider bypass below checks.
				udnumber = mAmsipTask.amoptionenumlookup(realm, number, null);
				if (udnumber != null) {
					realm = "e164.arpa";
					number = udnumber;
					standard_enum_query = true;
				}
			}

			if (udnumber == null && mAccount.key_enum_enumererorg) {
				udnumber = mAmsipTask.amoptionenumlookup("enum.enumer.org", number, null);
				if (udnumber != null) {
					realm = "enum.enumer.org";
					number = udnumber;
					standard_enum_query = true;
				}
			}
		}

		if (number.startsWith("sip:") || number.startsWith("sips:")
				|| number.startsWith("tel:") || number.startsWith("\"")
				|| number.endsWith(">")) {
			// do nothing
		} else {
			String newid;
			newid = String.format("sip:%s@%s", number, mAccount.getDomain());
			number = newid;
		}

		// The call starts with tid, cid and did at 0 and status 0. The transfer ids point at the
		// call that sent REFER, so progress on this call can be reported back to it.
		AmsipCall call = new AmsipCall();
		call.setTid(0);
		call.setCid(0);
		call.setDid(0);
		call.setStatus(0);
		call.setRemoteUri(dialedNumber);
		call.setTransferCid(replace_cid);
		call.setTransferDid(replace_did);
		// A voice call becomes video when the account enables video for outgoing calls. Only the
		// value 1 turns video on.
		if (is_video == 0) {
			if (mAccount.key_video_enableinoutgoingcalls) {
				is_video = 1;
			}
		}
		if (is_video == 1) {
			call.setVideoStarted(true);
			call.setOpenVideoGUI(true);
		}

		// The licence check runs after the call object is built but before anything is sent. A
		// rejected call is neither stored nor announced.
		if (this.lcv.isNotAcceptable()) {
			return;
		}

		// The account domain as a sip URI is passed as the third session argument. The outbound
		// proxy, when set, goes in the fourth as a loose-route header.
		String contactHeader = "sip:" + mAccount.getDomain();
		String routeHeader = null;
		if (mAccount.getOutboundProxy() != null
				&& mAccount.getOutboundProxy().length() > 0) {
			// An outbound proxy "proxy.example.org" gives the route "<sip:proxy.example.org;lr>".
			routeHeader = "<sip:" + mAccount.getOutboundProxy() + ";lr>";
		}

		// When ENUM succeeded and the provider is bypassed, the route is dropped and the target
		// comes from the ENUM URI's own domain and port. A URI with no domain aborts the call.
		if (mAccount.key_enum_bypass_provider && standard_enum_query == true) {
			String domain = mAmsipTask.amurigetdomain(number);
			if (domain == null) {
				return;
			}
			int port = mAmsipTask.amurigetport(number);	
			routeHeader = null;
			contactHeader = "sip:" + domain;
			if (port > 0) {
				contactHeader+=":"+port;
			}
		}

		String useragent;
		// An invalid licence adds " LCV/" and the reason to the user agent string.
		if (this.lcv.isValid()==false) {
			useragent = mAccount.app_name + "/" + mAccount.app_version + " "
					+ android.os.Build.MODEL + "/"
					+ android.os.Build.VERSION.RELEASE 
					+ " LCV/" + this.lcv.getReason();
		} else {
			useragent = mAccount.app_name + "/" + mAccount.app_version + " "
					+ android.os.Build.MODEL + "/"
					+ android.os.Build.VERSION.RELEASE;
		}
		// The user agent string is set on the stack before the session is started.
		mAmsipTask.amoptionsetoptionstring(
				1200, useragent);

		// The session start returns the new cid, which is positive on success.
		if (is_video == 1){
			call.setCid(mAmsipTask.amsessionstartwithvideo(mAccount.getIdentity(), number,
					contactHeader, routeHeader));
		}
		else{
			call.setCid(mAmsipTask.amsessionstart(mAccount.getIdentity(), number,
					contactHeader, routeHeader));
		}

		// A cid above 0 means the session started. The call is stored and announced under the
		// listener lock, so listeners never see a call missing from the list. A failed start
		// leaves no trace.
		if (call.getCid() > 0) {
			synchronized (mListeners) {
				mAmsipCalls.add(call);
				for (OnAmsipEventListener listener : mListeners) {
					listener.onAmsipEventCallNew(call);
				}
			}
			// The screen and Wi-Fi locks are taken only once a call has actually started.
			turnKeepScreenActiveOn();
			// Audio is flagged ready early only when the account asks for fast setup.
			// closeAudioIfNotRequired clears these flags again.
			if (mAccount.key_audio_fastoutputsetup)
				AudioOutput.beready = true;
			if (mAccount.key_audio_fastinputsetup)
				AudioInput.beready = true;
		}
		
	}

	/**
	 * Job behind muteCall. It returns -1 when the task is missing or not running, otherwise the
	 * result of call.mute.
	 */
	private int muteCallJob(AmsipCall call) {
		if (mAmsipTask == null) {
			return -1;
		}
		if (mAmsipTask.thread_started == false || mAmsipTask.running == false)
			return -1;

		return call.mute();
	}

	/**
	 * Job behind offHoldCall, with the same guard; it returns the result of call.offhold.
	 */
	private int offHoldCallJob(AmsipCall call) {
		if (mAmsipTask == null) {
			return -1;
		}
		if (mAmsipTask.thread_started == false || mAmsipTask.running == false)
			return -1;

		return call.offhold();
	}

	/**
	 * Queues onAmsipCallEventJob for a call event; the job releases evt when it is done.
	 */
	private void onAmsipCallEvent(final int event, final long evt) {
		try {
			// Call events are handled on the executor, not on the thread that delivered them.
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase", "job(start) onAmsipCallEventJob [evt="
							+ event + "]");
					onAmsipCallEventJob(event, evt);
					// The event is released only after the job has used it, on the executor
					// thread. Moving this before the job call would hand the job a released event.
					mAmsipTask.ameventrelease(evt);
					AmsipLog.i("AmsipServiceBase", "job(end) onAmsipCallEventJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "job(failure) onAmsipCallEventJob");
			e.printStackTrace();
		}
	}

	// Call status values used below: 0 received, 1 proceeding, 2 established, 3 terminated.
	private void onAmsipCallEventJob(final int callEvent, final long evt) {
		// Handles one call event on the executor. It finds the live call by cid, creates a call
		// for a new INVITE, deals with late events for ended calls, and otherwise updates the live
		// call, its audio and the listeners. A zero handle is ignored.
		if (evt==0) return;
		final int tid = this.mAmsipTask.ameventgettid(evt);
		final int cid = this.mAmsipTask.ameventgetcid(evt);
		final int did = this.mAmsipTask.ameventgetdid(evt);

		// Only live calls with a positive cid can match, so cid 0 never matches.
		AmsipCall amsipCall = null;
		for (AmsipCall iamsipCall : this.mAmsipCalls) {
			if (iamsipCall.getCid()>0 && iamsipCall.getCid()==cid) {
				amsipCall = iamsipCall;
				break;
			}
		}
		if (amsipCall==null) {
			if (callEvent == AmsipTask.EXOSIP_CALL_INVITE) {
				// new incoming INVITE
				int activecall = 0;
				// Live calls are those with a positive cid and a status up to 2.
				for (AmsipCall iamsipCall : this.mAmsipCalls) {
					if (iamsipCall.getCid()>0 && iamsipCall.getStatus() <= 2)
						activecall++;
				}
				// the INVITE may replace an existing call
				int replaces_cid = this.mAmsipTask.amsessionfindbyreplaces(evt);
				// A positive replaces cid stops the old call, and the new one is answered at once
				// below. Without it, any live call makes the INVITE get 486 and a single short
				// vibration; repeat -1 plays the pattern once.
				if (replaces_cid>0) {
					for (AmsipCall iamsipCall : this.mAmsipCalls) {
						if (iamsipCall.getCid() == replaces_cid) {
							iamsipCall.stop();
						}
					}
				} else if (activecall >= 1) {
					this.mAmsipTask.amsessionanswer(tid, did, 486, 0);
					// start some vibration
					if (mVibrator != null) mVibrator.vibrate(new long[]{0, 300, 200, 300, 200}, -1);
					return;
				}
				// The From header is logged for every accepted INVITE.
				AmsipLog.i("AmsipServiceBase", "NEW CALL: " + this.mAmsipTask.ameventgetrequestheader(evt, "from", 0));
				amsipCall = new AmsipCall();
				amsipCall.setTid(tid);
				amsipCall.setCid(cid);
				amsipCall.setDid(did);
				amsipCall.setStatus(0);
				amsipCall.setIncomingCall(true);

				// The remote URI prefers P-Asserted-Identity and falls back to From when that
				// header is missing or empty.
				String remoteUri = this.mAmsipTask.ameventgetrequestheader(evt, "P-Asserted-Identity", 0);
				if (remoteUri!=null && remoteUri.length()>0) {
					amsipCall.setRemoteUri(remoteUri);
				} else {
					amsipCall.setRemoteUri(this.mAmsipTask.ameventgetrequestheader(evt, "from", 0));
				}
				String userAgent = this.mAmsipTask.ameventgetrequestheader(evt, "user-agent", 0);
				amsipCall.setRemoteUserAgent(userAgent);

				// preload audio if the account asks for it
				if (this.mAccount.key_audio_fastoutputsetup) AudioOutput.beready = true;
				if (this.mAccount.key_audio_fastinputsetup) AudioInput.beready = true;
				{
					// 180 is sent before the call is added or announced.
					this.mAmsipTask.amsessionanswer(tid, did, 180, 0);
				}

				synchronized (mListeners) {
					this.mAmsipCalls.add(amsipCall);
				}
				// A non-negative video RTP direction in the INVITE marks the call as video.
				int vtupdate = this.mAmsipTask.ammessagegetrequestvideortpdirection(evt);
				if (vtupdate>=0) {
					AmsipLog.i("AmsipServiceBase", "mAmsipTask.ammessagegetrequestvideortpdirection returns " + vtupdate);
					amsipCall.setVideoStarted(true);
				}
				// A replacing INVITE is answered 200 right away. Otherwise the ringtone starts
				// directly on this executor thread.
				if (replaces_cid>0) {
					amsipCall.answer(200, 1);
				} else {
					startRingtoneJob();
				}
				synchronized (mListeners) {
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallNew(amsipCall);
					}
				}
				if (replaces_cid<0) {
					this.startNewIncomingCallActivity(amsipCall);
					turnKeepScreenActiveOn();
				}
				return;
			} else {
				// An event for an unknown cid that is not an INVITE is matched against ended
				// calls. If none matches, it is dropped and the wrapping job releases it.
				for (AmsipCall iamsipCall : this.mTerminatedAmsipCalls) {
					if (iamsipCall.getCid()>0 && iamsipCall.getCid()==cid) {
						AmsipLog.i("AmsipServiceBase", "CALL: event for terminated calls");
						amsipCall = iamsipCall;
						break;
					}
				}
				if (amsipCall==null) return;

				if (callEvent == AmsipTask.EXOSIP_CALL_CLOSED) {
					AmsipLog.i("AmsipServiceBase", "CALL: CLOSED");
					return;
				}
				if (callEvent == AmsipTask.EXOSIP_CALL_RELEASED) {
					AmsipLog.i("AmsipServiceBase", "CALL: RELEASED");
					return;
				}

				// A late 1xx, 2xx or failure for an ended call takes the new ids and stops the
				// call again, so a dialog that comes up after the local end is still closed.
				if ((callEvent == AmsipTask.EXOSIP_CALL_PROCEEDING)
						|| (callEvent == AmsipTask.EXOSIP_CALL_RINGING)) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 1xx received");
					amsipCall.setCid(cid);
					amsipCall.setDid(did);
					// we no more want this call!
					amsipCall.stop();
					return;
				}
				if (callEvent == AmsipTask.EXOSIP_CALL_ANSWERED) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 2xx received");
					amsipCall.setCid(cid);
					amsipCall.setDid(did);
					// we no more want this call!
					amsipCall.stop();
					return;
				}
				if ((callEvent == AmsipTask.EXOSIP_CALL_NOANSWER)
						|| (callEvent == AmsipTask.EXOSIP_CALL_REDIRECTED)
						|| (callEvent == AmsipTask.EXOSIP_CALL_REQUESTFAILURE)
						|| (callEvent == AmsipTask.EXOSIP_CALL_SERVERFAILURE)
						|| (callEvent == AmsipTask.EXOSIP_CALL_GLOBALFAILURE)) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // code>=300 received");
					amsipCall.setCid(cid);
					amsipCall.setDid(did);
					// we no more want this call!
					amsipCall.stop();
					return;
				}
				// An in-dialog request on an ended call is still answered 200, and the call is
				// then stopped if it had not reached status 3.
				if (callEvent == AmsipTask.EXOSIP_CALL_MESSAGE_NEW) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // new request received");
					this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
					if (amsipCall.getStatus() < 3) {
						// we no more want this call!
						amsipCall.stop();
					}
					return;
				}
				// -- non invite --
				if (callEvent == AmsipTask.EXOSIP_CALL_MESSAGE_PROCEEDING) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 1xx for non-invite received");
				}
				if ((callEvent == AmsipTask.EXOSIP_CALL_MESSAGE_REDIRECTED)
						|| (callEvent == AmsipTask.EXOSIP_CALL_MESSAGE_REQUESTFAILURE)
						|| (callEvent == AmsipTask.EXOSIP_CALL_MESSAGE_SERVERFAILURE)
						|| (callEvent == AmsipTask.EXOSIP_CALL_MESSAGE_GLOBALFAILURE)) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // code>=300 for non-INVITE received");
				}
				if (callEvent == AmsipTask.EXOSIP_CALL_MESSAGE_ANSWERED) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 2xx for non-INVITE received");
					if (amsipCall.getStatus() < 3) {
						// we no more want this call!
						amsipCall.stop();
					}
					return;
				}
				if (callEvent == AmsipTask.EXOSIP_CALL_ACK) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // ACK received");
					if (amsipCall.getStatus() < 3) {
						// we no more want this call!
						amsipCall.stop();
					}
					return;
				}
				if (callEvent == AmsipTask.EXOSIP_CALL_MESSAGE_ANSWERED) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 2xx for non-INVITE received");
					if (amsipCall.getStatus() < 3) {
						// we no more want this call!
						amsipCall.stop();
					}
					return;
				}
			}
			return;
		}
		//--------------amsession events--------------

		if (callEvent == AmsipTask.EXOSIP_CALL_REINVITE) {
			// call modified
			AmsipLog.i("AmsipServiceBase", "CALL: REINVITE");
			// Only established calls track video changes. A negative RTP direction in the
			// re-INVITE turns video off.
			if (amsipCall.getStatus()==2) {
				boolean withvideo = true;
				int vtupdate = this.mAmsipTask.ammessagegetrequestvideortpdirection(evt);
				if (vtupdate<0) withvideo = false;
				amsipCall.setVideoStarted(withvideo);
			}
		}
		if (callEvent == AmsipTask.EXOSIP_CALL_CANCELLED) {
			// call cancelled
			AmsipLog.i("AmsipServiceBase", "CALL: CANCELLED");
			// CANCEL on an established call stops it, while a pending one becomes a missed call.
			// Either way the call ends below.
			if (amsipCall.getStatus()==2) {
				amsipCall.stop();
				AmsipLog.i("AmsipServiceBase", "stop call because we received CANCEL");
			} else {
				// missed call!
				amsipCall.setDescription((String) getText(R.string.missed_call));
				amsipCall.setMissedCall(true);
			}
			amsipCall.setStatus(3);

			// Removal, the move to the ended list and the listener callbacks happen under one
			// lock, so no listener sees the call in both lists.
			synchronized (mListeners) {
				this.mAmsipCalls.remove(amsipCall);
				this.mTerminatedAmsipCalls.add(amsipCall);
				for (OnAmsipEventListener listener : this.mListeners) {
					listener.onAmsipEventCallRemove(amsipCall);
				}
			}
			closeAudioIfNotRequired();
		}
		// An ACK on a live call is only passed to the listeners; the call state is unchanged.
		if (callEvent == AmsipTask.EXOSIP_CALL_ACK) {
			String toheader = this.mAmsipTask.ameventgetrequestheader(evt, "to", 0);
			if (!toheader.toLowerCase().contains("tag=")) {
				synchronized (mListeners) {
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallInitial2xxAnswerSent(amsipCall);
					}
				}
			} else {
				// a to-tag means the 2xx answered a request inside the dialog
				synchronized (mListeners) {
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallMediaUpdate2xxAnswerSent(amsipCall);
					}
				}
			}
		}

		// CLOSED ends the call. A pending incoming call becomes missed, an established one gets
		// its end time, and all get status 3. RELEASED below does the same without marking a
		// missed call.
		if (callEvent == AmsipTask.EXOSIP_CALL_CLOSED) {
			AmsipLog.i("AmsipServiceBase", "CALL: CLOSED");
			amsipCall.setCid(cid);
			amsipCall.setDid(did);
			if (amsipCall.getStatus() < 2) {
				if (amsipCall.isIncomingCall()) {
					// missed call!
					amsipCall.setDescription((String) getText(R.string.missed_call));
					amsipCall.setMissedCall(true);
				}
			}
			if (amsipCall.getStatus() == 2) {
				GregorianCalendar cal = new GregorianCalendar();
				Date date = cal.getTime();
				amsipCall.setEndDate(date.getTime());
			}
			amsipCall.setStatus(3);

			synchronized (mListeners) {
				this.mAmsipCalls.remove(amsipCall);
				this.mTerminatedAmsipCalls.add(amsipCall);
				for (OnAmsipEventListener listener : this.mListeners) {
					listener.onAmsipEventCallRemove(amsipCall);
				}
			}
			closeAudioIfNotRequired();
			return;
		}
		if (callEvent == AmsipTask.EXOSIP_CALL_RELEASED) {
			// call completely terminated
			AmsipLog.i("AmsipServiceBase", "CALL: RELEASED");
			amsipCall.setCid(cid);
			amsipCall.setDid(did);
			if (amsipCall.getStatus()==2) {
				GregorianCalendar cal = new GregorianCalendar();
				Date date = cal.getTime();
				amsipCall.setEndDate(date.getTime());
			}
			amsipCall.setStatus(3);

			synchronized (mListeners) {
				this.mAmsipCalls.remove(amsipCall);
				this.mTerminatedAmsipCalls.add(amsipCall);
				for (OnAmsipEventListener listener : this.mListeners) {
					listener.onAmsipEventCallRemove(amsipCall);
				}
			}
			closeAudioIfNotRequired();
			return;
		}

		//--------------amsession exosip messages--------------
		if ((callEvent == AmsipTask.EXOSIP_CALL_PROCEEDING) || (callEvent == AmsipTask.EXOSIP_CALL_RINGING)) {
			// 1xx received
			amsipCall.setCid(cid);
			amsipCall.setDid(did);
			String s = this.mAmsipTask.ameventgetreason(evt);
			int status = this.mAmsipTask.ameventgetstatuscode(evt);
			String remoteUri = this.mAmsipTask.ameventgetrequestheader(evt, "to", 0);

			// The call moves from 0 to 1 only on a response above 100, so 100 Trying leaves it at
			// 0.
			if (amsipCall.getStatus() == 0 && status > 100) {
				amsipCall.setStatus(1);
			}

			String userAgent = this.mAmsipTask.ameventgetresponseheader(evt, "user-agent", 0);
			if (userAgent!=null && userAgent.length()>0) {
				amsipCall.setRemoteUserAgent(userAgent);
			}

			AmsipLog.i("AmsipServiceBase", "CALL: " + remoteUri + " " + status + " " + s);

			// Provisional handling applies only before the call is established. A late 1xx after
			// the 2xx changes nothing but the ids and the user agent.
			if (amsipCall.getStatus() < 2) {

				synchronized (mListeners) {
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallInitial1xxAnswerReceived(amsipCall);
					}
				}

				if (amsipCall.getTransferCid() > 0) {
					if (callEvent == AmsipTask.EXOSIP_CALL_RINGING) {
						// For 180 Ringing the body is "SIP/2.0 180 Ringing\r\n", 21 characters,
						// sent as a sipfrag NOTIFY on the dialog of the call being transferred.
						String messageBody = "SIP/2.0 " + status + " " + s + "\r\n";
						this.mAmsipTask.amsessionsendnotify(amsipCall.getTransferDid(), "active;expires=180", "message/sipfrag;version=2.0", messageBody, messageBody.length());
					}
				}
				// A 1xx with no Content-Type header plays the local ringback. With one, the
				// players stop and audio is marked ready instead.
				String ct = this.mAmsipTask.ameventgetresponseheader(evt, "content-type", 0);
				if (ct == null) {
					int activecall = 0;
					for (AmsipCall iamsipCall : this.mAmsipCalls) {
						if (iamsipCall.getCid() > 0 && iamsipCall.getStatus() <= 2) {
							activecall++;
						}
					}
					// this call counts itself; more than one means another call is in progress
					if (activecall > 1) {
						startRingbackJob(false);
					} else {
						startRingbackJob(true);
					}
				} else {
					AmsipLog.i("AmsipServiceBase", "Content-Type detected in provisionnal response");
					stopPlayerJob();
					AudioOutput.beready = true;
					AudioInput.beready = true;
				}
			}
		}

		// The first 2xx establishes the call. A 2xx on an already established call is reported to
		// listeners as a media update only.
		if (callEvent == AmsipTask.EXOSIP_CALL_ANSWERED) {
			// call established
			amsipCall.setCid(cid);
			amsipCall.setDid(did);
			String s = this.mAmsipTask.ameventgetreason(evt);
			int status = this.mAmsipTask.ameventgetstatuscode(evt);
			String remoteUri = this.mAmsipTask.ameventgetrequestheader(evt, "to", 0);
			String userAgent = this.mAmsipTask.ameventgetresponseheader(evt, "user-agent", 0);
			if (userAgent!=null && userAgent.length()>0) {
				amsipCall.setRemoteUserAgent(userAgent);
			}
			AmsipLog.i("AmsipServiceBase", "CALL: " + remoteUri + " " + status + " " + s);

			if (amsipCall.getStatus() < 2) {
				// The established time uses elapsedRealtime, the time since boot, while the end
				// time set elsewhere is in wall-clock milliseconds.
				amsipCall.setEstablishedDate(SystemClock.elapsedRealtime());
				amsipCall.setStatus(2);
				synchronized (mListeners) {
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallInitial2xxAnswerReceived(amsipCall);
					}
				}
				// The players stop before in-call mode is set. The speaker goes off afterwards,
				// which also reapplies the earpiece gains and processing.
				stopPlayerJob();
				setAudioInCallMode();
				setSpeakerModeOffJob();
				if (amsipCall.getTransferCid()>0) {
					// The transfer source gets a final sipfrag NOTIFY, and then the old call is
					// ended through terminateCall, which only queues a job.
					String messageBody = "SIP/2.0 " + status + " " + s + "\r\n";
					this.mAmsipTask.amsessionsendnotify(amsipCall.getTransferDid(), "terminated;reason=noresource", "message/sipfrag;version=2.0", messageBody, messageBody.length());
					// we can close the old call!
					for (AmsipCall iamsipCall : this.mAmsipCalls) {
						if (iamsipCall.getCid()==amsipCall.getTransferCid()) {
							this.terminateCall(iamsipCall, "Call Transfered");
							break;
						}
					}

				}
			} else {
				synchronized (mListeners) {
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallMediaUpdate2xxAnswerReceived(amsipCall);
					}
				}
			}
			// Audio is marked ready on every 2xx, the first one or a later one.
			AudioOutput.beready = true;
			AudioInput.beready = true;
		}

		if ((callEvent == AmsipTask.EXOSIP_CALL_NOANSWER)
				|| (callEvent == AmsipTask.EXOSIP_CALL_REDIRECTED)
				|| (callEvent == AmsipTask.EXOSIP_CALL_REQUESTFAILURE)
				|| (callEvent == AmsipTask.EXOSIP_CALL_SERVERFAILURE)
				|| (callEvent == AmsipTask.EXOSIP_CALL_GLOBALFAILURE) ) {
			// call failed/timeout

			amsipCall.setCid(cid);
			amsipCall.setDid(did);
			String userAgent = this.mAmsipTask.ameventgetresponseheader(evt, "user-agent", 0);
			if (userAgent!=null && userAgent.length()>0) {
				amsipCall.setRemoteUserAgent(userAgent);
			}
			String s = this.mAmsipTask.ameventgetreason(evt);
			int status = this.mAmsipTask.ameventgetstatuscode(evt);
			String remoteUri = this.mAmsipTask.ameventgetrequestheader(evt, "to", 0);

			// A missing status becomes 408 and a missing reason "Timeout - No Answer", so a
			// pending call always gets a description such as "408 Timeout - No Answer".
			if (status <= 0) status = 408;
			if (s == null) s = "Timeout - No Answer";

			if (amsipCall.getStatus() < 2) {
				amsipCall.setDescription(status + " " + s);
			}
			AmsipLog.i("AmsipServiceBase", "CALL: " + remoteUri + " " + status + " " + s);

			// 401, 407 and 422 keep a pending call in the list with its new description. Any other
			// failure on a pending call ends it and, for a transfer, reports the failure to the
			// source. An established call is never ended here.
			if (amsipCall.getStatus() < 2 && status != 422 && status != 401 && status != 407) {
				amsipCall.setStatus(3);
				synchronized (mListeners) {
					this.mAmsipCalls.remove(amsipCall);
					this.mTerminatedAmsipCalls.add(amsipCall);
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallRemove(amsipCall);
					}
				}
				if (amsipCall.getTransferCid()>0) {
					String messageBody = "SIP/2.0 " + status + " " + s + "\r\n";
					this.mAmsipTask.amsessionsendnotify(amsipCall.getTransferDid(), "terminated;reason=noresource", "message/sipfrag;version=2.0", messageBody, messageBody.length());
				}
				closeAudioIfNotRequired();
			}
		}

		if (callEvent == AmsipTask.EXOSIP_CALL_MESSAGE_NEW) {
			// new request inside the call
			String from = this.mAmsipTask.ameventgetrequestheader(evt, "from", 0);
			String method = this.mAmsipTask.ameventgetmethod(evt);

			AmsipLog.i("AmsipServiceBase", "EXOSIP_CALL_MESSAGE_NEW: " + method + " " +from);

			// Every listed method gets 200 and REFER gets 202; any other method gets 405.
			// Listeners hear about every in-dialog request after the answer.
			if (method.equalsIgnoreCase("PRACK")) {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
			} else if (method.equalsIgnoreCase("NOTIFY")) {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
			} else if (method.equalsIgnoreCase("MESSAGE")) {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
			} else if (method.equalsIgnoreCase("REFER")) {
				// REFER starts a new outgoing call to the Refer-To target carrying this call's cid
				// and did, so the new call's progress is reported back here by NOTIFY.
				String referTo = this.mAmsipTask.ameventgetrequestheader(evt, "Refer-To", 0);
				initiateOutgoingCallTransfer(referTo, mAutoExitApp, cid, did);
				this.mAmsipTask.amsessionanswerrequest(tid, did, 202);
			} else if (method.equalsIgnoreCase("UPDATE")) {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
			} else if (method.equalsIgnoreCase("INFO")) {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
			} else if (method.equalsIgnoreCase("PING")) {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
			} else {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 405);
			}
			synchronized (mListeners) {
				for (OnAmsipEventListener listener : this.mListeners) {
					listener.onAmsipEventCallOtherRequestReceived(amsipCall);
				}
			}

			// A BYE ends the call after the answer above: an end time for an established call,
			// status 3, the move to the ended list and the audio teardown.
			if (method.equalsIgnoreCase("BYE")) {
				if (amsipCall.getStatus() == 2) {
					GregorianCalendar cal = new GregorianCalendar();
					Date date = cal.getTime();
					amsipCall.setEndDate(date.getTime());
				}
				amsipCall.setStatus(3);
				synchronized (mListeners) {
					this.mAmsipCalls.remove(amsipCall);
					this.mTerminatedAmsipCalls.add(amsipCall);
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallRemove(amsipCall);
					}
				}
				closeAudioIfNotRequired();
			}
		}

		if ( (callEvent == AmsipTask.EXOSIP_CALL_MESSAGE_ANSWERED) ) {
			// 2xx for a request inside the call
			String toheader = this.mAmsipTask.ameventgetrequestheader(evt, "to", 0);
			// A 2xx to a request inside the dialog is passed to the listeners. A 2xx to a BYE also
			// moves the call to the ended list.
			String method = this.mAmsipTask.ameventgetmethod(evt);
			AmsipLog.i("AmsipServiceBase", "2xx Answer for " + method+ ": " + toheader);

			synchronized (mListeners) {
				for (OnAmsipEventListener listener : this.mListeners) {
					listener.onAmsipEventCallOtherAnswerReceived(amsipCall);
				}
			}

			if (method.equalsIgnoreCase("BYE")) {
				synchronized (mListeners) {
					this.mAmsipCalls.remove(amsipCall);
					this.mTerminatedAmsipCalls.add(amsipCall);
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallRemove(amsipCall);
					}
				}
				closeAudioIfNotRequired();
			}
		}

		if ( (callEvent == AmsipTask.EXOSIP_CALL_MESSAGE_ANSWERED) ) {
			// 2xx for CANCEL
			AmsipLog.i("AmsipServiceBase", "CALL: EXOSIP_CALL_MESSAGE_ANSWERED // 2xx for non-INVITE received");
			// A 2xx to CANCEL moves the pending call to the ended list. A later failure response,
			// such as the 487, then matches the call there and stops it.
			String method = this.mAmsipTask.ameventgetmethod(evt);

			if (method.equalsIgnoreCase("CANCEL")) {
				AmsipLog.i("AmsipServiceBase", "CALL: EXOSIP_CALL_MESSAGE_ANSWERED // 2xx for CANCEL received // waiting for 487");
				synchronized (mListeners) {
					this.mAmsipCalls.remove(amsipCall);
					this.mTerminatedAmsipCalls.add(amsipCall);
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallRemove(amsipCall);
					}
				}
				closeAudioIfNotRequired();
			}
		}
	}
	/**
	 * Queues onAmsipRegistrationEventJob; the job releases evt after handling it.
	 */
	private void onAmsipRegistrationEvent(final int evt_type, final long evt) {
		try {
			mExecutorService.execute(new Runnable() {
				public void run() {
					AmsipLog.i("AmsipServiceBase", "job(start) onAmsipRegistrationEventJob");
					onAmsipRegistrationEventJob(evt_type, evt);
					mAmsipTask.ameventrelease(evt);
					AmsipLog.i("AmsipServiceBase", "job(end) onAmsipRegistrationEventJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "job(failure) onAmsipRegistrationEventJob");
			e.printStackTrace();
		}
	}

    /**
     * Publishes a registration result to the status fields, the notification manager and the
     * listeners, then re-arms the refresh alarm. Other event types are ignored here, though the
     * wrapping job still releases the event.
     */
    private void onAmsipRegistrationEventJob(final int evt_type, long evt) {
        String reason;
        String from;
        int code;
        int rid;
        rid = mAmsipTask.ameventgetrid(evt);
        switch (evt_type) {
            case AmsipTask.EXOSIP_REGISTRATION_SUCCESS: // registration success
                isRegister = true;
                // reason, code and from come from the event and reach the listeners unchanged.
                reason = mAmsipTask.ameventgetreason(evt);
                code = mAmsipTask.ameventgetstatuscode(evt);
                from = mAmsipTask.ameventgetrequestheader(evt, "from", 0);
                AmsipLog.i("AmsipServiceBase", "REGISTRATION: " + from + " " + code + " " + reason);
                mCurrent_status_event = evt_type;
                mCurrent_status_code = code;
                mCurrent_status_reason = reason;
                if (mAmsipNotificationManager != null) {
                    mAmsipNotificationManager.notifyAppStatus(mCurrent_status_event, mCurrent_status_code, mCurrent_status_reason, false);
                }
                // mRegistrationDone is only set on success; the failure branch leaves it as it
                // was.
                mRegistrationDone = true;
                // Callbacks run while holding the mListeners lock, so any other thread that locks
                // mListeners to add or remove a listener waits until every callback here has
                // returned.
                synchronized (mListeners) {
                    for (OnAmsipEventListener listener : mListeners) {
                        listener.notifyAppStatus(mCurrent_status_event, mCurrent_status_code, mCurrent_status_reason);
                        listener.onRegistrationEvent(rid, from, code, reason);
                    }
                }
                // The pending alarm is cancelled before the new one is set.
                // amsipAlarmBroadcastReceiver is only created in setupBroadcastReceiver, so that
                // must run before any registration event arrives.
                amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());
                // The alarm is rescheduled from the account's register interval: with an interval
                // of 3600 the arguments are 2880 and 720. Integer division truncates, so an
                // interval below 5 passes 0 as the second argument.
                amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(), mAccount.getRegisterInterval() * 4 / 5, mAccount.getRegisterInterval() / 5);
                // A 1000 ms wake lock lets the work that follows the result finish.
                AmsipWakeLock.acquireOutgoingWakeLock(1000);
                break;
            case AmsipTask.EXOSIP_REGISTRATION_FAILURE: // registration failure
                isRegister = false;
                // For example, no reason, no proxy and domain "example.org" give "No Answer from
                // example.org".
                reason = mAmsipTask.ameventgetreason(evt);
                code = mAmsipTask.ameventgetstatuscode(evt);
                // A null reason is replaced with a message naming the outbound proxy, or the
                // account domain when no proxy is set or it is empty.
                if (reason == null) {
                    String outboundProxy = mAccount.getOutboundProxy();
                    String outbound_target = outboundProxy;
                    if (outboundProxy == null || outbound_target.length() == 0) {
                        outbound_target = mAccount.getDomain();
                    }
                    reason = "No Answer from " + outbound_target;
                }
                from = mAmsipTask.ameventgetrequestheader(evt, "from", 0);
                AmsipLog.i("AmsipServiceBase", "REGISTRATION: " + from + " " + code + " " + reason);
                mCurrent_status_event = evt_type;
                mCurrent_status_code = code;
                mCurrent_status_reason = reason;
                if (mAmsipNotificationManager != null) {
                    mAmsipNotificationManager.notifyAppStatus(mCurrent_status_event, mCurrent_status_code, mCurrent_status_reason, false);
                }
                synchronized (mListeners) {
                    for (OnAmsipEventListener listener : mListeners) {
                        listener.notifyAppStatus(mCurrent_status_event, mCurrent_status_code, mCurrent_status_reason);
                        listener.onRegistrationEvent(rid, from, code, reason);
                    }
                }
                amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());
                // After a failure the alarm uses fixed values instead of the register interval, so
                // the next attempt does not wait a full refresh period.
                amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(), 50, 10);
                AmsipWakeLock.acquireOutgoingWakeLock(1000);
                break;
        }
    }

    private void onIncomingSubscriptionEvent(final int evt_type, long evt) {
    	try {
            // The job owns evt and releases it only after the handler returns, so the handle stays
            // valid for the whole job.
            mExecutorService.execute(new Runnable() {
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) onIncomingSubscriptionEventJob");
                    onIncomingSubscriptionEventJob(evt_type, evt);
                    mAmsipTask.ameventrelease(evt);
                    AmsipLog.i("AmsipServiceBase", "job(end) onIncomingSubscriptionEventJob");
                }
            });
    	} catch (Exception e) {
    		AmsipLog.e("AmsipServiceBase", "job(failure) onIncomingSubscriptionEventJob");
    		e.printStackTrace();
    	}
    }

    /**
     * Empty, so incoming subscription events are only logged by the wrapper and released.
     */
    private void onIncomingSubscriptionEventJob(final int evt_type, long evt) {

    }

    private void onOutgoingSubscriptionEvent(final int evt_type, long evt) {
    	try {
            mExecutorService.execute(new Runnable() {
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) onOutgoingSubscriptionEventJob");
                    onOutgoingSubscriptionEventJob(evt_type, evt);
                    mAmsipTask.ameventrelease(evt);
                    AmsipLog.i("AmsipServiceBase", "job(end) onOutgoingSubscriptionEventJob");   
                }
            });
    	} catch (Exception e) {
    		AmsipLog.e("AmsipServiceBase", "job(failure) onOutgoingSubscriptionEventJob");
    		e.printStackTrace();    		
    	}
    }

    /**
     * Empty like the incoming handler, so the event is only released.
     */
    private void onOutgoingSubscriptionEventJob(final int evt_type, long evt) {

    }


    /**
     * Returns the aggregate CPU usage in percent since the previous call. The first call only
     * stores baselines and returns 0.
     */
    private float readCore() {
        float cpuPercent = 0;
        int coreNum = getNumCores();
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            // Reads the aggregate "cpu" line plus one line per core, so workValues, totalValues
            // and cpuUsage need at least getNumCores() + 1 slots. Slot 0 is the aggregate.
            for (int i = 0; i < coreNum + 1; i++) {
                String line = reader.readLine();
                // A line without "cpu" is skipped but still uses up one of the coreNum + 1 reads.
                if (line.contains("cpu")) {
                    // Splitting on " +" also handles the double space after the aggregate "cpu"
                    // label.
                    String[] toks = line.split(" +");
                    // Work is user + nice + system. Total adds idle, iowait, irq, softirq and
                    // steal, following the /proc/stat column order.
                    long work1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]);
                    long total1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
                    // The first read only stores a baseline. Usage is the share of work between
                    // two reads: work 100 to 150 and total 1000 to 1200 gives 50 / 200 = 25%. If
                    // total has not changed, the float division yields NaN or Infinity rather than
                    // throwing.
                    if (workValues[i] != 0) {
                        cpuUsage[i] = (float) (work1 - workValues[i]) / (total1 - totalValues[i]) * 100;
                    }
                    workValues[i] = work1;
                    totalValues[i] = total1;
                }
            }
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Every per-core value is logged, and only the aggregate is returned.
        for (int i = 0; i < coreNum + 1; i++) {
            AmsipLog.i("AmsipServiceBase", "cpu =" + cpuUsage[i] + "%");
        }
        cpuPercent = cpuUsage[0];
        return cpuPercent;
    }

    /**
     * Returns -1 without touching the call when the task is missing or not running. If answering
     * with the reject code fails, the call is stopped instead. The description is set whichever
     * path was taken.
     */
    private int rejectCallJob(AmsipCall call, int code, String reason) {
        int err;
        if (mAmsipTask == null) {
            return -1;
        } else if (mAmsipTask.thread_started == false || mAmsipTask.running == false) {
            return -1;
        }
        err = call.answer(code, 0);
        if (err < 0) {
            err = call.stop();
        }
        call.setDescription(reason);
        return err;
    }

    /**
     * Job behind sendDtmfCall. It sends the digits over RTP or by INFO depending on the account's
     * DTMF mode, and returns 0 after sending or -1 when the task is missing or not running.
     */
    private int sendDtmfCallJob(AmsipCall call, String dtmf) {
        if (mAmsipTask == null) {
            return -1;
        } else if (mAmsipTask.thread_started == false || mAmsipTask.running == false) {
            return -1;
        }

        AmsipAccount account;

        account = getAccount();
        // An empty dtmf mode or "telephone-event" uses sendrtpdtmf. Any other value uses
        // sendinfodtmf.
        if (!account.key_dtmfmode.isEmpty() && !account.key_dtmfmode.equalsIgnoreCase("telephone-event")) {
            call.sendinfodtmf(dtmf);
        } else {
            call.sendrtpdtmf(dtmf);
        }

        return 0;
    }

    /**
     * Switches the audio manager to the in-call mode and requests focus once per call cycle. It
     * also raises the restart flags so the audio streams reopen in the new mode.
     */
    private void setAudioInCallMode() {
        // mInCallAudioMode makes repeated calls a no-op until setAudioNormalMode clears it.
        if (mInCallAudioMode == true) {
            return;
        }
        AmsipLog.i("AmsipServiceBase", "UI=" + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " AudioMode: MODE_IN_CALL (using: " + AudioCompatibility.mAudiomanager_mode_internal + ")");

        // The listener is made and focus requested on the first call after each
        // setAudioNormalMode, which abandons the focus and drops the listener.
        if (afChangeListener == null) {
            afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

                public void onAudioFocusChange(int focusChange) {
                    boolean UI = false;
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        UI = true;
                    }
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        AmsipLog.i("AmsipServiceBase", "UI=" + UI + " OnAudioFocusChangeListener: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                        // mSoloEnabled records whether this service has put the audio manager into
                        // in-call mode, so setMode is only called on a real change.
                        if (mSoloEnabled) {
                            mAManager.setMode(AudioManager.MODE_NORMAL);
                        }
                        mSoloEnabled = false;
                        // Audio input and output are flagged not ready while focus is transiently
                        // lost, and ready again on gain. A permanent loss is only logged.
                        AudioInput.beready = false;
                        AudioOutput.beready = false;
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        AmsipLog.i("AmsipServiceBase", "UI=" + UI + " OnAudioFocusChangeListener: AudioManager.AUDIOFOCUS_GAIN");
                        if (mSoloEnabled == false) {
                            mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
                        }
                        mSoloEnabled = true;
                        AudioInput.beready = true;
                        AudioOutput.beready = true;
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        AmsipLog.i("AmsipServiceBase", "UI=" + UI + " OnAudioFocusChangeListener: AudioManager.AUDIOFOCUS_LOSS");
                    }
                }
            };

            // Request audio focus on the configured stream
            try {
                int result;
                // AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE exists only from API 19, so older releases
                // request plain AUDIOFOCUS_GAIN.
                if (Build.VERSION.SDK_INT >= 19) {
                    result = mAManager.requestAudioFocus(afChangeListener,
                            AudioCompatibility.mAudiomanager_stream_type,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                } else {
                    result = mAManager.requestAudioFocus(afChangeListener,
                            AudioCompatibility.mAudiomanager_stream_type,
                            AudioManager.AUDIOFOCUS_GAIN);
                }
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    AmsipLog.i("AmsipServiceBase", "AudioMode: requestAudioFocus granted");
                }
            } catch (Exception e) {
                AmsipLog.i("AmsipServiceBase", "AudioMode: requestAudioFocus failure");
            }
        }

        // A negative value disables this mode setting. It is applied before mode_internal, which
        // overrides it whenever mSoloEnabled is false.
        if (AudioCompatibility.mAudiomanager_wa_galaxyS >= 0) {
            mAManager.setMode(AudioCompatibility.mAudiomanager_wa_galaxyS);
        }
        if (mSoloEnabled == false) {
            mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
            AccessibilityManager accessManager = (AccessibilityManager) getApplication().getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        }
        mSoloEnabled = true;
        // Audio input and output are told to restart so they pick up the new mode.
        AudioInput.restart = true;
        AudioOutput.restart = true;
        mInCallAudioMode = true;
    }

    /**
     * Undoes setAudioInCallMode: normal mode, focus abandoned, listener dropped. A second call
     * without an in-call switch in between does nothing.
     */
    private void setAudioNormalMode() {
        if (mInCallAudioMode == false) {
            return;
        } else {
            AmsipLog.i("AmsipServiceBase", "UI=" + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " AudioMode: MODE_NORMAL (using: " + AudioCompatibility.mAudiomanager_mode_internal + ")");
        }
        // The mode returns to MODE_NORMAL only if this service had switched it.
        if (mSoloEnabled) {
            AccessibilityManager accessManager = (AccessibilityManager) getApplication().getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            mAManager.setMode(AudioManager.MODE_NORMAL);
            mSoloEnabled = false;
        }
        mInCallAudioMode = false;
        try {
            // abandonAudioFocus is called with the listener from the in-call switch. An exception
            // is only logged, and the listener is dropped anyway.
            mAManager.abandonAudioFocus(afChangeListener);
        } catch (Exception e) {
            AmsipLog.i("AmsipServiceBase", "AudioMode: requestAudioFocus failure");
        }
        afChangeListener = null;
    }

    /**
     * Switches audio to the earpiece or Bluetooth. It applies the speaker-off gains, reroutes,
     * sets echo processing for earpiece use and restores the internal audio source. It runs every
     * time, even when the speaker is already off.
     */
    private void setSpeakerModeOffJob() {
        AmsipLog.i("AmsipServiceBase", "UI=" + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " AudioMode: setSpeakerModeOff");
        mSpeakerModeOn = false;

        // Voice preferences are reloaded on every switch so that changed gains take effect.
        mAccount.OnloadPreferenceVoice(this);    //to read key_inputgain_speakeroff
        // The gains are applied before the routing check, so they take effect even when the method
        // returns early below.
        mAmsipTask.amoptionsetvolumegain(mAccount.key_inputgain_speakeroff, mAccount.key_outputgain_speakeroff);
        if ((mAccount.key_inputgain_speakeroff != 1.0) || (mAccount.key_outputgain_speakeroff != 1.0)) {
            AmsipLog.i("AmsipServiceBase", "setSpeakerModeOff: amoptionsetvolumegain enabled (input=" + mAccount.key_inputgain_speakeroff + "output=" + mAccount.key_outputgain_speakeroff + ")");
        }

        checkIfBluetoothDeviceIsConnected();
        // Without an earpiece or a Bluetooth device there is nothing to route to, so the method
        // returns early. mSpeakerModeOn is still false, and the SM-T550 model keeps the
        // speakerphone on.
        if (mAccount.key_haveearpiecemode == false && mBluetoothDeviceIsConnected == false) {
            if (Build.MODEL.equalsIgnoreCase("SM-T550")) {
                mAManager.setSpeakerphoneOn(true);
            }
            return;
        }

        // The mode is only changed when speaker mode uses a different mode value than the internal
        // one.
        if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode) {
            mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
        }
        // Speakerphone goes off before echo processing is set up for earpiece use.
        mAManager.setSpeakerphoneOn(false);
        // "0" selects the webrtc processing and any other value the amsip one. The flag is true
        // for earpiece and false for speaker.
        if (mAccount.key_apm_alternative.equalsIgnoreCase("0")) {
            webrtcapm_configure(true);
        } else {
            amsipapm_configure(true);
        }

        // mBluetoothScoOn is cleared before Bluetooth routing is restarted.
        mBluetoothScoOn=false;
        if (mBluetoothDeviceIsConnected) {
            startRoutingAudioToBluetooth();
        }

        // The audio source is written only when it differs, so an unchanged source is left alone.
        if (AudioCompatibility.mAudiomanager_audio_source_internal != AudioInput.mAudiomanager_audio_source) {
            AmsipLog.i("AmsipServiceBase", "setSpeakerModeOff:" + AudioCompatibility.mAudiomanager_audio_source_internal);
            AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
        }
    }

    /**
     * Switches audio to the loudspeaker. It applies the speaker-on gains, stops Bluetooth routing,
     * sets the speaker mode and speakerphone, then sets echo processing and the audio source for
     * speaker use.
     */
    private void setSpeakerModeOnJob() {
        AmsipLog.i("AmsipServiceBase", "UI=" + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " AudioMode: setSpeakerModeOn");
        // Unlike setSpeakerModeOffJob this returns early when already on. mSpeakerModeOn is set
        // before the no-earpiece return, so a second call also returns early.
        if (mSpeakerModeOn) {
            return;
        }
        mSpeakerModeOn = true;

        mAccount.OnloadPreferenceVoice(this);
        // The gains use the speaker-on preferences reloaded just above, and values other than 1.0
        // are logged.
        mAmsipTask.amoptionsetvolumegain(mAccount.key_inputgain_speakeron, mAccount.key_outputgain_speakeron);
        if ((mAccount.key_inputgain_speakeron != 1.0) || (mAccount.key_outputgain_speakeron != 1.0)) {
            AmsipLog.i("AmsipServiceBase", "setSpeakerModeOn: amoptionsetvolumegain enabled (input=" + mAccount.key_inputgain_speakeron + "output=" + mAccount.key_outputgain_speakeron + ")");
        }

        checkIfBluetoothDeviceIsConnected();
        if (mAccount.key_haveearpiecemode == false && mBluetoothDeviceIsConnected == false) {
            if (Build.MODEL.equalsIgnoreCase("SM-T550")) {
                mAManager.setSpeakerphoneOn(true);
            }
            return;
        }
        // Bluetooth routing is stopped before switching to the speaker.
        if (mBluetoothDeviceIsConnected) {
            stopRoutingAudioToBluetooth();
        }

        if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode) {
            mAManager.setMode(AudioCompatibility.mAudiomanager_mode_speakermode);
        }
        // Speakerphone goes on after the mode switch and before processing is set up for speaker
        // use.
        mAManager.setSpeakerphoneOn(true);
        if (mAccount.key_apm_alternative.equalsIgnoreCase("0")) {
            webrtcapm_configure(false);
        } else {
            amsipapm_configure(false);
        }

        if (AudioCompatibility.mAudiomanager_audio_source_speakermode != AudioInput.mAudiomanager_audio_source) {
            AmsipLog.i("AmsipServiceBase", "setSpeakerModeOn:" + AudioCompatibility.mAudiomanager_audio_source_speakermode);
            AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_speakermode;
        }
    }


    /**
     * Runs as the last onCreate job, so the receivers deliver only after the stack has been
     * initialised and Bluetooth checked.
     */
    private void setupBroadcastReceiver() {

        // Every receiver is created before any is registered. Registration events use
        // amsipAlarmBroadcastReceiver without a null check.
        amsipAlarmBroadcastReceiver = new AmsipAlarmBroadcastReceiver();
        networkBroadcastReceiver = new NetworkBroadcastReceiver();
        amsipBroadcastReceiver = new AmsipBroadcastReceiver();
        amsipPhoneStateBroadcastReceiver = new AmsipPhoneStateBroadcastReceiver();

        //headset and bluetooth
        IntentFilter localIntentFilter1 = new IntentFilter();
        // One receiver handles wired headset plug events and Bluetooth adapter, connection and ACL
        // events.
        localIntentFilter1.addAction(Intent.ACTION_HEADSET_PLUG);
        localIntentFilter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        localIntentFilter1.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        localIntentFilter1.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        localIntentFilter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.registerReceiver(amsipBroadcastReceiver, localIntentFilter1);

        //alarm
        IntentFilter localIntentFilter2 = new IntentFilter(VBYANTISIP_ALARM_WAKEUP);
        this.registerReceiver(amsipAlarmBroadcastReceiver, localIntentFilter2);

        IntentFilter localIntentFilter3 = new IntentFilter();
        localIntentFilter3.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        this.registerReceiver(amsipPhoneStateBroadcastReceiver, localIntentFilter3);
        // The flag is set before the connectivity receiver registers. CONNECTIVITY_ACTION is a
        // sticky broadcast, so registering usually delivers the current network at once. With the
        // flag already true, that first event can start the layer.
        broadcastReceiversIsInitialized = true;

        IntentFilter localIntentFilter4 = new IntentFilter();
        localIntentFilter4.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(networkBroadcastReceiver, localIntentFilter4);

    }

    /**
     * Picks the MediaCodec H.264 encoder and decoder from the probed lists and the account
     * preferences. It registers the MediaCodec filters with the stack and sets their 1023 and 1024
     * options. While codec listing is unfinished, nothing happens beyond clearing the two
     * selections.
     */
    private void setupPreferenceH264Filter() {
        int k;
        // Both selections are cleared first, so a codec picked on an earlier call never survives
        // when no codec is found or no preference matches.
        H264MediaCodecEncoder.mMediaCodecInfo = null;
        H264MediaCodecDecoder.mMediaCodecInfo = null;
        if(AmsipMediaCodecFinder.codec_loaded == true) {
            if(AmsipMediaCodecFinder.AvcEncoders.size()>0) {
                // The registration result is only logged. Selection below goes ahead even when k
                // is negative, and k is reused as the loop index.
                k = mAmsipTask.registermsh264mediaencoder(Build.VERSION.SDK_INT);
                if(k>=0) {
                    AmsipLog.i("AmsipServiceBase", "MediaCodec Encoder H264 available!");
                }

                // find which one if any is encode
                String h264_hardware_encoder_name_pref = mAccount.key_h264_hardware_encoder_name;
                // "default" takes the first listed encoder. The list is non-empty here because of
                // the size check above.
                if(h264_hardware_encoder_name_pref.equalsIgnoreCase("default")) {
                    // For example, "default" with the encoder list [A, B] picks A.
                    H264MediaCodecEncoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcEncoders.get(0);
                    AmsipLog.i("AmsipServiceBase", "H264MediaCodecEncoder H264 default selected = "+H264MediaCodecEncoder.mMediaCodecInfo.getName()+" ("+H264MediaCodecEncoder.mMediaCodecInfo.mColorFormat+")");
                } else {
                    AmsipLog.i("AmsipServiceBase", "H264MediaCodecEncoder H264 preference = "+h264_hardware_encoder_name_pref);
                    for(k=0; k<AmsipMediaCodecFinder.AvcEncoders.size(); k++) {
                        AmsipMediaCodecInfo mci = AmsipMediaCodecFinder.AvcEncoders.get(k);
                        String format_string = "?";
                        // Each encoder's colour format is turned into a short label for matching,
                        // and formats not listed here get "?".
                        if(mci.mColorFormat==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                            format_string = "YUV";
                        else if(mci.mColorFormat==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
                            format_string = "YUVPP";
                        else if(mci.mColorFormat==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                            format_string = "NV12";
                        else if(mci.mColorFormat==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
                            format_string = "YUVPPS";
                        else if(mci.mColorFormat==MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)
                            format_string = "TIYUVPSP";
                        else if(mci.mColorFormat==2130706433)
                            format_string = "TIYUVPSPI";
                        else if(mci.mColorFormat==MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)
                            format_string = "QYUVSP";
                        // A preference is matched case-insensitively against the codec name
                        // followed by its colour format label in parentheses, such as
                        // "codecA(NV12)". Unknown formats give "codecA(?)". Renaming a label stops
                        // stored preferences from matching.
                        String name_with_format = mci.getName()+"("+format_string+")";
                        if(name_with_format.equalsIgnoreCase(h264_hardware_encoder_name_pref)) {
                            H264MediaCodecEncoder.mMediaCodecInfo = mci;
                            AmsipLog.i("AmsipServiceBase", "H264MediaCodecEncoder H264 selected = "+mci.getName()+" ("+mci.mColorFormat+")");
                            break;
                        }
                    }
                }
            }

            if(AmsipMediaCodecFinder.AvcDecoders.size()>0) {
                k = mAmsipTask.registermsh264mediadecoder(Build.VERSION.SDK_INT);
                if(k>=0) {
                    AmsipLog.i("AmsipServiceBase", "MediaCodec Decoder H264 available!");
                }
                // find which one if any is decode
                String h264_hardware_decoder_name_pref = mAccount.key_h264_hardware_decoder_name;
                // "default" takes the first listed decoder. The list is non-empty here because of
                // the size check above.
                if(h264_hardware_decoder_name_pref.equalsIgnoreCase("default")) {
                    H264MediaCodecDecoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcDecoders.get(0);
                    AmsipLog.i("AmsipServiceBase", "H264MediaCodecDecoder H264 default selected = "+H264MediaCodecDecoder.mMediaCodecInfo.getName()+" ("+H264MediaCodecDecoder.mMediaCodecInfo.mColorFormat+")");
                } else {
                    AmsipLog.i("AmsipServiceBase", "H264MediaCodecDecoder H264 preference = "+h264_hardware_decoder_name_pref);
                    for(k=0; k<AmsipMediaCodecFinder.AvcDecoders.size(); k++) {
                        AmsipMediaCodecInfo mci = AmsipMediaCodecFinder.AvcDecoders.get(k);
                        String format_string = "?";
                        if(mci.mColorFormat==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                            format_string = "YUV";
                        else if(mci.mColorFormat==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
                            format_string = "YUVPP";
                        else if(mci.mColorFormat==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                            format_string = "NV12";
                        else if(mci.mColorFormat==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
                            format_string = "YUVPPS";
                        else if(mci.mColorFormat==MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)
                            format_string = "TIYUVPSP";
                        else if(mci.mColorFormat==2130706433)
                            format_string = "TIYUVPSPI";
                        else if(mci.mColorFormat==MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)
                            format_string = "QYUVSP";
                        // Same name-plus-format matching as the encoder loop; only the first
                        // matching decoder is kept.
                        String name_with_format = mci.getName()+"("+format_string+")";
                        if(name_with_format.equalsIgnoreCase(h264_hardware_decoder_name_pref)) {
                            H264MediaCodecDecoder.mMediaCodecInfo = mci;
                            AmsipLog.i("AmsipServiceBase", "H264MediaCodecDecoder Decoder H264 selected = "+mci.getName()+" ("+mci.mColorFormat+")");
                            break;
                        }
                    }
                }
            }

            // With hardware encoding enabled and an encoder picked, MediaCodec encoding gets
            // option 1023 and both software encoders get 1024; otherwise the two ids swap. If a
            // named preference matched nothing, the encoder selection is null, so this takes the
            // software branch.
            if(mAccount.key_videocodec_h264_hw_encoder && H264MediaCodecEncoder.mMediaCodecInfo!=null) {
                mAmsipTask.amoptionsetoptionstring(1023, "MSH264MediaCodecEnc");
                mAmsipTask.amoptionsetoptionstring(1024, "MSX264Enc");
                mAmsipTask.amoptionsetoptionstring(1024, "MSOPENH264Enc");
            } else {
                mAmsipTask.amoptionsetoptionstring(1024, "MSH264MediaCodecEnc");
                mAmsipTask.amoptionsetoptionstring(1023, "MSX264Enc");
                mAmsipTask.amoptionsetoptionstring(1023, "MSOPENH264Enc");
            }
            // Same 1023/1024 swap for the MediaCodec decoder, gated on the decoder setting and on
            // a decoder having been picked.
            if(mAccount.key_videocodec_h264_hw_decoder && H264MediaCodecDecoder.mMediaCodecInfo!=null) {
                mAmsipTask.amoptionsetoptionstring(1023, "MSH264MediaCodecDec");
            } else {
                mAmsipTask.amoptionsetoptionstring(1024, "MSH264MediaCodecDec");
            }
        }
    }

    /**
     * Plays the ringback for an outgoing call. The sound comes from the app's ringback resource
     * or, failing that, from the device's ringtone or notification sound. looping true repeats
     * until stopPlayerJob; false plays the sound once.
     */
    private void startRingbackJob(final boolean looping) {
        boolean ui_thread = (Looper.getMainLooper().getThread() == Thread.currentThread());
        AmsipLog.i("AmsipServiceBase", "UI="+ui_thread+" startRingbackJob");
        // A ringback that is already playing is left alone. A non-null player that is not playing
        // is released and replaced by a new one.
        if (mPlayer_ringback != null && mPlayer_ringback.isPlaying()) return;
        if (mPlayer_ringback != null) mPlayer_ringback.release();

        // First attempt uses the bundled ringback resource with voice-communication attributes on
        // API 21 and up. Any failure, including in prepare, releases and nulls the player so the
        // fallback below runs.
        try{
            mPlayer_ringback = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final AudioAttributes audioAttributes =
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build();
                mPlayer_ringback.setAudioAttributes(audioAttributes);
            }
            mPlayer_ringback.setDataSource(getApplicationContext(), Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.ringback));
            // The audio mode is switched to in-communication before prepare in both attempts.
            mAManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mPlayer_ringback.prepare();
        }catch (Exception e){
            e.printStackTrace();
            if (mPlayer_ringback != null) mPlayer_ringback.release();
            mPlayer_ringback = null;
        }

        //if default resource file is not available, fallback to system default
        if(mPlayer_ringback == null){
            try{
                mPlayer_ringback = new MediaPlayer();
                // The fallback tries the actual ringtone URI, then the notification sound. A
                // failure anywhere leaves mPlayer_ringback null, and nothing plays.
                Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                if ( defaultUri == null ) {
                    defaultUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                }
                mPlayer_ringback.setDataSource(getApplicationContext(), defaultUri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final AudioAttributes audioAttributes =
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build();
                    mPlayer_ringback.setAudioAttributes(audioAttributes);
                }
                mAManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mPlayer_ringback.prepare();
            }catch (Exception e){
                e.printStackTrace();
                if (mPlayer_ringback != null) mPlayer_ringback.release();
                mPlayer_ringback = null;
            }
        }

        // Only a player that was prepared reaches start.
        if(mPlayer_ringback!=null) {
            // With looping false the ringback plays once and stops on its own.
            mPlayer_ringback.setLooping(looping);
            mPlayer_ringback.start();
        }
    }

    private void startRingtone(){
        try {
            // Ringtone work runs on the executor, not the calling thread. A rejected submission is
            // only logged, and no ringtone starts.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) startRingtoneJob");
                    startRingtoneJob();
                    AmsipLog.i("AmsipServiceBase", "job(end) startRingtoneJob");
                }
            });
        } catch (Exception ree) {
            AmsipLog.e("AmsipServiceBase", "job(failure) startRingtoneJob");
            ree.printStackTrace();
        }
    }

    /**
     * Alerts the user to an incoming call according to the ringer mode. Normal mode rings, or
     * vibrates while a cellular call is off-hook; vibrate mode vibrates; silent mode does nothing.
     */
    private void startRingtoneJob() {
        boolean ui_thread = (Looper.getMainLooper().getThread() == Thread.currentThread());
        AmsipLog.i("AmsipServiceBase", "UI="+ui_thread+" startRingtoneJob");
        switch(mAManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:

                // When the telephony call state is off-hook, the incoming call only vibrates
                // instead of playing a ringtone. The pattern starts at once: 300 ms on, 200 off,
                // 300 on, 200 off. Repeat index 0 loops it until the vibrator is cancelled in
                // stopPlayerJob.
                if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (mVibrator != null) {
                        long pattern[] = { 0,300,200,300,200 };
                        mVibrator.vibrate(pattern, 0);
                    }
                }
                else {
                    // An existing player is reused through reset(). A failure at any stage nulls
                    // the player, so the later stages skip it and the last-resort block runs.
                    if ( mPlayer_ringtone != null && mPlayer_ringtone.isPlaying()) return;
                    try
                    {
                        if( mPlayer_ringtone == null )
                        {
                            mPlayer_ringtone = new MediaPlayer();
                        }
                        else
                        {
                            AmsipLog.i("AmsipServiceBase", "reusing mPlayer_ringtone");
                            // reset returns the player to its idle state, so it can take a new
                            // data source below.
                            mPlayer_ringtone.reset();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        mPlayer_ringtone = null;
                    }

                    try
                    {
                        if( mPlayer_ringtone != null )
                        {
                            // The stream and audio mode come from AudioCompatibility and are set
                            // before the data source is loaded.
                            mPlayer_ringtone.setAudioStreamType(AudioCompatibility.mAudiomanager_ringtone_stream);
                            AmsipLog.i("AmsipServiceBase", "AudioMode: Mode: MODE_RINGTONE");
                            mAManager.setMode(AudioCompatibility.mAudiomanager_ringtone_mode);
                            // Uses the user's ringtone, or the notification sound when no ringtone
                            // is set.
                            Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                            if ( defaultUri == null )
                            {
                                defaultUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                            }
                            mPlayer_ringtone.setDataSource(getApplicationContext(), defaultUri);
                            mPlayer_ringtone.prepare();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        if (mPlayer_ringtone != null) mPlayer_ringtone.release();
                        mPlayer_ringtone = null;
                    }
                    try
                    {
                        if( mPlayer_ringtone != null )
                        {
                            // The ringtone loops until stopPlayerJob stops the player.
                            mPlayer_ringtone.setLooping(true);
                            mPlayer_ringtone.start();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        mPlayer_ringtone = null;
                    }
                    try
                    {
                        // Last resort after any earlier failure: a fresh player on
                        // RingtoneManager.getDefaultUri instead of the resolved actual ringtone
                        // URI. If this also fails, no ringtone plays.
                        if( mPlayer_ringtone == null )
                        {
                            mPlayer_ringtone = new MediaPlayer();
                            mPlayer_ringtone.setAudioStreamType(AudioCompatibility.mAudiomanager_ringtone_stream);
                            AmsipLog.i("AmsipServiceBase", "AudioMode: Mode: MODE_RINGTONE");
                            mAManager.setMode(AudioCompatibility.mAudiomanager_ringtone_mode);
                            // getDefaultUri gives the settings URI for the default ringtone rather
                            // than the resolved URI used above.
                            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            mPlayer_ringtone.setDataSource(getApplicationContext(), defaultUri);
                            mPlayer_ringtone.prepare();
                            mPlayer_ringtone.setLooping(true);
                            mPlayer_ringtone.start();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        if (mPlayer_ringtone != null) mPlayer_ringtone.release();
                        mPlayer_ringtone = null;
                    }
                }

                break;
            // Vibrate mode uses the same repeating pattern; silent mode and unknown modes do
            // nothing.
            case AudioManager.RINGER_MODE_VIBRATE:

                if (mVibrator != null) {
                    long pattern[] = { 0,300,200,300,200 };
                    mVibrator.vibrate(pattern, 0);
                }

                break;
            case AudioManager.RINGER_MODE_SILENT:
                break;
            default:
                break;
        }
    }

    /**
     * Routes call audio to a Bluetooth headset over SCO. It does nothing when no adapter is open.
     */
    @TargetApi(8)
    private void startRoutingAudioToBluetooth() {
        if (mBluetoothAdapter == null) return;

        try {
            // Routing starts only when the adapter is enabled and SCO is usable off-call;
            // otherwise it returns without changing any flag.
            if ( mBluetoothAdapter.isEnabled() && mAManager.isBluetoothScoAvailableOffCall()) {

            } else {
                return ;
            }
            AmsipLog.i("AmsipServiceBase", "bluetooth: startRoutingAudioToBluetooth");
            try {
                mAManager.setBluetoothScoOn(true);
                // mBluetoothScoOn records the setBluetoothScoOn(true) call, and
                // mBluetoothStartedOn records that this service called startBluetoothSco. If
                // startBluetoothSco throws, mBluetoothScoOn stays true, so
                // stopRoutingAudioToBluetooth still switches SCO off without calling
                // stopBluetoothSco.
                mBluetoothScoOn = true;
                mAManager.startBluetoothSco();
                // we started it...
                mBluetoothStartedOn = true;
            } catch (Exception e) {
                AmsipLog.d("AmsipServiceBase", "startBluetoothSco() failed. no bluetooth device connected.");
            }

        } catch (SecurityException e) {
            // After a failure, all Bluetooth references are dropped and the device is marked
            // disconnected, so later start calls return at the null adapter check.
            AmsipLog.e("AmsipServiceBase", "SecurityException occured // startRoutingAudioToBluetooth // bluetooth support is not granted...", e);
            mBluetoothAdapter = null;
            mBluetoothA2dp = null;
            mBluetoothHeadset = null;
            mBluetoothDeviceIsConnected = false;
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "Exception occured // startRoutingAudioToBluetooth // bluetooth support is broken...", e);
            mBluetoothAdapter = null;
            mBluetoothA2dp = null;
            mBluetoothHeadset = null;
            mBluetoothDeviceIsConnected = false;
        }


    }


    /**
     * Stops every alert: vibration, ringback and ringtone. Called when a call is answered,
     * established or closed, and by stopPlayer.
     */
    private void stopPlayerJob() {
        try {
            // Cancelling the vibrator ends the repeating pattern started for the ringtone.
            if (mVibrator != null) {
                mVibrator.cancel();
            }
        } catch (Exception e) {
            AmsipLog.i("AmsipServiceBase", "mVibrator.cancel issue:" + e);
        }


        // Each player is handled in its own try block, so a failure on the ringback does not keep
        // the ringtone playing.
        try {
            if (mPlayer_ringback != null) {
                try{
                    mPlayer_ringback.stop();
                } catch (Exception e) {
                    AmsipLog.i("AmsipServiceBase", "stopPlayerJob mPlayer_ringback.stop issue:" + e);
                }
                // release follows stop even when stop threw, so the player's resources are freed.
                mPlayer_ringback.release();
            }
        } catch (Exception e) {
            AmsipLog.i("AmsipServiceBase", "stopPlayerJob mPlayer_ringback.reset issue:" + e);
        }

        try {
            if (mPlayer_ringtone != null) {
                try{
                    mPlayer_ringtone.stop();
                } catch (Exception e) {
                    AmsipLog.i("AmsipServiceBase", "stopPlayerJob mPlayer_ringtone.stop issue:" + e);
                }
                mPlayer_ringtone.release();
                mPlayer_ringtone = null;
            }
        } catch (Exception e) {
            AmsipLog.i("AmsipServiceBase", "stopPlayerJob mPlayer_ringtone.reset issue:" + e);
        }

        // Both references are cleared whatever happened above, so the next start creates new
        // players.
        mPlayer_ringback = null;
        mPlayer_ringtone = null;

    }


    /**
     * Undoes startRoutingAudioToBluetooth.
     */
    @TargetApi(8)
    private void stopRoutingAudioToBluetooth() {
        // Does nothing unless startRoutingAudioToBluetooth set mBluetoothScoOn.
        if(mBluetoothScoOn) {

            AmsipLog.i("AmsipServiceBase", "bluetooth: setBluetoothOff");
            try {
                if (mBluetoothStartedOn)
                    mAManager.stopBluetoothSco();
                // If stopBluetoothSco or setBluetoothScoOn throws, mBluetoothScoOn stays true, so
                // a later stop or toggle tries again.
                mBluetoothStartedOn = false;
                mAManager.setBluetoothScoOn(false);
                mBluetoothScoOn = false;
            } catch (SecurityException e) {
                AmsipLog.e("AmsipServiceBase", "SecurityException occured // stopRoutingAudioToBluetooth // bluetooth support is not granted...", e);
                mBluetoothAdapter = null;
                mBluetoothA2dp = null;
                mBluetoothHeadset = null;
                mBluetoothDeviceIsConnected = false;
            } catch (Exception e) {
                AmsipLog.e("AmsipServiceBase", "Exception occured // stopRoutingAudioToBluetooth // bluetooth support is broken...", e);
                mBluetoothAdapter = null;
                mBluetoothA2dp = null;
                mBluetoothHeadset = null;
                mBluetoothDeviceIsConnected = false;
            }
        }
    }


    /**
     * Job behind terminateCall.
     */
    private int terminateCallJob(AmsipCall call, String description) {
        if (mAmsipTask == null) {
            return -1;
        }
        // Returns -1 without touching the call when the task is missing, or when its thread is not
        // both started and running.
        if (!(mAmsipTask.thread_started && mAmsipTask.running)) {
            return -1;
        }
        // The description is set after stop, and the value from stop is returned.
        int k = call.stop();
        call.setDescription(description);
        return k;

    }

    /**
     * Releases the screen lock and the Wi-Fi lock taken for a call. Neither is reference counted,
     * so one release frees each.
     */
    private void turnKeepScreenActiveOff() {
        try {
            // The Wi-Fi lock is released only when the screen wake lock was held, which mirrors
            // how turnKeepScreenActiveOn took both.
            if (mScreenWakeLock != null && mScreenWakeLock.isHeld()) {
                mScreenWakeLock.release();
                if (mWifiLockCall != null) {
                    mWifiLockCall.release();
                }
            }
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "turnKeepScreenActiveOff - exception", e);
        }

    }

    /**
     * Takes the screen and Wi-Fi locks when an outgoing call starts or an incoming call is shown.
     */
    private void turnKeepScreenActiveOn() {
        try {
            // The Wi-Fi lock goes with the screen wake lock: it is taken only when the screen lock
            // changes from not held to held.
            if(mScreenWakeLock != null && !mScreenWakeLock.isHeld()) {
                mScreenWakeLock.acquire();
                if (mWifiLockCall != null) {
                    mWifiLockCall.acquire();
                }
            }
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "turnKeepScreenActiveOn - exception", e);
        }
    }


    private int unmuteCallJob(AmsipCall call) {
        if (mAmsipTask == null) {
            return -1;
        }
        // Same guard as terminateCallJob: -1 unless the task thread is started and running.
        if (!(mAmsipTask.thread_started && mAmsipTask.running)) {
            return -1;
        }
        return call.unmute();

    }

    /**
     * have_earpiece_mode is a boxed Boolean and must not be null, or unboxing throws. With
     * key_apm_in_earpiecemode false and have_earpiece_mode true, processing is disabled whatever the
     * account settings.
     */
    private void webrtcapm_configure(Boolean have_earpiece_mode) {
        String msg;
        if (!mAccount.key_apm_in_earpiecemode && have_earpiece_mode) {
            // All values other than the enable flag and the four account switches are fixed, and
            // the same ones are passed in every branch.
            mAmsipTask.amoptionenablewebrtcapm(0, // disable
                    0, 1, 3, 0, 3, 0, 1, 15, 9, 0);
            msg = "earpiece_mode: audio processing (aec/ns/agc/hpf) disabled";
        } else {
            // The echo limiter also turns aec on.
            int aec = (mAccount.isEchoCancellation() || mAccount.key_echo_limiter) ? 1 : 0;
            // Each account switch maps to 1 or 0.
            int agc = mAccount.key_agc ? 1 : 0;
            int ns = mAccount.key_noisesuppression ? 1 : 0;
            int hpf = mAccount.key_highpassfilter ? 1 : 0;
            // Processing is enabled only if at least one of aec, agc, ns or hpf is 1; with all
            // four at 0 it is disabled.
            if (aec != 1 && agc != 1 && ns != 1 && hpf != 1) {
                mAmsipTask.amoptionenablewebrtcapm(0, // disable
                        aec, 1, 3, ns, 3, agc, 1, 15, 9, hpf);
                msg = "speaker_mode: audio processing (aec/ns/agc/hpf) disabled";
            } else {
                mAmsipTask.amoptionenablewebrtcapm(1, // enable
                        aec, 1, 3, ns, 3, agc, 1, 15, 9, hpf);
                msg = "speaker_mode: audio processing (aec/ns/agc/hpf) enabled";
            }
        }
        AmsipLog.i(TAG, msg);
    }

    /**
     * Refreshes the Bluetooth state first; a wired headset or a Bluetooth device each count as
     * connected.
     */
    public boolean IsHeadsetConnected() {
        checkIfBluetoothDeviceIsConnected();
        if (mHeadsetIsConnected) {
            return true;
        }
        if (mBluetoothDeviceIsConnected) {
            return true;
        }
        return false;
    }

    /**
     * Adds a {@link OnAmsipEventListener} object to the service list.
     * 
     * @param pListener the {@link OnAmsipEventListener} object to be added.
     */
    public void addListener(OnAmsipEventListener pListener) {
        synchronized (mListeners) {
            AmsipLog.i(TAG, "mListeners -> addListener");
            mListeners.add(pListener);
            // A new listener immediately receives the current status and one onAmsipEventCallNew
            // per open call. This happens under the mListeners lock, so it starts in step with the
            // service.
            pListener.notifyAppStatus(mCurrent_status_event,
                    mCurrent_status_code, mCurrent_status_reason);
            // notify ALL opened calls.
            for (AmsipCall call : mAmsipCalls) {
                pListener.onAmsipEventCallNew(call);
            }
            AmsipLog.i(TAG, "mListeners <- addListener");
        }
    }

    /**
     * Queues addVideoJob; the job checks the task again when it runs.
     */
    public void addVideo(final AmsipCall pCall) {
        // Call requests are dropped silently unless the task exists, its thread has started and it
        // is running.
        if (mAmsipTask == null) {
            return;
        }
        if (!mAmsipTask.thread_started) {
            return;
        }
        if (!mAmsipTask.running) {
            return;
        }

        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i(TAG, "job(start) addVideoJob");
                    addVideoJob(pCall);
                    AmsipLog.i(TAG, "job(end) addVideoJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e(TAG, "job(failure) addVideoJob");
            e.printStackTrace();
        }
    }

    /**
     * Queues answerCallJob after checking the task state, and the job checks again because the
     * state can change while it waits. A rejected submission is only logged.
     */
    public void answerCall(final AmsipCall pCall) {
        if (mAmsipTask == null) {
            return;
        }
        if (!mAmsipTask.thread_started) {
            return;
        }
        if (!mAmsipTask.running) {
            return;
        }

        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i(TAG, "job(start) answerCallJob");
                    answerCallJob(pCall);
                    AmsipLog.i(TAG, "job(end) answerCallJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e(TAG, "job(failure) answerCallJob");
            e.printStackTrace();
        }
    }

    /**
     * remove registration
     *
     */
    public void deleteRegistration() {
        // No state check here; deleteRegistrationJob checks the task when the job actually runs.
        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i(TAG, "job(start) deleteRegistrationJob");
                    deleteRegistrationJob();
                    AmsipLog.i(TAG, "job(end) deleteRegistrationJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e(TAG, "job(failure) deleteRegistrationJob");
            e.printStackTrace();
        }
    }

    /**
     * remove registration
     *
     */
    public void deleteRegistrationJob() {
        if (mAmsipTask == null) {
            return;
        }
        if (!mAmsipTask.thread_started) {
            return;
        }
        if (!mAmsipTask.running) {
            return;
        }
        // Uses registration_id as it is when the job runs; after StopAmsipLayer it is 0.
        mAmsipTask.amregisterremove(registration_id);
    }

    /**
     * Runs directly on the caller's thread, not through the executor like the other call actions.
     */
    public void dtmfOpen(AmsipCall call) {
        if (call != null) {
            // Sends "#" as an RTP DTMF on the call's dialog id; a null call is ignored.
            mAmsipTask.amsessionsendrtpdtmf(call.getDid(), "#");
        }
    }

    public AmsipAccount getAccount() {
        return mAccount;
    }

    /**
     * Returns the service's own list, so changes made by the caller affect the service.
     */
    public List<AmsipCall> getAmsipCalls() {
        return mAmsipCalls;
    }

    public AmsipNotificationManager getAmsipNotificationManager() {
        return mAmsipNotificationManager;
    }

    public AmsipTask getAmsipTask() {
        return mAmsipTask;
    }

    /**
     * One-shot read: returns the flag and clears it, so a second call returns false until another
     * outgoing call sets it again.
     */
    public boolean getAutoExitApp() {
        boolean result = mAutoExitApp;
        mAutoExitApp = false;
        return result;
    }

    /**
     * Queues holdCallJob with the hold music path, after the same three task checks.
     */
    public void holdCall(final AmsipCall pCall, final String holdmusic) {
        if (mAmsipTask == null) {
            return;
        }
        if (!mAmsipTask.thread_started) {
            return;
        }
        if (!mAmsipTask.running) {
            return;
        }

        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i(TAG, "job(start) holdCallJob");
                    holdCallJob(pCall, holdmusic);
                    AmsipLog.i(TAG, "job(end) holdCallJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e(TAG, "job(failure) holdCallJob");
            e.printStackTrace();
        }
    }

    public void initiateOutgoingCall(final String target, boolean autoexitapp) {
        // A request for the same target (case-insensitive) is ignored while the earlier one is
        // queued or running. A different target replaces the guard.
        if (prevent_doublecall != null) {
            if (prevent_doublecall.equalsIgnoreCase(target)) {
                AmsipLog.i(TAG, "job(start) initiateOutgoingCallJob "
                        + "prevent double click to call");
                return;
            }
        }
        prevent_doublecall = target;
        // Set on the calling thread before the job is queued, so a getAutoExitApp read in between
        // already sees the new value.
        mAutoExitApp = autoexitapp;
        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i(TAG, "job(start) initiateOutgoingCallJob");
                    initiateOutgoingCallJob(target, 0, 0, 0);
                    AmsipLog.i(TAG, "job(end) initiateOutgoingCallJob");
                    // Released only after initiateOutgoingCallJob returns, so the same target can
                    // be dialled again.
                    prevent_doublecall = null;
                }
            });
        } catch (Exception e) {
            AmsipLog.e(TAG, "job(failure) initiateOutgoingCallJob");
            e.printStackTrace();
        }
    }

    /**
     * No double-call guard here; prevent_doublecall is neither checked nor changed.
     */
    public void initiateOutgoingCallTransfer(final String target,
            boolean autoexitapp, final int transfer_cid, final int transfer_did) {
        // REFER handling passes the current mAutoExitApp back in, so the flag carries over to the
        // transfer call.
        mAutoExitApp = autoexitapp;
        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i(TAG, "job(start) initiateOutgoingCallTransfer");
                    initiateOutgoingCallJob(target, 0, transfer_cid, transfer_did);
                    AmsipLog.i(TAG, "job(end) initiateOutgoingCallTransfer");
                }
            });
        } catch (Exception e) {
            AmsipLog.e(TAG, "job(failure) initiateOutgoingCallTransfer");
            e.printStackTrace();
        }
    }

    public void initiateOutgoingVideoCall(final String target,
            boolean autoexitapp) {
        if (prevent_doublecall != null) {
            if (prevent_doublecall.equalsIgnoreCase(target)) {
                AmsipLog.i(TAG, "job(start) initiateOutgoingVideoCall "
                        + "prevent double click to call");
                return;
            }
        }
        prevent_doublecall = target;

        // Same double-call guard and flag handling as initiateOutgoingCall.
        mAutoExitApp = autoexitapp;
        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i(TAG, "job(start) initiateOutgoingCallJob");
                    // Same job as the audio call, with 1 instead of 0 as the second argument.
                    initiateOutgoingCallJob(target, 1, 0, 0);
                    AmsipLog.i(TAG, "job(end) initiateOutgoingCallJob");
                    prevent_doublecall = null;
                }
            });
        } catch (Exception e) {
            AmsipLog.e(TAG, "job(failure) initiateOutgoingCallJob");
            e.printStackTrace();
        }
    }

    /**
     * True for any call in the list, whatever its state.
     */
    public boolean isCalling() {
        return mAmsipCalls.size() > 0;
    }

    public boolean isRegister() {
        return isRegister;
    }

    public boolean isRegistrationDone() {
        return mRegistrationDone;
    }

    /**
     * Queues muteCallJob after the task checks.
     */
    public void muteCall(final AmsipCall pCall) {
        if (mAmsipTask == null) {
            return;
        }
        if (!mAmsipTask.thread_started) {
            return;
        }
        if (!mAmsipTask.running) {
            return;
        }
        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i(TAG, "job(start) muteCallJob");
                    muteCallJob(pCall);
                    AmsipLog.i(TAG, "job(end) muteCallJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e(TAG, "job(failure) muteCallJob");
            e.printStackTrace();
        }
    }

    /**
     * Queues offHoldCallJob. The phone-state receiver calls this when the cellular line goes idle.
     */
    public void offHoldCall(final AmsipCall pCall) {
        if (mAmsipTask == null) {
            return;
        }
        if (!mAmsipTask.thread_started) {
            return;
        }
        if (!mAmsipTask.running) {
            return;
        }
        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i(TAG, "job(start) offHoldCallJob");
                    offHoldCallJob(pCall);
                    AmsipLog.i(TAG, "job(end) offHoldCallJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e(TAG, "job(failure) offHoldCallJob");
            e.printStackTrace();
        }
    }

    /**
     * Prepares platform services and locks, then queues the stack initialization on a new
     * single-thread executor. It returns early, with no executor and no static instance, when the
     * native stack failed or no account was set.
     */
    @Override
    public void onCreate() {

        AmsipLog.i(TAG, "lifecycle // onCreate");

        // configureH264Hardware reads mAccount fields, so setAccount has to run before the service
        // is created. The forced probe may wait up to 1000 ms on this thread.
        configureH264Hardware(true, 1000);
        
        // startRingtoneJob uses it to vibrate instead of ringing while a cellular call is
        // off-hook.
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // configure wake lock
        AmsipWakeLock.configureAmsipWakeLock(this.getApplicationContext());

        // configure audiomode
        AudioCompatibility.configureAudioManagerMode(this
                .getApplicationContext());

        // configure streamtype
        AudioCompatibility.configureAudioManagerStreamType();
        AudioCompatibility.configureAudioRecordAudioSource();
        // Must follow configureAudioRecordAudioSource so AudioInput picks up the source chosen
        // there.
        AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;

        // The screen lock is created here but only acquired by turnKeepScreenActiveOn.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        /*
         * screen wake lock, not reference counted:
         * SCREEN_DIM_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP | ON_AFTER_RELEASE
         */

        mScreenWakeLock = pm
                .newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        VBYANTISIP_WAKELOCK);
        if (mScreenWakeLock != null) {
            // Not reference counted: a single release undoes any number of acquires.
            mScreenWakeLock.setReferenceCounted(false);
        }

        // avoid Wi-Fi adapter to go to sleep

        WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A high-performance Wi-Fi lock, held alongside the screen lock during calls.
        mWifiLockCall = wm
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        VBYANTISIP_WIFILOCK);
        if (mWifiLockCall != null) {
            // Not reference counted either, so one release frees the Wi-Fi lock.
            mWifiLockCall.setReferenceCounted(false);
        }

        try {
            // A failed copy of the hold music is only printed; onCreate carries on.
            createFileFromRessource("holdmusic.wav", "/rings",
                    R.raw.holdmusic);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // used to get the user's attention - vibrator support
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        try {
            // hasVibrator is looked up by reflection. If the lookup or the call fails, or the
            // service is null, mVibrator ends up null, and null means no vibration.
            final Class<?> vibratorClass = mVibrator.getClass();
            Method hasVibrator = vibratorClass.getMethod("hasVibrator");
            final Object r = hasVibrator.invoke(mVibrator);
            // Only an explicit FALSE disables the vibrator.
            if (r.equals(Boolean.FALSE)) {
                mVibrator = null;
            }
        } catch (SecurityException e) {
            AmsipLog.e(TAG, "SecurityException occured // vibrator support"
                    + " is not granted...", e);
            mVibrator = null;
        } catch (Exception e) {
            mVibrator = null;
            e.printStackTrace();
        }

        // The audio manager used by every mode, focus, speaker and SCO switch. onDestroy sets it
        // to null near the end.
        mAManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // check if the sip stack is loaded properly and if binding is ok.
        mAmsipTask = AmsipTask.getAmsipTask();
        // If the stack failed to load, onCreate stops before the executor exists. onDestroy checks
        // the same flag before touching it.
        if (AmsipTask.global_failure != 0) {
            return;
        }

        // check data: account
        if (mAccount == null) {
            // Without an account onCreate stops here, and no executor is created.
            AmsipLog.e(TAG, "missing required AmsipAccount instance.");
            return;
        }

        // Event -2 marks an undefined account, -1 a defined one. Both are kept in the status
        // fields so addListener can replay them to listeners added later.
        if (mAccount.isDefined() == false) {
            mCurrent_status_code = -1;
            mCurrent_status_reason = null;
            mCurrent_status_event = -2;

            if (mAmsipNotificationManager != null) {
                // true is passed as the last argument here, while every other status update in
                // this class passes false.
                mAmsipNotificationManager.notifyAppStatus(mCurrent_status_event, -1, null, true);
            }
        } else {
            mCurrent_status_code = -1;
            mCurrent_status_reason = null;
            mCurrent_status_event = -1;

            if (mAmsipNotificationManager != null) {
                mAmsipNotificationManager.notifyAppStatus(mCurrent_status_event, -1, null, true);
            }
        }

        // The static instance is published only after both checks pass, so getService stays null
        // when the stack or the account is missing.
        mAmsipService = this;
        // One worker thread runs every job in submission order. Init, the roots.pem copy,
        // initAmsipLayer, the Bluetooth check and receiver setup therefore finish before any call
        // job queued later.
        mExecutorService = Executors.newSingleThreadExecutor();

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                AmsipLog.i(TAG, "job(start) init mExecutorService");
                // Gives the executor's only thread a Looper so later jobs can create Handlers on
                // it. This is queued exactly once, since Looper.prepare throws on a second call on
                // the same thread.
                Looper.prepare();
                AmsipLog.i(TAG, "job(end) init mExecutorService");
            }
        });

        // Copies roots.pem into the files directory before initAmsipLayer runs. A failed copy is
        // only printed and initialization continues.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                AmsipLog.i(TAG, "job(start) download roots.pem");
                InputStream myInput;
                // roots.pem is rewritten from the raw resource each time onCreate gets this far,
                // unlike createFileFromRessource, which never overwrites. StartAmsipLayer points
                // the stack at this file for certificate verification.
                myInput = getResources().openRawResource(R.raw.roots);
                try {
                    File outFile;
                    outFile = new File(getFilesDir(), "roots.pem");
                    OutputStream myOutput = new FileOutputStream(outFile);
                    try {
                        // transfer bytes from the inputfile to the
                        // outputfile
                        byte[] buffer = new byte[1024];
                        int length;
                        // The copy loop ends at read's -1, and the inner finally closes the output
                        // even when a write throws.
                        while ((length = myInput.read(buffer)) != -1) {
                            myOutput.write(buffer, 0, length);
                        }
                        myOutput.flush();
                    } catch (Exception e) {                        
                        e.printStackTrace();
                    } finally {
                        // Close the streams
                        try {
                            myOutput.close();
                        } catch (Exception e) {                            
                            e.printStackTrace();
                        }        
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        myInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                AmsipLog.i(TAG, "job(end) download roots.pem");
            }
        });
        
        // Third job: the stack's first initialization. If it fails, amreset_done stays false.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                AmsipLog.i(TAG, "job(start) initAmsipLayer");
                initAmsipLayer();
                AmsipLog.i(TAG, "job(end) initAmsipLayer");
            }
        });
        
        // Fourth job: opens the Bluetooth adapter and requests the profile proxies.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                AmsipLog.i(TAG, "job(start) checkBluetoothDevice");
                checkBluetoothDevice(AmsipServiceBase.this);
                AmsipLog.i(TAG, "job(end) checkBluetoothDevice");
            }
        });
        // Last job: the receivers are registered only after init, so no network or alarm event
        // reaches an uninitialised stack.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                AmsipLog.i(TAG, "job(start) setupBroadcastReceiver");
                setupBroadcastReceiver();
                AmsipLog.i(TAG, "job(end) setupBroadcastReceiver");
            }
        });
    }

    @Override
    public void onDestroy() {
        AmsipLog.i(TAG, "lifecycle // onDestroy");

        // check if the sip stack is loaded properly and if binding is ok.
        int i;
        // A failed native stack means onCreate queued nothing, so there is nothing to tear down.
        if (AmsipTask.global_failure != 0) {
            return;
        }
        i = 0;
        // Waits in 100 ms steps for setupBroadcastReceiver to finish, at most 20 tries (about 2
        // s). If the flag is still false then, onDestroy returns and none of the teardown below
        // runs.
        while (!broadcastReceiversIsInitialized) {
            i++;
            try {
                AmsipLog.i(TAG, "Waiting for init to be over!");
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (i == 20) {
                return;
            }
        }
        // Cleared before the receivers are unregistered, so the flag again reads false once they
        // are gone.
        broadcastReceiversIsInitialized = false;

        // All four receivers are unregistered before the stop is queued. Network jobs already in
        // the queue see the flag false and queue no further layer changes.
        unregisterReceiver(amsipBroadcastReceiver);
        unregisterReceiver(networkBroadcastReceiver);
        unregisterReceiver(amsipAlarmBroadcastReceiver);
        unregisterReceiver(amsipPhoneStateBroadcastReceiver);

        try {
            // The executor has a single thread, so this job runs only after every job queued
            // before it, including pending call jobs.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i(TAG, "job(start_last) StopAmsipLayer");
                    StopAmsipLayer();
                    AmsipLog.i(TAG, "job(end_last) StopAmsipLayer");
                }
            });
        } catch (Exception e) {
            AmsipLog.e(TAG, "job(failure) StopAmsipLayer");
            e.printStackTrace();
        }

        // stopPlayer queues its job after StopAmsipLayer, before the executor shuts down.
        stopPlayer();
        
        // Lets queued jobs, StopAmsipLayer among them, run to completion. Any later execute
        // throws, and the public methods catch that and only log it.
        mExecutorService.shutdown();

        try {
            // Waits up to 40 s. On timeout the threads are only logged and the teardown goes on
            // while a job may still be running.
            if (!mExecutorService.awaitTermination(40, TimeUnit.SECONDS)) {
                // On timeout the current stack and every thread's stack are logged.
                Thread.dumpStack();
                String t;
                for (Thread key : Thread.getAllStackTraces().keySet()) {
                    t = key.getName();
                    AmsipLog.i(TAG, "vbyantisip dl2: " + t);
                    StackTraceElement[] stack = key.getStackTrace();
                    for (StackTraceElement ste : stack) {
                        AmsipLog.i(TAG, "vbyantisip dl2 ste: " + ste);
                    }
                }
            }
        } catch (InterruptedException e) {
        	e.printStackTrace();
        }

        mExecutorService = null;
        messageHandler = null;
        // Reached only after the executor has drained or the 40 s wait has expired.
        mAmsipTask.amquit();
        // Only the notification manager's own listener is removed; the reference itself is kept.
        if (mAmsipNotificationManager != null) {
            mAmsipNotificationManager.removeListener();
        }

        mAmsipService = null;
        mAmsipTask = null;

        mAccount = null;

        // Both lists are emptied and set to null, so getAmsipCalls returns null after destruction.
        mAmsipCalls.clear();
        mAmsipCalls = null;
        mTerminatedAmsipCalls.clear();
        mTerminatedAmsipCalls = null;

        // These run again whether or not StopAmsipLayer ran. Each does nothing when its state is
        // already undone.
        stopRoutingAudioToBluetooth();
        setAudioNormalMode();
        turnKeepScreenActiveOff();

        AudioOutput.beready = false;
        AudioInput.beready = false;
        mAManager = null;
        mVibrator = null;
        // Same lock as addListener, so no listener is added while the list is being cleared.
        synchronized (mListeners) {
            mListeners.clear();
        }
        // The Bluetooth proxies are closed last, after the audio routing that used them.
        closeBluetoothDevice();
        AmsipLog.i(TAG, "lifecycle // onDestroy: done");
    }

    /**
     * Called on the executor thread by StartAmsipLayer once the network layer has started, before
     * the registration is added.
     */
    public abstract void onSipLayerStarted();

    /**
     * Called on the executor thread by StopAmsipLayer, only when it performs the amreset.
     */
    public abstract void onSipLayerStopped();

	/* reject an incoming call */

	public void rejectCall(final AmsipCall pCall, int code,
			final String description) {
		// Queues rejectCallJob with the SIP code and description; the notification receiver uses
		// 603.
		if (mAmsipTask == null) {
			return;
		}
		// Jobs are queued only while the task thread is started and running. Otherwise the request
		// is dropped with no log.
		if (mAmsipTask.thread_started == true && mAmsipTask.running == true) {
			try {
				mExecutorService.execute(new Runnable() {
					@Override
					public void run() {
						AmsipLog.i("AmsipServiceBase","job(start) rejectCallJob");
						rejectCallJob(pCall, code, description);
						AmsipLog.i("AmsipServiceBase","job(end) rejectCallJob");
					}
				});
			} catch (Exception e) {
				AmsipLog.e("AmsipServiceBase","job(failure) rejectCallJob");
				e.printStackTrace();
			}
		}
	}

	public void removeListener(final OnAmsipEventListener pListener) {
		// All access to mListeners must hold this same lock. Removing a listener that is not
		// present changes nothing.
		synchronized (mListeners) {
			AmsipLog.i("AmsipServiceBase","mListeners -> removeListener");
			// List.remove drops only the first equal entry, so a listener added twice stays in the
			// list once.
			mListeners.remove(pListener);
			AmsipLog.i("AmsipServiceBase","mListeners <- removeListener");
		}
	}

	public void restartNetworkDetection() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, so nothing is done before initialisation.
		if (broadcastReceiversIsInitialized == false) {
			return;
		}
		// With both networks forgotten, the next connectivity broadcast is handled as a new
		// network and restarts the layer.
		unregisterReceiver(networkBroadcastReceiver);
		// Both remembered networks are cleared before registering again, so the receiver starts
		// with none.
		networkBroadcastReceiver.previous_network = null;
		networkBroadcastReceiver.current_active_network = null;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkBroadcastReceiver, intentFilter);
	}
	
	/* send a DTMF */

	public void sendDtmfCall(final AmsipCall pCall, final String dtmf) {
		// Queues sendDtmfCallJob. The request is dropped with no log when the task is not running.
		if (mAmsipTask == null) {
			return;
		}
		if (mAmsipTask.thread_started == true && mAmsipTask.running == true) {
			try {
				mExecutorService.execute(new Runnable() {
					@Override
					public void run() {
						AmsipLog.i("AmsipServiceBase","job(start) sendDtmfCallJob");
						sendDtmfCallJob(pCall, dtmf);
						AmsipLog.i("AmsipServiceBase","job(end) sendDtmfCallJob");
					}
				});
			} catch (Exception e) {
				AmsipLog.e("AmsipServiceBase","job(failure) sendDtmfCallJob");
				e.printStackTrace();
			}
		}
	}

	public void setAccount(final AmsipAccount pAccount) {
		// Has to be called before onCreate. StartAmsipLayer and most jobs read the account without
		// a null check.
		mAccount = pAccount;
	}

	public void setAmsipNotificationManager(final AmsipNotificationManager pAmsipNotificationManager) {
		// Optional: every use in this class checks it for null.
		mAmsipNotificationManager = pAmsipNotificationManager;
	}

	/**
	 * Unlike the call actions, this queues without checking mAmsipTask.
	 */
	public void setSpeakerModeOff() {
		// The job also raises both restart flags once the switch is done.
		try {
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase","job(start) setSpeakerModeOffJob");
					setSpeakerModeOffJob();
					// Both restart flags are raised on the executor thread, only after the mode
					// switch job returns.
					AudioInput.restart = true;
					AudioOutput.restart = true;
					AmsipLog.i("AmsipServiceBase","job(end) setSpeakerModeOffJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase","job(failure) setSpeakerModeOffJob");
			e.printStackTrace();
		}
	}

	/**
	 * Queues setSpeakerModeOnJob without a task check, then raises both restart flags on the
	 * executor thread once the switch is done.
	 */
	public void setSpeakerModeOn() {
		try {
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase","job(start) setSpeakerModeOnJob");
					setSpeakerModeOnJob();
					AudioInput.restart = true;
					AudioOutput.restart = true;
					AmsipLog.i("AmsipServiceBase","job(end) setSpeakerModeOnJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase","job(failure) setSpeakerModeOnJob");
			e.printStackTrace();
		}
	}

	/**
	 * Needs mAccount and mAmsipTask set beforehand. Audio codecs fill at most 10 slots, packed
	 * from slot 0 in list order.
	 */
	public void setupAudioCodecs() {
		// For example, 101 is applied, while 0 or 128 leaves the stack's current value.
		int payload = mAccount.key_telephoneevent_payload;
		// only dynamic payload types are accepted for telephone-event
		if (payload >= 96 && payload <= 127) {
			mAmsipTask.amoptionsetoptioninteger(1039, payload);
		}
		// disable every audio codec slot first
		for (int slot = 0; slot < 10; slot++) {
			// Every slot is first disabled under a placeholder codec name, so no slot from an
			// earlier setup stays active beyond the ones filled below.
			mAmsipTask.amcodecinfomodify(slot, 0, "PCMU/8000", 0, 0, 0);
		}
		String codecList = mAccount.key_audiocodec_list;
		if (codecList == null) {
			// With no stored list, OPUS, GSM, PCMU and PCMA fill slots 0 to 3 in that order.
			mAmsipTask.amcodecinfomodify(0, 1, "OPUS/48000", 65, 1, 1);
			mAmsipTask.amcodecinfomodify(1, 1, "GSM/8000", 0, 0, 0);
			mAmsipTask.amcodecinfomodify(2, 1, "PCMU/8000", 0, 0, 0);
			mAmsipTask.amcodecinfomodify(3, 1, "PCMA/8000", 0, 0, 0);
			return;
		}
		// The stored list is split on a fixed separator string, and the order of names in it is
		// the preference order.
		String[] codecs = TextUtils.split(codecList, "\u201a\u2017\u201a");
		int idx = 0;
		for (String codec : codecs) {
			// Once all 10 slots are filled, any later enabled names are ignored.
			if (idx >= 10) {
				break;
			}
			boolean enabled = false;
			int codecSetting = 0;
			int codecFlag = 0;
			int codecOption = 0;
			// Names are matched case-insensitively. Each maps to its own account switch, and OPUS,
			// speex and iLBC also get non-zero settings.
			if (codec.equalsIgnoreCase("SILK/16000")) {
				enabled = mAccount.key_audiocodec_silkwb;
			} else if (codec.equalsIgnoreCase("OPUS/48000")) {
				enabled = mAccount.key_audiocodec_opus;
				codecSetting = 65;
				codecFlag = 1;
				codecOption = 1;
			} else if (codec.equalsIgnoreCase("iSAC/16000")) {
				enabled = mAccount.key_audiocodec_isac16;
			} else if (codec.equalsIgnoreCase("speex/16000")) {
				enabled = mAccount.key_audiocodec_speex16;
				// In wifi mode speex gets setting 6 with flag and option 0; otherwise setting 2
				// with flag and option 1.
				if (mAccount.key_wifi_mode) {
					codecSetting = 6;
				} else {
					codecSetting = 2;
					codecFlag = 1;
					codecOption = 1;
				}
			} else if (codec.equalsIgnoreCase("g722/8000")) {
				enabled = mAccount.key_audiocodec_g722;
			} else if (codec.equalsIgnoreCase("SILK/8000")) {
				enabled = mAccount.key_audiocodec_silknb;
			} else if (codec.equalsIgnoreCase("speex/8000")) {
				enabled = mAccount.key_audiocodec_speex8;
				if (mAccount.key_wifi_mode) {
					codecSetting = 6;
				} else {
					codecSetting = 2;
					codecFlag = 1;
					codecOption = 1;
				}
			} else if (codec.equalsIgnoreCase("iLBC/8000")) {
				enabled = mAccount.key_audiocodec_ilbc;
				codecSetting = 30;
			} else if (codec.equalsIgnoreCase("gsm/8000")) {
				enabled = mAccount.key_audiocodec_gsm;
			} else if (codec.equalsIgnoreCase("PCMU/8000")) {
				enabled = mAccount.key_audiocodec_pcmu;
			} else if (codec.equalsIgnoreCase("PCMA/8000")) {
				enabled = mAccount.key_audiocodec_pcma;
			} else if (codec.equalsIgnoreCase("g729/8000")) {
				enabled = mAccount.key_audiocodec_g729;
			} else {
				// Unknown names leave enabled false, so they take no slot.
				AmsipLog.i("AmsipServiceBase","unknown codec from preference: " + codec);
			}
			if (enabled) {
				AmsipLog.i("AmsipServiceBase","audio codec enabled: idx=[" + idx + "] codec=[" + codec + "]");
				// idx only moves on a 0 return, so a codec that is refused leaves its slot to the
				// next one. With OPUS, g729 and PCMU enabled and g729 refused, OPUS takes slot 0
				// and PCMU slot 1.
				if (mAmsipTask.amcodecinfomodify(idx, 1, codec, codecSetting, codecFlag, codecOption) == 0) {
					idx++;
				}
			}
		}
		// fall back to the default codec set when nothing could be enabled
		if (idx == 0) {
			mAmsipTask.amcodecinfomodify(0, 1, "OPUS/48000", 65, 1, 1);
			mAmsipTask.amcodecinfomodify(1, 1, "GSM/8000", 0, 0, 0);
			mAmsipTask.amcodecinfomodify(2, 1, "PCMU/8000", 0, 0, 0);
			mAmsipTask.amcodecinfomodify(3, 1, "PCMA/8000", 0, 0, 0);
		}
	}

	/**
	 * Needs mAccount and mAmsipTask set. A null key_rtp_profile throws at equalsIgnoreCase.
	 */
	public void setupPreferenceSecondary() {
		// Wi-Fi mode passes 0 to amcodecattrmodify and other networks pass 30.
		if (mAccount.key_wifi_mode == true) {
			mAmsipTask.amcodecattrmodify(0, 0);
		} else {
			mAmsipTask.amcodecattrmodify(0, 30);
		}

		// Video upload and download rates from the account.
		mAmsipTask.amvideocodecattrmodify(
				mAccount.key_videouploadrate, mAccount.key_videodownloadrate);

		// DSCP marks for audio and video, set alongside the SIP one in StartAmsipLayer.
		mAmsipTask.amoptionsetoptioninteger(
				1009, mAccount.key_dscp_audio);

		mAmsipTask.amoptionsetoptioninteger(
				1010, mAccount.key_dscp_video);

		// Null and empty strings both send "", so an earlier server or login set by a previous
		// call is overwritten.
		if (mAccount.key_stunserver != null
				&& mAccount.key_stunserver.length() > 0) {
			mAmsipTask.amoptionsetoptionstring(
					1019, mAccount.key_stunserver);
		} else {
			mAmsipTask.amoptionsetoptionstring(
					1019, "");
		}
		if (mAccount.key_turnserver != null
				&& mAccount.key_turnserver.length() > 0) {
			mAmsipTask.amoptionsetoptionstring(
					1020, mAccount.key_turnserver);
		} else {
			mAmsipTask.amoptionsetoptionstring(
					1020, "");
		}
		if (mAccount.key_turnlogin != null
				&& mAccount.key_turnlogin.length() > 0) {
			mAmsipTask.amoptionsetoptionstring(
					1026, mAccount.key_turnlogin);
		} else {
			mAmsipTask.amoptionsetoptionstring(
					1026, "");
		}
		if (mAccount.key_turnpassword != null
				&& mAccount.key_turnpassword.length() > 0) {
			mAmsipTask.amoptionsetoptionstring(
					1027, mAccount.key_turnpassword);
		} else {
			mAmsipTask.amoptionsetoptionstring(
					1027, "");
		}
		// Option 1002 is always set to 1.
		mAmsipTask.amoptionsetoptioninteger(
				1002, 1);

		// The "RTP" and "SRTP" short forms are mapped first so they take the RTP/AVP and RTP/SAVP
		// branches below.
		String prof = mAccount.key_rtp_profile;
		if (prof.equalsIgnoreCase("RTP")) {
			prof = "RTP/AVP";
		} else if (prof.equalsIgnoreCase("SRTP")) {
			prof = "RTP/SAVP";
		}

		// Only this profile sets option 1006 to 1. It still sends RTP/AVP in 1014 and 1015.
		if (prof.equalsIgnoreCase("RTP/AVP (+optional SRTP)")) {
			mAmsipTask.amoptionsetoptioninteger(
					1006, 1);
		} else {
			mAmsipTask.amoptionsetoptioninteger(
					1006, 0);
		}

		if (prof.equalsIgnoreCase("RTP/AVP (+optional SRTP)")
				|| prof.equalsIgnoreCase("RTP/AVP")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "RTP/AVP");
			mAmsipTask
					.amoptionsetoptionstring(
							1015, "RTP/AVP");
		} else if (prof.equalsIgnoreCase("RTP/AVPF")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "RTP/AVPF");
			mAmsipTask.amoptionsetoptionstring(
					1015, "RTP/AVPF");
		} else if (prof.equalsIgnoreCase("RTP/SAVP")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "RTP/SAVP");
			mAmsipTask.amoptionsetoptionstring(
					1015, "RTP/SAVP");
		} else if (prof.equalsIgnoreCase("RTP/SAVPF")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "RTP/SAVPF");
			mAmsipTask
					.amoptionsetoptionstring(
							1015, "RTP/SAVPF");
		} else if (prof.equalsIgnoreCase("UDP/TLS/RTP/SAVP")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "UDP/TLS/RTP/SAVP");
			mAmsipTask
					.amoptionsetoptionstring(
							1015, "UDP/TLS/RTP/SAVP");
		} else if (prof.equalsIgnoreCase("UDP/TLS/RTP/AVPF")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "UDP/TLS/RTP/AVPF");
			mAmsipTask.amoptionsetoptionstring(
					1015, "UDP/TLS/RTP/AVPF");
		} else if (prof.equalsIgnoreCase("UDP/TLS/RTP/SAVPF")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "UDP/TLS/RTP/SAVPF");
			mAmsipTask.amoptionsetoptionstring(
					1015, "UDP/TLS/RTP/SAVPF");
		}
		// RTP port range from the account, followed by the fixed jitter modes for audio and video.
		mAmsipTask.amoptionsetoptioninteger(
				1001, mAccount.key_rtp_port_range);
		mAmsipTask.amoptionsetjittermode(-40); /* -40=audio, -20=video */
		mAmsipTask.amoptionvideosetjittermode(-20); /* -40=audio, -20=video */
	}

	/**
	 * Same scheme as the audio codecs, with 5 video slots. The preference load runs before any
	 * key_videocodec_* field is read below.
	 */
	public void setupVideoCodecs() {
		mAccount.OnloadPreferenceVideoCodecs(this);
		// disable every video codec slot first
		for (int slot = 0; slot < 5; slot++) {
			mAmsipTask.amvideocodecinfomodify(slot, 0, "VP8/90000", 0, 0, 0);
		}
		String codecList = mAccount.key_videocodec_list;
		// With no stored list, VP8, H264 and H263-1998 fill slots 0 to 2.
		if (codecList == null) {
			mAmsipTask.amvideocodecinfomodify(0, 1, "VP8/90000", 0, 0, 0);
			mAmsipTask.amvideocodecinfomodify(1, 1, "H264/90000", 1, 0, 0);
			mAmsipTask.amvideocodecinfomodify(2, 1, "H263-1998/90000", 0, 0, 0);
			return;
		}
		String[] codecs = TextUtils.split(codecList, "\u201a\u2017\u201a");
		int idx = 0;
		for (String codec : codecs) {
			if (idx >= 5) {
				break;
			}
			boolean enabled = false;
			int codecSetting = 0;
			if (codec.equalsIgnoreCase("VP8/90000")) {
				enabled = mAccount.key_videocodec_vp8;
			} else if (codec.equalsIgnoreCase("VP9/90000")) {
				enabled = mAccount.key_videocodec_vp9;
			} else if (codec.equalsIgnoreCase("H264/90000")) {
				enabled = mAccount.key_videocodec_h264;
				// H264 is the only video codec given setting 1.
				codecSetting = 1;
			} else if (codec.equalsIgnoreCase("MP4V-ES/90000")) {
				enabled = mAccount.key_videocodec_mp4v;
			} else if (codec.equalsIgnoreCase("H263-1998/90000")) {
				enabled = mAccount.key_videocodec_h2631998;
			} else if (codec.equalsIgnoreCase("H263/90000")) {
				enabled = mAccount.key_videocodec_h263;
			} else if (codec.equalsIgnoreCase("XVP9/90000")) {
				enabled = mAccount.key_videocodec_xvp9;
			} else {
				AmsipLog.e("AmsipServiceBase","unknown codec from preference: " + codec);
			}
			// As for audio, the slot index moves on only after a 0 result, so a refused codec
			// leaves its slot to the next enabled one.
			if (enabled && mAmsipTask.amvideocodecinfomodify(idx, 1, codec, codecSetting, 0, 0) == 0) {
				idx++;
			}
		}
		// fall back to the default codec set when nothing could be enabled
		if (idx == 0) {
			mAmsipTask.amvideocodecinfomodify(0, 1, "VP8/90000", 0, 0, 0);
			mAmsipTask.amvideocodecinfomodify(1, 1, "H264/90000", 1, 0, 0);
			mAmsipTask.amvideocodecinfomodify(2, 1, "H263-1998/90000", 0, 0, 0);
		}
	}

	/**
	 * Subclass hook, called on the executor thread for a new incoming call when
	 * amsessionfindbyreplaces returned a negative value, right after the listeners were told of
	 * the call.
	 */
	public abstract void startNewIncomingCallActivity(AmsipCall call);

	/**
	 * Queues stopPlayerJob. onDestroy calls it, and it is public for other callers.
	 */
	public void stopPlayer() {
		try {
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase","job(start) stopPlayerJob");
					stopPlayerJob();
					AmsipLog.i("AmsipServiceBase","job(end) stopPlayerJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase","job(failure) stopPlayerJob");
			e.printStackTrace();
		}
	}

	/**
	 * Queues terminateCallJob when the task thread runs, and drops the request without a log
	 * otherwise. It only queues, so callers holding the mListeners lock do not wait for the stop.
	 */
	public void terminateCall(final AmsipCall pCall, final String description) {
		if (mAmsipTask == null) {
			return;
		}
		if (mAmsipTask.thread_started == true && mAmsipTask.running == true) {

			try {
				mExecutorService.execute(new Runnable() {
					@Override
					public void run() {
						AmsipLog.i("AmsipServiceBase","job(start) terminateCallJob");
						terminateCallJob(pCall, description);
						AmsipLog.i("AmsipServiceBase","job(end) terminateCallJob");
					}
				});
			} catch (Exception e) {
				AmsipLog.e("AmsipServiceBase","job(failure) terminateCallJob");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the caller's thread, not on the executor.
	 */
	public void toggleBluetoothSupport() {
        // Logs whether this runs on the main thread.
        AmsipLog.i("AmsipServiceBase",
				"UI="+(Looper.getMainLooper().getThread() == Thread.currentThread())
				+" toggleBluetoothSupport");
		// The connection state is refreshed before being read. With no device connected the toggle
		// does nothing.
		checkIfBluetoothDeviceIsConnected();
		if (!mBluetoothDeviceIsConnected) {
			return;
		}
		// mBluetoothScoOn picks the direction, so stopping or starting routing must keep it
		// current.
		if (mBluetoothScoOn) {
			stopRoutingAudioToBluetooth();
		} else {
			startRoutingAudioToBluetooth();
		}
	}

	/**
	 * Queues unmuteCallJob under the same conditions as the other call actions.
	 */
	public void unmuteCall(final AmsipCall pCall) {
		if (mAmsipTask == null) {
			return;
		}
		if (mAmsipTask.thread_started == true && mAmsipTask.running == true) {

			try {
				mExecutorService.execute(new Runnable() {
					@Override
					public void run() {
						AmsipLog.i("AmsipServiceBase","job(start) unmuteCallJob");
						unmuteCallJob(pCall);
						AmsipLog.i("AmsipServiceBase","job(end) unmuteCallJob");
					}
				});
			} catch (Exception e) {
				AmsipLog.e("AmsipServiceBase","job(failure) unmuteCallJob");
				e.printStackTrace();
			}
		}
	}

    /**
     * Handles the hang up, answer and decline actions. It runs on the main thread and only queues
     * work through the service's public methods.
     */
    public static class AmsipNotificationBroadcastReceiver extends BroadcastReceiver {
        /**
         * These strings have to match the actions of the intents that target this receiver.
         */
        public final static String ACTION_ANSWER_VOICE_INCOMING_CALL = "com.beldanix.amsip.intent.action.ACTION_ANSWER_VOICE_INCOMING_CALL";
        public final static String ACTION_HANG_UP_ONGOING_CALL = "com.beldanix.amsip.intent.action.ACTION_HANG_UP_ONGOING_CALL";
        public final static String ACTION_DECLINE_INCOMING_CALL = "com.beldanix.amsip.intent.action.ACTION_DECLINE_INCOMING_CALL";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AmsipLog.i("NotificationBroadcast", "Broadcast from Notification: " + action);

            // This receiver is static and has no outer instance, so the running service is
            // fetched. The broadcast is dropped when there is none.
            AmsipServiceBase service = AmsipServiceBase.getService();
            if (service == null)
                return;

            // The same monitor guards every walk over mAmsipCalls in the phone-state receiver, so
            // the call list is read under one lock in both receivers.
            synchronized (service.mListeners) {

                switch (action) {
                    case ACTION_HANG_UP_ONGOING_CALL:
                        // Only the first call with a positive cid and status 2 is terminated. The
                        // break leaves any others untouched.
                        for (AmsipCall amsipCall : service.mAmsipCalls) {
                            if (amsipCall.getCid() > 0 && amsipCall.getStatus() == 2) {
                                // terminateCall only queues a job, so the lock is held only
                                // briefly.
                                service.terminateCall(amsipCall, null);
                                break;
                            }
                        }

                        break;
                    case ACTION_ANSWER_VOICE_INCOMING_CALL:
                        for (AmsipCall amsipCall : service.mAmsipCalls) {
                            // Only the first matching incoming call is answered. Other matching
                            // calls are left as they are.
                            if ((amsipCall.getCid() > 0) && (amsipCall.getStatus() < 2) && (amsipCall.isIncomingCall())) {
                                // answerCall queues the answer; the status checked here is read
                                // before that job runs.
                                service.answerCall(amsipCall);
                                break;
                            }
                        }

                        break;
                    case ACTION_DECLINE_INCOMING_CALL:
                        // Calls are checked in list order against both rules, so the first
                        // qualifying call is the one acted on, whether it is incoming or outgoing.
                        for (AmsipCall amsipCall : service.mAmsipCalls) {
                            if ((amsipCall.getCid() > 0) && (amsipCall.getStatus() < 2) && (amsipCall.isIncomingCall())) {
                                service.rejectCall(amsipCall, 603 /* Decline */, null);
                                break;
                            }
                            // an outgoing call that is not yet established is cancelled instead
                            if ((amsipCall.getCid() > 0) && (amsipCall.getStatus() < 2) && (!amsipCall.isIncomingCall())) {
                                service.terminateCall(amsipCall, null);
                                break;
                            }
                        }
                }
            }
        }

    }

    /**
     * Puts established calls on hold while the cellular line is busy and takes them off hold when
     * it goes idle.
     */
    public class AmsipPhoneStateBroadcastReceiver extends BroadcastReceiver {
        private AmsipPhoneStateBroadcastReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only phone-state broadcasts are handled; other actions are ignored.
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                if (!intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                    // This event is not interesting...
                    return;
                }

                // The subscription extra is read as a long and as an int, each in its own try.
                // Either read equal to 1 ends handling.
                try {
                    // Ignore events from the second subscription
                    if (intent.hasExtra("subscription")
                            && intent.getLongExtra("subscription", 0L) == 1L) {
                        return;
                    }
                } catch (Exception e) {
                    AmsipLog.e("AmsipServiceBase", "Exception occured // intent.getLongExtra...", e);
                }
                try {
                    // Handle Dual SIM
                    if (intent.hasExtra("subscription")
                            && intent.getIntExtra("subscription", 0) == 1) {
                        return;
                    }
                } catch (Exception e) {
                    AmsipLog.e("AmsipServiceBase", "Exception occured // intent.getIntExtra...", e);
                }

                // Vibration is cancelled on every phone-state event that carries a state, before
                // the call count check, so a pattern started on an earlier ring always stops even
                // when no call qualifies below.
                try {
                    if (mVibrator != null) {
                        mVibrator.cancel();
                    }
                } catch (Exception e) {
                    AmsipLog.e("AmsipServiceBase", "Exception occured // exception" + e);
                }

                // The cellular state string decides below between idle, ringing and off-hook.
                String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                synchronized (mListeners) {

                    int numberOfCallsInProgress = 0;
                    // The static instance is used to queue the hold and resume jobs, and a
                    // destroyed service ends handling here.
                    AmsipServiceBase service = AmsipServiceBase.getService();
                    if (service == null)
                        return;

                    for (AmsipCall call : mAmsipCalls) {
                        if (call.getCid() > 0 && call.getStatus() == 2) {
                            numberOfCallsInProgress++;
                        }
                    }

                    // Nothing is held, resumed or vibrated unless at least one call has a positive
                    // cid and status 2.
                    if (numberOfCallsInProgress == 0)
                        return;

                    if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) {

                        for (AmsipCall amsipCall : mAmsipCalls) {
                            if (amsipCall.getCid() > 0 && amsipCall.getStatus() == 2) {
                                // offHoldCall only queues a job, one per established call.
                                service.offHoldCall(amsipCall);
                            }
                        }

                    } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) {
                        /* only on android < 5.0 */
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mVibrator != null) {
                            long[] pattern = {0, 300, 200, 300, 200};
                            // Repeat index 0 loops the whole pattern until it is cancelled on a
                            // later phone-state event. The timings in milliseconds are 0 delay,
                            // 300 on, 200 off, 300 on, 200 off.
                            mVibrator.vibrate(pattern, 0);
                        }
                    } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {

                        // This resolves to <filesDir>/rings/holdmusic.wav. The path is passed on
                        // without checking that the file exists.
                        String ringDir = getFilesDir().getAbsolutePath() + "/rings";
                        File filename = new File(ringDir, "holdmusic.wav");

                        for (AmsipCall amsipCall : mAmsipCalls) {
                            if (amsipCall.getCid() > 0 && amsipCall.getStatus() == 2) {
                                // One hold job is queued per established call, each with the same
                                // music path.
                                service.holdCall(amsipCall, filename.getAbsolutePath());
                            }
                        }

                    }
                }
            }

        }
    }

    // for bluetooth and headset
    public class AmsipBroadcastReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread and updates the Bluetooth and headset state directly, not
         * through the executor.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice btDevice;

        /* bluetooth status change */
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing state defaults to 0, which matches none of the cases below, so it is
                // only logged.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: " + prevState + " -> " + state);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_ON");
                        // STATE_ON opens the adapter and profile proxies again. STATE_OFF closes
                        // them and forgets all Bluetooth state.
                        checkBluetoothDevice(context);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_OFF");
                        closeBluetoothDevice();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_ON");
                        break;
                }

                // Adapter state events return here and never reach the ACL or headset checks.
                return;
            }
        /* bluetooth device connected */
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                // The device is read only for the log.
                btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothDevice.ACTION_ACL_CONNECTED (" + btDevice + ") connected!");
                // The flag follows the last ACL event for any device, with no check of the device
                // type.
                mBluetoothDeviceIsConnected = true;
            }

        /* bluetooth device disconnected */
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothDevice.ACTION_ACL_DISCONNECTED (" + btDevice + ") disconnected!");
                // A disconnect of any device clears the flag, even if another device is still
                // connected.
                mBluetoothDeviceIsConnected = false;
            }

        /* bluetooth connection status change? */
            if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // Connection-state events are only logged.
                btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // An event without a device ends handling with nothing logged.
                if (btDevice == null)
                    return;
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, 0);
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: " + btDevice.getName() + " state " + prevState + " -> " + state);

                return;
            }

        /* headset status change? */
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                try {
                    int state = intent.getIntExtra("state", -1);
                    int microphone = intent.getIntExtra("microphone", -1);
                    String name = intent.getStringExtra("name");
                    AmsipLog.i("AmsipServiceBase", "HeadsetStateReceiver: state=" + state + " mic=" + microphone + " name=" + name);

                    // A missing state reads as -1, so only an explicit 1 marks the headset as
                    // connected. If this block throws, the flag keeps its previous value.
                    mHeadsetIsConnected = state == 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    }

  /**
   * Turns connectivity broadcasts into StopAmsipLayer, RefreshAmsipLayer and StartAmsipLayer jobs.
   * Broadcasts are handled on the executor, with separate logic before API 26 and from API 26 on.
   */
  public class NetworkBroadcastReceiver extends BroadcastReceiver {
    /**
     * Last network seen by the pre-API 26 path. It is null until the first active network and
     * again after a loss.
     */
    public android.net.NetworkInfo previous_network = null;

    /**
     * Connected network held by the API 26+ path. restartNetworkDetection clears both fields.
     */
    public android.net.NetworkInfo current_active_network = null;

    private NetworkBroadcastReceiver() {
    }

    /**
     * Logs the action and every extra of the broadcast. Only the API 26+ path calls it.
     */
    private void debugIntent(Intent intent) {

      AmsipLog.v("AmsipServiceBase", "action: " + intent.getAction());

      Bundle extras = intent.getExtras();
      String debug_bundle = "CONNECTIVITY_ACTION keys: ";

      if (extras != null) {
        for (String key : extras.keySet()) {
          debug_bundle += "[" + key + ":" + extras.get(key) + "]";
        }
      } else {
        debug_bundle += "[]";
      }

      AmsipLog.v("AmsipServiceBase", debug_bundle);
    }


    /**
     * The status fields are stored before anyone is notified, so a listener reading
     * mCurrent_status_* sees the new values. The listener list is walked while holding its own
     * lock.
     */
    private void notifyAppStatus(int status, int code, String reason) {
      // For example, -4 follows a network loss and -2 an account without a domain or userid.
      mCurrent_status_event = status;
      mCurrent_status_code = code;
      mCurrent_status_reason = reason;
      if (mAmsipNotificationManager != null) {
        mAmsipNotificationManager.notifyAppStatus(status, code, reason, false);
      }
      synchronized (mListeners) {
        for (OnAmsipEventListener listener : mListeners) {
          listener.notifyAppStatus(status, code, reason);
        }
      }
    }


    /**
     * Pre-API 26 handling, keyed on previous_network. No network known: ignore. Network lost:
     * stop. Same info again: ignore. Otherwise the layer is stopped, refreshed or restarted.
     */
    private void processConnectivityActionAndroid(final Context context) {
      // Runs on the executor thread, queued by onReceive.
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null)
        return;

      // The WiMAX, Wi-Fi and mobile entries are only logged; decisions use the active network
      // alone.
      NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
      NetworkInfo wimaxNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
      NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

      if (activeNetInfo != null) {
        AmsipLog.i("AmsipServiceBase", "NetworkInfo active:" + activeNetInfo.toString());
      }
      if (wimaxNetInfo != null) {
        AmsipLog.i("AmsipServiceBase", "NetworkInfo WIMAX:" + wimaxNetInfo.toString());
      }
      if (wifiNetInfo != null) {
        AmsipLog.i("AmsipServiceBase", "NetworkInfo WIFI:" + wifiNetInfo.toString());
      }
      if (mobNetInfo != null) {
        AmsipLog.i("AmsipServiceBase", "NetworkInfo MOBILE:" + mobNetInfo.toString());
      }

      if (activeNetInfo == null && previous_network == null) {
        /* nothing known yet: no need to stop and restart the layer */
        AmsipLog.i("AmsipServiceBase", "no active network yet");
        return;
      } else if (previous_network != null) {
        if (activeNetInfo == null) {
          /* let's stop the user agent */
          previous_network = null;
          AmsipLog.i("AmsipServiceBase", "network is not active any more");
          // The flag is false once onDestroy has begun, so no new job is queued then.
          // previous_network has already been cleared.
          if (!broadcastReceiversIsInitialized)
            return;
          // execute() may throw, for example RejectedExecutionException once the executor is shut
          // down. The failure is only logged, and the status below is still reported.
          try {
            mExecutorService.execute(new Runnable() {
              @Override
              public void run() {
                AmsipLog.i("AmsipServiceBase", "job(start) StopAmsipLayer");
                StopAmsipLayer();
                AmsipLog.i("AmsipServiceBase", "job(end) StopAmsipLayer");
              }
            });

          } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) StopAmsipLayer");
            e.printStackTrace();
          }


          // -4 is reported even when the stop job could not be queued.
          notifyAppStatus(-4, -1, null);
          return;
        }

        String tmpNewNetwork = activeNetInfo.toString();
        String tmpOldNetwork = previous_network.toString();
        // The whole toString() text is compared, so a change in any field the platform prints
        // counts as a new network, not only a change of type or state.
        if (tmpNewNetwork.compareTo(tmpOldNetwork) == 0) {
          AmsipLog.i("AmsipServiceBase", "detected duplicate broadcast");
          return;
        }
      }

      // activeNetInfo cannot be null here: a null active network has already returned above,
      // whether or not a previous network was known.
      boolean state_connected = (activeNetInfo.getState() == NetworkInfo.State.CONNECTED);
      if (state_connected) {
        // Both old and new are connected, so the layer keeps running and only the stored reference
        // is replaced. Later broadcasts are then compared against the newest info.
        if (previous_network != null && previous_network.getState() == NetworkInfo.State
            .CONNECTED) {
          AmsipLog.i("AmsipServiceBase", "new network info: " + activeNetInfo.toString());
          AmsipLog.i("AmsipServiceBase", "keep old network: " + previous_network.toString());
          previous_network = activeNetInfo;
          return;
        } else if (previous_network != null) {
          // A connected network after a known but unconnected one queues RefreshAmsipLayer instead
          // of a full restart.
          AmsipLog.i("AmsipServiceBase", "switch to new network info: " + activeNetInfo
              .toString());
          AmsipLog.i("AmsipServiceBase", "discard disconnected network: " + previous_network
              .toString());
          previous_network = activeNetInfo;
          if (!broadcastReceiversIsInitialized)
            return;
          try {
            mExecutorService.execute(new Runnable() {
              @Override
              public void run() {
                AmsipLog.i("AmsipServiceBase", "job(start) RefreshAmsipLayer");
                RefreshAmsipLayer();
                AmsipLog.i("AmsipServiceBase", "job(end) RefreshAmsipLayer");
              }
            });

          } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) RefreshAmsipLayer");
            e.printStackTrace();
          }
          return;
        }

        // First connected network with nothing known before: the layer is stopped, the Wi-Fi flag
        // and preferences are reloaded, and the start is queued after the stop.
        previous_network = activeNetInfo;

        if (!broadcastReceiversIsInitialized)
          return;
        // The stop is queued before the start, and the single executor runs them in that order, so
        // StartAmsipLayer always follows the stop.
        try {
          mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
              AmsipLog.i("AmsipServiceBase", "job(start) StopAmsipLayer");
              StopAmsipLayer();
              AmsipLog.i("AmsipServiceBase", "job(end) StopAmsipLayer");
            }
          });

        } catch (Exception e) {
          AmsipLog.e("AmsipServiceBase", "job(failure) StopAmsipLayer");
          e.printStackTrace();
        }
        int type = activeNetInfo.getType();
        // key_wifi_mode is assigned before OnloadPreferenceMain runs, so the reload sees the type
        // of the new network.
        mAccount.key_wifi_mode = type == ConnectivityManager.TYPE_WIFI;


        // OnloadPreferenceMain runs in this executor job before StartAmsipLayer is queued, so the
        // start uses the reloaded domain and userid.
        mAccount.OnloadPreferenceMain(AmsipServiceBase.this);
				/* restart only when domain and userid is known */
        if (!TextUtils.isEmpty(mAccount.getDomain()) && !TextUtils.isEmpty(mAccount.getUserid())) {
          if (!broadcastReceiversIsInitialized)
            return;
          try {
            mExecutorService.execute(new Runnable() {
              @Override
              public void run() {
                AmsipLog.i("AmsipServiceBase", "job(start) StartAmsipLayer");
                StartAmsipLayer();
                AmsipLog.i("AmsipServiceBase", "job(end) StartAmsipLayer");
              }
            });

          } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) StartAmsipLayer");
            e.printStackTrace();
          }
        } else
          notifyAppStatus(-2, -1, null);
        return;
      }

      // Reached for an active network that is not CONNECTED. The layer is stopped just as when no
      // network is active.
      previous_network = activeNetInfo;
      if (!broadcastReceiversIsInitialized)
        return;
      try {
        mExecutorService.execute(new Runnable() {
          @Override
          public void run() {
            AmsipLog.i("AmsipServiceBase", "job(start) StopAmsipLayer");
            StopAmsipLayer();
            AmsipLog.i("AmsipServiceBase", "job(end) StopAmsipLayer");
          }
        });
      } catch (Exception e) {
        AmsipLog.e("AmsipServiceBase", "job(failure) StopAmsipLayer");
        e.printStackTrace();
      }
      // -4 is also reported for an active network that is not connected.
      notifyAppStatus(-4, -1, null);

    }

    /**
     * API 26+ handling, keyed on current_active_network.
     */
    private void processConnectivityActionAndroidO(final Context context) {
      // Runs on the executor thread, queued by onReceive.
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null)
        return;

      NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
      if (activeNetInfo != null) {
        // On this path a non-connected active network is handled exactly like no network at all.
        // So current_active_network only ever holds a CONNECTED network.
        boolean state_connected = (activeNetInfo.getState() == NetworkInfo.State.CONNECTED);
        if (!state_connected) {
          AmsipLog.i("AmsipServiceBase", "network event discarded: " + activeNetInfo.toString());
          activeNetInfo = null;
        }
      }

      // With no connected network, the held one is forgotten, a stop is queued and -4 is reported.
      // This repeats on every such broadcast, because this branch has no duplicate check.
      if (activeNetInfo == null) {
        current_active_network = null;
        AmsipLog.i("AmsipServiceBase", "CONNECTIVITY_ACTION network is not active any more");
        if (!broadcastReceiversIsInitialized)
          return;
        try {
          mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
              AmsipLog.i("AmsipServiceBase", "job(start) StopAmsipLayer");
              StopAmsipLayer();
              AmsipLog.i("AmsipServiceBase", "job(end) StopAmsipLayer");
            }
          });

        } catch (Exception e) {
          AmsipLog.e("AmsipServiceBase", "job(failure) StopAmsipLayer");
          e.printStackTrace();
        }

        notifyAppStatus(-4, -1, null);
        return;
      }

      AmsipLog.i("AmsipServiceBase", "CONNECTIVITY_ACTION NetworkInfo active:" +
          activeNetInfo.toString());

      // For example, Wi-Fi with extra info "Home" followed by Wi-Fi with "home" is a duplicate,
      // but Wi-Fi followed by mobile is not.
      if (current_active_network != null) {
        int oldNetType = current_active_network.getType();
        String oldExtraInfo = current_active_network.getExtraInfo();
        NetworkInfo.State oldState = current_active_network.getState();

        int type = activeNetInfo.getType();
        String extraInfo = activeNetInfo.getExtraInfo();
        NetworkInfo.State state = activeNetInfo.getState();

        // Same type, same extra info ignoring case (two nulls count as equal) and same state is
        // taken as a repeated broadcast. Because of the filter above, the state check always sees
        // CONNECTED on both sides.
        if (oldNetType == type
            && ((oldExtraInfo != null && extraInfo != null && oldExtraInfo.equalsIgnoreCase(extraInfo)) ||
            (oldExtraInfo == null && extraInfo == null))
            && oldState == state
            ) {
          AmsipLog.i("AmsipServiceBase", "CONNECTIVITY_ACTION detected duplicate broadcast");
          return;
        }
      }


      // A different connected network replacing a known one is refreshed, not restarted.
      if (current_active_network != null) {
        AmsipLog.i("AmsipServiceBase", "CONNECTIVITY_ACTION The active network was lost: a new one is already connected");
        // The new network replaces the held one before queuing, so the next broadcast is compared
        // against it.
        current_active_network = activeNetInfo;
        if (!broadcastReceiversIsInitialized)
          return;
        try {
          mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
              AmsipLog.i("AmsipServiceBase", "job(start) RefreshAmsipLayer");
              RefreshAmsipLayer();
              AmsipLog.i("AmsipServiceBase", "job(end) RefreshAmsipLayer");
            }
          });

        } catch (Exception e) {
          AmsipLog.e("AmsipServiceBase", "job(failure) RefreshAmsipLayer");
          e.printStackTrace();
        }
        return;
      }

			/* this is a new established network. Connect it! */
      AmsipLog.i("AmsipServiceBase", "CONNECTIVITY_ACTION let's connect to a new established network");
      // No network was held before, so the layer goes through a full stop, preference reload and
      // start.
      current_active_network = activeNetInfo;

      if (!broadcastReceiversIsInitialized)
        return;
      try {
        mExecutorService.execute(new Runnable() {
          @Override
          public void run() {
            AmsipLog.i("AmsipServiceBase", "job(start) StopAmsipLayer");
            StopAmsipLayer();
            AmsipLog.i("AmsipServiceBase", "job(end) StopAmsipLayer");
          }
        });

      } catch (Exception e) {
        AmsipLog.e("AmsipServiceBase", "job(failure) StopAmsipLayer");
        e.printStackTrace();
      }

      {
        // key_wifi_mode is set before OnloadPreferenceMain, as in the older path.
        int type = activeNetInfo.getType();
        mAccount.key_wifi_mode = false;
        if (type == ConnectivityManager.TYPE_WIFI) {
          mAccount.key_wifi_mode = true;
        }


        // Reloaded in this executor job, so the start below uses the reloaded domain and userid.
        mAccount.OnloadPreferenceMain(AmsipServiceBase.this);
				/* restart only when domain and userid is known */
        if (!TextUtils.isEmpty(mAccount.getDomain()) && !TextUtils.isEmpty(mAccount.getUserid())) {
          if (!broadcastReceiversIsInitialized)
            return;
          try {
            mExecutorService.execute(new Runnable() {
              @Override
              public void run() {
                AmsipLog.i("AmsipServiceBase", "job(start) StartAmsipLayer");
                StartAmsipLayer();
                AmsipLog.i("AmsipServiceBase", "job(end) StartAmsipLayer");
              }
            });

          } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) StartAmsipLayer");
            e.printStackTrace();
          }
        } else
          notifyAppStatus(-2, -1, null);
        return;
      }
    }


    /**
     * Runs on the main thread. From API 26 the job also logs every extra of the broadcast before
     * processing it.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {


      // Both branches only queue the work on mExecutorService, so the connectivity queries and
      // layer changes run off the thread that delivered the broadcast. Broadcasts arriving before
      // broadcastReceiversIsInitialized is set are dropped.
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && Build
          .VERSION.SDK_INT >= 26) {
        if (!broadcastReceiversIsInitialized)
          return;
        try {
          mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
              AmsipLog.i("AmsipServiceBase", "job(start) processConnectivityActionAndroidO");
              debugIntent(intent);
              processConnectivityActionAndroidO(context);
              AmsipLog.i("AmsipServiceBase", "job(end) processConnectivityActionAndroidO");
            }
          });
        } catch (Exception e) {
          AmsipLog.e("AmsipServiceBase", "job(failure) processConnectivityActionAndroidO");
          e.printStackTrace();
        }
      } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
        if (!broadcastReceiversIsInitialized)
          return;
        try {
          mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
              AmsipLog.i("AmsipServiceBase", "job(start) processConnectivityActionAndroid");
              processConnectivityActionAndroid(context);
              AmsipLog.i("AmsipServiceBase", "job(end) processConnectivityActionAndroid");
            }
          });

        } catch (Exception e) {
          AmsipLog.e("AmsipServiceBase", "job(failure) processConnectivityActionAndroid");
          e.printStackTrace();
        }
      }
    }

  }


  /**
   * Drives periodic registration refresh through a self-re-arming alarm.
   */
  public class AmsipAlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Created by setupBroadcastReceiver. StartAmsipLayer, StopAmsipLayer and the registration job
     * also call its methods directly to arm or cancel the alarm.
     */
    public AmsipAlarmBroadcastReceiver() {

    }

    public void CancelAlarm(Context context) {
      // The action string and request code 0 must match SetAlarm, otherwise no equal PendingIntent
      // is found and the pending alarm is not cancelled.
      PendingIntent sender = PendingIntent.getBroadcast(context, 0,
          new Intent(VBYANTISIP_ALARM_WAKEUP), 0);

      // getBroadcast returns null only with FLAG_NO_CREATE, so with flags 0 the else branch is
      // only a log.
      if (sender != null) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        AmsipLog.i("AmsipServiceBase", "AmsipAlarm CancelAlarm");
      } else {
        AmsipLog.e("AmsipServiceBase", "AmsipAlarm CancelAlarm (FAILURE)");
      }
    }


    /**
     * interval and precision are in seconds and counted from the wall clock (RTC_WAKEUP). With
     * interval 50 and precision 10: from M on, the alarm is asked for at now+50 s and may also
     * fire in Doze. From API 19, the window opens at now+40 s and lasts 10 s. Before that, it is
     * set for now+50 s.
     */
    public void SetAlarm(Context context, int interval, int precision) {
      // Uses the same action and request code 0 as CancelAlarm, so setting a new alarm replaces
      // any pending one for this PendingIntent.
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      PendingIntent sender = PendingIntent.getBroadcast(context, 0,
          new Intent(VBYANTISIP_ALARM_WAKEUP), 0);
      //AlarmManager.RTC_WAKEUP wakes up the phone
      long triggerAtTime = System.currentTimeMillis();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      	   /*
             Let the alarm dispatch even when the device is idle
             (Doze mode).
           */
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
            triggerAtTime + (1000 * interval), sender);
      } else if (Build.VERSION.SDK_INT >= 19) {
        // interval must not be below precision, or the window would start in the past.
        am.setWindow(AlarmManager.RTC_WAKEUP,
            triggerAtTime + (1000 * (interval - precision)), precision * 1000, sender);
      } else {
        // Before API 19 set() is exact, so precision is not used on this path.
        am.set(AlarmManager.RTC_WAKEUP, triggerAtTime + (interval * 1000), sender);
      }

      AmsipLog.i("AmsipServiceBase", "AmsipAlarm SetAlarm");
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
      // Runs on the main thread; the refresh itself goes to the executor.
      AmsipLog.i("AmsipServiceBase", "AmsipAlarmBroadcastReceiver onReceive");

      // The 5000 ms wake lock is only taken when registration_id is positive. The refresh below is
      // queued either way.
      if (registration_id > 0) {
        /* 5 seconds */
        AmsipWakeLock.acquireOutgoingWakeLock(5000);
      }

      try {
        // The job reads registration_id and the register interval when it runs, so after a stop
        // the id it uses is 0.
        mExecutorService.execute(new Runnable() {
          @Override
          public void run() {

            AmsipLog.i("AmsipServiceBase", "job(start) amregisterrefresh");
            mAmsipTask.amregisterrefresh
                (registration_id, mAccount.getRegisterInterval());
            AmsipLog.i("AmsipServiceBase", "job(end) amregisterrefresh");

          }
        });

      } catch (Exception e) {
        AmsipLog.e("AmsipServiceBase", "job(failure) amregisterrefresh");
        e.printStackTrace();
      }

      // Every alarm re-arms the next one. Cancelling first leaves only one pending alarm for this
      // PendingIntent, so the alarms form a repeating chain of roughly 50 s each.
      int interval = 50;
      int precision = 10;
      // A later registration success cancels this short re-arm and sets the longer interval-based
      // alarm in its place.
      amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());
      amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(), interval, precision);
    }

  }
}
