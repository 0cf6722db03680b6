/*
 * Resolves a provider name to a controller class name, creates that class reflectively through its
 * no-argument constructor and initializes it with the given properties and debug flag.
 * getControllerClassName tries three sources in order: the profile's provider map from the virtual
 * host's push publish context, the built-in Oracle Cloud provider name, and finally any dotted
 * name taken as a class name. Each failure path logs an error and returns null.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.transport.media.MediaTransportProviderOracleCloud;

import java.util.Map;

/**
 * Creates the cloud storage controller of a push publishing entry. The provider name is looked up in the cloud
 * storage providers of the entry's profile (provider name: controller class); a fully qualified class name or the
 * built-in provider name of the Oracle Cloud transport may be given too.
 */
public class PushPublishCloudStorageControllerFactory
{
	public static final Class<PushPublishCloudStorageControllerFactory> CLASS = PushPublishCloudStorageControllerFactory.class;

	public static IPushPublishCloudStorageController createCloudStorageController(IApplicationInstance appInstance, String profile, String providerName, WMSProperties props, Boolean debug)
	{
		String className = getControllerClassName(appInstance, profile, providerName);
		// Reached for a blank name, or a name such as "mystore" that the profile's map lacks and
		// that is neither the built-in provider nor dotted.
		if (className == null)
		{
			WMSLoggerFactory.getLogger(CLASS).error(CLASS.getSimpleName() + ".createCloudStorageController: unknown cloud storage provider: " + providerName + " (profile: " + profile + ")");
			return null;
		}

		IPushPublishCloudStorageController controller = null;
		try
		{
			// A class that cannot be found, has no accessible no-argument constructor, or whose
			// constructor throws ends in the catch below.
			Object obj = Class.forName(className).getDeclaredConstructor().newInstance();
			// A class that loads but does not implement the controller interface gives null here
			// instead of a ClassCastException.
			if (!(obj instanceof IPushPublishCloudStorageController))
			{
				WMSLoggerFactory.getLogger(CLASS).error(CLASS.getSimpleName() + ".createCloudStorageController: not a cloud storage controller: " + className);
				return null;
			}
			controller = (IPushPublishCloudStorageController)obj;
			// A null props becomes an empty WMSProperties and a null debug counts as false, so
			// init always receives non-null values.
			if (!controller.init(props == null ? new WMSProperties() : props, debug != null && debug.booleanValue()))
			{
				WMSLoggerFactory.getLogger(CLASS).error(CLASS.getSimpleName() + ".createCloudStorageController: init failed: " + providerName);
				controller = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(CLASS.getSimpleName() + ".createCloudStorageController: " + className + ": " + e, e);
			controller = null;
		}
		return controller;
	}

	static String getControllerClassName(IApplicationInstance appInstance, String profile, String providerName)
	{
		if (providerName == null || providerName.trim().length() == 0)
			return null;
		String name = providerName.trim();

		if (appInstance != null && profile != null)
		{
			PushPublishContext context = appInstance.getVHost().getPushPublishContext();
			Map<String, String> providers = context.getProfileCloudStorageProviders(profile.toLowerCase());
			// The map lookup is case-sensitive on the trimmed provider name, while the profile key
			// is lowercased first.
			if (providers != null && providers.get(name) != null)
				return providers.get(name).trim();
		}

		// Matched ignoring case, so any spelling of the built-in name maps to the Oracle Cloud
		// controller.
		if (MediaTransportProviderOracleCloud.PROVIDER_NAME.equalsIgnoreCase(name))
			return PushPublishCloudStorageControllerOracleCloud.class.getName();

		// A dot after the first character marks a class name: "a.b.Controller" is returned as is,
		// while ".x" or "x" yields null.
		if (name.indexOf('.') > 0)
			return name;

		return null;
	}
}
