/*
 * Books a time slot at one facility: the user picks a day within the next 14 days, a start slot
 * inside the facility's opening hours and a duration, then submits. onCreateView reads the
 * facility id, name and "HH:mm" open/close times from the arguments and fills timeSlots through
 * buildTimeSlots. Each picker in onClick stores its choice in date, time or duration and calls
 * updateResultText. Once all three are set, updateResultText builds the startTime/endTime strings,
 * cutting the end back to the closing time. Submit sends these strings through reserveFacility
 * with responseCallback. On success, and on either back action, navigateToFacilityTab returns to
 * the community screen's facility tab.
 */
package com.welnorix.ehome2.community.reserve

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fenlarex.ui.LoadingDialog
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import com.welnorix.ehome2.community.CommunityCategory
import com.welnorix.ehome2.community.CommunityFragment
import common.lib.core.AppLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 预定设施时间
 */
class FacilityDetailFragment: BaseFragment(), View.OnClickListener {

    private lateinit var progressDialog: LoadingDialog
    /**
     * Stays -1 when the arguments carry no "fid" entry.
     */
    private var facilityId = -1

    /**
     * An empty string means "not chosen yet"; updateResultText does nothing until date, time and
     * duration are all non-empty.
     */
    private var date: String = ""
    private var time: String = ""
    private var duration: String = ""

    /**
     * Set from the "open" and "close" arguments in onCreateView, e.g. "08:15" gives openHour 8 and
     * openMinute 15.
     */
    private var openHour = 0
    private var openMinute = 0
    private var closeHour = 0
    private var closeMinute = 0
    private lateinit var closeTime: String
    /**
     * Parsed with an "HH:mm" pattern only, so it carries the formatter's default day;
     * updateResultText parses the chosen start the same way, which lets the two be compared as
     * times of day.
     */
    private lateinit var closeDate : Date
    private val timeSlots = ArrayList<String>()
    /**
     * Null until updateResultText has all three choices; submit only sends a request when both are
     * non-null.
     */
    private var startTime: String? = null
    private var endTime: String? = null



    /**
     * Durations in minutes; the strings are shown in the picker and turned into minutes with toInt
     * in updateResultText.
     */
    private val durationOptions = arrayOf("30", "60", "90", "120")

    /**
     * Swaps in a new CommunityFragment whose "tab" argument is the FACILITY ordinal, so it opens
     * on the facility list.
     */
    private fun navigateToFacilityTab() {
        val args = Bundle().apply {
            putInt("tab", CommunityCategory.FACILITY.ordinal)
        }
        val fragment: Fragment = CommunityFragment().apply {
            arguments = args
        }
        requireMainActivity().showFragment(fragment)
    }

    /**
     * Build all available 30-min intervals between openTime and closeTime
     */
    private fun buildTimeSlots() {
        // Clearing first keeps repeated calls from adding duplicate slots. Example: open 08:15,
        // close 10:00 gives endHr 9; hour 8 adds "08:15" and "08:30"; hour 9 adds "09:00" and
        // "09:30", because closeHour 10 differs from endHr.
        timeSlots.clear()
        val startHr = openHour
        // When closing falls on the hour, the closing hour itself gets no slot, e.g. close 22:00
        // makes 21 the last hour.
        val endHr = if (closeMinute == 0) closeHour - 1 else closeHour
        for (h in startHr..endHr) {
            // A when takes the first matching branch, so if the opening hour is also endHr, only
            // the opening-hour rule runs for it.
            when (h) {
                // An opening minute before :30 also gets the :30 slot of that hour; 08:45 gives
                // only "08:45".
                startHr -> when (openMinute) {
                    in 0..29 -> {
                        timeSlots.add("${h.toString().padStart(2, '0')}:${openMinute.toString().padStart(2, '0')}")
                        timeSlots.add("${h.toString().padStart(2, '0')}:30")
                    }
                    else -> {
                        timeSlots.add("${h.toString().padStart(2, '0')}:${openMinute.toString().padStart(2, '0')}")
                    }
                }
                endHr -> {
                    // endHr equals closeHour only when closing is not on the hour, e.g. close
                    // 10:30 makes hour 10 contribute just "10:00".
                    if (closeHour != endHr) {
                        timeSlots.add("${h.toString().padStart(2, '0')}:00")
                        timeSlots.add("${h.toString().padStart(2, '0')}:30")
                    }  else {
                        timeSlots.add("${h.toString().padStart(2, '0')}:00")
                    }
                }
                else -> {
                    timeSlots.add("${h.toString().padStart(2, '0')}:00")
                    timeSlots.add("${h.toString().padStart(2, '0')}:30")
                }
            }
        }
    }

