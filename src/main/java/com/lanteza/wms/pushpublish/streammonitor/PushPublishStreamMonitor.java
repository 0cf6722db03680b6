/*
 * start runs check on a daemon Timer, first right away and then every interval ms. check compares
 * the instance's published names with activeStreams. It records only streams whose codecs are
 * ready, then calls the client with stops first and starts after, without holding lock. stop
 * reports the remaining active streams as stopped, while destroy drops them silently and forgets
 * the client.
 */
package com.lanteza.wms.pushpublish.streammonitor;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the published streams of an application instance and tells its client when one starts (it is published
 * and ready) or stops.
 */
public class PushPublishStreamMonitor
{
	public static final Class<PushPublishStreamMonitor> CLASS = PushPublishStreamMonitor.class;

	/**
	 * The period in milliseconds between checks.
	 */
	public static final long DEFAULT_INTERVAL = 1000;
	/** how long {@link #waitForStreamBitrates} waits at most */
	public static final long BITRATE_WAIT_TIMEOUT = 10000;
	/**
	 * The polling step in milliseconds inside waitForStreamBitrates.
	 */
	private static final long BITRATE_WAIT_STEP = 250;

	private IApplicationInstance appInstance = null;
	private IPushPublishStreamMonitorClient client = null;
	private boolean debug = false;
	/**
	 * This is read only when start schedules the timer, so a change takes effect on the next
	 * start; it must be positive or Timer.schedule throws IllegalArgumentException.
	 */
	private long interval = DEFAULT_INTERVAL;

	private final Object lock = new Object();
	private Timer timer = null;
	/**
	 * Holds the streams reported as started and not yet stopped, keyed by name; it is guarded by
	 * lock.
	 */
	private Map<String, IMediaStream> activeStreams = new HashMap<String, IMediaStream>();

	public void init(IApplicationInstance appInstance, IPushPublishStreamMonitorClient client, boolean debug)
	{
		synchronized(lock)
		{
			this.appInstance = appInstance;
			this.client = client;
			this.debug = debug;
		}
	}

	public void setInterval(long interval)
	{
		this.interval = interval;
	}

	public void start()
	{
		synchronized(lock)
		{
			// A second start while running does nothing, and so does a start before init has
			// supplied an instance and a client.
			if (timer != null || appInstance == null || client == null)
				return;
			timer = new Timer(CLASS.getSimpleName(), true);
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					check();
				}
			}, 0, interval);
		}
	}

	/**
	 * Stops watching; the streams seen as started are told as stopped.
	 */
	public void stop()
	{
		Map<String, IMediaStream> stopped = null;
		IPushPublishStreamMonitorClient stopClient = null;
		synchronized(lock)
		{
			if (timer != null)
				timer.cancel();
			timer = null;
			// The map is swapped out under the lock, and the client is called only after the lock
			// is released.
			stopped = activeStreams;
			activeStreams = new HashMap<String, IMediaStream>();
			stopClient = client;
		}
		if (stopClient != null)
		{
			for (Map.Entry<String, IMediaStream> entry : stopped.entrySet())
				stopClient.streamStop(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Stops watching and forgets the client and application instance.
	 */
	public void destroy()
	{
		synchronized(lock)
		{
			if (timer != null)
				timer.cancel();
			timer = null;
			// Unlike stop, this gives the client no streamStop for the active streams.
			activeStreams.clear();
			client = null;
			appInstance = null;
		}
	}

	/**
	 * Compares the published streams with the ones seen before and tells the client about the changes.
	 */
	public void check()
	{
		IApplicationInstance checkAppInstance = null;
		IPushPublishStreamMonitorClient checkClient = null;
		synchronized(lock)
		{
			// A snapshot is taken under the lock; if destroy runs meanwhile, this pass still
			// finishes with the old client.
			checkAppInstance = appInstance;
			checkClient = client;
		}
		if (checkAppInstance == null || checkClient == null)
			return;

		MediaStreamMap streams = checkAppInstance.getStreams();
		if (streams == null)
			return;

		Set<String> published = new HashSet<String>();
		List<String> names = streams.getPublishStreamNames();
		if (names != null)
			published.addAll(names);

		Map<String, IMediaStream> started = new HashMap<String, IMediaStream>();
		Map<String, IMediaStream> stopped = new HashMap<String, IMediaStream>();
		synchronized(lock)
		{
			for (Map.Entry<String, IMediaStream> entry : activeStreams.entrySet())
			{
				// E.g. with {a,b} active, {b,c} published and c ready, a is stopped, c is started
				// and b is left as it is.
				if (!published.contains(entry.getKey()))
					stopped.put(entry.getKey(), entry.getValue());
			}
			for (String name : stopped.keySet())
				activeStreams.remove(name);

			for (String name : published)
			{
				if (activeStreams.containsKey(name))
					continue;
				IMediaStream stream = streams.getStream(name);
				// A stream that is not ready is not recorded, so the next check tries it again.
				if (!isStreamReady(stream))
					continue;
				activeStreams.put(name, stream);
				started.put(name, stream);
			}
		}

		// Each name is in at most one of the two maps per pass; stops are delivered before starts.
		for (Map.Entry<String, IMediaStream> entry : stopped.entrySet())
		{
			if (debug)
				WMSLoggerFactory.getLogger(CLASS).info(CLASS.getSimpleName() + ".streamStop: " + entry.getKey());
			checkClient.streamStop(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, IMediaStream> entry : started.entrySet())
		{
			if (debug)
				WMSLoggerFactory.getLogger(CLASS).info(CLASS.getSimpleName() + ".streamStart: " + entry.getKey());
			checkClient.streamStart(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * @return true when the stream publishes audio or video and the codecs it publishes are ready
	 */
	static boolean isStreamReady(IMediaStream stream)
	{
		if (stream == null)
			return false;
		// A codec id of -1 means that kind of media is not published.
		boolean hasVideo = stream.getPublishVideoCodecId() != -1;
		boolean hasAudio = stream.getPublishAudioCodecId() != -1;
		return (hasVideo || hasAudio) && stream.isPublishStreamReady(hasVideo, hasAudio);
	}

	/**
	 * Waits (at most {@link #BITRATE_WAIT_TIMEOUT} ms) until the stream knows its published video or audio bitrate.
	 *
	 * @return true when a bitrate is known
	 */
	public static boolean waitForStreamBitrates(IMediaStream stream, boolean debug)
	{
		if (stream == null)
			return false;
		// With a 10000 ms timeout and 250 ms steps, the bitrates are checked about 40 times before
		// giving up.
		long end = System.currentTimeMillis() + BITRATE_WAIT_TIMEOUT;
		while (true)
		{
			if (stream.getPublishBitrateVideo() > 0 || stream.getPublishBitrateAudio() > 0)
				return true;
			if (System.currentTimeMillis() >= end)
				break;
			try
			{
				Thread.sleep(BITRATE_WAIT_STEP);
			}
			catch (InterruptedException e)
			{
				// The interrupt status is restored so the caller can still see it, and the wait
				// ends with false.
				Thread.currentThread().interrupt();
				break;
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(CLASS.getSimpleName() + ".waitForStreamBitrates: no bitrate: " + stream.getName());
		return false;
	}
}
