package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream (channel): the header fields of the message in progress, its timecodes
 * and, when reading, the chunks of the message body received so far.
 */
public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;

	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;

	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;

	public AMFObj(int id)
	{
		this(id, 0);
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	// sets the low 24 bits from a 24-bit header timecode, carrying into the high bits when it wrapped around
	public void setAbsTimecodeShort(long timecode)
	{
		timecode &= 0xffffffL;
		// Example: absTimecode 0x01FFFFF0 and header 0x000010. The step back exceeds 0x800000, so
		// major becomes 0x02000000 and the result is 0x02000010. A step back of half the range or
		// less is taken as out of order, with no carry.
		long major = absTimecode & ~0xffffffL;
		long minor = absTimecode & 0xffffffL;
		if (timecode < minor && (minor - timecode) > 0x800000L)
			major += 0x1000000L;
		absTimecode = major | timecode;
	}

	public void incAbsTimecode(long timecode)
	{
		absTimecode += timecode;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	// keeps a copy: the read buffer is used again for the next bytes from the network
	public void addChunk(byte[] data, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(data, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	// starts a new message; a list handed out by getChunks stays as it was
	public void clearByteContainer()
	{
		chunks = new ArrayList<AMFObjChunk>();
		byteContainerLevel = 0;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// Full once the level reaches the message size; a size of 0 is full at once.
		return byteContainerLevel >= size;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	@Override
	public String toString()
	{
		return "AMFObj[id:" + id + " type:" + type + " src:" + src + " size:" + size + " timecode:" + timecode + " absTimecode:" + absTimecode + " objectEncoding:" + objectEncoding + "]";
	}
}
