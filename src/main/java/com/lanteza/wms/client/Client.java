/*
 * Holds the server-side state of one client connection and coordinates its request intake,
 * outgoing responses, streams and teardown. Received data is queued through addRequestData. That
 * call starts a ClientWorker on the virtual host's thread pool, and getNextRequestData hands the
 * entries out in arrival order. Outgoing work is queued in two places: ResponseFunction objects go
 * in respFunctions, and play streams ready to send go in respStreams. Each play stream claims a
 * run of three AMFObj slots in respAMFObjs for data, audio and video. Connection acceptance, ping
 * tracking, media caster subscriptions, shared objects and logging values all hang off this
 * object, and shutdownClientInternal releases them in a fixed order, stopping the worker first.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Most members are plain field access. Locking differs by field: the worker, the stream lists,
 * sharedObjects and several dedicated lock objects each guard only their own piece of state.
 */
public class Client implements IClient
{	
	
	/**
	 * Byte step for receipt confirmations. nextConfirmBytesReceived starts at this value and
	 * incrementNextConfirmBytesReceived adds it again each time, so the thresholds run 625500,
	 * 1251000, 1876500 and so on.
	 */
	public final static int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Defaults for the four limit getters further down. Each getter uses its default only when
	 * both appInstance and vhost are null; otherwise the application instance value wins over the
	 * host value.
	 */
	public final static int VALIDATIONFREQUENCY = 8000;
	public final static int MAXIMUMPENDINGWRITEBYTES = 0;
	public final static int MAXIMUMPENDINGREADBYTES = 524288;
	public final static int MAXIMUMSETBUFFERTIME = 0;
	public final static int SMALLCHUNKSIZE = 512;
	public final static int LARGECHUNKSIZE = 4096;
	
	/**
	 * Per-stream-name record of media caster subscriptions made through fcSubscribe. items holds
	 * one acquired stream item per successful subscribe, so each unsubscribe can release exactly
	 * one; refCount counts subscribes minus unsubscribes.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
	
	private IVHost				vhost = null;
	
	private String					flashVer = JSON.concat("", 78 - 25);
	private int						responseIndex = 0;
	private int						lastRequestType = 0;	
	/**
	 * Streams this client plays. Its monitor also guards respAMFObjs and respAMFIndexMap whenever
	 * addPlayStreams and removePlayStreams claim or free response slots.
	 */
	private List<IMediaStream>		playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream>		publishStreams = new ArrayList<IMediaStream>();
	/**
	 * Single-sender flag: canSendData sets sendInProgress under sendLock and doneSendData clears
	 * it, so only one caller at a time holds permission to write.
	 */
	private Object					sendLock = new Object();
	private boolean					sendInProgress = false;
	/**
	 * Outcome of the connect decision. acceptConnection stays true unless a reject or redirect
	 * method runs; the object, description and extra object carry whatever accept, reject or
	 * redirect supplied.
	 */
	private boolean					acceptConnection = true;
	private AMFData					acceptConnectionObj = null;
	private AMFDataObj				acceptConnectionExObj = null;
	private boolean					acceptConnectionExIsRedirect = false;
	private String					acceptConnectionDescription = null;
	private boolean					acceptConnectionSendClientId = true;
	private Map<String, AMFData>	acceptConnectionAttributes = new HashMap<String, AMFData>();
	private String					streamType = JSON.concat("", 333 / 64);
	private String					ip = Base64.indexOf(53 - 42, "");
	private long					connectTime = 0;
	private long					pingRoundTripTime = 0;

	/**
	 * Cached results of the version checks further down: 0 means not computed yet, a positive
	 * value means yes and a negative value means no.
	 */
	private int						h264CapableState = 0;
	private int						flashVersion90115State = 0;
	private int						flashVersion10State = 0;	
	private int						flashMediaLiveEncoderState = 0;
	private int						liveRepeaterState = 0;
	
	private int						handshake;
	private byte					lastHandshakeByte = 0;

	private int						debugDumpData = 0;
	/**
	 * Partial input kept between calls by setLeftOverData. leftOverMissing records how many more
	 * bytes are expected, and leftOverCID records the channel id, with -1 meaning none pending.
	 */
	private byte[]					leftOverData = null;
	private int						leftOverMissing = 0;
	private int						leftOverCID = -1;
	/**
	 * Request-side AMFObj list, indexed like respAMFObjs; the constructor gives it five null
	 * entries.
	 */
	private List<AMFObj>			reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Chunk sizes start at 128 bytes for input and 512 bytes for output until setReceiveChunkSize
	 * or setSendChunkSize change them.
	 */
	private int						receiveChunkSize = 128;
	private int						sendChunkSize = 512;
	/**
	 * Request functions not yet complete, keyed by an integer the caller supplies;
	 * setPartialFunctions merges into this map rather than replacing it.
	 */
	private Map<Integer,RequestFunction>	partialFunctions = new HashMap<Integer,RequestFunction>();
	private ResponseFunctions		respFunctions = new ResponseFunctions();
	private ResponseStreams			respStreams = new ResponseStreams();
	/**
	 * Response AMFObj slots by index. The constructor leaves 0 to 2 null and fills 3 and 4 with
	 * connection-level objects. From 5 on, each play stream owns a run of three (data, audio,
	 * video), whose start is recorded in respAMFIndexMap.
	 */
	private List<AMFObj>			respAMFObjs = new ArrayList<AMFObj>();
	private Map<IMediaStream,Integer> respAMFIndexMap = new HashMap<IMediaStream,Integer>(); 
	/**
	 * Kept outside respAMFObjs, but setObjectEncoding updates it along with them.
	 */
	private AMFObj					controlAMFObj = new AMFObj(5, 0);
	
	private IOPerformanceCounter	totalIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Two separate snapshots of the total counter, one for each addIOPerformance variant, so two
	 * callers can each draw their own deltas without disturbing the other.
	 */
	private IOPerformanceCounter	lastTotalIOPerformance = null;
	private IOPerformanceCounter	lastTotalIOPerformance2 = null;
	private IOPerformanceCounter	mediaIOPerformanceCounter = new IOPerformanceCounter();
	private long					nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private IApplicationInstance			appInstance = null;
	/**
	 * Last activity time in milliseconds, read and written only under touchLock.
	 */
	private long					touchTime = 0;
	private Object					touchLock = new Object();
	private boolean					connected = false;
	
	/**
	 * FIFO of received data, guarded by the worker's monitor in every method that touches it.
	 */
	private List<RequestData>		requestData = null;
	private ClientWorker			worker = null;
	private int						clientId = -1;
	private WMSProperties			properties = new WMSProperties();
	private int						lastStreamId = 0;
	/**
	 * Pending result handlers for server-to-client calls; callInternal registers one only when a
	 * handler is given.
	 */
	private ClientCallResults		callResults = new ClientCallResults();
	private ClientPingResults		pingResults = new ClientPingResults();
	
	private List<ISharedObject>		sharedObjects = new ArrayList<ISharedObject>();
	/**
	 * Streams registered through registerStream; removeOpenStreams closes each of them at
	 * shutdown.
	 */
	private List<IMediaStream>		openStreams = new ArrayList<IMediaStream>();
	
