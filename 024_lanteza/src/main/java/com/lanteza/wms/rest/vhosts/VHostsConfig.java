/*
 * Lists the server's virtual hosts and keeps a static map from each vhost name to its config
 * directory. loadObject runs the base load, then builds one VHostShortObject for every vhost in
 * that map whose own VHostConfig loads. initVHostDirs fills the map by loading a second
 * VHostsConfig and reading its VHostInVHosts entries. getVHostDir and initApplicationInfoCache
 * both read the map, and both can cause it to be built first.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesListStrings;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfigStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * With every Jackson auto-detection set to NONE, only the annotated fields are serialized, so the
 * getters and setters below do not add JSON or XML properties.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@WMSDescription(text="VHost Operations", get="Retrieves the list of VHosts")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts", restVerbs="GET", xmlFilename="VHosts.xml", releaseBuild = 15089L)
@JacksonXmlRootElement(localName = "VHosts")
public class VHostsConfig extends ConfigBase {
	
	/**
	 * In XML each entry is written as a repeated Vhost element directly under VHosts, with no
	 * wrapper element.
	 */
	@JsonProperty("vhosts")
	@JacksonXmlProperty(localName = "Vhost")
	@JacksonXmlElementWrapper(useWrapping = false)
	private List<VHostShortObject> vhosts = new ArrayList<VHostShortObject>();
	
	/**
	 * Entries come from the VHost children of VHosts in VHosts.xml, keyed by their Name; this
	 * field stays null if nothing is loaded into it.
	 */
	@WMSXMLList(xpath="/Root/VHosts", keyxpath="/VHost/Name", keyName = "vhostName")
	protected List<VHostInVHosts> vHostInVHosts;

	public List<VHostShortObject> getVhosts2() {
		return this.vhosts;
	}

	public void setVhosts2(List<VHostShortObject> vhosts) {
		this.vhosts = vhosts;
	}
	
	@Override
	public boolean loadObject() {
		super.loadObject();
		// Clearing first means repeated loads replace the list rather than append to it.
		vhosts.clear();
		
		// If initVHostDirs is already running, the map is non-null but still empty, so this loop
		// adds nothing and the nested load cannot recurse.
		if (vHostDirs == null)
			initVHostDirs();
		// HashMap iteration order is unspecified, so the order of vhosts in the output is not
		// fixed.
		for(Object vhostNameObj : vHostDirs.keySet())
		{
			String vhostName = (String)vhostNameObj;
			VHostConfig vhostConfig = new VHostConfig(vhostName);
			vhostConfig.setUser(restletUser);
			// A vhost whose config fails to load is skipped silently; the href is getUrl() with
			// the name appended and no separator inserted.
			if(vhostConfig.loadObject())
				vhosts.add(new VHostShortObject(vhostName, vhostConfig.getTestPlayerIPAddress(), vhostConfig.getTestPlayerPort(), vhostConfig.getTestPlayerSSLEnable(), getUrl()+""+vhostName));
		}

		// Returns true even when the base load or some vhost loads fail.
		return true;
	}
	
	
	@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
	@WMSConfig(restLocation="", restVerbs="", xmlFilename="VHosts.xml", releaseBuild = 15089L)
	public static class VHostInVHosts extends ConfigBase {
		
		@JsonProperty("name")
		@JacksonXmlProperty(localName = "Name")
		@WMSXMLVariable(xpath="/Root/VHosts/VHost[Name='{vhostName}']/Name/text()")
		public String name;

		@JsonProperty("configDir")
		@JacksonXmlProperty(localName = "ConfigDir")
		@WMSXMLVariable(xpath="/Root/VHosts/VHost[Name='{vhostName}']/ConfigDir/text()")
		public String configDir;
		
		@JsonProperty("connectionLimit")
		@JacksonXmlProperty(localName = "ConnectionLimit")
		@WMSXMLVariable(xpath="/Root/VHosts/VHost[Name='{vhostName}']/ConnectionLimit/text()")
		public int connectionLimit;
		
		public VHostInVHosts(){}
		public VHostInVHosts(String vhostName)
		{
			int seed = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			// Registers vhostName in the string key map under a key produced by
			// TranscoderOverlayDecodeAppConfigStrings.
			this.addToStringKeyMap(TranscoderOverlayDecodeAppConfigStrings.valueOf(104 + 67, seed * 3 % seed != 0 ? SourceDriverNamesListStrings.replace("", 74) : ""), vhostName);
		}
	}
	
	/**
	 * Null until the first initialization; after that, initVHostDirs replaces it with a freshly
	 * built map.
	 */
	private static HashMap<String, String> vHostDirs = null;
	private static void initVHostDirs()
	{
		HashMap<String, String> tmpVHostDirs = new HashMap<String, String>();
		// set before loading so that loadObject does not start initialization again
		vHostDirs = tmpVHostDirs;
		VHostsConfig vhostConfig = new VHostsConfig();
		vhostConfig.loadObject();
		
		// With no VHost entries loaded, the map stays empty and lookups return null.
		if(vhostConfig.vHostInVHosts != null)
		{
			for(VHostInVHosts vhostInVHost : vhostConfig.vHostInVHosts)
			{
				String configDir = vhostInVHost.configDir;
				// The directory is passed through SystemUtils.expandEnvironmentVariables before it
				// is stored.
				configDir = SystemUtils.expandEnvironmentVariables(configDir);
				tmpVHostDirs.put(vhostInVHost.name, configDir);
			}
		}
	}
	
	 public static String getVHostDir(String vhostName)
	 {
		 // A miss rebuilds the whole map, so asking for an unknown name reloads the file each
		 // time; if the name is still absent after that, null is returned.
		 if(vHostDirs == null || vHostDirs.containsKey(vhostName) == false)
			 initVHostDirs();
		 String vhostDir = null;
		 if(vHostDirs.containsKey(vhostName))
			 vhostDir = vHostDirs.get(vhostName);
		 return vhostDir;
	 }
	 
	 public static VHostsConfig getObjectFromREST(WMSClientSecurity security)
	 {
		// Fetches over REST at this class's own URL and casts the result to VHostsConfig.
		return (VHostsConfig) ConfigBase.getObjectFromREST(VHostsConfig.getUrl(VHostsConfig.class), VHostsConfig.class, security);				 
	 }
		
	public static void initApplicationInfoCache()
	{
		VHostsConfig vhostConfig = new VHostsConfig();
		// This load builds vHostDirs when it is null; otherwise the cached map is used as it
		// stands.
		vhostConfig.loadObject();

		for(String vhostName : vHostDirs.keySet())
			ApplicationsConfig.initApplicationInfoCache(vhostName);
	}
}
