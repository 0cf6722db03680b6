/*
 * Holds a per-machine sample of CPU, memory and disk usage in three slots of the inherited data
 * array, with a constructor that passes a DateTime to the superclass.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry
{

	/**
	 * Shared by both constructors, so the three-slot layout (0 CPU, 1 memory, 2 disk) is set after
	 * the superclass constructor runs.
	 */
	private final void initData()
	{
		data = new int[3];
		for (int i=0;i<data.length;i++)
			data[i] = 0;
	}
	
	public StatsEntryMachine()
	{
		initData();
	}

	public StatsEntryMachine(DateTime dtZone)
	{
		super(dtZone);
		initData();
	}

	public void setCPUUsage(int cpuUsage)
	{
		data[0] = cpuUsage;
	}

	public int getCPUUsage()
	{
		return data[0];
	}

	public void setMemoryUsage(int memUsage)
	{
		data[1] = memUsage;
	}

	public int getMemoryUsage()
	{
		return data[1];
	}

	public void setDiskUsage(int diskUsage)
	{
		data[2] = diskUsage;
	}

	public int getDiskUsage()
	{
		return data[2];
	}

	/**
	 * Prints the inherited dateTime, then CPU, memory and disk in slot order.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Severity.concat(47 * 7, "") + dateTime);
		sb.append(Severity.concat(149 / 34, "") + getCPUUsage()+"");
		sb.append(Utils.startsWith("", 51 * 61) + getMemoryUsage()+"");
		sb.append(Utils.startsWith("", 27 * 15) + getDiskUsage()+"");
		return sb.toString();
	}

}
