package com.beldanix.amsip;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.ContentResolver;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import java.util.concurrent.ExecutorService;

/**
 * Base service that holds per-call media state: H264 codec selection, ringback and ringtone
 * players, vibration, Bluetooth SCO routing and the screen and Wi-Fi locks.
 */
public abstract class AmsipServiceBase extends Service {


    public AmsipTask mAmsipTask;
    private ExecutorService mExecutorService;
    private TelephonyManager mTelephonyManager;
    private WifiManager.WifiLock mWifiLockCall;
    private PowerManager.WakeLock mScreenWakeLock;

    private AudioManager mAManager;
    private Vibrator mVibrator;
    private MediaPlayer mPlayer_ringback;
    private MediaPlayer mPlayer_ringtone;
    private boolean mBluetoothScoOn;
    private boolean mBluetoothStartedOn;
    private boolean mBluetoothDeviceIsConnected;
    private BluetoothA2dp mBluetoothA2dp;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    private AmsipAccount mAccount;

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
                    H264MediaCodecEncoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcEncoders.get(0);
                    AmsipLog.i("AmsipServiceBase", "H264MediaCodecEncoder H264 default selected = "+H264MediaCodecEncoder.mMediaCodecInfo.getName()+" ("+H264MediaCodecEncoder.mMediaCodecInfo.mColorFormat+")");
                } else {
                    AmsipLog.i("AmsipServiceBase", "H264MediaCodecEncoder H264 preference = "+h264_hardware_encoder_name_pref);
                    for(k=0; k<AmsipMediaCodecFinder.AvcEncoders.size(); k++) {
                        AmsipMediaCodecInfo mci = AmsipMediaCodecFinder.AvcEncoders.get(k);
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
                        // A preference is matched case-insensitively against the codec name
                        // followed by its colour format label in parentheses, such as
                        // "codecA(NV12)". Unknown formats give "codecA(?)". Renaming a label stops
                        // stored preferences from matching.
                        String inalphabet_name = mci.getName()+"("+format_string+")";
                        if(inalphabet_name.equalsIgnoreCase(h264_hardware_encoder_name_pref)) {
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
                        String inalphabet_name = mci.getName()+"("+format_string+")";
                        if(inalphabet_name.equalsIgnoreCase(h264_hardware_decoder_name_pref)) {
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

    private void startRingbackJob(final boolean b) {
        boolean ui_thread = (Looper.getMainLooper().getThread() == Thread.currentThread());
        AmsipLog.i("AmsipServiceBase", "UI="+ui_thread+" startRingbackJob");
        // A ringback that is already playing is left alone. A non-null player that is not playing
        // gets replaced by a new one.
        if (mPlayer_ringback != null && mPlayer_ringback.isPlaying()) return;

        // First attempt uses the bundled ringback resource with voice-communication attributes on
        // API 21 and up. Any failure, including in prepare, nulls the player so the fallback below
        // runs.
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
            mPlayer_ringback = null;
        }

        //if default resource file is not available, fallback to system default
        if(mPlayer_ringback == null){
            try{
                mPlayer_ringback = new MediaPlayer();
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
                mPlayer_ringback = null;
            }
        }

        if(mPlayer_ringback!=null) {
            // b decides looping: with false the ringback plays once and stops on its own.
            mPlayer_ringback.setLooping(b);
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
                        mPlayer_ringtone = null;
                    }
                    try
                    {
                        if( mPlayer_ringtone != null )
                        {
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
            if (mPlayer_ringback != null && mPlayer_ringback.isPlaying()) {
                try{
                    mPlayer_ringback.stop();
                } catch (Exception e) {
                    AmsipLog.i("AmsipServiceBase", "stopPlayerJob mPlayer_ringback.stop issue:" + e);
                }
                mPlayer_ringback.release();
            }
        } catch (Exception e) {
            AmsipLog.i("AmsipServiceBase", "stopPlayerJob mPlayer_ringback.reset issue:" + e);
        }

        try {
            if (mPlayer_ringtone != null && mPlayer_ringtone.isPlaying()) {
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


    @TargetApi(8)
    private void stopRoutingAudioToBluetooth() {
        // Does nothing unless startRoutingAudioToBluetooth set mBluetoothScoOn.
        if(mBluetoothScoOn) {

            AmsipLog.i("AmsipServiceBase", "bluetooth: setBluetoothOff");
            try {
                if (mBluetoothStartedOn)
                    mAManager.stopBluetoothSco();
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
}

// EOF
