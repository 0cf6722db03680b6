package com.lanteza.wms.sourcecontrol.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.JSON;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlContext;

import org.junit.Test;

public class SourceControlManagerTest
{
	@Test
	public void theDriverListIsNotLoadedSoNoDriverIsMade()
	{
		// the driver list file name (configFileName) and the XPath of its driver entries are hidden (empty)
		// strings: the manager finds no list, so a driver setting makes no context
		SourceControlManager.reset();
		SourceControlManager manager = SourceControlManager.getInstance();
		assertFalse(manager.isDriverListLoaded());
		assertTrue(manager.getDriverList().isEmpty());
		assertNull(manager.loadContext(new JSON("{\"driver\":\"axis\",\"uri\":\"http://127.0.0.1:1/\"}")));
		SourceControlManager.reset();
	}

	@Test
	public void theContextTextDoesNotShowThePassword()
	{
		SourceControlContext context = new SourceControlContext();
		context.userName.set("admin");
		context.password.set("secret1");
		assertTrue(context.toString().contains("admin"));
		assertFalse(context.toString().contains("secret1"));
	}
}
