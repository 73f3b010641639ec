package com.beldanix.amsip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

/**
 * Base service running the amsip stack: call control jobs, Bluetooth headset and
 * A2DP profile handling, audio and screen state, codec setup, and the call event dispatch.
 */
public abstract class AmsipServiceBase extends Service {

	private static AmsipServiceBase mAmsipService = null;
	private final List<OnAmsipEventListener> mListeners;

	private AmsipAccount mAccount = null;
	public AmsipLicenseCheck lcv = null;

	public AmsipTask mAmsipTask = null;

	/**
	 * Default only; initAmsipLayer replaces it with a random port.
	 */
	public static int mMssocketreader_videoport = 5676;

	private ExecutorService mExecutorService;

	private List<AmsipCall> mAmsipCalls;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothHeadset mBluetoothHeadset = null;
	private BluetoothA2dp mBluetoothA2dp = null;
	private boolean mBluetoothDeviceIsConnected=false;

	private boolean mSpeakerModeOn = false;
	private boolean amreset_done = false;
	/**
	 * Like the other call jobs, returns -1 when the task is missing or its thread is not running.
	 */
	private int answerCallJob(AmsipCall call) {
		if (mAmsipTask == null) {
			return -1;
		}
		if (mAmsipTask.thread_started == false || mAmsipTask.running == false)
			return -1;

		int i = call.answer(200, 1);
		// Only a successful answer switches from player and speaker to in-call audio.
		if (i >= 0) {
			stopPlayerJob();
			setSpeakerModeOffJob();
			setAudioInCallMode();
		}
		return i;
	}


	@SuppressLint("NewApi")
	private void checkBluetoothDevice(Context mContext) {
		// Opens the adapter only once. Every failure path below resets it to null so a later call
		// can retry.
		if (mBluetoothAdapter != null) {
			AmsipLog.i("AmsipServiceBase", "mBluetoothAdapter is already opened");
			return;
		}

		try {
			if (Build.VERSION.SDK_INT >= 18) {
				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				if (bluetoothManager == null)
					return;
				mBluetoothAdapter = bluetoothManager.getAdapter();
			} else {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
		} catch (Exception exception) {
			AmsipLog
					.e("AmsipServiceBase",
							"Unable get bluetooth adapter",
							exception);
			mBluetoothAdapter = null;
		}
		
		if (mBluetoothAdapter == null)
			return;

		try {
			// With Bluetooth off, all profile state is cleared so no stale headset is used.
			if (mBluetoothAdapter.isEnabled() == false) {
				// Bluetooth is not enabled
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected=false;
				return;
			}
		} catch (SecurityException e) {
			// We need Bluetooth permission to check if BT is enabled
			// app will continue but wont support bluetooth
			AmsipLog.e("AmsipServiceBase", "SecurityException occured // bluetooth support is not granted...",
					e);
			mBluetoothAdapter = null;
			return;
		}
		// Set up the proxy object to connect to the Bluetooth Headset
		// service.
		BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {

			// Runs asynchronously after getProfileProxy. The headset and A2DP fields stay null
			// until this callback arrives.
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				AmsipLog.i("AmsipServiceBase","bluetooth: onServiceConnected");
				try {
					if (profile == BluetoothProfile.A2DP) {
						mBluetoothA2dp = (BluetoothA2dp) proxy;
						AmsipLog.i("AmsipServiceBase","bluetooth: onServiceConnected BluetoothProfile.A2DP");
					}
					if (profile == BluetoothProfile.HEADSET) {
						mBluetoothHeadset = (BluetoothHeadset) proxy;
						AmsipLog.i("AmsipServiceBase","bluetooth: onServiceConnected BluetoothProfile.HEADSET");
						
						for (BluetoothDevice device : mBluetoothHeadset.getConnectedDevices()) {											
							if (mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
								AmsipLog.i("AmsipServiceBase","bluetooth: onServiceConnected headset device connected: "+device);
								mBluetoothDeviceIsConnected=true;
							}
						}
					}
				} catch (SecurityException e) {
					// We need Bluetooth permission to check if BT is enabled
					AmsipLog.e("AmsipServiceBase", "SecurityException occured // onServiceConnected // bluetooth support is not granted...",
							e);
					// Any failure in a callback drops all Bluetooth state, including the adapter,
					// so the next check starts over.
					mBluetoothAdapter = null;
					mBluetoothA2dp = null;
					mBluetoothHeadset = null;
					mBluetoothDeviceIsConnected = false;
				} catch (Exception e) {
					AmsipLog.e("AmsipServiceBase", "Exception occured // onServiceConnected // bluetooth support is broken...",
							e);
					mBluetoothAdapter = null;
					mBluetoothA2dp = null;
					mBluetoothHeadset = null;
					mBluetoothDeviceIsConnected=false;
				}
					
			}

			public void onServiceDisconnected(int profile) {
				AmsipLog.i("AmsipServiceBase","bluetooth: onServiceDisconnected");
				try {
					if (profile == BluetoothProfile.A2DP) {
						mBluetoothA2dp = null;
						AmsipLog.i("AmsipServiceBase","bluetooth: onServiceDisconnected BluetoothProfile.A2DP");
					}
					if (profile == BluetoothProfile.HEADSET) {
						mBluetoothHeadset = null;
						AmsipLog.i("AmsipServiceBase","bluetooth: onServiceDisconnected BluetoothProfile.HEADSET");
						
					}
				} catch (SecurityException e) {
					// We need Bluetooth permission to check if BT is enabled
					AmsipLog.e("AmsipServiceBase", "SecurityException occured // onServiceDisconnected // bluetooth support is not granted...",
							e);
					mBluetoothAdapter = null;
					mBluetoothA2dp = null;
					mBluetoothHeadset = null;
					mBluetoothDeviceIsConnected=false;
				} catch (Exception e) {
					AmsipLog.e("AmsipServiceBase", "Exception occured // onServiceDisconnected // bluetooth support is broken...",
							e);
					mBluetoothAdapter = null;
					mBluetoothA2dp = null;
					mBluetoothHeadset = null;
					mBluetoothDeviceIsConnected=false;
				}
			}
		};
		mBluetoothAdapter.getProfileProxy(mContext, serviceListener,
				BluetoothProfile.HEADSET);

		mBluetoothAdapter.getProfileProxy(mContext, serviceListener,
				BluetoothProfile.A2DP);
	}

