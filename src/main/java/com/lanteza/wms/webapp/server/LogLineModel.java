package com.lanteza.wms.webapp.server;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the log viewer: the text of each column, in the order of the table headings.
 */
public class LogLineModel
{
	/**
	 * Column texts in heading order; add them left to right.
	 */
	protected List<String> data = new ArrayList<String>();

	public List<String> getData()
	{
		return data;
	}

	public void addData(String text)
	{
		data.add(text);
	}
}
