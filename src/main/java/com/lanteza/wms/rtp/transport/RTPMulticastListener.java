/*
 * Runs one multicast socket on its own thread, either send-only when mode is 2 or receiving for
 * any other mode. The caller sets it up with bind and the setters before start. run creates and
 * joins the socket, opens a session with the handler, and loops until unbind sets stopRequested,
 * then closes the session and the socket. write queues outgoing packets from any thread, and the
 * loop sends them to the group address and port. Received datagrams go to an executor-backed
 * runner, and atomic counters let other threads read traffic totals.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{		
	/**
	 * Holds a reference to the caller's array, not a copy, so the caller must leave those bytes
	 * untouched until the loop has sent them.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * Both flags are read and written under the instance lock; running turns false only when run
	 * leaves its loop.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String groupAddress = null;
	private int port = 0;
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();
	/**
	 * Applied to the socket only inside bindSocket, so it must be set before start to take effect.
	 */
	private int timeToLive = 63;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	/**
	 * 2 selects the send-only client path; every other value, including the default 1, receives.
	 */
	private int mode = 1;
	private InetAddress groupInetAddress = null;

	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";

	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentCount.get();
	}
	
	/**
	 * Leaves the group but does not close the socket. Setting stopRequested in finally makes the
	 * stop take effect even if leaveGroup throws. run notices it only after its next receive,
	 * timeout or one-second wait, so the thread ends asynchronously.
	 */
	public synchronized void unbind()
	{
		long rc = receivedCount.get();
		long sc = sentCount.get();
		try
		{
			if (socket != null)
			{
				InetAddress inetAddress = InetAddress.getByName(groupAddress);
				socket.leaveGroup(inetAddress);
			}
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("", 3 * 27) + loggingContextStr + Base64.indexOf(91 - 22, "") + groupAddress + "" + port + Base64.indexOf(112 - 1, "") + sc + JSON.concat("", 18 + 70) + rc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(100 + 79, "") + loggingContextStr + JSON.concat("", 196 / 58) + groupAddress + "" + port + JSON.concat("", 26 + 111) + sc + JSON.concat("", 57 - 35) + rc);
		}
		finally
		{
			stopRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Only stores parameters; run reads them later, so this must be called before start.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String groupAddress, int port, int mode)
	{
		try
		{
			this.config = config;
			this.handler = handler;
			this.groupAddress = groupAddress;
			this.port = port;
			this.mode = mode;
			this.udpRunner.setExecutor(executor);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.concat("", 62 + 104), e);
		}
	}
	
	/**
	 * Mode 2 gets an unbound socket on an ephemeral port. Otherwise the code first tries the group
	 * address and port when the config asks for it, then falls back to the port alone.
	 * Construction failures are swallowed, so the socket can remain null, which run treats as
	 * failing to start.
	 */
	private final void bindSocket()
	{
		try
		{	
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(35 - 40, "") + loggingContextStr + Base64.indexOf(671 / 124, "") + groupAddress + "" + port);			

			groupInetAddress = InetAddress.getByName(groupAddress);
			
			// Client
			socket = null;
			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e)
					{
					}
				}
			}
			// Server
			else
			{
				// Try binding to the group address first, then fall back to the port alone
				if (config.isMulticastBindToAddress() && socket == null)
				{
					try
					{
						socket = new MulticastSocket(new InetSocketAddress(groupInetAddress, port));
					}
					catch (Exception e)
					{
					}
				}
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e)
					{
					}
				}
			}
			
			// configure the socket
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);
			
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(2 + 120, "") + interfaceAddress.toString());			
				socket.setInterface(interfaceAddress);
			}

			// A configured interface address is joined through its NetworkInterface; otherwise the
			// join uses the default interface or the one set just above.
			String intfAddr = config.getMulticastInterfaceAddress();
			if (intfAddr != null)
			{
	    		InetAddress targetAddress = InetAddress.getByName(intfAddr);	
				NetworkInterface ni = NetworkInterface.getByInetAddress(targetAddress);
				InetSocketAddress groupSocketAdress = new InetSocketAddress(groupInetAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.concat("", 786 / 164) + groupSocketAdress.toString() + "" + ni.toString());
				socket.joinGroup(groupSocketAdress, ni);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.concat("", -53 - 49) + groupInetAddress.toString());
				socket.joinGroup(groupInetAddress);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.indexOf(37 - 13, ""), e);
		}
	}
	
	/**
	 * Callable from any thread; notify wakes the mode 2 loop. In receive mode the queue is flushed
	 * only after a receive returns or times out.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage msg = new SendMessage();
		msg.buffer = buffer;
		msg.offset = offset;
		msg.len = len;
		msg.destination = destination;
		
		synchronized(sendQueue)
		{
			sendQueue.add(msg);
			sendQueue.notify();
		}
	}


	private final void sendPendingMessages()
	{
		List<SendMessage> sendMessages = null;

		// The queue is copied and cleared under the lock, so socket I/O happens without blocking
		// writers.
		synchronized(sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				sendMessages = new ArrayList<SendMessage>();
				sendMessages.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		
		if (sendMessages == null)
			return;
		for(SendMessage message: sendMessages)
		{
			try
			{
				// Counted before sending, so the total includes attempts whose send threw.
				sentCount.incrementAndGet();
				DatagramPacket dp = new DatagramPacket(message.buffer, message.offset, message.len, groupInetAddress, port);
				socket.send(dp);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	@Override
	public void run()
	{
		bindSocket(); // bind socket
		
		// The session is opened even when the socket is null and is closed at the end in every
		// case.
		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);		
		this.handler.sessionOpened(session);		

		if (socket == null)
		{
			synchronized(this)
			{
				running = false;
			}			
		}
		else if (mode == 2)
		{
			// Waits at most one second per pass, which bounds how long a stop request can go
			// unnoticed.
			while(true)
			{
				try
				{			
					synchronized(sendQueue)
					{
						if (sendQueue.size() <= 0)
							sendQueue.wait(1000);
					}
				}
				catch(Exception e)
				{
					synchronized(this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
				
				sendPendingMessages();
				
				synchronized(this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
				
			}
		}
		else
		{
			int packetSize = config.getDatagramMaximumPacketSize();
			
			while(true)
			{
				try
				{
					// A new array is taken for each packet because wrap shares it with the runner,
					// which consumes it later on another thread; reusing one array would overwrite
					// data still pending.
					byte[] buffer = new byte[packetSize];
					DatagramPacket dp = new DatagramPacket(buffer, packetSize);
					socket.receive(dp);
					int len = dp.getLength();
					if (len > 0) {
						ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, len);
	
						// Hand the message to the executor-backed runner
						udpRunner.handleMessage(dp.getSocketAddress(), this.handler, byteBuffer);
	
						// Only the very first received packet is logged.
						if (receivedCount.incrementAndGet() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("", 35 * 3) + groupAddress + "" + port);
					}
	
					
					sendPendingMessages(); // send pending packets
					
					synchronized(this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
					
				}
				catch(SocketTimeoutException ste)
				{
					sendPendingMessages(); // send pending packets
					
					synchronized(this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch(Exception e)
				{
					synchronized(this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
			}
		}
		
		try
		{
			if (session != null)
			{
				this.handler.sessionClosed(session);
			}
			
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.concat("", 63 * 35));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
