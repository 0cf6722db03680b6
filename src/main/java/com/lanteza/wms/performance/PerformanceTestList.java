package com.lanteza.wms.performance;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.PerformanceUtils;

import java.io.File;
import java.util.HashMap;

/**
 * The performance tests of the server's configuration (conf/PerformanceTests.xml under the
 * config home), by name. Bootstrap runTest calls run(groupName), which runs the test of that
 * name.
 */
public class PerformanceTestList extends HashMap<String, PerformanceTest>
{
	public static final String CONFIG_FILE = "PerformanceTests.xml";

	private static File getConfigFile()
	{
		// Config home, then conf, then PerformanceTests.xml, joined with the platform separator.
		return new File(Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + File.separator + "conf" + File.separator + CONFIG_FILE);
	}

	/**
	 * Runs the test configured under groupName. A name the configuration does not hold (or a
	 * missing configuration file) runs nothing and throws IllegalArgumentException, which
	 * Bootstrap reports.
	 */
	public static void run(String groupName) throws Exception
	{
		File configFile = getConfigFile();

		PerformanceTestList performanceTestList = new PerformanceTestList();
		// Without the file the list stays empty, so the lookup below throws
		// IllegalArgumentException.
		if (configFile.exists())
			PerformanceUtils.loadConfigFile(performanceTestList, configFile);

		// Exact HashMap key match on the configured name.
		PerformanceTest performanceTest = performanceTestList.get(groupName);
		if (performanceTest == null)
			throw new IllegalArgumentException("Performance test group not found: " + groupName + " [" + configFile + "]");

		// Logged before the test starts, so the entry is there even when the test throws.
		WMSLoggerFactory.getLogger(PerformanceTestList.class).info("PerformanceTestList.run: " + performanceTest);
		performanceTest.run();
	}
}
