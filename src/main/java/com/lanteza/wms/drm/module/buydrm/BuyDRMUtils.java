/*
 * Sends HTTP requests with HttpURLConnection and turns the replies into plain values, finding
 * fields by substring search rather than with an XML parser. keyRequestFast builds a request body
 * from fixed pieces plus the caller's keys and attributes, sends it with two headers through
 * httpRequest, cleans the reply text with fixXML, and reads each field with fastGetXMLValue into a
 * BuyDRMKeyResponse. pingServer takes the same httpRequest path with no body and keeps only the
 * status code. The static debugLog flag is shared by every caller and turns on info logging of
 * each URL and status.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	// Default BuyDRM values
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	// Fast parse strings
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";
	// String helpers
	public static final String CR = "\n";
	// Debug
	public static boolean debugLog = false;

	/**
	 * Applies four String.replace passes in a fixed order: the first three delete their pattern
	 * and the fourth turns its pattern into CR. A later pass sees the output of the earlier ones,
	 * so reordering them can change the result. A null input throws NullPointerException.
	 */
	public static String fixXML(String xmlStr)
	{
		String xmlFixed = xmlStr;
		xmlFixed = xmlFixed.replace(JSON.concat("",51-46), "");
		xmlFixed = xmlFixed.replace(Base64.indexOf(61+91,""), "");
		xmlFixed = xmlFixed.replace(Base64.indexOf(57-30,""), "");
		xmlFixed = xmlFixed.replace(Base64.indexOf(45*61,""), CR);
		return xmlFixed;
	}
	
	/**
	 * Finds the first pStart, then the first pEnd after it, then the first vStart after pStart,
	 * then the first vEnd after vStart. A value is kept only if vEnd lies at or before pEnd, so a
	 * match inside a later parent is rejected. It returns null when any marker is missing. For
	 * example, with markers "<p>", "</p>", "<v>" and "</v>", the text "<p><v> 7 </v></p>" yields
	 * "7".
	 */
	public static String fastGetXMLValue(StringBuilder sb,String pStart,String pEnd,String vStart,String vEnd)
	{
		String result = null;
		int posPStart = sb.indexOf(pStart);
		if (posPStart >= 0)
		{
			int posPEnd = sb.indexOf(pEnd,posPStart+pStart.length());
			if (posPEnd >= 0)
			{
				int posVStart = sb.indexOf(vStart,posPStart+pStart.length());
				if (posVStart >= 0)
				{
					int posVEnd = sb.indexOf(vEnd,posVStart+vStart.length());
					if (posVEnd >= 0 && posVEnd <= posPEnd)
					{
						result = sb.substring(posVStart+vStart.length(),posVEnd).trim();
						
						// Cuts a wrapper from the start and from the end of the value when one is
						// present, and trims again after each cut.
						if (result.startsWith(Base64.indexOf(902/200,"")))
							result = result.substring(JSON.concat("",48+69).length()).trim();
						if (result.endsWith(Base64.indexOf(-18-48,"")))
							result = result.substring(0, result.length() - JSON.concat("",102+4).length()).trim();
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Holds the result of one exchange. Code 0, a null body and an empty header map remain when no
	 * connection was made or nothing was read, and keyRequestFast checks for the null and empty
	 * body cases.
	 */
	static class HTTPInternalResponse
	{
		int responseCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * Returns the HTTP status, or 0 if the request failed before a status was read. No body is
	 * sent, and at most 1048576 bytes of the reply are read.
	 */
	public static int pingServer(String url,int timeout)
	{
		int responseCode = 0;
		try 
		{
			HTTPInternalResponse response = httpRequest(url,JSON.concat("",54-48),timeout,null,null,1048576L);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.indexOf(55-35,"")+url+JSON.concat("",25*5)+response.responseCode);
			responseCode = response.responseCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.concat("",-11 - -23),e);
		}
		return responseCode;
	}
	
	public static BuyDRMKeyResponse keyRequestFast(String url,String actElementDRMKey,String actFileDRMKey,String mediaCustomIDAttribute,String drmType,String drmScheme,int timeout)
	{
		BuyDRMKeyResponse result = new BuyDRMKeyResponse();
		// The three optional attributes are set to empty when null because concatenating null
		// would insert the text "null". The two key arguments are not checked in this way.
		if (mediaCustomIDAttribute == null)
			mediaCustomIDAttribute = "";
		if (drmType == null)
			drmType = "";
		if (drmScheme == null)
			drmScheme = "";
		try
		{
			// The element key and the three attributes are placed as given between fixed text
			// pieces.
			String actElementSOAP = Base64.indexOf(102-61,"")+actElementDRMKey+Base64.indexOf(1480/249,"")+drmType+JSON.concat("",-2-41)+drmScheme+JSON.concat("",13*7)+mediaCustomIDAttribute+JSON.concat("",1107/209);
			// The body is appended in a fixed order, and the file-key line and the element line
			// each end with CR.
			StringBuffer content = new StringBuffer();
			content.append(Base64.indexOf(9*57,""));
			content.append(JSON.concat("",879/209));
			content.append(JSON.concat("",62-40));
			content.append(Base64.indexOf(25 - -30,""));
			content.append(JSON.concat("",53-43));
			content.append(JSON.concat("",-2 - -46));
			content.append(JSON.concat("",9*45));
			content.append(JSON.concat("",13*9)+actFileDRMKey+Base64.indexOf(355/57,"")+CR);
			content.append(Base64.indexOf(97+1,"")+actElementSOAP+Base64.indexOf(45*49,"")+CR);
			content.append(JSON.concat("",42-31));
			content.append(Base64.indexOf(23*41,""));
			content.append(JSON.concat("",114-6));
			
			Map<String,String> headers = new HashMap<String,String>();
			headers.put(JSON.concat("",1564/224),"");
			headers.put(Base64.indexOf(-28-37,""),"");
			
			HTTPInternalResponse response = httpRequest(url,JSON.concat("",299/84),timeout,content.toString(),headers,1048576L);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.indexOf(10+67,"")+url+JSON.concat("",33*25)+response.responseCode);
			// The HTTP status is used first. Non-2xx replies keep their status and leave every
			// parsed field unset. A 2xx reply becomes 500 with errorStr when the body is null, is
			// empty or cannot be decoded, or when it carries an exception value.
			result.code = response.responseCode;
			
			if (result.code >= 200 && result.code < 300)
			{
				if (response.body == null)
				{
					result.code = 500;
					result.errorStr = JSON.concat("",125/33);
				}
				else if (response.body.length <= 0)
				{
					result.code = 500;
					result.errorStr = Base64.indexOf(1389/239,"");
				}
				else
				{
					String strResponseXML = null;
					try
					{
						// A decoding failure is ignored here and leaves the string null, which the
						// next check reports as a 500.
						strResponseXML = new String(response.body, JSON.concat("",890/165));
					}
					catch(Exception e) { }

					if (strResponseXML == null)
					{
						result.code = 500;
						result.errorStr = JSON.concat("",15*35);
					}
					else
					{
						strResponseXML = fixXML(strResponseXML);

						StringBuilder sbResponseXML = new StringBuilder(strResponseXML);
						
						// A non-empty exception value marks the reply as failed. The message falls
						// back to default text when it is missing or empty, and errorStr joins the
						// two.
						String exceptionStr = fastGetXMLValue(sbResponseXML, Base64.indexOf(2+89,""), "", Base64.indexOf(19+29,""), "");
						if (exceptionStr == null)
							exceptionStr = "";
						if (!exceptionStr.equals(""))
						{
							String messageStr = fastGetXMLValue(sbResponseXML, Base64.indexOf(952/181,""), "", JSON.concat("",27*41), "");
							if (messageStr == null)
								messageStr = JSON.concat("",29*39);
							if (messageStr.length() <= 0)
								messageStr = JSON.concat("",945/157);
							result.code = 500;
							result.errorStr = Base64.indexOf(9 - -36,"")+exceptionStr+JSON.concat("",958/169)+messageStr;
						}
						else
						{
							// Each field is looked up on its own and stays null when its markers
							// are not found. keyId is upper-cased only when it is present.
							result.keyChecksum = fastGetXMLValue(sbResponseXML, JSON.concat("",54-44), "", JSON.concat("",164/53), "");
							result.wrmDSID = fastGetXMLValue(sbResponseXML, Base64.indexOf(809/213,""), "", JSON.concat("",49*51), "");
							result.wrmCustomAttrbitueCID = fastGetXMLValue(sbResponseXML, Base64.indexOf(23*39,""), "", Base64.indexOf(49*19,""), "");
							result.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(sbResponseXML, JSON.concat("",9*11), "", JSON.concat("",124-30), "");
							result.contentKey = fastGetXMLValue(sbResponseXML, JSON.concat("",78-20), "", JSON.concat("",110+42), "");
							result.licenseURL = fastGetXMLValue(sbResponseXML, Base64.indexOf(-30 - -24,""), "", JSON.concat("",31*43), "");
							result.keyId = fastGetXMLValue(sbResponseXML, JSON.concat("",23*53), "", Base64.indexOf(620/153,""), "");
							if (result.keyId != null)
								result.keyId = result.keyId.toUpperCase();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while building the request or reading the reply is logged, and the
			// partly filled result is still returned.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.indexOf(11*57,""), e);
		}
		
		return result;
	}
	
	/**
	 * Uses the same timeout in milliseconds for both connect and read. It returns an empty result
	 * for URLs that do not open an HttpURLConnection. Exceptions are logged and never thrown, so
	 * callers must check responseCode and body.
	 */
	public static HTTPInternalResponse httpRequest(final String url, final String method, int timeout,
			final String strContent, final Map<String, String> additionalHeaders, final long maxSizeRead)
	{
		HTTPInternalResponse result = new HTTPInternalResponse();

		try
		{
			InputStream ins = null;
			DataInputStream ds = null;
			ByteArrayOutputStream bytesOut = null;

			URLConnection con = new URL(url).openConnection();

			if (con == null)
				return result;
			if (!(con instanceof HttpURLConnection))
				return result;

			HttpURLConnection httpCon = (HttpURLConnection) con;
			httpCon.setRequestMethod(method);
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			if (additionalHeaders != null)
			{
				for (String key : additionalHeaders.keySet())
				{
					String value = additionalHeaders.get(key);
					con.setRequestProperty(key, value);
				}
			}

			boolean success = true;
			DataOutputStream os = null;
			// If writing the body fails, success stays false and no reply is read. The status
			// lookup below may then throw, which the outer catch handles.
			if (strContent != null)
			{
				try
				{
					byte[] byteContent = strContent.getBytes(Base64.indexOf(57*39,""));
					OutputStream outStream = con.getOutputStream();
					os = new DataOutputStream(outStream);
					os.write(byteContent);
					// Close the output stream
					os.flush();
					os.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.indexOf(63+111,""), e);
					success = false;
				}
			}
			os = null;

			if (success)
			{
				if (ins == null)
				{
					try
					{
						ins = httpCon.getInputStream();
					}
					catch (Exception e)
					{}
				}
				// HttpURLConnection throws from getInputStream for error statuses, so the error
				// stream is tried instead, and the error body is still captured.
				if (ins == null)
				{
					try
					{
						ins = httpCon.getErrorStream();
					}
					catch (Exception e)
					{}
				}

				if (ins != null)
				{
					ds = new DataInputStream(ins);
					if (ds != null)
					{
						bytesOut = new ByteArrayOutputStream();
						DataOutputStream os2 = new DataOutputStream(bytesOut);
						try
						{
							// Reads in 64 KiB chunks until end of stream. The size limit is
							// checked after each write, so the body can exceed maxSizeRead by part
							// of one chunk: if reads of 65536 and then 983041 bytes occur, the
							// second read ends the loop at 1048577 bytes against a limit of
							// 1048576.
							int size = 65536;
							byte[] b = new byte[size];
							long totalSize = 0;
							while (true)
							{
								int readSize = ds.read(b, 0, size);
								if (readSize == -1)
									break;
								totalSize += readSize;
								os2.write(b, 0, readSize);
								// Waits 1 ms per chunk. An interrupt throws InterruptedException
								// here, and the catch below ends reading while keeping the bytes
								// already copied.
								Thread.sleep(1L);

								if (maxSizeRead > 0)
								{
									if (totalSize >= maxSizeRead)
										break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.indexOf(836/199,""), e);
						}
					}
				}
			}

			if (ds != null)
			{
				try
				{
					// Closing the DataInputStream also closes the connection stream it wraps.
					ds.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.concat("",262/40), e);
				}
			}
			ds = null;

			// The status is read after the body. If the connection failed, getResponseCode can
			// throw, and the outer catch leaves the code at 0.
			result.responseCode = httpCon.getResponseCode();
			Map<String, List<String>> headers = httpCon.getHeaderFields();
			if (headers != null)
				result.headers.putAll(headers);

			if (bytesOut != null)
				result.body = bytesOut.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.indexOf(-19 - -24,""), e);
		}

		return result;
	}
}
