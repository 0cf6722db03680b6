/*
 * Holds the WebVTT caption data sets for one segment, keyed by language id, and converts the chunk
 * to and from bytes. The layout is a version byte of 1, the chunk index as an int, the start
 * timecode and duration as longs, and the rendition count as an int, followed by each data set's
 * serialized bytes with a length prefix. DataOutputStream writes big-endian values, which matches
 * the default byte order of the ByteBuffer that deserialize wraps. Failures on either side are
 * logged rather than thrown.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class LiveStreamPacketizerWebVTTChunk
{	
	private static final Class logClass = LiveStreamPacketizerWebVTTChunk.class;
	
	private int chunkIndex = 0;
	/**
	 * addRendition replaces any existing data set with the same language id.
	 */
	private HashMap<String, TimedTextWebVTTDataSet> renditions = new HashMap<String, TimedTextWebVTTDataSet>();
	private long startTimecode = -1;
	private long duration = 0;
	
	public LiveStreamPacketizerWebVTTChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void setChunkIndex(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public long getChunkIndexForPlaylist()
	{
		return chunkIndex;
	}
	
	public TimedTextWebVTTDataSet getRendition(String languageId)
	{
		return renditions.get(languageId);
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(arrayOutputStream);
		serializeTo(dos);
		return arrayOutputStream.toByteArray();
	}
	
	/**
	 * Any exception is logged, and serialize then returns whatever bytes were written before it.
	 * Renditions are written in HashMap iteration order.
	 */
	private final void serializeTo(DataOutputStream dos)
	{
		try
		{
			// 1 bytes
			dos.writeByte(1);
				
			// 4 bytes
			dos.writeInt(this.chunkIndex);
			
			// 8 bytes
			dos.writeLong(this.startTimecode);
	
			// 8 bytes
			dos.writeLong(this.duration);
			
			// 4 bytes
			dos.writeInt(renditions.size());
			
			for (TimedTextWebVTTDataSet dataSet : renditions.values())
			{
				byte[] data = dataSet.serialize();
				// A zero length is still written so that the reader stays aligned on the next
				// length prefix.
				dos.writeInt(data.length);
				if (data.length > 0)
					dos.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(32 + 24, ""), e);
		}
	}
	
	public static LiveStreamPacketizerWebVTTChunk deserialize(byte[] buffer)
	{
		return readChunk(ByteBuffer.wrap(buffer));
	}

	/**
	 * The version byte is read but never checked. A buffer shorter than the 21 fixed bytes before
	 * the count fails before the chunk is built, so null is returned. A failure inside the loop
	 * returns the chunk with the renditions read so far.
	 */
	private static LiveStreamPacketizerWebVTTChunk readChunk(ByteBuffer buffer)
	{
		LiveStreamPacketizerWebVTTChunk chunk = null;;
		
		try
		{
			@SuppressWarnings("unused")
			int version = buffer.get();

			int chunkIndex = buffer.getInt();
			long startTimecode = buffer.getLong();
			long duration = buffer.getLong();
			
			chunk = new LiveStreamPacketizerWebVTTChunk(chunkIndex);
			chunk.setStartTimecode(startTimecode);
			chunk.setDuration(duration);
			
			int renditionCount = buffer.getInt();
	
			byte [] data;
			for(int i=0;i<renditionCount;i++)
			{
				int dataLen = buffer.getInt();
				data = new byte[dataLen];
				buffer.get(data, 0, dataLen);
				TimedTextWebVTTDataSet dataSet = TimedTextWebVTTDataSet.deserialize(data);
				// The data set is keyed by its own language id, so two data sets with the same id
				// collapse into one.
				chunk.addRendition(dataSet.getLanguageID(), dataSet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(53 * 5, "")+buffer.capacity()+""+buffer.position()+JSON.concat("", 34 + 37),e);
		}
		
		return chunk;
	}

	public void addRendition(String languageId, TimedTextWebVTTDataSet dataSet)
	{
		this.renditions.put(languageId, dataSet);
	}
}
