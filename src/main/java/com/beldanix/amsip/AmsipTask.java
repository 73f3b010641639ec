package com.beldanix.amsip;

import android.os.Handler;
import android.os.Message;

/**
 * AmsipTask is responsible for:
 * - calling AMSIP modules
 * - loading AMSIP modules
 * - checking trigger events from AMSIP modules
 * - triggering events to the application
 */
public class AmsipTask {

    private static AmsipTask mAmsipTask = null;
    private static Handler eventHandler = null;

    private Thread taskThread;

    /**
     * Set to 1 by the static initializer when a native library fails to load; nothing here resets
     * it to 0. In that case the native methods below throw UnsatisfiedLinkError when called, so
     * callers should check this value first.
     */
    public static int global_failure = 0;
    /**
     * AMSIP trigger event types, matching the event values of the native library.
     */
    public static final int EXOSIP_CALL_INVITE = 2;
    public static final int EXOSIP_CALL_REINVITE = 3;
    public static final int EXOSIP_CALL_NOANSWER = 4;
    public static final int EXOSIP_CALL_PROCEEDING = 5;
    public static final int EXOSIP_CALL_RINGING = 6;
    public static final int EXOSIP_CALL_ANSWERED = 7;
    public static final int EXOSIP_CALL_REDIRECTED = 8;
    public static final int EXOSIP_CALL_REQUESTFAILURE = 9;
    public static final int EXOSIP_CALL_SERVERFAILURE = 10;
    public static final int EXOSIP_CALL_GLOBALFAILURE = 11;
    public static final int EXOSIP_CALL_ACK = 12;
    public static final int EXOSIP_CALL_CANCELLED = 13;
    public static final int EXOSIP_CALL_MESSAGE_NEW = 14;
    public static final int EXOSIP_CALL_MESSAGE_PROCEEDING = 15;
    public static final int EXOSIP_CALL_MESSAGE_ANSWERED = 16;
    public static final int EXOSIP_CALL_MESSAGE_REDIRECTED = 17;
    public static final int EXOSIP_CALL_MESSAGE_REQUESTFAILURE = 18;
    public static final int EXOSIP_CALL_MESSAGE_SERVERFAILURE = 19;
    public static final int EXOSIP_CALL_MESSAGE_GLOBALFAILURE = 20;
    public static final int EXOSIP_CALL_CLOSED = 21;
    public static final int EXOSIP_CALL_RELEASED = 22;
    public static final int EXOSIP_MESSAGE_NEW = 23;
    public static final int EXOSIP_MESSAGE_PROCEEDING = 24;
    public static final int EXOSIP_MESSAGE_ANSWERED = 25;
    public static final int EXOSIP_MESSAGE_REDIRECTED = 26;
    public static final int EXOSIP_MESSAGE_REQUESTFAILURE = 27;
    public static final int EXOSIP_MESSAGE_SERVERFAILURE = 28;
    public static final int EXOSIP_MESSAGE_GLOBALFAILURE = 29;
    public static final int EXOSIP_SUBSCRIPTION_NOANSWER = 30;
    public static final int EXOSIP_SUBSCRIPTION_PROCEEDING = 31;
    public static final int EXOSIP_SUBSCRIPTION_ANSWERED = 32;
    public static final int EXOSIP_SUBSCRIPTION_REDIRECTED = 33;
    public static final int EXOSIP_SUBSCRIPTION_REQUESTFAILURE =34;
    public static final int EXOSIP_SUBSCRIPTION_SERVERFAILURE =35;
    public static final int EXOSIP_SUBSCRIPTION_GLOBALFAILURE =36;
    public static final int EXOSIP_SUBSCRIPTION_NOTIFY = 37;
    public static final int EXOSIP_IN_SUBSCRIPTION_NEW = 38;
    public static final int EXOSIP_NOTIFICATION_NOANSWER = 39;
    public static final int EXOSIP_NOTIFICATION_PROCEEDING = 40;
    public static final int EXOSIP_NOTIFICATION_ANSWERED = 41;
    public static final int EXOSIP_NOTIFICATION_REDIRECTED = 42;
    public static final int EXOSIP_NOTIFICATION_REQUESTFAILURE = 43;
    public static final int EXOSIP_NOTIFICATION_SERVERFAILURE = 44;
    public static final int EXOSIP_NOTIFICATION_GLOBALFAILURE = 45;
    /**
     * Registration results use 0 and 1, below the call events that start at 2. amsipLoop uses -1
     * for its tick message.
     */
    public static final int EXOSIP_REGISTRATION_SUCCESS = 0;
    public static final int EXOSIP_REGISTRATION_FAILURE = 1;

