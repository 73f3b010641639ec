/*
 * Stand-in for LibVLC's MediaPlayer (see LibVLC.java). play() tries to reach the stream's server
 * (the URL's host and port) off the main thread and reports Opening and Playing when it answers,
 * EncounteredError when it does not; events arrive on the main thread like the real player's.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MediaPlayer {
    public static class Event {
        public static final int Opening = 258;
        public static final int Playing = 260;
        public static final int Stopped = 262;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new IVLCVout();
    private EventListener listener;
    private Media media;
    private String aspectRatio;
    private float scale;
    private volatile boolean playing;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVlcVout() {
        return vout;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Only stored, whereas LibVLC's player applies the ratio to its video output.
     */
    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        final Uri uri = media == null ? null : media.uri;
        post(Event.Opening);
        // Unlike LibVLC, which opens and decodes the media, this only checks that a file URI is
        // readable or that the host accepts a TCP connection within 3 seconds. No picture is drawn
        // and no TimeChanged event is sent.
        new Thread(() -> {
            boolean open = canOpen(uri);
            playing = open;
            post(open ? Event.Playing : Event.EncounteredError);
        }).start();
    }

    public void stop() {
        if (playing) {
            playing = false;
            post(Event.Stopped);
        }
    }

    /** Stops playback; the player sends no event after this. */
    public void release() {
        playing = false;
        listener = null;
    }

    private void post(int type) {
        mainHandler.post(() -> {
            if (listener != null) listener.onEvent(new Event(type));
        });
    }

    private static boolean canOpen(Uri uri) {
        if (uri == null || uri.getScheme() == null) return false;
        if ("file".equals(uri.getScheme())) return new File(uri.getPath()).canRead();
        if (uri.getHost() == null) return false;
        int port = uri.getPort();
        if (port < 0) {
            switch (uri.getScheme()) {
                case "rtsp": port = 554; break;
                case "https": port = 443; break;
                default: port = 80;
            }
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), port), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
