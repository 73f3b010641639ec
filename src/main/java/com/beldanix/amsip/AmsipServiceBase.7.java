package com.beldanix.amsip;
import android.app.Service;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.TextUtils;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Base service for calls. Call actions are queued on mExecutorService as jobs rather than run on
 * the caller's thread. Subclasses supply the incoming-call screen.
 */
public abstract class AmsipServiceBase extends Service {

	private AmsipAccount mAccount;
	private AmsipNotificationManager mAmsipNotificationManager;
	public AmsipTask mAmsipTask;
	private ExecutorService mExecutorService;
	private NetworkBroadcastReceiver networkBroadcastReceiver;
	private boolean broadcastReceiversIsInitialized;
	private boolean mBluetoothDeviceIsConnected;
	private final List<OnAmsipEventListener> mListeners;
	private boolean mBluetoothScoOn;

	/* reject an incoming call */

	public void rejectCall(final AmsipCall pCall, int code,
			final String description) {
		if (mAmsipTask == null) {
			return;
		}
		// Jobs are queued only while the task thread is started and running. Otherwise the request
		// is dropped with no log.
		if (mAmsipTask.thread_started == true && mAmsipTask.running == true) {
			// code is not final, so it is copied for use inside the anonymous Runnable.
			final int jcode = code;
			try {
				mExecutorService.execute(new Runnable() {
					@Override
					public void run() {
						AmsipLog.i("AmsipServiceBase","job(start) rejectCallJob");
						rejectCallJob(pCall, jcode, description);
						AmsipLog.i("AmsipServiceBase","job(end) rejectCallJob");
					}
				});
			} catch (Exception e) {
				AmsipLog.e("AmsipServiceBase","job(failure) rejectCallJob");
				e.printStackTrace();
			}
		}
	}

	public void removeListener(final OnAmsipEventListener pListener) {
		// All access to mListeners must hold this same lock. Removing a listener that is not
		// present changes nothing.
		synchronized (mListeners) {
			AmsipLog.i("AmsipServiceBase","mListeners -> removeListener");
			mListeners.remove(pListener);
			AmsipLog.i("AmsipServiceBase","mListeners <- removeListener");
		}
	}

