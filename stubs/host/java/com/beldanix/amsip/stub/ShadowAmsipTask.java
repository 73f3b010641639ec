package com.beldanix.amsip.stub;

import com.beldanix.amsip.AmsipTask;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native SIP/media engine (libvbyantisip) behind AmsipTask's natives, as a
 * Robolectric shadow. Registrations and calls are kept in memory: a REGISTER is answered 200 for
 * the account it names, and engine events reach AmsipTask's loop through ameventwait. The door
 * station's part is played by placeIncomingCall and remoteHangUp; tests read what the app sent
 * through getAnswers, getDtmf, getHangUps, getInvites and getRegistrations. Natives not written here return
 * 0 or null.
 */
@Implements(value = AmsipTask.class, isInAndroidSdk = false)
public class ShadowAmsipTask {

    /** One engine event, read through the ameventget* natives until it is released. */
    private static class Event {
        final int type, rid, tid, cid, did, code;
        final String reason;
        final Map<String, String> headers = new ConcurrentHashMap<>();

        Event(int type, int rid, int tid, int cid, int did, int code, String reason) {
            this.type = type;
            this.rid = rid;
            this.tid = tid;
            this.cid = cid;
            this.did = did;
            this.code = code;
            this.reason = reason;
        }
    }

    /** A call from the door station; answered once a final answer went out. */
    private static class Call {
        final int tid, cid, did;
        final String to;
        boolean answered;

        Call(int tid, int cid, int did, String to) {
            this.tid = tid;
            this.cid = cid;
            this.did = did;
            this.to = to;
        }
    }

    private static final BlockingQueue<Long> queue = new LinkedBlockingQueue<>();
    private static final Map<Long, Event> events = new ConcurrentHashMap<>();
    private static final Map<Integer, String> registrations = new ConcurrentHashMap<>();
    private static final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    private static final List<Integer> answers = new CopyOnWriteArrayList<>();
    private static final List<String> dtmf = new CopyOnWriteArrayList<>();
    private static final List<Integer> hangUps = new CopyOnWriteArrayList<>();
    private static final List<String> invites = new CopyOnWriteArrayList<>();
    private static final AtomicInteger ids = new AtomicInteger();
    private static final AtomicLong handles = new AtomicLong();

    private static Event post(Event event) {
        long handle = handles.incrementAndGet();
        events.put(handle, event);
        queue.add(handle);
        return event;
    }

    private static Call callByDid(int did) {
        for (Call call : calls.values()) {
            if (call.did == did) return call;
        }
        return null;
    }

    /**
     * The door station sends an INVITE from the given URI to the registered account. Returns
     * the call's cid.
     */
    public static int placeIncomingCall(String from) {
        String to = registrations.isEmpty() ? "" : registrations.values().iterator().next();
        Call call = new Call(ids.incrementAndGet(), ids.incrementAndGet(), ids.incrementAndGet(), to);
        calls.put(call.cid, call);
        Event invite = new Event(AmsipTask.EXOSIP_CALL_INVITE, 0, call.tid, call.cid, call.did, 0, null);
        invite.headers.put("from", from);
        invite.headers.put("to", to);
        post(invite);
        return call.cid;
    }

    /** The door station hangs up (BYE): the engine reports the call closed. */
    public static void remoteHangUp(int cid) {
        Call call = calls.remove(cid);
        if (call != null)
            post(new Event(AmsipTask.EXOSIP_CALL_CLOSED, 0, 0, cid, call.did, 0, null));
    }

    /** Status codes of the answers the app sent (180, 200, 486 ...), in order. */
    public static List<Integer> getAnswers() {
        return answers;
    }

    /** DTMF digits the app sent, in order. */
    public static List<String> getDtmf() {
        return dtmf;
    }

    /** cids of the calls the app hung up. */
    public static List<Integer> getHangUps() {
        return hangUps;
    }

    /** Targets of the calls the app placed (outgoing INVITEs), in order. */
    public static List<String> getInvites() {
        return invites;
    }

