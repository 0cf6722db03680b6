/*
 * Holds the raw bytes of an AMF3 ByteArray (marker 12). Reading takes the header from the
 * context's int data slot when it was read ahead, registers the array for references, then copies
 * header >> 1 bytes. Writing in an AMF0 pass first emits the avmplus marker and switches the
 * context to AMF3 for this one value.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * An AMF3 ByteArray. AMF0 has no form for it: in AMF0 it is written behind an avmplus marker (17).
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] data = new byte[0];

	public AMFDataByteArray(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		type = 17;
		deserialize(buffer, contextDeserialize);
	}

	@Override
	public Object getValue()
	{
		return data;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			int header = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(buffer);
			contextDeserialize.addObject(this);
			data = AMF3Utils.deserializeBytes(buffer, header);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.deserialize: " + e.toString(), e);
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			boolean switched = contextSerialize.isAMF0();
			if (switched)
			{
				out.write(17);
				// Moving from AMF0 to AMF3 clears the AMF3 reference tables, so in this switched
				// path getObjectReference finds nothing and the bytes are always written inline.
				contextSerialize.setObjectEncoding(3);
			}

			out.write(12);
			int refID = contextSerialize.getObjectReference(this);
			if (refID >= 0)
				AMF3Utils.serializeInt(out, refID << 1);
			else
			{
				// A 5-byte array gets the header (5 << 1) | 1 = 11.
				AMF3Utils.serializeInt(out, (data.length << 1) | 1);
				out.write(data);
			}

			// Restores AMF0 so the values written after this one keep the encoding they started
			// in.
			if (switched)
				contextSerialize.setObjectEncoding(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString(), e);
		}
	}
}