	public void restartNetworkDetection() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, so nothing is done before initialisation.
		if (broadcastReceiversIsInitialized == false) {
			return;
		}
		unregisterReceiver(networkBroadcastReceiver);
		// Both remembered networks are cleared before registering again, so the receiver starts
		// with none.
		networkBroadcastReceiver.previous_network = null;
		networkBroadcastReceiver.current_active_network = null;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkBroadcastReceiver, intentFilter);
	}
	
	/* send a DTMF */

	public void sendDtmfCall(final AmsipCall pCall, final String dtmf) {
		if (mAmsipTask == null) {
			return;
		}
		if (mAmsipTask.thread_started == true && mAmsipTask.running == true) {
			final String dtmf2 = dtmf;
			try {
				mExecutorService.execute(new Runnable() {
					@Override
					public void run() {
						AmsipLog.i("AmsipServiceBase","job(start) sendDtmfCallJob");
						sendDtmfCallJob(pCall, dtmf2);
						AmsipLog.i("AmsipServiceBase","job(end) sendDtmfCallJob");
					}
				});
			} catch (Exception e) {
				AmsipLog.e("AmsipServiceBase","job(failure) sendDtmfCallJob");
				e.printStackTrace();
			}
		}
	}

	public void setAccount(final AmsipAccount pAccount) {
		mAccount = pAccount;
	}

	public void setAmsipNotificationManager(final AmsipNotificationManager pAmsipNotificationManager) {
		mAmsipNotificationManager = pAmsipNotificationManager;
	}

	/**
	 * Unlike the call actions, this queues without checking mAmsipTask.
	 */
	public void setSpeakerModeOff() {
		try {
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase","job(start) setSpeakerModeOffJob");
					setSpeakerModeOffJob();
					// Both restart flags are raised on the executor thread, only after the mode
					// switch job returns.
					AudioInput.restart = true;
					AudioOutput.restart = true;
					AmsipLog.i("AmsipServiceBase","job(end) setSpeakerModeOffJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase","job(failure) setSpeakerModeOffJob");
			e.printStackTrace();
		}
	}

	public void setSpeakerModeOn() {
		try {
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase","job(start) setSpeakerModeOnJob");
					setSpeakerModeOnJob();
					AudioInput.restart = true;
					AudioOutput.restart = true;
					AmsipLog.i("AmsipServiceBase","job(end) setSpeakerModeOnJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase","job(failure) setSpeakerModeOnJob");
			e.printStackTrace();
		}
	}

	/**
	 * Needs mAccount and mAmsipTask set beforehand. Audio codecs fill at most 10 slots, packed
	 * from slot 0 in list order.
	 */
	public void setupAudioCodecs() {
		int payload = mAccount.key_telephoneevent_payload;
		// only dynamic payload types are accepted for telephone-event
		if (payload >= 96 && payload <= 127) {
			mAmsipTask.amoptionsetoptioninteger(1039, payload);
		}
		// disable every audio codec slot first
		for (int slot = 0; slot < 10; slot++) {
			mAmsipTask.amcodecinfomodify(slot, 0, "PCMU/8000", 0, 0, 0);
		}
		String codecList = mAccount.key_audiocodec_list;
		if (codecList == null) {
			mAmsipTask.amcodecinfomodify(0, 1, "OPUS/48000", 65, 1, 1);
			mAmsipTask.amcodecinfomodify(1, 1, "GSM/8000", 0, 0, 0);
			mAmsipTask.amcodecinfomodify(2, 1, "PCMU/8000", 0, 0, 0);
			mAmsipTask.amcodecinfomodify(3, 1, "PCMA/8000", 0, 0, 0);
			return;
		}
		String[] codecs = TextUtils.split(codecList, "\u201a\u2017\u201a");
		int idx = 0;
		for (String codec : codecs) {
			if (idx >= 10) {
				break;
			}
			boolean enabled = false;
			int codecSetting = 0;
			int codecFlag = 0;
			int codecOption = 0;
			if (codec.equalsIgnoreCase("SILK/16000")) {
				enabled = mAccount.key_audiocodec_silkwb;
			} else if (codec.equalsIgnoreCase("OPUS/48000")) {
				enabled = mAccount.key_audiocodec_opus;
				codecSetting = 65;
				codecFlag = 1;
				codecOption = 1;
			} else if (codec.equalsIgnoreCase("iSAC/16000")) {
				enabled = mAccount.key_audiocodec_isac16;
			} else if (codec.equalsIgnoreCase("speex/16000")) {
				enabled = mAccount.key_audiocodec_speex16;
				// In wifi mode speex gets setting 6 with flag and option 0; otherwise setting 2
				// with flag and option 1.
				if (mAccount.key_wifi_mode) {
					codecSetting = 6;
				} else {
					codecSetting = 2;
					codecFlag = 1;
					codecOption = 1;
				}
			} else if (codec.equalsIgnoreCase("g722/8000")) {
				enabled = mAccount.key_audiocodec_g722;
			} else if (codec.equalsIgnoreCase("SILK/8000")) {
				enabled = mAccount.key_audiocodec_silknb;
			} else if (codec.equalsIgnoreCase("speex/8000")) {
				enabled = mAccount.key_audiocodec_speex8;
				if (mAccount.key_wifi_mode) {
					codecSetting = 6;
				} else {
					codecSetting = 2;
					codecFlag = 1;
					codecOption = 1;
				}
			} else if (codec.equalsIgnoreCase("iLBC/8000")) {
				enabled = mAccount.key_audiocodec_ilbc;
				codecSetting = 30;
			} else if (codec.equalsIgnoreCase("gsm/8000")) {
				enabled = mAccount.key_audiocodec_gsm;
			} else if (codec.equalsIgnoreCase("PCMU/8000")) {
				enabled = mAccount.key_audiocodec_pcmu;
			} else if (codec.equalsIgnoreCase("PCMA/8000")) {
				enabled = mAccount.key_audiocodec_pcma;
			} else if (codec.equalsIgnoreCase("g729/8000")) {
				enabled = mAccount.key_audiocodec_g729;
			} else {
				AmsipLog.i("AmsipServiceBase","unknown codec from preference: " + codec);
			}
			if (enabled) {
				AmsipLog.i("AmsipServiceBase","audio codec enabled: idx=[" + idx + "] codec=[" + codec + "]");
				// idx only moves on a 0 return, so a codec that is refused leaves its slot to the
				// next one. With OPUS, g729 and PCMU enabled and g729 refused, OPUS takes slot 0
				// and PCMU slot 1.
				if (mAmsipTask.amcodecinfomodify(idx, 1, codec, codecSetting, codecFlag, codecOption) == 0) {
					idx++;
				}
			}
		}
		// fall back to the default codec set when nothing could be enabled
		if (idx == 0) {
			mAmsipTask.amcodecinfomodify(0, 1, "OPUS/48000", 65, 1, 1);
			mAmsipTask.amcodecinfomodify(1, 1, "GSM/8000", 0, 0, 0);
			mAmsipTask.amcodecinfomodify(2, 1, "PCMU/8000", 0, 0, 0);
			mAmsipTask.amcodecinfomodify(3, 1, "PCMA/8000", 0, 0, 0);
		}
	}

	/**
	 * Needs mAccount and mAmsipTask set. A null key_rtp_profile throws at equalsIgnoreCase.
	 */
	public void setupPreferenceSecondary() {
		if (mAccount.key_wifi_mode == true) {
			mAmsipTask.amcodecattrmodify(0, 0);
		} else {
			mAmsipTask.amcodecattrmodify(0, 30);
		}

		mAmsipTask.amvideocodecattrmodify(
				mAccount.key_videouploadrate, mAccount.key_videodownloadrate);

		mAmsipTask.amoptionsetoptioninteger(
				1009, mAccount.key_dscp_audio);

		mAmsipTask.amoptionsetoptioninteger(
				1010, mAccount.key_dscp_video);

		// Null and empty strings both send "", so an earlier server or login set by a previous
		// call is overwritten.
		if (mAccount.key_stunserver != null
				&& mAccount.key_stunserver.length() > 0) {
			mAmsipTask.amoptionsetoptionstring(
					1019, mAccount.key_stunserver);
		} else {
			mAmsipTask.amoptionsetoptionstring(
					1019, "");
		}
		if (mAccount.key_turnserver != null
				&& mAccount.key_turnserver.length() > 0) {
			mAmsipTask.amoptionsetoptionstring(
					1020, mAccount.key_turnserver);
		} else {
			mAmsipTask.amoptionsetoptionstring(
					1020, "");
		}
		if (mAccount.key_turnlogin != null
				&& mAccount.key_turnlogin.length() > 0) {
			mAmsipTask.amoptionsetoptionstring(
					1026, mAccount.key_turnlogin);
		} else {
			mAmsipTask.amoptionsetoptionstring(
					1026, "");
		}
		if (mAccount.key_turnpassword != null
				&& mAccount.key_turnpassword.length() > 0) {
			mAmsipTask.amoptionsetoptionstring(
					1027, mAccount.key_turnpassword);
		} else {
			mAmsipTask.amoptionsetoptionstring(
					1027, "");
		}
		mAmsipTask.amoptionsetoptioninteger(
				1002, 1);

		// The "RTP" and "SRTP" short forms are mapped first so they take the RTP/AVP and RTP/SAVP
		// branches below.
		String prof = mAccount.key_rtp_profile;
		if (prof.equalsIgnoreCase("RTP")) {
			prof = "RTP/AVP";
		} else if (prof.equalsIgnoreCase("SRTP")) {
			prof = "RTP/SAVP";
		}

		// Only this profile sets option 1006 to 1. It still sends RTP/AVP in 1014 and 1015.
		if (prof.equalsIgnoreCase("RTP/AVP (+optional SRTP)")) {
			mAmsipTask.amoptionsetoptioninteger(
					1006, 1);
		} else {
			mAmsipTask.amoptionsetoptioninteger(
					1006, 0);
		}

		if (prof.equalsIgnoreCase("RTP/AVP (+optional SRTP)")
				|| prof.equalsIgnoreCase("RTP/AVP")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "RTP/AVP");
			mAmsipTask
					.amoptionsetoptionstring(
							1015, "RTP/AVP");
		} else if (prof.equalsIgnoreCase("RTP/AVPF")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "RTP/AVPF");
			mAmsipTask.amoptionsetoptionstring(
					1015, "RTP/AVPF");
		} else if (prof.equalsIgnoreCase("RTP/SAVP")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "RTP/SAVP");
			mAmsipTask.amoptionsetoptionstring(
					1015, "RTP/SAVP");
		} else if (prof.equalsIgnoreCase("RTP/SAVPF")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "RTP/SAVPF");
			mAmsipTask
					.amoptionsetoptionstring(
							1015, "RTP/SAVPF");
		} else if (prof.equalsIgnoreCase("UDP/TLS/RTP/SAVP")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "UDP/TLS/RTP/SAVP");
			mAmsipTask
					.amoptionsetoptionstring(
							1015, "UDP/TLS/RTP/SAVP");
		} else if (prof.equalsIgnoreCase("UDP/TLS/RTP/AVPF")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "UDP/TLS/RTP/AVPF");
			mAmsipTask.amoptionsetoptionstring(
					1015, "UDP/TLS/RTP/AVPF");
		} else if (prof.equalsIgnoreCase("UDP/TLS/RTP/SAVPF")) {
			mAmsipTask.amoptionsetoptionstring(
					1014, "UDP/TLS/RTP/SAVPF");
			mAmsipTask.amoptionsetoptionstring(
					1015, "UDP/TLS/RTP/SAVPF");
		}
		mAmsipTask.amoptionsetoptioninteger(
				1001, mAccount.key_rtp_port_range);
		mAmsipTask.amoptionsetjittermode(-40); /* -40=audio, -20=video */
		mAmsipTask.amoptionvideosetjittermode(-20); /* -40=audio, -20=video */
	}

	/**
	 * Same scheme as the audio codecs, with 5 video slots. The preference load runs before any
	 * key_videocodec_* field is read below.
	 */
	public void setupVideoCodecs() {
		mAccount.OnloadPreferenceVideoCodecs(this);
		// disable every video codec slot first
		for (int slot = 0; slot < 5; slot++) {
			mAmsipTask.amvideocodecinfomodify(slot, 0, "VP8/90000", 0, 0, 0);
		}
		String codecList = mAccount.key_videocodec_list;
		if (codecList == null) {
			mAmsipTask.amvideocodecinfomodify(0, 1, "VP8/90000", 0, 0, 0);
			mAmsipTask.amvideocodecinfomodify(1, 1, "H264/90000", 1, 0, 0);
			mAmsipTask.amvideocodecinfomodify(2, 1, "H263-1998/90000", 0, 0, 0);
			return;
		}
		String[] codecs = TextUtils.split(codecList, "\u201a\u2017\u201a");
		int idx = 0;
		for (String codec : codecs) {
			if (idx >= 5) {
				break;
			}
			boolean enabled = false;
			int codecSetting = 0;
			if (codec.equalsIgnoreCase("VP8/90000")) {
				enabled = mAccount.key_videocodec_vp8;
			} else if (codec.equalsIgnoreCase("VP9/90000")) {
				enabled = mAccount.key_videocodec_vp9;
			} else if (codec.equalsIgnoreCase("H264/90000")) {
				enabled = mAccount.key_videocodec_h264;
				codecSetting = 1;
			} else if (codec.equalsIgnoreCase("MP4V-ES/90000")) {
				enabled = mAccount.key_videocodec_mp4v;
			} else if (codec.equalsIgnoreCase("H263-1998/90000")) {
				enabled = mAccount.key_videocodec_h2631998;
			} else if (codec.equalsIgnoreCase("H263/90000")) {
				enabled = mAccount.key_videocodec_h263;
			} else if (codec.equalsIgnoreCase("XVP9/90000")) {
				enabled = mAccount.key_videocodec_xvp9;
			} else {
				AmsipLog.e("AmsipServiceBase","unknown codec from preference: " + codec);
			}
			if (enabled && mAmsipTask.amvideocodecinfomodify(idx, 1, codec, codecSetting, 0, 0) == 0) {
				idx++;
			}
		}
		// fall back to the default codec set when nothing could be enabled
		if (idx == 0) {
			mAmsipTask.amvideocodecinfomodify(0, 1, "VP8/90000", 0, 0, 0);
			mAmsipTask.amvideocodecinfomodify(1, 1, "H264/90000", 1, 0, 0);
			mAmsipTask.amvideocodecinfomodify(2, 1, "H263-1998/90000", 0, 0, 0);
		}
	}

	public abstract void startNewIncomingCallActivity(AmsipCall call);

	public void stopPlayer() {
		try {
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase","job(start) stopPlayerJob");
					stopPlayerJob();
					AmsipLog.i("AmsipServiceBase","job(end) stopPlayerJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase","job(failure) stopPlayerJob");
			e.printStackTrace();
		}
	}

	public void terminateCall(final AmsipCall pCall, final String description) {
		if (mAmsipTask == null) {
			return;
		}
		if (mAmsipTask.thread_started == true && mAmsipTask.running == true) {

			try {
				mExecutorService.execute(new Runnable() {
					@Override
					public void run() {
						AmsipLog.i("AmsipServiceBase","job(start) terminateCallJob");
						terminateCallJob(pCall, description);
						AmsipLog.i("AmsipServiceBase","job(end) terminateCallJob");
					}
				});
			} catch (Exception e) {
				AmsipLog.e("AmsipServiceBase","job(failure) terminateCallJob");
				e.printStackTrace();
			}
		}
	}

	public void toggleBluetoothSupport() {
        // Logs whether this runs on the main thread.
        AmsipLog.i("AmsipServiceBase",
				"UI="+(Looper.getMainLooper().getThread() == Thread.currentThread())
				+" toggleBluetoothSupport");
		// The connection state is refreshed before being read. With no device connected the toggle
		// does nothing.
		checkIfBluetoothDeviceIsConnected();
		if (!mBluetoothDeviceIsConnected) {
			return;
		}
		// mBluetoothScoOn picks the direction, so stopping or starting routing must keep it
		// current.
		if (mBluetoothScoOn) {
			stopRoutingAudioToBluetooth();
		} else {
			startRoutingAudioToBluetooth();
		}
	}

	public void unmuteCall(final AmsipCall pCall) {
		if (mAmsipTask == null) {
			return;
		}
		if (mAmsipTask.thread_started == true && mAmsipTask.running == true) {

			try {
				mExecutorService.execute(new Runnable() {
					@Override
					public void run() {
						AmsipLog.i("AmsipServiceBase","job(start) unmuteCallJob");
						unmuteCallJob(pCall);
						AmsipLog.i("AmsipServiceBase","job(end) unmuteCallJob");
					}
				});
			} catch (Exception e) {
				AmsipLog.e("AmsipServiceBase","job(failure) unmuteCallJob");
				e.printStackTrace();
			}
		}
	}

}
