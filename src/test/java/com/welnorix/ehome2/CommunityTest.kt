/*
 * Robolectric tests that drive the community screen's bulletin, poll and reservation tabs against
 * a PortalServer started before and stopped after each test. Helpers log in and pick a tab, force
 * the lists through layout so rows can be read, rebind rows to check recycling, and wait on
 * toasts. Server state is read and edited under the PortalServer class lock. Error pages are
 * injected to check the server_offline toast.
 */
package com.welnorix.ehome2

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.welnorix.ehome2.TestSupport.loggedInController
import com.welnorix.ehome2.TestSupport.screen
import com.welnorix.ehome2.TestSupport.waitFor
import com.welnorix.ehome2.community.CommunityFragment
import com.welnorix.ehome2.community.bulletin.MessageDetailFragment
import com.welnorix.ehome2.community.bulletin.MessageListFragment
import com.welnorix.ehome2.community.reserve.FacilityDetailFragment
import com.welnorix.ehome2.community.reserve.FacilityReserveFragment
import com.welnorix.ehome2.poll.PollFragment
import com.welnorix.ehome2.poll.SurveyReadFragment
import com.welnorix.ehome2.poll.SurveyWriteFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import portal.PortalServer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    @Before fun startPortal() { PortalServer.start(0) }
    @After fun stopPortal() { PortalServer.stop() }

    /**
     * Kept as a field because backgroundAndBack drives this controller through the lifecycle.
     */
    private lateinit var app: ActivityController<MainActivity>

    /** Logs in, opens the community screen from home and selects [tab]. */
    private fun community(tab: Int): MainActivity {
        app = loggedInController()
        val a = app.get()
        a.findViewById<View>(R.id.home_community).performClick()
        waitFor { screen(a) is CommunityFragment }
        // The tests use tab 0 for the bulletin, 1 for polls and 2 for reservations.
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        return a
    }

    /**
     * The tab's content fragment sits in control_container, separate from the top screen that
     * screen(a) returns.
     */
    private fun tabScreen(a: MainActivity): Fragment? = a.supportFragmentManager.findFragmentById(R.id.control_container)

    private fun list(f: Fragment?): RecyclerView? = f?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
        // Without a measure and layout pass the RecyclerView has no children, so no rows would
        // exist. 1080x1920 gives room for every row these tests expect.
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Returns -1 when the fragment, its view or its list is missing, so waitFor conditions
     * comparing with a count keep waiting instead of failing.
     */
    private fun count(f: Fragment?) = list(f)?.childCount ?: -1

    /**
     * Fails with a null-pointer error if position i is not laid out.
     */
    private fun row(f: Fragment?, i: Int): View = list(f)!!.findViewHolderForAdapterPosition(i)!!.itemView

    private fun title(f: Fragment?, i: Int) = row(f, i).findViewById<TextView>(R.id.message_title).text.toString()

    private fun date(f: Fragment?, i: Int) = row(f, i).findViewById<TextView>(R.id.message_date).text.toString()

    /** Binds the row shown at [from] to the entry at [to], as the list does when it reuses a row. */
    private fun reuse(f: Fragment?, from: Int, to: Int): View {
        val list = list(f)!!
        val holder = list.findViewHolderForAdapterPosition(from)!!
        // The adapter's holder type is not known here; the cast lets bindViewHolder take the
        // generic holder.
        @Suppress("UNCHECKED_CAST")
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, to)
        return holder.itemView
    }

    /**
     * Sends the app to the background and back, then runs the main looper task by task until the
     * tab's list is told of [rows] rows; its row count may change only when the list is told.
     */
    private fun backgroundAndBack(a: MainActivity, rows: Int) {
        val adapter = list(tabScreen(a))!!.adapter!!
        // Holds the item count as of the last onChanged. Only onChanged is overridden, so a list
        // that announced changes with range notifications would never update it, and the wait
        // would time out.
        var told = adapter.itemCount
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { told = adapter.itemCount }
        })
        // A full stop and restart, so whatever the app reloads on the way back runs.
        app.pause().stop().restart().resume()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 5000
        while (told != rows) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            // When the looper is idle, a short sleep lets background work post its result;
            // otherwise one task runs at a time.
            if (looper.isIdle) Thread.sleep(5) else {
                // Before each task, the adapter's count must still match what the list was last
                // told, so the count never changes unannounced. For example, with told at 2 and
                // rows at 3, tasks run until the 3-row onChanged arrives.
                assertEquals(told, adapter.itemCount)
                looper.runOneTask()
            }
        }
        // count lays the list out again, so this checks the rows drawn and not just the adapter.
        assertEquals(rows, count(tabScreen(a)))
    }

    /**
     * Compared with the resource text, so the check follows the app's strings.
     */
    private fun toasted(a: MainActivity, id: Int) = waitFor { ShadowToast.getTextOfLatestToast() == a.getString(id) }

    /** The latest framework dialog; [pick] sets it up before its positive button is pressed. */
    private fun confirm(pick: (AlertDialog) -> Unit = {}) {
        // Returns the most recent AlertDialog Robolectric has seen, so the caller's action must
        // have opened the intended one.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        pick(dialog)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the tasks the click posted, such as the request it starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the same lock as the other PortalServer.state accesses; the filter keeps one account's
     * reservations in stored order.
     */
    private fun reservations(account: String) = synchronized(PortalServer::class.java) {
        PortalServer.state().getJSONArray("reservations").let { r -> (0 until r.length()).map { r.getJSONObject(it) } }
            .filter { it.getString("account") == account }
    }

    @Test
    fun bulletinOpensMessagesRefetchesAndReportsAnErrorPage() {
        val a = community(0)
        // Message 0 carries text and message 1 a picture; each is opened and closed in turn.
        for (i in 0..1) {
            waitFor { tabScreen(a) is MessageListFragment && count(tabScreen(a)) == 2 }
            row(tabScreen(a), i).performClick()
            waitFor { screen(a) is MessageDetailFragment }
            val view = screen(a)!!.requireView()
            val content = view.findViewById<TextView>(R.id.content)
            val image = view.findViewById<ImageView>(R.id.image)
            if (i == 0) {
                assertEquals(PortalServer.state().getJSONArray("messages").getJSONObject(0).getString("content"), content.text.toString())
                assertTrue(content.isShown)
                assertFalse(image.isShown)
            } else {
                // The picture must be 4 pixels wide and replace the text view.
                assertEquals(4, (image.drawable as BitmapDrawable).bitmap.width)
                assertTrue(image.isShown)
                assertFalse(content.isShown)
            }
            view.findViewById<View>(R.id.back).performClick()
        }
        waitFor { tabScreen(a) is MessageListFragment && count(tabScreen(a)) == 2 }
        // Adds a third message on the server; the list must show it after the app returns from the
        // background.
        synchronized(PortalServer::class.java) {
            PortalServer.state().getJSONArray("messages").put(JSONObject().put("title", "Water off").put("time", "2024-05-01"))
        }
        backgroundAndBack(a, 3)
        row(tabScreen(a), 2).performClick()
        waitFor { screen(a) is MessageDetailFragment }
        assertEquals("Water off", screen(a)!!.requireView().findViewById<TextView>(R.id.title).text.toString())
        // From here on every request gets this HTML page, so the refetch on back must fail and
        // show the server_offline toast.
        PortalServer.errorPage = "<html>502 Bad Gateway</html>"
        a.findViewById<View>(R.id.back).performClick()
        toasted(a, R.string.server_offline)
    }

    @Test
    fun pollsSplitAndWriteThenAnsweredPollIsRefused() {
        val a = community(1)
        // Tab 1 opens on the running polls, of which there is one.
        waitFor { tabScreen(a) is PollFragment && count(tabScreen(a)) == 1 }
        // The count is already 1, so this checks that the list still shows one row after the round
        // trip.
        backgroundAndBack(a, 1)
        assertEquals("New lobby sofa", title(tabScreen(a), 0))
        // tab2 lists the ended polls; tab1 goes back to the running ones.
        a.findViewById<View>(R.id.tab2).performClick()
        waitFor { count(tabScreen(a)) == 1 && title(tabScreen(a), 0) == "Garden lights" }
        a.findViewById<View>(R.id.tab1).performClick()
        row(tabScreen(a), 0).performClick()
        // Three options, one row each.
        waitFor { screen(a) is SurveyWriteFragment && count(screen(a)) == 3 }
        assertEquals(View.VISIBLE, reuse(screen(a), 1, 0).findViewById<View>(R.id.survey_write_image).visibility)
        // A live reference to the server's answer map for poll-1, read again later under the lock
        // to see the vote.
        val votes = synchronized(PortalServer::class.java) { PortalServer.state().getJSONObject("answers").getJSONObject("poll-1") }
        a.findViewById<View>(R.id.submit).performClick()
        // Submitting with nothing selected must be refused without recording a vote for A101.
        toasted(a, R.string.hint_no_selection_error)
        assertFalse(votes.has("A101"))
        row(screen(a), 2).findViewById<View>(R.id.select).performClick()
        a.findViewById<View>(R.id.submit).performClick()
        waitFor { tabScreen(a) is PollFragment && count(tabScreen(a)) == 1 }
        // The stored answer is 2, the index of the selected row.
        assertEquals(2, synchronized(PortalServer::class.java) { votes.getInt("A101") })
        row(tabScreen(a), 0).performClick()
        // A second attempt on the answered poll is refused, and the user stays on the community
        // screen.
        toasted(a, R.string.hint_already_write_survey)
        assertTrue(screen(a) is CommunityFragment)
    }

    @Test
    fun endedPollShowsResultPercentagesAndPictures() {
        // Copies the picture of poll 0's first option into ended poll 1, so its result rows have
        // an image to show.
        synchronized(PortalServer::class.java) {
            val polls = PortalServer.state().getJSONArray("polls")
            val picture = polls.getJSONObject(0).getJSONArray("Options").getJSONObject(0).getString("Image")
            polls.getJSONObject(1).getJSONArray("Options").getJSONObject(0).put("Image", picture)
        }
        val a = community(1)
        waitFor { tabScreen(a) is PollFragment && count(tabScreen(a)) == 1 }
        a.findViewById<View>(R.id.tab2).performClick()
        row(tabScreen(a), 0).performClick()
        waitFor { screen(a) is SurveyReadFragment && count(screen(a)) == 2 }
        // Whole-number percentages in option order.
        assertEquals(listOf("67%", "33%"), (0..1).map { row(screen(a), it).findViewById<TextView>(R.id.survey_read_result).text.toString() })
        assertEquals(View.VISIBLE, reuse(screen(a), 1, 0).findViewById<View>(R.id.survey_read_image).visibility)
    }

    @Test
    fun reservationsShowPointsCancelAndPastOnes() {
        val a = community(2)
        val point = a.findViewById<TextView>(R.id.point)
        // The points label must also read 10 before the checks go on.
        waitFor { tabScreen(a) is FacilityReserveFragment && count(tabScreen(a)) == 1 && point.text.toString() == "10" }
        assertEquals("Meeting room", title(tabScreen(a), 0))
        // The date is followed by the start time and then the end time after a dash.
        assertEquals("2099-01-10 10:00:00-11:00:00", date(tabScreen(a), 0))
        row(tabScreen(a), 0).performLongClick()
        // Accepts the cancel confirmation opened by the long press.
        confirm()
        waitFor { count(tabScreen(a)) == 0 }
        // Only r-1 remains for A101 on the server.
        assertEquals(listOf("r-1"), reservations("A101").map { it.getString("uuid") })
        // reserve_tab_3 lists past reservations.
        a.findViewById<View>(R.id.reserve_tab_3).performClick()
        waitFor { count(tabScreen(a)) == 1 }
        assertEquals("Gym", title(tabScreen(a), 0))
        assertEquals("2020-01-10 10:00:00-11:00:00", date(tabScreen(a), 0))
        row(tabScreen(a), 0).performLongClick()
        // A past reservation opens no new dialog on long press, so the latest dialog is still the
        // closed confirmation.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        PortalServer.errorPage = "<html>502 Bad Gateway</html>"
        a.findViewById<View>(R.id.reserve_tab_2).performClick()
        toasted(a, R.string.server_offline)
        // The loading dialog must close after the failed request.
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun facilityReserveNeedsFullFormAndCutsEndAtClosing() {
        val a = community(2)
        waitFor { tabScreen(a) is FacilityReserveFragment && count(tabScreen(a)) == 1 }
        // reserve_tab_2 lists facilities to book, with Gym first.
        a.findViewById<View>(R.id.reserve_tab_2).performClick()
        waitFor { count(tabScreen(a)) == 2 && title(tabScreen(a), 0) == "Gym" }
        row(tabScreen(a), 0).performClick()
        waitFor { screen(a) is FacilityDetailFragment }
        // Submitting an empty form is refused.
        a.findViewById<View>(R.id.submit).performClick()
        toasted(a, R.string.facility_reserve_format_incomplete)

        // Today plus 14 days, the last day the picker must allow.
        val last = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 14) }
        a.findViewById<View>(R.id.select_date).performClick()
        confirm {
            val picker = (it as DatePickerDialog).datePicker
            // The English locale keeps the digits and layout of the compared dates fixed.
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            // The picker range must run from today to 14 days ahead, compared at day precision.
            assertEquals(listOf(format.format(Date()), format.format(last.time)), listOf(picker.minDate, picker.maxDate).map(format::format))
            it.updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH), last.get(Calendar.DAY_OF_MONTH))
        }
        a.findViewById<View>(R.id.select_time).performClick()
        // Picks by displayed label, so the test does not depend on where 21:30 sits in the list.
        confirm { (shadowOf(it).view as NumberPicker).apply { value = displayedValues.indexOf("21:30") } }
        a.findViewById<View>(R.id.select_during).performClick()
        confirm { (shadowOf(it).view as NumberPicker).value = 3 }
        // Read after choosing, so the expected times use the app's own date text.
        val day = a.findViewById<TextView>(R.id.date_text).text
        a.findViewById<View>(R.id.submit).performClick()
        waitFor { reservations("A101").size == 3 && screen(a) is CommunityFragment }
        val booked = reservations("A101")[2]
        // With duration value 3 picked, the third booking, for facility 1, must start at 21:30 and
        // end at 22:00 on the chosen day.
        assertEquals(listOf(1, "$day 21:30:00", "$day 22:00:00"), listOf(booked.getInt("fid"), booked.getString("from"), booked.getString("to")))
    }
}
