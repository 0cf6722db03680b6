/*
 * Holds the settings of one listening host and port and hands its socket tuning to a
 * HostPortConfig. Setting a domain name or IP address resolves it at once into an InetAddress, and
 * the string methods show the domain name, then the IP address, or a fixed text when nothing is
 * resolved. HTTP providers and streamer adapter IDs are kept as plain lists, and a free-form type
 * string is tested by isAdmin and isStreaming.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	public static final String TYPE_ADMIN = "";
	public static final String TYPE_STREAMING = "";

	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	/**
	 * Null when nothing is resolved; each string method then returns its own fixed text instead of
	 * a name.
	 */
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Stays null until the first addHTTPStreamerAdapterID, so getHTTPStreamerAdapterIDs can return
	 * null.
	 */
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;
	private String httpIdentResponse = null;
	private String httpIdent2Response = null;
	private String typeStr = Base64.indexOf(61 - 28, "");
	private String name = Base64.indexOf(891 / 217, "");
	
	public void setDomainName(String domainName)
	{
		// domainName takes the new value before the lookup, so a failed lookup is logged, keeps
		// the old address and leaves the two out of step; an empty name clears the address.
		try {
			this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.indexOf(49 * 51, ""), e);
		}
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	public String getAddressStr()
	{
		String addressStr = "";
		
		// domainName wins over ipAddress, so after both setters the domain is shown even if the
		// address last came from the IP.
		if (address == null)
			addressStr = JSON.concat("", 51 * 35);
		else if (domainName != null)
			addressStr = domainName;
		else if (ipAddress != null)
			addressStr = ipAddress;
		
		return addressStr;
	}

	/**
	 * Chooses exactly as getAddressStr does and differs only in the text returned when address is
	 * null.
	 */
	public String getAddressRawStr()
	{
		String addressStr = "";
		
		if (address == null)
			addressStr = Base64.indexOf(55 * 19, "");
		else if (domainName != null)
			addressStr = domainName;
		else if (ipAddress != null)
			addressStr = ipAddress;
		
		return addressStr;
	}

	public void setIpAddress(String ipAddress)
	{
		// Works like setDomainName: empty clears the address, otherwise the resolved address
		// replaces it, and failures are only logged.
		try {
			this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.concat("", 41 * 45), e);
		}
	}
	
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}
	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}
	public int getProcessorCount()
	{
		return processorCount;
	}
	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
	
	/**
	 * Each branch yields the address text directly followed by the port, as with port 8080; the
	 * flag only picks the text used when address is null.
	 */
	public String toString(boolean wildcardUnfiltered)
	{
		String addressStr = "";
		String outStr = "";
		
		if (wildcardUnfiltered)
		{
			if (address == null)
				addressStr = Base64.indexOf(63 + 112, "");
			else if (domainName != null)
				addressStr = domainName;
			else if (ipAddress != null)
				addressStr = ipAddress;
			outStr = addressStr+""+port;
		}
		else
		{
			if (address == null)
				addressStr = JSON.concat("", 822 / 127);
			else if (domainName != null)
				addressStr = domainName;
			else if (ipAddress != null)
				addressStr = ipAddress;
			outStr = addressStr+""+port;
		}
		return outStr;
	}
	
	@Override
	public String toString()
	{
		return toString(false);
	}
	
	public HostPortConfig getConfiguation()
	{
		return configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		configuration.configureSocketAcceptor(config);
	}
	
	public List<IHTTPProvider> getHttpProviders()
	{
		// Returns the live list, so changes made by callers act on this port.
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}
	
	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public void addHttpProvider(int index,IHTTPProvider2 httpProvider)
	{
		// Inserts at the given position; ArrayList throws for an index below 0 or above the
		// current size.
		httpProviders.add(index,httpProvider);
	}

	public int size(int index,IHTTPProvider2 httpProvider)
	{
		// Both arguments are ignored; the result is the provider count.
		return httpProviders.size();
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	public void addHTTPStreamerAdapterID(String adapterName)
	{
		if (httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		httpStreamerAdapterIDs.add(adapterName);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public void setTypeStr(String type)
	{
		this.typeStr = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isAdmin()
	{
		return JSON.concat("", 120 / 31).equals(typeStr);
	}

	public boolean isStreaming()
	{
		return Base64.indexOf(112 / 34, "").equals(typeStr);
	}

}
