/*
 * Shows the host activity's air conditioners as a two-column grid and turns the activity's side
 * drawer into a control panel for the tapped unit. Tapping an entry opens the drawer, sets acId,
 * restores that unit's power, temperature, mode and fan from default SharedPreferences and redraws
 * the panel. Each panel click changes the local state and its view, sends a command string through
 * controlAc with one shared OkHttp callback, shows a loading dialog while the command is out, and
 * saves the state again. The callback reads the JSON "Status" to choose between silence, the
 * auth-failure dialog or a toast.
 */
package com.welnorix.ehome2.aircon

import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlarex.ui.LoadingDialog
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import common.lib.core.AppLog
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

// 空調選擇的 fragment
class AirConditionerFragment : BaseFragment(), DrawerLayout.DrawerListener, View.OnClickListener {
    /**
     * Stored in preferences by ordinal under "mode", so the order of these constants is the saved
     * format: reordering them changes what existing saved settings mean. NONE leaves every mode
     * view unselected.
     */
    enum class AcMode {
        COOL,
        BLAST,
        DEHUMIDIFICATION,
        NONE
    }

    /**
     * Stored by ordinal under "fan", so the same rule on order applies. NONE leaves every fan view
     * unselected.
     */
    enum class FanSpeed {
        HI,
        ME,
        LO,
        AUTO,
        NONE
    }

    /**
     * Inclusive bounds: updateTemperatureText clamps to them, and the up and down clicks stop at
     * them.
     */
    private val maxTemperature = 32
    private val minTemperature = 16

    private lateinit var mDrawer: DrawerLayout
    private lateinit var mSp: SharedPreferences
    /**
     * Stays -1 until a list entry is tapped. It is both the suffix of the preference key "ac_<id>"
     * and the unit id passed to controlAc.
     */
    private var acId: Int = -1
    /**
     * These four defaults match the ones loadSettings falls back to when a unit has nothing saved.
     */
    private var temperature: Int = 25
    private var powerOn: Boolean = false
    private var mode: AcMode = AcMode.NONE
    private var fanSpeed: FanSpeed = FanSpeed.NONE

    private lateinit var mModeCoolView: View
    private lateinit var mModeBlastView: View
    private lateinit var mModeDehumidView: View
    private lateinit var mFanAutoView: View
    private lateinit var mFanHiView: View
    private lateinit var mFanMeView: View
    private lateinit var mFanLoView: View
    private lateinit var mTemperatureTextView: TextView
    private lateinit var mPowerButton: ImageButton
    private lateinit var mProgressDialog: LoadingDialog

