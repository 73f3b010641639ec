/*
 * Loads the native probe library when the class is first used and exposes its two native queries.
 */
package com.beldanix.amsip;

/**
 * CPU probe of the native library, used by AmsipTask to pick the engine build to load.
 * getcpufamily: 1 arm, 2 x86, 4 arm64, 5 x86_64; getcpufeatures: feature bits.
 */
public class CheckCpu {

    static {
        // Runs once at class initialization; if the library is missing, the error surfaces when
        // CheckCpu is first touched.
        System.loadLibrary("checkcpu");
    }

    public native int getcpufamily();

    public native int getcpufeatures();
}
