/*
 * Keeps the device awake with two partial wake locks in static state while SIP transactions are
 * pending. configureAmsipWakeLock must run first to store the Context, because the first
 * callback_sip_state call uses it to get the PowerManager. Each callback then lazily creates any
 * missing lock and maps the state code to an acquire or a release. The incoming lock has no
 * timeout and is held until released, while the outgoing lock only uses timed acquires.
 */
package com.beldanix.amsip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

public class AmsipWakeLock {
	
	private static Context mContext = null;
	private static PowerManager mPowerManager = null;
	private static PowerManager.WakeLock mIncomingWakeLock = null;
	private static PowerManager.WakeLock mOutgoingWakeLock = null;	
	private static final String AMSIP_WAKELOCK_INCOMING_TRANSACTION = "com.beldanix.PENDING_INCOMING_TRANSACTION";
	private static final String AMSIP_WAKELOCK_OUTGOING_TRANSACTION = "com.beldanix.PENDING_OUTGOING_TRANSACTION";
	private static final String mTag = "AmsipWakeLock";
	/**
	 * Codes received by callback_sip_state; any other value only triggers the lazy lock creation.
	 */
	private static final int STATE_NO_ACTIVE_INCOMING_TRANSATION = 0;
	private static final int STATE_ACTIVE_INCOMING_TRANSATION_PENDING = 1;
	private static final int STATE_NO_ACTIVE_OUTGOING_TRANSATION = 2;
	private static final int STATE_ACTIVE_OUTGOING_TRANSATION_PENDING = 3;

	/**
	 * Does nothing until a callback_sip_state call has created the outgoing lock.
	 */
	public static void acquireOutgoingWakeLock(int timeout) {
		if (mOutgoingWakeLock != null) {
			mOutgoingWakeLock.acquire(timeout);
		}
	}
	
	@SuppressLint("Wakelock")
	public static int callback_sip_state(int state)	{
		
		try {
			if (mPowerManager == null)
            	mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			
			// Locks are not reference counted, so a single release drops a lock however many
			// acquires came before it.
			if (mPowerManager != null && mIncomingWakeLock == null) {
				mIncomingWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						AMSIP_WAKELOCK_INCOMING_TRANSACTION);
				
				if (mIncomingWakeLock != null)
					mIncomingWakeLock.setReferenceCounted(false);
			}
			
			if (mPowerManager != null && mOutgoingWakeLock == null) {
				mOutgoingWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						AMSIP_WAKELOCK_OUTGOING_TRANSACTION);
				
				if (mOutgoingWakeLock != null)
					mOutgoingWakeLock.setReferenceCounted(false);				
			}
			
			switch (state) {
			case STATE_ACTIVE_INCOMING_TRANSATION_PENDING:
				AmsipLog.i(mTag, "mIncomingWakeLock -> STATE_ACTIVE_INCOMING_TRANSATION_PENDING");
				
				if (mIncomingWakeLock != null) {
					mIncomingWakeLock.acquire();
				}

				break;
			case STATE_NO_ACTIVE_INCOMING_TRANSATION:
				AmsipLog.i(mTag, "mIncomingWakeLock -> STATE_NO_ACTIVE_INCOMING_TRANSATION");
				
				if (mIncomingWakeLock != null) {
					mIncomingWakeLock.release();
				}

				break;
				
			case STATE_ACTIVE_OUTGOING_TRANSATION_PENDING:
				AmsipLog.i(mTag, "mOutgoingWakeLock -> STATE_ACTIVE_OUTGOING_TRANSATION_PENDING");
				
				if (mOutgoingWakeLock != null) {
					// Timed, so the lock is dropped after 32000 ms even if no end state arrives.
					mOutgoingWakeLock.acquire(32000);
				}

				break;
				
			case STATE_NO_ACTIVE_OUTGOING_TRANSATION:
				AmsipLog.i(mTag, "mOutgoingWakeLock -> STATE_NO_ACTIVE_OUTGOING_TRANSATION");
				
				/* keep the device awake briefly after the outgoing transaction ends */
				if (mOutgoingWakeLock != null) {
					mOutgoingWakeLock.acquire(1000);
				}

				break;
			default:
				break;
			}
		} catch (SecurityException error) {
			AmsipLog.e(mTag, "SecurityException occured // wake_lock support is not granted...", error);
		}
		
		return 0;
	}
	
	public static void configureAmsipWakeLock(Context context) {
		mContext = context;
	}
}
