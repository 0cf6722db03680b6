package com.lanteza.wms.stats.entry;

import org.joda.time.DateTime;

/**
 * One row of statistics: its time and the values of its fields (the subclasses name the fields).
 */
public class StatsEntry
{
	protected DateTime dateTime = null;
	/**
	 * Starts empty, so getFieldCount is 0 and toString prints only the time.
	 */
	protected int[] data = new int[0];

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dtZone)
	{
		this.dateTime = dtZone;
	}

	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public int getFieldCount()
	{
		return data.length;
	}

	/**
	 * Returns the internal array itself, so a caller's changes alter this entry.
	 */
	public int[] getFieldData()
	{
		return data;
	}

	/**
	 * Copies the values, so later changes to the caller's array do not reach this entry; a null
	 * array throws NullPointerException.
	 */
	public void setFieldData(int[] values)
	{
		data = new int[values.length];
		System.arraycopy(values, 0, data, 0, values.length);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// A null time is printed as "null"; values 3 and 5 give "<time> 3 5".
		sb.append(dateTime);
		for (int value : data)
			sb.append(' ').append(value);
		return sb.toString();
	}
}
