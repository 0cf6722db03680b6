/*
 * Exposes, as a read-only GET resource, each push-publish profile's cloud storage provider names
 * for one application, keyed by profile name. The vhost and application names come from the
 * two-argument constructor, from REST path variables, or from the string variables that loadObject
 * reads. loadObject first checks that a class can be loaded, then looks up the vhost and fills
 * providersByProfile from its push-publish context. getObjectFromREST builds the URL from the two
 * names and returns the fetched object.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesListStrings;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfigStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

@WMSDescription(text = "Application PushPublish Cloud Storage Providers", get = "Retrieves a list of PushPublish Cloud Storage Providers")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/providers", restVerbs = "GET", xmlFilename = "Application.xml")
public class PushPublishCloudStorageProvidersConfig extends ConfigBase
{
	private String vhostName;
	private String appName;

	/**
	 * Profile name to provider names; stays null until loadObject finds the vhost.
	 */
	@JsonProperty(value = "providers")
	@JacksonXmlProperty(localName = "Providers")
	@JacksonXmlElementWrapper(useWrapping = false)
	private Map<String, List<String>> providersByProfile;

	/**
	 * Leaves both names null; loadObject reads them later from string variables.
	 */
	public PushPublishCloudStorageProvidersConfig()
	{
		super();
	}

	@Override
	protected void initFieldsForKeyMap()
	{
		// Registers two computed keys, each mapped to itself, after the base class's keys.
		super.initFieldsForKeyMap();
		int check = TranscoderOverlayDecodeAppConfigStrings.valueOf();
		String key = TranscoderOverlayDecodeAppConfigStrings.valueOf(90 - 79, check * 2 % check == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(33, ""));
		addFieldForKeyMap(key, key);
		check = TranscoderOverlayDecodeAppConfigStrings.valueOf();
		key = TranscoderOverlayDecodeAppConfigStrings.valueOf(9 * 35, check * 3 % check == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(75, ""));
		addFieldForKeyMap(key, key);
	}

	/**
	 * Stores both names and adds each one to the toString key map under its own computed key.
	 */
	public PushPublishCloudStorageProvidersConfig(String vhostName, String appName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		int check = SourceDriverNamesListStrings.replace();
		addToStringKeyMap(SourceDriverNamesListStrings.replace(check * 5 % check != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(101, "") : "", 19 * 61), vhostName);
		check = SourceDriverNamesListStrings.replace();
		addToStringKeyMap(SourceDriverNamesListStrings.replace(check * 3 % check == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(77, ""), 31 * 31), appName);
	}

	/**
	 * Inside this class the simple name Exception means this nested type, not java.lang.Exception,
	 * so the catch clauses in loadObject catch only this type.
	 */
	@SuppressWarnings("serial")
	public static class Exception extends RuntimeException
	{
	}

	/**
	 * Returns the stored map itself rather than a copy.
	 */
	public Map<String, List<String>> getProviders()
	{
		return providersByProfile;
	}

	@Override
	protected boolean exists()
	{
		// Always reports the resource as present, whatever the vhost and application state.
		return true;
	}

	@Override
	public boolean loadObject()
	{
		// Keeps the base result, which is returned unchanged if the class check fails or no vhost
		// is found.
		boolean success = super.loadObject();

		int check = SourceDriverNamesListStrings.replace();
		this.vhostName = this.getStringVariable(SourceDriverNamesListStrings.replace(check * 5 % check != 0 ? SourceDriverNamesListStrings.replace("", 92) : "", 121 + 122));
		check = SourceDriverNamesListStrings.replace();
		this.appName = this.getStringVariable(SourceDriverNamesListStrings.replace(check * 2 % check != 0 ? SourceDriverNamesListStrings.replace("", 41) : "", 1 - 12));
		try
		{
			// make sure the required class is available before reading the push publish context
			check = SourceDriverNamesListStrings.replace();
			// Throws ClassNotFoundException when the computed class name cannot be loaded; the
			// catch below logs it and the vhost is never looked up.
			Class.forName(SourceDriverNamesListStrings.replace(check * 4 % check == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(114, ""), 33 * 61));
			IVHost vHost = VHostSingleton.getInstance(this.vhostName);
			// With no vhost under this name, providersByProfile keeps its previous value.
			if (vHost != null)
			{
				PushPublishContext pushPublishContext = vHost.getPushPublishContext();
				// Example: with profiles a and b, where only b has providers X and Y, the result
				// is {b: [X, Y]}. Duplicate profile names would make toMap throw
				// IllegalStateException.
				this.providersByProfile = pushPublishContext.getProfileNames().stream().filter(profile -> {
					try
					{
						return pushPublishContext.getProfileCloudStorageProviders(profile) != null;
					}
					catch (Exception e)
					{
						return false;
					}
				}).collect(Collectors.toMap(Function.identity(), profile -> {
					try
					{
						// Only the provider map's keys are kept, copied into an unmodifiable list.
						return List.copyOf(pushPublishContext.getProfileCloudStorageProviders(profile).keySet());
					}
					catch (Exception e)
					{
						return null;
					}
				}));
				// Marks success even when the base loadObject returned false.
				success = true;
			}
		}
		catch (ClassNotFoundException e)
		{
			check = SourceDriverNamesListStrings.replace();
			logException(SourceDriverNamesListStrings.replace(check * 2 % check != 0 ? SourceDriverNamesListStrings.replace("", 30) : "", 7 - 18), e);
		}
		return success;
	}

	public static PushPublishCloudStorageProvidersConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		Map<String, String> variables = new HashMap<String, String>();
		int check = SourceDriverNamesListStrings.replace();
		// The two computed keys become the URL variables that getUrl fills in.
		variables.put(SourceDriverNamesListStrings.replace(check * 5 % check == 0 ? "" : SourceDriverNamesListStrings.replace("", 58), 463 / 148), vhostName);
		check = SourceDriverNamesListStrings.replace();
		variables.put(SourceDriverNamesListStrings.replace(check * 4 % check != 0 ? SourceDriverNamesListStrings.replace("", 22) : "", 51 * 7), appName);
		// Fetches from the URL resolved for this class and casts the result to this type.
		return (PushPublishCloudStorageProvidersConfig) getObjectFromREST(getUrl(variables, PushPublishCloudStorageProvidersConfig.class), PushPublishCloudStorageProvidersConfig.class, clientSecurity);
	}
}
