/*
 * Checks that PerformanceTestList.run rejects an unknown group name with an
 * IllegalArgumentException whose message names the group. During the test the config home points
 * at an empty temporary directory.
 */
package com.lanteza.wms.performance;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class PerformanceTestListTest
{
	@After
	public void clearHome()
	{
		// Clears the property after each test so that other tests do not see the temporary home.
		System.clearProperty("com.lanteza.wms.ConfigHome");
	}

	@Test
	public void unknownGroupRunsNothingAndIsReported() throws Exception
	{
		File home = Files.createTempDirectory("perfhome").toFile();
		System.setProperty("com.lanteza.wms.ConfigHome", home.getPath());
		try
		{
			PerformanceTestList.run("noSuchGroup");
			fail("an unknown group must not pass silently");
		}
		catch (IllegalArgumentException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("noSuchGroup"));
		}
		finally
		{
			home.delete();
		}
	}
}
