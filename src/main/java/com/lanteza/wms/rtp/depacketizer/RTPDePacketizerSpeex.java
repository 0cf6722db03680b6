/*
 * Turns each RTP packet of a matching audio track into one audio packet written to the track.
 * handleRTPPacket decrypts the packet, checks its SSRC, and strips padding and RTP extensions. It
 * then trims trailing 0xFF/0x7F filler bytes, wraps the rest as the single fragment of a new
 * RTPPacket, and writes it with a timecode converted by rtcpHandler. RTCP reports arrive through
 * handleRTCPPacket and build the time sync that writing depends on; until it is ready, packets are
 * dropped. startup registers the RTCP listener with this class as its timecode provider.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;

	/**
	 * Makes the warning about a timescale other than 16000 fire only once per instance.
	 */
	private boolean warnSampleRate = true;
	
    public RTPDePacketizerSpeex()
    {
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
        super.init(rtpContext, item);
        
        if (debugLog)
        	WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 9 + 50));
	}

	public boolean canHandle(RTPTrack audioTrack)
	{
		if (audioTrack.isAudio())
		{
			String sampleType = audioTrack.getSampleType();
			// Accepts only audio tracks whose sample type, lower-cased with an English locale,
			// starts with a fixed prefix.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.concat("", -38 - -33)))
				return true;
		}
		return false;
	}
    
    public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack trackInto, byte[] data, int offset, int size)
    {
        super.handleRTCPPacket(remoteAddr, trackInto, data, offset, size);
		size = decryptRTCPPacket(remoteAddr, trackInto, data, offset, size);
		if (size<=0)
			return;
    	
		if (debugLog)
		{
			int dumpLen = Math.min(size,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(91 + 11, "")+trackInto.getTrackId()+""+size+Base64.indexOf(21 * 63, "")+DebugUtils.formatBytesShort(data,offset,dumpLen)+"");
		}

		if (checkRTCPSSRC(remoteAddr, trackInto, data, offset, size) == false)
			return;
    	
    	rtcpHandler.handleRTCPPacket(remoteAddr, trackInto, data, offset, size);
    }
	
	
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack trackInto, byte[] data, int offset, int size)
	{
        super.handleRTPPacket(remoteAddr, trackInto, data, offset, size);
		// A non-positive size after decryption ends processing before logging and receiver
		// reports.
		size = decryptRTPPacket(remoteAddr, trackInto, data, offset, size);
		if (size<=0)
			return;
		
		if (debugLog)
		{
			int dumpLen = Math.min(size,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(9 * 27, "")+trackInto.getTrackId()+""+size+JSON.concat("", 59 * 53)+DebugUtils.formatBytesShort(data,offset,dumpLen)+"");
		}

		receiverReportHandler.handleRTPPacket(remoteAddr, trackInto, data, offset, size);
		
		if (checkRTPSSRC(remoteAddr, trackInto, data, offset, size) == false)
			return;
		
		size = removeRTPPadding(data, offset, size);
		
		sequence.handleRTPPacket(trackInto, data, offset, size);
		
		// The 32-bit RTP timestamp sits at bytes 4 to 7 of the header and becomes the packet
		// timecode.
		long timecode = BufferUtils.byteArrayToLong(data, offset+4, 4);

		timestamp.set(timecode);
		int timescale = trackInto.getTimescale();
		// The channel count sets the frame type of each new packet.
		int channelCount = trackInto.getChannelCount();

		setAudioCodecId(trackInto, 11);
		
		try
		{
			int skipLen = 12;
			
			skipLen = skipRTPExtensions(data, offset, size, skipLen);
			int skipMediaHeaderLen = 0;
						
			// currentPacket is set back to null at the end of each call that completes the try
			// block, so a fresh packet is normally built for every RTP packet.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);		
				currentPacket.setCodec(11);

				// Mono gives frame type 2 and stereo gives 3.
				int frameType = 2 + (channelCount - 1);
				
                // The check only warns; the packet is still built and written using the track's
                // timescale.
                if (timescale != 16000 && warnSampleRate)
                {
                	WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(25 * 45, ""));
                	warnSampleRate = false;
                }
				
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timestamp.get());
			}
			
			// trim up to two trailing 0xFF/0x7F bytes, stopping after a 0x7F
			int skipLength = 0;
			// Checks the last byte, then the one before it. Tail FF FF trims 2, tail FF 7F trims 1
			// because 0x7F stops the loop, and tail 7F FF trims 2.
			for (int tailPos = 1; tailPos < 3 && (data[offset+size-tailPos] == -1 || data[offset+size-tailPos] == 127); tailPos++)
			{
				skipLength++;
				if (data[offset+size-tailPos] == 127)
					break;
			}
			
			// The payload runs from after the RTP header and extensions to before the trimmed
			// tail; skipMediaHeaderLen is 0, so no payload header is removed.
			PacketFragment packetFragment = new PacketFragment(data, offset+skipLen+skipMediaHeaderLen, size-(skipLen+skipMediaHeaderLen+skipLength));
			
			currentPacket.addFragment(packetFragment);
			
			fragmentCount++;
		
			// Without time sync the packet is not written, and it is still discarded below.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(trackInto, currentPacket.getTimecode());
			if (!isTimeSyncReady)
	    	{
				if (isTimeSyncReady == false)
					checkRTCPMissingWarning();
	    	}
	    	else
	    	{
				// The timecode is converted from the RTP timestamp with the track's timescale, and
				// the result is what is written.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

				if (debugLog)
					currentPacket.setDebugLog(true);
				
				currentPacket.write(trackInto, adjTimecode);
	    	}

			// Reset in both branches, so no audio data carries over into the next RTP packet.
			currentPacket = null;
			fragmentCount = 0;

		}
		catch(Exception e)
		{
        	// Failures are logged only at debug level, and the packet being processed is lost.
        	WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 116 + 85)+e.toString());
		}

	}
	
	public void startup(RTPTrack trackInfo)
	{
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
