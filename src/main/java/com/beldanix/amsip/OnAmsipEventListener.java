/*
 * A callback set for registration results and for each stage of a call's answer exchange, from
 * creation to removal.
 */
package com.beldanix.amsip;

/**
 * Receives AmsipServiceBase's status and call events (see AmsipServiceBase.addListener).
 * Reasons and headers may be null.
 */
public interface OnAmsipEventListener {

    void notifyAppStatus(int status, int code, String reason);

    /**
     * rid names the registration; code and reason come with its result.
     */
    void onRegistrationEvent(int rid, String remoteUri, int code, String reason);

    /**
     * Also called with null as a periodic tick.
     */
    void onAmsipEventCallNew(AmsipCall call);

    void onAmsipEventCallRemove(AmsipCall call);

    /**
     * An implementation that ignores an event may leave its method empty, as
     * CallNotificationManager does.
     */
    void onAmsipEventCallInitial1xxAnswerReceived(AmsipCall call);

    void onAmsipEventCallInitial2xxAnswerReceived(AmsipCall call);

    void onAmsipEventCallInitial2xxAnswerSent(AmsipCall call);

    void onAmsipEventCallMediaUpdate2xxAnswerReceived(AmsipCall call);

    void onAmsipEventCallMediaUpdate2xxAnswerSent(AmsipCall call);

    void onAmsipEventCallOtherAnswerReceived(AmsipCall call);

    void onAmsipEventCallOtherRequestReceived(AmsipCall call);
}
