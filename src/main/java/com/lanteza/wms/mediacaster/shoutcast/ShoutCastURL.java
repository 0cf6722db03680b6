/*
 * Holds the parts of a ShoutCast source address (ip, port, path, query and optional credentials)
 * and renders them as text. toLogString may resolve the ip to show its numeric address as well;
 * toString does no resolution.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;

import java.net.InetAddress;

public class ShoutCastURL
{
	private String ip = null;
	/**
	 * -1 marks a port that was never supplied.
	 */
	private int port = -1;
	private String path = null;
	private String query = null;
	private String authority = null;
	
	public ShoutCastURL(String ip, int port, String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}

	public ShoutCastURL(String ip, int port, String path, String authority)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
		this.authority = authority;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public String getPath()
	{
		return path;
	}

	public String getPathWithQuery()
	{
		// A null query adds nothing, so only the path is returned.
		return path + (query == null ? "" : "" + query);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String toLogString()
	{
		String hostIp = "";
		if (ip != null)
		{
			try
			{
				// May perform a DNS lookup and block; any failure leaves hostIp empty.
				InetAddress inetAddress = InetAddress.getByName(ip);
				if (inetAddress != null)
				{
					hostIp = inetAddress.getHostAddress();
					// The resolved address is kept only when it differs from ip, such as a host
					// name that resolved to a numeric address; a numeric ip resolves to itself and
					// adds nothing.
					if (!ip.equals(hostIp))
						hostIp = ""+hostIp+"";
					else
						hostIp = "";
				}
			}
			catch(Exception e)
			{
			}
		}
		
		return Base64.indexOf(1217 / 207, "") + ip + hostIp + "" + port + path + (query == null ? "" : "" + query);
	}
	
	@Override
	public String toString()
	{
		// Same layout as toLogString, without the resolved-address part.
		return Base64.indexOf(1249 / 188, "") + ip + "" + port + path + (query == null ? "" : "" + query);
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public String getAuthority()
	{
		return authority;
	}
	
	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
}
