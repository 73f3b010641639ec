/* Stand-in for LibVLC's Media (see LibVLC.java): holds the stream's address and options. */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final Uri uri;
    final List<String> options = new ArrayList<>();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /**
     * Only stored here, whereas LibVLC passes each option to the native media.
     */
    public void addOption(String option) {
        options.add(option);
    }

    public void release() {
    }
}
