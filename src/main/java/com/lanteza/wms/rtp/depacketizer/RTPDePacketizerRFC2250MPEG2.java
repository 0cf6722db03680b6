/*
 * Reassembles MPEG video frames from RTP packets, grouping payload bytes by RTP timestamp.
 * handleRTPPacket validates each packet, widens its timestamp through timecodeRollover and flushes
 * the frame being built when the timestamp changes. It then parses the video-specific header for
 * the picture type and the end bit, appends the payload after that header, and flushes again when
 * the end bit is set. flushPacket drops the very first frame, captures codec config from frame
 * data once, and writes the config once before the frame. Frames are written at the timecode
 * converted by rtcpHandler, and startup registers this object as the timecode provider for RTCP
 * events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	
	/**
	 * Frame under construction. It is null only between a flush and the next accepted packet, and
	 * every fragment added to it shares its timecode.
	 */
	private RTPPacket currentPacket = null;
	
    private boolean waitForFirstEnd = false;

    private long pendingTimecode = -1;
    
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

    private RolloverLong timecodeRollover = new RolloverLong(32);
    
    /**
     * Cleared by the first flushPacket call, so the first frame assembled is discarded unwritten
     * and every later one is processed.
     */
    private boolean firstFrame = true;

	/**
	 * Taken from the first flushed frame that yields config bytes; once non-null it is never
	 * extracted again.
	 */
	private byte[] codecConfig = null;
	
	/**
	 * Makes the config write to the track happen once, at the first flush after codecConfig
	 * becomes available.
	 */
	private boolean codecConfigPending = true;
	
	private String dumpFileName = JSON.concat("", 19 * 41);
	private boolean dumpToFile = false;
	
	public RTPDePacketizerRFC2250MPEG2()
	{
    }
	
	public void init(RTPContext transcoderContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(transcoderContext, dePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(363 / 57, ""));
		
		// Deletes any earlier dump so that the appends in flushPacket start from an empty file;
		// failures are ignored.
		if (dumpToFile)
		{
			try
			{
				File outputFile = new File(dumpFileName);
                if (outputFile.exists())
                	outputFile.delete();
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	public boolean canHandle(RTPTrack track) 
	{
		if(!track.isVideo())
			return false;
		
		String sampleType = track.getSampleType();
		// Lowercasing with Locale.ENGLISH keeps the prefix match independent of the default
		// locale's case rules, such as Turkish dotted and dotless i.
		if(sampleType != null && (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(1401 / 243, ""))))
		{
			return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(socketAddress, track, data, offset, length);
		
        // Later steps use the length returned here, not the raw length; a result of zero or less
        // drops the packet.
        int rtcplen = decryptRTCPPacket(socketAddress, track, data, offset, length);
        if (rtcplen <= 0)
        	return;
		
        if (debugLog)
        {
        	int printMaxLen = 16;
        	int printLen = Math.min(rtcplen, printMaxLen);
        	WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -66 - -45)+track.getTrackId()+""+rtcplen+JSON.concat("", 1319 / 193)+DebugUtils.formatBytesShort(data, offset, printLen)+"");
        }
        
        if (checkRTCPSSRC(socketAddress, track, data, offset, rtcplen) == false)
            return;

        rtcpHandler.handleRTCPPacket(socketAddress, track, data, offset, rtcplen);
	}
	
	/**
	 * Frame type starts as 2 and is overwritten by handleRTPPacket from each packet's picture
	 * type, so the last packet of a frame decides it.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
            currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
            currentPacket.setCodec(11);
            currentPacket.setFrameType(2);
            currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}
	
	/**
	 * Callers must ensure currentPacket is non-null. It is reset to null on every path, including
	 * the skipped first frame and frames that are not written.
	 */
	private final void flushPacket(RTPTrack track)
	{
		if (!firstFrame)
		{
			int timeScale = track.getTimescale();
			long packetTimecode = currentPacket.getTimecode();
            // The RTP-clock timecode is converted with the track timescale. Both the config write
            // and the frame write use this one value.
            long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packetTimecode, timeScale);
           
            if (codecConfig == null)
            {
            	codecConfig = MPEG2Utils.extractCodecBytes(currentPacket);
	            if (codecConfig != null)
	            {
	            	MPEG2CodecConfigInfo codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
	            	if (codecConfigInfo != null)
	            		WMSLoggerFactory.getLogger(null).info(JSON.concat("", -3 - -7)+codecConfigInfo.toString());
	            }
            }
            
            // When a frame's config is found, the config is written before that frame, at the same
            // adjusted timecode.
            if (codecConfig != null && codecConfigPending)
            {
            	track.setCodecConfig(codecConfig);
            	
            	track.getStream().resetSentMetadataFlag();
            	RTPUtils.writeCodecConfig(track, 11, adjTimecode, codecConfig);
            	
            	codecConfigPending = false;
            }
            
            boolean currentPacketValid = MPEG2Utils.formatPacket(currentPacket, codecConfig);
            
            // Frames flushed before any config is found, or that formatPacket rejects, are dropped
            // instead of written.
            if (codecConfig != null && currentPacketValid)
            {
	            currentPacket.write(track, adjTimecode);
	        
	            if (dumpToFile)
	            {
	                try
	                {
		                File outputFile = new File(dumpFileName);
		                RandomAccessFile raf = new RandomAccessFile(outputFile, JSON.concat("", -19 - -34));
		                // Seeking to the current length appends each frame's fragments after
		                // earlier frames, giving one continuous raw stream.
		                raf.seek(raf.length());
		                for (IPacketFragment packetFragment : currentPacket.getFragments())
		                {
		                	raf.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
		                }
		                raf.close();
	                }
	                catch (Exception e)
	                {
	                	
	                }
	            }
            }
		}
		
		firstFrame = false;

		currentPacket = null;
	}
	
	// RFC2250
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, track, data, offset, length);
		
        // Later parsing is bounded by this decrypted length, not the raw length argument.
        int rtplen = decryptRTPPacket(socketAddress, track, data, offset, length);
        if (rtplen <= 0)
        	return;
		
        if (debugLog)
        {
        	int printMaxLen = 16;
        	int printLen = Math.min(rtplen, printMaxLen);
        	WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(505 / 98, "")+track.getTrackId()+""+rtplen+Base64.indexOf(-62 - 16, "")+DebugUtils.formatBytesShort(data, offset, printLen)+"");
        }
        
        receiverReportHandler.handleRTPPacket(socketAddress, track, data, offset, rtplen);

        if (checkRTPSSRC(socketAddress, track, data, offset, rtplen) == false)
            return;
        
        // All later bounds checks compare against the length after padding removal, so padding
        // bytes never end up in a fragment.
        rtplen = removeRTPPadding(data, offset, rtplen);
        
        // Skips the 12-byte fixed RTP header; skipRTPExtensions then moves past any header
        // extension.
        int pos = 12;
        
        sequence.handleRTPPacket(track, data, offset, rtplen);
        
        // Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, which is passed through
        // timecodeRollover before use.
        long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
        timecodeRollover.set(timecode);

        int timeScale = track.getTimescale();
        setVideoCodecId(track, 11);
        
        timecode = timecodeRollover.get();
  
		// A new timestamp means the previous frame is complete. Flushing first keeps fragments of
		// two timestamps from mixing in one packet.
		if (currentPacket != null && currentPacket.getTimecode() != timecode)
			flushPacket(track);

		if (currentPacket == null)
		{
            currentPacket = getOrCreatePacket(timecode);
		}

        try
        {
            // skip the RTP header extension
            pos = skipRTPExtensions(data, offset, rtplen, pos);

        	// parse the MPEG video-specific header, relative to pos
        	int slicePos = 0;

        	// MPEG-2 specific header extension present
        	int t = (data[offset + pos + slicePos] >> 2) & 1;
            // Skips the first header byte. Its bit 2 (mask 0x04) is the flag t, which says that
            // four more extension bytes follow.
            slicePos++;

            // rest of the temporal reference
            slicePos++;
            // Each bounds check drops the whole packet when the header runs to or past the payload
            // end. No fragment is added, but currentPacket stays open.
            if (pos + slicePos >= rtplen)
            	return;

        	// Third header byte, read from bit 7 down: an, n, s, b and e flags, then a three-bit
        	// picture type in bits 0 to 2; only e and the picture type are used below.
        	int an = (data[offset + pos + slicePos] >> 7) & 1;
        	int n  = (data[offset + pos + slicePos] >> 6) & 1;
        	int s  = (data[offset + pos + slicePos] >> 5) & 1;
        	int b  = (data[offset + pos + slicePos] >> 4) & 1;
        	int e  = (data[offset + pos + slicePos] >> 3) & 1;
        	
        	// the MPEG picture coding type
        	int pictureType = data[offset + pos + slicePos] & 7;
            slicePos++;
            if (pos + slicePos >= rtplen)
            	return;
        	
            // Fourth header byte holds two flag and three-bit count pairs; they are read but the
            // result does not depend on them.
            int fbv = (data[offset + pos + slicePos] >> 7) & 1;
        	int bfc = (data[offset + pos + slicePos] >> 4) & 7;
        	int ffv = (data[offset + pos + slicePos] >> 3) & 1;
        	int ffc = data[offset + pos + slicePos] & 7;
            slicePos++;
            if (pos + slicePos >= rtplen)
            	return;
            
            if (t == 1)
			{
            	// In the four extension bytes, bit 6 of the first byte gives extE and bit 6 of the
            	// fourth gives extQ.
            	int extE = (data[offset + pos + slicePos + 0] >> 6) & 1;
            	int extQ = (data[offset + pos + slicePos + 3] >> 6) & 1;
            	slicePos += 4;
            	if (pos + slicePos >= rtplen)
            		return;
            	
            	if (extQ == 1)
            	{
            		slicePos += 4;
            		if (pos + slicePos >= rtplen)
            			return;
            	}
            	
            	if (extE == 1)
            	{
            		// The byte after the skipped fields gives a length in 4-byte words, for
            		// example 3 means 12 more bytes are skipped.
            		slicePos += (data[offset + pos + slicePos] & 0xFF) << 2;
            		if (pos + slicePos >= rtplen)
            			return;
            	}
			}

			if (currentPacket == null)
				return;
			
            // Picture type 1 gives frame type 1, types 3 and 4 give frame type 3, and anything
            // else, including 2, keeps 2.
            int frameType = 2;
            if (pictureType == 1)
            {
            	frameType = 1;
            }
            else if (pictureType == 3 || pictureType == 4)
            {
            	frameType = 3;
            }
            currentPacket.setFrameType(frameType);
            
			// see if we are in sync
            boolean canWrite = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
            
            // Until RTCP time sync is ready for this timecode, the payload is dropped and not kept
            // for later, and a missing-RTCP warning check runs.
            if (!canWrite)
            {
	        	if (!canWrite)
	        		checkRTCPMissingWarning();
            	return;
            }

            // pos now points past the RTP header, its extensions and the video-specific header, so
            // the fragment holds payload only.
            pos += slicePos;
            int frameLen = rtplen - pos;
			if (frameLen > 0)
			{
				PacketFragment fragmentToOwn = new PacketFragment(data, offset +pos, frameLen);
                currentPacket.addFragment(fragmentToOwn);
			}
			
			// The end bit completes the frame at once, without waiting for a packet with a new
			// timestamp.
			if (e == 1)// end of slice
			{
				flushPacket(track);
			}
			
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(86 - 46, ""), e);
        }
	}

	public void startup(RTPTrack track)
	{
        waitForFirstEnd = track.isWaitForFirstEnd();
        
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// The value -1 means no timecode is available: either no pending timecode is set or RTCP
		// sync is not ready for it yet.
		if (pendingTimecode != -1 && rtcpHandler.isTimeSyncReady(track, pendingTimecode))
		{
			int timeScale = track.getTimescale();
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingTimecode, timeScale);
			
			return adjTimecode;
		}
		
		return -1;
	}
}
