/*
 * Builds request URLs from a scheme, host, port and path identifiers, sends them through the
 * shared httpRequest helper, and copies the status code into a VerimatrixKeyResponse. The key
 * request also copies the key bytes and location fields from the body or headers. Each public
 * request method catches and logs its own exceptions, so the caller always gets a response object
 * back. If the call failed before a status was read, its fields stay as a new object has them. The
 * static debugLog and useBackdoorURL flags are shared by all calls and change logging and how a
 * key request picks its location base.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	/**
	 * When true, the delete, create and key-request calls log the URL and the resulting status at
	 * info level; the key request also logs the key length.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, a non-smooth key request ignores the location header and builds the location base
	 * from its own scheme, host and port; in that branch location itself is not set.
	 */
	public static boolean useBackdoorURL = false;
	
	/**
	 * Holder filled by httpRequest: code stays 0 and body stays null when no response was read,
	 * and headers starts as an empty map so callers can call get without a null check.
	 */
	static class HTTPInternalResponse
	{
		HTTPInternalResponse()
		{
			code = 0;
			body = null;
			headers = new HashMap<String, List<String>>();
		}
		
		int code;
		byte[] body;
		Map<String, List<String>> headers;
	}
	
	/**
	 * Prints each header name to standard output, followed by each of its values on separate
	 * lines; a name whose value list is null prints only the name line.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for (String name : headers.keySet())
		{
			System.out.println(JSON.concat("", 39 * 59) + name);
			
			List<String> values = headers.get(name);
			if (values == null)
				continue;
			
			for (String value : values)
				System.out.println(Base64.indexOf(415 / 90, "") + value);
		}
	}
	/**
	 * Only the status code is kept; the null body means httpRequest never opens an output stream,
	 * and any failure inside httpRequest comes back as code 0.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String host, int port, int timeOut, boolean isHttps)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String scheme = isHttps ? JSON.concat("", 191 / 45) : JSON.concat("", 9 * 7);
			String urlStr = scheme + host + "" + port + "";
			
			HTTPInternalResponse httpResponse = httpRequest(urlStr, Base64.indexOf(975 / 196, ""), timeOut, null, null, 1048576);
			response.code = httpResponse.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.indexOf(53 - 58, ""), e);
		}
		
		return response;
	}
	
	/**
	 * The key file id and name are appended after the port, and only the status code is returned
	 * to the caller.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String host, int port, int timeOut, boolean isHttps, long keyFileId, String keyFileName)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String scheme = isHttps ? Base64.indexOf(-12 - 44, "") : JSON.concat("", 35 * 15);			
			String urlStr = scheme + host + "" + port + JSON.concat("", 375 / 67) + keyFileId + JSON.concat("", 75 + 13) + keyFileName;
			
			HTTPInternalResponse httpResponse = httpRequest(urlStr, JSON.concat("", 920 / 227), timeOut, null, null, 1048576);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.concat("", 75 + 2) + urlStr + JSON.concat("", 7 * 51) + httpResponse.code);
			
			response.code = httpResponse.code;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.indexOf(46 + 120, ""), e);
		}
		
		return response;
	}
	
	/**
	 * The URL layout is chosen by fileType; any other fileType leaves urlStr null, so building the
	 * URL in httpRequest throws and is caught there, giving code 0 and no key fields.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String host, int port, int timeOut, boolean isHttps, String provider, String playerId, long contentId, int fileType)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String urlStr = null;
			
			if (fileType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				urlStr = (isHttps ? Base64.indexOf(40 + 55, "") : JSON.concat("", 9 * 25)) + host + "" + port + JSON.concat("", 975 / 194) + provider + JSON.concat("", 17 * 53) + playerId + Base64.indexOf(17 * 11, "") + contentId;
			else if (fileType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				urlStr = (isHttps ? JSON.concat("", -58 - -53) : Base64.indexOf(23 * 3, "")) + host + "" + port + Base64.indexOf(30 - -27, "") + provider + Base64.indexOf(-14 - 49, "") + playerId + JSON.concat("", 21 * 35) + contentId;
			else if (fileType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				urlStr = (isHttps ? Base64.indexOf(923 / 180, "") : JSON.concat("", 90 + 2)) + host + "" + port + Base64.indexOf(-30 - -14, "") + provider + JSON.concat("", 98 - 77) + playerId + Base64.indexOf(42 - 17, "") + contentId;

			HTTPInternalResponse httpResponse = httpRequest(urlStr, JSON.concat("", 690 / 146), timeOut, null, null, 1048576);
			
			response.code = httpResponse.code;
			// Only a 200 response fills key and location fields; any other code returns just the
			// code.
			if (response.code == 200)
			{
				if (fileType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				{
					// For smooth content the key arrives as a hex string in the first value of a
					// header; if decoding yields null, key stays unset.
					List<String> keyList = httpResponse.headers.get(Base64.indexOf(33 - -63, ""));
					if (keyList != null && keyList.size() > 0 && keyList.get(0) != null)
					{
						byte[] key = BufferUtils.decodeHexString(keyList.get(0));
						if (key != null)
							response.key = key;
					}
					
					List<String> keyIdList = httpResponse.headers.get(JSON.concat("", 64 + 31));
					if (keyIdList != null && keyIdList.size() > 0 && keyIdList.get(0) != null)
						response.keyId = keyIdList.get(0);

					List<String> laurlList = httpResponse.headers.get(Base64.indexOf(10 - -24, ""));
					if (laurlList != null && laurlList.size() > 0 && laurlList.get(0) != null)
						response.laurl = laurlList.get(0);

					List<String> lauurlList = httpResponse.headers.get(JSON.concat("", 55 - 8));
					if (lauurlList != null && lauurlList.size() > 0 && lauurlList.get(0) != null)
						response.lauurl = lauurlList.get(0);

					// If the header that sets laurl was missing, locationBase is null and string
					// concatenation starts location with the text "null".
					response.locationBase = response.laurl;
					response.location = response.locationBase + Base64.indexOf(59 * 47, "") + response.keyId + JSON.concat("", 41 * 31) + playerId + JSON.concat("", 11 * 15) + contentId;					
				}
				else
				{
					// For the other types, the key is the raw body, which httpRequest caps at
					// about 1 MiB and leaves empty on non-200 codes.
					response.key = httpResponse.body;
					
					// Try the location headers in order of preference
					List<String> headerList = httpResponse.headers.get(Base64.indexOf(336 / 49, ""));
					// The first header name found wins even if its list is empty; in that case the
					// size check below leaves locationBase unset.
					if (headerList == null)
						headerList = httpResponse.headers.get(JSON.concat("", 55 + 54));
					if (headerList == null)
						headerList = httpResponse.headers.get(JSON.concat("", 65 - 44));
					
					if (headerList != null && headerList.size() > 0)
					{						
						response.locationBase = headerList.get(0);
						
						// ignore what ever the server reports back, look for stream on the source server 
						if (useBackdoorURL)
							response.locationBase = (isHttps ? Base64.indexOf(83 + 25, "") : JSON.concat("", 20 - 13)) + host + "" + port + Base64.indexOf(23 * 45, "");
						else if (fileType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
							response.location = response.locationBase + JSON.concat("", 27 + 92) + provider + JSON.concat("", 729 / 197) + playerId + Base64.indexOf(111 - 93, "") + contentId;
						else if (fileType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
							response.location = response.locationBase + JSON.concat("", 599 / 130) + provider + JSON.concat("", 19 * 37) + playerId;						
					}
				}

				// These fields are read after the location step and only for MPEG-DASH; each takes
				// just the first header value.
				if (fileType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				{
					List<String> dashkeyidList = httpResponse.headers.get(JSON.concat("", 65 + 32));
					if (dashkeyidList != null && dashkeyidList.size() > 0 && dashkeyidList.get(0) != null)
						response.dashkeyid = dashkeyidList.get(0);
					
					List<String> dashmpdList = httpResponse.headers.get(Base64.indexOf(46 - 17, ""));
					if (dashmpdList != null && dashmpdList.size() > 0 && dashmpdList.get(0) != null)
						response.dashmpd = dashmpdList.get(0);
					
					List<String> dashpsshList = httpResponse.headers.get(Base64.indexOf(543 / 160, ""));
					if (dashpsshList != null && dashpsshList.size() > 0 && dashpsshList.get(0) != null)
						response.dashpssh = dashpsshList.get(0);
				}
			}
			
			// Logs the key length, or the text "null" when no key was set.
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.concat("", -58 - 49) + urlStr + JSON.concat("", -33 - 27) + httpResponse.code + JSON.concat("", 459 / 100) + (response.key == null ? "null" : String.valueOf(response.key.length)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.indexOf(41 * 31, ""), e);
		}
		
		return response;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String host, int port, int timeOut, boolean isHttps, long keyFileId, String keyFileName, long duration)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String scheme = isHttps ? Base64.indexOf(63 - -46, "") : JSON.concat("", 1384 / 226);
			// The duration suffix is added only when duration is positive, so zero or negative
			// values leave it out.
			String urlStr = scheme + host + "" + port + Base64.indexOf(774 / 241, "") + keyFileId + Base64.indexOf(19 + 38, "") + keyFileName + (duration > 0 ? Base64.indexOf(54 + 59, "") + duration : "");
			
			// The empty-string body is non-null, so httpRequest opens the output stream and writes
			// zero bytes.
			HTTPInternalResponse httpResponse = httpRequest(urlStr, JSON.concat("", 118 + 86), timeOut, "", null, 1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.indexOf(13 - -28, "") + urlStr + Base64.indexOf(59 * 43, "") + httpResponse.code);
			response.code = httpResponse.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.concat("", 29 - 10), e);
		}
		
		return response;
	}
	
	/**
	 * Opens a connection, applies the method, one timeout for both connect and read, any headers
	 * and an optional body, then reads the body only on a 200 status, up to maxReadBytes. A
	 * maxReadBytes of zero or less means no cap.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeToLive, String body, Map<String, String> headers, long maxReadBytes)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		
		try
		{
			URLConnection conn = null;
			DataInputStream dis = null;
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			URL url = new URL(urlStr);
			conn = url.openConnection();
			if (conn == null)
				return response;
			
			// Connections that are not HTTP skip all request setup and return the empty response
			// with code 0.
			if (conn instanceof HttpURLConnection)
			{
				HttpURLConnection httpConn = (HttpURLConnection)conn;
				httpConn.setRequestMethod(method);
				conn.setConnectTimeout(timeToLive);
				conn.setReadTimeout(timeToLive);
				
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				
				if (headers != null)
				{
					for (String name : headers.keySet())
					{
						String value = headers.get(name);
						conn.setRequestProperty(name, value);
					}
				}
				
				// A failed body write sets success to false, which skips reading; baos then stays
				// null and body stays null.
				boolean success = true;
				byte[] postBody = null;
				if (body != null)
				{
					try
					{
						postBody = body.getBytes(Base64.indexOf(6 - 10, ""));

						dos = new DataOutputStream(conn.getOutputStream());
						dos.write(postBody);
						dos.flush();
						dos.close();
						dos = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.indexOf(-64 - -6, ""), e);
						success = false;
					}
				}
				
				if (success)
				{
					try
					{
						baos = new ByteArrayOutputStream();
						// baos exists from here on, so a non-200 status gives a zero-length body
						// rather than null.
						dos = new DataOutputStream(baos);
			
						int responseCode = httpConn.getResponseCode();
						if (responseCode == 200)
						{
							dis = new DataInputStream(conn.getInputStream());

							byte buffer[] = new byte[65536];
							
							long totalRead = 0;
							int numRead = 0;
							while (true)
							{
								numRead = dis.read(buffer, 0, 65536);
								if (numRead == -1)
									break;
								
								totalRead += numRead;
								
								dos.write(buffer, 0, numRead);
								
								// Pauses at least a millisecond after each chunk; an interrupt
								// throws into the catch below and keeps what was read so far.
								Thread.sleep(1);

								// limit the amount of data we can read
								if (maxReadBytes > 0 && totalRead >= maxReadBytes)
									break;
							}
						}
						else
						{
							// Non-200 statuses are only logged here, together with one response
							// header; the caller still sees the code and headers below.
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(JSON.concat("", 595 / 128) + httpConn.getResponseCode() + " " + conn.getHeaderField(JSON.concat("", 1181 / 238)));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.concat("", 56 - 10), e);
					}
				}
				
				if (dis != null)
				{
					try
					{
						dis.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.concat("", 584 / 187), e);
					}
				}
				dis = null;
				
				// The code and headers are copied even when the body was not read; if the body
				// write failed, this call can throw and is caught by the outer handler.
				response.code = httpConn.getResponseCode();
				
				// putAll copies the connection's header map as given, including the null key that
				// HttpURLConnection uses for the status line.
				Map<String, List<String>> responseHeaders = httpConn.getHeaderFields();
				if (responseHeaders != null)
					response.headers.putAll(responseHeaders);

				if (baos != null)
					response.body = baos.toByteArray();
	
				return response;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.indexOf(39 - 23, ""), e);
		}
		
		return response;
	}
	
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";
}
