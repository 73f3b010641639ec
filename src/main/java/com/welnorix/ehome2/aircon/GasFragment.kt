/*
 * Shows the gas valves from the main activity's gasList as a two-column grid of buttons. A tap
 * shows the LoadingDialog and sends controlGas for that valve's ID with the one shared callback.
 * The callback reads the Status of the reply, shows the auth-failed dialog or a toast when needed,
 * and dismisses the dialog. onCreateView must run before any tap, because it creates
 * progressDialog.
 */
package com.welnorix.ehome2.aircon

import android.os.Bundle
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
import org.json.JSONException
import org.json.JSONObject

/**
 * Shows the entries in gasList as a grid of buttons; a tap calls controlGas for that entry's ID.
 */
class GasFragment : BaseFragment() {
    /**
     * Every valve tap uses this one object. Success needs no further action, Fail opens the
     * auth-failed dialog, and any other Status text is shown as a toast.
     */
    private val callback = object: Callback {
        override fun onResponse(call: Call, response: Response) {
            // OkHttp's string() consumes the body, so it is read once into body.
            val body = response.body!!.string()
            AppLog.log("設定瓦斯遮斷閥結果: $body")
            try {
                val obj = JSONObject(body)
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
            // Closes the dialog opened by the tap, whatever the parse result was.
            progressDialog.dismiss()
        }
        // Called when no response arrived, for example on a connection or timeout error.
        override fun onFailure(call: Call, e: IOException) {
            showToastRes(R.string.server_offline)
            progressDialog.dismiss()
        }
    }

    /**
     * Set in onCreateView. The tap handler and callback use it afterwards.
     */
    private lateinit var progressDialog: LoadingDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view =  inflater.inflate(R.layout.fragment_recyclerview, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // Each grid row holds two valves, so the number of rows is the count divided by two and
        // rounded up. For example, five valves fill three rows, and the last row has one button.
        val spanCount = 2
        val layoutManager = GridLayoutManager(requireHostActivity(), spanCount)
        recyclerView.layoutManager = layoutManager
        val adapter = GasAdapter()
        recyclerView.adapter = adapter
        progressDialog = LoadingDialog(requireHostActivity())
        return view
    }

    private inner class GasAdapter : RecyclerView.Adapter<GasAdapter.GasViewHolder>() {
        /**
         * Treats a null gasList as no rows; onBindViewHolder reads the same array by position.
         */
        override fun getItemCount() = requireMainActivity().gasList?.length() ?: 0
        /**
         * The listener captures this row's ID. For example, an entry {"ID":7,...} makes a tap call
         * controlGas(7, callback).
         */
        override fun onBindViewHolder(holder: GasViewHolder, position: Int) {
            val array = requireMainActivity().gasList ?: return
            val obj = array.getJSONObject(position) ?: return
            val id = obj.getInt("ID")
            val name = obj.getString("Name")
            holder.titleView.text = name
            holder.button.setOnClickListener {
                // dismiss runs before show in case the dialog from an earlier tap is still open.
                // The reply closes the dialog through callback.
                progressDialog.dismiss()
                progressDialog.show(requireHostActivity().getString(R.string.control_in_progress))
                requireMainActivity().controlGas(id, callback)
            }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GasViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.gas_button, parent, false)
            return GasViewHolder(view)
        }
        /**
         * The views are looked up once, when the holder is created, so binding only sets the title
         * and the listener.
         */
        inner class GasViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val button: ImageButton = itemView.findViewById(R.id.button)
            val titleView: TextView = itemView.findViewById(R.id.title)
        }
    }
}
