/*
 * Lets the user pick one option of a poll and submit that choice. onCreateView loads the poll
 * details through queryPoll, then lists each option with a radio button. Tapping a row stores its
 * position in selectedIndex and rebinds every row, so only that row's radio is checked. Submit
 * sends selectedIndex through setPoll. One callback handles both the detail request and the
 * submission, and it tells them apart by the mode field, so mode must be set before each request.
 * A successful submission returns to the community screen's poll tab.
 */
package com.welnorix.ehome2.poll

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlarex.ui.LoadingDialog
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import com.welnorix.ehome2.community.CommunityCategory
import com.welnorix.ehome2.community.CommunityFragment
import common.lib.core.AppLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SurveyWriteFragment : BaseFragment()
{
    /**
     * Shown before each request, and closed by whichever callback method runs.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Stays null until the detail reply succeeds. While it is null the adapter has no rows, so no
     * choice can be made.
     */
    private var options: JSONArray? = null
    private lateinit var mAdapter: SurveyWriteAdapter
    // tells the shared callback whether a response answers the detail request or the submission
    private var mode: RequestMode = RequestMode.GET
    /**
     * -1 means nothing is chosen. Otherwise it is a position in options, and that value is sent
     * as-is to setPoll.
     */
    private var selectedIndex: Int = -1 //這個作為「是否有選取」的判斷

    private fun showPollFragment()
    {
        // The tab is passed as the enum's ordinal, so the order of CommunityCategory decides which
        // tab opens.
        val args = Bundle()
        args.putInt("tab", CommunityCategory.POLL.ordinal)
        val communityFragment = CommunityFragment()
        communityFragment.arguments = args
        requireMainActivity().showFragment(communityFragment)
    }

    override fun onResume()
    {
        super.onResume()
        // Focus in touch mode is needed for the key listener to receive the back key. It is set
        // again on every resume.
        view?.run {
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    showPollFragment()
                    true
                } else false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val view = inflater.inflate(R.layout.fragment_poll_set, container, false)

        val title = view.findViewById<TextView>(R.id.top_title)
        title.text = getString(R.string.title_survey_write)
        val back = view.findViewById<View>(R.id.back)
        back.setOnClickListener { showPollFragment() }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireHostActivity())
        mAdapter = SurveyWriteAdapter()
        recyclerView.adapter = mAdapter

        loadingDialog = LoadingDialog(requireHostActivity())
        val uuid = arguments?.getString("uuid", null)
        if (uuid != null) {
            // Set before queryPoll so that the shared callback reads the reply as poll details.
            mode = RequestMode.GET
            loadingDialog?.show(getString(R.string.dialog_loading_data))
            requireMainActivity().queryPoll(uuid, callback)
        }

        val btnSubmit = view.findViewById<View>(R.id.submit)
        btnSubmit.setOnClickListener { v ->
            if (selectedIndex == -1) {
                showToastRes(R.string.hint_no_selection_error)
            } else {
                // Disabled before sending so repeated taps cannot submit the same choice twice. Any
                // reply or failure enables it again.
                v.isEnabled = false
                uuid?.run {
                    // Must be switched before setPoll is called, because the callback reads mode
                    // only when the reply arrives.
                    mode = RequestMode.SET
                    loadingDialog?.show(getString(R.string.dialog_loading_data))
                    // Here this is the uuid string. selectedIndex is a row position, for example 0
                    // for the first option.
                    requireMainActivity().setPoll(this, selectedIndex, callback)
                }
            }
        }
        return view
    }

    private val callback: Callback = SurveyDetailCallback()

    private inner class SurveyDetailCallback : Callback
    {
        override fun onResponse(call: Call, response: Response)
        {
            val json = response.body!!.string()
            AppLog.log("取得PollDetail: $json")
            try {
                val data = JSONObject(json)
                when (val status = data.getString("Status")) {
                    "Success" -> {
                        // Read at reply time, not at request time, so it reflects the last value
                        // assigned.
                        when (mode) {
                            RequestMode.GET -> {
                                val result = data.getJSONObject("Result")
                                options = result.getJSONArray("Options")
                                requireHostActivity().runOnUiThread(SurveyDetailRunnable(result, data))
                            }
                            // After a successful vote the screen is left without reloading the
                            // poll.
                            RequestMode.SET -> showPollFragment()
                        }
                    }
                    "Failure" -> requireMainActivity().showAuthFailedDialog()
                    else -> showToast(status)
                }
            } catch (e: JSONException) {
                // A body that is not the portal's JSON answer, such as a proxy's error page
                showToastRes(R.string.server_offline)
            }
            // Reached for every status and after a JSONException, so the dialog is
            // always closed once a response arrives, and a refused vote can be sent again.
            loadingDialog?.dismiss()
            // The view lookup runs on the UI thread. If the view no longer exists, the button is
            // left alone.
            requireHostActivity().runOnUiThread {
                view?.findViewById<View>(R.id.submit)?.isEnabled = true
            }
        }

        override fun onFailure(call: Call, e: IOException)
        {
            showToastRes(R.string.server_offline)
            loadingDialog?.dismiss()
            // A network failure also re-enables submit, so the user can try again.
            requireHostActivity().runOnUiThread {
                view?.findViewById<View>(R.id.submit)?.isEnabled = true
            }
        }

        private inner class SurveyDetailRunnable(private val result: JSONObject, data: JSONObject) : Runnable
        {
            // Fills the topic, end date and explanation from Result, then makes the list rebind
            // from the new options. The adapter is notified even if the view is gone.
            override fun run()
            {
                //不需要判斷status

                view?.run {
                    val topic = findViewById<TextView>(R.id.topic)
                    val selectDate = findViewById<TextView>(R.id.select_date)
                    val note = findViewById<TextView>(R.id.note)
                    topic.text = result.getString("Title")
                    selectDate.text = result.getString("EndDate")
                    note.text = result.getString("Explanation")
                }
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * GET marks the detail request and SET marks the vote submission.
     */
    private enum class RequestMode
    {
        GET, SET
    }

    private inner class SurveyWriteAdapter : RecyclerView.Adapter<SurveyWriteAdapter.SurveyWriteHolder>()
    {
        override fun getItemCount(): Int
        {
            // One row per Options element, and zero before the details load.
            return options?.length() ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurveyWriteHolder
        {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_survey_write, parent, false)
            return SurveyWriteHolder(view)
        }

        override fun onBindViewHolder(holder: SurveyWriteHolder, position: Int)
        {
            options?.run {
                val data = getJSONObject(position)
                // For example, Spec "B" and Money "50" show as "B", then on a new line the price
                // label followed by "50".
                holder.text.text = "${data.getString("Spec")}\n" +
                        this@SurveyWriteFragment.getString(R.string.survey_subtitle_price) +
                        data.getString("Money")
                val image = data.getString("Image")
                // Both branches set visibility because holders are reused. INVISIBLE keeps the
                // image's space so text lines up across rows.
                if (image.isNotEmpty()) {
                    // Image carries Base64 text, which is decoded to bytes and then into a bitmap.
                    val decoded = Base64.decode(image.toByteArray(), Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                    holder.image.setImageBitmap(bitmap)
                    holder.image.visibility = View.VISIBLE
                } else {
                    holder.image.visibility = View.INVISIBLE
                }
                // The checked state comes from selectedIndex rather than the button's own state,
                // so a recycled holder cannot keep a stale check. For example, with selectedIndex
                // 2, only row 2 is checked.
                holder.radioButton.isChecked = position == selectedIndex
                // The whole select area takes the tap, and position is captured at bind time.
                // Rebinding every row clears the previously checked radio.
                holder.selectView.setOnClickListener {
                    selectedIndex = position
                    mAdapter.notifyDataSetChanged()
                }
            }
        }

        /**
         * Caches the row's select area, radio button, image and text views.
         */
        inner class SurveyWriteHolder(view: View) : RecyclerView.ViewHolder(view)
        {
            val selectView: View = view.findViewById(R.id.select)
            val radioButton: RadioButton = view.findViewById(R.id.survey_write_rb)
            val image: ImageView = view.findViewById(R.id.survey_write_image)
            val text: TextView = view.findViewById(R.id.survey_write_text)
        }
    }
}
