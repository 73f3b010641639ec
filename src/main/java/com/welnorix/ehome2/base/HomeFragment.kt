/*
 * Builds the home menu from the logged-in activity's device lists. Each list-backed entry is shown
 * only if one of its lists has items, and it opens a new screen fragment when clicked. Community,
 * the push list and logout are always wired. The push button label is refreshed with the unread
 * count on every resume.
 */
package com.welnorix.ehome2.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.welnorix.ehome2.R
import com.welnorix.ehome2.aircon.DeviceControlFragment
import com.welnorix.ehome2.base.push.PushListFragment
import com.welnorix.ehome2.base.security.SecurityFragment
import com.welnorix.ehome2.community.CommunityFragment
import com.welnorix.ehome2.db.PushMessageStore
import com.welnorix.ehome2.lock.LockFragment
import com.welnorix.ehome2.monitor.MonitorFragment
import com.welnorix.ehome2.situation.SituationFragment
import org.json.JSONArray

/**
 * The menu shown after login: one entry per screen, the unread push count and logout. An entry
 * backed by device lists shows only when the login returned devices in one of them.
 */
class HomeFragment : BaseFragment() {
    private lateinit var pushButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        val main = requireMainActivity()
        // The device entry groups four lists. For example, no lights, two air conditioners and
        // null curtain and gas lists still show it.
        bindEntry(view, R.id.home_device, main.lightList, main.acList, main.curtainList, main.gasList) { DeviceControlFragment() }
        bindEntry(view, R.id.home_security, main.loopList) { SecurityFragment() }
        bindEntry(view, R.id.home_lock, main.lockList) { LockFragment() }
        bindEntry(view, R.id.home_monitor, main.ipcamList) { MonitorFragment() }
        bindEntry(view, R.id.home_situation, main.situationList) { SituationFragment() }
        // Community has no device list, so it is always shown.
        view.findViewById<View>(R.id.home_community).setOnClickListener { main.showFragment(CommunityFragment()) }
        pushButton = view.findViewById(R.id.home_push)
        pushButton.setOnClickListener { main.showFragment(PushListFragment()) }
        view.findViewById<View>(R.id.home_logout).setOnClickListener {
            // main.logout completes before the login screen replaces this one.
            main.logout()
            main.showLoginFragment()
        }
        return view
    }

    private fun bindEntry(root: View, id: Int, vararg lists: JSONArray?, create: () -> BaseFragment) {
        val button = root.findViewById<View>(id)
        // Null and empty lists count alike; GONE also removes the entry from the layout.
        button.visibility = if (lists.any { it != null && it.length() > 0 }) View.VISIBLE else View.GONE
        // The activity is looked up and create is called at click time, so each click opens a
        // fresh fragment.
        button.setOnClickListener { requireMainActivity().showFragment(create()) }
    }

    /**
     * Read on every resume, so messages read in the push list or received meanwhile are counted.
     */
    override fun onResume() {
        super.onResume()
        // pushButton is set in onCreateView, which runs before onResume. A new store is created on
        // each resume.
        val unread = PushMessageStore(requireHostActivity()).getUnreadCount()
        // For example, 3 unread messages give the label text followed by " (3)".
        pushButton.text = getString(R.string.dialog_message) + " (" + unread + ")"
    }
}
