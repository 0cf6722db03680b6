/*
 * Gathers a snapshot of the running server into one object that Jackson serializes as JSON or as
 * an XML ServerStatus element for a read-only GET endpoint: version, license, OS, JVM, memory,
 * connection limits, and which applications have DVR, DRM or transcoding enabled. The constructor
 * sets placeholder defaults, and loadObject then overwrites them from ServerTuneConfig,
 * VHostsConfig, a per-vhost ApplicationsConfig, the Server singleton, system properties and the
 * Runtime. After the live values are in, private override fields tied to RESTInterface settings
 * can replace selected ones. Callers either fetch a remote copy through getObjectFromREST or reuse
 * a per-thread instance from getThreadLocalObject.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSJacksonStringCollectionConverterDeserialize;
import com.lanteza.wms.rest.WMSJacksonStringCollectionConverterSerialize;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.sourcecontrol.StringPatcher;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.AppShortObject;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.StringCodec;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.lang3.SystemUtils;

/**
 * Every Jackson auto-detect visibility is NONE, so only fields carrying an explicit JsonProperty
 * are serialized; the public getters and the private override fields stay out of the JSON and XML
 * output.
 */
@JacksonXmlRootElement(localName = "ServerStatus")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(
	text = "Server Status", 
	get  = "Retrieves the server Status"
)
@WMSConfig(
	restLocation   = "/v2/servers/{serverName}/status", 
	restVerbs      = "GET",
	xmlFilename    = "Server.xml",
	releaseBuild = 15089L
)
public class ServerStatusConfig extends ConfigBase
{
	/**
	 * Filled from MediaStreamBase.p in loadObject; until then it holds the constructor default.
	 */
	@JsonProperty("wseName")
	@JacksonXmlProperty(localName = "WSEName")
    protected	String WSEName;
    
	@JsonProperty("serverVersion")
	@JacksonXmlProperty(localName = "ServerVersion")
    protected	String serverVersion;
    
	@JsonProperty("serverBuild")
	@JacksonXmlProperty(localName = "ServerBuild")
    protected	String serverBuild;
    
	@JsonProperty("licenseType")
	@JacksonXmlProperty(localName = "LicenseType")
    protected	String licenseType;
    
	@JsonProperty("licenseExpireDate")
	@JacksonXmlProperty(localName = "LicenseExpireDate")
    protected	String licenseExpireDate;
    
	@JsonProperty("serverMode")
	@JacksonXmlProperty(localName = "ServerMode")
    protected	String serverMode;
    
	@JsonProperty("osName")
	@JacksonXmlProperty(localName = "OSName")
    protected	String osName;
    
	@JsonProperty("osVersion")
	@JacksonXmlProperty(localName = "OSVersion")
    protected	String osVersion;
    
	@JsonProperty("osArchitecture")
	@JacksonXmlProperty(localName = "OSArchitecture")
    protected	String osArchitecture;
    
	@JsonProperty("osBitness")
	@JacksonXmlProperty(localName = "OSBitness")
    protected	String osBitness;
    
	/**
	 * Physical memory totals come from BootstrapOperatingSystemUtils, which is passed the platform
	 * MBean server, or null if that lookup threw.
	 */
	@JsonProperty("totalMemory")
	@JacksonXmlProperty(localName = "TotalMemory")
    protected	long totalMemory;
    
	@JsonProperty("availableMemory")
	@JacksonXmlProperty(localName = "AvailableMemory")
    protected	long availableMemory;
    
	@JsonProperty("processorCores")
	@JacksonXmlProperty(localName = "ProcessorCores")
    protected	int processorCores;
    
	@JsonProperty("gpuAcceleration")
	@JacksonXmlProperty(localName = "GPUAcceleration")
    protected	String gpuAcceleration;
    
	@JsonProperty("javaVersion")
	@JacksonXmlProperty(localName = "JavaVersion")
    protected	String javaVersion;
    
	@JsonProperty("javaVMVersion")
	@JacksonXmlProperty(localName = "JavaVMVersion")
    protected	String javaVMVersion;
    
	@JsonProperty("javaBitness")
	@JacksonXmlProperty(localName = "JavaBitness")
    protected	String javaBitness;
    
	@JsonProperty("javaName")
	@JacksonXmlProperty(localName = "JavaName")
    protected	String javaName;
    
