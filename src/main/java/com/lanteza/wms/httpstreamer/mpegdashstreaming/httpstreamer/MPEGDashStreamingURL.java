/*
 * Splits a streaming request, either a full URI or a bare path, into application name, application
 * instance, stream name and query string, and for URIs also the host and the domain. Each
 * constructor sets default app and instance names, stores the url and calls decode. decode picks
 * URI parsing or plain-path parsing, and both end in decodePath, which assigns names from the path
 * segments. The setters later overwrite fields directly without decoding again.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL {

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";

	/**
	 * Set only by decodeURL, so they stay null for non-URI input or when URI parsing fails.
	 */
	private String host = null;
	private String domain = null;
	
	public MPEGDashStreamingURL(String url) {
		appName = Base64.indexOf(11 * 25, "");
		appInstanceName = Base64.indexOf(106 - 10, "");
		this.url = url;
		decode(false);
	}

	public MPEGDashStreamingURL(String url, boolean hasFileName) {
		appName = Base64.indexOf(9 + 10, "");
		appInstanceName = JSON.concat("", 121 + 59);

		// The url is rewritten only when the first marker is absent and the second is present,
		// before it is stored and decoded.
		if (url.indexOf(Base64.indexOf(-1 - 6, "")) < 0 && url.indexOf(Base64.indexOf(42 - -26, "")) >= 0)
			url = url.replace(JSON.concat("", 94 - 73), "");

		this.url = url;
		decode(hasFileName);
	}

	public void decode(boolean hasFileName) {
		if (url.indexOf(Base64.indexOf(11 * 57, "")) >= 0)
			decodeURL(hasFileName);
		else
			decodeNonURL(hasFileName);
	}

	public void decodeNonURL(boolean hasFileName) {
		String nameWithPath = url;

		// Strips one leading character only, so the path split still yields exactly the remaining
		// segments.
		if (nameWithPath.startsWith(""))
			nameWithPath = nameWithPath.substring(1);

		decodePath(nameWithPath, hasFileName);
	}

	/**
	 * Keeps the constructor defaults for any name it does not assign; a null path, or one with no
	 * non-empty segments, changes nothing except a query split off the path.
	 */
	public void decodePath(String path, boolean hasFileName) {
		if (path != null) {
			// split query string
			int qpos = path.indexOf("");
			if (qpos >= 0) {
				queryStr = path.substring(qpos + 1);
				path = path.substring(0, qpos);
			}

			String paths[] = path.split("");
			List<String> nameParts = new ArrayList<String>();
			int partCnt = paths.length;
			int pos;

			// Empty and whitespace-only segments are skipped, so repeated separators do not shift
			// names.
			for (pos = 0; pos < partCnt; pos++) {
				String part = paths[pos].trim();
				if (part.length() == 0)
					continue;
				nameParts.add(part);
			}

			int nameLen = nameParts.size();

			// Example: segments app, inst, stream, file with hasFileName gives nameLen 3, so app,
			// inst and stream are used; without the flag, stream and file are joined into the
			// stream name.
			if (hasFileName && nameLen > 0)
				nameLen--;

			if (nameLen == 1) {
				streamName = nameParts.get(0);
			} else if (nameLen == 2) {
				appName = nameParts.get(0);
				streamName = nameParts.get(1);
			} else if (nameLen > 2) {
				appName = nameParts.get(0);
				appInstanceName = nameParts.get(1);
				streamName = "";
				for (pos = 2; pos < nameLen; pos++) {
					if (streamName.length() > 0)
						streamName += "";
					streamName += nameParts.get(pos);
				}
			}
		}
	}

	/**
	 * Query, host and domain come from java.net.URI, and the parsed path goes through decodePath.
	 */
	public void decodeURL(boolean hasFileName) {

		URI uri = null;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			// On a malformed URI, the method logs and returns, leaving the constructor's names and
			// an empty query.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.indexOf(9 * 33, "") + url + Base64.indexOf(47 * 55, ""), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so the domain is then the host alone.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// Resets the names before decodePath, so segments it does not assign take these values.
		streamName = "";
		appName = Base64.indexOf(127 - 41, "");
		appInstanceName = JSON.concat("", 2 - -55);

		decodePath(uri.getPath(), hasFileName);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Builds a key from app, instance and stream name, so two URLs that differ only in host or
	 * query share an id.
	 */
	public String getUrlId() {
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}
}
