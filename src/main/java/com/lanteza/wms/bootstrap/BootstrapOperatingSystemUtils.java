/*
 * Reads numeric attributes of the operating system MBean by name from the given MBeanServer and
 * returns them as long values, so callers such as the tuning info never handle JMX exceptions
 * themselves.
 */
package com.lanteza.wms.bootstrap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads the platform's operating system MBean. Each getter returns the given default when the
 * server or the attribute is not there.
 */
public class BootstrapOperatingSystemUtils
{
	public static final String OPERATINGSYSTEM_MBEAN = "java.lang:type=OperatingSystem";

	private static Object getAttribute(MBeanServer mbeanServer, String name)
	{
		Object rc = null;
		// Any failure, such as a missing attribute or a bad object name, is swallowed and leaves
		// null.
		try
		{
			if (mbeanServer != null)
				rc = mbeanServer.getAttribute(new ObjectName(OPERATINGSYSTEM_MBEAN), name);
		}
		catch (Exception e)
		{
		}
		return rc;
	}

	private static long getLong(MBeanServer mbeanServer, String name, long defaultValue)
	{
		Object value = getAttribute(mbeanServer, name);
		// Any Number subtype, such as Long or Integer, is converted with longValue; null or a
		// non-numeric value gives defaultValue.
		return value instanceof Number ? ((Number)value).longValue() : defaultValue;
	}

	public static long getTotalPhysicalMemorySize(MBeanServer mbeanServer, long defaultValue)
	{
		return getLong(mbeanServer, "TotalPhysicalMemorySize", defaultValue);
	}

	public static long getFreePhysicalMemorySize(MBeanServer mbeanServer, long defaultValue)
	{
		return getLong(mbeanServer, "FreePhysicalMemorySize", defaultValue);
	}

	public static long getProcessCpuTime(MBeanServer mbeanServer, long defaultValue)
	{
		return getLong(mbeanServer, "ProcessCpuTime", defaultValue);
	}

	public static int getAvailableProcessors(MBeanServer mbeanServer, int defaultValue)
	{
		// The int default is widened for getLong and comes back unchanged through the cast.
		return (int)getLong(mbeanServer, "AvailableProcessors", defaultValue);
	}
}
