/*
 * Shows a three-tab community screen and swaps one child fragment per tab into a container owned
 * by the host activity. onAttach builds the tab labels and onCreateView builds the tabs, then
 * opens the tab named by the "tab" argument. Both that first selection and later user taps go
 * through selectTab, which sets the title, creates a new child through getFragment and replaces
 * the container's content. mCurrentFragment keeps the last child shown, so that onStop can remove
 * it when this fragment is being removed.
 */
package com.welnorix.ehome2.community

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import com.welnorix.ehome2.MainActivity
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import com.welnorix.ehome2.community.bulletin.MessageListFragment
import com.welnorix.ehome2.community.reserve.FacilityReserveFragment
import com.welnorix.ehome2.poll.PollFragment
import common.lib.core.AppLog

class CommunityFragment : BaseFragment(), TabLayout.OnTabSelectedListener {
    private lateinit var mTitle: TextView
    private lateinit var mTab: TabLayout
    private lateinit var mTabItem: Array<String>
    private lateinit var mCurrentFragment: BaseFragment

    /**
     * The labels are built here because onCreateView and selectTab read them by tab index (0 to
     * 2).
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mTabItem = arrayOf(getString(R.string.title_community_bulletin), getString(R.string.title_survey), getString(R.string.title_facility_reserve))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_community, container, false)
        view.findViewById<View>(R.id.back).setOnClickListener {
            requireMainActivity().showHome()
        }

        mTitle = view.findViewById(R.id.top_title)

        mTab = view.findViewById(R.id.tabLayout)
        mTab.addTab(mTab.newTab().apply {
            text = mTabItem[0]
            setIcon(R.drawable.selector_tab_message)
        })
        mTab.addTab(mTab.newTab().apply {
            text = mTabItem[1]
            setIcon(R.drawable.selector_tab_survey)
        })
        mTab.addTab(mTab.newTab().apply {
            text = mTabItem[2]
            setIcon(R.drawable.selector_tab_booking)
        })

        mTab.tabGravity = TabLayout.GRAVITY_FILL
        mTab.tabMode = TabLayout.MODE_FIXED
        mTab.addOnTabSelectedListener(this)

        // Missing arguments give 0, and clearing them means a later onCreateView on this instance
        // opens tab 0.
        val select: Int = arguments?.getInt("tab") ?: 0
        arguments = null

        // The first added tab is already selected, and the listener did not exist then. For tab 0
        // the listener never fires, so selectTab is called directly. For tab 2, selecting the tab
        // fires onTabSelected, which opens it.
        if(mTab.selectedTabPosition != select){
            mTab.selectTab(mTab.getTabAt(select))
        } else {
            selectTab(select)
        }
        return view
    }


    override fun onTabSelected(tab: TabLayout.Tab) {
        selectTab(tab.position)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    private fun selectTab(index: Int) {
        AppLog.log("setTab: $index")

        // An index above 2 throws here, before the when below runs.
        mTitle.text = mTabItem[index]

        mCurrentFragment = when (index) {
            0 -> getFragment(0)
            1 -> getFragment(1)
            2 -> getFragment(2)
            else -> getFragment(2)
        }

        showFragment(mCurrentFragment)
    }

    override fun onStart() {
        super.onStart()
        view?.apply {
            // The view has to take focus to receive the key events handled below.
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener { _, keyCode, event ->
                when {
                    // Only the key release is handled, so one back press calls showHome once.
                    event.action != KeyEvent.ACTION_UP -> false
                    keyCode == KeyEvent.KEYCODE_BACK -> {
                        requireMainActivity().showHome()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Removes the child fragment when this one leaves the screen. While the app is in the
        // background the child stays, and it stops and starts with the app.
        if (isRemoving) removeCurrentFragment()
    }

    private fun removeCurrentFragment() {
        // The child lives in the activity's manager, not in this fragment's child manager, so it
        // has to be removed by hand.
        requireHostActivity().supportFragmentManager.beginTransaction().let {
            it.remove(mCurrentFragment)
            it.commit()
        }
    }

    private fun showFragment(fragment: Fragment) {
        val manager: FragmentManager = requireHostActivity().supportFragmentManager
        manager.beginTransaction().let {
            // Replace drops whatever is in the container, and every tab switch also pushes a
            // back-stack entry.
            it.replace(R.id.control_container, fragment)
            it.addToBackStack(null)
            it.commit()
        }
    }

    /**
     * Always builds a new fragment, and shows the point view only for index 2 or higher.
     */
    private fun getFragment(index: Int): BaseFragment {
        return when (index) {
            0 -> {
                setPointVisible(false)
                MessageListFragment()
            }
            1 -> {
                setPointVisible(false)
                PollFragment()
            }
            else -> {
                setPointVisible(true)
                FacilityReserveFragment()
            }
        }
    }

    private fun setPointVisible(visible: Boolean) {
        // During onCreateView the view is still null, so the first selection leaves the point
        // view's layout visibility as it is.
        view?.apply {
            findViewById<View>(R.id.point).visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
