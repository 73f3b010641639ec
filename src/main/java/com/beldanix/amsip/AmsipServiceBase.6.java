package com.beldanix.amsip;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class AmsipServiceBase extends Service {

    private static AmsipServiceBase mAmsipService = null;
    public AmsipTask mAmsipTask;
    private static final String TAG = "AmsipServiceBase";
    private AmsipAccount mAccount;
    private boolean mRegistrationDone;
    private boolean isRegister;
    private boolean mAutoExitApp;
    private List<AmsipCall> mAmsipCalls;
    private List<AmsipCall> mTerminatedAmsipCalls;
    private AudioManager mAManager;
    private Vibrator mVibrator;

    private final List<OnAmsipEventListener> mListeners;
    private AmsipNotificationManager mAmsipNotificationManager;
    private TelephonyManager mTelephonyManager;
    private WifiManager.WifiLock mWifiLockCall;
    private int registration_id;

    private ExecutorService mExecutorService;

    private String prevent_doublecall;
    private boolean broadcastReceiversIsInitialized;

    private AmsipBroadcastReceiver amsipBroadcastReceiver;
    private AmsipAlarmBroadcastReceiver amsipAlarmBroadcastReceiver;
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    private AmsipPhoneStateBroadcastReceiver amsipPhoneStateBroadcastReceiver;

    private boolean mBluetoothDeviceIsConnected;
    private boolean mHeadsetIsConnected;

    public int mCurrent_status_event;
    public int mCurrent_status_code;
    public String mCurrent_status_reason;

    private PowerManager.WakeLock mScreenWakeLock;

    @SuppressLint("HandlerLeak")
    private Handler messageHandler;

    /**
     * enable_rfc_3550 is a boxed Boolean and must not be null, or unboxing throws. With
     * key_apm_in_earpiecemode false and enable_rfc_3550 true, processing is disabled whatever the
     * account settings.
     */
    private void webrtcapm_configure(Boolean enable_rfc_3550) {
        String msg;
        if (!mAccount.key_apm_in_earpiecemode && enable_rfc_3550) {
            mAmsipTask.amoptionenablewebrtcapm(0, // disable
                    0, 1, 3, 0, 3, 0, 1, 15, 9, 0);
            msg = "earpiece_mode: audio processing (aec/ns/agc/hpf) disabled";
        } else {
            // The echo limiter also turns aec on.
            int aec = (mAccount.isEchoCancellation() || mAccount.key_echo_limiter) ? 1 : 0;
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
        mAmsipTask.amregisterremove(registration_id);
    }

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

    public AmsipNotificationManager getAmsipNotifcationManager() {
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

    @Override
    public void onCreate() {

        AmsipLog.i(TAG, "lifecycle // onCreate");

        configureH264Hardware(true, 1000);
        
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

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        /*
         * screen wake lock, not reference counted:
         * SCREEN_DIM_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP | ON_AFTER_RELEASE
         */

        mScreenWakeLock = pm
                .newWakeLock(
                        805306374,
                        "vbyantisip:com.beldanix.VBYANTISIP_CAUSES_WAKEUP");
        if (mScreenWakeLock != null) {
            // Not reference counted: a single release undoes any number of acquires.
            mScreenWakeLock.setReferenceCounted(false);
        }

        // avoid Wi-Fi adapter to go to sleep

        WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        mWifiLockCall = wm
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "com.beldanix.VBYANTISIP_WIFI_LOCK");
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
        
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                AmsipLog.i(TAG, "job(start) initAmsipLayer");
                initAmsipLayer();
                AmsipLog.i(TAG, "job(end) initAmsipLayer");
            }
        });
        
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                AmsipLog.i(TAG, "job(start) checkBluetoothDevice");
                checkBluetoothDevice(AmsipServiceBase.this);
                AmsipLog.i(TAG, "job(end) checkBluetoothDevice");
            }
        });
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

        stopPlayer();
        
        // Lets queued jobs, StopAmsipLayer among them, run to completion. Any later execute
        // throws, and the public methods catch that and only log it.
        mExecutorService.shutdown();

        try {
            // Waits up to 40 s. On timeout the threads are only logged and the teardown goes on
            // while a job may still be running.
            if (!mExecutorService.awaitTermination(40, TimeUnit.SECONDS)) {
                Thread.dumpStack();
                String t;
                for (Thread key : Thread.getAllStackTraces().keySet()) {
                    t = key.getName();
                    AmsipLog.i(TAG, "vbyantisip dl2: " + t);
                    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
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
        if (mAmsipNotificationManager != null) {
            mAmsipNotificationManager.removeListener();
        }

        mAmsipService = null;
        mAmsipTask = null;

        mAccount = null;

        mAmsipCalls.clear();
        mAmsipCalls = null;
        mTerminatedAmsipCalls.clear();
        mTerminatedAmsipCalls = null;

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
        closeBluetoothDevice();
        AmsipLog.i(TAG, "lifecycle // onDestroy: done");
    }

    public abstract void onSipLayerStarted();

    public abstract void onSipLayerStopped();
}
