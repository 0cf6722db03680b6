/*
 * Fetches a PlayReady key for an account from the EZDRM key service and turns the XML answer into
 * an EZDRMKeyResponse. keyRequest builds the query URL, performs the GET and reads the whole body
 * into memory. It then hands the body to parseKeyResponse, which picks the four key elements out
 * of the document. keyRequest returns null on any failure, so callers only need to check for null.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Requests a PlayReady key from the EZDRM key service: an HTTP GET of the service URL with the
 * account's user name and password as query parameters. The service answers with an XML document
 * whose contentKey, keyId, keyChecksum and licenseURL elements (any case) carry the key.
 */
public class EZDRMUtils
{
	/**
	 * requestTimeout is in milliseconds and is used both as the connect timeout and as the read
	 * timeout. The result is null for a status outside 200..299 and for any exception, which is
	 * logged with the service URL but without the credentials.
	 */
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int requestTimeout)
	{
		EZDRMKeyResponse response = null;
		HttpURLConnection connection = null;
		try
		{
			String urlStr = serviceUrl + (serviceUrl.indexOf('?') >= 0 ? "&" : "?") + "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");

			connection = (HttpURLConnection)new URL(urlStr).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(requestTimeout);
			connection.setReadTimeout(requestTimeout);

			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).warn("EZDRMUtils.keyRequest: HTTP status " + code + " from " + serviceUrl);
				return null;
			}

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try
			{
				byte[] buffer = new byte[4096];
				int len;
				// read returns -1 at the end of the stream, and with a non-empty buffer it never
				// returns 0, so the loop copies the whole body.
				while ((len = in.read(buffer)) > 0)
					body.write(buffer, 0, len);
			}
			finally
			{
				in.close();
			}

			// A body that is not well-formed XML makes parse throw. That lands in the catch below,
			// so response stays null.
			response = parseKeyResponse(body.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error("EZDRMUtils.keyRequest: " + serviceUrl + ": ", e);
		}
		finally
		{
			// This runs on the early return for a bad status as well.
			if (connection != null)
				connection.disconnect();
		}

		return response;
	}

	private static EZDRMKeyResponse parseKeyResponse(byte[] body) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are never resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new java.io.ByteArrayInputStream(body));

		EZDRMKeyResponse response = new EZDRMKeyResponse();
		// "*" matches every element, the root included, in document order, so the key elements may
		// sit at any depth.
		NodeList nodes = doc.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (!(node instanceof Element))
				continue;

			// The factory is left at its default (not namespace aware), and then getLocalName is
			// null. In that case the name is compared as written in the document.
			String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
			// getTextContent joins the text of all descendants, and the result is trimmed of
			// surrounding whitespace.
			String value = node.getTextContent() == null ? null : node.getTextContent().trim();
			// Only the first matching element sets each field. For example, with two keyId
			// elements the earlier one in document order is kept. A field with no matching element
			// stays null.
			if (name.equalsIgnoreCase("contentKey") && response.contentKey == null)
				response.contentKey = value;
			else if (name.equalsIgnoreCase("keyId") && response.keyId == null)
				response.keyId = value;
			else if (name.equalsIgnoreCase("keyChecksum") && response.keyChecksum == null)
				response.keyChecksum = value;
			else if (name.equalsIgnoreCase("licenseURL") && response.licenseURL == null)
				response.licenseURL = value;
		}
		return response;
	}
}
