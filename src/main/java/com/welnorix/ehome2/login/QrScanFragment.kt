/*
 * Scans QR codes with a camera barcode view and turns a code that carries login data into stored
 * settings, then moves on to the login screen. The view decodes continuously between onResume and
 * onPause and hands each result to decodeCallback. The callback beeps and vibrates, parses the
 * text as JSON, writes the values to the default shared preferences and calls
 * showLoginFragment(true). The SIP values go under the same keys that SipSettingsFragment shows
 * and edits.
 */
package com.welnorix.ehome2.login

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment
import org.json.JSONException
import org.json.JSONObject

class QrScanFragment : BaseFragment() {

    /**
     * Set in onCreateView, so onResume and onPause depend on the view having been created first.
     */
    private lateinit var barcodeView: CompoundBarcodeView
    /**
     * Created in onCreateView; the callback reaches it through a safe call.
     */
    private var beepManager: BeepManager? = null

    /**
     * Passed to decodeContinuous, so it runs for every decoded code. A successful code does not
     * stop scanning here.
     */
    private val decodeCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            // A result with no text skips all feedback and parsing.
            result.text?.let { text ->
                beepManager?.playBeepSoundAndVibrate()
                // This is a 200 ms vibration on top of the beep, and only on devices that report a
                // vibrator. Both happen before the JSON check, so a rejected code still gives
                // feedback.
                requireHostActivity().apply {
                    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    if (vibrator.hasVibrator())
                        vibrator.vibrate(200)
                }
                // The code must be a JSON object with the keys ip, account and password; any other
                // code is ignored and scanning goes on.
                val jsonObject = try { JSONObject(text) } catch (e: JSONException) { return }
                if (!jsonObject.has("ip") || !jsonObject.has("account") || !jsonObject.has("password")) return
                val ip = jsonObject.getString("ip")
                val account = jsonObject.getString("account")
                val password = jsonObject.getString("password")
                // The required and optional values go into one editor, and apply() saves them in
                // the background. A missing optional SIP key leaves its earlier stored value as it
                // was. For example, a code with only ip, account and password keeps the old
                // key_domain.
                PreferenceManager.getDefaultSharedPreferences(requireHostActivity()).edit().apply {
                    putString("ip", ip)
                    putString("account", account)
                    putString("password", password)
                    if (jsonObject.has("sip_server")) {
                        putString("key_domain", jsonObject.getString("sip_server"))
                    }
                    if (jsonObject.has("sip_account")) {
                        putString("key_username", jsonObject.getString("sip_account"))
                    }
                    if (jsonObject.has("sip_password")) {
                        putString("key_password", jsonObject.getString("sip_password"))
                    }
                    apply()
                }
                requireMainActivity().showLoginFragment(true)
            }
        }

        // No candidate points are drawn while scanning.
        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {

        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_qrcode, container, false)
        barcodeView = view.findViewById(R.id.barcode_scanner)
        barcodeView.decodeContinuous(decodeCallback)
        beepManager = BeepManager(activity)
        view.findViewById<View>(R.id.back).setOnClickListener {
            popParentBackStack()
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Starts the camera preview and decoding.
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        // Stops the camera, so no codes are decoded while the fragment is not in the foreground.
        barcodeView.pause()
    }

}
