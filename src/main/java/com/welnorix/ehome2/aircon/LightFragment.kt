/*
 * Shows the host activity's lights as toggle buttons in a two-column grid, polls their state about
 * once a second while the fragment is resumed, and sends on/off commands when a button is tapped.
 * onResume opens a loading dialog and posts pollRunnable, which asks the activity for light info
 * with statusCallback. That callback copies each reported Status into the activity's shared
 * lightList, refreshes the adapter on the UI thread and posts the next poll while resumed. A tap
 * queues controlLight on the executor, and controlCallback reports the outcome and closes the
 * dialog. onCreateView must run before onResume, because it sets the lateinit handler, adapter and
 * dialog.
 */
package com.welnorix.ehome2.aircon

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlarex.ui.LoadingDialog
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import common.lib.core.AppLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class LightFragment : BaseFragment() {
    private lateinit var progressDialog: LoadingDialog
    private lateinit var handler: Handler
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set in onResume and cleared by the first status reply or failure; while set, that reply
     * closes the loading dialog and may show a toast.
     */
    private var awaitingFirstReply = false
    /**
     * Cleared in onPause, so a reply already in flight when the fragment pauses does not post
     * another poll.
     */
    private var isResumed = false
    /**
     * Milliseconds from one reply to the next query.
     */
    private val interval: Long = 1000
    private val pollRunnable: Runnable = Runnable {
        // 重新查詢設備狀態
        requireMainActivity().getLightInfo(statusCallback)
    }

    /**
     * "Fail" opens the auth dialog, "Success" is silent, and any other Status text is shown as a
     * toast; the dialog is then closed either way.
     */
    private val controlCallback = object : Callback {
        override fun onResponse(
            call: Call,
            response: Response
        ) {
            val result = response.body!!.string()
            AppLog.debug("設定電燈結果: $result")

            try {
                val json = JSONObject(result)
                val status = json.getString("Status")
                if (status == "Fail") {
                    requireMainActivity().showAuthFailedDialog()
                } else if (status != "Success") {
                    showToast(status)
                }
            } catch (e: JSONException) {
                // A body that is not the portal's JSON answer, such as a proxy's error page
                showToastRes(R.string.server_offline)
            }
            progressDialog.dismiss()
        }

        override fun onFailure(call: Call, e: IOException) {
            showToastRes(R.string.server_offline)
            progressDialog.dismiss()
        }
    }
    /**
     * Handles every poll reply, including the first one after onResume.
     */
    private val statusCallback = object : Callback {
        override fun onResponse(
            call: Call,
            response: Response
        ) {
            val result = response.body!!.string()
            AppLog.debug("取得電燈狀態: $result")
            try {
                val respJSON = JSONObject(result)
                when (respJSON.getString("Status")) {
                    "Fail" -> {
                        // The return skips the adapter refresh and the repost, so polling stays
                        // stopped until the next onResume.
                        progressDialog.dismiss()
                        requireMainActivity().showAuthFailedDialog()
                        handler.removeCallbacks(pollRunnable)
                        return
                    }

                    "Success" -> {
                        // A reply without "Light", or an entry without "Status", leaves the
                        // matching lightList entries unchanged.
                        if (respJSON.has("Light")) {
                            val array = respJSON.getJSONArray("Light")
                            for (i in 0 until array.length()) {
                                val obj = array.getJSONObject(i)
                                if (obj.has("Status")) {
                                    val status = obj.getString("Status")
                                    // Entry i of the "Light" array is written into lightList entry i.
                                    // Both lists are matched by position, not by ID.
                                    requireMainActivity().lightList?.apply {
                                        getJSONObject(i)?.apply {
                                            put("Status", status)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    else -> if (awaitingFirstReply) {
                        showToast(respJSON.getString("Status"))
                        awaitingFirstReply = false
                        progressDialog.dismiss()
                    }
                }
            } catch (e: Exception) {
            }

            // The adapter must be notified on the UI thread, so the refresh is posted there
            // whichever thread delivers the reply.
            requireHostActivity().runOnUiThread {
                lightAdapter.notifyDataSetChanged()
            }

            // On a first reply of "Success" the dialog is closed here; the other first-reply paths
            // have already cleared the flag.
            if (awaitingFirstReply) {
                progressDialog.dismiss()
                awaitingFirstReply = false
            }

            // The delay starts when the reply arrives, so queries never overlap: a reply after 300
            // ms puts the next query about 1300 ms after the previous one began.
            if (isResumed) {
                // 非同步執行(不管結果，固定間隔後再次執行)
                handler.postDelayed(pollRunnable, interval)
            }
        }

        // A network failure keeps polling at the same interval; the offline toast appears only for
        // the first query.
        override fun onFailure(call: Call, e: IOException) {
            if (awaitingFirstReply) {
                showToastRes(R.string.server_offline)
                progressDialog.dismiss()
                awaitingFirstReply = false
            }

            if (isResumed) {
                // 非同步執行(等待下次執行)
                handler.postDelayed(pollRunnable, interval)
            }
        }
    }
    private lateinit var lightAdapter: LightAdapter
    override fun onResume() {
        super.onResume()
        isResumed = true
        awaitingFirstReply = true
        // The dialog stays open until the first status reply or failure arrives.
        progressDialog.show(requireHostActivity().getString(R.string.control_in_progress))
        // 非同步執行(立刻執行)
        handler.post(pollRunnable)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Main-thread handler, so pollRunnable and getLightInfo are called on the UI thread.
        handler = Handler(Looper.getMainLooper())

        val view = inflater.inflate(R.layout.fragment_recyclerview, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        lightAdapter = LightAdapter()

        val gridLayoutManager = GridLayoutManager(requireHostActivity(), 2)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = lightAdapter
        progressDialog = LoadingDialog(requireHostActivity())

        return view
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
        // Drops a queued poll; a request already sent is stopped by the isResumed check in its
        // callback.
        handler.removeCallbacks(pollRunnable)
    }

    /** Taps already queued are still sent; the worker thread ends after them. */
    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }

    inner class LightAdapter : RecyclerView.Adapter<LightAdapter.LightViewHolder>() {
        inner class LightViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val button: ImageButton = v.findViewById(R.id.button)
            val titleView: TextView = v.findViewById(R.id.title)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): LightViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val v = inflater.inflate(R.layout.main_button, parent, false)
            return LightViewHolder(v)
        }

        override fun onBindViewHolder(
            holder: LightViewHolder,
            position: Int
        ) {
            // Rows read the activity's lightList by position, the same positions statusCallback
            // writes to.
            requireMainActivity().lightList?.apply {
                getJSONObject(position)?.apply {
                    holder.titleView.text = getString("Name")
                    // A missing or unreadable Status counts as off.
                    val status = try {
                        "On" == getString("Status")
                    } catch (e: Exception) {
                        false
                    }
                    if (status) {
                        holder.button.setImageResource(R.drawable.selector_lighton)
                    } else {
                        holder.button.setImageResource(R.drawable.selector_lightoff)
                    }
                    // status is captured at bind time, so a tap sends the opposite of the state
                    // shown; the icon changes only after a later poll updates the list.
                    holder.button.setOnClickListener {
                        // Dismissing first resets a dialog that is already open before showing it
                        // again.
                        progressDialog.dismiss()
                        progressDialog.show(requireHostActivity().getString(R.string.control_in_progress))
                        // The single-thread executor keeps controlLight off the main thread. Rapid
                        // taps are sent one at a time, in order.
                        executor.execute {
                            // The ID is read from this row's JSON object when the task runs, not
                            // when the row was bound.
                            requireMainActivity().controlLight(getInt("ID"), !status, controlCallback)
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            // With no lights loaded, the list is empty.
            return requireMainActivity().lightList?.length() ?: 0
        }
    }
}
