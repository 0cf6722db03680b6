/*
 * Moves chunks from a live stream packetizer to an HTTP ingress. A daemon poller thread, started
 * by the constructor, watches the source stream's packetizer. When the builder reports a new last
 * chunk id, the poller asks the builder for an output item and queues it. addOutput starts an
 * OutputRunner on the vhost handler thread pool when none is active. The runner opens one HTTP
 * writer and posts queued items through the builder. The queue and outputRunning are guarded by
 * outputLock, and the chunk tracking state by packetizerLock; disconnect stops both loops through
 * the shared running flag.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to send HTTP data to the destination.
 */
public class PushPublishHTTPPusher
{
	public static final Class<PushPublishHTTPPusher> CLASS = PushPublishHTTPPusher.class;
	public static final String CLASSNAME = "";
	
	IPushPublishHTTPOutputBuilder builder = null;
	IApplicationInstance appInstance = null;
	
	private boolean running = false;
	
	private Object packetizerLock = new Object();
	/**
	 * A value of -1 means no chunk has been sent from the current packetizer, so any chunk id of 0
	 * or more counts as new.
	 */
	private int lastSentChunkId = -1;
	private ILiveStreamPacketizer lastPacketizer = null;
	/**
	 * Cleared after the first computation and never set again here, so a later packetizer keeps
	 * the first send timeout.
	 */
	private boolean needChunkDuration = true;
	/**
	 * Used as the default until the first chunk duration is known, then replaced by the derived
	 * value.
	 */
	private int sendTimeout = 2000;

	/**
	 * True from the moment a runner is scheduled until a runner finds the queue empty; checked and
	 * changed only under outputLock, so only one runner drains the queue at a time.
	 */
	private boolean outputRunning = false;
	private Object outputLock = new Object(); 
	private List<PushPublishHTTPOutputItem> outputItems = new ArrayList<PushPublishHTTPOutputItem>(); 
	
	HTTPPoller poller = null;
	