    /**
     * Restores one unit's state from the JSON string saved by saveSettings. Keys missing from the
     * string take the opt* defaults. If the string does not parse, the fields keep their previous
     * values. Example: {"power":true,"temp":22,"mode":0,"fan":3} gives power on, 22, COOL and
     * AUTO.
     */
    private fun loadSettings() {
        val settingText = mSp.getString("ac_$acId", null)

        if (settingText != null) {
            try {
                val settings = JSONObject(settingText)
                powerOn = settings.optBoolean("power", false)
                temperature = settings.optInt("temp", 25)
                // The saved int is used directly as an index into values(), which is why the
                // constant order matters.
                mode = AcMode.values()[settings.optInt("mode", AcMode.NONE.ordinal)]
                fanSpeed = FanSpeed.values()[settings.optInt("fan", FanSpeed.NONE.ordinal)]
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            // With no saved entry, every field is reset, so the previously shown unit's state does
            // not carry over.
            temperature = 25
            powerOn = false
            mode = AcMode.NONE
            fanSpeed = FanSpeed.NONE
        }
    }

    /**
     * The panel views live in the activity's nav_view, not in this fragment's view, so they are
     * looked up through hostActivity. Every control gets this fragment as its listener, and
     * onClick tells them apart by id. The temperature text only displays and has no listener.
     */
    private fun bindViews() {
        mPowerButton = hostActivity.findViewById(R.id.ac_power)
        mPowerButton.setOnClickListener(this)

        hostActivity.findViewById<View>(R.id.ac_temp_down).setOnClickListener(this)
        hostActivity.findViewById<View>(R.id.ac_temp_up).setOnClickListener(this)

        mModeBlastView = hostActivity.findViewById(R.id.ac_mode_blast)
        mModeBlastView.setOnClickListener(this)
        mModeDehumidView = hostActivity.findViewById(R.id.ac_mode_dehumid)
        mModeDehumidView.setOnClickListener(this)
        mModeCoolView = hostActivity.findViewById(R.id.ac_mode_cool)
        mModeCoolView.setOnClickListener(this)

        mFanAutoView = hostActivity.findViewById(R.id.ac_fan_auto)
        mFanAutoView.setOnClickListener(this)
        mFanHiView = hostActivity.findViewById(R.id.ac_fan_hi)
        mFanHiView.setOnClickListener(this)
        mFanMeView = hostActivity.findViewById(R.id.ac_fan_me)
        mFanMeView.setOnClickListener(this)
        mFanLoView = hostActivity.findViewById(R.id.ac_fan_lo)
        mFanLoView.setOnClickListener(this)

        mTemperatureTextView = hostActivity.findViewById(R.id.ac_temp)
    }

    /**
     * Writes all four fields as one JSON string under the current unit's key. apply() commits in
     * the background, and the enums are stored as ordinals.
     */
    private fun saveSettings() {
        val settings = JSONObject()
        settings.put("power", powerOn)
        settings.put("temp", temperature)
        settings.put("mode", mode.ordinal)
        settings.put("fan", fanSpeed.ordinal)
        mSp.edit().putString("ac_$acId", settings.toString()).apply()
    }

    /**
     * Clears every fan view first, then selects at most one, so the panel never shows two speeds
     * selected at once.
     */
    private fun updateFanSelection() {
        mFanAutoView.isSelected = false
        mFanHiView.isSelected = false
        mFanMeView.isSelected = false
        mFanLoView.isSelected = false
        when (fanSpeed) {
            FanSpeed.AUTO -> {
                mFanAutoView.isSelected = true
            }
            FanSpeed.HI -> {
                mFanHiView.isSelected = true
            }
            FanSpeed.ME -> {
                mFanMeView.isSelected = true
            }
            FanSpeed.LO -> {
                mFanLoView.isSelected = true
            }
            else -> {
            }
        }
    }

    /**
     * Same clear-then-select pattern as the fan views. NONE leaves all three cleared.
     */
    private fun updateModeSelection() {
        mModeBlastView.isSelected = false
        mModeCoolView.isSelected = false
        mModeDehumidView.isSelected = false
        when (mode) {
            AcMode.BLAST -> {
                mModeBlastView.isSelected = true
            }
            AcMode.COOL -> {
                mModeCoolView.isSelected = true
            }
            AcMode.DEHUMIDIFICATION -> {
                mModeDehumidView.isSelected = true
            }
            else -> {
            }
        }
    }

    /**
     * Clamps the field itself, not just the text, so the next saveSettings stores the clamped
     * value. Example: a saved 35 is shown and kept as 32.
     */
    private fun updateTemperatureText() {
        if (temperature < minTemperature)
            temperature = minTemperature
        if (temperature > maxTemperature)
            temperature = maxTemperature
        mTemperatureTextView.text = temperature.toString()
    }

    private fun updatePowerIcon() {
        if (powerOn) {
            mPowerButton.setImageResource(R.drawable.selector_power)
        }
        else {
            mPowerButton.setImageResource(R.drawable.selector_power_off)
        }
    }

    /**
     * The drawer can be dragged only while it is open. Once closed it is locked shut, so it can
     * only be reopened through a list tap.
     */
    override fun onDrawerOpened(drawerView: View) {
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    override fun onDrawerClosed(drawerView: View) {
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /**
     * Builds the grid and installs the control panel. bindViews and every later method depend on
     * the fields set here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_recyclerview, container, false)

        // 按鈕清單
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        // Two buttons per row.
        val layoutManager = GridLayoutManager(hostActivity, 2)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = ButtonAdapter()

        // The activity's nav_view content is replaced with the control panel. bindViews finds its
        // views through hostActivity, so it must run after addView.
        val navView = hostActivity.findViewById<FrameLayout>(R.id.nav_view)
        // Inflating with navView as parent but without attaching gives the panel navView's layout
        // params. removeAllViews then leaves the panel as the drawer's only content.
        val v = inflater.inflate(R.layout.nav_ac_control, navView, false)
        navView.removeAllViews()
        navView.addView(v)

        // This listener registration is undone in onDestroyView.
        mDrawer = hostActivity.findViewById(R.id.drawer_layout)
        mDrawer.addDrawerListener(this)

        mSp = PreferenceManager.getDefaultSharedPreferences(hostActivity)

        bindViews()

        mProgressDialog = LoadingDialog(hostActivity)

        return view
    }

    // 向主程序詢問設備清單, 回傳清單
    inner class ButtonAdapter: RecyclerView.Adapter<ButtonAdapter.ButtonViewHolder>() {
        /**
         * Holds the icon and title views of one main_button cell.
         */
        inner class ButtonViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val iconButton: ImageButton = view.findViewById(R.id.button)
            val titleView: TextView = view.findViewById(R.id.title)
        }

        override fun getItemCount(): Int {
            // The count is read from the activity on each call, and no acList means no items.
            val airConditioners = requireMainActivity().acList
            return airConditioners?.length() ?: 0
        }

        /**
         * Reads acList again on every bind, so the rows follow whatever the activity currently
         * holds.
         */
        override fun onBindViewHolder(holder: ButtonViewHolder, position: Int) {
            val airConditioners = requireMainActivity().acList
            // Each air conditioner needs "Name" and "ID". A missing key throws JSONException.
            val airConditioner = airConditioners?.getJSONObject(position)
            if (airConditioner != null) {
                holder.titleView.text = airConditioner.getString("Name")
                holder.iconButton.setImageResource(R.drawable.aircon)
                // The click handler captures this row's JSONObject and reads "ID" only when
                // tapped. Settings must be loaded before the four update calls, because those
                // calls render the fields that loadSettings sets.
                holder.iconButton.setOnClickListener {
                    mDrawer.openDrawer(Gravity.END)
                    acId = airConditioner.getInt("ID")
                    loadSettings()
                    updatePowerIcon()
                    updateTemperatureText()
                    updateModeSelection()
                    updateFanSelection()
                }
            }
        }

        /**
         * Each cell uses the main_button layout, sized by the grid.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.main_button, parent, false)
            return ButtonViewHolder(view)
        }
    }

    /** The drawer is the activity's: the listener added with this view goes with it. */
    override fun onDestroyView() {
        super.onDestroyView()
        mDrawer.removeDrawerListener(this)
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }
    override fun onDrawerStateChanged(newState: Int) {}

    /**
     * One callback is shared by every command sent from onClick. It answers only with messages; it
     * does not roll back local state that a failed command already changed.
     */
    private val responseCallback = object : okhttp3.Callback {
        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
            // string() reads and consumes the whole body, so the body is read exactly once here.
            val result = response.body!!.string()
            AppLog.log("設定冷氣結果: $result")
            try {
                val resultObj = JSONObject(result)
                // A missing "Status" also throws JSONException and ends in the server-offline
                // toast.
                val status = resultObj.getString("Status")
                when (status) {
                    "Success" -> {
                    }
                    "Fail" -> {
                        // "Fail" is treated as an authorization failure, not as a command error.
                        requireMainActivity().showAuthFailedDialog()
                    }
                    else -> {
                        // Any other status text is shown to the user as it arrives.
                        showToast(status)
                    }
                }
            } catch (e: JSONException) {
                // A body that is not the portal's JSON answer, such as a proxy's error page
                showToastRes(R.string.server_offline)
            }
            // Closes the dialog that onClick opened, whether or not the answer parsed.
            mProgressDialog.dismiss()
        }

        // Network-level failure: same toast as an unparsable answer, then the dialog is closed.
        override fun onFailure(call: okhttp3.Call, e: IOException) {
            showToastRes(R.string.server_offline)
            mProgressDialog.dismiss()
        }
    }

    /**
     * Dismissing first closes any dialog still showing from an earlier command before a new one
     * may open.
     */
    override fun onClick(v: View) {
        mProgressDialog.dismiss()
        var doAction = false
        when (v.id) {
            R.id.ac_power -> {
                // The state and icon change right away, before the server answers.
                powerOn = !powerOn
                updatePowerIcon()
                requireMainActivity().controlAc(acId, if (powerOn) "Power On" else "Power Off", responseCallback)
                doAction = true
            }
            R.id.ac_temp_down -> {
                // At the bound the click does nothing: no command and no dialog, though
                // saveSettings still runs. Example: from 25, a down click sends "Temperature 24".
                if (temperature != minTemperature) {
                    temperature--
                    updateTemperatureText()
                    requireMainActivity().controlAc(acId, "Temperature $temperature", responseCallback)
                    doAction = true
                }
            }
            R.id.ac_temp_up -> {
                if (temperature != maxTemperature) {
                    temperature++
                    updateTemperatureText()
                    requireMainActivity().controlAc(acId, "Temperature $temperature", responseCallback)
                    doAction = true
                }
            }
            R.id.ac_mode_blast -> {
                mode = AcMode.BLAST
                updateModeSelection()
                requireMainActivity().controlAc(acId, "Mode Blast", responseCallback)
                doAction = true
            }
            R.id.ac_mode_cool -> {
                mode = AcMode.COOL
                updateModeSelection()
                requireMainActivity().controlAc(acId, "Mode Cool", responseCallback)
                doAction = true
            }
            R.id.ac_mode_dehumid -> {
                mode = AcMode.DEHUMIDIFICATION
                updateModeSelection()
                requireMainActivity().controlAc(acId, "Mode Dehumidify", responseCallback)
                doAction = true
            }
            R.id.ac_fan_auto -> {
                fanSpeed = FanSpeed.AUTO
                updateFanSelection()
                requireMainActivity().controlAc(acId, "Fan Auto", responseCallback)
                doAction = true
            }
            R.id.ac_fan_hi -> {
                fanSpeed = FanSpeed.HI
                updateFanSelection()
                requireMainActivity().controlAc(acId, "Fan Hi", responseCallback)
                doAction = true
            }
            R.id.ac_fan_me -> {
                fanSpeed = FanSpeed.ME
                updateFanSelection()
                requireMainActivity().controlAc(acId, "Fan Me", responseCallback)
                doAction = true
            }
            R.id.ac_fan_lo -> {
                fanSpeed = FanSpeed.LO
                updateFanSelection()
                requireMainActivity().controlAc(acId, "Fan Lo", responseCallback)
                doAction = true
            }
        }
        // The dialog appears only when a branch sent a command, and responseCallback closes it.
        if (doAction) {
            val message = hostActivity.getString(R.string.control_in_progress)
            mProgressDialog.show(message)
        }
        // Runs on every click, including ones that sent nothing, so the stored state always
        // matches the panel.
        saveSettings()
    }
}
