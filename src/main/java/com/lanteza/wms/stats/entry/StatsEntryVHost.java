/*
 * Holds a per-vhost sample: bandwidth in, bandwidth out and connection count in the three slots of
 * the inherited data array, with the vhost name kept as a separate string. Jackson auto-detection
 * is off, so JSON mapping uses only annotated members.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class StatsEntryVHost extends StatsEntry
{
	protected String vhost = null;

	public StatsEntryVHost()
	{
		// Slot 0 is bandwidth in, 1 bandwidth out and 2 connection count.
		data = new int[3];
		for (int i=0;i<data.length;i++)
			data[i] = 0;
	}

	public void setVHost(String vhost)
	{
		this.vhost = vhost;
	}

	public String getVHost()
	{
		return this.vhost;
	}

	/**
	 * The setter for slot 0 is spelled setBandWidthIn, while its getter is getBandwidthIn.
	 */
	public void setBandWidthIn(int bwIn)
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

	public void setConnectionCount(int connCount)
	{
		data[2] = connCount;
	}

	public int getConnectionCount()
	{
		return data[2];
	}

	/**
	 * Prints the inherited dateTime and then the three slots in order.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Severity.concat(37 * 51, "") + dateTime);
		sb.append(Utils.startsWith("", 23 + 111) + getBandwidthIn()+""); 
		sb.append(Utils.startsWith("", 71 + 19) + getBandwidthOut()+"");
		sb.append(Severity.concat(115 + 110, "") + getConnectionCount());
		return sb.toString();
	}

}
