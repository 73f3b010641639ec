/*
 * Tests the camera list and the video player after login, with a local ServerSocket acting as the
 * camera. play() writes the socket's rtsp address into one camera entry of PortalServer's state
 * before login. It then opens the monitor list, checks the row's title and taps it. One test
 * accepts the player's connection, plays the renderer's part, takes a snapshot and lets the
 * 30-second count close the player. The other closes the socket first, so the stream fails.
 */
package com.welnorix.ehome2

import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.TextureView
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welnorix.ehome2.TestSupport.loggedIn
import com.welnorix.ehome2.TestSupport.screen
import com.welnorix.ehome2.TestSupport.waitFor
import com.welnorix.ehome2.monitor.MonitorFragment
import com.welnorix.ehome2.monitor.PlayerFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import portal.PortalServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/** The camera list and the player, after a login to the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    /**
     * Port 0 lets the system choose a free port; the socket is bound to loopback with a backlog of
     * 5, and its localPort goes into the stream url.
     */
    private val camera = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))

    @After
    fun stop() {
        // close on an already closed ServerSocket does nothing, so the same @After also serves the
        // test that closed the socket itself.
        camera.close()
        PortalServer.stop()
    }

    /** Logs in with the portal's camera [index] at [url], opens the monitor and plays that camera. */
    private fun play(index: Int, url: String): MainActivity {
        PortalServer.start(0)
        // State edits are made under the server's class lock, the same lock the other tests take
        // around such changes.
        synchronized(PortalServer::class.java) {
            PortalServer.state().getJSONObject("devices").getJSONArray("Ipcam").getJSONObject(index).put("url", url)
        }
        val activity = loggedIn()
        activity.findViewById<View>(R.id.home_monitor).performClick()
        waitFor { screen(activity) is MonitorFragment }
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The row must already be laid out for findViewHolderForAdapterPosition to return
        // non-null; index 0 is titled Lobby and index 1 Parking.
        val row = list.findViewHolderForAdapterPosition(index)!!.itemView
        assertEquals(listOf("Lobby", "Parking")[index], row.findViewById<TextView>(R.id.title).text.toString())
        row.findViewById<View>(R.id.button).performClick()
        waitFor { screen(activity) is PlayerFragment }
        return activity
    }

    @Test
    fun playerCountsThirtySecondsOfVideoSnapshotsThenCloses() {
        val activity = play(0, "rtsp://127.0.0.1:${camera.localPort}/lobby")
        camera.soTimeout = 5000
        // accept() returns once the player connects to the camera port, or throws after the 5000
        // ms timeout; the connection is closed at once.
        camera.accept().close()
        val texture = activity.findViewById<TextureView>(R.id.player)
        val countdown = activity.findViewById<TextView>(R.id.countdown)
        // The renderer's part: a surface appears, then its first frame.
        val surface = SurfaceTexture(0)
        texture.setSurfaceTexture(surface)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        texture.surfaceTextureListener!!.onSurfaceTextureUpdated(surface)
        // The spinner is hidden once the first frame has arrived.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar2).visibility)

        // Robolectric keeps MediaStore inserts as rows numbered from 1 and hands out their streams.
        val resolver = shadowOf(activity.contentResolver)
        val picture = ByteArrayOutputStream()
        // The first insert gets row 1, so this uri receives the snapshot's bytes.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), picture)
        activity.findViewById<View>(R.id.snapshot).performClick()
        assertEquals("image/jpeg", resolver.insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // A JPEG stream begins with the byte 0xFF, which agrees with the image/jpeg type recorded
        // for the insert.
        assertEquals(0xFF.toByte(), picture.toByteArray()[0])

        // After 29 s of main-looper time the label reads 29 and the player is still showing; one
        // more second makes 30, and the player returns to the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals("29", countdown.text.toString())
        assertTrue(screen(activity) is PlayerFragment)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(screen(activity) is MonitorFragment)
    }

    @Test
    fun unreachableStreamShowsFailure() {
        // The port is read before closing, so the url points at a port where nothing listens.
        val closed = camera.localPort
        camera.close()
        val activity = play(1, "rtsp://127.0.0.1:$closed/parking")
        val countdown = activity.findViewById<TextView>(R.id.countdown)
        // The failure text takes the countdown's place, and the spinner is hidden just as it is on
        // success.
        waitFor { countdown.text == activity.getString(R.string.failure) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar2).visibility)
    }
}
