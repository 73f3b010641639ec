package com.beldanix.amsip;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import java.io.File;
import java.util.List;

public abstract class AmsipServiceBase extends Service {
    private Vibrator mVibrator;
    private boolean mBluetoothDeviceIsConnected;
    private boolean mHeadsetIsConnected;
    private final List<OnAmsipEventListener> mListeners;
    private List<AmsipCall> mAmsipCalls;

    public static class AmsipNotificationBroadcastReceiver extends BroadcastReceiver {
        public final static String ACTION_ANSWER_VOICE_INCOMING_CALL = "com.beldanix.amsip.intent.action.ACTION_ANSWER_VOICE_INCOMING_CALL";
        public final static String ACTION_HANG_UP_ONGOING_CALL = "com.beldanix.amsip.intent.action.ACTION_HANG_UP_ONGOING_CALL";
        public final static String ACTION_DECLINE_INCOMING_CALL = "com.beldanix.amsip.intent.action.ACTION_DECLINE_INCOMING_CALL";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AmsipLog.i("NotificationBroadcast", "Broadcast from Notification: " + action);

            // This receiver is static and has no outer instance, so the running service is
            // fetched. The broadcast is dropped when there is none.
            AmsipServiceBase service = AmsipServiceBase.getService();
            if (service == null)
                return;

