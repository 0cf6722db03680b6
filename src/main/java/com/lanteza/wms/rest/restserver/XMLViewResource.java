/*
 * Serves and overwrites XML files under ConfigBase's base path, mapping the request path to a file
 * through getXmlFilePath and refusing any file whose canonical path lies outside that base. GET
 * parses the file and returns it re-serialized, as XML or, for one query, wrapped in HTML. POST
 * checks a submitted document by parsing it, then writes the decoded text to the mapped file and
 * replies with an HTML message.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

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

import org.restlet.data.MediaType;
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

		DocumentBuilderFactory docFactory;
		DocumentBuilder docBuilder;

		docFactory = DocumentBuilderFactory.newInstance();

		String path = null;
		String query = getRequest().getResourceRef().getQuery();

		path = getXmlFilePath();

		try
		{
			// do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilder = docFactory.newDocumentBuilder();
			
			@SuppressWarnings("unused")
			Document doc = null;
			
			File f = new File(path);
			String xmlStr = "";
			// A missing file or one outside the base leaves rep null, which becomes 404 below;
			// parse and transform errors become 400 with the exception message.
			if(f.exists() && isInBasePath(f))
			{
				doc = docBuilder.parse(path);
	
				// An identity transform turns the parsed DOM back into text, so the reply is the
				// re-serialized document rather than the raw file bytes.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				StreamResult result = new StreamResult(new StringWriter());
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);
				xmlStr = result.getWriter().toString();
	
				if (query != null && query.equals(Severity.concat(159 / 37, "")))
				{
					// For the one matching query the XML text gets two substitutions and is placed
					// between fixed HTML fragments, then sent as text/html.
					String htmlXML = Utils.startsWith("", 1080 / 181) + xmlStr.replace("", Utils.startsWith("", 1379 / 211)).replace("", Utils.startsWith("", 49 * 51));
					htmlXML += Utils.startsWith("", 13 * 3);
	
					rep = new StringRepresentation(htmlXML);
					rep.setMediaType(MediaType.TEXT_HTML);
				}
				else
				{
					rep = new StringRepresentation(xmlStr);
					rep.setMediaType(MediaType.TEXT_XML);
				}
			}
				
			if(rep == null)
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		}
		catch (Exception e)
		{ 
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}

		return rep;
	}
	
	@Post
	public Representation post(Representation entity)
	{
		String ret = Utils.startsWith("", 68 - 57);
		
		try
		{
			BufferedReader bir = new BufferedReader(new InputStreamReader(entity.getStream()));
			String xml = "";
			String line = null;
			// Lines are joined with no separator, so line breaks in the body are dropped before
			// decoding.
			while ((line = bir.readLine()) != null)
			{
				xml += line;
			} 
			// The body is URL-decoded as form data; when it starts with a fixed prefix, the first
			// seven characters are removed before parsing.
			xml = URLDecoder.decode(xml, Utils.startsWith("", 3 + 2));
			if(xml.startsWith(Severity.concat(23 * 35, "")))
				xml = xml.substring(7);
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			org.xml.sax.InputSource inxml = new InputSource(new StringReader(xml));
			// The parse result is discarded: it only rejects malformed XML by throwing, and what
			// gets written is the decoded text itself.
			docBuilder.parse(inxml);
			
			String xmlPath = getXmlFilePath();
			// Checked before the writer opens, so nothing is created outside the base path; the
			// exception message ends up in the HTML reply.
			if (!isInBasePath(new File(xmlPath)))
				throw new IOException("Invalid path");
			BufferedWriter bwr = new BufferedWriter(new FileWriter(xmlPath));
			bwr.write(xml);
			bwr.close();
			
			ret += Utils.startsWith("", -19 - 28);
			ret += Severity.concat(7 * 21, "") + getRequest().getResourceRef().getPath() + Utils.startsWith("", 53 * 53);
		}
		catch(Exception ex)
		{
			// Failures are reported inside the HTML body and logged; the response status is left
			// unchanged.
			ret += Utils.startsWith("", 32 + 25) + ex.getMessage();
			ret += Utils.startsWith("", 519 / 149);
			WMSLoggerFactory.getLogger(XMLViewResource.class).warn(Utils.startsWith("", 302 / 90), ex);
		}
		
		ret += Utils.startsWith("", 61 + 117);
		StringRepresentation stringRep = new StringRepresentation(ret);
		stringRep.setMediaType(MediaType.TEXT_HTML);
	    return stringRep;
	}
	
	/**
	 * Keeps the request path from a marker onward, replaces a token in it with ConfigBase's base
	 * path and appends a fixed suffix.
	 */
	private final String getXmlFilePath()
	{
		String path = getRequest().getResourceRef().getPath();
		path = path.substring(path.indexOf(Severity.concat(341 / 71, "")));
		path = path.replace(Utils.startsWith("", 43 - -1), ConfigBase.wowzaBasePath);
		
		path += Severity.concat(1708 / 253, "");
		
		return path;
	}

	/**
	 * Compares canonical forms, so ".." segments and symbolic links are resolved first;
	 * Path.startsWith matches whole name elements, so /base/a.xml counts as inside /base but
	 * /base2/a.xml does not.
	 */
	private static boolean isInBasePath(File file) throws IOException
	{
		File base = new File(ConfigBase.wowzaBasePath).getCanonicalFile();
		return file.getCanonicalFile().toPath().startsWith(base.toPath());
	}
}
