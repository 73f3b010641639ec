/*
 * Shows the results of one poll, identified by the "uuid" fragment argument. onCreateView builds
 * the screen, opens a loading dialog and asks the main activity for the poll result with a
 * callback. The callback parses the JSON reply and stores the "Options" array in the fragment's
 * options field. It then posts a runnable to the UI thread that fills in the header and refreshes
 * the adapter, which reads that same field. The back button and the hardware back key both leave
 * for the community screen's poll tab.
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

class SurveyReadFragment : BaseFragment()
{
    /**
     * Created in onCreateView, shown just before the request, and dismissed by whichever callback
     * method runs.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Stays null until a Success reply arrives, so the list shows no rows until then. The callback
     * writes it and the adapter reads it.
     */
    private var options: JSONArray? = null
    private lateinit var mAdapter: SurveyReadAdapter

    /**
     * The tab argument is the enum's ordinal, so reordering CommunityCategory changes which tab
     * opens.
     */
    private fun showPollFragment()
    {
        val args = Bundle()
        args.putInt("tab", CommunityCategory.POLL.ordinal)
        val communityFragment = CommunityFragment()
        communityFragment.arguments = args
        requireMainActivity().showFragment(communityFragment)
    }

    override fun onResume()
    {
        super.onResume()
        // The view must take focus in touch mode or its key listener never sees the back key.
        // Doing this in onResume sets it again each time the fragment comes back.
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
        val view = inflater.inflate(R.layout.fragment_poll_result, container, false)

        val title = view.findViewById<TextView>(R.id.top_title)
        title.text = getString(R.string.title_survey_read)
        val back = view.findViewById<View>(R.id.back)
        back.setOnClickListener { showPollFragment() }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireHostActivity())
        mAdapter = SurveyReadAdapter()
        recyclerView.adapter = mAdapter

        loadingDialog = LoadingDialog(requireHostActivity())
        // With no uuid, no request is sent and no dialog is shown, and the list stays empty.
        val uuid = arguments?.getString("uuid", null)
        if (uuid != null) {
            loadingDialog?.show(getString(R.string.dialog_loading_data))
            requireMainActivity().queryPollResult(uuid, callback)
        }
        return view
    }

    private val callback: Callback = SurveyReadCallback()

    private inner class SurveyReadCallback : Callback
    {
        override fun onResponse(call: Call, response: Response)
        {
            val json = response.body!!.string()
            AppLog.log("取得問卷調查結果: $json")
            try {
                val data = JSONObject(json)
                // Success fills the screen, Failure opens the auth-failed dialog, and any other
                // Status text is shown verbatim as a toast.
                when (val status = data.getString("Status")) {
                    "Success" -> {
                        val result = data.getJSONObject("Result")
                        // Assigned before the runnable is posted, so the array is already in place
                        // when notifyDataSetChanged triggers the rebinds.
                        options = result.getJSONArray("Options")
                        // View changes happen only on the UI thread, so the screen update is
                        // handed over through runOnUiThread.
                        requireHostActivity().runOnUiThread(SurveyReadRunnable(result, data))
                    }
                    "Failure" -> requireMainActivity().showAuthFailedDialog()
                    else -> showToast(status)
                }
            } catch (e: JSONException) {
                // A body that is not the portal's JSON answer, such as a proxy's error page
                showToastRes(R.string.server_offline)
            }
            // Reached for every status and after a JSONException, so the loading dialog
            // never stays open once a response arrives.
            loadingDialog?.dismiss()
        }

        override fun onFailure(call: Call, e: IOException)
        {
            showToastRes(R.string.server_offline)
            loadingDialog?.dismiss()
        }

        private inner class SurveyReadRunnable(private val result: JSONObject, data: JSONObject) : Runnable
        {
            // If the view is already gone, the header is skipped but the adapter is still
            // notified.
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

    private inner class SurveyReadAdapter : RecyclerView.Adapter<SurveyReadAdapter.SurveyReadHolder>()
    {
        override fun getItemCount(): Int
        {
            // One row per element of Options, and zero while nothing has loaded.
            return options?.length() ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurveyReadHolder
        {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_survey_read, parent, false)
            return SurveyReadHolder(view)
        }

        override fun onBindViewHolder(holder: SurveyReadHolder, position: Int)
        {
            options?.run {
                // The row at a position shows the Options object at the same index.
                val data = getJSONObject(position)
                // For example, Spec "A" and Money "100" display as "A", then on a new line the
                // price label followed by "100".
                holder.specText.text = "${data.getString("Spec")}\n" +
                        this@SurveyReadFragment.getString(R.string.survey_subtitle_price) +
                        data.getString("Money")
                val image = data.getString("Image")
                // Holders are recycled, so both branches set visibility. INVISIBLE keeps the
                // image's space, so the rows stay aligned.
                if (image.isNotEmpty()) {
                    // The Image field holds Base64 text, which is decoded to bytes and then to a
                    // bitmap.
                    val decoded = Base64.decode(image.toByteArray(), Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                    holder.image.setImageBitmap(bitmap)
                    holder.image.visibility = View.VISIBLE
                } else {
                    holder.image.visibility = View.INVISIBLE
                }
                // Percent is displayed exactly as the server sent it.
                holder.percentText.text = data.getString("Percent")
            }
        }

        inner class SurveyReadHolder(view: View) : RecyclerView.ViewHolder(view)
        {
            val image: ImageView = view.findViewById(R.id.survey_read_image)
            val specText: TextView = view.findViewById(R.id.survey_read_text)
            val percentText: TextView = view.findViewById(R.id.survey_read_result)
        }
    }
}