    /**
     * Handles the hardware back key only on ACTION_UP and consumes it, so the key press does not
     * go on to other handlers after navigating.
     */
    private val backKeyListener : View.OnKeyListener = object : View.OnKeyListener {
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
            if (event.action == KeyEvent.ACTION_UP &&
                keyCode == KeyEvent.KEYCODE_BACK) {
                navigateToFacilityTab()
                return true
            }
            return false
        }
    }

    /**
     * Dispatches on the "Status" field: "Success" leaves for the facility tab, "Failure" shows the
     * auth-failed dialog, and any other status text is shown as a toast.
     */
    private val responseCallback = object : Callback {
        override fun onResponse(call: Call, response: Response) {
            val jsonString = response.body!!.string()
            try {
                val json = JSONObject(jsonString)
                AppLog.log(json.toString())
                when(val status = json.getString("Status")) {
                    "Success" -> {
                        navigateToFacilityTab()
                    }
                    "Failure" -> requireMainActivity().showAuthFailedDialog()
                    else -> showToast(status)
                }
            } catch (e: JSONException) {
                // A body that is not the portal's JSON answer, such as a proxy's error page
                showToastRes(R.string.server_offline)
            }
            // Runs after both parsed and unparsable bodies, so the loading dialog shown by submit
            // is closed in every onResponse path.
            progressDialog.dismiss()
        }

        // Called when the request could not complete, e.g. no network.
        override fun onFailure(call: Call, e: IOException) {
            showToastRes(R.string.server_offline)
            progressDialog.dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        view?.apply {
            // The root view must hold focus, or back-key events never reach backKeyListener.
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener (backKeyListener)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        formatCurrentDate()
    }

    private fun formatCurrentDate() {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        dateFormat.format(Date())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_reservation_add, container, false)

        val topTitle: TextView = rootView.findViewById(R.id.top_title)
        topTitle.setText(R.string.title_facility_reserve_submit)
        rootView.findViewById<View>(R.id.back).setOnClickListener {
            navigateToFacilityTab()
        }

        arguments?.run {
            // Defaults to -1 when "fid" is absent.
            this@FacilityDetailFragment.facilityId = getInt("fid", -1)

            rootView.findViewById<TextView>(R.id.title).apply {
                text = getString("name", "")
            }

            // The open and close values must be "HH:mm" strings; split(":") index 0 is the hour
            // and index 1 the minute.
            val openTime: String = getString("open", "")
            val openParts: List<String> = openTime.split(":")
            openHour = openParts[0].toInt()
            openMinute = openParts[1].toInt()

            closeTime = getString("close", "")
            val formatter = SimpleDateFormat("HH:mm", Locale.ENGLISH)
            closeDate = formatter.parse(closeTime)!!
            val closeParts: List<String> = closeTime.split(":")
            closeHour = closeParts[0].toInt()
            closeMinute = closeParts[1].toInt()

            rootView.findViewById<TextView>(R.id.opening_time).apply {
                text = "$openTime - $closeTime"
            }
            // Slots are only built when arguments exist; without them timeSlots stays empty.
            buildTimeSlots()
        }

        // All four views route to this fragment's onClick, which branches on the view id.
        rootView.apply {
            findViewById<View>(R.id.select_date).setOnClickListener(this@FacilityDetailFragment)
            findViewById<View>(R.id.select_during).setOnClickListener(this@FacilityDetailFragment)
            findViewById<View>(R.id.select_time).setOnClickListener(this@FacilityDetailFragment)
            findViewById<View>(R.id.submit).setOnClickListener(this@FacilityDetailFragment)
        }

        // Created here so the lateinit field is set before submit or responseCallback use it.
        progressDialog = LoadingDialog(requireHostActivity())

        return rootView
    }
    /**
     * Example: date "yyyy-MM-dd", time "21:30", duration "60", close "22:00". The end 22:30 is
     * after closeDate, so endStr takes the closing time. The shown result is "yyyy/MM/dd 21:30 -
     * yyyy/MM/dd 22:00", with the date's dashes replaced by slashes.
     */
    private fun updateResultText() {

        if (date.isNotEmpty() && time.isNotEmpty() && duration.isNotEmpty()) {
            val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
            val calendar = Calendar.getInstance()
            calendar.time = timeFormat.parse(time)!!
            calendar.add(Calendar.MINUTE, duration.toInt())
            val endStr: String
            val day = date.replace("-", "/")
            startTime = "$day $time"
            val endTimeDate = calendar.time
            // Caps the end at the closing time, so a duration that runs past closing is shortened.
            if ( closeDate < endTimeDate) {
                endStr = "$day $closeTime"
            } else {
                endStr = "$day ${timeFormat.format(endTimeDate)}"
            }
            endTime = endStr
            view?.run {
                findViewById<TextView>(R.id.result)?.apply {
                    text = "$startTime - $endTime"
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.select_date -> {
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                val calendar = Calendar.getInstance()
                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH)
                val day = calendar.get(Calendar.DAY_OF_MONTH)

                // The dialog opens on today; the chosen day is formatted as "yyyy-MM-dd" and
                // stored in date.
                DatePickerDialog(
                    requireHostActivity(),
                    object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                            val cal = Calendar.getInstance().apply {
                                set(Calendar.YEAR, year)
                                set(Calendar.MONTH, month)
                                set(Calendar.DAY_OF_MONTH, dayOfMonth)
                            }

                            date = simpleDateFormat.format(cal.time)
                            this@FacilityDetailFragment.view?.findViewById<TextView>(R.id.date_text)?.apply {
                                text = date
                            }
                            updateResultText()
                        }
                    },
                    year, month, day
                ).apply {
                    // minDate must be read before the same calendar is moved 14 days ahead for
                    // maxDate, so the selectable range is today through 14 days from now.
                    datePicker.minDate = calendar.timeInMillis
                    calendar.add(Calendar.DAY_OF_MONTH, 14)
                    datePicker.maxDate = calendar.timeInMillis
                }.show()
            }
            R.id.select_during -> {
                val builder: AlertDialog.Builder = AlertDialog.Builder(requireHostActivity())
                NumberPicker(requireHostActivity()).also { picker ->
                    picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

                    picker.minValue = 0
                    builder.setView(picker)
                    // displayedValues needs at least maxValue - minValue + 1 entries; indices 0..3
                    // map onto the four duration strings.
                    picker.maxValue = durationOptions.size - 1
                    picker.displayedValues = durationOptions
                    builder.setPositiveButton(R.string.facility_reserve_finish, object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, which: Int) {
                            // picker.value is the index of the chosen entry, so it indexes
                            // durationOptions directly.
                            duration = durationOptions[picker.value]
                            view?.run {
                                findViewById<TextView>(R.id.duration_text)?.apply {
                                    text = duration
                                }
                            }
                            updateResultText()
                        }
                    })
                }
                builder.show()

            }
            R.id.select_time -> {

                val builder: AlertDialog.Builder = AlertDialog.Builder(requireHostActivity())
                NumberPicker(requireHostActivity()).also { picker ->
                    picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                    picker.minValue = 0
                    builder.setView(picker)
                    // The picker shows the slots from buildTimeSlots, and its value is used as an
                    // index back into the same list.
                    picker.maxValue = timeSlots.size - 1
                    picker.displayedValues = timeSlots.toTypedArray()
                    builder.setPositiveButton(R.string.facility_reserve_finish, object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, which: Int) {
                            time = timeSlots[picker.value]
                            view?.run {
                                findViewById<TextView>(R.id.time_text)?.apply {
                                    text = time
                                }
                            }
                            updateResultText()
                        }
                    })
                }
                builder.show()

            }
            R.id.submit -> {
                // Local copies of the var properties let Kotlin smart-cast them to non-null for
                // the reserveFacility call.
                val startTime = startTime
                val endTime = endTime
                if (startTime != null && endTime != null) {
                    // The dialog shown here is dismissed by responseCallback in both onResponse
                    // and onFailure.
                    progressDialog.show(getString(R.string.dialog_loading_data))
                    requireMainActivity().reserveFacility(facilityId, startTime, endTime, responseCallback)
                } else {
                    showToastRes(R.string.facility_reserve_format_incomplete)
                }
            }
        }
    }

}
