package com.welnorix.ehome2.situation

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
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

class SituationFragment : BaseFragment() {
    /**
     * One thread, so mode changes run off the main thread one at a time, in tap order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var mSituationAdapter: SituationAdapter
    private lateinit var mProgressDialog: LoadingDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_recyclerview, container, false)

        // Initialize views and other setup code
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        mSituationAdapter = SituationAdapter()

        // Setup RecyclerView
        val layoutManager = GridLayoutManager(hostActivity, 2)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mSituationAdapter

        mProgressDialog = LoadingDialog(hostActivity)

        return view
    }

    /** Taps already queued are still sent; the worker thread ends after them. */
    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }

    /**
     * Count and rows are read from the activity's situationList on each call, so a null situationList shows an
     * empty grid.
     */
    inner class SituationAdapter : RecyclerView.Adapter<SituationAdapter.ButtonViewHolder>() {

        inner class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val button: ImageButton = itemView.findViewById(R.id.button)
            val title: TextView = itemView.findViewById(R.id.title)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SituationFragment.SituationAdapter.ButtonViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.main_button, parent, false)
            return ButtonViewHolder(view)
        }

        override fun getItemCount(): Int {
            val situations = requireMainActivity().situationList
            return situations?.length() ?: 0
        }

        override fun onBindViewHolder(holder: SituationFragment.SituationAdapter.ButtonViewHolder, position: Int) {
            val situations = requireMainActivity().situationList
            // getJSONObject and getString throw JSONException if the entry is not an object or
            // lacks the key.
            val json = situations?.getJSONObject(position)
            if (json != null) {
                holder.title.text = json.getString("Name")
                holder.button.setImageResource(R.drawable.selector_emotion)
                holder.button.setOnClickListener(ModeClickListener(json, this, holder))
            }
        }

        private inner class ModeClickListener(private val jsonObject: JSONObject,
                                              adapter: SituationAdapter,
                                              holder: ButtonViewHolder) : View.OnClickListener {
            override fun onClick(view: View) {
                // Dismissing first means each tap starts from a hidden dialog before showing it
                // with the progress text.
                mProgressDialog.dismiss()
                mProgressDialog.show(hostActivity.getString(R.string.control_in_progress))
                // setSituation runs on the executor thread; the shared callback below closes the
                // dialog.
                executor.execute {
                    requireMainActivity().setSituation(jsonObject.getString("Mode"), callback)
                }
            }
        }
    }

    /**
     * Shared by every tile's click. Both the response and the IOException paths dismiss the
     * progress dialog.
     */
    private val callback = object : Callback {

        override fun onResponse(call: Call, response: Response)
        {
            val result = response.body!!.string()
            AppLog.log("設定情境結果: $result")
            try {
                // "Success" needs nothing, "Fail" opens the auth failure dialog, and any other
                // status text is shown as a toast. Unparsable JSON or a missing Status shows the
                // offline message.
                when (val status = JSONObject(result).getString("Status")) {
                    // 成功時不需額外處理
                    "Success" -> {
                    }
                    "Fail" -> requireMainActivity().showAuthFailedDialog()
                    else -> showToast(status)
                }
            } catch (e: JSONException) {
                // A body that is not the portal's JSON answer, such as a proxy's error page
                showToastRes(R.string.server_offline)
            }
            // Reached whether or not the status parsed, so the dialog never stays open after a
            // response.
            mProgressDialog.dismiss()
        }

        override fun onFailure(call: Call, e: IOException) {
            showToastRes(R.string.server_offline)
            mProgressDialog.dismiss()
        }

    }
}
