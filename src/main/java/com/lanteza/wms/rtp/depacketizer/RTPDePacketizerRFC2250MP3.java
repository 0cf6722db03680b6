/*
 * Rebuilds MPEG audio frames from RFC 2250 RTP packets and writes each complete frame to the track
 * with an RTCP-synchronized timecode. handleRTPPacket reads the 4-byte RFC 2250 header after any
 * RTP extensions. A zero fragment offset starts a frame, and its MP3 header gives the byte count
 * to collect. A nonzero offset appends to the frame in progress, but only when the sequence
 * follows on. The field currentPacket holds a frame across packets, while a same-named local
 * records whether this packet contributed.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RTPSequence sequence = new RTPSequence();
    private long syncTimecode = -1;
    private RolloverLong timestampRollover = new RolloverLong(32);
    private RTPPacket currentPacket = null;
    /**
     * lastTimecode holds the sequence value of the previously handled packet for gap detection; it
     * is not a media timestamp.
     */
    private long lastTimecode = -1;
    /**
     * waitingForSync is true at start and after a sequence gap, until a packet with fragment
     * offset 0 arrives. frameSize is -1 whenever no frame size is known.
     */
    private boolean waitingForSync = true;
    private int frameSize = -1;
    
    @Override
	public void init(RTPContext context, RTPDePacketizerItem dePacketizerItem)
    {
		super.init(context, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 25 * 37));			
    }

    @Override
    public boolean canHandle(RTPTrack track)
    {
    	if (track.isAudio())
    	{
    		String sampleType = track.getSampleType();
    		if (sampleType != null && 
    			sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(939 / 168, ""))&&
    			track.getRTPMapType()==14)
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
    		WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(95 - 17, "") + track.getTrackId() + "" + len + JSON.concat("", -43 - -13) + DebugUtils.formatBytesShort(packet, offset, bytesToDump) + "");
    	}
    	
		if(!checkRTCPSSRC(fromAddress, track, packet, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(fromAddress, track, packet, offset, len);    	
    }
    
    /**
     * Lazily creates the holder as an audio packet with codec 2 and frame type 15, stamped with
     * the extended timestamp current at creation.
     */
    private final RTPPacket getCurrentPacket(long timecode)
    {
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
			currentPacket.setCodec(2);
			currentPacket.setFrameType(15);
			currentPacket.setTimecode(timecode);
		}

		return currentPacket;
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
    		WMSLoggerFactory.getLogger(null).info(JSON.concat("", 676 / 210) + track.getTrackId() + "" + rtpPacketLen + JSON.concat("", 43 * 49) + DebugUtils.formatBytesShort(rtpPacket, rtpOffset, bytesToDump) + "");
    	}
    	
    	receiverReportHandler.handleRTPPacket(fromAddress, track, rtpPacket, rtpOffset, rtpPacketLen);
    	
		if(!checkRTPSSRC(fromAddress, track, rtpPacket, rtpOffset, rtpPacketLen))
			return;
		
		rtpPacketLen = removeRTPPadding(rtpPacket, rtpOffset, rtpPacketLen);
    	
    	sequence.handleRTPPacket(track, rtpPacket, rtpOffset, rtpPacketLen);
		
		// The 32-bit RTP timestamp from header bytes 4 to 7 is fed to timestampRollover, whose get
		// value supplies every timecode below.
		long tc = BufferUtils.byteArrayToLong(rtpPacket, rtpOffset+4, 4);
		timestampRollover.set(tc);
		int timescale = track.getTimescale();
		setAudioCodecId(track, 2);
		
		try 
		{
			int extHdrSize = skipRTPExtensions(rtpPacket, rtpOffset, rtpPacketLen, 12);

			int baseHdrLen = 0;
			baseHdrLen += 2;
			// After two skipped bytes, bytes 2 and 3 of the RFC 2250 header are read as
			// greaterThanOneIFrame; zero starts a new frame. Both branches then skip the four-byte
			// header.
			int greaterThanOneIFrame = BufferUtils.byteArrayToInt(rtpPacket, rtpOffset + extHdrSize + baseHdrLen, 2);
			baseHdrLen += 2;
			// This local shadows the field and stays null unless this packet adds a fragment, so
			// the write check below runs only for packets that contributed.
			RTPPacket currentPacket = null;
			
			if (greaterThanOneIFrame > 0)
			{
				if (!waitingForSync)
				{
					// A continuation is accepted only if the sequence value is exactly one past
					// the previous packet's, e.g. 101 after 100; anything else waits for the next
					// frame start.
					if (sequence.longValue() != lastTimecode + 1)
					{
						// sequence gap: wait for the next frame start
						waitingForSync = true;
					}
					else
					{
						// next sequenced fragment of the current frame
						currentPacket = getCurrentPacket(timestampRollover.get());
						currentPacket.addFragment(new PacketFragment(rtpPacket, rtpOffset + extHdrSize + baseHdrLen, rtpPacketLen - (extHdrSize + baseHdrLen)));
					}
				}
			}
			else
			{
				// assume new frame starting here
				waitingForSync = false;
				// An unfinished frame is discarded here, because a zero offset means it can
				// receive no more fragments.
				frameSize = -1;
				this.currentPacket = null;

				// parse MP3 data
				byte[] hdr = new byte[4];
				// The first four payload bytes are checked as an MP3 frame header. A zero result
				// means no header was found, so the packet is ignored and frameSize stays -1.
				System.arraycopy(rtpPacket, rtpOffset + extHdrSize + baseHdrLen, hdr, 0, hdr.length);
				MP3HeaderData mp3Header = new MP3HeaderData();
				int headerData = MP3BufferedDecoder.syncHeader((byte)0, hdr, mp3Header);
				if (headerData != 0)
				{
					// decode frame header
					MP3BufferedDecoder.decodeHeader(headerData, 0, mp3Header);

					// calculate frame size
					frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header) + 4;

					// frameSize is the calculated size plus 4. For example, a calculated 413 gives
					// 417, so a frame split into 200 and 217 payload bytes is written when the
					// second fragment lands.
					currentPacket = getCurrentPacket(timestampRollover.get());
					currentPacket.addFragment(new PacketFragment(rtpPacket, rtpOffset + extHdrSize + baseHdrLen, rtpPacketLen - (extHdrSize + baseHdrLen)));
				}
			}
			
			if (currentPacket!=null && frameSize!=-1)
			{
				// Sync is checked against the field's timecode. If it is not ready, the frame is
				// dropped and frameSize reset; later continuation fragments then only fill a
				// holder that the next zero-offset packet throws away.
				boolean isReady = rtcpHandler.isTimeSyncReady(track, this.currentPacket.getTimecode());
				if (!isReady)
				{
					// don't use this packet until we are sync'd
					this.currentPacket = null;
					frameSize = -1;
					checkRTCPMissingWarning();
				}
				else
				{
					// Once the collected bytes reach frameSize, the frame is written with the
					// current extended timestamp converted through RTCP sync, and the state is
					// reset.
					if (currentPacket.getSize() >= frameSize)
					{
						long timecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
						if (debugLog)
							currentPacket.setDebugLog(true);
						currentPacket.write(track, timecode);
						this.currentPacket = null;
						frameSize= -1;
					}
				}
			}

			// Recorded after every packet that parses without an exception, ignored ones included,
			// so the gap check compares neighbouring packets.
			lastTimecode = sequence.longValue();
		} 
		catch (Exception e) 
		{
			// An error, such as a payload shorter than the four bytes copied, is logged, and
			// lastTimecode is not updated for that packet.
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(1373 / 249, ""), e);
		}	    
	}
    
    @Override
    public void startup(RTPTrack track)
    {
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
		// Returns -1 while syncTimecode is -1 or no sync exists for it; otherwise, the value
		// converted to the track's timescale.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		
		return -1;
	}
}
