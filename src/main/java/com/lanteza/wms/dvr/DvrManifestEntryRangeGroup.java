/*
 * Holds a list of entry ranges, answers whether a type and index pair falls in any of them, and
 * converts the list to and from bytes. Serialization writes a version byte, the range count, then
 * each range's own bytes prefixed by their length. Deserialization reads the same layout and
 * appends to the current list. Adding, querying, writing and reading all lock on the instance, but
 * toString does not. Write and read failures are logged, not thrown, so callers may get a short
 * array or a partly filled list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class;
	/**
	 * Public, so code that touches this list directly skips the instance lock the methods use.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public synchronized void addRange(DvrManifestEntryRange entryRange)
	{
		ranges.add(entryRange);
	}

	/**
	 * A match needs both the same type and an index that range accepts; the first match ends the
	 * scan.
	 */
	public synchronized boolean isInRange(int type, int index)
	{
		for (DvrManifestEntryRange range : ranges)
		{
			if (range.getType() == type && range.isInRange(index))
				return true;
		}

		return false;
	}

	/**
	 * True both when there are no ranges and when every range reports empty; one non-empty range
	 * makes it false.
	 */
	public synchronized boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;

		for (DvrManifestEntryRange range : ranges)
		{
			if (range.isEmpty() == false)
				return false;
		}

		return true;
	}

	private final void writeRanges(DataOutputStream dos)
	{
		try
		{
			synchronized (this)
			{
				int version = 1;
				dos.writeByte(version);

				dos.writeInt(ranges.size());
				for (DvrManifestEntryRange entryRange : ranges)
				{
					byte[] data = entryRange.serialize();
					// The length prefix lets the reader cut out each range; two 20-byte ranges
					// give 1 + 4 + 2 × (4 + 20) = 53 bytes.
					dos.writeInt(data.length);
					dos.write(data);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 57), ex);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		writeRanges(dos);
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		readRanges(ByteBuffer.wrap(data));
	}

	private final void readRanges(ByteBuffer buffer)
	{
		try
		{
			synchronized (this)
			{
				// The version byte is read and discarded.
				buffer.get(); // version
				int rangeCnt = buffer.getInt();
				if (rangeCnt > 0)
				{
					for (int i = 0; i < rangeCnt; i++)
					{
						int size = buffer.getInt();
						// A range whose size is 0 or less is skipped and only its 4-byte prefix is
						// consumed.
						if (size > 0)
						{
							byte[] rangeData = new byte[size];
							buffer.get(rangeData, 0, size);
							DvrManifestEntryRange range = new DvrManifestEntryRange();
							range.deserialize(rangeData);
							// Ranges are appended, so deserializing into a non-empty group adds to
							// what is already there.
							ranges.add(range);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// A short buffer throws inside the loop and lands here; ranges read before the failure
			// stay in the list.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(5, "") + buffer.capacity() + "" + buffer.position() + Base64.indexOf(120, ""),
					ex);
		}
	}

	public String toString()
	{
		String str = "";
		for (DvrManifestEntryRange range : ranges)
		{
			str += String.format(Base64.indexOf(517, ""), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		str += "";
		return String.format(Base64.indexOf(25, ""), str);
	}

}
