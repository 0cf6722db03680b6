/*
 * Represents one virtual host's configuration for GET and PUT over REST, bound to VHost.xml
 * through ConfigBase. loadObject runs the base load and then takes live state from the server when
 * its class is available. It then copies name, directory and connection limit from the
 * VHostsConfig.VHostInVHosts entry. Last, it scans the host ports and test players to fill in the
 * test player address, port and SSL flag. saveObject writes this file first and, only if that
 * works, writes connectionLimit back into the VHostsConfig entry, so the two stores stay in step.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import jakarta.validation.ConstraintValidatorContext;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(get = "Retrieves the specified VHost configuration", put = "Updates the specified VHost configuration", text = "Server VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}", restVerbs = "GET,PUT", xmlFilename = "VHost.xml", releaseBuild=15089)
@JacksonXmlRootElement(localName="VHost")
public class VHostConfig extends ConfigBase
{
	/**
	 * Bound from the vhostName path variable, but loadObject overwrites it with the name held in
	 * the VHostsConfig entry.
	 */
	@JsonProperty("name")
    @JacksonXmlProperty(localName="Name")	
	@WMSPathVariable(name = "vhostName", description = "The vhost name")
	protected String name;
	
	@JsonProperty("description")
    @JacksonXmlProperty(localName="Description")	
	@WMSXMLVariable(xpath="/Root/VHost/Description/text()")
	protected String description;
	
	/**
	 * Has no XML binding; loadObject sets it from the running server, and it keeps its prior value
	 * when the server class cannot be loaded.
	 */
	@JsonProperty("running")
    @JacksonXmlProperty(localName="Running")	
	protected boolean running;
	
	/**
	 * Like connectionLimit below, it has no XPath here and is copied from the VHostsConfig entry
	 * during loadObject.
	 */
	@JsonProperty("configurationDir")
    @JacksonXmlProperty(localName="ConfigurationDir")	
	protected String configDir;
	
	/**
	 * saveObject writes this value back into the VHostsConfig entry after the base save succeeds.
	 */
	@JsonProperty("connectionLimit")
    @JacksonXmlProperty(localName="ConnectionLimit")	
	protected int connectionLimit;
	
	/**
	 * After loadObject this holds either the first TestPlayer's address or the address derived
	 * from the host ports.
	 */
	@JsonProperty("testPlayerIPAddress")
    @JacksonXmlProperty(localName="TestPlayerIPAddress")	
	@WMSXMLVariable(xpath="/Root/VHost/Manager/TestPlayer/IpAddress/text()")
	protected String testPlayerIPAddress;
	
	/**
	 * Kept as a String because loadObject tests host port strings for containing it and merges
	 * port values as text.
	 */
	@JsonProperty("testPlayerPort")
    @JacksonXmlProperty(localName="TestPlayerPort")	
	@WMSXMLVariable(xpath="/Root/VHost/Manager/TestPlayer/Port/text()")
	protected String testPlayerPort;
	
	@JsonProperty("testPlayerSSLEnable")
    @JacksonXmlProperty(localName="TestPlayerSSLEnable")	
	@WMSXMLVariable(xpath="/Root/VHost/Manager/TestPlayer/SSLEnable/text()")
	protected String testPlayerSSLEnable;

	@JsonProperty("maximumConcurrentTranscodes")
    @JacksonXmlProperty(localName="MaximumConcurrentTranscodes")	
	@WMSXMLVariable(xpath="/Root/VHost/LiveStreamTranscoders/MaximumConcurrentTranscodes/text()")
	protected int maximumConcurrentTranscodes;
	
	/**
	 * The default value is a list of encoder patterns separated by "|"; saveObject stores an empty
	 * string when the field equals one particular value.
	 */
	@JsonProperty("securityPublishValidEncoders")
    @JacksonXmlProperty(localName="SecurityPublishValidEncoders")	
	@WMSXMLProperty(root = "/Root/VHost", name = "securityPublishValidEncoders", defaultValue="Wirecast/|FME/|FMLE/|Wowza GoCoder*|Lavf/|UA Teradek/|KulaByte/|HaivisionKB/|VidBlaster/|XSplit/|PESA|makitoX/|Elemental Live*")
	protected String securityPublishValidEncoders;
	
	/**
	 * Keyed by port name within HostPortList; loadObject iterates it without a null check, so the
	 * base load must leave it non-null.
	 */
	@JsonProperty("HostPorts")
	@JacksonXmlElementWrapper(localName="HostPorts")
    @JacksonXmlProperty(localName="HostPort")
	@WMSXMLList(xpath="/Root/VHost/HostPortList", keyxpath = "/HostPort/Name", keyName = "portname")
	protected List<HostPortConfig> hostPorts;
	
	/**
	 * The three SRT listener fields have only getters in this class and are filled by the XML
	 * binding alone.
	 */
	@JsonProperty("srtListenerLocalIPAddress")
    @JacksonXmlProperty(localName="srtListenerLocalIPAddress")	
	@WMSXMLVariable(xpath="/Root/VHost/SRTListener/srtListenerLocalIPAddress/text()")
	protected String SRTListenerLocalIPAddress;

	@JsonProperty("srtListenerLocalPort")
    @JacksonXmlProperty(localName="srtListenerLocalPort")	
	@WMSXMLVariable(xpath="/Root/VHost/SRTListener/srtListenerLocalPort/text()")
	protected int SRTListenerLocalPort;

	@JsonProperty("srtPassPhrase")
    @JacksonXmlProperty(localName="srtPassPhrase")	
	@WMSXMLVariable(xpath="/Root/VHost/SRTListener/srtPassPhrase/text()")
	protected String srtPassPhrase;

	/**
	 * Leaves every field at its Java default; nothing is registered in the string key map.
	 */
	public VHostConfig() {
	}
	
	public VHostConfig(String name) {
		this.name = name;
		// Registers the name in the base class's string key map under a key produced by
		// TranscoderOverlayDecodeAppConfig$1.valueOf.
		addToStringKeyMap(TranscoderOverlayDecodeAppConfig$1.valueOf(766 / 154, ""), name);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public String getConfigDir() {
		return configDir;
	}

	public void setConfigDir(String configDir) {
		this.configDir = configDir;
	}

	public int getConnectionLimit() {
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit) {
		this.connectionLimit = connectionLimit;
	}

	public String getTestPlayerIPAddress() {
		return testPlayerIPAddress;
	}

	public void setTestPlayerIPAddress(String testPlayerIPAddress) {
		this.testPlayerIPAddress = testPlayerIPAddress;
	}

	public String getTestPlayerPort() {
		return testPlayerPort;
	}

	public void setTestPlayerPort(String testPlayerPort) {
		this.testPlayerPort = testPlayerPort;
	}

	public List<HostPortConfig> getHostPorts() {
		return hostPorts;
	}

	public void setHostPorts(List<HostPortConfig> hostPorts) {
		this.hostPorts = hostPorts;
	}

	public String getTestPlayerSSLEnable() {
		return testPlayerSSLEnable;
	}

	public void setTestPlayerSSLEnable(String testPlayerSSLEnable) {
		this.testPlayerSSLEnable = testPlayerSSLEnable;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getMaximumConcurrentTranscodes() {
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes) {
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}

	public String getSecurityPublishValidEncoders() {
		// Returns a value from TranscoderOverlayDecodeAppConfig$1.valueOf in place of null, so an
		// unset field still yields that fallback.
		return securityPublishValidEncoders != null?securityPublishValidEncoders:TranscoderOverlayDecodeAppConfig$1.valueOf(611 / 117, "");
	}

	public void setSecurityPublishValidEncoders(String securityPublishValidEncoders) {
		this.securityPublishValidEncoders = securityPublishValidEncoders;
	}

	public String getSRTListenerLocalIPAddress() {
		return SRTListenerLocalIPAddress;
	}

	public int getSRTListenerLocalPort() {
		return SRTListenerLocalPort;
	}
	
	
    public String getSrtPassPhrase() {
		return srtPassPhrase;
	}

	@Override
	protected void doInit()  throws ResourceException 
    {
       	// The base init must run before a value from the request can be added to the key map.
       	super.doInit();
       	addToStringKeyMapFromRequest(TranscoderOverlayDecodeAppConfig$1.valueOf(100 + 104, ""));
    }

	@Override
    public String getFilename()
    {
    	String filename = null;
    	// The result is null unless the vhost name, its directory and the XML filename are all
    	// known; otherwise they are joined with a separator string.
    	String vhostName = getStringVariable(SourceDriverNamesList$1.replace("", 580 / 129));
    	String vhostDir = VHostsConfig.getVHostDir(vhostName);
    	String xmlFilename = this.getXMLFilename();
		if (vhostName != null && vhostDir != null && xmlFilename != null)
    	    filename = vhostDir + SourceDriverNamesList$1.replace("", 78 + 75) + xmlFilename;
    	return filename;
    }

	@Override
    public boolean loadObject()
    {
    	boolean success = super.loadObject();
		
 	   	if (success)
    	{
 	   		String homeDir = "";
    		try
    		{
    			// The live-server section runs only if this class loads; ClassNotFoundException is
    			// swallowed, leaving homeDir empty and running unchanged.
    			Class.forName(SourceDriverNamesList$1.replace("", 115 + 95));
	   			Server serverInstance = Server.getInstance();
	   			if (serverInstance != null)
	   			{
	    			String vhostName = getStringVariable(SourceDriverNamesList$1.replace("", 112 + 25));
	   				this.running = serverInstance.isVHostRunning(vhostName);
	   				IVHost vhost = VHostSingleton.getInstance(vhostName);
	   				if (vhost != null)
	   					homeDir = vhost.getHomePath();
	   			}
    		}
    		catch (ClassNotFoundException e)
    		{
    		}

    		// The VHostsConfig entry is reloaded here, and its name, configDir and connectionLimit
    		// overwrite whatever the base load set.
    		String vhostName = getStringVariable(SourceDriverNamesList$1.replace("", 31 * 33));
    		VHostsConfig.VHostInVHosts vhost = new VHostsConfig.VHostInVHosts(vhostName);
    		vhost.loadObject();
    		this.name = vhost.name;
    		this.configDir = vhost.configDir;
    		this.connectionLimit = vhost.connectionLimit;

    		String localIpAddress = findLocalIPAddress();
    		
    		// values taken from host ports matching the configured test player port
    		String testPlayerIp = null;
    		String testPlayerPort = null;
    		String testPlayersSslEnable = null;
    		
    		// values taken from host ports of the matching type
    		String typeTestPlayerIp = null;
    		String typeTestPlayerPort = null;
    		String typeTestPlayersSslEnable = null;
    		
    		// Each host port gets a vhost name and path, then feeds two candidate sets: ports
    		// matching the configured test player port, and ports of one particular type.
    		for(HostPortConfig hpc:hostPorts)
    		{
    			// A port without its own vhost name inherits the name from the VHostsConfig entry.
    			if (hpc.vhostName == null)
    				hpc.vhostName = vhost.name;

    			// Uses the live vhost's home path when one was found; otherwise it falls back to
    			// the directory from VHostsConfig.
    			if (StringUtils.isEmpty(homeDir))
    				hpc.vhostPath = VHostsConfig.getVHostDir(vhostName);
    			else
    				hpc.vhostPath = homeDir;

    			// SSL domains are loaded only for ports with SSL enabled.
    			if (hpc.isSslEnable())
    				hpc.loadSSLDomains();
    			
    			if (("" + hpc.getPort() + "").contains("" + this.testPlayerPort + ""))
    			{
    				String[] portlist = hpc.getPort().split("");
    				
    				String previousTestPlayerPort = testPlayerPort;
    				
    				testPlayerPort = mergeValues(testPlayerPort, portlist);
    				
    				// The SSL flag comes from the first matching port and is replaced only when
    				// merging changes the accumulated port value.
    				if ((previousTestPlayerPort != null && testPlayerPort != null && !previousTestPlayerPort.equals(testPlayerPort)) || previousTestPlayerPort == null)
    				{
    					testPlayersSslEnable = ""+hpc.sslEnable;
    				}
    				
    				// An empty port address means the port binds every interface, so the detected
    				// local address stands in.
    				if (hpc.ipAddress.equals(""))
    					testPlayerIp = localIpAddress;
    				else
    					testPlayerIp = hpc.ipAddress;
    			}
    			
    			
    			String type = hpc.getType();
    			// getType() must be non-null here, because equals is called on it.
    			if (type.equals(SourceDriverNamesList$1.replace("", 1251/181))) 
    			{
    				String[] portlist = hpc.getPort().split("");
    				String previoustestPlayerPort = typeTestPlayerPort;
    				typeTestPlayerPort = mergeValues(typeTestPlayerPort, portlist);

    				if ((previoustestPlayerPort != null && typeTestPlayerPort != null && !previoustestPlayerPort.equals(typeTestPlayerPort)) || previoustestPlayerPort == null)
    				{
    					typeTestPlayersSslEnable = ""+hpc.sslEnable;
    				}
    				
    				if (hpc.ipAddress.equals(""))
    					typeTestPlayerIp = localIpAddress;
    				else
    					typeTestPlayerIp = hpc.ipAddress;
    			}
    		}
    	
    		// Fallback order for each value: the port-matched result, then the type-matched
    		// result, then the local address or a fixed default string.
    		if (testPlayerIp == null)
    			testPlayerIp = typeTestPlayerIp;
    		if (testPlayerIp == null)
    			testPlayerIp = localIpAddress;
    		if (testPlayerPort == null)
    			testPlayerPort = typeTestPlayerPort;
    		if (testPlayerPort == null)
    			testPlayerPort = SourceDriverNamesList$1.replace("", 124 / 32);
    		if (testPlayersSslEnable == null)
    			testPlayersSslEnable = typeTestPlayersSslEnable;
    		if (testPlayersSslEnable == null)
    			testPlayersSslEnable = SourceDriverNamesList$1.replace("", 1 + 92);
    		
    		// Supplies the derived address, port and SSL values for expanding placeholders in test
    		// player settings.
    		Map<String, String> environment = new HashMap<String, String>();
    		environment.put(SourceDriverNamesList$1.replace("", 43 - -17), testPlayerIp);
    		environment.put(SourceDriverNamesList$1.replace("", 494 / 101), testPlayerPort);
    		environment.put(SourceDriverNamesList$1.replace("", -55 - -1), testPlayersSslEnable);
    		
    		// The inherited list is created empty when null, so the loop and the size check below
    		// cannot hit null.
    		if (testPlayers == null)
    			testPlayers = new ArrayList<TestPlayer>();
    		
			for(TestPlayer testPlayer:getTestPlayers())
			{

    			String oIpAddress = testPlayer.getIpAddress();
    			// Only values beginning with a given prefix are expanded: first by the
    			// one-argument expansion, then against the map built above.
    			if (oIpAddress.startsWith(SourceDriverNamesList$1.replace("", 57 * 15)))
    			{
    				String nIpAddress = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(oIpAddress), environment);
    				testPlayer.setIpAddress(nIpAddress);
    			}

    			String oPort = testPlayer.getPort();
    			if (oPort.startsWith(SourceDriverNamesList$1.replace("", 14 - -41)))
    			{
    				String nPort = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(oPort), environment);
    				testPlayer.setPort(nPort);
    			}

    			
    			String oSslEnableStr = testPlayer.getSslEnableStr();
    			if (oSslEnableStr.startsWith(SourceDriverNamesList$1.replace("", 66 - 55)))
    			{
    				String nSslEnableStr = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(oSslEnableStr), environment);
    				// Boolean.parseBoolean yields true only for "true" in any case, so any other
    				// expanded text disables SSL.
    				testPlayer.setSslEnable(Boolean.parseBoolean(nSslEnableStr));
    			}
			
			}
			
			// The first configured test player wins over the derived values; the derived values
			// apply only when the list is empty.
			if (testPlayers.size() > 0)
			{
				TestPlayer testPlayer = testPlayers.get(0);
				testPlayerIPAddress = testPlayer.getIpAddress();
				this.testPlayerPort = testPlayer.getPort();
				testPlayerSSLEnable = ""+testPlayer.getSslEnable();
			}
			else
			{
				testPlayerIPAddress = testPlayerIp;
				this.testPlayerPort = testPlayerPort;
				testPlayerSSLEnable = testPlayersSslEnable;
			}
    		
    	}
		return success;
    }
    
	/**
	 * Folds mergeValue over the array from left to right; an empty array returns value unchanged.
	 */
	private final String mergeValues(String value, String[] newvalues)  {
		for(int i=0;i<newvalues.length;i++)
			value = mergeValue(value, newvalues[i]);
		return value;
	}
	
	/**
	 * Two special tokens take priority over plain values: if either the current or the new trimmed
	 * value matches one, a fixed result is returned. Because the current value is checked too,
	 * that result sticks for the remaining ports. newvalue must be non-null.
	 */
	private final String mergeValue(String value, String newvalue) {
        
		if ((value != null && value.trim().equals(TranscoderOverlayDecodeAppConfig$1.valueOf(392 / 129, ""))) || newvalue.trim().equals(TranscoderOverlayDecodeAppConfig$1.valueOf(25 - 42, "")))
        	return TranscoderOverlayDecodeAppConfig$1.valueOf(-8 - -62, "");
        if ((value != null && value.trim().equals(TranscoderOverlayDecodeAppConfig$1.valueOf(51 * 9, ""))) || newvalue.trim().equals(TranscoderOverlayDecodeAppConfig$1.valueOf(114 - 62, "")))
        	return TranscoderOverlayDecodeAppConfig$1.valueOf(57 * 37, "");
        return newvalue;
	}
	
	/**
	 * Returns the first IPv4, non-loopback address of an interface that is up, not loopback and
	 * not virtual. The loops keep running but skip later addresses once one is found.
	 */
	private final String findLocalIPAddress()
	{
		String ipAddress = null;
        try {
            Enumeration      e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements() )
            {
               NetworkInterface n = (NetworkInterface) e.nextElement();
               if (n.isUp() && !n.isLoopback() && !n.isVirtual())
               {
		            Enumeration ee = n.getInetAddresses();
		            while (ee.hasMoreElements())
		            {
		               InetAddress i = (InetAddress) ee.nextElement();
		               
		               if (i.isLoopbackAddress())
		            	   continue;
		               if (!(i instanceof Inet4Address))
		            	   continue;
		               if (ipAddress != null)
		            	   continue;
		            		   
		               ipAddress = i.getHostAddress();
		            }
               }
            }
         }
        catch (SocketException e)
        {
        	// A SocketException is logged and not rethrown, so the fixed fallback below is used.
        	log.warn(SourceDriverNamesList$1.replace("", 37 * 25), e);
        }
        if (ipAddress == null)
        	ipAddress = SourceDriverNamesList$1.replace("", 3 - -11);
        return ipAddress;
    }

	@Override
    public WMSResponse saveObject()  throws ConfigBase.ConfigBaseException
    {
    	// Clears the field to an empty string before the base save when it equals a specific
    	// value.
    	if (this.securityPublishValidEncoders != null && this.securityPublishValidEncoders.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(-19 - -37, "")))
    		this.securityPublishValidEncoders = "";
    	
    	WMSResponse success = super.saveObject();

    	// The VHostsConfig entry is touched only after this file saved successfully, and only its
    	// connectionLimit changes. Its save response replaces the first one.
    	if (success.isSuccess())
    	{
    		String vhostName = getStringVariable(TranscoderOverlayDecodeAppConfig$1.valueOf(-39 - 9, ""));
    		VHostsConfig.VHostInVHosts vhost = new VHostsConfig.VHostInVHosts(vhostName);
    		vhost.loadObject();
    		vhost.connectionLimit = this.connectionLimit;
    		success = vhost.saveObject();
    	}

    	return success;
    }
    
	public static VHostConfig getObjectFromREST(String hostport, WMSClientSecurity clientSecurity)
	{
		// Builds the URL from a path key, the host and port, and this class's REST mapping, then
		// casts the generic result.
		String url = getUrl(SourceDriverNamesList$1.replace("", -32 - 52), hostport, VHostConfig.class);
		return (VHostConfig)getObjectFromREST(url, VHostConfig.class, clientSecurity);
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		// Validation is entirely the base class's; this class adds no rules.
		return super.isValid(context);
	}

}
