/*
 * Static, so one choice serves every caller in the process until it is replaced.
 */
package com.beldanix.amsip;

/**
 * The hardware H.264 decoder the engine uses, chosen by AmsipServiceBase (null: software).
 */
public class H264MediaCodecDecoder {

    public static AmsipMediaCodecInfo mMediaCodecInfo = null;
}
