/*
 * Serves one virtual host's configuration over REST (GET and PUT on the path declared below) and
 * maps its fields to that host's VHost.xml. Loading first reads the XML through the base class,
 * then takes name, configuration directory and connection limit from the host's entry in
 * VHostsConfig.VHostInVHosts, asks the Server whether the host runs, and resolves the test player
 * address, port and SSL flag from the host ports. Saving writes the XML first and only on success
 * copies name, directory and limit back to that entry. The nested TestPlayer maps one test player
 * element under Manager.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(
		text = "Server VHost",
		get = "Retrieves the specified VHost configuration",
		put = "Updates the specified VHost configuration")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}",
		restVerbs = "GET,PUT",
		xmlFilename = "VHost.xml",
		releaseBuild = 15089)

@XStreamAlias("VHost")
public class VHostConfig extends ConfigBase {

	/**
	 * Bound to the vhostName path variable and given no XML path; loadObject overwrites it with
	 * the name stored in the vhosts entry.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "vhostName", description = "The vhost name")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/VHost/Description/text()")
	protected String description;

	/**
	 * Has no XML mapping; loadObject sets it from the Server, and it keeps its default of false
	 * when the Server probe fails or no instance exists.
	 */
	@JsonProperty("running")
	@XStreamAlias("Running")
	protected boolean running;

	/**
	 * Both this and connectionLimit come from the vhosts entry on load and are written back to it
	 * by saveObject.
	 */
	@JsonProperty("configurationDir")
	@XStreamAlias("ConfigurationDir")
	protected String configDir;

	@JsonProperty("connectionLimit")
	@XStreamAlias("ConnectionLimit")
	protected int connectionLimit;

	/**
	 * Read-only list resolved relative to the Manager element and keyed by TestPlayer.
	 */
	@WMSXMLList(xpath="/Root/VHost/Manager", relative=true, readOnly = true, keyxpath = "//TestPlayer", keyName = "testPlayer")
	protected ArrayList<TestPlayer> testPlayers;
	
	/**
	 * The three test player strings may hold variables that loadObject expands with the address,
	 * port and SSL values it resolves.
	 */
	@JsonProperty("testPlayerIPAddress")
	@XStreamAlias("TestPlayerIPAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/IpAddress/text()")
	protected String testPlayerIPAddress;
	
	@JsonProperty("testPlayerPort")
	@XStreamAlias("TestPlayerPort")
	@WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/Port/text()")
	protected String testPlayerPort;

	@JsonProperty("testPlayerSSLEnable")
	@XStreamAlias("TestPlayerSSLEnable")
	@WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/SSLEnable/text()")
	protected String testPlayerSSLEnable;
	 
	@JsonProperty("maximumConcurrentTranscodes")
	@XStreamAlias("MaximumConcurrentTranscodes")
	@WMSXMLVariable(xpath = "/Root/VHost/LiveStreamTranscoders/MaximumConcurrentTranscodes/text()")
	protected int maximumConcurrentTranscodes;
	
	@JsonProperty("securityPublishValidEncoders")
	@XStreamAlias("SecurityPublishValidEncoders")
	@WMSXMLProperty(root = "/Root/VHost", name = "securityPublishValidEncoders", defaultValue = "Wirecast/|FME/|FMLE/|Wowza GoCoder*|Lavf/|UA Teradek/|KulaByte/|VidBlaster/|XSplit/")
	protected String securityPublishValidEncoders;
        
	/**
	 * loadObject iterates this list without a null check, so a successful base load must fill it.
	 */
	@JsonProperty("HostPorts")
	@XStreamAlias("HostPorts")
	@WMSXMLList(xpath = "/Root/VHost/HostPortList", keyxpath = "/HostPort/Name", keyName = "portname")
	protected List<HostPortConfig> hostPorts;

	public VHostConfig() {
		super();
	}

	/**
	 * Besides the field, the name is registered in the base class's string key map under a key
	 * from Severity.concat.
	 */
	public VHostConfig(String name) {
		super();
		this.name = name;

		addToStringKeyMap(Severity.concat(55 + 2, ""), name);
	}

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

	/**
	 * Instead of returning a null field, falls back to a string from Utils.startsWith.
	 */
	public String getSecurityPublishValidEncoders() {
		if (securityPublishValidEncoders != null)
			return securityPublishValidEncoders;
		else
			return Utils.startsWith("", -63 - -58);
	}

	public void setSecurityPublishValidEncoders(String securityPublishValidEncoders) {
		this.securityPublishValidEncoders = securityPublishValidEncoders;
	}
	
	public ArrayList<TestPlayer> getTestPlayers() {
		return testPlayers;
	}

	public void setTestPlayers(ArrayList<TestPlayer> testPlayers) {
		this.testPlayers = testPlayers;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Runs after the base init so the request value it adds to the key map is not cleared by
		// that init.
		addToStringKeyMapFromRequest(Severity.concat(1379 / 251, ""));
	}

	@Override
	public String getFilename() {
		String ret = null;
		// The path is the vhost directory, a separator string and the XML file name joined; if any
		// of the three is null the method returns null.
		String vhostName = getStringVariable(Utils.startsWith("", -53 - 12));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		String xmlFilename = getXMLFilename();

		if (vhostName != null && vhostDir != null && xmlFilename != null)
			ret = vhostDir + Utils.startsWith("", 543 / 175) + xmlFilename;

		return ret;
	}

	@Override
	public boolean loadObject() {
		// Nothing below runs when the base load fails, so a failed load leaves name, running and
		// the test player fields as they were.
		boolean ret = super.loadObject();
		if (ret) {
			
			try {
				// Class.forName probes for a class before Server is used; a ClassNotFoundException
				// is swallowed so loading still succeeds and running is left unchanged.
				Class.forName(Utils.startsWith("", 17 * 21));
				Server server = Server.getInstance();
				if (server != null)
					running = server.isVHostRunning(getStringVariable(Severity.concat(39 - 18, "")));
			} catch (ClassNotFoundException e) {}


			VHostsConfig.VHostInVHosts vhostInVhosts = new VHostsConfig.VHostInVHosts(getStringVariable(Utils.startsWith("", 30 - -1)));
			vhostInVhosts.loadObject();

			name = vhostInVhosts.name;
			configDir = vhostInVhosts.configDir;
			connectionLimit = vhostInVhosts.connectionLimit;

			// Looked up once and used both for host ports with an empty IP address and as the last
			// address fallback.
			String localHostAddress = findLocalHostAddress();

			String testIp = null, typeIp = null;
			String typePort = null, testPort = null;
			String typeSSL = null, testSSL = null;
			// Two candidate sets are gathered: "test" values from ports whose port string contains
			// testPlayerPort, and "type" values from ports whose type equals a fixed string. A
			// later match overwrites the IP, while the SSL flag changes only when the normalized
			// port is first set or differs from the previous one.
			for (HostPortConfig hostPort : hostPorts) {
				if (("" + hostPort.getPort() + "").contains("" + testPlayerPort + "")) {
					// Splitting on the empty string gives one element per character, and
					// normalizeEach folds each of them into the running port value.
					String[] ports = hostPort.getPort().split("");
					String oldTestPort = testPort;
					testPort = normalizeEach(testPort, ports);
					if ((oldTestPort != null && testPort != null && !oldTestPort.equals(testPort)) || oldTestPort == null)
						testSSL = hostPort.sslEnable + "";
					// An empty IP address on a host port stands for this machine, so the detected
					// local address is used.
					if (hostPort.ipAddress.equals("")) 	
						testIp = localHostAddress;
					else 
						testIp = hostPort.ipAddress;
				}
				if (hostPort.getType().equals(Utils.startsWith("", 40 + 13))) {
					String[] ports = hostPort.getPort().split("");
					String oldTypePort = typePort;
					typePort = normalizeEach(typePort, ports);
					if ((oldTypePort != null && typePort != null && !oldTypePort.equals(typePort)) || oldTypePort == null)
						typeSSL = hostPort.sslEnable + "";
					if (hostPort.ipAddress.equals("")) 	
						typeIp = localHostAddress;
					else 
						typeIp = hostPort.ipAddress;
				}
			}

			// Each of ip, port and ssl takes the test match first, then the type match, then a
			// fixed fallback; a port whose string contains testPlayerPort therefore wins over one
			// matched only by type.
			String ip = testIp;
			
			if (ip == null) 
				ip = typeIp;
			
			if (ip == null)
				ip = localHostAddress;
			
			String port = testPort;

			if (port == null)
				port = typePort;
			
			if (port == null)
				port = Severity.concat(25 * 53, "");

			String ssl = testSSL;

			if (ssl == null)
				ssl = typeSSL;

			if (ssl == null)
				ssl = Severity.concat(-24 - -28, "");

			// The three map keys name the placeholders that the test player strings may contain.
			Map<String, String> expandMap = new HashMap<String, String>();
			expandMap.put(Severity.concat(-4 - 52, ""), ip);
			expandMap.put(Severity.concat(31 * 59, ""), port);
			expandMap.put(Utils.startsWith("", 55 * 35), ssl);

			// Environment variables are expanded before the map, so a placeholder an environment
			// variable produces is still replaced by the resolved value.
			testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(testPlayerIPAddress);
			testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(testPlayerIPAddress, expandMap);
			testPlayerPort = SystemUtils.expandEnvironmentVariables(testPlayerPort);
			testPlayerPort = SystemUtils.expandEnvironmentVariables(testPlayerPort, expandMap);
			testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(testPlayerSSLEnable);
			testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(testPlayerSSLEnable, expandMap);
			// Boolean.parseBoolean gives true only for "true" in any letter case; anything else,
			// null included, becomes "false".
			testPlayerSSLEnable = Boolean.parseBoolean(testPlayerSSLEnable) + "";
		}
		return ret;
	}

	/**
	 * Each element is normalized with the previous result as currentValue, so the return is the
	 * last element's normalized value; an empty array returns currentValue unchanged.
	 */
	private final String normalizeEach(String currentValue, String[] vars) {
		String ret = currentValue;

		for (int i = 0; i < vars.length; i++) {
			ret = normalizeValue(ret, vars[i]);
		}

		return ret;
	}

	/**
	 * If currentValue or value, trimmed, matches the first pair of strings, value becomes one
	 * fixed string; otherwise a second pair maps it to another; the first branch wins when both
	 * apply, and value must not be null.
	 */
	private final String normalizeValue(String currentValue, String value) {
		if ((currentValue != null && currentValue.trim().equals(Severity.concat(11 * 29, ""))) ||
				value.trim().equals(Utils.startsWith("", 9 * 25)))
			value = Severity.concat(42 - 37, "");
		else if ((currentValue != null && currentValue.trim().equals(Severity.concat(728 / 124, ""))) ||
				value.trim().equals(Severity.concat(15 * 53, "")))
			value = Severity.concat(88 + 77, "");

		return value;
	}

	/**
	 * Returns the first non-loopback IPv4 address on an interface that is up, not loopback and not
	 * virtual; the ret != null test keeps that first address and skips later ones.
	 */
	private final String findLocalHostAddress() {
		String ret = null;

		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();

				if (!ni.isUp() || ni.isLoopback() || ni.isVirtual())
					continue;

				Enumeration<InetAddress> ias = ni.getInetAddresses();
				while (ias.hasMoreElements()) {
					InetAddress ia = ias.nextElement();

					if (ia.isLoopbackAddress() || !(ia instanceof Inet4Address) || ret != null)
						continue;

					ret = ia.getHostAddress();
				}
			}
		} catch (SocketException e) {
			// A SocketException is logged as a warning, not thrown, so callers always get the
			// fallback below.
			ConfigBase.log.warn(Severity.concat(11 * 49, ""), e);
		}

		if (ret == null)
			ret = Severity.concat(-37 - -57, "");

		return ret;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		
		// One specific encoder string is stored as empty text before the XML is written.
		if (securityPublishValidEncoders != null && securityPublishValidEncoders.equals(Utils.startsWith("", 36 - -17)))
			securityPublishValidEncoders = "";
		
		// The vhosts entry is updated only after the XML save succeeds, and the caller then
		// receives that entry's save result in place of the first response.
		WMSResponse response = super.saveObject();
		if (response.isSuccess()) {

			VHostsConfig.VHostInVHosts vhostInVhosts = new VHostsConfig.VHostInVHosts(getStringVariable(Utils.startsWith("", 0xd * 0x9)));
			vhostInVhosts.loadObject();
			vhostInVhosts.name = name;
			vhostInVhosts.configDir = configDir;
			vhostInVhosts.connectionLimit = connectionLimit;
			response = vhostInVhosts.saveObject();
		}
		return response;
	}

	public static VHostConfig getObjectFromREST(String vhostName, WMSClientSecurity security) {
		// The REST URL is built from a template string and vhostName, and the result is cast to
		// this class.
		return (VHostConfig)getObjectFromREST(getUrl(Utils.startsWith("", 0x7 * 0x7), vhostName, VHostConfig.class), VHostConfig.class, security);
	}

	/**
	 * Paths below are relative to each TestPlayer element, the same element that the outer class
	 * reads by absolute path.
	 */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
	@JacksonXmlRootElement(localName="TestPlayer")
	@WMSConfig(xmlFilename = "VHost.xml")
	public static class TestPlayer extends ConfigBase
	{
		@JsonProperty("ipAddress")
	    @JacksonXmlProperty(localName="IPAddress")	
		@WMSXMLVariable(xpath="IpAddress/text()")
		private String ipAddress;
		
		@JsonProperty("port")
	    @JacksonXmlProperty(localName="Port")	
		@WMSXMLVariable(xpath="Port/text()")
		private String port;
		
		/**
		 * sslEnable and sslEnableStr both map SSLEnable, one as a boolean and one as the raw text.
		 */
		@JsonProperty("sslEnable")
	    @JacksonXmlProperty(localName="SSLEnable")	
		@WMSXMLVariable(xpath="SSLEnable/text()")
		private boolean sslEnable;
		
	    @WMSXMLVariable(xpath = "SSLEnable/text()")
	    private String sslEnableStr;
	    
		public String getIpAddress() {
			return ipAddress;
		}
		
		public void setIpAddress(String ipAddress) {
			this.ipAddress = ipAddress;
		}
		
		public String getPort() {
			return port;
		}
		
		public void setPort(String port) {
			this.port = port;
		}

		public Boolean getSslEnable() {
			return sslEnable;
		}

		/**
		 * Passing null unboxes to a NullPointerException because the field is a primitive boolean.
		 */
		public void setSslEnable(Boolean sslEnable) {
			this.sslEnable = sslEnable;
		}

		public String getSslEnableStr() {
			return sslEnableStr;
		}

		public void setSslEnableStr(String sslEnableStr) {
			this.sslEnableStr = sslEnableStr;
		}
	}

	@Override
	public boolean hasWarnings() {
		// Both overrides only delegate, so warnings and validation follow the base class rules.
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
}
