/*
 * Builds a snapshot of server, host and JVM status for a GET-only REST resource and serializes it
 * to JSON through Jackson and to XML through XStream. Jackson auto-detection is switched off, so
 * only the @JsonProperty fields are written, and the override fields are kept out of XML by
 * @XStreamOmitField. loadObject runs the base loader, then fills the fields from tuning and
 * virtual-host configuration, license info, system properties, the Server singleton and each
 * application's feature flags. Last, each override field is copied over its computed value when
 * that value's key is not in the base class's missingVariables. getThreadLocalObject keeps one
 * loaded instance per thread, and getObjectFromREST fetches an instance over REST.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSStringCollectionConverter;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.AppShortObject;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.lang.SystemUtils;

// Java representation of the server status for the REST API.
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerStatus")
@WMSDescription(text = "Server Status", get = "Retrieves the server Status")
@WMSConfig(restLocation = "/v2/servers/{serverName}/status", restVerbs = "GET", xmlFilename = "Server.xml", releaseBuild = 15089)
public class ServerStatusConfig extends ConfigBase
{
	/**
	 * Starts with a string from Utils.startsWith. loadObject replaces it with MediaStreamBase.p
	 * unless the class lookup at its start fails.
	 */
	@JsonProperty("wseName")
	@XStreamAlias("WSEName")
	protected String WSEName = Utils.startsWith("", 41 * 13);
	
	@JsonProperty("serverVersion")
	@XStreamAlias("ServerVersion")
	protected String serverVersion = Severity.concat(9 * 15, "");
	
	@JsonProperty("serverBuild")
	@XStreamAlias("ServerBuild")
	protected String serverBuild = Severity.concat(-16 - 60, "");
	
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType = Utils.startsWith("", 281 / 45);
	
	/**
	 * Keeps this initial value unless loadObject finds an expire value of six or more characters,
	 * or the expire-date override applies.
	 */
	@JsonProperty("licenseExpireDate")
	@XStreamAlias("LicenseExpireDate")
	protected String licenseExpireDate = Severity.concat(37 * 37, "");
	
	/**
	 * Set to one of three strings chosen from the tuned heap-size setting. It stays null if
	 * loadObject stops before that point.
	 */
	@JsonProperty("serverMode")
	@XStreamAlias("ServerMode")
	protected String serverMode;
	
	@JsonProperty("osName")
	@XStreamAlias("OSName")
	protected String osName;
	
	@JsonProperty("osVersion")
	@XStreamAlias("OSVersion")
	protected String osVersion;
	
	@JsonProperty("osArchitecture")
	@XStreamAlias("OSArchitecture")
	protected String osArchitecture;
	
	/**
	 * Filled with a fixed string from Severity.concat, not read from the running system.
	 */
	@JsonProperty("osBitness")
	@XStreamAlias("OSBitness")
	protected String osBitness;
	
	@JsonProperty("totalMemory")
	@XStreamAlias("TotalMemory")
	protected long totalMemory;
	
	@JsonProperty("availableMemory")
	@XStreamAlias("AvailableMemory")
	protected long availableMemory;
	
	@JsonProperty("processorCores")
	@XStreamAlias("ProcessorCores")
	protected int processorCores;
	
	@JsonProperty("gpuAcceleration")
	@XStreamAlias("GPUAcceleration")
	protected String gpuAcceleration;
	
	@JsonProperty("javaVersion")
	@XStreamAlias("JavaVersion")
	protected String javaVersion;
	
	@JsonProperty("javaVMVersion")
	@XStreamAlias("JavaVMVersion")
	protected String javaVMVersion;
	
	@JsonProperty("javaBitness")
	@XStreamAlias("JavaBitness")
	protected String javaBitness;
	
	@JsonProperty("javaName")
	@XStreamAlias("JavaName")
	protected String javaName;
	
	@JsonProperty("javaVendor")
	@XStreamAlias("JavaVendor")
	protected String javaVendor;
	
	@JsonProperty("javaHome")
	@XStreamAlias("JavaHome")
	protected String javaHome;
	
	/**
	 * The JVM's maximum heap in whole mebibytes, with a suffix string appended.
	 */
	@JsonProperty("javaMaxHeapSize")
	@XStreamAlias("JavaMaxHeapSize")
	protected String javaMaxHeapSize;
	
	/**
	 * Seconds as reported by Server.getTimeRunningSeconds.
	 */
	@JsonProperty("timeRunning")
	@XStreamAlias("TimeRunning")
	protected double timeRunning;
	
	@JsonProperty("currentConnections")
	@XStreamAlias("CurrentConnections")
	protected long currentConnections;
	
	@JsonProperty("maxConnections")
	@XStreamAlias("MaxConnections")
	protected long maxConnections;
	
	/**
	 * Filled from the server's publishers maximum.
	 */
	@JsonProperty("maxIncommingStreams")
	@XStreamAlias("MaxIncommingStreams")
	protected long maxIncommingStreams;
	
	@JsonProperty("restAPIAvailable")
	@XStreamAlias("")
	protected boolean restAPIAvailable;
	
	@JsonProperty("httpOriginAvailable")
	@XStreamAlias("HTTPOriginAvailable")
	protected boolean httpOriginAvailable;
	
	/**
	 * Derived as true whenever the license total is nonzero, unless its override applies.
	 */
	@JsonProperty("transcoderLicensed")
	@XStreamAlias("TranscoderLicensed")
	public boolean transcoderLicensed;
	
	@JsonProperty("transcoderAvailable")
	@XStreamAlias("TranscoderAvailable")
	public boolean transcoderAvailable;
	
	@JsonProperty("transcoderWatermark")
	@XStreamAlias("TranscoderWatermark")
	public boolean transcoderWatermark;
	
	/**
	 * Narrowed to int from the server's license total, so a total beyond the int range would wrap.
	 */
	@JsonProperty("transcoderLicenses")
	@XStreamAlias("TranscoderLicenses")
	public int transcoderLicenses;
	
	@JsonProperty("transcoderLicensesInUse")
	@XStreamAlias("TranscoderLicensesInUse")
	public int transcoderLicensesInUse;
	
	/**
	 * Each entry is a virtual host id joined directly to an application id. The list is null until
	 * loadObject builds it.
	 */
	@JsonProperty("transcoderApplications")
	@XStreamAlias("TranscoderApplications")
	@XStreamConverter(WMSStringCollectionConverter.class)
	public List<String> transcoderApplications;
	
	@JsonProperty("dvrLicensed")
	@XStreamAlias("DVRLicensed")
	public boolean dvrLicensed;
	
	@JsonProperty("dvrInUse")
	@XStreamAlias("DVRInUse")
	public boolean dvrInUse;
	
	@JsonProperty("dvrApplications")
	@XStreamAlias("DVRApplications")
	@XStreamConverter(WMSStringCollectionConverter.class)
	public List<String> dvrApplications;
	
	@JsonProperty("drmLicensed")
	@XStreamAlias("DRMLicensed")
	public boolean drmLicensed;
	
	@JsonProperty("drmInUse")
	@XStreamAlias("DRMInUse")
	public boolean drmInUse;
	
	@JsonProperty("drmApplications")
	@XStreamAlias("DRMApplications")
	@XStreamConverter(WMSStringCollectionConverter.class)
	public List<String> drmApplications;
	
	/**
	 * Replaced in loadObject by an operating-system-specific string for Windows, Linux or macOS.
	 * On any other OS this initial value is kept.
	 */
	@JsonProperty("nativeBase")
	@XStreamAlias("NativeBase")
	public String nativeBase = Utils.startsWith("", 31 * 33);
	

	/**
	 * None of the override fields is written to JSON or XML; each carries the configuration entry
	 * under /Root/Server/RESTInterface that backs it. This one replaces serverVersion when its key
	 * is not in missingVariables, and that copy is made even while it is still null.
	 */
	@XStreamOmitField
	@WMSFieldName(name="overrideServerVersion")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideServerVersion")
	private String overrideServerVersion = null;
	
	/**
	 * Copied over the computed transcoderLicensed only when its key is not in missingVariables.
	 */
	@XStreamOmitField
	@WMSFieldName(name="overrideTranscoderLicensed")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicensed")
	private boolean overrideTranscoderLicensed = false;

	@XStreamOmitField
	@WMSFieldName(name="overrideTranscoderAvailable")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderAvailable")
	private boolean overrideTranscoderAvailable = false;

	/**
	 * Starts at -99. When the override applies, whatever this field holds is copied into
	 * transcoderLicenses, so the -99 reaches the output if nothing set it.
	 */
	@XStreamOmitField
	@WMSFieldName(name="overrideTranscoderLicenses")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicenses")
	private int overrideTranscoderLicenses = -99;

	/**
	 * Same -99 starting value as the license-count override, applied to transcoderLicensesInUse.
	 */
	@XStreamOmitField
	@WMSFieldName(name="overrideTranscoderLicensesInUse")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicensesInUse")
	private int overrideTranscoderLicensesInUse = -99;

	@XStreamOmitField
	@WMSFieldName(name="overrideDVRLicensed")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDVRLicensed")
	private boolean overrideDVRLicensed = false;

	@XStreamOmitField
	@WMSFieldName(name="overrideDVRInUse")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDVRInUse")
	private boolean overrideDVRInUse = false;

	@XStreamOmitField
	@WMSFieldName(name="overrideDRMLicensed")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDRMLicensed")
	private boolean overrideDRMLicensed = false;
	
	@XStreamOmitField
	@WMSFieldName(name="overrideDRMInUse")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDRMInUse")
	private boolean overrideDRMInUse = false;
	
	/**
	 * When the override applies, it replaces the OS-specific nativeBase, even while it is still
	 * null.
	 */
	@XStreamOmitField
	@WMSFieldName(name="overrideNativeBase")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideNativeBase")
	private String overrideNativeBase = null;
	
	@XStreamOmitField
	@WMSFieldName(name="overrideLicenseType")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideLicenseType")
	private String overrideLicenseType = null;
	
	@XStreamOmitField
	@WMSFieldName(name="overrideLicenseExpireDate")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideLicenseExpireDate")
	private String overrideLicenseExpireDate = null;

	/**
	 * Leaves every field at its initializer; nothing is computed until loadObject runs.
	 */
	public ServerStatusConfig()
	{	
		super();
	}

	public String getWSEName()
	{
		return this.WSEName;
	}

	public String getServerVersion()
	{
		return this.serverVersion;
	}

	public String getServerBuild()
	{
		return this.serverBuild;
	}

	public String getLicenseType()
	{
		return this.licenseType;
	}

	public String getServerMode()
	{
		return this.serverMode;
	}

	public String getOsArchitecture()
	{
		return this.osArchitecture;
	}

	public String getOsBitness()
	{
		return this.osBitness;
	}

	public long getTotalMemory()
	{
		return this.totalMemory;
	}

	public long getAvailableMemory()
	{
		return this.availableMemory;
	}

	public int getProcessorCores()
	{
		return this.processorCores;
	}

	public String getGpuAcceleration()
	{
		return this.gpuAcceleration;
	}

	public String getJavaVersion()
	{
		return this.javaVersion;
	}

	public String getJavaBitness()
	{
		return this.javaBitness;
	}

	public String getNativeBase()
	{
		return this.nativeBase;
	}

	/**
	 * After loadObject this can hold the override value rather than the transcoder's own
	 * availability check.
	 */
	public boolean isTranscoderAvailable()
	{
		return this.transcoderAvailable;
	}

	public boolean isOverrideTranscoderAvailable()
	{
		return this.overrideTranscoderAvailable;
	}

	public boolean isTranscoderLicensed()
	{
		return this.transcoderLicensed;
	}

	public int getTranscoderLicenses()
	{
		return this.transcoderLicenses;
	}

	public int getTranscoderLicensesInUse()
	{
		return this.transcoderLicensesInUse;
	}

	/**
	 * Reads the same field as isOverrideTranscoderLicensed.
	 */
	public boolean isOverrideLicensed()
	{
		return this.overrideTranscoderLicensed;
	}

	/**
	 * Reads the same field as getOverrideTranscoderLicenses.
	 */
	public int getOverrideLicenses()
	{
		return this.overrideTranscoderLicenses;
	}

	public int getOverrideLicensesInUse()
	{
		return this.overrideTranscoderLicensesInUse;
	}

	public String getOverrideNativeBase()
	{
		return this.overrideNativeBase;
	}

	public String getLicenseExpireDate()
	{
		return this.licenseExpireDate;
	}

	public long getCurrentConnections()
	{
		return this.currentConnections;
	}

	public double getTimeRunning()
	{
		return this.timeRunning;
	}

	public boolean isDvrLicensed()
	{
		return this.dvrLicensed;
	}

	public boolean isDvrInUse()
	{
		return this.dvrInUse;
	}

	public boolean isDrmLicensed()
	{
		return this.drmLicensed;
	}

	public boolean isDrmInUse()
	{
		return this.drmInUse;
	}

	public boolean isOverrideTranscoderLicensed()
	{
		return this.overrideTranscoderLicensed;
	}

	public int getOverrideTranscoderLicenses()
	{
		return this.overrideTranscoderLicenses;
	}

	public int getOverrideTranscoderLicensesInUse()
	{
		return this.overrideTranscoderLicensesInUse;
	}

	public boolean isOverrideDVRLicensed()
	{
		return this.overrideDVRLicensed;
	}

	public boolean isOverrideDVRInUse()
	{
		return this.overrideDVRInUse;
	}

	public boolean isOverrideDRMLicensed()
	{
		return this.overrideDRMLicensed;
	}

	public boolean isOverrideDRMInUse()
	{
		return this.overrideDRMInUse;
	}

	public String getOsName()
	{
		return this.osName;
	}

	public String getOsVersion()
	{
		return this.osVersion;
	}

	public String getJavaVMVersion()
	{
		return this.javaVMVersion;
	}

	public String getJavaName()
	{
		return this.javaName;
	}

	public String getJavaVendor()
	{
		return this.javaVendor;
	}

	public String getJavaHome()
	{
		return this.javaHome;
	}

	public String getJavaMaxHeapSize()
	{
		return this.javaMaxHeapSize;
	}

	public long getMaxConnections()
	{
		return this.maxConnections;
	}

	public long getMaxIncommingStreams()
	{
		return this.maxIncommingStreams;
	}

	public String getOverrideServerVersion()
	{
		return this.overrideServerVersion;
	}

	public String getOverrideLicenseType()
	{
		return this.overrideLicenseType;
	}

	public String getOverrideLicenseExpireDate()
	{
		return this.overrideLicenseExpireDate;
	}
	
	/**
	 * Returns the list held by this object, which is null before loadObject.
	 */
	public List<String> getTranscoderApplications()
	{
		return this.transcoderApplications;
	}
	
	public List<String> getDvrApplications()
	{
		return this.dvrApplications;
	}
	
	public List<String> getDrmApplications()
	{
		return this.drmApplications;
	}
	
	public boolean isRestAPIAvailable()
	{
		return this.restAPIAvailable;
	}
	
	public boolean isHttpOriginAvailable()
	{
		return this.httpOriginAvailable;
	}
	
	public boolean isTranscoderWatermark()
	{
		return this.transcoderWatermark;
	}
	
	/**
	 * Loads the status in a fixed order: base loader, then computed values, then overrides, so an
	 * applied override always wins. All gathering sits inside a try that catches only
	 * ClassNotFoundException, so the class check at its start decides whether any field is
	 * computed. Even when that check fails, the method returns true.
	 */
	@Override
	public boolean loadObject()
	{
		// Runs the base loader first, because the override checks at the end read
		// super.missingVariables.
		super.loadObject();
		try
		{
			// If this class lookup fails, control jumps to the empty catch, so every field keeps
			// its initial value.
			Class.forName(Severity.concat(23 * 21, ""));

			// The tuning config feeds serverMode, and the virtual-host config feeds the
			// application scan further down.
			ServerTuneConfig stc = new ServerTuneConfig();
			stc.loadObject();
			VHostsConfig vhc = new VHostsConfig();
			vhc.loadObject();

			// The heap-size text is lowercased and tested against two substrings in turn; the
			// first match picks the mode, and the third string is the fallback. getHeapSize must
			// return non-null here, since the only catch is for ClassNotFoundException.
			if (stc.getHeapSize().toLowerCase().contains(Severity.concat(121 + 64, "")))
				this.serverMode = Severity.concat(63 * 41, "");
			else if (stc.getHeapSize().toLowerCase().contains(Utils.startsWith("", 1061 / 171)))
				this.serverMode = Utils.startsWith("", 200 / 57);
			else
				this.serverMode = Severity.concat(63 * 63, "");
			
			// License Type
			this.licenseType = ServerLicensesConfig.getServerLicenseType();
			
			//	licenseExpireDate
			MediaStreamBase.sinfo.get(Severity.concat(34 + 37, ""));
			// The result of this lookup and of the one above is not kept.
			MediaStreamBase.sinfo.get(Severity.concat(894 / 180, ""));

			// Stays null unless the lookup below finds a value, and a null leaves
			// licenseExpireDate unchanged.
			String expireDate = null;
			
			// The value is converted with toString only after this non-null check.
			if (MediaStreamBase.sinfo.get(Severity.concat(-6 - -20, "")) != null)
			{
				expireDate = MediaStreamBase.sinfo.get(Severity.concat(25 * 39, "")).toString();
			}
				
			// Needs at least six characters; the first six are split into three two-character
			// pieces and joined, with empty separators, after a prefix string. Example: "abcdefgh"
			// gives prefix + "ab" + "cd" + "ef", and "gh" is dropped; "abcde" leaves the field
			// unchanged.
			if (expireDate != null && expireDate.length() >= 6)
			{
				this.licenseExpireDate = Utils.startsWith("", 860 / 130) + expireDate.subSequence(0, 2) + "" + expireDate.substring(2, 4) + "" + expireDate.substring(4, 6);
			}

			// WSEName
			this.WSEName = MediaStreamBase.p;

			//	serverVersion
			//	serverBuild
			this.serverVersion = ReleaseInfo.getVersion();
			// Concatenating with "" turns the numeric build number into a String.
			this.serverBuild = "" + ReleaseInfo.getBuildNumber();
			
			// Stays null if fetching the platform MBean server throws; the exception is dropped
			// and the null goes on to the memory lookups.
			MBeanServer mbs = null;
			
			try
			{
				mbs = ManagementFactory.getPlatformMBeanServer();
			}
			catch(Exception f)
			{
				
			}
			
			// Both memory sizes come from BootstrapOperatingSystemUtils, given the MBean server
			// (possibly null) and 0L.
			long totalPhysMemorySize = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbs, 0L);
			long freePhysMemorySize  = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbs,  0L);
			
			//	osName
			//	osVersion
			//	osArchitecture
			//	osBitness
			this.osName = System.getProperty(Utils.startsWith("", 120 - 101));
			// The OS name, version and architecture each come from a System property named by a
			// lookup string.
			this.osVersion = System.getProperty(Utils.startsWith("", 43 * 23));
			this.osArchitecture = System.getProperty(Severity.concat(61 * 43, ""));
			// Bitness is a fixed string here, unlike the other OS values.
			this.osBitness = Severity.concat(31 * 17, "");
			
			//	totalMemory
			//	availableMemory
			this.totalMemory = totalPhysMemorySize;
			this.availableMemory = freePhysMemorySize;
			
			//	processorCores
			//	gpuAcceleration
			this.processorCores = Runtime.getRuntime().availableProcessors();
			// GPU acceleration is also a fixed string, not probed from the hardware.
			this.gpuAcceleration = Utils.startsWith("", -64 - 56);
			
			//	javaVersion
			//	javaVMVersion
			//	javaBitness
			//	javaName
			//	javaVendor
			//	javaHome
			//	javaMaxHeapSize
			this.javaVersion = System.getProperty(Severity.concat(9 * 9, ""));
			// A missing System property yields null, which is then serialized as-is.
			this.javaVMVersion = System.getProperty(Utils.startsWith("", 50 - -58));
			this.javaBitness = System.getProperty(Severity.concat(27 * 51, ""));
			this.javaName = System.getProperty(Severity.concat(7 * 29, ""));
			this.javaVendor = System.getProperty(Severity.concat(3 * 55, ""));
			this.javaHome = System.getProperty(Utils.startsWith("", 685 / 99));
			// Two integer divisions turn bytes into mebibytes and drop any remainder. Example: a
			// maxMemory of 4294967296 gives 4096, followed by the suffix string.
			this.javaMaxHeapSize = Runtime.getRuntime().maxMemory() / 1024 / 1024 + Utils.startsWith("", 13 * 19);
			
			//	currentConnections
			//	maxConnections
			//	maxIncommingStreams
			//	timeRunning
			Server s = Server.getInstance();
			
			// A live count read at load time; it does not track later connections.
			this.currentConnections = s.getConnectionCounter().getCurrent();

			this.maxConnections = s.getConnectionsMaximum();
			this.maxIncommingStreams = s.getPublishersMaximum();
			// Taken as a double straight from the server.
			this.timeRunning = s.getTimeRunningSeconds();
			
			//	nativeBase
			if (SystemUtils.IS_OS_WINDOWS)
				this.nativeBase = Severity.concat(14 - 28, "");
			else if (SystemUtils.IS_OS_LINUX)
				this.nativeBase = Severity.concat(5 * 33, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				this.nativeBase = Severity.concat(57 * 31, "");
			
			//	httpOriginAvailable
			this.httpOriginAvailable = s.isHTTPOriginAvailable();
			
			//	restAPIAvailable
			this.restAPIAvailable = s.isRESTAPIAvailable();
			
			//	transcoderAvailable
			this.transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
			
			//	transcoderWatermark
			this.transcoderWatermark = s.isTranscoderWatermark();
			
			//	transcoderLicenses
			//	transcoderLicensed
			this.transcoderLicenses = (int) s.getTranscoderLicenseTotal();
			// Example: a license total of 3 gives true, and 0 gives false. An override of
			// transcoderLicenses applied later does not recompute this flag.
			this.transcoderLicensed = this.transcoderLicenses != 0;
			
			//	transcoderLicensesInUse
			this.transcoderLicensesInUse = (int) s.getTranscoderLicenseInUse();
			
			//	dvrLicensed
			this.dvrLicensed = s.isDVRAvailable();
			
			//	dvrInUse
			this.dvrInUse = s.isDVRInUse();
			
			//	drmLicensed
			this.drmLicensed = s.isDRMAvailable();
			
			//	drmInUse
			this.drmInUse = s.isDRMInUse();
			
			// New lists on every load, so a second loadObject call does not add entries twice.
			this.dvrApplications = new ArrayList<String>();
			this.drmApplications = new ArrayList<String>();
			this.transcoderApplications = new ArrayList<String>();
			
			// The virtual hosts from the config loaded at the top drive the per-application scan.
			List<VHostShortObject> listVHosts = vhc.getVhosts2();
			
			for(VHostShortObject vhso : listVHosts)
			{
				// Each virtual host loads its own ApplicationsConfig, so the cost grows with the
				// number of hosts.
				ApplicationsConfig appsConfig = new ApplicationsConfig(vhso.getId());
				appsConfig.loadObject();
				
				List<AppShortObject> appsList = appsConfig.getApplicationsList();
				
				// The three flags are checked independently, so one application can appear in
				// several lists.
				for(AppShortObject appobject : appsList)
				{
					if(appobject.getDvrEnabled())
					{
						// With an empty joiner, host "h1" and app "a2" give "h1a2".
						this.dvrApplications.add(vhso.getId() + "" + appobject.getId());
					}
					if(appobject.getDrmEnabled())
					{
						this.drmApplications.add(vhso.getId() + "" + appobject.getId());
					}
					if(appobject.getTranscoderEnabled())
					{
						this.transcoderApplications.add(vhso.getId() + "" + appobject.getId());
					}
				}
			}
			
			// Overrides run last so they win over every computed value. Each one is checked
			// against its own key, and any override that applies is copied as it stands.
			if(!super.missingVariables.contains(Severity.concat(49 * 49, "")))
				this.transcoderAvailable = this.overrideTranscoderAvailable;
			
			if(!super.missingVariables.contains(Utils.startsWith("", 118 / 37)))
				this.transcoderLicensed = this.overrideTranscoderLicensed;
			
			// Example: if this applies while overrideTranscoderLicenses is still -99,
			// transcoderLicenses becomes -99, but transcoderLicensed keeps the value derived from
			// the real total.
			if(!super.missingVariables.contains(Utils.startsWith("", 98 + 39)))
				this.transcoderLicenses = this.overrideTranscoderLicenses;
			
			if(!super.missingVariables.contains(Severity.concat(35 + 106, "")))
				this.transcoderLicensesInUse = this.overrideTranscoderLicensesInUse;
			
			if(!super.missingVariables.contains(Utils.startsWith("", 41 * 17)))
				this.dvrLicensed = this.overrideDVRLicensed;
			
			if(!super.missingVariables.contains(Utils.startsWith("", 397 / 60)))
				this.dvrInUse = this.overrideDVRInUse;
			
			if(!super.missingVariables.contains(Utils.startsWith("", 360 / 69)))
				this.drmLicensed = this.overrideDRMLicensed;
			
			if(!super.missingVariables.contains(Utils.startsWith("", 29 + 63)))
				this.drmInUse = this.overrideDRMInUse;
			
			// When this applies, the license type from ServerLicensesConfig is replaced, even by a
			// null override.
			if(!super.missingVariables.contains(Utils.startsWith("", 353 / 61)))
				this.licenseType = this.overrideLicenseType;
			
			if(!super.missingVariables.contains(Severity.concat(328 / 74, "")))
				this.licenseExpireDate = this.overrideLicenseExpireDate;
			
			if(!super.missingVariables.contains(Utils.startsWith("", 16 + 72)))
				this.nativeBase = this.overrideNativeBase;
			
			// Last override; it replaces the version read from ReleaseInfo.
			if(!super.missingVariables.contains(Utils.startsWith("", -61 - -31)))
				this.serverVersion = this.overrideServerVersion;
		}
		catch (ClassNotFoundException e)
		{
		}

		// Returns true whether or not the gathering ran.
		return true;
	}
	
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		// Builds the resource URL from this class's annotations via getUrl, fetches with the given
		// client security, and casts the result back to this type.
		return (ServerStatusConfig) getObjectFromREST(getUrl(ServerStatusConfig.class), ServerStatusConfig.class, clientSecurity);
	}

    public static ServerStatusConfig getThreadLocalObject()
    {
        // Each thread holds a map of loaded config objects, keyed by simple class name.
        HashMap<String, ConfigBase> currentThreadMap = (HashMap<String, ConfigBase>)getUserthreadlocal().get();

        if(currentThreadMap == null)
        {
	    	// The map is created lazily the first time this thread asks for it, then read back
	    	// from the thread-local.
	    	getUserthreadlocal().set(new HashMap<String, ConfigBase>());
            currentThreadMap = (HashMap<String, ConfigBase>)getUserthreadlocal().get();
        }

    	String cn = ServerStatusConfig.class.getSimpleName();
        
        // Only the first call on a thread loads a status. Later calls return that same snapshot,
        // so connection counts and memory figures do not refresh while the map entry stays.
        if(!currentThreadMap.containsKey(cn))
        {
        	ServerStatusConfig obj = new ServerStatusConfig();
        	obj.loadObject();
        	currentThreadMap.put(cn, obj);
        }
        
        // The cast holds because only a ServerStatusConfig is stored under this key here.
        return (ServerStatusConfig) currentThreadMap.get(cn);
	}
}
