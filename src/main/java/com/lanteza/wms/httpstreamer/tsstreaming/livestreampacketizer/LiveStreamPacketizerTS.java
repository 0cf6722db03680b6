/*
 * Turns a live source stream's play packets into MPEG-TS fragments for HTTP sessions. Ingested
 * packets reach internalHandlePacket, which passes them to a TSStreamingPacketHandler that reports
 * each stream's first detected audio and video codec back through setAudioCodec and setVideoCodec.
 * Starting or resetting the stream builds a new handler and records the stream and its index under
 * the shared lock. Each session gets a TSPacketizerSessionTracker from getNewSessionTracker and
 * polls getNextFragments, which continues from the tracker's last sequence, bundles frames, and
 * appends TS header, codec config and frame data to the tracker's fragment list, but only when
 * canPacketize accepts the codecs.
 */
package com.lanteza.wms.httpstreamer.tsstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerTS extends LiveStreamPacketizerBase implements ITSChunkWriter
{
    private static final Class<LiveStreamPacketizerTS> CLASS = LiveStreamPacketizerTS.class;

    /**
     * Minimum gap, in milliseconds of wall-clock time, between two copies of the TS header sent to
     * one session.
     */
    public static final int PATINTERVAL = 1000;
	private TSStreamingPacketHandler packetHandler = null;
	
	/**
	 * Guards streamStartData, streamId, stream and both codec fields, which ingest threads write
	 * and session threads read.
	 */
	private Object lock = new Object();
	
	private byte[] streamStartData = null;
	private long streamId = -1;

	private IMediaStream stream = null;

	private int audioCodec = -1;
	private int videoCodec = -1;
	
	@Override
	public Object getLock()
	{
		return lock;
	};
	
	/**
	 * Updates the activity time before handing the packet on, so the packetizer counts as active
	 * even before a handler exists.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket containerDataPacket)
    {
		touch(System.currentTimeMillis());
		if (packetHandler!=null)
			packetHandler.handlePacket(stream, containerDataPacket);
    }
	
	public void internalStartStream(IMediaStream stream)
	{
		initStreamState(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		initStreamState(stream);
	}
	
	// don't override this
	private final void initStreamState(IMediaStream stream)
	{
		// A new handler is built on every start or reset, so codec detection starts over for the
		// new stream.
		packetHandler = new TSStreamingPacketHandler();
		
		packetHandler.init(this);
		
		MediaStreamMap streams = stream.getStreams();
		streams.getAppInstance();

		synchronized(lock)
		{
			// Trackers compare this index with their own and call newStream when it differs, which
			// drops their read position.
			streamId = streams.streamToIndex(stream);
			this.stream = stream;
		}

	}

	public byte[] getStreamStartData()
	{
		synchronized(lock)
		{
			return streamStartData;
		}
	}
	
	/**
	 * Copies the range, so the caller may reuse its buffer; the single-array overload below keeps
	 * the caller's reference instead.
	 */
	@Override
	public void setStreamStartData(byte[] data, int start, int length)
	{
		synchronized(lock)
		{
			this.streamStartData = new byte[length];
			System.arraycopy(data, start, streamStartData, 0, length);
		}
	}
	
	@Override
	public void setStreamStartData(byte[] streamStartData)
	{
		synchronized(lock)
		{
			this.streamStartData = streamStartData;
		}
	}
	
	@Override
	public void setAudioCodec(int audioCodec)
	{
		synchronized(lock)
		{
			this.audioCodec = audioCodec;
		}
	}

	@Override
	public void setVideoCodec(int videoCodec)
	{
		synchronized(lock)
		{
			this.videoCodec = videoCodec;
		}
	}

	/**
	 * The tracker starts on the current stream index, so its first poll does not treat the stream
	 * as new.
	 */
	public TSPacketizerSessionTracker getNewSessionTracker()
	{
		TSPacketizerSessionTracker tracker = new TSPacketizerSessionTracker();

		synchronized(lock)
		{
			tracker.setStreamId(streamId);
		}

		return tracker;
	}
	
	private final boolean isSupportedVideoCodec(int videoCodec)
	{
		return videoCodec == 7;	// AVC
	}
	
	private final boolean isSupportedAudioCodec(int audioCodec)
	{
		return 	(audioCodec == 10) || (audioCodec == 2);	// AAC or MP3
	}
	
	/**
	 * Accepts a supported pair or one supported track with the other absent (negative): audio 10
	 * with video -1 passes, audio 10 with video 4 fails.
	 */
	private final boolean canPacketize(int audioCodec, int videoCodec)
	{
		if (isSupportedAudioCodec(audioCodec) && isSupportedVideoCodec(videoCodec))
			return true;
		if (isSupportedAudioCodec(audioCodec) && videoCodec < 0)
			return true;
		if (audioCodec < 0 && isSupportedVideoCodec(videoCodec))
			return true;
		return false;
	}
	/**
	 * Before both codecs are known the answer is a new empty list, not the tracker's list.
	 */
	public PacketFragmentList getNextFragments(TSPacketizerSessionTracker tracker)
	{
		if (canPacketize(audioCodec, videoCodec))
			return getNextFragmentsMPEGTS(tracker);
		else	// no supported codecs detected or no streaming yet
		{
			PacketFragmentList rb = new PacketFragmentList();
			return rb;
		}
	}

	public String getMimeTypeStr()
	{
		return Base64.indexOf(-23 - -4, "");
	}
	
	/**
	 * Returns the tracker's own fragment list with new fragments appended; with no stream, no
	 * packets or nothing new it comes back unchanged.
	 */
	public PacketFragmentList getNextFragmentsMPEGTS(TSPacketizerSessionTracker tracker)
	{
		PacketFragmentList fragList = tracker.getFragList();
        
        byte[] frameData = null;
		
		byte[] streamStartData = null;
		long streamId = -1;
		IMediaStream stream = null;

        // Copies the shared fields under the lock and then releases it, so the slow packetizing
        // below holds only the tracker's monitor.
        synchronized(lock)
        {
			streamId = this.streamId;
			stream = this.stream;
			streamStartData = this.streamStartData;
        }

        synchronized(tracker)
        {
	        long lastFrameSequence = -1;
	
			if (stream == null)
				return fragList;	// no source stream
	
			if (streamId != tracker.getStreamId())
				tracker.newStream(streamId);
	
			lastFrameSequence = tracker.getLastSequence();
	
			// Each session keeps its own packetizer, created on first use and kept across polls.
			CupertinoPacketizerLive tsPacketizer = tracker.getTsPacketizer();
			if (tsPacketizer == null)
			{
				tsPacketizer = new CupertinoPacketizerLive();
				tracker.setTsPacketizer(tsPacketizer);
			}
	
			List<AMFPacket> packetlist = stream.getPlayPackets();
			if (packetlist == null)
				return fragList;
			
			int len = packetlist.size();
	
			if (len == 0)
				return fragList;
							
			AMFPacket packet = packetlist.get(0);
			
			// Sequence of the oldest buffered packet; the read position is derived from it.
			long startFrameSequence = packet.getSeq();
	
			int startIndex = 0;
			
			// On the first poll the session starts far enough back to fill the startup buffer
			// instead of at the newest packet.
			if(tracker.isDoFillBuffer())
			{
				int startupBuffer = tracker.getStartupBuffer();
				
				long frameTime = -1;
				long startFrameTime = -1;
				// Walks from the newest packet backwards until the span reaches startupBuffer:
				// with 3500 and the newest at 10000 ms it stops at the first packet at or before
				// 6500 ms; if none is old enough i ends at -1 and is clamped to 0.
				int i = packetlist.size()-1;
				for(; i >= 0; i--)
				{
					packet = packetlist.get(i);

					frameTime = packet.getAbsTimecode();
					if (startFrameTime < 0)
						startFrameTime = frameTime;
					else if (startFrameTime-frameTime >= startupBuffer)
						break;
				}
				
				startIndex = i;
				tracker.setDoFillBuffer(false);
			}
			else	// finds the packet indexed by the last sent sequence
			{
				// After newStream the last sequence is -1, so only the newest packet is read;
				// otherwise with packets 100 to 109 and last 104 the index is 104-100+1 = 5.
				if (lastFrameSequence == -1)
					startIndex = len - 1;
				else
			    	startIndex = (int)(lastFrameSequence-startFrameSequence+1L);
			}
	
			if (startIndex < 0)
				startIndex = 0;
						
			// Also covers a last sequence newer than every buffered packet.
			if (startIndex >= len)	// no new packets
				return fragList;
			
			// Codec ids are read from the stream at this point and applied to every holder built
			// in this poll.
			int currentVideoCodec = stream.getPublishVideoCodecId();
			int currentAudioCodec = stream.getPublishAudioCodecId();
	
			List<CupertinoPacketHolder> audioList = new ArrayList<CupertinoPacketHolder>();
			List<CupertinoPacketHolder> videoList = new ArrayList<CupertinoPacketHolder>();
			
		    // Frames are flushed once 3 audio packets have gathered, or when no audio is waiting
		    // and more than 10 video packets have.
		    int maxAudioBundle = 3;
		    int maxVideoBundle = 10;

			for(int i = startIndex; i < len; i++)
			{
				packet = packetlist.get(i);
			
				int packetType = packet.getType();
				long timecode = packet.getAbsTimecode();
				int packetSize = packet.getSize(); 

				boolean isAudio = false;
				boolean isVideo = false;
				boolean isFrameStart = true;
				boolean isFrameEnd = false;
				
				if (packetType == IVHost.CONTENTTYPE_AUDIO)	// audio
				{
					// skip codec config packets
					if (FLVUtils.isAudioCodecConfig(packet)) 
						continue;
			
					isAudio = true;
			        // Multiplying milliseconds by 90 gives the 90 kHz clock of MPEG-TS: 40 ms
			        // becomes 3600.
			        audioList.add(new CupertinoPacketHolder(packet, packetType, currentAudioCodec, false, timecode, timecode*90));
				}
				else if (packetType == IVHost.CONTENTTYPE_VIDEO)	// video
				{
					// skip codec config packets
					if (FLVUtils.isVideoCodecConfig(packet)) 
						continue;
			
					isVideo = true;
					videoList.add(new CupertinoPacketHolder(packet, packetType, currentVideoCodec, false, timecode, timecode*90));
				}
				else
				{
					continue;	// not interested in other packets
				}

				
				if (audioList.size() >= maxAudioBundle || (audioList.size() <= 0 && videoList.size() > maxVideoBundle))
				{
		
					// The read position advances only when a bundle is flushed, so packets still
					// held in the lists at the end of this poll are read again on the next one.
					lastFrameSequence = packet.getSeq();
					/*
					 * resend the TS header (PAT/PMT) at most once per PATINTERVAL
					 */
		
					long curMillis = System.currentTimeMillis();
					
					long lastPAT = tracker.getTsLastPAT();
					
					// The tracker starts at -1, so the first flush always sends the header because
					// the current time minus -1 exceeds the interval.
					if (lastPAT < -1 || (curMillis - lastPAT) > PATINTERVAL)
					{
						tracker.setTsLastPAT(curMillis);
						
						byte[] tsHeader = tsPacketizer.getTSHeader(currentVideoCodec, currentAudioCodec);
						
						if (tsHeader != null)
							fragList.addPacketFragment(new PacketFragment(tsHeader, 0, tsHeader.length));
					}
					
					if (audioList.size() > 0)
					{
						// Codec config is fed to the packetizer once per tracker, using the config
						// in effect at the first bundled frame's timecode.
						if (tracker.isTsSendAudioCodecConfig())
						{
							AMFPacket config = stream.getAudioCodecConfigPacket(audioList.get(0).getTimecode());
							if (config != null)
								tsPacketizer.audioCodecConfigIngest(config);
							tracker.setTsSendAudioCodecConfig(false);
						}

						frameData = tsPacketizer.audioPacketsToTS(audioList);
				        if (frameData != null)
				        	fragList.addPacketFragment(new PacketFragment(frameData, 0, frameData.length));
						audioList.clear();
					}
					
					if (videoList.size() > 0)
					{
						if (tracker.isTsSendVideoCodecConfig())
						{
							AMFPacket config = stream.getVideoCodecConfigPacket(videoList.get(0).getTimecode());
							if (config != null)
								tsPacketizer.videoCodecConfigIngest(config);
							tracker.setTsSendVideoCodecConfig(false);
						}
						
						// Video is converted one holder at a time, while the audio bundle above
						// goes through a single call.
						for(CupertinoPacketHolder videoPacket : videoList)
						{
							frameData = tsPacketizer.videoPacketToTS(videoPacket);
					        if (frameData != null)
					        	fragList.addPacketFragment(new PacketFragment(frameData, 0, frameData.length));
						}
						videoList.clear();
					}
				}
			}
			
			// Stored even when nothing was flushed, so a -1 read position stays -1 and the next
			// poll again starts at the newest packet.
			tracker.setLastSequence(lastFrameSequence);
		}
		
		return fragList;
	}
}
