/*
 * Turns the raw bytes a client sends into protocol messages and routes each one.
 * processNextRequest first joins any bytes left from the previous read with the new buffer, giving
 * one or two ContentChunk views. It then walks these views chunk by chunk, reading either a
 * protocol-4 header through WOWZSession or an RTMP chunk header. Each payload slice is appended to
 * a per-chunk-stream AMFObj kept in the client's request list. A completed AMFObj goes to one or
 * more handlers by type: media streams for audio, video and data, client settings for control
 * messages, and RequestFunction objects passed to flushFunction for functions, data and shared
 * objects. Incomplete headers, incomplete chunks and unfinished functions are saved on the client
 * for the next call.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Static message-parsing routines. TIMEROLLOVERSLOP is the window, in timecode units, on each side
 * of the 24-bit timestamp wrap in which a fresh absolute timestamp is placed before the wrap
 * rather than after it.
 */
public class RequestProcessData { public static final long TIMEROLLOVERSLOP = 250L;
	/**
	 * When true, audio or video messages whose stream id is zero or negative are moved to stream
	 * id 1 and logged. This is checked both while reading a full header and again for every chunk.
	 */
	public static boolean INTELCESHACK = false;
	
	/**
	 * When set, the first complete video message is held in the pending fields, messages 2 through
	 * 599 are not written, and at the 600th the held message is written ahead of it. Being static,
	 * this state is shared by every client that calls in.
	 */
	private static boolean bufferVideoFrames = false;
	private static long videoFrameCount = 0;
	private static int pendingVideoSize = 0;
	private static long pendingVideoTimecode = 0;
	private static int pendingVideoHeaderSize = 0;
	/**
	 * Size, absolute timecode, header size and payload slices of the held-back video message; all
	 * are reset once it is written.
	 */
	private static List<AMFObjChunk> pendingVideoChunks = new ArrayList<AMFObjChunk>();
	
