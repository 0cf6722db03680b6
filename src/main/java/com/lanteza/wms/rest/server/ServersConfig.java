/*
 * Lists servers at the servers REST location, which is read-only for GET, and hands POST requests
 * to a new ServerConfig. loadObject does not call the base class load. Instead it builds one
 * ServerConfig, loads it and appends it to the list.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Server")
@WMSDescription(text = "Servers Configuration", get = "Retrieves the list of Servers")
@WMSConfig(restLocation = "/v2/servers", restVerbs = "GET", xmlFilename = "Server.xml", releaseBuild = 15089)
public class ServersConfig extends ConfigBase
{
	/**
	 * Implicit collection: XStream writes each entry directly as a Servers element, with no
	 * wrapping list element.
	 */
	@JsonProperty("servers")
	@XStreamImplicit(itemFieldName="Servers")
	private List<ServerConfig> servers = new ArrayList<ServerConfig>();

	public ServersConfig(){
		super();
	}

	public List<ServerConfig> getServers()
	{
		return servers;
	}
	
	public void setServers(List<ServerConfig> servers)
	{
		this.servers = servers;
	}
	
	/**
	 * Returns true whatever sc.loadObject reports. The list is not cleared, so each further call
	 * appends another entry.
	 */
	@Override
	public boolean loadObject()
	{
		ServerConfig sc = new ServerConfig();
		sc.loadObject();
		servers.add(sc);
		return true;
	}
	
	/**
	 * A fresh ServerConfig handles the request, and its status is copied onto this resource. If it
	 * recorded an exception, that exception's XML is set as the response entity. The
	 * representation from ServerConfig is returned either way.
	 */
	@Override
	public Representation post(Representation rep)
	{
		ServerConfig sc = new ServerConfig();
		Representation r = sc.post(rep, getRequest());
		setStatus(sc.getStatus());
		
		if (sc.currentException != null)
		    getResponse().setEntity(sc.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return r;
	}
	
	public static ServersConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (ServersConfig) getObjectFromREST(getUrl(ServersConfig.class), ServersConfig.class, security);
	}
}
