package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample description of a data track: the sample entry types (four character codes) it is
 * written with, one sample entry each.
 */
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	/**
	 * Duplicates are kept, and equals also compares the order.
	 */
	private List<String> dataTypes = new ArrayList<String>();

	public QTWriterTrackCodecConfigData()
	{
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof QTWriterTrackCodecConfigData))
			return false;
		return dataTypes.equals(((QTWriterTrackCodecConfigData)o).dataTypes) && super.equals(o);
	}
}
