/*
 * Pairs a codec name with one colour format; a codec with three formats appears as three instances
 * sharing the name.
 */
package com.beldanix.amsip;

/**
 * One hardware codec with one of its colour formats (MediaCodecInfo.CodecCapabilities values).
 */
public class AmsipMediaCodecInfo {

    private final String mName;
    public final int mColorFormat;

    public AmsipMediaCodecInfo(String name, int colorFormat) {
        mName = name;
        mColorFormat = colorFormat;
    }

    public String getName() {
        return mName;
    }
}
