/* Stand-in for LibVLC's video output (see LibVLC.java): remembers the surface it is given. */
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;

public class IVLCVout {
    SurfaceTexture surface;
    int width;
    int height;

    public void setVideoSurface(SurfaceTexture surface) {
        this.surface = surface;
    }

    /**
     * Attaches nothing, unlike LibVLC, which hands the surface to its video output.
     */
    public void attachViews() {
    }

    public void detachViews() {
        surface = null;
    }

    public void setWindowSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
