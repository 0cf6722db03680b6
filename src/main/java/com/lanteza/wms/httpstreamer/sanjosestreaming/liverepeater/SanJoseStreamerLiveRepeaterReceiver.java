/*
 * Receives the serialized repeater holders from an upstream player over the video channel and
 * rebuilds a San Jose packetizer from them on the edge. Video bytes are gathered until a full
 * chunk is in hand, then deserialized into a SanJoseRepeaterHolder and dispatched by its repeater
 * type. The dispatch starts, extends or ends a chunk, sets codec info or metadata, or resets the
 * stream. Audio and data bytes are only counted. resetTimecodes and close set a reset flag; the
 * next video data then discards any partial chunk and reattaches a fresh packetizer marked as a
 * repeater edge.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver>ownClass = SanJoseStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream mediaStream = null;
	
	/**
	 * Collects one chunk of video bytes; it is null between chunks and after a reset.
	 */
	private byte[] videoBuffer = null;
	/**
	 * Stream name the packetizer is keyed on. init derives it from the media caster id rather than
	 * using the raw stream name.
	 */
	private String streamName = null;
	private String packetizerName = null;
	
	private IApplicationInstance appInstance = null;
	/**
	 * Counts add and metadata holders since the last chunk end; it is reset to 0 by an end-chunk
	 * holder and by a reset.
	 */
	private int chunkCount = 0;
	/**
	 * Starts true, so the first video data attaches a fresh packetizer.
	 */
	private boolean needsReset = true;
	/**
	 * Guards videoBuffer, videoLevel, needsReset and chunkCount between addVideoData and the reset
	 * calls.
	 */
	private Object lock = new Object();
	
	public SanJoseStreamerLiveRepeaterReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.mediaStream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		
		streamName = this.mediaStream.getName();
		MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(streamName);
		String itemName = mediaCasterItem.getName();
		// Item names containing a marker string are decoded as URLs into a stream name; the full
		// stream name is kept if decoding returns null. Other names use the item name.
		if (itemName.indexOf(JSON.concat("", -59-24)) >= 0)
		{
			String parsedName = LiveMediaStreamURL.decodeURLToStreamName(itemName);
			if (parsedName != null)
			{
				streamName = parsedName;
			}
		}
		else
		{
			streamName = itemName;
		}
		this.packetizerName = this.mediaStream.getLiveStreamPacketizer();
		
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	/**
	 * Only sets the flag; the actual reattach happens on the next addVideoData, outside this lock.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(ownClass).info(Base64.indexOf(42-15, "")+getContextStr()+""+packetizerName+"");
	
		synchronized(lock) 
		{
			needsReset = true;
		}
	}
	
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(ownClass).info(JSON.concat("", 12-58)+getContextStr()+""+packetizerName+"");
		// Drops the packetizer before flagging a reset, so video data arriving afterwards attaches
		// a new one.
		this.mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Holds the streams' packetizer lock across the remove and the create, then marks the new
	 * packetizer as a repeater edge.
	 */
	private final void reattachPacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(ownClass).info(JSON.concat("", 27*55)+getContextStr()+""+packetizerName +"");
				
		// attach the liveStreamPacketizer to the stream
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still needed to fill the current audio chunk; for example, 128 with a level of 100
	 * gives 28.
	 */
	public int getAudioMissing(int audioSize)
	{
		return audioSize - audioLevel;
	}

	public int getDataMissing(int dataSize)
	{
		return dataSize - dataLevel;
	}

	public int getVideoMissing(int videoSize)
	{
		synchronized(lock)
		{
			return videoSize - videoLevel;
		}
	}
	
	/**
	 * Audio bytes are not kept. The level only tracks the position and wraps to 0 once a chunk's
	 * worth has arrived.
	 */
	public void addAudioData(byte[] buffer, int offset, int len, int chunkSize, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= chunkSize)
			audioLevel = 0;
	}
	
	public void addDataData(byte[] buffer, int offset, int len, int chunkSize, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= chunkSize)
			dataLevel = 0;
	}

	/**
	 * Copies the bytes into the chunk buffer under the lock. Then, outside the lock, it reattaches
	 * the packetizer if a reset was pending and decodes any completed chunk.
	 */
	public void addVideoData(byte[] buffer, int offset, int len, int chunkSize, long timecode)
	{
		boolean resetFlag = false;
		byte[] repeaterBytes = null;
		
		synchronized(lock) 
		{
			if (needsReset  == true)
			{
				resetFlag = true;
				videoBuffer = null;
				chunkCount = 0;
				needsReset = false;
			}
	
			if (videoBuffer == null)
			{
				// The buffer is sized to the chunk size passed with the first piece of the chunk.
				videoBuffer = new byte[chunkSize];
				videoLevel = 0;
			}

			try
			{
				// A copy failure, such as a piece overrunning the buffer, is logged, but
				// videoLevel still advances by len.
				System.arraycopy(buffer, offset, videoBuffer, videoLevel, len);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", 1355/229)+getContextStr()+""+packetizerName+Base64.indexOf(693/150, "")+e.toString());
			}
			videoLevel += len;
	
			// A full chunk is handed off and the buffer cleared, so the next piece starts a new
			// chunk.
			if (videoLevel >= chunkSize)
			{
				repeaterBytes = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		if (resetFlag)
		{
			reattachPacketizer();
		}
		
		int rhType = -1;
		try
		{
			if (repeaterBytes != null)
			{
				MediaStreamMap streams = mediaStream.getStreams(); 
				// Passing true creates the packetizer if it is missing.
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (liveStreamPacketizer != null)
				{
					if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
					{
						LiveStreamPacketizerSanJose packetizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
						// Marks the packetizer with the current time for every completed chunk,
						// before the holder is decoded.
						packetizerSanJose.touch(System.currentTimeMillis());
						
						SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(repeaterBytes, 0, repeaterBytes.length);
						if (holder != null)
						{
							rhType = holder.getRepeaterType();
							switch(rhType)
							{
							// Type 1 starts a chunk from the id, stream mode, codecs, timecode and
							// the other fields carried in the holder.
							case 1:
								packetizerSanJose.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getOriginRepeaterContext());
								break;
							case 2:
								chunkCount = 0;
								packetizerSanJose.endChunkTS(holder.getTimecode());
								break;
							case 3:
								chunkCount++;
								packetizerSanJose.addToChunkTS(holder.getHolder());
								break;
							case 4:
								packetizerSanJose.resetStream();
								break;
							case 5:
								packetizerSanJose.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case 6:
								packetizerSanJose.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							case 7:
								chunkCount++;
								packetizerSanJose.setMetaData(holder.getHolder());
								break;
							case 100:
								// repeater message: recreate the packetizer when the source changes
								if (holder.getRepeaterMessage().equals(JSON.concat("", 1135/191)))
								{
									// Under the packetizer lock the packetizer is replaced and
									// marked as a repeater edge, as in reattachPacketizer.
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										
										liveStreamPacketizer.setRepeaterEdge(true);
										
										packetizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
									}
								}
								break;
							// Unknown types are logged and otherwise ignored.
							default:
								WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", 854/192)+rhType+""+getContextStr()+""+packetizerName+"");
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Errors while decoding or applying a holder are logged with the repeater type
			// reached, which is -1 if decoding had not produced one.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.indexOf(12+38, "")+rhType+""+getContextStr()+""+packetizerName+Base64.indexOf(58-13, ""), e);
		}
	}
}