    /** Identities registered now. */
    public static Collection<String> getRegistrations() {
        return registrations.values();
    }

    @Resetter
    public static void reset() {
        queue.clear();
        events.clear();
        registrations.clear();
        calls.clear();
        answers.clear();
        dtmf.clear();
        hangUps.clear();
        invites.clear();
    }

    @Implementation
    protected long ameventwait(int i, int timeoutMs) {
        try {
            Long handle = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
            return handle == null ? 0 : handle;
        } catch (InterruptedException e) {
            return 0;
        }
    }

    @Implementation
    protected int ameventgettype(long ev) {
        return events.get(ev).type;
    }

    @Implementation
    protected int ameventgetrid(long ev) {
        return events.get(ev).rid;
    }

    @Implementation
    protected int ameventgettid(long ev) {
        return events.get(ev).tid;
    }

    @Implementation
    protected int ameventgetcid(long ev) {
        return events.get(ev).cid;
    }

    @Implementation
    protected int ameventgetdid(long ev) {
        return events.get(ev).did;
    }

    @Implementation
    protected int ameventgetstatuscode(long ev) {
        return events.get(ev).code;
    }

    @Implementation
    protected String ameventgetreason(long ev) {
        return events.get(ev).reason;
    }

    @Implementation
    protected String ameventgetrequestheader(long ev, String hname, int pos) {
        return events.get(ev).headers.get(hname.toLowerCase());
    }

    @Implementation
    protected void ameventrelease(long ev) {
        events.remove(ev);
    }

    /** The door station's INVITEs carry no Replaces header. */
    @Implementation
    protected int amsessionfindbyreplaces(long ev) {
        return -1;
    }

    @Implementation
    protected int amregisterstartwithparameters(String fromuri, String proxyuri, String contactheader, int expire,
            String username, String password, String realm) {
        int rid = ids.incrementAndGet();
        registrations.put(rid, fromuri);
        post(new Event(AmsipTask.EXOSIP_REGISTRATION_SUCCESS, rid, 0, 0, 0, 200, "OK")).headers.put("from", fromuri);
        return rid;
    }

    @Implementation
    protected int amregisterstop(int rid) {
        return registrations.remove(rid) == null ? -1 : 0;
    }

    /**
     * A 2xx is acknowledged by the door station; a final answer above 299 ends the call. A call
     * takes one final answer only.
     */
    @Implementation
    protected int amsessionanswer(int tid, int did, int code, int video) {
        Call call = callByDid(did);
        if (call == null || call.answered)
            return -1;
        answers.add(code);
        if (code >= 200) {
            call.answered = true;
        }
        if (code >= 200 && code < 300) {
            post(new Event(AmsipTask.EXOSIP_CALL_ACK, 0, tid, call.cid, did, 0, null)).headers.put("to", call.to);
        } else if (code >= 300) {
            calls.remove(call.cid);
            post(new Event(AmsipTask.EXOSIP_CALL_RELEASED, 0, 0, call.cid, did, 0, null));
        }
        return 0;
    }

    @Implementation
    protected int amsessionstop(int cid, int sid, int did) {
        Call call = calls.remove(cid);
        if (call == null)
            return -1;
        hangUps.add(cid);
        post(new Event(AmsipTask.EXOSIP_CALL_CLOSED, 0, 0, cid, call.did, 0, null));
        return 0;
    }

    @Implementation
    protected int amsessionsendrtpdtmf(int did, String digits) {
        if (callByDid(did) == null)
            return -1;
        dtmf.add(digits);
        return 0;
    }

    /** An outgoing INVITE: kept as a call towards the target; the far end does not answer. */
    @Implementation
    protected int amsessionstart(String from, String to, String route, String subject) {
        Call call = new Call(ids.incrementAndGet(), ids.incrementAndGet(), ids.incrementAndGet(), to);
        calls.put(call.cid, call);
        invites.add(to);
        return call.cid;
    }

    @Implementation
    protected int amsessionstartwithvideo(String from, String to, String route, String subject) {
        return amsessionstart(from, to, route, subject);
    }
}
