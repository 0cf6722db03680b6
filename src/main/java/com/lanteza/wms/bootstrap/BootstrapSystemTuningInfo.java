package com.lanteza.wms.bootstrap;

import java.lang.management.ManagementFactory;

/**
 * What the tuning works from: the processor cores, the heap this JVM may grow to and the
 * machine's physical memory, both in megabytes.
 */
public class BootstrapSystemTuningInfo
{
	private int cores = 1;
	private long heapMemory = 0;
	private long physicalMemory = 0;

	public static BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		BootstrapSystemTuningInfo info = new BootstrapSystemTuningInfo();
		info.cores = Runtime.getRuntime().availableProcessors();
		// Bytes to megabytes: 2147483648 >> 20 = 2048.
		info.heapMemory = Runtime.getRuntime().maxMemory() >> 20;
		try
		{
			// This stays 0 when the size is unknown. A percentage HeapSize then comes out as 0,
			// which means the JVM default.
			info.physicalMemory = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(ManagementFactory.getPlatformMBeanServer(), 0) >> 20;
		}
		catch (Exception e)
		{
		}
		return info;
	}

	public int getCores()
	{
		return cores;
	}

	public long getHeapMemory()
	{
		return heapMemory;
	}

	public long getPhysicalMemory()
	{
		return physicalMemory;
	}
}
