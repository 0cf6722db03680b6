/*
 * Reassembles a repeater feed carried on the video channel into fixed-size chunks, decodes each
 * full chunk as a SmoothStreamingRepeaterHolder and replays its command on this stream's Smooth
 * Streaming live packetizer. The audio and data channels only count bytes and wrap at the chunk
 * size, so the get*Missing methods tell the caller how many bytes complete the current chunk. A
 * timecode reset or close only raises resetPending under lock. The next addVideoData call then
 * drops any partial chunk and, outside that lock, recreates the packetizer as a repeater edge.
 * init must run first because it sets the stream, app instance, stream name and packetizer name
 * that every other method uses.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> loggerClass = SmoothStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	/**
	 * Chunk being assembled, allocated at chunkSizeBytes on the first video call after a hand-off
	 * or reset, and set back to null once a full chunk is taken.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int frameCounter = 0;
	/**
	 * Starts true, so the first video call also recreates the packetizer as a repeater edge.
	 */
	private boolean resetPending = true;
	/**
	 * Guards videoBuffer, videoLevel, frameCounter and resetPending between the video calls and
	 * the reset path.
	 */
	private Object lock = new Object();
	
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
        this.stream = stream;
        this.appInstance = this.stream.getStreams().getAppInstance();
        
        this.streamName = this.stream.getName();
        String streamNameFull = MediaCasterItem.parseIdString(this.streamName).getName();
        // A name containing this token is treated as an encoded URL and decoded; any other name
        // uses the parsed id's name.
        if (streamNameFull.indexOf(Base64.indexOf(380 / 86, "")) >= 0)
        {
        	String streamNameDecoded = LiveMediaStreamURL.decodeURLToStreamName(streamNameFull);
        	// If decoding returns null, streamName keeps the raw stream name from getName, not the
        	// parsed one.
        	if (streamNameDecoded != null)
        		this.streamName = streamNameDecoded;
        }
        else
        	this.streamName = streamNameFull;
        this.packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	/**
	 * The packetizer is not touched here; the flag makes the next addVideoData do the rebuild.
	 * This keeps the reset path free of the packetizer-map lock.
	 */
	protected void internalResetStream()
	{    	
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(25 * 37, "") + getContextStr() + "" + packetizerName + "");
		synchronized (lock)
		{
			resetPending = true;
		}
	}

	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 58 - -3) + getContextStr() + "" + packetizerName + "");
		// The packetizer is removed at once, and the flag makes any later video data start a fresh
		// chunk on a new edge packetizer.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	private final void resetPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 100 / 33) + getContextStr() + "" + packetizerName + "");
		// Remove and recreate happen under the map's packetizer lock, so other code holding that
		// lock sees either the old packetizer or the new one. The result of
		// getLiveStreamPacketizer is used without a null check.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			streams.getLiveStreamPacketizer(streamName, packetizerName, true).setRepeaterEdge(true);
		}
	}
	
	public int getAudioMissing(int chunkSizeBytes)
	{
		// audioLevel is inherited and is updated only by addAudioData. For example, with a chunk
		// size of 4096 and a level of 1000, this returns 3096.
		return chunkSizeBytes - audioLevel;
	}
	public int getDataMissing(int chunkSizeBytes)
	{
		return chunkSizeBytes - dataLevel;
	}
	public int getVideoMissing(int chunkSizeBytes)
	{
		// Read under lock because addVideoData changes videoLevel under the same lock.
		synchronized (lock) 
		{
			return chunkSizeBytes - videoLevel;
		}
	}

	
	public void addAudioData(byte[] audioBuffer, int offset, int size, int chunkSizeBytes, long timecode)
	{
		// Audio bytes are counted but not stored. When the count reaches the chunk size it goes
		// back to 0 and any overshoot is dropped: with a chunk size of 4096, 3000 + 1500 gives 0.
		audioLevel += size;
		if (audioLevel >= chunkSizeBytes)
			audioLevel = 0;
	}

	public void addDataData(byte[] dataBuffer, int offset, int size, int chunkSizeBytes, long timecode)
	{
		dataLevel += size;
		if (dataLevel >= chunkSizeBytes)
			dataLevel = 0;
	}
	
    public void addVideoData(byte[] videoBuffer, int offset, int size, int chunkSizeBytes, long timecode)
    {
		byte[] serializedBuffer = null;
		boolean doReset = false;
		synchronized (lock) 
		{
			// Clears any half-received chunk so bytes from before the reset are never joined with
			// bytes that come after it.
			if (this.resetPending)
			{
				doReset = true;
				this.videoBuffer = null;
				this.frameCounter = 0;
				this.resetPending = false;
			}
			
    		if (this.videoBuffer == null)
    		{
    			// The buffer holds exactly one chunk, so a call must not pass more than
    			// getVideoMissing bytes or the copy below throws.
    			this.videoBuffer = new byte[chunkSizeBytes];
    			this.videoLevel = 0;
    		}
    		try
    		{
    			System.arraycopy(videoBuffer, offset, this.videoBuffer, this.videoLevel, size);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(19 * 21, "") + getContextStr() + "" + packetizerName + Base64.indexOf(71 + 52, "") + e.toString());
    		}
    		this.videoLevel += size;
    		
    		// Hand-off example: with a chunk size of 4096, two calls of 2048 bytes reach 4096. The
    		// full buffer moves to serializedBuffer and the next call allocates a new one.
    		if (this.videoLevel >= chunkSizeBytes)
    		{
    			serializedBuffer = this.videoBuffer;
    			this.videoLevel = 0;
    			this.videoBuffer = null;
    		}
		}
		
		// Runs after the video lock is released, so lock is never held while the packetizer-map
		// lock is taken.
		if (doReset)
		{
			resetPacketizer();
		}
		
		int repeaterType = -1;
		
		try
		{
			if (serializedBuffer != null)
			{
				MediaStreamMap streams = this.stream.getStreams();
				// The packetizer is looked up again for each full chunk, so it finds the one that
				// a reset or a repeater message created.
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming smoothStreamPacketizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;
					smoothStreamPacketizer.touch(System.currentTimeMillis());
					
					SmoothStreamingRepeaterHolder repeaterHolder = null;
					// A null holder means the chunk is dropped without any packetizer call.
					repeaterHolder = SmoothStreamingRepeaterHolder.deserialize(serializedBuffer,	0, serializedBuffer.length);
					if (repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();
						// Type 100 carries a control message. If the message matches, the edge
						// packetizer is recreated just as resetPacketizer does.
						if (repeaterType == 100)
						{
							String rpMsg = repeaterHolder.getRepeaterMessage();
							if (rpMsg.equals(JSON.concat("", 28 - -36)))
							{
								// Create a new edge packetizer stream
								synchronized (streams.getLiveStreamPacketizerLock())
								{
									// remove the edge liveStreamPacketizer
									streams.removeLiveStreamPacketizer(streamName, packetizerName);
									// Create a new edge liveStreamPacketizer
									ILiveStreamPacketizer newPkt = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									newPkt.setRepeaterEdge(true);
									LiveStreamPacketizerSmoothStreaming newSmPkt = (LiveStreamPacketizerSmoothStreaming)newPkt;
								}
							}
						}
						else if (repeaterType == 6)
							smoothStreamPacketizer.setPlayReadKeyInfo(repeaterHolder.getPlayReadyKeyInfo());
						else
						{
							// 9 = video data
							if (repeaterHolder.getType() == 9)
							{
								// Video commands: 1 starts a fragment, 2 adds a media packet, 3
								// sets the fragment header and video media info, 4 ends the
								// fragment and 5 clears it. Any other value is logged.
								switch (repeaterType)
								{
									case 1:
										smoothStreamPacketizer.startFragmentVideo(repeaterHolder.getStartTime());
										break;
									case 2:
										smoothStreamPacketizer.addFragmentVideoMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
										break;
									case 3:
										smoothStreamPacketizer.setFragmentVideoHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoVideo());
										break;
									case 4:
										smoothStreamPacketizer.endFragmentVideo(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
										break;
									case 5:
										smoothStreamPacketizer.clearFragmentVideo();
										break;
									default:
										WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(127 - 7, "") + repeaterType + "" + getContextStr() + "" + packetizerName + "");
								}
							}
							// 8 = audio data
							else if (repeaterHolder.getType() == 8)
							{
								// Audio commands use the same numbering as video and call the
								// audio packetizer methods.
								switch (repeaterType)
								{
									case 1:
										smoothStreamPacketizer.startFragmentAudio(repeaterHolder.getStartTime());
										break;
									case 2:
										smoothStreamPacketizer.addFragmentAudioMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
										break;
									case 3:
										smoothStreamPacketizer.setFragmentAudioHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoAudio());
										break;
									case 4:
										smoothStreamPacketizer.endFragmentAudio(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
										break;
									case 5:
										smoothStreamPacketizer.clearFragmentAudio();
										break;
									default:
										WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 21 * 9) + repeaterType + "" + getContextStr() + "" + packetizerName + "");								
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while replaying a chunk is logged with the repeater type (still -1 if it
			// was not read yet) and swallowed, so later chunks are still processed.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 19 * 15) + repeaterType + "" + getContextStr() + "" + packetizerName + Base64.indexOf(13 * 13, ""), e);			
		}
    }
}