	@JsonProperty("javaVendor")
	@JacksonXmlProperty(localName = "JavaVendor")
    protected	String javaVendor;
    
	@JsonProperty("javaHome")
	@JacksonXmlProperty(localName = "JavaHome")
    protected	String javaHome;
    
	/**
	 * Stored as text: the JVM maximum heap in whole megabytes followed by a suffix, so 2147483648
	 * bytes is reported as 2048 plus that suffix.
	 */
	@JsonProperty("javaMaxHeapSize")
	@JacksonXmlProperty(localName = "JavaMaxHeapSize")
    protected	String javaMaxHeapSize;
    
	/**
	 * Seconds the server has been running, copied from Server.getTimeRunningSeconds.
	 */
	@JsonProperty("timeRunning")
	@JacksonXmlProperty(localName = "TimeRunning")
    protected	double timeRunning;
    
	@JsonProperty("currentConnections")
	@JacksonXmlProperty(localName = "CurrentConnections")
    protected	long currentConnections;
    
	@JsonProperty("maxConnections")
	@JacksonXmlProperty(localName = "MaxConnections")
    protected	long maxConnections;
    
	@JsonProperty("maxIncommingStreams")
	@JacksonXmlProperty(localName = "MaxIncommingStreams")
    protected	long maxIncommingStreams;
    
	/**
	 * Copied from Server.isRESTAPIAvailable on each load.
	 */
	@JsonProperty("restAPIAvailable")
	@JacksonXmlProperty(localName = "")
    protected	boolean restAPIAvailable;
    
	@JsonProperty("httpOriginAvailable")
	@JacksonXmlProperty(localName = "HTTPOriginAvailable")
    protected	boolean httpOriginAvailable;

	/**
	 * Derived rather than read: true whenever the license total is nonzero, unless the matching
	 * override replaces it.
	 */
	@JsonProperty("transcoderLicensed")
	@JacksonXmlProperty(localName = "TranscoderLicensed")
	public	boolean transcoderLicensed;

	@JsonProperty("transcoderAvailable")
	@JacksonXmlProperty(localName = "TranscoderAvailable")
	public	boolean transcoderAvailable;

    @JsonProperty("transcoderWatermark")
    @JacksonXmlProperty(localName = "TranscoderWatermark")
    public  boolean transcoderWatermark;

	/**
	 * The server's total is a long narrowed to int by a cast, so a value above Integer.MAX_VALUE
	 * would wrap.
	 */
	@JsonProperty("transcoderLicenses")
	@JacksonXmlProperty(localName = "TranscoderLicenses")
	public	int transcoderLicenses;
	
	@JsonProperty("transcoderLicensesInUse")
	@JacksonXmlProperty(localName = "TranscoderLicensesInUse")
	public	int transcoderLicensesInUse;

