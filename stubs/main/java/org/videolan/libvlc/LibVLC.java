/*
 * Stand-in for LibVLC (a native media renderer that cannot run on this host): only the members the
 * app calls. MediaPlayer reports Opening then Playing for a stream whose server accepts a
 * connection, EncounteredError otherwise; no picture is decoded.
 */
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    /**
     * Unlike LibVLC, no native instance is created here.
     */
    public LibVLC(Context context) {
    }

    public void release() {
    }
}
