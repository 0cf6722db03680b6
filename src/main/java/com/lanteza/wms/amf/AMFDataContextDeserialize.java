package com.lanteza.wms.amf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * State of one deserialize pass: the current object encoding (0 = AMF0, 3 = AMF3) and the reference
 * tables of both encodings. The AMF3 tables start over at every switch from AMF0 to AMF3.
 */
public class AMFDataContextDeserialize
{
	/**
	 * 0 is AMF0. Any other value is treated as AMF3.
	 */
	private int objectEncoding = 0;
	private String charsetName = "UTF-8";

	private boolean intDataSet = false;
	private int intData = 0;

	private List<AMFData> amf0Objects = new ArrayList<AMFData>();
	private List<AMFData> amf3Objects = new ArrayList<AMFData>();
	private List<String> amf3Strings = new ArrayList<String>();
	private List<Traits> amf3Traits = new ArrayList<Traits>();

	// the traits of an AMF3 object: class name, sealed member names and flags
	static class Traits
	{
		String className = "";
		boolean externalizable = false;
		boolean dynamic = false;
		List<String> members = new ArrayList<String>();
	}

	public AMFDataContextDeserialize()
	{
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// Only a switch away from AMF0 clears the AMF3 tables. Setting AMF3 again while in AMF3
		// keeps them.
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			amf3Objects.clear();
			amf3Strings.clear();
			amf3Traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public String getCharsetName()
	{
		return charsetName;
	}

	// the U29 header of an AMF3 value read ahead by AMFData.deserializeInnerObject, handed to the value's deserialize
	void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	public boolean isIntData()
	{
		return intDataSet;
	}

	/**
	 * Hands out the held header once. The value has no meaning when isIntData was false.
	 */
	public int clearIntData()
	{
		intDataSet = false;
		return intData;
	}

	public void addObject(AMFData amfData)
	{
		// Each encoding has its own table. Stream indexes count within the current one.
		if (isAMF0())
			amf0Objects.add(amfData);
		else
			amf3Objects.add(amfData);
	}

	AMFData getObject(int index) throws IOException
	{
		List<AMFData> objects = isAMF0() ? amf0Objects : amf3Objects;
		// A bad index throws IOException, which the value deserializers catch and log.
		if (index < 0 || index >= objects.size())
			throw new IOException("AMF object reference out of range: " + index);
		return objects.get(index);
	}

	void addString(String value)
	{
		amf3Strings.add(value);
	}

	String getString(int index) throws IOException
	{
		if (index < 0 || index >= amf3Strings.size())
			throw new IOException("AMF3 string reference out of range: " + index);
		return amf3Strings.get(index);
	}

	void addTraits(Traits traits)
	{
		amf3Traits.add(traits);
	}

	Traits getTraits(int index) throws IOException
	{
		if (index < 0 || index >= amf3Traits.size())
			throw new IOException("AMF3 traits reference out of range: " + index);
		return amf3Traits.get(index);
	}
}
