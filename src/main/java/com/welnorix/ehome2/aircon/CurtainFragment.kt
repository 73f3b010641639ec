/*
 * Lists each curtain from the main activity's curtainList and sends it Close, Stop or Open
 * commands. onCreateView sets up the list and the LoadingDialog, and each row's buttons call
 * sendCommand. sendCommand shows the dialog and passes the one shared callback to controlCurtain.
 * The callback reads the Status of the reply, reacts to it, and then dismisses the dialog. A
 * button tap needs onCreateView to have run first, because sendCommand and callback both use
 * progressDialog.
 */
package com.welnorix.ehome2.aircon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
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
import org.json.JSONException
import org.json.JSONObject

/**
 * Lists the curtains in curtainList, one row each with close, stop and open buttons.
 */
class CurtainFragment : BaseFragment() {
    /**
     * Every curtain command uses this one object, so the reply is handled the same way whichever
     * row or action sent it.
     */
    private val callback = object: Callback {
        override fun onResponse(call: Call, response: Response) {
            // OkHttp's string() reads the body and consumes it, so the body is read once here and
            // kept in body.
            val body = response.body!!.string()
            AppLog.log("設定窗簾結果: $body")
            try {
                val obj = JSONObject(body)
                // getString throws JSONException when Status is missing, so a reply without it
                // also ends in the server_offline toast. Any Status other than Success or Fail is
                // shown as a toast with its own text.
                when (val status = obj.getString("Status")) {
                    "Success" -> {
                    }
                    "Fail" -> {
                        requireMainActivity().showAuthFailedDialog()
                    }
                    else -> showToast(status)
                }
            } catch (e: JSONException) {
                // A body that is not the portal's JSON answer, such as a proxy's error page
                showToastRes(R.string.server_offline)
            }
            // Runs after every parse outcome, whether Success, Fail, another status or bad JSON,
            // so the dialog opened by sendCommand is closed.
            progressDialog.dismiss()
        }
        // OkHttp calls this when no response arrived, for example when a connection or timeout
        // error occurs.
        override fun onFailure(call: Call, e: IOException) {
            showToastRes(R.string.server_offline)
            progressDialog.dismiss()
        }
    }

    /**
     * dismiss runs before show in case the dialog from an earlier tap is still open. The reply to
     * a command closes the dialog through callback.
     */
    private fun sendCommand(id: Int, action: String) {
        progressDialog.dismiss()
        progressDialog.show(requireHostActivity().getString(R.string.control_in_progress))
        requireMainActivity().controlCurtain(id, action, callback)
    }

    /**
     * Created in onCreateView. sendCommand and both callback methods read it, so they depend on
     * the view having been created.
     */
    private lateinit var progressDialog: LoadingDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view =  inflater.inflate(R.layout.fragment_recyclerview, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager = LinearLayoutManager(requireHostActivity())
        recyclerView.layoutManager = layoutManager
        // The adapter reads curtainList again on each call and keeps no copy of its own.
        val adapter = CurtainAdapter()
        recyclerView.adapter = adapter
        progressDialog = LoadingDialog(requireHostActivity())
        return view
    }

    private inner class CurtainAdapter : RecyclerView.Adapter<CurtainAdapter.CurtainViewHolder>() {
        /**
         * Treats a null curtainList as no rows; onBindViewHolder reads the same array by position.
         */
        override fun getItemCount() = requireMainActivity().curtainList?.length() ?: 0
        /**
         * The listeners capture this row's ID. For example, a row built from {"ID":3,...} turns a
         * tap on close into controlCurtain(3, "Close"). Binding the row again replaces the earlier
         * listeners.
         */
        override fun onBindViewHolder(holder: CurtainViewHolder, position: Int) {
            val array = requireMainActivity().curtainList ?: return
            val obj = array.getJSONObject(position) ?: return
            val id = obj.getInt("ID")
            val name = obj.getString("Name")
            holder.titleView.text = name
            holder.closeButton.setOnClickListener { sendCommand(id, "Close") }
            holder.stopButton.setOnClickListener { sendCommand(id, "Stop") }
            holder.openButton.setOnClickListener { sendCommand(id, "Open") }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurtainViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.curtain_button, parent, false)
            return CurtainViewHolder(view)
        }
        /**
         * The views are looked up once, when the holder is created, so binding only sets the text
         * and the listeners.
         */
        inner class CurtainViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val closeButton: ImageButton = itemView.findViewById(R.id.close)
            val stopButton: ImageButton = itemView.findViewById(R.id.stop)
            val openButton: ImageButton = itemView.findViewById(R.id.open)
            val titleView: TextView = itemView.findViewById(R.id.curtain_title)
        }
    }
}
