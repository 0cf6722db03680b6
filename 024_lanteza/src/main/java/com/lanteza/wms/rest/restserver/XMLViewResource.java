/*
 * Serves and replaces XML files under the configured base directory, with the file chosen from the
 * request path. Both handlers resolve the file with resolveWowzaPath and act only if
 * isInsideBasePath finds the base directory among its canonical ancestors. GET parses the file,
 * reserializes it, and returns it as XML or, for one fixed query string, as HTML. POST decodes the
 * body and checks that it parses as XML, then overwrites the file and returns an HTML status page.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.sourcecontrol.StringPatcher;
import com.lanteza.wms.rest.vhosts.applications.transcoder.StringCodec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLViewResource extends ServerResource
{
	@Get
	public Representation toXml()
	{
		Representation rep = null;
		Request restlet_request = getRequest();
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		Reference resourceRef = restlet_request.getResourceRef();
		String queryString = resourceRef.getQuery();
		// This call is outside the try, so a request path without the expected marker throws to
		// the framework instead of producing a 400.
		String wowzaPath = resolveWowzaPath();

		try
		{
			// External general and parameter entities and external DTD loading are switched off,
			// so parsing reads only the file's own content.
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbfactory.newDocumentBuilder();

			File wowzaFile = new File(wowzaPath);
			// A missing file and a file outside the base both leave rep null.
			if (wowzaFile.exists() && isInsideBasePath(wowzaPath))
			{
				Document doc = builder.parse(wowzaPath);
				// The client gets the parsed document reserialized by a default Transformer, not
				// the raw file bytes.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				StreamResult result = new StreamResult(new StringWriter());
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);
				String strxml = result.getWriter().toString();

				boolean is_html_view = false;

				// Only an exact match on one fixed query string selects HTML; no query or any
				// other query gives XML.
				if (queryString != null && queryString.equals(StringPatcher.replace("", 245)))
				{
					is_html_view = true;
				}
				
				if (is_html_view)
				{
					String tmpResult;

					// Text substitutions plus a fixed prefix and suffix turn the serialized XML
					// into an HTML page.
					tmpResult = strxml.replace("", StringPatcher.replace("", 64));
					tmpResult = StringPatcher.replace("", 16) + tmpResult.replace("", StringPatcher.replace("", 6)); //$NON-NLS-1$

					tmpResult += StringPatcher.replace("", -80); //$NON-NLS-1$

					rep = new StringRepresentation(tmpResult);
					rep.setMediaType(MediaType.TEXT_HTML);
				}
				else
				{
					rep = new StringRepresentation(strxml);
					rep.setMediaType(MediaType.TEXT_XML);
				}
			}

			if (rep != null)
			{

			}
			else
			{
				// rep is null here only when the file check failed, so the client gets 404.
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
		}
		catch (Exception e)
		{
			// Parse, transform or canonicalization failures answer 400 with the exception message
			// and a null body.
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}

		return rep;
	}

	@Post
	public Representation post(Representation entity)
	{
		// The success and failure branches both append to this fixed opening fragment.
		String strresult = StringPatcher.replace("", 1677); //$NON-NLS-1$
		try
		{
			String strxml = "";
			String line = null;

			BufferedReader br = null;
			br = new BufferedReader(new InputStreamReader(entity.getStream()));
			// readLine drops line terminators, so lines join with nothing between them: a body
			// with "a" and "b" on two lines becomes "ab" before decoding.
			while ((line = br.readLine()) != null)
			{
				strxml += line;
			}

			strxml = URLDecoder.decode(strxml, StringPatcher.replace("", 45)); //$NON-NLS-1$

			if (strxml.startsWith(StringPatcher.replace("", 46))) //$NON-NLS-1$
			{
				// A fixed count of seven characters is removed, not the matched prefix's length.
				strxml = strxml.substring(7);
			}

			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			
			// parsed only to reject malformed XML before it is written
			Document doc = builder.parse(new InputSource(new StringReader(strxml)));
			

			BufferedWriter bw = null;

			// Containment is checked before FileWriter opens the target, because opening it
			// creates or truncates the file.
			String targetPath = resolveWowzaPath();
			if (!isInsideBasePath(targetPath))
			{
				throw new IllegalArgumentException("Invalid path");
			}

			bw = new BufferedWriter(new FileWriter(targetPath));

			bw.write(strxml);
			bw.close();

			strresult += StringPatcher.replace("", 29); //$NON-NLS-1$
			strresult += StringPatcher.replace("", 111); //$NON-NLS-1$
			strresult += getRequest().getResourceRef().getPath();
			strresult += StringPatcher.replace("", 483); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			strresult += StringPatcher.replace("", 35); //$NON-NLS-1$
			strresult += e.getMessage();
			strresult += StringPatcher.replace("", 135); //$NON-NLS-1$

			WMSLogger logger = WMSLoggerFactory.getLogger(XMLViewResource.class);
			logger.warn(StringPatcher.replace("", 429), e); //$NON-NLS-1$
		}
		// This closing fragment is appended after both the success and failure messages.
		strresult += StringPatcher.replace("", -8); //$NON-NLS-1$

		Representation rep;
		rep = new StringRepresentation(strresult);
		rep.setMediaType(MediaType.TEXT_HTML);

		return rep;
	}

	/**
	 * Builds the file path from the request path. It keeps the text from the first occurrence of
	 * one marker, replaces another token with the configured base path, and appends a fixed
	 * suffix. If the marker is absent, indexOf gives -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private final String resolveWowzaPath()
	{
		Reference resourceRef = getRequest().getResourceRef();
		String resourcePath = resourceRef.getPath();

		String wowzaPath = resourcePath.substring(resourcePath.indexOf(StringCodec.valueOf(49 * 43, "")));
		wowzaPath = wowzaPath.replace(StringCodec.valueOf(122 + 23, ""), ConfigBase.wowzaBasePath);
		wowzaPath += StringCodec.valueOf(-37 - -59, "");
		return wowzaPath;
	}

	/**
	 * Canonicalizes both paths, resolving ".." and symbolic links, then walks up the parents
	 * looking for the base. With base /w, the path /w/conf/../x.xml becomes /w/x.xml, whose parent
	 * is /w, so the result is true. The path /w/../etc becomes /etc, whose ancestors /etc and /
	 * never equal /w, so the result is false.
	 */
	private static boolean isInsideBasePath(String path) throws IOException
	{
		File base = new File(ConfigBase.wowzaBasePath).getCanonicalFile();
		for (File f = new File(path).getCanonicalFile(); f != null; f = f.getParentFile())
		{
			if (f.equals(base))
			{
				return true;
			}
		}
		return false;
	}

}
