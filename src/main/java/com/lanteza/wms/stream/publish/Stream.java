package com.lanteza.wms.stream.publish;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A published stream fed from a playlist of files and live streams, one after the other. Each item
 * is played through a publishing provider on the stream's own thread; the items' timecodes follow
 * on from each other.
 */
public class Stream implements Runnable
{
	private static final Class<Stream> LOG_CLASS = Stream.class;

	// how often the current provider is asked for the packets that are due
	private static final long PLAY_INTERVAL = 50;

	private Publisher publisher = null;
	private String name = null;

	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private int nextIndex = 0;
	private boolean switchPending = false;
	private boolean closed = false;
	private Thread thread = null;
	private Object lock = new Object();

	private boolean repeat = true;
	private boolean unpublishOnEnd = false;
	private int timeOffsetBetweenItems = 0;
	private boolean sendOnMetadata = true;
	private double vodSpeed = 1.0;

	// play start and length are in seconds
	private boolean timesInMilliseconds = false;
	private long startLiveOnPreviousBufferTime = 4100L;
	private boolean startLiveOnPreviousKeyFrame = false;
	private boolean moveToNextIfLiveStreamMissing = true;

	private Stream(Publisher publisher, String name)
	{
		this.publisher = publisher;
		this.name = name;
	}

	/**
	 * A stream published under the given name in an application instance of the virtual host;
	 * null when the application instance cannot be had.
	 */
	public static Stream createInstance(IVHost vhost, String applicationName, String appInstanceName, String name)
	{
		Publisher publisher = Publisher.createInstance(vhost, applicationName, appInstanceName);
		if (publisher == null)
			return null;
		return new Stream(publisher, name);
	}

	/**
	 * Adds a playlist item: a start of -2 or less plays a live stream, else a file from the start
	 * (seeking when above 0); a length above 0 limits the play time. reset empties the playlist
	 * first and switches to the new item at once.
	 */
	public void play(String itemName, int start, int length, boolean reset)
	{
		boolean startThread = false;
		synchronized(lock)
		{
			if (closed)
				return;

			// switchPending makes the running provider stop at its next check, so the new first
			// item plays next.
			if (reset)
			{
				playlist.clear();
				nextIndex = 0;
				switchPending = true;
			}
			playlist.add(new PlaylistItem(itemName, start, length, playlist.size()));

			// The first item publishes the stream and starts the thread. Once the thread has
			// ended, a later call publishes again.
			if (thread == null)
			{
				publisher.publish(name);
				thread = new Thread(this, "Stream-" + name);
				thread.setDaemon(true);
				startThread = true;
			}
			lock.notifyAll();
		}

		if (startThread)
			thread.start();
	}

	/**
	 * Plays items in turn. Each item's timecodes start after the previous item's highest, plus
	 * timeOffsetBetweenItems.
	 */
	public void run()
	{
		long timeOffset = 0;
		IPublishingProvider provider = null;

		try
		{
			while(true)
			{
				PlaylistItem item = null;
				synchronized(lock)
				{
					if (closed)
						break;

					// Cleared before picking, so a reset made while the last item played is
					// honoured here with index 0.
					switchPending = false;
					if (nextIndex >= playlist.size() && repeat)
						nextIndex = 0;

					if (nextIndex < playlist.size())
						item = playlist.get(nextIndex++);
					else if (unpublishOnEnd)
						break;
					else
					{
						// Without repeat, idle here until play adds an item and notifies.
						lock.wait(PLAY_INTERVAL);
						continue;
					}
				}

				provider = createProvider(item, timeOffset);

				while(true)
				{
					boolean running = provider.play(publisher);

					synchronized(lock)
					{
						// Checked after every play call, so a close or switch takes effect within
						// one PLAY_INTERVAL plus one play call.
						if (closed || switchPending || !running)
							break;
						lock.wait(PLAY_INTERVAL);
					}
				}

				provider.close();
				provider = null;

				// With a highest timecode of 60000 and no gap set, the next item starts at 60000.
				timeOffset = publisher.getMaxTimecode() + timeOffsetBetweenItems;
			}
		}
		catch (InterruptedException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error("Stream.run[" + name + "]: ", e);
		}
		finally
		{
			// Always unpublishes and clears thread, so a later play call can start the stream
			// again.
			if (provider != null)
				provider.close();
			publisher.unpublish();

			synchronized(lock)
			{
				thread = null;
			}
		}
	}

	private final IPublishingProvider createProvider(PlaylistItem item, long timeOffset)
	{
		// Item start and length are in seconds unless timesInMilliseconds is set: start 30 seeks
		// to 30000 ms.
		long timeScale = timesInMilliseconds ? 1 : 1000;

		IPublishingProvider provider = null;
		if (item.getStart() <= -2)
		{
			PublishingProviderLive live = new PublishingProviderLive(publisher, timeOffset, item.getName());
			live.setStartOnPreviousBufferTime(startLiveOnPreviousBufferTime);
			live.setStartOnPreviousKeyFrame(startLiveOnPreviousKeyFrame);
			live.setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
			provider = live;
		}
		else
		{
			PublishingProviderMediaReader file = new PublishingProviderMediaReader(publisher, timeOffset, item.getName());
			file.setSpeed(vodSpeed);
			if (item.getStart() > 0)
				file.seek(item.getStart() * timeScale);
			provider = file;
		}

		provider.setSendOnMetadata(sendOnMetadata);
		if (item.getLength() > 0)
			provider.setDuration(item.getLength() * timeScale);

		return provider;
	}

	/**
	 * Stops playing, waits for the stream's thread to end (it unpublishes the stream) and closes
	 * the publisher.
	 */
	public void closeAndWait() throws InterruptedException
	{
		// Must not run on the stream's own thread, since joining itself would wait forever.
		Thread playThread = null;
		synchronized(lock)
		{
			closed = true;
			playThread = thread;
			lock.notifyAll();
		}

		if (playThread != null)
			playThread.join();

		publisher.close();
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public void setUnpublishOnEnd(boolean unpublishOnEnd)
	{
		this.unpublishOnEnd = unpublishOnEnd;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public double getVODSpeed()
	{
		return vodSpeed;
	}

	public void setVODSpeed(double vodSpeed)
	{
		this.vodSpeed = vodSpeed;
	}

	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public long getStartLiveOnPreviousBufferTime()
	{
		return startLiveOnPreviousBufferTime;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startLiveOnPreviousKeyFrame;
	}

	public boolean isMoveToNextIfLiveStreamMissing()
	{
		return moveToNextIfLiveStreamMissing;
	}
}
