/*
 * Represents the list of publishers for one application and accepts POSTs that add a publisher to
 * it. doInit prepares request-derived state: a key-map entry and pathMap, a map of variables used
 * to expand paths. Adding a publisher is delegated to a fresh PublisherAppConfig, whose status and
 * any error are copied onto this response. The publisher password file path comes from an XPath
 * lookup in the application's XML configuration, with variables expanded through pathMap. When
 * that lookup yields nothing, the path is the base directory plus a fixed suffix.
 */
package com.lanteza.wms.rest.vhosts.applications.publishers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.publishers.PublishersVhostConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Publishers")
@WMSDescription(text="Application Publishers", get="Retrieves the list of Publishers for the specified Application",
	post="Add a Publisher to list of Publishers for the specified Application",
	postModel="PublisherAppConfig")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/publishers", restVerbs = "GET,POST", xmlFilename="", releaseBuild=15089)
public class PublishersAppConfig extends PublishersVhostConfig
{
	@XStreamOmitField
	protected String appName;

	/**
	 * Raw map of variable values used by findPasswordFilePath for expansion; setPathMap replaces
	 * it completely on each call.
	 */
	@XStreamOmitField
	protected Map pathMap;

	public PublishersAppConfig()
	{
		super();
	}

	public PublishersAppConfig(String vhostName, String appName)
	{
		// The parent receives only the vhost name; the application name is stored here and added
		// to the toString key map.
		super(vhostName);
		this.vhostName = vhostName;
		this.appName = appName;

		addToStringKeyMap(Utils.startsWith("", 841 / 187), appName);
		addToStringKeyMap(Severity.concat(100 - 23, ""), vhostName);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The order is parent init, then the request key, then pathMap, so the map is built from
		// request variables that are already available.
		super.doInit();
		addToStringKeyMapFromRequest(Severity.concat(863 / 238, ""));
		setPathMap();
	}
	
	public void setPathMap()
	{
		// Holds three entries: the base directory, the vhost directory derived from that base
		// directory, and one more request variable.
		String baseDir = getStringVariable(Severity.concat(15 - -50, ""));
		
		pathMap = new HashMap();
		pathMap.put(Utils.startsWith("", 68 + 1), baseDir);
		pathMap.put(Utils.startsWith("", 25 + 114), VHostsConfig.getVHostDir(baseDir));
		pathMap.put(Utils.startsWith("", 8 - 36), getStringVariable(Utils.startsWith("", 1073 / 185)));
		
	}

	@Override
	protected String getPulisherPasswordFile()
	{
		// Both names are refreshed from the request first, because findPasswordFilePath builds the
		// configuration path from them.
		vhostName = getStringVariable(Utils.startsWith("", 11 * 43));
		appName = getStringVariable(Severity.concat(59 + 7, ""));
		String publisherPasswordFile = "";
		// A non-null lookup result is used as is; otherwise the path falls back to the base
		// directory plus a fixed suffix.
		if (findPasswordFilePath() != null)
			publisherPasswordFile = findPasswordFilePath();
		else
			publisherPasswordFile = getBaseDir() + Utils.startsWith("", 33 * 59);

		return publisherPasswordFile;
	}

	@Override
	public Representation post(Representation entity)
	{
		// A new PublisherAppConfig handles the body with the current request; its status is copied
		// here and, if it recorded an exception, that exception's XML becomes the response entity.
		PublisherAppConfig c = new PublisherAppConfig();
		Representation r = c.post(entity, getRequest());

		setStatus(c.getStatus());
		if (c.currentException != null)
			getResponse().setEntity(c.currentException.getXML(), MediaType.APPLICATION_XML);

		return r;
	}

	/**
	 * Returns null when the XPath finds no node or when any step throws, and
	 * getPulisherPasswordFile then uses its fallback path.
	 */
	private final String findPasswordFilePath()
	{
		String publisherFilePath = null;

		String appConf = "";
		try
		{
			// The configuration file path is built from the vhost directory, fixed pieces and the
			// application name; it stays empty if getVHostDir throws.
			appConf = VHostsConfig.getVHostDir(vhostName) + Severity.concat(5 * 21, "") + appName + Utils.startsWith("", 63 * 45);
			Document doc = getDocumentFromFile(appConf);
			Element docElement = doc.getDocumentElement();
			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = Severity.concat(33 * 23, "");
			// The compiled expression is evaluated against the document root and asked for a
			// single node.
			Node result = (Node) xpath.compile(expression).evaluate(docElement, XPathConstants.NODE);
			if (result != null)
			{
				publisherFilePath = result.getNodeValue();
				// pathMap is rebuilt just before expansion, so the variables reflect the current
				// request.
				setPathMap();
				publisherFilePath = SystemUtils.expandEnvironmentVariables(publisherFilePath, pathMap);
			}
		}
		catch (Exception e)
		{
			// The error is logged together with the configuration path that was attempted, and
			// null is returned.
			ConfigBase.log.error(Severity.concat(1672 / 240, "") + appConf + "", e);
		}

		return publisherFilePath;
	}

}
