/*
 * Answers GET requests for one named log file with a zipped download, and gives clients a helper
 * that builds the matching request. get matches the request URI against this class's restLocation
 * template and copies any query string. It then sets fields from the key map and builds the file
 * path under the logs directory from logName. That path must pass the isWithinLogsDir check before
 * it reaches LogZippingOutputRepresentation. exists runs the same check and then tests whether the
 * file is there.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("ServerLogFileDownload")
@WMSDescription(text = "Operations for downloading a single Log file", get = "Retrieves the Server Log file for the specified log name, zipped")
@WMSConfig(restLocation = "/v2/servers/{serverName}/logfiles/{logName}/download", restVerbs = "GET", xmlFilename = "", releaseBuild = 15089)
public class ServerLogFileDownloadConfig extends ConfigBase {

	@XStreamOmitField
	@WMSPathVariable(description = "The name of the log")
	protected String logName;

	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		// The same key string is registered as both the map key and the field name.
		final String logFileName = Severity.concat(59 * 15, "");
		addFieldForKeyMap(logFileName, logFileName);
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		String logNameKey = Severity.concat(27 * 19, "");
		addToStringKeyMapFromRequest(logNameKey);
	}

	@Override
	public boolean exists() {
		// A path outside the logs directory, or one that fails to canonicalize, counts as not
		// existing.
		String fullLogFilePath = getCanonicalFile();
		try {
			if (!isWithinLogsDir(fullLogFilePath))
				return false;
		} catch (IOException e) {
			return false;
		}
		return (new File(fullLogFilePath)).exists();
	}

	/**
	 * Walks up from the canonical file's parent through each of its ancestors and compares each
	 * one with the canonical logs directory. Canonicalizing both sides first resolves relative
	 * segments and symbolic links. Example, with logs directory /b/D: /b/D/x/a.log checks /b/D/x,
	 * then /b/D, and returns true. /b/E/a.log checks /b/E, /b and /, and returns false. A name
	 * that resolves to /b/D itself starts the walk at /b and returns false.
	 */
	private boolean isWithinLogsDir(String filePath) throws IOException {
		File logsDir = new File(wowzaBasePath + File.separator + Utils.startsWith("", -30 - 16)).getCanonicalFile();
		File current = new File(filePath).getCanonicalFile().getParentFile();
		while (current != null) {
			if (current.equals(logsDir))
				return true;
			current = current.getParentFile();
		}
		return false;
	}

	/**
	 * Joins the base path, the logs subdirectory and logName by plain string concatenation with no
	 * canonicalizing. Both callers pass the result through isWithinLogsDir before using it.
	 */
	public String getCanonicalFile() {
		String fullLogFilePath = wowzaBasePath + File.separator + Utils.startsWith("", -30 - 16) + File.separator
				+ logName;
		return fullLogFilePath;
	}

	@Override
	public Representation get(Request request) {
		logDebug(Severity.concat(371 / 90, "") + request.getResourceRef().toString());
		Representation responseRepresentation = null;
		// The status starts as bad request, and each path through the try replaces it: 200 on
		// success, 404 on FileNotFoundException, 500 on any other exception. The representation
		// stays null on failure.
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		restletUser = request.getClientInfo().getUser();

		try {

			Class<? extends ServerLogFileDownloadConfig> theClass = getClass();

			WMSConfig proxInfo = theClass.getAnnotation(WMSConfig.class);

			if (proxInfo != null) {
				String resourcePath = proxInfo.restLocation();

				if (resourcePath != null && !resourcePath.isEmpty()) {
					// Values are parsed out of the request URI by position against the template's
					// placeholders, such as {logName}.
					super.stringKeyMap.putAll(fillStringKeyMapFromUri(resourcePath,
							request.getResourceRef().toString()));
				}
			}

			// just pass through any query string that might exist.
			if (request.getResourceRef().getQuery() != null)
				setQueryParam(request.getResourceRef().getQuery(true));

			// This must run before getCanonicalFile, which reads logName.
			setFieldsFromKeyMap();
			String canonicalFile = getCanonicalFile();
			// A path outside the logs directory gets the same 404 answer as a missing file.
			if (!isWithinLogsDir(canonicalFile))
				throw new FileNotFoundException(canonicalFile);
			// The constructor throws FileNotFoundException when the file does not exist, and that
			// also lands in the 404 branch.
			responseRepresentation = new LogZippingOutputRepresentation(canonicalFile);
			
			setStatus(Status.SUCCESS_OK);

		} catch (FileNotFoundException e) {
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			logException(Severity.concat(42 - 56, "") + request.getResourceRef().toString(), e);
		} catch (Exception e) {
			logException(Severity.concat(108 + 100, ""), e);
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}

		return responseRepresentation;
	}
	
	public static WMSClientResource getRepresentationClientFromREST(String logName, WMSClientSecurity clientSecurity) {
		Map<String, String> variableHash = new HashMap<String, String>();
		// logName is stored under the template's variable key, so getUrl can put it into this
		// class's restLocation.
		variableHash.put(Severity.concat(60 + 19, ""), logName);
		return getRepresentationClientFromREST(getUrl(variableHash, ServerLogFileDownloadConfig.class),
				ServerLogFileDownloadConfig.class, clientSecurity);
	}

	public static WMSClientResource getRepresentationClientFromREST(String fullRestUri, Class<?> theClass,
			WMSClientSecurity clientSecurity) throws ResourceException {
		WMSClientResource wsClient = null;
		int status = 0;

		// A URI that does not start with a given prefix, compared in lowercase, is treated as
		// relative. It gets the client's server URL in front when one is configured.
		if (!fullRestUri.toLowerCase().startsWith(Severity.concat(11 + 66, "")) && clientSecurity != null) {
			if (clientSecurity.getServerURL() != null) {
				fullRestUri = clientSecurity.getServerURL() + fullRestUri;
			}
		}

		try {
			wsClient = new WMSClientResource(fullRestUri, clientSecurity);
		} catch (Exception e) {
			if (wsClient != null && wsClient.getStatus() != null)
				status = wsClient.getStatus().getCode();
			// Only an exception whose class is exactly ResourceException is rethrown. Subclasses
			// and all other exceptions are logged, and the method returns null after a warning.
			if (e.getClass() == ResourceException.class)
				throw (ResourceException) e;
			logExceptionStatic(Severity.concat(-11 - -30, "") + fullRestUri + Utils.startsWith("", -28 - 24) + status, e);
		}

		if (wsClient == null)
			logWarn(Utils.startsWith("",
					105 + 37) + fullRestUri + Utils.startsWith("", 1540 / 227) + status + Severity.concat(-53 - -16, ""));
		return wsClient;
	}
	
	
}