	/**
	 * A view of bytes to parse. Parsing runs from index up to myDataLen, an end offset rather than
	 * a length: for a view on the receive buffer it is the start offset plus the byte count.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	
	/**
	 * Closes the client's I/O session, ignoring any error from the close, and then removes the
	 * client from the vhost. Parsing in the caller goes on after this returns.
	 */
	protected static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.indexOf(57 - -49, "") + client.getClientId());
		if (vhost == null || client == null)
			return;
		IoSession ioSession = client.getIoSession();
		if (ioSession != null)
		{
			try
			{
				ioSession.close();
			}
			catch (Exception e)
			{
			}
		}
		// Runs even when the session close threw, so the vhost never keeps a client whose session
		// was asked to close.
		vhost.removeClient(client.getClientId());
	}
	
	/**
	 * Only a function whose data is complete is processed: it is passed alone to processFunctions
	 * and taken out of functionList, so the final sweep in processNextRequest does not save it
	 * again as partial. A partial function stays in the list.
	 */
	public static void flushFunction(IVHost vhost, Client client, List functionList, RequestFunction inReqFunc)
	{
    	if (!inReqFunc.isPartial())
    	{
			List finalFunctions = new ArrayList();
    		finalFunctions.add(inReqFunc);
    		RequestProcessFunctions.processFunctions(vhost, client, finalFunctions);
    		functionList.remove(inReqFunc);
    		client.touch();
    	}
	}

	/**
	 * New bytes start at offset index in inBuffer's backing array and number myDataLen. Complete
	 * functions go to functionList. Any exception is logged rather than thrown, and inBuffer is
	 * always released.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer inBuffer, int index, int myDataLen, List functionList)
	{		
		int errCode = 0;
		
		try
		{
	    	byte[] leftOverData = client.getLeftOverData();
	    	int leftOverMissing = client.getLeftOverMissing();
	    	int leftOverCID = client.getLeftOverCID();
	    	// Leftover state is consumed here and saved again at the end only if this call also
	    	// stops mid-header or mid-chunk.
	    	client.clearLeftOverData();
	    	inBuffer.position(0);
	    	int leftoverSize = index; 
	    	byte[] inBufferData = inBuffer.array();
	    	int inBufferSize = myDataLen;
	    	
	    	ContentChunk cc[] = null;
	    	
	    	if (leftOverData != null)
	    	{
	    		// Example: 10 leftover bytes missing 6, and 20 new bytes from offset 0. cc[0]
	    		// becomes the 16-byte finished chunk, and cc[1] views the receive array from
	    		// offset 6 to 20. If exactly 6 new bytes arrived, cc[0] alone is built.
	    		if (leftOverMissing > 0 && leftOverMissing <= inBufferSize)
	    		{
	    			// combine the two data packets
	    			cc = new ContentChunk[leftOverMissing < inBufferSize ? 2 : 1];
	    			
	    			cc[0] = new ContentChunk();
	    			cc[0].myDataLen = leftOverData.length + leftOverMissing;
	    			cc[0].myData = new byte[cc[0].myDataLen];
	    			System.arraycopy(leftOverData, 0, cc[0].myData, 0, leftOverData.length);
	    			System.arraycopy(inBufferData, leftoverSize, cc[0].myData, leftOverData.length, leftOverMissing);
	    			// the second packet starts at an offset into the new one
	    			if (cc.length > 1)
	    			{
		    			cc[1] = new ContentChunk();
		    			cc[1].myDataLen = leftoverSize + inBufferSize;
		    			cc[1].myData = inBufferData; 
		    			cc[1].index = leftoverSize + leftOverMissing;
	    			}
	    		}
	    		else
	    		{
	    			// Used when leftover bytes hold only part of a header (missing is 0) or when
	    			// the new bytes still do not finish the chunk. Everything is appended, for
	    			// example 10 + 20 = 30 bytes, and parsing restarts at the first leftover byte.
	    			cc = new ContentChunk[1];
	    			
	    			cc[0] = new ContentChunk();
	    			cc[0].myDataLen = leftOverData.length + inBufferSize;
	    			cc[0].myData = new byte[cc[0].myDataLen];
	    			System.arraycopy(leftOverData, 0, cc[0].myData, 0, leftOverData.length);
	    			System.arraycopy(inBufferData, leftoverSize, cc[0].myData, leftOverData.length, inBufferSize);
	    		}
	    	}
	    	else
	    	{
    			cc = new ContentChunk[1];
    			
    			cc[0] = new ContentChunk();
    			cc[0].myDataLen = leftoverSize + inBufferSize;
    			cc[0].myData = inBufferData;
    			cc[0].index = leftoverSize;
	    	}
	    	
	    	// Functions left partial by earlier calls are copied into a local map keyed by chunk
	    	// stream id and re-listed, so new chunks can extend them. The client's map is cleared
	    	// now and refilled from whatever is still partial at the end.
	    	Map partialFunctions = new HashMap();
	    	Map tempPartialFunctions = client.getPartialFunctions();
	    	for (Object key : tempPartialFunctions.keySet()) 
	    	{
	    		partialFunctions.put(key, tempPartialFunctions.get(key));
	    		functionList.add(tempPartialFunctions.get(key));
			}
	    	client.clearPartialFunctions();
	    	
	    	// Indexed by chunk stream id and kept on the client between calls; each entry holds
	    	// that chunk stream's last header fields and its collected payload.
	    	List reqAMFObjs = client.getReqAMFObjs();
	    	
	    	IApplicationInstance appInstance = client.getAppInstance();
	    	MediaStreamMap streams = null;
	    	if (appInstance != null)
	    		streams = appInstance.getStreams();
	    	
			AMFObj amfObj = null;
			int dataSize;
			
			int src = -1;

			int offsetSize = 0;
			long timecode = -1;
			
			int type = 0;
			
			int payloadSize = 0;
			
			int curAmt = 0;
			
			// A local copy so that a set-chunk-size message takes effect for later chunks in this
			// same buffer.
			int receiveChunkSize = client.getReceiveChunkSize();
			
		    IMediaStream stream = null;
		    // Src of the stream last resolved, so that consecutive media messages on the same src
		    // skip the lookup.
		    int lastStream = -1;

		    int lastcid = -1;
		    int cid = -1;
		    
			int index2;
			byte[] ba;
			
			int prot = client.getProtocol();
			
			WOWZSession wowzSession = client.getWowzSession();
			for (int i = 0; i < cc.length; i++)
			{
				index = cc[i].index;
				ba = cc[i].myData;
				myDataLen = cc[i].myDataLen;
				
				while (true)
				{
					// Start of the current header, used to rewind when the header or chunk is
					// incomplete and as the start of the hex dump in error logs.
					index2 = index;
					leftOverMissing = 0;
					
					offsetSize = 0;
					if (prot == 4)
					{
						WOWZHeader header = null;
					
						// A previous call stopped inside a protocol-4 payload on this id, so the
						// bytes here continue that payload without a header.
						if (leftOverCID >= 0)
						{
							cid = leftOverCID;
							leftOverCID = -1;
						}
						else
						{
							// A null header means too few bytes; breaking with index unchanged
							// keeps them as leftover for the next call.
							header = wowzSession.parseHeader(ba, index, myDataLen-index);
							if (header == null)
							{
								break;
							}
							offsetSize = wowzSession.getHeaderSize(header.flags);
							// The body handled here is capped at 512 bytes, and the header plus
							// that capped body must be fully present before anything is consumed.
							int size2 = Math.min(header.size,512);
							
							if (index+offsetSize+size2 > myDataLen)
							{
								break;
							}
							
							index += offsetSize;
							        		        	
							WOWZProtocolMsgResponse response = wowzSession.handleMessage(header, ba, index, size2);
							// Action 2 kills the connection after logging; parsing continues over
							// the rest of the buffer.
							if (response.action == 2)
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.concat("", 11 * 29) + response.description);
								killConnection(vhost,client);
							}
							
							// Protocol messages are handled by the session alone and skipped,
							// never entering an AMFObj.
							if (header.isProtocol)
							{
								response = wowzSession.handleProtocolMessage(header, ba, index, Math.min(header.size,512));
								if (response.action == 2)
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(58 - -18, "") + response.description);
									killConnection(vhost,client);
								}
								
								index += Math.min(header.size,512);
								continue;
							}
							
							cid = header.cid;
						}
					    
						if (lastcid != cid)
				    	{
				    		amfObj = null;
				    		if (cid < reqAMFObjs.size())
				    		{
					    		amfObj = (AMFObj)reqAMFObjs.get(cid);
				    		}
				    		
				    		if (amfObj == null)
				    		{
					    		amfObj = new AMFObj(cid, client.getObjectEncoding());
					    		while (reqAMFObjs.size() <= cid)
					    			reqAMFObjs.add(null);
					    		reqAMFObjs.set(cid, amfObj);
				    		}
				    		
				    		lastcid = cid;
				    	}
								
						// Header fields are stored only when a header was just parsed; a resumed
						// payload reuses the stored ones. The timecode is either absolute or a
						// delta added to the stored absolute value.
						if (header != null)
						{
							amfObj.setSize(header.size);
							amfObj.setType(header.type);
							amfObj.setSrc(header.src);
							if (header.isTimecodeAbs)
								amfObj.setAbsTimecodeLong(header.timecode);
							else
								amfObj.incAbsTimecode(header.timecode);
						}
						
						src = amfObj.getSrc();
						type = amfObj.getType();
						
						// Bytes still expected for this message: the declared size minus the bytes
						// already collected.
						payloadSize = amfObj.getSize() - amfObj.getByteContainerLevel(); 
						
						// Negative means more bytes were collected than declared. This logs up to
						// 128 bytes from the header start as hex, kills the connection and takes
						// no payload.
						if (payloadSize < 0)
						{														
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.concat("", 37 * 41);
		
							String errMsg3="";
							if (index2 >= 0)
							{
								int msgSize = 128;
								if (msgSize > myDataLen - index2)
									msgSize = myDataLen - index2;
								if (msgSize > 0)
									errMsg3 = BufferUtils.encodeHexString(ba, index2, msgSize);
							}
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(648 / 133, "") + 
									client.getClientId() + "" + flashVer + JSON.concat("", 6 + 6) + offsetSize + "" + amfObj.getByteContainerLevel() + "" + errMsg3);
							
							if (errCode == 0)
								errCode = 1;
							killConnection(vhost,client);
							payloadSize = 0;
						}
				    	
				    	curAmt = payloadSize;
				    							    	
				    	// When only part of the payload is here, all of it is taken and the id is
				    	// kept so the next call resumes this payload.
				    	if (payloadSize > myDataLen - index)
				    	{
				    		curAmt = myDataLen - index;
				    		leftOverCID = cid;
				    	}
				    	
					}
					else		// RTMP chunk header
					{
						offsetSize = 1;
						
						// The top two bits select the RTMP header form: type 0 is 12 bytes, 1 is
						// 8, 2 is 4 and 3 is only the one basic-header byte.
						switch (ba[index] & 0xc0)
						{
							case 0x00:
								offsetSize = 12;
								break;
							case 0x40:
								offsetSize = 8;
								break;
							case 0x80:
								offsetSize = 4;
								break;
							case 0xc0:
								offsetSize = 1;
								break;
							default:
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = JSON.concat("", 846 / 144);
		
								String errMsg3="";
								if (index2 >= 0)
								{
									int msgSize = 128;
									if (msgSize > myDataLen - index2)
										msgSize = myDataLen - index2;
									if (msgSize > 0)
										errMsg3 = BufferUtils.encodeHexString(ba, index2, msgSize);
								}
								
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.concat("", 1027 / 247) + 
										client.getClientId() + "" + flashVer + JSON.concat("", 27 * 27) + (ba[index] & 0xc0) + JSON.concat("", 1207 / 187) + errMsg3);
								
								if (errCode == 0)
									errCode = 1;
								killConnection(vhost,client);
								break;
						}
						
						int tempIndex = 0;

						// The low six bits give the chunk stream id; 0 and 1 mean one or two more
						// id bytes follow, which are added to 64. Example: a first byte at offset
						// 100 with id 0 reads byte 101, index ends at 101, and the index++ below
						// moves past it.
						cid = ba[index] & 0x3f;
						if (cid <= 1)
						{
							index++;
							tempIndex += cid + 1;
							if (index + tempIndex > myDataLen)
							{
								index = index2;
								break;
							}
							cid = 64+BufferUtils.byteArrayToInt(ba, index, tempIndex, true);
							index += tempIndex - 1;
						}

				    	if (lastcid != cid)
				    	{
				    		amfObj = null;
				    		if (cid < reqAMFObjs.size())
				    		{
					    		amfObj = (AMFObj)reqAMFObjs.get(cid);
				    		}
				    		
				    		if (amfObj == null)
				    		{
					    		amfObj = new AMFObj(cid, client.getObjectEncoding());
				    		
					    		while (reqAMFObjs.size() <= cid)
					    			reqAMFObjs.add(null);
					    			
					    		reqAMFObjs.set(cid, amfObj);
				    		}
				    		
				    		lastcid = cid;
				    	}
				    	
				    	// The whole header must be present; otherwise rewind and keep it as
				    	// leftover, with no missing count, so the next call appends all new bytes.
				    	if (index + offsetSize + tempIndex > myDataLen)
				    	{
				    		index = index2;
				    		break;
				    	}
				    	
				    	index++;
				    	
				    	timecode = -1;
						// 3-byte timestamp; the value 0xffffff flags a 4-byte extended timestamp
						// read below.
						if (offsetSize >= 4)
						{
							timecode = BufferUtils.byteArrayToInt(ba, index, 3, false);
							amfObj.setLongTimecode(timecode == 0x00ffffff);
							index += 3;
						}
				    	
						// 3-byte message length followed by a 1-byte message type.
						if (offsetSize >= 8)
						{
							dataSize = BufferUtils.byteArrayToInt(ba, index, 3, false);
							index += 3;
							amfObj.setSize(dataSize);
							amfObj.setType( ba[index] & 0xff );
							index += 1;
						}
						
				    	if (offsetSize == 12)
				    	{
							// 4-byte message stream id, present only in the 12-byte form.
							src = BufferUtils.byteArrayToInt(ba, index, 4, true);
							
							if (INTELCESHACK && src <= 0 && (amfObj.getType() == IVHost.CONTENTTYPE_AUDIO || amfObj.getType() == IVHost.CONTENTTYPE_VIDEO))
							{
								src = 1;
								WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.concat("", 3 - -9) + amfObj.getType());
							}
							amfObj.setSrc(src);
							index += 4;
				    	}

						if (INTELCESHACK && amfObj.getSrc() <= 0 && (amfObj.getType() == IVHost.CONTENTTYPE_AUDIO || amfObj.getType() == IVHost.CONTENTTYPE_VIDEO))
						{
							amfObj.setSrc(1); 
							WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.indexOf(49 * 25, "") + amfObj.getType());
						}

						// The extended flag is kept on the AMFObj, so continuation chunks of that
						// message also carry the 4 extra bytes. The flag is cleared when the
						// message completes.
						if (amfObj.isLongTimecode())
						{
							if (index + 4 > myDataLen)
							{
								index = index2;
								break;
							}
							
							timecode = BufferUtils.byteArrayToLong(ba, index, 4, false);
							index += 4;
						}

						src = amfObj.getSrc();
						type = amfObj.getType();
						
						// One chunk carries at most receiveChunkSize payload bytes, and fewer when
						// the message has fewer bytes left.
						curAmt = receiveChunkSize;
						
						// A header with a timestamp starts a new message, dropping any payload
						// collected for this chunk stream.
						if (offsetSize >= 4)
						{
							amfObj.clearByteContainer();
						}
						
						payloadSize = amfObj.getSize() - amfObj.getByteContainerLevel(); 
						
						if (payloadSize < 0)
						{														
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.concat("", 35 - -31);
		
							String errMsg3="";
							if (index2 >= 0)
							{
								int msgSize = 128;
								if (msgSize > myDataLen - index2)
									msgSize = myDataLen - index2;
								if (msgSize > 0)
									errMsg3 = BufferUtils.encodeHexString(ba, index2, msgSize);
							}
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(54 + 18, "") + 
									client.getClientId() + "" + flashVer + JSON.concat("", 45 * 63) + offsetSize + "" + amfObj.getByteContainerLevel() + "" + errMsg3);
							
							if (errCode == 0)
								errCode = 1;
							killConnection(vhost,client);
							payloadSize = 0;
						}
						
						if (curAmt > payloadSize)
							curAmt = payloadSize;
						// Example: curAmt 128 with 50 bytes left after the header gives
						// leftOverMissing 78. The header is kept as leftover, and the next call
						// completes the chunk if at least 78 bytes arrive.
						if (index + curAmt > myDataLen)
						{
							leftOverMissing = curAmt - (myDataLen - index);
							index = index2;
							break;
						}
						
						// A 1-byte header reuses the stored timecode. A 4- or 8-byte header stores
						// its delta for later 1-byte headers, unless the timestamp was extended.
						if (timecode == -1)
							timecode = amfObj.getTimecode();
						else if (offsetSize < 12 && !amfObj.isLongTimecode())
							amfObj.setTimecode(timecode);
						
				    	// The absolute timecode moves only on the first chunk of a message.
				    	if (amfObj.isByteContainerEmpty())
				    	{
				    		long testAbsTC = amfObj.getAbsTimecode();
				    		
				    		String errMsg = "";
				    		if (amfObj.isLongTimecode())
				    		{
								amfObj.setAbsTimecodeLong(timecode);
								errMsg = Base64.indexOf(33 * 15, "");
			    			}
				    		else
					    	{
					    		if (offsetSize == 12)
					    		{
									long tempAbsTimecode = amfObj.getAbsTimecode();
					    			long tempAbsTimecodeMajor = tempAbsTimecode & ~0xffffffL;							    				    			
					    			long tempAbsTimecodeMinor = tempAbsTimecode & 0x000000ffffffL;
					    			
					    			long origTimecode = timecode;
					    			
					    			// a short timecode just before the 24-bit rollover while the absolute timecode has already wrapped
					    			if (tempAbsTimecodeMajor > 0 && tempAbsTimecodeMinor <= TIMEROLLOVERSLOP && timecode > (0x00ffffff-TIMEROLLOVERSLOP))
					    			{
					    				long newTimecode = tempAbsTimecodeMajor - 0x01000000L + timecode;
										amfObj.setAbsTimecodeLong(newTimecode);
										errMsg = JSON.concat("", 7 - -6);
										WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.indexOf(-24 - 43, "") + tempAbsTimecodeMajor + Base64.indexOf(-36 - -25, "") + tempAbsTimecodeMinor + Base64.indexOf(59 * 25, "") + origTimecode + Base64.indexOf(29 + 100, "") + newTimecode);
					    			}
					    			else
					    			{
										amfObj.setAbsTimecodeShort(timecode);
										// For the first message on a chunk stream, the stored
										// timecode also takes this value.
										if (testAbsTC == 0)
											amfObj.setTimecode(timecode);
										errMsg = JSON.concat("", -56 - 43);
					    			}
					    		}
					    		else
					    		{
									// 4- and 8-byte headers carry a delta that is added to the
									// absolute timecode.
									amfObj.incAbsTimecode(timecode);
									errMsg = JSON.concat("", 60 - -17);
					    		}
					    	}
				    	}				
					}
					
					List reqAmfByteArrayContainer = null;
					// A per-client count of chunks, stamped on the AMFObj to show how many chunks
					// ago it last got data.
					long chunkCounter = client.incAndGetLastReqChunkCounter();
					AMFObjChunk chunk = null;
			    	amfObj.addChunk(ba, index, curAmt);
			    	amfObj.incByteContainerLevel(curAmt);
			    	amfObj.setChunkCounter(chunkCounter);
			    	boolean allDataReceived = amfObj.isByteContainerFull();
			    	// Once full, the slices are taken for routing, the first one is kept for
			    	// control messages, and the AMFObj is reset for its next message.
			    	if (allDataReceived)
			    	{
			    		reqAmfByteArrayContainer = amfObj.getChunks();
			    		if (reqAmfByteArrayContainer.size() > 0)
			    			chunk = (AMFObjChunk)reqAmfByteArrayContainer.get(0);
			    		amfObj.clearByteContainer();
			    		amfObj.setLongTimecode(false);
			    	}

					// every 100 chunks, check to see if any amfObjs have a high pending read bytes
			    	if (chunkCounter % 100 == 0)
			    	{
			    		long totalPendingReadBytes = 0;
			    		long thisPendingReadBytes = 0;
			    		long maxPendingChunkCounters = 0;
			    		for (Iterator iter = reqAMFObjs.iterator(); iter.hasNext();)
						{
			    			AMFObj testAmfObj = (AMFObj)iter.next();
			    	    	if (testAmfObj == null)
			    	    		continue;
				    		long byteContainerLevel = testAmfObj.getByteContainerLevel();
				    		if (byteContainerLevel <= 0)
				    			continue;
				    		
				    		totalPendingReadBytes += byteContainerLevel;
				    		
				    		long testChunkCounter = testAmfObj.getChunkCounter();
				    		// skip those recently touched
				    		if (testChunkCounter == chunkCounter)
				    			continue;
				    		// ignore control channels
				    		int amfObjId = testAmfObj.getId();
				    		if (amfObjId <= 63)
				    			continue;
				    		
				    		long thisPendingChunkCounters = chunkCounter - testChunkCounter;
				    		if (thisPendingChunkCounters > maxPendingChunkCounters)
				    		{
				    			maxPendingChunkCounters = thisPendingChunkCounters;
				    		}
				    		thisPendingReadBytes += byteContainerLevel;
						}
			    		
			    		long maxPendingReadBytes = client.getMaximumPendingReadBytes();
			    		if (maxPendingReadBytes > 0 && thisPendingReadBytes > maxPendingReadBytes)
			    		{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.indexOf(19 * 3, "");
			    			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(111 + 61, "") + 
			    					client.getClientId() + "" + flashVer + Base64.indexOf(100 + 94, "") +
			    					type + Base64.indexOf(33 * 31, "") + amfObj.getSize() + Base64.indexOf(599 / 151, "") + thisPendingReadBytes + "" + 
			    					maxPendingReadBytes);			    		
			    			killConnection(vhost,client);
			    		}
			    	}


			    	if (allDataReceived)
			    	{
					    if (type == IVHost.CONTENTTYPE_AUDIO || type == IVHost.CONTENTTYPE_VIDEO || type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
					    {
					    	// Media routing needs a nonzero message stream id, and the stream must
					    	// belong to this client. On any other owner the stream is dropped and
					    	// lastStream reset, forcing a fresh lookup next time.
					    	if (src > 0)
					    	{
					        	if (src != lastStream)
					        	{
					        		stream = streams.getStream(client, src);
					        	}
					        	if (stream != null)
					        	{
						        	IClient streamClient = stream.getClient();
						        	if (streamClient != null && streamClient.getClientId() != client.getClientId())
						        		stream = null;
					        	}
					        	
								if (stream != null)
								{
									lastStream = src;
									
									dataSize = amfObj.getSize();

									long aTC = 0;
									
								    if (type == IVHost.CONTENTTYPE_AUDIO)
								    {
								    	stream.setAudioSize(dataSize);
								    	aTC = amfObj.getAbsTimecode();
								    	stream.setAudioTC(aTC);
								    	stream.setHeaderSize(offsetSize);
								    	// Each stream packet is opened with size, absolute
								    	// timecode and header size before its payload slices are
								    	// added, in order.
								    	stream.startAudioPacket();
										for (Iterator iter = reqAmfByteArrayContainer.iterator(); iter.hasNext();)
										{
											AMFObjChunk tempchunk = (AMFObjChunk)iter.next();
									    	stream.addAudioData(tempchunk.buffer, tempchunk.offset, tempchunk.len);
										}
								    }
								    else if (type == IVHost.CONTENTTYPE_VIDEO)
								    {
								    	boolean writeNormalVideoPacket = true;

								    	if (bufferVideoFrames)
								    	{
								    		videoFrameCount++;
								    		if (videoFrameCount == 1)
								    		{
								    			pendingVideoSize = dataSize;
								    			pendingVideoTimecode = amfObj.getAbsTimecode();
								    			pendingVideoHeaderSize = offsetSize;
												pendingVideoChunks.addAll(reqAmfByteArrayContainer);
												
												writeNormalVideoPacket = false;
								    		}
								    		else if (videoFrameCount < 600)
								    		{
								    			writeNormalVideoPacket = false;
								    		}
								    		else
								    		{
								    			if (pendingVideoSize != 0)
								    			{
								    		    	stream.setVideoSize(pendingVideoSize);
								    		    	stream.setVideoTC(pendingVideoTimecode);
								    		    	stream.setHeaderSize(pendingVideoHeaderSize);
								    		    	stream.startVideoPacket();
													for (Iterator iter = pendingVideoChunks.iterator(); iter.hasNext();)
													{
														AMFObjChunk tempchunk = (AMFObjChunk)iter.next();
												    	stream.addVideoData(tempchunk.buffer, tempchunk.offset, tempchunk.len);
													}
													
													pendingVideoSize = 0;
													pendingVideoTimecode = 0;
													pendingVideoHeaderSize = 0;
													pendingVideoChunks.clear();
								    			}
								    		}
								    	}
								    	
								    	if (writeNormalVideoPacket)
								    	{
									    	stream.setVideoSize(dataSize);
									    	aTC = amfObj.getAbsTimecode();
									    	stream.setVideoTC(aTC);
									    	stream.setHeaderSize(offsetSize);
									    	stream.startVideoPacket();
		
											for (Iterator iter = reqAmfByteArrayContainer.iterator(); iter.hasNext();)
											{
												AMFObjChunk tempchunk = (AMFObjChunk)iter.next();
										    	stream.addVideoData(tempchunk.buffer, tempchunk.offset, tempchunk.len);
											}
								    	}
									    
								    }
								    else 
								    {
								    	
									    if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
									    {
											stream.setDataType(type);
									    	stream.setDataSize(dataSize);
									    	aTC = amfObj.getAbsTimecode();
									    	stream.setDataTC(aTC);
									    	stream.setHeaderSize(offsetSize);
									    	stream.startDataPacket();
											for (Iterator iter = reqAmfByteArrayContainer.iterator(); iter.hasNext();)
											{
												AMFObjChunk tempchunk = (AMFObjChunk)iter.next();
										    	stream.addDataData(tempchunk.buffer, tempchunk.offset, tempchunk.len);
											}
									    }
								    }
	
								    // Increment media bytes in
								    int mediaBytesIn = dataSize+offsetSize+0;
								    // Counts payload, header and one byte for each full chunk-size
								    // step. Example: 1000 bytes, header 12, chunk size 128 gives
								    // 1000 + 12 + 7 = 1019.
								    mediaBytesIn += (dataSize/receiveChunkSize);
							    	client.incrementMediaInBytes(mediaBytesIn);
							    	stream.incrementMediaInBytes(mediaBytesIn);
								}					        		
								else
								{
									lastStream = -1;
								}
					    	}
					    }

			    		// Non-media types are handled here; data types, already routed to a stream
			    		// above, are also treated as functions below.
			    		if (type != IVHost.CONTENTTYPE_AUDIO && type != IVHost.CONTENTTYPE_VIDEO)
			    		{
							if (type == IVHost.CONTENTTYPE_SETCHUNKSIZE)
						    {
						    	if (chunk != null)
						    	{
						    		// The first four payload bytes give the new chunk size;
						    		// non-positive values keep the old one, and the result is
						    		// stored for later calls.
						    		int newReceiveChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
						    		if (newReceiveChunkSize > 0)
						    			receiveChunkSize = newReceiveChunkSize;
						    	}
						    	client.setReceiveChunkSize(receiveChunkSize);
						    }
							else if (type == IVHost.CONTENTTYPE_WATCHDOG)
						    {
						    	int sentHeaderByteCount = 0;
						    	if (chunk != null)
						    	{
						    		sentHeaderByteCount = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
						    	}
						    }
						    else if (type == IVHost.CONTENTTYPE_BUFFERSIZE)
						    {
						    	int subType = 0;
						    	if (chunk != null)
						    		subType = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);
		
						    	if (subType == 3)
						    	{
						    		int streamId = 0;
						    		int bufferTimeMs = 0;
						    		if (chunk != null)
						    		{
							    		streamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
							    		bufferTimeMs = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+6, 4);
						    		}
						    		
						    		if (streamId == 0)
						    		{
						    			// Stream id 0 sets the client buffer time. Any other id
						    			// builds a four-item AMF function call carrying the buffer
						    			// time, which is flushed at once as a function on that
						    			// stream.
						    			client.setBufferTime(bufferTimeMs);
						    		}
						    		else
						    		{
							    		AMFDataList list = new AMFDataList();
							    		list.add(new AMFDataItem(JSON.concat("", 55 * 49)));
							    		list.add(new AMFDataItem(0.0));
							    		list.add(new AMFDataItem());
							    		list.add(new AMFDataItem((double) bufferTimeMs));
							    		byte[] outBuffer2 = list.serialize();
							    		
							    		RequestFunction requestFunction = new RequestFunction();
							    		requestFunction.setSize(outBuffer2.length);
							    		requestFunction.setSrc(streamId);
							    		requestFunction.setType(IVHost.CONTENTTYPE_FUNCTION);
							    		requestFunction.setTimecode(amfObj.getAbsTimecode());
							    		requestFunction.setWmsNumber(cid);
		
							    		requestFunction.addData(outBuffer2, 0, outBuffer2.length);
							    		
							    		functionList.add(requestFunction);
		
							    		flushFunction(vhost,client,functionList,requestFunction);
						    		}
						    	}
						    	else if (subType == 6)
						    	{
						    		int tempSeekTime = 0;
						    		if (chunk != null)
						    			tempSeekTime = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
						    		
									byte[] ytesToSend = new byte[0];
										
									ResponseFunction function = new ResponseFunction(client);
									function.addBytes(ytesToSend);
									client.getRespFunctions().add(function);
						    	}
						    	else if (subType == 7)
						    	{
						    		int requestTime = 0;
						    		if (chunk != null)
						    			requestTime = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);

									client.handlePingResult(requestTime, true);
						    	}
						    }
						    else if (type == IVHost.CONTENTTYPE_FUNCTION || type == IVHost.CONTENTTYPE_FUNCTION3 || type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3 || type == IVHost.CONTENTTYPE_SHAREDOBJECTS || type == IVHost.CONTENTTYPE_SHAREDOBJECTS3)
						    {
					    		Integer pktCid = new Integer(cid);
					    		// Functions under construction are keyed by chunk stream id.
					    		RequestFunction requestFunction = (RequestFunction)partialFunctions.get(pktCid);
		
					    		// A declared size of zero or less logs the payload in hex and
					    		// kills the connection.
					    		if (amfObj.getSize() <= 0)
					    		{
					    			String flashVer = client.getFlashVer();
					    			if (flashVer == null)
					    				flashVer = Base64.indexOf(37 - -35, "");
	
					    			String errMsg2 = "";
					    			if (index2 >= 0 && chunk != null)
					    				errMsg2 = BufferUtils.encodeHexString(chunk.buffer, chunk.offset, chunk.len);
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.concat("", -58 - 40) + 
											client.getClientId() + "" + flashVer + JSON.concat("", 23 * 63) + type + Base64.indexOf(19 - 17, "") + 
											amfObj.getSize() + "" + errMsg2);
									if (errCode == 0)
										errCode = 1;
									killConnection(vhost,client);
					    		}
	
					    		
					    		boolean isNewFunction = requestFunction == null;
					    		if (!isNewFunction)
					    		{
					    			isNewFunction = true;
					    		}
					    		if (isNewFunction)
					    		{
					    			requestFunction = new RequestFunction();
					    			requestFunction.setSize(amfObj.getSize());
					    			requestFunction.setSrc(amfObj.getSrc());
					    			requestFunction.setType(type);
					    			requestFunction.setTimecode(amfObj.getAbsTimecode());
					    			requestFunction.setWmsNumber(cid);
					    			requestFunction.setHeaderSize(offsetSize);
					    			
						    		partialFunctions.put(pktCid, requestFunction);
						    		// Only functions with a positive size enter functionList, so
						    		// processing and the final sweep see only those.
						    		if (amfObj.getSize() > 0)
						    			functionList.add(requestFunction);
					    			
					    		}
					    		if (requestFunction != null)
					    		{
						    		for (Iterator iter = reqAmfByteArrayContainer.iterator(); iter.hasNext();)
									{
										AMFObjChunk tempchunk = (AMFObjChunk)iter.next();
										requestFunction.addData(tempchunk.buffer, tempchunk.offset, tempchunk.len);
									}
						    		if (allDataReceived)
						    		{
						    			// Once the message is complete it leaves the partial map,
						    			// and flushFunction processes it now if it reports itself
						    			// no longer partial.
						    			partialFunctions.remove(pktCid);
						    		}
	
						    		flushFunction(vhost,client,functionList,requestFunction);
	
					    		}
					    		else
					    		{
				    				WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(620 / 134, ""));
				    				if (errCode == 0)
				    					errCode = 1;
					    		}
						    }
			    		}
			    	}
			    	
			    	// Moves past this chunk's payload; reaching the end of the view ends this
			    	// chunk pass.
			    	index += curAmt;
			    	if (index >= myDataLen)
			    		break;
				}
				
				// Unparsed bytes are saved with their missing count and pending id; with no bytes
				// left, only the id of an unfinished protocol-4 payload is kept.
				if (index < myDataLen)
				{
					client.setLeftOverData(ba, index, myDataLen - index, leftOverMissing, leftOverCID);
				}
				else if (leftOverCID >= 0)
				{
					client.setLeftOverData(null, 0, 0, 0, leftOverCID);
				}
			}
				
			
        // Functions still partial are stored on the client by chunk stream id and removed, so the
        // caller's list holds only the rest.
        for (Iterator i = functionList.iterator(); i.hasNext();) {
        	RequestFunction requestFunction = (RequestFunction)i.next();
        	if (requestFunction.isPartial())
        	{
				client.addPartialFunction(new Integer(requestFunction.getWmsNumber()), requestFunction);
        		i.remove();
        	}
        }
		
		}
		
		catch (Exception ex)
		{
    		// Exceptions are logged, not rethrown, so the caller gets no error signal.
    		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(54 - 38, ""), ex);
		}
		finally
		{
			// The buffer is released on every path, so the caller must not use it after this
			// returns.
			inBuffer.release();
		}
	}

	
}
