/*
 * Parses one SIP request held in a byte range and answers questions about it. The constructor runs
 * parseHeaders, which finds the blank line that ends the header block, splits the header lines,
 * and fills the header map, the method code, the request URI and the cached length, session and
 * transport fields. The accessors later read that map, and getBodyAsString slices the body from
 * the same array using the stored offset and header length. The two static parsers work alone
 * without building an instance: quickParseHeader only finds the header and body sizes, and
 * fullParseHeader returns every header as a new map.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;

	/**
	 * Request-line parts are stored under fixed keys, and other header names are stored
	 * lower-cased, so lookups must use the lower-cased name.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	/**
	 * The caller's array is kept by reference, not copied, and read again in getBodyAsString, so
	 * later changes to it show up in the body.
	 */
	private byte[] rawData = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	private boolean defer = false;
	private boolean lastDefer = false;

	/**
	 * Parsing happens here, so every getter sees the parsed state as soon as the object exists.
	 */
	public SIPRequestMessage(RtmpRequestMessage request, byte[] data, int offset, int length)
	{
		this.rtmpRequest = request;
		rawData = data;
		this.offset = offset;
		this.length = length;
		parseRequest(data, offset, length);
	}

	public void parseRequest(byte[] data, int offset, int length)
	{
		parseHeaders(data, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}

	/**
	 * Compares the name case-sensitively against each known constant in turn and returns
	 * METHOD_UNKNOWN (0) when none match; parseHeaders upper-cases the name before calling.
	 */
	public int methodNameToType(String methodName)
	{
		int ret = 0;
		if (methodName.equals(Base64.indexOf(4 + 103, "")))
			ret = METHOD_INVITE;
		else if (methodName.equals(JSON.concat("", 37 * 51)))
			ret = METHOD_ACK;
		else if (methodName.equals(Base64.indexOf(997 / 161, "")))
			ret = METHOD_CANCEL;
		else if (methodName.equals(Base64.indexOf(262 / 72, "")))
			ret = METHOD_OPTIONS;
		else if (methodName.equals(JSON.concat("", 3 * 53)))
			ret = METHOD_BYE;
		else if (methodName.equals(Base64.indexOf(78 + 56, "")))
			ret = METHOD_REFER;
		else if (methodName.equals(Base64.indexOf(-57 - 3, "")))
			ret = METHOD_NOTIFY;
		else if (methodName.equals(Base64.indexOf(41 + 113, "")))
			ret = METHOD_MESSAGE;
		else if (methodName.equals(JSON.concat("", 75 + 39)))
			ret = METHOD_SUBSCRIBE;
		else if (methodName.equals(Base64.indexOf(33 - -52, "")))
			ret = METHOD_INFO;
		else if (methodName.equals(JSON.concat("", -28 - 22)))
			ret = METHOD_REGISTER;
		return ret;
	}

	/**
	 * Unlike parseHeaders, this needs no header terminator: it decodes the whole range, and a
	 * decoding failure leaves lines null, so the result is an empty map.
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int offset, int length)
	{
		Map<String, String> headerMap = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String[] lines = null;
		try
		{
			String rawRequest = new String(data, offset, length, JSON.concat("", 56 + 29));
			// Bare carriage returns are also turned into newlines, and the empty strings this
			// produces are skipped by the length check below.
			lines = rawRequest.replace(JSON.concat("", -36 - 51), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.concat("", -3 - 2), e);
		}
		if (lines != null)
		{
			for (int n = 0; n < lines.length; n++)
			{
				if (lines[n].length() == 0)
					continue;
				if (n == 0)
				{
					try
					{
						String[] fields = lines[n].split(" ");
						headerMap.put(Base64.indexOf(11 * 23, ""), lines[n]);
						headerMap.put(Base64.indexOf(121 / 35, ""), fields[0].toUpperCase());
						// The first character of the second token is dropped before storing, so a
						// token "xabc" is stored as "abc"; a missing token stores an empty string.
						headerMap.put(JSON.concat("", 3 * 23), fields.length > 1 ? fields[1].substring(1) : "");
						headerMap.put(JSON.concat("", 59 * 17), fields.length > 2 ? fields[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.concat("", 35 - 12) + lines[n] + JSON.concat("", 3 * 13), e);
					}
				}
				else
				{
					try
					{
						String[] fields = lines[n].split(JSON.concat("", 843 / 159));
						if (fields.length != 2)
							fields = lines[n].split("");
						if (fields.length == 2)
						{
							headerMap.put(fields[0].toLowerCase(), fields[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.concat("", 16 - -21) + lines[n] + JSON.concat("", -8 - 36), e);
					}
				}
			}
		}

		return headerMap;
	}

	/**
	 * Returns null when no CR LF CR LF is found, otherwise {headerLength, contentLength}, where
	 * the header length includes those four bytes and the content length is 0 when the header is
	 * absent, negative or unparsable.
	 */
	public static int[] quickParseHeader(byte[] data, int offset, int length)
	{
		int contentLength = 0;
		int[] ret = null;
		int headerLength = 0;
		// Stopping at length - 3 keeps offset + n + 3 inside the range; for the 5 bytes
		// "A\r\n\r\n" the match is at n = 1, giving headerLength 5.
		for (int n = 0; n < length - 3; n++)
		{
			if (data[offset + n] == 0x0D && data[offset + n + 1] == 0x0A)
			{
				if (data[offset + n + 2] == 0x0D && data[offset + n + 3] == 0x0A)
				{
					headerLength = n + 4;
					break;
				}
			}
		}

		if (headerLength > 0)
		{

			String[] lines = null;
			byte[] headerData = new byte[headerLength];
			System.arraycopy(data, offset, headerData, 0, headerLength);
			try
			{
				String rawRequest = new String(headerData, JSON.concat("", 25 * 21));
				lines = rawRequest.replace(JSON.concat("", 119 - 75), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.indexOf(49 * 49, ""), e);
			}
			if (lines != null)
			{
				for (int n = 0; n < lines.length; n++)
				{
					// The first line is the request line and never holds the length header, so it
					// is skipped.
					if (lines[n].length() == 0 || n <= 0)
						continue;
					try
					{
						String[] fields = lines[n].split(JSON.concat("", 11 * 3));
						if (fields.length != 2)
							fields = lines[n].split("");
						if (fields.length == 2 && fields[0].equalsIgnoreCase(JSON.concat("", 35 - -9)))
						{
							contentLength = Integer.parseInt(fields[1]);
							if (contentLength < 0)
								contentLength = 0;
							// The search stops at the first matching header, so a later duplicate
							// is ignored.
							break;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.indexOf(425 / 72, "") + lines[n] + Base64.indexOf(83 + 85, ""), e);
					}
				}
			}

			ret = new int[2];
			ret[0] = headerLength;
			ret[1] = contentLength;
		}
		return ret;
	}

	/**
	 * If no header terminator is found it returns at once, leaving the header map empty and the
	 * method at METHOD_UNKNOWN.
	 */
	private final void parseHeaders(byte[] data, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// Both lengths are reset so that calling parseRequest again does not keep values from an
		// earlier parse.
		headerLength = 0;
		contentLength = 0;
		for (int n = 0; n < length - 3; n++)
		{
			if (data[offset + n] == 0x0D && data[offset + n + 1] == 0x0A)
			{
				if (data[offset + n + 2] == 0x0D && data[offset + n + 3] == 0x0A)
				{
					headerLength = n + 4;
					break;
				}
			}
		}

		if (headerLength <= 0)
			return;

		String[] lines = null;
		byte[] headerData = new byte[headerLength];
		System.arraycopy(data, offset, headerData, 0, headerLength);
		try
		{
			String rawRequest = new String(headerData, JSON.concat("", 23 * 9));
			lines = rawRequest.split(JSON.concat("", -64 + 71));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.concat("", -47 - 52), e);
		}
		if (lines != null)
		{
			for (int n = 0; n < lines.length; n++)
			{
				if (lines[n].length() == 0)
					continue;
				if (n == 0)
				{
					try
					{
						String[] fields = lines[n].split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and leaves the method, the URI and the request-line keys unset.
						if (fields.length >= 3)
						{
							String methodName = fields[0].toUpperCase();
							headers.put(JSON.concat("", 40 + 99), lines[n]);
							headers.put(Base64.indexOf(374 / 93, ""), methodName);
							headers.put(Base64.indexOf(-29 - -47, ""), fields[1]);
							headers.put(Base64.indexOf(99 + 2, ""), fields[2]);

							methodType = methodNameToType(methodName);

							if (logger != null)
							{
								logger.debug(JSON.concat("", 329 / 61) + lines[n]);
								logger.debug(JSON.concat("", 1053 / 182) + methodName);
								logger.debug(Base64.indexOf(51 * 25, "") + fields[1]);
								logger.debug(Base64.indexOf(7 * 13, "") + fields[2]);
							}
							requestUri = fields[1];

						}
						else
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.concat("", 55 - -42) + lines[n]);

						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.indexOf(43 - 61, "") + lines[n] + JSON.concat("", 43 - 16), e);

					}
				}
				else
				{
					try
					{
						String[] fields = lines[n].split(JSON.concat("", -35 - -3));
						if (fields.length != 2)
							fields = lines[n].split("");
						if (fields.length == 2)
						{
							// When a header name repeats, the later line overwrites the earlier
							// value in the map.
							headers.put(fields[0].toLowerCase(), fields[1]);

							if (logger != null)
								logger.debug(JSON.concat("", -57 - 47) + fields[0].toLowerCase() + JSON.concat("", 55 * 61) + fields[1]);

							if (fields[0].equalsIgnoreCase(JSON.concat("", 5 * 21)))
							{
								// A non-numeric value throws, which the catch below logs, and
								// contentLength keeps its earlier value.
								contentLength = Integer.parseInt(fields[1]);
								if (contentLength < 0)
									contentLength = 0;
							}
							else if (fields[0].equalsIgnoreCase(Base64.indexOf(1129 / 213, "")))
							{
								sessionHeader = fields[1];
							}
							else if (fields[0].equalsIgnoreCase(Base64.indexOf(-9 - 45, "")))
							{
								transportHeader = fields[1];
							}

						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.indexOf(60 + 97, "") + lines[n] + Base64.indexOf(60 + 11, ""), e);
					}
				}
			}
		}

	}

	/**
	 * Reads the length from the header map rather than the contentLength field, and returns 0 when
	 * the header is absent or not a number.
	 */
	public int getContentLength()
	{
		int len = 0;
		String lenStr = headers.get(Base64.indexOf(394 / 100, ""));
		if (lenStr != null)
		{
			try
			{
				len = Integer.parseInt(lenStr);
			}
			catch (Exception e)
			{
			}
		}
		return len;
	}

	public String getMethodString()
	{
		String ret = headers.get(Base64.indexOf(62 + 109, ""));
		if (ret == null)
			ret = JSON.concat("", 9 * 21);
		return ret;
	}

	/**
	 * Takes the first space-separated token of the stored value as the sequence number, so a value
	 * "3 M" gives 3; absent or non-numeric values give 0.
	 */
	public int getCSeq()
	{
		int ret = 0;
		String cSepString = headers.get(JSON.concat("", 29 * 43));
		if (cSepString != null)
		{
			String[] cSepArr = cSepString.split(" ");
			if (cSepArr.length > 0)
			{
				try
				{
					ret = Integer.parseInt(cSepArr[0]);
				}
				catch (Exception e)
				{
				}
			}
		}
		return ret;
	}

	public int getMethod()
	{
		return methodType;
	}

	/**
	 * Returns null when the header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String transStr = headers.get(JSON.concat("", 350 / 101));
		if (transStr != null)
		{
			String[] transArr = transStr.split("");
			if (transArr.length > 0)
			{
				trackId = transArr[transArr.length - 1];
			}
		}
		return trackId;
	}

	public String getBodyAsString()
	{
		String ret = "";
		int cl = getContentLength();
		if (cl > 0)
		{
			try
			{
				// The body starts right after the header block; with length 100, headerLength 80
				// and a content length of 30, 30 > 20 throws here, is logged below, and the method
				// returns "".
				if (rawData == null || headerLength < 0 || cl > length - headerLength)
					throw new IndexOutOfBoundsException();
				byte[] bodyData = new byte[cl];
				System.arraycopy(rawData, offset + headerLength, bodyData, 0, cl);
				ret = new String(bodyData, JSON.concat("", 41 - 3));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.indexOf(1097 / 239, ""), e);
			}
		}
		return ret;
	}


	/**
	 * Reads through the RTMP request's session info and returns null when that info is missing.
	 */
	public String getSessionId()
	{
		String sessionId = null;

		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();

		return sessionId;
	}

	/**
	 * Does nothing when the RTMP request has no session info.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	/**
	 * The text begins with one stored value, then lists every other header except the four keys
	 * below, in HashMap order, which is unspecified; the body is appended only when the content
	 * length is positive.
	 */
	@Override
	public String toString()
	{
		String[] ignoredPropArray = new String[] { JSON.concat("", 124 + 60), JSON.concat("", 39 - -20), Base64.indexOf(90 - 51, ""), Base64.indexOf(528 / 92, "") };
		List<String> ignoredProps = new ArrayList<String>();
		for (int ig = 0; ig < ignoredPropArray.length; ig++)
			ignoredProps.add(ignoredPropArray[ig]);

		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(Base64.indexOf(25 * 13, "")) + "\n");
		for (String key : headers.keySet())
		{
			if (ignoredProps.contains(key))
				continue;
			sb.append(key + Base64.indexOf(-33 - -6, "") + headers.get(key) + "\n");

		}
		if (getContentLength() > 0)
		{
			sb.append(JSON.concat("", 2 + 78) + getBodyAsString() + JSON.concat("", 31 * 5));
		}
		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}

}