	/**
	 * Creates the pusher and starts its poller thread.
	 * @param builder Pusher builder class instance
	 * @param source name of the poller thread
	 */
	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder builder, String source)
	{
		super();
		this.builder = builder;
		appInstance = builder.getAppInstance();
		poller = new HTTPPoller();
		poller.setDaemon(true);
		poller.setName(source);
		poller.start();
	}
	

	public String getContextStr()
	{
		return (appInstance.getContextStr()+""+builder.getSrcStreamName()+""+builder.getDstStreamName()+"");
	}
	

	public void disconnect()
	{
		// The poller sees the flag at its next loop check, and a runner sees it before taking its
		// next item; clearOutput drops posts that have not started.
		running = false;
		clearOutput();
	}
	

	public ILiveStreamPacketizer getLastPacketizer()
	{
		return lastPacketizer;
	}

	public void resetNewPacketizer(IPushPublishHTTPOutputBuilder builder, ILiveStreamPacketizer packetizer)
	{
		synchronized (packetizerLock)
		{
			// Resetting to -1 makes the next chunk from the new packetizer count as unsent, and
			// createOutputItem then gets -1 as its starting point.
			lastSentChunkId = -1;
			builder.resetNewPacketizer(packetizer);
		}
	}
	
	/**
	 * thread polling the packetizer for new chunks
	 */
	public class HTTPPoller extends Thread
	{
		/** last poll time */
		protected long lastUpdateTime = -1;

		protected boolean didIt = false;

		/** poller interval */
		protected int pollInterval = 300;

		private int sleepMillis = 100;

		protected int sendPacketizerWarning = 0;

		public HTTPPoller()
		{
		}

		@Override
		public void run()
		{
			running = true;
			do
			{
				// handle time base publishing
				long newTime = System.currentTimeMillis();
				// The first pass only records the time (fromTimer is false). Later polls run once
				// more than 300 ms have passed, which with 100 ms sleeps is about every 400 ms.
				if (lastUpdateTime < 0 || (newTime - lastUpdateTime) > pollInterval)
				{
					boolean fromTimer = (lastUpdateTime >= 0);
					lastUpdateTime = newTime;
					if (fromTimer)
					{
						IMediaStream stream = builder.getAppInstance().getStreams().getStream(builder.getSrcStreamName());
						if (stream != null)
						{
							ILiveStreamPacketizer streamPacketizer = stream.getLiveStreamPacketizer(builder.getLiveStreamPacketizerName());
							if (streamPacketizer == null)
							{
								// no packetizer is set
								if (sendPacketizerWarning >= 0)
								{
									sendPacketizerWarning++;
									// Warns once, on the tenth poll in a row without a packetizer;
									// -1 then stops the counting for the life of this poller.
									if (sendPacketizerWarning >= 10)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(69 - 60, "")+getContextStr()+Base64.indexOf(53 - -40, "")+builder.getLiveStreamPacketizerName());
										sendPacketizerWarning = -1;
									}
								}
							}
							else
							{
								synchronized (packetizerLock)
								{
									// current packetizer
									if (lastPacketizer == null || (streamPacketizer != lastPacketizer))
									{
										resetNewPacketizer(builder, streamPacketizer);
									}
									lastPacketizer = streamPacketizer;
									
									// Locks are always taken in this order, packetizerLock first
									// and then the builder's per-packetizer lock.
									synchronized (builder.getPacketizerLock(streamPacketizer))
									{
										// last chunk ID
										int lastChunkId = builder.getLastChunkId(streamPacketizer);
										if (lastChunkId >= 0 && lastChunkId != lastSentChunkId)
										{
											// last chunk ID must be higher than the last time it was sent
											if (lastChunkId < lastSentChunkId)
											{
												WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 3 * 41)+getContextStr()+JSON.concat("", 21 * 19)+lastChunkId+""+lastSentChunkId+JSON.concat("", 61 * 9));
												resetNewPacketizer(builder, streamPacketizer);
											}

											// compute send timeout once
											if (needChunkDuration)
											{
												int chunkDuration = builder.getChunkDurationTarget(streamPacketizer);
												if (chunkDuration < 500)
													chunkDuration = 500;
												if (chunkDuration > 60000)
													chunkDuration = 60000;
												
												// send timeout scales inversely with the chunk duration
												sendTimeout = 18000000 / chunkDuration;
												if (builder.isDebugLog())
													WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(5 * 3, "")+getContextStr()+Base64.indexOf(-62 - -45, "")+chunkDuration+JSON.concat("", 57 * 25)+sendTimeout);
												

												needChunkDuration = false;
											}
											
											// dst post for this item
											PushPublishHTTPOutputItem outputItem = builder.createOutputItem(streamPacketizer, lastSentChunkId);
											// A null item leaves lastSentChunkId unchanged, so the
											// same chunk is offered again on the next poll.
											if (outputItem != null)
											{
												lastSentChunkId = lastChunkId;
												addOutput(outputItem);
											}
										}
									}
								}
							}
						}
					}
				}

				if (!running)
					break;

				try
				{
					sleep(sleepMillis);
				}
				catch (Exception e)
				{
				}
				
			} while (running);
		}
	}
	
	
	
	/** 
	 * start the item output
	 */
	public void startOutputRunner()
	{
		builder.getAppInstance().getVHost().getHandlerThreadPool().execute(new OutputRunner());
	}

	
	/** 
	 * reset the item output
	 */
	public void clearOutput()
	{
		synchronized (outputLock)
		{
			outputItems.clear();
		}
	}
	
	/** 
	 * add item to the output
	 */
	public void addOutput(PushPublishHTTPOutputItem item)
	{
		boolean needsStart = false;
		synchronized (outputLock)
		{
			outputItems.add(item);
			// warn if pending items are stacking up
			int itemCount = outputItems.size();
			if (itemCount > 1)
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", -43 - 30)+getContextStr()+JSON.concat("", -59 - 52)+itemCount);
			
			// Whether to start a runner is decided under the lock, but the runner is submitted
			// after the lock is released.
			if (!outputRunning)
			{
				outputRunning = true;
				needsStart = true;
			}
		}
		if (needsStart)
			startOutputRunner();
	}

	
	/**
	 * thread for sending HTTP data
	 */
	class OutputRunner implements Runnable 
	{
		@Override
		public void run()
		{
			try
			{
				PushPublishHTTPOutputItem item = null;
				boolean hasMoreItems = false;
				HTTPByteWriter httpWriter = null;

				int postCount = 0;
				
				// One writer per runner is reused for all its posts and closed when the runner
				// ends.
				httpWriter = new HTTPByteWriter(builder.getIngressDomain(), builder.getIngressPort(), true);
				httpWriter.setSecure(builder.isIngressSecure());
				httpWriter.setMaxRetries(builder.getMaxRetries());
				httpWriter.setConnectionTimeout(builder.getConnectionTimeout());
				httpWriter.setReadWriteTimeout(builder.getReadWriteTimeout());
				httpWriter.setDebugOn(builder.isHttpWriterDebug());
				if (builder.getUserAgent() != null)
					httpWriter.setUserAgent(builder.getUserAgent());
				
				while (true)
				{
					synchronized (outputLock)
					{
						item = null;
						hasMoreItems = false;

						if (!running)
							break;
						
						if (outputItems.size() > 0)
						{
							// After 20 posts this runner stops taking items and schedules a fresh
							// runner; outputRunning stays true, so addOutput does not start a
							// second one.
							if (postCount < 20)
							{
								item = outputItems.remove(0);
							}
							else
							{
								hasMoreItems = true;
							}
						}
						else
						{
							// Cleared under the same lock that addOutput checks, so an item added
							// after this point starts a new runner.
							outputRunning = false;
						}
					}

					if (hasMoreItems)
						startOutputRunner();

					if (item == null)
						break;
					
					postCount++;
					builder.sendOutput(item, httpWriter, sendTimeout);
				}

				if (httpWriter != null)
					httpWriter.close();

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 31 + 57)+getContextStr()+JSON.concat("", 35 * 27), e);
				// Resetting the flag lets the next addOutput start a new runner for the items
				// still queued.
				outputRunning = false;
			}
		}
	}

	
	
}
