package com.welnorix.ehome2

import android.graphics.SurfaceTexture
import android.os.Looper
import android.provider.MediaStore
import android.view.TextureView
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
    private val camera = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))

    @After
    fun stop() {
        camera.close()
        PortalServer.stop()
    }

    /** Logs in with the portal's two cameras at [urls], opens the monitor and plays camera [index]. */
    private fun play(index: Int, vararg urls: String): MainActivity {
        val port = PortalServer.start(0)
        synchronized(PortalServer::class.java) {
            val cams = PortalServer.state().getJSONObject("devices").getJSONArray("Ipcam")
            urls.forEachIndexed { i, url -> cams.getJSONObject(i).put("url", url) }
        }
        val activity = loginToHome(port)
        println("LOGGED T=" + System.currentTimeMillis())
        activity.findViewById<View>(R.id.home_monitor).performClick()
        waitUntil { activity.shown() is MonitorFragment }
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val row = list.findViewHolderForAdapterPosition(index)!!.itemView
        assertEquals(listOf("Lobby", "Parking")[index], row.findViewById<TextView>(R.id.title).text.toString())
        row.findViewById<View>(R.id.button).performClick()
        waitUntil { activity.shown() is PlayerFragment }
        return activity
    }

    @Test
    fun playerCountsThirtySecondsOfVideoSnapshotsThenCloses() {
        println("T0=" + System.currentTimeMillis())
        val activity = play(0, "rtsp://127.0.0.1:${camera.localPort}/lobby")
        camera.soTimeout = 5000
        println("PLAYER T=" + System.currentTimeMillis())
        camera.accept().close()
        println("ACCEPT T=" + System.currentTimeMillis())
        val texture = activity.findViewById<TextureView>(R.id.player)
        val countdown = activity.findViewById<TextView>(R.id.countdown)
        // The renderer's part: a surface appears, then its first frame.
        val surface = SurfaceTexture(0)
        texture.setSurfaceTexture(surface)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        texture.surfaceTextureListener!!.onSurfaceTextureUpdated(surface)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar2).visibility)

        val resolver = shadowOf(activity.contentResolver)
        resolver.setNextDatabaseIdForInserts(7)
        val picture = ByteArrayOutputStream()
        resolver.registerOutputStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("7").build(), picture)
        activity.findViewById<View>(R.id.snapshot).performClick()
        assertEquals("image/jpeg", resolver.insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        println("INSERT " + resolver.insertStatements.single().uri + " T=" + System.currentTimeMillis())
        assertTrue(picture.size() > 0)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals("29", countdown.text.toString())
        assertTrue(activity.shown() is PlayerFragment)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.shown() is MonitorFragment)
    }

    @Test
    fun unreachableStreamShowsFailure() {
        val closed = camera.localPort
        camera.close()
        val activity = play(1, "rtsp://127.0.0.1:1/lobby", "rtsp://127.0.0.1:$closed/parking")
        val countdown = activity.findViewById<TextView>(R.id.countdown)
        waitUntil { countdown.text == activity.getString(R.string.failure) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar2).visibility)
    }
}
