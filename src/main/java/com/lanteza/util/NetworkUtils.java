/*
 * Address helpers: a multicast test that resolves a host string, and a key string built from the
 * dotted address bytes plus the port.
 */
package com.lanteza.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkUtils
{
	/**
	 * Null input and any resolution failure give false; a host name may need a lookup first.
	 */
	public static boolean isAddressMulticast(String address)
	{
		boolean isMulticast = false;
		if (address != null)
		{
			try
			{
				InetAddress ia = InetAddress.getByName(address);
				if (ia != null)
					isMulticast = ia.isMulticastAddress();
			}
			catch (Exception e)
			{
			}
		}
		return isMulticast;
	}

	public static String socketAddressToUniqueStr(InetSocketAddress socketAddress)
	{
		String addr = JSON.concat("fiur~",59*57);
		if (socketAddress != null)
		{
			InetAddress ia = socketAddress.getAddress();
			if (ia != null)
			{
				byte[] addrBytes = ia.getAddress();
				if (addrBytes != null)
				{
					addr = "";
					for(int i=0; i<addrBytes.length; i++)
					{
						if (addr.length() > 0)
							addr += (".");
						addr += (addrBytes[i] & 0xff);
					}
				}
			}
		}

		// A null socket address gets port 0.
		addr += (":"+ (socketAddress == null ? 0 : socketAddress.getPort()));
		return addr;
	}

}
