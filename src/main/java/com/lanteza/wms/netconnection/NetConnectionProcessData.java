/*
 * Turns the raw bytes received on a connection into complete chunked messages and acts on each
 * one. Bytes left over from the previous call are put in front of the new bytes, and any tail that
 * cannot be parsed yet is saved back on the connection. Each chunk id keeps its own AMFObj, which
 * holds the header fields and the chunks collected so far until the message is full. A full
 * message is handled by type: audio, video and data go to the media stream, control messages are
 * handled inline, and commands, data and shared-object messages become RequestFunctions passed to
 * NetConnectionProcessFunctions. Protocol 4 uses WOWZSession headers; any other protocol uses the
 * one-byte basic header, whose top bits give the header length.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	
	/**
	 * Logs the client id, then closes the connection. An exception from close is logged and not
	 * rethrown, so a caller inside the parse loop still reaches its own break or continue.
	 */
	private static void closeConnection(INetConnection vhost)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.concat("", 31 - 9)+vhost.getClientId());
		if (vhost != null)
		{
			try
			{
				vhost.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(82 + 112, ""), e);
			}
		}
	}

	
	/**
	 * totalLen is the number of new bytes that end at inBytes' limit. functions gathers the
	 * RequestFunctions built here; partial ones are moved to the connection before returning.
	 * inBytes is released on every path.
	 */
	public static void processNextRequest(INetConnection vhost, ByteBuffer inBytes, int pageLen, int totalLen, List functions)
	{
		byte[] bytes = null;
		int pos = 0;
		int len = 0;

		try
		{
			int cid = 0;			
			byte[] leftOverData = vhost.getLeftOverData();
			int leftOverCID = vhost.getLeftOverCID();
			// Stored leftovers are cleared before parsing starts, so after this call the only
			// leftover state is whatever the end of this method saves.
			vhost.clearLeftOverData();
			
			if (leftOverData != null)
			{
				// The leftover and the new bytes are joined into one array that starts at pos 0;
				// for example, 5 leftover bytes plus 100 new bytes gives len 105.
				len = leftOverData.length + totalLen;
				bytes = new byte[len];
				System.arraycopy(leftOverData, 0, bytes, 0, leftOverData.length);
				inBytes.position(inBytes.limit() - totalLen);
				inBytes.get(bytes, leftOverData.length, totalLen);
			}
			else
			{
				len = totalLen;

				try
				{
					bytes = inBytes.array();			
					// With no leftover, parsing reads the backing array in place. pos is the first
					// new byte and len becomes an end index: a limit of 300 with totalLen 100
					// gives pos 200 and len 300.
					pos = inBytes.limit() - totalLen;
					len += pos;
				}
				catch (Exception e)
				{
					// no accessible backing array, copy below
				}
				
				if (bytes == null)
				{
					// If array() throws, the new bytes are copied instead, so pos stays 0 and len
					// is totalLen.
					bytes = new byte[totalLen];					
					inBytes.position(inBytes.limit() - totalLen);
					inBytes.get(bytes);
				}
			}
			
			int readLen = 0;

			
			// processFuncs maps each chunk id to its function under construction. It starts with
			// the partial functions saved by the previous call, which are also put back into
			// functions.
			HashMap processFuncs = new HashMap();
			
			// Copy partial functions
			Map m = vhost.getPartialFunctions();
			Set kset = m.keySet();
			Iterator ikset = kset.iterator();
			while (ikset.hasNext())
			{
				Integer repcnum = (Integer)ikset.next();
				processFuncs.put(repcnum, m.get(repcnum));
				functions.add(m.get(repcnum));
			}
			vhost.clearPartialFunctions();
			
			// This list is indexed by chunk id and kept on the connection, so a message split
			// across calls keeps its header and its collected bytes.
			List amfObjs = vhost.getReqAMFObjs();

			boolean closeVhost = false;
			
			MediaStreamMap streams = vhost.getStreams();

			IMediaStream stream = null;
			// prevStreamIdx lets consecutive media messages for the same stream id skip the stream
			// lookup.
			int prevStreamIdx = -1;
			int streamIdx = -1;


			int appChunkSize = vhost.getReceiveChunkSize();
				
			AMFObj amfObj = null;

			int prevCid = -1;
			
			int type = 0;
			
			int protocol = vhost.getProtocol();
			WOWZSession rtmpSession = vhost.getWowzSession();

			while (true)
			{
				// savePos lets an incomplete header or chunk rewind, so those bytes are saved as
				// leftover rather than lost.
				int savePos = pos;				
				if (protocol == 4) // WOWZ framing
				{
					WOWZHeader header = null;
					// A leftOverCID of 0 or more means the previous call stopped in the middle of
					// that chunk's payload. The payload then continues with no header, and the id
					// is reset so this happens only once.
					if (leftOverCID >= 0)
					{
						cid = leftOverCID;
						leftOverCID = -1;
					}
					else
					{
						header = rtmpSession.parseHeader(bytes, pos, len-pos);
						if (header == null)
							break;
						
						int headerSize = rtmpSession.getHeaderSize(header.flags);
					
						// If the header plus up to 512 payload bytes is not yet present, the loop
						// stops before pos moves, so the whole header stays as leftover.
						if (pos + headerSize + Math.min(header.size, 512) > len)
							break;					
						
						pos += headerSize;
				
						
						WOWZProtocolMsgResponse rtmpProcessResult = rtmpSession.handleMessage(header, bytes, pos, Math.min(header.size, 512));
						// Action 2 is fatal: it is logged and the connection is closed, but
						// parsing continues.
						if (rtmpProcessResult.action == 2)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.concat("", 51 * 49)+rtmpProcessResult.description);
							closeConnection(vhost);
						}
						
						if (header.isProtocol)
						{
							
							rtmpProcessResult = rtmpSession.handleProtocolMessage(header, bytes, pos, Math.min(header.size, 512));
							
							if (rtmpProcessResult.action == 2)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.concat("", 57 * 43)+rtmpProcessResult.description);
								closeConnection(vhost);
							}
							// Protocol messages are consumed by the session; their payload, capped
							// at 512, is skipped and parsing moves on.
							pos += Math.min(header.size, 512);
							continue;
						}
						cid = header.cid;
					}
					
					if (prevCid != cid)
					{
						// Finds or creates the AMFObj for this chunk id, padding the list with
						// nulls so that index cid exists.
						amfObj = cid < amfObjs.size() ? (AMFObj)amfObjs.get(cid) : null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, vhost.getObjectEncoding());
							while (amfObjs.size()<=cid)
								amfObjs.add(null);
							amfObjs.set(cid, amfObj);
						}
						prevCid = cid;
					}
					
					if (header != null)
					{
						// A new header replaces size, type and source, applies the timecode as
						// absolute or as a delta, and discards any bytes collected so far.
						amfObj.setSize(header.size);
						amfObj.setType(header.type);
						amfObj.setSrc(header.src);
						if (header.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(header.timecode);
						else
							amfObj.incAbsTimecode(header.timecode);
						amfObj.clearByteContainer();
					}

					type = amfObj.getType();
					streamIdx = amfObj.getSrc();	
					// readLen is the number of bytes still missing from the message.
					readLen = amfObj.getSize() - amfObj.getByteContainerLevel();					
				
					// A negative value means more bytes were collected than the size allows. The
					// first time, the connection is closed and the loop stops; once it is already
					// closed, the value is treated as 0.
					if (readLen<0){
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.concat("", 362 / 63)+readLen);
						 if(!closeVhost)
						 {
							 closeConnection(vhost);
							 closeVhost=true;
							 break;
						 }
						readLen= 0;
					}
					
					
					
					// Takes only what is in the buffer and records the chunk id, so the next call
					// continues this payload without reading a header.
					if (readLen>(len-pos))
					{
						readLen = len-pos;
						leftOverCID = cid;
					}
				}
				else		
				{
					int headerSize = 1; // byte
					// The top two bits choose the full header length, counting the basic byte: 00
					// gives 12, 01 gives 8, 10 gives 4 and 11 gives 1. The four cases cover every
					// value of the mask.
					switch (bytes[pos] & 0xC0)
					{
						case 0x00: // 00xxxxxx
							headerSize = 12;
							break;
						case 0x40: // 01xxxxxx
							headerSize = 8;
							break;
						case 0x80: // 10xxxxxx
							headerSize = 4;
							break;
						case 0xC0: // 11xxxxxx
							headerSize = 1;
							break;
						default:
							String s = Integer.toHexString(0x000000FF&bytes[pos]);
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.indexOf(45 - 24, "")+s+Base64.indexOf(124 - 11, "")+pos);
							if (!closeVhost)
							{	
								closeConnection(vhost);
								closeVhost = true;
							}
							break;									
					}
	
					int extraBytes = 0;
					// The low six bits are the chunk id. The values 0 and 1 mean the id is 64 plus
					// the next 1 or 2 bytes, so 0x00 followed by 0x05 gives cid 69. pos is left on
					// the last id byte so that the pos++ below steps past it.
					cid = bytes[pos]&0x3f; // 00111111 chunk id
					
					if (cid<=1)
					{
						pos++;
						extraBytes = cid+1;
						if (pos + extraBytes > len){
							pos = savePos;
							break;
						}
						cid = 64+BufferUtils.byteArrayToInt(bytes, pos, extraBytes,true);
						pos+=extraBytes-1; // skip cid id
					}

					if (prevCid != cid)
					{
						amfObj = cid < amfObjs.size() ? (AMFObj)amfObjs.get(cid) : null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, vhost.getObjectEncoding());
							while (amfObjs.size()<=cid)
								amfObjs.add(null);
							amfObjs.set(cid, amfObj);
						}
						prevCid = cid;
					}
					
						
					// The rest of the header must be present, or the chunk is rewound and kept as
					// leftover.
					if (pos + headerSize+extraBytes > len){
						pos = savePos;
						break;
					}
					pos++;


					long timecodeL = -1;

					
					if (headerSize >= 4)
					{
						// Headers of 4 bytes or more carry a 3-byte timestamp. The value 0xFFFFFF
						// marks a 4-byte extended timestamp that follows the header.
						timecodeL = BufferUtils.byteArrayToInt(bytes, pos, 3, false);
						
						amfObj.setLongTimecode(timecodeL == 0x00FFFFFF);
						pos+=3;
					}
					
					// Headers of 8 bytes or more add a 3-byte length and a 1-byte type; 12-byte
					// headers also add a 4-byte stream id, stored as the source.
					if (headerSize >= 8)
					{
						int readLenX = BufferUtils.byteArrayToInt(bytes, pos, 3, false);
						pos+=3;
						amfObj.setSize(readLenX);
						amfObj.setType(0x000000FF & bytes[pos++]);
					}
					if (headerSize == 12)
					{
						amfObj.setSrc(BufferUtils.byteArrayToInt(bytes, pos, 4, true));
						pos+=4;
					}

					// long time code
					if (amfObj.isLongTimecode())
					{
						// The extended timestamp is read whenever the AMFObj's flag is set,
						// including on 1-byte continuation headers. The flag is cleared when the
						// message completes.
						if (pos + 4 > len)
						{
							pos = savePos;
							break;
						}
						timecodeL = BufferUtils.byteArrayToLong(bytes, pos, 4, false);
						amfObj.setTimecode(timecodeL);
						pos+=4;
					}
					
					type = amfObj.getType();
					streamIdx = amfObj.getSrc();	
					readLen = appChunkSize;
					
	    	    	if (headerSize>=4)
	    	    	{
						// A header of 4 bytes or more starts a new message, so any partly
						// collected bytes are dropped.
						amfObj.clearByteContainer();
	    	    	}
					
					readLen = amfObj.getSize() - amfObj.getByteContainerLevel();
					
					if (readLen<0){
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.concat("", 116 + 34)+readLen);
						 if(!closeVhost)
						 {
							 closeConnection(vhost);
							 closeVhost=true;
							 break;
						 }
						readLen= 0;
					}
					
					// One chunk carries at most the receive chunk size, so a 300-byte message with
					// chunk size 128 arrives as 128, 128 and 44 bytes.
					if (readLen>appChunkSize)
						readLen = appChunkSize;

					// In this framing the whole chunk payload must be present, or the entire chunk
					// is rewound to leftover.
					if(pos + readLen > len )
					{
						pos = savePos;
						break;
					}

					// A 1-byte header carries no timestamp, so the stored one is reused. Headers
					// of 4 and 8 bytes store their value as the chunk timecode.
					if (timecodeL == -1)
					{
						timecodeL = amfObj.getTimecode();
					}
					else if (headerSize < 12 && !amfObj.isLongTimecode())
					{
						amfObj.setTimecode(timecodeL);
					}
					
    	    	
					// The message timecode is applied only on the first chunk of each message.
					if (amfObj.isByteContainerEmpty())
					{
						
						long frameTC = amfObj.getAbsTimecode();
						if(amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(timecodeL);
							JSON.concat("", 1193 / 180);
						}
						else if(headerSize == 12)
						{
							
							// Check if the timecode has overflowed
							
							long tc1 = amfObj.getAbsTimecode();
						    long tc2 = tc1 & 0xFFFFFFFFFF000000L;
						    long tc3 = tc1 & 0x0000000000FFFFFFL;
						    
						    if ((tc2 > 0) && (tc3 <= 250) && (timecodeL >= 0xFFFF06L))
						    {
						        long tc = tc2 - 0x01000000L + timecodeL;
						        
						        amfObj.setAbsTimecodeLong(tc);
						        JSON.concat("", 47 * 59);
						        WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.indexOf(43 * 53, "") + tc2+JSON.concat("", -63 - -15)+tc3+Base64.indexOf(86 - 15, "")+timecodeL+Base64.indexOf(43 * 63, "")+tc);
						    }
						    else
						    {
						        amfObj.setAbsTimecodeShort(timecodeL);
						    
						        // When the absolute time was 0 before, the value is also stored as
						        // the chunk timecode.
						        if (frameTC == 0)
						        {
							        amfObj.setTimecode(timecodeL);
						        }						        
						        Base64.indexOf(26 - 14, "");
						    }
						    
						}
						else
						{
							// For 4- and 8-byte headers the timestamp is a delta added to the
							// absolute time.
							amfObj.incAbsTimecode(timecodeL);
							Base64.indexOf(40 + 119, "");
						}
					}
				}
				


				List chunks = null;
				AMFObjChunk chunk0 = null;
				boolean isLastChunk = false;
				
				amfObj.addChunk(bytes, pos, readLen);

			    amfObj.incByteContainerLevel(readLen);

			    // Once the message is full, its chunks and first chunk are taken for dispatch, and
			    // the container and extended-timestamp flag are reset for the next message on this
			    // id.
			    isLastChunk = amfObj.isByteContainerFull();
			    if (isLastChunk)
				{
					chunks = amfObj.getChunks();
					if (chunks.size() > 0)						
						chunk0 = (AMFObjChunk)chunks.get(0);
					amfObj.clearByteContainer();
			    	amfObj.setLongTimecode(false);
				}
				
				if (isLastChunk)
				{
					// audio (8), video (9), data AMF0 (18), data AMF3 (15)
					if ((type == IVHost.CONTENTTYPE_AUDIO || type == IVHost.CONTENTTYPE_VIDEO || type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3) && streamIdx>0)
					{
						if (streamIdx != prevStreamIdx)
						{
							IMediaStream targetStream = ((NetConnection)vhost).getTargetStream();
							if (targetStream!=null)
								stream = targetStream;
							else
								stream = streams.getStream(vhost, streamIdx);
						}
						
						if (stream!=null)
						{
							prevStreamIdx = streamIdx;
				
							int amfSize = amfObj.getSize();
						
							// The size and timecode are set and the packet is started before each
							// chunk is appended; every chunk's length is added to the connection's
							// media byte count.
							if (type == IVHost.CONTENTTYPE_AUDIO)
							{
								stream.setAudioSize(amfSize);
								stream.setAudioTC(amfObj.getAbsTimecode());
								stream.startAudioPacket();
								Iterator it = chunks.iterator();
								while(it.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk)it.next();
									stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)vhost).incrementMediaInBytes(chunk.len);
								}
							}
							else if (type == IVHost.CONTENTTYPE_VIDEO)
							{
								stream.setVideoSize(amfSize);
								stream.setVideoTC(amfObj.getAbsTimecode());
								stream.startVideoPacket();
								Iterator it = chunks.iterator();
								while(it.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk)it.next();
									stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)vhost).incrementMediaInBytes(chunk.len);
								}
							}
							else if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
							{
								stream.setDataType(type);
								stream.setDataSize(amfSize);
								stream.setDataTC(amfObj.getAbsTimecode());
								stream.startDataPacket();
								Iterator it = chunks.iterator();
								while(it.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk)it.next();
									stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)vhost).incrementMediaInBytes(chunk.len);
								}
							}
						}
						else
						{
							// Resetting this forces a fresh lookup for the next media message.
							prevStreamIdx = -1;
						}
					}
					// Control messages read their fields only from the first chunk.
					if (type != IVHost.CONTENTTYPE_AUDIO && type != IVHost.CONTENTTYPE_VIDEO)
					{
						if (type == 3) // acknowledgement
						{
							int repcnum = 0;
							if (chunk0!=null)
								repcnum = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset);
						}

						// set chunk size
						else if (type == 1) 
						{
							if (chunk0!=null)
							{
								// A new chunk size of 0 or less is ignored. The value is stored on
								// the connection, so later calls split chunks by it.
								int newChunkSize = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset);
								if (newChunkSize > 0)
									appChunkSize = newChunkSize;
							}
							vhost.setReceiveChunkSize(appChunkSize);							
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(JSON.concat("", 81 - 21)+appChunkSize);
						}
						
						/*
						 * User control message: two bytes of event type followed by the event data.
						 * eventType 3 (set buffer length): streamID (4 bytes), bufferLen (4 bytes)
						 * eventType 6 (ping request), eventType 7 (ping response): timestamp (4 bytes)
						 */
						else if (type == 4)
						{
							int cmdType = 0;
							if (chunk0!=null)
								cmdType = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset, 2);
							// A set-buffer-length event is rebuilt as an AMF0 command on the given
							// stream id and dispatched at once.
							if(cmdType == 0x03) // buffer size
							{
								int bufferStreamId = 0;
								int bufferLen = 0;
								if (chunk0!=null)
								{
									bufferStreamId = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset + 2, 4);
									bufferLen = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset + 6, 4);
								}
								// deliver the buffer length to the stream as an AMF0 command
								AMFDataList bufferParams = new AMFDataList();
								bufferParams.add(new AMFDataItem(Base64.indexOf(17 - -10, "")));
								bufferParams.add(new AMFDataItem(0.0));
								bufferParams.add(new AMFDataItem());
								bufferParams.add(new AMFDataItem((double)bufferLen));
								byte[] bufferData = bufferParams.serialize();
								RequestFunction bufferFunc = new RequestFunction();
								bufferFunc.setSize(bufferData.length);
								bufferFunc.setSrc(bufferStreamId);
								bufferFunc.setType(IVHost.CONTENTTYPE_FUNCTION);
								bufferFunc.setTimecode(amfObj.getAbsTimecode());
								bufferFunc.setWmsNumber(cid);
								bufferFunc.addData(bufferData, 0, bufferData.length);
								List bufferFunctions = new ArrayList();
								bufferFunctions.add(bufferFunc);
								NetConnectionProcessFunctions.processFunctions(vhost, bufferFunctions);
							}
							else if (cmdType == 0x06) // ping request
							{
								int pingTime = 0;
								if (chunk0!=null)
									pingTime = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset + 2, 4);
								byte[] pingResponse = {};
								ResponseFunction respFunc = new ResponseFunction(vhost);
								respFunc.addBytes(pingResponse);
								// A ping request queues a response function on the connection.
								vhost.getRespFunctions().add(respFunc);
							}
							else if (cmdType == 0x07) // ping response
							{
								int pingTime = 0;
								if (chunk0!=null)
									pingTime = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset + 2, 4);
								// The peer's ping timestamp is passed to the connection's ping
								// tracking.
								vhost.handlePingResult(pingTime, true);
							}
						}
						
					}	
		
					// command (AMF0 20, AMF3 17), data (AMF0 18, AMF3 15), shared object (AMF0 19, AMF3 16)
					if (type == IVHost.CONTENTTYPE_FUNCTION || type == IVHost.CONTENTTYPE_FUNCTION3 || type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3 || type == IVHost.CONTENTTYPE_SHAREDOBJECTS || type == IVHost.CONTENTTYPE_SHAREDOBJECTS3)
					{
						RequestFunction func = (RequestFunction)processFuncs.get(new Integer(cid));
						// A message of this kind with size 0 or less is fatal: the connection is
						// closed and the loop stops.
						if(amfObj.getSize() <= 0)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.concat("", -55 - -47)+type+JSON.concat("", 1430 / 241)+amfObj.getSize());
							if (!closeVhost)
							{	
								closeConnection(vhost);
								closeVhost = true;
								break;
							}
						}
						// Every complete message gets a new function built from the AMFObj header
						// fields; it is added to functions only when its size is above 0.
						boolean createNewFunc = (func==null);
						// a complete message always starts a new function
						if (!createNewFunc)
							createNewFunc = true;
						if (createNewFunc)
						{	
							func = new RequestFunction();
							func.setSize(amfObj.getSize());
							
							func.setSrc(amfObj.getSrc());
							func.setType(type);
							func.setTimecode(amfObj.getAbsTimecode());
							func.setWmsNumber(cid);
							processFuncs.put(new Integer(cid), func);
							if (amfObj.getSize() > 0)
								functions.add(func);
						}
						
						if (func != null)
						{
							Iterator it = chunks.iterator();
							while(it.hasNext())
							{
								AMFObjChunk chunk = (AMFObjChunk)it.next();
								func.addData(chunk.buffer, chunk.offset, chunk.len);
							}
							
							// The function is dispatched right away, then removed from both
							// functions and processFuncs.
							if (isLastChunk)
							{
								List newFunctions = new ArrayList();
								newFunctions.add(func);
								NetConnectionProcessFunctions.processFunctions(vhost, newFunctions);
								functions.remove(func);
								processFuncs.remove(new Integer(cid));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.concat("", 510 / 84));
						}
					}
					
				}

				// Moves past this payload; the loop ends once the buffer is used up.
				pos+=readLen;
				
				
				if (pos>=len)
					break;				
			}
			
			if (pos<len)
			{
				// The unparsed tail is saved together with the chunk id whose payload is still
				// open. If everything was consumed but a payload is unfinished, only the id is
				// saved.
				vhost.setLeftOverData(bytes, pos, len-pos, leftOverCID);
			}
			else if (leftOverCID >= 0)
			{
				vhost.setLeftOverData(null, 0, 0, leftOverCID);
			}

			// move partial functions
			Iterator it = functions.iterator();
			while(it.hasNext())
			{
				RequestFunction func = (RequestFunction)it.next();
	    		if (func.isPartial())
	    		{
	    			vhost.addPartialFunction(new Integer(func.getWmsNumber()),func);	    	    		
	    			it.remove();
	    		}								
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.concat("", 63 - 1), e);
		}
		finally
		{
			inBytes.release();
		}
	}

}
