/*
 * Mirrors one engine call: the engine ids it was given, the status and flags the service sets, and
 * timestamps. Each control method forwards ids to the shared AmsipTask instance. The local flag
 * changes only when the native call returns a non-negative result, so the flags follow what the
 * engine accepted.
 */
package com.beldanix.amsip;

import android.os.SystemClock;

/**
 * One SIP call as the service tracks it. tid/cid/did are the engine's transaction, call and
 * dialog ids. Status: 0 received, 1 proceeding, 2 established, 3 terminated. The call-control
 * methods act through AmsipTask's natives and return their result (negative on failure).
 */
public class AmsipCall {

    private int tid;
    private int cid;
    private int did;
    private int status;
    private int transferCid;
    private int transferDid;
    private String remoteUri;
    private String remoteUserAgent;
    private String description;
    private boolean incomingCall;
    private boolean muted;
    private boolean missedCall;
    private boolean videoStarted;
    private boolean openVideoGUI;
    /**
     * answer sets this from SystemClock.elapsedRealtime, which counts from boot and ignores
     * wall-clock changes. A value passed to setEstablishedDate must use the same clock to be
     * comparable.
     */
    private long establishedDate;
    private long endDate;

    public AmsipCall() {
    }

    /**
     * Sends a final or provisional answer to the incoming INVITE; a 2xx that the engine accepts
     * establishes the call.
     */
    public int answer(int code, int video) {
        // Uses tid and did, the transaction and dialog of the incoming request.
        int i = AmsipTask.getAmsipTask().amsessionanswer(tid, did, code, video);
        // For example, answer(180, 0) returning 0 leaves the status alone, and answer(200, 1)
        // returning 0 sets status 2 and the timestamp. Any negative result changes nothing.
        if (i >= 0 && code >= 200 && code < 300) {
            establishedDate = SystemClock.elapsedRealtime();
            status = 2;
        }
        return i;
    }

    /**
     * Hangs up, cancels or declines the call, whatever its state.
     */
    public int stop() {
        // Arguments go in the order cid, tid, did, which differs from answer's tid, did; keep that
        // order when editing.
        return AmsipTask.getAmsipTask().amsessionstop(cid, tid, did);
    }

    public int hold(String holdmusic) {
        return AmsipTask.getAmsipTask().amsessionhold(cid, holdmusic);
    }

    public int offhold() {
        return AmsipTask.getAmsipTask().amsessionoffhold(cid);
    }

    public int mute() {
        int i = AmsipTask.getAmsipTask().amsessionmute(cid);
        // muted changes only on success, so isMuted reports the last state the engine accepted.
        if (i >= 0) muted = true;
        return i;
    }

    public int unmute() {
        int i = AmsipTask.getAmsipTask().amsessionunmute(cid);
        if (i >= 0) muted = false;
        return i;
    }

    public int startvideo() {
        int i = AmsipTask.getAmsipTask().amsessionaddvideo(cid);
        if (i >= 0) videoStarted = true;
        return i;
    }

    /* DTMF goes on the dialog, as AmsipServiceBase.dtmfOpen sends it */
    public int sendrtpdtmf(String dtmf) {
        return AmsipTask.getAmsipTask().amsessionsendrtpdtmf(did, dtmf);
    }

    public int sendinfodtmf(String dtmf) {
        // Uses the same dialog id as sendrtpdtmf, with a fixed duration argument of 250.
        return AmsipTask.getAmsipTask().amsessionsenddtmfwithduration(did, dtmf, 250);
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getDid() {
        return did;
    }

    public void setDid(int did) {
        this.did = did;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The service writes status directly; answer is the only method here that moves it, and only
     * to 2.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getTransferCid() {
        return transferCid;
    }

    public void setTransferCid(int transferCid) {
        this.transferCid = transferCid;
    }

    public int getTransferDid() {
        return transferDid;
    }

    public void setTransferDid(int transferDid) {
        this.transferDid = transferDid;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public void setRemoteUserAgent(String remoteUserAgent) {
        this.remoteUserAgent = remoteUserAgent;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isIncomingCall() {
        return incomingCall;
    }

    public void setIncomingCall(boolean incomingCall) {
        this.incomingCall = incomingCall;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMissedCall(boolean missedCall) {
        this.missedCall = missedCall;
    }

    public void setVideoStarted(boolean videoStarted) {
        this.videoStarted = videoStarted;
    }

    public void setOpenVideoGUI(boolean openVideoGUI) {
        this.openVideoGUI = openVideoGUI;
    }

    public void setEstablishedDate(long establishedDate) {
        this.establishedDate = establishedDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }
}
