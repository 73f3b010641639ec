/*
 * A GLSurfaceView that is its own renderer. It sets up an OpenGL ES 2 context and registers itself
 * with the engine when the GL surface is created. It keeps the viewport equal to the surface size
 * and clears each frame.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL view for the remote video: it renders itself and hands itself to the engine
 * (setvideodisplaygl) once its surface exists.
 */
public class GLSVVideoDisplay extends GLSurfaceView implements GLSurfaceView.Renderer {

    public GLSVVideoDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before setRenderer, because GLSurfaceView fixes the context version when the
        // render thread starts.
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread and is skipped entirely while AmsipTask.global_failure is
        // non-zero.
        if (AmsipTask.global_failure == 0)
            AmsipTask.getAmsipTask().setvideodisplaygl(this);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }

    public void onPauseVideoDisplay() {
        // Pauses the GL thread; the host calls this from its own pause.
        onPause();
    }
}