    /**
     * Written without an XML wrapper element and converted by the string-collection serializer
     * pair; the list is rebuilt from scratch on every loadObject.
     */
    @JsonProperty("transcoderApplications")
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "TranscoderApplications")
    @JsonSerialize(using = WMSJacksonStringCollectionConverterSerialize.class)
    @JsonDeserialize(using = WMSJacksonStringCollectionConverterDeserialize.class)
    public List<String> transcoderApplications;

    @JsonProperty("dvrLicensed")
    @JacksonXmlProperty(localName = "DVRLicensed")
    public  boolean dvrLicensed;

    @JsonProperty("dvrInUse")
    @JacksonXmlProperty(localName = "DVRInUse")
    public  boolean dvrInUse;

    @JsonProperty("dvrApplications")
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "DVRApplications")
    @JsonSerialize(using = WMSJacksonStringCollectionConverterSerialize.class)
    @JsonDeserialize(using = WMSJacksonStringCollectionConverterDeserialize.class)
    public List<String> dvrApplications;

    @JsonProperty("drmLicensed")
    @JacksonXmlProperty(localName = "DRMLicensed")
    public  boolean drmLicensed;

    @JsonProperty("drmInUse")
    @JacksonXmlProperty(localName = "DRMInUse")
    public  boolean drmInUse;

    @JsonProperty("drmApplications")
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "DRMApplications")
    @JsonSerialize(using = WMSJacksonStringCollectionConverterSerialize.class)
    @JsonDeserialize(using = WMSJacksonStringCollectionConverterDeserialize.class)
    public List<String> drmApplications;
    
    @JsonProperty("nativeBase")
    @JacksonXmlProperty(localName = "NativeBase")
    public  String nativeBase;
    
	/**
	 * The override fields have no JsonProperty, so they never appear in the status output; they
	 * are read through WMSXMLProperty paths under the RESTInterface section and only affect the
	 * fields they override.
	 */
	@WMSFieldName(
			name = "overrideServerVersion"
	)
	@WMSXMLProperty(
			root = "/Root/Server/RESTInterface",
			name = "debugRESTOverrideServerVersion"
	)
    private  String overrideServerVersion;

	@WMSFieldName(
			name = "overrideTranscoderLicensed"
	)
	@WMSXMLProperty(
			root = "/Root/Server/RESTInterface",
			name = "debugRESTOverrideTranscoderLicensed"
	)
	private  boolean overrideTranscoderLicensed;
	
	@WMSFieldName(
			name = "overrideTranscoderAvailable"
	)
	@WMSXMLProperty(
			root = "/Root/Server/RESTInterface",
			name = "debugRESTOverrideTranscoderAvailable"
	)
	private  boolean overrideTranscoderAvailable;

	/**
	 * Starts at -99 in the constructor and is copied over transcoderLicenses only when its setting
	 * is not listed in missingVariables.
	 */
	@WMSFieldName(
			name = "overrideTranscoderLicenses"
	)
	@WMSXMLProperty(
			root = "/Root/Server/RESTInterface",
			name = "debugRESTOverrideTranscoderLicenses"
	)
	private  int     overrideTranscoderLicenses;

	@WMSFieldName(
			name = "overrideTranscoderLicensesInUse"
	)
	@WMSXMLProperty(
			root = "/Root/Server/RESTInterface",
			name = "debugRESTOverrideTranscoderLicensesInUse"
	)
    private  int     overrideTranscoderLicensesInUse;

	@WMSFieldName(
			name = "overrideDVRLicensed"
	)
	@WMSXMLProperty(
			root = "/Root/Server/RESTInterface",
			name = "debugRESTOverrideDVRLicensed"
	)
    private  boolean overrideDVRLicensed;

	@WMSFieldName(
			name = "overrideDVRInUse"
	)
	@WMSXMLProperty(
			root = "/Root/Server/RESTInterface",
			name = "debugRESTOverrideDVRInUse"
	)
    private  boolean overrideDVRInUse;

	@WMSFieldName(
			name = "overrideDRMLicensed"
	)
	@WMSXMLProperty(
			root = "/Root/Server/RESTInterface",
			name = "debugRESTOverrideDRMLicensed"
	)
    private  boolean overrideDRMLicensed;

	@WMSFieldName(
			name = "overrideDRMInUse"
	)
	@WMSXMLProperty(
			root = "/Root/Server/RESTInterface",
			name = "debugRESTOverrideDRMInUse"
	)
    private  boolean overrideDRMInUse;

	@WMSFieldName(
			name = "overrideNativeBase"
	)
	@WMSXMLProperty(
			root = "/Root/Server/RESTInterface",
			name = "debugRESTOverrideNativeBase"
	)
    private String    overrideNativeBase;

	@WMSFieldName(
			name = "overrideLicenseType"
	)
	@WMSXMLProperty(
			root = "/Root/Server/RESTInterface",
			name = "debugRESTOverrideLicenseType"
	)
	private String overrideLicenseType;

	@WMSFieldName(
			name = "overrideLicenseExpireDate"
	)
	@WMSXMLProperty(
			root = "/Root/Server/RESTInterface",
			name = "debugRESTOverrideLicenseExpireDate"
	)
	private String overrideLicenseExpireDate;
	
	
	public String getWSEName() {
		return WSEName;
	}

	public String getServerVersion()
	{
		return serverVersion;
	}

	public String getServerBuild()
	{
		return serverBuild;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public String getServerMode()
	{
		return serverMode;
	}

	public String getOsArchitecture()
	{
		return osArchitecture;
	}

	public String getOsBitness()
	{
		return osBitness;
	}

	public long getTotalMemory()
	{
		return totalMemory;
	}

	public long getAvailableMemory()
	{
		return availableMemory;
	}

	public int getProcessorCores()
	{
		return processorCores;
	}

	public String getGpuAcceleration()
	{
		return gpuAcceleration;
	}

	public String getJavaVersion()
	{
		return javaVersion;
	}

	public String getJavaBitness()
	{
		return javaBitness;
	}

	public String getNativeBase() {
		return nativeBase;
	}

	public boolean isTranscoderAvailable() {
		return transcoderAvailable;
	}

	public boolean isOverrideTranscoderAvailable() {
		return overrideTranscoderAvailable;
	}

	public boolean isTranscoderLicensed() {
		return transcoderLicensed;
	}

	public int getTranscoderLicenses() {
		return transcoderLicenses;
	}

	public int getTranscoderLicensesInUse() {
		return transcoderLicensesInUse;
	}

	/**
	 * Returns the same field as isOverrideTranscoderLicensed.
	 */
	public boolean isOverrideLicensed() {
		return overrideTranscoderLicensed;
	}

	/**
	 * Returns the same field as getOverrideTranscoderLicenses.
	 */
	public int getOverrideLicenses() {
		return overrideTranscoderLicenses;
	}

	/**
	 * Returns the same field as getOverrideTranscoderLicensesInUse.
	 */
	public int getOverrideLicensesInUse() {
		return overrideTranscoderLicensesInUse;
	}

	public String getOverrideNativeBase() {
		return overrideNativeBase;
	}
	public String getLicenseExpireDate() {
		return licenseExpireDate;
	}

	public long getCurrentConnections()
	{
		return currentConnections;
	}

	public double getTimeRunning()
	{
		return timeRunning;
	}

    public boolean isDvrLicensed() {
        return dvrLicensed;
    }

    public boolean isDvrInUse() {
        return dvrInUse;
    }

    public boolean isDrmLicensed() {
        return drmLicensed;
    }

    public boolean isDrmInUse() {
        return drmInUse;
    }

    public boolean isOverrideTranscoderLicensed() {
        return overrideTranscoderLicensed;
    }

    public int getOverrideTranscoderLicenses() {
        return overrideTranscoderLicenses;
    }

    public int getOverrideTranscoderLicensesInUse() {
        return overrideTranscoderLicensesInUse;
    }

    public boolean isOverrideDVRLicensed() {
        return overrideDVRLicensed;
    }

    public boolean isOverrideDVRInUse() {
        return overrideDVRInUse;
    }

    public boolean isOverrideDRMLicensed() {
        return overrideDRMLicensed;
    }

    public boolean isOverrideDRMInUse() {
        return overrideDRMInUse;
    }

	public String getOsName()
	{
		return osName;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public String getJavaVMVersion()
	{
		return javaVMVersion;
	}

	public String getJavaName()
	{
		return javaName;
	}

	public String getJavaVendor()
	{
		return javaVendor;
	}

	public String getJavaHome()
	{
		return javaHome;
	}

	public String getJavaMaxHeapSize()
	{
		return javaMaxHeapSize;
	}

	public long getMaxConnections()
	{
		return maxConnections;
	}

	public long getMaxIncommingStreams()
	{
		return maxIncommingStreams;
	}

	public String getOverrideServerVersion() {
		return overrideServerVersion;
	}

	public String getOverrideLicenseType() {
		return overrideLicenseType;
	}

	public String getOverrideLicenseExpireDate() {
		return overrideLicenseExpireDate;
	}
	
	/**
	 * Sets defaults only and touches no server state, so an object that loadObject has not run on
	 * reports these placeholders and zeroed numbers.
	 */
	public ServerStatusConfig()
	{
		// Each default string comes from StringCodec.valueOf with an empty fallback; loadObject
		// replaces every one of them except, on an OS that none of its branches match, nativeBase.
		WSEName           = StringCodec.valueOf(69 + 56, "");
		serverVersion     = StringCodec.valueOf(-29 - -34, "");
		serverBuild       = StringCodec.valueOf(3 * 3, "");
		licenseType       = StringCodec.valueOf(134 / 37, "");
		licenseExpireDate = StringCodec.valueOf(836 / 177, "");
		nativeBase        = StringCodec.valueOf(45 * 45, "");
		// All overrides start unset: null strings, false flags and -99 counts, so a load that
		// finds no override settings leaves the live values in place.
		overrideServerVersion	= null;
		overrideTranscoderLicensed      	= false;
		overrideTranscoderAvailable          	= false;
		overrideTranscoderLicenses           	= -99;
		overrideTranscoderLicensesInUse  	= -99;
        overrideDVRLicensed                 	= false;                    
        overrideDVRInUse                    	= false;
        overrideDRMLicensed                 	= false;                    
        overrideDRMInUse                    	= false;
        overrideNativeBase                  	= null;                      
        overrideLicenseType                     = null;
        overrideLicenseExpireDate               = null;
	}

	public List<String> getTranscoderApplications() {
		return transcoderApplications;
	}

	public List<String> getDvrApplications() {
		return dvrApplications;
	}

	public List<String> getDrmApplications() {
		return drmApplications;
	}

	public boolean isRestAPIAvailable() {
		return restAPIAvailable;
	}

	public boolean isHttpOriginAvailable() {
		return httpOriginAvailable;
	}

	public boolean isTranscoderWatermark() {
		return transcoderWatermark;
	}

	/**
	 * Builds the status in a fixed order: base config, tuning and vhost configs, the live server
	 * and JVM values, the per-application scan, and finally the overrides, so an override always
	 * wins over the live value it targets. It returns true in every case, including when the class
	 * lookup at the top fails.
	 */
	@Override
	public boolean loadObject()
	{
		// Runs the base load first, which is where missingVariables and the override fields can be
		// populated before they are read further down.
		super.loadObject();
		try {
			// Everything after this lookup depends on it succeeding; a ClassNotFoundException
			// jumps to the empty catch at the end, leaving the constructor defaults in place and
			// still returning true.
			Class.forName(StringPatcher.replace("", 58 - 6));
			ServerTuneConfig sc = null;
			// The tuning config is loaded only to read its heap size setting, which decides
			// serverMode.
			sc = new ServerTuneConfig();
			sc.loadObject();
			VHostsConfig vc = null;
			// The vhost list loaded here is walked later to find the applications that use DVR,
			// DRM or the transcoder.
			vc = new VHostsConfig();
			vc.loadObject();
			String heapSize = sc.getHeapSize();
			// Picks serverMode from the lowercased heap size text: the first substring test that
			// matches wins, and the last branch covers every other heap setting.
			if (heapSize.toLowerCase().contains(StringPatcher.replace("", -39 - -2)))
			{
				serverMode = StringPatcher.replace("", 16 + 101);	
			}
			else if (sc.getHeapSize().toLowerCase().contains(StringPatcher.replace("", 445 / 148)))
			{
				serverMode = StringPatcher.replace("", 45 - 62);			
			}
			else
			{
				serverMode = StringPatcher.replace("", 103 - 98);			
			}
	        // License type comes from ServerLicensesConfig and can later be replaced by
	        // overrideLicenseType.
	        licenseType  = ServerLicensesConfig.getServerLicenseType(); 
	        MediaStreamBase.sinfo.get(StringPatcher.replace("", -35 + 113));
			Object sn 	 = MediaStreamBase.sinfo.get(StringPatcher.replace("", 239 / 40));
	        String s          = null;
		    // The expiry value is turned into a string only when the map holds an entry, so s
		    // stays null otherwise and the date keeps its default.
		    if (MediaStreamBase.sinfo.get(StringPatcher.replace("", 53 + 42))!=null)
			{
	        	s = MediaStreamBase.sinfo.get(StringPatcher.replace("", 18 + 57)).toString();
			}
	        // expiry value is packed as six characters, split into three two-character parts
	        if (s!=null && s.length() >= 6)
	        {
	        	// With s = "123456" the date becomes the prefix followed by "12", "34" and "56";
	        	// characters past the sixth are dropped and a shorter s keeps the default.
	        	licenseExpireDate = StringPatcher.replace("", 36 - 25)+ 
				        	s.subSequence(0, 2)+
				        	""+ 
				        	s.substring(2, 4)+
				        	""+
				        	s.substring(4, 6);
	        }
		    WSEName   = MediaStreamBase.p;
			// Version and build come from ReleaseInfo; the build number is turned into a string by
			// concatenation.
			serverVersion   = ReleaseInfo.getVersion();
	        serverBuild   = ""+ReleaseInfo.getBuildNumber();
	        MBeanServer mbeanServer = null;
	        // A failure to get the platform MBean server is ignored and null is passed on to the
	        // memory lookups below.
	        try
	        {
	            mbeanServer = ManagementFactory.getPlatformMBeanServer();
	        }
	        catch (Exception e)
	        {
	        }
	        // Both memory calls receive the same MBean server and a second argument of 0.
	        long tm = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbeanServer, 0);
	        long fm = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbeanServer, 0);
			// OS and JVM details are plain system property lookups, so any property that is not
			// set leaves its field null.
			osName   = System.getProperty(StringPatcher.replace("", 1099 / 253));
	        osVersion  =System.getProperty(StringPatcher.replace("", 53 - -35));
	        osArchitecture = System.getProperty(StringPatcher.replace("", 1003 / 248));
	        osBitness    = StringPatcher.replace("", 256 / 43);
	        totalMemory = tm;
	        availableMemory = fm;
	        // Counts the processors available to this JVM, which may be fewer than the machine
	        // has.
	        processorCores = Runtime.getRuntime().availableProcessors();
        	gpuAcceleration = StringPatcher.replace("", 59 * 29);
	        javaVersion  =System.getProperty(StringPatcher.replace("", 51 * 51));
	        javaVMVersion =System.getProperty(StringPatcher.replace("", 13 - -8));
	        javaBitness  =System.getProperty(StringPatcher.replace("", 78 - 67));
	        javaName =System.getProperty(StringPatcher.replace("", 43 * 51)); 
		    javaVendor =System.getProperty(StringPatcher.replace("", 33 * 57));
	        javaHome =System.getProperty(StringPatcher.replace("", 23 + 80));
		    
			Runtime runtime = Runtime.getRuntime();
			long maxMemory = runtime.maxMemory();
			// Integer division by 1048576 rounds down, so a max heap of 1610612736 bytes gives
			// 1536.
			long maxMemInMB = maxMemory / (1024L * 1024L);
			javaMaxHeapSize = maxMemInMB+StringPatcher.replace("", -60 - -51);
			// One Server instance supplies the connection counts, limits, uptime and every feature
			// flag below.
			Server wmsServer = Server.getInstance();
			ConnectionCounter connectionCounter = wmsServer.getConnectionCounter();				
			currentConnections = connectionCounter.getCurrent();
			maxConnections = wmsServer.getConnectionsMaximum();
			maxIncommingStreams = wmsServer.getPublishersMaximum();
			timeRunning = wmsServer.getTimeRunningSeconds();
		    // Chooses nativeBase by OS family, checking Windows, then Linux, then macOS; any other
		    // OS keeps the constructor default unless the override applies.
		    if (SystemUtils.IS_OS_WINDOWS)
		    {
				nativeBase = StringPatcher.replace("", 24 - 19);	    	
		    }
		    else if (SystemUtils.IS_OS_LINUX)
		    {
				nativeBase = StringPatcher.replace("", 1018 / 150);	    	
		    }
		    else if (SystemUtils.IS_OS_MAC_OSX)
		    {
				nativeBase = StringPatcher.replace("", 27 * 59);	    	
		    }
		    httpOriginAvailable    = wmsServer.isHTTPOriginAvailable();
		    restAPIAvailable   = wmsServer.isRESTAPIAvailable();
		    // Passes false to isTranscoderAvailable; the result can still be replaced by
		    // overrideTranscoderAvailable.
		    transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
	        transcoderWatermark = wmsServer.isTranscoderWatermark();
		    transcoderLicenses = (int)wmsServer.getTranscoderLicenseTotal();
		    // For example, a total of 0 gives false and a total of 4 gives true; since the test is
		    // only against zero, a negative total also counts as licensed.
		    transcoderLicensed = transcoderLicenses != 0;
		    transcoderLicensesInUse    = (int)wmsServer.getTranscoderLicenseInUse();

	        dvrLicensed    = wmsServer.isDVRAvailable();
	        dvrInUse   = wmsServer.isDVRInUse();
	        drmLicensed    = wmsServer.isDRMAvailable();
	        drmInUse   = wmsServer.isDRMInUse();
	        // Fresh lists on each load, so calling loadObject twice does not duplicate entries.
	        dvrApplications = new ArrayList<String>();
	        drmApplications = new ArrayList<String>();
	        transcoderApplications = new ArrayList<String>();
	        
	        // Each vhost entry is cast to VHostShortObject, and its applications are loaded
	        // through a new ApplicationsConfig built from that vhost's ID.
	        for (Object vhostObject : vc.getVhosts2())
	        {
	        	VHostShortObject vhost = (VHostShortObject)vhostObject;
	        	ApplicationsConfig apps = new ApplicationsConfig(vhost.getId());
	        	apps.loadObject();
	        	List<AppShortObject> applicationList = apps.getApplicationsList();
	        	Iterator<AppShortObject> appIter = applicationList.iterator();
	        	while (appIter.hasNext())
	        	{
	        		AppShortObject app = appIter.next();
	        		// An application can appear in all three lists; each entry is the vhost ID and
	        		// the application ID concatenated.
	        		if (app.getDvrEnabled())
	        		{
	        			dvrApplications.add(vhost.getId()+""+app.getId());
	        		}
	               if (app.getDrmEnabled())
	                {
	                        drmApplications.add(vhost.getId()+""+app.getId());
	                }
	        		if (app.getTranscoderEnabled())
	        		{
	        			transcoderApplications.add(vhost.getId()+""+app.getId());
	        		}
	        	}
			}
	        // debug overrides apply only when they are set in the server configuration
			if (!missingVariables.contains(StringPatcher.replace("", -15 - 18)))
				transcoderAvailable = overrideTranscoderAvailable;
			// Same rule as the check above: each override is copied as is, null or false included,
			// whenever its setting name is absent from missingVariables.
			if (!missingVariables.contains(StringPatcher.replace("", 470 / 73)))
				transcoderLicensed = overrideTranscoderLicensed;
			if (!missingVariables.contains(StringPatcher.replace("", 373 / 94)))
				transcoderLicenses = overrideTranscoderLicenses;
			if (!missingVariables.contains(StringPatcher.replace("", -48 - 40)))
				transcoderLicensesInUse = overrideTranscoderLicensesInUse;
	        if (!missingVariables.contains(StringPatcher.replace("", 45 - 37)))
	            dvrLicensed = overrideDVRLicensed;
	        if (!missingVariables.contains(StringPatcher.replace("", 23 * 37)))
	            dvrInUse = overrideDVRInUse;
	        if (!missingVariables.contains(StringPatcher.replace("", 28 - -35)))
	            drmLicensed = overrideDRMLicensed;
	        if (!missingVariables.contains(StringPatcher.replace("", 900 / 168)))
	            drmInUse = overrideDRMInUse;
	        // The license type and expiry overrides run after the live values, so they replace
	        // both the ServerLicensesConfig result and the date built from the expiry string.
	        if (!missingVariables.contains(StringPatcher.replace("", 71 + 96)))
	        	licenseType = overrideLicenseType;
	        if (!missingVariables.contains(StringPatcher.replace("", 795 / 118)))
	        	licenseExpireDate = overrideLicenseExpireDate;
	        if (!missingVariables.contains(StringPatcher.replace("", 26 - 15)))
	        	nativeBase = overrideNativeBase;
	        if (!missingVariables.contains(StringPatcher.replace("", 57 * 9)))
	        	serverVersion = overrideServerVersion;
		} catch (ClassNotFoundException e) {}
		// Always true, so callers cannot learn from the return value whether the live values were
		// actually gathered.
		return true;
	}

    /**
     * Fetches the status from the REST location for this class with the given client; any
     * exception, including a failed cast, is turned into a null result.
     */
    public  static ServerStatusConfig getObjectFromREST(WMSClientSecurity client)
    {
              try {
                     return (ServerStatusConfig)getObjectFromREST(getUrl(ServerStatusConfig.class), ServerStatusConfig.class, client);
              }
              catch (Exception e) {
                     return null;
              }
    }

    @SuppressWarnings("unchecked")
    public  static ServerStatusConfig getThreadLocalObject()
    {
        // Each thread has its own map in the user thread-local; when it is empty, a new map is
        // stored and then read back.
        HashMap<String, Object> threadLocalMap = (HashMap<String, Object>)getUserthreadlocal().get();
        if (threadLocalMap == null)
        {
               getUserthreadlocal().set(new HashMap<String, Object>());
               threadLocalMap = (HashMap<String, Object>)getUserthreadlocal().get();
        }
        String clName = ServerStatusConfig.class.getSimpleName();
        // Keyed by the simple class name, so the first call on a thread builds and loads the
        // object and later calls on that thread get the same snapshot without reloading it.
        if (!threadLocalMap.containsKey(clName))
        {
               ServerStatusConfig c = new ServerStatusConfig();
               c.loadObject();
               threadLocalMap.put(clName, c);
        }
        // Returns the cached instance, which reflects the server at the time of that thread's
        // first call.
        return (ServerStatusConfig)threadLocalMap.get(clName);
    }

}
