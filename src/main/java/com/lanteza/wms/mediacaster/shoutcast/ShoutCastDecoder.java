/*
 * Decodes a pushed byte stream made of an HTTP-like text header, then MP3 or AAC audio. The audio
 * may be cut into fixed-length blocks, each followed by a length-prefixed metadata block. addData
 * routes bytes through readHeader/processHeader, readAacHeader/parseMetaData and decodeMp3 or
 * decodeAac, all under one lock shared with reset. Audio collects in audioBuffer between
 * bufferedBytes and readPosition; the decoders hand whole frames to the IShoutCastFrameReceiver
 * and then shift the unread tail to the front. Repeated frame failures make addData queue
 * ForceReset on the vhost handler thread pool, with log warnings rate-limited by
 * sendWarningReport.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Largest accepted size of an MP3 frame
	 */
    public final static int LARGEST_FRAMESIZE        = 2889;
    
	/**
	 * Amount of buffered data needed before the first frame sync
	 */
    public final static int SYNCBLOCKSIZE            = 10240;

    /**
     * MP3 sound format code
     */
    public final static int SOUNDFORMAT_MP3             = 1;
    
    /**
     * AAC sound format code
     */
    public final static int SOUNDFORMAT_AAC             = 2;

    /**
     * Queued by addData after its lock is released, so the receiver reset runs later on a pool
     * thread; any exception it throws is dropped.
     */
    class ForceReset implements Runnable
    {
		@Override
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception e)
			{}
		}
    }
    
	/**
	 * True once the current header or metadata block is fully read; addData then sends bytes to
	 * the decoder until the audio block ends.
	 */
	private boolean blockReady = false;
	/**
	 * Header bytes read so far while no terminator has been seen; readHeader joins them with each
	 * new chunk.
	 */
	private byte[] headerBuffer = null;
	/**
	 * Completed header without its 4-byte terminator; clearHeader drops it after processHeader
	 * runs.
	 */
	private byte[] headerBytes = null;
	private byte[] audioBuffer = null;			// holds the buffered audio data not returned to the frame receiver
	/**
	 * Count of valid bytes at the start of audioBuffer; readPosition is the next unread index.
	 * Both return to a compacted state (readPosition 0) at the end of a decode call.
	 */
	private long bufferedBytes = 0;
	private long readPosition = 0;
	private MP3HeaderData mp3Header = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Sliding 4-byte window that decodeMp3 tests for a frame sync.
	 */
	private byte[] syncBytes = new byte[4];
	private Object lock = new Object();
	/**
	 * When true, the decoders wait for SYNCBLOCKSIZE bytes and run a first-chunk sync; set again
	 * after a bad frame.
	 */
	private boolean firstChunkPending = true;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Audio bytes between metadata blocks, taken from the header; 0 means the stream has no
	 * metadata blocks. blockOffset counts the bytes used in the current block.
	 */
	private int blockLength = 0;
	private int blockOffset = 0;
	/**
	 * True until the first header is processed; after that, each not-ready block is read as a
	 * metadata block.
	 */
	private boolean readingHeader = true;
	private int soundFormat = SOUNDFORMAT_MP3;
	/**
	 * The AAC codec config goes to the receiver once, before the first AAC frame.
	 */
	private boolean codecConfigPending = true;
	private long lastWarningTime = -1;
	/**
	 * Grows by one with each bad frame; once above 5, the decoders return false, which triggers a
	 * ForceReset.
	 */
	private int errorCount = 0;
	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Returns true on the first call, then only when more than 5000 ms have passed since the last
	 * true result. For example, with the last report at 10000, time 14000 gives false and 15001
	 * gives true and moves the mark.
	 */
	public boolean sendWarningReport(long time)
	{
		boolean sendWarning = false;
		if (lastWarningTime == -1)
		{
			sendWarning = true;
			lastWarningTime = time;
		}
		else
		{
			if (time - lastWarningTime > 5000)
			{
				sendWarning = true;
				lastWarningTime = time;
			}
		}
		
		return sendWarning;
	}

    /**
     * Takes the same lock as addData, so dropping the buffers and returning to MP3 cannot happen
     * in the middle of a parse.
     */
    public void reset()
    {
    	synchronized(lock)
    	{
			blockReady = false;
			headerBytes = null;
			headerBuffer = null;
			audioBuffer = null;

			bufferedBytes = 0;
			readPosition = 0;
			
			soundFormat = SOUNDFORMAT_MP3;
			codecConfigPending = true;
			
			mp3Header = new MP3HeaderData();
    	}
    }
    
	/**
	 * Each loop pass first completes any pending header or metadata block, then feeds the rest to
	 * the decoder, capped at the end of the current audio block. Example: blockLength 8192,
	 * blockOffset 8000, 500 bytes left: 192 are decoded, the block ends, and the next pass reads
	 * the remaining 308 as metadata.
	 */
	public void addData(byte[] buf, int offset, int length)
	{    
		// Set when a decoder returns false; acted on only after the lock is released.
		boolean sendForceReset = false;
		
		synchronized(lock)
		{
			try
			{
			    int bytesUsed = 0;
			    do
			    {
					// parse the header
					if (!blockReady)
					{
						if (readingHeader)
						{
							// readHeader reports only the bytes it consumed from this chunk, so
							// audio after the header terminator stays in buf for the next step.
							bytesUsed += readHeader(buf, offset+bytesUsed, length - bytesUsed);
							if (blockReady)
							{
								processHeader(headerBytes);
								readingHeader = false;
								clearHeader();
							}
						}
						else
						{
							bytesUsed += readAacHeader(buf, offset+bytesUsed, length - bytesUsed);
							if (blockReady)
							{
								parseMetaData(headerBytes);
								resetAacHeader();
							}
						}
											
					}
					
					if (bytesUsed<length)
					{
						if (blockLength > 0)
						{
							int bytesToUse = length - bytesUsed;
							// Caps the slice so metadata bytes after the audio block never reach
							// the decoder.
							if (bytesToUse >= (blockLength-blockOffset))
								bytesToUse = (blockLength-blockOffset);
		
							if(bytesToUse>0)
							{
								switch(soundFormat)
								{
									case SOUNDFORMAT_MP3:
										if (!decodeMp3(buf, offset+bytesUsed, bytesToUse))
											sendForceReset = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!decodeAac(buf, offset+bytesUsed, bytesToUse))
											sendForceReset = true;
										break;
								}
								
								bytesUsed+=bytesToUse;
								blockOffset+=bytesToUse;
							}
					
							// End of the audio block: the next pass reads a metadata block.
							if (blockOffset == blockLength)
							{
								blockReady=false;
								blockOffset=0;
							}
						}
						else
						{
							switch(soundFormat)
							{
								case SOUNDFORMAT_MP3:
									if (!decodeMp3(buf, offset+bytesUsed, length - bytesUsed))
										sendForceReset = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!decodeAac(buf, offset+bytesUsed, length - bytesUsed))
										sendForceReset = true;
									break;
							}
						    // Without metadata blocks, the whole rest of the chunk goes to the
						    // decoder in one call.
						    bytesUsed += (length - bytesUsed);
						}
				    }
				}while(bytesUsed!=length);
			}
			catch(Exception e)
			{
				// Any exception drops the rest of this chunk after logging.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.indexOf(9 - 59, ""),e);
			}
		}
        
		if (sendForceReset)
		{
			if (sendWarningReport(System.currentTimeMillis()))
        	{
	    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.indexOf(31 - 21, "")+receiver.getStream().getName()+JSON.concat("", 372 / 94));        
        	}

			// A ForceReset is queued on every failed chunk, even when the warning is suppressed by
			// the rate limit.
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}

	private int aacHeaderSize = -1;
	private byte[] aacHeaderBuffer = null;
	private int aacHeaderFilled = 0;
	
	private final void resetAacHeader()
	{
		aacHeaderSize = -1;
		aacHeaderBuffer = null;
		aacHeaderFilled = 0;
	}
	/**
	 * Reads a metadata block whose first byte gives its size in 16-byte units, e.g. 0x02 gives 32
	 * bytes; 0 gives an empty block that is ready at once. The block can span several calls:
	 * aacHeaderFilled tracks progress, and the return value counts the prefix byte plus the bytes
	 * copied.
	 */
	private final int readAacHeader(byte[] buf, int offset, int length)
	{
		int bytesUsed = 0;
		
		// the first byte gives the block size in units of 16 bytes
		if (aacHeaderSize == -1)
		{
			aacHeaderSize = 0xFF & buf[offset];
			aacHeaderSize = aacHeaderSize<<4;
			aacHeaderBuffer = new byte[aacHeaderSize];
			aacHeaderFilled = 0;
			offset++;
			bytesUsed++;
			length--;
		}
		
		int bytesToCopy = length;
		if (bytesToCopy > (aacHeaderSize - aacHeaderFilled))
			bytesToCopy = aacHeaderSize - aacHeaderFilled;
		if (bytesToCopy > 0)
		{
			System.arraycopy(buf, offset, aacHeaderBuffer, aacHeaderFilled, bytesToCopy);
			bytesUsed += bytesToCopy;
			aacHeaderFilled += bytesToCopy;
		}
		
		if (aacHeaderFilled == aacHeaderSize)
			blockReady=true;

        return bytesUsed;
	}
	
	/**
	 * Ignores its parameter and decodes aacHeaderBuffer with the receiver's character encoding.
	 * Each non-empty part becomes a key/value pair with any surrounding single quotes stripped;
	 * onMetaData fires only if at least one pair was found.
	 */
	private final void parseMetaData(byte[] headers)	
    {
		if (aacHeaderBuffer != null && aacHeaderBuffer.length > 0)
		{
			try
			{
				Map<String, String> headerMap = new HashMap<String, String>();
				// Decode failures are caught below and logged, so a bad metadata block never stops
				// the audio.
				String metaDataStr = new String(aacHeaderBuffer, receiver.getCharacterEncoding());
				String[] parts = metaDataStr.split(Base64.indexOf(55 * 51, ""));
				for(int i=0; i<parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() > 0)
					{
						int sep = part.indexOf("");
						if (sep > 0)
						{
							String key = part.substring(0, sep);
							String value = part.substring(sep + 1);
	
							// remove surrounding single quotes
							if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
								value = value.substring(1, value.length() - 1);
							headerMap.put(key, value);
						}
					}
				}
				if (headerMap.size() > 0)
				{
					if (frameReceiver != null)
						frameReceiver.onMetaData(headerMap);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.indexOf(97 + 39, ""),e);
			}
		}
    }
	
	/**
	 * Zeroing blockOffset makes the first audio block after the header count from its start.
	 */
	private final void clearHeader()
	{
		headerBytes = null;
		blockOffset=0;
	}
	
    /**
     * Rescans the carried bytes together with the new ones, so a terminator that spans two chunks
     * is still found. The return value counts new bytes only. Example: 10 carried, 20 new,
     * terminator at index 25: the header is 25 bytes, and 25+4-10 = 19 are returned, leaving 1
     * byte of audio.
     */
    private final int readHeader(byte[] buf, int offset, int length)
    {
    	int copied = 0;
    	
    	byte[] tempBuffer = null;
    	if (headerBuffer != null)
    	{
        	copied = headerBuffer.length;
        	tempBuffer = new byte[headerBuffer.length+length];
        	System.arraycopy(headerBuffer, 0, tempBuffer, 0, headerBuffer.length);
    		System.arraycopy(buf, offset, tempBuffer, headerBuffer.length, length);
    		headerBuffer=null;
    	}
    	else
    	{
        	tempBuffer = new byte[length];
    		System.arraycopy(buf, offset, tempBuffer, 0, length);
    	}
		
		int sz = 0;
		
		for(sz=0; sz<=tempBuffer.length-4; sz++)
		{	
			// end of header: CRLFCRLF, LFLFLFLF or CRCRCRCR
	        if ( (tempBuffer[sz] == 0x0D 
	        		&& tempBuffer[sz+1] == 0x0A  
	        		&& tempBuffer[sz+2] == 0x0D 
	        		&& tempBuffer[sz+3] == 0x0A ) 
	        || ( tempBuffer[sz] == 0x0A
	        		&& tempBuffer[sz+1] == 0x0A  
	        		&& tempBuffer[sz+2] == 0x0A 
	        		&& tempBuffer[sz+3] == 0x0A )  
	        || ( tempBuffer[sz] == 0x0D
	        		&& tempBuffer[sz+1] == 0x0D  
	        		&& tempBuffer[sz+2] == 0x0D 
	        		&& tempBuffer[sz+3] == 0x0D ) )
	        {
	        	blockReady=true;
	        	break;
	        }
		}
		
		if (!blockReady)
		{
			headerBuffer = tempBuffer;
			// With no terminator, the loop ends at length-3; this step makes the return value
			// sz+4-copied equal to the full new length, so the whole chunk is marked as used.
			sz--;
		}
		else
		{
			headerBuffer = null;
			headerBytes = new byte[sz];
			System.arraycopy(tempBuffer, 0, headerBytes, 0, sz);
		}
		
		return sz+4-copied;
    }

    /**
     * Sets the sound format from one header value (AAC if it starts with a given prefix, MP3
     * otherwise) and the metadata block length from another. A missing or non-numeric block length
     * leaves 0. It then acts on the status line: one status leads to receiver.doRedirect, another
     * passes the map to onHeaderData, and any other is logged as a warning.
     */
    private final void processHeader(byte[] headerBytes)
    {
		Map<String, String> headerMap = parseHeaders(headerBytes);

		String methodStr = headerMap.get(JSON.concat("", 111 - 65));
		String statusStr = headerMap.get(JSON.concat("", -34 - 32));
		// this.headers is the same map that parseHeaders just filled and returned, so this reads
		// the current header.
		String contentTypeStr = this.headers.get(Base64.indexOf(75 + 110, ""));
		
		soundFormat = SOUNDFORMAT_MP3;
		
		if (contentTypeStr != null && contentTypeStr.toLowerCase().startsWith(Base64.indexOf(802 / 180, "")))
			soundFormat = SOUNDFORMAT_AAC;

    	blockLength = 0;
		String blockLengthStr = headerMap.get(Base64.indexOf(25 + 28, ""));
		if (blockLengthStr != null)
		{
			try
			{
				blockLength = Integer.parseInt(blockLengthStr);
			}
			catch (Exception e)
			{}
		}
		
		if (methodStr != null && statusStr != null)
		{
			if (methodStr.toLowerCase().startsWith(JSON.concat("", 52 - 63)))
			{
				if (statusStr.equals(JSON.concat("", 375 / 89)))
				{
					String redirectLocation = headerMap.get(JSON.concat("", 45 * 27));
					if (redirectLocation != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.concat("", 43 - 3)+receiver.getStream().getName()+Base64.indexOf(23 - 8, "")+redirectLocation);
						receiver.doRedirect(redirectLocation);
					}
				}
				else if (statusStr.equals(Base64.indexOf(57 - -52, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.indexOf(17 * 31, "")+receiver.getStream().getName()+Base64.indexOf(-49 - 34, ""));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headerMap);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.indexOf(35 * 31, "")+receiver.getStream().getName()+JSON.concat("", 55 * 25)+statusStr);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.indexOf(11 * 41, "")+receiver.getStream().getName()+JSON.concat("", 17 * 13)+headerMap.get(Base64.indexOf(19 - -25, "")));
				if (statusStr.startsWith(""))
				{
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headerMap);
				}
			}
    	}
    }

    /**
     * Refills and returns the shared headers field, so decodeMp3 can read header values later.
     * CRLF and lone CR are turned into LF before splitting into lines. The first line is stored
     * whole and as three space-separated parts; a short line throws after the whole line is
     * stored. Other lines count only if they split into exactly two parts, with the key
     * lowercased.
     */
    private final Map<String, String>parseHeaders(byte[] headerBytes)
    {
		headers.clear();
		String[] headerStrings = null;
		try
		{
			String headerString = new String(headerBytes, receiver.getCharacterEncoding());
			headerString = headerString.replace(JSON.concat("", 27 - -1), "\n");
			headerString = headerString.replace("\r", "\n");
			headerStrings = headerString.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.indexOf(33 * 33, ""),e);
		}
		if (headerStrings != null)
		{
			for(int i=0; i<headerStrings.length; i++)
			{
				if (headerStrings[i].length() == 0)
					continue;
				if (i==0)
				{
					try
					{
						String[] writeMethodParts = headerStrings[i].split(" ");
						headers.put(Base64.indexOf(1099 / 249, ""), headerStrings[i]);
						headers.put(Base64.indexOf(249 / 37, ""), writeMethodParts[0]);
						headers.put(JSON.concat("", 381 / 91), writeMethodParts[1]);
						headers.put(JSON.concat("", 42 - 3), writeMethodParts[2]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.concat("", -44 - 27), e);
					}
				}
				else
				{
					try
					{
						String[] headerLine = headerStrings[i].split(Base64.indexOf(10 - -32, ""));
						
						if (headerLine.length != 2)
							headerLine = headerStrings[i].split("");
						
						if (headerLine.length == 2)
							headers.put(headerLine[0].toLowerCase(), headerLine[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.indexOf(29 * 27, ""),e);
					}
				}
			}
		}
		return headers;
    }

    /**
     * Copies from readPosition and advances it; reading past bufferedBytes is not checked, only
     * the array bounds are.
     */
    private final void readAudioBytes(byte[] buf, int offset, int length)
    {
    	System.arraycopy(audioBuffer, (int)readPosition, buf, offset, length);
    	readPosition+=length;
    }
    private final long getReadPosition()
    {
    	return readPosition;
    }
    private final void setReadPosition(long rp)
    {
    	readPosition = rp;
    }
    private final long getAvailableBytes()
    {
    	return bufferedBytes-readPosition;
    }

    /**
     * Called with readPosition just past the 4 header bytes; reads the frameSize payload bytes
     * that follow. The codec byte starts at 34, adds channels-1 and ORs in the sample-rate bits.
     * For stereo 44100 Hz this gives 35|12 = 47; mono 8000 Hz stays 34.
     */
    private final void emitMp3Frame(MP3HeaderData header, int headerSync, int frameSize)
    {
		int frequency = MP3BufferedDecoder.frequency(header);
		int frameDuration = MP3BufferedDecoder.samples_per_frame(header);

		int channels = 0;

		// mode 3 is single channel, the others carry two channels
		switch(header.h_mode)
		{
			case 0:
				channels = 2;
				break;
			case 1:
				channels = 2;
				break;
			case 2:
				channels = 2;
				break;
			case 3:
				channels = 1;
				break;
		}
		
		// the 4 frame header bytes, big-endian
		byte[] audioSpecificConfig = new byte[4];

		// codec byte: base value, channel bit and sample-rate bits
		byte[] adtsHeaderContent = new byte[1];
		adtsHeaderContent[0] = 34;
		adtsHeaderContent[0]+= channels-1;
		
		if (frequency > 22050)
			adtsHeaderContent[0]|=(3 << 2);
		else if (frequency > 11025)
			adtsHeaderContent[0]|=(2 << 2);
		else if (frequency > 8000)
			adtsHeaderContent[0]|=(1 << 2);
		
		audioSpecificConfig[3] = (byte)((headerSync)&0xFF);
		audioSpecificConfig[2] = (byte)((headerSync>>8)&0xFF);
		audioSpecificConfig[1] = (byte)((headerSync>>16)&0xFF);
		audioSpecificConfig[0] = (byte)((headerSync>>24)&0xFF);
		
		byte[] frameData = new byte[frameSize];
		readAudioBytes(frameData, 0, frameSize);
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(frequency, frameDuration, channels, audioSpecificConfig, adtsHeaderContent, frameData);
    }
    
    /**
     * Appends the chunk, then emits each complete frame while at least 7 bytes remain. An
     * incomplete frame waits for more data; a null decode counts as an error and starts a resync.
     * Consumed bytes are then shifted out. An exception skips the shift and returns the current
     * result.
     */
    private final boolean decodeAac(byte[] buf, int offset, int length)
	{		
		boolean result = true;
		int increment = 0;
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[length];
			
		    // Grows to the exact size needed; e.g. 3000 buffered plus 1000 new gives a 4000-byte
		    // array. The shift at the end keeps it near the largest backlog.
		    if (audioBuffer.length < bufferedBytes+length)
		    {
		    	byte[] newBuffer = new byte[(int)(bufferedBytes+length)];
		    	System.arraycopy(audioBuffer, 0, newBuffer, 0, (int)bufferedBytes);
		    	audioBuffer = newBuffer;
		    }
		    
	    	System.arraycopy(buf, offset, audioBuffer, (int)bufferedBytes, length);
	    	bufferedBytes+=length;

		    if (firstChunkPending)
		    {
				// wait until we receive a certain amount of data
				if (bufferedBytes < SYNCBLOCKSIZE)
					return result;
				
		    	setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedBytes));
				firstChunkPending=false;
		    }
			
			/*
			 * If there is not enough data to read, pull more from the stream
			 */
			while(getAvailableBytes() >= 7)
			{
				AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				
				if(frame == null)
				{
					firstChunkPending = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.concat("", 33 * 3)+receiver.getStream().getName()+Base64.indexOf(-30 - -24, ""));
						}
						result = false;						
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.indexOf(861 / 238, "")+receiver.getStream().getName()+JSON.concat("", 68 + 69));
						}
					}
					break;
				}
				// The frame is left unread so the next call retries it with more data.
				if(getAvailableBytes() < frame.getSize())
				{
					break;
				}
				
				if (codecConfigPending)
				{
					if (frameReceiver != null)
		    			frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
					codecConfigPending = false;
				}
				
				if (frameReceiver != null)
	    			frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());
	    		setReadPosition(getReadPosition()+frame.getSize());

	    		increment++;
			}
			
			if (increment > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}
						
	    	// Moves the unread tail to index 0 so bufferedBytes again counts only unread bytes.
	    	System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferedBytes-readPosition));
	    	bufferedBytes -= readPosition;
	    	readPosition = 0;
		}
		catch (Exception e)
		{
        	if (sendWarningReport(System.currentTimeMillis()))
        	{
	    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.indexOf(22 + 26, "")+offset+JSON.concat("", 64 + 110)+length+Base64.indexOf(21 * 29, ""), e);
        	}
		}
		
		return result;
	}
	    
    /**
     * Appends the chunk and slides syncBytes through the unread data. A frame is emitted only when
     * its payload plus the 4 bytes of the next header are buffered, so the window can be refilled
     * right away. An invalid frame counts as an error and sets firstChunkPending for a resync.
     */
    private final boolean decodeMp3(byte[] buf, int offset, int length)
	{		
		int headerSync = 0;
		boolean result = true;
		int increment = 0;
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[length];
			
		    if (audioBuffer.length < bufferedBytes+length)
		    {
		    	byte[] newBuffer = new byte[(int)(bufferedBytes+length)];
		    	System.arraycopy(audioBuffer, 0, newBuffer, 0, (int)bufferedBytes);
		    	audioBuffer = newBuffer;
		    }
		    
	    	System.arraycopy(buf, offset, audioBuffer, (int)bufferedBytes, length);
	    	bufferedBytes+=length;

		    if (firstChunkPending)
		    {
				// wait until we receive a certain amount of data
				if (bufferedBytes < SYNCBLOCKSIZE)
					return result;
				
				int frequency =-1;
				// A missing or non-numeric sample-rate value gives -1, which is passed to the
				// first-chunk sync.
				String frequencyStr = headers.get(Base64.indexOf(69 - 28, ""));
				if (frequencyStr != null)
				{
					try
					{
						frequency = Integer.parseInt(frequencyStr);
					}
					catch (Exception e)
					{
						frequency = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.indexOf(114 + 61, "")+frequencyStr);
					}
				}
 				    	
		    	int result2 = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedBytes, frequency);
		    	// A negative sync result means reading starts at offset 0.
		    	if (result2 < 0)
		    		result2=0;
		    	setReadPosition(result2);
				firstChunkPending=false;
		    }
			
			/*
			 * If there is not enough data to read, pull more from the stream
			 */
			if(getAvailableBytes() >= 4)
			{
				// sync up on the next frame
				// we parse 4 bytes for a sync header
				readAudioBytes(syncBytes, 0, 4);
				
				long dataRemaining = getAvailableBytes();

				while (true)
				{
					headerSync = 0;
					headerSync =  MP3BufferedDecoder.syncHeader((byte)headerSync, syncBytes, mp3Header);
					
					if(headerSync != 0)
					{
						MP3BufferedDecoder.decodeHeader(headerSync, 0, mp3Header);

						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int frameDuration = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int frameBitrate = mp3Header.bitrate_instant();
						
						// data length missing or data length exceeds max frame size
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || frameBitrate <=0 || frameDuration <= 0)
						{
							firstChunkPending = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
					        	{		    		
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.indexOf(693 / 180, "")+receiver.getStream().getName()+JSON.concat("", 39 * 47));
					        	}
								result = false;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
					        	{		    		
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.indexOf(110 - 38, "")+receiver.getStream().getName()+JSON.concat("", 119 - 55));
					        	}							
							}
							break;
						}

						// Needs the payload plus the next header's 4 bytes; otherwise it rewinds
						// over the 4 header bytes so the next call reparses this header.
						if ((frameSize+4) > dataRemaining)
						{
							setReadPosition(getReadPosition() - 4);
							break;
						}
						
						emitMp3Frame(mp3Header, headerSync, frameSize);	    		
						increment++;
						// With the byte shift below, this refills the window with the 4 bytes
						// after the frame.
						readAudioBytes(syncBytes, 1, 3);
						dataRemaining-=3+frameSize;
					}
					else
					{
						// header not found: warn and move on by one byte
						if (sendWarningReport(System.currentTimeMillis()))
			        	{		    		
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.indexOf(130 / 41, "")+receiver.getStream().getName()+Base64.indexOf(13 - -57, ""));
			        	}
					}
					
					// Stops when the buffer is used up, so the window shift never reads past
					// bufferedBytes.
					if (dataRemaining == 0)
						break;
					
					// No sync here: move forward one byte and test again.
					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
					readAudioBytes(syncBytes, 3, 1);
					dataRemaining-=1;
				}
			}
			
			if (increment > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}
						
	    	// The same tail shift as in decodeAac, so later reads use compacted offsets.
	    	System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferedBytes-readPosition));
	    	bufferedBytes -= readPosition;
	    	readPosition = 0;
		}
		catch (Exception e)
		{
        	if (sendWarningReport(System.currentTimeMillis()))
        	{
	    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.indexOf(-18 - -9, "")+offset+Base64.indexOf(41 * 11, "")+length+JSON.concat("", 51 * 61), e);
        	}
		}
		
		return result;
	}   

}
