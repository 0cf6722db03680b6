/*
 * Receives a live stream relayed from an upstream origin and replays it into a local Cupertino
 * live stream packetizer. Audio and data chunks only advance fill counters. Video chunks are put
 * together into one buffer of the announced message size. Each completed buffer is deserialized
 * into a CupertinoRepeaterHolder, and its repeater type picks the packetizer call to make. Calls
 * to close() and resetTimecodes() only set a pending flag under `lock`. The next video chunk then
 * clears the assembly state and recreates the packetizer as a repeater edge before it dispatches
 * anything.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class; 
	
	private IMediaStream stream = null;
	/**
	 * Assembly buffer for the current video message, sized from the first chunk's `size`. Once it
	 * is full it is handed off and set back to null.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Counts of add-chunk messages since the last matching end message, one each for the TS, audio
	 * TS and video TS paths. They are cleared by end messages and by resets.
	 */
	private int videoChunkCount = 0;
	private int audioChunkCount = 0;
	private int videoChunkCountTs = 0;
	/**
	 * Starts true, so the very first video chunk also recreates the packetizer as a repeater edge.
	 */
	private boolean resetPending = true;
	/**
	 * Guards resetPending, videoBuffer and the video fill level, which can be touched by the reset
	 * path and the data path at the same time.
	 */
	private Object lock = new Object();
		
	/**
	 * Must run before any other method, because they all use `stream`, `appInstance` and the two
	 * names set here.
	 */
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		
		String parsedStreamName = MediaCasterItem.parseIdString(streamName).getName();
		// Only a parsed name containing the marker substring is treated as a URL-encoded name. If
		// decoding returns null, the raw stream name set above is kept.
		if (parsedStreamName.indexOf(JSON.concat("", 33 - -8)) >= 0)
		{
			String streamName = LiveMediaStreamURL.decodeURLToStreamName(parsedStreamName);
			if (streamName != null)
				this.streamName = streamName;
		}
		else
			streamName = parsedStreamName;
		
		// Together with streamName, this is the key used to look up, create and remove the
		// packetizer in the stream map.
		packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	/**
	 * Builds the prefix used in every log line from the application name, the instance name and
	 * the stream name.
	 */
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	/**
	 * Only marks the reset. The packetizer is rebuilt later, on the data path in addVideoData.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(85 + 16, "") + getContextStr() + "" + packetizerName + "");
		synchronized(lock)
		{
			resetPending = true;
		}
	}
	
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 11 - 18) + getContextStr() + "" + packetizerName + "");
		// The packetizer is removed right away. The pending flag set next means any later video
		// chunk recreates it before use.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();		
	}
	
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * The remove and the re-create (create flag true) run under the map's packetizer lock, so
	 * another thread never sees the slot empty between them. The new packetizer is flagged as a
	 * repeater edge.
	 */
	private final void resetPacketizerEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		
		WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 644 / 187) + getContextStr() + "" + packetizerName + "");
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
		
	}
	
	/**
	 * Bytes still missing from the current audio message, for example 100 remaining with level 40
	 * gives 60.
	 */
	public int getAudioMissing(int remainingBytes)
	{
		return remainingBytes - super.audioLevel;
	}
	
	public int getDataMissing(int remainingBytes)
	{
		return remainingBytes - super.dataLevel;
	}

	public int getVideoMissing(int remainingBytes)
	{
		// Locked because addVideoData changes videoLevel under the same lock.
		synchronized(lock)
		{
			return remainingBytes - super.videoLevel;
		}
	}
	
	@Override
	public void addAudioData(byte[] bytes, int off, int len, int size, long timecode)
	{
        // Audio bytes are not stored. The level wraps to 0 once the message size is reached, for
        // example size 300 with chunks of 200 and 100 gives 0.
        super.audioLevel += len;
		if (super.audioLevel >= size)
			super.audioLevel = 0;
	}

	@Override
	public void addDataData(byte[] bytes, int off, int len, int size, long timecode)
	{
        super.dataLevel += len;
		if (super.dataLevel >= size)
			super.dataLevel = 0;
	}

	@Override
	public void addVideoData(byte[] bytes, int off, int len, int size, long timecode)
	{
		byte[] videoBufferLocal = null;
		boolean resetEdge = false;
		synchronized(lock)
		{
			// A pending reset throws away any half-built message and the counters. resetEdge
			// defers the packetizer rebuild until after this lock is released.
			if (resetPending)
			{
				resetEdge = true;
				videoBuffer = null;
				videoChunkCount = 0;
				audioChunkCount = 0;
				videoChunkCountTs = 0;
				resetPending = false;
			}
			
			if (videoBuffer == null)
			{
				videoBuffer = new byte[size];
				super.videoLevel = 0;
			}

			// copy the bytes into the array
			try
			{
				// Writes at the current fill offset. If a chunk would overrun the buffer, the
				// exception is logged and the level still advances by len.
				System.arraycopy(bytes, off, videoBuffer, super.videoLevel, len);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 17 - -64) + getContextStr() + "" + packetizerName + Base64.indexOf(185 / 53, "") + e.toString());
			}
			
			super.videoLevel += len;

			// A complete message is moved to a local reference, so deserializing and dispatching
			// it happen outside `lock`. The next chunk starts a fresh buffer.
			if (super.videoLevel >= size)
			{
				videoBufferLocal = videoBuffer;
				super.videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		// Runs before the completed message is dispatched, so that message goes to the newly
		// created packetizer.
		if(resetEdge)
			resetPacketizerEdge();
		
		
		int type = -1;
		try
		{
			if(videoBufferLocal != null)
			{
				MediaStreamMap streams = stream.getStreams();
				// The create flag is true, so a missing packetizer is made here. A packetizer that
				// is not a LiveStreamPacketizerCupertino makes the message get ignored.
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if(liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
					
					liveStreamPacketizerCupertino.touch(System.currentTimeMillis());
	
					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(videoBufferLocal, 0, videoBufferLocal.length);
					if(holder != null)
					{
						type = holder.getRepeaterType();
						
						// Types 1, 11 and 14 start a chunk, 2, 12 and 15 end one, and 3, 13 and 16
						// append a packet holder, each for the TS, audio TS and video TS paths
						// respectively. The other types carry resets, codec info, captions, ECM
						// bytes or a control message.
						switch(type)
						{
							case 1:
								// Stored manifest headers are replaced only by a non-empty list,
								// but the holder's list is still passed to the start call.
								if(holder.getUserManifestHeaders() != null && holder.getUserManifestHeaders().size() > 0)
									liveStreamPacketizerCupertino.getUserManifestHeaders().setHeaders(holder.getUserManifestHeaders());
								liveStreamPacketizerCupertino.startChunkTS(holder.getChunkId(), holder.getDiscontinuitySeq(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader(), holder.getOriginRepeaterContext(), holder.getUserManifestHeaders());
								break;
							case 2:
								videoChunkCount = 0;
								liveStreamPacketizerCupertino.endChunkTS(holder.getTimecode(), holder.getUserManifestHeaders(), holder.getProgramDateTime());
								break;
							case 3:
								videoChunkCount++;
								liveStreamPacketizerCupertino.addToChunkTS(holder.getHolder());
								break;
							case 4:
								liveStreamPacketizerCupertino.resetStream();
								break;
							case 5:
								liveStreamPacketizerCupertino.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case 6:
								liveStreamPacketizerCupertino.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							case 11:
								if(holder.getUserManifestHeaders() != null && holder.getUserManifestHeaders().size() > 0)
									liveStreamPacketizerCupertino.getUserManifestHeadersAudio().setHeaders(holder.getUserManifestHeaders());
								liveStreamPacketizerCupertino.startChunkAudioTS(holder.getChunkId(), holder.getDiscontinuitySeq(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader(), holder.getOriginRepeaterContext(), holder.getUserManifestHeaders());
								break;
							case 12:
								audioChunkCount = 0;
								liveStreamPacketizerCupertino.endChunkAudioTS(holder.getTimecode(), holder.getUserManifestHeaders(), holder.getProgramDateTime());
								break;
							case 13:
								audioChunkCount++;
								liveStreamPacketizerCupertino.addToChunkAudioTS(holder.getHolder());
								break;
							case 14:
								if(holder.getUserManifestHeaders() != null && holder.getUserManifestHeaders().size() > 0)
									liveStreamPacketizerCupertino.getUserManifestHeadersVideo().setHeaders(holder.getUserManifestHeaders());
								liveStreamPacketizerCupertino.startChunkVideoTS(holder.getChunkId(), holder.getDiscontinuitySeq(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader(), holder.getOriginRepeaterContext(), holder.getUserManifestHeaders());
								break;
							case 15:
								videoChunkCountTs = 0;
								liveStreamPacketizerCupertino.endChunkVideoTS(holder.getTimecode(), holder.getUserManifestHeaders(), holder.getProgramDateTime());
								break;
							case 16:
								videoChunkCountTs++;
								liveStreamPacketizerCupertino.addToChunkVideoTS(holder.getHolder());
								break;
							case 20:
								liveStreamPacketizerCupertino.endChunkSubtitlesRepeater(holder.getCaptions());
								break;
							case 21:
								liveStreamPacketizerCupertino.sendECMBytesTS(holder.getECMHolders());
								break;
							case 22:
								liveStreamPacketizerCupertino.sendECMBytesAudioTS(holder.getECMHolders());
								break;
							case 23:
								liveStreamPacketizerCupertino.sendECMBytesVideoTS(holder.getECMHolders());
								break;
							case 100:
								
								// A control message equal to this string rebuilds the packetizer
								// as an edge inline, the same way resetPacketizerEdge does.
								if(holder.getRepeaterMessage().equals(JSON.concat("", 945 / 169)))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										ILiveStreamPacketizer tempLiveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										tempLiveStreamPacketizer.setRepeaterEdge(true);
										LiveStreamPacketizerCupertino liveStreamPacketizerCup = (LiveStreamPacketizerCupertino)tempLiveStreamPacketizer;
										
									}
								}
								
								break;
							// Unknown types are logged and dropped. The stream keeps going.
							default:
								WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(-13 - -37, "") + type + "" + getContextStr() + "" + packetizerName + "");
								break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// The type stays at its initial -1 if the failure happened before a holder was read.
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 1 - 17) + type + "" + getContextStr() + "" + packetizerName + JSON.concat("", -7 - -49), e);
		}
	}	

}
