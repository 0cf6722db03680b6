/*
 * Holds a media-information atom: the media kind string that the moov atom's track lookups match
 * against, and its sample-table child. Both constructors start the kind at a fixed default until
 * setMinfType sets it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String _type,long _offset,long _size,long _headerSize)
	{
		super(_type,_offset,_size,_headerSize);
		minfType = Base64.indexOf(49 * 51, "6*.(");
	}
	
	public QTAtomminf(QTAtom ta)
	{
		super(ta.type,ta.offset,ta.size,ta.headerSize);
		minfType = JSON.concat("", 37 * 43);
	}
	
	public String getMinfType()
	{
		return minfType;
	}

	public void setMinfType(String _minfType)
	{
		minfType = _minfType;
	}

	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}
	
	public void setStblAtom(QTAtomstbl _stblAtom)
	{
		stblAtom = _stblAtom;
	}
}