	@TargetApi(11)
	private void checkIfBluetoothDeviceIsConnected() {
		
		try {
			// Reset before scanning so a headset that went away does not stay marked as connected.
			// Only headset devices set the flag; A2DP devices are only logged.
			mBluetoothDeviceIsConnected=false;
			if (mBluetoothHeadset != null) {
				for (BluetoothDevice device : mBluetoothHeadset.getConnectedDevices()) {
					
					if (mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
						AmsipLog.i("AmsipServiceBase","bluetooth: checkIfBluetoothDeviceIsConnected headset device connected: "+device);
						mBluetoothDeviceIsConnected=true;
					}
					else if (mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
						AmsipLog.i("AmsipServiceBase","bluetooth: checkIfBluetoothDeviceIsConnected headset device connecting: "+device);
					}
					
				}
			}
					 
			
			if (mBluetoothA2dp != null) {
				for (BluetoothDevice device : mBluetoothA2dp.getConnectedDevices()) {
					if (mBluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
						AmsipLog.i("AmsipServiceBase","bluetooth: checkIfBluetoothDeviceIsConnected A2dp device connected: "+device);
					}
					else if (mBluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
						AmsipLog.i("AmsipServiceBase","bluetooth: checkIfBluetoothDeviceIsConnected A2dp device connecting: "+device);
					}
					
				}
			}
			
		} catch (SecurityException e) {
			// We need Bluetooth permission to check if BT is enabled
			AmsipLog.e("AmsipServiceBase", "SecurityException occured // checkIfBluetoothDeviceIsConnected // bluetooth support is not granted...",
					e);
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected=false;
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "Exception occured // checkIfBluetoothDeviceIsConnected // bluetooth support is broken...",
					e);
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected=false;
		}
	}
	/**
	 * Leaves audio alone while any call is connected (status 2) or still pending (status below 2).
	 * Only with no such call does it reset speaker, Bluetooth routing, audio mode, screen and
	 * readiness flags.
	 */
	private void closeAudioIfNotRequired() {
		AmsipLog.i("AmsipServiceBase", "closeAudioIfNotRequired");

		int  cconnected_call_counter = 0;
		for (AmsipCall call : mAmsipCalls) {	
			if (call.getCid() > 0 && call.getStatus() == 2)
				cconnected_call_counter++;
		}
		
		// A connected call only needs the player stopped; routing and mode must stay as they are.
		if (cconnected_call_counter > 0) {
			stopPlayerJob();
			return;
		}

		int iinvite_outgoing_call_counter = 0;
		for (AmsipCall call : mAmsipCalls) {
			if (call.getCid() > 0 && call.getStatus() < 2) {
				iinvite_outgoing_call_counter++;
			}
		}

		if (iinvite_outgoing_call_counter > 0)	
			return;
		
		stopPlayerJob();

		if (mSpeakerModeOn)
			setSpeakerModeOffJob();

		stopRoutingAudioToBluetooth();

		setAudioNormalMode();

		turnKeepScreenActiveOff();

		AudioOutput.beready = false;
		AudioInput.beready = false;
	}

	private void closeBluetoothDevice() {
		try {
			if (mBluetoothAdapter != null && mBluetoothHeadset != null)
				mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
						mBluetoothHeadset);
			if (mBluetoothAdapter != null && mBluetoothA2dp != null)
				mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP,
						mBluetoothA2dp);
			// Cleared on every path so checkBluetoothDevice will open the profiles again.
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected=false;
		} catch (SecurityException e) {
			// We need Bluetooth permission to check if BT is enabled
			AmsipLog.e("AmsipServiceBase", "SecurityException occured // closeBluetoothDevice // bluetooth support is not granted...",
					e);
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected=false;
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "Exception occured // closeBluetoothDevice // bluetooth support is broken...",
					e);
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected=false;
		}
	}

	private void configureH264Hardware(final boolean testsupport, int waittime) {
		// Hardware codec probing needs API 16; below that nothing is probed.
		if (Build.VERSION.SDK_INT < 16)
			return;
		// only probe when asked to, or when an enabled hardware codec has not been found yet
		if (testsupport == false
				&& !(AmsipMediaCodecFinder.AvcEncoders.size()==0 && mAccount.key_videocodec_h264_hw_encoder)
				&& !(AmsipMediaCodecFinder.AvcDecoders.size()==0 && mAccount.key_videocodec_h264_hw_decoder))
			return;

		// Codec listing runs on its own thread so the caller waits only as long as waittime
		// allows.
		Thread t = new Thread(new Runnable() {
			@TargetApi(16)
			@Override
			public void run() {
				// init default media codec for this app
				int verbose = 1;
				try {
					AmsipMediaCodecFinder.ListAllMediaCodec("video/avc", verbose, mAccount.key_videocodec_h264_hw_encoder, mAccount.key_videocodec_h264_hw_decoder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		// A waittime below 20 would give zero polls, so the probe thread is left running without
		// any wait.
		if (waittime<20)
			return;
		// If nothing is loaded yet and neither hardware H.264 option is on, there is nothing worth
		// waiting for.
		if (AmsipMediaCodecFinder.codec_loaded==false)
			if (mAccount.key_videocodec_h264_hw_encoder==false && mAccount.key_videocodec_h264_hw_decoder==false)
				return;
		try {
			// Waits in 20 ms steps, bounded by waittime. A waittime of 500 gives 25 polls, about
			// 500 ms at most. The wait ends early once codec_loaded turns true.
			int loopnumber=waittime/20;
			while (AmsipMediaCodecFinder.codec_loaded==false && loopnumber > 0) {
				Thread.sleep(20);
				loopnumber--;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
		
	private void createFileFromRessource(String filename, String folder, int ressource) {
		// The folder is appended as plain text, so it needs a leading separator, as in "/sounds".
		// mkdir creates just one level.
		String path = getApplication().getApplicationContext().getFilesDir()
				.getAbsolutePath()
				+ folder;
		File file = new File(path, filename);
		try {
			File storedir = new File(path);
			if (!storedir.exists()) {
				boolean creating = storedir.mkdir();
				if (creating) {
					AmsipLog.i("AmsipServiceBase", folder + " directory Created");
				} else {
					AmsipLog.e("AmsipServiceBase", folder + " directory Not created");
				}
			}

			// An existing file is never overwritten, so a changed resource is not copied again.
			if (!file.exists()) {
				if (file.createNewFile()) {
					// ok
				} else
					return;
			} else {
				// already exists
				return;
			}

			BufferedOutputStream  bos = new BufferedOutputStream(new FileOutputStream(file));
			BufferedInputStream bis = new BufferedInputStream(getResources().openRawResource(ressource));
			byte[] buffer = new byte[2048];
			int bread;
			// read returns -1 at end of stream, which ends the loop.
			while ((bread = bis.read(buffer)) > 0) {
				bos.write(buffer, 0, bread);
			}
			bos.flush();
			bos.close();
			AmsipLog.i("AmsipServiceBase", file.getAbsolutePath() + " Created");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}	
	
	/**
	 * Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 * @return The number of cores, or 1 if failed to get result
	 */
	private int getNumCores() {
	    //Private Class to display only CPU devices in the directory listing
	    class CpuFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            //Check if filename is "cpu", followed by one or more digits
	            if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
	                return true;
	            }
	            return false;
	        }      
	    }
	 
	    // A missing directory makes listFiles return null. The resulting exception falls back to
	    // 1. "cpu0" and "cpu12" count, but "cpufreq" does not.
	    try {
	        //Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        //Filter to only list the devices we care about
	        File[] files = dir.listFiles(new CpuFilter());
	        //Return the number of cores (virtual CPU devices)
	        return files.length;
	    } catch(Exception e) {
	        //Default to return 1 core
	        return 1;
	    }
	}

	/**
	 * Returns the static instance, which can be null.
	 */
	public static AmsipServiceBase getService() {
		return mAmsipService;
	}

	private int holdCallJob(AmsipCall call, String mediaip) {
		if (mAmsipTask == null) {
			return -1;
		}
		if (mAmsipTask.thread_started == false || mAmsipTask.running == false)
			return -1;

		int retval = call.hold(mediaip);
		return retval;
	}

	@SuppressLint("DefaultLocale")
	private void initAmsipLayer() {
		int ret = 0;
		// Stops on any nonzero result, leaving amreset_done false.
		ret = mAmsipTask.aminit(mAccount.getKey_debug_level());
		if (ret != 0) {
			return;
		}
	
		// Picks a per-process video port in 50101..50980. The random factor is below 1, so the
		// product is below 880 and the cast yields 0..879. For example, 0.5 gives 440 + 50101 =
		// 50541.
		mMssocketreader_videoport = (int)(Math.random()*880)+50101;
		AmsipLog.i("AmsipServiceBase", "AmsipServiceVideoEnc will use mssocketreader video port = "
				+ mMssocketreader_videoport);
		mAmsipTask.amoptionsetoptioninteger(-1000,
				mMssocketreader_videoport);
		mAmsipTask.registeraudio();
				
		setupPreferenceH264Filter();
		
		amreset_done = true;
	}

	private void initiateOutgoingCallJob(String number, int is_video,
			int replace_cid, int replace_did) {
		if (!mAccount.isDefined()) {
			return;
		}
		if (mAmsipTask.thread_started == false || mAmsipTask.running == false)
			return;

		int alive_session_number = 0;
		for (AmsipCall acall : mAmsipCalls) {
			if (acall.getCid() > 0) {
				if (acall.getStatus() <= 2) {
					alive_session_number++;
				}
			}
		}
		// At most two live sessions (cid > 0, status up to 2) are allowed. A third call is dropped
		// silently, with no listener notified.
		if (alive_session_number >= 2) {
			return;
		}

		boolean standard_enum_query = false;

		number = number.trim();
		// Keeps the trimmed input as typed. The remote URI shown for the call is this value, not
		// the ENUM result or the sip: form built below.
		String dialedNumber = number;
		// ENUM is tried only for numbers beginning with "+". e164.arpa is queried first, and
		// enum.enumer.org only when the first lookup gave nothing.
		if (number.startsWith("+") && (mAccount.key_enum_e164arpa || mAccount.key_enum_enumererorg)) {
			String realm = "e164.arpa";

			String udnumber = null;
			if (mAccount.key_enum_e164arpa) {
				udnumber = mAmsipTask.amoptionenumlookup(realm, number, null);
				if (udnumber != null) {
					realm = "e164.arpa";
					number = udnumber;
					standard_enum_query = true;
				}
			}

			if (udnumber == null && mAccount.key_enum_enumererorg) {
				udnumber = mAmsipTask.amoptionenumlookup("enum.enumer.org", number, null);
				if (udnumber != null) {
					realm = "enum.enumer.org";
					number = udnumber;
					standard_enum_query = true;
				}
			}
		}

		if (number.startsWith("sip:") || number.startsWith("sips:")
				|| number.startsWith("tel:") || number.startsWith("\"")
				|| number.endsWith(">")) {
			// do nothing
		} else {
			String newid;
			newid = String.format("sip:%s@%s", number, mAccount.getDomain());
			number = newid;
		}

		AmsipCall call = new AmsipCall();
		call.setTid(0);
		call.setCid(0);
		call.setDid(0);
		call.setStatus(0);
		call.setRemoteUri(dialedNumber);
		call.setTransferCid(replace_cid);
		call.setTransferDid(replace_did);
		// A voice call becomes video when the account enables video for outgoing calls. Only the
		// value 1 turns video on.
		if (is_video == 0) {
			if (mAccount.key_video_enableinoutgoingcalls) {
				is_video = 1;
			}
		}
		if (is_video == 1) {
			call.setVideoStarted(true);
			call.setOpenVideoGUI(true);
		}

		// The licence check runs after the call object is built but before anything is sent. A
		// rejected call is neither stored nor announced.
		if (this.lcv.isNotAcceptable()) {
			return;
		}

		String contactHeader = "sip:" + mAccount.getDomain();
		String routeHeader = null;
		if (mAccount.getOutboundProxy() != null
				&& mAccount.getOutboundProxy().length() > 0) {
			// An outbound proxy "proxy.example.org" gives the route "<sip:proxy.example.org;lr>".
			routeHeader = "<sip:" + mAccount.getOutboundProxy() + ";lr>";
		}

		// When ENUM succeeded and the provider is bypassed, the route is dropped and the target
		// comes from the ENUM URI's own domain and port. A URI with no domain aborts the call.
		if (mAccount.key_enum_bypass_provider && standard_enum_query == true) {
			String domain = mAmsipTask.amurigetdomain(number);
			if (domain == null) {
				return;
			}
			int port = mAmsipTask.amurigetport(number);	
			routeHeader = null;
			contactHeader = "sip:" + domain;
			if (port > 0) {
				contactHeader+=":"+port;
			}
		}

		String useragent;
		// An invalid licence adds " LCV/" and the reason to the user agent string.
		if (this.lcv.isValid()==false) {
			useragent = mAccount.app_name + "/" + mAccount.app_version + " "
					+ android.os.Build.MODEL + "/"
					+ android.os.Build.VERSION.RELEASE 
					+ " LCV/" + this.lcv.getReason();
		} else {
			useragent = mAccount.app_name + "/" + mAccount.app_version + " "
					+ android.os.Build.MODEL + "/"
					+ android.os.Build.VERSION.RELEASE;
		}
		// The user agent string is set on the stack before the session is started.
		mAmsipTask.amoptionsetoptionstring(
				1200, useragent);

		if (is_video == 1){
			call.setCid(mAmsipTask.amsessionstartwithvideo(mAccount.getIdentity(), number,
					contactHeader, routeHeader));
		}
		else{
			call.setCid(mAmsipTask.amsessionstart(mAccount.getIdentity(), number,
					contactHeader, routeHeader));
		}

		// A cid above 0 means the session started. The call is stored and announced under the
		// listener lock, so listeners never see a call missing from the list. A failed start
		// leaves no trace.
		if (call.getCid() > 0) {
			synchronized (mListeners) {
				mAmsipCalls.add(call);
				for (OnAmsipEventListener listener : mListeners) {
					listener.onAmsipEventCallNew(call);
				}
			}
			turnKeepScreenActiveOn();
			// Audio is flagged ready early only when the account asks for fast setup.
			// closeAudioIfNotRequired clears these flags again.
			if (mAccount.key_audio_fastoutputsetup)
				AudioOutput.beready = true;
			if (mAccount.key_audio_fastinputsetup)
				AudioInput.beready = true;
		}
		
	}

	private int muteCallJob(AmsipCall call) {
		if (mAmsipTask == null) {
			return -1;
		}
		if (mAmsipTask.thread_started == false || mAmsipTask.running == false)
			return -1;

		int retval = call.mute();
		return retval;
	}

	private int offHoldCallJob(AmsipCall call) {
		if (mAmsipTask == null) {
			return -1;
		}
		if (mAmsipTask.thread_started == false || mAmsipTask.running == false)
			return -1;

		int retval = call.offhold();
		return retval;
	}

	private void onAmsipCallEvent(final int event, final long evt) {
		try {
			// Call events are handled on the executor, not on the thread that delivered them.
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase", "job(start) onAmsipCallEventJob [evt="
							+ event + "]");
					onAmsipCallEventJob(event, evt);
					// The event is released only after the job has used it, on the executor
					// thread. Moving this before the job call would hand the job a released event.
					mAmsipTask.ameventrelease(evt);
					AmsipLog.i("AmsipServiceBase", "job(end) onAmsipCallEventJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "job(failure) onAmsipCallEventJob");
			e.printStackTrace();
		}
	}

}
