/*
 * CallNotificationManager implements this and turns fromOnCreate into a startForeground call
 * instead of a plain notify.
 */
package com.beldanix.amsip;

/**
 * The app's notifications for the service. fromOnCreate is true when the service reports its
 * first status from onCreate; removeListener is called from onDestroy.
 */
public interface AmsipNotificationManager {

    void notifyAppStatus(int status, int code, String reason, boolean fromOnCreate);

    void removeListener();
}
