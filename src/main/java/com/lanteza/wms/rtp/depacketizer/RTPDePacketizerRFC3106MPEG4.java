/*
 * Reassembles MPEG-4 video frames from RTP packets by concatenating every payload that shares an
 * RTP timestamp. No payload header is parsed: after the RTP header and extensions, the whole
 * payload becomes one fragment. A frame is emitted only when a packet with a different timestamp
 * arrives, so the newest frame stays buffered until then. On that change, the first frame is
 * discarded, and codec config comes from the track's config bytes or from frame data. The config
 * is written once, then the formatted frame is written at the RTCP-converted timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Updated with every packet that passes the SSRC check, before any payload handling.
	 */
	private RTPSequence sequence = new RTPSequence();
	
	private RTPPacket currentPacket = null;
	
    private boolean waitForFirstEnd = false;

    private long pendingTimecode = -1;
    
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

    private RolloverLong timecodeRollover = new RolloverLong(32);
    
    /**
     * Cleared at the first timestamp change, so the first frame assembled is discarded unwritten.
     */
    private boolean firstFrame = true;

	/**
	 * Once set it is reused for all later frames; the track's config bytes take priority over
	 * config extracted from frame data.
	 */
	private byte[] codecConfig = null;
	
	/**
	 * Makes the config write to the track happen once, at the first frame processed after
	 * codecConfig is known.
	 */
	private boolean codecConfigPending = true;
	
	public RTPDePacketizerRFC3106MPEG4()
	{
    }
	
	public void init(RTPContext transcoderContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(transcoderContext, dePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(442 / 145, ""));
	}
	
	public boolean canHandle(RTPTrack track) 
	{
		if(!track.isVideo())
			return false;
		
		String sampleType = track.getSampleType();
		// Locale.ENGLISH keeps the lowercase prefix match the same under any default locale.
		if(sampleType != null && (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.concat("", 1548 / 239))))
		{
			return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(socketAddress, track, data, offset, length);
		
        // A non-positive decrypted length drops the packet; later steps use this length.
        int rtcplen = decryptRTCPPacket(socketAddress, track, data, offset, length);
        if (rtcplen <= 0)
        	return;
		
        if (debugLog)
        {
        	int printMaxLen = 16;
        	int printLen = Math.min(rtcplen, printMaxLen);
        	WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(127 + 41, "")+track.getTrackId()+""+rtcplen+Base64.indexOf(27 * 63, "")+DebugUtils.formatBytesShort(data, offset, printLen)+"");
        }
        
        if (checkRTCPSSRC(socketAddress, track, data, offset, rtcplen) == false)
            return;

        rtcpHandler.handleRTCPPacket(socketAddress, track, data, offset, rtcplen);
	}
	
	/**
	 * Frame type 2 set here is never changed for this codec, so every frame is written with frame
	 * type 2.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
            currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
            currentPacket.setCodec(10);
            currentPacket.setFrameType(2);
            currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, track, data, offset, length);
		
        int rtplen = decryptRTPPacket(socketAddress, track, data, offset, length);
        if (rtplen <= 0)
        	return;
		
        if (debugLog)
        {
        	int printMaxLen = 16;
        	int printLen = Math.min(rtplen, printMaxLen);
        	WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 57 - -30)+track.getTrackId()+""+rtplen+Base64.indexOf(47 * 15, "")+DebugUtils.formatBytesShort(data, offset, printLen)+"");
        }
        
        receiverReportHandler.handleRTPPacket(socketAddress, track, data, offset, rtplen);

        if (checkRTPSSRC(socketAddress, track, data, offset, rtplen) == false)
            return;
        
        // Bounds below use the length after padding removal, so padding never reaches a fragment.
        rtplen = removeRTPPadding(data, offset, rtplen);
        
        int pos = 12;
        
        sequence.handleRTPPacket(track, data, offset, rtplen);
        
        // Bytes 4 to 7 of the RTP header are the 32-bit timestamp, passed through timecodeRollover
        // before frames are compared.
        long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
        timecodeRollover.set(timecode);

        int timeScale = track.getTimescale();
        setVideoCodecId(track, 10);
        
        timecode = timecodeRollover.get();
  
		// Frame boundaries are found only by a timestamp change, as no marker or end bit is read.
		if (currentPacket != null && currentPacket.getTimecode() != timecode)
		{
	        if (!firstFrame)
	        {
				long packetTimecode = currentPacket.getTimecode();
	            long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packetTimecode, timeScale);
	           
	            if (codecConfig == null)
	            {
	            	// The track's config bytes are preferred; MPEG4Utils only searches the frame's
	            	// data when the track has none.
	            	codecConfig = track.getConfigBytes();
		            if (codecConfig == null)
		            	codecConfig = MPEG4Utils.extractCodecBytes(currentPacket);
		            if (codecConfig != null)
		            {
		            	MPEG4CodecConfigInfo codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		            	if (codecConfigInfo != null)
		            		WMSLoggerFactory.getLogger(null).info(JSON.concat("", 21 * 57)+codecConfigInfo.toString());
		            }
	            }
	            
	            // The config is written once, before the first frame written after it is found, at
	            // that frame's adjusted timecode.
	            if (codecConfig != null && codecConfigPending)
	            {
	            	track.setCodecConfig(codecConfig);
	            	
	            	track.getStream().resetSentMetadataFlag();
	            	RTPUtils.writeCodecConfig(track, 10, adjTimecode, codecConfig);
	            	
	            	codecConfigPending = false;
	            }
	            
	            boolean currentPacketValid = MPEG4Utils.formatPacket(currentPacket, codecConfig);
	            
	            // Frames flushed before any config is found, or that formatPacket rejects, are
	            // dropped.
	            if (codecConfig != null && currentPacketValid)
	            	currentPacket.write(track, adjTimecode);
	        }
			
	        firstFrame = false;

			// Cleared even when nothing was written, so the packet that arrived next starts a new
			// frame below.
			currentPacket = null;
		}

        
		if (currentPacket == null)
		{
            currentPacket = getOrCreatePacket(timecode);
		}

        try
        {
            // skip the RTP header extension
            pos = skipRTPExtensions(data, offset, rtplen, pos);
        	
            if (currentPacket == null)
            	return;

			// see if we are in sync
            boolean canWrite = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
            
            if (!canWrite)
            {
	        	if (!canWrite)
	        		checkRTCPMissingWarning();
            	return;
            }

        	// Everything from pos to the end of the payload is kept, for example a 1400-byte
        	// payload with no extension gives a fragment of 1388 bytes.
        	int frameLen = rtplen - pos;
			if (frameLen > 0)
			{
				PacketFragment fragmentToOwn = new PacketFragment(data, offset +pos, frameLen);
                currentPacket.addFragment(fragmentToOwn);
			}
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", -56 - -34), e);
        }
	}

	public void startup(RTPTrack track)
	{
        waitForFirstEnd = track.isWaitForFirstEnd();
        
		// Registers this object as the timecode provider for rtcpEventHandler before the handler
		// is added to rtcpHandler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// The value -1 means there is no pending timecode or RTCP sync is not ready for it yet.
		if (pendingTimecode != -1 && rtcpHandler.isTimeSyncReady(track, pendingTimecode))
		{
			int timeScale = track.getTimescale();
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingTimecode, timeScale);
			
			return adjTimecode;
		}
		
		return -1;
	}
}