            // The same monitor guards every walk over mAmsipCalls in the phone-state receiver, so
            // the call list is read under one lock in both receivers.
            synchronized (service.mListeners) {

                switch (action) {
                    case ACTION_HANG_UP_ONGOING_CALL:
                        // Only the first call with a positive cid and status 2 is terminated. The
                        // break leaves any others untouched.
                        for (AmsipCall amsipCall : service.mAmsipCalls) {
                            if (amsipCall.getCid() > 0 && amsipCall.getStatus() == 2) {
                                service.terminateCall(amsipCall, null);
                                break;
                            }
                        }

                        break;
                    case ACTION_ANSWER_VOICE_INCOMING_CALL:
                        for (AmsipCall amsipCall : service.mAmsipCalls) {
                            // Only the first matching incoming call is answered. Other matching
                            // calls are left as they are.
                            if ((amsipCall.getCid() > 0) && (amsipCall.getStatus() < 2) && (amsipCall.isIncomingCall())) {
                                service.answerCall(amsipCall);
                                break;
                            }
                        }

                        break;
                    case ACTION_DECLINE_INCOMING_CALL:
                        // Calls are checked in list order against both rules, so the first
                        // qualifying call is the one acted on, whether it is incoming or outgoing.
                        for (AmsipCall amsipCall : service.mAmsipCalls) {
                            if ((amsipCall.getCid() > 0) && (amsipCall.getStatus() < 2) && (amsipCall.isIncomingCall())) {
                                service.rejectCall(amsipCall, 603 /* Decline */, null);
                                break;
                            }
                            // an outgoing call that is not yet established is cancelled instead
                            if ((amsipCall.getCid() > 0) && (amsipCall.getStatus() < 2) && (!amsipCall.isIncomingCall())) {
                                service.terminateCall(amsipCall, null);
                                break;
                            }
                        }
                }
            }
        }

    }

    public class AmsipPhoneStateBroadcastReceiver extends BroadcastReceiver {
        private AmsipPhoneStateBroadcastReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                if (!intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                    // This event is not interesting...
                    return;
                }

                try {
                    // Ignore events from the second subscription
                    if (intent.hasExtra("subscription")
                            && intent.getLongExtra("subscription", 0L) == 1L) {
                        return;
                    }
                } catch (Exception e) {
                    AmsipLog.e("AmsipServiceBase", "Exception occured // intent.getLongExtra...", e);
                }
                try {
                    // Handle Dual SIM
                    if (intent.hasExtra("subscription")
                            && intent.getIntExtra("subscription", 0) == 1) {
                        return;
                    }
                } catch (Exception e) {
                    AmsipLog.e("AmsipServiceBase", "Exception occured // intent.getIntExtra...", e);
                }

                // Vibration is cancelled on every phone-state event that carries a state, before
                // the call count check, so a pattern started on an earlier ring always stops even
                // when no call qualifies below.
                try {
                    if (mVibrator != null) {
                        mVibrator.cancel();
                    }
                } catch (Exception e) {
                    AmsipLog.e("AmsipServiceBase", "Exception occured // exception" + e);
                }

                String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                synchronized (mListeners) {

                    int numberOfCallsInProgress = 0;
                    AmsipServiceBase service = AmsipServiceBase.getService();
                    if (service == null)
                        return;

                    for (AmsipCall call : mAmsipCalls) {
                        if (call.getCid() > 0 && call.getStatus() == 2) {
                            numberOfCallsInProgress++;
                        }
                    }

                    // Nothing is held, resumed or vibrated unless at least one call has a positive
                    // cid and status 2.
                    if (numberOfCallsInProgress == 0)
                        return;

                    if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) {

                        for (AmsipCall amsipCall : mAmsipCalls) {
                            if (amsipCall.getCid() > 0 && amsipCall.getStatus() == 2) {
                                service.offHoldCall(amsipCall);
                            }
                        }

                    } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) {
                        /* only on android < 5.0 */
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mVibrator != null) {
                            long[] patern = {0, 300, 200, 300, 200};
                            // Repeat index 0 loops the whole pattern until it is cancelled on a
                            // later phone-state event. The timings in milliseconds are 0 delay,
                            // 300 on, 200 off, 300 on, 200 off.
                            mVibrator.vibrate(patern, 0);
                        }
                    } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {

                        // This resolves to <filesDir>/rings/holdmusic.wav. The path is passed on
                        // without checking that the file exists.
                        String ringDir = getFilesDir().getAbsolutePath() + "/rings";
                        File filename = new File(ringDir, "holdmusic.wav");

                        for (AmsipCall amsipCall : mAmsipCalls) {
                            if (amsipCall.getCid() > 0 && amsipCall.getStatus() == 2) {
                                service.holdCall(amsipCall, filename.getAbsolutePath());
                            }
                        }

                    }
                }
            }

        }
    }

    // for bluetooth and headset
    public class AmsipBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice btDevice;

        /* bluetooth status change */
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing state defaults to 0, which matches none of the cases below, so it is
                // only logged.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: " + prevState + " -> " + state);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_ON");
                        checkBluetoothDevice(context);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_OFF");
                        closeBluetoothDevice();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_ON");
                        break;
                }

                // Adapter state events return here and never reach the ACL or headset checks.
                return;
            }
        /* bluetooth device connected */
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothDevice.ACTION_ACL_CONNECTED (" + btDevice + ") connected!");
                // The flag follows the last ACL event for any device, with no check of the device
                // type.
                mBluetoothDeviceIsConnected = true;
            }

        /* bluetooth device disconnected */
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothDevice.ACTION_ACL_DISCONNECTED (" + btDevice + ") disconnected!");
                mBluetoothDeviceIsConnected = false;
            }

        /* bluetooth connection status change? */
            if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // An event without a device ends handling with nothing logged.
                if (btDevice == null)
                    return;
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, 0);
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: " + btDevice.getName() + " state " + prevState + " -> " + state);

                return;
            }

        /* headset status change? */
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                try {
                    int state = intent.getIntExtra("state", -1);
                    int microphone = intent.getIntExtra("microphone", -1);
                    String name = intent.getStringExtra("name");
                    AmsipLog.i("AmsipServiceBase", "HeadsetStateReceiver: state=" + state + " mic=" + microphone + " name=" + name);

                    // A missing state reads as -1, so only an explicit 1 marks the headset as
                    // connected. If this block throws, the flag keeps its previous value.
                    mHeadsetIsConnected = state == 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    }
}