	/**
	 * Null means no fast-play settings apply; clearFastPlaySettings returns to that state.
	 */
	private FastPlaySettings		fastPlaySettings = null;
	
	private boolean					validatingConnection = false;
	private long					lastValidateTime = 0;
	
	private boolean					shutdownClient = false;

	private ConnectionHolder		connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer			elapsedTimer = new ElapsedTimer();

	private int						bufferTime = 0;
	private String					queryStr = "";
	private String					referrer = "";
	private String					pageUrl = "";
	private String					uri = "";
	private int						protocol = 1;
	private boolean					ssl = false;
	private boolean					encrypted = false;
	private HostPort				serverHostPort = null;

	private boolean					immediateIdle = false;
	private Object					immediateIdleLock = new Object();
	/**
	 * Set through setIoSession and cleared by shutdownClientInternal; doIdle and checkPingTimeout
	 * treat null as no session.
	 */
	private IoSession				ioSession = null;
	/**
	 * Taken from the host in the constructor and again in reparentClient.
	 */
	private int						idleFrequency = 500;
	
	private String					streamVideoSampleAccess = "";
	private String					streamAudioSampleAccess = "";
	
	private String					streamReadAccess = "";
	private String					streamWriteAccess = "";

	private String					sharedObjectReadAccess = "";
	private String					sharedObjectWriteAccess = "";
	
	private ClientWriteListener		writeListener = new ClientWriteListener(this);
	
	private long					timebase = 0;
	
	/**
	 * Count of outstanding IO waits, plus the time isWaitingForIO first saw the current wait (-1
	 * means not seen yet). Both change only under waitingForIOLock.
	 */
	private int						waitingForIOCount = 0;
	private Object					waitingForIOLock = new Object();
	private long					waitingForIOStart = -1;
	
	/**
	 * Null means getRepeaterOriginUrl falls back to the application instance.
	 */
	private String					repeaterOriginUrl = null;
	
	/**
	 * 0 selects AMF0; isObjectEncodingAMF3 treats any other value as AMF3.
	 */
	private int						objectEncoding = 0;
		
	/**
	 * Atomic reference, so getRTPStream and setRTPStream need no extra lock.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	
	private IRTMPEncrypt			rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt			rtmpEncryptHandlerOut = null;
	
	private long					lastPingWriteId  = -1;
	
	private String					liveStreamPacketizerList = null;
	private String					liveStreamTranscoderList = null;
	private int						liveRepeaterCapabilities = 0;
	private Object					fcSubscribeLock = new Object();
	/**
	 * Created on the first successful fcSubscribe and guarded by fcSubscribeLock.
	 */
	private Map<String, FCSubscribeHolder>	fcSubscribeHolders = null;

	private Map<Long,IMediaStream>	streamCache = new HashMap<Long, IMediaStream>();
	private boolean 				validateFMLEConnections = true;
	
	private long					lastReqChunkCounter = 0;

	private Object					requestLock = new Object();
	/**
	 * Created lazily by getRequestPending.
	 */
	private Map<Long,RequestRTMPTHolder>	requestPending = null;
	
	private long					requestRTMPTSequence = 1;
	private WOWZSession				wowzSession = null;
	
	private boolean					sendCloseOnRejectConnection = true;
	
	/**
	 * connectTime, set here, is the zero point for the ping ids made in ping and for the elapsed
	 * time passed to the ping timeout check.
	 */
	public Client(IVHost vhost, int clientId)
	{
		super();
		this.vhost = vhost;
		this.clientId = clientId;
		this.requestData = new ArrayList<RequestData>();
		this.worker = new ClientWorker(vhost, this);
		connectTime = System.currentTimeMillis();
		idleFrequency = vhost.getClientIdleFrequency();
		connectionHolder.setConnectionType(0);

		// Five null entries go into each list so that indexes 0 to 4 exist before set is called,
		// since List.set throws on a missing index. It also means stream slot runs in
		// allocateRespAMFObjs begin at 5.
		for(int i=0;i<=4;i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		// connection level
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * Moves the client to another virtual host. The idle frequency is re-read because it is copied
	 * from the host, while the other host-based limits are read on demand by their getters.
	 */
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;
		
		idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * @param appInstance the appInstance to set
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		// The field is set first, so it is already in place when initClient receives this client.
		// The cast requires the concrete ApplicationInstance type and throws ClassCastException
		// for any other implementation.
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}

	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Waits for the worker to stop. If the worker is flagged running but has no thread yet, it is
	 * only marked stopped. Otherwise the loop polls every 100 ms. After 101 polls, roughly ten
	 * seconds, it logs the worker thread's stack at debug level, interrupts the thread and stops
	 * waiting, whether or not the worker ended.
	 */
	private final void stopClientWorker()
	{
		if (worker == null)
		{
			return;
		}
		
		int waitcnt = 0;
		
		// The check and the flag change happen under the worker's monitor, the same lock
		// addRequestData uses to decide whether to start the worker.
		synchronized(worker)
		{
			boolean isWorkerRunning = worker.isRunning();
			Thread workerThread = worker.getThread();
			
			if (isWorkerRunning && workerThread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(JSON.concat("", 69 - 18) + getClientId());
				worker.setRunning(false);			
				return;
			}
		}
				
		// Polls without holding the worker's monitor, so addRequestData and getNextRequestData can
		// still take it while this thread waits.
		while (worker.isRunning())
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.concat("", -15 - 40), e);
			}
			
