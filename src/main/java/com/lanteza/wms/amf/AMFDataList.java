/*
 * Holds an ordered list of AMFData values and converts it to and from a byte stream of consecutive
 * encoded values, with no count or terminator. Deserializing reads values with
 * AMFData.deserializeInnerObject until the buffer is empty. Serializing writes optional raw prefix
 * bytes, then each item in turn, inserting a marker byte 17 before an item when the context's
 * encoding is below its target and triggerAMF3Switch accepts the item. The shared context's object
 * encoding is reset to 0 after every item in both directions, so a switch covers one item only.
 * The typed getters all read through get and cast to AMFDataItem.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * getValue returns this same list, so a caller holding it changes the contents directly.
	 */
	private List items = null;

	public AMFDataList()
	{
		items = new ArrayList();
		// Each constructor sets the type code to 10 before any deserializing, so the type does not
		// depend on the input bytes.
		type = 10;
	}
	
	public AMFDataList(byte[] data)
	{
		items = new ArrayList();
		type = 10;
		deserialize(ByteBuffer.wrap(data));
	}
	
	public AMFDataList(byte[] data, int offset, int len)
	{
		items = new ArrayList();
		type = 10;
		deserialize(ByteBuffer.wrap(data, offset, len));
	}
	
	public AMFDataList(ByteBuffer buffer)
	{
		items = new ArrayList();
		type = 10;
		deserialize(buffer);
	}
	
	public AMFDataList(ByteBuffer buffer,AMFDataContextDeserialize contextDeserialize)
	{
		items = new ArrayList();
		type = 10;
		deserialize(buffer,contextDeserialize);
	}
	
	public AMFData remove(int index)
	{
		// An index at or past size yields null rather than an exception; a negative index still
		// reaches List.remove and throws IndexOutOfBoundsException.
		if(index < items.size())
			return (AMFData)items.remove(index);
		else
			return null;
	}
	
	public int size()
	{
		return items.size();
	}

	public void add(AMFData amfData)
	{
		items.add(amfData);
	}

	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(Date value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}

	/**
	 * The inserting overloads shift later items right; index must lie in 0..size or ArrayList
	 * throws.
	 */
	public void add(int index,AMFData amfData)
	{
		items.add(index,amfData);
	}

	public void add(int index,String value)
	{
		items.add(index,new AMFDataItem(value));
	}

	public void add(int index,double value)
	{
		items.add(index,new AMFDataItem(value));
	}

	public void add(int index,int value)
	{
		items.add(index,new AMFDataItem(value));
	}

	public void add(int index,long value)
	{
		items.add(index,new AMFDataItem(value));
	}

	public void add(int index,Date value)
	{
		items.add(index,new AMFDataItem(value));
	}

	public void add(int index,boolean value)
	{
		items.add(index,new AMFDataItem(value));
	}

	/**
	 * The set overloads replace an existing slot and throw for an index outside 0..size-1, unlike
	 * get, which returns null past the end.
	 */
	public void set(int index,AMFData amfData)
	{
		items.set(index,amfData);
	}

	public void set(int index,String value)
	{
		items.set(index,new AMFDataItem(value));
	}

	public void set(int index,double value)
	{
		items.set(index,new AMFDataItem(value));
	}

	public void set(int index,int value)
	{
		items.set(index,new AMFDataItem(value));
	}

	public void set(int index,long value)
	{
		items.set(index,new AMFDataItem(value));
	}

	public void set(int index,Date value)
	{
		items.set(index,new AMFDataItem(value));
	}

	public void set(int index,boolean value)
	{
		items.set(index,new AMFDataItem(value));
	}

	public int getType(int index)
	{
		try
		{
			// A high index and a stored null both map to -1; a negative index throws inside the
			// try, is logged and also gives -1.
			if(index >= items.size()) return -1;
			
			AMFData amfData = (AMFData)items.get(index);
			return amfData == null?-1:amfData.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.concat("", 442 / 124),e);
		}
		return -1;
	}

	public AMFData get(int index)
	{
		try
		{
			// A negative index throws from ArrayList, is caught and logged, and yields null.
			if(index >= items.size()) return null;
			
			return (AMFData)items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.concat("", 59 * 55),e);
		}
		return null;
	}

	public String getString(int index)
	{
		// The cast throws ClassCastException when the element is not an AMFDataItem, such as a
		// nested list or AMFDataObj; get's catch does not cover it.
		AMFDataItem amfData = (AMFDataItem)get(index);
		return amfData != null?amfData.toString():null;
	}

	public int getInt(int index)
	{
		AMFDataItem amfData = (AMFDataItem)get(index);
		// A missing element gives 0 here (false or null in the other getters), so a caller cannot
		// tell an absent item from a stored zero.
		return amfData != null?amfData.intValue():0;
	}

	public long getLong(int index)
	{
		AMFDataItem amfData = (AMFDataItem)get(index);
		return amfData != null?amfData.longValue():0L;
	}

	public double getDouble(int index)
	{
		AMFDataItem amfData = (AMFDataItem)get(index);
		return amfData != null?amfData.doubleValue():0;
	}

	public float getFloat(int index)
	{
		AMFDataItem amfData = (AMFDataItem)get(index);
		return amfData != null?amfData.floatValue():0;
	}

	public short getShort(int index)
	{
		AMFDataItem amfData = (AMFDataItem)get(index);
		return amfData != null?amfData.shortValue():0;
	}

	public byte getByte(int index)
	{
		AMFDataItem amfData = (AMFDataItem)get(index);
		return amfData != null?amfData.byteValue():0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem amfData = (AMFDataItem)get(index);
		return amfData != null?amfData.booleanValue():false;
	}
	
	public Date getDate(int index)
	{
		AMFDataItem amfData = (AMFDataItem)get(index);
		// The Date is returned only when the item's type is 11, whose value is cast to Date; any
		// other item type gives null instead of a conversion.
		return amfData != null?amfData.getType()==11?(Date)amfData.getValue():null:null;
	}

	public AMFDataObj getObject(int index)
	{
		// There is no type check, so an element that is not an AMFDataObj throws
		// ClassCastException.
		return (AMFDataObj)get(index);
	}

	@Override
	public void deserialize(ByteBuffer buffer)
	{
		// A fresh context per call means no reference state is shared with earlier reads.
		AMFDataContextDeserialize contextDeserialize = AMFData.createContextDeserialize();
		deserialize(buffer,contextDeserialize);
	}

	@Override
	public void deserialize(ByteBuffer buffer,AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			// No count precedes the values: everything up to the buffer's limit belongs to the
			// list.
			while (buffer.hasRemaining())
			{
				AMFData amfData = AMFData.deserializeInnerObject(buffer,contextDeserialize);
				if (amfData != null)
					items.add(amfData);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.indexOf(823 / 147, ""));
				// Resetting to encoding 0 keeps a switch read inside one value from carrying into
				// the next.
				contextDeserialize.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop; items decoded before it remain in the list.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.indexOf(29 - 56, "")+buffer.position()+""+buffer.limit()+JSON.concat("", 37 + 23),e);
			if(WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.concat("", 819 / 182)+DebugUtils.formatBytes(buffer.array())+JSON.concat("", 55 * 51));
		}
	}
	
	@Override
	public void serialize(DataOutputStream out)
	{
		// Starts at encoding 0; these overloads pass no prefix bytes.
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		serialize(out, contextSerialize, null);
	}

	@Override
	public void serialize(DataOutputStream out,int objectEncoding)
	{
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(objectEncoding);
		serialize(out, contextSerialize, null);
	}

	@Override
	public void serialize(DataOutputStream out,AMFDataContextSerialize contextSerialize)
	{
		serialize(out, contextSerialize, null);
	}

	public void serialize(DataOutputStream out,AMFDataContextSerialize contextSerialize,byte[] streamData)
	{
		try
		{
			// streamData goes out verbatim ahead of the items, with no length prefix.
			if(streamData != null)
				out.write(streamData);
			
			int targetObjectEncoding = contextSerialize.getTargetEncoding();

			Iterator i = items.iterator();
			while (i.hasNext())
			{
				AMFData amfData = (AMFData)i.next();
				
				// Example: target 3, context at 0, and an item for which triggerAMF3Switch is
				// true: byte 17 is written, the item is serialized at encoding 3, then the context
				// drops back to 0, so the next qualifying item gets its own 17.
				if (contextSerialize.getObjectEncoding() < targetObjectEncoding && triggerAMF3Switch(amfData))
				{
					out.write(17);
					contextSerialize.setObjectEncoding(targetObjectEncoding);
				}
				amfData.serialize(out, contextSerialize);
				contextSerialize.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// An I/O error or an item that throws is logged and ends the loop; bytes already
			// written stay in out.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.concat("", -5 - 26),e);
		}
	}

	@Override
	public byte[] serialize()
	{
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		return serialize(contextSerialize);
	}

	@Override
	public byte[] serialize(int objectEncoding)
	{
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(objectEncoding);
		return serialize(contextSerialize);
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize contextSerialize)
	{
		return serialize(contextSerialize, null);
	}

	public byte[] serialize(AMFDataContextSerialize contextSerialize,byte[] streamData)
	{
		// Because the stream-based serialize logs and swallows errors, a failure here returns
		// whatever bytes were written before it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, contextSerialize, streamData);
		return baos.toByteArray();
	}
	
	@Override
	public Object getValue()
	{
		return items;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.indexOf(437 / 83, ""));
		
		int index = 0;
		
		for(Iterator i = items.iterator(); i.hasNext(); )
		{
			AMFData amfData = (AMFData)i.next();
			
			// The delimiter is empty after the last element, so none trails the output.
			String delim = i.hasNext() ? JSON.concat("", 5 * 27) : "";
			
			// Type 3 elements get a different separator between index and value than all other
			// types.
			if (amfData.getType() == 3)
				sb.append("" + index + Base64.indexOf(35 + 39, "") + amfData.toString() + delim);
			else
				sb.append("" + index + Base64.indexOf(491 / 141, "") + amfData.toString() + delim);
			index++;
		}
		
		return sb.toString();
	}

}
