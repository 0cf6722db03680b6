/*
 * Pulls CEA-608 caption data out of the H.264 SEI messages of a live stream and feeds it to the
 * shared caption parser. The constructor registers the decoder as the stream's SEI listener, so
 * onVideoH264Packet runs once per video packet. Each packet's caption messages are queued by
 * presentation time, which is the decode time plus the packet's composition offset. Every queued
 * entry whose time has been reached by the packet's decode time is then decoded in ascending time
 * order. After that, the parser is flushed if captions have been idle for a while, and any pending
 * captions or XDS data are passed to listeners.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Captures the captions sent in H.264 SEI messages.
 */
public class CEA608LiveSEIMessageDecoder extends CEA608DecoderBase implements IMediaStreamH264SEINotify
{
	private static final Class<?> loggerClass = CEA608LiveSEIMessageDecoder.class;
	
	/**
	 * Keyed by presentation time; the TreeMap keeps keys ascending, so flushing visits them in
	 * presentation order, and each value gathers every caption message that shares that time.
	 */
	private SortedMap<Long, H264SEIMessages> pendingMessages = new TreeMap<Long, H264SEIMessages>();
    
    /**
     * Set up the converter from CEA-608 captions embedded in an H.264 video stream
     * 
     * @param stream The stream to be processed
     */
	public CEA608LiveSEIMessageDecoder(IMediaStream stream)
	{
		super(stream);
		// Registering here means a decoder receives packets as soon as it is built; no other start
		// call is needed.
		stream.addVideoH264SEIListener(this);
	}
	
	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket amfPacket, H264SEIMessages seiMessages)
	{		
		// 7 is the FLV video codec id of AVC (H.264)
		if (FLVUtils.getVideoCodec(amfPacket) != 7)
			return;
		
		try
		{
			long amfPacketPts = amfPacket.getAbsTimecode();
			// For an FLV AVC tag, bytes 2 to 4 of the payload hold the composition time offset;
			// for example, decode time 1000 with offset 33 gives a pts of 1033. The length check
			// makes sure those three bytes exist.
			long pts = amfPacketPts;
			
			byte[] amfData = amfPacket.getData();
			if(amfData.length >= 5)
				pts += BufferUtils.byteArrayToLong(amfData, 2, 3);

			if(seiMessages.getMessageCount() > 0)
				for(int s=0; s < seiMessages.getMessageCount(); s++)
				{
					H264SEIMessage seiMessage = seiMessages.getMessage(s);
					if(CEA608SEIMessageUtils.isCEA608Caption(seiMessage))
					{
						// The idle check below compares against decode time, so the decode time is
						// stored here rather than the pts.
						lastCaptionDTS = amfPacketPts;
						queueMessage(pts, seiMessage);
					}
				}

			// strip out the CEA608 packets if the option is enabled
			if(removeExistingCEA608)
			{
				// Messages are queued before they are removed from the set, so stripping them from
				// the outgoing video still leaves them to be decoded.
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);
				seiMessages.setModified(true);
			}
			
			// Flushing by decode time holds back entries whose pts is ahead because of frame
			// reordering. A message queued at 1066 stays queued while packets at decode time 1033
			// arrive, and is decoded once a packet at 1066 or later comes in.
			flushMessagesUpTo(amfPacketPts);
			
			long curTime = amfPacket.getAbsTimecode();
			// Once no caption has been seen for idleTimeToFlushDecoder of timecode, the parser is
			// flushed on this packet and on every later packet until a caption arrives again. For
			// example, with lastCaptionDTS 5000 and an idle time of 3000, the flush starts at
			// 8000.
			if (lastCaptionDTS+idleTimeToFlushDecoder <= curTime)
			{
				parser.flush();
			}

			if (parser.hasPendingCaption())
			{
				// notify of caption listeners
				notifyCaptionsAdded(parser.getPendingCaptions());
			}
			if (parser.hasPendingXDSData())
			{
				// notify of XDS listeners
				notifyXDSAdded(parser.getPendingXDSData());
			}
		}
		catch (Exception e)
		{
			// The exception is caught per packet, so one malformed packet does not stop the
			// listener from handling later packets.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(978/148, "")+e.toString(),e);
			e.printStackTrace();
		}
	}
	
    /**
     * Messages with the same pts are appended to one list in arrival order, and the list is
     * created on first use.
     */
    private final void queueMessage(long pts, H264SEIMessage seiMessage)
    {
    	H264SEIMessages messagesForId = pendingMessages.get(pts);
    	
    	if(messagesForId == null)
    	{
    		messagesForId = new H264SEIMessages();
    		pendingMessages.put(pts, messagesForId);
    	}

    	messagesForId.addMessage(seiMessage);
    }

    /**
     * Decodes and removes every queued entry with a key at or below curPTS, oldest first. Entries
     * with later keys stay queued for a later packet.
     */
    private final void flushMessagesUpTo(long curPTS)
    {
    	if (pendingMessages.isEmpty())
    		return;

    	// Keys are copied out before anything is removed, because removing from the map while
    	// iterating its key set would throw ConcurrentModificationException. The break is valid
    	// because a sorted map yields its keys in ascending order.
    	Set<Long> keys = pendingMessages.keySet();
    	ArrayList<Long> sorted = new ArrayList<Long>();

    	for (Long key : keys)
    	{
    		if(key > curPTS)
    			break;
    		else
	    		sorted.add(key);
    	}

    	for (Long key : sorted)
    	{
    		if(key > curPTS)
    			break;
    			
    		// Removing the entry before decoding it means each queued message is decoded only
    		// once, and it uses its own pts as its time.
    		H264SEIMessages curList = pendingMessages.remove(key);
    		if(curList.isEmpty())
    			continue;
    		
    		int messageCount = curList.getMessageCount();
    		for(int m=0; m<messageCount; m++)
    		{
    			H264SEIMessage curMessage = curList.getMessage(m);
    			decodeCaptions(key, curMessage);
    		}
    	}
    }
    
	/**
	 * Reads a caption payload in this order: seven skipped bytes, one byte that is read but not
	 * checked, a flags byte, one more skipped byte, then three-byte command triplets. Valid
	 * triplets become one TimedTextCEA608 timed at DTS, which goes to the parser.
	 */
	private final void decodeCaptions(long DTS, H264SEIMessage seiMessage)
	{
		boolean ccValid = true;
		try
		{
	        byte[] ccData = seiMessage.getPayloadBuffer();
	        int captionLen = ccData.length;
	        int offset = seiMessage.getPayloadOffset();  // skip header

	        if (log608AsRaw)
	        {
	            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("",235/43),stream.getContextStr(),DebugUtils.formatBytesInSingleRow(ccData, offset, captionLen)));
	        }
	        
	        // check for the minimum number of bytes in a complete CC packet
	        if (offset + 10 > captionLen)
	        	return;

	        // check for the header byte
	        offset += 7; // skip header field 
	        byte header = ccData[offset++];
	        byte headerBits = ccData[offset++];

	        // Bit 0x40 of the flags byte must be set, otherwise the payload is dropped. The low
	        // five bits give the triplet count; for example, 0x43 gives 3 triplets, which need 9
	        // more bytes.
	        boolean hasMarkerBit = (headerBits & 0x40) > 0;
	        boolean hasEmMarkerBit = (headerBits & 0x20) > 0;
	        int commandCount = (headerBits & 0x1F);

	        if (!hasMarkerBit)
	        	return;

	        offset++; // skip the byte before the command data

	        // This bound check keeps every triplet read inside the buffer, so a count larger than
	        // the payload drops the whole message.
	        if (offset + commandCount*3 > captionLen)
	        {
	        	return;
	        }
			
	        ArrayList<CEA608Command> commandList = new ArrayList<CEA608Command>();

	        for (int i=0;i<commandCount;i++)
	        {
		        byte ccHeaderByte = ccData[offset++];
				// Bit 0x04 of the first triplet byte marks it valid. Invalid triplets still use up
				// their two data bytes, so the offset stays aligned for the next triplet.
				boolean isCEAData = ((ccHeaderByte & 0x04) > 0);
				short ccData1 = (short)(ccHeaderByte & 0x03);// cc_type;

				if (isCEAData)
				{
	                // The two data bytes are packed high byte first, with parity bits kept; for
	                // example, 0x94 and 0x2C become 0x942C, which is a negative short.
	                short data1 = (short)((ccData[offset++] << 8)&0xff00);
	                short data2 = (short)((ccData[offset++] & 0x00ff));
	                short ccData2 = (short)(data1 | data2);
					commandList.add(new CEA608Command(ccData1 ,ccData2));
				}
				else
					offset += 2; // skip the data bytes of a triplet that is not valid
	        }

	        if (ccValid)
	        {
	        	if (!commandList.isEmpty())
	        	{	
	        		// Start and end are both set to the packet time; the parser works out how long
	        		// each caption lasts.
	        		TimedTextCEA608 pCCDecoderObject = new TimedTextCEA608(DTS, DTS, commandList.toArray(new CEA608Command[commandList.size()]));
					if (log608AsSCC && pCCDecoderObject.hasParseableCommands())
		        	{
		        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("",23+22),stream.getContextStr(),pCCDecoderObject.getSCCRepresentation()));
		            }
					// Captions this produces are not returned here. onVideoH264Packet collects
					// them afterwards through hasPendingCaption.
					parser.processNext(pCCDecoderObject);
	        	}
	        }
	        else if (maximumWarnMessages <= 0 || numLogMessages < maximumWarnMessages)
	        {
	        	String byteDumpString = DebugUtils.formatBytes(ccData, seiMessage.getPayloadOffset(), seiMessage.getPayloadLen(), false);
	        	WMSLoggerFactory.getLogger(loggerClass).warn(
	        			String.format(JSON.concat("",4+17), JSON.concat("",799/252), stream.getContextStr(), byteDumpString));
	        	numLogMessages++;
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(32+98, "")+e.toString(),e);
			e.printStackTrace();
		}
	}
	
	@Override
	public IMediaStream getStream()
	{
		return stream;
	}
	
}
