/*
 * Shows the alarm's armed state and a grid of detection loops, polls the server for status once a
 * second while the fragment is resumed, and sends arm, disarm and per-loop changes. A poll starts
 * in pollRunnable, and statusCallback parses the reply into securityOn and loopArray, refreshes
 * the views on the UI thread and posts the next poll. The flags waiting, resumed and
 * awaitingFirstReply tie that chain to onResume and onPause so that only one request is out at a
 * time. The grid pairs the main activity's loopList with loopArray by position. An alarm-sound
 * switch stores its choice on the Parse installation.
 */
package com.welnorix.ehome2.base.security

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseInstallation
import com.fenlarex.ui.LoadingDialog
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import common.lib.core.AppLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SecurityFragment : BaseFragment() {
    /**
     * This is the gap in milliseconds between a reply and the next request, because postDelayed
     * takes milliseconds.
     */
    private val pollDelay: Long = 1000
    private lateinit var mHandler: Handler
    private lateinit var mProgressDialog: LoadingDialog
    /**
     * True only until the first reply after onResume, so errors are toasted and the progress
     * dialog closed once, not on every poll.
     */
    private var awaitingFirstReply = false
    /**
     * This is set in onResume and cleared in onPause, and both callbacks check it before posting
     * the next poll.
     */
    private var resumed = false
    /**
     * This is written only by a successful poll. It picks the main button image and the grid image
     * numbers, blocks loop taps, and its inverse is sent when the main button is tapped.
     */
    private var securityOn = false
    private lateinit var mSecurityButton: ImageButton
    private lateinit var mLoopAdapter: SecurityAdapter
    /**
     * This stays null until the first successful poll, and its entries are matched to loopList by
     * position, not by ID.
     */
    private var loopArray: JSONArray? = null

    /**
     * waiting is set before the request goes out, so an onResume that comes during the request
     * does not start a second chain.
     */
    private val pollRunnable = Runnable {
        waiting = true
        requireMainActivity().getSecurityInfo(statusCallback)
    }
    /** True while a status request is unanswered; its reply schedules the next one. */
    @Volatile
    private var waiting = false

    private val statusCallback: Callback = object : Callback {
        override fun onResponse(call: Call, response: Response) {
            val s = response.body!!.string()
            AppLog.log("取得保全狀態: $s")
            // A body that is not JSON, or lacks a field, is skipped and polling goes on.
            try {
                val jsonObject = JSONObject(s)
                val status = jsonObject.getString("Status")
                when (status) {
                    "Success" -> {
                        // Locale.ROOT makes "on" or "On" match "ON" whatever the device locale is,
                        // and any other value counts as off.
                        val security = jsonObject.getString("Security").uppercase(Locale.ROOT)
                        securityOn = security == "ON"
                        loopArray = jsonObject.getJSONArray("Loop")
                        // The adapter refresh and the button image change are both done on the UI
                        // thread.
                        hostActivity.runOnUiThread(Runnable {
                            mLoopAdapter.notifyDataSetChanged()
                            if (securityOn) {
                                mSecurityButton.setImageResource(R.drawable.selector_security_on)
                            } else {
                                mSecurityButton.setImageResource(R.drawable.selector_security_off)
                            }
                        })
                    }
                    "Fail" -> {
                        mProgressDialog.dismiss()
                        requireMainActivity().showAuthFailedDialog()
                        mHandler.removeCallbacks(pollRunnable)
                        waiting = false
                        // Returning skips the rescheduling below, so polling stops after an auth
                        // failure until onResume runs again.
                        return
                    }
                    else -> {
                        // An unknown status string is shown only for the first reply after
                        // onResume, and later polls ignore it quietly.
                        if (awaitingFirstReply) {
                            showToast(status)
                            awaitingFirstReply = false
                            mProgressDialog.dismiss()
                        }
                    }
                }
            } catch (e: JSONException) {
            }

            // This also runs after Success or unparsable JSON, so the progress dialog shown by
            // onResume closes on the first reply of any kind.
            mProgressDialog.dismiss()
            if (awaitingFirstReply) {
                awaitingFirstReply = false
            }
            // A reply that arrives after onPause ends the chain here; one that arrives after a new
            // onResume goes on with it.
            waiting = false
            if (resumed) {
                mHandler.postDelayed(pollRunnable, pollDelay)
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            // On a network error only the first reply shows the offline toast, and the chain then
            // goes on exactly as it does after a reply.
            if (awaitingFirstReply) {
                showToastRes(R.string.server_offline)
                mProgressDialog.dismiss()
                awaitingFirstReply = false
            }
            waiting = false
            if (resumed) {
                mHandler.postDelayed(pollRunnable, pollDelay)
            }
        }
    }

    /**
     * Clears nothing from earlier runs; it posts an immediate poll, unless a request from before
     * onPause is still unanswered, and shows progress until the first reply.
     */
    override fun onResume() {
        super.onResume()
        awaitingFirstReply = true
        resumed = true
        val processing = hostActivity.getString(R.string.control_in_progress)
        mProgressDialog.show(processing)
        if (!waiting) mHandler.post(pollRunnable)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        // A request already in flight still calls back; it reschedules only if onResume has run
        // again by then.
        mHandler.removeCallbacks(pollRunnable)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The handler is bound to the main looper, so pollRunnable runs on the main thread, and it
        // has to exist before onResume posts to it.
        mHandler = Handler(Looper.getMainLooper())
        val v = inflater.inflate(R.layout.fragment_security, container, false)
        v.findViewById<TextView>(R.id.top_title).setText(R.string.title_security)
        v.findViewById<View>(R.id.back).setOnClickListener { popParentBackStack() }

        mSecurityButton = v.findViewById(R.id.btn_security)
        // The new state is the inverse of the last polled state, and the button image changes only
        // when a later poll reports it.
        mSecurityButton.setOnClickListener { sendSecurityState(!securityOn) }

        val recyclerView: RecyclerView = v.findViewById(R.id.grid_security)
        // The loops are laid out in three columns.
        recyclerView.layoutManager = GridLayoutManager(hostActivity, 3)
        mLoopAdapter = SecurityAdapter()
        recyclerView.adapter = mLoopAdapter

        mProgressDialog = LoadingDialog(hostActivity)
        val switch: Switch = v.findViewById(R.id.alarm_switch)
        val installation = ParseInstallation.getCurrentInstallation()
        // A missing key counts as sound enabled, and the switch listener writes the key on the
        // first change.
        val alarmSound: Boolean = if (installation.has("enableAlarmSound")) {
            installation.getBoolean("enableAlarmSound")
        } else {
            true
        }
        switch.isChecked = alarmSound
        switch.setOnCheckedChangeListener(AlarmSwitchListener(installation))
        return v
    }

    private fun sendSecurityState(on: Boolean) {
        showProgress()
        requireMainActivity().setSecurity(on, settingCallback)
    }

    /**
     * This callback is shared by arm or disarm and by loop control. It reports failures only, and
     * the new state is picked up by the next poll.
     */
    private val settingCallback = object : Callback {
        override fun onResponse(call: Call, response: Response) {
            val s = response.body!!.string()
            AppLog.log("設定保全: $s")
            try {
                // Malformed JSON shows the offline message; the dialog is still dismissed below.
                val result = JSONObject(s)
                val status = result.getString("Status")
                when (status) {
                    "Success" -> {
                    }
                    "Fail" -> {
                        requireMainActivity().showAuthFailedDialog()
                    }
                    else -> showToast(status)
                }
            } catch (e: JSONException) {
                showToastRes(R.string.server_offline)
            }

            mProgressDialog.dismiss()
        }

        override fun onFailure(call: Call, e: IOException) {
            showToastRes(R.string.server_offline)
            mProgressDialog.dismiss()
        }
    }

    // Sends the eight detect flags of the tapped alarm's device, with the tapped loop toggled.
    private fun sendLoopState(obj: JSONObject) {
        // With no loop list from the activity, a tap does nothing and no progress is shown.
        val alarms = requireMainActivity().loopList
        if (alarms != null) {
            showProgress()

            val id = obj.getInt("ID")
            val index = obj.getInt("Index")
            val builder = StringBuilder()
            // There are eight slots for Index values 0 to 7, and an Index outside that range
            // throws. Slots for loops of other devices stay 0.
            val loop = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
            for (i in 0 until alarms.length()) {
                val alarm = alarms.getJSONObject(i)
                if (id == alarm.getInt("ID")) {
                    // Detect is taken from loopArray at the same position i, and it is 1 (enabled)
                    // when no poll has succeeded yet.
                    var enabled = loopArray?.getJSONObject(i)?.getInt("Detect")
                            ?: 1
                    val thisIndex = alarm.getInt("Index")
                    // For example, if the device with ID 5 has loops at Index 0 and 2, both with
                    // Detect 1, tapping Index 2 gives loop 0 = 1 and loop 2 = 0, which is sent as
                    // "1 0 0 0 0 0 0 0".
                    if (index == thisIndex) {
                        enabled = if (enabled == 0) 1 else 0
                    }
                    loop[thisIndex] = enabled
                }
            }
            // The eight values are joined with single spaces and with no space at either end.
            for (i in 0..7) {
                if (i != 0) {
                    builder.append(" ")
                }
                builder.append(loop[i])
            }
            requireMainActivity().controlLoop(id, builder.toString(), settingCallback)
        }
    }

    private fun showProgress() {
        // A dialog that is already open, from onResume or an earlier tap, is closed first so that
        // only one is shown.
        mProgressDialog.dismiss()
        val processing = hostActivity.getString(R.string.control_in_progress)
        mProgressDialog.show(processing)
    }

    internal inner class SecurityAdapter : RecyclerView.Adapter<SecurityAdapter.SecurityViewHolder>() {
        inner class SecurityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val button: ImageButton
            val titleView: TextView

            init {
                button = view.findViewById(R.id.button)
                titleView = view.findViewById(R.id.title)
            }
        }

        override fun getItemCount(): Int {
            val alarms = requireMainActivity().loopList
            // The row count follows loopList, not loopArray, so rows appear before the first poll
            // succeeds.
            return if (alarms != null) alarms.length() else 0
        }

        override fun onBindViewHolder(holder: SecurityViewHolder, position: Int) {
            val alarms = requireMainActivity().loopList
            val alarm = alarms?.getJSONObject(position)
            if (alarm != null) {
                holder.titleView.text = alarm.getString("Name")
                val type = alarm.getString("Type")
                var status = 0
                var enabled = 1
                if (loopArray != null) {
                    val loop = loopArray!!.getJSONObject(position)
                    // Missing fields fall back to 1, while the defaults above (status 0, enabled
                    // 1) apply only before any poll.
                    status = loop.optInt("Status", 1)
                    enabled = loop.optInt("Detect", 1)
                }
                // Drawable name is the alarm type followed by a state number.
                var imageName: String? = null
                // For gas and help, the alarm's own Status from loopList plus 1 is used whatever
                // the arm state or Detect, so Status 1 gives "gas2". Other types give type0 when
                // disabled, status+3 when armed and status+1 when disarmed, so status 1 gives
                // "door4" armed and "door2" disarmed.
                if (type == "gas" || type == "help") {
                    imageName = type + (alarm.optInt("Status", 0) + 1)
                } else if (enabled == 0) {
                    imageName = type + 0
                } else if (securityOn) {
                    imageName = type + (status + 3)
                } else {
                    imageName = type + (status + 1)
                }

                // The drawable is looked up by name at runtime from the app's own package.
                val resId = resources.getIdentifier(imageName, "drawable", hostActivity.packageName)
                holder.button.setImageResource(resId)
                // A new listener is set on each bind, so a recycled holder always acts on the
                // alarm it currently shows.
                holder.button.setOnClickListener(ButtonClickListener(type, alarm, this, holder, position))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SecurityViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.gas_button, parent, false)
            // The padding values are in pixels, not dp.
            view.setPadding(10, 10, 10, 10)
            return SecurityViewHolder(view)
        }

        private inner class ButtonClickListener(private val type: String, private val obj: JSONObject, adapter: SecurityAdapter, holder: SecurityViewHolder, position: Int) : View.OnClickListener {

            override fun onClick(view: View) {
                // Loop taps are ignored while armed, and always for gas and help, so only disarmed
                // loops of other types can be toggled.
                if (securityOn || type == "gas" || type == "help") {
                    return
                }
                sendLoopState(obj)
            }

        }
    }

    /**
     * The choice is written to the Parse installation and saved in the background, and
     * onCreateView reads it back from the same key.
     */
    private class AlarmSwitchListener(private val installation: ParseInstallation) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
            installation.put("enableAlarmSound", isChecked)
            installation.saveInBackground()
        }
    }
}
