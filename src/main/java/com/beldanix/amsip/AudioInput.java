/*
 * The static flags are volatile, so a write on one thread is seen by the next read on another; the
 * record source field is not volatile.
 */
package com.beldanix.amsip;

/**
 * State shared with the engine's audio capture: beready asks it to have the microphone open,
 * restart to reopen it (after a mode change), mAudiomanager_audio_source is the record source.
 */
public class AudioInput {

    public static volatile boolean beready = false;
    public static volatile boolean restart = false;
    public static int mAudiomanager_audio_source;
}
