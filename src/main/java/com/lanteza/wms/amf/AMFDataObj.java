/*
 * Keeps named members in a HashMap for lookup and a list that records key order. put and remove
 * update both, and serialization and toString walk the list. AMF0 reading takes key and value
 * pairs until an empty key followed by the end marker. AMF3 reading resolves the traits inline or
 * by reference, then reads the sealed member values and, for a dynamic object, further named pairs
 * up to an empty key. AMF3 writing always sends an anonymous dynamic object with inline traits.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members kept in the order they were put.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * members and order must hold the same keys, because serialize looks up each listed key and
	 * calls serialize on what it finds.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		type = 3;
	}

	public AMFDataObj(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		type = 3;
		deserialize(buffer, contextDeserialize);
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public void put(String name, AMFData value)
	{
		if (value == null)
			value = new AMFDataItem();
		// Replacing a key keeps its first position. Only a new key is added to the end of the
		// order.
		if (members.put(name, value) == null)
			order.add(name);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public AMFData remove(String name)
	{
		AMFData value = members.remove(name);
		// Removing from the order list by key scans the list.
		if (value != null)
			order.remove(name);
		return value;
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public String getString(String name)
	{
		AMFData amfData = get(name);
		return amfData != null ? amfData.toString() : null;
	}

	public int getInt(String name)
	{
		AMFData amfData = get(name);
		// A missing member, or one that is not a simple item such as an object or array, gives 0.
		return amfData instanceof AMFDataItem ? ((AMFDataItem)amfData).intValue() : 0;
	}

	public AMFDataObj getObject(String name)
	{
		// A missing member gives null, and a member of another class throws ClassCastException.
		return (AMFDataObj)get(name);
	}

	@Override
	public Object getValue()
	{
		// Returns the map itself. Changes made through it skip the order list.
		return members;
	}

	// at a zero length key in AMF0: an object end marker (9) closes the object
	protected boolean isObjEnd(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		// The end marker is consumed only when present. Otherwise the empty key is read as a key
		// with no bytes, followed by its value.
		if (buffer.hasRemaining() && buffer.get(buffer.position()) == 9)
		{
			buffer.get();
			return true;
		}
		return false;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			if (contextDeserialize.isAMF0())
			{
				contextDeserialize.addObject(this);
				// Three bytes are the least a pair or the end needs: a 16-bit key length and one
				// marker byte. A shorter tail ends the loop without an end marker.
				while (buffer.remaining() >= 3)
				{
					int keyLength = buffer.getShort() & 0xffff;
					if (keyLength == 0 && isObjEnd(buffer, contextDeserialize))
						break;

					String key = readUTF8(buffer, keyLength, contextDeserialize);
					AMFData amfData = AMFData.deserializeInnerObject(buffer, contextDeserialize);
					// deserializeInnerObject gives null once the buffer is empty.
					if (amfData != null)
						put(key, amfData);
				}
			}
			else
			{
				int header = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(buffer);

				// Registering before the members lets a member that refers back to this object
				// resolve to it.
				contextDeserialize.addObject(this);

				AMFDataContextDeserialize.Traits traits;
				// When bit 1 is clear, the traits were sent earlier and header >> 2 is their
				// index.
				if ((header & 2) == 0)
					traits = contextDeserialize.getTraits(header >> 2);
				else
				{
					traits = new AMFDataContextDeserialize.Traits();
					traits.externalizable = (header & 4) != 0;
					traits.dynamic = (header & 8) != 0;
					// For example, header 0x23 means an inline object with inline traits, neither
					// externalizable nor dynamic, and 0x23 >> 4 = 2 sealed member names.
					int count = header >> 4;
					traits.className = AMF3Utils.deserializeString(buffer, contextDeserialize);
					for (int i = 0; i < count; i++)
						traits.members.add(AMF3Utils.deserializeString(buffer, contextDeserialize));
					contextDeserialize.addTraits(traits);
				}

				if (traits.externalizable)
					throw new IOException("Externalizable AMF3 object not supported: " + traits.className);

				// The sealed values follow in the same order as the names in the traits.
				for (String key : traits.members)
				{
					AMFData amfData = AMFData.deserializeInnerObject(buffer, contextDeserialize);
					if (amfData != null)
						put(key, amfData);
				}

				if (traits.dynamic)
				{
					for (;;)
					{
						String key = AMF3Utils.deserializeString(buffer, contextDeserialize);
						if (key.length() == 0)
							break;
						AMFData amfData = AMFData.deserializeInnerObject(buffer, contextDeserialize);
						if (amfData != null)
							put(key, amfData);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString(), e);
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				out.write(3);
				for (String key : order)
				{
					// An AMF0 key is a 16-bit length and UTF-8 bytes with no marker. After the
					// last pair, an empty key and marker 9 close the object.
					writeUTF8(out, key);
					members.get(key).serialize(out, contextSerialize);
				}
				out.writeShort(0);
				out.write(9);
			}
			else
			{
				out.write(10);
				int refID = contextSerialize.getObjectReference(this);
				// The same instance, written again in this AMF3 pass, becomes a reference.
				if (refID >= 0)
					AMF3Utils.serializeInt(out, refID << 1);
				else
				{
					// inline traits of an anonymous dynamic object without sealed members
					AMF3Utils.serializeInt(out, 0x0b);
					// An empty class name marks the object as anonymous.
					AMF3Utils.serializeZeroLengthString(out);
					for (String key : order)
					{
						contextSerialize.writeString(out, key);
						members.get(key).serialize(out, contextSerialize);
					}
					// An empty string ends the dynamic members.
					AMF3Utils.serializeZeroLengthString(out);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString(), e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		int index = 0;
		for (Iterator<String> i = order.iterator(); i.hasNext();)
		{
			String key = i.next();
			AMFData amfData = members.get(key);
			if (index > 0)
				sb.append(", ");
			// String, date and XML members are put in double quotes.
			switch (amfData.getType())
			{
				case 2:
				case 11:
				case 15:
					sb.append(key + ": \"" + amfData.toString() + "\"");
					break;
				default:
					sb.append(key + ": " + amfData.toString());
					break;
			}
			index++;
		}
		sb.append("}");
		return sb.toString();
	}
}
