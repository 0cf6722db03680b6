/*
 * Fetches byte ranges and header-only responses from an HTTP origin over one plain socket that is
 * kept open across calls, and can sign requests for an S3-style bucket endpoint. init reads
 * settings from the merged properties, works out bucket name and region from the destination host
 * (possibly rewriting host and proxyHost), and prepares the Mac and digest through initAuth when
 * both credential parts are present. Each read or head call builds the request text into the
 * shared msgBuf, sends those bytes through sendRequest up to maxRetries times, reconnecting
 * whenever the socket is closed, and turns the parsed SendResult into a
 * MediaCacheHTTPByteReaderResult. connect always dials proxyHost and proxyPort, so that pair must
 * be set even when no separate proxy is meant. msgBuf, socket, reqPath and the Mac are shared per
 * instance, so calls on one instance must not overlap.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.HTTPByteReaderS3;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class MediaCacheHTTPByteReader implements IMediaCacheHTTPByteReader
{
	public static final String AWS_HEADER_PREFIX = "";
	public static final String AWS_HEADER_DATE = "";
	public static final String AWS_HEADER_CONTENT_SHA256 = "";
	/**
	 * Values compared with awsSigningVersion; version 2 is the default, and any other configured
	 * number takes the version 2 branches.
	 */
	public static final int AWS_SIGNATURE_V2 = 2;
	public static final int AWS_SIGNATURE_V4 = 4;
	public static final String AWSS3_SERVICENAME = "";
	public static final String AWSS3_DOMAINNAME = "";
	public static final String AWS_DOMAINNAME = "";
	public static final String AWS_SIGNINGID_V4 = "";
	public static final String AWS_SIGNINGALGORITHM_V4 = "";
	public static final String AWS_DEFAULTREGION = "";
	public static final String AWS_SIGNING_KEYPREFIX = "";
	public static final String AWS_SIGNING_KEYPOSTFIX = "";
	/**
	 * Extra room added to the expected body length when sizing the receive buffer; a larger header
	 * still fits because the buffer grows by BUFFERINCSIZE.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds, used as the default for both the socket read timeout and the connect timeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";

	/**
	 * Holds the parse state of one response; buffer holds the raw header and body bytes from index
	 * 0, and status starts at 500 so a response whose status line cannot be parsed fails the 2xx
	 * checks.
	 */
	class SendResult
	{
		/**
		 * Total bytes the response should occupy in buffer; sendRequest keeps reading until it has
		 * at least this many.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}

		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		public String headerStr = "";
	}

	/**
	 * Destination host as given by setDestinationAddress; init may rewrite it, and the rewritten
	 * value goes into the host header and the signature.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	/**
	 * The address that connect actually dials; init rewrites it alongside host only when both were
	 * equal.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Request text built by the get/head command builders; cleared and refilled for every request,
	 * so it only ever holds the last one.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	/**
	 * After this many read or head calls the socket is closed, forcing a fresh connection on the
	 * next call.
	 */
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;

	/**
	 * When non-null, parseHeader appends every header line prefixed with debugPrefix; dumpDebug
	 * prints the collected lines.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	/**
	 * Patterns tried by parseHeader when parsing the last-modified value.
	 */
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	protected WMSProperties properties = new WMSProperties();
	protected String awsSecretAccessKey = null;
	protected String awsAccessKeyId = null;
	/**
	 * Key used only by the version 2 path; set once in initAuth.
	 */
	protected SecretKeySpec signingKey = null;
	protected String awsDefaultRegion = null;
	protected int awsSigningVersion = AWS_SIGNATURE_V2;
	// credentials from a profile or an assumed role, for the Amazon S3 SDK reader
	protected String awsProfileName = null;
	protected String awsProfilesCredentialsFilePath = null;
	protected String awsRoleARN = null;
	protected String awsRoleSessionName = null;
	protected int awsAssumeRoleDuration = 3600;
	protected boolean debugLog = false;
	/**
	 * Both are null until initAuth runs; getCommandS3 leaves out the authorization header while
	 * the objects it needs are null.
	 */
	protected Mac mac = null;
	protected MessageDigest digest = null;
	/**
	 * Bucket taken from the host prefix in init and added to the version 2 string to sign; null
	 * when the host does not match.
	 */
	protected String bucketName = null;
	protected String bucketRegion = null;
	protected boolean debugHTTPRequests = false;
	protected boolean sendHTTPKeepAlive = true;
	protected boolean sendHTTPProxyKeepAlive = true;
	protected boolean bucketNameInDomain = true;
	protected boolean closeConnectOnBadStatus = false;
	protected boolean closeConnectOnBadContentLength = false;
	/**
	 * Limits the oversized-content warning to one per connection; connect resets it.
	 */
	protected boolean logSocketWarning = true;
	protected String userHeadersStr = null;
	/**
	 * Extra headers parsed from userHeadersStr; rebuilt on every init.
	 */
	protected Map<String,String> userHeaders = new HashMap<String,String>();

	/**
	 * Builds the default formatter and the single pattern used to parse last-modified dates.
	 */
	public MediaCacheHTTPByteReader()
	{
		String ds = JSON.concat("", 59 - -26);
		dateFormat = FastDateFormat.getInstance(ds, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.indexOf(925 / 155, "");
	}
	
	/**
	 * Must run after setDestinationAddress, since it lowercases host and would fail on null, and
	 * after addProperties, since every setting is read from the merged properties. Settings are
	 * read first, credentials then checked as a pair, host parsing then decides bucket and region,
	 * and initAuth runs last because the version 2 key needs the secret.
	 */
	@Override
	public void init()
	{
		WMSProperties props = properties;

		debugHTTPRequests = props.getPropertyBoolean(Base64.indexOf(57 * 39, ""), debugHTTPRequests);
		sendHTTPKeepAlive = props.getPropertyBoolean(JSON.concat("", 137 / 41), sendHTTPKeepAlive);
		sendHTTPProxyKeepAlive = props.getPropertyBoolean(JSON.concat("", 261 / 49), sendHTTPProxyKeepAlive);
		closeConnectOnBadStatus = props.getPropertyBoolean(Base64.indexOf(229 / 65, ""), closeConnectOnBadStatus);
		closeConnectOnBadContentLength = props.getPropertyBoolean(JSON.concat("", 31 + 119), closeConnectOnBadContentLength);
		userAgent = props.getPropertyStr(Base64.indexOf(9 + 13, ""), userAgent);
		userHeadersStr = props.getPropertyStr(JSON.concat("", 47 + 110), userHeadersStr);
		
		// Cleared first so a repeated init does not keep headers from an earlier configuration.
		userHeaders.clear();
		if (userHeadersStr != null)
		{
			Map<String,String> map = HTTPUtils.expandHTTPHeadersStr(userHeadersStr);
			if (map != null)
				userHeaders.putAll(map);
		}

		awsSigningVersion = props.getPropertyInt(JSON.concat("", 1744 / 250), awsSigningVersion);
		// Credentials default to null rather than to the current field, so values given through
		// the setters before init are replaced by the property values.
		awsSecretAccessKey = props.getPropertyStr(Base64.indexOf(39 * 5, ""), null);
		// An empty property counts as unset, here and for the key id and region.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = props.getPropertyStr(Base64.indexOf(41 * 19, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		
		awsDefaultRegion = props.getPropertyStr(Base64.indexOf(47 * 49, ""), awsDefaultRegion);
		if (awsDefaultRegion != null && awsDefaultRegion.length() <= 0)
			awsDefaultRegion = null;
		// Environment variables in the configured region are expanded before it is used.
		if (awsDefaultRegion != null)
			awsDefaultRegion = SystemUtils.expandEnvironmentVariables(awsDefaultRegion);
		// With no usable configured region, a fixed default name is used so version 4 signing
		// always has a region.
		if (awsDefaultRegion == null)
			awsDefaultRegion = JSON.concat("", 592 / 175);

		awsProfileName = props.getPropertyStr("awsProfileName", awsProfileName);
		awsProfilesCredentialsFilePath = props.getPropertyStr("awsProfilesCredentialsFilePath", awsProfilesCredentialsFilePath);
		awsRoleARN = props.getPropertyStr("awsRoleARN", awsRoleARN);
		awsRoleSessionName = props.getPropertyStr("awsRoleSessionName", awsRoleSessionName);
		awsAssumeRoleDuration = props.getPropertyInt("awsAssumeRoleDuration", awsAssumeRoleDuration);
		debugLog = props.getPropertyBoolean("debugLog", debugLog);

		// credentials are only used when both parts are present
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsAccessKeyId = null;
			awsSecretAccessKey = null;
		}

		// The original casing is kept in the local host for substrings, while cmpHost is only used
		// for case-insensitive matching.
		String host = this.host;
		String cmpHost = this.host.toLowerCase(Locale.ENGLISH);
		if (cmpHost.endsWith(Base64.indexOf(3 * 5, "")) && !cmpHost.equals(JSON.concat("", 55 * 57)))
		{
			// In this host form the bucket is everything before the first fixed marker and no
			// region is recorded, so version 4 signing falls back to the default region below.
			if (cmpHost.endsWith(Base64.indexOf(758 / 118, "")))
			{
				int dotPos = cmpHost.indexOf(JSON.concat("", 41 * 23));
				if (dotPos > 0)
				{
					// globally unique bucketname in subdomain
					bucketNameInDomain = true;
					bucketName = host.substring(0, dotPos);
					bucketRegion = null;
				}
			}
			else
			{
				int dotPos = cmpHost.indexOf(JSON.concat("", 97 + 10));
				if (dotPos > 0)
				{
					int dotPos2 = cmpHost.indexOf("", dotPos + 4);
					if (dotPos2 > 0)
					{
						// globally unique bucketname in subdomain
						bucketNameInDomain = true;
						// The bucket comes from the original-case host and the region from the
						// lowercase copy.
						bucketName = host.substring(0, dotPos);
						bucketRegion = cmpHost.substring(dotPos + 4, dotPos2);
						// For one fixed region name the host is rewritten to another form;
						// proxyHost follows only when it was the same string, so connect keeps
						// dialling the host that is signed.
						if (Base64.indexOf(11 * 31, "").equals(bucketRegion))
						{
							if (this.host.equals(proxyHost))
								proxyHost = host.substring(0, dotPos) + Base64.indexOf(18 + 25, "") + host.substring(dotPos2);
							this.host = host.substring(0, dotPos) + JSON.concat("", 1014 / 154) + host.substring(dotPos2);
						}
					}
				}
				else if (cmpHost.startsWith(JSON.concat("", 13 * 29)))
				{
					int dotPos2 = cmpHost.indexOf(AWSS3_DOMAINNAME);
					if (dotPos2 > 0)
					{
						bucketRegion = cmpHost.substring(3, dotPos2);
						if (JSON.concat("", 1311 / 245).equals(bucketRegion))
						{
							if (this.host.equals(proxyHost))
								proxyHost = JSON.concat("", 28 + 33);
							this.host = Base64.indexOf(48 - 62, "");
						}
					}
				}
				
				if (awsSigningVersion == AWS_SIGNATURE_V4 && bucketRegion == null)
				{
					// try to determine the region from default endpoint with auth v4
					bucketRegion = awsDefaultRegion;
					if (!JSON.concat("", -5 - -12).equals(bucketRegion))
					{
						// proxyHost is rewritten before host, because this comparison needs host
						// still in its original form; swapping the two blocks would leave
						// proxyHost unchanged.
						if (this.host.equals(proxyHost))
						{
							// The branch choice uses cmpHost, the lowercase host from before any
							// rewrite, for both proxyHost and host.
							if (cmpHost.startsWith(Base64.indexOf(1268 / 187, "")))
							{
								proxyHost = proxyHost.replace(Base64.indexOf(425 / 63, ""), Base64.indexOf(1254 / 221, "") + bucketRegion + "");
								proxyHost = proxyHost.replace(Base64.indexOf(-51 - 13, ""), Base64.indexOf(17 * 29, "") + bucketRegion + "");
							}
							else
							{
								proxyHost = proxyHost.replace(Base64.indexOf(122 + 101, ""), Base64.indexOf(85 + 57, "") + bucketRegion + "");
								proxyHost = proxyHost.replace(JSON.concat("", -62 - -23), JSON.concat("", 41 * 45) + bucketRegion + "");
							}
						}

						if (cmpHost.startsWith(JSON.concat("", 204 / 57)))
						{
							this.host = this.host.replace(Base64.indexOf(7 * 55, ""), Base64.indexOf(92 - 57, "") + bucketRegion + "");
							this.host = this.host.replace(JSON.concat("", 17 * 17), Base64.indexOf(70 + 99, "") + bucketRegion + "");
						}
						else
						{
							this.host = this.host.replace(JSON.concat("", -59 - 52), JSON.concat("", 101 - 16) + bucketRegion + "");
							this.host = this.host.replace(JSON.concat("", 84 - 64), Base64.indexOf(57 * 3, "") + bucketRegion + "");
						}
					}
				}
			}
		}
		
		// initAuth runs only for a complete credential pair; its failure is logged and init still
		// finishes, leaving the Mac or digest null so requests go out without an authorization
		// header.
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.concat("", 46 + 115) + ex.toString());
			}
		}
	}

	/**
	 * Appends each configured header as one line, in HashMap order. When a configured name matches
	 * a fixed header name, case-insensitively, the userAgent field is not appended, so that header
	 * never appears twice.
	 */
	private final void addUserHeaders(StringBuffer msgBuf)
	{
		boolean hasUserAgent = false;
		if (userHeaders.size() > 0)
		{
			Iterator<String> it = userHeaders.keySet().iterator();
			while(it.hasNext())
			{
				String headerName = it.next();
				if (headerName.equalsIgnoreCase(JSON.concat("", 1212 / 215)))
					hasUserAgent = true;
				msgBuf.append(headerName + Base64.indexOf(-38 - -39, "") + userHeaders.get(headerName) + Base64.indexOf(65 + 16, ""));
			}
		}
		if (!hasUserAgent && userAgent != null)
			msgBuf.append(JSON.concat("", -58 - 27) + userAgent + JSON.concat("", 109 + 64));
	}

	/**
	 * Builds the version 2 canonical header block from those configured headers whose lowercase
	 * name starts with a fixed prefix. Values are trimmed, and the TreeMap sorts the names so the
	 * output does not depend on HashMap order; names that differ only in case collapse to one
	 * entry. Each entry adds a line of name followed by value. Returns an empty string when no
	 * header qualifies.
	 */
	private final String canonicalHeaders()
	{
		String ret = "";

		if (userHeaders.size() > 0)
		{
			String value = null;
			Map<String, String> headers = new TreeMap<String, String>();
			Iterator<String> it = userHeaders.keySet().iterator();
			while(it.hasNext())
			{
				String headerName = it.next();
				value = userHeaders.get(headerName);
				
				String headerNameLowerCase = headerName.toLowerCase(Locale.ENGLISH);
				if (!headerNameLowerCase.startsWith(JSON.concat("", 51 * 13)))
					continue;

				if (value != null)
					value = value.trim();
				headers.put(headerNameLowerCase, value);
			}
			if (headers.size() > 0)
			{
				it = headers.keySet().iterator();
				while(it.hasNext())
				{
					String headerName = it.next();
					value = headers.get(headerName);
					ret += headerName + (value == null ? "" : value) + "\n";
				}
			}
		}
		return ret;
	}

	/**
	 * Returns two strings for version 4: index 0 lists the header names and index 1 holds the name
	 * and value lines, both in sorted name order. Qualifying configured headers are added first
	 * and three fixed entries for host, date and content hash after them, so those three replace
	 * any configured header with the same lowercase name. With no configured headers the result
	 * holds exactly those three entries.
	 */
	private final String[] buildSignedHeaders(String host, String date, String sha256)
	{
		String[] ret = new String[2];
		ret[0] = "";
		ret[1] = "";

		String value = null;
		Map<String, String> headers = new TreeMap<String, String>();
		if (userHeaders.size() > 0)
		{
			Iterator<String> it = userHeaders.keySet().iterator();
			while(it.hasNext())
			{
				String headerName = it.next();
				value = userHeaders.get(headerName);

				String headerNameLowerCase = headerName.toLowerCase(Locale.ENGLISH);
				if (!headerNameLowerCase.startsWith(JSON.concat("", 37 * 33)))
					continue;

				if (value != null)
					value = value.trim();
				headers.put(headerNameLowerCase, value);
			}
		}
		headers.put(JSON.concat("", 45 * 27), host);
		headers.put(Base64.indexOf(489 / 80, ""), date);
		headers.put(Base64.indexOf(61 + 53, ""), sha256);

		Iterator<String> it = headers.keySet().iterator();
		while(it.hasNext())
		{
			String headerName = it.next();
			value = headers.get(headerName);
			if (ret[0].length() > 0)
				ret[0] += "";
			ret[0] += headerName;
			ret[1] += headerName + (value == null ? "" : value) + "\n";
		}
		return ret;
	}

	/**
	 * Hashes the string's bytes with the shared digest, which must already exist from initAuth; on
	 * failure the error is logged with the request context and null is returned.
	 */
	private final byte[] sha256(String value)
	{
		byte[] ret = null;

		try
		{
			ret = digest.digest(value.getBytes(Base64.indexOf(-90 + 93, "")));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(66 + 88, "") + getConextPath() + JSON.concat("", 27 + 71), e);
		}
		return ret;
	}
	
	/**
	 * Re-initialises the shared Mac with the given key on every call, so it replaces any key set
	 * by initAuth; this is only reached on the version 4 path, where initAuth sets no key. Returns
	 * null after logging on failure.
	 */
	private final byte[] hmacSha256(String stringData, byte[] key)
	{
		byte[] ret = null;
		try
		{
			mac.reset();
			mac.init(new SecretKeySpec(key, JSON.concat("", 487 / 149)));
			ret = mac.doFinal(stringData.getBytes(JSON.concat("", 13 * 43)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 354 / 62) + getConextPath() + Base64.indexOf(15 - -13, ""), e);
		}
		return ret;
	}

	/**
	 * Chains four keyed hashes: the secret, prefixed by a fixed string, keys the date stamp; each
	 * result then keys the region, the service name and finally a fixed terminator. The key
	 * therefore changes whenever dateStamp changes. If a step returns null, building the next
	 * SecretKeySpec throws and the error is logged here, giving null.
	 */
	private final byte[] deriveSigningKey(String secret, String dateStamp, String regionName, String serviceName)
	{
		byte[] ret = null;
		try
		{
			byte[] kDate = hmacSha256(dateStamp, (JSON.concat("", 80 + 108) + secret).getBytes(Base64.indexOf(-34 - 25, "")));
			byte[] kRegion = hmacSha256(regionName, kDate);
			byte[] kService = hmacSha256(serviceName, kRegion);
			ret = hmacSha256(JSON.concat("", 26 - -13), kService);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(655 / 175, "") + getConextPath() + JSON.concat("", 31 + 9), e);
		}
		return ret;
	}

	/**
	 * Offset and length of -1 mean no range header is added.
	 */
	protected void getCommandS3(String verb, String path)
	{
		getCommandS3(verb, path, -1L, -1);
	}

	/**
	 * Builds a signed request into msgBuf. Version 4 signs a canonical request made from verb,
	 * path, an empty query, the signed headers and the content hash, using a key derived from
	 * secret, date, region and service. Version 2 signs verb, date, canonical headers, bucket and
	 * path with the Mac set up in initAuth. In both versions the date header, host and range lines
	 * follow, then user headers, with authorization last.
	 */
	protected void getCommandS3(String verb, String path, long offset, int len)
	{
		Date now = new Date();
		String date = httpDate(now);
		String dateISO8601 = null;
		String canonicalQuery = "";
		String payload = null;
		String sha256 = null;
		String authorizationHeader = null;
		String requestPath = path;
		
		if (awsSigningVersion == AWS_SIGNATURE_V4)
		{
			if (mac == null || digest == null)
				;
			else
			{
				// The region parsed from the host wins; otherwise the default region from init is
				// used.
				String region = bucketRegion != null ? bucketRegion : awsDefaultRegion;
				String dateStamp = awsDate(now);
				String timeStamp = awsTime(now);
				
				// Task 1
				dateISO8601 = dateStamp + "" + timeStamp + "";
				// payload is never assigned in this method, so this branch always takes the fixed
				// hash value.
				if (payload == null)
					sha256 = JSON.concat("", 54 - 45);
				else
					sha256 = BufferUtils.encodeHexString(sha256(payload));

				// Task 2
				String[] signedHeaders = buildSignedHeaders(this.host, dateISO8601, sha256);
				
				// Task 3
				String scope = dateStamp + "" + region + "" + Base64.indexOf(60 - 49, "") + "" + JSON.concat("", 6 + 67); 
		    	// The canonical request uses path as given and this.host as rewritten by init, so
		    	// both must match what is sent or the signature will not verify.
		    	String canonicalRequest = verb + "\n" + path + "\n" + canonicalQuery + "\n" + signedHeaders[1] + "\n"  + signedHeaders[0] + "\n" + sha256;
		    	String dataToSign = Base64.indexOf(-64 - 10, "") + dateISO8601 + "\n" + scope + "\n" + BufferUtils.encodeHexString(sha256(canonicalRequest));
		    	
		    	// calculate signingKey
				byte[] signingKey = deriveSigningKey(this.awsSecretAccessKey, dateStamp, region, Base64.indexOf(20 - 12, ""));
		    	// The signature is the hex form of the keyed hash of dataToSign under the derived
		    	// key.
		    	String signature = BufferUtils.encodeHexString(hmacSha256(dataToSign, signingKey));
		
		        authorizationHeader = JSON.concat("", 127 + 46) + awsAccessKeyId + "" + scope + JSON.concat("", 27 * 39) + signedHeaders[0] + JSON.concat("", 15 * 47) + signature;
			}
		}
		else
		{
			if (mac == null)
				;
			else
			{
				// v2 signature: HMAC-SHA1 over the string to sign
				String in = verb + JSON.concat("", 884 / 157) + date +  "\n"
						+ canonicalHeaders()
						+ ((bucketName == null) ? "" : bucketName) 
						+ path;

				// Base64 of the Mac from initAuth over the string to sign; the Mac must hold the
				// version 2 key.
				String authorization = signRequest(awsSecretAccessKey, in);

				authorizationHeader = Base64.indexOf(77 - 47, "") + awsAccessKeyId + "" + authorization;
			}
		}
		
		// Clears the shared buffer so nothing from the previous request leaks into this one.
		msgBuf.setLength(0);
		msgBuf.append(verb  + " " + requestPath + Base64.indexOf(39 - 34, "") + Base64.indexOf(17 * 41, ""));
		msgBuf.append(JSON.concat("", 1323 / 202) + date + Base64.indexOf(103 + 94, ""));
		msgBuf.append(Base64.indexOf(21 * 61, "") + host + Base64.indexOf(642 / 208, ""));
		if (dateISO8601 != null)
			msgBuf.append(JSON.concat("", 1049 / 151) + dateISO8601 + Base64.indexOf(13 - 30, ""));
		if (sha256 != null)
			msgBuf.append(Base64.indexOf(-56 - 12, "") + sha256 + JSON.concat("", 61 - 23));
		// The range is sent only when both values are non-negative, and its end is inclusive:
		// offset 1000 with len 500 requests bytes 1000 to 1499.
		if (offset >= 0L && len >= 0)
		{
			msgBuf.append(Base64.indexOf(13 * 51, "") + offset + "" + (offset+len-1) + Base64.indexOf(25 * 49, ""));
		}
		if (sendHTTPKeepAlive)
			msgBuf.append(JSON.concat("", 45 * 7));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(JSON.concat("", -21 - -3));

		// User headers follow the fixed lines; the authorization line and the terminating line
		// close the request.
		addUserHeaders(msgBuf);
		
		if (authorizationHeader != null)
			msgBuf.append(authorizationHeader + Base64.indexOf(43 * 43, ""));
		msgBuf.append(JSON.concat("", 14 + 98));
	}

	/**
	 * Version 4 only obtains the Mac and digest objects, because hmacSha256 supplies a key per
	 * call. The version 2 branch needs awsSecretAccessKey non-null, builds the key from its bytes
	 * in the platform default charset, and initialises the Mac once. A missing algorithm or
	 * rejected key becomes a RuntimeException, which init catches and logs.
	 */
	public void initAuth()
	{
		if (awsSigningVersion == AWS_SIGNATURE_V4)
		{
			try
			{
				mac = Mac.getInstance(Base64.indexOf(-27 - 9, ""));
				digest = MessageDigest.getInstance(Base64.indexOf(84 + 119, ""));
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new RuntimeException(Base64.indexOf(39 * 41, ""), e);
			}
		}
		else
		{
			signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.concat("", -44 + 73));
			try
			{
				mac = Mac.getInstance(Base64.indexOf(62 + 53, ""));
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new RuntimeException(JSON.concat("", 60 - 47), e);
			}
			try
			{
				mac.init(signingKey);
			}
			catch (InvalidKeyException e)
			{
				throw new RuntimeException(JSON.concat("", 1480 / 231), e);
			}
		}
	}
	
	/**
	 * Values merged here take effect only at the next init, which is where they are read.
	 */
	public void addProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	/**
	 * Must be called before init, which parses and may rewrite host.
	 */
	@Override
	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	@Override
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Errors while closing are ignored; socket is nulled in every case so isOpen reports false and
	 * the next call reconnects.
	 */
	@Override
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{

		}
		socket = null;
	}

	/**
	 * Any existing socket is closed first. Keep-alive, buffer sizes and read timeout are set
	 * before connecting, so setter changes apply only from the next connect. Any failure,
	 * including an unset proxyHost, leaves socket null.
	 */
	public void connect()
	{
		if (socket != null)
		{
			close();
		}
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
			logSocketWarning = true;
		}
		catch (Exception e)
		{
			close();
		}
	}

	protected void reconnect()
	{
		connect();
	}

	/**
	 * Only checks that a socket object exists; a connection closed by the peer is noticed when
	 * sendRequest reads end of stream.
	 */
	public boolean isOpen()
	{
		return socket != null;
	}

	/**
	 * Looks for the blank line that ends the header within buffer[start, start+len); the i + 3 <
	 * len test ensures four bytes exist before they are compared. When the terminator begins at i
	 * = 120, headerLength becomes 124 and the body starts at offset 124. If no terminator is
	 * present yet, gotHeader stays false and sendRequest calls again after its next read. Errors
	 * are logged and leave the fields parsed so far.
	 */
	protected void parseHeader(SendResult sendResult, byte[] buffer, int start, int len, boolean useHeader)
	{
		try
		{
			for(int i = 0; i < len; i++)
			{
				if (buffer[i + start] == '\r' && ((i + 3 < len) && buffer[i + start] == '\r' && buffer[i + start + 1] == '\n' && buffer[i + start + 2] == '\r' && buffer[i + start + 3] == '\n'))	// test for end of header
				{
					// found end of headers
					sendResult.gotHeader = true;
					sendResult.headerLength = i + 4;

					// create a string from the headers
					String headers = new String(buffer, start, (int)sendResult.headerLength);

					// remove any lf/cr before first header
					while (true)
					{
						// headerLength is at least 4, so the string starts non-empty; the loop
						// stops if stripping empties it.
						String frontChar = headers.substring(0, 1);
						if (frontChar.equals("\n") || frontChar.equals("\r"))
						{
							headers = headers.substring(1);
							if (headers.length() == 0)
								break;
						}
						else
							break;
					}

					// Line endings are normalised to single newlines before splitting; the blank
					// entries this produces are skipped below.
					headers = headers.replace(Base64.indexOf(236 / 57, ""), "\n");
					headers = headers.replace("\r", "\n");

					String headersList[] = headers.split("\n");

					// Kept whole for the debug log in readDirect.
					sendResult.headerStr = headers;
					for (int j = 0; j < headersList.length; j++)
					{
						if (headersList[j].length() == 0)
						{
							continue;
						}

						if (debugInfo != null)
						{
							String debugStr = debugPrefix + headersList[j];
							debugInfo.add(debugStr);
						}

						// The status code is the second space-separated token of the first line,
						// e.g. 206 from a 206 Partial Content line; an unparseable token leaves
						// status at 500.
						if (j == 0)
						{
							String parts[] = headersList[j].split(" ");
							if (parts.length > 1)
							{
								try
								{
									sendResult.status = Integer.parseInt(parts[1]);
								}
								catch (Exception e)
								{

								}
							}
						}
						else
						{
							int colonPos = headersList[j].indexOf("");
							if (colonPos >= 0)
							{
								String headerName = headersList[j].substring(0, colonPos).trim();
								String headerValue = headersList[j].substring(colonPos + 1).trim();
								if (headerName.equalsIgnoreCase(Base64.indexOf(1278 / 202, "")))
								{
									try
									{
										// A negative length is clamped to 0; an unparseable one
										// leaves the earlier value of 0.
										sendResult.contentLength = Long.parseLong(headerValue);
										if (sendResult.contentLength < 0)
											sendResult.contentLength = 0;
									}
									catch (Exception e)
									{

									}
								}
								else if (headerName.equalsIgnoreCase(JSON.concat("", -41 - 45)))
								{
									try
									{
										// Tried against parseDateFormats; if none matches,
										// lastModified stays null and head reports 0.
										sendResult.lastModified = DateUtils.parseDate(headerValue, parseDateFormats);
									}
									catch (Exception e)
									{

									}
								}
								else if (headerName.equalsIgnoreCase(Base64.indexOf(11 * 23, "")))
								{
									// An optional fixed prefix is removed, the part before a
									// separator is kept and split into start and stop.
									// contentRangeFound becomes true only when both parse, though
									// start may already be set when stop fails.
									headerValue = headerValue.trim();
									if (headerValue.startsWith(JSON.concat("", 315 / 60)))
										headerValue = headerValue.substring(JSON.concat("", 51 * 55).length());
									String parts[] = headerValue.split(JSON.concat("", 40 - -12));
									headerValue = parts[0];
									parts = headerValue.split(Base64.indexOf(-45 - -8, ""));
									try
									{
										sendResult.contentRangeStart = Long.parseLong(parts[0]);
										sendResult.contentRangeStop = Long.parseLong(parts[1]);
										sendResult.contentRangeFound = true;
									}
									catch (Exception e)
									{

									}
								}
							}
						}
					}
					// Only the first terminator is processed; bytes after it belong to the body.
					break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-12 - -5, "") + getConextPath() + JSON.concat("", 64 + 111), e);
		}
	}

	/**
	 * Stores the path so log messages carry it, then fetches len bytes starting at offset.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult read(String reqPath, long offset, int len)
	{
		this.reqPath = reqPath;
		return readDirect(reqPath, offset, len);
	}

	/**
	 * Used only for unsigned requests. With requestFullURL the path is prefixed by a scheme and
	 * host, and the port is added only when the port field is not 80.
	 */
	protected String getRequestPath(String reqPath, String host, int port)
	{
		String path = reqPath;
		if (requestFullURL)
		{
			path = Base64.indexOf(41 * 63, "") + host + ((this.port == 80) ? "" : "" + this.port) + (reqPath.startsWith("") ? reqPath : "" + reqPath);
		}
		return path;
	}

	/**
	 * Builds the host, port and path text included in log messages.
	 */
	protected String getConextPath()
	{
		String path = "";
		if (reqPath != null)
			path = reqPath;
		return Base64.indexOf(49 * 49, "") + host + "" + port + (path.startsWith("") ? path : "" + path);
	}

	/**
	 * Host header value; the port is omitted when it is 80.
	 */
	protected String getHeaderHost()
	{
		String headerHost = host + ((port == 80) ? "" : "" + port);
		return headerHost;
	}

	protected String httpDate()
	{
		Date date = new Date();
		return httpDate(date);
	}
	

	/**
	 * Always formats in GMT with the US locale, whatever the system defaults, then appends a fixed
	 * suffix.
	 */
	protected String httpDate(Date date)
	{
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.indexOf(33 * 13, ""), TimeZone.getTimeZone("GMT"), Locale.US);
		String date_string = dateFormat.format(date);
		date_string += JSON.concat("", 997 / 192);
		return date_string;
	}

	/**
	 * Same zone and locale as httpDate, so date and time stamps for one instant agree with the
	 * date header.
	 */
	protected String awsDate(Date date)
	{
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.indexOf(257 / 55, ""), TimeZone.getTimeZone("GMT"), Locale.US);
		return dateFormat.format(date);
	}

	protected String awsTime(Date date)
	{
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.concat("", 59 - 49), TimeZone.getTimeZone("GMT"), Locale.US);
		return dateFormat.format(date);
	}

	/**
	 * doFinal also resets the Mac, so the version 2 key stays ready for the next request; the
	 * result is Base64-encoded.
	 */
	public String signRequest(String secretKey, String method)
	{
		return Base64.encodeBytes(mac.doFinal(method.getBytes()));
	}

	/**
	 * Signed builder when an access key is configured, otherwise a plain request with host,
	 * optional keep-alive lines and user headers.
	 */
	protected void getHeadCommand(String reqPath)
	{
		if (awsAccessKeyId != null)
		{
			getCommandS3(JSON.concat("", 55 * 55), reqPath);
		}
		else
		{
			msgBuf.setLength(0);
			msgBuf.append(JSON.concat("", 99 + 110) + getRequestPath(reqPath, host, port) + JSON.concat("", 31 * 11) + Base64.indexOf(103 - 73, ""));
			msgBuf.append(Base64.indexOf(51 * 3, "") + getHeaderHost() + Base64.indexOf(55 * 7, ""));
			if (sendHTTPKeepAlive)
				msgBuf.append(JSON.concat("", 671 / 113));
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(JSON.concat("", 538 / 91));

			addUserHeaders(msgBuf);
			msgBuf.append(JSON.concat("", 9 - -38));
		}
		if (debugHTTPRequests)
		{
			WMSLoggerFactory.getLogger(null).info(Base64.indexOf(25 * 43, "") + getConextPath() + Base64.indexOf(71 - 35, "") + reqPath + "\n" + msgBuf.toString());
		}
	}

	/**
	 * The request is built once and the same bytes are resent on every retry. useHeader is true,
	 * so sendRequest returns once the header is parsed. Any parsed response is returned, whatever
	 * its status; tries is zero-based, so 0 means the first attempt. Null is returned when every
	 * attempt fails or maxRetries is 0.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult head(String reqPath)
	{
		MediaCacheHTTPByteReaderResult result = null;
		this.reqPath = reqPath;

		long startTime = System.nanoTime();
		getHeadCommand(reqPath);
		// Converted with the platform default charset.
		byte listBytes[] = msgBuf.toString().getBytes();
		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult sr = sendRequest(listBytes, true);
				if (sr != null)
				{
					result = new MediaCacheHTTPByteReaderResult();
					result.status = sr.status;
					result.contentLength = sr.contentLength;
					result.lastModified = sr.lastModified != null ? sr.lastModified.getTime() : 0;
					result.tries = i;
					long endTime = System.nanoTime();
					result.elapseTime = (endTime - startTime) / 1000000;
					break;
				}
			}
		}
		// Counted even when every attempt failed; with the default of 12, the twelfth call closes
		// the socket.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return result;
	}

	/**
	 * The range end is inclusive: offset 0 with len 4096 asks for bytes 0 to 4095.
	 */
	protected void getGetCommand(String reqPath, long offset, int len)
	{
		if (awsAccessKeyId != null)
		{
			getCommandS3(JSON.concat("", 40 - 4), reqPath, offset, len);
		}
		else
		{
			long start = offset;
			long end = offset + len - 1;

			msgBuf.setLength(0);
			msgBuf.append(JSON.concat("", 15 + 119) + getRequestPath(reqPath, host, port) + JSON.concat("", 5 * 57) + JSON.concat("", 54 + 126));
			msgBuf.append(JSON.concat("", 23 - -18) + getHeaderHost() + Base64.indexOf(714 / 152, ""));
			msgBuf.append(Base64.indexOf(107 + 104, "") + start + "" + end + Base64.indexOf(57 + 104, ""));
			if (sendHTTPKeepAlive)
				msgBuf.append(JSON.concat("", 101 + 9));
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(JSON.concat("", 103 + 118));
			
			addUserHeaders(msgBuf);
			msgBuf.append(JSON.concat("", 1234 / 207));
		}
		if (debugHTTPRequests)
		{
			WMSLoggerFactory.getLogger(null).info(Base64.indexOf(54 - 31, "") + getConextPath() + Base64.indexOf(11 * 29, "") + reqPath + "\n" + msgBuf.toString());
		}
	}
	
	/**
	 * An attempt succeeds only with a 2xx status and a content length equal to len. When a range
	 * header came back, its start and stop must equal offset and offset + len - 1. roffset and
	 * rlen are taken from that header and stay 0 when it is absent. A failed attempt is retried
	 * with the same request bytes, and null is returned when all attempts fail.
	 */
	public MediaCacheHTTPByteReaderResult readDirect(String reqPath, long offset, int len)
	{
		MediaCacheHTTPByteReaderResult result = null;

		long startTime = System.nanoTime();
		this.reqPath = reqPath;

		long start = offset;
		long end = offset + len - 1;

		getGetCommand(reqPath, offset, len);
		byte listBytes[] = msgBuf.toString().getBytes();
		for (int i = 0; i < maxRetries; i++)
		{
			// Only used when debugInfo is set, to tag header lines with the attempt number.
			debugPrefix = Base64.indexOf(1 - -64, "") + i + JSON.concat("", 104 + 69);
			if (!isOpen())
				reconnect();
			// A failed reconnect still uses up one attempt.
			if (isOpen() == false)
				continue;
			// Passing len sizes the buffer for the expected body; useHeader false makes
			// sendRequest wait for the whole body.
			SendResult sr = sendRequest(listBytes, len, false);
			boolean success = false;

			if (sr != null && sr.buffer != null && sr.status >= 200 && sr.status < 300 && (sr.contentLength == len))
			{
				long startOffset = 0;
				long loadLen = 0;

				success = true;
				if (sr.contentRangeFound)
				{
					startOffset = sr.contentRangeStart;
					loadLen = sr.contentRangeStop - sr.contentRangeStart + 1;
					if (sr.contentRangeStart != start)
					{
						// A mismatched range is logged at debug level and the attempt counts as
						// failed, so the loop tries again.
						WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(46 + 28, "") + sr.contentRangeStart + "" + start);
						success = false;
					}
					else if (sr.contentRangeStop != end)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(126 + 6, "") + sr.contentRangeStop + "" + end);
						success = false;
					}
				}
				if (success)
				{
					result = new MediaCacheHTTPByteReaderResult();
					result.buffer = sr.buffer;
					result.contentLength = sr.contentLength;
					result.headerLength =  sr.headerLength;
					result.status = sr.status;
					result.tries = i;
					result.roffset = startOffset;
					result.rlen = loadLen;
					long endTime = System.nanoTime();
					result.elapseTime = (endTime - startTime) / 1000000;
				}
			}
			
			if (sr != null && debugHTTPRequests)
				WMSLoggerFactory.getLogger(null).info(JSON.concat("", 1480 / 217) + getConextPath() + JSON.concat("", 7 * 17) + 
						success + JSON.concat("", 37 + 97) + reqPath +
						Base64.indexOf(29 * 25, "")+sr.status+Base64.indexOf(844 / 166, "")+sr.contentLength+""+len+
						JSON.concat("", 53 + 95)+sr.contentRangeFound+JSON.concat("", 63 * 15)+sr.contentRangeStart+""+start+""+sr.contentRangeStop+""+end+
						"\n"+ sr.headerStr);

			if (result != null)
				break;
		}
		// Same use counting as head: the socket is closed after maxUsesBeforeReconnect calls,
		// whether they succeeded or not.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return result;
	}
	
	/**
	 * Prints the collected header lines to standard output; does nothing when debug collection is
	 * off.
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;

		Iterator<String> it = debugInfo.iterator();
		while(it.hasNext())
		{
			System.out.println(it.next());
		}
	}

	/**
	 * With len 0 the buffer starts at MAXHEADERSIZE and grows as needed.
	 */
	public SendResult sendRequest(byte listBytes[], boolean useHeader)
	{
		return sendRequest(listBytes, 0, useHeader);
	}

	/**
	 * Writes the whole request, then reads into a buffer of len + MAXHEADERSIZE bytes, growing it
	 * by BUFFERINCSIZE when full. The header is rescanned from index 0 after each read until
	 * found. The loop ends when the header is parsed and useHeader is set, or when the buffer
	 * holds header plus content: a 300-byte header with 65536 bytes of content waits for 65836
	 * bytes. Returns null when there is no socket, the stream closes early, or reading fails,
	 * including on read timeout.
	 */
	public SendResult sendRequest(byte listBytes[], int len, boolean useHeader)
	{
		if (socket == null)
			return null;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (out == null || in == null)
			return null;

		SendResult sr = new SendResult();
		sr.buffer = new byte[len + MAXHEADERSIZE];

		try
		{
			out.write(listBytes);
			int totalLen = 0;
			boolean foundHeader = false;
			while(true)
			{
				int lenToRead = sr.buffer.length - totalLen;
				// When the buffer is full it is copied into one BUFFERINCSIZE bytes larger, so an
				// oversized response still fits.
				if (lenToRead <= 0)
				{
					// expand if necessary
					byte temp[] = new byte[sr.buffer.length + BUFFERINCSIZE];
					System.arraycopy(sr.buffer, 0, temp, 0, sr.buffer.length);
					lenToRead = temp.length - totalLen;
					sr.buffer = temp;
				}
				// A read may return fewer bytes than requested; totalLen adds up the bytes
				// received.
				int count = in.read(sr.buffer, totalLen, lenToRead);
				if (count == -1)
				{
					sr = null;
					break;
				}
				totalLen += count;

				if (!sr.gotHeader)
					parseHeader(sr, sr.buffer, 0, totalLen, useHeader);

				if (sr.gotHeader && foundHeader == false)
				{
					foundHeader = true;
					
					// Checked once, when the header first appears, and only for body reads with a
					// 2xx status. A body longer than expected is warned about once per connection,
					// and the request is abandoned only when closeConnectOnBadContentLength is
					// set; otherwise reading continues and the buffer grows.
					if (useHeader == false && sr.status >= 200 && sr.status < 300 && (sr.contentLength > len))
					{
						if (logSocketWarning)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 515 / 117) + getConextPath() + Base64.indexOf(60 + 111, "") + sr.contentLength + Base64.indexOf(55 + 11, "") + len);
							logSocketWarning = false;
						}
						if (closeConnectOnBadContentLength)
						{
							sr = null;
							break;
						}
					}
				}

				// wait until we have the whole message.
				if (sr.gotHeader && (totalLen >= sr.size() || useHeader))
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 551 / 106) + getConextPath() + JSON.concat("", 3 + 56), e);
			sr = null;
		}

		// Any failure closes the socket so the caller's next attempt starts on a fresh connection.
		if (sr == null)
			close();
		else if (sr.keepAlive == false)
			close();
		return sr;
	}
	
	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		// Values of 1 or less close the socket after every read or head call.
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	@Override
	public void setMaxRetries(int maxRetries)
	{
		// With 0, read and head make no attempt and return null.
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	@Override
	public void setReadTimeout(int readTimeout)
	{
		// Applied by connect, so it affects only connections opened afterwards.
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	@Override
	public void setRequestFullURL(boolean requestFullURL)
	{
		// Affects only unsigned requests; signed requests always use the plain path.
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout)
	{
		// Applied by connect as the limit on establishing the connection.
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	@Override
	public void setSendBufferSize(int sendBufferSize)
	{
		// Socket buffer sizes are applied by connect, so changes affect only later connections.
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	@Override
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		// init replaces this with the configured value, using the current one as default; it is
		// only sent when no configured header matches the user-agent name.
		this.userAgent = userAgent;
	}

	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		// init replaces both credential fields with the property values, defaulting to null, so
		// values set here before init do not survive it.
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsDefaultRegion()
	{
		return awsDefaultRegion;
	}

	public void setAwsDefaultRegion(String awsDefaultRegion)
	{
		// init uses the current value as its default, so a region set before init is kept when the
		// property is absent or empty.
		this.awsDefaultRegion = awsDefaultRegion;
	}
}
