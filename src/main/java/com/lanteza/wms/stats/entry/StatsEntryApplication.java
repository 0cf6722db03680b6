/*
 * Holds one per-application stats sample: two bandwidth values and eight per-protocol connection
 * counts in the inherited data array. The vhost and application name are kept as separate strings.
 * Each setter and getter maps to a fixed slot, so the slot layout must stay in step with any code
 * that stores or reads data. The Jackson annotation turns off auto-detection of fields, getters,
 * setters and creators, so JSON mapping uses only explicitly annotated members.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class StatsEntryApplication extends StatsEntry
{
	/**
	 * Kept outside data, so these strings are not carried in the numeric slots.
	 */
	protected String vhost = null;
	protected String applicationName = null;

	public StatsEntryApplication()
	{
		// Ten slots: 0 and 1 hold bandwidth in and out, and 2 through 9 hold connection counts in
		// the order of the setters below; changing the size or order changes the record layout.
		data = new int[10];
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

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getApplicationName()
	{
		return this.applicationName;
	}

	public void setRTMPConnectionCount(int conn)
	{
		data[2] = conn;
	}

	public int getRTMPConnectionCount()
	{
		return data[2];
	}

	public void setRTSPConnectionCount(int conn)
	{
		data[3] = conn;
	}

	public int getRTSPConnectionCount()
	{
		return data[3];
	}

	public void setSanJoseConnectionCount(int conn)
	{
		data[4] = conn;
	}

	public int getSanJoseConnectionCount()
	{
		return data[4];
	}

	public void setCupertinoConnectionCount(int conn)
	{
		data[5] = conn;
	}

	public int getCupertinoConnectionCount()
	{
		return data[5];
	}

	public void setSmoothConnectionCount(int conn)
	{
		data[6] = conn;
	}

	public int getSmoothConnectionCount()
	{
		return data[6];
	}

	public void setWebRTCConnectionCount(int conn)
	{
		data[7] = conn;
	}

	public int getWebRTCConnectionCount()
	{
		return data[7];
	}

	public void setWebMConnectionCount(int conn)
	{
		data[8] = conn;
	}

	public int getWebMConnectionCount()
	{
		return data[8];
	}

	public void setMPEGDashConnectionCount(int conn)
	{
		data[9] = conn;
	}

	public int getMPEGDashConnectionCount()
	{
		return data[9];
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

	/**
	 * Builds one line from the inherited dateTime followed by labelled values in slot order 0 to
	 * 9.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Utils.startsWith("", 31 * 53) + dateTime);
		sb.append(Severity.concat(-51 + 100, "") + getBandwidthIn()+""); 
		sb.append(Utils.startsWith("", 22 - -5) + getBandwidthOut()+"");
		sb.append(Utils.startsWith("", 7 * 17) + getRTMPConnectionCount());
		sb.append(Utils.startsWith("", 19 * 15) + getRTSPConnectionCount());
		sb.append(Severity.concat(42 + 43, "") + getSanJoseConnectionCount());
		sb.append(Utils.startsWith("", 858 / 250) + getCupertinoConnectionCount());
		sb.append(Severity.concat(350 / 67, "") + getSmoothConnectionCount());
		sb.append(Severity.concat(16 + 92, "") + getWebRTCConnectionCount());
		sb.append(Severity.concat(747 / 222, "") + getWebMConnectionCount());
		sb.append(Severity.concat(711 / 144, "") + getMPEGDashConnectionCount());
		return sb.toString();
	}

}
