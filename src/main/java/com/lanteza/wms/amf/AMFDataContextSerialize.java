package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one serialize pass: the current object encoding (0 = AMF0, 3 = AMF3), the encoding to switch
 * to where a value needs AMF3, and the AMF3 reference tables, which start over at every switch to AMF3.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;

	/**
	 * Matched by identity, so only the same instance becomes a reference. Equal-looking values are
	 * each written in full.
	 */
	private Map<AMFData, Integer> objectReferences = new IdentityHashMap<AMFData, Integer>();
	/**
	 * Strings match by equals, so any equal string written before becomes a reference.
	 */
	private Map<String, Integer> stringReferences = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// Only leaving AMF0 clears the tables, at the same point where the reader starts its AMF3
		// tables over.
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			objectReferences.clear();
			stringReferences.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	// returns the reference index of an object already written, else enters it in the table and returns -1
	public int getObjectReference(AMFData amfData)
	{
		Integer refID = objectReferences.get(amfData);
		if (refID != null)
			return refID.intValue();

		// The index is the size before adding, so indexes run 0, 1, 2 in write order, as the
		// reader assigns them.
		objectReferences.put(amfData, Integer.valueOf(objectReferences.size()));
		return -1;
	}

	// writes an AMF3 string (U29S): a reference when written before, else inline UTF-8
	public void writeString(DataOutputStream out, String value) throws IOException
	{
		// The empty string is always written inline and never entered, as the reader never enters
		// it.
		if (value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}

		Integer refID = stringReferences.get(value);
		if (refID != null)
		{
			AMF3Utils.serializeInt(out, refID.intValue() << 1);
			return;
		}

		stringReferences.put(value, Integer.valueOf(stringReferences.size()));
		byte[] bytes = value.getBytes("UTF-8");
		// The length counts bytes, not chars: "é" gives header 5.
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}
