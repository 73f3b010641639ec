/*
 * Lists polls in two tabs, those still open under Tab1 and ended ones under Tab2, and opens a
 * survey screen for a tapped row. onResume empties both lists, resets to Tab1, shows the loading
 * dialog and asks the main activity's queryPollList for data. responseCallback splits the "Result"
 * array by each entry's "EndDate" against the start of today and then, on the UI thread, replaces
 * both lists and refreshes PollAdapter. PollAdapter picks the list to count and bind from
 * currentTab, so selectTab only has to flip currentTab and call notifyDataSetChanged.
 */
package com.welnorix.ehome2.poll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlarex.ui.LoadingDialog
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import common.lib.core.AppLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class PollFragment : BaseFragment() {

    private lateinit var mTab1: ImageView
    private lateinit var mTab2: ImageView
    /**
     * Decides which list PollAdapter shows and which screen a row tap opens; onResume sets it back
     * to Tab1 through selectTab.
     */
    private var currentTab = PollTab.Tab1
    /**
     * Created in onCreateView; the ?. calls do nothing while it is still null.
     */
    private var progressDialog: LoadingDialog? = null
    /**
     * Changed on the UI thread only: onResume empties them before each reload, and each response
     * replaces their entries, so a list never changes before the adapter is told.
     */
    private val endedSurveys = ArrayList<JSONObject>()
    /**
     * Polls whose end date is today or later; endedSurveys holds the rest.
     */
    private val activeSurveys = ArrayList<JSONObject>()
    private lateinit var mAdapter: PollAdapter

    enum class PollTab {
        Tab1, Tab2
    }

    private val responseCallback = object : Callback {
        override fun onFailure(
            call: Call,
            e: IOException
        ) {
            showToastRes(R.string.server_offline)
            progressDialog?.dismiss()
        }

        override fun onResponse(call: Call, response: Response) {
            val responseText = response.body!!.string()
            AppLog.log("取得預約結果: $responseText")

            try {
                val result = JSONObject(responseText)

                when (val status = result.getString("Status")) {
                    "Success" -> {
                        val details = result.getJSONArray("Result")
                        AppLog.log("預約明細: ${details.toString()}")

                        val active = ArrayList<JSONObject>()
                        val ended = ArrayList<JSONObject>()
                        val length = details.length()
                        if (length > 0) {
                            val cal = Calendar.getInstance()
                            cal.time = Date()
                            cal.set(Calendar.HOUR_OF_DAY, 0)
                            cal.set(Calendar.MINUTE, 0)
                            // Calendar is lenient by default, so second -1 rolls back to 23:59:59
                            // of the previous day; with milliseconds at 0 the cutoff is one second
                            // before today's midnight.
                            cal.set(Calendar.SECOND, -1)
                            cal.set(Calendar.MILLISECOND, 0)
                            val cutoff = cal.timeInMillis

                            val dateFormat =  SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                            for (i in 0..length-1) {
                                val obj = details.getJSONObject(i)
                                // "yyyy-MM-dd" parses to midnight of that day in the default time
                                // zone, and parse reads only the leading date, so text after it is
                                // ignored. A poll ending today gives today 00:00:00, one second
                                // after the cutoff, so it is active; one ending yesterday gives
                                // yesterday 00:00:00, before the cutoff, so it has ended.
                                val endDate = dateFormat.parse(obj.getString("EndDate"))!!
                                if (endDate.time > cutoff) {
                                    active.add(obj)
                                } else {
                                    ended.add(obj)
                                }
                            }
                        }

                        requireHostActivity().runOnUiThread(object : Runnable {
                            override fun run() {
                                activeSurveys.clear()
                                activeSurveys.addAll(active)
                                endedSurveys.clear()
                                endedSurveys.addAll(ended)
                                mAdapter.notifyDataSetChanged()
                            }
                        })
                    }
                    "Failure" -> {
                        // A "Failure" status opens the auth-failed dialog; any other status text
                        // is shown as a toast.
                        requireMainActivity().showAuthFailedDialog()
                    }
                    else -> {
                        showToast(status)
                    }
                }
            } catch (e: JSONException) {
                // A body that is not the portal's JSON answer, such as a proxy's error page
                showToastRes(R.string.server_offline)
            }

            // Reached after every branch, including the JSON error, so the dialog closes once the
            // body has been handled.
            progressDialog?.dismiss()
        }

    }

    override fun onResume() {
        super.onResume()
        // Emptying both lists before the reload makes the adapter show nothing rather than stale
        // rows while the request is in flight; selectTab then tells the adapter about the change.
        endedSurveys.clear()
        activeSurveys.clear()
        selectTab(1)
        progressDialog?.show(getString(R.string.dialog_loading_data))
        requireMainActivity().queryPollList(responseCallback)
    }

    /**
     * Index 1 selects Tab1 and 2 selects Tab2; any other value deselects both images but leaves
     * currentTab as it was. In every case the adapter is refreshed to show the current list.
     */
    private fun selectTab(index: Int) {
        mTab1.isSelected = false
        mTab2.isSelected = false
        when (index) {
            1 -> {
                currentTab = PollTab.Tab1
                mTab1.isSelected = true
            }
            2 -> {
                currentTab = PollTab.Tab2
                mTab2.isSelected = true
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_poll, container, false)

        // Init Layout Elements
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        mTab1 = view.findViewById(R.id.tab1)
        mTab2 = view.findViewById(R.id.tab2)

        mTab1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                selectTab(1)
            }
        })
        mTab2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                selectTab(2)
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(requireHostActivity())
        mAdapter = PollAdapter()

        recyclerView.adapter = mAdapter
        progressDialog = LoadingDialog(requireHostActivity())

        return view
    }

    /**
     * 問卷列表 RecyclerView Adapter
     */
    private inner class PollAdapter : RecyclerView.Adapter<PollAdapter.PollViewHolder>() {
        override fun getItemCount(): Int {
            return when (currentTab) {
                PollTab.Tab1 -> activeSurveys.size
                PollTab.Tab2 -> endedSurveys.size
            }
        }

        override fun onBindViewHolder(holder: PollViewHolder, i: Int) {
            val list = when (currentTab) {
                PollTab.Tab1 -> activeSurveys
                PollTab.Tab2 -> endedSurveys
            }
            // The list is chosen by currentTab at bind time; selectTab's notifyDataSetChanged
            // rebinds every row when the tab changes.
            val survey = list[i]
            holder.getTitleView().text = survey.getString("Title")
            holder.getDateView().text = survey.getString("EndDate")

            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Only open polls check "IsAns": a value of 1 shows a hint and opens nothing,
                    // while ended polls open SurveyReadFragment without that check.
                    if (currentTab == PollTab.Tab1) {
                        val isAns = survey.getInt("IsAns")
                        if (isAns == 1) {
                            showToastRes(R.string.hint_already_write_survey)
                            return
                        }
                    }
                    val fragment = when (currentTab) {
                        PollTab.Tab1 -> SurveyWriteFragment()
                        PollTab.Tab2 -> SurveyReadFragment()
                    }

                    val bundle = Bundle()
                    // Both survey screens receive the poll's "UUID" under the argument key "uuid".
                    bundle.putString("uuid", survey.getString("UUID"))
                    fragment.arguments = bundle
                    requireMainActivity().showFragment(fragment)
                }
            })

        }

        /**
         * Reuses the bulletin row layout, whose message_title and message_date views hold the poll
         * title and end date.
         */
        override fun onCreateViewHolder(parent: ViewGroup, i: Int): PollViewHolder {
            return PollViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_message, parent, false)
            )
        }

        inner class PollViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val titleView: TextView = itemView.findViewById(R.id.message_title)
            private val dateView: TextView = itemView.findViewById(R.id.message_date)

            fun getDateView(): TextView {
                return dateView
            }

            fun getTitleView(): TextView {
                return titleView
            }

        }

    }

}
