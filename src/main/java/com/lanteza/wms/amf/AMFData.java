package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A value in Action Message Format (AMF0 or AMF3). The type is the AMF0 type marker of the value:
 * 0 number, 1 boolean, 2 string, 3 object, 5 null, 6 undefined, 8 mixed (ECMA) array, 10 array,
 * 11 date, 15 XML document; AMFDataByteArray, which only AMF3 can carry, has type 17.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;

	/**
	 * 5 is the AMF0 null marker. Subclasses set their own type.
	 */
	protected int type = 5;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	// true for the values that are sent in AMF3 form when the peer takes AMF3: objects, arrays and byte arrays
	public static boolean triggerAMF3Switch(AMFData amfData)
	{
		if (amfData == null)
			return false;

		switch (amfData.getType())
		{
			// 3 object, 8 mixed array, 10 array, 17 byte array.
			case 3:
			case 8:
			case 10:
			case 17:
				return true;
			default:
				return false;
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int objectEncoding)
	{
		serialize(out, createContextSerialize(objectEncoding));
	}

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize);

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize contextSerialize)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, contextSerialize);
		return baos.toByteArray();
	}

	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, createContextDeserialize());
	}

	public abstract void deserialize(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize);

	/**
	 * Reads one value, type marker first, in the context's current encoding. An AMF0 avmplus marker (17)
	 * switches to AMF3 for the one value that follows it. References return the object read before.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize) throws IOException
	{
		// An empty buffer gives null, not an exception.
		if (!buffer.hasRemaining())
			return null;

		// Peeks without moving: AMFDataItem reads the marker itself, and the other branches skip
		// it with buffer.get().
		int marker = buffer.get(buffer.position()) & 0xff;

		if (contextDeserialize.isAMF0())
		{
			switch (marker)
			{
				case 0:
				case 1:
				case 2:
				case 5:
				case 6:
				case 11:
				case 12:
				case 15:
				{
					AMFDataItem item = new AMFDataItem();
					item.deserialize(buffer, contextDeserialize);
					return item;
				}
				case 3:
					buffer.get();
					return new AMFDataObj(buffer, contextDeserialize);
				case 16:
				{
					// typed object: the class name, then the members as in an anonymous object
					buffer.get();
					// Skips the class name (unsigned 16-bit length). The name is not kept.
					int len = buffer.getShort() & 0xffff;
					buffer.position(buffer.position() + len);
					return new AMFDataObj(buffer, contextDeserialize);
				}
				case 7:
					buffer.get();
					// An AMF0 reference is an unsigned 16-bit index into the AMF0 object table.
					return contextDeserialize.getObject(buffer.getShort() & 0xffff);
				case 8:
					buffer.get();
					return new AMFDataMixedArray(buffer, contextDeserialize);
				case 10:
					buffer.get();
					return new AMFDataArray(buffer, contextDeserialize);
				case 17:
				{
					buffer.get();
					// Going from 0 to 3 starts the AMF3 tables anew. Returning to 0 leaves the
					// AMF0 table as it was.
					contextDeserialize.setObjectEncoding(3);
					AMFData amfData = deserializeInnerObject(buffer, contextDeserialize);
					contextDeserialize.setObjectEncoding(0);
					return amfData;
				}
				default:
					throw new IOException("Unsupported AMF0 type marker: " + marker);
			}
		}

		switch (marker)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 11:
			{
				AMFDataItem item = new AMFDataItem();
				item.deserialize(buffer, contextDeserialize);
				return item;
			}
			// 9 array, 10 object, 12 byte array: a U29 header follows, where low bit 0 means a
			// reference.
			case 9:
			case 10:
			case 12:
			{
				buffer.get();
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 1) == 0)
					return contextDeserialize.getObject(header >> 1);

				// The header is already consumed, so it is handed on through the context. The
				// value's deserialize must take it with clearIntData.
				contextDeserialize.setIntData(header);
				if (marker == 10)
					return new AMFDataObj(buffer, contextDeserialize);
				if (marker == 12)
					return new AMFDataByteArray(buffer, contextDeserialize);

				// an array without named members (the next byte is the empty string) is a plain array
				if ((buffer.get(buffer.position()) & 0xff) == 1)
					return new AMFDataArray(buffer, contextDeserialize);
				return new AMFDataMixedArray(buffer, contextDeserialize);
			}
			default:
				throw new IOException("Unsupported AMF3 type marker: " + marker);
		}
	}

	// writes a string as AMF0 does it: unsigned 16-bit length and UTF-8 bytes
	static void writeUTF8(DataOutputStream out, String value) throws IOException
	{
		// The value must encode to at most 65535 bytes. writeShort keeps only the low 16 bits of
		// the length.
		byte[] bytes = value.getBytes("UTF-8");
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	/**
	 * With fewer than len bytes left, ByteBuffer.get throws BufferUnderflowException.
	 */
	static String readUTF8(ByteBuffer buffer, int len, AMFDataContextDeserialize contextDeserialize) throws IOException
	{
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return new String(bytes, contextDeserialize.getCharsetName());
	}
}
