package com.beldanix.amsip;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class AmsipServiceBase extends Service {

    public AmsipTask mAmsipTask;
    private AmsipAccount mAccount;

    public int mCurrent_status_event = -2;
    public int mCurrent_status_code = -1;
    public String mCurrent_status_reason = null;

    public AmsipLicenseCheck lcv = new AmsipLicenseCheck();

    private final long[] workValues =  new long[16];
    private final long[] totalValues = new long[16];
    private final float[] cpuUsage =  new float[16];

    private final String mTag = "AmsipServiceBase";

    public static int mMssocketreader_videoport = 5676;

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mAmsipTask == null) return;
            if (!mAmsipTask.thread_started) {
                return;
            }
            long evt;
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
            if (evt == 0) return;
            AmsipLog.i("AmsipServiceBase", "AmsipEvent received (?" + msg.what + " "
                    + msg.arg1 + " " + msg.arg2 + ")");

            int cid = mAmsipTask.ameventgetcid(evt);
            int rid = mAmsipTask.ameventgetrid(evt);
            int nid = mAmsipTask.ameventgetnid(evt);
            int sid = mAmsipTask.ameventgetsid(evt);

            /* the specific handlers take over the event */
            if (rid > 0) {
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
            if (msg.what == 23) {
                byte body_array[] = mAmsipTask.ameventgetrequestbody(evt, 0);
                String method = mAmsipTask.ameventgetmethod(evt);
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

            mAmsipTask.ameventrelease(evt);
        }
    };

    private NetworkBroadcastReceiver networkBroadcastReceiver;
    private AmsipAlarmBroadcastReceiver amsipAlarmBroadcastReceiver;
    private AmsipBroadcastReceiver amsipBroadcastReceiver;
    private AmsipPhoneStateBroadcastReceiver amsipPhoneStateBroadcastReceiver;

    private boolean broadcastReceiversIsInitialized = false;

    private	AudioManager			mAManager;
    private ExecutorService mExecutorService;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothA2dp mBluetoothA2dp;
    private boolean mBluetoothDeviceIsConnected = false;
    private boolean mHeadsetIsConnected = false;

    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    private PowerManager.WakeLock mScreenWakeLock;

    private WifiManager.WifiLock mWifiLockCall;
    private static final String	 VBYANTISIP_WIFILOCK = "com.beldanix.VBYANTISIP_WIFI_LOCK";

    private static final String	 VBYANTISIP_WAKELOCK = "vbyantisip:com.beldanix.VBYANTISIP_CAUSES_WAKEUP";
    private static final String	 VBYANTISIP_ALARM_WAKEUP = "com.beldanix.VBYANTISIP_ALARM_WAKEUP";

    private MediaPlayer mPlayer_ringback = null;
    private MediaPlayer mPlayer_ringtone = null;

    private static AmsipServiceBase mAmsipService;
    private final List<OnAmsipEventListener> mListeners = Collections.synchronizedList(new ArrayList<>());

    private List<AmsipCall> mAmsipCalls = new ArrayList<>();
    private List<AmsipCall> mTerminatedAmsipCalls =  new ArrayList<>();

    private final int mMaxConcurentCall = 1;
    private int registration_id = 0;
    private boolean mAutoExitApp = false;
    private boolean amreset_done = false;
    private TelephonyManager mTelephonyManager;
    private Vibrator mVibrator;
    private boolean mInCallAudioMode = false;
    private boolean mSoloEnabled = false;
    private boolean mBluetoothScoOn = false;
    private boolean mBluetoothStartedOn = false;
    private boolean mSpeakerModeOn;
    private boolean isRegister;
    private AmsipNotificationManager mAmsipNotificationManager;
    private String prevent_doublecall = null;
    private boolean mRegistrationDone = false;


    private int StartAmsipLayer() {
        String amsip_hw = "HW-INFO:" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + Build.DEVICE + "/" + Build.BRAND + "/av:"+mAmsipTask.amoptiongetversion();
        Log.i(mTag,amsip_hw);
        int err;

        /* START SIP Layer */
        if (!this.mAccount.isDefined()) {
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


        if (!amreset_done) {
            err = this.mAmsipTask.amreset(this.mAccount.getKey_debug_level());
            if (err != 0) {
                AmsipLog.e(mTag, "amreset failed");
                return -1;
            }
        }

        amreset_done = false;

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

        configureH264Hardware(false, 1000);
        setupPreferenceH264Filter();

        this.mAccount.OnloadPreferenceAudioCodecs(this);
        setupAudioCodecs();

        this.mAccount.OnloadPreferenceVideoCodecs(this);
        setupVideoCodecs();

        this.mAccount.OnloadPreferenceSecondary(this);
        setupPreferenceSecondary();

        /* user agent */
        this.mAmsipTask.amoptionsetoptionstring(1200, this.mAccount.app_name +"/"+ this.mAccount.app_version +" "+ Build.MODEL +"/"+ Build.VERSION.RELEASE);
        this.mAmsipTask.amoptionsetaudiooptioninteger(5000, AudioCompatibility.getRate(this.mAccount.key_samplerate));

        this.mAccount.OnloadPreferenceVoice(this);

        if (this.mAccount.key_ipv6){
            this.mAmsipTask.amoptionsetoptioninteger(2004, 2);
        }else{
            this.mAmsipTask.amoptionsetoptioninteger(2004, 0);
        }

        this.mAmsipTask.amoptionsetoptioninteger(1003, 1);

        this.mAmsipTask.amoptionsetoptioninteger(1005, 1);

        err = this.mAmsipTask.amoptionselectinsoundcard(0);
        if(err != 0) AmsipLog.e(mTag, "amoptionselectinsoundcard failed");

        err = this.mAmsipTask.amoptionselectoutsoundcard(0);
        if(err != 0) AmsipLog.e(mTag, "amoptionselectoutsoundcard failed");

        AmsipLog.i(mTag, "key_apm_alternative = " + this.mAccount.key_apm_alternative);
        if (this.mAccount.key_apm_alternative.equalsIgnoreCase("0")) /* no alternative filter */
            webrtcapm_configure(this.mAccount.key_haveearpiecemode);
        else
            amsipapm_configure(this.mAccount.key_haveearpiecemode);

        this.mAmsipTask.amoptionsetoptionstring(1204,
                "INVITE, ACK, BYE, OPTIONS, CANCEL, INFO, UPDATE, REFER, NOTIFY, MESSAGE");
        this.mAmsipTask.amoptionsetoptionstring(1203,
                "100rel, replaces");
        this.mAmsipTask.amoptionsetoptioninteger(1201,
                0);

        err = this.mAmsipTask.amoptionsetoptionstring(1021,
                this.mAccount.getDomain());
        if (err != 0) AmsipLog.e(mTag, "amoptionsetipv4forgateway failed");

        if (this.mAccount.key_automaticmasquerading)
            this.mAmsipTask.amoptionsetoptioninteger(1025, 1);
        else
            this.mAmsipTask.amoptionsetoptioninteger(1025, 0);

        String passwd = this.mAccount.getPasswd();
        if (passwd != null)
            this.mAmsipTask.amoptionsetpassword("", this.mAccount.getUserid(), passwd);

        this.mAmsipTask.amoptionsetoptioninteger(1008, this.mAccount.key_dscp_sip);

        String transport = this.mAccount.getTransport();
        if (transport.equalsIgnoreCase("TLS (Accept all certificates)")) {
            transport = "TLS";
        }

        if (transport.equalsIgnoreCase("TLS (Verify certificates)")) {
            transport = "TLS";
            String roots = new File(getFilesDir(), "roots.pem").getAbsolutePath();
            this.mAmsipTask.amoptionsettlscertificate(null, null, null, roots);
        }

        String instance_id = this.mAccount.key_sip_instance;
        if(instance_id != null && !instance_id.equalsIgnoreCase("0"))
            this.mAmsipTask.amoptionsetoptionstring(1208, instance_id);

        /* start the network layer now */
        err = this.mAmsipTask.amnetworkstart(transport,
                this.mAccount.key_local_sip_port);
        if (err < 0) {
            // try with 0 for auto port
            err = this.mAmsipTask.amnetworkstart(transport,
                    0);
        }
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

        onSipLayerStarted();

        /* add the registration */
        registration_id = this.mAmsipTask.amregisterstartwithparameters(this.mAccount.getIdentity(),
                "sip:" + this.mAccount.getDomain(),
                this.mAccount.getOutboundProxy(),
                this.mAccount.getRegisterInterval(),
                this.mAccount.key_pnprovider,
                this.mAccount.key_pnparam,
                this.mAccount.key_pnprid);

        mAmsipTask.start(messageHandler);

        if (registration_id > 0)
            AmsipWakeLock.acquireOutgoingWakeLock(32000);

        /* initialize alarm */
        amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(), (this.mAccount.getRegisterInterval() * 4) / 5, this.mAccount.getRegisterInterval() / 5);
        if (registration_id < 0) AmsipLog.e(mTag, "amregisterstart failed error=" + registration_id);

        lcv.pingServer(this);
        return registration_id;
    }

    private void RefreshAmsipLayer() {
        if (mAmsipTask == null) return;

        try {
            Thread.sleep(500);
        }catch(Exception e){
            e.printStackTrace();
        }

        mAmsipTask.amoptionsetoptioninteger(1037, 1);
        if (registration_id>0) mAmsipTask.amregisterrefresh(registration_id, mAccount.getRegisterInterval());

        if (!mAmsipTask.thread_started) return;

        for (Iterator<AmsipCall> iterator = mAmsipCalls.iterator(); iterator.hasNext();) {
            AmsipCall call = iterator.next();

            if (call.getCid() <= 0)
                continue;
            if (call.getDid() <= 0)
                continue;

            if(call.getStatus() == 2) mAmsipTask.amsessionrefresh(call.getDid());
        }

    }

    private void StopAmsipLayer() {
        if (mAmsipTask == null) return;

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

        isRegister = false;
        registration_id = 0;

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

        mAmsipCalls.clear();
        stopPlayerJob();
        stopRoutingAudioToBluetooth();
        setAudioNormalMode();

        turnKeepScreenActiveOff();
        AudioOutput.beready = false;
        AudioInput.beready = false;

        /* remove alarm */
        amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());

        int err;
        if (!amreset_done) {
            err = this.mAmsipTask.amreset(mAccount.getKey_debug_level());
            if (err != 0) {
                AmsipLog.e(mTag, "amreset failed");
                return;
            }
            onSipLayerStopped();
        }

        amreset_done = true;

    }

    private int addVideoJob(AmsipCall call) {
        if (mAmsipTask == null) return -1;
        if (mAmsipTask.thread_started && mAmsipTask.running)
            return call.startvideo();
        return -1;
    }


    private void amsipapm_configure(Boolean have_earpiece_mode) {
        if (this.mAccount.key_apm_in_earpiecemode)
            have_earpiece_mode = false;

        if (have_earpiece_mode) {
            mAmsipTask.amoptionenableechocanceller(0, 0, 0);
            AmsipLog.i(mTag, "earpiece_mode: echo canceller disabled");

            try {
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
            if (Boolean.valueOf(this.mAccount.key_echo_limiter)) {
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
}
