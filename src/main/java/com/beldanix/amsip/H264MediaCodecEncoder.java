/*
 * Static, so one encoder choice is shared process-wide until replaced.
 */
package com.beldanix.amsip;

/**
 * The hardware H.264 encoder the engine uses, chosen by AmsipServiceBase (null: software).
 */
public class H264MediaCodecEncoder {

    public static AmsipMediaCodecInfo mMediaCodecInfo = null;
}
