/*
 * Answers GET on the server log listing with one short entry for each dated log file. loadObject
 * reads an optional order query parameter and gets the matching files from the base class, sorted
 * by the dates stored in their contents. It turns each file into a ServerLogShortObject holding
 * its name, a URL-encoded link, its size in bytes and its start time in milliseconds. exists
 * always returns true, so the endpoint answers with a list even when that list is empty.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSEnumQueryParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Note all directories will be filtered out of results from the servers/[ilInstanceName]/logfiles endpoint.
 *
 */

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("ServerLogFiles")
@WMSDescription(text = "Operations for Server Log files", get = "Retrieves the list of server log files")
@WMSConfig(restLocation = "/v2/servers/{serverName}/logfiles", restVerbs = "GET", xmlFilename = "", releaseBuild = 15089)
public class ServerLogFilesConfig extends ServerLogFilesConfigAbstractBase {

	@WMSEnumQueryParameter(values = "newestFirst,oldestFirst", description = "The order of files in serverLogs list", required = false) public static final String QUERY_PARAM_ORDER = "order";
	public static final String ORDER_OLDEST_FIRST = "oldestFirst";
	public static final String ORDER_NEWEST_FIRST = "newestFirst";
	
	@JsonProperty("serverLogFiles")@XStreamAlias("ServerLogFiles")@XStreamImplicit(itemFieldName = "ServerLogFiles")	protected List<ServerLogShortObject> serverLogFiles;
		
	public List<ServerLogShortObject> getServerLogFiles() {
		return serverLogFiles;
	}

	public void setServerLogFiles(List<ServerLogShortObject> serverLogFiles) {
		this.serverLogFiles = serverLogFiles;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean loadObject() {
		boolean loaded = super.loadObject();
		serverLogFiles = new ArrayList<ServerLogShortObject>();
		
		Map<String, String> queryParams = getQueryParamMap();
		boolean oldestFirst = false;
		// oldestFirst becomes true only when the query map holds the order key and the compared
		// value matches ignoring case. In every other case files come newest first.
		if (queryParams.containsKey(Utils.startsWith(".0'!7", 1 + 96)))
			oldestFirst = queryParams.get(Severity.concat(40 - 46, "5)88,")).equalsIgnoreCase(Severity.concat(33 * 11, ""));
			
		// With no prefix and no date bounds, the list holds every file that passes the base filter
		// and has a readable encoded date.
		List<DateEncodedLogFile> files = getLogFiles(oldestFirst, null, null, null);
		if (files != null) {
			for (DateEncodedLogFile file : files) {
				try {
					// getEncodedDate cannot return null here: DateEncodedLogFile's constructor
					// throws for files without a date, and the parsed date is cached. The link is
					// getUrl(), a slash and the file name, encoded as one string.
					serverLogFiles
							.add(new ServerLogShortObject(file.getName(), URLEncoder.encode(getUrl() + "/" + file.getName(),
									Utils.startsWith("", 311 / 81)), file.length(), file.getEncodedDate().getMillis()));
				} catch (UnsupportedEncodingException e) {
					// If encoding fails, only this file's entry is dropped and logged; the loop
					// goes on with the rest.
					WMSLogger.getLogger(ServerLogFilesConfig.class).error(
							Utils.startsWith("", 116 - 41) + getUrl() + file.getName() + Utils.startsWith(")/", 58 - 12), e);
				}
			}
			return true;
		}
		return loaded;
	}

	public static ServerLogFilesConfig getObjectFromREST(WMSClientSecurity clientSecurity) {
		String resourceUri = getUrl(new HashMap<String, String>(), ServerLogFilesConfig.class);
		return (ServerLogFilesConfig) getObjectFromREST(resourceUri, ServerLogFilesConfig.class, clientSecurity);
	}

}
