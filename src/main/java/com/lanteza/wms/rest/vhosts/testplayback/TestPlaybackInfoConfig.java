/*
 * Builds a REST-served view of one virtual host's test players, applications and per-application
 * instances. loadObject loads the VHostConfig, takes its test player list and adds an entry for
 * each SSL-enabled host port of one type, then loads ApplicationsConfig and an InstancesConfig for
 * each listed application. Auto-detection is turned off, so Jackson serializes only the annotated
 * fields, and vhostName stays out of the body. vhostName must be set before loadObject, because
 * the VHostConfig, ApplicationsConfig and InstancesConfig loaders are all built from it.
 */
package com.lanteza.wms.rest.vhosts.testplayback;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.HostPortConfig;
import com.lanteza.wms.rest.vhosts.VHostConfig;
import com.lanteza.wms.rest.vhosts.applications.AppShortObject;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.InstancesConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(text = "Playback Info", get = "Retrieves the Playback Info for the specifed vhost")
@WMSConfig(restVerbs = "GET", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/testPlaybackInfo", xmlFilename = "", releaseBuild = 15089L)
public class TestPlaybackInfoConfig extends ConfigBase
{
	/**
	 * Comes from the URL path, not the body.
	 */
	@JsonIgnore
	@WMSPathVariable(name = "vhostName", description = "The name of the VHost")
	protected String vhostName;
	
	/**
	 * After loadObject this is the list object VHostConfig.getTestPlayers returned, with any SSL
	 * port entries appended to it.
	 */
	@JacksonXmlElementWrapper(localName = "TestPlayers")
	@JacksonXmlProperty(localName = "TestPlayer")
	@JsonProperty(value = "testPlayers")
	protected ArrayList<VHostConfig.TestPlayer> testPlayers;
	
	@JacksonXmlProperty(localName = "Applications")
	@JsonProperty(value = "applications")
	protected ApplicationsConfig applicationsConfig;
	
	/**
	 * Keyed by application id, and only for applications whose InstancesConfig load returned true.
	 */
	@JacksonXmlProperty(localName = "Instances")
	@JsonProperty(value = "instances")
	protected Map<String, InstancesConfig> instancesConfig;	

	@Override
	public boolean loadObject()
	{
		// Stays false if any step throws, and fields set before the failure keep their values,
		// e.g. applicationsConfig loaded but instancesConfig missing or partly filled.
		boolean ret = false;
		try
		{
			VHostConfig vhostConfig = new VHostConfig(vhostName);
			vhostConfig.loadObject();
			addTestPlayers(vhostConfig);
			applicationsConfig = new ApplicationsConfig(vhostName);
			applicationsConfig.loadObject();
			// A fresh map on each load, so earlier results are dropped.
			instancesConfig = new HashMap<String, InstancesConfig>();
			for (AppShortObject app : applicationsConfig.getApplicationsList())
			{
				String appName = app.getId();
				InstancesConfig obj = new InstancesConfig(vhostName, appName);
				// A failed load is skipped without logging, so a missing key means the application
				// is unknown or its instances did not load.
				if (obj.loadObject())
					instancesConfig.put(appName, obj);
			}
			ret = true;
		}
		catch(Exception e)
		{
			// The message text comes from the helper, and the exception is passed to logError.
			int key = TranscoderOverlayDecodeAppConfig$1.valueOf();
			logError(TranscoderOverlayDecodeAppConfig$1.valueOf(50, key * 5 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(12, "")), e);
		}
		return ret;
	}
	
	private final void addTestPlayers(VHostConfig vhostConfig)
	{
		testPlayers = vhostConfig.getTestPlayers();
		for(HostPortConfig hostPortConfig : vhostConfig.getHostPorts())
		{
			String portType = hostPortConfig.getType();
			// Only ports whose type equals the helper-supplied string are considered.
			int key = SourceDriverNamesList$1.replace();
			if (portType.equals(SourceDriverNamesList$1.replace(key * 5 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(40, "") : "", 89)))
			{
				// Non-SSL ports of that type add no player.
				if (hostPortConfig.isSslEnable())
				{
					try 
					{
						// The player's IP address is the keystore file name without extension,
						// e.g. "/conf/example.com.jks" gives "example.com".
						Path p = Paths.get(hostPortConfig.getSslKeyStorePath());
						String fileName = stripFileExtension(p.getFileName().toString());
						VHostConfig.TestPlayer testPlayer = new VHostConfig.TestPlayer();
						testPlayer.setIpAddress(fileName);
						testPlayer.setPort(hostPortConfig.getPort());
						testPlayer.setSslEnable(true);
						testPlayers.add(testPlayer);
					}
					catch(Exception e)
					{
						// Any failure, such as a null keystore path, is printed with the path,
						// that port is skipped, and the loop goes on.
						e.printStackTrace();
						int printKey = SourceDriverNamesList$1.replace();
						System.out.println(SourceDriverNamesList$1.replace(printKey * 3 % printKey != 0 ? SourceDriverNamesList$1.replace("", 107) : "", 23) + hostPortConfig.getSslKeyStorePath());
					}

				}
			}
		}
	}
	
	/**
	 * A non-null name loses everything from its last dot, e.g. "server.jks" gives "server", and
	 * null comes back as null.
	 */
	private final String stripFileExtension(String fileName)
	{
		try
		{
			if (fileName != null && fileName.contains(""))
				return fileName.substring(0, fileName.lastIndexOf('.'));
		}
		catch(TestPlaybackInfoConfig$ArrayOutOfBoundsException aoe)
		{
			return null;
		}
		return fileName;		
	}
	
	public TestPlaybackInfoConfig()
	{
		super();
	}

	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		// Registers one helper-supplied key name, used as both arguments.
		int key = SourceDriverNamesList$1.replace();
		String keyName = SourceDriverNamesList$1.replace(key * 4 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 86), 63);
		addFieldForKeyMap(keyName, keyName);
	}

	/**
	 * Puts vhostName into the string key map under a helper-supplied key. The vhostName field
	 * itself is not set here.
	 */
	public TestPlaybackInfoConfig(String vhostName)
	{
		super();
		int key = SourceDriverNamesList$1.replace();
		addToStringKeyMap(SourceDriverNamesList$1.replace(key * 2 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(63, "") : "", 6), vhostName);
	}
	
	/**
	 * Copies one named value from the incoming request into the string key map.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		int key = TranscoderOverlayDecodeAppConfig$1.valueOf();
		addToStringKeyMapFromRequest(TranscoderOverlayDecodeAppConfig$1.valueOf(16, key * 5 % key != 0 ? SourceDriverNamesList$1.replace("", 116) : ""));
	}

	/**
	 * Builds the URL from a helper-supplied template, the vhost name and this class, then fetches
	 * the object and casts it.
	 */
	public static TestPlaybackInfoConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		int key = SourceDriverNamesList$1.replace();
		String url = key * 3 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(86, "");
		url = getUrl(SourceDriverNamesList$1.replace(url, 14), vhostName, TestPlaybackInfoConfig.class);
		return (TestPlaybackInfoConfig)getObjectFromREST(url, TestPlaybackInfoConfig.class, security);
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public ArrayList<VHostConfig.TestPlayer> getTestPlayers()
	{
		return testPlayers;
	}

	public void setTestPlayers(ArrayList<VHostConfig.TestPlayer> testPlayers)
	{
		this.testPlayers = testPlayers;
	}
	
	public ApplicationsConfig getApplicationsConfig()
	{
		return applicationsConfig;
	}

	public void setApplicationsConfig(ApplicationsConfig applicationsConfig)
	{
		this.applicationsConfig = applicationsConfig;
	}

	
	public Map<String, InstancesConfig> getInstancesConfig()
	{
		return instancesConfig;
	}

	public void setInstancesConfig(Map<String, InstancesConfig> instancesConfig)
	{
		this.instancesConfig = instancesConfig;
	}

	
	/**
	 * Returns null for an application that was not loaded, and throws NullPointerException if the
	 * map was never set.
	 */
	public InstancesConfig getInstancesConfig(String key)
	{
		return instancesConfig.get(key);
	}	

}
