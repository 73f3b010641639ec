package com.beldanix.amsip;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityManager;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class AmsipServiceBase extends Service {
    private final long[] workValues;
    private final long[] totalValues;
    private final float[] cpuUsage;

    /* audio */
    private boolean mSoloEnabled = false;
    private boolean mInCallAudioMode;
    private AudioManager mAManager;
    private boolean mSpeakerModeOn;
    private boolean mBluetoothDeviceIsConnected;
    private boolean mBluetoothScoOn;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private final List<OnAmsipEventListener> mListeners;
    private boolean mRegistrationDone;
    private boolean isRegister;
    public int mCurrent_status_event;
    public int mCurrent_status_code;
    public String mCurrent_status_reason;
    public AmsipTask mAmsipTask;
    private AmsipAccount mAccount;
    private ExecutorService mExecutorService;
    private boolean broadcastReceiversIsInitialized;
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    private AmsipNotificationManager mAmsipNotificationManager;
    private AmsipBroadcastReceiver amsipBroadcastReceiver;
    private AmsipPhoneStateBroadcastReceiver amsipPhoneStateBroadcastReceiver;
    private AmsipAlarmBroadcastReceiver amsipAlarmBroadcastReceiver ;

    private void onAmsipRegistrationEventJob(final int evt_type, long evt) {
        String reason;
        String from;
        int code;
        int rid;
        rid = mAmsipTask.ameventgetrid(evt);
        switch (evt_type) {
            case 0: // registration success
                isRegister = true;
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
                AmsipWakeLock.acquireOutgoingWakeLock(1000);
                break;
            case 1: // registration failure
                isRegister = false;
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

    private void onOutgoingSubscriptionEventJob(final int evt_type, long evt) {

    }


    private float readCore() {
        float cpuPercent = 0;
        int coreNum = getNumCores();
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            // Reads the aggregate "cpu" line plus one line per core, so workValues, totalValues
            // and cpuUsage need at least getNumCores() + 1 slots. Slot 0 is the aggregate.
            for (int i = 0; i < coreNum + 1; i++) {
                String line = reader.readLine();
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
        for (int i = 0; i < coreNum + 1; i++) {
            AmsipLog.i("AmsipServiceBase", "cpu =" + cpuUsage[i] + "%");
        }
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

    private void setAudioInCallMode() {
        // mInCallAudioMode makes repeated calls a no-op until setAudioNormalMode clears it.
        if (mInCallAudioMode == true) {
            return;
        }
        AmsipLog.i("AmsipServiceBase", "UI=" + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " AudioMode: MODE_IN_CALL (using: " + AudioCompatibility.mAudiomanager_mode_internal + ")");

        // The listener and the focus request happen only on the first call. Later calls reuse the
        // listener and do not request focus again.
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
            mAManager.abandonAudioFocus(afChangeListener);
        } catch (Exception e) {
            AmsipLog.i("AmsipServiceBase", "AudioMode: requestAudioFocus failure");
        }
    }

    private void setSpeakerModeOffJob() {
        AmsipLog.i("AmsipServiceBase", "UI=" + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " AudioMode: setSpeakerModeOff");
        mSpeakerModeOn = false;

        // Voice preferences are reloaded on every switch so that changed gains take effect.
        mAccount.OnloadPreferenceVoice(this);    //to read key_inputgain_speakeroff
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

        if (AudioCompatibility.mAudiomanager_audio_source_internal != AudioInput.mAudiomanager_audio_source) {
            AmsipLog.i("AmsipServiceBase", "setSpeakerModeOff:" + AudioCompatibility.mAudiomanager_audio_source_internal);
            AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
        }
    }

    private void setSpeakerModeOnJob() {
        AmsipLog.i("AmsipServiceBase", "UI=" + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " AudioMode: setSpeakerModeOn");
        // Unlike setSpeakerModeOffJob this returns early when already on. mSpeakerModeOn is set
        // before the no-earpiece return, so a second call also returns early.
        if (mSpeakerModeOn) {
            return;
        }
        mSpeakerModeOn = true;

        mAccount.OnloadPreferenceVoice(this);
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


    private void setupBroadcastReceiver() {

        // Every receiver is created before any is registered. Registration events use
        // amsipAlarmBroadcastReceiver without a null check.
        amsipAlarmBroadcastReceiver = new AmsipAlarmBroadcastReceiver();
        networkBroadcastReceiver = new NetworkBroadcastReceiver();
        amsipBroadcastReceiver = new AmsipBroadcastReceiver();
        amsipPhoneStateBroadcastReceiver = new AmsipPhoneStateBroadcastReceiver();

        //headset and bluetooth
        IntentFilter localIntentFilter1 = new IntentFilter();
        localIntentFilter1.addAction(Intent.ACTION_HEADSET_PLUG);
        localIntentFilter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // These strings are the values of the Bluetooth adapter and device connection actions.
        localIntentFilter1.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        localIntentFilter1.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        localIntentFilter1.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        this.registerReceiver(amsipBroadcastReceiver, localIntentFilter1);

        //alarm
        IntentFilter localIntentFilter2 = new IntentFilter("com.beldanix.VBYANTISIP_ALARM_WAKEUP");
        this.registerReceiver(amsipAlarmBroadcastReceiver, localIntentFilter2);

        IntentFilter localIntentFilter3 = new IntentFilter();
        localIntentFilter3.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        this.registerReceiver(amsipPhoneStateBroadcastReceiver, localIntentFilter3);
        broadcastReceiversIsInitialized = true;

        IntentFilter localIntentFilter4 = new IntentFilter();
        localIntentFilter4.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(networkBroadcastReceiver, localIntentFilter4);

    }

}