			if (++waitcnt > 100)
			{
				Thread workerThread = worker.getThread();
				if (workerThread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.concat("", 283 / 61) + getClientId());
					
					StackTraceElement stackTraceElements[] = workerThread.getStackTrace();
					if (stackTraceElements != null)
					{
						for(int i=0;i<stackTraceElements.length;i++)
							WMSLoggerFactory.getLogger(Client.class).debug(JSON.concat("", 19 - 23)+stackTraceElements[i].getClassName() + "" + stackTraceElements[i].getMethodName() + Base64.indexOf(-64 + 66, "") + stackTraceElements[i].getLineNumber());
					}
							
					try
					{
						workerThread.interrupt();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(126 - 78, ""), e);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.indexOf(26 + 114, "") + getClientId());
				}
				break;
			}
		}
	}
	
	@NoMBean
	public int getRequestDataSize()
	{
		synchronized(worker)
		{
			return requestData.size();
		}
	}

	@NoMBean
	public void addRequestData(ByteBuffer data, int bytesReceived, int pendingReadBytes, List rtmpFlush)
	{
		// Queues the data and, if no worker is active, marks it running before handing it to the
		// pool. Setting the flag inside the same lock stops a second concurrent call from
		// submitting the worker twice.
		synchronized(worker)
		{
			requestData.add(new RequestData(data, bytesReceived, pendingReadBytes, rtmpFlush));

			if (!worker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();
				worker.setRunning(true);
				threadPool.execute(worker);
			}
		}
	}
	
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData rd = null;

		// Removes from the head, so entries come out in arrival order; returns null when the queue
		// is empty.
		synchronized(worker)
		{
			if (requestData.size() > 0)
				rd = requestData.remove(0);
		}

		return rd;
	}
	
	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		// Returns the first index of the stream's data/audio/video run, or -1 when the stream has
		// no slots.
		int ret = -1;
		
		try
		{
			Integer index = respAMFIndexMap.get(stream);
			if (index != null)
				ret = index;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.concat("", 98 + 74), e);
		}
		
		return ret;
	}
	
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		// Audio object sits at run start plus 1; null when the stream has no run.
		AMFObj obj = null;
		
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				obj = respAMFObjs.get(index+1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(110 + 100, ""), e);
		}
		
		return obj;
	}

	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		// Video object sits at run start plus 2; null when the stream has no run.
		AMFObj obj = null;
		
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				obj = respAMFObjs.get(index+2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.concat("", -63 - -53), e);
		}
		
		return obj;
	}
	
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		// Data object sits at the run start itself; null when the stream has no run.
		AMFObj obj = null;
		
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				obj = respAMFObjs.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(-19 - -17, ""), e);
		}
		
		return obj;
	}

	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}
	
	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}
	
	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}
	
	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}
	
	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}
	
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}
	
	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}
	
	@NoMBean
	public int incResponseIndex()
	{
		// Returns the value before the increment: from 0 it returns 0 and leaves the field at 1.
		int ret = responseIndex++;
		return ret;
	}
	
	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}
	
	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}
	
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}
	
	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerf)
	{
		// Adds to ioPerf what the total counter gained since this method's previous call, then
		// keeps a clone as the new snapshot. The running total itself is returned unchanged.
		IOPerformanceCounter currentTotalIOPerformance = totalIOPerformanceCounter.clone();
		ioPerf.addDifference(currentTotalIOPerformance, lastTotalIOPerformance);
		lastTotalIOPerformance = currentTotalIOPerformance;

		return totalIOPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerf)
	{		
		// Same delta logic as addIOPerformance, but with its own snapshot, so calls to one variant
		// don't shift the baseline of the other.
		IOPerformanceCounter currentTotalIOPerformance = totalIOPerformanceCounter.clone();
		ioPerf.addDifference(currentTotalIOPerformance, lastTotalIOPerformance2);
		lastTotalIOPerformance2 = currentTotalIOPerformance;

		return totalIOPerformanceCounter;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}

	@NoMBean
	public long incrementTotalInBytes(long val)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(val);
	}
	
	@NoMBean
	public long incrementTotalOutBytes(long val)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(val);
	}

	@NoMBean
	public long incrementMediaOutBytes(long val, long time)
	{
		return mediaIOPerformanceCounter.incrementMessagesOut(val,time);
	}
	
	@NoMBean
	public long incrementMediaLossBytes(long val,long loss)
	{
		return mediaIOPerformanceCounter.incrementMessagesLoss(val,loss);
	}

	@NoMBean
	public long incrementTotalLossBytes(long val,long loss)
	{
		return totalIOPerformanceCounter.incrementMessagesLoss(val,loss);
	}

	@NoMBean
	public long incrementMediaInBytes(long val)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(val);
	}
	
	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long value)
	{
		nextConfirmBytesReceived = value;
	}

	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		// Moves the threshold one step forward: 625500 becomes 1251000.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	@NoMBean
	public IApplication getApplication()
	{
		// Requires init or setAppInstance to have supplied an instance first.
		return appInstance.getApplication();
	}
	
	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Claims three consecutive response slots for a stream unless it already has them. Runs start
	 * at 5 and step by 3; the first run whose first slot is null is reused, otherwise three
	 * entries are appended. On a fresh client the list has 5 entries, the loop doesn't run, and
	 * slots 5 to 7 are appended. A second stream finds 5 taken, ends at 8 and gets 8 to 10. When
	 * nothing is found, avc equals the list size, so the appended entries are exactly those
	 * filled.
	 */
	private final void allocateRespAMFObjs(IMediaStream stream)
	{
		if (respAMFIndexMap.containsKey(stream))
			return;
		
		int avc = 5; // skip client
		boolean found = false;
		for(;avc<=respAMFObjs.size()-3;avc+=3)
		{
			if (respAMFObjs.get(avc) == null)
			{
				found = true;
				break;
			}
		}
		
		if (found == false)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		respAMFIndexMap.put(stream, new Integer(avc));

		// Post-increment gives each AMFObj its own index, avc, avc+1 and avc+2, as it walks the
		// run.
		respAMFObjs.set(avc, new AMFObj(avc++, objectEncoding));
		respAMFObjs.set(avc, new AMFObj(avc++, objectEncoding));
		respAMFObjs.set(avc, new AMFObj(avc++, objectEncoding));
	}

	private final void releaseRespAMFObjs(IMediaStream stream)
	{
		// Nulls the run so allocateRespAMFObjs can hand it to a later stream, then drops the
		// mapping; the list itself never shrinks.
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index+1, null);
				respAMFObjs.set(index+2, null);
			}
			
			respAMFIndexMap.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(27 + 106, ""), e);
		}
	}
	
	public int getPlayStreamCount()
	{
		synchronized(playStreams)
		{
			return playStreams.size();
		}
	}

	public int getPublishStreamCount()
	{
		synchronized(publishStreams)
		{
			return publishStreams.size();
		}
	}

	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		// Adding the stream and claiming its slots under one lock keeps the list and the slot map
		// consistent for concurrent callers.
		synchronized(playStreams)
		{
			playStreams.add(stream);
			allocateRespAMFObjs(stream);
		}
	}

	// only a publish stream will have messages to send out
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		// Runs under the publishStreams lock. Each entry is cast to MediaStream, so every stream
		// in the list must be of that class.
		synchronized(publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator<IMediaStream> it = publishStreams.iterator();
				while(it.hasNext())
				{
					((MediaStream)it.next()).processSendDirectMessages();
				}
			}
		}
	}
	
	@NoMBean
	public int getPlayResponse()
	{
		// Gives each play stream's player a turn. Only streams whose play() returns true are
		// queued in respStreams for sending, and streams without a player are skipped. Always
		// returns 0.
		synchronized(playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator<IMediaStream> it = playStreams.iterator();
				while(it.hasNext())
				{
					IMediaStream stream = it.next();
					
					boolean sendMessages = false;
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						sendMessages = player.play();
					
					if (sendMessages)
						respStreams.addStreamResponse(stream);
				}
			}
		}
		return 0;
	}

	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			// Removes the stream and frees its response slots under one lock; the slots are
			// released even when the stream wasn't in the list.
			synchronized(playStreams)
			{
				int index = playStreams.indexOf(stream);
				if (index >= 0)
					playStreams.remove(index);
				
				// clean up player resp obj
				releaseRespAMFObjs(stream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(691 / 100, ""), e);
		}
	}
	
	@NoMBean
	public List getPlayStreams()
	{
		// Returns the live list, not a copy; the methods above synchronize on it while reading or
		// changing it.
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			publishStreams.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.concat("", -42 - 55), e);
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}
	
	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}
	
	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}
	
	public void doneSendData()
	{
		// Releases the sender role claimed in canSendData.
		synchronized(sendLock)
		{
			sendInProgress = false;
		}
	}
	
	public boolean canSendData()
	{
		// Test-and-set: returns true and claims the sender role only if nobody holds it. The
		// caller that wins must call doneSendData, or every later caller keeps getting false.
		boolean ret = false;
		
		synchronized(sendLock)
		{
			if (!sendInProgress)
			{
				ret = true;
				sendInProgress = true;
			}
		}
		
		return ret;
	}
	
	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}
	
	@NoMBean
	public void setPartialFunctions(Map f)
	{
		// Merges the given entries into the existing map; keys already present are overwritten,
		// others are kept.
		partialFunctions.putAll(f);
	}
	
	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}
	
	@NoMBean
	public void addPartialFunction(Integer i,RequestFunction fn)
	{
		partialFunctions.put(i, fn);
	}
	
	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}
	
	@NoMBean
	public int getLeftOverCID()
	{
		return leftOverCID;
	}
	
	@NoMBean
	public void setLeftOverCID(int leftOverCID)
	{
		this.leftOverCID = leftOverCID;
	}

	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int len)
	{
		this.setLeftOverData(leftOverData, offset, len, 0);
	}
	
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int len, int leftOverMissing)
	{
		// Copies len bytes starting at offset into a new array, so the caller may reuse its
		// buffer. A null array leaves any earlier stored bytes in place, while leftOverMissing is
		// still overwritten.
		if (leftOverData != null)
		{
			this.leftOverData = new byte[len];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, len);
		}
		this.leftOverMissing = leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int len, int leftOverMissing, int leftOverCID)
	{
		// Same copy rule as the four-argument form, and it also records the channel id.
		if (leftOverData != null)
		{
			this.leftOverData = new byte[len];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, len);
		}
		this.leftOverMissing = leftOverMissing;
		this.leftOverCID = leftOverCID;
	}

	@NoMBean
	public void clearLeftOverData()
	{
		this.leftOverData = null;
		leftOverMissing = 0;
		leftOverCID = -1;
	}

	@NoMBean
	public boolean isLeftOverData()
	{
		// True if bytes are stored or a channel id is pending, so a channel id alone counts as
		// left-over state.
		return leftOverData != null || leftOverCID >= 0;
	}
	
	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
	
	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData) null);
	}
	
	@NoMBean
	public void acceptConnection(String type)
	{
		acceptConnection(new AMFDataItem(type));
	}
	
	/**
	 * Every accept variant sets the flag and replaces acceptConnectionObj, even with null.
	 */
	@NoMBean
	public void acceptConnection(AMFData obj)
	{
		acceptConnection = true;
		acceptConnectionObj = obj;
	}
	
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData) null);		
	}
	
	@NoMBean
	public void rejectConnection(String type)
	{
		rejectConnection(null, new AMFDataItem(type));		
	}

	@NoMBean
	public void rejectConnection(AMFData obj)
	{
		rejectConnection(null, obj);		
	}
	
	@NoMBean
	public void rejectConnection(String desc, String type)
	{
		rejectConnection(desc, new AMFDataItem(type));		
	}

	/**
	 * Only the flag is always cleared; null arguments leave the earlier object and description in
	 * place.
	 */
	@NoMBean
	public void rejectConnection(String desc, AMFData obj)
	{
		acceptConnection = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (desc != null)
			acceptConnectionDescription = desc;
	}
	
	@NoMBean
	public void redirectConnection(String appURL)
	{
		redirectConnection(appURL, null, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String appURL, String desc)
	{
		redirectConnection(appURL, desc, (AMFData) null);
	}
	
	@NoMBean
	public void redirectConnection(String appURL, String desc, String type)
	{
		redirectConnection(appURL, desc, new AMFDataItem(type));
	}

	/**
	 * Rejects in the same way as rejectConnection. It then stores the target URL and the number
	 * 302 under two fixed keys in acceptConnectionExObj, creating that object if needed, and marks
	 * the outcome as a redirect.
	 */
	@NoMBean
	public void redirectConnection(String appURL, String desc, AMFData obj)
	{
		acceptConnection = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (desc != null)
			acceptConnectionDescription = desc;
		
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		
		acceptConnectionExObj.put(JSON.concat("", 978 / 196), new AMFDataItem(appURL));
		acceptConnectionExObj.put(Base64.indexOf(1229 / 233, ""), new AMFDataItem(302));
		
		acceptConnectionExIsRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}

	@NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}
	
	@NoMBean
	public void call(String methodName, IModuleCallResult callResult, Object... params)
	{
		AMFData amfParams[] = AMFUtils.convertParams(params);
		callInternal(methodName, callResult, amfParams);
	}
	
	@Override
	public void call(String methodName)
	{
		callInternal(methodName, null, (AMFData[])null);
	}

	@NoMBean
	public void callInternal(String methodName, IModuleCallResult callResult, AMFData[] amfParams)
	{
		// With a result handler, the call id comes from callResults so the reply can be matched
		// later; without one it stays 0.
		double callId = 0;
		if (callResult != null)
			callId = callResults.add(callResult);
		
		ResponseFunction response = new ResponseFunction(this);
		response.createDefaultMessage(methodName, callId);
		// 4 is the same index as the second connection-level object the constructor puts in
		// respAMFObjs.
		response.setRetAMFNumber(4);
		response.setSrc(0);
		response.setTimecode(0);
		if (amfParams != null)
		{
			// Parameters are appended to the message body in the order given; a null array adds no
			// body entries.
			for(int i=0;i<amfParams.length;i++)
			{
				response.addBody(amfParams[i]);
			}
		}
		
		getRespFunctions().add(response);
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		// No duplicate check: a stream registered twice appears twice. removeOpenStreams still
		// closes it once, because closeOpenStream does nothing for a stream that is no longer
		// open.
		synchronized(openStreams)
		{
			openStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(openStreams)
		{
			openStreams.remove(stream);
		}
	}
	
	/**
	 * Closes a stream once: the isOpen check under the stream's monitor makes a second call a
	 * no-op. Play streams are removed from the application instance by name and then get a
	 * play-stop event. Publish streams queue status responses for recording and publishing stop,
	 * notify players of the unpublish, end publishing, clear their name in the stream map and log
	 * the stop. Returns early for null or for a stream without a stream map.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;

		MediaStreamMap streamMap = stream.getStreams(); 
		if (streamMap == null)
			return;

		synchronized(stream)
		{
			if (stream.isOpen())
			{
				stream.close();
				if (stream.isPlay())
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}
				else
				{
					AMFObj txObj = null;
					double clientId = getClientId();
					ResponseFunctions respFuncs = getRespFunctions();
					
					// Each send flag is cleared after its message is queued, so the status goes
					// out only once per stream.
					if (stream.isSendRecordStopLogEvent())
					{
						ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						resp.createDefaultMessage(Base64.indexOf(-21 - 50, ""), 0);
						resp.setSrc(stream.getSrc());
						AMFDataObj statusObj = new AMFDataObj();
						statusObj.put(Base64.indexOf(32 - 41, ""), new AMFDataItem(Base64.indexOf(807 / 172, "")));
						statusObj.put(Base64.indexOf(405 / 87, ""), new AMFDataItem(JSON.concat("", 12 - 25)));
						statusObj.put(Base64.indexOf(-15 + 50, ""), new AMFDataItem(Base64.indexOf(82 - 46, "") + stream.getName() + ""));
						statusObj.put(JSON.concat("", -60 - -19), new AMFDataItem(clientId));
						resp.addBody(statusObj);
						respFuncs.add(resp);
						
						stream.setSendRecordStopLogEvent(false);
					}
					
					if (stream.isSendPublishStopLogEvent())
					{
						ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						resp.createDefaultMessage(JSON.concat("", -2 + 32), 0);
						resp.setSrc(stream.getSrc());
						AMFDataObj statusObj = new AMFDataObj();
						statusObj.put(Base64.indexOf(17 * 13, ""), new AMFDataItem(Base64.indexOf(90 - 69, "")));
						statusObj.put(JSON.concat("", -49 - 58), new AMFDataItem(JSON.concat("", 9 + 85)));
						statusObj.put(Base64.indexOf(97 + 36, ""), new AMFDataItem(stream.getName()+Base64.indexOf(56 + 96, "")));
						statusObj.put(Base64.indexOf(1517 / 241, ""), new AMFDataItem(clientId));
						resp.addBody(statusObj);
						respFuncs.add(resp);
						
						// Players of this name are told about the unpublish before publishing is
						// ended on the stream itself.
						streamMap.notifyPlayUnpublish(stream);

						stream.setSendPublishStopLogEvent(false);
					}
					
					stream.publish();
					stream.stopPublishing();				
				}	
				
				if (stream.isPlay())
				{
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(-18 - 56, ""), "", 200, stream.getName());
						
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				}
				else
				{
					streamMap.clearStreamName(stream.getName(),stream);
					
					if (stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 1406 / 208), "", 200, stream.getName());
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(108 + 74, ""), "", 200, stream.getName());
					
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}
	
	@NoMBean
	public void removeOpenStreams()
	{
		// Works on a copy so the openStreams lock isn't held while streams close and unregister.
		// Each stream is closed, then its source id is removed from the application instance's
		// streams.
		List<IMediaStream> tmp = new ArrayList<IMediaStream>();
		synchronized(openStreams)
		{
			tmp.addAll(openStreams);
		}
		
		Iterator<IMediaStream> it = tmp.iterator();
		while(it.hasNext())
		{
			IMediaStream stream = it.next();
			if (stream == null)
				continue;
			
			closeOpenStream(stream);

			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}
	
	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			// A shared object is recorded at most once per client.
			if (!sharedObjects.contains(so))
				sharedObjects.add(so);
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}
	
	private final void removeFromSharedObjects()
	{
		// Copies under the lock, then calls removeClient outside it, so each shared object can
		// call back into unregisterSharedObject without the list changing under the loop.
		List<ISharedObject> tmp = new ArrayList<ISharedObject>();
		synchronized(sharedObjects)
		{
			tmp.addAll(sharedObjects);
		}
		
		Iterator<ISharedObject> it = tmp.iterator();
		while(it.hasNext())
		{
			ISharedObject so = it.next();
			so.removeClient(this);
		}
	}

	@NoMBean
	public void getSharedObjectUpdates()
	{
		// Unlike removeFromSharedObjects, this holds the lock for the whole pass. Each entry is
		// cast to SharedObject, so every registered object must be of that class.
		synchronized(sharedObjects)
		{
			Iterator<SharedObject> it = ((List<SharedObject>) (List) sharedObjects).iterator();
			while(it.hasNext())
			{
				SharedObject so = it.next();
				so.getClientUpdates(this);
			}
		}
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ipstr)
	{
		ip = ipstr;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// Stores the elapsed time in seconds as a Double: 2500 ms becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(1103 / 229, ""), new Double(elapsedTimer.getTime()/1000.0));
	}

	@NoMBean
	public void clearLoggingValues()
	{
		if (true)
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(79 + 32, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 77 + 91));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(913 / 249, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 48 + 11));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(601 / 118, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 59 * 41));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 9 - 7));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(782 / 251, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", -49 - 13));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 51 * 9));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 270 / 72));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(39 - -28, ""));
		}
	}
	
	@NoMBean
	public void updateLoggingValues()
	{
		// Publishes this client's details as global log values. These are application and instance
		// names when an instance is set, the host, the address, and a transport string. The
		// transport string is chosen by protocol (4, 3 or any other) and by ssl, which takes
		// precedence over encrypted. It also publishes uri and query, referrer, client version,
		// id, server address and port (null when unknown), and byte totals out and in.
		if (true)
		{
			if (appInstance != null)
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 63 + 99), appInstance.getApplication().getName());
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-27 - 23, ""), appInstance.getName());
			}
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-63 - 59, ""), getVHost().getName());

			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(43 + 21, ""), getIp());

			if (protocol == 4)
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 44 - 18), (ssl ? JSON.concat("", 47 * 17) : (encrypted ? Base64.indexOf(56 + 75, "") : Base64.indexOf(124 - 47, ""))));
			}
			else if (protocol == 3)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(53 * 47, ""), (ssl ? JSON.concat("", 269 / 82) : (encrypted ? JSON.concat("", 615 / 108) : JSON.concat("", 19 * 29))));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(39 - -20, ""), (ssl ? Base64.indexOf(61 * 35, "") : (encrypted ? Base64.indexOf(-54 - 12, "") : JSON.concat("", 118 - 73))));
			}
			
			String uri = getUri();
			String query = getQueryStr();
			// The query is appended directly to the first uri value only when non-empty; the bare
			// uri is logged under its own key as well.
			if (query.length() > 0)
				uri += "" + query;

			String referrer = getReferrer();
			if (referrer == null)
				referrer = "";
			referrer = referrer.replace("", Base64.indexOf(24 - 13, ""));
			
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(873 / 139, ""), uri);
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(47 * 57, ""), getUri());
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-2 - 22, ""), query);
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 112 - 11), referrer);
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(116 - 75, ""), getFlashVer());
			
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-56 - -28, ""), new Integer(getClientId()));
			
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 25 * 59), (getServerHostPort() == null ? null:getServerHostPort().getAddressStr()));
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(76 - 38, ""), (getServerHostPort() == null ? null:(new Integer(getServerHostPort().getPort()))));
			
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 27 * 57), new Long(totalIOPerformanceCounter.getMessagesOutBytes()));
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 1188 / 215), new Long(totalIOPerformanceCounter.getMessagesInBytes()));
		}
	}

	@NoMBean
	public void setThreadContext()
	{
		// Only threads of type VHostWorkerThread record the client; any other thread is left
		// unchanged.
		Thread t = Thread.currentThread();
		if (t instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)t).setClient(this);
		}		
	}

	@NoMBean
	public int ping(IModulePingResult pingResult)
	{
		// Queues a response with no bytes and records a pending ping keyed by the time since
		// connect. The id is that elapsed time modulo 2^32, kept as the low 32 bits in an int.
		// After 5000 ms the id is 5000; from 2^31 ms on, the int turns negative. The id is
		// returned so handlePingResult can match the reply.
		long bufLen = (System.currentTimeMillis() - connectTime);
		long pingId = bufLen % (1L << 32);
		int bufTime = (int) (pingId & 0xFFFFFFFF);
		ResponseFunction response = new ResponseFunction(this);
		byte[] b = {};
		response.addBytes(b);
		getRespFunctions().add(response);
		pingResults.add(bufLen, bufTime, pingResult);
		return bufTime;
	}
	
	@NoMBean
	public void handlePingResult(int pingId, boolean timeout)
	{
		pingResults.handleResult(this, pingId, timeout);
	}
	
	@NoMBean
	public void checkPingTimeout()
	{
		// Timed-out pings are checked only when the session has no bytes scheduled for writing, or
		// there is no session, so pings queued behind pending output are not judged.
		long bytesWaiting = (ioSession == null ? 0:ioSession.getScheduledWriteBytes());
		if (bytesWaiting == 0)
		{
			long bufLen = (System.currentTimeMillis() - connectTime);
			pingResults.checkPingTimeout(this, bufLen);
		}
	}

	public long getLastValidateTime()
	{
		return this.lastValidateTime;
	}
	
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		// Setting true runs doIdle at once on the calling thread.
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
        {
			doIdle();
        }
	}
	
	public long getConnectTime()
	{
		return connectTime;
	}

	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}
	
	@NoMBean
	public void setCallResultsStartIndex(int startIndex)
	{
		callResults.setResultIndex(startIndex);
	}
	
	public void shutdownClientInternal()
	{
		// The worker is stopped first, or given up on after about ten seconds. Media caster
		// subscriptions, the RTP stream, open streams and shared-object memberships are then
		// released. After that the application instance is told, and finally queued responses and
		// write listeners are dropped and the session reference is cleared.
		stopClientWorker();
		
		fcUnSubscribeAll();
		
		shutdownRTPStream();
		
		removeOpenStreams();

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.indexOf(27 * 31, ""), "", 200, getClientId()+"");

		removeFromSharedObjects();

		if (appInstance != null)
			appInstance.shutdownClient(this);
		
		connected = false;
		
		respFunctions.clear();
		if (ioSession != null)
			WriteListenerFilter.clearWriteListeners(ioSession);
		
		ioSession = null;
	}

	@Override
	public void shutdownClient()
	{		
		// Tears nothing down itself; it only queues a response with no bytes in the normal
		// response queue.
		byte b[] = new byte[] {  };
		ResponseFunction response = new ResponseFunction(this);
		response.addBytes(b);
		getRespFunctions().add(response);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	@Override
	public File getStreamFile(String fileName)
	{
		// Uses the default stream extension and creates no directories.
		return getStreamFile(fileName, MediaStream.BASE_STREAM_EXT, false);
	}
	
	@Override
	public File getStreamFile(String fileName, String fileExt)
	{
		return getStreamFile(fileName, fileExt, false);
	}
	
	@Override
	public File getStreamFile(String fileName, String fileExt, boolean makeDir)
	{
		// Builds a file under the instance's stream storage path from fileName plus fileExt, and
		// returns null when the normalized result lies outside that folder. With makeDir, each
		// leading part of fileName, split on a fixed separator, is created as a directory in turn.
		// Creation stops at the first part that leaves the folder, and mkdir failures are ignored.
		// For storage /data/content, the name ../x resolves to /data/x plus the extension, which
		// is outside, so null comes back.
		fileName = fileName.replace("", "");
    	
		String storagePath = getAppInstance().getStreamStoragePath();
		File baseDir = new File(storagePath + File.separatorChar);
		String[] flnSplit = fileName.split(JSON.concat("", 20 - -12));
		if (makeDir && flnSplit.length > 1)
		{
			String fpath = storagePath;
			for(int i=0;i<flnSplit.length-1;i++)
			{
				fpath += File.separatorChar + flnSplit[i];
				File file = new File(fpath);
				if (!isInsideFolder(baseDir, file))
					break;
				if (!file.exists())
				{
					try 
					{
						file.mkdir();
					}
					catch(Exception e){} 
				}
			}
		}
		
		fileName = storagePath + File.separatorChar + fileName + "" + fileExt;
		
		File f = new File(fileName);
		if (!isInsideFolder(baseDir, f))
			return null;
		return f;
	}

	private static boolean isInsideFolder(File baseDir, File file)
	{
		// Compares absolute, normalized paths, so dot-dot segments are resolved first.
		// Path.startsWith matches whole name elements, so /data/content2 is not inside
		// /data/content. Any exception during conversion counts as outside.
		try
		{
			Path basePath = baseDir.toPath().toAbsolutePath().normalize();
			Path filePath = file.toPath().toAbsolutePath().normalize();
			return filePath.startsWith(basePath);
		}
		catch(Exception e)
		{
			return false;
		}
	}

	@Override
	public int getBufferTime()
	{
		return bufferTime;
	}
	
	@Override
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
	
	@NoMBean
	public AMFObj getResponseAMFObj(int response)
	{
		return respAMFObjs.get(response);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}
	
	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}

	public boolean isSecure()
	{
		return ssl || encrypted;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public boolean isImmediateIdle()
	{
		boolean tmp = false;
		
		synchronized(immediateIdleLock)
		{
			tmp= immediateIdle;
		}
		
		return tmp;
	}
	
	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}
	
	@NoMBean
	public boolean clearImmediateIdle()
	{
		// Reads and resets the flag under one lock, so exactly one caller sees a given true value.
		boolean immediateIdle = false;

		synchronized(immediateIdleLock)
		{
			immediateIdle = this.immediateIdle;
			this.immediateIdle = false;
		}
		
		return immediateIdle;
	}
	
	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	@NoMBean
	public void doIdle()
	{
		// Works on a local copy of ioSession, so a concurrent shutdown nulling the field can't
		// change it mid-call.
		IoSession ioSession = this.ioSession;
		if (ioSession != null)
		{
			touch();
			
			RtmpSessionInfo si = null;
			boolean idleNow = true;
			
			// If the session's info object reports a handler in progress, a null message is queued
			// for it instead of firing the idle event here. With no info object, the event fires
			// directly.
			si = (RtmpSessionInfo)ioSession.getAttribute(Base64.indexOf(61 - 51, ""));
			if (si != null)
			{
				synchronized (ioSession)
				{ 
					if (si.getInHandler() > 0)
					{
						idleNow = false;
						si.addMessageQueue(null);
					}
				}
			}
			else
			{
				idleNow = true;
			}
			
			if (idleNow)
			{
				ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
			}
			
			((BaseIoSession)ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);

			touch();
		}
	}
	
	@NoMBean
	public void touch()
	{
		synchronized (touchLock)
		{
			touchTime=System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long ret = 0;
		synchronized (touchLock)
		{
			ret=touchTime;
		}
		return ret;
	}

	@NoMBean
	public void setIsConnected(boolean isConnected)
	{
		connected = isConnected;
	}

	public boolean isConnected()
	{
		return connected;
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}
	
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}
	
	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj obj)
	{
		acceptConnectionAttributes.put(key, obj);
	}
	
	@NoMBean
	public void addAcceptConnectionAttribute(String key, String str)
	{
		acceptConnectionAttributes.put(key, new AMFDataItem(str));
	}
	
	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	public void incWaitingForIOCount()
	{
		// Each change of the count restarts the wait timing, so isWaitingForIO measures time since
		// the last change.
		synchronized(waitingForIOLock)
		{
			waitingForIOCount++;
			waitingForIOStart = -1;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized(waitingForIOLock)
		{
			waitingForIOCount--;
			waitingForIOStart = -1;
		}
	}
	
	public boolean isWaitingForIO()
	{
		boolean ret = false;
		long waitingForIOTimeout = -1;
		boolean waitingForIOTimedOut = false;
		
		synchronized(waitingForIOLock)
		{
			// The first check with waits pending records the start; a later check more than 60000
			// ms after it logs a warning. Example: start recorded at t=0, checked again at
			// t=61000, and 61000 is logged. The warning is written outside the lock.
			if (waitingForIOCount > 0)
			{
				long ts = System.currentTimeMillis();
				if (waitingForIOStart < 0)
				{
					waitingForIOStart = ts;
				}
				else if (ts-waitingForIOStart > 60000)
				{
					waitingForIOTimedOut = true;
					waitingForIOTimeout = (ts-waitingForIOStart);
				}
			}
			
			ret = waitingForIOCount != 0;
		}
		
		if (waitingForIOTimedOut)
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.concat("", 24 + 119)+clientId+JSON.concat("", 37 - -28)+waitingForIOTimeout);
		
		return ret;
	}
	
	/**
	 * @return the repeaterOriginUrl
	 */
	public String getRepeaterOriginUrl()
	{
		// The client's own value wins; when it is null the application instance's value is used,
		// and null comes back if neither is set.
		String originUrl = this.repeaterOriginUrl;
		
		if (originUrl == null && appInstance != null)
		{
			originUrl = appInstance.getRepeaterOriginUrl();
		}
		
		return originUrl;
	}

	/**
	 * @param repeaterOriginUrl the repeaterOriginUrl to set
	 */
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	public int getPingTimeout()
	{
		// The instance value is used whenever an instance is set, even if it is 0; otherwise the
		// host's value is used, and 12000 only when neither exists.
		int ret = 12000;
		
		if (appInstance != null)
			ret = appInstance.getPingTimeout();
		else if (vhost != null)
			ret = vhost.getPingTimeout();
		
		return ret;
	}
	
	public int getValidationFrequency()
	{
		// Same precedence as getPingTimeout: instance, then host, then the class default. The
		// three limit getters below follow it too.
		int ret = VALIDATIONFREQUENCY;
		
		if (appInstance != null)
			ret = appInstance.getValidationFrequency();
		else if (vhost != null)
			ret = vhost.getValidationFrequency();
		
		return ret;
	}

	public int getMaximumPendingWriteBytes()
	{
		int ret = MAXIMUMPENDINGWRITEBYTES;
		
		if (appInstance != null)
			ret = appInstance.getMaximumPendingWriteBytes();
		else if (vhost != null)
			ret = vhost.getMaximumPendingWriteBytes();
		
		return ret;
	}

	public int getMaximumPendingReadBytes()
	{
		int ret = MAXIMUMPENDINGREADBYTES;
		
		if (appInstance != null)
			ret = appInstance.getMaximumPendingReadBytes();
		else if (vhost != null)
			ret = vhost.getMaximumPendingReadBytes();
		
		return ret;
	}

	public int getMaximumSetBufferTime()
	{
		int ret = MAXIMUMSETBUFFERTIME;
		
		if (appInstance != null)
			ret = appInstance.getMaximumSetBufferTime();
		else if (vhost != null)
			ret = vhost.getMaximumSetBufferTime();
		
		return ret;
	}

	public boolean isLiveRepeater()
	{
		// The comparison with a fixed string is cached on the first call, so later changes to
		// referrer have no effect; referrer must not be null at that first call.
		if (liveRepeaterState == 0)
			liveRepeaterState = referrer.equals(Base64.indexOf(39 * 5, "")) ? 1:-1;
		
		return liveRepeaterState > 0;
	}
	
	public boolean isFlashVersionH264Capable()
	{
		// testFlashVersion gets an empty array, so it returns 0 whenever the version string has a
		// non-empty second token and -1 otherwise. The follow-up check turns 0 into 1. The outcome
		// is cached, so only the first call reads the version.
		if (h264CapableState == 0)
			h264CapableState = testFlashVersion(new int[] {});
			if (h264CapableState == 0)
				h264CapableState = 1;
		
		return h264CapableState > 0;
	}
	
	public boolean isFlashVersion90115()
	{
		// Same caching and empty-array test as isFlashVersionH264Capable, kept in its own state
		// field.
		if (flashVersion90115State == 0)
			flashVersion90115State = testFlashVersion(new int[] {});
			if (flashVersion90115State == 0)
				flashVersion90115State = 1;
		
		return flashVersion90115State > 0;
	}
	
	public boolean isFlashVersion10()
	{
		// Same caching and empty-array test again, with its own state field.
		if (flashVersion10State == 0)
			flashVersion10State = testFlashVersion(new int[] {});
			if (flashVersion10State == 0)
				flashVersion10State = 1;
		
		return flashVersion10State > 0;
	}
	
	public boolean isFlashMediaLiveEncoder()
	{
		// A null version leaves the state at 0, and a version equal to one fixed string returns
		// false without caching, so both cases are checked again on each call. Any other version
		// is cached as 1 if it starts with either of two fixed prefixes, and -1 otherwise.
		if (flashMediaLiveEncoderState == 0)
		{
			String name = getFlashVer();
			if (name != null)
			{
				if(name.equals(Base64.indexOf(486 / 84, "")))
				{
					return false;
				}
				else if (name.startsWith(JSON.concat("", -40 - -52)))
				{
					flashMediaLiveEncoderState = 1;
				}
				else if (name.startsWith(Base64.indexOf(1338 / 246, "")))
				{
					flashMediaLiveEncoderState = 1;
				}
				else
				{
					flashMediaLiveEncoderState = -1;
				}
			}
		}
		return flashMediaLiveEncoderState > 0;
	}
	
	public int testFlashVersion(int[] ver)
	{
		// Compares the second space-separated token of the client version with ver, component by
		// component. Returns -1 if there is no such token. Otherwise the first component that
		// differs decides: lower gives -1, higher gives 1. Parts that are not integers are
		// skipped, and 0 means every compared part matched or nothing was compared. With parts 10,
		// 0, 2 against {9, 0, 115}, 10 > 9 returns 1 at once.
		int ret = -1;

		String v = getFlashVer();
		if (v != null)
		{
			v = v.trim();
			if (v.length() > 0)
			{
				String[] vTmp = v.split(" ");
				if (vTmp.length >= 2)
				{
					v = vTmp[1].trim();
					if (v.length() > 0)
					{
						ret = 0;
						
						String[] vTmp2 = v.split(JSON.concat("", 425 / 115));
						for(int i=0;i<Math.min(ver.length, vTmp2.length);i++)
						{
							try
							{
								int n = Integer.parseInt(vTmp2[i]);
								if (n < ver[i])
									return -1;
								else if (n > ver[i])
									return 1;
							}
							catch(Exception e)
							{
							}
						}
					}
				}
			}
		}

		return ret;
	}
	
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding!=0;
	}

	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding==0;
	}
	
	public void setObjectEncoding(int amf)
	{
		// Pushes the new encoding to the control object and every allocated response slot; runs
		// claimed later pick it up in allocateRespAMFObjs.
		objectEncoding = amf;
		controlAMFObj.setObjectEncoding(objectEncoding);
		Iterator<AMFObj> it = respAMFObjs.iterator();
		
		while(it.hasNext())
		{
			AMFObj amfObj = it.next();
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}
	
	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	@Override
	public RTPStream getRTPStream()
	{
		RTPStream rtpStream = this.rtpStream.get();
		return rtpStream;
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}
	
	private final void shutdownRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			// Shutdown happens under the stream's own lock, and the reference is cleared only
			// after it returns.
			synchronized(rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}
	
	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncrypt)
	{
		this.rtmpEncryptHandlerIn = rtmpEncrypt;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncrypt)
	{
		this.rtmpEncryptHandlerOut = rtmpEncrypt;
	}

	@Override
	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}
	
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId=lastPingWriteId;
	}
	
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}
	
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}
	
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}
	
	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}
	
	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTimer;
	}
	
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		// Resolves defaults before subscribing. The client's stream type, or a fixed default when
		// unset, selects a stream definition from the host. Without an explicit caster name, one
		// is read from the application's stream properties, falling back to the definition's own
		// property. The definition also decides whether the stream name is mapped. With no
		// matching definition, the name is not mapped and the caster name stays as given. Requires
		// an application instance.
		String vhostStreamType = JSON.concat("", 59 * 59); 
		
		String clientStreamType = this.getStreamType();
		if (clientStreamType != null)
			vhostStreamType = clientStreamType;
		
		boolean mapName = false;
				
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(vhostStreamType);
		if (streamItem != null)
		{
			if (mediaCasterName == null)
			{
				String vhostStreamName = streamItem.getProperties().getPropertyStr(JSON.concat("", -31 - -49), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.concat("", 616 / 128), vhostStreamName);
			}

			mapName = streamItem.getProperties().getPropertyBoolean(JSON.concat("", 364 / 66), mapName);
		} 
		
		fcSubscribe(streamName, mediaCasterName, mapName);
	}
	
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mapName)
	{
		// Acquires the caster stream under the write lock of the instance's caster stream map and
		// records it under the stream name. Nothing is recorded if the caster name is null,
		// unknown to the host, or acquisition throws. Repeated subscribes to one name add one item
		// each and raise refCount, so each needs its own unsubscribe.
		if (mapName)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}
		
		MediaCasterStreamItem streamItem = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mediaCasterStreamsLock = mediaCasterStreams.getLock();
			mediaCasterStreamsLock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null)
				{
					streamItem = mediaCasterStreams.acquire(streamName, mediaCasterItem);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(660 / 172, ""), e);
			}
			finally
			{
				mediaCasterStreamsLock.writeLock().unlock();
			}
		}
		
		
		if (streamItem != null)
		{
			// The caster lock is released before fcSubscribeLock is taken, so this method never
			// holds both at once.
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
				{
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				}
				
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				if (fcSubscribeHolder == null)
				{
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.streamName = streamName;
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(fcSubscribeHolder.streamName, fcSubscribeHolder);
				}
				
				fcSubscribeHolder.refCount++;
				fcSubscribeHolder.items.add(streamItem);
			}
		}
	}	

	@Override
	public void fcUnSubscribeAll()
	{
		// Empties every holder under fcSubscribeLock, then releases the collected items under the
		// caster map's write lock, keeping the two locks apart. If one release throws, the
		// remaining items in the batch are not released, but the lock is still freed.
		List<MediaCasterStreamItem> tmp = new ArrayList<MediaCasterStreamItem>();
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				Iterator<FCSubscribeHolder> it = fcSubscribeHolders.values().iterator();
				while(it.hasNext())
				{
					FCSubscribeHolder fcSubscribeHolder = it.next();
					tmp.addAll(fcSubscribeHolder.items);
					fcSubscribeHolder.items.clear();
				}
				
				fcSubscribeHolders.clear();
			}
		}

		if (tmp.size() > 0)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mediaCasterStreamsLock = mediaCasterStreams.getLock();
			mediaCasterStreamsLock.writeLock().lock();
			try
			{
				Iterator<MediaCasterStreamItem> it = tmp.iterator();
				while(it.hasNext())
				{
					MediaCasterStreamItem streamItem = it.next();
					streamItem.release();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.concat("", 32 + 23), e);
			}
			finally
			{
				mediaCasterStreamsLock.writeLock().unlock();
			}

		}
	}
	
	@Override
	public void fcUnSubscribe(String streamName)
	{
		// Uses the same stream-type lookup as fcSubscribe, but only to decide whether the stream
		// name is mapped.
		String vhostStreamType = JSON.concat("", 311 / 50); 
		
		String clientStreamType = this.getStreamType();
		if (clientStreamType != null)
			vhostStreamType = clientStreamType;

		boolean mapName = false;

		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(vhostStreamType);
		if (streamItem != null)
		{
			mapName = streamItem.getProperties().getPropertyBoolean(Base64.indexOf(-54 - -33, ""), mapName);
		}
		
		fcUnSubscribe(streamName, mapName);
	}

	public void fcUnSubscribe(String streamName, boolean mapName)
	{
		// Lowers the holder's refCount and releases its oldest acquired item, if any. The holder
		// stays in the map even when the count reaches zero or below, and an unknown name does
		// nothing.
		if (mapName)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}
		
		MediaCasterStreamItem streamItem = null;
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				if (fcSubscribeHolder != null)
				{
					fcSubscribeHolder.refCount--;
					
					if (fcSubscribeHolder.items.size() > 0)
					{
						streamItem = fcSubscribeHolder.items.remove(0);
					}
				}
			}
		}		
		
		if (streamItem != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mediaCasterStreamsLock = mediaCasterStreams.getLock();
			mediaCasterStreamsLock.writeLock().lock();
			try
			{
				streamItem.release();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.concat("", -21 - 39), e);
			}
			finally
			{
				mediaCasterStreamsLock.writeLock().unlock();
			}
		}
	}

	public Map<Long,IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}
	
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	public long incAndGetLastReqChunkCounter()
	{
		// Increments first: from 0 it returns 1.
		lastReqChunkCounter++;
		return lastReqChunkCounter;
	}
	
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}	

	public Object getRequestLock()
	{
		return requestLock;
	}

	public Map<Long,RequestRTMPTHolder> getRequestPending()
	{
		// The map is created on first request and reused afterwards.
		if (requestPending == null)
		{
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		}
		return requestPending;
	}
	
	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}
	
	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}
	
	public boolean isSendCloseOnRejectConnection()
	{
		return sendCloseOnRejectConnection;
	}

	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection)
	{
		this.sendCloseOnRejectConnection = sendCloseOnRejectConnection;
	}

	public boolean isAcceptConnectionSendClientId()
	{
		return acceptConnectionSendClientId;
	}

	public void setAcceptConnectionSendClientId(boolean sendClientIdOnAccept)
	{
		this.acceptConnectionSendClientId = sendClientIdOnAccept;
	}		
}
