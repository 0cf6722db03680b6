package com.lanteza.wms.pushpublish.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class PushPublishCloudStorageControllerFactoryTest
{
	@Test
	public void providerNamesToControllerClasses()
	{
		assertEquals(PushPublishCloudStorageControllerOracleCloud.class.getName(), PushPublishCloudStorageControllerFactory.getControllerClassName(null, null, " oraclecloud "));
		assertEquals("a.b.Controller", PushPublishCloudStorageControllerFactory.getControllerClassName(null, null, "a.b.Controller"));
		assertNull(PushPublishCloudStorageControllerFactory.getControllerClassName(null, null, "unknown"));
		assertNull(PushPublishCloudStorageControllerFactory.getControllerClassName(null, null, ""));
	}

	@Test
	public void controllerSettingsLeaveTheEntry()
	{
		HashMap<String, String> entry = new HashMap<String, String>();
		entry.put("CloudStorage.cloudStorageBucketName", "bucket");
		entry.put("profile", "cmaf");
		WMSProperties props = new WMSProperties();
		PushPublishCloudStorageUtil.loadControllerParams(entry, props, false);
		assertEquals("bucket", props.getPropertyStr("cloudStorageBucketName"));
		assertEquals(1, entry.size());
	}

	@Test
	public void queryStringsAreEncoded()
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("prefix", "a b/c");
		params.put("", "skipped");
		params.put("fields", null);
		assertEquals("?prefix=a+b%2Fc&fields", PushPublishCloudStorageControllerBase.toQueryString(params));
		assertEquals("", PushPublishCloudStorageControllerBase.toQueryString(null));
	}
}
