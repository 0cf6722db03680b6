/*
 * Reassembles video frames from RTP packets whose payload starts with a two-byte header carrying
 * start, end, frame-type and codec bits. handleRTPPacket decrypts the packet, checks its SSRC, and
 * strips padding and extensions. It then appends each payload to currentPacket until a packet with
 * the end bit arrives, and writes the frame with a timecode converted by rtcpHandler. That time
 * sync is fed by handleRTCPPacket. A sequence gap discards the partial frame and waits for the
 * next start bit, and startup must run to register the RTCP listener with this class as its
 * timecode provider.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
		
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1; 
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitForFirstEnd = false;
	
	private RTPPacket currentPacket = null;
	/**
	 * Sequence number of the last packet that got through payload parsing; -1 until then, which
	 * forces a wait for a start bit.
	 */
	private long lastSequence = -1;
	
	/**
	 * True while fragments are being discarded; it is set on a gap or before the first packet and
	 * cleared only by a packet with the start bit.
	 */
	private boolean waitingForStart = true;

    public RTPDePacketizerScreenCodec()
    {
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
        super.init(rtpContext, item);
        
        if (debugLog)
        	WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 29 - -60));
	}

	public boolean canHandle(RTPTrack audioTrack)
	{
		if (audioTrack.isVideo())
		{
			String sampleType = audioTrack.getSampleType();
			// Matches only video tracks whose sample type, lower-cased with an English locale so
			// the case mapping does not depend on the default locale, begins with a fixed prefix.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(-47 - 40, "")))
				return true;
		}
		return false;
	}
	
    public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack trackInto, byte[] data, int offset, int size)
    {
    	super.handleRTCPPacket(remoteAddr, trackInto, data, offset, size);
    	// Decryption may change the size; zero or less means the packet is dropped before logging
    	// or RTCP processing.
    	size = decryptRTCPPacket(remoteAddr, trackInto, data, offset, size);
		if (size<=0)
			return;
    	
		if (debugLog)
		{
			int dumpLen = Math.min(size,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 17*33)+trackInto.getTrackId()+""+size+Base64.indexOf(41*43, "")+DebugUtils.formatBytesShort(data,offset,dumpLen)+"");
		}
		
		if (checkRTCPSSRC(remoteAddr, trackInto, data, offset, size) == false)
			return;
    	
    	// These RTCP reports build the time sync that handleRTPPacket needs before any frame can
    	// be written.
    	rtcpHandler.handleRTCPPacket(remoteAddr, trackInto, data, offset, size);
    }
    
    private final void clearCurrentPacket()
    {
		currentPacket = null;
    }
    
    /**
     * Codec, frame type and timecode are taken from the first fragment of a frame only; later
     * fragments reuse the packet and their header bits are ignored.
     */
    private final RTPPacket getOrCreatePacket(long timecode, int codecId, int flags)
    {
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);		
			// Codec id 0 maps to 3 and any other id maps to 6, the same mapping that is passed to
			// setVideoCodecId.
			currentPacket.setCodec(codecId == 0 ? 3 : 6);
			currentPacket.setFrameType(flags);
			currentPacket.setTimecode(timecode);
		}
		
		return currentPacket;
    }
    
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack trackInto, byte[] data, int offset, int size)
	{
        super.handleRTPPacket(remoteAddr, trackInto, data, offset, size);

		size = decryptRTPPacket(remoteAddr, trackInto, data, offset, size);
		if (size<=0)
			return;
		
		if (debugLog)
		{
			int dumpLen = Math.min(size,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(360/118, "")+trackInto.getTrackId()+""+size+Base64.indexOf(729/162, "")+DebugUtils.formatBytesShort(data,offset,dumpLen)+"");
		}

		// The receiver report handler sees every decrypted packet, including those the SSRC check
		// then rejects.
		receiverReportHandler.handleRTPPacket(remoteAddr, trackInto, data, offset, size);

		if (checkRTPSSRC(remoteAddr, trackInto, data, offset, size) == false)
			return;
		
		size = removeRTPPadding(data, offset, size);
	
		sequence.handleRTPPacket(trackInto, data, offset, size);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit media timestamp; timestamp.get() later
		// supplies the frame timecode.
		long timecode = BufferUtils.byteArrayToLong(data, offset+4, 4);

		timestamp.set(timecode);
		int timescale = trackInto.getTimescale();
		
		try
		{
			// 12 is the fixed RTP header size; skipRTPExtensions moves past any header extension.
			int skipLen = 12;
			
			skipLen = skipRTPExtensions(data, offset, size, skipLen);
			
			// First payload byte: 0x40 marks frame start, 0x20 marks frame end, bits 3-4 hold the
			// frame type and bits 1-2 the codec id. For 0x62 this gives start=1, end=1, frame type
			// 0 and codec id 1.
			int start = (data[offset+skipLen+0] & 0x40) == 0x40 ? 1 : 0;
			int end = (data[offset+skipLen+0] & 0x20) == 0x20 ? 1 : 0;
			int videoFrameType = (data[offset+skipLen+0] >> 3) & 3; 
			int codecId = (data[offset+skipLen+0] >> 1) & 3;
			
			// payload header is two bytes
			int fragmentOffset = 2;
			
			setVideoCodecId(trackInto, codecId == 0 ? 3 : 6);
			
			RTPPacket screenCodecPacket = null;
			// A jump such as 100 to 102, or the very first packet, forces a wait. If this same
			// packet has the start bit, the wait ends at once and a new frame begins with it.
			if (lastSequence == -1 || (lastSequence+1) != sequence.longValue())
			{
				waitingForStart = true;
			}
			
			if (waitingForStart)
			{
				if (start == 1)
				{
					waitingForStart = false;
				}
			}
			
			if (waitingForStart == true)
			{
				// Drops any partial frame so fragments from before a gap never join a later frame.
				clearCurrentPacket();
			}
			else
			{
				screenCodecPacket = getOrCreatePacket(timestamp.get(), codecId, videoFrameType);
				// The fragment covers the payload after the RTP header, extensions and the
				// two-byte payload header, up to the padding-stripped end.
				screenCodecPacket.addFragment(new PacketFragment(data, offset+skipLen+fragmentOffset, size-(skipLen+fragmentOffset)));
			}
			
			if (screenCodecPacket != null && end == 1)
			{
				// Without RTCP time sync the completed frame is discarded rather than written with
				// an unadjusted timecode.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(trackInto, screenCodecPacket.getTimecode());
				if (!isTimeSyncReady)
		    	{
		    		clearCurrentPacket();
					if (isTimeSyncReady == false)
						checkRTCPMissingWarning();
		    	}
		    	else
		    	{
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					
					if (debugLog)
						screenCodecPacket.setDebugLog(true);
					
					screenCodecPacket.write(trackInto, adjTimecode);
					
					clearCurrentPacket();
		    	}
			}
			
			// Skipped when an exception is thrown, so the next packet sees a gap and waits for a
			// start bit.
			lastSequence = sequence.longValue();

		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(null).error(JSON.concat("", 1152 / 232), e);
		}

	}
	
	public void startup(RTPTrack trackInfo)
	{
        waitForFirstEnd = trackInfo.isWaitForFirstEnd();
        rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
	
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, trackInfo);
	}
	
	public void shutdown(RTPTrack trackInfo)
	{		
	}
	
	public long getAdjTimecode(RTPTrack trackInfo)
	{
		// Returns -1 while lastTimecode is unset or time sync is not ready for it; otherwise
		// converts it using the track's timescale.
		if (lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(trackInfo, lastTimecode))
	    	return -1;
	    	
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, trackInfo.getTimescale());
	}
}
