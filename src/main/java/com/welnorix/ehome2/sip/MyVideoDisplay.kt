/*
 * Video view that reads the framebuffer back into a Bitmap, exposed as incomingImage, after each
 * frame the base GLSVVideoDisplay draws. onSurfaceChanged stores the surface size, and onDrawFrame
 * then uses it as the capture rectangle, so captures follow the latest size.
 */
package com.welnorix.ehome2.sip

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLException
import android.util.AttributeSet
import com.beldanix.amsip.GLSVVideoDisplay
import java.nio.IntBuffer
import javax.microedition.khronos.opengles.GL10

class MyVideoDisplay(context: Context?, attr: AttributeSet?) : GLSVVideoDisplay(context, attr) {
    var surfaceWidth = 0
    var surfaceHeight = 0
    var incomingImage: Bitmap? = null
        private set

    // Reads the current frame and flips it vertically, swapping the red and blue channels
    private fun captureFrame(x: Int, y: Int, w: Int, h: Int, gl: GL10): Bitmap? {
        val screenshotSize = w * h
        val bitmapBuffer = IntArray(screenshotSize)
        val bitmapSource = IntArray(screenshotSize)
        val intBuffer = IntBuffer.wrap(bitmapBuffer)
        intBuffer.position(0)
        try {
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer)
            var offset1: Int
            var offset2: Int
            var texturePixel: Int
            var blue: Int
            var red: Int
            var pixel: Int
            for (i in 0 until h) {
                offset1 = i * w
                // GL returns rows bottom-up, so row i is written to row h-i-1; with h = 480, row 0
                // lands at row 479.
                offset2 = (h - i - 1) * w
                for (j in 0 until w) {
                    texturePixel = bitmapBuffer[offset1 + j]
                    blue = texturePixel shr 16 and 0xff
                    red = texturePixel shl 16 and 0x00ff0000
                    // The mask -0xff0100 (0xFF00FF00) keeps alpha and green while the red and blue
                    // bytes swap places, so 0xFF112233 becomes 0xFF332211.
                    pixel = texturePixel and -0xff0100 or red or blue
                    bitmapSource[offset2 + j] = pixel
                }
            }
        } catch (e: GLException) {
            // A failed read yields null, which onDrawFrame then stores as incomingImage.
            return null
        }
        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888)
    }

    override fun onDrawFrame(gl: GL10) {
        super.onDrawFrame(gl)
        // Runs on every frame and allocates two w*h int arrays each time.
        incomingImage = captureFrame(0, 0, surfaceWidth, surfaceHeight, gl)
    }

    override fun onSurfaceChanged(gl: GL10, w: Int, h: Int) {
        super.onSurfaceChanged(gl, w, h)
        surfaceWidth = w
        surfaceHeight = h
    }
}
