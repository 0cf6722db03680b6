/*
 * Lists the server's vhosts and keeps a process-wide static map from each vhost name to its
 * configuration directory, read from VHosts.xml with environment variables expanded. loadObject
 * builds that map on first use, then loads each vhost's VHostConfig and adds a short entry only
 * for the ones that load. getVHostDir, which VHostTuneConfig calls to find its file, reads the
 * same map and rebuilds it whenever a name is missing. initApplicationInfoCache uses the map to
 * warm the application cache for every vhost.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@WMSDescription(
	text = "VHost Operations",
	get = "Retrieves the list of VHosts"
)
@WMSConfig(
	restLocation = "/v2/servers/{serverName}/vhosts",
	restVerbs = "GET"
	,xmlFilename="VHosts.xml"
	,releaseBuild=15089
)

@XStreamAlias("VHosts")
public class VHostsConfig extends ConfigBase {
	/**
	 * Rebuilt from scratch on each loadObject; the getter hands out this live list, not a copy.
	 */
	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName = "Vhost")
	private List<VHostShortObject> vhostShortObjects = new ArrayList<VHostShortObject>();

	public List<VHostShortObject> getVhosts2() {
		return vhostShortObjects;
	}

	public void setVhosts2(List<VHostShortObject> vhostShortObjects) {
		this.vhostShortObjects = vhostShortObjects;
	}


	//	Used for loading vhost dirs.
	//
	@XStreamOmitField
	@WMSXMLList (
			xpath = "/Root/VHosts"
			,keyxpath = "/VHost/Name"
			,keyName = "vhostName"
		)
	protected List<VHostInVHosts> vHostInVHosts;

	/**
	 * Shared by all instances with no locking; null means the map has not been built yet.
	 */
	@XStreamOmitField
	private static HashMap<String, String> vhostDirs = null;
	
	public VHostsConfig() {
	}

	//
	//	Overrides
	//
	@Override
	public boolean loadObject() {
		// Loading the base first fills vHostInVHosts; its return value is ignored, and ret stays
		// true even when vhosts are skipped.
		super.loadObject();

		boolean ret = true;

		int numVHosts = 0;

		// Clearing first keeps repeated loads from duplicating entries.
		vhostShortObjects.clear();
		if (vhostDirs == null) {
			loadVHostDirs();
		} 

		// HashMap key order is unspecified, so the listed order of vhosts is too.
		for (String vhost2 : vhostDirs.keySet()) {
			VHostConfig vhostConfigTmp = new VHostConfig(vhost2);
			vhostConfigTmp.setUser(restletUser);
			boolean isOK = vhostConfigTmp.loadObject();
			// A vhost whose own config fails to load is left out of the list without any error.
			if (isOK) {
				vhostShortObjects.add(new VHostShortObject(
						vhost2,
						vhostConfigTmp.getTestPlayerIPAddress(),
						vhostConfigTmp.getTestPlayerPort(),
						vhostConfigTmp.getTestPlayerSSLEnable(),
						getUrl()+"" + vhost2
				));				
			}
		}

		return ret;
	}
	
	/**
	 * The empty map is assigned before the nested loadObject runs, so that call sees a non-null
	 * map and does not recurse; if two entries share a name, the later one wins.
	 */
	private static void loadVHostDirs() {
		vhostDirs = new HashMap<String, String>();
		VHostsConfig vhostsConfigTmp = new VHostsConfig();
		vhostsConfigTmp.loadObject();
		if (vhostsConfigTmp.vHostInVHosts != null) {
			for (VHostInVHosts vhostInVHosts: vhostsConfigTmp.vHostInVHosts) {
				String vhostDir = SystemUtils.expandEnvironmentVariables(vhostInVHosts.configDir);
				vhostDirs.put(vhostInVHosts.name, vhostDir);
			}
		}
	}

	public static String getVHostDir(String vhostName) {
		// A miss on a known-good map also forces a full rebuild, so newly added vhosts are picked
		// up without a restart.
		if ((vhostDirs == null) || (!vhostDirs.containsKey(vhostName))) {
			loadVHostDirs();
		}

		String ret = null;
		if (vhostDirs.containsKey(vhostName)) {
			ret = vhostDirs.get(vhostName);
		}
		return ret;
	}

	//
	// Inner Classes used for loading VHost dirs.
	//
	@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
	@WMSConfig(
		restLocation = "",
		restVerbs = "",
	 xmlFilename="VHosts.xml"
	,releaseBuild=15089
	)	
	public static class VHostInVHosts extends ConfigBase {

		@JsonProperty("name")
		@XStreamAlias("Name")
		@WMSXMLVariable (
			xpath = "/Root/VHosts/VHost[Name='{vhostName}']/Name/text()"
		)
		public String name;

		@JsonProperty("configDir")
		@XStreamAlias("ConfigDir")
		@WMSXMLVariable (
				xpath = "/Root/VHosts/VHost[Name='{vhostName}']/ConfigDir/text()"
		)
		public String configDir;

		@JsonProperty("connectionLimit")
		@XStreamAlias("ConnectionLimit")
		@WMSXMLVariable (
				xpath = "/Root/VHosts/VHost[Name='{vhostName}']/ConnectionLimit/text()"
		)
		public int connectionLimit;

		public VHostInVHosts() {
		}
		
		/**
		 * Records the name only under a computed key in the key map; the name field itself stays
		 * unset until loading.
		 */
		public VHostInVHosts(String vhostName) {
			addToStringKeyMap(Severity.concat(-26 + 96, ""), vhostName);
		}
	}

	public static VHostsConfig getObjectFromREST(WMSClientSecurity auth) {
		return (VHostsConfig) getObjectFromREST(getUrl(VHostsConfig.class), VHostsConfig.class, auth);
	}

	/**
	 * Calling loadObject guarantees the directory map exists before it is iterated.
	 */
	public static void initApplicationInfoCache() {
		VHostsConfig vhostsConfig = new VHostsConfig();
		vhostsConfig.loadObject();
		for (String vhostName : vhostDirs.keySet())
			ApplicationsConfig.initApplicationInfoCache(vhostName);
	}
}
