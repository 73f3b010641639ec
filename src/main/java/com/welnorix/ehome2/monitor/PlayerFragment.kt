/*
 * Plays one camera stream with LibVLC onto a TextureView for 30 seconds of shown video, with
 * snapshot, stop and back buttons. The name and url come from the fragment arguments. The library
 * and player are created in onCreateView and released in onDestroyView. Playback starts in
 * onResume and stops in onPause. The surface listener attaches video output once the texture
 * exists. The first frame after each resume hides the progress bar and starts a one-second timer,
 * which pops the fragment when it reaches 30.
 */
package com.welnorix.ehome2.monitor

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import common.lib.core.AppLog
import app.common.util.ImageSaver
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

class PlayerFragment : BaseFragment(), View.OnClickListener, TextureView.SurfaceTextureListener {

    /**
     * Bound to the looper of the thread that runs onCreateView, so timer ticks run there and may
     * update timerView.
     */
    private lateinit var timerHandler: Handler
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var libVlc: LibVLC
    private lateinit var textureView: TextureView
    /**
     * Cleared in onResume, so the first frame after each resume hides the progress bar and
     * restarts the timer.
     */
    private var firstFrameShown = false
    private lateinit var timerView: TextView
    private var streamUrl: String? = null
    private var elapsedSeconds = 0

    /**
     * Asks only when the permission is not yet granted; the request code is 1.
     */
    private fun requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(
                requireHostActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                requireHostActivity(),
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The storage permission is requested only on versions below Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requestStoragePermission()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_play, container, false)
        // The non-null assertion throws if the calling thread has no looper.
        timerHandler = Handler(Looper.myLooper()!!)
        timerView = root.findViewById(R.id.countdown)
        textureView = root.findViewById(R.id.player)
        textureView.surfaceTextureListener = this
        root.findViewById<TextView>(R.id.top_title).setText(R.string.title_monitor)
        root.findViewById<View>(R.id.back).setOnClickListener(this)
        root.findViewById<View>(R.id.snapshot).setOnClickListener(this)
        root.findViewById<View>(R.id.stop).setOnClickListener(this)
        // The player must exist before onResume, which gives it the media.
        initPlayer()

        arguments?.let { bundle ->
            root.findViewById<TextView>(R.id.title).text = bundle.getString("name")
            // Without arguments streamUrl stays null, and onResume then plays nothing.
            streamUrl = bundle.getString("url")
        }
        return root
    }

    private fun initPlayer() {
        libVlc = LibVLC(requireHostActivity())
        mediaPlayer = MediaPlayer(libVlc)
        // Only EncounteredError changes the UI: it hides the progress bar and puts the failure
        // text in the timer view. The other listed events are only logged. The view is accessed
        // through a safe call because it may already be gone.
        mediaPlayer.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Opening -> {
                    AppLog.log("Opening")
                }
                MediaPlayer.Event.Stopped -> {
                    AppLog.log("Stopped")
                }
                MediaPlayer.Event.Playing -> {
                    AppLog.log("Playing")
                }
                MediaPlayer.Event.EncounteredError -> {
                    view?.findViewById<View>(R.id.progressBar2)?.visibility = View.GONE
                    timerView.setText(R.string.failure)
                }
                MediaPlayer.Event.TimeChanged -> {
                    AppLog.log("TimeChanged")
                }
            }
        }
    }

    // Counts playback seconds and closes the player after 30 of them
    private val timerTick = object : Runnable {
        // Worked example: startTimer shows 0. The first tick, after 1 s, shows 1. The tick at
        // about 30 s shows 30 and pops the fragment without posting again.
        override fun run() {
            elapsedSeconds++
            timerView.text = elapsedSeconds.toString()
            if (elapsedSeconds >= 30) {
                popParentBackStack()
            } else {
                timerHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Called only from the first frame after a resume, so the count restarts from 0 each time.
     */
    private fun startTimer() {
        elapsedSeconds = 0
        timerView.text = elapsedSeconds.toString()
        timerHandler.postDelayed(timerTick, 1000)
    }

    private fun stopTimer() {
        // Called from onPause, so a pending tick cannot pop the fragment after it leaves the
        // foreground.
        timerHandler.removeCallbacks(timerTick)
    }

    private fun takeSnapshot() {
        // TextureView returns no bitmap while its surface is unavailable, and then nothing is
        // saved.
        textureView.bitmap?.let { bitmap ->
            ImageSaver.save(requireHostActivity(), bitmap)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.snapshot -> {
                takeSnapshot()
            }
            R.id.back, R.id.stop -> {
                popParentBackStack()
            }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        AppLog.log("onSurfaceTextureAvailable")
        // Video output is bound only once the texture exists, and uses its size in pixels as the
        // window size.
        val vout = mediaPlayer.vlcVout
        vout.setVideoSurface(surface)
        vout.attachViews()
        vout.setWindowSize(width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        AppLog.log("onSurfaceTextureSizeChanged")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        AppLog.log("onSurfaceTextureDestroyed")
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        AppLog.log("onSurfaceTextureUpdated")
        // This callback runs for every new frame, and the flag limits the first-frame work to once
        // per resume.
        if (!firstFrameShown) {
            view?.findViewById<View>(R.id.progressBar2)?.visibility = View.GONE
            startTimer()
        }
        firstFrameShown = true
    }

    override fun onResume() {
        super.onResume()
        firstFrameShown = false
        val url = streamUrl
        // A null or empty url starts no playback, so the progress bar stays visible and the timer
        // never starts.
        if (url != null && url.isNotEmpty()) {
            // A new Media is built on every resume with a 1000 ms network cache. It is released
            // here once the player has been given it.
            val media = Media(libVlc, Uri.parse(url))
            media.addOption(":network-caching=1000")
            mediaPlayer.media = media
            media.release()
            // A scale of 0 lets VLC fit the 4:3 picture to the window.
            mediaPlayer.aspectRatio = "4:3"
            mediaPlayer.scale = 0f
            mediaPlayer.play()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stopping the timer as well keeps a running count from closing the fragment while it is
        // paused.
        mediaPlayer.stop()
        stopTimer()

    }

    /** The player, its video output and the library are made per view, so they go with it. */
    override fun onDestroyView() {
        // The views are detached before the player is released, and the player is released before
        // the library it was created from.
        super.onDestroyView()
        mediaPlayer.vlcVout.detachViews()
        mediaPlayer.release()
        libVlc.release()
    }
}
