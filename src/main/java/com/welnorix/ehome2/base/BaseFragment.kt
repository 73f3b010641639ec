/*
 * Base class for fragments hosted in MainActivity that logs each lifecycle callback under the
 * concrete subclass name and caches the host activity for subclasses. onCreate sets both cached
 * fields and onResume refreshes hostActivity. The accessors and toast helpers rely on those
 * lateinit fields, so they throw if used before onCreate.
 */
package com.welnorix.ehome2.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.welnorix.ehome2.MainActivity
import common.lib.core.AppLog

open class BaseFragment : Fragment() {

    /**
     * Set in onCreate and again in onResume; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var hostActivity: FragmentActivity

    protected lateinit var mainActivity: MainActivity


    override fun onResume() {
        super.onResume()
        hostActivity = requireActivity()
        AppLog.log("${javaClass.simpleName} onResume")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        AppLog.log("${javaClass.simpleName} onAttach")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hostActivity = requireActivity()
        // The cast throws ClassCastException if the host is not MainActivity, so subclasses can
        // only be attached to that activity.
        mainActivity = hostActivity as MainActivity
        AppLog.log("${javaClass.simpleName} onCreate")
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        AppLog.log("${javaClass.simpleName} onCreateView")
        // Returns whatever Fragment's default gives; subclasses that need a view override this.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLog.log("${javaClass.simpleName} onDestroy")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        AppLog.log("${javaClass.simpleName} onDestroyView")
    }

    protected fun requireMainActivity(): MainActivity {
        return mainActivity
    }

    protected fun requireHostActivity(): FragmentActivity {
        return hostActivity
    }

    /**
     * Pops the top entry of the fragment manager this fragment was added to.
     */
    fun popParentBackStack() {
        parentFragmentManager.popBackStack()
    }
    fun showToastRes(resId: Int) {
        showToast(getString(resId))
    }
    /**
     * Posting to the UI thread lets callers show a toast from any thread, for example from an HTTP
     * callback. The application context is used for the toast.
     */
    fun showToast(message: String) {
        requireHostActivity().runOnUiThread {
            Toast.makeText(
                requireHostActivity().applicationContext,
                message,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    override fun onPause() {
        super.onPause()
        AppLog.log("${javaClass.simpleName} onPause")
    }
}
