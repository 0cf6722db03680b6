/*
 * Models one application's configuration under a virtual host and maps each field to JSON through
 * Jackson, to XML through XStream and to a location in the application's XML file. loadObject
 * first reads the HTTP streamer names from the running vhost into httpStreamersOptions, and
 * isValid later checks httpStreamers against them, so that check runs only after a load has filled
 * the options. Saving, creating, copying and deleting all change files on disk and keep the shared
 * application info cache in ApplicationsConfig in step. The start and shutdown actions act on the
 * live vhost found through VHostSingleton.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSModelField;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSStringCollectionConverter;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.security.SecurityConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Application")
@WMSDescription(text = "Application", get = "Retrieves the specified Application configuration", put = "Updates the specified Application configuration", post = "Adds the specified Application configuration", delete = "Deletes the specified Application configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="Application.xml",releaseBuild=15089)
public class ApplicationConfig extends ApplicationConfigBase
{

	/**
	 * Required model field. The two-argument constructor sets it from appName, and it is the key
	 * used for cache updates and as the source name in copyAction.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Application/Name/text()")
	@WMSModelField(required = true)
	protected String name;

	@JsonProperty("appType")
	@XStreamAlias("AppType")
	@WMSXMLVariable(xpath = "/Root/Application/AppType/text()")
	@WMSModelField(required = true)
	protected String appType;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Application/Description/text()")
	protected String description;

	/**
	 * Primitive ints such as this one read 0 until a load or a setter gives them a value.
	 */
	@JsonProperty("applicationTimeout")
	@XStreamAlias("ApplicationTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;

	@JsonProperty("pingTimeout")
	@XStreamAlias("PingTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/PingTimeout/text()")
	protected int pingTimeout;

	@JsonProperty("repeaterOriginURL")
	@XStreamAlias("RepeaterOriginURL")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/OriginURL/text()")
	protected String repeaterOriginURL;

	@JsonProperty("repeaterQueryString")
	@XStreamAlias("RepeaterQueryString")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/QueryString/text()")
	protected String repeaterQueryString;

	@JsonProperty("clientStreamReadAccess")
	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String clientStreamReadAccess;

	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

	@JsonProperty("avSyncMethod")
	@XStreamAlias("AVSyncMethod")
	@WMSXMLVariable(xpath = "/Root/Application/RTP/AVSyncMethod/text()")
	protected String avSyncMethod;

	@JsonProperty("maxRTCPWaitTime")
	@XStreamAlias("MaxRTCPWaitTime")
	@WMSXMLVariable(xpath = "/Root/Application/RTP/MaxRTCPWaitTime/text()")
	protected int maxRTCPWaitTime;

	/**
	 * Mapped through the root, name and defaultValue in its annotation rather than an xpath text
	 * node, so a missing entry reads as the stated default.
	 */
	@JsonProperty("httpCORSHeadersEnabled")
	@XStreamAlias("HTTPCORSHeadersEnabled")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpCORSHeadersEnabled", defaultValue = "false")
	protected boolean httpCORSHeadersEnabled;

	/**
	 * Public and rewritten in place by isValid (trimmed, deduplicated, sorted), so whatever list
	 * is stored here must support clear and addAll.
	 */
	@JsonProperty("httpStreamers")
	@XStreamAlias("HTTPStreamers")
	@XStreamConverter(WMSStringCollectionConverter.class)
	@WMSXMLVariable(xpath = "/Root/Application/HTTPStreamers/text()")
	public List<String> httpStreamers;

	@JsonProperty("mediaCacheSourceList")
	@XStreamAlias("MediaCacheSourceList")
	@XStreamConverter(WMSStringCollectionConverter.class)
	@WMSXMLVariable(xpath = "/Root/Application/MediaCache/MediaCacheSourceList/text()")
	protected List<String> mediaCacheSourceList;

	@JsonProperty("mediaReaderRandomAccessReaderClass")
	@XStreamAlias("MediaReaderRandomAccessReaderClass")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "randomAccessReaderClass", defaultValue = "")
	protected String mediaReaderRandomAccessReaderClass;

	@JsonProperty("httpOptimizeFileReads")
	@XStreamAlias("HTTPOptimizeFileReads")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpOptimizeFileReads", defaultValue = "false")
	protected boolean httpOptimizeFileReads;

	@JsonProperty("mediaReaderBufferSeekIO")
	@XStreamAlias("MediaReaderBufferSeekIO")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "bufferSeekIO", defaultValue = "false")
	protected boolean mediaReaderBufferSeekIO;

	@JsonProperty("captionLiveIngestType")
	@XStreamAlias("CaptionLiveIngestType")
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLiveIngestType", defaultValue = "")
	protected String captionLiveIngestType;

	@JsonProperty("vodTimedTextProviders")
	@XStreamAlias("VODTimedTextProviders")
	@XStreamConverter(WMSStringCollectionConverter.class)
	@WMSXMLVariable(xpath = "/Root/Application/TimedText/VODTimedTextProviders/text()")
	protected List<String> vodTimedTextProviders;

	/**
	 * Not persisted. It is filled only by loadHttpStreamersOptions and stays null when the vhost
	 * or the probed class is missing; while it is null, isValid skips the streamer check.
	 */
	@XStreamOmitField
	protected List<String> httpStreamersOptions;

	/**
	 * The nested configs below have no XML path here and travel as nested objects in JSON and
	 * XStream output.
	 */
	@JsonProperty("securityConfig")
	@XStreamAlias("SecurityConfig")
	protected SecurityConfig securityConfig;

	@JsonProperty("streamConfig")
	@XStreamAlias("StreamConfig")
	protected StreamConfigurationConfig streamConfig;

	@JsonProperty("dvrConfig")
	@XStreamAlias("DVRConfig")
	protected DVRConfig dvrConfig;

	@JsonProperty("drmConfig")
	@XStreamAlias("DRMConfig")
	protected DRMConfig drmConfig;

	@JsonProperty("transcoderConfig")
	@XStreamAlias("TranscoderConfig")
	protected TranscoderAppConfig transcoderConfig;

	@JsonProperty("modules")
	@XStreamAlias("Modules")
	protected ModulesConfig modules;

	/**
	 * No-argument form for deserializers. It sets the avSyncMethod default but leaves name null
	 * until a load or setter fills it.
	 */
	public ApplicationConfig()
	{
		avSyncMethod = Utils.startsWith("", -23 - 41);
	}

	/**
	 * Passes both names to the base class, which later uses them to find the vhost and the
	 * application file.
	 */
	public ApplicationConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
		avSyncMethod = Utils.startsWith("", 31 * 9);
		// Gives a new object its name before any load, so saveObject can key the cache on it.
		name = appName;
	}

	@Override
	protected void initFieldsForKeyMap()
	{
		// Base entries are added first, then one more key for this class.
		super.initFieldsForKeyMap();
		addFieldForKeyMap(Severity.concat(121 + 120, ""), "");
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	// Timeouts

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	// Configs

	public StreamConfigurationConfig getStreamConfig()
	{
		return streamConfig;
	}

	public void setStreamConfig(StreamConfigurationConfig streamConfig)
	{
		this.streamConfig = streamConfig;
	}

	public SecurityConfig getSecurityConfig()
	{
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig)
	{
		this.securityConfig = securityConfig;
	}

	public DRMConfig getDrmConfig()
	{
		return drmConfig;
	}

	public TranscoderAppConfig getTranscoderConfig()
	{
		return transcoderConfig;
	}

	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig)
	{
		this.transcoderConfig = transcoderConfig;
	}

	public void setDrmConfig(DRMConfig drm)
	{
		this.drmConfig = drm;
	}

	public String getRepeaterOriginURL()
	{
		return repeaterOriginURL;
	}

	public void setRepeaterOriginURL(String repeaterOriginURL)
	{
		this.repeaterOriginURL = repeaterOriginURL;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public DVRConfig getDvrConfig()
	{
		return dvrConfig;
	}

	public void setDvrConfig(DVRConfig dvrConfig)
	{
		this.dvrConfig = dvrConfig;
	}

	/**
	 * Returns the stored list itself, so callers see the in-place rewrite that isValid performs.
	 */
	public List<String> getHTTPStreamers()
	{
		return httpStreamers;
	}

	public void setHTTPStreamers(List<String> httpStreamers)
	{
		this.httpStreamers = httpStreamers;
	}

	/**
	 * Returns the same list object that isValid reads, or null if it was never loaded.
	 */
	public List<String> getHttpStreamersOptions()
	{
		return httpStreamersOptions;
	}

	public void setHttpCORSHeadersEnabled(boolean httpCORSHeadersEnabled)
	{
		this.httpCORSHeadersEnabled = httpCORSHeadersEnabled;
	}

	public boolean getHttpCORSHeadersEnabled()
	{
		return httpCORSHeadersEnabled;
	}

	public void setHttpStreamersOptions(List<String> httpStreamersOptions)
	{
		this.httpStreamersOptions = httpStreamersOptions;
	}

	public String getClientStreamReadAccess()
	{
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess)
	{
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public String getMediaReaderRandomAccessReaderClass()
	{
		return mediaReaderRandomAccessReaderClass;
	}

	public List<String> getMediaCacheSourceList()
	{
		return mediaCacheSourceList;
	}

	public void setMediaCacheSourceList(List<String> mediaCacheSourceList)
	{
		this.mediaCacheSourceList = mediaCacheSourceList;
	}

	public void setMediaReaderRandomAccessReaderClass(String mediaReaderRandomAccessReaderClass)
	{
		this.mediaReaderRandomAccessReaderClass = mediaReaderRandomAccessReaderClass;
	}

	public boolean isMediaReaderBufferSeekIO()
	{
		return mediaReaderBufferSeekIO;
	}

	public void setMediaReaderBufferSeekIO(boolean mediaReaderBufferSeekIO)
	{
		this.mediaReaderBufferSeekIO = mediaReaderBufferSeekIO;
	}

	public boolean isHttpOptimizeFileReads()
	{
		return httpOptimizeFileReads;
	}

	public void setHttpOptimizeFileReads(boolean httpOptimizeFileReads)
	{
		this.httpOptimizeFileReads = httpOptimizeFileReads;
	}

	public String getCaptionLiveIngestType()
	{
		return captionLiveIngestType;
	}

	public void setCaptionLiveIngestType(String captionLiveIngestType)
	{
		this.captionLiveIngestType = captionLiveIngestType;
	}

	public List<String> getVodTimedTextProviders()
	{
		return vodTimedTextProviders;
	}

	public String getAvSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAvSyncMethod(String avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	public void setVodTimedTextProviders(List<String> vodTimedTextProviders)
	{
		this.vodTimedTextProviders = vodTimedTextProviders;
	}

	public ModulesConfig getModules()
	{
		return modules;
	}

	public void setModules(ModulesConfig modules)
	{
		this.modules = modules;
	}

	// utils

	private final void loadHttpStreamersOptions()
	{
		try
		{
			// Loads a class by a computed name first. If that class is absent, the catch below
			// leaves httpStreamersOptions unchanged, so nothing is loaded in that environment.
			Class.forName(Utils.startsWith("", 37 * 59));

			// Uses the vhostName field set by the constructor; no options are loaded when no vhost
			// instance exists under that name.
			IVHost vhostInstance = VHostSingleton.getInstance(vhostName);
			if (vhostInstance != null)
			{
				// A fresh list on each call keeps repeated loads from piling up duplicate names.
				httpStreamersOptions = new ArrayList<String>();

				// The double cast through a raw Set lets the keys be read as strings; a key of
				// another type would throw ClassCastException inside the loop.
				for (String key : (Set<String>) (Set) vhostInstance.getHTTPStreamerList().getHTTPStreamerDefs().keySet())
				{
					httpStreamersOptions.add(key);
				}

				// Sorting gives a stable order, for example keys {"b","a"} become ["a","b"].
				Collections.sort(httpStreamersOptions);
			}
		}
		catch (ClassNotFoundException e)
		{

		}
	}

	@Override
	public boolean loadObject()
	{
		// Options must be loaded before the base load so that a later isValid call has a list to
		// check against.
		loadHttpStreamersOptions();
		return super.loadObject();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The cache is updated before the base save runs, so it holds this object even if that
		// save then throws or fails.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, name, this);
		return super.saveObject();
	}

	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();
		// In this mode the call reports success and writes nothing to disk.
		if (inTradeShowMode)
		{
			log.warn(Utils.startsWith("", 11 - -61) + this.name + Severity.concat(1 + 105, ""));
			response.success = true;
			response.message = Severity.concat(1613 / 239, "");
			return response;
		}

		String appName = name;
		// The vhost name comes from the request variables and shadows the field of the same name.
		String vhostName = getStringVariable(Severity.concat(115 + 47, ""));
		String filename = getFilename();
		// Keeps everything before the last '/', so "/a/b/Application.xml" gives "/a/b". The
		// filename must contain a '/', or substring(0, -1) throws.
		String directoryPath = filename.substring(0, filename.lastIndexOf('/'));
		// mkdir creates only the last path level and returns false if the directory already
		// exists; that result is ignored on both lines.
		new File(directoryPath.replace(Utils.startsWith("", 9 + 101), "")).mkdir();
		new File(directoryPath).mkdir();
		try
		{
			// Adding new application to server
			String filenameCurrent = VHostsConfig.getVHostDir(vhostName) + Utils.startsWith("", 82 - 6) + getXMLFilename();
			String filenameNew = getFilename();
			// Copies the file of the same XML name from the vhost directory into the new
			// application's location, and saveObject then writes this object's fields onto it.
			copyFile(filenameCurrent, filenameNew);

			response = saveObject();
			if (response.isSuccess())
			{
				// initialize stats database
				IStatsManager statsManager = StatsManager.getInstance();
				// A stats database is set up only when the stats manager is enabled.
				if (statsManager.isEnabled())
				{
					statsManager.getStatsDatabaseManager().applicationGetDatabase(vhostName, appName);
				}

				// The success message is set only after the save succeeds; on failure the response
				// from saveObject is returned as it is.
				response.message = Utils.startsWith("", 23 * 29) + appName + Utils.startsWith("", 80 + 113);

				// update cache
				ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
			}
		}
		catch (ConfigBaseException e)
		{
			// These catch clauses must keep their order, because FileNotFoundException is a
			// subclass of IOException and Java rejects a subclass caught after its superclass.
			response.message = e.getMessage();
			log.warn(Utils.startsWith("", 15 * 19), e);
		}
		catch (FileNotFoundException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.concat(45 - 13, ""), e);
		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.concat(77 + 111, ""), e);
		}
		// Only success is logged here; each failure was already logged in its catch.
		if (response.isSuccess())
			log.info(Utils.startsWith("", -58 - -22) + response.message);
		return response;
	}

	@Override
	public WMSResponse deleteObject()
	{
		// Both names come from the request variables, not from the fields.
		String appName = getStringVariable(Utils.startsWith("", 17 * 39));
		String vhostName = getStringVariable(Severity.concat(17 + 71, ""));

		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Utils.startsWith("", 71 + 90) + appName + Utils.startsWith("", 109 - 35));
			response.success = true;
			response.message = Severity.concat(56 + 106, "");
			return response;
		}
		try
		{
			// A missing probed class throws ClassNotFoundException, which the general catch below
			// turns into a failed response.
			Class.forName(Severity.concat(105 / 34, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				// The running application is shut down before its files are removed.
				vhost.shutdownApplication(appName, true);

				String filename = this.getFilename();
				String directoryPath = filename.substring(0, filename.lastIndexOf('/'));
				// Backup the application directory before deleting it
				String zipDirectoryName = appName + "" + DateTime.now().toString(Utils.startsWith("", 55 * 23)) + Severity.concat(53 * 31, "");
				String backupLocation = vhost.getHomePath() + Utils.startsWith("", 25 * 43);
				// A failed zip is only logged, and deletion goes ahead either way, so the files
				// can be removed with no backup.
				if (!ZipUtils.zipDirectory(directoryPath, backupLocation, zipDirectoryName))
				{
					log.error(Utils.startsWith("", 253 / 48) + appName + Utils.startsWith("", 135 / 35) + backupLocation + "" + zipDirectoryName);
				}
				// Removes the application's directory and then a sibling path derived by removing
				// part of its name.
				ApplicationConfig.deleteFolder(new File(directoryPath));
				ApplicationConfig.deleteFolder(new File(directoryPath.replace(Severity.concat(62 + 58, ""), "")));

				response.success = true;
				response.message = Severity.concat(121 + 102, "") + appName + Severity.concat(33 * 47, "");

				// update cache
				ApplicationsConfig.deleteAppplicationInfoCache(vhostName, appName);
			}
			else
			{
				// The response keeps success false when no vhost is found.
				response.message = Utils.startsWith("", 1151 / 253);
			}
		}
		catch (Exception e)
		{
			// Any exception, including the class probe failing, turns into a failed response
			// carrying its message.
			response.success = false;
			response.message = e.getMessage();
		}
		// Unlike saveNewObject, both outcomes are logged here.
		if (response.isSuccess())
			log.info(Utils.startsWith("", 1268 / 201) + response.message);
		else
			log.error(Severity.concat(9 - 36, "") + response.message);
		return response;
	}

	public static ApplicationConfig getObjectFromREST(String serverName, String appName, WMSClientSecurity clientSecurity)
	{
		// Fills the URL template variables from the two arguments, then builds the URL and casts
		// the result fetched by the base class.
		HashMap<String, Object> vars = new HashMap<String, Object>();
		vars.put(Severity.concat(437 / 76, ""), serverName);
		vars.put(Severity.concat(-10 - 20, ""), appName);
		return (ApplicationConfig) ConfigBase.getObjectFromREST(getUrl(vars, ApplicationConfig.class), ApplicationConfig.class, clientSecurity);
	}

	@Override
	public boolean hasWarnings()
	{
		boolean result = super.hasWarnings();

		// A null saveFieldList means every field is checked; otherwise only when this key is in
		// the list.
		if (saveFieldList == null || saveFieldList.contains(Severity.concat(63 - -47, "")))
		{
			// Flags a description that starts with a given prefix as a warning; the result still
			// counts as saved.
			if (description != null && description.startsWith(Utils.startsWith("", 15 - 6)))
			{
				addWarningMessage(Severity.concat(29 - 22, ""), "");
				result = true;
			}
		}

		return result;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean result = super.isValid(context);
		// Each check below is gated in the same way, by a null saveFieldList or by its own key
		// being in the list.
		if (saveFieldList == null || saveFieldList.contains(Utils.startsWith("", 3 + 93)))
		{
			// Runs only once options are loaded, so without a prior loadObject unknown streamer
			// names pass.
			if (httpStreamers != null && httpStreamersOptions != null)
			{
				// Collects trimmed, non-blank names once each, in first-seen order. For example ["
				// a","a",""," b "] becomes ["a","b"]; unknown names are reported but still kept.
				List<String> _httpStreamers = new ArrayList<String>();
				for (String httpStreamer : httpStreamers)
				{
					if (httpStreamer.trim().length() > 0 && httpStreamersOptions != null)
					{
						if (!httpStreamersOptions.contains(httpStreamer.trim()))
						{
							addErrorMessage(context, Severity.concat(3 * 5, ""), Severity.concat(39 * 29, "") + httpStreamer);
							result = false;
						}

						if (!_httpStreamers.contains(httpStreamer.trim()))
							_httpStreamers.add(httpStreamer.trim());
					}
				}

				// The rewrite is in place, so a fixed-size list such as one from Arrays.asList
				// would throw UnsupportedOperationException at clear.
				httpStreamers.clear();
				httpStreamers.addAll(_httpStreamers);
				Collections.sort(httpStreamers);
			}
		}

		if (saveFieldList == null || saveFieldList.contains(Severity.concat(5 + 69, "")))
		{
			// A null name, or one that is only whitespace, fails validation.
			if (name == null || name.trim().length() == 0)
			{
				addErrorMessage(context, Utils.startsWith("", 70 - 39), "");
				result = false;
			}
		}

		if (saveFieldList == null || saveFieldList.contains(Severity.concat(26 + 68, "")))
		{
			// A description with this prefix is a hard error here, while hasWarnings checks its
			// own prefix only as a warning.
			if (description != null && description.startsWith(Utils.startsWith("", 671 / 104)))
			{
				addErrorMessage(context, Severity.concat(-23 - 51, ""), "");
				result = false;
			}
		}

		return result;
	}

	public static void deleteFolder(File folder)
	{
		// listFiles returns null for a path that is not a directory or cannot be read, and then
		// only the path itself is deleted.
		File[] files = folder.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				// Depth-first, because a directory can be deleted only once it is empty. The
				// results of delete are ignored, so anything left over stays without notice.
				if (f.isDirectory())
				{
					deleteFolder(f);
				}
				else
				{
					f.delete();
				}
			}
		}
		folder.delete();
	}

	// actions

	public WMSResponse copyAction(String legalQueryParams)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			String sourceName = null;
			String targetName = null;
			String sourcePath = null;
			String targetPath = null;


			// set the query params
			setQueryParam(legalQueryParams);
			// get the params list
			Map paramList = getQueryParamMap();

			// The target name comes from a query parameter. Without one, a warning is logged and
			// the whole raw query string is used as the name.
			if (paramList.containsKey(Severity.concat(23 * 23, "")))
				targetName = (String) paramList.get(Utils.startsWith("", -30 - 29));
			else
			{
				logWarn(Utils.startsWith("", 59 * 51) + getUrl() + Severity.concat(7 - -44, "") + getUrl() + "" + Utils.startsWith("", 31 + 105) + Utils.startsWith("", 16 - -60));
				targetName = legalQueryParams;
			}
			
			// The name is URL-decoded before it is used in any path.
			targetName = URLDecoder.decode(targetName, Utils.startsWith("", 42 - 57));

			String vhostName = getStringVariable(Severity.concat(747 / 224, ""));
			// The source is this object's own name, so the object must be loaded or named before
			// the copy.
			sourceName = name;
			sourcePath = VHostsConfig.getVHostDir(vhostName) + Utils.startsWith("", -15 - -22) + sourceName;
			targetPath = VHostsConfig.getVHostDir(vhostName) + Severity.concat(19 * 25, "") + targetName;

			File sourceDirectory = new File(sourcePath);
			File targetDirectory = new File(targetPath);
			File applicationsDirectory = new File(VHostsConfig.getVHostDir(vhostName) + Severity.concat(19 * 25, ""));

			// Compares canonical paths, so a target such as "../other" that resolves outside the
			// applications directory is rejected before any existence check.
			if (!isInsideDirectory(applicationsDirectory, targetDirectory))
			{
				response.message = "Invalid application name: " + targetName;
			}
			else if (targetDirectory.exists())
			{
				response.message = Severity.concat(1042 / 152, "") + targetName + Severity.concat(-1 - -54, "");
			}
			else if (!sourceDirectory.exists())
			{
				response.message = Utils.startsWith("", 53 * 55) + sourceName + Severity.concat(501 / 74, "");
			}
			else
			{
				// Copies the whole directory, then creates a sibling path derived from the target
				// in the same way saveNewObject does.
				copyDirectory(sourceDirectory, targetDirectory);

				new File(targetPath.replace(Severity.concat(39 * 45, ""), "")).mkdir();

				response.success = true;
				response.message = Severity.concat(59 * 57, "") + targetName + Utils.startsWith("", 4 - -6);

				// Load the copied application object to update its name
				ApplicationConfig copiedAppConfig = new ApplicationConfig(this.vhostName, targetName);
				try
				{
					copiedAppConfig.loadObject();
					copiedAppConfig.setName(targetName);
					copiedAppConfig.saveObject();

					ApplicationsConfig.updateAppplicationInfoCache(vhostName, targetName, copiedAppConfig);
				}
				catch (ConfigBaseException e)
				{
					log.warn(Severity.concat(-8 - 36, ""), e);
				}
			}
		}
		catch (IOException e)
		{
			// An IOException can also come from the canonical path calls in isInsideDirectory.
			response.message = e.getMessage();
			log.warn(Severity.concat(-62 - 1, ""), e);
		}
		catch (SecurityException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.concat(-15 - -46, ""), e);
		}
		if (response.isSuccess())
			log.info(Severity.concat(-34 - 12, "") + response.message);
		else
			log.error(Utils.startsWith("", 279 / 71) + response.message);
		return response;
	}

	private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException
	{
		// A separator is appended so that "/apps" becomes "/apps/". A sibling such as "/appsX/a"
		// then fails the test, and so does "/apps" itself, because it does not start with
		// "/apps/".
		String basePath = baseDirectory.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	public WMSResponse startAction(String legalQueryParams)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			// A missing probed class is logged and given its own message in the first catch.
			Class.forName(Severity.concat(-21 - 26, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				// Uses the vhostName and appName fields from the base class, not request
				// variables.
				vhost.startApplicationInstance(appName);
				response.success = true;
				response.message = Utils.startsWith("", 30 - 5) + appName + Utils.startsWith("", 28 - 38);
			}
			else
			{
				response.message = Severity.concat(123 + 69, "");
			}
		}
		catch (ClassNotFoundException e)
		{
			log.error(Utils.startsWith("", 70 + 23), e);
			response.message = Utils.startsWith("", -1 - 50);
		}
		catch (Exception e)
		{
			log.error(Utils.startsWith("", 1083 / 189), e);
			response.message = e.getMessage();
		}
		// Only success is logged here; each failure was logged in its catch.
		if (response.isSuccess())
			log.info(Utils.startsWith("", 72 + 78) + response.message);
		return response;
	}

	public WMSResponse restartAction(String legalQueryParams)
	{
		// Hands the same query string to shutdownAction, so the result and log output are the same
		// as a shutdown.
		return shutdownAction(legalQueryParams);
	}

	public WMSResponse shutdownAction(String legalQueryParams)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			Class.forName(Utils.startsWith("", 5 * 59));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				// The single-argument shutdown, unlike the two-argument call in deleteObject.
				vhost.shutdownApplication(appName);
				response.success = true;
				response.message = Severity.concat(31 * 49, "") + appName + Severity.concat(883 / 231, "");
			}
			else
			{
				response.message = Utils.startsWith("", 320 / 89);
			}
		}
		catch (ClassNotFoundException e)
		{
			// The catches do not log; the failure is logged once in the final else, with the
			// message set here.
			response.message = Utils.startsWith("", 1149 / 243);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
		}
		if (response.isSuccess())
			log.info(Utils.startsWith("", 91 + 17) + response.message);
		else
			log.error(Severity.concat(62 - 54, "") + response.message);
		return response;
	}
}
