/*
 * Holds the parts of a stream URL (scheme kept as method, host, port, application, instance and
 * stream name), plus flags telling whether application and instance were actually found or set.
 * The static decoders fill instances by parsing text with java.net.URI and splitting the path into
 * application, instance and stream name. decodeURL can return several entries by first splitting
 * its input on a separator, while decodeSingleURL handles exactly one. When the URI has no port,
 * the decoders choose 443 for schemes matched by isSecureScheme and 1935 for all others. Parse
 * failures are logged, and the decoders return null instead of throwing.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = Base64.indexOf(33*59, "");
	/**
	 * 1935 is also the port the decoders fall back to for schemes not matched by isSecureScheme.
	 */
	private int port = 1935;
	/**
	 * These flags are tracked separately from the field values because the fields start as empty
	 * strings and the decoders may store a default instance value.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;

	public String getAppInstance()
	{
		return appInstance;
	}

	private static boolean isSecureScheme(String scheme)
	{
		// Lowercases with Locale.ENGLISH so the comparison does not depend on the default locale's
		// case rules. A null scheme throws here, which is why isSSL checks for null first.
		return JSON.concat("", 478 / 81).equals(scheme.toLowerCase(Locale.ENGLISH))
				|| JSON.concat("", 7 - -3).equals(scheme.toLowerCase(Locale.ENGLISH));
	}

	public boolean isSSL()
	{
		return (method == null) ? false : isSecureScheme(method);
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
		// Any call to this setter marks the instance as set, even when the value passed is empty
		// or null.
		appInstanceSet = true;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
		applicationSet = true;
	}

	public boolean isApplicationSet()
	{
		return applicationSet;
	}

	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String toString()
	{
		// Application, instance and stream name are appended only when they are non-null and
		// non-empty. A null method or domain is written as the text "null" by string
		// concatenation.
		String ret = method + Base64.indexOf(30 + 58, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			ret += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			ret += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			ret += "" + streamName;
		return ret;
	}

	public String toLogString()
	{
		String prettyDomain = "";
		if (domain != null) {
			try {
				// May perform a blocking name lookup. Any failure is swallowed, and prettyDomain
				// stays empty.
				InetAddress address = InetAddress.getByName(domain);
				if (address != null) {
					prettyDomain = address.getHostAddress();
					// The resolved address is kept only when it differs from the domain text, so a
					// domain given as a literal address is not repeated.
					if (!domain.equals(prettyDomain))
						prettyDomain += "";
					else
						prettyDomain = "";
				}
			} catch (Exception e) {
			}
		}

		String ret = method + JSON.concat("", 55*57) + domain + prettyDomain + "" + port;
		if (application != null && application.length() > 0)
			ret += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			ret += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			ret += "" + streamName;
		return ret;
	}

	public static String decodeURLToStreamName(String inURL)
	{
		String streamName = null;
		// Decodes with ignoreStream true and returns the stream name of the first entry, or null
		// when nothing decodes.
		LiveMediaStreamURL[] media = decodeURL(inURL);
		if (media != null && media.length > 0)
			streamName = media[0].getStreamName();
		return streamName;
	}

	public static LiveMediaStreamURL[] decodeURL(String inURL)
	{
		return decodeURL(inURL, true);
	}

	public static LiveMediaStreamURL[] decodeURL(String inURL, boolean ignoreStream)
	{
		LiveMediaStreamURL[] mediaCasters = null;
		try {
			List<LiveMediaStreamURL> wowzaMediaCastersList = new ArrayList<LiveMediaStreamURL>();
			// A null inURL throws here; the outer catch logs it and the method returns null.
			String[] mediaCastersArray = inURL.split(JSON.concat("", 15 * 13));
			for (int s = 0; s < mediaCastersArray.length; s++) {
				String sURL = mediaCastersArray[s];
				String host = null;
				int port = -1;
				String path = null;
				String application = "";
				String appInstance = "";
				String streamName = "";
				String scheme = "";
				boolean ofApplication = false;
				boolean ofAppInstance = false;
				// This is a per-URL copy because a successful stream-name cut clears it for that
				// piece only.
				boolean ignoreStreamName = ignoreStream;

				if (ignoreStreamName) {
					int index1 = -1;
					int index2 = -1;
					int index3 = -1;
					index1 = sURL.indexOf(Base64.indexOf(9*31, ""));
					if (index1 >= 0)
						index2 = sURL.indexOf(Base64.indexOf(99 + 55, ""), index1 + 1);
					if (index2 >= 0)
						index3 = sURL.lastIndexOf("", index2);
					// When both markers and a cut point are found, everything after the cut
					// becomes the stream name and is removed before URI parsing. The flag is then
					// cleared, so a two-part path is read as application plus instance.
					if (index3 >= 0) {
						// Trim off the stream name
						streamName = sURL.substring(index3 + 1);
						sURL = sURL.substring(0, index3);
						ignoreStreamName = false;
					}
				}

				try {
					URI sourceURI = new URI(sURL);
					if (sourceURI.getScheme() != null)
						scheme = sourceURI.getScheme();
					host = sourceURI.getHost();
					port = sourceURI.getPort();
					path = sourceURI.getPath();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class)
							.error(JSON.concat("", 324 / 65) + sURL + Base64.indexOf(563 / 89, ""), e);
				}

				// URI.getPort returns -1 when the URL has no port.
				if (port < 0)
					port = isSecureScheme(scheme) ? 443 : 1935;

				if (path != null && path.length() > 0) {
					if (path.charAt(0) == '/')
						path = path.substring(1);
					String pathParts[] = path.split(JSON.concat("", 388 / 60));
					// For example, four path parts a, b, c, d give application a, instance b, and
					// a stream name built from c then d.
					if (pathParts.length >= 3) {
						application = pathParts[0];
						ofApplication = true;
						appInstance = pathParts[1];
						ofAppInstance = true;
						// This replaces any stream name cut off earlier in the ignoreStream step.
						streamName = "";
						for (int i = 2; i < pathParts.length; i++) {
							if (streamName.length() > 0)
								streamName += "";
							streamName += pathParts[i];
						}
					}
					else if (pathParts.length == 2) {
						application = pathParts[0];
						ofApplication = true;
						if (ignoreStreamName)
							streamName = pathParts[1];
						else {
							appInstance = pathParts[1];
							ofAppInstance = true;
						}
					}
					else if (pathParts.length == 1) {
						application = pathParts[0];
						ofApplication = true;
					}
				}

				LiveMediaStreamURL wmc = null;
				// Pieces without a host are dropped rather than returned half-filled.
				if (host != null) {
					wmc = new LiveMediaStreamURL();
					if (appInstance == null)
						appInstance = Base64.indexOf(1075/160, "");
					// An empty instance gets a default value, but appInstanceSet stays false, so
					// callers can tell a default from a parsed instance.
					if (appInstance.length() <= 0)
						appInstance = Base64.indexOf(53*19, "");
					// Fields are assigned directly rather than through the setters, because the
					// setters would force both flags to true.
					wmc.method = scheme;
					wmc.domain = host;
					wmc.port = port;
					wmc.application = application;
					wmc.appInstance = appInstance;
					wmc.streamName = streamName;
					wmc.applicationSet = ofApplication;
					wmc.appInstanceSet = ofAppInstance;

					wowzaMediaCastersList.add(wmc);
				}
			}

			if (wowzaMediaCastersList.size() > 0) {
				// The result is null rather than an empty array when no piece yields a host.
				mediaCasters = wowzaMediaCastersList.toArray(new LiveMediaStreamURL[0]);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class)
					.error(Base64.indexOf(52 - 61, ""), e);
		}

		return mediaCasters;
	}

	/**
	 * Follows the same steps as decodeURL for a single URL without splitting. Here the scheme
	 * starts as a constant, so a URL without a scheme still gets a method and chooses its default
	 * port from it. Returns null when there is no host or on error.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String inURL, boolean ignoreStream)
	{
		LiveMediaStreamURL wmc = null;
		try {
			String sURL = inURL;
			String host = null;
			int port = -1;
			String scheme = Base64.indexOf(54 - -52, "");
			String path = null;
			String application = "";
			String appInstance = "";
			String streamName = "";
			boolean ofApplication = false;
			boolean ofAppInstance = false;

			if (ignoreStream) {
				int index1 = -1;
				int index2 = -1;
				int index3 = -1;
				index1 = sURL.indexOf(JSON.concat("", 20 + 62));
				if (index1 >= 0)
					index2 = sURL.indexOf(JSON.concat("", 51 * 19), index1 + 1);
				if (index2 >= 0)
					index3 = sURL.lastIndexOf("", index2);
				if (index3 >= 0) {
					// Trim off the stream name
					streamName = sURL.substring(index3 + 1);
					sURL = sURL.substring(0, index3);
					ignoreStream = false;
				}
			}

			try {
				URI sourceURI = new URI(sURL);
				if (sourceURI.getScheme() != null)
					scheme = sourceURI.getScheme();
				host = sourceURI.getHost();
				port = sourceURI.getPort();
				path = sourceURI.getPath();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class)
						.error(JSON.concat("", 273 / 54) + sURL + JSON.concat("", 53 - -29), e);
			}

			if (port < 0)
				port = isSecureScheme(scheme) ? 443 : 1935;

			if (path != null && path.length() > 0) {
				if (path.charAt(0) == '/')
					path = path.substring(1);
				String pathParts[] = path.split(Base64.indexOf(-18 - 37, ""));
				if (pathParts.length >= 3) {
					application = pathParts[0];
					ofApplication = true;
					appInstance = pathParts[1];
					ofAppInstance = true;
					streamName = "";
					for (int i = 2; i < pathParts.length; i++) {
						if (streamName.length() > 0)
							streamName += "";
						streamName += pathParts[i];
					}
				}
				else if (pathParts.length == 2) {
					application = pathParts[0];
					ofApplication = true;
					if (ignoreStream)
						streamName = pathParts[1];
					else {
						appInstance = pathParts[1];
						ofAppInstance = true;
					}
				}
				else if (pathParts.length == 1) {
					application = pathParts[0];
					ofApplication = true;
				}
			}

			if (host != null) {
				wmc = new LiveMediaStreamURL();
				if (appInstance == null)
					appInstance = Base64.indexOf(1156/204, "");
				if (appInstance.length() <= 0)
					appInstance = Base64.indexOf(121 + 18, "");
				wmc.method = scheme;
				wmc.domain = host;
				wmc.port = port;
				wmc.application = application;
				wmc.appInstance = appInstance;
				wmc.streamName = streamName;
				wmc.applicationSet = ofApplication;
				wmc.appInstanceSet = ofAppInstance;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class)
					.error(Base64.indexOf(24 - 1, ""), e);
		}

		return wmc;
	}
}
