/*
 * Holds one server listener entry, identified by its base class name and placed by an order
 * number. The BaseClass XPath has a {baseclass} placeholder that selects the ServerListener
 * element whose BaseClass matches. Equality looks only at baseClass, while sorting looks only at
 * order. Two entries with the same order therefore compare as 0 without being equal.
 */
package com.lanteza.wms.rest.server.listeners;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

@WMSConfig(xmlFilename = "Server.xml", releaseBuild = 15089)
@JsonSerialize
@XStreamAlias("ServerListener")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class ServerListenerConfig extends ConfigBase implements Comparable<ServerListenerConfig> {
	
	/**
	 * Excluded from XStream output, and it has no JsonProperty, so it appears in neither format.
	 */
	@XStreamOmitField
	protected boolean removed;
	
	@JsonProperty("order")
	@XStreamAlias("Order")
	protected int order;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/Server/ServerListeners/ServerListener[BaseClass='{baseclass}']/BaseClass/text()")
	public String baseClass;

	public ServerListenerConfig() {
		super();
	}

	public boolean isRemoved()
	{
		return removed;
	}
	
	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}
	
	public int getOrder() {
		return order;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
	
	/**
	 * Entries are equal only when both base class names are non-null and match. If either is null
	 * the result is false, even when an entry is compared with itself.
	 */
	@Override
	public boolean equals(Object obj)
	{
		ServerListenerConfig sa = (ServerListenerConfig) obj;
		boolean equls = false;
		if (this.baseClass != null && sa.baseClass != null)
			equls = this.baseClass.equals(sa.baseClass);
		return equls;
	}

	/**
	 * Ascending by order. For example, order 2 against order 5 returns -1, and order 5 against
	 * order 2 returns 1.
	 */
	@Override
	public int compareTo(ServerListenerConfig sl) {
		
		if(this.order > sl.order)
			return 1;
		
		if(this.order < sl.order)
			return -1;
		
		return 0;
	}
	
}
