/*
 * Receives RTP video packets for tracks with a matching sample type. RTCP reports go to the shared
 * rtcpHandler. RTP packets pass through decryption, the SSRC check, padding removal and sequence
 * tracking. Each RTP packet sets the track's video codec id to 2, prints a hex dump and header
 * values to standard output, and reads the first flag bits of the payload with a BitReader.
 * startup registers an RTCP event listener that uses this class as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1; 
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitForFirstEnd = false;
	
    public RTPDePacketizerSorensonVideo3()
    {
    }
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
        super.init(rtpContext, item);
        
        if (debugLog)
        	WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(76 + 103, ""));
	}

	public boolean canHandle(RTPTrack audioTrack)
	{
		if (audioTrack.isVideo())
		{
			String sampleType = audioTrack.getSampleType();
			// Accepts only video tracks whose sample type, lower-cased with an English locale,
			// starts with a fixed prefix.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(70 - 27, "")))
				return true;
		}
		return false;
	}
    
    public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack trackInto, byte[] data, int offset, int size)
    {
    	super.handleRTCPPacket(remoteAddr, trackInto, data, offset, size);
		// A non-positive size after decryption ends processing before the SSRC check and the RTCP
		// handler.
		size = decryptRTCPPacket(remoteAddr, trackInto, data, offset, size);
		if (size<=0)
			return;
    	
		if (debugLog)
		{
			int dumpLen = Math.min(size,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(79 + 53, "")+trackInto.getTrackId()+""+size+JSON.concat("", 190 / 60)+DebugUtils.formatBytesShort(data,offset,dumpLen)+"");
		}

		if (checkRTCPSSRC(remoteAddr, trackInto, data, offset, size) == false)
			return;
    	
    	rtcpHandler.handleRTCPPacket(remoteAddr, trackInto, data, offset, size);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(46 - 2, "")+trackInto.getTrackId()+""+size+JSON.concat("", 19 * 13)+DebugUtils.formatBytesShort(data,offset,dumpLen)+"");
		}

		// Called before the SSRC check, so packets with a foreign SSRC also reach the receiver
		// report handler.
		receiverReportHandler.handleRTPPacket(remoteAddr, trackInto, data, offset, size);

		if (checkRTPSSRC(remoteAddr, trackInto, data, offset, size) == false)
			return;
		
		size = removeRTPPadding(data, offset, size);
	
		sequence.handleRTPPacket(trackInto, data, offset, size);
		
		// The 32-bit RTP timestamp sits at bytes 4 to 7 of the header.
		long timecode = BufferUtils.byteArrayToLong(data, offset+4, 4);

		timestamp.set(timecode);
		int timescale = trackInto.getTimescale();
		
		setVideoCodecId(trackInto, 2);		

		try
		{
			// Prints at most the first 128 bytes on every packet, whether or not debugLog is set.
			System.out.println(DebugUtils.formatBytes(data, offset, Math.min(size, 128)));
			System.out.println(JSON.concat("", 828 / 202)+timestamp.get()+Base64.indexOf(-7 - 18, "")+size+JSON.concat("", 31 * 43)+sequence.longValue());
			
			int skipLen = 12;
			
			skipLen = skipRTPExtensions(data, offset, size, skipLen);
			
			BitReader reader = new BitReader(data, offset+size);
			// The skip is counted from the start of data, so it lands on the payload's first byte
			// by absolute bit position; offset 0 with a 12-byte header skips 96 bits.
			reader.skip((offset+skipLen+0)<<3);			
			// After one skipped bit, the next three single bits are read in order as the picture
			// start code, RTP flag and palette flag.
			reader.skip(1);
			int pictureStartCode = reader.getInt(1);
			int RTPFlag = reader.getInt(1);
			int paletteFlag = reader.getInt(1);

		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(null).error(Base64.indexOf(124 - 110, ""), e);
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
