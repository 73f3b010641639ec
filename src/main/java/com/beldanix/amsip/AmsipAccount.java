/*
 * Holds one SIP account (domain, user id, password, transport, proxy and register interval) and a
 * large set of public network, audio and video defaults. isDefined and getIdentity are derived
 * from the domain and user id, and the other getters return stored values. The empty
 * OnloadPreference* hooks let a subclass overwrite the public fields from its own storage before
 * each group is read.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.text.TextUtils;

/**
 * SIP account and media settings read by AmsipServiceBase. The key_* fields hold the defaults;
 * a subclass may set them and reload them in the OnloadPreference* methods, which the service
 * calls before it applies each group of settings. Codec lists are joined with "\u201a\u2017\u201a".
 */
public class AmsipAccount {

    private String domain;
    private String userid;
    private String passwd;
    /**
     * Defaults to "UDP"; only setTransport changes it.
     */
    private String transport = "UDP";
    /**
     * Empty rather than null, and there is no setter, so it keeps this value.
     */
    private String outboundProxy = "";
    /**
     * 3600 seconds, so by default registration is renewed every hour.
     */
    private int registerInterval = 3600;
    /**
     * Read through getKey_debug_level; there is no setter, so it stays 0.
     */
    private int key_debug_level = 0;
    private boolean echoCancellation = true;

    public String app_name = "amsip";
    public String app_version = "1.0";

    /* network */
    public boolean key_wifi_mode = false;
    public boolean key_ipv6 = false;
    public boolean key_automaticmasquerading = false;
    /**
     * 5060 is the standard SIP port.
     */
    public int key_local_sip_port = 5060;
    public int key_dscp_sip = 0;
    public int key_dscp_audio = 0;
    public int key_dscp_video = 0;
    public String key_sip_instance = null;
    public String key_pnprovider = null;
    public String key_pnparam = null;
    public String key_pnprid = null;
    public String key_stunserver = null;
    public String key_turnserver = null;
    public String key_turnlogin = null;
    public String key_turnpassword = null;
    /**
     * "RTP/AVP" is the plain RTP audio/video profile as it is written in SDP.
     */
    public String key_rtp_profile = "RTP/AVP";
    public int key_rtp_port_range = 0;
    public boolean key_enum_e164arpa = false;
    public boolean key_enum_enumererorg = false;
    public boolean key_enum_bypass_provider = false;

    /* audio */
    public int key_samplerate = 16000;
    public String key_dtmfmode = "telephone-event";
    /**
     * 101 lies in the dynamic RTP payload range 96–127 and is the payload type for telephone-event
     * packets.
     */
    public int key_telephoneevent_payload = 101;
    public boolean key_audio_fastoutputsetup = false;
    public boolean key_audio_fastinputsetup = false;
    public boolean key_use_opusbychunk_recorder = false;
    public boolean key_haveearpiecemode = true;
    public String key_apm_alternative = "0";
    public boolean key_apm_in_earpiecemode = false;
    public boolean key_echo_limiter = false;
    /**
     * These four have no initializer, so they start at 0.
     */
    public float key_threshold;
    public float key_speed;
    public float key_force;
    public int key_sustain;
    public boolean key_agc = false;
    public boolean key_noisesuppression = false;
    public boolean key_highpassfilter = false;
    /**
     * All four gains default to 1.0, with one input/output pair for each speaker state.
     */
    public float key_inputgain_speakeroff = 1.0f;
    public float key_outputgain_speakeroff = 1.0f;
    public float key_inputgain_speakeron = 1.0f;
    public float key_outputgain_speakeron = 1.0f;

    /**
     * The six entries are exactly the codecs whose flags below default to true. silk, isac, g722,
     * ilbc and g729 have flags but no entry. Each entry is a name/clock-rate pair, and entries are
     * separated by the sequence given in the class comment.
     */
    public String key_audiocodec_list = "OPUS/48000\u201a\u2017\u201aspeex/16000\u201a\u2017\u201aspeex/8000\u201a\u2017\u201agsm/8000\u201a\u2017\u201aPCMU/8000\u201a\u2017\u201aPCMA/8000";
    public boolean key_audiocodec_opus = true;
    public boolean key_audiocodec_speex16 = true;
    public boolean key_audiocodec_speex8 = true;
    public boolean key_audiocodec_gsm = true;
    public boolean key_audiocodec_pcmu = true;
    public boolean key_audiocodec_pcma = true;
    public boolean key_audiocodec_silkwb = false;
    public boolean key_audiocodec_silknb = false;
    public boolean key_audiocodec_isac16 = false;
    public boolean key_audiocodec_g722 = false;
    public boolean key_audiocodec_ilbc = false;
    public boolean key_audiocodec_g729 = false;

    /* video */
    public boolean key_video_out_opengl = true;
    public boolean key_video_enableinoutgoingcalls = false;
    public int key_videouploadrate = 512;
    public int key_videodownloadrate = 512;
    public boolean key_videocodec_h264_hw_encoder = false;
    public boolean key_videocodec_h264_hw_decoder = false;
    public String key_h264_hardware_encoder_name = "default";
    public String key_h264_hardware_decoder_name = "default";
    /**
     * Five entries, but only the VP8 and H264 flags default to true. vp9 and xvp9 have flags and
     * no entry.
     */
    public String key_videocodec_list = "VP8/90000\u201a\u2017\u201aH264/90000\u201a\u2017\u201aMP4V-ES/90000\u201a\u2017\u201aH263-1998/90000\u201a\u2017\u201aH263/90000";
    public boolean key_videocodec_vp8 = true;
    public boolean key_videocodec_h264 = true;
    public boolean key_videocodec_mp4v = false;
    public boolean key_videocodec_h2631998 = false;
    public boolean key_videocodec_h263 = false;
    public boolean key_videocodec_vp9 = false;
    public boolean key_videocodec_xvp9 = false;

    /**
     * True once both the domain and the user id are known.
     */
    public boolean isDefined() {
        // TextUtils.isEmpty treats null and "" alike, so either field missing gives false.
        return !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(userid);
    }

    /**
     * The account's address of record, e.g. "sip:1001@example.org".
     */
    public String getIdentity() {
        // Meaningful only when isDefined is true, because string concatenation turns a null part
        // into the text "null".
        return "sip:" + userid + "@" + domain;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getOutboundProxy() {
        return outboundProxy;
    }

    /**
     * In seconds.
     */
    public int getRegisterInterval() {
        return registerInterval;
    }

    public int getKey_debug_level() {
        return key_debug_level;
    }

    public boolean isEchoCancellation() {
        return echoCancellation;
    }

    /**
     * The base versions do nothing, so the field defaults stand unless a subclass reloads them.
     */
    public void OnloadPreferenceMain(Context appctx) {
    }

    public void OnloadPreferenceAudioCodecs(Context appctx) {
    }

    public void OnloadPreferenceVideoCodecs(Context appctx) {
    }

    public void OnloadPreferenceSecondary(Context appctx) {
    }

    public void OnloadPreferenceVoice(Context appctx) {
    }

    public void OnloadPreferenceOther(Context appctx) {
    }
}
