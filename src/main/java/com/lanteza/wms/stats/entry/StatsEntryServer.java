/*
 * Holds a per-server sample in four slots of the inherited data array: bandwidth in, bandwidth
 * out, connection count and heap memory. As in the other entry types, Jackson auto-detection is
 * off, so JSON mapping uses only annotated members.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class StatsEntryServer extends StatsEntry
{

	private final void initData()
	{
		// Slot order is 0 bandwidth in, 1 bandwidth out, 2 connection count, 3 heap memory; the
		// setters below are not declared in slot order.
		data = new int[4];
		for (int i=0;i<data.length;i++)
			data[i] = 0;
	}

	public StatsEntryServer()
	{
		initData();
	}

	public StatsEntryServer(DateTime dtZone)
	{
		super(dtZone);
		initData();
	}

	public void setBandwidthIn(int bwIn)
	{
		data[0] = bwIn;
	}

	public int getBandwidthIn()
	{
		return data[0];
	}

	public void setBandwidthOut(int bwOut)
	{
		data[1] = bwOut;
	}

	public int getBandwidthOut()
	{
		return data[1];
	}

	public void setHeapMemory(int memUsage)
	{
		data[3] = memUsage;
	}

	public int getHeapMemory()
	{
		return data[3];
	}

	public void setConnectionCount(int connCount)
	{
		data[2] = connCount;
	}

	public int getConnectionCount()
	{
		return data[2];
	}

	/**
	 * Prints heap memory before connection count, the reverse of their slot order, after the
	 * inherited dateTime and both bandwidth values.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Utils.startsWith("", 35 - -63) + dateTime);
		sb.append(Utils.startsWith("", 51 * 33) + getBandwidthIn()+"");
		sb.append(Utils.startsWith("", 18 + 77) + getBandwidthOut()+"");
		sb.append(Utils.startsWith("", 609 / 99) + getHeapMemory()+"");
		sb.append(Utils.startsWith("", 643 / 105) + getConnectionCount()+"");
		return sb.toString();
	}

}
