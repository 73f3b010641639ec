/*
 * Static volatile flags let one thread request playback readiness or a restart and another see it
 * without locking.
 */
package com.beldanix.amsip;

/**
 * State shared with the engine's audio playback: beready asks it to have the output open,
 * restart to reopen it (after a mode change).
 */
public class AudioOutput {

    public static volatile boolean beready = false;
    public static volatile boolean restart = false;
}
