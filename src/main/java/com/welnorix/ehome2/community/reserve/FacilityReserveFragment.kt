/*
 * Shows a community facility reservation screen with three tabs: reservations that have not ended
 * (plus a points label), the facility list, and reservations that have ended. Each tab click sends
 * a request through the host activity, and every response comes back to one shared callback. That
 * callback reads queryType to decide how to parse the JSON, and in two cases it sends a follow-up
 * request. Parsed rows are stored in records, which the adapter draws according to currentTab. The
 * loading flag is set when the progress dialog opens and cleared when a response ends the chain,
 * so the dialog stays up across chained requests.
 */
package com.welnorix.ehome2.community.reserve

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlarex.ui.LoadingDialog
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import common.lib.core.AppLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FacilityReserveFragment : BaseFragment() {
    private lateinit var progressDialog: LoadingDialog
    private lateinit var tab1View: ImageView
    private lateinit var tab2View: ImageView
    private lateinit var tab3View: ImageView
    /**
     * Set by showLoadingDialog; the callback clears it on any answer that ends the request chain
     * and closes the dialog only when it is false.
     */
    private var loading = false
    /**
     * Rows for whichever tab is current; null until the first list response, which gives an empty
     * list.
     */
    private var records: JSONArray? = null
    /**
     * Tells the shared callback what the next response answers; it must be set before each request
     * is sent.
     */
    private var queryType = QueryType.QueryPoint
    private var currentTab = ReserveTab.Tab1

    /**
     * OkHttp Callback, so these methods may run off the main thread; UI work below is posted with
     * runOnUiThread.
     */
    private val callback: Callback = object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // Reads the whole body as text; the !! throws if the response has no body.
            val body = response.body!!.string()
            AppLog.log(body)
            try {
                val obj = JSONObject(body)
                when (obj.getString("Status")) {
                    "Success" -> when (queryType) {
                        QueryType.QueryRecord -> {
                            loading = false
                            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                            val now = Date()
                            records = JSONArray()
                            val arr = obj.getJSONArray("Result")
                            for (i in 0 until arr.length()) {
                                val reservation = arr.getJSONObject(i)
                                val date = format.parse(reservation.getString("to"))
                                // A reservation whose end is strictly before now counts as ended;
                                // one ending exactly now goes to the QueryReservation list
                                // instead, so each reservation falls into exactly one of the two
                                // lists.
                                if (date < now) records?.put(reservation)
                            }
                            requireHostActivity().runOnUiThread { adapter.notifyDataSetChanged() }
                        }
                        QueryType.QueryReservation -> {
                            loading = false
                            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                            val now = Date()
                            records = JSONArray()
                            val arr = obj.getJSONArray("Result")
                            for (i in 0 until arr.length()) {
                                val reservation = arr.getJSONObject(i)
                                val date = format.parse(reservation.getString("to"))
                                if (date >= now) records?.put(reservation)
                            }
                            requireHostActivity().runOnUiThread { adapter.notifyDataSetChanged() }
                        }
                        QueryType.QueryPoint -> {
                            requireHostActivity().runOnUiThread {
                                // The points label sits in the layout two levels above this fragment's view
                                view?.let {
                                    (it.parent?.parent as ConstraintLayout).findViewById<TextView>(R.id.point)?.let { point ->
                                        point.text = obj.getInt("Result").toString()
                                    }
                                }
                            }
                            // Chains the reservation query onto the same callback; loading stays
                            // true, so the dialog remains open until that second answer arrives.
                            queryType = QueryType.QueryReservation
                            requireMainActivity().queryReservation(callback)
                        }
                        QueryType.QueryFacility -> {
                            loading = false
                            // Facilities are shown as returned, without filtering.
                            records = obj.getJSONArray("Result")
                            requireHostActivity().runOnUiThread { adapter.notifyDataSetChanged() }
                        }
                        QueryType.Cancel -> {
                            // A successful cancel reloads the current reservations; loading is
                            // still true from showLoadingDialog, so the dialog stays open.
                            queryType = QueryType.QueryReservation
                            requireMainActivity().queryReservation(callback)
                        }
                    }
                    "Failure" -> {
                        loading = false
                        // Clearing loading lets the dialog close below, behind the auth dialog.
                        requireMainActivity().showAuthFailedDialog()
                    }
                    else -> {
                        loading = false
                        // Any other status string is shown to the user as it is.
                        showToast(obj.getString("Status"))
                    }
                }
            } catch (e: JSONException) {
                // A body that is not the portal's JSON answer, such as a proxy's error page
                loading = false
                showToastRes(R.string.server_offline)
            }
            // Only close the dialog when no follow-up request is pending.
            if (!loading) progressDialog.dismiss()
        }

        override fun onFailure(call: Call, e: IOException) {
            // Transport errors leave loading unchanged and close the dialog directly.
            showToastRes(R.string.server_offline)
            progressDialog.dismiss()
        }
    }

    /**
     * One value per request kind; it selects the branch in the callback's "Success" handling.
     */
    enum class QueryType { QueryPoint, QueryFacility, QueryRecord, Cancel, QueryReservation }
    /**
     * Selects how onBindViewHolder fills and wires each row.
     */
    enum class ReserveTab { Tab1, Tab2, Tab3 }

    /**
     * Inner class, so it reads the fragment's records and currentTab directly; one adapter
     * instance serves all three tabs.
     */
    inner class ReserveAdapter : RecyclerView.Adapter<ReserveAdapter.ReserveViewHolder>() {
        inner class ReserveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.message_title)
            val dateView: TextView = itemView.findViewById(R.id.message_date)
        }

        override fun getItemCount(): Int {
            // Zero rows while records is still null.
            return records?.length() ?: 0
        }

        override fun onBindViewHolder(holder: ReserveViewHolder, position: Int) {
            records?.let {
                val item = it.getJSONObject(position)
                when (currentTab) {
                    ReserveTab.Tab1 -> {
                        holder.titleView.text = item.getString("name")
                        val from = item.getString("from")
                        // The greedy regex drops everything up to and including the last
                        // whitespace, so only the end time is kept.
                        val to = item.getString("to").replace(Regex(".*\\s"), "")
                        holder.dateView.text = "$from-$to"
                        // A row reused from another tab keeps that tab's listeners unless cleared.
                        holder.itemView.setOnClickListener(null)
                        // Only not-ended reservations (Tab1) offer cancelling, by a long press
                        // that opens a confirmation dialog.
                        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                            override fun onLongClick(view: View): Boolean {
                                val builder = AlertDialog.Builder(requireHostActivity())
                                builder.setTitle(R.string.dialog_cancel_facility_reserve)
                                builder.setMessage(R.string.dialog_cancel_facility_reserve_prompt)
                                builder.setNegativeButton(getString(R.string.dialog_back), null)
                                builder.setPositiveButton(
                                    getString(R.string.dialog_cancel_facility_reserve),
                                    DialogInterface.OnClickListener { _, _ ->
                                        try {
                                            showLoadingDialog()
                                            queryType = QueryType.Cancel
                                            // Sends the row's uuid; the callback then follows the
                                            // Cancel branch. A missing uuid throws a
                                            // JSONException, which the catch only prints.
                                            requireMainActivity().cancelReservation(item.getString("uuid"), callback)
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                        }
                                    })
                                builder.show()
                                // Returning false reports the long press as not consumed; the
                                // click listener was cleared above.
                                return false
                            }
                        })
                    }
                    ReserveTab.Tab2 -> {
                        val name = item.getString("name")
                        val open = item.getString("open")
                        val close = item.getString("close")
                        holder.titleView.text = item.getString("name")
                        holder.dateView.text = getString(R.string.facility_subtitle_open) + ": $open - $close"
                        // Removes a cancel prompt left on a row reused from Tab1.
                        holder.itemView.setOnLongClickListener(null)
                        holder.itemView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                val fragment = FacilityDetailFragment()
                                val bundle = Bundle()
                                bundle.putString("name", name)
                                bundle.putString("open", open)
                                bundle.putString("close", close)
                                // The fid is read from the row's JSON at click time; name, open
                                // and close were captured at bind time.
                                bundle.putInt("fid", item.getInt("fid"))
                                fragment.arguments = bundle
                                // Opens the detail screen; when this fragment resumes afterwards,
                                // onResume reloads Tab1.
                                requireMainActivity().showFragment(fragment)
                            }
                        })
                    }
                    ReserveTab.Tab3 -> {
                        holder.titleView.text = item.getString("name")
                        val from = item.getString("from")
                        // A "to" value shaped like yyyy-MM-dd HH:mm:ss keeps only its HH:mm:ss
                        // part, so the row reads as the full start followed by the end time.
                        val to = item.getString("to").replace(Regex(".*\\s"), "")
                        holder.dateView.text = "$from-$to"
                        // Ended reservations get no actions, so both listeners are cleared for
                        // reused rows.
                        holder.itemView.setOnClickListener(null)
                        holder.itemView.setOnLongClickListener(null)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReserveViewHolder {
            return ReserveViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.row_message2, parent, false))
        }

    }

    /**
     * Created in onCreateView; it must exist before updateTabs or any callback calls
     * notifyDataSetChanged.
     */
    private lateinit var adapter: ReserveAdapter

    /**
     * Clears all three selections first, so exactly one tab is highlighted for 1 to 3; any other
     * number leaves none selected and sends no request.
     */
    private fun updateTabs(tab: Int) {
        tab1View.isSelected = false
        tab2View.isSelected = false
        tab3View.isSelected = false
        when (tab) {
            1 -> {
                // Tab1 starts with the points query; the callback chains the reservation query
                // after it.
                queryType = QueryType.QueryPoint
                currentTab = ReserveTab.Tab1
                tab1View.isSelected = true
                showLoadingDialog()
                requireMainActivity().queryPoints(callback)
            }
            2 -> {
                queryType = QueryType.QueryFacility
                tab2View.isSelected = true
                currentTab = ReserveTab.Tab2
                showLoadingDialog()
                requireMainActivity().queryFacility(callback)
            }
            3 -> {
                queryType = QueryType.QueryRecord
                tab3View.isSelected = true
                currentTab = ReserveTab.Tab3
                // Loads the reservations like Tab1; the QueryRecord response keeps the ended ones.
                // The list starts empty until that response arrives.
                records = JSONArray()
                adapter.notifyDataSetChanged()
                showLoadingDialog()
                requireMainActivity().queryReservation(callback)
            }
        }
    }

    private fun showLoadingDialog() {
        // Closes any dialog still showing from an earlier request before showing it again for this
        // one.
        progressDialog.dismiss()
        progressDialog.show(getString(R.string.dialog_loading_data))
        // Marks a request as in flight; only the callback clears it.
        loading = true
    }

    override fun onResume() {
        super.onResume()
        // Reloads Tab1 on every resume, which replaces whatever tab was showing before.
        updateTabs(1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_facility, container, false)
        tab1View = view.findViewById(R.id.reserve_tab_1)
        tab2View = view.findViewById(R.id.reserve_tab_2)
        tab3View = view.findViewById(R.id.reserve_tab_3)
        tab1View.setOnClickListener { updateTabs(1) }
        tab2View.setOnClickListener { updateTabs(2) }
        tab3View.setOnClickListener { updateTabs(3) }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireHostActivity())
        adapter = ReserveAdapter()
        recyclerView.adapter = adapter
        // Created last, after the views; updateTabs from onResume runs after onCreateView, so the
        // dialog exists by the first request.
        progressDialog = LoadingDialog(requireHostActivity())
        return view
    }
}
