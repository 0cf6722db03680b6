/*
 * Feeds one live stream's packets to its DVR recorders on a thread pool. handlePacket,
 * resetTimecodes and close append a packet or command to a queue guarded by queueLock. Only the
 * caller that finds the scheduled flag clear submits this runnable, so one run at a time drains
 * the queue. run takes items in FIFO order, and for each recorder name it resolves the current
 * recorder and restarts or resets it when its stream or a codec changes. It then injects a codec
 * config packet where one is needed and passes the packet on when the recorder's license holder is
 * valid.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private final static Class<LiveStreamDvrRunner> LOG_CLASS = LiveStreamDvrRunner.class;
	
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	
	/**
	 * A queue item is either a packet with type COMMAND_PACKET, or a bare reset or close command
	 * whose packet is null.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		int type = COMMAND_PACKET;
		
		public PacketHolder(int type)
		{
			this.type = type;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}			
	}
	
	/**
	 * Per-recorder state kept across runs: whether a codec config still has to be sent for audio
	 * and for video, and the first codec id seen for each, with -1 meaning none seen yet.
	 */
	class RecorderInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;			
		}
	}
	
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = null;
	
	/**
	 * Read and written only from run.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();

	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	private boolean scheduled = false;
	private Object queueLock = new Object();
	private int maxCycleCount = 20;
	
	private IMediaStream stream = null;
	/**
	 * Snapshot of the map's keys taken in setLiveStreamDvrs. run iterates this list, so put calls
	 * on the map during run do not disturb the loop. Until setLiveStreamDvrs is called the list is
	 * empty, and dequeued items reach no recorder.
	 */
	private List<String> recorderNames = new ArrayList<String>();
	

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		this.liveStreamDvrs = liveStreamDvrs;
		recorderNames.clear();
		recorderNames.addAll(liveStreamDvrs.keySet());
	}
	
	public void resetTimecodes()
	{
		boolean addToWorkQueue = false;
		
		synchronized(queueLock)
		{
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
			
			// Only the caller that flips scheduled from false submits the runnable, and the pool
			// call is made after the lock is released. handlePacket and close follow the same
			// pattern.
			if (!scheduled)
			{
				scheduled = true;
				addToWorkQueue = true;
			}				
		}
		
		if (addToWorkQueue)
		{
			threadPool.execute(this);
		}
	}
	
	public void handlePacket(AMFPacket packet)
	{
		boolean addToWorkQueue = false;
		
		synchronized(queueLock)
		{
			packetHolders.add(new PacketHolder(packet));
			
			if (!scheduled)
			{
				scheduled = true;
				addToWorkQueue = true;
			}				
		}
		
		if (addToWorkQueue)
		{
			threadPool.execute(this);
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	@Override
	public void run()
	{
		PacketHolder packetHolder = null;
		AMFPacket packet = null;
		int commandId = COMMAND_PACKET;
		int cycleCount = 0;
		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		String errLogStr = streams.getAppInstance().getContextStr() + "" + streamName;
		
		while(true)
		{
			try
			{
				packetHolder = null;
				packet = null;
				commandId = COMMAND_PACKET;
				boolean doReturn = false;
				boolean reschedule = false;
				
				synchronized(queueLock)
				{
					// cycleCount counts loop passes in this run, so with the default of 20 a run
					// handles 20 items and returns on the 21st pass. Leftover items go back to the
					// pool through a fresh execute rather than being drained here.
					cycleCount++;
					
					if (cycleCount > maxCycleCount)
					{
						doReturn = true;
					}
					else
					{
						if (packetHolders.size() > 0)
						{
							packetHolder = packetHolders.remove(0);
							packet = packetHolder.packet;
							commandId = packetHolder.type;
						}
						else
							doReturn = true;
					}

					// scheduled is cleared and, if items remain, set again inside the same lock.
					// An enqueuer racing with this exit therefore either sees true and relies on
					// the resubmission, or sees false only after this run found the queue empty.
					if (doReturn)
					{
						scheduled = false;

						if (packetHolders.size() > 0)
						{
							scheduled = true;
							reschedule = true;
						}
					}
				}
				
				if (reschedule)
				{
					threadPool.execute(this);
				}

				if (doReturn)
					return;
				
				try
				{
					if (packetHolder != null)
					{
						for(String recorderName : recorderNames)
						{
							ILiveStreamDvrRecorder liveStreamDvr = liveStreamDvrs.get(recorderName);

							// The recorder is looked up fresh for each item and may differ from
							// the one stored in liveStreamDvrs; a null result skips that recorder
							// for this item.
							ILiveStreamDvrRecorder liveStreamDvrRecorder = streams.getDvrRecorder(streamName, recorderName, true);
    
							if (liveStreamDvrRecorder == null)
								continue;
							
							RecorderInfo recorderInfo = recorderInfos.get(recorderName);
							// A RecorderInfo is created the first time a recorder name is seen and
							// kept for later items.
							if (recorderInfo == null)
							{
								recorderInfo = new RecorderInfo();
								recorderInfos.put(recorderName, recorderInfo);
							}

							IMediaStream startStream = liveStreamDvrRecorder.getAndSetStartStream(stream);

							// When getAndSetStartStream returns a stream other than this one, the
							// recorder is reset. Otherwise, if the looked-up recorder is a
							// different object from the stored one, it is started on this stream,
							// stored under the same name, and both configs are requested again.
							if (startStream != null && startStream != stream)
							{
								resetRecorder(liveStreamDvrRecorder, recorderInfo);
							}
							else if (liveStreamDvrRecorder != liveStreamDvr)
							{
								liveStreamDvrRecorder.startStream(stream);
								liveStreamDvrs.put(recorderName, liveStreamDvrRecorder);
								
								// reset the configs
								recorderInfo.needAudioConfig = true;
								recorderInfo.needVideoConfig = true;
							}

							if (commandId == COMMAND_PACKET)
							{
								boolean resetRecorder = false;
								int packetType = packet.getType();
								if (packetType == IVHost.CONTENTTYPE_AUDIO) // audio
								{
									if (packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(packet);
										// The first non-empty audio packet fixes the recorder's
										// audio codec, and a later packet with another codec id
										// resets the recorder. Because the reset sets the id back
										// to -1, the next audio packet records the new codec; the
										// video branch below works the same way.
										if (recorderInfo.audioCodec < 0)
											recorderInfo.audioCodec = audioCodec;
										else if (recorderInfo.audioCodec != audioCodec)
											resetRecorder = true;
									}
								}
								else if (packetType == IVHost.CONTENTTYPE_VIDEO) // video
								{
									if (packet.getSize() > 0)
									{
										int videoCodec = FLVUtils.getVideoCodec(packet);
										if (recorderInfo.videoCodec < 0)
											recorderInfo.videoCodec = videoCodec;
										else if (recorderInfo.videoCodec != videoCodec)
											resetRecorder = true;
									}
								}
								
								if (resetRecorder)
								{
									resetRecorder(liveStreamDvrRecorder, recorderInfo);
								}

								AMFPacket codecPacket = null;

								// check if configurations needs to send
								if (recorderInfo.needAudioConfig || recorderInfo.needVideoConfig)
								{
									// A pending config need is settled by the first packet of that
									// type. Empty packets keep it pending. For audio codec id 10,
									// or video codec id 7 or 12, a packet that is not itself a
									// config fetches the stream's config at that timecode, and the
									// need stays pending if none is found. Any other codec, or a
									// packet that is itself a config, clears the need without
									// sending anything.
									if (recorderInfo.needAudioConfig && packetType == IVHost.CONTENTTYPE_AUDIO)
									{
										recorderInfo.needAudioConfig = false;
										if (packet.getSize() <= 0)
											recorderInfo.needAudioConfig = true;
										else if (FLVUtils.getAudioCodec(packet) == 10 && !FLVUtils.isAudioCodecConfig(packet))
										{
											codecPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
											if (codecPacket == null)
												recorderInfo.needAudioConfig = true;
										}
									}
									else if (recorderInfo.needVideoConfig && packetType == IVHost.CONTENTTYPE_VIDEO)
									{
										recorderInfo.needVideoConfig = false;
										if (packet.getSize() <= 0)
											recorderInfo.needVideoConfig = true;
										else
										{
											int videoCodec = FLVUtils.getVideoCodec(packet);
											if ((videoCodec == 7 || videoCodec == 12) && !FLVUtils.isVideoCodecConfig(packet))
											{
												codecPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
												if (codecPacket == null)
													recorderInfo.needVideoConfig = true;
											}
										}
									}
								}
								
								LicenseHolder licenseHolder = liveStreamDvrRecorder.getLicenseHolder();
								// send configuration packet
								if (codecPacket != null)
								{
									// The config is copied into a new packet stamped with the
									// current packet's timecode and is sent just before that
									// packet.
									AMFPacket tempPacket = new AMFPacket(codecPacket.getType(), codecPacket.getSrc(), codecPacket.getSize());
									tempPacket.setAbsTimecode(packet.getAbsTimecode());
									tempPacket.addData(codecPacket.getData(), 0, codecPacket.getSize());
									// Neither packet is sent unless the recorder has a license
									// holder that reports valid. Packets skipped this way are not
									// kept for later, and the config need has already been
									// cleared.
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamDvrRecorder.handlePacket(stream, tempPacket);
									
								}
								
								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamDvrRecorder.handlePacket(stream, packet);
							}
							else if (commandId == COMMAND_RESETSTREAM)
							{
								// A reset command clears the per-recorder info and resets the
								// recorder, so the following packets set codecs and request
								// configs afresh.
								resetRecorder(liveStreamDvrRecorder, recorderInfo);
							}
							else if (commandId == COMMAND_CLOSE)
							{
								try
								{
									// Removes the DVR recorder registered under this stream's
									// name. This sits inside the per-recorder loop, so it runs
									// once for each recorder that resolved non-null, and a failure
									// is logged without stopping the loop.
									stream.getStreams().removeDvrRecorder(stream.getName());
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.concat("", -42 - -21), e, 15);
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// Exceptions from one item are logged with the stream context and the loop
					// moves on to the next item; the outer catch does the same for failures
					// outside the recorder loop.
					WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.concat("", 265 / 49) + errLogStr + Base64.indexOf(-27 - 41, ""), e, 15);
				}
			}
        	catch(Exception e)
			{
	        	WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.indexOf(63 * 17, "") + errLogStr + JSON.concat("", 1521 / 225), e, 15);
			}
		}
	}
	
	/**
	 * Clears the tracked codecs and config needs before telling the recorder to reset this stream.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder liveStreamDvrRecorder, RecorderInfo recorderInfo)
	{
		recorderInfo.reset();
		liveStreamDvrRecorder.resetStream(stream);
	}
	
	public void close()
	{
		boolean addToWorkQueue = false;
		
		synchronized(queueLock)
		{
			// Close is queued like any packet, so packets queued before it are delivered first.
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));
			
			if (!scheduled)
			{
				scheduled = true;
				addToWorkQueue = true;
			}				
		}
		
		if (addToWorkQueue)
		{
			threadPool.execute(this);
		}
	}
}
