/*
 * Holds a dense list of AMF values and reads or writes it in whichever encoding the context is in
 * at the time. On read the marker byte has already been consumed by
 * AMFData.deserializeInnerObject, and in AMF3 that method usually also reads the U29 header and
 * hands it over through the context's int data slot. The array enters itself in the context's
 * reference table before its elements are read, so an element that refers back to it resolves to
 * this same instance.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An AMF array with numbered (dense) elements only: AMF0 strict array, AMF3 array without named members.
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = 10;
	}

	public AMFDataArray(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		type = 10;
		deserialize(buffer, contextDeserialize);
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData amfData)
	{
		// A null element is stored as an AMFDataItem of the null type (5), so serialize never
		// meets a null in the list.
		items.add(amfData == null ? new AMFDataItem() : amfData);
	}

	public AMFData get(int index)
	{
		// An index out of range gives null instead of throwing.
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	@Override
	public Object getValue()
	{
		// Returns the list itself, so changes made through it change this array.
		return items;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			int count;
			if (contextDeserialize.isAMF0())
			{
				// Registering before the count and elements keeps AMF0 reference indexes in the
				// order objects start.
				contextDeserialize.addObject(this);
				count = buffer.getInt();
			}
			else
			{
				// The header comes from the context when deserializeInnerObject read it ahead,
				// else from the buffer. Example: header 7 has the low bit set (inline) and gives a
				// count of 7 >> 1 = 3.
				int header = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(buffer);
				contextDeserialize.addObject(this);
				count = header >> 1;

				// named members have no place in a dense array: read and drop them
				for (;;)
				{
					String key = AMF3Utils.deserializeString(buffer, contextDeserialize);
					if (key.length() == 0)
						break;
					AMFData.deserializeInnerObject(buffer, contextDeserialize);
					WMSLoggerFactory.getLogger(AMFDataArray.class).warn("AMFDataArray.deserialize: named member dropped: " + key);
				}
			}

			// Reading stops early when the buffer runs out. A null from deserializeInnerObject is
			// turned into a null item by add.
			for (int i = 0; i < count && buffer.hasRemaining(); i++)
				add(AMFData.deserializeInnerObject(buffer, contextDeserialize));
		}
		catch (Exception e)
		{
			// On failure the error is logged and the array keeps the elements read so far.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString(), e);
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				out.write(10);
				out.writeInt(items.size());
				for (AMFData amfData : items)
					amfData.serialize(out, contextSerialize);
			}
			else
			{
				out.write(9);
				// The first write of this instance in a pass enters it in the table. A later write
				// sends refID << 1, so reference 2 is written as 4.
				int refID = contextSerialize.getObjectReference(this);
				if (refID >= 0)
					AMF3Utils.serializeInt(out, refID << 1);
				else
				{
					// Three elements give the header (3 << 1) | 1 = 7.
					AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
					// An empty name ends the named part, and on read deserializeInnerObject takes
					// that empty string as the sign of a plain array.
					AMF3Utils.serializeZeroLengthString(out);
					for (AMFData amfData : items)
						amfData.serialize(out, contextSerialize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString(), e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (Iterator<AMFData> i = items.iterator(); i.hasNext();)
		{
			AMFData amfData = i.next();
			// String elements are put in double quotes.
			sb.append(amfData.getType() == 2 ? "\"" + amfData.toString() + "\"" : amfData.toString());
			if (i.hasNext())
				sb.append(", ");
		}
		sb.append("]");
		return sb.toString();
	}
}
