/*
 * Shows one tab for each device type that has devices, and places a new fragment for the selected
 * type in control_container. onCreate builds deviceTypes in the fixed order Light, AC, Curtain,
 * Gas, and onCreateView adds the tabs in that same order. Because of this, a tab's position is
 * also its index in deviceTypes, and showTab depends on that. onPause removes the shown child and
 * onResume shows it again. The back button and the back key both return to the home screen through
 * showHome.
 */
package com.welnorix.ehome2.aircon

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment

class DeviceControlFragment : BaseFragment(), TabLayout.OnTabSelectedListener {
    /**
     * Its order matches the tab order, and showTab indexes it by tab position. For example, with
     * no lights and no AC it holds [Curtain, Gas], and tab 1 shows GasFragment.
     */
    private val deviceTypes = ArrayList<DeviceType>()
    private lateinit var titleView: TextView
    private lateinit var tabLayout: TabLayout
    /**
     * Only showTab sets it. When there are no device types, showTab never runs, which is why
     * onPause checks isInitialized first.
     */
    private lateinit var currentFragment: BaseFragment
    /** Set when onPause removed the child fragment, so onResume shows the selected tab again. */
    private var childRemoved = false

    /**
     * The device lists are read only here, so the set of tabs is fixed for as long as this
     * instance lives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only offer a tab for each device type that has at least one device
        val lights = requireMainActivity().lightList
        if (lights != null && lights.length() > 0) {
            deviceTypes.add(DeviceType.Light)
        }
        val airConditioners = requireMainActivity().acList
        if (airConditioners != null && airConditioners.length() > 0) {
            deviceTypes.add(DeviceType.AC)
        }
        val curtains = requireMainActivity().curtainList
        if (curtains != null && curtains.length() > 0) {
            deviceTypes.add(DeviceType.Curtain)
        }
        val gasValves = requireMainActivity().gasList
        if (gasValves != null && gasValves.length() > 0) {
            deviceTypes.add(DeviceType.Gas)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_control, container, false)
        view.findViewById<View>(R.id.back).setOnClickListener { requireMainActivity().showHome() }
        titleView = view.findViewById(R.id.top_title)
        tabLayout = view.findViewById(R.id.tabLayout)
        // Each branch adds one tab, in the same order as deviceTypes, and only the label and icon
        // differ between them.
        deviceTypes.forEach {
            when (it) {
                DeviceType.Light -> {
                    val tab = tabLayout.newTab()
                    tab.text = getString(R.string.title_device_light)
                    tab.setIcon(R.drawable.selector_tab_light)
                    tabLayout.addTab(tab)
                }
                DeviceType.AC -> {
                    val tab = tabLayout.newTab()
                    tab.text = getString(R.string.title_device_ac)
                    tab.setIcon(R.drawable.selector_tab_air)
                    tabLayout.addTab(tab)
                }
                DeviceType.Curtain -> {
                    val tab = tabLayout.newTab()
                    tab.text = getString(R.string.title_device_curtain)
                    tab.setIcon(R.drawable.selector_tab_curtain)
                    tabLayout.addTab(tab)
                }
                DeviceType.Gas -> {
                    val tab = tabLayout.newTab()
                    tab.text = getString(R.string.gas_valve)
                    tab.setIcon(R.drawable.selector_tab_gas)
                    tabLayout.addTab(tab)
                }
            }
        }
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        // TabLayout selects the first tab when it is added. The listener is added only after all
        // the tabs exist, so that first selection never reaches onTabSelected, and showTab(0) is
        // called below instead.
        tabLayout.addOnTabSelectedListener(this)
        // Uses the same title format as onTabSelected, filled in here for the tab that starts out
        // selected.
        titleView.text = getString(R.string.title_device_control) + ": " + tabLayout.getTabAt(0)?.text
        // With no device type there is no tab and no child fragment to show.
        if (deviceTypes.isNotEmpty()) showTab(0)
        return view
    }

    override fun onResume() {
        super.onResume()
        // view is null once the fragment's view is gone, and in that case no key listener is set.
        view?.also {
            // Only the focused view receives key events, so the root view takes focus so that its
            // key listener below is called.
            it.isFocusableInTouchMode = true
            it.requestFocus()
            // Back key release returns to the home screen
            it.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                    // Only the release is matched, so one press of back calls showHome once and
                    // not on both down and up.
                    if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        requireMainActivity().showHome()
                        return true
                    }
                    return false
                }
            })
        }
        // The tab layout keeps its selected position across the pause. onResume reaches this only
        // after a child was shown, so that position refers to an existing tab.
        if (childRemoved) showTab(tabLayout.selectedTabPosition)
    }

    override fun onPause() {
        super.onPause()
        // Removes the child fragment that showTab attached; onResume shows a new one.
        if (::currentFragment.isInitialized) {
            detachCurrentFragment()
            childRemoved = true
        }
    }

    /**
     * Updates the title and shows a new child for the chosen type. Reselecting the same tab does
     * nothing, because onTabReselected is empty.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        titleView.text = getString(R.string.title_device_control) + ": " + tab.text
        showTab(tab.position)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    /**
     * Creates a new child fragment on every call and never reuses the previous one. It clears
     * childRemoved so that a later onResume does not attach the child twice.
     */
    private fun showTab(position: Int) {
        childRemoved = false
        // position must be a valid index into deviceTypes, and the tab order keeps it one.
        currentFragment = when (deviceTypes[position]) {
            DeviceType.Light -> LightFragment()
            DeviceType.AC -> AirConditionerFragment()
            DeviceType.Curtain -> CurtainFragment()
            DeviceType.Gas -> GasFragment()
        }
        attachFragment(currentFragment)
    }

    private fun attachFragment(fragment: Fragment) {
        val fragmentManager = requireHostActivity().supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // replace takes out whatever fragment the activity's fragment manager has in
        // control_container and puts this one in its place.
        transaction.replace(R.id.control_container, fragment)
        // Each attach adds one back-stack entry, and popping that entry undoes this replace.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun detachCurrentFragment() {
        val fragmentManager = requireHostActivity().supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Unlike attachFragment, this removal is not added to the back stack.
        transaction.remove(currentFragment)
        transaction.commit()
    }

    private enum class DeviceType {
        Light, AC, Curtain, Gas
    }
}
