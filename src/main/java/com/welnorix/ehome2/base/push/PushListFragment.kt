/*
 * Lists the stored push messages, marks them as read once the screen is built, and offers a
 * confirm dialog that deletes them all. Messages are loaded from PushMessageStore into mListPush,
 * and the inner adapter reads that field on every count and bind. Deleting replaces the field with
 * a fresh read from the store and then notifies the adapter.
 */
package com.welnorix.ehome2.base.push

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import com.welnorix.ehome2.db.PushMessage
import com.welnorix.ehome2.db.PushMessageStore

class PushListFragment : BaseFragment() {
    private lateinit var mAdapter: PushAdapter
    private lateinit var mListPush: List<PushMessage>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_push_list, container, false)

        v.findViewById<TextView>(R.id.top_title).setText(R.string.dialog_message)
        v.findViewById<View>(R.id.back).setOnClickListener { popParentBackStack() }
        v.findViewById<View>(R.id.del_all).setOnClickListener { showDeleteAllDialog() }

        val recyclerView: RecyclerView = v.findViewById(R.id.recycler_view)

        val pushMessageStore = PushMessageStore(hostActivity)
        // This must be loaded before the adapter is attached, because getItemCount reads this
        // lateinit field.
        mListPush = pushMessageStore.getAll()

        recyclerView.layoutManager = LinearLayoutManager(hostActivity)
        mAdapter = PushAdapter()
        recyclerView.adapter = mAdapter

        // This runs after getAll, so the list shown was taken before the read state was changed.
        pushMessageStore.markAllRead()

        return v
    }

    private fun showDeleteAllDialog() {
        val builder = AlertDialog.Builder(hostActivity)
        builder.setTitle(R.string.dialog_confirm_message)
        builder.setMessage(getString(R.string.delete_all) + "?")
        builder.setPositiveButton(R.string.dialog_confirm) { _, _ ->
            val pushMessageStore = PushMessageStore(hostActivity)
            pushMessageStore.clearAll()
            // The list is read back from the store rather than emptied in place, so the screen
            // shows whatever the store holds after clearAll.
            mListPush = pushMessageStore.getAll()
            // The whole list object has been replaced, so the full data set is refreshed rather
            // than single items.
            mAdapter.notifyDataSetChanged()
        }
        builder.setNegativeButton(R.string.dialog_cancel, null)
        builder.show()
    }

    private inner class PushAdapter : RecyclerView.Adapter<PushAdapter.PushViewHolder>() {
        inner class PushViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val messageView: TextView

            init {
                messageView = view.findViewById(R.id.message)
            }
        }

        override fun getItemCount(): Int {
            // This reads the fragment's current field each time, so a reassigned list is picked up
            // without creating a new adapter.
            return mListPush.size
        }

        override fun onBindViewHolder(holder: PushViewHolder, position: Int) {
            val info = mListPush[position]
            holder.messageView.text = info.message
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PushViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_push, parent, false)
            return PushViewHolder(view)
        }

    }
}
