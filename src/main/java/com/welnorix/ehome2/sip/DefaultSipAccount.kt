/*
 * Configures an AmsipAccount with fixed codec flags and UDP transport, and overrides each
 * preference-loading hook shown with an empty body, so none of them reads any preferences here.
 */
package com.welnorix.ehome2.sip

import android.content.Context
import com.beldanix.amsip.AmsipAccount

class DefaultSipAccount : AmsipAccount() {

    init {
        // Set default values
        key_audiocodec_opus = false
        key_audiocodec_speex16 = false
        key_audiocodec_speex8 = false
        key_audiocodec_gsm = false
        key_videocodec_vp8 = false
        // Of the codec flags set here, only the three video flags from this line down are on; the
        // four audio flags and vp8 are off.
        key_videocodec_mp4v = true
        key_videocodec_h2631998 = true
        key_videocodec_h263 = true
        setTransport("UDP")
    }

    override fun OnloadPreferenceAudioCodecs(appctx: Context?) {

    }

    override fun OnloadPreferenceMain(appctx: Context?) {
        // Override the default implementation to do nothing
    }

    override fun OnloadPreferenceOther(appctx: Context?) {}
    override fun OnloadPreferenceSecondary(appctx: Context?) {}
    override fun OnloadPreferenceVideoCodecs(appctx: Context?) {}
    override fun OnloadPreferenceVoice(appctx: Context?) {

    }
}
