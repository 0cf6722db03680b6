/*
 * Serves one stream file of a VHost over REST. loadObjectFromFile reads the file into uri and the
 * source-control fields, and saveObjectToFile merges those fields back into the file's existing
 * members; copyAction and connectAction act on the file itself. The path is the VHost's
 * stream-files folder plus the name from the request, and getFilename and copyAction both use
 * isInsideDir to keep it inside that folder. File access happens while holding readWriteLockObj.
 * readStreamFile and writeStreamFile set the on-disk form: plain text for a lone URI, and an
 * indented JSON object once other options are present.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

/**
 * A stream file ([name].stream) of a VHost: the URI of a source stream, either as the whole text
 * of the file or as the "uri" member of a JSON object whose other members are the stream's
 * options (see StreamFileConfigAdv). This resource reads and writes the URI and the
 * source-control options and keeps the other options of the file as they are.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamFile")
@WMSDescription
(
	text = "VHost Stream File",
	get = "Retrieves the specified Stream File configuration",
	put = "Updates the specified Stream File configuration",
	post = "Adds the specified Stream File configuration",
	delete = "Deletes the specified Stream File configuration"
)
@WMSConfig
(
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}",
	restVerbs = "GET,DELETE,PUT,POST",
	xmlFilename = "{streamfileName}.stream",
	releaseBuild=15089
)
public class StreamFileConfig extends ConfigBase
{
	// Appended to streamfileName to build the file names that copyAction and connectAction use.
	public static final String STREAMFILE_EXTENSION = ".stream";

	// Member key of the URI in the JSON form, and also the key under which a plain-text file's
	// whole content is stored.
	static final String KEY_URI = "uri";

	// One mapper shared by all instances; INDENT_OUTPUT writes JSON stream files across several
	// indented lines.
	private static final ObjectMapper jsonMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(description="The stream file name without the extension")
	protected String streamfileName;

	// Filled by setPathMap. XStream skips it, and Jackson does too, because auto-detection is off
	// and the field has no JsonProperty.
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name="uri")
	protected String uri;

	@JsonProperty("sourceControlDriver")
	@XStreamAlias("SourceControlDriver")
	@WMSJSONVariable(name="sourceControlDriver")
	protected String sourceControlDriver;

	@JsonProperty("sourceControlUserName")
	@XStreamAlias("SourceControlUserName")
	@WMSJSONVariable(name="sourceControlUserName")
	protected String sourceControlUserName;

	@JsonProperty("sourceControlPassword")
	@XStreamAlias("SourceControlPassword")
	@WMSJSONVariable(name="sourceControlPassword")
	protected String sourceControlPassword;

	public StreamFileConfig()
	{
	}

	// Besides setting the fields, this records both names in the key map under the same names that
	// initFieldsForKeyMap ties to fields.
	public StreamFileConfig(String vhostName, String streamfileName)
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

	// The base init runs first, and then the path variables vhostName and streamfileName of the
	// request are added to the key map.
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest("vhostName");
		addToStringKeyMapFromRequest("streamfileName");
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getStreamfileName()
	{
		return streamfileName;
	}

	public void setStreamfileName(String streamfileName)
	{
		this.streamfileName = streamfileName;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getSourceControlDriver()
	{
		return sourceControlDriver;
	}

	public void setSourceControlDriver(String sourceControlDriver)
	{
		this.sourceControlDriver = sourceControlDriver;
	}

	public String getSourceControlUserName()
	{
		return sourceControlUserName;
	}

	public void setSourceControlUserName(String sourceControlUserName)
	{
		this.sourceControlUserName = sourceControlUserName;
	}

	public String getSourceControlPassword()
	{
		return sourceControlPassword;
	}

	public void setSourceControlPassword(String sourceControlPassword)
	{
		this.sourceControlPassword = sourceControlPassword;
	}

	/**
	 * Source control is on when the stream file carries source-control credentials.
	 */
	public boolean isSourceControlEnabled()
	{
		// Only the user name decides: a driver or password with an empty or null user name still
		// gives false.
		return sourceControlUserName != null && !sourceControlUserName.isEmpty();
	}

	/**
	 * Variables a storage path may use: the VHost name, its config home and the application.
	 */
	public void setPathMap()
	{
		// The VHost and application names come from the string variables vhostName and appName,
		// and the config home is derived from the VHost name; each call replaces the whole map.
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
		// Delegates to the stream-file list resource, so the list and the single file resolve the
		// same folder for a VHost.
		return new StreamFilesConfig(vhostName).getBaseDir();
	}

	@Override
	public String getFilename()
	{
		String filename = null;
		// The result stays null unless both parts exist and the joined path resolves strictly
		// inside baseDir; for example, a name resolving to a parent folder gives null.
		String baseDir = getBaseDir();
		String xmlFilename = getXMLFilename();
		if (baseDir != null && xmlFilename != null && isInsideDir(baseDir, baseDir + xmlFilename))
			filename = baseDir + xmlFilename;
		return filename;
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	@Override
	protected boolean loadObjectFromFile(String filepath)
	{
		// Without a path nothing is read and false is returned, with the fields left unchanged.
		if (filepath == null)
			return false;

		// names from the request path when the resource was not built with them
		if (vhostName == null || vhostName.isEmpty())
			vhostName = getStringVariable("vhostName");
		if (streamfileName == null || streamfileName.isEmpty())
			streamfileName = getStringVariable("streamfileName");

		boolean success = false;
		try
		{
			Map<String, Object> values = null;
			// The read and the version stamp are taken in one hold of the lock; version is the
			// file's modification time in milliseconds, as text.
			synchronized (readWriteLockObj)
			{
				File file = new File(filepath);
				values = readStreamFile(file);
				version = file.lastModified() + "";
			}
			// An empty file, or a JSON file without a uri member, leaves uri null.
			Object uriValue = values.get(KEY_URI);
			uri = uriValue == null ? null : uriValue.toString();
			// Reads the file a second time for the other options. loadExtraOptions catches its own
			// exceptions, so a failure there still lets this method return true.
			loadExtraOptions(filepath);
			success = true;
		}
		catch (Exception e)
		{
			logException("StreamFileConfig.loadObjectFromFile: " + filepath, e);
		}
		return success;
	}

	/**
	 * Reads the options of the stream file at fullname other than the URI: the source-control
	 * driver and credentials. An option the file does not hold is listed as missing.
	 */
	protected void loadExtraOptions(String fullname)
	{
		try
		{
			Map<String, Object> values = null;
			synchronized (readWriteLockObj)
			{
				values = readStreamFile(new File(fullname));
			}
			// Only the fields of StreamFileConfig itself that carry WMSJSONVariable are read, not
			// those of a subclass. uri is skipped because the caller sets it, so each of the three
			// source-control fields gets the member's text or null.
			for (Field field : StreamFileConfig.class.getDeclaredFields())
			{
				WMSJSONVariable jsonVariable = field.getAnnotation(WMSJSONVariable.class);
				if (jsonVariable == null || jsonVariable.name().equals(KEY_URI))
					continue;
				Object value = values.get(jsonVariable.name());
				field.setAccessible(true);
				field.set(this, value == null ? null : value.toString());
				// Each absent option's field name is added to missingVariables only once; entries
				// from earlier loads are not removed here.
				if (value == null && !missingVariables.contains(field.getName()))
					missingVariables.add(field.getName());
			}
		}
		catch (Exception e)
		{
			logException("StreamFileConfig.loadExtraOptions: " + fullname, e);
		}
	}

	@Override
	protected WMSResponse saveObjectToFile(String filepath)
	{
		// Starts as a failure; success is set only on the trade-show path or after the file has
		// been written.
		WMSResponse response = new WMSResponse();
		if (filepath == null)
		{
			response.message = "StreamFileConfig: no stream file name";
			return response;
		}
		// In trade show mode nothing is written, yet the save reports success.
		if (inTradeShowMode)
		{
			logWarn("StreamFileConfig.saveObjectToFile: trade show mode: not saved: " + filepath);
			response.success = true;
			return response;
		}

		try
		{
			synchronized (readWriteLockObj)
			{
				File file = new File(filepath);
				// Starting from the file's current members keeps options this class does not
				// model; a file that does not exist yet starts from an empty ordered map.
				Map<String, Object> values = file.exists() ? readStreamFile(file) : new LinkedHashMap<String, Object>();
				for (Field field : StreamFileConfig.class.getDeclaredFields())
				{
					WMSJSONVariable jsonVariable = field.getAnnotation(WMSJSONVariable.class);
					if (jsonVariable == null)
						continue;
					// When saveFieldList is set, fields not named in it keep whatever value the
					// file already holds.
					if (saveFieldList != null && !saveFieldList.contains(field.getName()))
						continue;
					field.setAccessible(true);
					Object value = field.get(this);
					// A null or empty value removes the member instead of writing an empty string;
					// for example, clearing sourceControlUserName drops that member, so
					// isSourceControlEnabled is false after the next load.
					if (value == null || value.toString().isEmpty())
						values.remove(jsonVariable.name());
					else
						values.put(jsonVariable.name(), value.toString());
				}
				// The read, the merge and this write all happen in one hold of readWriteLockObj.
				writeStreamFile(file, values);
			}
			response.success = true;
		}
		catch (Exception e)
		{
			// The exception's message becomes the response message, and success stays false.
			response.message = e.getMessage();
			logException("StreamFileConfig.saveObjectToFile: " + filepath, e);
		}
		return response;
	}

	/**
	 * The members of a stream file: the members of its JSON object, or "uri" holding the whole
	 * text when the file is not JSON. Empty for an empty file.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> readStreamFile(File file) throws IOException
	{
		// Decoded as UTF-8 and trimmed, so surrounding white space or a trailing newline does not
		// change which form is detected.
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		// Only a leading { selects JSON, and its members are copied in document order; a plain
		// line of text T gives the single entry uri=T. Text that starts with { but is not a JSON
		// object makes readValue throw.
		if (text.startsWith("{"))
			values.putAll(jsonMapper.readValue(text, LinkedHashMap.class));
		else if (!text.isEmpty())
			values.put(KEY_URI, text);
		return values;
	}

	/**
	 * Writes a stream file: the URI alone as plain text, anything more as a JSON object.
	 */
	static void writeStreamFile(File file, Map<String, Object> values) throws IOException
	{
		String text = null;
		// An empty map writes an empty file, and a map holding only uri writes that text plainly,
		// so a file without options stays plain text after a save; any other member switches the
		// file to indented JSON.
		if (values.isEmpty())
			text = "";
		else if (values.size() == 1 && values.containsKey(KEY_URI))
			text = values.get(KEY_URI).toString();
		else
			text = jsonMapper.writeValueAsString(values);
		// With no open options, Files.write creates the file or truncates it and replaces its
		// content.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static boolean isInsideDir(String dirName, String fileName)
	{
		try
		{
			// Canonical paths resolve . and .. segments, and on platforms that support it symbolic
			// links, before the prefix test.
			String basePath = new File(dirName).getCanonicalPath();
			String filePath = new File(fileName).getCanonicalPath();
			// Adding the separator stops a sibling folder such as /data/streams2 from matching
			// /data/streams, and the length test rejects the folder itself. An IOException counts
			// as outside.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix) && filePath.length() > prefix.length();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Copies the stream file to the name given by the query parameter dstEntryName (or the whole
	 * query) in the same folder; an existing destination is not overwritten.
	 */
	public WMSResponse copyAction(String query)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			setQueryParam(query);
			Map<String, String> queryParamMap = getQueryParamMap();

			// Without a dstEntryName parameter the whole query string is taken as the destination
			// name, which is then URL-decoded.
			String dstEntryName = queryParamMap.containsKey("dstEntryName") ? queryParamMap.get("dstEntryName") : query;
			dstEntryName = URLDecoder.decode(dstEntryName, "UTF-8");

			String baseDir = getBaseDir();
			// Both names get .stream in the same folder, and the checks below run in order: source
			// inside the folder, destination inside, destination absent, source present. The first
			// check that fails sets the message.
			String srcPath = baseDir + streamfileName + STREAMFILE_EXTENSION;
			String dstPath = baseDir + dstEntryName + STREAMFILE_EXTENSION;

			if (!isInsideDir(baseDir, srcPath))
				response.message = "Invalid stream file name: " + streamfileName;
			else if (!isInsideDir(baseDir, dstPath))
				response.message = "Invalid destination stream file name: " + dstEntryName;
			else if (new File(dstPath).exists())
				response.message = "Stream file already exists: " + dstEntryName;
			else if (!new File(srcPath).exists())
				response.message = "Stream file not found: " + streamfileName;
			else
			{
				synchronized (readWriteLockObj)
				{
					// Only the copy itself runs while holding readWriteLockObj.
					copyFile(srcPath, dstPath);
				}
				response.success = true;
				response.message = "Stream file copied to: " + dstEntryName;
			}
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException("StreamFileConfig.copyAction", e);
		}

		// The outcome is logged with the response message, at info level on success and at error
		// level otherwise.
		if (response.isSuccess())
			logInfo("StreamFileConfig.copyAction: " + response.message);
		else
			logError("StreamFileConfig.copyAction: " + response.message);
		return response;
	}

	/**
	 * Connects the stream file: starts its media caster (query parameter mediaCasterType) in the
	 * application instance given by connectAppName and appInstance.
	 */
	public WMSResponse connectAction(String query)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			setQueryParam(query);
			Map<String, String> queryParamMap = getQueryParamMap();

			// The application and instance names are URL-decoded, and mediaCasterType is passed on
			// as received; a missing parameter gives null.
			String appName = decode(queryParamMap.get("connectAppName"));
			String appInstName = decode(queryParamMap.get("appInstance"));
			String mediaCasterType = queryParamMap.get("mediaCasterType");

			// The lookups go VHost, then application, then instance; the first one not found sets
			// the message and the rest are skipped.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				response.message = "VHost not found: " + vhostName;
			else
			{
				IApplication app = vhost.getApplication(appName);
				if (app == null)
					response.message = "Application not found: " + appName;
				else
				{
					IApplicationInstance appInstance = app.getAppInstance(appInstName);
					if (appInstance == null)
						response.message = "Application instance not found: " + appInstName;
					else
					{
						// The stream manager receives the file name with .stream appended. An
						// error message from it means failure; otherwise its info message is
						// returned.
						NextLoadMessages nextLoadMessages = HTTPStreamManager.connectStream(vhost, appName, appInstName, streamfileName + STREAMFILE_EXTENSION, mediaCasterType);
						if (nextLoadMessages.getErrorMsg() != null)
							response.message = nextLoadMessages.getErrorMsg();
						else
						{
							response.message = nextLoadMessages.getInfoMsg();
							response.success = true;
							logInfo("StreamFileConfig.connectAction: " + streamfileName + STREAMFILE_EXTENSION + " connected");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException("StreamFileConfig.connectAction", e);
		}
		// Only failures are logged here, because a success was already logged above.
		if (!response.isSuccess())
			logError("StreamFileConfig.connectAction: " + response.message);
		return response;
	}

	// A null value is returned as null without being passed to URLDecoder.
	private static String decode(String value) throws UnsupportedEncodingException
	{
		return value == null ? null : URLDecoder.decode(value, "UTF-8");
	}

	// Builds the resource URL for StreamFileConfig from the two path variables, fetches it through
	// the inherited getObjectFromREST with the given security, and casts the result.
	public static StreamFileConfig getObjectFromREST(String vhostName, String streamfileName, WMSClientSecurity security)
	{
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put("vhostName", vhostName);
		vars.put("streamfileName", streamfileName);
		return (StreamFileConfig)getObjectFromREST(getUrl(vars, StreamFileConfig.class), StreamFileConfig.class, security);
	}
}
