/*
 * Stores values taken from a user-data box: a name, two strings and an integer type, hint-info
 * byte buffers keyed by type, and metadata strings keyed by tag. Setters and add methods fill it;
 * getters return the stored values, and the map getters return the fields themselves, so changes
 * by callers show up here.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class QTAtomudta extends QTAtom
{
	String spdData = null;
	String name = null;
	String paytStr = null;
	int paytType = 0;
	/**
	 * Raw map whose values are ByteBuffers keyed by type string; the single-key getter casts back
	 * to ByteBuffer.
	 */
	Map hinfData = new HashMap();
	Map<String, String> ilstData = new HashMap<String, String>();

	public QTAtomudta(String type, long startPos, long size, long dataPos)
	{
		super(type, startPos, size, dataPos);
	}

	public QTAtomudta(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public void setSpdData(String spdData)
	{
		this.spdData = spdData;
	}

	public String getSpdData()
	{
		return spdData;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void addHinfData(String type, byte[] data)
	{
		// ByteBuffer.wrap shares the array, so later writes to data show in the stored buffer; an
		// existing type is replaced.
		hinfData.put(type, ByteBuffer.wrap(data));
	}

	/**
	 * Null when no buffer was added for the type.
	 */
	public ByteBuffer getHinfData(String type)
	{
		return ((ByteBuffer)hinfData.get(type));
	}

	public Map getHinfData()
	{
		return (hinfData);
	}

	public String getPaytStr()
	{
		return paytStr;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public int getPaytType()
	{
		return paytType;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}
	
	public void addIlstData(String type, String data)
	{
		ilstData.put(type, data);
	}
	
	/**
	 * Null when the tag was never added.
	 */
	public String getIlstData(String type)
	{
		return (ilstData.get(type));
	}
	
	public Map<String, String> getIlst()
	{
		return ilstData;
	}
}
