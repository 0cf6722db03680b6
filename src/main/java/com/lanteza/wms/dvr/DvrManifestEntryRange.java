/*
 * Holds an entry type together with a start and end index range, and converts it to and from a
 * 13-byte versioned record: a version byte followed by type, start and end as ints. The range
 * checks, isInRange and isEmpty, are delegated to IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * The IndexRange entry is meant to hold start/end indices values and help in
 * different search and observer algorithms.
 * 
 */
public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> ownClass = DvrManifestEntryRange.class;
	private int type = -1;
	private IndexRange range = new IndexRange();

	/**
	 * Leaves type at -1 with a default IndexRange, for deserialize to fill in.
	 */
	DvrManifestEntryRange()
	{
		// Empty just to be loadable (deserialize part)
	}

	DvrManifestEntryRange(int type)
	{
		this(type, -1, -1);
	}

	public DvrManifestEntryRange(int type, int start, int stop)
	{
		this.type = type;
		// A reversed range is collapsed onto its start, so (type, 5, 3) stores 5..5.
		if (stop < start) stop = start;
		this.range = new IndexRange(start, stop);
	}

	public int getType()
	{
		return this.type;
	}

	public IndexRange getRange()
	{
		return range;
	}

	public void setRange(IndexRange range)
	{
		this.range = range;
	}

	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}

	private final void serializeTo(DataOutputStream os)
	{
		try
		{
			// The version byte is always 1, and deserializeFrom skips it without checking it.
			os.writeByte(1); // Version
			os.writeInt(type);
			os.writeInt(range.getStartIndex());
			os.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", 510 / 100), e);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(bos));
		byte[] bytes = bos.toByteArray();
		return bytes;
	}

	public void deserialize(byte[] encBytes)
	{
		deserializeFrom(ByteBuffer.wrap(encBytes));
	}

	/**
	 * Unlike the public constructor this keeps start and stop as read, without clamping; if a read
	 * fails, the type keeps any new value already read and the range stays unchanged.
	 */
	private final void deserializeFrom(ByteBuffer buff)
	{
		try
		{
			// Version (1 byte)
			buff.get();

			// Type (int - 4 bytes)
			this.type = buff.getInt();

			// Range (s), (e)
			int start = buff.getInt();
			int stop = buff.getInt();
			range = new IndexRange(start, stop);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.indexOf(7 + 79, "") + buff.capacity() + "" + buff.position() + JSON.concat("", 533 / 78), e);
		}
	}

	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.concat("", 43 * 39),
				Base64.indexOf(5 * 23, ""),
				type,
				range.getStartIndex(),
				range.getEndIndex());
	}
}
