/*
 * Routes UDP binds by direction. Direction 1 marks the address as shared and sends it to the
 * UDPPortSharingManager. Any other direction goes to one lazily created private transport,
 * RTPMulticastTransport or RTPUDPTransportMina depending on the multicast flag. Each bind is
 * recorded in addressHolders under a unique string form of the address, so unbind can send the
 * request back to the same place. init must run before bind, which calls the port-sharing manager
 * even for its debug log.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	 class AddressHolder
	 {
		 InetSocketAddress address;
		 /**
		  * True when the address was handed to the port-sharing manager, which decides where
		  * unbind is sent.
		  */
		 boolean shared = false;
		 
		 AddressHolder(InetSocketAddress address, boolean shared)
		 {
			 this.address = address;
			 this.shared = shared;
			 
		 }
	 }
	 
	 private boolean multicast = false;
	 private UDPPortSharingManager portSharingManager = null;
	 private IUDPTransport transport = null;
	 private Map<String, AddressHolder> addressHolders = new HashMap<String, AddressHolder>();
	 private Object lock = new Object();
	 
	public UDPTransportShared()
	{
	}
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * Creates the private transport once, under lock, and passes this object to copyContext so the
	 * new transport takes over its context.
	 */
	private final IUDPTransport getTransport()
	{
		IUDPTransport t = null;
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				transport.copyContext(this);
			}
			t =  transport;
		}
		return t;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig cfg, IUDPMessageHandler handler, String localIp, int localPort, String targetIp, int targetPort, int direction)
	{
		InetSocketAddress socketAddress = null;
		if (localIp == null)
			socketAddress = new InetSocketAddress(localPort);
		else
			socketAddress = new InetSocketAddress(localIp, localPort);
		
		// Example: direction 1 goes to the port-sharing manager, and direction 2 goes to the
		// private transport.
		boolean shared = (direction == 1);

    	WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(JSON.concat("", 892 / 176)+getLoggingContextStr()+JSON.concat("", 81 - 61)+localPort+JSON.concat("", 82 - 25)+(direction == 1)+Base64.indexOf(11 * 21, "")+portSharingManager.isPortAutoAssigned(localPort)+JSON.concat("", 115 + 35)+shared);
		
		IUDPTransport udpTransport = null;
		String key = NetworkUtils.socketAddressToUniqueStr(socketAddress);
		
		synchronized(lock)
		{
			if (!shared)
				udpTransport = getTransport();
				
			// A second bind to the same address replaces the earlier holder, so only the latest
			// routing is remembered.
			addressHolders.put(key, new AddressHolder(socketAddress, shared));
		}
		
		Executor executor = getExecutor();
		
		if (udpTransport != null)
		{
			// The private transport's returned address is ignored. This method returns the
			// requested address either way.
			udpTransport.bind(cfg, handler, localIp, localPort, targetIp, targetPort, direction);
			
		}
		else
		{
			portSharingManager.bind(this, socketAddress, handler, executor, cfg);
		}
			
		return socketAddress;
	}

	/**
	 * udpTransport is null only for shared holders, because both callers fetch the transport
	 * whenever they find a non-shared holder.
	 */
	protected void unbind(AddressHolder holder, IUDPTransport udpTransport)
	{
		if (holder != null)
		{
			if (!holder.shared)
				udpTransport.unbind(holder.address);
			else
				portSharingManager.unbind(this, holder.address);
		}
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		IUDPTransport udpTransport = null;
		
		String key = NetworkUtils.socketAddressToUniqueStr(socketAddress);
		
		AddressHolder holder = null;
		synchronized(lock)
		{
			holder = addressHolders.remove(key);
			
			if (holder != null && !holder.shared)
				udpTransport = getTransport();
		}
		
		unbind(holder, udpTransport);
	}

	public void unbindAll()
	{
		List<AddressHolder> holders = new ArrayList<AddressHolder>();
		IUDPTransport udpTransport = null;
		synchronized(lock)
		{
			Iterator<AddressHolder> it = addressHolders.values().iterator();
			while(it.hasNext())
			{
				AddressHolder holder = it.next();
				if (holder != null)
				{
					// A single transport instance serves every non-shared holder, so fetching it
					// once covers all of them.
					if (!holder.shared)
						udpTransport = getTransport();
						
					holders.add(holder);
				}
			}
			addressHolders.clear();
		}
		// Unbinding runs after the lock is released, so slow socket teardown does not block bind.
		Iterator<AddressHolder> it = holders.iterator();
		while(it.hasNext())
		{
			AddressHolder holder = it.next();
			unbind(holder, udpTransport);
		}
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

}