    public volatile boolean thread_started = false;
    public volatile boolean running = false;

    private AmsipTask(){
        // Records this instance for getAmsipTask(); being private, instances are created only
        // through that method.
        mAmsipTask = this;
    }
    /**
     *   the main loop() is pulling events from AMSIP process.
     */
    private void amsipLoop(){
        AmsipLog.i(this.getClass().getSimpleName(), "background task - start");

        int loop_count = 0;
        long ev;
        // running is the only exit condition, and only stop() clears it.
        while(running){
            loop_count++;
            // The tick is sent once every 15 passes, whether or not events arrived in between.
            // Resetting the counter to 0 keeps it from growing without bound; the next tick comes
            // 15 passes later.
            if(loop_count%15==0){
                loop_count = 0;
                // periodic background tick event for the application
                Message msg = Message.obtain(); // Creates an new Message instance
                // -1 cannot clash with an event type, since the EXOSIP_* values run from 0 to 45.
                // The handler tells the periodic tick apart by this value, and arg1/arg2 carry no
                // ids for it.
                msg.what = -1;
                msg.arg1 = -1;
                msg.arg2 = -1;
                eventHandler.sendMessage(msg);
            }

            // A return of 0 means no event arrived during this wait. running is only re-checked
            // between waits, so stop() can take up to one full wait to be noticed.
            ev = ameventwait(0, 200);
            if(ev==0){
                continue;
            }
            // The type is one of the EXOSIP_* constants and goes into what so the handler can
            // switch on it.
            int type = ameventgettype(ev);

            Message msg = Message.obtain(); // Creates an new Message instance
            msg.what = type;
            // Only the cid and did values travel in arg1/arg2. Anything else, such as the status
            // code or headers, must be read from the handle in obj.
            msg.arg1 = ameventgetcid(ev);
            msg.arg2 = ameventgetdid(ev);
            // The event handle is passed on without ameventrelease being called here, so the
            // receiver of this message takes ownership of it. It must read any other fields
            // through the ameventget* methods before releasing it. The long is stored in obj as a
            // boxed Long.
            msg.obj = ev; //send native event to app !

            // Handler.sendMessage only queues the message. It is handled on the thread owning the
            // handler's Looper, not on this task thread.
            eventHandler.sendMessage(msg);
        }
        AmsipLog.i(this.getClass().getSimpleName(), "background task - end");
    }

    /** method called by Android App to get the AMSIP instance. */
    public static AmsipTask getAmsipTask(){

        if(mAmsipTask!=null)
            return mAmsipTask;

        // The constructor stores the new instance in mAmsipTask, so later calls return this same
        // object.
        return new AmsipTask();
    }

    /** start() should be called from the Andriod Job (mandatory for AMSIP)*/
    public void start(Handler handler)
    {
        // A second start() while the loop is running is ignored and keeps the first handler.
        if (running) return;
        running = true;
        thread_started = true;

        // Assigned before taskThread.start(), so the new thread sees it. The loop calls
        // sendMessage on it with no null check, so the handler passed in must not be null. Being
        // static, a later start() with another handler replaces it.
        eventHandler = handler;
        /* initialize our thread */
        taskThread = new Thread()
        {
            @Override
            public void run()
            {
            	amsipLoop();
                // Cleared only once amsipLoop has returned; stop() polls this flag to know the
                // thread has finished.
                thread_started=false;
            }
        };

        taskThread.start();
    }

