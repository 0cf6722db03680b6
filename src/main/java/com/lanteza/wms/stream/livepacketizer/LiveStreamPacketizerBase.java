/*
 * Turns stream callbacks into queued events and runs them one at a time on the virtual host's
 * handler thread pool, leaving the packet, start and reset work to subclasses through the three
 * internal methods. Callers enqueue through handlePacket, startStream and resetStream, and
 * addPacketizerEvent schedules run only when no run is pending, both under runnerLock. init must
 * come first: it sets appInstance, merges settings and registers for idle callbacks, after which
 * onIdle drives checkTimeout, which removes the packetizer from the application's streams once
 * touch stops arriving. Timeout fields and isActive are guarded by timeoutLock.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	/**
	 * One queued call; type picks the internal method in run, and packet stays null for start and
	 * reset events.
	 */
	class PacketizerEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int type, IMediaStream stream, AMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
	}

	/**
	 * Event type codes matched in run; a holder with any other type is counted but calls nothing.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;

	/**
	 * Default for maxEventsPerRun; because run checks the limit only after processing, a limit of
	 * 20 lets 21 events through before it hands the thread back.
	 */
	public static final int MAXEVENTSPERRUN = 20;

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;

	protected IApplicationInstance appInstance = null;

	public final static int DEFAULT_STREAMTIMEOUT = 40000;
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * Computed from the default at construction, so 80000 ms; init changing streamTimeout does not
	 * move it unless its own property is set.
	 */
	protected int streamStartupTimeout = streamTimeout * 2;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * Stays -1 until the first touch; while it is -1, checkTimeout applies the startup timeout
	 * instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	/**
	 * Set by the first timeout check rather than by init, so the startup window starts at that
	 * check.
	 */
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();

	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;

	protected WMSProperties properties = new WMSProperties();

	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	/**
	 * FIFO of pending events; events and isRunning are only read or changed under runnerLock, and
	 * isRunning stays true from scheduling until run finds the queue empty.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = -1;

	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	// don't let there be too many items
	protected int maxEventCount = 10000;
	/**
	 * Consecutive rejected events, reset to 0 by the next accepted one; it throttles the overflow
	 * warning.
	 */
	protected int maxEventCountErrors = 0;
	/**
	 * This, eventProcessCount and inProcessEvent are set by run and only read to fill the overflow
	 * warning.
	 */
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;

	/**
	 * Swapped atomically by getAndSetStartStream, which returns the previous stream.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	protected ILiveTimedTextProvider liveTimedTextProvider = null;
	/**
	 * JVM default locale as a three-letter language code, e.g. eng for an English locale;
	 * initLiveCaptionIngestor can use a rendition's language instead.
	 */
	protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
	protected String captionIngestType = Base64.indexOf(704 / 218, "");
	protected boolean captionsEnabled = false;
	protected boolean captionUseStreamNameGroups = true;
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	/**
	 * Item properties are copied first and the application's packetizer properties second, so the
	 * application's value wins for a key in both; the timeout and queue settings are then read
	 * with the current field values as defaults.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		isRepeater = liveStreamPacketizerItem.isRepeater();
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		streamTimeout = properties.getPropertyInt(Base64.indexOf(-58 - -10, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.concat("", 21 * 33), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.concat("", -59 - 34), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(JSON.concat("", 631 / 157), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(JSON.concat("", 27 * 37), maxEventCount);
		// From here the idle workers call onIdle, which is what makes timeouts fire.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * Drains the queue on a pool thread. The first pass has no event and only fetches one; each
	 * event is handled outside runnerLock so producers are not blocked, and an exception from a
	 * handler is logged without ending the loop.
	 */
	public void run()
	{
		PacketizerEventHolder holderObj = null;
		int processCount = 0;
		boolean runMore = false;
		while (true)
		{

			if (holderObj != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch (holderObj.type)
					{
						case EVENT_PACKET:
							internalHandlePacket(holderObj.stream, holderObj.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(holderObj.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(holderObj.stream);
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.indexOf(18 + 32, ""), e);
				}
				inProcessEvent = false;
				processCount++;
			}

			long currentTC = System.currentTimeMillis();
			synchronized (runnerLock)
			{
				// Clearing isRunning under the same lock that addPacketizerEvent checks means an
				// event added after this point always schedules a new run.
				if (events.size() <= 0)
				{
					isRunning = false;
					break;
				}
				else if (processCount > maxEventsPerRun)
				{
					// Leaves isRunning true so no second run starts while this one is resubmitted
					// below.
					runMore = true;
					break;
				}

				lastEventProcessTC = currentTC;
				holderObj = events.remove(0);
			}
		}

		// Resubmitting instead of looping gives other tasks on the shared pool a turn while the
		// queue stays busy.
		if (runMore)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}
	}

	/**
	 * Appends an event unless the queue is already over maxEventCount; with 10000 the queue
	 * reaches 10001 events before further ones are dropped, and 0 or less turns the cap off. The
	 * pool submission happens after the lock is released.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder packetizeEventHolder)
	{
		boolean start = false;
		boolean logError = false;
		int eventSize = 0;

		synchronized (runnerLock)
		{
			eventSize = events.size();

			if (maxEventCount > 0 && eventSize > maxEventCount)
			{
				logError = true;
			}
			else
			{
				events.add(packetizeEventHolder);
				maxEventCountErrors = 0;
			}

			// Runs even when the event was dropped, so a full queue with no run scheduled still
			// gets drained.
			if (!isRunning)
			{
				isRunning = true;
				start = true;
			}
		}

		if (start)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

		if (logError)
		{
			// Warns on the 1st, 251st, 501st and so on consecutive drop, since the counter starts
			// at 0 and grows after the check.
			if (maxEventCountErrors % 250 == 0)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(Base64.indexOf(37 - 2, "") + maxEventCountErrors + JSON.concat("", 2 + 55) + eventSize + JSON.concat("", 9 - -7) + lastEventProcessTC + JSON.concat("", 87 - 82) + eventProcessCount + JSON.concat("", 32 - 7) + inProcessEvent);
			}
			maxEventCountErrors++;
		}
	}

	/**
	 * The object that guards this packetizer's chunk lists; packetizers with a lock of their own
	 * return it instead.
	 */
	public Object getLock()
	{
		return this;
	}

	/**
	 * Returns at once; the packet reaches internalHandlePacket later, in arrival order with start
	 * and reset events.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}

	public void startStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

	/**
	 * Drops the packetizer's chunk state for a new start; packetizers that keep chunks override it.
	 */
	public void resetStream()
	{
	}

	public void resetStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	public IMediaStream getAndSetStartStream(IMediaStream realStream)
	{
		return startStream.getAndSet(realStream);
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	/**
	 * Joins application name, instance name and stream name with no separator; without an
	 * application instance it is the stream name, or an empty string when that is null.
	 */
	public String getContextStr()
	{
		String contextStr = streamName == null ? "" : streamName;
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		return contextStr;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Throttles checks to one per checkTimeoutInterval ms: with 250, calls at 0, 100 and 260 check
	 * at 0 and 260. The first call always checks.
	 */
	public void onIdle(long inTimeMS)
	{
		if (lastCheckTime == -1 || (inTimeMS - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = inTimeMS;
			checkTimeout(inTimeMS);
		}
	}

	/**
	 * Marks the packetizer inactive and stops idle callbacks, so checkTimeout no longer runs;
	 * queued events are left as they are.
	 */
	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized (timeoutLock)
		{
			return isActive;
		}
	}

	/**
	 * Refreshes the last data time; once callers stop calling it, checkTimeout removes the
	 * packetizer after streamTimeout.
	 */
	public void touch(long inTimeMS)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = inTimeMS;
		}
	}

	/**
	 * Repeater and repeater-edge packetizers never time out. Otherwise, before any touch, the
	 * startup window runs from the first check: a first check at 1000 with an 80000 startup
	 * timeout removes it at a check after 81000. After a touch, it is removed once more than
	 * streamTimeout ms pass since the last one.
	 */
	protected void checkTimeout(long inTimeMS)
	{
		boolean shutdown = false;
		if (isRepeater)
			return;

		if (isRepeaterEdge)
			return;

		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = inTimeMS;
				}
				else if ((inTimeMS - lastStreamStartTime) > streamStartupTimeout)
				{
					shutdown = true;
				}
			}
			else if ((inTimeMS - lastStreamUpdate) > streamTimeout)
			{
				shutdown = true;
			}
		}

		if (shutdown)
		{
			// Called outside timeoutLock, after the decision is made.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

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

	/**
	 * The base class adds nothing to retList here or in the San Jose variant; subclasses can
	 * override both.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> retList, long copySequence)
	{
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> retList, long copySequence)
	{
	}

	public long getRepeaterLastSeqence()
	{
		// -1 stands for no sequence in the base class.
		return -1;
	}

	/**
	 * -1 until setLiveStreamPacketizerId is called.
	 */
	public int getLiveStreamPacketizerId()
	{
		return id;
	}

	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isEdge)
	{
		this.isRepeaterEdge = isEdge;
	}

	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}

	public int getMaxEventCount()
	{
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount)
	{
		this.maxEventCount = maxEventCount;
	}

	public ILiveTimedTextProvider getCaptionProvider()
	{
		return liveTimedTextProvider;
	}

	/**
	 * Starts from the field defaults; when stream name groups are on and a text rendition with
	 * properties exists, the ingest type comes from a rendition property and the languages from
	 * the rendition. A provider is built only when a provider item is found and at least one
	 * language parses; with no languages it warns, and with no provider item liveTimedTextProvider
	 * keeps its old value.
	 */
	protected void initLiveCaptionIngestor(String streamNameAlias, IApplicationInstance appInstance)
	{
		String captionIngestType = this.captionIngestType;
		String captionDefaultLanguages = this.captionDefaultLanguages;

		if (captionUseStreamNameGroups)
		{
			MediaListRendition item = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamNameAlias);
			if (item != null)
			{
				WMSProperties props = item.getProperties();
				if (props != null)
				{
					captionIngestType = props.getPropertyStr(JSON.concat("", 92 - 44), captionIngestType);
					captionDefaultLanguages = item.getLanguage();
				}
			}
		}

		LiveTimedTextProviderItem providerItem = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, streamNameAlias, captionIngestType, captionUseStreamNameGroups);
		if (providerItem != null)
		{
			ArrayList<String> langList = MediaListRendition.parseCommaSeparatedLanguages(captionDefaultLanguages);
			if (langList != null && !langList.isEmpty())
			{
				TimedTextLiveContext liveCtx = new TimedTextLiveContext(appInstance, streamNameAlias);
				liveTimedTextProvider = LiveTimedTextProviderFactory.createInstance(liveCtx, providerItem);
				liveTimedTextProvider.setExpectedLanguages(langList);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.concat("", 23 + 42), JSON.concat("", 874 / 128), appInstance.getContextStr(), captionIngestType));
			}
		}
	}

	/**
	 * True as soon as one module's base class equals a fixed class name; an empty module list
	 * gives false.
	 */
	protected boolean isCEA608IngestModuleInstalled()
	{
		int count = 0;
		Map<String, ModuleItem> mdiItems = appInstance.getModuleList().getModuleItems();
		for (ModuleItem mdi : mdiItems.values())
		{
			if (JSON.concat("", 61 - 19).equals(mdi.getBaseClass()))
				return true;
		}

		return false;
	}
}
