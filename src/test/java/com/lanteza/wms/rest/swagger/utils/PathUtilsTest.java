package com.lanteza.wms.rest.swagger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PathUtilsTest
{
	@Test
	public void variablesOfARestPathInOrder()
	{
		assertEquals(Arrays.asList("serverName", "vhostName", "streamfileName"),
				PathUtils.getVarsFromPath("/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}/adv"));
	}

	@Test
	public void pathWithoutOrWithUnclosedVariable()
	{
		assertTrue(PathUtils.getVarsFromPath("/restinfo").isEmpty());
		assertEquals(Arrays.asList("serverName"), PathUtils.getVarsFromPath("/v2/servers/{serverName}/vhosts/{vhostName"));
	}
}
