/*
 * Relays DVR-recorded packets to a repeater client, one batch per call to the stream-based play
 * method. Each call asks the DVR stream manager for repeater items starting at nextSequence,
 * serializes them with the repeater shared secret, and passes each to packetOutput. packetOutput
 * frames a packet either through a WOWZ session or as chunk headers followed by payload split into
 * chunkMaxSize pieces. State kept between calls (nextSequence, lastPacketizerId, lastSendTime, the
 * one-shot log flags) decides whether a call resends the initial items, continues the sequence, or
 * adds a heartbeat. init must run before play, and close releases the repeater stream lock taken
 * on the first play.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Player with no direct playback of its own; the output-stream play overload does all the work,
 * and the other play overloads are no-ops returning 0 or true.
 */
public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
	private boolean debugLogging = false;

	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence number of the next repeater item to request; -1 means start over, set whenever the
	 * packetizer id changes.
	 */
	private long nextSequence = -1;
	/**
	 * Shared scratch buffer for chunk header bytes; packetOutput writes up to 12 header bytes into
	 * it, so it must hold at least 12.
	 */
	private byte[] workBuffer = null;

	private int sendChunkSize = 0;
	/**
	 * Packetizer id seen on the previous play call; starts at -1 so the first call takes the
	 * initial-items path.
	 */
	private int lastPacketizerId = -1;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * These flags make the stream lock and the two log messages happen once, until the flag is
	 * re-armed.
	 */
	private boolean firstPlay = true;
	private boolean streamManagerMissing = true;
	private boolean encryptionErrorPending = true;
	
	/**
	 * Milliseconds of silence before a heartbeat item is sent; zero or less turns heartbeats off.
	 */
	private int heartbeatIntervalMs = 4000;
	/**
	 * Time of the last non-empty send; -1 means nothing sent yet, which also holds back
	 * heartbeats.
	 */
	private long lastSendTime = -1L;
	private String contextStr = "";
	
	@Override
    public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		// Base init runs first; getContextStr and buildContextStr below depend on mediaStream and
		// appInstance being set here.
		super.init(stream, streamMap);
		
		this.mediaStream = stream;
		packetizerName = this.mediaStream.getLiveStreamPacketizer();
		repeaterName = this.mediaStream.getLiveStreamRepeater();
		appInstance = streamMap.getAppInstance();
		
        WMSProperties props = appInstance.getDvrProperties();
		String sPropName = Base64.indexOf(45 - -33, "");
		// Heartbeat interval and debug flag come from the application's DVR properties, keeping
		// the field values as defaults when absent.
		heartbeatIntervalMs = props.getPropertyInt(sPropName, heartbeatIntervalMs);

		sPropName = JSON.concat("", 44 - 23);
		debugLogging = props.getPropertyBoolean(sPropName, debugLogging);
		// The live packetizer is looked up by the repeater name, not the packetizer name; this
		// decides whether the first play locks repeater streams.
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
		contextStr = buildContextStr();
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 321 / 47), JSON.concat("", 25 * 19), getContextStr(), packetizerName, repeaterName, hasLivePacketizer));
		}
    }
	
	/**
	 * Releases the repeater streams locked on the first play before the base class closes.
	 */
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		
		super.close();
	}
	
	/**
	 * Grows the work buffer only when it is missing or smaller than size; it is never shrunk, so
	 * after a larger request a smaller one keeps the larger array.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean bAlloc = false;
		if (workBuffer == null)
			bAlloc = true;
		else if (workBuffer.length < size)
			bAlloc = true;
		
		if (bAlloc)
			workBuffer = new byte[size];
	}
	
    /**
     * Accepts the stream-based call but writes nothing and reports 0 bytes.
     */
    public int play(IMediaStream stream, OutputStream outputstream, AMFObj amfObject1, AMFObj amfObj1, AMFObj amfObj2, long times[])
    {
    	return 0;
    }

    /**
     * Returns the number of bytes written for one polling pass; errors are logged and the bytes
     * counted so far are returned.
     */
    public int play(OutputStream output, AMFObj amfStreamName, AMFObj amfStart, AMFObj amfDuration, long times[])
    {
    	int bytesWritten = 0;

    	// Lock is taken once per player, using the media caster name mapped from the stream name.
    	if (firstPlay)
    	{
        	if (debugLogging)
        	{
    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(27 * 13, ""), JSON.concat("", 11 * 5), getContextStr(), hasLivePacketizer));
        	}

        	if (hasLivePacketizer)
    		{
    			String playName = this.mediaStream.getName();
    			String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, playName);
    			String sourceStream = JSON.concat("", 494 / 128);
    			streamLock.lockRepeaterStreams(mediaCasterName, appInstance, this.packetizerName, this.repeaterName, sourceStream);
    		}
        	
        	firstPlay = false;
    	}
    	
		// The client's send chunk size is re-read each call, so a changed size takes effect at
		// once and grows the work buffer if needed.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
    	try
    	{
    		String streamName = this.mediaStream.getName();
    		WMSProperties appDvrProps = appInstance.getDvrProperties();
    		boolean bUseDefaultRecordingStore = appDvrProps.getPropertyBoolean(JSON.concat("", 37 * 37), false);
            // The last argument is the negation of the DVR property read just above, so enabling
            // that property flips which store the manager lookup uses.
            IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, !bUseDefaultRecordingStore);
    		if (streamManager != null)
    		{
    			IDvrStreamStore streamStore = streamManager.getDefaultStreamingStore();
        		if (streamStore != null && streamStore.canPlay())
        		{
        			String sharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
        			WMSProperties wmsProps = streamManager.getApplicationInstance().getProperties();
        			String encryptionTokenPattern = wmsProps.getPropertyStr(Base64.indexOf(45 * 43, ""), null);
        			
        			String clientID = LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr();
        			// Encrypted DVR content with no shared secret is not sent; the error is logged
        			// once and logged again only after a pass that does send.
        			if (StringUtils.isEmpty(sharedSecret) && streamStore.hasEncryption())
        			{
        				if (encryptionErrorPending)
        				{
        					String app = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
        					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(15 + 3, ""), JSON.concat("", 53 * 13), app, JSON.concat("", 484 / 107)));
        					encryptionErrorPending = false;
        				}
        			}
        			else
        			{
        				// Re-arms both one-shot log messages once a playable, sendable store is
        				// found.
        				streamManagerMissing = true;
        				encryptionErrorPending = true;

                    	List<DvrRepeaterHolder> repeaterItems = new ArrayList<DvrRepeaterHolder>();
            			int packetizerId = streamManager.getLiveStreamPacketizerId();
                		// A new packetizer id means the DVR source restarted, so the sequence is
                		// reset and the initial items are fetched instead of continuing.
                		if (lastPacketizerId != packetizerId)
                		{
                	    	if (debugLogging)
                	    	{
                    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(31 * 45, ""), Base64.indexOf(421 / 116, ""), this.mediaStream.getContextStr(), lastPacketizerId, packetizerId));
                	    	}
                	    	
                    		nextSequence = -1L;
                    		// A message item goes ahead of the initial items; its text depends on
                    		// whether a packetizer had been seen before (id above 0) or this is
                    		// the first.
                    		String hiddenText = ((lastPacketizerId > 0) ? Base64.indexOf(1168 / 248, "") : Base64.indexOf(61 - 16, ""));
                    		repeaterItems.add(DvrRepeaterHolder.createRepeaterMessage(hiddenText));
                	    	streamManager.getInitialRepeaterItems(repeaterItems);
                		}
                		else
                		{
                			// Same packetizer: fetch only items from nextSequence onward.
                			streamManager.getRepeaterItemsDvr(repeaterItems, nextSequence);
                		}
                		
                		lastPacketizerId = packetizerId;
                		
                    	// Example: interval 4000, last send 5000 ms ago, no new items and an
                    	// active manager; a heartbeat item is added and re-fetched from
                    	// nextSequence so it goes out this pass.
                    	if (heartbeatIntervalMs > 0 && repeaterItems.size() == 0 && lastSendTime > 0)
                    	{
                            long idleTime = System.currentTimeMillis() - lastSendTime;
                            if (idleTime > heartbeatIntervalMs)
                            {
                            	if (streamManager.isActive())
								{
                            		streamManager.addRepeaterHeartBeatItem();
                            		streamManager.getRepeaterItemsDvr(repeaterItems, nextSequence);
                            	}
                            }
                    	}
                		
                		int sz = repeaterItems.size();
                		if (sz > 0)
                		{
                			// Items are ordered by sequence, so the last one sets the next
                			// request; e.g. last sequence 41 gives nextSequence 42.
                			bytesWritten += sendRepeaterHolders(repeaterItems, sharedSecret, encryptionTokenPattern, clientID, output, amfStreamName, amfStart, amfDuration, times);
                			DvrRepeaterHolder holder2 = repeaterItems.get(sz - 1);
                			nextSequence = holder2.getSequence()+1;
                            lastSendTime = System.currentTimeMillis();
                		}
        			}
        		}
        		else
        		{
        			// Store missing or not playable: warns once until re-armed by a later
        			// successful pass.
        			if (streamManagerMissing)
        			{
        				String app = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
        				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(101 + 25, ""), JSON.concat("", 298 / 53), app, streamStore));
        				streamManagerMissing = false;
        			}
        		}
    		}
    		else
    		{
    			if (streamManagerMissing)
    				streamManagerMissing = false;
    		}
    	}
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(88 + 110, "")+getContextStr()+JSON.concat("", 19 * 19), ex);
        }
		return bytesWritten;
    }
    
    public boolean play(IMediaStream stream)
    {
        return true;
    }
    
    public boolean play()
    {
        return true;
    }

	/**
	 * Items whose serialize returns null are skipped; an exception stops the loop but keeps the
	 * bytes already written.
	 */
	private final int sendRepeaterHolders(List<DvrRepeaterHolder> repeaterItems, String sharedSecret, String tokenPattern, String clientID, OutputStream outputstream, AMFObj amfObject1, AMFObj amfObject2, AMFObj amfObject3, long times[])
	{
		int bytesWritten = 0;
		
		try
		{
			for(int i=0; i<repeaterItems.size(); i++)
			{
				DvrRepeaterHolder holder = repeaterItems.get(i);
				DvrRepeaterHolderSerialized holder2 = holder.serialize(sharedSecret, tokenPattern, clientID);
				if (holder2 == null)
					continue;

				bytesWritten += packetOutput(outputstream, holder2.getHeader(), holder2.getHoffset(), holder2.getHlen(), holder2.getData(), holder2.getDoffset(), holder2.getDlen(), holder2.getTimecode(), holder2.getType(), amfObject2, workBuffer, sendChunkSize);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(183 / 50, "")+getContextStr()+JSON.concat("", 123 + 20), ex);
		}
		
		return bytesWritten;
	}
	
	/**
	 * Writes one packet and returns the bytes it put on the stream, headers included; amfObject2
	 * carries the chunk stream id and the last timecode, size, type and source sent on it.
	 */
	public int packetOutput(OutputStream outputstream, byte[] hsrc, int hoffset, int hlen, byte[] dsrc, int doffset, int dlen, long timecode, int type, AMFObj amfObject2, byte[] chunkStartBuffer, int chunkMaxSize)
	{
		int bytesWritten = 0;
		
		try
		{
			int outputType = IFasterByteArrayOutputStream.getProtocol(outputstream);
			int cid = amfObject2.getId();
			int src = 1;
			int totalSize = hlen+dlen;
			// A new chunk stream, or a timecode behind the last one, forces an absolute timecode;
			// otherwise the delta is sent, e.g. last 3000 and now 5000 gives 2000.
			boolean isTimecodeAbs = amfObject2.isNew();
	        IFasterByteArrayWriteReference outbra = null;
	        if (outputstream instanceof IFasterByteArrayWriteReference)
	        	outbra = (IFasterByteArrayWriteReference)outputstream;

			if (!isTimecodeAbs)
				isTimecodeAbs = timecode < amfObject2.getAbsTimecode();
			
			long outputTimecode = 0;
			if (isTimecodeAbs)
				outputTimecode = timecode;
			else
				outputTimecode = timecode - amfObject2.getAbsTimecode();
			
			// The absolute timecode is stored before any output, so the next packet's delta is
			// measured from this one even if writing fails.
			amfObject2.setAbsTimecodeLong(timecode);
			amfObject2.setNew(false);
			
			boolean outputExtendedTimecode = false;
			long sendTimecode24 = outputTimecode & 0xffffffL;
			if (sendTimecode24 == 0xffffffL)
			{
				sendTimecode24 = 0L;
			}
			
			// When getProtocol returns 4, the packet is written through the WOWZ session as start,
			// header, header bytes, data bytes, stop, with no chunk splitting.
			if (outputType == 4)
			{
				WOWZSession wzsObj = IFasterByteArrayOutputStream.getWOWZSession(outputstream);
				
				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = outputTimecode;
				header.isTimecodeAbs = isTimecodeAbs;
				header.size = totalSize;
				header.type = type;
				header.src = src;
				header.updateFlags();
				amfObject2.setSize(totalSize);
				amfObject2.setType(type);
				amfObject2.setTimecode(isTimecodeAbs ? 0L : outputTimecode);
				amfObject2.setLastSentAbsTimecode(isTimecodeAbs);
				amfObject2.setSrc(src);
					
				bytesWritten += wzsObj.sendStart(outputstream);
				bytesWritten += wzsObj.writeHeader(outputstream, header);

				if (totalSize > 0)
				{
					if (outbra != null)
					{
						if (hlen > 0)
							outbra.write(hsrc, hoffset, hlen, true);

						if (dlen > 0)
							outbra.write(dsrc, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							outputstream.write(hsrc, hoffset, hlen);
		
						if (dlen > 0)
							outputstream.write(dsrc, doffset, dlen);
					}
					bytesWritten += totalSize;
				}
				
				bytesWritten += wzsObj.sendStop(outputstream);
			}
			else
			{
				// Builds the first chunk header in chunkStartBuffer: id byte, 3-byte timecode,
				// 3-byte big-endian size, type, then an optional 4-byte little-endian source.
				int headerOffset = 0;
				
		        chunkStartBuffer[0] = (byte) (cid & 0xff);
		        headerOffset += 1;
				// Timecodes that do not fit in 24 bits are marked with 0xFFFFFF and sent in full
				// as 4 extra bytes after the header.
				if (outputTimecode >= 0xffffffL) // 24 bits
				{
					chunkStartBuffer[1] = (byte) 0xff;
					chunkStartBuffer[2] = (byte) 0xff;
					chunkStartBuffer[3] = (byte) 0xff;
					headerOffset += 3;
					outputExtendedTimecode = true;
				}
				else
				{
					chunkStartBuffer[1] = (byte) ((sendTimecode24 >> 16) & 0xffL);
					chunkStartBuffer[2] = (byte) ((sendTimecode24 >> 8) & 0xffL);
					chunkStartBuffer[3] = (byte) ((sendTimecode24 >> 0) & 0xffL);
					headerOffset += 3;
				}
				
				chunkStartBuffer[4] = (byte) ((totalSize >> 16) & 0xff);
				chunkStartBuffer[5] = (byte) ((totalSize >> 8) & 0xff);
				chunkStartBuffer[6] = (byte) ((totalSize >> 0) & 0xff);
				headerOffset += 3;
				
				chunkStartBuffer[7] = (byte) type;
				headerOffset += 1;
				
				amfObject2.setSize(totalSize);
				amfObject2.setType(type);
				amfObject2.setTimecode(isTimecodeAbs ? 0L : outputTimecode);

				// The source is written only for absolute timecodes or a changed source, making
				// the header 12 bytes instead of 8.
				if (isTimecodeAbs || amfObject2.getSrc() != src)
				{
					chunkStartBuffer[8] = (byte) (src & 0xff);
					chunkStartBuffer[9] = (byte) ((src >> 8) & 0xff);
					chunkStartBuffer[10] = (byte) ((src >> 16) & 0xff);
					chunkStartBuffer[11] = (byte) ((src >> 24) & 0xff);
					headerOffset += 4;
				
					amfObject2.setSrc(src);
				}
					
				amfObject2.setLastSentAbsTimecode(isTimecodeAbs);

				// Ids 64 and up use a 2-byte id field (id minus 64 fits one byte) or 3 bytes when
				// above 255; e.g. id 400 gives 336, 3 bytes, low byte first.
				if (cid >= 64) // send an 2/3 byte header
				{
					int tcid = cid - 64;
					int tcidBytes = 2;
					if (tcid > 255)
						tcidBytes = 3;

					byte[] chunkWork2 = new byte[tcidBytes];
					// With the 8-byte header the format bits become 0x40; the 12-byte absolute
					// header leaves them 0.
					if (headerOffset < 12)
						chunkWork2[0] = (byte) (64 + (tcidBytes - 2));
					chunkWork2[1] = (byte) (tcid & 0xff);
					if (tcidBytes == 3)
						chunkWork2[2] = (byte) ((tcid >> 8) & 0xff);
					
					if (outbra != null)
					{
						outbra.write(chunkWork2, 0, tcidBytes, true);
						byte[] chunkWork3 = new byte[headerOffset-1];
						System.arraycopy(chunkStartBuffer, 1, chunkWork3, 0, headerOffset - 1);
						outbra.write(chunkWork3, 0, chunkWork3.length, true);
					}
					else
					{
						outputstream.write(chunkWork2, 0, tcidBytes);
						outputstream.write(chunkStartBuffer, 1, headerOffset - 1);
					}
					
					// Counts the header without its first byte, since the id bytes written just
					// before replace it.
					bytesWritten += headerOffset+tcidBytes-1;	// the first byte of the buffer is replaced by the extended id
				}
				else
				{	
					// For ids below 64 the id and format share one byte, e.g. id 3 with an 8-byte
					// header becomes 0x43.
					if (headerOffset < 12)
						chunkStartBuffer[0] = (byte) (chunkStartBuffer[0] | 0x40);
					
					if (outbra != null)
					{
						byte[] chunkWork2 = new byte[headerOffset];
						System.arraycopy(chunkStartBuffer, 0, chunkWork2, 0, headerOffset);
						outbra.write(chunkWork2, 0, chunkWork2.length, true);
					}
					else
						outputstream.write(chunkStartBuffer, 0, headerOffset);
					 
					bytesWritten += headerOffset;							
				}
		
				// Extended timecode follows the header here and again after each continuation
				// header below.
				if (outputExtendedTimecode)
				{
					chunkStartBuffer[0] = (byte) ((outputTimecode >> 24) & 0xffL);
					chunkStartBuffer[1] = (byte) ((outputTimecode >> 16) & 0xffL);
					chunkStartBuffer[2] = (byte) ((outputTimecode >> 8) & 0xffL);
					chunkStartBuffer[3] = (byte) ((outputTimecode >> 0) & 0xffL);

					if (outbra != null)
					{
						byte[] chunkWork2 = new byte[4];
						System.arraycopy(chunkStartBuffer, 0, chunkWork2, 0, 4);
						outbra.write(chunkWork2, 0, chunkWork2.length, true);
					}
					else
						outputstream.write(chunkStartBuffer, 0, 4);					
					
					bytesWritten += 4;
				}
				
				// Splits header and data bytes into chunks of at most chunkMaxSize; e.g. 10 header
				// and 300 data bytes with size 128 send 10+118, then 128, then 54.
				if (totalSize > 0)
				{
					int totalBytes = hlen+dlen;
					int srcHeaderOffset = 0;
					int srcDataOffset = 0;
	
					int chunkSize = 0;
					// do-while so the first chunk is written even though its offsets start at
					// zero.
					do
					{
						// every chunk after the first one starts with a continuation header
						if (srcHeaderOffset+srcDataOffset > 0)
						{
			        		// Continuation headers carry only format bits 0xC0 and the id, in one,
			        		// two or three bytes as for the first header.
			        		if (cid >= 64)
							{
								int tcid = cid - 64;
								int tcidBytes = 2;
								
								if (tcid > 255)
									tcidBytes = 3;
		
								chunkStartBuffer[0] = (byte) (0xc0 + (tcidBytes - 2));
								chunkStartBuffer[1] = (byte) (tcid & 0xff);
								if (tcidBytes == 3)
									chunkStartBuffer[2] = (byte) ((tcid >> 8) & 0xff);
								
								if (outbra != null)
								{
									byte[] chunkWork2 = new byte[tcidBytes];
									System.arraycopy(chunkStartBuffer, 0, chunkWork2, 0, tcidBytes);
									outbra.write(chunkWork2, 0, chunkWork2.length, true);
								}
								else
									outputstream.write(chunkStartBuffer, 0, tcidBytes);
								
								bytesWritten += tcidBytes;
			        		}
			        		else
			        		{
			        			chunkStartBuffer[0] = (byte) ((cid & 0xff) | 0xC0);
			        			
			        			if (outbra != null)
			        			{
			        				byte[] chunkWork2 = new byte[1];
			            			System.arraycopy(chunkStartBuffer, 0, chunkWork2, 0, 1);
			            			outbra.write(chunkWork2, 0, chunkWork2.length, true);
			        			}
			        			else
			        				outputstream.write(chunkStartBuffer, 0, 1);
			        			
			        			bytesWritten += 1;
			        		}
			        		
			        		if (outputExtendedTimecode)
			    			{
			        			chunkStartBuffer[0] = (byte) ((outputTimecode >> 24) & 0xffL);
			        			chunkStartBuffer[1] = (byte) ((outputTimecode >> 16) & 0xffL);
			        			chunkStartBuffer[2] = (byte) ((outputTimecode >> 8) & 0xffL);
			        			chunkStartBuffer[3] = (byte) ((outputTimecode >> 0) & 0xffL);

			        			if (outbra != null)
			        			{
			        				byte[] chunkWork2 = new byte[4];
			            			System.arraycopy(chunkStartBuffer, 0, chunkWork2, 0, 4);
			            			outbra.write(chunkWork2, 0, chunkWork2.length, true);
			        			}
			        			else
			        				outputstream.write(chunkStartBuffer, 0, 4);
			        			
			    				bytesWritten += 4;
			    			}
			        	}
						
						// The last chunk is shortened to whatever remains.
						chunkSize = chunkMaxSize;
						if (chunkSize > (totalBytes-(srcHeaderOffset+srcDataOffset)))
							chunkSize = totalBytes - (srcHeaderOffset+srcDataOffset);
						
						if (chunkSize > 0)
						{
							// Header bytes go out before data bytes, so a chunk can end inside the
							// header and the next one resumes there.
							if (srcHeaderOffset < hlen)
							{
								int headBytes = chunkSize;
								if (headBytes > (hlen-srcHeaderOffset))
									headBytes = hlen - srcHeaderOffset;
								
								if (outbra != null)
								{
									outbra.write(hsrc, hoffset + srcHeaderOffset, headBytes, true);
								}
								else
									outputstream.write(hsrc, hoffset + srcHeaderOffset, headBytes);
								
								srcHeaderOffset += headBytes;
								bytesWritten += headBytes;
								chunkSize -= headBytes;
							}
							
							// Fills the rest of the chunk from the data array once the header
							// bytes are used up.
							if (chunkSize > 0 && srcDataOffset < dlen)
							{
								int dataBytes = chunkSize;
								if (dataBytes > (dlen-srcDataOffset))
									dataBytes = dlen - srcDataOffset;

								if (outbra != null)
									outbra.write(dsrc, doffset + srcDataOffset, dataBytes, true);
								else
									outputstream.write(dsrc, doffset + srcDataOffset, dataBytes);
								
								srcDataOffset += dataBytes;
								bytesWritten += dataBytes;
								chunkSize -= dataBytes;
							}
						}
						
					} while (srcHeaderOffset+srcDataOffset < totalBytes);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(88 + 121, "")+getContextStr()+JSON.concat("", 97 + 105), ex);
		}		
		
		return bytesWritten;
	}
	
	public String getContextStr()
    {
    	return contextStr;
    }

    /**
     * Joins application name, instance name and stream name; a failure in either step is ignored,
     * keeping whatever was built before it.
     */
    private final String buildContextStr()
    {
        String ctxStr = "";
        try
        {
            if(appInstance != null)
                ctxStr = appInstance.getApplication().getName()+""+appInstance.getName();
        }
        catch(Exception e) {}

        try
        {
            if(this.mediaStream!= null)
            	ctxStr = ctxStr + "" + mediaStream.getName();
        }
        catch(Exception e) {}
        
        return ctxStr;
    }
}
