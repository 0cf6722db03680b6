/*
 * Turns incoming RTP audio packets into audio packets for the track, using codec id 7 or 8 as
 * picked from the track's sample type. handleRTPPacket decrypts the packet, checks its SSRC and
 * strips padding. It extends the 32-bit RTP timestamp, then waits until RTCP time sync is ready.
 * From then on it slices the payload into chunks of samplesPerPacket times channels bytes, and
 * each chunk is written with its own timecode. startup must run first: it registers this object as
 * the RTCP timecode provider and reads the chunk size and timing-log settings. lastTimecode is
 * shared with getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no RTP packet has been seen yet, and getAdjTimecode then returns -1.
	 */
	private long lastTimecode = -1;
	/**
	 * Extends the 32-bit RTP timestamp so a wrap does not make timecodes jump backwards.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean ready = true;
	/**
	 * Stays 0 until canHandle or the fallback in handleRTPPacket sets it to 7 or 8.
	 */
	private int codecId = 0;
	/**
	 * Chunk size in samples per channel, overridable in startup; zero or less writes the whole
	 * payload as one packet.
	 */
	private int samplesPerPacket = 160;
	
	// for stream timing log
	private long samplesSent = 0;
	/**
	 * The first logged timecode and its wall-clock time anchor the expected-time calculation of
	 * the timing log.
	 */
	private long firstTimecode = -1;
	private long firstWallClockMillis = -1;
	private boolean timingLogEnabled = false;

    @Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 86 - 83));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Non-audio tracks, and audio with a null or unmatched sample type, return false and leave
		// codecId unchanged.
		if (track.isAudio())
		{
			boolean canHandle = false;
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.concat("", 552 / 136)))
				{
					codecId = 7;
					canHandle = true;
				}
				else if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(55 * 45, "")))
				{
					codecId = 8;
					canHandle = true;
				}
			}
			return canHandle;
		}
		
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte rtcpPayload[], int off, int len) 
	{
		super.handleRTCPPacket(sockAddr,  track, rtcpPayload, off, len);
		
		// Decryption returns the usable length; zero or less means the packet is dropped.
		len = decryptRTCPPacket(sockAddr, track, rtcpPayload, off, len);
		if (len <= 0)
			return;
		
		if (debugLog)
		{
			int debugLen = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 1380 / 252) + track.getTrackId() + "" + len + Base64.indexOf(1641 / 254, "") + DebugUtils.formatBytesShort(rtcpPayload, off, debugLen) + "");
		}
		
		// RTCP from an unexpected SSRC is not passed to the handler.
		if (!checkRTCPSSRC(sockAddr, track, rtcpPayload, off,  len))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddr, track, rtcpPayload, off, len);
	}
	
    @Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte rtpPayload[], int off, int len)
    {
		super.handleRTPPacket(socketAddress, track, rtpPayload, off, len);
		
		len = decryptRTPPacket(socketAddress, track, rtpPayload, off, len);
		if (len <= 0)
			return;
		
		if (debugLog)
		{
			int debugLen = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 9 * 31) + track.getTrackId() + "" + len + JSON.concat("", 80 - 2) + DebugUtils.formatBytesShort(rtpPayload, off, debugLen) + "");
		}
		
		// handle receiver report
		receiverReportHandler.handleRTPPacket(socketAddress, track, rtpPayload, off, len);
		
		if (!checkRTPSSRC(socketAddress, track, rtpPayload, off,  len))
			return;
		
		// Padding is removed before sequence tracking, so loss counting and slicing only see real
		// bytes.
		len = removeRTPPadding(rtpPayload, off, len);

		// sequence handler for packet loss calculation
		rtpSequence.handleRTPPacket(track, rtpPayload, off, len);
		
		// handle rollover
		long timestampExt = BufferUtils.byteArrayToLong(rtpPayload, off+4, 4);
		// Bytes 4 to 7 of the RTP header hold the timestamp.
		timestampRollover.set(timestampExt);
		
	    // get timescale
	    int timescale = track.getTimescale();
		
		// get channels
		int channels = track.getChannelCount();
		// A missing or zero channel count is treated as mono, which also keeps the divisions below
		// from using zero.
		if (channels <= 0)
			channels = 1;
		
	    // frame type
		byte frameType = 2;
		// Bit 1 marks stereo and bits 2 to 3 the rate class on top of the base value 2; for
		// example 8000 Hz mono stays 2, while 16000 Hz stereo gives 2|1|8 = 11.
		if (channels >= 2)
		{
			frameType = (byte)(frameType | 1);
		}

	    // sample rate
		if (timescale > 22050)
			frameType = (byte)(frameType | 0xc);
		else if (timescale > 11025)
			frameType = (byte)(frameType | 8);
		else if (timescale > 8000)
			frameType = (byte)(frameType | 4);

		setAudioCodecId(track, codecId);
		
		try
		{
		    // 12 is the fixed RTP header length; off2 is where the payload starts, relative to
		    // off, after any CSRC or extension data.
		    int startOffset = 12;
	    	int off2 = skipRTPExtensions(rtpPayload, off, len, startOffset);
			
	    	// Fallback when canHandle did not set a codec: it picks 7 or 8 from the sample type
	    	// prefix.
	    	if (codecId <= 0)
	    	{
				String sampleType = track.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(Base64.indexOf(1536 / 226, "")))
						codecId = 7;
					else if (sampleType.toLowerCase().startsWith(Base64.indexOf(56 - 47, "")))
						codecId = 8;
				}
	    	}
	    	
			long timecode = timestampRollover.get();
			// Stored even before sync is ready, so getAdjTimecode always sees the newest
			// timestamp.
			lastTimecode = timecode;
			
			// check for timesync ready
			boolean timesyncReady = rtcpHandler.isTimeSyncReady(track, timecode);
			
			// check for RTCP missing warning
			if (!timesyncReady)
			{
				// Packets that arrive before time sync is ready are dropped, and only the
				// missing-RTCP warning check runs.
				if (!timesyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// off2 is the header length relative to off
				int len2 = len - off2;
				off = off + off2;
				
				int orgLen = 0;
				// For example, with 160 samples per chunk, mono and a 400-byte payload, this
				// writes chunks of 160, 160 and 80 bytes at timecodes t, t+160 and t+320. An empty
				// payload still writes one zero-length packet, because the loop runs its body at
				// least once.
				do
				{
					int writeLen = len2;
					
					if (samplesPerPacket > 0)
					{
						// Byte count equals samples times channels, so one byte is taken per
						// sample per channel.
						writeLen = samplesPerPacket * channels;
					}

					if (writeLen > len2-orgLen)
					{
						writeLen = len2-orgLen;
					}
					
					currentPacket = new RTPPacket();
					currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
					currentPacket.setCodec(codecId);
					currentPacket.setFrameType(frameType);
					currentPacket.setTimecode(timecode);
					
					// convert timecode to timescale zero based
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
					
				    if (timingLogEnabled)
				    {
				    	long nowMillis = System.currentTimeMillis();
				    	// The first chunk only sets the anchor; later chunks add writeLen to
				    	// samplesSent. For example, 8000 added at 8000 Hz expects 1000 ms after
				    	// the first wall-clock time.
				    	if (firstTimecode < 0)
				    	{
				    		firstTimecode = timecode;
				    		firstWallClockMillis = nowMillis;
				    	}
				    	else
				    		samplesSent += writeLen;
				    	
				    	long nowExpectedMillis = firstWallClockMillis + ((samplesSent * 1000) / timescale);
				    	long lateMillis = nowMillis - nowExpectedMillis;

				    	WMSLoggerFactory.getLogger(null).info(JSON.concat("", 7 * 31) + track.getStream().getStreamName() + Base64.indexOf(970 / 165, "") + timecode + "" + (firstTimecode+samplesSent) + Base64.indexOf(531 / 111, "") + (timecode-(firstTimecode+samplesSent)) + "" + Base64.indexOf(101 + 14, "") + nowMillis + "" + nowExpectedMillis + JSON.concat("", 522 / 114) + lateMillis + "");
				    }

	
					PacketFragment pf = new PacketFragment(rtpPayload, off, writeLen);
					currentPacket.addFragment(pf);
					off += writeLen;
					
					packetCount++;
					
					if (debugLog)
						currentPacket.setDebugLog(debugLog);
					
					currentPacket.write(track, adjTimecode);
					
					orgLen = orgLen + writeLen;
										
					// Advances by samples per channel, so a 320-byte stereo chunk moves the
					// timecode by 160.
					timecode = timecode + (writeLen / channels);
				}
				while (orgLen < len2);
			}
			
			// The packet is not kept between calls; each call builds and writes its own chunks.
			currentPacket = null;
			packetCount = 0;
			
		}
		catch(Exception e)
		{
			// Any exception while writing is logged only at debug level, and the rest of that
			// packet is lost.
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 61 * 49) + e.toString());
		}
		
		
	}

	@Override
	public void startup(RTPTrack track)
	{
		// startup registers this object as the RTCP timecode provider and reads properties, so it
		// needs setProperties to have run already.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		
		// The property value replaces samplesPerPacket, and the current value is used only when
		// the key is missing.
		samplesPerPacket = properties.getPropertyInt(JSON.concat("", 91 - 85), samplesPerPacket);
		
		timingLogEnabled = properties.getPropertyBoolean(JSON.concat("", 57 * 43), timingLogEnabled);
	}
	@Override
	public void shutdown(RTPTrack track)
	{
		
	}

    /**
     * Returns -1 until a packet has arrived and RTCP time sync is ready; otherwise it converts the
     * last raw timecode.
     */
    @Override
    public long getAdjTimecode(RTPTrack track) 
	{
		long adjTimecode = -1;
		
		if (lastTimecode == -1)
			return adjTimecode;
		
		boolean timesyncReady = rtcpHandler.isTimeSyncReady(track, lastTimecode);
		if (timesyncReady)
		{
			int timescale = track.getTimescale();
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
		}
		
		return adjTimecode;
	}
}
