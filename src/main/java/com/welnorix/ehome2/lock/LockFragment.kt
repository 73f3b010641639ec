/*
 * Lists the door locks held in the host activity's lockList as rows of open buttons and sends a
 * door command when a row is tapped. The adapter reads lockList again on every count and bind, so
 * the rows follow whatever list the activity holds at that moment. A tap shows the shared loading
 * dialog, then passes the lock's ID and the fragment's single callback to controlDoor. That
 * callback reads the Status field of the JSON answer, reacts with the auth-failed dialog or a
 * toast, and closes the dialog once the answer has been handled.
 */
package com.welnorix.ehome2.lock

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
import app.common.util.DisplayUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class LockFragment : BaseFragment() {
    /**
     * Created in onCreateView; the row click handlers and the callback both use it, so neither may
     * run before the view has been created.
     */
    private lateinit var progressDialog: LoadingDialog

    /**
     * One callback object serves every lock row, so it does not know which lock the answer belongs
     * to.
     */
    private val controlCallback = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            showToastRes(R.string.server_offline)
            progressDialog.dismiss()
        }

        override fun onResponse(call: Call, response: Response) {
            val result = response.body!!.string()
            AppLog.log("設定門鎖結果: $result")
            try {
                val json = JSONObject(result)
                // A "Success" answer needs nothing beyond closing the dialog, "Fail" is treated as
                // a rejected login, and any other Status text is shown to the user as it is. A
                // missing "Status" key throws JSONException and leads to the offline toast.
                when (val status = json.getString("Status")) {
                    "Success" -> {
                    }
                    "Fail" -> {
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
            // Runs after both the parsed case and the JSONException case, so the dialog closes in
            // either.
            progressDialog.dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_lock, container, false)
        view.findViewById<View>(R.id.back).setOnClickListener { popParentBackStack() }
        view.findViewById<TextView>(R.id.top_title).setText(R.string.title_lock)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireHostActivity())
        recyclerView.adapter = LockAdapter()
        progressDialog = LoadingDialog(requireHostActivity())
        return view
    }

    inner class LockAdapter: RecyclerView.Adapter<LockAdapter.LockViewHolder>() {

        inner class LockViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val title = view.findViewById<TextView>(R.id.title)
            val button = view.findViewById<ImageButton>(R.id.button)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LockViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.gas_button, parent, false)
            return LockViewHolder(view)
        }

        override fun getItemCount(): Int {
            // A null lockList, for example when the login answer had no "Door" entry, gives zero
            // rows.
            val locks = requireMainActivity().lockList
            return locks?.length() ?: 0
        }

        override fun onBindViewHolder(holder: LockViewHolder, position: Int) {
            val locks = requireMainActivity().lockList
            locks?.let {
                val jsonObject = it.getJSONObject(position)
                jsonObject?.let {
                    holder.title.text = it.getString("Name")
                    val params = holder.button.layoutParams
                    // Each bind sets the button width to 190 dp, because the reused row layout is
                    // not sized for this screen.
                    params.width = DisplayUtils.dpToPx(requireHostActivity(), 190)
                    holder.button.layoutParams = params
                    holder.button.setImageResource(R.drawable.selector_door_open)
                    holder.button.setOnClickListener {
                        // Any dialog still showing from an earlier tap is closed before it is
                        // shown again with the in-progress text.
                        progressDialog.dismiss()
                        progressDialog.show(requireHostActivity().getString(R.string.control_in_progress))
                        // The ID is read from the row's JSON object at tap time, not at bind time.
                        requireMainActivity().controlDoor(jsonObject.getInt("ID"), controlCallback)
                    }
                }
            }
        }
    }

}
