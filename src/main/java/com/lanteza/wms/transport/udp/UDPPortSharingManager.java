/*
 * bind creates one SharedPort, a socket with a daemon receive thread, for each new local address
 * and adds a SharedBinding for the transport; later binds to that address only add bindings. The
 * receive thread hands each datagram to its sender's binding through the port's UDPRunner. unbind
 * drops a transport's bindings and closes the socket once none remain. When both locks are held,
 * ports is taken before a port's bindings.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

/**
 * Datagram port sharing: the RTP transports of many streams receive on the same local address
 * (the port pair at the DatagramStartingPort). One socket is opened per shared address; the
 * first datagram from a remote address that no binding has seen yet goes to the oldest binding
 * without a remote address, which keeps that remote address from then on.
 */
public class UDPPortSharingManager
{
	/**
	 * remoteAddress stays null until findBinding gives this binding the first datagram from an
	 * unclaimed sender.
	 */
	class SharedBinding implements IUDPTransportSession
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		SharedPort port = null;
		SocketAddress remoteAddress = null;

		@Override
		public void write(byte[] buff, int off, int len, SocketAddress socketAddress)
		{
			// An explicit address wins over the learned one; with neither, the write is dropped,
			// and send errors are only logged at debug level.
			SocketAddress dest = socketAddress != null ? socketAddress : remoteAddress;
			if (dest == null)
				return;
			try
			{
				port.socket.send(new DatagramPacket(buff, off, len, dest));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPPortSharingManager.class).debug("UDPPortSharingManager.write: " + e.toString());
			}
		}
	}

	class SharedPort extends Thread
	{
		String key = null;
		DatagramSocket socket = null;
		int packetSize = 4096;
		UDPRunner runner = new UDPRunner();
		List<SharedBinding> bindings = new ArrayList<SharedBinding>();
		volatile boolean stopRequested = false;

		/**
		 * Example: with bindings A (remote X), B and C (no remote), a datagram from Y claims B,
		 * one from Z claims C, and one from W gets null and is dropped; X always reaches A, since
		 * an exact match is sought across the whole list first.
		 */
		SharedBinding findBinding(SocketAddress remoteAddress)
		{
			synchronized (bindings)
			{
				SharedBinding free = null;
				for (SharedBinding binding : bindings)
				{
					if (remoteAddress.equals(binding.remoteAddress))
						return binding;
					if (free == null && binding.remoteAddress == null)
						free = binding;
				}
				if (free != null)
					free.remoteAddress = remoteAddress;
				return free;
			}
		}

		@Override
		public void run()
		{
			while (!stopRequested)
			{
				try
				{
					// A new array for each datagram, since the ByteBuffer handed on wraps this
					// array rather than copying it.
					byte[] buffer = new byte[packetSize];
					DatagramPacket packet = new DatagramPacket(buffer, packetSize);
					// A socket timeout from the config lets receive wake to recheck stopRequested;
					// unbind's close also wakes it, and that exception goes unlogged once the flag
					// is set.
					socket.receive(packet);
					if (packet.getLength() <= 0)
						continue;
					SharedBinding binding = findBinding(packet.getSocketAddress());
					if (binding != null)
						runner.handleMessage(packet.getSocketAddress(), binding.handler, ByteBuffer.wrap(buffer, 0, packet.getLength()));
				}
				catch (SocketTimeoutException e)
				{
				}
				catch (Exception e)
				{
					if (!stopRequested)
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).debug("UDPPortSharingManager.receive: " + e.toString());
				}
			}
		}
	}

	private UDPPortManager portManager = null;
	private Map<String, SharedPort> ports = new HashMap<String, SharedPort>();

	public UDPPortSharingManager(UDPPortManager portManager)
	{
		this.portManager = portManager;
	}

	public IUDPTransport getTransport(boolean multicast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, multicast);
		return transport;
	}

	/**
	 * Whether the port is one of the shared pair that the port manager hands out.
	 */
	public boolean isPortAutoAssigned(int port)
	{
		// Example with sharing on and starting port 6970: ports 6970 and 6971 both reduce to 6970
		// and return true.
		return portManager.isDatagramPortSharing() && portManager.expandToPortPair(port)[0] == portManager.expandToPortPair(portManager.getDatagramStartingPort())[0];
	}

	public void bind(UDPTransportShared transport, InetSocketAddress socketAddress, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig cfg)
	{
		String key = NetworkUtils.socketAddressToUniqueStr(socketAddress);
		SharedBinding binding = new SharedBinding();
		binding.transport = transport;
		binding.handler = handler;
		try
		{
			synchronized (ports)
			{
				SharedPort port = ports.get(key);
				if (port == null)
				{
					port = new SharedPort();
					port.key = key;
					// Created unbound so reuse address and the other options are applied before
					// bind.
					port.socket = new DatagramSocket(null);
					if (cfg != null)
					{
						port.socket.setReuseAddress(cfg.isReuseAddress());
						port.socket.setReceiveBufferSize(cfg.getReceiveBufferSize());
						port.socket.setSendBufferSize(cfg.getSendBufferSize());
						port.socket.setTrafficClass(cfg.getTrafficClass());
						port.socket.setSoTimeout(cfg.getMulticastTimeout());
						port.packetSize = cfg.getDatagramMaximumPacketSize();
					}
					// If bind or an option fails, the port never enters the map and the handler
					// gets no sessionOpened.
					port.socket.bind(socketAddress);
					port.runner.setExecutor(executor);
					port.setDaemon(true);
					port.start();
					ports.put(key, port);
				}
				binding.port = port;
				synchronized (port.bindings)
				{
					port.bindings.add(binding);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error("UDPPortSharingManager.bind[" + key + "]: ", e);
			return;
		}
		if (handler != null)
			handler.sessionOpened(binding);
	}

	public void unbind(UDPTransportShared transport, InetSocketAddress socketAddress)
	{
		String key = NetworkUtils.socketAddressToUniqueStr(socketAddress);
		List<SharedBinding> removed = new ArrayList<SharedBinding>();
		synchronized (ports)
		{
			SharedPort port = ports.get(key);
			if (port == null)
				return;
			synchronized (port.bindings)
			{
				// Backwards, so removing entry i leaves the indexes still to visit unchanged;
				// every binding of this transport is removed, not just one.
				for (int i = port.bindings.size() - 1; i >= 0; i--)
				{
					if (port.bindings.get(i).transport == transport)
						removed.add(port.bindings.remove(i));
				}
				// With no bindings left the port leaves the map, so the next bind to this address
				// opens a new socket and thread.
				if (port.bindings.isEmpty())
				{
					ports.remove(key);
					port.stopRequested = true;
					port.socket.close();
				}
			}
		}
		for (SharedBinding binding : removed)
		{
			if (binding.handler != null)
				binding.handler.sessionClosed(binding);
		}
	}
}
