/*
 * Lets the user edit the three SIP settings kept in the default shared preferences under
 * key_domain, key_username and key_password. onCreateView fills the fields from the stored values,
 * and onPause writes the field text back. Edits are therefore saved whenever the fragment leaves
 * the foreground, with no explicit save step.
 */
package com.welnorix.ehome2.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment

class SipSettingsFragment : BaseFragment() {

    /**
     * Assigned in onCreateView and read again in onPause.
     */
    private lateinit var domainEdit: EditText
    private lateinit var accountEdit: EditText
    private lateinit var passwordEdit: EditText

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_sip, container, false)
        root.findViewById<View>(R.id.back).setOnClickListener {
            popParentBackStack()
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireHostActivity())
        // Unset keys fall back to an empty string, so first use shows empty fields.
        val domain = prefs.getString("key_domain", "")
        val account = prefs.getString("key_username", "")
        val password = prefs.getString("key_password", "")
        domainEdit = root.findViewById(R.id.domain)
        accountEdit = root.findViewById(R.id.sip_account)
        passwordEdit = root.findViewById(R.id.sip_password)

        domainEdit.setText(domain)
        accountEdit.setText(account)
        passwordEdit.setText(password)
        return root
    }

    override fun onPause() {
        super.onPause()
        // All three fields are written, even empty ones. A cleared field stores an empty string
        // rather than removing the key.
        PreferenceManager.getDefaultSharedPreferences(requireHostActivity()).edit().apply {
            putString("key_domain", domainEdit.text.toString())
            putString("key_username", accountEdit.text.toString())
            putString("key_password", passwordEdit.text.toString())
            apply()
        }
    }

}
