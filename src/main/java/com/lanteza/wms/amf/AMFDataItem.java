/*
 * Holds one scalar AMF value as a type code plus a Java object, and converts it between Java types
 * and both AMF encodings. The constructors choose the type, and a null String or Date gives the
 * null type. The numeric and boolean accessors coerce across types instead of failing. Unlike the
 * container classes, deserialize reads the marker byte itself and then dispatches on the context's
 * encoding. In AMF3, dates and XML take part in the object reference table both when read and when
 * written.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A simple AMF value: number (type 0, held as a Double), boolean (1), string (2), null (5),
 * undefined (6), date (11) or XML document (15, held as its text).
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		// The null type (5) is the default, and containers use it to fill null slots.
		type = 5;
	}

	public AMFDataItem(String value)
	{
		if (value == null)
			type = 5;
		else
		{
			type = 2;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		type = 0;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		// Ints and longs are stored as doubles, so a long above 2^53 is rounded to the nearest
		// double.
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		type = 1;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			type = 5;
		else
		{
			type = 11;
			this.value = value;
		}
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		switch (type)
		{
			case 0:
				return ((Double)value).doubleValue();
			case 1:
				return ((Boolean)value).booleanValue() ? 1 : 0;
			case 2:
				// The string is trimmed before parsing. For example " 2.5 " gives 2.5, and "abc"
				// gives 0.
				try
				{
					return Double.parseDouble(((String)value).trim());
				}
				catch (NumberFormatException e)
				{
					return 0;
				}
			case 11:
				// A date gives its milliseconds since the epoch.
				return ((Date)value).getTime();
			default:
				// Null, undefined and XML give 0.
				return 0;
		}
	}

	public int intValue()
	{
		// This goes through longValue, so overflow wraps. For example 4294967297 gives 1.
		return (int)longValue();
	}

	public long longValue()
	{
		// A string is tried as a long first, so "9007199254740993" keeps the exact value that the
		// double path would round. "2.7" fails here and becomes 2 through doubleValue.
		if (type == 2)
		{
			try
			{
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return (long)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)longValue();
	}

	public byte byteValue()
	{
		return (byte)longValue();
	}

	public boolean booleanValue()
	{
		switch (type)
		{
			case 1:
				return ((Boolean)value).booleanValue();
			case 0:
				// NaN is not equal to 0, so a NaN number counts as true.
				return ((Double)value).doubleValue() != 0;
			case 2:
				// Only "true", in any case, is true. Strings such as "1" or "yes" give false.
				return ((String)value).trim().equalsIgnoreCase("true");
			default:
				return false;
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
				serializeAMF0(out);
			else
				serializeAMF3(out, contextSerialize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString(), e);
		}
	}

	private void serializeAMF0(DataOutputStream out) throws IOException
	{
		switch (type)
		{
			case 0:
				out.write(0);
				out.writeDouble(((Double)value).doubleValue());
				break;
			case 1:
				out.write(1);
				out.write(((Boolean)value).booleanValue() ? 1 : 0);
				break;
			case 2:
			{
				byte[] bytes = ((String)value).getBytes("UTF-8");
				// Strings over 65535 UTF-8 bytes cannot fit a 16-bit length, so they use the AMF0
				// long string marker (12) with a 32-bit length.
				if (bytes.length > 0xffff)
				{
					out.write(12);
					out.writeInt(bytes.length);
				}
				else
				{
					out.write(2);
					out.writeShort(bytes.length);
				}
				out.write(bytes);
				break;
			}
			case 6:
				out.write(6);
				break;
			case 11:
				out.write(11);
				// A date is written as a double of milliseconds followed by a time zone of 0.
				out.writeDouble(((Date)value).getTime());
				out.writeShort(0);
				break;
			case 15:
			{
				byte[] bytes = ((String)value).getBytes("UTF-8");
				out.write(15);
				out.writeInt(bytes.length);
				out.write(bytes);
				break;
			}
			default:
				// The null type, and any type without a case above, is written as AMF0 null.
				out.write(5);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize contextSerialize) throws IOException
	{
		switch (type)
		{
			case 0:
			{
				double dval = ((Double)value).doubleValue();
				// An integral value in the signed 29-bit range is written as an AMF3 integer. -0.0
				// is left out because the int would lose its sign. For example, 42.0 becomes
				// marker 4 and the single byte 0x2a, while 268435456 is above INT_MAX and goes out
				// as a double. NaN and infinities also fall to the double case.
				if (dval == Math.rint(dval) && dval >= AMF3Utils.INT_MIN && dval <= AMF3Utils.INT_MAX && !(dval == 0 && 1 / dval < 0))
				{
					out.write(4);
					// serializeInt masks the value to 29 bits, so -1 becomes 0x1FFFFFFF and goes
					// out as four 0xFF bytes.
					AMF3Utils.serializeInt(out, (int)dval);
				}
				else
				{
					out.write(5);
					out.writeDouble(dval);
				}
				break;
			}
			case 1:
				// AMF3 carries a boolean in the marker alone: 3 for true, 2 for false.
				out.write(((Boolean)value).booleanValue() ? 3 : 2);
				break;
			case 2:
				out.write(6);
				// The context turns a repeated string into a reference.
				contextSerialize.writeString(out, (String)value);
				break;
			case 6:
				out.write(0);
				break;
			case 11:
			{
				out.write(8);
				// The table is keyed by identity, so only this same instance, written again in the
				// pass, becomes a reference.
				int refID = contextSerialize.getObjectReference(this);
				if (refID >= 0)
					AMF3Utils.serializeInt(out, refID << 1);
				else
				{
					// An inline date header holds only the low bit and no length, and the double
					// of milliseconds follows with no time zone.
					AMF3Utils.serializeInt(out, 1);
					out.writeDouble(((Date)value).getTime());
				}
				break;
			}
			case 15:
			{
				out.write(7);
				int refID = contextSerialize.getObjectReference(this);
				if (refID >= 0)
					AMF3Utils.serializeInt(out, refID << 1);
				else
				{
					byte[] bytes = ((String)value).getBytes("UTF-8");
					AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
					out.write(bytes);
				}
				break;
			}
			default:
				// The null type and any other type are written as AMF3 null (1).
				out.write(1);
				break;
		}
	}

	/**
	 * Reads the value, type marker first, in the context's current encoding.
	 */
	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			// The marker is consumed here, whereas deserializeInnerObject only peeks at it before
			// it hands a simple value to this method.
			int marker = buffer.get() & 0xff;
			if (contextDeserialize.isAMF0())
				deserializeAMF0(marker, buffer, contextDeserialize);
			else
				deserializeAMF3(marker, buffer, contextDeserialize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.deserialize: " + e.toString(), e);
		}
	}

	private void deserializeAMF0(int marker, ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize) throws IOException
	{
		// Clearing the value first means that types with no payload, and failed reads, leave no
		// stale value behind.
		value = null;
		switch (marker)
		{
			case 0:
				type = 0;
				value = Double.valueOf(buffer.getDouble());
				break;
			case 1:
				type = 1;
				value = Boolean.valueOf(buffer.get() != 0);
				break;
			case 2:
				type = 2;
				value = readUTF8(buffer, buffer.getShort() & 0xffff, contextDeserialize);
				break;
			case 12:
				type = 2;
				// An AMF0 long string comes back as an ordinary string, and serializeAMF0 picks
				// marker 2 or 12 again from its byte length.
				value = readUTF8(buffer, buffer.getInt(), contextDeserialize);
				break;
			case 15:
				type = 15;
				value = readUTF8(buffer, buffer.getInt(), contextDeserialize);
				break;
			case 11:
				type = 11;
				value = new Date((long)buffer.getDouble());
				buffer.getShort(); // time zone, not used
				break;
			case 6:
				type = 6;
				break;
			case 5:
				type = 5;
				break;
			default:
				// The exception is caught in deserialize and logged. The value stays null and the
				// type keeps whatever it had.
				throw new IOException("Not a simple AMF0 value: " + marker);
		}
	}

	private void deserializeAMF3(int marker, ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize) throws IOException
	{
		value = null;
		switch (marker)
		{
			case 0:
				type = 6;
				break;
			case 1:
				type = 5;
				break;
			case 2:
			case 3:
				type = 1;
				value = Boolean.valueOf(marker == 3);
				break;
			case 4:
				type = 0;
				// The U29 is read as signed, so 0x1FFFFFFF gives -1.
				value = Double.valueOf(AMF3Utils.deserializeSignedInt(buffer));
				break;
			case 5:
				type = 0;
				value = Double.valueOf(buffer.getDouble());
				break;
			case 6:
				type = 2;
				value = AMF3Utils.deserializeString(buffer, contextDeserialize);
				break;
			case 7:
			case 11:
			case 8:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 1) == 0)
				{
					// A reference copies the type and value of the earlier entry, which may be any
					// registered value, such as an array. This item is not added to the table
					// itself.
					AMFData ref = contextDeserialize.getObject(header >> 1);
					type = ref.getType();
					value = ref.getValue();
					break;
				}

				if (marker == 8)
				{
					type = 11;
					value = new Date((long)buffer.getDouble());
				}
				else
				{
					type = 15;
					// Both XML markers (7 and 11) become type 15, so a value read either way is
					// written back with marker 7.
					value = new String(AMF3Utils.deserializeBytes(buffer, header), contextDeserialize.getCharsetName());
				}
				// Only inline dates and XML are registered. This matches serializeAMF3, which asks
				// for references only for these two types.
				contextDeserialize.addObject(this);
				break;
			}
			default:
				throw new IOException("Not a simple AMF3 value: " + marker);
		}
	}

	@Override
	public String toString()
	{
		// Null and undefined give a null reference, not the text "null".
		return value == null ? null : value.toString();
	}
}
