/*
 * Lists the host port names of a vhost by reading its XML file directly with DOM and XPath, and
 * exposes them as ShortObject entries that each carry a URL. The names are loaded lazily into
 * hostPortNames by the vhost-name constructor, by doInit or by loadObject, whichever runs first.
 * loadObject then rebuilds the ShortObject list from those names on every call.
 * HostportsTuneConfig uses the vhost-name constructor and getHostports to go through a vhost's
 * ports.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@WMSDescription(
		get="Retrieves the list of server HostPorts for the specified vhost",
		text="VHost HostPorts")
@WMSConfig(
		releaseBuild=15089,
		xmlFilename="VHost.xml",
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/hostports",
		restVerbs="GET")
@XStreamAlias("HostPorts")
public class HostPortsConfig extends ConfigBase 
{

	/** The vhost name. */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Written as "hostports" for Jackson and as implicit items for XStream. loadObject clears and
	 * refills it.
	 */
	@JsonProperty("hostports")
	@XStreamImplicit(itemFieldName="Hostport")
	private List<ShortObject> hostPortObjects = new ArrayList<ShortObject>();

	/**
	 * Stays null until loadHostPortNames runs. After that it is never null, only possibly empty,
	 * so later calls do not reload it.
	 */
	@XStreamOmitField
	private List<String> hostPortNames = null;
	
	public HostPortsConfig()
	{
		super();
	}


	/**
	 * Instantiates a new HostPortsConfig object.
	 *
	 * @param vhostName the name of the VHost
	 */
	public HostPortsConfig(String vhostName)
	{
		super();
		this.vhostName = vhostName;
		this.addToStringKeyMap(Severity.concat(108 - 77, ""),vhostName);
		// This check is always true at this point, because the field starts as null.
		if(hostPortNames == null)
			loadHostPortNames();
	}
	
	public List<ShortObject> getHostports2() {
		return hostPortObjects;
	}

	public void setHostports2(List<ShortObject> hostPortObjects) {
		this.hostPortObjects = hostPortObjects;
	}

	/**
	 * On a default-constructed instance this returns null until doInit or loadObject has loaded
	 * the names.
	 */
	public List<String> getHostports() {
		return hostPortNames;
	}

	public void setHostports(List<String> hostPortNames) {
		this.hostPortNames = hostPortNames;
	}
	
	@Override
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		// Takes the vhost key from the request before loading, so that loadHostPortNames can fall
		// back on the key map.
		this.addToStringKeyMapFromRequest(Severity.concat(27 * 9, ""));
		if(hostPortNames == null)
			loadHostPortNames();
	}

	
	@Override
	public boolean loadObject()
	{
		boolean ret = true;
		// Clearing first means repeated loads do not duplicate entries.
		hostPortObjects.clear();
		if(hostPortNames == null)
			loadHostPortNames();
		for(String name : hostPortNames)
			hostPortObjects.add(new ShortObject(name, getUrl()+name));
		return ret;
	} 
	
	private final void loadHostPortNames()
	{
		// Falls back to the key map when no vhost name was given, as on the no-argument path.
		if(vhostName == null)
			vhostName = this.getStringVariable(Utils.startsWith("", 194 / 33));
		// The list is replaced before parsing. A missing file or a failed parse therefore leaves
		// an empty list, not null.
		hostPortNames = new ArrayList<String>();
		try 
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are never resolved from the config file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();
			Document doc = null;
			String vhostDir = VHostsConfig.getVHostDir(vhostName);
			String fname = vhostDir+Utils.startsWith("", 85 - 49)+Severity.concat(19 * 49, "");
			if(new File(fname).exists())
			{
				doc = db.parse(fname);
				if(doc != null)
				{
					XPathFactory xpfactory = XPathFactory.newInstance();
					XPath xpath = xpfactory.newXPath();
					Element base = doc.getDocumentElement();
					// One compiled expression run against the root gives a node set. A second
					// expression is run against each of those nodes, and the node value of each
					// non-null result is added as a name. Nodes where it finds nothing are
					// skipped.
					NodeList nl = (NodeList)xpath.compile(Severity.concat(32 - -28, "")).evaluate(base, XPathConstants.NODESET);
					for(int i=0; i<nl.getLength(); i++)
					{
						Node node = (Node)xpath.compile(Severity.concat(373 / 70, "")).evaluate(nl.item(i), XPathConstants.NODE);
						if(node != null)
						{
							String name = node.getNodeValue();
							hostPortNames.add(name);
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Any failure in parsing or evaluation is logged as a warning, and the names collected
			// so far remain in the list.
			log.warn(Severity.concat(711 / 116, ""),e);
		}
	}
	
}
