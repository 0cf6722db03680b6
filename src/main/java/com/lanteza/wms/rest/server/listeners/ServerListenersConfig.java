/*
 * Exposes the server's listener list over REST for GET and PUT, mapped to the ServerListeners
 * element of Server.xml with each entry keyed by its BaseClass. Loading numbers the entries by the
 * position in which they were read, and saving sorts them by order before writing. Order values
 * sent in a PUT therefore decide where each listener lands in the file. contains, remove and add
 * rely on ServerListenerConfig.equals, so they match on base class name only.
 */
package com.lanteza.wms.rest.server.listeners;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerListeners")
@JsonSerialize
@WMSDescription(text = "Server Listeners", get = "Retrieves the list of server Listeners", put = "Updates the server Listeners list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/listeners", restVerbs = "GET,PUT", xmlFilename = "Server.xml", releaseBuild = 15089)
public class ServerListenersConfig extends ConfigBase
{
	/**
	 * keyName "baseclass" fills the {baseclass} placeholder in ServerListenerConfig's BaseClass
	 * XPath.
	 */
	@JsonProperty("serverListeners")
	@XStreamImplicit(itemFieldName = "ServerListener")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> listenersList = new ArrayList<ServerListenerConfig>();

	public List<ServerListenerConfig> getListenersList()
	{
		return listenersList;
	}

	public void setListenersList(List<ServerListenerConfig> listenersList)
	{
		this.listenersList = listenersList;
	}

	public boolean contains(ServerListenerConfig sa)
	{
		return listenersList.contains(sa);
	}
	
	public boolean remove(ServerListenerConfig sa)
	{
		return listenersList.remove(sa);
	}

	/**
	 * A listener whose base class is already present is not added again, yet true is still
	 * returned, so the caller sees success in both cases.
	 */
	public boolean add(ServerListenerConfig sa)
	{
		if (listenersList.contains(sa))
			return true;
		return listenersList.add(sa);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean loadObject()
	{
		boolean rc = super.loadObject();
		
		// Orders are reassigned from list position after the base load. For example, listeners
		// read as A, B, C get orders 0, 1, 2.
		int listenerOrder = 0;
		for(ServerListenerConfig slc: listenersList)
		    slc.setOrder(listenerOrder++);
		
		// Collections.sort is stable, and orders now equal positions, so this sort keeps the order
		// in which the listeners were read. It runs whatever rc holds.
		Collections.sort(listenersList);

		return rc;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Sorting here applies any changed order values before writing. Entries with equal orders
		// keep their relative positions because the sort is stable.
		Collections.sort(listenersList);
		return super.saveObject();
	}

	public static ServerListenersConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (ServerListenersConfig) getObjectFromREST(getUrl(ServerListenersConfig.class), ServerListenersConfig.class, security);
	}
}
