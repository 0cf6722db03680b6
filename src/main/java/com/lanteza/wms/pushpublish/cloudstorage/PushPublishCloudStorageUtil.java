package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers of the cloud storage push publishers.
 */
public class PushPublishCloudStorageUtil
{
	public static final Class<PushPublishCloudStorageUtil> CLASS = PushPublishCloudStorageUtil.class;

	/** entry settings starting with this prefix are cloud storage controller properties */
	public static final String CONTROLLER_PARAM_PREFIX = "cloudStorage.";

	/**
	 * Moves the cloud storage controller settings of a push publishing entry (names starting with
	 * {@link #CONTROLLER_PARAM_PREFIX}, any case) to the controller properties, without the prefix.
	 */
	public static void loadControllerParams(HashMap<String, String> propMap, WMSProperties controllerProps, boolean debug)
	{
		String prefix = CONTROLLER_PARAM_PREFIX.toLowerCase(Locale.ENGLISH);
		Iterator<Map.Entry<String, String>> it = propMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			// Keys match the prefix in any case. A key that is only the prefix is skipped and
			// stays in propMap.
			if (key == null || key.length() <= prefix.length() || !key.toLowerCase(Locale.ENGLISH).startsWith(prefix))
				continue;
			// The prefix is cut by length and the rest keeps its case:
			// "CloudStorage.cloudStorageBucketName" gives "cloudStorageBucketName".
			String name = key.substring(prefix.length());
			controllerProps.setProperty(name, entry.getValue());
			// Removed through the iterator to avoid ConcurrentModificationException, so the
			// setting stays only in the controller properties.
			it.remove();
			if (debug)
				WMSLoggerFactory.getLogger(CLASS).info(CLASS.getSimpleName() + ".loadControllerParams: " + name);
		}
	}
}
