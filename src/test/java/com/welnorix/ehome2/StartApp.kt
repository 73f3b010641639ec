/*
 * Starts PortalServer on a free port, builds and shows MainActivity through Robolectric's setup(),
 * prints the visible view tree under the container, then stops the server.
 */
package com.welnorix.ehome2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import portal.PortalServer

/**
 * The start (README): runs the app under Robolectric, its host here, with the portal stand-in
 * listening, and prints what the first screen shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val port = PortalServer.start(0)
        println("Portal stand-in at 127.0.0.1:$port")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Started ${activity.javaClass.name}; the screen shows:")
        show(activity.findViewById(R.id.container), "  ")
        PortalServer.stop()
    }

    private fun show(view: View, indent: String) {
        // Hidden views return before the recursion, so their children are never printed.
        if (!view.isShown) return
        // getResourceEntryName needs a real id, so a view without one prints an empty name.
        val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        // Adds the quoted text of a TextView, and its hint only when one is set.
        val text = (view as? TextView)?.let { " \"${it.text}\"" + (it.hint?.let { h -> " hint \"$h\"" } ?: "") } ?: ""
        println("$indent${view.javaClass.simpleName} $name$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
