package com.beldanix.amsip;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Abstract service that follows connectivity broadcasts and a wake-up alarm. It turns them into
 * StopAmsipLayer, RefreshAmsipLayer, StartAmsipLayer and register-refresh jobs, all run on
 * mExecutorService.
 */
public abstract class AmsipServiceBase extends Service {
	private boolean broadcastReceiversIsInitialized = false;

	private AmsipAlarmBroadcastReceiver amsipAlarmBroadcastReceiver;

	private int registration_id;


	private ExecutorService mExecutorService = null;

	public AmsipTask mAmsipTask;

	private AmsipAccount mAccount;

	private AmsipNotificationManager mAmsipNotificationManager;

	private final List<OnAmsipEventListener> mListeners;

	public int mCurrent_status_event;

	public int mCurrent_status_code;

	public String mCurrent_status_reason;


  public class NetworkBroadcastReceiver extends BroadcastReceiver {
    public android.net.NetworkInfo previous_network = null;

    public android.net.NetworkInfo current_active_network = null;

    private NetworkBroadcastReceiver() {
    }

    /**
     * Logs the action and every extra of the broadcast. Only the API 26+ path calls it.
     */
    private void debugIntent(Intent intent) {

      AmsipLog.v("AmsipServiceBase", "action: " + intent.getAction());

      Bundle extras = intent.getExtras();
      String debug_bundle = "CONNECTIVITY_ACTION keys: ";

      if (extras != null) {
        for (String key : extras.keySet()) {
          debug_bundle += "[" + key + ":" + extras.get(key) + "]";
        }
      } else {
        debug_bundle += "[]";
      }

      AmsipLog.v("AmsipServiceBase", debug_bundle);
    }


    /**
     * The status fields are stored before anyone is notified, so a listener reading
     * mCurrent_status_* sees the new values. The listener list is walked while holding its own
     * lock.
     */
    private void notifyAppStatus(int status, int code, String reason) {
      mCurrent_status_event = status;
      mCurrent_status_code = code;
      mCurrent_status_reason = reason;
      if (mAmsipNotificationManager != null) {
        mAmsipNotificationManager.notifyAppStatus(status, code, reason, false);
      }
      synchronized (mListeners) {
        for (OnAmsipEventListener listener : mListeners) {
          listener.notifyAppStatus(status, code, reason);
        }
      }
    }


    /**
     * Pre-API 26 handling, keyed on previous_network. No network known: ignore. Network lost:
     * stop. Same info again: ignore. Otherwise the layer is stopped, refreshed or restarted.
     */
    private void processConnectivityActionAndroid(final Context context) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null)
        return;

      NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
      NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
      NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      NetworkInfo mobNetInfo2 = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

      if (activeNetInfo != null) {
        AmsipLog.i("AmsipServiceBase", "NetworkInfo active:" + activeNetInfo.toString());
      }
      if (mobNetInfo != null) {
        AmsipLog.i("AmsipServiceBase", "NetworkInfo WIMAX:" + mobNetInfo.toString());
      }
      if (wifiNetInfo != null) {
        AmsipLog.i("AmsipServiceBase", "NetworkInfo WIFI:" + wifiNetInfo.toString());
      }
      if (mobNetInfo2 != null) {
        AmsipLog.i("AmsipServiceBase", "NetworkInfo MOBILE:" + mobNetInfo2.toString());
      }

      if (activeNetInfo == null && previous_network == null) {
        /* nothing known yet: no need to stop and restart the layer */
        AmsipLog.i("AmsipServiceBase", "no active network yet");
        return;
      } else if (previous_network != null) {
        if (activeNetInfo == null) {
          /* let's stop the user agent */
          previous_network = null;
          AmsipLog.i("AmsipServiceBase", "network is not active any more");
          if (!broadcastReceiversIsInitialized)
            return;
          // execute() may throw, for example RejectedExecutionException once the executor is shut
          // down. The failure is only logged, and the status below is still reported.
          try {
            mExecutorService.execute(new Runnable() {
              @Override
              public void run() {
                AmsipLog.i("AmsipServiceBase", "job(start) StopAmsipLayer");
                StopAmsipLayer();
                AmsipLog.i("AmsipServiceBase", "job(end) StopAmsipLayer");
              }
            });

          } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) StopAmsipLayer");
            e.printStackTrace();
          }


