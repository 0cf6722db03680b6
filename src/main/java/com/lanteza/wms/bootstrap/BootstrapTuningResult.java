package com.lanteza.wms.bootstrap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The JVM settings that Tune.xml asks for on this machine. ${name} placeholders are filled from
 * system properties. The heap size is in megabytes: Tune.xml gives it with a K, M or G suffix (no
 * suffix is bytes), or as a share of the physical memory ("50%"); 0 means the JVM's default.
 */
public class BootstrapTuningResult
{
	private long heapSize = 0;
	private String gcStr = null;
	private List vmOptions = new ArrayList();

	public static BootstrapTuningResult calculateTuning(BootstrapSystemTuningInfo systemTuningInfo, BootstrapTuningConfig tuningConfig)
	{
		BootstrapTuningResult result = new BootstrapTuningResult();

		String heapSizeStr = Bootstrap.expandEnvironmentVariables(tuningConfig.heapSize, null);
		if (heapSizeStr != null)
		{
			// Upper-casing lets "512m" match "512M". The English locale keeps the case mapping
			// independent of the default locale.
			heapSizeStr = heapSizeStr.trim().toUpperCase(Locale.ENGLISH);
			try
			{
				if (heapSizeStr.endsWith("%"))
					result.heapSize = systemTuningInfo.getPhysicalMemory() * Long.parseLong(heapSizeStr.substring(0, heapSizeStr.length() - 1).trim()) / 100;
				else if (heapSizeStr.endsWith("G"))
					result.heapSize = Long.parseLong(heapSizeStr.substring(0, heapSizeStr.length() - 1).trim()) << 10;
				else if (heapSizeStr.endsWith("M"))
					result.heapSize = Long.parseLong(heapSizeStr.substring(0, heapSizeStr.length() - 1).trim());
				else if (heapSizeStr.endsWith("K"))
					result.heapSize = Long.parseLong(heapSizeStr.substring(0, heapSizeStr.length() - 1).trim()) >> 10;
				else
					result.heapSize = Long.parseLong(heapSizeStr) >> 20;
			}
			catch (NumberFormatException e)
			{
				// heapSize stays 0, so the JVM default is used.
				System.out.println("BootstrapTuningResult.calculateTuning: invalid HeapSize: " + tuningConfig.heapSize);
			}
		}

		result.gcStr = Bootstrap.expandEnvironmentVariables(tuningConfig.garbageCollector, null);

		for (Iterator it = tuningConfig.vmOptions.iterator(); it.hasNext(); )
			result.vmOptions.add(Bootstrap.expandEnvironmentVariables((String)it.next(), null));

		return result;
	}

	public long getHeapSize()
	{
		return heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}

	public List getVMOptions()
	{
		return vmOptions;
	}
}
