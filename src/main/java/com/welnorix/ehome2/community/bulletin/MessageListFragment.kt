/*
 * Loads the community bulletin list each time the fragment resumes, shows one row per message and
 * opens MessageDetailFragment for a tapped row. onResume shows the loading dialog and hands
 * responseCallback to the main activity's getMessages. A "Success" answer swaps the whole
 * "Messages" JSONArray into messages on the UI thread and refreshes MessageAdapter, which reads
 * that array directly for its count and rows. The adapter and dialog are created in onCreateView,
 * which the fragment lifecycle runs before onResume, so the lateinit fields are set by the time a
 * request starts.
 */
package com.welnorix.ehome2.community.bulletin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MessageListFragment : BaseFragment() {

    /**
     * Null until the first successful response; the adapter treats null as an empty list.
     */
    private var messages: JSONArray? = null
    private lateinit var mAdapter: MessageAdapter
    private lateinit var mProgressDialog: LoadingDialog

    private val responseCallback = object : Callback {
        override fun onFailure(
            call: Call,
            e: IOException
        ) {
            showToastRes(R.string.server_offline)
            mProgressDialog.dismiss()
        }

        override fun onResponse(call: Call, response: Response) {
            val responseText = response.body!!.string()
            AppLog.log("取得訊息: $responseText")

            // The dialog is closed as soon as a body arrives and before parsing, so it also closes
            // when the body is not JSON.
            mProgressDialog.dismiss()

            try {
                val result = JSONObject(responseText)
                // "Fail" opens the auth-failed dialog; any other status string is shown to the
                // user as a toast, word for word.
                when (val status = result.getString("Status")) {
                    "Success" -> {
                        val list = result.getJSONArray("Messages")
                        // The list is replaced on the UI thread together with the adapter refresh.
                        requireHostActivity().runOnUiThread(object : Runnable {
                            override fun run() {
                                messages = list
                                mAdapter.notifyDataSetChanged()
                            }
                        })
                    }
                    "Fail" -> {
                        mProgressDialog.dismiss()
                        requireMainActivity().showAuthFailedDialog()
                    }
                    else -> {
                        showToast(status)
                        mProgressDialog.dismiss()
                    }
                }
            } catch (e: JSONException) {
                // A body that is not the portal's JSON answer, such as a proxy's error page
                showToastRes(R.string.server_offline)
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Each resume fetches again, so coming back from a detail screen reloads the list.
        mProgressDialog.show(getString(R.string.dialog_loading_data))
        requireMainActivity().getMessages(responseCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_message, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireHostActivity())
        mAdapter = MessageAdapter()
        recyclerView.adapter = mAdapter

        mProgressDialog = LoadingDialog(requireHostActivity())

        return view
    }

    inner class MessageAdapter : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MessageViewHolder {
            return MessageViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_message, parent, false)
            )
        }

        override fun getItemCount(): Int {
            // 0 while messages is null, so the list stays empty before the first successful load.
            return messages?.length() ?: 0
        }

        override fun onBindViewHolder(
            holder: MessageViewHolder,
            position: Int
        ) {
            messages?.let {
                // getJSONObject throws JSONException if the entry at this position is not an
                // object, and getString does the same for a missing "title" or "time".
                val msg = it.getJSONObject(position)
                msg?.let {
                    val title = msg.getString("title")
                    val time = msg.getString("time")
                    holder.getTitleView().text = title
                    holder.getDateView().text = time
                    holder.itemView.setOnClickListener(MessageItemClickListener(title, time, msg, this, holder))
                }
            }
        }

        /**
         * Holds the title and time read at bind time plus the whole message object, so the content
         * is taken from obj only when the row is tapped.
         */
        inner class MessageItemClickListener(
            private val title: String,
            private val time: String,
            private val obj: JSONObject,
            private val adapter: MessageAdapter,
            holder: MessageViewHolder
        ) : View.OnClickListener {

            /**
             * "content" is read when the row is tapped, not at bind time. A message without it
             * opens with no content.
             */
            override fun onClick(v: View) {
                val bundle = Bundle()
                bundle.putString("title", title)
                bundle.putString("time", time)
                bundle.putString("content", obj.optString("content", null))
                val fragment = MessageDetailFragment()
                fragment.arguments = bundle

                requireMainActivity().showFragment(fragment)
            }
        }

        /**
         * Looks up the title and date views once per holder, so rebinding a recycled row does not
         * search the view tree again.
         */
        inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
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
