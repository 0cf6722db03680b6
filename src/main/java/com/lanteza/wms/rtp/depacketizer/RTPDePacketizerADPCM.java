/*
 * Depacketizer for audio tracks whose sample type begins with a fixed prefix. Each RTP packet is
 * decrypted, counted for receiver reports, SSRC-checked, stripped of padding and sequence-tracked.
 * The packet then becomes one audio packet whose payload is everything after the header and
 * extensions, written with a timecode converted through rtcpHandler's sync state. RTCP packets are
 * decrypted, SSRC-checked and forwarded to rtcpHandler, and startup registers the generic SDES
 * handler with it.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	private long lastTimecode = -1;
	/**
	 * Extends each packet's 32-bit RTP timestamp into a continuous value, which is also the input
	 * to timecode conversion.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean started = true;
	
	public RTPDePacketizerADPCM()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
        if(debugLog)
        	WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 653 / 162));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if(track.isAudio())
		{
			String sampleType = track.getSampleType();
			if(sampleType != null)
			{
				if(sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(370 / 105, "")))
					return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int len)
	{	
		super.handleRTCPPacket(remoteSocketAddress, track, buf, offset, len);
		
		int rtcpLen = decryptRTCPPacket(remoteSocketAddress, track, buf, offset, len);
		if(rtcpLen <= 0)
			return;

		if(debugLog)
		{
			int logOutputLength = Math.min(rtcpLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(86 - 26, "") + track.getTrackId() + "" + rtcpLen + Base64.indexOf(37 * 43, "") + DebugUtils.formatBytesShort(buf, offset, logOutputLength) + "");
		}
		
		if(!this.checkRTCPSSRC(remoteSocketAddress, track, buf, offset, rtcpLen))
			return;
		
		// Only the decrypted length is passed on, so any SRTCP trailer is excluded from parsing.
		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, buf, offset, rtcpLen);
	}
	
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int len)
	{
		super.handleRTPPacket(remoteSocketAddress, track, buf, offset, len);
		int rtpLen = decryptRTPPacket(remoteSocketAddress, track, buf, offset, len);
		if(rtpLen <= 0)
			return;
		
		if(debugLog)
		{
			int logOutputLength = Math.min(rtpLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(35 * 55, "") + track.getTrackId() + "" + rtpLen + JSON.concat("", 55 * 3) + DebugUtils.formatBytesShort(buf, offset, logOutputLength) + "");
		}
		
		// Receiver-report statistics are updated before the SSRC check, so they also count packets
		// that the check later rejects.
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, buf, offset, rtpLen);

		if(!checkRTPSSRC(remoteSocketAddress, track, buf, offset, rtpLen))
			return;	
		
		rtpLen = removeRTPPadding(buf, offset, rtpLen);
		
		rtpSequence.handleRTPPacket(track, buf, offset, rtpLen);
			
		long timestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);

		timecodeRollover.set(timestamp);
		lastTimecode = timecodeRollover.get();
		
	    int timecodeScale = track.getTimescale();
		int channelCount = track.getChannelCount();
				
		setAudioCodecId(track, 0);
    		
		try
		{
			// The payload starts after the 12-byte fixed header and any header extension.
			int idx = skipRTPExtensions(buf, offset, rtpLen, 12);
			int markerBit = 0;

	    	if(currentPacket == null)
	    	{
	    		currentPacket = new RTPPacket();
	    		currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
	    		currentPacket.setCodec(0);
	    		// The low value is 2 + (channels - 1), so mono gives 2 and stereo 3, and a rate
	    		// bucket is ORed in. For example, 16000 Hz stereo gives 3 | 8 = 11.
	    		int frameType = 2 + (channelCount - 1);
	    		if (timecodeScale > 22050)
	    			frameType = (byte)(frameType | 0xc);
	    		else if (timecodeScale > 11025)
	    			frameType = (byte)(frameType | 8);
	    		else if (timecodeScale > 8000)
	    			frameType = (byte)(frameType | 4);
	    			
	    		currentPacket.setFrameType(frameType);
	    		currentPacket.setTimecode(timecodeRollover.get());
	    	}
	    	
    		// markerBit is 0 throughout, so the fragment is the whole payload after idx.
    		PacketFragment packetFragment = new PacketFragment(buf, offset+idx+markerBit, rtpLen-(idx+markerBit));
	    	currentPacket.addFragment(packetFragment);
	    	
	    	fragmentCount++;

    		// Readiness is checked for every packet; while not ready, the packet is discarded and
    		// a missing-RTCP warning may be raised.
    		boolean rtcpIsReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
    		
			if(!rtcpIsReady)
			{
				if (!rtcpIsReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timecodeScale);

				if(debugLog)
				{
					currentPacket.setDebugLog(true);
				}
				currentPacket.write(track, adjTimecode);
			}
			
			// Cleared after every packet, written or not, so each RTP packet produces at most one
			// audio packet.
			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(27 - 3, "") + e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		// The SDES handler is registered with rtcpHandler so parsed SDES chunks reach this track's
		// stream.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until an RTP packet has been seen and sync is ready; otherwise it gives the last
	 * timestamp in converted milliseconds.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if(lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}
}
