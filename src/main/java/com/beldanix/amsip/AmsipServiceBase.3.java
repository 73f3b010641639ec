package com.beldanix.amsip;
import android.app.Service;
import android.os.SystemClock;
import android.os.Vibrator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class AmsipServiceBase extends Service {
	private List<AmsipCall> mAmsipCalls;
	private List<AmsipCall> mTerminatedAmsipCalls;
	private boolean mAutoExitApp;
	public AmsipTask mAmsipTask;
	private AmsipAccount mAccount;
	private final List<OnAmsipEventListener> mListeners;
	private ExecutorService mExecutorService;
	private Vibrator mVibrator;

	// Call status values used below: 0 received, 1 proceeding, 2 established, 3 terminated.
	private void onAmsipCallEventJob(final int callEvent, final long l) {
		if (l==0) return;
		final int tid = this.mAmsipTask.ameventgettid(l);
		final int cid = this.mAmsipTask.ameventgetcid(l);
		final int did = this.mAmsipTask.ameventgetdid(l);

		AmsipCall amsipCall = null;
		for (AmsipCall iamsipCall : this.mAmsipCalls) {
			if (iamsipCall.getCid()>0 && iamsipCall.getCid()==cid) {
				amsipCall = iamsipCall;
				break;
			}
		}
		if (amsipCall==null) {
			if (callEvent == 2) {
				// new incoming INVITE
				int activecall = 0;
				for (AmsipCall iamsipCall : this.mAmsipCalls) {
					if (iamsipCall.getCid()>0 && iamsipCall.getStatus() <= 2)
						activecall++;
				}
				// the INVITE may replace an existing call
				int replaces_cid = this.mAmsipTask.amsessionfindbyreplaces(l);
				if (replaces_cid>0) {
					for (AmsipCall iamsipCall : this.mAmsipCalls) {
						if (iamsipCall.getCid() == replaces_cid) {
							iamsipCall.stop();
						}
					}
				} else if (activecall >= 1) {
					this.mAmsipTask.amsessionanswer(tid, did, 486, 0);
					// start some vibration
					if (mVibrator != null) mVibrator.vibrate(new long[]{0, 300, 200, 300, 200}, -1);
					return;
				}
				AmsipLog.i("AmsipServiceBase", "NEW CALL: " + this.mAmsipTask.ameventgetrequestheader(l, "from", 0));
				amsipCall = new AmsipCall();
				amsipCall.setTid(tid);
				amsipCall.setCid(cid);
				amsipCall.setDid(did);
				amsipCall.setStatus(0);
				amsipCall.setIncomingCall(true);

				String remoteUri = this.mAmsipTask.ameventgetrequestheader(l, "P-Asserted-Identity", 0);
				if (remoteUri!=null && remoteUri.length()>0) {
					amsipCall.setRemoteUri(remoteUri);
				} else {
					amsipCall.setRemoteUri(this.mAmsipTask.ameventgetrequestheader(l, "from", 0));
				}
				remoteUri = this.mAmsipTask.ameventgetrequestheader(l, "user-agent", 0);
				amsipCall.setRemoteUserAgent(remoteUri);

				// preload audio if the account asks for it
				if (this.mAccount.key_audio_fastoutputsetup) AudioOutput.beready = true;
				if (this.mAccount.key_audio_fastinputsetup) AudioInput.beready = true;
				{
					this.mAmsipTask.amsessionanswer(tid, did, 180, 0);
				}

				synchronized (mListeners) {
					this.mAmsipCalls.add(amsipCall);
				}
				int vtupdate = this.mAmsipTask.ammessagegetrequestvideortpdirection(l);
				if (vtupdate>=0) {
					AmsipLog.i("AmsipServiceBase", "mAmsipTask.ammessagegetrequestvideortpdirection returns " + vtupdate);
					amsipCall.setVideoStarted(true);
				}
				if (replaces_cid>0) {
					amsipCall.answer(200, 1);
				} else {
					startRingtoneJob();
				}
				synchronized (mListeners) {
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallNew(amsipCall);
					}
				}
				if (replaces_cid<0) {
					this.startNewIncomingCallActivity(amsipCall);
					turnKeepScreenActiveOn();
				}
				return;
			} else {
				for (AmsipCall iamsipCall : this.mTerminatedAmsipCalls) {
					if (iamsipCall.getCid()>0 && iamsipCall.getCid()==cid) {
						AmsipLog.i("AmsipServiceBase", "CALL: event for terminated calls");
						amsipCall = iamsipCall;
						break;
					}
				}
				if (amsipCall==null) return;

				if (callEvent == 21) {
					AmsipLog.i("AmsipServiceBase", "CALL: CLOSED");
					return;
				}
				if (callEvent == 22) {
					AmsipLog.i("AmsipServiceBase", "CALL: RELEASED");
					return;
				}

				if ((callEvent == 5)
						|| (callEvent == 6)) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 1xx received");
					amsipCall.setCid(cid);
					amsipCall.setDid(did);
					// we no more want this call!
					amsipCall.stop();
					return;
				}
				if (callEvent == 7) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 2xx received");
					amsipCall.setCid(cid);
					amsipCall.setDid(did);
					// we no more want this call!
					amsipCall.stop();
					return;
				}
				if ((callEvent == 4)
						|| (callEvent == 8)
						|| (callEvent == 9)
						|| (callEvent == 10)
						|| (callEvent == 11)) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // code>=300 received");
					amsipCall.setCid(cid);
					amsipCall.setDid(did);
					// we no more want this call!
					amsipCall.stop();
					return;
				}
				if (callEvent == 14) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // new request received");
					this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
					if (amsipCall.getStatus() < 3) {
						// we no more want this call!
						amsipCall.stop();
					}
					return;
				}
				// -- non invite --
				if (callEvent == 15) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 1xx for non-invite received");
				}
				if ((callEvent == 17)
						|| (callEvent == 18)
						|| (callEvent == 19)
						|| (callEvent == 20)) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // code>=300 for non-INVITE received");
				}
				if (callEvent == 16) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 2xx for non-INVITE received");
					if (amsipCall.getStatus() < 3) {
						// we no more want this call!
						amsipCall.stop();
					}
					return;
				}
				if (callEvent == 12) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // ACK received");
					if (amsipCall.getStatus() < 3) {
						// we no more want this call!
						amsipCall.stop();
					}
					return;
				}
				if (callEvent == 16) {
					AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 2xx for non-INVITE received");
					if (amsipCall.getStatus() < 3) {
						// we no more want this call!
						amsipCall.stop();
					}
					return;
				}
			}
			return;
		}
		//--------------amsession events--------------

		if (callEvent == 3) {
			// call modified
			AmsipLog.i("AmsipServiceBase", "CALL: REINVITE");
			if (amsipCall.getStatus()==2) {
				boolean withvideo = true;
				int vtupdate = this.mAmsipTask.ammessagegetrequestvideortpdirection(l);
				if (vtupdate<0) withvideo = false;
				amsipCall.setVideoStarted(withvideo);
			}
		}
		if (callEvent == 13) {
			// call cancelled
			AmsipLog.i("AmsipServiceBase", "CALL: CANCELLED");
			if (amsipCall.getStatus()==2) {
				amsipCall.stop();
				AmsipLog.i("AmsipServiceBase", "stop call because we received CANCEL");
			} else {
				// missed call!
				amsipCall.setDescription((String) getText(R.string.missed_call));
				amsipCall.setMissedCall(true);
			}
			amsipCall.setStatus(3);

			synchronized (mListeners) {
				this.mAmsipCalls.remove(amsipCall);
				this.mTerminatedAmsipCalls.add(amsipCall);
				for (OnAmsipEventListener listener : this.mListeners) {
					listener.onAmsipEventCallRemove(amsipCall);
				}
			}
			closeAudioIfNotRequired();
		}
		if (callEvent == 12) {
			String toheader = this.mAmsipTask.ameventgetrequestheader(l, "to", 0);
			if (!toheader.toLowerCase().contains("tag=")) {
				synchronized (mListeners) {
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallInitial2xxAnswerSent(amsipCall);
					}
				}
			} else {
				// a to-tag means the 2xx answered a request inside the dialog
				synchronized (mListeners) {
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallMediaUpdate2xxAnswerSent(amsipCall);
					}
				}
			}
		}

		if (callEvent == 21) {
			AmsipLog.i("AmsipServiceBase", "CALL: CLOSED");
			amsipCall.setCid(cid);
			amsipCall.setDid(did);
			if (amsipCall.getStatus() < 2) {
				if (amsipCall.isIncomingCall()) {
					// missed call!
					amsipCall.setDescription((String) getText(R.string.missed_call));
					amsipCall.setMissedCall(true);
				}
			}
			if (amsipCall.getStatus() == 2) {
				GregorianCalendar cal = new GregorianCalendar();
				Date date = cal.getTime();
				amsipCall.setEndDate(date.getTime());
			}
			amsipCall.setStatus(3);

			synchronized (mListeners) {
				this.mAmsipCalls.remove(amsipCall);
				this.mTerminatedAmsipCalls.add(amsipCall);
				for (OnAmsipEventListener listener : this.mListeners) {
					listener.onAmsipEventCallRemove(amsipCall);
				}
			}
			closeAudioIfNotRequired();
			return;
		}
		if (callEvent == 22) {
			// call completely terminated
			AmsipLog.i("AmsipServiceBase", "CALL: RELEASED");
			amsipCall.setCid(cid);
			amsipCall.setDid(did);
			if (amsipCall.getStatus()==2) {
				GregorianCalendar cal = new GregorianCalendar();
				Date date = cal.getTime();
				amsipCall.setEndDate(date.getTime());
			}
			amsipCall.setStatus(3);

			synchronized (mListeners) {
				this.mAmsipCalls.remove(amsipCall);
				this.mTerminatedAmsipCalls.add(amsipCall);
				for (OnAmsipEventListener listener : this.mListeners) {
					listener.onAmsipEventCallRemove(amsipCall);
				}
			}
			closeAudioIfNotRequired();
			return;
		}

		//--------------amsession exosip messages--------------
		if ((callEvent == 5) || (callEvent == 6)) {
			// 1xx received
			amsipCall.setCid(cid);
			amsipCall.setDid(did);
			String s = this.mAmsipTask.ameventgetreason(l);
			int status = this.mAmsipTask.ameventgetstatuscode(l);
			String remoteUri = this.mAmsipTask.ameventgetrequestheader(l, "to", 0);

			if (amsipCall.getStatus() == 0 && status > 100) {
				amsipCall.setStatus(1);
			}

			String userAgent = this.mAmsipTask.ameventgetresponseheader(l, "user-agent", 0);
			if (userAgent!=null && userAgent.length()>0) {
				amsipCall.setRemoteUserAgent(userAgent);
			}

			AmsipLog.i("AmsipServiceBase", "CALL: " + remoteUri + " " + status + " " + s);

			if (amsipCall.getStatus() < 2) {

				synchronized (mListeners) {
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallInitial1xxAnswerReceived(amsipCall);
					}
				}

				if (amsipCall.getTransferCid() > 0) {
					if (callEvent == 6) {
						String messageBody = "SIP/2.0 " + status + " " + s + "\r\n";
						this.mAmsipTask.amsessionsendnotify(amsipCall.getTransferDid(), "active;expires=180", "message/sipfrag;version=2.0", messageBody, messageBody.length());
					}
				}
				String ct = this.mAmsipTask.ameventgetresponseheader(l, "content-type", 0);
				if (ct == null) {
					int activecall = 0;
					for (AmsipCall iamsipCall : this.mAmsipCalls) {
						if (iamsipCall.getCid() > 0 && iamsipCall.getStatus() <= 2) {
							activecall++;
						}
					}
					// this call counts itself; more than one means another call is in progress
					if (activecall > 1) {
						startRingbackJob(false);
					} else {
						startRingbackJob(true);
					}
				} else {
					AmsipLog.i("AmsipServiceBase", "Content-Type detected in provisionnal response");
					stopPlayerJob();
					AudioOutput.beready = true;
					AudioInput.beready = true;
				}
			}
		}

		if (callEvent == 7) {
			// call established
			amsipCall.setCid(cid);
			amsipCall.setDid(did);
			String s = this.mAmsipTask.ameventgetreason(l);
			int status = this.mAmsipTask.ameventgetstatuscode(l);
			String remoteUri = this.mAmsipTask.ameventgetrequestheader(l, "to", 0);
			String userAgent = this.mAmsipTask.ameventgetresponseheader(l, "user-agent", 0);
			if (userAgent!=null && userAgent.length()>0) {
				amsipCall.setRemoteUserAgent(userAgent);
			}
			AmsipLog.i("AmsipServiceBase", "CALL: " + remoteUri + " " + status + " " + s);

			if (amsipCall.getStatus() < 2) {
				amsipCall.setEstablishedDate(SystemClock.elapsedRealtime());
				amsipCall.setStatus(2);
				synchronized (mListeners) {
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallInitial2xxAnswerReceived(amsipCall);
					}
				}
				stopPlayerJob();
				setAudioInCallMode();
				setSpeakerModeOffJob();
				if (amsipCall.getTransferCid()>0) {
					String messageBody = "SIP/2.0 " + status + " " + s + "\r\n";
					this.mAmsipTask.amsessionsendnotify(amsipCall.getTransferDid(), "terminated;reason=noresource", "message/sipfrag;version=2.0", messageBody, messageBody.length());
					// we can close the old call!
					for (AmsipCall iamsipCall : this.mAmsipCalls) {
						if (iamsipCall.getCid()==amsipCall.getTransferCid()) {
							this.terminateCall(iamsipCall, "Call Transfered");
							break;
						}
					}

				}
			} else {
				synchronized (mListeners) {
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallMediaUpdate2xxAnswerReceived(amsipCall);
					}
				}
			}
			AudioOutput.beready = true;
			AudioInput.beready = true;
		}

		if ((callEvent == 4)
				|| (callEvent == 8)
				|| (callEvent == 9)
				|| (callEvent == 10)
				|| (callEvent == 11) ) {
			// call failed/timeout

			amsipCall.setCid(cid);
			amsipCall.setDid(did);
			String remoteUri = this.mAmsipTask.ameventgetresponseheader(l, "user-agent", 0);
			if (remoteUri!=null && remoteUri.length()>0) {
				amsipCall.setRemoteUserAgent(remoteUri);
			}
			String s = this.mAmsipTask.ameventgetreason(l);
			int status = this.mAmsipTask.ameventgetstatuscode(l);
			remoteUri = this.mAmsipTask.ameventgetrequestheader(l, "to", 0);

			if (status <= 0) status = 408;
			if (s == null) s = "Timeout - No Answer";

			if (amsipCall.getStatus() < 2) {
				amsipCall.setDescription((String) (status + " " + s));
			}
			AmsipLog.i("AmsipServiceBase", "CALL: " + remoteUri + " " + status + " " + s);

			if (amsipCall.getStatus() < 2 && status != 422 && status != 401 && status != 407) {
				amsipCall.setStatus(3);
				synchronized (mListeners) {
					this.mAmsipCalls.remove(amsipCall);
					this.mTerminatedAmsipCalls.add(amsipCall);
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallRemove(amsipCall);
					}
				}
				if (amsipCall.getTransferCid()>0) {
					String messageBody = "SIP/2.0 " + status + " " + s + "\r\n";
					this.mAmsipTask.amsessionsendnotify(amsipCall.getTransferDid(), "terminated;reason=noresource", "message/sipfrag;version=2.0", messageBody, messageBody.length());
				}
				closeAudioIfNotRequired();
			}
		}

		if (callEvent == 14) {
			// new request inside the call
			String route = this.mAmsipTask.ameventgetrequestheader(l, "from", 0);
			String method = this.mAmsipTask.ameventgetmethod(l);

			AmsipLog.i("AmsipServiceBase", "EXOSIP_CALL_MESSAGE_NEW: " + method + " " +route);

			if (method.equalsIgnoreCase("PRACK")) {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
			} else if (method.equalsIgnoreCase("NOTIFY")) {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
			} else if (method.equalsIgnoreCase("MESSAGE")) {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
			} else if (method.equalsIgnoreCase("REFER")) {
				String referTo = this.mAmsipTask.ameventgetrequestheader(l, "Refer-To", 0);
				initiateOutgoingCallTransfer(referTo, mAutoExitApp, cid, did);
				this.mAmsipTask.amsessionanswerrequest(tid, did, 202);
			} else if (method.equalsIgnoreCase("UPDATE")) {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
			} else if (method.equalsIgnoreCase("INFO")) {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
			} else if (method.equalsIgnoreCase("PING")) {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 200);
			} else {
				this.mAmsipTask.amsessionanswerrequest(tid, did, 405);
			}
			synchronized (mListeners) {
				for (OnAmsipEventListener listener : this.mListeners) {
					listener.onAmsipEventCallOtherRequestReceived(amsipCall);
				}
			}

			if (method.equalsIgnoreCase("BYE")) {
				if (amsipCall.getStatus() == 2) {
					GregorianCalendar cal = new GregorianCalendar();
					Date date = cal.getTime();
					amsipCall.setEndDate(date.getTime());
				}
				amsipCall.setStatus(3);
				synchronized (mListeners) {
					this.mAmsipCalls.remove(amsipCall);
					this.mTerminatedAmsipCalls.add(amsipCall);
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallRemove(amsipCall);
					}
				}
				closeAudioIfNotRequired();
			}
		}

		if ( (callEvent == 16) ) {
			// 2xx for a request inside the call
			String toheader = this.mAmsipTask.ameventgetrequestheader(l, "to", 0);
			String method = this.mAmsipTask.ameventgetmethod(l);
			AmsipLog.i("AmsipServiceBase", "2xx Answer for " + method+ ": " + toheader);

			synchronized (mListeners) {
				for (OnAmsipEventListener listener : this.mListeners) {
					listener.onAmsipEventCallOtherAnswerReceived(amsipCall);
				}
			}

			if (method.equalsIgnoreCase("BYE")) {
				synchronized (mListeners) {
					this.mAmsipCalls.remove(amsipCall);
					this.mTerminatedAmsipCalls.add(amsipCall);
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallRemove(amsipCall);
					}
				}
				closeAudioIfNotRequired();
			}
		}

		if ( (callEvent == 16) ) {
			// 2xx for CANCEL
			AmsipLog.i("AmsipServiceBase", "CALL: EXOSIP_CALL_MESSAGE_ANSWERED // 2xx for non-INVITE received");
			String method = this.mAmsipTask.ameventgetmethod(l);

			if (method.equalsIgnoreCase("CANCEL")) {
				AmsipLog.i("AmsipServiceBase", "CALL: EXOSIP_CALL_MESSAGE_ANSWERED // 2xx for CANCEL received // waiting for 487");
				synchronized (mListeners) {
					this.mAmsipCalls.remove(amsipCall);
					this.mTerminatedAmsipCalls.add(amsipCall);
					for (OnAmsipEventListener listener : this.mListeners) {
						listener.onAmsipEventCallRemove(amsipCall);
					}
				}
				closeAudioIfNotRequired();
			}
		}
	}
	private void onAmsipRegistrationEvent(final int mCurrent_status_event, final long l) {
		try {
			mExecutorService.execute(new Runnable() {
				public void run() {
					AmsipLog.i("AmsipServiceBase", "job(start) onAmsipRegistrationEventJob");
					onAmsipRegistrationEventJob(mCurrent_status_event, l);
					mAmsipTask.ameventrelease(l);
					AmsipLog.i("AmsipServiceBase", "job(end) onAmsipRegistrationEventJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "job(failure) onAmsipRegistrationEventJob");
			e.printStackTrace();
		}
	}

}
