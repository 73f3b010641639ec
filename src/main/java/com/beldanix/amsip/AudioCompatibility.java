/*
 * Keeps, in static fields, the audio manager modes, stream types and record sources used for calls
 * and ringing. The configure methods fill these fields with fixed platform constants. getRate
 * reads the stream type, so configureAudioManagerStreamType must run before getRate is asked for
 * an automatic rate.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/**
 * Audio manager modes, stream types and record sources the service and the engine's audio use.
 * The configure* methods set them; AmsipServiceBase.onCreate calls them.
 */
public class AudioCompatibility {

    public static int mAudiomanager_mode_internal;
    public static int mAudiomanager_mode_speakermode;
    public static int mAudiomanager_ringtone_mode;
    /** a mode set before mode_internal; negative: none */
    public static int mAudiomanager_wa_galaxyS = -1;
    public static int mAudiomanager_stream_type;
    public static int mAudiomanager_ringtone_stream;
    public static int mAudiomanager_audio_source_internal;
    public static int mAudiomanager_audio_source_speakermode;

    public static void configureAudioManagerMode(Context context) {
        // The same communication mode is used whether or not the speaker is on.
        mAudiomanager_mode_internal = AudioManager.MODE_IN_COMMUNICATION;
        mAudiomanager_mode_speakermode = AudioManager.MODE_IN_COMMUNICATION;
        mAudiomanager_ringtone_mode = AudioManager.MODE_RINGTONE;
    }

    public static void configureAudioManagerStreamType() {
        mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
        mAudiomanager_ringtone_stream = AudioManager.STREAM_RING;
    }

    public static void configureAudioRecordAudioSource() {
        // VOICE_COMMUNICATION for both speaker states; the platform tunes this source for voice
        // calls.
        mAudiomanager_audio_source_internal = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        mAudiomanager_audio_source_speakermode = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    /**
     * The sample rate asked for, or the device's native output rate when it is 0 (automatic).
     */
    public static int getRate(int samplerate) {
        // Any positive rate passes through, for example 16000; 0 or a negative value falls back to
        // the native rate.
        if (samplerate > 0)
            return samplerate;
        // Asks the platform for the native output sample rate of the configured call stream.
        return AudioTrack.getNativeOutputSampleRate(mAudiomanager_stream_type);
    }
}