    /** stop() should be called from the Andriod Job (mandatory for AMSIP)*/
    public void stop()
    {
        // Returns at once when no task thread is alive, e.g. before the first start() or after a
        // completed stop().
        if (!thread_started) return;
        // Clearing running makes amsipLoop leave once its current ameventwait returns.
        running = false;

        if (taskThread != null)
    	{
        	try {
        		taskThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            // The reference is dropped even if join timed out; the flag loop below still waits for
            // that thread to end.
            taskThread = null;
        }
        // join(1000) gives up after one second. This loop keeps stop() blocked until the task
        // thread has cleared thread_started, however long its current wait takes.
        while(thread_started){
            try {
                // Sleeps 0 ms plus 1000 ns, i.e. one microsecond, per poll.
                Thread.sleep(0, 1000);
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; polling continues until thread_started is
                // false.
                AmsipLog.e("AmsipTask", "InterruptedException occured // exception", e);
            }
        }
    }

    /**
     * Java Proxy to native AMSIP methods
     */
    public native long ameventwait(int i, int i1);

    /**
     * ameventget implemented in AMSIP native library (JNI bridge)
     */
    public native long ameventget();

    /**
     * ameventgetsid implemented in AMSIP native library (JNI bridge)
     */
    public native int ameventgetsid(long ev);

    /**
     * ameventgetdid implemented in AMSIP native library (JNI bridge)
     */
    public native int ameventgetdid(long ev);

    /**
     * ameventgetcid implemented in AMSIP native library (JNI bridge)
     */
    public native int ameventgetcid(long ev);

    /**
     * ameventgetnid implemented in AMSIP native library (JNI bridge)
     */
    public native int ameventgetnid(long ev);

    /**
     * ameventgetmethod implemented in AMSIP native library (JNI bridge)
     */
    public native String ameventgetmethod(long ev);

    /**
     * ameventgetrequesturi implemented in AMSIP native library (JNI bridge)
     */
    public native String ameventgetrequesturi(long ev);

    /**
     * ameventgetrequestheader implemented in AMSIP native library (JNI bridge)
     */
    public native String ameventgetrequestheader(long ev,String hname,int pos);

    /**
     * ameventgetrequestbody implemented in AMSIP native library (JNI bridge)
     */
    public native byte[] ameventgetrequestbody(long ev,int pos);

    /**
     * ameventgetrequestfromparam implemented in AMSIP native library (JNI bridge)
     */
    public native String ameventgetrequestfromparam(long ev,String pname);

    /**
     * ameventgetrequesttoparam implemented in AMSIP native library (JNI bridge)
     */
    public native String ameventgetrequesttoparam(long ev,String pname);

    /**
     * ameventgetresponseheader implemented in AMSIP native library (JNI bridge)
     */
    public native String ameventgetresponseheader(long ev,String hname,int pos);

    /**
     * ameventgetresponsefromparam implemented in AMSIP native library (JNI bridge)
     */
    public native String ameventgetresponsefromparam(long ev,String pname);

    /**
     * ameventgetresponsetoparam implemented in AMSIP native library (JNI bridge)
     */
    public native String ameventgetresponsetoparam(long ev,String pname);

    /**
     * ameventgetrid implemented in AMSIP native library (JNI bridge)
     */
    public native int ameventgetrid(long ev);

    /**
     * ameventgettid implemented in AMSIP native library (JNI bridge)
     */
    public native int ameventgettid(long ev);

    /**
     * ameventgetstatuscode implemented in AMSIP native library (JNI bridge)
     */
    public native int ameventgetstatuscode(long ev);

    /**
     * ameventgettype implemented in AMSIP native library (JNI bridge)
     */
    public native int ameventgettype(long ev);

    /**
     * ameventgetreason implemented in AMSIP native library (JNI bridge)
     */
    public native String ameventgetreason(long ev);

    /**
     * ameventrelease implemented in AMSIP native library (JNI bridge)
     */
    public native void ameventrelease(long ev);

    /**
     * amsessionstart implemented in AMSIP native library (JNI bridge)
    */
    public native int amsessionstart(String from,String to,String route,String subject);
    
    /**
     * amsessionstartwithvideo implemented in AMSIP native library (JNI bridge)
    */
    public native int amsessionstartwithvideo(String from,String to,String route,String subject);

    /**
     * amsessionaddvideo implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionaddvideo(int cid);    

    /**
     * amsessionstopvideo implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionstopvideo(int cid);

    /**
     * amsessionsenddtmfwithduration implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionsenddtmfwithduration(int cid,String DTMF,int duration);    
    
    /**
     * amsessioninactive implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessioninactive(int cid);

    /**
     * amsessionrecord implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionrecord(int cid,String recordfile);

    /**
     * amsessionstop implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionstop(int cid,int sid,int did);

    /**
     * amsessionsendinbanddtmf implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionsendinbanddtmf(int cid,String dtmf);

    /**
     * amsessionsendrtpdtmf implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionsendrtpdtmf(int cid,String dtmf);
    
    /**
     * amsessionsendnotify implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionsendnotify(int cid,String body,String contenttype,String subcriptionstate,int expires);

    /**
     * amsessionhold implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionhold(int cid,String url);

    /**
     * amsessionoffhold implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionoffhold(int cid);

    /**
     * amsessionanswer implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionanswer(int cid,int did,int audiorange,int videorange);

    /**
     * amsessionanswerrequest implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionanswerrequest(int did, int status, int videorange);
    
    /**
     * amsessionrejectvideo implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionrejectvideo(int did, int status);    

    /**
     * amsessionredirect implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionredirect(int did, int status, int number, String contact);

    /**
     * amsessionrefresh implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionrefresh(int did);

    /**
     * amsessionrefer implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionrefer(int did, String to, String from);

    /**
     * amsessionfindbyreplaces implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionfindbyreplaces(long ev);

    /**
     * amsessiongetreferto implemented in AMSIP native library (JNI bridge)
     */
    public native String amsessiongetreferto(int cid);

    /**
     * amsessionmute implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionmute(int cid);

    /**
     * amsessionmuterecv implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionmuterecv(int cid,int val);
    
    /**
     * amsessionunmute implemented in AMSIP native library (JNI bridge)
     */
    public native int amsessionunmute(int cid);
    
    /**
     * amsessiongetbandwidthuploadrate implemented in AMSIP native library (JNI bridge)
     */
    public native float amsessiongetbandwidthuploadrate(long ev);
    
    /**
     * amsessiongetbandwidthdownloadrate implemented in AMSIP native library (JNI bridge)
     */
    public native float amsessiongetbandwidthdownloadrate(long ev);
    
    /**
     * amsessiongetbandwidthpacketloss implemented in AMSIP native library (JNI bridge)
     */
    public native float amsessiongetbandwidthpacketloss(long ev);
    
    /**
     * amsessiongetvideoremotepacketloss implemented in AMSIP native library (JNI bridge)
     */
    public native float amsessiongetvideoremotepacketloss(int cid);
    
    /**
     * amsessiongetaudioremotepacketloss implemented in AMSIP native library (JNI bridge)
     */
    public native float amsessiongetaudioremotepacketloss(int cid);
    
	/**
     * amsessiongetaudiobandwidth implemented in AMSIP native library (JNI bridge)
     */
    public native long amsessiongetaudiobandwidth(int cid);
    
	/**
     * amsessiongetvideobandwidth implemented in AMSIP native library (JNI bridge)
     */
    public native long amsessiongetvideobandwidth(int cid);
    
    /**
     * ammessagesend implemented in AMSIP native library (JNI bridge)
     */
    public native int ammessagesend(String to,String routeheader, String messageType, String contentType, String body);

    /**
     * ammessageanswer implemented in AMSIP native library (JNI bridge)
     */
    public native int ammessageanswer(int did, int status);
    
    /**
     * ammessagegetrequestvideortpdirection implemented in AMSIP native library (JNI bridge)
     */
    public native int ammessagegetrequestvideortpdirection(long ev);
    
    /**
     * ammessagegetrequestaudiortpdirection implemented in AMSIP native library (JNI bridge)
     */
    public native int ammessagegetrequestaudiortpdirection(long ev);
    
    /**
     * ammessagegetresponsevideortpdirection implemented in AMSIP native library (JNI bridge)
     */
    public native int ammessagegetresponsevideortpdirection(long ev);
    
    /**
     * ammessageaddheadertouri implemented in AMSIP native library (JNI bridge)
     */
    public native String ammessageaddheadertouri(String uri,String headername,String headervalue);
    
    /**
     * amexecuteuri implemented in AMSIP native library (JNI bridge)
     */
    public native int amexecuteuri(String route,String method, String to, String from, String body);

    /**
     * aminit implemented in AMSIP native library (JNI bridge)
    */
    public native int aminit(int loglevel);

    /**
     * amreset implemented in AMSIP native library (JNI bridge)
    */
    public native int amreset(int loglevel);
    
    /**
     * amquit implemented in AMSIP native library (JNI bridge)
    */
    public native int amquit();
    
    /**
     * amoptionloadplugins implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionloadplugins(String path);
    
    /**
     * amoptionadddnscache implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionadddnscache(String domain,String value);
    
    /**
     * amoptionenumlookup implemented in AMSIP native library (JNI bridge)
    */
    public native String amoptionenumlookup(String number,String protocol,String service);
    
    /**
     * amoptionsetdnscapabilities implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetdnscapabilities(int family);
    
    /**
     * amoptionsetinitialaudioport implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetinitialaudioport(int port);

    /**
     * amoptionsettlscertificate implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsettlscertificate(String tls_root_ca,String tls_server_cert,String tls_server_key, String tls_pass);
    
    /**
     * amoptionsetrate implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetrate(int rate);
    
	/**
    * amoptionsetvolumegain implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetvolumegain(float gain_mic,float gain_spk);
    
	/**
	* amoptionenableechocanceller implemented in AMSIP native library (JNI bridge)
	*/
	public native int amoptionenableechocanceller(int enable, int filter_length, int skew_ms);

	/**
	* amoptionenableagc implemented in AMSIP native library (JNI bridge)
	*/
	public native int amoptionenableagc(int enable, int level, int mode);

    /**
     * amoptionenablefilter implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionenablefilter(String fmtp);
    
    /**
     * amoptiondisablefilter implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptiondisablefilter(String fmtp);
    
	/**
	* amoptionsetecholimitation implemented in AMSIP native library (JNI bridge)
	*/
	public native int amoptionsetecholimitation(int enable, float force_gain, float threshold, float suppress_range, int sustain);
    
    /**
    * amoptionsetsupportedextensions implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetsupportedextensions(String extensions);
    
    /**
    * amoptionsetallowedmethods implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetallowedmethods(String allowed_methods);

    /**
     * amoptionsetacceptedtypes implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetacceptedtypes(String types);

    /**
    * amoptionsetuseragent implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetuseragent(String user_agent);
    
    /**
    * amoptionenableoptionnalencryption implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionenableoptionnalencryption(int enable);
    
    /**
    * amoptionsetdscpvalue implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetdscpvalue(int value);
    
    /**
    * amoptionenableautomasqueradecontact implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionenableautomasqueradecontact(int enable);
    
    /**
    * amoptionenablerport implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionenablerport(int value);
    
    /**
    * amoptionenablesessiontimers implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionenablesessiontimers(int enable);
    
    /**
    * amoptionsetipv4forgateway implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetipv4forgateway(String ipv4_for_gateway);
    
    /**
    * amoptionenablehalfduplex implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionenablehalfduplex(int enable, int initial_audio_source, int turnaround_delay);
    
    /**
    * amoptionenablertprewrite implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionenablertprewrite(int enable, int payload_type);
    
    /**
    * amoptionselectoutsoundcard implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionselectoutsoundcard(int index);
    
    /**
    * amoptionselectinsoundcard implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionselectinsoundcard(int index);

    /**
     * amoptiongetversion implemented in AMSIP native library (JNI bridge)
    */
    public native String amoptiongetversion();

    /**
     * amoptionenablewebrtcapm implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionenablewebrtcapm(int enable, int a, int b, int c, int d, int e, int f, int g, int h, int i, int j);
	
    /**
    * amoptionsettextprofile implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsettextprofile(String profile);

    /**
    * amoptionsetvideoprofile implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetvideoprofile(String profile);

    /**
    * amoptionsetaudioprofile implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetaudioprofile(String profile);
    
    /**
    * amoptionsetaudiooptionstring implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetaudiooptionstring(int amsip_audio_option,String amsip_audio_value);
    
    /**
    * amoptionsetaudiooptioninteger implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetaudiooptioninteger(int amsip_audio_option,int amsip_audio_value);

    /**
    * amoptionsetvideooptionstring implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetvideooptionstring(int amsip_video_option,String amsip_video_value);
    
    /**
    * amoptionsetvideooptioninteger implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetvideooptioninteger(int amsip_video_option,int amsip_video_value);

    /**
    * amoptionsetscreensharingoptionstring implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetscreensharingoptionstring(int amsip_screen_sharing_option,String amsip_screen_sharing_value);

    /**
    * amoptionsetscreensharingoptioninteger implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetscreensharingoptioninteger(int amsip_screen_sharing_option,int amsip_screen_sharing_value);

    /**
    * amoptionsetdataeventsoptionstring implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetdataeventsoptionstring(int amsip_data_event_option,String amsip_data_event_value);

    /**
    * amoptionsetdataeventsoptioninteger implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetdataeventsoptioninteger(int amsip_data_event_option,int amsip_data_event_value);

    /**
    * amoptionsetoptionstring implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetoptionstring(int amsip_option,String amsip_option_value);
    
    /**
    * amoptionsetoptioninteger implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetoptioninteger(int amsip_option,int amsip_option_value);
    
    /**
     * amoptionsetpassword implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetpassword(String username,String password,String domain);
    
    /**
     * amoptionsetpasswordforusername implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetpasswordforusername(String username,String password,String domain, String username2);

    /**
     * amoptionenablesymmetricrtp implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionenablesymmetricrtp(int disable);
    
    /**
     * amoptionenablekeepalive implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionenablekeepalive(int enable);
    
    /**
     * amoptionenablestunserver implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionenablestunserver(String stun_server,int timeout);
    
    /**
     * amoptionenableturnserver implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionenableturnserver(String server,int timeout);
    /**
     * amoptionsetjittermode implemented in AMSIP native library (JNI bridge)
    */
    public native int amoptionsetjittermode(int jitter);

    public native int amoptionsetvideodscp(int videodscp);

    public native int amoptionsettextdscp(int textdscp);

    public native int amoptionsetaudiodscp(int audiodscp);

    public native int amoptionsetudpftpprofile(String profile);

    public native int amoptionsetudpftpdscp(int udpftpdscp);

    public native int amoptiongetvolumeinsoundcard(int source);
    public native int amoptiongetvolumeoutsoundcard(int source,int soundcardtypewithrtcp);

    public native int amoptionsetvolumeinsoundcard(int source,int volume);
    public native int amoptionsetvolumeoutsoundcard(int source,int soundcardtype,int volume);

    public native int amoptionsetmuteinsoundcard(int source,int mute);
    public native int amoptionsetmuteoutsoundcard(int source,int soundcardtype,int mute);

 	public native int amoptionvideosetjittermode(int jitter);

 	/**
     * registeraudio implemented in AMSIP native library (JNI bridge)
    */
    public native void registeraudio();
    
    /**
     * amnetworkstart implemented in AMSIP native library (JNI bridge)
    */
    public native int amnetworkstart(String localip,int localport);

    /**
     * amnetworkguessip implemented in AMSIP native library (JNI bridge)
    */
    public native String amnetworkguessip(int localport);

    /**
	  * amnetworkgetnatinfo implemented in AMSIP native library (JNI bridge)
    */
    public native String amnetworkgetnatinfo(String stun_server,int stun_port);

    /**
     * amnetworkmasquerade implemented in AMSIP native library (JNI bridge)
    */
    public native int amnetworkmasquerade(String public_ip,int public_port_start);

    /**
     * amregisterstart implemented in AMSIP native library (JNI bridge)
     */
    public native int amregisterstart(String fromuri,String proxyuri,String contactheader,int expire);

    /**
     * amregisterstartwithparameters implemented in AMSIP native library (JNI bridge)
     */
    public native int amregisterstartwithparameters(String fromuri,String proxyuri,String contactheader,int expire, String username, String password, String realm);

    /**
     * amregisterrefresh implemented in AMSIP native library (JNI bridge)
     */
    public native int amregisterrefresh(int rid,int expire);

    /**
     * amregisterremove implemented in AMSIP native library (JNI bridge)
     */
    public native int amregisterremove(int rid);

    /**
     * amregisterstop implemented in AMSIP native library (JNI bridge)
     */
    public native int amregisterstop(int rid);

    /**
     * amregistersendstar implemented in AMSIP native library (JNI bridge)
     */
    public native int amregistersendstar(String fromuri, String proxyuri, String contactheader);
    
    /**
     * amsubscriptionstart implemented in AMSIP native library (JNI bridge)
    */
    public native int amsubscriptionstart(String from,String to,String route,String subject, String event, String accept, int expire);

    /**
     * amsubscriptionrefresh implemented in AMSIP native library (JNI bridge)
    */
    public native int amsubscriptionrefresh(int sid, String subject, String event, int expire);
    
    /**
     * amsubscriptionremove implemented in AMSIP native library (JNI bridge)
    */
    public native int amsubscriptionremove(int sid);

    /**
     * ampublishsend implemented in AMSIP native library (JNI bridge)
    */
    public native int ampublishsend(String to,String from,String proxyuri,String event,String expiration,String contenttype,String body, String etag);

    /**
     * ambandwidthrelease implemented in AMSIP native library (JNI bridge)
    */
    public native void ambandwidthrelease(long ev);
    
    /**
     * amcodecinfomodify implemented in AMSIP native library (JNI bridge)
    */
    public native int amcodecinfomodify(int payload, int enable, String tab, int clockrate, int channels, int bitsperseconds);
    
    /**
     * amvideocodecinfomodify implemented in AMSIP native library (JNI bridge)
    */
    public native int amvideocodecinfomodify(int payload, int enable, String tab, int clockrate, int channels, int bitsperseconds);
    
    /**
     * amcodecattrmodify implemented in AMSIP native library (JNI bridge)
    */
    public native int amcodecattrmodify(int payload,int enable);

    /**
     * amvideocodecattrmodify implemented in AMSIP native library (JNI bridge)
    */
    public native int amvideocodecattrmodify(int payload,int enable);
    
    /**                               
     * amsessionadaptvideobitrate implemented in AMSIP native library (JNI bridge)
    */
    public native int amsessionadaptvideobitrate(int cid,int target_bandwidth_bps);

    /**
    * setvideodisplay implemented in AMSIP native library (JNI bridge)
    */
    public native int setvideodisplay(Object display);

    /**
    * setvideodisplaygl implemented in AMSIP native library (JNI bridge)
    */
    public native int setvideodisplaygl(Object display);
	
	/**
    * registermsh264mediaencoder implemented in AMSIP native library (JNI bridge)
    */
    public native int registermsh264mediaencoder(int disable);
    
    /**
    * registermsh264mediadecoder implemented in AMSIP native library (JNI bridge)
    */
    public native int registermsh264mediadecoder(int disable);
    
    /**
    * amurigetusername implemented in AMSIP native library (JNI bridge)
    */
    public native String amurigetusername(String uri);
    
    /**
    * amurigetdisplayname implemented in AMSIP native library (JNI bridge)
    */
    public native String amurigetdisplayname(String uri);
    
    /**
    * amurigetdomain implemented in AMSIP native library (JNI bridge)
    */
    public native String amurigetdomain(String uri);
    
    /**
    * amurigetport implemented in AMSIP native library (JNI bridge)
    */
    public native int amurigetport(String uri);


	/**
    * CPU TOOL WRAPPER - avoid to crash if native library is missing
    */
    static {
    	// Stays -1 if CheckCpu cannot be created or getcpufamily() fails, which sends the switch
    	// below to its default branch.
    	int cpu_family = -1;
    	int cpu_features = 0;
    	// Failures here are logged and flagged but not rethrown. Class initialization still
    	// completes and the switch still tries to load a library.
    	try{
    		CheckCpu cc = new CheckCpu();
		   	cpu_family = cc.getcpufamily();
		   	// If getcpufeatures() fails after getcpufamily() succeeded, the family is kept and the
		   	// features stay 0. An ARM device (family 1) would then load the v5 build.
		   	cpu_features = cc.getcpufeatures();
    	} catch (UnsatisfiedLinkError e) {
    		AmsipLog.e("AmsipTask", "native library is missing // re-install the application...");
		    e.printStackTrace();
		    global_failure = 1;
		} catch (Exception e2) {
		    AmsipLog.e("AmsipTask", "problem loading checkcpu.so?");
		    e2.printStackTrace();
            global_failure = 1;
		}

		// Families 1, 2, 4 and 5 pick a specific build. Any other value, including -1 after a
		// CheckCpu failure, loads the plain "vbyantisip" library.
		switch (cpu_family) {
			case 1:
				//arm
		    	AmsipLog.i("AmsipTask", "CPU feature (vbyantisip-v7a-* or v5): " + cpu_features);
		    	// Each feature is one bit and is compared with its own mask value, not with 1. For
		    	// cpu_features = 5 (0x01 | 0x04), hasarmv7 is 1, hasvfpv3 is 0 and hasneon is 4.
		    	int hasarmv7 = cpu_features & 0x01;
		    	if(hasarmv7==1) AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_ARMv7");
		    	int hasvfpv3 = cpu_features & 0x02;
		    	if(hasvfpv3==2) AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_VFPv3");
		    	int hasneon = cpu_features & 0x04;
		    	if(hasneon==4) AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_NEON");

		    	try {
		    		// ARMv7 with NEON loads the neon build, and ARMv7 without it the plain v7a
		    		// build. Without the ARMv7 bit the v5 build is loaded whatever the NEON bit
		    		// says; VFPv3 is only logged. With cpu_features = 5 this loads
		    		// "vbyantisip-v7a-neon".
		    		if(hasarmv7==1) {
		    			if(hasneon==4)
		    				System.loadLibrary("vbyantisip-v7a-neon");
		    			else
		    				System.loadLibrary("vbyantisip-v7a");
		    		} else {
		    			System.loadLibrary("vbyantisip-v5"); // for old ARM processors
		    		}
		    	} catch (UnsatisfiedLinkError e) {
		    		AmsipLog.e("AmsipTask", "native library is missing // re-install the application...");
				    e.printStackTrace();
		            global_failure = 1;
				} catch (Exception e2) {
				    AmsipLog.e("AmsipTask", "problem loading arm vbyantisip?");
				    e2.printStackTrace();
		            global_failure = 1;
				}
				break;
			case 2:
				//intel x86
				AmsipLog.i("AmsipTask", "CPU feature (vbyantisip-x86): " + cpu_features);
		    	// On x86 the feature bits are only logged; the same library is loaded whatever
		    	// they hold.
		    	int x86_hasssse3 = cpu_features & 0x01;
		    	if(x86_hasssse3==1) AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_SSSE3");
		    	int x86_haspopcnt = cpu_features & 0x02;
		    	if(x86_haspopcnt==2) AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_POPCNT");
		    	int x86_hasmovbe = cpu_features & 0x04;
		    	if(x86_hasmovbe==4) AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_MOVBE");

		    	try {
	    			System.loadLibrary("vbyantisip-x86");
				} catch (UnsatisfiedLinkError e) {
					AmsipLog.e("AmsipTask", "native library is missing // re-install the application...");
				    e.printStackTrace();
		            global_failure = 1;
				} catch (Exception e2) {
				    AmsipLog.e("AmsipTask", "problem loading x86 vbyantisip?");
				    e2.printStackTrace();
		            global_failure = 1;
				}
				break;
			case 4:
				//arm64
		    	AmsipLog.i("AmsipTask", "CPU feature (vbyantisip-v8a-neon): " + cpu_features);
			    // These variables are declared under case 1 and share the switch scope. They are
			    // unassigned when case 4 is entered directly, so each must be assigned here before
			    // it is read.
			    hasarmv7 = cpu_features & 0x01;
		    	if(hasarmv7==1) AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_ARMv7");
		    	hasvfpv3 = cpu_features & 0x02;
		    	if(hasvfpv3==2) AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_VFPv3");
		    	hasneon = cpu_features & 0x04;
		    	if(hasneon==4) AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_NEON");

		    	// The bits above are only logged; arm64 always loads the v8a-neon build.
		    	try {
	    			System.loadLibrary("vbyantisip-v8a-neon");
				} catch (UnsatisfiedLinkError e) {
					AmsipLog.e("AmsipTask", "native library is missing // re-install the application...");
				    e.printStackTrace();
		            global_failure = 1;
				} catch (Exception e4) {
				    AmsipLog.e("AmsipTask", "problem loading v8a vbyantisip?");
				    e4.printStackTrace();
		            global_failure = 1;
				}
			break;
			case 5:
				//intel x64
				AmsipLog.i("AmsipTask", "CPU feature (vbyantisip-x64): " + cpu_features);
		    	// Declared under case 2, so as in the arm64 branch each must be assigned here
		    	// before it is read.
		    	x86_hasssse3 = cpu_features & 0x01;
		    	if(x86_hasssse3==1) AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_SSSE3");
		    	x86_haspopcnt = cpu_features & 0x02;
		    	if(x86_haspopcnt==2) AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_POPCNT");
		    	x86_hasmovbe = cpu_features & 0x04;
		    	if(x86_hasmovbe==4) AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_MOVBE");

		    	try {
	    			// The x64 build is loaded regardless of the logged features.
	    			System.loadLibrary("vbyantisip-x64");
				} catch (UnsatisfiedLinkError e) {
					AmsipLog.e("AmsipTask", "native library is missing // re-install the application...");
				    e.printStackTrace();
		            global_failure = 1;
				} catch (Exception e2) {
				    AmsipLog.e("AmsipTask", "problem loading x64 vbyantisip?");
				    e2.printStackTrace();
		            global_failure = 1;
				}
				break;

			default:
			try {
				// The generic build, used both for unlisted families and when the CPU could not be
				// probed. A failure here too leaves global_failure at 1 and no library loaded.
				System.loadLibrary("vbyantisip");
		    } catch (UnsatisfiedLinkError e) {
		    	AmsipLog.e("AmsipTask", "native library is missing // re-install the application...");
			    e.printStackTrace();
	            global_failure = 1;
		    } catch (Exception e2) {
		    	AmsipLog.e("AmsipTask", "problem loading arm vbyantisip?");
			    e2.printStackTrace();
	            global_failure = 1;
		    }
		    break;
		}
	}



}
