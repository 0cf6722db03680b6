/*
 * Queues DVR recorder events (packets, stream starts and stream resets) and drains them in arrival
 * order on the vhost handler thread pool, passing each one to the abstract hooks that subclasses
 * implement. startRecording finds a DVR stream manager by scanning the application's configured
 * live stream packetizers for one that implements IDvrStreamManager, then starts it unless it is
 * already recording. The idle callback runs a throttled timeout check, which removes the recorder
 * from the application's stream map when touch is not called within the startup or running
 * timeout. Three monitors split the shared state: runnerLock guards the queue and isRunning, lock
 * guards manager lookup and resets, and timeoutLock guards timestamps, timeouts and isActive.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	
	public final static boolean DEFAULT_CANRECORDAUDIO = true;
	public final static boolean DEFAULT_CANRECORDVIDEO = true;
	public final static boolean DEFAULT_CANRECORDDATA = true;
	
	
	/**
	 * Event codes dispatched by run; an unknown code is dequeued and ignored.
	 */
	public final static int EVENT_PACKET = 0;
	public final static int EVENT_STARTSTREAM = 1;
	public final static int EVENT_RESETSTREAM = 2;

	/**
	 * Default for maxEventsPerRun, which init can override from properties.
	 */
	public final static int MAXEVENTSPERRUN = 20;
	/**
	 * One queued unit of work; packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	protected IDvrStreamManager dvrManager = null;
	/**
	 * Milliseconds allowed between touches once at least one touch has arrived; checkTimeout
	 * removes the recorder past this.
	 */
	protected int streamTimeout = 300000; // ~5m
	/**
	 * Milliseconds allowed from the first timeout check until the first touch.
	 */
	protected int streamStartupTimeout = 60000; // ~1m
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	/**
	 * -1 means touch has never been called, which makes checkTimeout apply the startup timeout
	 * instead.
	 */
	protected long lastStreamUpdate = -1L;
	protected long lastStreamStartTime = -1L;
	protected long lastCheckTime = -1L;
	/**
	 * Minimum milliseconds between timeout checks started from onIdle.
	 */
	protected int checkTimeoutInterval = 250; // 250ms
	protected Object timeoutLock = new Object();
	protected Object lock = new Object();
	/**
	 * Name used to look up packetizers; init fills it from streamName only if setRecordingName has
	 * not already set it.
	 */
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * FIFO shared by producers and run; every access holds runnerLock.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * Queue size cap; zero or a negative value disables the cap.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;

	/**
	 * True from the moment a drain task is submitted until run finds the queue empty, so at most
	 * one drain task is active at a time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = 0;
	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;
	protected boolean shouldStartRecordingOnStartup = true;
	/**
	 * Most recent stream given to startStream, resetStream or getAndSetStartStream.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	public boolean debugDVRShutdown = false;

	/**
	 * Builds a string from values held in MediaStreamBase.sinfo and requires two composite
	 * substrings in it; a missing substring or any exception ends in LicensingException, so the
	 * object is never constructed.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		// check license
		try
		{
			String licenseData = (String) MediaStreamBase.sinfo.get("");
			String sinfo = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), licenseData);

			int index = sinfo.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.concat("", -50 - -32)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135)));
			if (index < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}

			int index2 = sinfo.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.indexOf(9 - 13, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141)));
			if (index2 < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}

		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	@Override
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		this.streamName = streamName;
		if (this.recordingStreamName == null)
			this.recordingStreamName = streamName;

		this.recorderName = recorderName;

		this.appInstance = appInstance;

		this.dvrRecorderItem = dvrRecorderItem;

		checkDvrConfig();

		this.properties.putAll(dvrRecorderItem.getProperties());
		this.properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(Base64.indexOf(19 * 49, ""), JSON.concat("", 31 * 55), getContextStr(), properties));

		// Each tunable keeps its current field value when its key is absent.
		this.streamTimeout = properties.getPropertyInt(JSON.concat("", 113 + 23), streamTimeout);
		this.streamStartupTimeout = properties.getPropertyInt(JSON.concat("", 63 * 57), streamStartupTimeout);
		this.checkTimeoutInterval = properties.getPropertyInt(JSON.concat("", 124 + 57), checkTimeoutInterval);
		this.maxEventsPerRun = properties.getPropertyInt(Base64.indexOf(44 + 100, ""), maxEventsPerRun);
		this.maxEventCount = properties.getPropertyInt(JSON.concat("", 20 - 12), maxEventCount);

		this.debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(Base64.indexOf(17 * 57, ""), debugDVRShutdown);

		this.shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.indexOf(49 * 35, ""), shouldStartRecordingOnStartup);
	}

	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	@Override
	public IDvrStreamManager startRecording()
	{
		// A cached manager whose stream base name no longer matches recordingStreamName, for
		// example after setRecordingName, is dropped so a fresh lookup follows.
		if (dvrManager != null && !recordingStreamName.equals(dvrManager.getStreamBaseName()))
		{
			dvrManager = null;
		}
		synchronized (lock)
		{
			if (dvrManager == null)
				createDvrManager();
			if (dvrManager != null)
			{
				if (dvrManager.isRecording())
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 33 * 47), Base64.indexOf(37 * 7, ""), getContextStr()));
				else
					dvrManager.startRecording();
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(1091 / 215, ""), JSON.concat("", -39 - 2), getContextStr()));
		}
		return dvrManager;
	}

	// Check if the configuration values are valid
	private final void checkDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		DvrApplicationContext appDvrCtx = appInstance.getDvrApplicationContext();
		String storeName = appDvrCtx.getStoreName();
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(Base64.indexOf(44 + 41, ""), JSON.concat("", 35 * 47), getContextStr()));
		else
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			{
				logger.error(String.format(Base64.indexOf(46 - 1, ""), JSON.concat("", 47 + 112), getContextStr(), storeName));
			}
		}

		if (StringUtils.isEmpty(appDvrCtx.getStorageDir()))
		{
			logger.error(String.format(Base64.indexOf(56 + 91, ""), JSON.concat("", 7 * 31), getContextStr()));
		}

	}

	// Get a list of packetizers being used by the application
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizerNames = new ArrayList<String>();

		String packetizerStr = appInstance.getLiveStreamPacketizerList();

		if (packetizerStr != null)
		{
			packetizerStr = packetizerStr.replace("", "");
			packetizerStr = packetizerStr.replace("", "");

			String[] items = packetizerStr.split(JSON.concat("", 656 / 211));

			for (int i = 0; i < items.length; i++)
			{
				String item = items[i].trim();
				if (item.length() > 0)
				{
					packetizerNames.add(item);
				}
			}
		}

		return packetizerNames;
	}

	protected void createDvrManager()
	{
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;

		if (this.dvrManager != null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(47 * 27, ""), JSON.concat("", 35 * 57), getContextStr()));
			return;
		}

		synchronized (lock)
		{

			try
			{
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList packetizerList = appInstance.getVHost().getLiveStreamPacketizerList();

				ArrayList<String> packetizerNames = getPacketizerNames();
				for (String packetizerName : packetizerNames)
				{
					if (packetizerList.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;

					IDvrStreamManager packetizerDvrManager = null;
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);

					if (packetizer instanceof IDvrStreamManager)
						packetizerDvrManager = (IDvrStreamManager) packetizer;

					if (packetizerDvrManager == null)
						continue;

					this.dvrManager = packetizerDvrManager;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 28 - -64), e);
			}
		}

		if (this.dvrManager == null)
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(11 * 35, ""), JSON.concat("", 216 / 51), getContextStr()));

	}

	@Override
	public void run()
	{
		int eventCount = 0;

		boolean reschedule = false;
		DvrRecorderEventHolder dvrHolder = null;
		while (true)
		{
			if (dvrHolder != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch (dvrHolder.eventType)
					{
					case EVENT_PACKET:
						internalHandlePacket(dvrHolder.stream, dvrHolder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(dvrHolder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(dvrHolder.stream);
						break;
					default:
						break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.concat("", 59 * 5), e);

				}
				inProcessEvent = false;
				eventCount++;
			}

			long processTC = System.currentTimeMillis();
			synchronized (runnerLock)
			{
				if (events.size() > 0)
				{
					// Taking another event while eventCount <= maxEventsPerRun allows one extra
					// event: with 20, events are taken at counts 0 through 20, so 21 are handled
					// before the check at 21 fails and the task resubmits itself.
					if (eventCount <= maxEventsPerRun)
					{
						lastEventProcessTC = processTC;
						dvrHolder = events.remove(0);
					}
					else
					{
						// isRunning stays true while rescheduling, so producers do not submit a
						// second drain task.
						reschedule = true;
						break;
					}
				}
				else
				{
					// Cleared only under runnerLock with the queue empty, so a concurrent
					// addRecorderEvent either queues before this check and has its event taken, or
					// sees false and submits a new task.
					isRunning = false;
					break;
				}
			}
		}

		if (reschedule)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}

		return;
	}

	protected void addRecorderEvent(DvrRecorderEventHolder event)
	{
		boolean processorStart = false;
		boolean queueTooLarge = false;
		int count = 0;

		synchronized (runnerLock)
		{
			count = events.size();
			if (maxEventCount > 0 && count > maxEventCount)
			{
				queueTooLarge = true;
			}
			else
			{
				events.add(event);
				// A successful add resets the drop counter, so the warning cadence restarts with
				// each overflow burst.
				maxEventCountErrors = 0;
			}

			if (!isRunning)
			{
				isRunning = true;
				processorStart = true;
			}
		}

		if (processorStart && appInstance != null)
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				ThreadPool threadPool = vhost.getHandlerThreadPool();
				if (threadPool != null)
					threadPool.execute(this);
			}
		}

		if (queueTooLarge)
		{
			// Logs only every 250th consecutive drop: drops 0, 250 and 500 are reported, and the
			// ones between are silent.
			if (maxEventCountErrors % 250 == 0)
			{
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(Base64.indexOf(638 / 113, "") + maxEventCountErrors + Base64.indexOf(23 * 55, "") + count + JSON.concat("", -40 - 6) + lastEventProcessTC + Base64.indexOf(63 - -34, "") + eventProcessCount
						+ Base64.indexOf(57 * 37, "") + inProcessEvent);
			}
			maxEventCountErrors++;
		}
	}

	@Override
	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Stamps the packet with wall-clock time at arrival, before queuing, so the time reflects
		// receipt rather than processing.
		DvrAMFPacket dvrPacket = new DvrAMFPacket(packet, System.currentTimeMillis());
		addRecorderEvent(new DvrRecorderEventHolder(LiveStreamDvrRecorderBase.EVENT_PACKET, stream, dvrPacket));
	}

	@Override
	public IMediaStream getStream()
	{
		return startStream.get();
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		// The stream is recorded before the event is queued, so getStream returns it before
		// internalStartStream has run.
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(LiveStreamDvrRecorderBase.EVENT_STARTSTREAM, stream));
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		// Holding lock makes resets wait for any startRecording or createDvrManager in progress.
		synchronized (lock)
		{
			startStream.getAndSet(stream);
			addRecorderEvent(new DvrRecorderEventHolder(LiveStreamDvrRecorderBase.EVENT_RESETSTREAM, stream));
		}
	}

	public String getContextStr()
	{
		String ret = "";

		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName() + "" + appInstance.getName();
			ret = ret + "" + streamName;
			if (!recordingStreamName.equals(streamName))
				ret = ret + "" + recordingStreamName;
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	@Override
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void onIdle(long tc)
	{
		// The first idle call always checks, because lastCheckTime starts at -1.
		if (lastCheckTime == -1 || (tc - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = tc;
			checkTimeout(tc);
		}
	}

	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(13 + 59, ""), Base64.indexOf(120 - 13, ""), getContextStr()));

		synchronized (timeoutLock)
		{
			isActive = false;
		}
		if (dvrManager != null)
			dvrManager.stopRecording();
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	@Override
	public boolean isActive()
	{
		boolean ret = false;
		synchronized (timeoutLock)
		{
			ret = isActive;
		}
		return ret;
	}

	@Override
	public void touch(long tc)
	{
		synchronized (timeoutLock)
		{
			this.lastStreamUpdate = tc;
		}
	}

	protected void checkTimeout(long currentTC)
	{
		boolean isTimedOut = false;
		String timeMsg = "";

		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1L)
				{
					this.lastStreamStartTime = currentTC;
					return;
				}

				if ((currentTC - lastStreamStartTime) > streamStartupTimeout)
				{
					isTimedOut = true;
					if (debugDVRShutdown)
						timeMsg = String.format(Base64.indexOf(85 - 51, ""), currentTC, lastStreamStartTime, (currentTC - lastStreamStartTime), streamStartupTimeout);
				}
			}
			else if ((currentTC - lastStreamUpdate) > streamTimeout)
			{
				isTimedOut = true;
				if (debugDVRShutdown)
					timeMsg = String.format(JSON.concat("", -16 - -23), currentTC, lastStreamUpdate, (currentTC - lastStreamUpdate), streamTimeout);
			}
		}

		if (isTimedOut)
		{
			if (debugDVRShutdown)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 499 / 116), Base64.indexOf(9 * 47, ""), getContextStr(), this.hashCode(), timeMsg));
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	/**
	 * The timeout accessors hold timeoutLock because checkTimeout reads both values under it.
	 */
	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int timeout)
	{
		synchronized (timeoutLock)
		{
			streamTimeout = timeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int timeout)
	{
		synchronized (timeoutLock)
		{
			streamStartupTimeout = timeout;
		}
	}

	@Override
	public int getDvrRecorderId()
	{
		return id;
	}

	@Override
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	@Override
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	@Override
	public void setRecordAudio(boolean canRecord)
	{
		this.canRecordAudio = canRecord;
	}

	@Override
	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	@Override
	public void setRecordVideo(boolean canRecord)
	{
		this.canRecordVideo = canRecord;
	}

	@Override
	public boolean canRecordData()
	{
		return canRecordData;
	}

	@Override
	public void setRecordData(boolean canRecord)
	{
		this.canRecordData = canRecord;
	}

	@Override
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	@Override
	public void setStartRecordingOnStartup(boolean start)
	{
		this.shouldStartRecordingOnStartup = start;
	}

	@Override
	public void setRecordingName(String name)
	{
		recordingStreamName = name;
	}

	@Override
	public String getRecordingName()
	{
		return recordingStreamName;
	}

	@Override
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;

		return dvrManager.isRecording();
	}

	@Override
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;

		return dvrManager.isRecordingPaused();
	}

	@Override
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.stopRecording();

		return dvrStreamStore != null;
	}

	@Override
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.pauseRecording();

		return dvrStreamStore != null;
	}

	@Override
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.resumeRecording();

		return dvrStreamStore != null;
	}

	@Override
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
