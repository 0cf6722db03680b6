/*
 * Decodes and encodes a keyed collection that mixes named members with numbered ones, kept in the
 * inherited members map and order list, where a numbered entry's key is its decimal index. Both
 * directions branch on whether the context is in AMF0 mode. In the other mode, named members come
 * first, closed by an empty key, then a counted run of values keyed "0", "1" and so on. In AMF0,
 * each member is a length-prefixed key and a value, up to an empty key followed by the end marker.
 * Serialization recovers the numbered run by pulling out the keys "0".."n-1" present without a
 * gap.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		type = 8;
	}

	public AMFDataMixedArray(byte[] data)
	{
		type = 8;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataMixedArray(byte[] data, int offset, int len)
	{
		type = 8;
		deserialize(ByteBuffer.wrap(data, offset, len));
	}
	
	public AMFDataMixedArray(ByteBuffer buffer)
	{
		type = 8;
		deserialize(buffer);
	}
	
	public AMFDataMixedArray(ByteBuffer buffer,AMFDataContextDeserialize contextDeserialize)
	{
		type = 8;
		deserialize(buffer,contextDeserialize);
	}
	
	@Override
	public void deserialize(ByteBuffer buffer)
	{
		AMFDataContextDeserialize contextDeserialize = AMFData.createContextDeserialize();
		deserialize(buffer,contextDeserialize);
    }

	@Override
	public void deserialize(ByteBuffer buffer,AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			if (!contextDeserialize.isAMF0())
			{
				int intVal = 0;
				if (contextDeserialize.isIntData())
					intVal = contextDeserialize.clearIntData();
				else
					intVal = AMF3Utils.deserializeInt(buffer);

				// When the low bit is clear, only an error is logged and decoding goes on using
				// the remaining bits as a count.
				if ((intVal & 1) != 1)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.indexOf(902 / 152, ""));
				}
				// The remaining bits are the number of numbered entries; for example, a header of
				// 7 gives 3.
				intVal = intVal>>1;

				// add our self to the list
				contextDeserialize.addObject(this);

				for(;;)
				{
					String key = AMF3Utils.deserializeString(buffer, contextDeserialize);
					
					// An empty key closes the named part.
					if (key.length() == 0)
						break;
					
					AMFData amfData =  AMFData.deserializeInnerObject(buffer,contextDeserialize);
					if (amfData != null)
					{
						members.put(key, amfData);
						// Removing then adding moves a repeated key to the end, so each key
						// appears once in order.
						order.remove(key);
						order.add(key);
					}
				}
				// Stops early if the buffer runs out before the count is reached.
				for (int index = 0; index < intVal && buffer.hasRemaining(); index++)
				{
					AMFData amfData =  AMFData.deserializeInnerObject(buffer,contextDeserialize);
					if (amfData != null)
					{
						String strIndex = new String(index + "");
						members.put(strIndex, amfData);
						order.remove(strIndex);
						// Each numbered entry goes to position index, clamped to the list size;
						// with named keys a and b present, "0" lands at 0 and "1" at 1, giving 0,
						// 1, a, b.
						order.add(Math.min(index, order.size()), strIndex);
					}
				}
			}
			else
			{
				contextDeserialize.addObject(this);

				// array length is not used
				buffer.getInt();

				for(;;)
				{
					int remaining = buffer.remaining();
					// With fewer than 3 bytes left, reading stops even without an end marker.
					if(remaining < 3)
						break;
					
					String key = null;
					int keyLength = BufferUtils.getUnsignedShort(buffer);
					// A zero-length key ends the array only if isObjEnd confirms it; otherwise the
					// empty string is used as a key.
					if (keyLength == 0 && isObjEnd(buffer,contextDeserialize))
						break;

					if (keyLength > 0)
					{
						byte[] bytekey = new byte[keyLength];
						buffer.get(bytekey);
						key = new String(bytekey, contextDeserialize.getCharsetName());
					}
					else
						key = new String();

					AMFData amfData =  AMFData.deserializeInnerObject(buffer,contextDeserialize);
					if (amfData != null)
					{
						members.put(key, amfData);
						order.add(key);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.concat("", 485 / 113));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.concat("", 105 + 62)+buffer.capacity()+""+buffer.position()+JSON.concat("", 56 - 24),e);
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		serialize(out, contextSerialize);
	}

	@Override
	public void serialize(DataOutputStream out,int objectEncoding)
	{
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(objectEncoding);
		serialize(out, contextSerialize);
	}

	@Override
	public void serialize(DataOutputStream out,AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (!contextSerialize.isAMF0())
			{
				out.write(9);

				// A non-negative refID means this object was already written in this context, so
				// only refID<<1 is emitted with the low bit clear; for example, ref 2 becomes 4.
				int refID = contextSerialize.getObjectReference(this);

				if (refID < 0)
				{
					ArrayList tmporder = new ArrayList(order);
					int trailingZero = 0;
					int size = tmporder.size();
					// Counts the keys "0", "1" and so on present without a gap and removes them
					// from the copy; with keys 0, 1, 3 and name, two are dense, while 3 and name
					// go out as named members.
					for (int i = 0; i < size; i++)
					{
						if (!tmporder.contains(i + ""))
							break;

						tmporder.remove(i + "");
						trailingZero++;
					}
					// The dense count is shifted left with the low bit set, so 2 becomes 5, which
					// the decoder's bit test and shift undo.
					AMF3Utils.serializeInt(out, (trailingZero << 1) | 1);
					for (Iterator it = tmporder.iterator(); it.hasNext();)
					{
						String key = (String)it.next();
						contextSerialize.writeString(out, key);
						members.get(key).serialize(out, contextSerialize);
					}

					// The empty string closes the named part; the dense values follow in index
					// order without keys.
					AMF3Utils.serializeZeroLengthString(out);

					for (int i = 0; i < trailingZero; i++)
					{
						String key = i + "";
						members.get(key).serialize(out, contextSerialize);
					}
				}
				else
					AMF3Utils.serializeInt(out, refID << 1);
			}
			else
			{
				out.write(8);

				// largestKey ends as one more than the highest numeric key, or 0 if no key parses;
				// keys 0, 5 and name give 6, and a lone key 0 gives 1.
				int largestKey = 0;
				boolean sizeKeyFound = false;
				
				for (Iterator it = order.iterator(); it.hasNext();)
				{
					String key = (String)it.next();
					try
					{
						int keyValue = Integer.parseInt(key);
						if (keyValue > largestKey)
							largestKey = keyValue;
						
						sizeKeyFound = true;
					}
					catch (Exception e)
					{
					}
				}

				if (sizeKeyFound)
					largestKey ++;
				
				out.writeInt(largestKey);

				for (Iterator it = order.iterator(); it.hasNext();)
				{
					String key = (String)it.next();
					// writeUTF emits a two-byte length before the key, which the AMF0 decoder
					// reads back with getUnsignedShort.
					out.writeUTF(key);
					members.get(key).serialize(out, contextSerialize);
				}
				
				// An empty key plus byte 9 closes the members, matching the zero-length check and
				// isObjEnd in deserialize.
				out.writeShort(0);
				out.write(9);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.concat("", -14 - 39),e);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.indexOf(173 / 33, ""));

		int index = 0;

		for (Iterator i = order.iterator(); i.hasNext();)
		{
			String key = (String)i.next();
			AMFData amfData = members.get(key);

			if (index > 0)
			{
				sb.append(JSON.concat("", 63 - -29));
			}
			
			// Types 2, 11, 15 and 34 use a different key-value separator from all other types.
			switch (amfData.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					sb.append(key + JSON.concat("", -58 - 57) + amfData.toString() + "");
					break;
					
				default:
					sb.append(key + JSON.concat("", 812 / 139) + amfData.toString());
					break;
			}

			index++;
		}

		sb.append("");
		return sb.toString();
	}
	

}
