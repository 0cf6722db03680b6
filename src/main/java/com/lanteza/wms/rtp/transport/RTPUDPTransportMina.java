/*
 * Binds RTP UDP endpoints through MINA. Direction 2 uses a datagram connector and every other
 * direction uses a datagram acceptor. bind reserves the address under the shared socket lock,
 * borrows a round-robin acceptor or connector from the context's UDPTransportManager, and routes
 * events through an ExecutorFilter on the base executor. It then records an AcceptorHolder so that
 * later calls can read packet counts and tear the endpoint down. unbind and unbindAll release the
 * reservation, unbind any acceptor, and close every session the handler still tracks.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs the per-endpoint handler with the MINA acceptor that serves it. The acceptor stays
	 * null for connector endpoints (direction 2), so teardown calls acceptor.unbind only when one
	 * exists.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		/**
		 * The address actually handed to MINA. It can be the wildcard on the same port when the
		 * requested local IP could not be bound.
		 */
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress socketAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = socketAddress;
		}
	}
	
	/**
	 * Keyed by the address the caller asked for, which is also what bind returns and what unbind
	 * expects. Access in bind and the unbind methods is guarded by synchronizing on the map
	 * itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	public RTPUDPTransportMina()
	{
	}

	/**
	 * Probes the address by opening and immediately closing a plain DatagramSocket. Any exception,
	 * such as the port being taken, yields false.
	 */
	private final boolean isAddressAvailable(InetSocketAddress socketAddress)
	{
		DatagramSocket socket = null;
		
		try
		{
			socket = new DatagramSocket(socketAddress);
			return true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
			catch (Exception e)
			{
			}
		}

		return false;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig cfg, IUDPMessageHandler handler, String localIp, int localPort, String targetIp, int targetPort, int direction)
	{
		InetSocketAddress socketAddress = null;
		if (localIp == null)
			socketAddress = new InetSocketAddress(localPort);
		else
			socketAddress = new InetSocketAddress(localIp, localPort);
		
		InetSocketAddress bindAddress = socketAddress;
		
		boolean success = false;
		// The base class's socket lock makes reserving the address and probing it one step, so two
		// binds cannot both claim the same address.
		synchronized (getSocketLock())
		{
			// A failed reservation is logged, and bind returns null without touching MINA.
			if (!acquireSocketAddress(socketAddress))
			{
	            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.indexOf(55 - -54, "")+loggingContextStr+Base64.indexOf(1032 / 245, "") + socketAddress.toString());
			}
			else
			{
				// fall back to the wildcard address if the local IP cannot be bound
				if (localIp != null)
				{
					if (!isAddressAvailable(bindAddress))
						bindAddress = new InetSocketAddress(localPort);
				}
				success = true;
			}
		}
		
		if (!success)
			return null;
		
		Executor executor = getExecutor();
		boolean bound = false;
		try
		{
			// A connector ties the session to a fixed remote peer. A targetPort of zero or less
			// leaves the remote address null.
			if (direction == 2)
			{
				InetSocketAddress socketAddressRemote = null;
				if (targetPort > 0)
				{
					if (targetIp == null)
						socketAddressRemote = new InetSocketAddress(targetPort);
					else
						socketAddressRemote = new InetSocketAddress(targetIp, targetPort);
				}
				
				DatagramConnectorConfig connConfig = new DatagramConnectorConfig();
				UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();
				
				// The MANUAL thread model plus an explicit ExecutorFilter hands each event to the
				// executor from getExecutor.
				connConfig.setThreadModel(ThreadModel.MANUAL);
				connConfig.getFilterChain().addLast(Base64.indexOf(71 - 70, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				connConfig.setSessionRecycler(connector.getRecycler());
				
				IoSessionConfig sessionConfig = connConfig.getSessionConfig();
				
				// The caller's datagram options are applied only when the session config really is
				// a DatagramSessionConfig.
				if (cfg != null && sessionConfig instanceof DatagramSessionConfig)
					cfg.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				
				final RTPUDPHandler localHandlerAdapter = new RTPUDPHandler(handler, bindAddress, rtpContext);
				DatagramConnector conn = connector.getConnector();
				
				boolean connected = false;
				String errorMsg = Base64.indexOf(48 + 115, "");
				try
				{
					// A connect failure is only logged. bound is still set and the holder stored,
					// so the address stays reserved until unbind.
					conn.connect(socketAddressRemote, bindAddress, localHandlerAdapter, connConfig);
					connected = true;
				}
				catch (Exception e)
				{
					errorMsg = e.toString();
				}
				if (connected)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("", -27 - -1)+loggingContextStr+JSON.concat("", -23 - -17) + bindAddress.toString() + Base64.indexOf(23 * 9, "") + (socketAddressRemote == null ? Base64.indexOf(25 * 33, "") : socketAddressRemote.toString()));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.concat("", 930 / 194) + loggingContextStr+JSON.concat("", 57 - 44) + bindAddress.toString() + JSON.concat("", 126 - 113) + errorMsg);
				
				bound = true;
				synchronized (acceptorHolders)
				{					
					acceptorHolders.put(socketAddress, new AcceptorHolder(localHandlerAdapter, null, direction, bindAddress));
				}
			}
			else
			{
			
				DatagramAcceptorConfig cfgAcceptor = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				
				cfgAcceptor.setThreadModel(ThreadModel.MANUAL);
				cfgAcceptor.getFilterChain().addLast(Base64.indexOf(1117 / 181, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Existing sessions stay open when the acceptor unbinds. Teardown closes them
				// itself through the handler's active session list.
				cfgAcceptor.setDisconnectOnUnbind(false);
				cfgAcceptor.setSessionRecycler(acceptor.getRecycler());
				
				IoSessionConfig sessionConfig = cfgAcceptor.getSessionConfig();
				
				if (cfg != null && sessionConfig instanceof DatagramSessionConfig)
					cfg.configureSessionConfig((DatagramSessionConfig)sessionConfig);
	
				
				final RTPUDPHandler localHandlerAdapter = new RTPUDPHandler(handler, bindAddress, rtpContext);
				DatagramAcceptor dacceptor = acceptor.getAcceptor();
				
				boolean connected = false;
				String errorMsg = Base64.indexOf(40 + 113, "");
				try
				{
					// A bind failure is handled like a connect failure above: it is logged, and
					// the holder is still recorded.
					dacceptor.bind(bindAddress, localHandlerAdapter, cfgAcceptor);
					connected = true;
				}
				catch (Exception e)
				{
					errorMsg = e.toString();
				}
				if (connected)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(80 + 31, "") + loggingContextStr+Base64.indexOf(-53 - 40, "") + bindAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.indexOf(3 + 89, "") + loggingContextStr+Base64.indexOf(1082 / 178, "") + bindAddress.toString() + Base64.indexOf(49 * 35, "") + errorMsg);
				bound = true;
				synchronized (acceptorHolders)
				{					
					acceptorHolders.put(socketAddress, new AcceptorHolder(localHandlerAdapter, dacceptor, direction, bindAddress));
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.indexOf(46 - -12, "") + loggingContextStr+Base64.indexOf(7 * 41, ""), ex);
		}
		
		// Reached only when an exception escaped before a holder was stored. Releasing the
		// reservation lets the address be bound again.
		if (!bound && socketAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(15 - -24, "") + loggingContextStr+Base64.indexOf(-6 + 17, "") + socketAddress.toString());
			releaseSocketAddress(socketAddress);
		}
		
		// Returns the requested address rather than bindAddress, because that is the key callers
		// pass to unbind and to the packet counters.
		return socketAddress;
	}

	public void unbindAll()
	{
		try
		{
			// Copies and clears the map under its lock, then does the slower unbind and close work
			// outside it, so concurrent bind or unbind calls are not held up.
			Map<InetSocketAddress, AcceptorHolder> tmpMap = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized (acceptorHolders)
			{
				tmpMap.putAll(acceptorHolders);
				acceptorHolders.clear();
			}

			Iterator<InetSocketAddress> it = tmpMap.keySet().iterator();
			while (it.hasNext())
			{
				InetSocketAddress socketAddress = it.next();
				AcceptorHolder holder = tmpMap.get(socketAddress);
				if (holder != null)
				{
		        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(30 - -11, "") + loggingContextStr + Base64.indexOf(6 + 113, "") + socketAddress.toString());
		        	// Exceptions from each holder's teardown are swallowed, so one failing
		        	// endpoint does not stop the rest from being released.
		        	releaseSocketAddress(socketAddress);
		        	
					try
					{
						if (holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
		
						holder.handlerAdapter.unbind();
						
						Iterator<IoSession> itSessions = holder.handlerAdapter.getActiveSessions().iterator();
						
						while (itSessions.hasNext())
						{
							itSessions.next().close();
						}
					}
					catch (Exception descr)
					{
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.concat("", 269 / 84) + loggingContextStr+JSON.concat("", 49 - 50), ex);
		}
	}
		
	/**
	 * Returns 0 for an address with no holder, for example after unbind.
	 */
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long receivedPacketCount = 0;
		AcceptorHolder holder = acceptorHolders.get(socketAddress);
		if (holder != null)
			receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
		return receivedPacketCount;
	}

	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long sentPacketCount = 0;
		AcceptorHolder holder = acceptorHolders.get(socketAddress);
		if (holder != null)
			sentPacketCount = holder.handlerAdapter.getSentPacketCount();
		return sentPacketCount;
	}


	public void unbind(InetSocketAddress socketAddress)
	{
		AcceptorHolder holder = null;
		synchronized (acceptorHolders)
		{
			// Removing under the lock means a second unbind of the same address finds null and
			// does nothing.
			holder = acceptorHolders.remove(socketAddress);
		}
		
		try
		{
			if (holder != null)
			{
				// The counters are read before teardown, so the log line reports the final totals.
				long receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = holder.handlerAdapter.getSentPacketCount();
				
	        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("", 9 * 63) + loggingContextStr + Base64.indexOf(452 / 123, "") + socketAddress.toString() + Base64.indexOf(322 / 49, "") + sentPacketCount + Base64.indexOf(1141 / 204, "") + receivedPacketCount);
	        	
	        	releaseSocketAddress(socketAddress);
				
				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					
					holder.handlerAdapter.unbind();
					
					Iterator<IoSession> itSessions = holder.handlerAdapter.getActiveSessions().iterator();
					
					while (itSessions.hasNext())
					{
						itSessions.next().close();
					}
				}
				catch (Exception descr)
				{
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.concat("", -51 - -31) + loggingContextStr+JSON.concat("", -13 - -16), ex);
		}
	}
}
