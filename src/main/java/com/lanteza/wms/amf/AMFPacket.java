package com.lanteza.wms.amf;

import com.lanteza.wms.vhost.IVHost;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * One media or data message: RTMP message type (8 audio, 9 video, 15/18 data...), stream id (src),
 * timecodes and the payload, which may be filled in pieces (addData) until nothing is missing.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private byte[] data = null;
	private int filled = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	/**
	 * Set when the object is made; clone carries it over unchanged.
	 */
	private long utcTime = System.currentTimeMillis();
	private Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		// The payload is allocated but empty: filled is 0, so getMissing equals size.
		this.data = new byte[size];
	}

	public AMFPacket(int type, int src, byte[] data)
	{
		this.type = type;
		this.src = src;
		setDataBuffer(data);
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

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
		// The array only grows, keeping the filled bytes. Shrinking pulls filled down; filled 10
		// with size 4 gives 4.
		if (data == null || data.length < size)
		{
			byte[] newData = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, Math.min(filled, size));
			data = newData;
		}
		if (filled > size)
			filled = size;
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

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	// wall clock time (ms) the packet was made
	public long getUtcTime()
	{
		return utcTime;
	}

	public boolean isAudio()
	{
		return type == IVHost.CONTENTTYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return type == IVHost.CONTENTTYPE_VIDEO;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// Wraps the shared array, limited to the first size bytes.
		return data == null ? ByteBuffer.allocate(0) : ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(byte[] buffer)
	{
		data = buffer;
		// The array is taken as given and counted as complete, so nothing is missing.
		size = buffer == null ? 0 : buffer.length;
		filled = size;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		// duplicate leaves the caller's position untouched; the bytes are copied.
		ByteBuffer src = buffer.duplicate();
		byte[] bytes = new byte[src.remaining()];
		src.get(bytes);
		setDataBuffer(bytes);
	}

	// -1 when the payload is shorter than that
	public int getFirstByte()
	{
		return size > 0 ? data[0] & 0xff : -1;
	}

	public int getSecondByte()
	{
		return size > 1 ? data[1] & 0xff : -1;
	}

	public int getMissing()
	{
		return size - filled;
	}

	// appends payload bytes, as many as are still missing; returns the number still missing
	public int addData(byte[] buffer, int offset, int len)
	{
		// Bytes beyond what is missing are dropped. With size 100, filled 90 and len 30, 10 bytes
		// are copied and 0 is returned.
		int count = Math.min(len, getMissing());
		if (count > 0)
		{
			System.arraycopy(buffer, offset, data, filled, count);
			filled += count;
		}
		return getMissing();
	}

	// copies len bytes from buffer[offset] to the payload at dataOffset (bytes before it were filled in directly)
	public int addDataEx(byte[] buffer, int offset, int dataOffset, int len)
	{
		// filled moves to the end of this copy only if that is further on. With size 100,
		// dataOffset 40 and len 20, filled becomes at least 60, even when buffer is null.
		int count = Math.min(len, size - dataOffset);
		if (count > 0 && buffer != null)
			System.arraycopy(buffer, offset, data, dataOffset, count);
		filled = Math.max(filled, dataOffset + Math.max(count, 0));
		return getMissing();
	}

	// shortens the payload; the bytes themselves are left alone (a clone may share them)
	public void truncatePacket(int size)
	{
		if (size < this.size)
		{
			this.size = size;
			if (filled > size)
				filled = size;
		}
	}

	public AMFPacket clone()
	{
		return clone(false);
	}

	// copyData: the clone gets its own copy of the payload, else it shares the bytes
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.filled = filled;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		packet.utcTime = utcTime;
		// A new map, but the extra data values are shared with the source.
		packet.extraData = extraDataClone();
		if (copyData && data != null)
		{
			// Copies the whole array, not just the first size bytes.
			packet.data = new byte[data.length];
			System.arraycopy(data, 0, packet.data, 0, data.length);
		}
		else
			packet.data = data;
		return packet;
	}

	public boolean isExtraData()
	{
		return extraData != null && !extraData.isEmpty();
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData == null)
			return;
		if (this.extraData == null)
			this.extraData = new HashMap<String, IAMFPacketExtraData>();
		// An entry with the same name replaces the one already held.
		this.extraData.putAll(extraData);
	}

	public Map extraDataClone()
	{
		return extraDataClone(extraData);
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData == null)
			return null;
		return new HashMap<String, IAMFPacketExtraData>(extraData);
	}

	@Override
	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " seq:" + seq + " absTimecode:" + absTimecode + " timecode:" + timecode + "]";
	}
}
