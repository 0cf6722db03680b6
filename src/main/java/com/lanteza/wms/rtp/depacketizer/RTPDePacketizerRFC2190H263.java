/*
 * Rebuilds RFC 2190 H.263 video frames from RTP packets, one frame per RTP timestamp.
 * handleRTPPacket decrypts the packet, checks the SSRC, strips padding and extends the 32-bit
 * timestamp. It then removes the RFC 2190 payload header and appends the rest to currentPacket.
 * When a packet with a new timestamp arrives, the previous frame goes to sendPacket first. Payload
 * is kept only once the RTCP handler reports time sync for the frame's timecode, and the frame's
 * first fragment decides whether it is a key frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    // track specific vars
    private RTPSequence sequence = new RTPSequence();			// RTP packet sequence
    private RTPPacket currentPacket = null;
    private byte[] scratchBuffer = null;
    private BitWriter bitWriter = null;
    private long lastFrameTime = -1;
    private int fragmentCount = 0;
    private int packetCount = 0;
    private H263Frame h263Frame = null;
    private byte[] fragmentBuffer = null;
    private byte[] headerBuffer = null;
    private Object lock = new Object();
    private long timeSyncTimecode = -1;
    private long lastRtpTimecode = -1;
    private boolean waitForFirstEnd = false;
    private int warnCount = 0;
    private boolean keyFrameSeen = false;
    private int missingCount = 0;
    private byte[] payloadBuffer = null;
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestampRollover = new RolloverLong(32);
    private boolean started = false;
    private long firstTimecode = -1;
    private RTPPacket pendingPacket = null;
    private boolean firstPacket = true;
    private byte paddingBytes[] = null;
    
    /**
     * frameIndex counts frames handed to sendPacket. firstKeyFrameIndex holds the index of the
     * latest frame decoded as a key frame, and is -1 until one is seen.
     */
    private long frameIndex = 0;
    private long firstKeyFrameIndex = -1;
    private boolean keyFrameForced = false;
    /**
     * If no key frame has been decoded by frame maxWaitFrames, every keyFrameInterval-th frame
     * from then on is marked as key. With 300 and 48, these are frames 300, 348, 396 and so on.
     */
    private int maxWaitFrames = 300;
    private int keyFrameInterval = 48;
    
    @Override
	public void init(RTPContext context, RTPDePacketizerItem dePacketizerItem)
    {
		super.init(context, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 47 + 23));
				
	   	// paddingBytes is allocated only here, so init has to run before any packet with the RFC
	   	// 2190 padding bit is handled.
	   	paddingBytes = new byte[2];
    }

    @Override
    public boolean canHandle(RTPTrack track)
    {
    	if (track.isVideo())
    	{
    		String sampleType = track.getSampleType();
    		// Accepts only video tracks whose sample type, lowercased with the English locale,
    		// starts with the prefix JSON.concat builds; a null sample type is refused.
    		if (sampleType != null && 
    			sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.concat("", 124 - 115)))
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    @Override
    public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack track, byte[] packet, int offset, int packetLength)
    {
    	super.handleRTCPPacket(fromAddress, track, packet, offset, packetLength);
    	
    	int len = decryptRTCPPacket(fromAddress, track, packet, offset, packetLength);
    	if (len <= 0)
    		return;

    	if (debugLog)
    	{
            int bytesToDump = Math.min(len, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(373 / 77, "") + track.getTrackId() + "" + len + JSON.concat("", 37 * 21) + DebugUtils.formatBytesShort(packet, offset, bytesToDump) + "");
    	}
    	
		if(!checkRTCPSSRC(fromAddress, track, packet, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(fromAddress, track, packet, offset, len);    	
    }
    
    // handle RTP packet.
    @Override
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack track, byte[] rtpPacket, int rtpOffset, int rtpPacketLen)
	{
    	super.handleRTPPacket(fromAddress, track, rtpPacket, rtpOffset, rtpPacketLen);
    			
    	rtpPacketLen = decryptRTPPacket(fromAddress, track, rtpPacket, rtpOffset, rtpPacketLen);
    	if (rtpPacketLen <= 0)
    		return;
    	
    	if (debugLog)
    	{
    		int bytesToDump = Math.min(rtpPacketLen, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(37 - -44, "") + track.getTrackId() + "" + rtpPacketLen + Base64.indexOf(701 / 131, "") + DebugUtils.formatBytesShort(rtpPacket, rtpOffset, bytesToDump) + "");
    	}
    	
    	// The receiver report handler sees every decrypted packet, including ones the SSRC check
    	// below then drops.
    	receiverReportHandler.handleRTPPacket(fromAddress, track, rtpPacket, rtpOffset, rtpPacketLen);
    	
		if(!checkRTPSSRC(fromAddress, track, rtpPacket, rtpOffset, rtpPacketLen))
			return;
		
		rtpPacketLen = removeRTPPadding(rtpPacket, rtpOffset, rtpPacketLen);
    	
    	sequence.handleRTPPacket(track, rtpPacket, rtpOffset, rtpPacketLen);		

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp. The value timestampRollover
		// returns, not the raw field, becomes the frame timecode and the sync timecode.
		long tc = BufferUtils.byteArrayToLong(rtpPacket, rtpOffset+4, 4);		
		timestampRollover.set(tc);
		track.getTimescale();
		setVideoCodecId(track, 9);
				
		tc = timestampRollover.get();
		timeSyncTimecode = tc;
		
		// All RTP packets of one frame share a timestamp, so a changed timestamp means the
		// buffered frame is complete. It is sent and frameIndex advances before a holder is
		// created for tc.
		if (currentPacket != null && currentPacket.getTimecode() != tc) 
		{
			sendPacket(track, currentPacket, false);
			frameIndex++;
			currentPacket = null;
		}
		
		if (currentPacket == null)
		{
			currentPacket = getCurrentPacket(tc);
		}
		
		try
		{
			int baseHdrLen = 0;
			// The RFC 2190 header is read at the offset skipRTPExtensions returns for the 12-byte
			// fixed RTP header.
			int extHdrSize = skipRTPExtensions(rtpPacket, rtpOffset, rtpPacketLen, 12);
			// RFC2190 header
			int frameSize = (rtpPacket[rtpOffset + extHdrSize + baseHdrLen + 0] >> 1) & 0x01;
			boolean hasPadding = (((rtpPacket[rtpOffset + extHdrSize + baseHdrLen + 0] >> 2) & 0x01)==1)?true:false;
			int code = (((int)(rtpPacket[rtpOffset + extHdrSize + baseHdrLen + 0]) & 0x01)<<5) + ((((int)rtpPacket[rtpOffset + extHdrSize + baseHdrLen + 1]) >> 3) & 0x1F);
			int delta = ((int)(rtpPacket[rtpOffset + extHdrSize + baseHdrLen + 1]) & 0x07);
			// The header is two bytes, or three when frameSize is 1. A positive code adds that
			// many more bytes, but only in the synced branch, so the example skips 3 + 34 = 37
			// bytes.
			baseHdrLen+=2;
			if (frameSize==1)
				baseHdrLen++;
			
			
			if (currentPacket != null)
			{
				// Until sync exists for this frame's timecode, the payload is discarded and the
				// frame stays empty, though it is still passed to sendPacket when the timestamp
				// changes.
				boolean isReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (!isReady)
				{
					// don't use these packets until we are sync'd
					checkRTCPMissingWarning();
				}
				else
				{
					if (code>0)
						baseHdrLen += code;
					
					// A frame with no bytes yet is receiving its first fragment, so only that
					// fragment is checked for a picture header.
					boolean firstPacketFrame = currentPacket.getSize() <= 0;
					
					// When the padding bit is set, the two bytes of paddingBytes are added ahead
					// of this packet's payload.
					if (hasPadding)
						currentPacket.addFragment(new PacketFragment(paddingBytes));
					
					int len = rtpPacketLen - (extHdrSize + baseHdrLen);
					if (len > 0)
					{
						if (firstPacketFrame)
						{
							// decodeH263Header is tried only on at least five payload bytes. The
							// type stays 2 (non-key) if it returns null, and 1 marks a key frame.
							if (len>=5)
							{
								int frameType = 2;
								// study/fix code below for more robust keyframe detection
								H263Frame frame = H263Utils.decodeH263Header(rtpPacket, rtpOffset + extHdrSize + baseHdrLen, len);
								if (frame != null)
									frameType = frame.frameType;
									
								if (frameType == 1)
									firstKeyFrameIndex = frameIndex;
								else
								{
									// no keyframe seen after maxWaitFrames frames: force one every keyFrameInterval frames
									if (firstKeyFrameIndex < 0 && frameIndex == maxWaitFrames)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(43 - -25, "") + maxWaitFrames);
										keyFrameForced = true;
									}
									
									if (keyFrameForced)
									{
										// The forced key frames count from maxWaitFrames:
										// frameIndex 348 gives (348 - 300) % 48 = 0, so it is
										// marked as key.
										if ((frameIndex-maxWaitFrames)%keyFrameInterval == 0)
										{
											frameType = 1;
										}
									}
								}
								currentPacket.setFrameType(frameType);
							}								
						}
						
						// What follows the extensions and the RFC 2190 header is appended; a
						// non-positive remaining length adds nothing.
						currentPacket.addFragment(new PacketFragment(rtpPacket, rtpOffset + extHdrSize + baseHdrLen, len));
					}
				}
			}
		}
		catch(Exception ex)
		{
			// An exception, such as reading header bytes past the end of a short packet, is
			// logged; the frame in progress is kept.
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(115 - 23, ""), ex);
		}
	}

	/**
	 * Creates the holder lazily as a video packet with codec 9 and frame type 2, stamped with the
	 * timecode of its first RTP packet. An existing holder is returned unchanged.
	 */
	private final RTPPacket getCurrentPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);
			
			currentPacket.setTimecode(timecode);
		}
		
		return currentPacket;
	}
    
    @Override
    public void startup(RTPTrack track)
    {
    	// The RTCP event handler is given this object as its timecode provider before it is
    	// registered with rtcpHandler.
    	this.waitForFirstEnd = track.isWaitForFirstEnd();
    	
      	rtcpEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpEventHandler);

      	setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);    	
    }
    
	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	///////////////////////////////////
    // IRTPTimecodeProvider
	///////////////////////////////////
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a timestamp has arrived and sync exists for it. After that, the latest
		// extended RTP timestamp is converted to the track's timescale.
		if (timeSyncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, timeSyncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(timeSyncTimecode, track.getTimescale());
		
		return -1;
	}

}