          notifyAppStatus(-4, -1, null);
          return;
        }

        String tmpNewNetwork = activeNetInfo.toString();
        String tmpOldNetwork = previous_network.toString();
        // The whole toString() text is compared, so a change in any field the platform prints
        // counts as a new network, not only a change of type or state.
        if (tmpNewNetwork.compareTo(tmpOldNetwork) == 0) {
          AmsipLog.i("AmsipServiceBase", "detected duplicate broadcast");
          return;
        }
      }

      // activeNetInfo cannot be null here: a null active network has already returned above,
      // whether or not a previous network was known.
      boolean state_connected = (activeNetInfo.getState() == NetworkInfo.State.CONNECTED);
      if (state_connected) {
        // Both old and new are connected, so the layer keeps running and only the stored reference
        // is replaced. Later broadcasts are then compared against the newest info.
        if (previous_network != null && previous_network.getState() == NetworkInfo.State
            .CONNECTED) {
          AmsipLog.i("AmsipServiceBase", "new network info: " + activeNetInfo.toString());
          AmsipLog.i("AmsipServiceBase", "keep old network: " + previous_network.toString());
          previous_network = activeNetInfo;
          return;
        } else if (previous_network != null) {
          AmsipLog.i("AmsipServiceBase", "switch to new network info: " + activeNetInfo
              .toString());
          AmsipLog.i("AmsipServiceBase", "discard disconnected network: " + previous_network
              .toString());
          previous_network = activeNetInfo;
          if (!broadcastReceiversIsInitialized)
            return;
          try {
            mExecutorService.execute(new Runnable() {
              @Override
              public void run() {
                AmsipLog.i("AmsipServiceBase", "job(start) RefreshAmsipLayer");
                RefreshAmsipLayer();
                AmsipLog.i("AmsipServiceBase", "job(end) RefreshAmsipLayer");
              }
            });

          } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) RefreshAmsipLayer");
            e.printStackTrace();
          }
          return;
        }

        // First connected network with nothing known before: the layer is stopped, the Wi-Fi flag
        // and preferences are reloaded, and the start is queued after the stop.
        previous_network = activeNetInfo;

        if (!broadcastReceiversIsInitialized)
          return;
        try {
          mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
              AmsipLog.i("AmsipServiceBase", "job(start) StopAmsipLayer");
              StopAmsipLayer();
              AmsipLog.i("AmsipServiceBase", "job(end) StopAmsipLayer");
            }
          });

        } catch (Exception e) {
          AmsipLog.e("AmsipServiceBase", "job(failure) StopAmsipLayer");
          e.printStackTrace();
        }
        int type = activeNetInfo.getType();
        // key_wifi_mode is assigned before OnloadPreferenceMain runs, so the reload sees the type
        // of the new network.
        mAccount.key_wifi_mode = type == ConnectivityManager.TYPE_WIFI;


        mAccount.OnloadPreferenceMain(AmsipServiceBase.this);
				/* restart only when domain and userid is known */
        if (!TextUtils.isEmpty(mAccount.getDomain()) && !TextUtils.isEmpty(mAccount.getUserid())) {
          if (!broadcastReceiversIsInitialized)
            return;
          try {
            mExecutorService.execute(new Runnable() {
              @Override
              public void run() {
                AmsipLog.i("AmsipServiceBase", "job(start) StartAmsipLayer");
                StartAmsipLayer();
                AmsipLog.i("AmsipServiceBase", "job(end) StartAmsipLayer");
              }
            });

          } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) StartAmsipLayer");
            e.printStackTrace();
          }
        } else
          notifyAppStatus(-2, -1, null);
        return;
      }

      // Reached for an active network that is not CONNECTED. The layer is stopped just as when no
      // network is active.
      previous_network = activeNetInfo;
      if (!broadcastReceiversIsInitialized)
        return;
      try {
        mExecutorService.execute(new Runnable() {
          @Override
          public void run() {
            AmsipLog.i("AmsipServiceBase", "job(start) StopAmsipLayer");
            StopAmsipLayer();
            AmsipLog.i("AmsipServiceBase", "job(end) StopAmsipLayer");
          }
        });
      } catch (Exception e) {
        AmsipLog.e("AmsipServiceBase", "job(failure) StopAmsipLayer");
        e.printStackTrace();
      }
      notifyAppStatus(-4, -1, null);

    }

    /**
     * API 26+ handling, keyed on current_active_network.
     */
    private void processConnectivityActionAndroidO(final Context context) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null)
        return;

      NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
      if (activeNetInfo != null) {
        // On this path a non-connected active network is handled exactly like no network at all.
        // So current_active_network only ever holds a CONNECTED network.
        boolean state_connected = (activeNetInfo.getState() == NetworkInfo.State.CONNECTED);
        if (!state_connected) {
          AmsipLog.i("AmsipServiceBase", "network event discarded: " + activeNetInfo.toString());
          activeNetInfo = null;
        }
      }

      if (activeNetInfo == null) {
        current_active_network = null;
        AmsipLog.i("AmsipServiceBase", "CONNECTIVITY_ACTION network is not active any more");
        if (!broadcastReceiversIsInitialized)
          return;
        try {
          mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
              AmsipLog.i("AmsipServiceBase", "job(start) StopAmsipLayer");
              StopAmsipLayer();
              AmsipLog.i("AmsipServiceBase", "job(end) StopAmsipLayer");
            }
          });

        } catch (Exception e) {
          AmsipLog.e("AmsipServiceBase", "job(failure) StopAmsipLayer");
          e.printStackTrace();
        }

        notifyAppStatus(-4, -1, null);
        return;
      }

      AmsipLog.i("AmsipServiceBase", "CONNECTIVITY_ACTION NetworkInfo active:" +
          activeNetInfo.toString());

      if (current_active_network != null) {
        int oldNetType = current_active_network.getType();
        String oldExtraInfo = current_active_network.getExtraInfo();
        NetworkInfo.State oldState = current_active_network.getState();

        int type = activeNetInfo.getType();
        String extraInfo = activeNetInfo.getExtraInfo();
        NetworkInfo.State state = activeNetInfo.getState();

        // Same type, same extra info ignoring case (two nulls count as equal) and same state is
        // taken as a repeated broadcast. Because of the filter above, the state check always sees
        // CONNECTED on both sides.
        if (oldNetType == type
            && ((oldExtraInfo != null && extraInfo != null && oldExtraInfo.equalsIgnoreCase(extraInfo)) ||
            (oldExtraInfo == null && extraInfo == null))
            && oldState == state
            ) {
          AmsipLog.i("AmsipServiceBase", "CONNECTIVITY_ACTION detected duplicate broadcast");
          return;
        }
      }


      // A different connected network replacing a known one is refreshed, not restarted.
      if (current_active_network != null) {
        AmsipLog.i("AmsipServiceBase", "CONNECTIVITY_ACTION The active network was lost: a new one is already connected");
        current_active_network = activeNetInfo;
        if (!broadcastReceiversIsInitialized)
          return;
        try {
          mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
              AmsipLog.i("AmsipServiceBase", "job(start) RefreshAmsipLayer");
              RefreshAmsipLayer();
              AmsipLog.i("AmsipServiceBase", "job(end) RefreshAmsipLayer");
            }
          });

        } catch (Exception e) {
          AmsipLog.e("AmsipServiceBase", "job(failure) RefreshAmsipLayer");
          e.printStackTrace();
        }
        return;
      }

			/* this is a new established network. Connect it! */
      AmsipLog.i("AmsipServiceBase", "CONNECTIVITY_ACTION let's connect to a new established network");
      // No network was held before, so the layer goes through a full stop, preference reload and
      // start.
      current_active_network = activeNetInfo;

      if (!broadcastReceiversIsInitialized)
        return;
      try {
        mExecutorService.execute(new Runnable() {
          @Override
          public void run() {
            AmsipLog.i("AmsipServiceBase", "job(start) StopAmsipLayer");
            StopAmsipLayer();
            AmsipLog.i("AmsipServiceBase", "job(end) StopAmsipLayer");
          }
        });

      } catch (Exception e) {
        AmsipLog.e("AmsipServiceBase", "job(failure) StopAmsipLayer");
        e.printStackTrace();
      }

      {
        int type = activeNetInfo.getType();
        mAccount.key_wifi_mode = false;
        if (type == ConnectivityManager.TYPE_WIFI) {
          mAccount.key_wifi_mode = true;
        }


        mAccount.OnloadPreferenceMain(AmsipServiceBase.this);
				/* restart only when domain and userid is known */
        if (!TextUtils.isEmpty(mAccount.getDomain()) && !TextUtils.isEmpty(mAccount.getUserid())) {
          if (!broadcastReceiversIsInitialized)
            return;
          try {
            mExecutorService.execute(new Runnable() {
              @Override
              public void run() {
                AmsipLog.i("AmsipServiceBase", "job(start) StartAmsipLayer");
                StartAmsipLayer();
                AmsipLog.i("AmsipServiceBase", "job(end) StartAmsipLayer");
              }
            });

          } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) StartAmsipLayer");
            e.printStackTrace();
          }
        } else
          notifyAppStatus(-2, -1, null);
        return;
      }
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {


      // Both branches only queue the work on mExecutorService, so the connectivity queries and
      // layer changes run off the thread that delivered the broadcast. Broadcasts arriving before
      // broadcastReceiversIsInitialized is set are dropped.
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && Build
          .VERSION.SDK_INT >= 26) {
        if (!broadcastReceiversIsInitialized)
          return;
        try {
          mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
              AmsipLog.i("AmsipServiceBase", "job(start) processConnectivityActionAndroidO");
              debugIntent(intent);
              processConnectivityActionAndroidO(context);
              AmsipLog.i("AmsipServiceBase", "job(end) processConnectivityActionAndroidO");
            }
          });
        } catch (Exception e) {
          AmsipLog.e("AmsipServiceBase", "job(failure) processConnectivityActionAndroidO");
          e.printStackTrace();
        }
      } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
        if (!broadcastReceiversIsInitialized)
          return;
        try {
          mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
              AmsipLog.i("AmsipServiceBase", "job(start) processConnectivityActionAndroid");
              processConnectivityActionAndroid(context);
              AmsipLog.i("AmsipServiceBase", "job(end) processConnectivityActionAndroid");
            }
          });

        } catch (Exception e) {
          AmsipLog.e("AmsipServiceBase", "job(failure) processConnectivityActionAndroid");
          e.printStackTrace();
        }
      }
    }

  }
  ;


  /**
   * Drives periodic registration refresh through a self-re-arming alarm.
   */
  public class AmsipAlarmBroadcastReceiver extends BroadcastReceiver {
    public AmsipAlarmBroadcastReceiver() {

    }

    public void CancelAlarm(Context context) {
      // The action string and request code 0 must match SetAlarm, otherwise no equal PendingIntent
      // is found and the pending alarm is not cancelled.
      PendingIntent sender = PendingIntent.getBroadcast(context, 0,
          new Intent("com.beldanix.VBYANTISIP_ALARM_WAKEUP"), 0);

      if (sender != null) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        AmsipLog.i("AmsipServiceBase", "AmsipAlarm CancelAlarm");
      } else {
        AmsipLog.e("AmsipServiceBase", "AmsipAlarm CancelAlarm (FAILURE)");
      }
    }


    /**
     * interval and precision are in seconds and counted from the wall clock (RTC_WAKEUP). With
     * interval 50 and precision 10: from M on, the alarm is asked for at now+50 s and may also
     * fire in Doze. From API 19, the window opens at now+40 s and lasts 10 s. Before that, it is
     * set for now+50 s.
     */
    public void SetAlarm(Context context, int interval, int precision) {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      PendingIntent sender = PendingIntent.getBroadcast(context, 0,
          new Intent("com.beldanix.VBYANTISIP_ALARM_WAKEUP"), 0);
      //AlarmManager.RTC_WAKEUP wakes up the phone
      long triggerAtTime = System.currentTimeMillis();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      	   /*
             Let the alarm dispatch even when the device is idle
             (Doze mode).
           */
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
            triggerAtTime + (1000 * interval), sender);
      } else if (Build.VERSION.SDK_INT >= 19) {
        // interval must not be below precision, or the window would start in the past.
        am.setWindow(AlarmManager.RTC_WAKEUP,
            triggerAtTime + (1000 * (interval - precision)), precision * 1000, sender);
      } else {
        am.set(AlarmManager.RTC_WAKEUP, triggerAtTime + (interval * 1000), sender);
      }

      AmsipLog.i("AmsipServiceBase", "AmsipAlarm SetAlarm");
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
      AmsipLog.i("AmsipServiceBase", "AmsipAlarmBroadcastReceiver onReceive");

      // The 5000 ms wake lock is only taken when registration_id is positive. The refresh below is
      // queued either way.
      if (registration_id > 0) {
        /* 5 seconds */
        AmsipWakeLock.acquireOutgoingWakeLock(5000);
      }

      try {
        mExecutorService.execute(new Runnable() {
          @Override
          public void run() {

            AmsipLog.i("AmsipServiceBase", "job(start) amregisterrefresh");
            mAmsipTask.amregisterrefresh
                (registration_id, mAccount.getRegisterInterval());
            AmsipLog.i("AmsipServiceBase", "job(end) amregisterrefresh");

          }
        });

      } catch (Exception e) {
        AmsipLog.e("AmsipServiceBase", "job(failure) amregisterrefresh");
        e.printStackTrace();
      }

      // Every alarm re-arms the next one. Cancelling first leaves only one pending alarm for this
      // PendingIntent, so the alarms form a repeating chain of roughly 50 s each.
      int interval = 50;
      int precision = 10;
      amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());
      amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(), interval, precision);
    }

  }
  ;

}
