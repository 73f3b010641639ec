package com.welnorix.ehome2.monitor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import org.json.JSONObject

/**
 * Shows the main activity's ipcamList in a two-column grid. Each camera opens PlayerFragment.
 */
class MonitorFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_monitor, container, false)
        root.findViewById<TextView>(R.id.top_title).setText(R.string.title_monitor)
        root.findViewById<View>(R.id.back).setOnClickListener {
            popParentBackStack()
        }
        val recycler = root.findViewById<RecyclerView>(R.id.recycler_view)
        recycler.layoutManager = GridLayoutManager(requireHostActivity(), 2)
        recycler.adapter = MonitorAdapter()
        return root
    }

    inner class MonitorAdapter : RecyclerView.Adapter<MonitorAdapter.MonitorViewHolder>() {

        override fun getItemCount(): Int {
            // This reads the cameras on every call instead of caching them. Null cameras give an
            // empty grid.
            return requireMainActivity().ipcamList?.length() ?: 0
        }

        override fun onBindViewHolder(holder: MonitorViewHolder, position: Int) {
            val jsonCameras = requireMainActivity().ipcamList
            // Each camera needs string keys name and url. The name is shown here, and both go on to
            // PlayerFragment.
            jsonCameras?.getJSONObject(position)?.let { jsonCamera ->
                holder.titleView.text = jsonCamera.getString("name")
                holder.button.setImageResource(R.drawable.selector_cctv)
                holder.button.setOnClickListener(ItemClickListener(jsonCamera, holder))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonitorViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.main_button, parent, false)
            return MonitorViewHolder(view)
        }

        inner class ItemClickListener(
            private val item: JSONObject,
            holder: MonitorViewHolder
        ) :
            View.OnClickListener {

            /**
             * PlayerFragment reads the bundle keys name and url. Their values come from the camera
             * at click time, not at bind time.
             */
            override fun onClick(view: View) {
                val bundle = Bundle()
                bundle.putString("name", item.getString("name"))
                bundle.putString("url", item.getString("url"))
                val fragment = PlayerFragment()
                fragment.arguments = bundle
                requireMainActivity().showFragment(fragment)
            }

        }

        inner class MonitorViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            /**
             * With !!, a layout lacking these ids fails when the holder is created, not later at
             * bind.
             */
            val button = itemView.findViewById<ImageButton>(R.id.button)!!
            val titleView = itemView.findViewById<TextView>(R.id.title)!!

        }
    }
}
