/*
 * Carries one live-stream repeater record (a start, end, TS chunk, ECM list, codec info, caption
 * chunk, reset or text message) and converts it to and from a compact binary form. serialize
 * builds a header of a two-byte length, a version byte, the type byte, timecode, sequence and
 * chunk id, then a type-specific body. For TS records it hands back the media slice separately, so
 * the caller must send header and data back to back. deserialize reads that layout from one
 * buffer, gating newer fields on the version byte so records from older writers still parse, and
 * maps empty strings back to null. Each typed constructor fixes repeaterType, which selects the
 * layout on both sides.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CupertinoRepeaterHolder
{
	/**
	 * Type codes, written as one byte right after the version. The start, end, TS and ECM codes
	 * each share one body layout with their audio and video variants.
	 */
	public final static int REPEATER_START = 1;
	public final static int REPEATER_END = 2;
	public final static int REPEATER_TS = 3;
	public final static int REPEATER_RESET = 4;
	public final static int REPEATER_SETCODECINFOVIDEO = 5;
	public final static int REPEATER_SETCODECINFOAUDIO = 6;
	public final static int REPEATER_AUDIOSTART = 11;
	public final static int REPEATER_AUDIOEND = 12;
	public final static int REPEATER_AUDIOTS = 13;
	public final static int REPEATER_VIDEOSTART = 14;
	public final static int REPEATER_VIDEOEND = 15;
	public final static int REPEATER_VIDEOTS = 16;
	public final static int REPEATER_WEBVTTCHUNK = 20;
	public final static int REPEATER_ECMTS = 21;
	public final static int REPEATER_AUDIOECMTS = 22;
	public final static int REPEATER_VIDEOECMTS = 23;
	public final static int REPEATER_MSG = 100;

	/**
	 * Per-record state shared by serialize and deserialize. Which fields matter depends on
	 * repeaterType, and unused ones keep these defaults.
	 */
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;

	// to store video, audio or mixed TS data
	private CupertinoTSHolder holder = null;
	
	// to store ecm data
	private List<CupertinoTSHolder> ecmHolders = null;

	private long sequence = 0;
	private long discontinuitySeq = 0;
	private int repeaterType = 0;
	/**
	 * serialize writes null as "", and deserialize turns an empty string back into null, so this
	 * "" default becomes null after a round trip.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	/**
	 * For records read at version 3 or higher this comes from the stream. Below that, deserialize
	 * sets it to 1 only when key bytes are present, else it stays 0.
	 */
	private int encMethod = 0;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	
	/**
	 * Keyed by context name, each context mapping header name to value. A value may be null, which
	 * is written as an empty string and read back as null.
	 */
	private Map<String, Map<String,String>> userManifestHeaders = null;
	
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String originRepeaterContext;
	private LiveStreamPacketizerWebVTTChunk captions = null;
	private String programDateTime = null;


	/**
	 * Leaves repeaterType at 0. Used by deserialize and createRepeaterMessage, which fill in the
	 * fields directly.
	 */
	public CupertinoRepeaterHolder()
	{
	}

	/**
	 * Builds a start record with stream, codec and encryption settings. serialize writes every one
	 * of these fields for any start type.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, long discontinuitySeq, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext,
			Map<String, Map<String,String>> userManifestHeaders)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.discontinuitySeq = discontinuitySeq;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.originRepeaterContext = originRepeaterContext;
		this.userManifestHeaders = userManifestHeaders;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * Builds an end record. Only the manifest headers and program date time go into its body.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode, Map<String, Map<String,String>> userManifestHeaders, String programDateTime)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.userManifestHeaders = userManifestHeaders;
		this.programDateTime = programDateTime;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Takes its timecode from the TS holder so the common header carries it, so holder must not be
	 * null. On read back, deserialize sets the holder's timecode from this header value.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Wraps a list of ECM holders. Each entry keeps its own timecode in the body, while the
	 * record-level timecode stays 0.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, List<CupertinoTSHolder> ecmHolders)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.ecmHolders = ecmHolders;
		this.repeaterType = REPEATER_ECMTS;
	}

	/**
	 * A reset record has no body, only the common header.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Caption record. serialize calls captions.serialize(), so captions must be set before
	 * serializing.
	 */
	public CupertinoRepeaterHolder(long sequence, LiveStreamPacketizerWebVTTChunk captions)
	{
		this.sequence = sequence;
		this.captions = captions;
		this.repeaterType = REPEATER_WEBVTTCHUNK;
	}

	/**
	 * Checks the remaining bytes before allocating, so a corrupt length fails with EOFException
	 * instead of building a huge array. available() here is what is left in the header window
	 * deserialize opened.
	 */
	private static byte[] readBlock(DataInputStream inputStream, int len) throws IOException
	{
		if (len > inputStream.available())
			throw new EOFException();
		byte[] buf = new byte[len];
		inputStream.readFully(buf);
		return buf;
	}

	/**
	 * Reads an int count of contexts, then for each context its name, an int count of headers and
	 * the name/value pairs, in writeUserManifestHeaders' order. A count of 0 or less yields null.
	 */
	private static Map<String, Map<String,String>> readUserManifestHeaders(DataInputStream inputStream)
	{
		Map<String, Map<String,String>> userManifestHeaders = null;
		try
		{
			int hsize = inputStream.readInt();
			if (hsize > 0)
			{
				userManifestHeaders = new HashMap<String, Map<String,String>>();
				int h = 0;
				for(h = 0; h < hsize; h++)
				{
					String context = inputStream.readUTF();
					Map<String,String> headers = new HashMap<String,String>();

					int hc = 0;
					int hcSize =  inputStream.readInt();
					for(hc=0; hc < hcSize; hc++)
					{
						String headerName = inputStream.readUTF();
						String headerValue = inputStream.readUTF();
						// An empty value stands for null, matching the writer, which emits a zero
						// length for null values.
						if (headerValue != null && headerValue.length() <= 0)
							headerValue = null;
						
						headers.put(headerName, headerValue);
					}
					
					userManifestHeaders.put(context, headers);
				}
			}
		}
		catch(Exception e)
		{
			// A failed read is logged rather than thrown, and whatever map was built so far
			// (possibly null) is returned. The caller's stream is left wherever the read stopped.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.concat("", 651 / 204), e);
		}

		return userManifestHeaders;
	}

	/**
	 * Parses a record from rdata[roffset, roffset+rlen). Returns an empty holder (type 0) when
	 * rlen is below 4 or the length prefix overruns rlen, and null when a read inside the header
	 * fails. Example: a reset record is 24 bytes, that is 2 size bytes plus 22 header bytes (1
	 * version, 1 type, 8 timecode, 8 sequence, 4 chunk id). So hsize is 22 and dataRead is 24.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] rdata, int roffset, int rlen)
	{
		CupertinoRepeaterHolder repeaterData = new CupertinoRepeaterHolder();


		try
		{
			// read the 2 byte size for the buffer
			if (rlen < 4)
			{
				return repeaterData;
			}
			
			int hpos = 0; 

			// The two-byte prefix counts the header bytes after itself; serialize backfills it as
			// total length minus 2.
			int hsize = BufferUtils.byteArrayToInt(rdata, roffset+hpos, 2);
			hpos+=2;
			
			// sanity check
			if (hsize > rlen-hpos)
			{
					// Logs the declared and available sizes and returns the empty holder rather
					// than null.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.concat("", 301)+hsize+""+rlen);
					return repeaterData;
			}
			
			// Reads are confined to the header window, so a short header ends in EOFException
			// rather than reading into TS data.
			ByteArrayInputStream bais = new ByteArrayInputStream(rdata, roffset+hpos, hsize);
			DataInputStream bai = new DataInputStream(bais);
			
			// Offset of the first byte after the header, relative to roffset. TS payload starts
			// here.
			int dataRead = hpos + hsize;
			
            // serialize always writes 10. The checks below let records from lower versions parse,
            // with their missing fields left at defaults.
            int version = bai.readByte();
            repeaterData.repeaterType = bai.readByte();

            // read timecode
            repeaterData.timecode = bai.readLong();

            // read sequence
            repeaterData.sequence = bai.readLong();

            // read chunk id
            repeaterData.chunkId = bai.readInt();

			// Types not listed here end up with only the common fields set.
			switch(repeaterData.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIOSTART:
				case REPEATER_VIDEOSTART:
					
		            // read stream mode
		            repeaterData.streamMode = bai.readInt();

		            // read video codec
		            repeaterData.videoCodec = bai.readInt();

		            // read audio codec
		            repeaterData.audioCodec = bai.readInt();

		            // read enc url
		            repeaterData.encUrl = bai.readUTF();
					// Empty strings are the writer's encoding of null, so they are mapped back
					// here and for the other string fields below.
					if (repeaterData.encUrl != null && repeaterData.encUrl.length() <= 0)
						repeaterData.encUrl = null;
		            // read bytes
		            short encBytesLen = bai.readShort();
		            // The length is read as a signed short, so only positive lengths allocate a
		            // buffer; zero leaves encRepeaterBytes null.
		            if (encBytesLen > 0)
		            {
		            	repeaterData.encRepeaterBytes = new byte[encBytesLen];
		            	bai.read(repeaterData.encRepeaterBytes);
		            }

		            if (version >= 3)
		            {
		            	repeaterData.encMethod = bai.readInt();
		            	
			            repeaterData.encKeyFormat = bai.readUTF();
						if (repeaterData.encKeyFormat != null && repeaterData.encKeyFormat.length() <= 0)
							repeaterData.encKeyFormat = null;

			            repeaterData.encKeyFormatVersion = bai.readUTF();
						if (repeaterData.encKeyFormatVersion != null && repeaterData.encKeyFormatVersion.length() <= 0)
							repeaterData.encKeyFormatVersion = null;

			            short ivBytesLen = bai.readShort();
			            if (ivBytesLen > 0)
			            {
			            	repeaterData.encIVBytes = new byte[ivBytesLen];
			            	bai.read(repeaterData.encIVBytes);
			            }
		            }
		            else if (repeaterData.encRepeaterBytes != null)
		            	repeaterData.encMethod = 1;		            	
		            
		            // Each later field exists only from the version that introduced it, in the
		            // same order serialize writes them: play-ready header at 4, origin context at
		            // 5, manifest headers at 7, discontinuity sequence at 9.
		            if (version >= 4)
		            {
			            repeaterData.encPlayReadyHeader = bai.readUTF();
						if (repeaterData.encPlayReadyHeader != null && repeaterData.encPlayReadyHeader.length() <= 0)
							repeaterData.encPlayReadyHeader = null;
		            }
		            
		            if (version >= 5)
		            {
		            	repeaterData.originRepeaterContext = bai.readUTF();
						if (repeaterData.originRepeaterContext != null && repeaterData.originRepeaterContext.length() <= 0)
							repeaterData.originRepeaterContext = null;
		            }
		                        
		            if (version >= 7)
		            {
		            	repeaterData.userManifestHeaders = readUserManifestHeaders(bai);
		            }
		            
		            if (version >= 9)
		            	repeaterData.discontinuitySeq = bai.readLong();
		            
		            break;
		            
				case REPEATER_END:
				case REPEATER_AUDIOEND:
				case REPEATER_VIDEOEND:
					// End records gained manifest headers at version 8 and the program date time
					// at version 10.
					if (version >= 8)
					{
						repeaterData.userManifestHeaders = readUserManifestHeaders(bai);
					}
					
					if (version >= 10)
					{
						repeaterData.programDateTime = bai.readUTF();
						if (repeaterData.programDateTime != null && repeaterData.programDateTime.length() <= 0)
							repeaterData.programDateTime = null;
					}
					break;
				case REPEATER_TS:
				case REPEATER_AUDIOTS:
				case REPEATER_VIDEOTS:
					// Reads the 15-byte TS sub-header. The holder then references rdata directly
					// from roffset+dataRead for the remaining rlen-dataRead bytes, with no copy.
					// Example: a TS header is 24+15 = 39 bytes, so the payload starts at
					// roffset+39.
					byte type = bai.readByte();
					long timecode90 = bai.readLong();
					int duration = bai.readInt();
					int codec = bai.readByte();
					boolean key = bai.readByte() != 0;

		            // the TS data follows the header
					repeaterData.holder = new CupertinoTSHolder(type, codec, rdata, roffset+dataRead, rlen - dataRead, repeaterData.timecode, timecode90);
					repeaterData.holder.setKey(key);
					repeaterData.holder.setDuration(duration);
					break;
				case REPEATER_SETCODECINFOVIDEO:
                    repeaterData.codecInfoVideo = new MediaCodecInfoVideo();
                    // A length-prefixed blob sized by getSerializeSize on the writing side. A zero
                    // length leaves a default-constructed info object.
                    int hlen = bai.readInt();
                    
                    if (hlen > 0)
                    {
	                    byte[] buf = readBlock(bai, hlen);
	                    repeaterData.codecInfoVideo.deserialize(buf, 0, hlen);
					}
                    break;
				case REPEATER_SETCODECINFOAUDIO:
                    repeaterData.codecInfoAudio = new MediaCodecInfoAudio();
                    // Same layout as the video case, for the audio codec info.
                    hlen = bai.readInt();
                    if (hlen > 0)
                    {
	                    byte[] buf = readBlock(bai, hlen);
	                    repeaterData.codecInfoAudio.deserialize(buf, 0, hlen);
                    }
                    break;
				case REPEATER_MSG:
					repeaterData.repeaterMessage = bai.readUTF();
					break;
                case REPEATER_WEBVTTCHUNK:
                    // A zero length, which serialize writes when captions.serialize() returns
                    // null, leaves captions null.
                    int chunkLen = bai.readInt();
                    if (chunkLen > 0)
                    {
	                    byte[] cbuf = readBlock(bai, chunkLen);
	                    repeaterData.captions = LiveStreamPacketizerWebVTTChunk.deserialize(cbuf);
                    }
					break;
				case REPEATER_ECMTS:
				case REPEATER_VIDEOECMTS:
				case REPEATER_AUDIOECMTS:
					repeaterData.ecmHolders = new ArrayList<CupertinoTSHolder>();
					int ecmTSCount = bai.readInt();
					// A coarse bound: every entry takes at least 27 bytes, so a count larger than
					// the remaining bytes cannot be valid and is rejected before looping.
					if (ecmTSCount > bai.available())
						throw new EOFException();
					for(int i=0; i<ecmTSCount; i++)
					{
						byte ecmType = bai.readByte();
						long ecmTimecode = bai.readLong();
						long ecmTimecode90 = bai.readLong();
						int ecmDuration = bai.readInt();
						int ecmCodec = bai.readByte();
						boolean ecmKey = bai.readByte() != 0;
						
			            // Unlike TS records, each ECM payload sits inside the header and is copied
			            // into its own buffer, hence offset 0. A length of 0 or less leaves the
			            // buffer null, and hlen is still stored as the holder's length.
			            hlen = bai.readInt();
			            
			            int ecmOffset = 0;
	                    byte[] buf = null;
			            if (hlen > 0)
			            {
				            buf = readBlock(bai, hlen);
			            }
			            
						CupertinoTSHolder ecmHolder = new CupertinoTSHolder(ecmType, ecmCodec, buf, ecmOffset, hlen, ecmTimecode, ecmTimecode90);
						ecmHolder.setDuration(ecmDuration);
						ecmHolder.setKey(ecmKey);
						repeaterData.ecmHolders.add(ecmHolder);
					}
					break;
				case REPEATER_RESET:
					break;
			}
		}
		catch(Exception e)
		{
			// Any read failure discards the partial record and returns null, which callers must
			// tell apart from the empty holder returned for short input.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.indexOf(-8 - -35, ""), e);
			repeaterData = null;
		}
		return repeaterData;
	}

	/**
	 * Builds a text message record. serialize writes msg with writeUTF, so it must be non-null and
	 * fit writeUTF's 65535-byte encoded limit.
	 */
	public static CupertinoRepeaterHolder createRepeaterMessage(String msg)
	{
		CupertinoRepeaterHolder repeaterData = new CupertinoRepeaterHolder();
		repeaterData.setRepeaterType(REPEATER_MSG);
		repeaterData.setRepeaterMessage(msg);
		return repeaterData;
	}

	/**
	 * Writes the map in the layout readUserManifestHeaders expects, and a null map writes a count
	 * of 0 that reads back as null. A null value is written as writeShort(0), the same two bytes
	 * writeUTF produces for "", so it reads back as "" and then null. Errors are logged, leaving
	 * the stream partly written.
	 */
	private final void writeUserManifestHeaders(DataOutputStream outputData, Map<String, Map<String,String>> userManifestHeaders)
	{
		try
		{
	        if (userManifestHeaders != null)
	        {
	        	outputData.writeInt(userManifestHeaders.size());
	        	Iterator<String> iconts = userManifestHeaders.keySet().iterator();
	        	while(iconts.hasNext())
	        	{
	        		String context = iconts.next();
		        	outputData.writeUTF(context);
	        		
	        		Set<String> headerSet = userManifestHeaders.get(context).keySet();
	        		Iterator<String> iheaders = headerSet.iterator();
	        		outputData.writeInt(headerSet.size());
	        		while (iheaders.hasNext())
	        		{
	        			String headerName = iheaders.next();
	        			String headerValue = userManifestHeaders.get(context).get(headerName);
		        		outputData.writeUTF(headerName);
	        			if (headerValue == null)
	        				outputData.writeShort(0);
	        			else
	        				outputData.writeUTF(headerValue);
	        		}
	        	}
	        }
	        else
	            outputData.writeInt(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.concat("", 343), e);
		}
	}

	/**
	 * Returns the header bytes in header/hoffset/hlen. For TS records only, it also returns the
	 * media slice in data/doffset/dlen, by reference, and the receiver must place that slice right
	 * after the header. type is set to 9 for every listed record type and otherwise keeps
	 * repeaterType. If writing fails, the error is logged and the result comes back without a
	 * header.
	 */
	public CupertinoRepeaterHolderSerialized serialize()
	{
		CupertinoRepeaterHolderSerialized serializedData = new CupertinoRepeaterHolderSerialized();
		serializedData.timecode = timecode;
		serializedData.type = repeaterType;
		
		ByteArrayOutputStream baos;
		DataOutputStream outputData;
		try
		{
			// The size slot is first written as 0 and patched once the full length is known.
			baos = new ByteArrayOutputStream();
			outputData = new DataOutputStream(baos);

			// write size
			outputData.writeShort(0);

			//  write version
			outputData.writeByte(10);
			
			// write type
			outputData.writeByte(repeaterType);

			// write timecode
            outputData.writeLong(timecode);
            
            // write sequence
            outputData.writeLong(sequence);
            
            // write chunk segment id
            outputData.writeInt(chunkId);

            switch(repeaterType)
            {
    			case REPEATER_START:
    			case REPEATER_AUDIOSTART:
    			case REPEATER_VIDEOSTART:
    				// The start body always uses the newest layout, so every version-gated field
    				// deserialize checks is present.
    				serializedData.type = 9;

    	            // write stream mode
    				outputData.writeInt(streamMode);

    	            // write video codec
    				outputData.writeInt(videoCodec);

    	            // write audio codec
    				outputData.writeInt(audioCodec);

    	            // write enc url
    	            outputData.writeUTF(encUrl == null ? "" : encUrl);

    	            // A two-byte length, then the bytes. deserialize treats only positive lengths
    	            // as data.
    	            if (encRepeaterBytes != null)
    	            {
    	                // write bytes
    	                outputData.writeShort(encRepeaterBytes.length);
    	                outputData.write(encRepeaterBytes);
    	            }
    	            else
    	            	outputData.writeShort(0);
    	            	
    	            outputData.writeInt(encMethod);

   	                outputData.writeUTF(encKeyFormat == null ? "" : encKeyFormat);
	                outputData.writeUTF(encKeyFormatVersion == null ? "" : encKeyFormatVersion);
    	            if (encIVBytes != null)
    	            {
    	                // write bytes
    	                outputData.writeShort(encIVBytes.length);
    	                outputData.write(encIVBytes);
    	            }
    	            else
    	            	outputData.writeShort(0);

    	            outputData.writeUTF(encPlayReadyHeader == null ? "" : encPlayReadyHeader);	            	

    	            outputData.writeUTF(originRepeaterContext == null ? "" : originRepeaterContext);
    	            
    	            writeUserManifestHeaders(outputData, userManifestHeaders);
    	            
    	            outputData.writeLong(discontinuitySeq); 	            

    				break;
    			case REPEATER_END:
				case REPEATER_AUDIOEND:
				case REPEATER_VIDEOEND:
    				serializedData.type = 9;
    				
    				writeUserManifestHeaders(outputData, userManifestHeaders);
    				outputData.writeUTF(programDateTime == null ? "" : programDateTime);
    				break;
    			case REPEATER_TS:
				case REPEATER_AUDIOTS:
				case REPEATER_VIDEOTS:
    				serializedData.type = 9;

					// Only the 15-byte TS sub-header goes into the header stream. The holder's own
					// timecode is not written, because the common header already carries the
					// timecode copied from it.
					outputData.writeByte(holder.getType());
					outputData.writeLong(holder.getTimecode90());
					outputData.writeInt(holder.getDuration());
					outputData.writeByte(holder.getCodec());
					outputData.writeByte(holder.isKey() ? 1 : 0);

					// The payload is handed over as block, offset and length instead of being
					// copied into the header.
					serializedData.data = holder.getBlock();    				
					serializedData.doffset = holder.getOffset();
					serializedData.dlen = holder.getLen();
    				break;
    			case REPEATER_RESET:
    				serializedData.type = 9;
    				break;
				case REPEATER_SETCODECINFOVIDEO:
    				serializedData.type = 9;
    				if (codecInfoVideo != null)
    				{
    					// Serializes into a buffer sized by getSerializeSize and writes it after
    					// that length, which deserialize passes to readBlock.
    					int ssize = codecInfoVideo.getSerializeSize();
    					outputData.writeInt(ssize);
    					byte[] sbuf = new byte[ssize];
    					codecInfoVideo.serialize(sbuf, 0);
    					outputData.write(sbuf);
    				}
    				else
    					outputData.writeInt(0);
    				break;
				case REPEATER_SETCODECINFOAUDIO:
    				serializedData.type = 9;
    				if (codecInfoAudio != null)
    				{
    					int ssize = codecInfoAudio.getSerializeSize();
    					outputData.writeInt(ssize);
    					byte[] sbuf = new byte[ssize];
    					codecInfoAudio.serialize(sbuf, 0);
    					outputData.write(sbuf);
    				}
    				else
    					outputData.writeInt(0);
    				break;
                case REPEATER_WEBVTTCHUNK:
    				serializedData.type = 9;
                	byte[] cbuff = this.captions.serialize();
                	if (cbuff == null)
                		outputData.writeInt(0);
                	else
                	{
                		outputData.writeInt(cbuff.length);
                		outputData.write(cbuff);
                	}
                	break;
				case REPEATER_ECMTS:
				case REPEATER_VIDEOECMTS:
				case REPEATER_AUDIOECMTS:
    				serializedData.type = 9;
    				// Each entry is written inline with its own timecode and payload. A null block
    				// is written as length 0, which reads back as a null buffer.
    				if (ecmHolders != null)
    				{
    					outputData.writeInt(ecmHolders.size());
    					for(CupertinoTSHolder ecmHolder : ecmHolders)
    					{
    						outputData.writeByte(ecmHolder.getType());
    						outputData.writeLong(ecmHolder.getTimecode());
    						outputData.writeLong(ecmHolder.getTimecode90());
    						outputData.writeInt(ecmHolder.getDuration());
    						outputData.writeByte(ecmHolder.getCodec());
    						outputData.writeByte(ecmHolder.isKey() ? 1 : 0);
    						
    						byte[] block = ecmHolder.getBlock();
    						if (block != null)
    						{
    							outputData.writeInt(ecmHolder.getLen());
    							if (ecmHolder.getLen() > 0)
    								outputData.write(block, ecmHolder.getOffset(), ecmHolder.getLen());
    						}
    						else
    							outputData.writeInt(0);
    					}
    				}
    				else
    					outputData.writeInt(0);
    				break;
				case REPEATER_MSG:
    				serializedData.type = 9;
					outputData.writeUTF(repeaterMessage);
					break;
            }
			
            // Patches the size slot with the total length minus its own 2 bytes; for example, a
            // 24-byte reset record stores 22.
            byte[] rdata = baos.toByteArray();
            int rlen = rdata.length;

            // tell the reader how big this data is
            BufferUtils.intToByteArray(rlen-2, rdata, 0, 2);

			serializedData.header = rdata;
			serializedData.hoffset = 0;
			serializedData.hlen = rlen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.concat("", 63 * 49), e);
		}
		
		return serializedData;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(CupertinoTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	/**
	 * Returns the stored map itself, so changes by the caller affect what serialize writes.
	 */
	public Map<String, Map<String,String>> getUserManifestHeaders()
	{
		return userManifestHeaders;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getAudioCodecDescription()
    {
    	return null;
    }
    
	public String getVideoCodecDescription()
    {
    	return null;
    }
    
	public MediaCodecInfoAudio getCodecInfoAudio()
    {
		return codecInfoAudio;
    }
    
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
    {
		this.codecInfoAudio = codecInfoAudio;
    }
    
	public MediaCodecInfoVideo getCodecInfoVideo()
    {
		return codecInfoVideo;
    }
    
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
    {
		this.codecInfoVideo = codecInfoVideo;
    }

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public String getOriginRepeaterContext()
	{
		 return originRepeaterContext; 
	}

	public void setOriginRepeaterContext(String originRepeaterContext)
	{
		this.originRepeaterContext = originRepeaterContext;
	}

	public void setCaptions(LiveStreamPacketizerWebVTTChunk captions)
	{
		this.captions = captions;
	}

	public LiveStreamPacketizerWebVTTChunk getCaptions()
	{
		return captions;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<CupertinoTSHolder> getECMHolders()
	{
		return ecmHolders;
	}

	public long getDiscontinuitySeq()
	{
		return discontinuitySeq;
	}

	public void setDiscontinuitySeq(long discontinuitySeq)
	{
		this.discontinuitySeq = discontinuitySeq;
	}

	public String getProgramDateTime()
	{
		return programDateTime;
	}

	public void setProgramDateTime(String programDateTime)
	{
		this.programDateTime = programDateTime;
	}
}
