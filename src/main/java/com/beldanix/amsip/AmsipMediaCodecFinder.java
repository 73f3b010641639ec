/*
 * Scans the platform's regular codec list for one MIME type and records each matching codec name
 * with every colour format it supports, keeping encoders apart from decoders. The results go into
 * static lists that other classes read once codec_loaded is true.
 */
package com.beldanix.amsip;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's hardware codecs for a MIME type, one entry per colour format.
 */
public class AmsipMediaCodecFinder {

    public static List<AmsipMediaCodecInfo> AvcEncoders = new ArrayList<>();
    public static List<AmsipMediaCodecInfo> AvcDecoders = new ArrayList<>();
    public static volatile boolean codec_loaded = false;

    /**
     * Fills AvcEncoders (when encoders) and AvcDecoders (when decoders), then sets codec_loaded.
     */
    public static void ListAllMediaCodec(String mimeType, int verbose, boolean encoders, boolean decoders) {
        // New lists are filled and then swapped in, so a reader never sees a half-filled list, and
        // a second scan replaces the old results instead of adding to them.
        List<AmsipMediaCodecInfo> encoderList = new ArrayList<>();
        List<AmsipMediaCodecInfo> decoderList = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Skips encoders when encoders is false and decoders when decoders is false.
            if (info.isEncoder() ? !encoders : !decoders)
                continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType))
                    continue;
                for (int colorFormat : info.getCapabilitiesForType(type).colorFormats) {
                    if (verbose > 0)
                        AmsipLog.i("AmsipMediaCodecFinder", info.getName() + " " + type + " color format " + colorFormat);
                    (info.isEncoder() ? encoderList : decoderList).add(new AmsipMediaCodecInfo(info.getName(), colorFormat));
                }
            }
        }
        AvcEncoders = encoderList;
        AvcDecoders = decoderList;
        // Written last. Because it is volatile, a thread that reads true also sees both new lists.
        // It is set even when nothing matched, which leaves the lists empty.
        codec_loaded = true;
    }
}
