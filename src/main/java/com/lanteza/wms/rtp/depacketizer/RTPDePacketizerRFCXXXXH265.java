/*
 * Reassembles H.265 video frames from RTP payloads and passes them downstream, while RTCP packets
 * go to the shared RTCP handler for time sync. Each RTP packet is decrypted, checked against its
 * SSRC, stripped of padding and sequenced. A change in the 32-bit timestamp, extended across
 * wraparound, closes the frame being built and passes it to sendPacket. Single NAL units and
 * aggregation packets become 4-byte length-prefixed NAL units; fragmentation units are rejoined
 * behind a rebuilt NAL header whose length prefix flushHeaderBuffer fills in later. Sequence gaps
 * discard the open frame until the timestamp next changes, and startup registers this object as
 * the timecode provider that getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFCXXXXH265 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final Class<RTPDePacketizerRFCXXXXH265> CLASS = RTPDePacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Extended sequence counter; longValue is read only after handleRTPPacket has fed it the
	 * current packet.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under assembly; every NAL unit sharing one RTP timestamp is appended here, and it is
	 * set to null after sending or whenever the frame is discarded.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * Rolled-over timestamp of the last accepted packet, or -1 before any, used by getAdjTimecode.
	 */
	private long syncTimecode = -1;
	/**
	 * Extended sequence number of the last packet taken into account, or -1 so that the first
	 * packet is never treated as a gap.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until a packet starts a new frame.
	 */
	private boolean waitingForResync = false;
	private int droppedCount = 0;
	private boolean pendingFlag = false;
	/**
	 * Running byte count of the fragmented NAL unit being rebuilt: 2 header bytes plus every
	 * fragment payload added so far.
	 */
	private int headerBytes = 0;
	/**
	 * 6-byte buffer whose first 4 bytes get the big-endian headerBytes when the fragmented NAL
	 * unit is closed, and whose last 2 bytes hold the rebuilt NAL header.
	 */
	private byte[] headerBuffer = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
    /**
     * Extends the 32-bit RTP timestamp across wraparound so that frame boundaries and timecodes
     * stay increasing.
     */
    private RolloverLong timestampRollover = new RolloverLong(32);
    private boolean codecConfigCached = false;
    /**
     * Timecode of the frame most recently passed to the base sendPacket, or -1 before the first
     * one.
     */
    private long lastSentTimecode = -1;
    /**
     * Extended timestamp of the frame in progress, or -1 before the first packet.
     */
    private long lastTimestamp = -1;
    /**
     * Frame held back one step so its timecode can still be adjusted when the next frame arrives.
     */
    private RTPPacket pendingPacket = null;
    /**
     * Count of sequence gaps seen since the last in-order packet; it resets to 0 on each accepted
     * packet.
     */
    private int lossCount = 0;
    private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

    // properties
    private boolean convertStartCodes = false;
    /**
     * Frame size limit in bytes; 0 or less disables the check.
     */
    private long maxPacketSize = 0;
    
    // info/warnings
    private String streamContext = Base64.indexOf(39 * 57, "");
    /**
     * Bitmask of unsupported payload types already warned about, one bit per type above 49.
     */
    private long warnedTypes = 0;    

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		
		// Read after super.init so properties is ready; the field values above serve as defaults
		// when a property is absent.
		convertStartCodes = properties.getPropertyBoolean(Base64.indexOf(18 - 5, ""), convertStartCodes);
    	maxPacketSize = properties.getPropertyLong(JSON.concat("", 25 * 9), maxPacketSize);
    	
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", 252 / 59));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts only video tracks whose sample type, lowercased with the English locale, starts
		// with the expected prefix.
		if (track.isVideo())
    	{
    		String sampleType = track.getSampleType();
    		if (sampleType != null)
    		{
    			if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.concat("", 631 / 114)))
    				return true;
    		}
    	}
    	
    	return false;
	}

	@Override
    public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] dataBuffer, int offset, int size)
    {
		super.handleRTCPPacket(remoteAddress, track, dataBuffer, offset, size);
    	
		// Decryption may shrink the packet; a size of 0 or less means it cannot be used.
		size = this.decryptRTCPPacket(remoteAddress, track, dataBuffer, offset, size);
		if (size <= 0)
			return;
		
		if (debugLog)
		{
			int dlen = Math.min(size, 16);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(17 - 6, "") + track.getTrackId() + "" + size + JSON.concat("", 383 / 99) + DebugUtils.formatBytesShort(dataBuffer, offset, dlen) + "");
		}
    	
    	// Packets from an unexpected SSRC are ignored before they reach the RTCP handler.
    	if (!this.checkRTCPSSRC(remoteAddress, track, dataBuffer, offset, size))
			return;
		
    	rtcpHandler.handleRTCPPacket(remoteAddress, track, dataBuffer, offset, size);
    }

    @Override
    protected boolean isCodecConfig(RTPTrack track)
    {
    	// Once the track reports codec config, the true result is kept and the track is not asked
    	// again; a false result is checked again on each call.
    	if (!codecConfigCached)
    		codecConfigCached = track.isCodecConfig();
    	return codecConfigCached;
    }
    
    @Override
    protected byte[] getCodecConfig(RTPTrack track)
    {
    	return track.getCodecConfig();
    }
    
	private final void flushHeaderBuffer()
	{
		// Closes a rebuilt fragmented NAL unit by writing its length, for example headerBytes 2002
		// becomes 00 00 07 D2; with no open buffer only the counter resets.
		if (headerBuffer != null)
		{
			headerBuffer[0] = (byte)((headerBytes >> 24) & 0xFF);
			headerBuffer[1] = (byte)((headerBytes >> 16) & 0xFF);
			headerBuffer[2] = (byte)((headerBytes >> 8) & 0xFF);
			headerBuffer[3] = (byte)((headerBytes) & 0xFF);
		}
		
		headerBuffer = null;
		headerBytes = 0;
	}
	
	private final void startPacket(long timecode)
	{
		// Does nothing when a frame is open, so all NAL units with the same timestamp land in one
		// packet.
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			currentPacket.setCodec(12);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}

    public static String logTimeContext(RTPTrack track)
    {
    	String separator = "";
    	
    	Date now = new Date();
    	// Formats the current time in the system default time zone and locale for debug lines.
    	FastDateFormat fastTimeFormat = FastDateFormat.getInstance(Base64.indexOf(53 - 10, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    	
        return (track == null ? JSON.concat("", 9 * 37) : track.getStream().getStreamName()) + JSON.concat("", 703 / 127) + fastTimeFormat.format(now) + JSON.concat("", 51 * 15);
    }
    
    public static String logContext(RTPTrack track)
    {
    	String separator = "";    	
        // Falls back to fixed text when there is no track, otherwise the stream name.
        return track == null ? Base64.indexOf(-66 - -23, "") : track.getStream().getStreamName();
    }

	@Override
    public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] dataBuffer, int offset, int size)
    {
    	super.handleRTPPacket(remoteAddress, track, dataBuffer, offset, size);

    	// The decrypted size replaces the received size for every step below.
    	size = this.decryptRTPPacket(remoteAddress, track, dataBuffer, offset, size);
    	if (size <= 0)
			return;

    	if (debugLog)
    	{
    		int dlen = Math.min(size, 16);
    		WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(41 * 13, "") + track.getTrackId() + "" + size + JSON.concat("", 32 - -51) + DebugUtils.formatBytesShort(dataBuffer, offset, dlen) + "");
    	}

    	// Receiver-report statistics see every decrypted packet, including ones the SSRC check
    	// then rejects.
    	receiverReportHandler.handleRTPPacket(remoteAddress, track, dataBuffer, offset, size);
    	
		if (!this.checkRTPSSRC(remoteAddress, track, dataBuffer, offset, size))
			return;

		// Padding is removed before sequencing so size ends at the real payload end.
		size = this.removeRTPPadding(dataBuffer, offset, size);

		sequence.handleRTPPacket(track, dataBuffer, offset, size);
		
		// RTP timestamp is the big-endian 32-bit value at bytes 4 to 7 of the header.
		long timestamp = BufferUtils.byteArrayToLong(dataBuffer, offset + 4, 4);
        timestampRollover.set(timestamp);

		setVideoCodecId(track, 12);

        try
        {
            boolean markerFlag = ((dataBuffer[offset + 1] >> 7) & 0x01) == 1;
            
            // check to see if we have a new frame
            boolean frameStarted = false;
            // A timestamp change marks a frame boundary; the open frame's fragmented NAL length is
            // closed before sending it.
            if (timestampRollover.get() != lastTimestamp)
            {
                // new frame
                if (currentPacket != null)
                {
                	flushHeaderBuffer();
                    sendPacket(track, currentPacket, false);
                }
                
                currentPacket = null;
                // Only a change from an existing timestamp counts as a started frame, so the very
                // first packet never ends a resync wait.
                frameStarted = lastTimestamp >= 0;
                lastTimestamp = timestampRollover.get();
            }
            

            
            // check to see if we have a huge packet
            if (currentPacket != null && (maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize))
            {
                // A frame that grows past the limit is logged and discarded, and the following NAL
                // units with the same timestamp start a fresh packet.
                WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 974 / 179) + streamContext + Base64.indexOf(34 + 20, "") + currentPacket.getSize() + Base64.indexOf(37 * 5, "") + maxPacketSize);
                currentPacket = null;
            }

            int rtpOffset = 12;
			// Payload begins after the 12-byte fixed header and whatever skipRTPExtensions steps
			// over.
			rtpOffset = this.skipRTPExtensions(dataBuffer, offset, size, rtpOffset);
			
            // see if we are dropping packets while waiting for a resync
            if (waitingForResync)
            {
                // not new frame, so drop the packet
                if (!frameStarted)
                {
                	// Every packet of the interrupted frame is dropped and counted until the
                	// timestamp changes.
                	droppedCount++;

                    // kill the current packet
                    currentPacket = null;

                	if (debugLog)
                        WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track) + JSON.concat("", 189 / 57) + droppedCount);

                    return;
                }

                // got new frame so stop dropping
                syncTimecode = timestampRollover.get();
                // Setting the expected predecessor makes the gap check below accept this first
                // packet of the new frame.
                lastSequence = sequence.longValue() - 1;
                waitingForResync = false;
            }

            long packetSequence = sequence.longValue();
            
            // if we skipped a packet or seq is getting older, wait for a re-sync
            if (lastSequence != -1 && lastSequence + 1 != packetSequence)
            {
            	// Duplicates and late packets also count, so 31 of them in a row without an
            	// in-order packet force a resync.
            	lossCount++;
            	
            	boolean dropData = false;
            	// For example lastSequence 100 and packetSequence 140 after 30 earlier gaps gives
            	// lossCount 31 and starts a resync.
            	if (lossCount > 30)
            	{
            		// got huge skip in the sequence. wait for a new frame to resync
            		dropData = true;

                    waitingForResync = true;
                    droppedCount = 0;

                    if (debugLog)
                        WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track) + JSON.concat("", 57 - 56) + packetSequence + JSON.concat("", 113 + 1) + lastSequence + Base64.indexOf(-18 - 20, "") + lossCount);

            	}
            	// ignore out-of-order packets that are less than the last sequence number
            	// they should have come sooner
            	else if (packetSequence <= lastSequence)
            	{
                    if (debugLog)
                        WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track) + JSON.concat("", 7 * 5) + packetSequence + Base64.indexOf(-60 - -10, "") + lastSequence + Base64.indexOf(51 - -1, "") + lossCount);
                    // Late or duplicate packets are dropped without touching lastSequence or the
                    // open frame.
                    return;
            	}
            	else
            	{
            		// Some packets were lost. wait for a new frame to resync
            		dropData = true;
            		
                    waitingForResync = true;
                    droppedCount = 0;

                    if (debugLog)
                        WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track) + Base64.indexOf(49 * 33, "") + packetSequence + JSON.concat("", 1135 / 177) + lastSequence + JSON.concat("", 29 * 19) + lossCount);
            	}
            	
            	if (dropData)
            	{
                    // out of sequence packet, so drop it
                    //  NOTE: kill the current packet so we never deliver it
                    currentPacket = null;
                    
                    // Recording this sequence lets the packets that follow be checked against it
                    // while the resync waits.
                    lastSequence = sequence.longValue();                	
                    
                    return;
            	}
            }
            
            // Only packets that pass every check above update the sync timecode and sequence
            // state.
            syncTimecode = timestampRollover.get();
            lastSequence = sequence.longValue();
            lossCount = 0;

            // decode packet
            if (rtpOffset < size)
            {
            	// DONL/DOND fields are not expected in the payload
            	boolean donPresent = false;
            	// Offset within the payload of the next field to read.
            	int packetOffset = 0;

            	// Two bytes are needed for the H.265 payload header.
            	if (rtpOffset + packetOffset + 2 > size)
					return;

				// Payload type is bits 1 to 6 of the first payload header byte; 48 is aggregation,
				// 49 is fragmentation.
				int type = (dataBuffer[offset + rtpOffset + packetOffset] >> 1) & 0x3f;
				
				// single NAL
				if (type < 48) // a valid nal_unit_type for single NAL packet 
				{
					startPacket(timestampRollover.get());
					// A single NAL unit ends any fragmented NAL unit still open in this frame.
					flushHeaderBuffer();
					
					if (donPresent)
					{
						// 2 bytes of payload header followed by 2 bytes of DONL
						
						if (rtpOffset + packetOffset + 2 + 2 > size)
							return;

						// 2 bytes of DONL starting at packetOffset + 2
						int frgLen = BufferUtils.byteArrayToInt(dataBuffer, offset + rtpOffset + packetOffset + 2, 2);
						
						
						int available = size-(rtpOffset + packetOffset + 2);
						frgLen = available;
						byte[] sizebuf = new byte[4];
						sizebuf[0] = (byte)((frgLen >> 24) & 0xFF);
						sizebuf[1] = (byte)((frgLen >> 16) & 0xFF);
						sizebuf[2] = (byte)((frgLen >> 8) & 0xFF);
						sizebuf[3] = (byte)((frgLen) & 0xFF);

                        
                        PacketFragment framePkt = new PacketFragment(sizebuf, 0, sizebuf.length);
						currentPacket.addFragment(framePkt);
						
						framePkt = new PacketFragment(dataBuffer, offset + rtpOffset + packetOffset, 2);
						currentPacket.addFragment(framePkt);
						
						// shift to first NAL bytes
						packetOffset += 4;
						
						if (size - (rtpOffset + packetOffset) > 0)
						{
							framePkt = new PacketFragment(dataBuffer, offset + rtpOffset + packetOffset, size - (rtpOffset + packetOffset));
							currentPacket.addFragment(framePkt);
						}
						
					}
					else
					{
						// For example size 112 with a 12-byte header gives nalSize 100, written as
						// 00 00 00 64 before the NAL unit, header included.
						int nalSize = size - (rtpOffset + packetOffset);
						if (nalSize > 0)
						{
							byte[] sizebuf = new byte[4];
							sizebuf[0] = (byte)((nalSize >> 24) & 0xFF);
							sizebuf[1] = (byte)((nalSize >> 16) & 0xFF);
							sizebuf[2] = (byte)((nalSize >> 8) & 0xFF);
							sizebuf[3] = (byte)((nalSize) & 0xFF);

	                        PacketFragment framePkt = new PacketFragment(sizebuf, 0, sizebuf.length);
	                        currentPacket.addFragment(framePkt);
	                        
							framePkt = new PacketFragment(dataBuffer, offset + rtpOffset + packetOffset, nalSize);
							currentPacket.addFragment(framePkt);						
						}
					}
				}
				// aggregation packet
				else if (type == 48)
				{
					// 2 bytes of header
					packetOffset += 2;

					// Each round reads a 2-byte size and copies that many NAL bytes; the loop ends
					// only through a return once too few bytes remain or a size is 0 or overruns
					// the payload.
					while (true)
					{
						// skip the 2 bytes of DOND when present
						if (donPresent)
						{
							
			            	if (rtpOffset + packetOffset + 2 > size)
								return;
			            	
							int dnc = BufferUtils.byteArrayToInt(dataBuffer, offset + rtpOffset + packetOffset, 2);
							packetOffset += 2;
						}
						
						// exit if no more NALDs
						if (rtpOffset + packetOffset + 2 > size)
							return;

						// 2 bytes of NAL size
						int frgLen = BufferUtils.byteArrayToInt(dataBuffer, offset + rtpOffset + packetOffset, 2);
						packetOffset += 2;
						
						// if there is a problem with size exit gracefully
						if (frgLen == 0 || rtpOffset + packetOffset + frgLen > size)
							return;

						
						// The open frame is started here, so an aggregation packet with no valid
						// unit adds nothing.
						startPacket(timestampRollover.get());
						flushHeaderBuffer();
						
						byte[] sizebuf = new byte[4];
						sizebuf[0] = (byte)((frgLen >> 24) & 0xFF);
						sizebuf[1] = (byte)((frgLen >> 16) & 0xFF);
						sizebuf[2] = (byte)((frgLen >> 8) & 0xFF);
						sizebuf[3] = (byte)((frgLen) & 0xFF);

                        PacketFragment framePkt = new PacketFragment(sizebuf, 0, sizebuf.length);
                        currentPacket.addFragment(framePkt);
                        
		                framePkt = new PacketFragment(dataBuffer, offset + rtpOffset + packetOffset, frgLen);
		                currentPacket.addFragment(framePkt);
		                
						// Moves to the next size field right after this NAL unit.
						packetOffset += frgLen;
					}
				}
				// fragmentation unit
				else if (type == 49)
				{
					
					// 2 bytes of header
					packetOffset += 2;

					// if there is a problem with size exit gracefully
					if (rtpOffset + packetOffset + 1 > size)
						return;

					// Fragmentation header: bit 7 marks the first fragment, bit 6 the last, and
					// the low 6 bits carry the real NAL type.
					boolean start = ((dataBuffer[offset + rtpOffset + packetOffset] >> 7) & 0x01) == 1;
					boolean end = ((dataBuffer[offset + rtpOffset + packetOffset] >> 6) & 0x01) == 1;

					int nalType = dataBuffer[offset + rtpOffset + packetOffset] & 0x3f;
					// 1 byte of nal header
					packetOffset += 1;
					
					// Continuation fragments append to the open frame; one arriving without a
					// start fragment adds data with no length prefix in front.
					startPacket(timestampRollover.get());
					
					if (start)
					{
						// A new fragmented NAL unit first closes the one before it with its final
						// length.
						flushHeaderBuffer();
						
						// build header out of original nal header and original nal type
						headerBuffer = new byte[6];
						// Rebuilds the NAL header from the payload header, three bytes back: the
						// type bits are cleared and replaced by the fragment's NAL type, keeping
						// the other bits.
						headerBuffer[4] = dataBuffer[offset + rtpOffset + packetOffset - 3];  
						headerBuffer[4] &= ~(0x7E);
						headerBuffer[4] |= (nalType << 1);
						headerBuffer[5] = dataBuffer[offset + rtpOffset + packetOffset - 2];
						PacketFragment framePkt = new PacketFragment(headerBuffer, 0, headerBuffer.length);
						currentPacket.addFragment(framePkt);
						
						// The 2 rebuilt header bytes count toward the length written later by
						// flushHeaderBuffer.
						headerBytes += 2;
					}
					
					if (size - (rtpOffset + packetOffset) > 0)
					{
						// data
						PacketFragment framePkt = new PacketFragment(dataBuffer, offset + rtpOffset + packetOffset, size - (rtpOffset + packetOffset));
						currentPacket.addFragment(framePkt);
						
						// For example a start fragment with 1000 data bytes and one more of 1000
						// give headerBytes 2 + 1000 + 1000 = 2002.
						headerBytes += size - (rtpOffset + packetOffset);
					}

				}
				else
				{
					// Types 50 to 63 map to bits 1 to 14 of the mask, so each is warned about at
					// most once.
					long typeMask = 1L << (type - 49);

					// warn only once per unsupported type
					if ((warnedTypes & typeMask) == 0) 
					{
	                    WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 63 - 36) + streamContext + Base64.indexOf(13 - 51, "") + type);
	                    warnedTypes |= typeMask;
					}
				}
            }
        }
        catch (Exception ex)
        {
        	// Parsing errors are logged and the packet is skipped; state changed before the error
        	// stays as it is.
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(66 + 85, "") + streamContext + Base64.indexOf(53 * 5, ""), ex);
        }
    }

    @Override
	public void startup(RTPTrack track)
	{
	    // When the track asks to wait, packets are dropped until the first timestamp change after
	    // startup.
	    waitingForResync = track.isWaitForFirstEnd();
	    // The RTCP handler reads the adjusted timecode from this object through getAdjTimecode.
	    timecodeEventHandler.setTimecodeProvider(this);
	    rtcpHandler.addEventListener(timecodeEventHandler);
	    
	    RTPStream stream = track.getRTPStream();
	    IMediaStream mediaStream = stream.getStream();
	    if (mediaStream != null)
	    	streamContext = mediaStream.getStreams().getAppInstance().getContextStr() + "" + stream.getStreamName();
	    
	    setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	// provide the adjusted packet timecode
    @Override
    public long getAdjTimecode(RTPTrack track)
    {
    	// Returns -1 until a packet has been accepted and the RTCP handler has time sync for that
    	// timestamp.
    	if (syncTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, syncTimecode))
    		return -1;

    	return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
    }

    @Override
    protected void sendPacket(RTPTrack track, RTPPacket newPacket, boolean didWeGetMarker)
    {
    	// Start codes are turned into length prefixes before the frame is queued.
    	if (convertStartCodes)
    		newPacket.h265StartCodesToLengths();
    	
        RTPPacket nextPacket = null;
        if (pendingPacket != null)
        {
            nextPacket = pendingPacket;
            
            long curTimecode = nextPacket.getTimecode();
            long nextTimecode = newPacket.getTimecode();
            
            // A frame whose timecode is lower than the held one pulls the held frame's timecode
            // down.
            if (nextTimecode < curTimecode)
            {
                long newTimecode = nextTimecode;
                
                long oldTimecode = curTimecode;
                // For example lastSent 3000, held 9000 and new 6000 give 4500; with nothing sent
                // yet the new timecode 6000 is used as is.
                if (lastSentTimecode != -1)
                    newTimecode = (lastSentTimecode + nextTimecode) / 2;
                
                int t = track.getTimescale();
                long newTime = rtcpHandler.convertTimeSyncTimecode(newTimecode, t);
                long oldTime = rtcpHandler.convertTimeSyncTimecode(oldTimecode, t);
                
                nextPacket.setTimecode(newTimecode);
                // The offset carries the converted difference between the original and adjusted
                // timecodes, so the held frame keeps its first time as an offset.
                nextPacket.setTimeoffset(oldTime - newTime);
            }
        }
        // The newest frame always waits here until the next frame arrives before it is sent.
        pendingPacket = newPacket;
        
        if (nextPacket != null)
        {
            lastSentTimecode = nextPacket.getTimecode();
            // Only the held frame is sent, with the marker flag of the frame that replaced it.
            super.sendPacket(track, nextPacket, didWeGetMarker);
        }
    }
}
