/*
 * Static helpers for a media server. The first four methods use a media reader, chosen by file
 * extension through MediaReaderFactory, to report a stored stream's duration in seconds or its
 * average bitrate, either from an IMediaStream or from a name resolved against an application
 * instance. directOutput and packetOutput write one message to an OutputStream, either through a
 * WOWZSession when the stream reports protocol 4 or as a byte-level chunked header followed by the
 * payload split into chunkSize pieces. Both read and update the per-channel state in the AMFObj,
 * so the next call can send relative timecodes and leave out an unchanged source. loadConfigFile
 * fills a StreamList's definitions from an XML file, and every method logs a failure and returns
 * zero or false rather than throwing it.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils 
{
	/**
	 * Returns the stored duration in seconds, or 0.0 when the factory has no reader for the
	 * stream's extension or any step throws; the reader is opened against the application's
	 * storage path and closed after reading the duration.
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		double durationSecond = 0.0;
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		
		try
		{		
			// The reader is picked from the virtual host's registered readers by the stream's
			// extension; a null result means none handles that extension, and the method falls
			// through to 0.0.
			IMediaReader mediaReader = com.lanteza.wms.stream.MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{			
				String streamFileName = appInstance.getStreamStoragePath();

				mediaReader.init(appInstance, stream, stream.getExt(), streamFileName, stream.getName());
				
				double durationMS = mediaReader.getDuration();
	
				// getDuration is in milliseconds, so 90500 becomes 90.5 seconds.
				durationSecond = durationMS / 1000.0;	
				
				mediaReader.close();
			}
		}
		catch(Exception e)
		{
			// The error is logged with the application instance and stream name, and the method
			// still returns the 0.0 it started with.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.concat("", 539 / 104)+appInstance+""+streamName+Base64.indexOf(82 + 57, ""), e);
		}
		
		return durationSecond;
	}
	
	/**
	 * Average bitrate in bits per second, taken from the reader's byte length over its duration;
	 * 0.0 when there is no reader, the duration is zero or an exception is thrown.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		double bitrate = 0.0;
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		
		try
		{
			IMediaReader mediaReader = com.lanteza.wms.stream.MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{	
				String streamFileName = appInstance.getStreamStoragePath();
								
				mediaReader.init(appInstance, stream, stream.getExt(), streamFileName, stream.getName());
				
				double durationMS = mediaReader.getDuration();

				double duration = durationMS / 1000.0;	
				long size = mediaReader.getLength();

				// Guards against dividing by a zero duration. Example: 3,000,000 bytes over 60.0
				// seconds gives 3,000,000 × 8 / 60 = 400,000 bits per second.
				if (duration != 0.0)
					bitrate = (size * 8.0) / duration; // bits per second
				
				mediaReader.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.concat("", 8 + 74)+appInstance+""+streamName+JSON.concat("", 40 + 44), e);
		}
		
		return bitrate;
	}

	/**
	 * Same result as the stream overload, but for a stream known only by name: the name is split
	 * into base name and extension, and a MediaStreamDisconnected is built on the application's
	 * stream map so the reader has a stream object to initialize against.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName)
	{
		double durationSecond = 0.0;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamParams = "";
		
		// decodeStreamExtension returns the base name in slot 0 and the extension in slot 1, with
		// MediaStream.BASE_STREAM_EXT passed in as the default extension.
		String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = streamInfo[0];
		streamExt = streamInfo[1];

		boolean hasPlaylistChar = streamName.indexOf(JSON.concat("", 27 * 59)) >= 0;
		int paramIndex = streamName.indexOf("");
		if (!hasPlaylistChar && paramIndex >= 0)
		{
			streamParams = streamName.substring(paramIndex+1);
			streamName = streamName.substring(0, paramIndex);
		}
		
		try
		{		
			IMediaReader mediaReader = com.lanteza.wms.stream.MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{		
				MediaStreamMap streams = appInstance.getStreams();
				// A local disconnected stream carries the name, extension and parameters into
				// mediaReader.init; it is initialized with id 0 and empty properties.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());							
				stream.setName(streamName, null, streamExt, streamParams, 0.0, -1.0, 1);

				String streamFileName = appInstance.getStreamStoragePath();

				mediaReader.init(appInstance, stream, streamExt, streamFileName, streamName);
				
				double durationMS = mediaReader.getDuration();
	
				durationSecond = durationMS / 1000.0;	
				
				mediaReader.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.concat("", 17 * 17)+appInstance+""+streamName+JSON.concat("", 117 + 60), e);
		}
		
		return durationSecond;
	}
	
	/**
	 * Bitrate counterpart of the name-based getStreamLength, using the same name decoding and
	 * disconnected-stream setup before dividing bits by seconds.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{
		double bitrate = 0.0;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamParams = "";
		
		String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = streamInfo[0];
		streamExt = streamInfo[1];
		
		boolean hasPlaylistChar = streamName.indexOf(Base64.indexOf(601 / 129, "")) >= 0;
		int paramIndex = streamName.indexOf("");
		if (!hasPlaylistChar && paramIndex >= 0)
		{
			streamParams = streamName.substring(paramIndex+1);
			streamName = streamName.substring(0, paramIndex);
		}
		
		try
		{
			IMediaReader mediaReader = com.lanteza.wms.stream.MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{	
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());							
				stream.setName(streamName, null, streamExt, streamParams, 0.0, -1.0, 1);

				String streamFileName = appInstance.getStreamStoragePath();
								
				mediaReader.init(appInstance, stream, streamExt, streamFileName, streamName);
				
				double durationMS = mediaReader.getDuration();

				double duration = durationMS / 1000.0;	
				long size = mediaReader.getLength();

				// A zero duration leaves bitrate at 0.0.
				if (duration != 0.0)
					bitrate = (size * 8.0) / duration; // bits per second
				
				mediaReader.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.indexOf(118 + 32, "")+appInstance+""+streamName+JSON.concat("", 1050 / 236), e);
		}
		
		return bitrate;
	}
	
	/**
	 * Writes one message whose type, size and timecode come from dataInfo (index 0 type, 1 size, 2
	 * timecode) and returns the bytes written, or the count reached so far if a write throws.
	 * Outside wowz mode, outputBuffer must hold at least twelve bytes, because it is the scratch
	 * space for the header.
	 */
	public static int directOutput(byte[] data, int[] dataInfo, boolean isTimecodeAbs, int src, OutputStream outputStream, AMFObj af, byte[] outputBuffer, int chunkSize) 
	{
		int outputSize = 0;
		
		try
		{
			// Masking with 0xFFFFFFFFL reads the int as unsigned, so -1 becomes 4294967295 rather
			// than a negative timecode.
			long timecode = dataInfo[2] & 0xFFFFFFFFL;
			
			int size = dataInfo[1];
			int type = dataInfo[0];
	
			boolean wowzMode = IFasterByteArrayOutputStream.getProtocol(outputStream) == 4;
	
			int id = af.getId();
			
			// a new channel always gets an absolute timecode
			boolean wasNew = af.isNew();
			if (wasNew)
				isTimecodeAbs = true;
			
			boolean largeTimecode = false;
	
			// The channel is marked used before any bytes go out, so later calls on this AMFObj
			// see it as not new even if this write fails.
			af.setNew(false);
	
			if (wowzMode)
			{
				// The session frames the message: sendStart, the header, the raw payload, then
				// sendStop, each adding its byte count to the result.
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
				WOWZHeader header = new WOWZHeader();
				header.cid = id;
				header.timecode = timecode;
				header.isTimecodeAbs = isTimecodeAbs;
				header.size = size;
				header.type = type;
				header.src = src;
				header.updateFlags();
							
				af.setSize(size);
				af.setType(type);
				af.setTimecode(timecode);
				af.setLastSentAbsTimecode(wasNew);
				af.setSrc(src);
							
				outputSize += session.sendStart(outputStream);
				outputSize += session.writeHeader(outputStream, header);
				
				if (size > 0)
				{
					outputStream.write(data, 0, size);
					outputSize += size;
				}
				
				outputSize += session.sendStop(outputStream);
			}
			else
			{
				int outSize = 0;
	
				// Header layout in outputBuffer: byte 0 channel id, bytes 1 to 3 timecode
				// big-endian, 4 to 6 payload size big-endian, 7 type, then optionally 8 to 11 the
				// source little-endian.
				outputBuffer[0] = (byte) (id & 0xFF);
	
				outSize++;
	
				// A timecode of 0xFFFFFF or more does not fit three bytes, so the field holds
				// 0xFFFFFF as a marker and the full 32-bit value is written as four extra bytes
				// after the header and after every continuation header.
				if ((timecode >= 0xFFFFFFL)) 
				{
					largeTimecode = true;
	
					outputBuffer[1] = (byte) 0xFF;
					outputBuffer[2] = (byte) 0xFF;
					outputBuffer[3] = (byte) 0xFF;
				} 
				else 
				{
					outputBuffer[1] = (byte) ((timecode >> 16) & 0xFF);
					outputBuffer[2] = (byte) ((timecode >> 8) & 0xFF);
					outputBuffer[3] = (byte) ((timecode) & 0xFF);
				}
				
				outSize += 3;
				
				outputBuffer[4] = (byte) ((size >> 16) & 0xFF);
				outputBuffer[5] = (byte) ((size >> 8) & 0xFF);
				outputBuffer[6] = (byte) ((size) & 0xFF);
				outputBuffer[7] = (byte) type;
				
				outSize += 4;
	
				// save the timecode
				af.setSize(size);
				af.setType(type);
				af.setTimecode(timecode);
	
				// The source is written only for an absolute timecode or when it differs from the
				// one last sent on this channel; otherwise the header stays at eight bytes.
				if (isTimecodeAbs || (af.getSrc() != src)) 
				{		// store source
					outputBuffer[8] = (byte) ((src) & 0xFF);
					outputBuffer[9] = (byte) ((src >> 8) & 0xFF);
					outputBuffer[10] = (byte) ((src >> 16) & 0xFF);
					outputBuffer[11] = (byte) ((src >> 24) & 0xFF);
				
					outSize += 4;
								
					af.setSrc(src);
				}
				
				// Channel ids of 64 and above take a two-byte prefix: a first byte of 64 for the
				// short eight-byte header, else 0, and a second byte of id - 64, so id 70 gives 6.
				// The rest of outputBuffer after byte 0 follows, hence the count outSize + 1.
				if (id >= 64) 
				{
					byte[] idData = new byte[2];
	
					if (outSize < 12)
						idData[0] = (byte) 64;
	
					idData[1] = (byte) (id - 64 & 0xFF);
					
					outputStream.write(idData, 0, 2);
					outputStream.write(outputBuffer, 1, outSize - 1);
	
					outputSize += outSize + 1;
				}
				else
				{
					// For ids below 64, the 0x40 bit on the first byte marks the eight-byte header
					// that leaves out the source; a twelve-byte header keeps the plain id.
					if (outSize < 12)
						outputBuffer[0] |= 0x40;
					
					outputStream.write(outputBuffer, 0, outSize);
					
					outputSize += outSize;
				}
	
				if (largeTimecode) 
				{
					outputBuffer[0] = (byte) ((timecode >> 24) & 0xFF);
					outputBuffer[1] = (byte) ((timecode >> 16) & 0xFF);
					outputBuffer[2] = (byte) ((timecode >> 8) & 0xFF);
					outputBuffer[3] = (byte) ((timecode) & 0xFF);
					outputStream.write(outputBuffer, 0, 4);
					outSize = 4;
					
					outputSize += outSize;
				}
				
				// The payload goes out in pieces of at most chunkSize bytes, each after the first
				// preceded by a continuation byte with 0xC0 set. Example: size 300, chunkSize 128
				// and id 5 write 128 bytes, 0xC5, 128 bytes, 0xC5, 44 bytes, so the payload part
				// adds 302 to the result.
				if (size > 0) 
				{
					int i = 0;
					int cnt = 0;
					
					do 
					{
						if (i > 0)
						{
							// continuation chunk header
							if (id >= 64) 
							{
								outputBuffer[0] = (byte) 0xC0;
								outputBuffer[1] = (byte) (id - 64 & 0xFF);
								outputStream.write(outputBuffer, 0, 2);
								outSize = 2;
							} 
							else
							{
								outputBuffer[0] = (byte) ((id & 0xFF) | 0xC0);
								outputStream.write(outputBuffer, 0, 1);
								outSize = 1;
							}
							
							outputSize += outSize;
							
							if (largeTimecode) 
							{
								outputBuffer[0] = (byte) ((timecode >> 24) & 0xFF);
								outputBuffer[1] = (byte) ((timecode >> 16) & 0xFF);
								outputBuffer[2] = (byte) ((timecode >> 8) & 0xFF);
								outputBuffer[3] = (byte) ((timecode) & 0xFF);
								outputStream.write(outputBuffer, 0, 4);
								outSize = 4;
								
								outputSize += outSize;
							}
						}
	
						cnt = chunkSize;
	
						// The last piece is trimmed to what remains, so i ends exactly at size and
						// the loop stops.
						if (cnt > size - i)
							cnt = size - i;
	
						outputStream.write(data, i, cnt);
						outputSize += cnt;
						i += cnt;	
					} while (i != size);					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.concat("", 744 / 228), e);
		}	
		
		return outputSize;
	}

	/**
	 * Convenience form that turns on no-copy writes whenever the stream supports them.
	 */
	public static int packetOutput(OutputStream outputStream, IMediaStream stream, AMFPacket amfPkt, long timecode, AMFObj af, byte[] outputBuffer, int chunkSize) 
	{
		return packetOutput(outputStream, stream, amfPkt, timecode, af, outputBuffer, chunkSize, true);
	}
	
	/**
	 * Writes one AMFPacket on the channel described by af, with the stream's source id, and
	 * returns the bytes written. The timecode is sent relative to the channel's last absolute
	 * timecode when possible, and af is updated so the next call can compute its delta.
	 */
	public static int packetOutput(OutputStream rawOutputStream, IMediaStream stream, AMFPacket amfPkt, long timecode, AMFObj af, byte[] outputBuffer, int chunkSize, boolean useNoCopy) 
	{
		int outputSize = 0;
		
		try
		{
			byte[] data = amfPkt.getData();
	
			int protocol = IFasterByteArrayOutputStream.getProtocol(rawOutputStream);
			boolean wowzMode = protocol == 4;
					
			int id = af.getId();
			int src = stream.getSrc();
	
			int size = (data!=null) ? data.length : 0;
			
			int type = amfPkt.getType();
	
			// send an absolute timecode if the channel is new or the timecode went backwards
			boolean wasNew = af.isNew();
			// Example: a last absolute 1000 and a timecode of 1040 send a delta of 40, with an
			// eight-byte header if the source is unchanged; a timecode of 900 is earlier, so it is
			// sent as an absolute 900 with the source included.
			if (!wasNew)
				wasNew = (timecode < af.getAbsTimecode());
	
			long sendTimecode = wasNew ? timecode : timecode - af.getAbsTimecode();
			// The absolute value is stored before anything is written, so it becomes the base for
			// the next delta whether or not this call succeeds.
			af.setAbsTimecodeLong(timecode);

			boolean relTimecode = !wasNew;

			boolean large = false;
	
			// Only the low 24 bits of the timecode to send go into the three-byte field, and the
			// all-ones value 0xFFFFFF is sent as 0.
			long timecodel = (sendTimecode & 0x0FFFFFFL);
			if (timecodel == 0xFFFFFFL)
				timecodel = 0;
	
			af.setNew(false);
			
			IFasterByteArrayWriteReference rawNoCopyOutputStream = null;
			
			// No-copy writes are used only when requested and when the stream implements
			// IFasterByteArrayWriteReference; each write below has a branch for each path.
			if (useNoCopy && rawOutputStream instanceof IFasterByteArrayWriteReference)
			{
				rawNoCopyOutputStream = (IFasterByteArrayWriteReference)rawOutputStream;
			}
			
			if (wowzMode)
			{
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(rawOutputStream);
				WOWZHeader header = new WOWZHeader();
				header.cid = id;
				// The session header carries the value to send, flagged absolute only for a new
				// channel or a timecode that went backwards.
				header.timecode = sendTimecode;
				header.isTimecodeAbs = !relTimecode;
				header.size = size;
				header.type = type;
				header.src = src;
				header.updateFlags();
							
				af.setSize(size);
				af.setType(type);
				// A new or backwards send records 0 as the channel timecode, while a relative send
				// records the delta.
				af.setTimecode(wasNew ? 0 : sendTimecode);
				af.setLastSentAbsTimecode(!relTimecode);
				af.setSrc(src);
							
				outputSize += session.sendStart(rawOutputStream);
				outputSize += session.writeHeader(rawOutputStream, header);
				
				if (size > 0)
				{
					if (rawNoCopyOutputStream!=null)
						rawNoCopyOutputStream.write(data, 0, size, true);
					else
						rawOutputStream.write(data, 0, size);
					outputSize += size;
				}
				
				outputSize += session.sendStop(rawOutputStream);
			}
			else
			{
				int outSize = 0;

				outputBuffer[0] = (byte) (id & 0xFF);
	
				outSize++;
	
				if (timecodel >= 0xFFFFFFL) 
				{
					outputBuffer[1] = (byte) 0xFF;
					outputBuffer[2] = (byte) 0xFF;
					outputBuffer[3] = (byte) 0xFF;
					large = true;
				} 
				else
				{
					outputBuffer[1] = (byte) ((timecodel >> 16) & 0xFF);
					outputBuffer[2] = (byte) ((timecodel >> 8) & 0xFF);
					outputBuffer[3] = (byte) ((timecodel) & 0xFF);
				}
				outSize += 3;
	
				outputBuffer[4] = (byte) ((size >> 16) & 0xFF);
				outputBuffer[5] = (byte) ((size >> 8) & 0xFF);
				outputBuffer[6] = (byte) ((size) & 0xFF);
				outputBuffer[7] = (byte) type;
				outSize += 4;
	
				af.setSize(size);
				af.setType(type);
				af.setTimecode(wasNew ? 0 : sendTimecode);
	
				// Source bytes follow the same rule as in directOutput: present for an absolute
				// timecode or a changed source.
				if (!relTimecode || (af.getSrc() != src)) 
				{		// store source
					outputBuffer[8] = (byte) ((src) & 0xFF);
					outputBuffer[9] = (byte) ((src >> 8) & 0xFF);
					outputBuffer[10] = (byte) ((src >> 16) & 0xFF);
					outputBuffer[11] = (byte) ((src >> 24) & 0xFF);
					outSize += 4;
					af.setSrc(src);
				}
				af.setLastSentAbsTimecode(!relTimecode);
	
				if (id >= 64)
				{
					// Ids of 64 and above take a two-byte prefix, or three bytes once id - 64
					// exceeds 255, with id - 64 stored low byte first. Example: id 400 gives 336,
					// written as 0x50 then 0x01. The leading byte, 64 or 65, is set only for the
					// short header.
					int idValue = id - 64;
					int idHeaderSize = idValue > 255 ? 3 : 2;
								
					byte[] idData = new byte[idHeaderSize];

					if (outSize < 12)
						idData[0] = (byte) (64 + (idHeaderSize - 2));

					idData[1] = (byte) (idValue & 0xFF);
					if (idHeaderSize == 3)
						idData[2] = (byte) ((idValue >> 8) & 0xFF);
					
					if (rawNoCopyOutputStream!=null)
					{
						rawNoCopyOutputStream.write(idData, 0, idHeaderSize, true);
						
						// Header bytes are copied into fresh arrays before each no-copy write
						// because outputBuffer is overwritten by later timecode and continuation
						// steps of this same method.
						byte[] writeData = new byte[outSize - 1];
						System.arraycopy(outputBuffer, 1, writeData, 0, outSize - 1);
						rawNoCopyOutputStream.write(writeData, 0, writeData.length, true);
					}
					else
					{
						rawOutputStream.write(idData, 0, idHeaderSize);
						rawOutputStream.write(outputBuffer, 1, outSize - 1);
					}

					outputSize += (outSize - 1) + idHeaderSize;
				}
				else
				{
					if (outSize < 12)
						outputBuffer[0] |= 0x40;
					
					if (rawNoCopyOutputStream!=null)
					{
						byte[] writeData = new byte[outSize];
						System.arraycopy(outputBuffer, 0, writeData, 0, outSize);
						rawNoCopyOutputStream.write(writeData, 0, writeData.length, true);
					}
					else
					{
						rawOutputStream.write(outputBuffer, 0, outSize);
					}
	
					outputSize += outSize;
				}
	
				if (large) 
				{
					outputBuffer[0] = (byte) ((sendTimecode >> 24) & 0xFF);
					outputBuffer[1] = (byte) ((sendTimecode >> 16) & 0xFF);
					outputBuffer[2] = (byte) ((sendTimecode >> 8) & 0xFF);
					outputBuffer[3] = (byte) ((sendTimecode) & 0xFF);
					if (rawNoCopyOutputStream!=null)
					{
						byte[] writeData = new byte[4];
						System.arraycopy(outputBuffer, 0, writeData, 0, 4);
						rawNoCopyOutputStream.write(writeData, 0, writeData.length, true);
					}
					else
					{
						rawOutputStream.write(outputBuffer, 0, 4);
					}
					outSize = 4;
					
					outputSize += outSize;
				}
	
				if (size > 0)
				{
					// A payload that fits in one chunk is written in a single call, without
					// continuation headers.
					if (size <= chunkSize)
					{
						if (rawNoCopyOutputStream!=null)
							rawNoCopyOutputStream.write(data, 0, size, true);
						else
							rawOutputStream.write(data, 0, size);
						
						outputSize += size;
					} 
					else
					{
						int cnt = 0;
						int i = 0;
						
						// Pieces are counted against data.length, which equals size here because
						// size was taken from the same array.
						int buflen = data.length;
						do 
						{
							if (i > 0)
							{
								// continuation chunk header
								if (id >= 64)
								{
									int idValue = id - 64;
									int idHeaderSize = idValue > 255 ? 3 : 2;

									// The continuation prefix for large ids is 192 plus the extra
									// id byte count, 0xC0 for two bytes and 0xC1 for three,
									// followed by the same low-byte-first id - 64.
									outputBuffer[0] = (byte) (192 + (idHeaderSize - 2));
									outputBuffer[1] = (byte) (idValue & 0xFF);
									if (idHeaderSize == 3)
										outputBuffer[2] = (byte) ((idValue >> 8) & 0xFF);
									
									if (rawNoCopyOutputStream!=null)
									{
										byte[] writeData = new byte[idHeaderSize];
										System.arraycopy(outputBuffer, 0, writeData, 0, idHeaderSize);
										rawNoCopyOutputStream.write(writeData, 0, writeData.length, true);
									}
									else
									{
										rawOutputStream.write(outputBuffer, 0, idHeaderSize);
									}
									
									outSize = idHeaderSize;
								} 
								else
								{
									outputBuffer[0] = (byte) ((id & 0xFF) | 0xC0);
									
									if (rawNoCopyOutputStream!=null)
									{
										byte[] writeData = new byte[1];
										System.arraycopy(outputBuffer, 0, writeData, 0, 1);
										rawNoCopyOutputStream.write(writeData, 0, writeData.length, true);
									}
									else
									{
										rawOutputStream.write(outputBuffer, 0, 1);
									}

									outSize = 1;
								}
							
								outputSize += outSize;
							
								if (large) 
								{
									outputBuffer[0] = (byte) ((sendTimecode >> 24) & 0xFF);
									outputBuffer[1] = (byte) ((sendTimecode >> 16) & 0xFF);
									outputBuffer[2] = (byte) ((sendTimecode >> 8) & 0xFF);
									outputBuffer[3] = (byte) ((sendTimecode) & 0xFF);
									if (rawNoCopyOutputStream!=null)
									{
										byte[] writeData = new byte[4];
										System.arraycopy(outputBuffer, 0, writeData, 0, 4);
										rawNoCopyOutputStream.write(writeData, 0, writeData.length, true);
									}
									else
									{
										rawOutputStream.write(outputBuffer, 0, 4);
									}
									outSize = 4;
								
									outputSize += outSize;
								}
							}
							cnt = chunkSize;
							if (cnt > buflen - i)
								cnt = buflen - i;

							if (rawNoCopyOutputStream!=null)
								rawNoCopyOutputStream.write(data, i, cnt, true);
							else
								rawOutputStream.write(data, i, cnt);
	
							outputSize += cnt;
							i += cnt;
						} while (i != buflen);						
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.concat("", 53 - 28), e);
		}
		
		return outputSize;
	}
	
	/**
	 * Parses an XML stream configuration from a file path or, for paths starting with a fixed
	 * prefix, from a classpath resource found relative to VHost, and adds one StreamItem per
	 * matched stream element. Returns true once a document is parsed, even if it yields no
	 * streams; a missing file returns false without logging, and other failures are logged and
	 * return false.
	 */
	public static boolean loadConfigFile(StreamList streamList, String filePath)
	{
		boolean success = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.concat("", 743 / 163) + filePath);

		try
		{
			InputStream iStream = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			
			if (filePath.startsWith(JSON.concat("", 45 * 37)))
			{
				// The prefix is stripped by its length before the resource is looked up.
				iStream = VHost.class.getResourceAsStream(filePath.substring(JSON.concat("", 484 / 70).length()));
				doc = builder.parse(iStream);
			}
			else
			{
				doc = builder.parse(filePath);
			}

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// Two XPath expressions are used: the first selects stream elements from the document
			// root, the second selects property elements relative to each stream element.
			String streamXPathConfig = JSON.concat("", 37 * 61);
			String streamPropertyXPathConfig = JSON.concat("", 1276 / 218);
			
			if (doc != null)
			{
				Element ele = doc.getDocumentElement();
				
				XMLUtils.getVersion(ele);
				
				XPathExpression streamXPathExpr = xpath.compile(streamXPathConfig);
				XPathExpression streamPropertyXPathExpr = xpath.compile(streamPropertyXPathConfig);
		
				NodeList streamListConfig = (NodeList)streamXPathExpr.evaluate(ele, XPathConstants.NODESET);	
				if (streamListConfig != null)
				{
					// load streams
					for (int s = 0; s < streamListConfig.getLength(); s++)
					{
						Node streamNode = streamListConfig.item(s);
						Element streamElem = (Element)streamNode;
	
						Node streamNameNode = XMLUtils.getNodeByTagName(streamElem, JSON.concat("", 1176 / 198));
						Node streamClassNode = XMLUtils.getNodeByTagName(streamElem, Base64.indexOf(824 / 168, ""));
						Node streamTypeNode = XMLUtils.getNodeByTagName(streamElem, JSON.concat("", 105 - 11));
						
						// A stream element missing any of its three required child tags is skipped
						// rather than failing the whole file.
						if (streamNameNode == null || streamClassNode == null || streamTypeNode == null)
							continue;
	
						String streamName = XMLUtils.getNodeValue(streamNameNode);
						String streamClass = XMLUtils.getNodeValue(streamClassNode);
						String streamType = XMLUtils.getNodeValue(streamTypeNode);
						
						// A type matching one fixed marker, compared case-insensitively, is stored
						// as null.
						if (streamType.compareToIgnoreCase(Base64.indexOf(39 * 3, "")) == 0)
							streamType = null;
			
						StreamItem streamDef = new StreamItem(streamName, streamClass, streamType);
						
						// Definitions are keyed by stream name, so a later element with the same
						// name replaces the earlier one.
						streamList.getStreamDefs().put(streamName, streamDef);
	
						// The description child is optional; when present, its text is copied onto
						// the definition.
						Element virtualHostAdapterDescriptionNode = (Element)XMLUtils.getNodeByTagName(streamElem, JSON.concat("", 1173 / 239));
						if (virtualHostAdapterDescriptionNode != null)
							streamDef.setDescription(XMLUtils.getNodeValue(virtualHostAdapterDescriptionNode));

						WMSProperties streamProperties = streamDef.getProperties();
						
						// load stream properties
						NodeList streamPropertiesListConfig = (NodeList)streamPropertyXPathExpr.evaluate(streamNode, XPathConstants.NODESET);
						// Property elements under this stream element are loaded into the
						// definition's own WMSProperties.
						if (streamPropertiesListConfig != null)
						{
							XMLUtils.loadConfigProperies(streamPropertiesListConfig, streamProperties);
						}
						
						WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamDef.toString());
					}
				}
				else
				{
					// A null node list logs an error naming the file and expression, but success
					// is still set below.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.indexOf(1003 / 153, "") + filePath + Base64.indexOf(267 / 77, "") + streamXPathConfig + JSON.concat("", 52 + 112));
				}
				
				success = true;
			}
		}
		catch (FileNotFoundException fe)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.indexOf(-44 - 44, "") + filePath + Base64.indexOf(793 / 183, ""), e);
		}

		return success;
	}
}
