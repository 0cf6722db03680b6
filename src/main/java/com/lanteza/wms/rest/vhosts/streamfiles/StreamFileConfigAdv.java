/*
 * Maps one stream file onto a REST resource that can be read and written. Loading reads the file
 * into a map under readWriteLockObj, copies each recognized member into its setting field through
 * setOption, and keeps the other members in customOptions. initUndocumentSettings then lists those
 * other members as Custom entries, so they appear only after a load has filled customOptions.
 * Saving reads the file again and applies each entry of advancedSettingsList: it sets or removes
 * the member, then writes the whole map back under the same lock. The VHost and stream file names
 * come from the two-argument constructor or, for a REST request, from doInit, and both getBaseDir
 * and getFilename depend on them.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.AdvancedSetting;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

/**
 * Advanced settings of a VHost stream file ([name].stream): the members of its JSON object, one
 * setting per option the server reads from a stream file (media caster, RTSP, MPEG-TS, live
 * stream repeater, SHOUTcast/Icecast and source-control options). Members of the file that are
 * none of these are listed as undocumented settings of the Custom section and kept on save.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamFile")
@WMSDescription
(
	text = "VHost Advanced Stream File",
	get = "Retrieves the Advanced Stream File configuration",
	put = "Updates the Advanced Stream File configuration"
)
@WMSConfig
(
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}/adv",
	restVerbs = "GET,PUT",
	xmlFilename = "{streamfileName}.stream",
	releaseBuild=15089
)
public class StreamFileConfigAdv extends ConfigBaseAdv
{
	// Section name for the members that no setting field stands for. initUndocumentSettings uses
	// it both to list them and to ask useSection whether to list them.
	public static final String SECTION_CUSTOM = "Custom";

	// Like every field of this class, it is marked XStreamOmitField so XStream leaves it out. The
	// file is read and written as a map by StreamFileConfig instead.
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	protected String streamfileName;

	// Filled only by setPathMap. Nothing else in this class reads it.
	@XStreamOmitField
	protected Map pathMap;

	// members of the file that no setting below stands for
	@XStreamOmitField
	protected Map<String, Object> customOptions = new LinkedHashMap<String, Object>();

	// Each setting field carries both WMSXMLAdvSetting and WMSJSONVariable. getOptionField and
	// loadObjectFromFile treat a field as a setting only when both are present. The
	// WMSJSONVariable name is the member key in the file.
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Common", name="uri")
	@WMSJSONVariable(name="uri")
	protected String uri;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Common", name="streamTimeout")
	@WMSJSONVariable(name="streamTimeout")
	protected int streamTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Common", name="reconnectWaitTime")
	@WMSJSONVariable(name="reconnectWaitTime")
	protected int reconnectWaitTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtpTransportMode")
	@WMSJSONVariable(name="rtpTransportMode")
	protected int rtpTransportMode;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspValidationFrequency")
	@WMSJSONVariable(name="rtspValidationFrequency")
	protected int rtspValidationFrequency;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspBindIpAddress")
	@WMSJSONVariable(name="rtspBindIpAddress")
	protected String rtspBindIpAddress;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspBlockSize")
	@WMSJSONVariable(name="rtspBlockSize")
	protected int rtspBlockSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspUseContentBase")
	@WMSJSONVariable(name="rtspUseContentBase")
	protected boolean rtspUseContentBase;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspFilterUnknownTracks")
	@WMSJSONVariable(name="rtspFilterUnknownTracks")
	protected boolean rtspFilterUnknownTracks;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="debugRTSPSession")
	@WMSJSONVariable(name="debugRTSPSession")
	protected boolean debugRTSPSession;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspURLDecodeAuthentication")
	@WMSJSONVariable(name="rtspURLDecodeAuthentication")
	protected boolean rtspURLDecodeAuthentication;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspRemoveUserInfo")
	@WMSJSONVariable(name="rtspRemoveUserInfo")
	protected boolean rtspRemoveUserInfo;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspAuthenticationUseFullURI")
	@WMSJSONVariable(name="rtspAuthenticationUseFullURI")
	protected boolean rtspAuthenticationUseFullURI;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspResendAuthenticationHeader")
	@WMSJSONVariable(name="rtspResendAuthenticationHeader")
	protected boolean rtspResendAuthenticationHeader;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspStreamVideoTrack")
	@WMSJSONVariable(name="rtspStreamVideoTrack")
	protected boolean rtspStreamVideoTrack;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspStreamAudioTrack")
	@WMSJSONVariable(name="rtspStreamAudioTrack")
	protected boolean rtspStreamAudioTrack;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspDefaultAudioRTPMap")
	@WMSJSONVariable(name="rtspDefaultAudioRTPMap")
	protected String rtspDefaultAudioRTPMap;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspDefaultVideoRTPMap")
	@WMSJSONVariable(name="rtspDefaultVideoRTPMap")
	protected String rtspDefaultVideoRTPMap;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspSessionTimeout")
	@WMSJSONVariable(name="rtspSessionTimeout")
	protected int rtspSessionTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspConnectionTimeout")
	@WMSJSONVariable(name="rtspConnectionTimeout")
	protected int rtspConnectionTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspKeepAliveCommand")
	@WMSJSONVariable(name="rtspKeepAliveCommand")
	protected String rtspKeepAliveCommand;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspUserHeaders")
	@WMSJSONVariable(name="rtspUserHeaders")
	protected String rtspUserHeaders;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspSendMagicNumber")
	@WMSJSONVariable(name="rtspSendMagicNumber")
	protected boolean rtspSendMagicNumber;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="audioIsAligned")
	@WMSJSONVariable(name="audioIsAligned")
	protected boolean audioIsAligned;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="videoIsAligned")
	@WMSJSONVariable(name="videoIsAligned")
	protected boolean videoIsAligned;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="adjustBFrameTimecodes")
	@WMSJSONVariable(name="adjustBFrameTimecodes")
	protected boolean adjustBFrameTimecodes;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="dropIncompleteVideoFrames")
	@WMSJSONVariable(name="dropIncompleteVideoFrames")
	protected boolean dropIncompleteVideoFrames;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="logIncompleteVideoFrames")
	@WMSJSONVariable(name="logIncompleteVideoFrames")
	protected boolean logIncompleteVideoFrames;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="videoExtensionCountMax")
	@WMSJSONVariable(name="videoExtensionCountMax")
	protected int videoExtensionCountMax;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mapTimeToSystemTime")
	@WMSJSONVariable(name="mapTimeToSystemTime")
	protected boolean mapTimeToSystemTime;

	// The only long setting; setOption has a separate branch so that values beyond the int range
	// are kept.
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mapTimeToSystemTimeWindow")
	@WMSJSONVariable(name="mapTimeToSystemTimeWindow")
	protected long mapTimeToSystemTimeWindow;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="importAC3")
	@WMSJSONVariable(name="importAC3")
	protected boolean importAC3;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="audioPIDFilter")
	@WMSJSONVariable(name="audioPIDFilter")
	protected int audioPIDFilter;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="videoPIDFilter")
	@WMSJSONVariable(name="videoPIDFilter")
	protected int videoPIDFilter;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="programIDFilter")
	@WMSJSONVariable(name="programIDFilter")
	protected int programIDFilter;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="audioLanguageFilter")
	@WMSJSONVariable(name="audioLanguageFilter")
	protected String audioLanguageFilter;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="audioBitrate")
	@WMSJSONVariable(name="audioBitrate")
	protected int audioBitrate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="videoBitrate")
	@WMSJSONVariable(name="videoBitrate")
	protected int videoBitrate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="removeRepeatStartCodes")
	@WMSJSONVariable(name="removeRepeatStartCodes")
	protected boolean removeRepeatStartCodes;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="hasM2TSTimeCodes")
	@WMSJSONVariable(name="hasM2TSTimeCodes")
	protected boolean hasM2TSTimeCodes;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="aacObjectType")
	@WMSJSONVariable(name="aacObjectType")
	protected int aacObjectType;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="aacObjectExtensionType")
	@WMSJSONVariable(name="aacObjectExtensionType")
	protected int aacObjectExtensionType;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LiveStreamRepeater", name="secureTokenOriginSharedSecret")
	@WMSJSONVariable(name="secureTokenOriginSharedSecret")
	protected String secureTokenOriginSharedSecret;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LiveStreamRepeater", name="setStreamType")
	@WMSJSONVariable(name="setStreamType")
	protected String setStreamType;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LiveStreamRepeater", name="callFCSubscribe")
	@WMSJSONVariable(name="callFCSubscribe")
	protected boolean callFCSubscribe;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LiveStreamRepeater", name="removeDefaultAppInstance")
	@WMSJSONVariable(name="removeDefaultAppInstance")
	protected boolean removeDefaultAppInstance;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LiveStreamRepeater", name="resetOnStreamNotFound")
	@WMSJSONVariable(name="resetOnStreamNotFound")
	protected boolean resetOnStreamNotFound;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="SHOUTcast-Icecast", name="characterEncoding")
	@WMSJSONVariable(name="characterEncoding")
	protected String characterEncoding;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="SHOUTcast-Icecast", name="mp3GroupCount")
	@WMSJSONVariable(name="mp3GroupCount")
	protected int mp3GroupCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="SHOUTcast-Icecast", name="aacGroupCount")
	@WMSJSONVariable(name="aacGroupCount")
	protected int aacGroupCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="SHOUTcast-Icecast", name="sourceHostName")
	@WMSJSONVariable(name="sourceHostName")
	protected boolean sourceHostName;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="SHOUTcast-Icecast", name="setTimecodesBasedOnSystemClock")
	@WMSJSONVariable(name="setTimecodesBasedOnSystemClock")
	protected boolean setTimecodesBasedOnSystemClock;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="SourceControl", name="sourceControlDriver")
	@WMSJSONVariable(name="sourceControlDriver")
	protected String sourceControlDriver;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="SourceControl", name="sourceControlUserName")
	@WMSJSONVariable(name="sourceControlUserName")
	protected String sourceControlUserName;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="SourceControl", name="sourceControlPassword")
	@WMSJSONVariable(name="sourceControlPassword")
	protected String sourceControlPassword;

	public StreamFileConfigAdv()
	{
	}

	// Sets the fields and also records both names in the string key map. getBaseDir and setPathMap
	// read the VHost name back through getStringVariable, not from the field.
	public StreamFileConfigAdv(String vhostName, String streamfileName)
	{
		this.vhostName = vhostName;
		this.streamfileName = streamfileName;

		addToStringKeyMap("vhostName", vhostName);
		addToStringKeyMap("streamfileName", streamfileName);
	}

	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		addFieldForKeyMap("vhostName", "vhostName");
		addFieldForKeyMap("streamfileName", "streamfileName");
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// super.doInit runs first, then the names are taken from the request into the key map, in
		// the same keys the constructor uses.
		addToStringKeyMapFromRequest("vhostName");
		addToStringKeyMapFromRequest("streamfileName");
	}

	public String getSourceControlDriver()
	{
		return sourceControlDriver;
	}

	public String getUri()
	{
		return uri;
	}

	/**
	 * Variables a storage path may use: the VHost name, its config home and the application.
	 */
	public void setPathMap()
	{
		// The three keys map a VHost name, that VHost's config directory from VHostsConfig and the
		// appName variable. appName is not added by the constructor or doInit here.
		String vhostName = getStringVariable("vhostName");
		pathMap = new HashMap();
		pathMap.put("com.lanteza.wms.context.VHost", vhostName);
		pathMap.put("com.lanteza.wms.context.VHostConfigHome", VHostsConfig.getVHostDir(vhostName));
		pathMap.put("com.lanteza.wms.context.Application", getStringVariable("appName"));
	}

	/**
	 * Folder of the VHost's stream files: the one the stream file list reads.
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable("vhostName");
		// Builds a new StreamFilesConfig on each call, so the folder always matches the one the
		// stream file list uses for that VHost.
		return new StreamFilesConfig(vhostName).getBaseDir();
	}

	@Override
	public String getFilename()
	{
		// Result is null unless baseDir, the XML file name and the isInsideDir check all pass. The
		// two parts are joined by plain concatenation, so the separator has to come from baseDir.
		// For example, "/conf/vh/" and "cam1.stream" give "/conf/vh/cam1.stream".
		String filename = null;
		String baseDir = getBaseDir();
		String xmlFilename = getXMLFilename();
		if (baseDir != null && xmlFilename != null && StreamFileConfig.isInsideDir(baseDir, baseDir + xmlFilename))
			filename = baseDir + xmlFilename;
		return filename;
	}

	@Override
	public boolean hasWarnings()
	{
		// Always false: this resource reports no warnings.
		return false;
	}

	/**
	 * The setting field of an option of the file; null for an option no setting stands for.
	 */
	private final Field getOptionField(String optionName)
	{
		// Scans all declared fields on every call and returns the first one whose JSON name
		// matches. Key fields and customOptions have no annotations, so they never match.
		for (Field field : getDeclaredFields())
		{
			WMSJSONVariable jsonVariable = field.getAnnotation(WMSJSONVariable.class);
			if (jsonVariable != null && field.getAnnotation(WMSXMLAdvSetting.class) != null && jsonVariable.name().equals(optionName))
				return field;
		}
		return null;
	}

	@Override
	protected boolean loadObjectFromFile(String filepath)
	{
		// A null path fails without logging anything.
		if (filepath == null)
			return false;

		boolean success = false;
		try
		{
			Map<String, Object> values = null;
			// Only the file read and the version stamp are done under the lock that
			// saveObjectToFile also holds. The fields are filled outside it.
			synchronized (readWriteLockObj)
			{
				File file = new File(filepath);
				values = StreamFileConfig.readStreamFile(file);
				// version is the file's modification time in milliseconds, written as a decimal
				// string and taken right after the read.
				version = file.lastModified() + "";
			}

			// Cleared first so that members removed from the file since the last load do not stay
			// behind as Custom entries.
			customOptions.clear();
			// First pass: every setting whose JSON name is absent from the file is added to
			// missingVariables by field name, and only once.
			for (Field field : getDeclaredFields())
			{
				WMSJSONVariable jsonVariable = field.getAnnotation(WMSJSONVariable.class);
				if (jsonVariable == null || field.getAnnotation(WMSXMLAdvSetting.class) == null)
					continue;
				if (!values.containsKey(jsonVariable.name()) && !missingVariables.contains(field.getName()))
					missingVariables.add(field.getName());
			}
			// Second pass over the file's members. A match sets its field; anything else goes to
			// customOptions in the order the map yields it.
			for (Map.Entry<String, Object> entry : values.entrySet())
			{
				Field field = getOptionField(entry.getKey());
				if (field == null)
				{
					customOptions.put(entry.getKey(), entry.getValue());
					continue;
				}
				// A value that setOption accepts clears the missing mark. A rejected one, such as
				// null or "abc" for an int, marks the field missing and leaves its previous value.
				if (setOption(field, entry.getValue()))
					missingVariables.remove(field.getName());
				else if (!missingVariables.contains(field.getName()))
					missingVariables.add(field.getName());
			}
			// Reached only when no exception was thrown. An exception partway through leaves the
			// fields set so far with their new values and returns false.
			success = true;
		}
		catch (Exception e)
		{
			logException("StreamFileConfigAdv.loadObjectFromFile: " + filepath, e);
		}
		return success;
	}

	/**
	 * Sets a setting field from the value of its option; false when the value does not fit the
	 * field's type.
	 */
	private final boolean setOption(Field field, Object value) throws IllegalAccessException
	{
		// The caller counts a null value as missing.
		if (value == null)
			return false;

		// Needed because the setting fields are protected and are written through reflection.
		field.setAccessible(true);
		String text = value.toString().trim();
		try
		{
			// Numbers are converted directly and text is parsed after trimming. For example,
			// Double 12.7 gives int 12, " 30 " gives 30, and "yes" gives boolean false, because
			// parseBoolean accepts only "true" in any case. Any other field type gets
			// value.toString(), so Integer 5 becomes "5".
			if (field.getType() == int.class)
				field.setInt(this, value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(text));
			else if (field.getType() == long.class)
				field.setLong(this, value instanceof Number ? ((Number)value).longValue() : Long.parseLong(text));
			else if (field.getType() == boolean.class)
				field.setBoolean(this, value instanceof Boolean ? ((Boolean)value).booleanValue() : Boolean.parseBoolean(text));
			else
				field.set(this, value.toString());
		}
		catch (NumberFormatException e)
		{
			// Only a parse failure is caught here; other reflection errors go up to the catch in
			// loadObjectFromFile.
			logWarn("StreamFileConfigAdv: option " + field.getName() + ": not a number: " + text);
			return false;
		}
		return true;
	}

	/**
	 * The members of the file no setting stands for, as undocumented settings of the Custom
	 * section.
	 */
	@Override
	protected void initUndocumentSettings()
	{
		// The base settings are added first, and the Custom entries follow them.
		super.initUndocumentSettings();
		// also called while the base class constructs, before the file is read
		if (customOptions == null)
			return;
		for (Map.Entry<String, Object> entry : customOptions.entrySet())
		{
			// The loop stops at the first entry for which useSection(SECTION_CUSTOM) returns
			// false, so none of the remaining entries are added.
			if (!useSection(SECTION_CUSTOM))
				break;
			Object value = entry.getValue();
			// Boolean, Integer and Long keep their types. Any other value is listed as text, for
			// example Double 1.5 as "1.5", and a null value stays null.
			if (value instanceof Boolean)
				add(SECTION_CUSTOM, entry.getKey(), ((Boolean)value).booleanValue(), null);
			else if (value instanceof Integer)
				add(SECTION_CUSTOM, entry.getKey(), ((Integer)value).intValue(), null);
			else if (value instanceof Long)
				add(SECTION_CUSTOM, entry.getKey(), ((Long)value).longValue(), null);
			else
				add(SECTION_CUSTOM, entry.getKey(), value == null ? null : value.toString(), null);
		}
	}

	/**
	 * Writes the settings into the stream file: an enabled setting sets its option, a disabled
	 * one removes it; options of the file that are not listed (other sections) stay as they are.
	 */
	@Override
	protected WMSResponse saveObjectToFile(String filepath)
	{
		WMSResponse response = new WMSResponse();
		if (filepath == null)
		{
			// Only the message is set on the response, and no file is touched.
			response.message = "StreamFileConfigAdv: no stream file name";
			return response;
		}
		// In trade show mode the call reports success without writing, so callers cannot tell the
		// file was left unchanged.
		if (inTradeShowMode)
		{
			logWarn("StreamFileConfigAdv.saveObjectToFile: trade show mode: not saved: " + filepath);
			response.success = true;
			return response;
		}

		try
		{
			// The read, the changes and the write all happen under one lock. A load or another
			// save on the same lock object cannot interleave with them.
			synchronized (readWriteLockObj)
			{
				File file = new File(filepath);
				// Starts from the current file contents so that members not named in
				// advancedSettingsList survive. If the file does not exist, an empty map is used
				// and the file is created by the write.
				Map<String, Object> values = file.exists() ? StreamFileConfig.readStreamFile(file) : new LinkedHashMap<String, Object>();
				if (advancedSettingsList != null)
				{
					for (AdvancedSetting advancedSetting : advancedSettingsList)
					{
						String optionName = advancedSetting.name;
						Object value = advancedSetting.value;
						// For a documented setting, the name comes from its annotation and the
						// value from its field, not from advancedSetting.value. A documented name
						// with no matching field is skipped, so that member is neither set nor
						// removed.
						if (advancedSetting.documented)
						{
							Field field = getOptionField(advancedSetting.name);
							if (field == null)
								continue;
							optionName = field.getAnnotation(WMSJSONVariable.class).name();
							field.setAccessible(true);
							value = field.get(this);
						}
						// An enabled setting with a non-null value is put into the map; any other
						// case removes the member. Primitive fields are boxed and are never null
						// here, so an enabled numeric or boolean setting is always written. For
						// example, a disabled rtspBlockSize setting deletes that member even if
						// the file had it.
						if (advancedSetting.enabled && value != null)
							values.put(optionName, value);
						else
							values.remove(optionName);
					}
				}
				StreamFileConfig.writeStreamFile(file, values);
			}
			response.success = true;
		}
		catch (Exception e)
		{
			// On failure, success is left unset and the exception message is returned to the
			// caller.
			response.message = e.getMessage();
			logException("StreamFileConfigAdv.saveObjectToFile: " + filepath, e);
		}
		return response;
	}

	public static StreamFileConfigAdv getObjectFromREST(String vhostName, String streamfileName, WMSClientSecurity security)
	{
		// A null tagSuffix means no query is added to the URL.
		return getObjectFromREST(vhostName, streamfileName, null, security);
	}

	/**
	 * tagSuffix is added to the URL as its query (e.g. "s=RTSP" for one section).
	 */
	public static StreamFileConfigAdv getObjectFromREST(String vhostName, String streamfileName, String tagSuffix, WMSClientSecurity security)
	{
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put("vhostName", vhostName);
		vars.put("streamfileName", streamfileName);

		// getUrl fills the {vhostName} and {streamfileName} parts of the class's WMSConfig
		// restLocation from vars.
		String restURL = getUrl(vars, StreamFileConfigAdv.class);
		// A null or empty suffix adds no "?". For example, "s=RTSP" turns
		// ".../streamfiles/cam1/adv" into ".../streamfiles/cam1/adv?s=RTSP".
		if (tagSuffix != null && !tagSuffix.isEmpty())
			restURL += "?" + tagSuffix;

		return (StreamFileConfigAdv)getObjectFromREST(restURL, StreamFileConfigAdv.class, security);
	}
}
