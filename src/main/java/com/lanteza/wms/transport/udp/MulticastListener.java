/*
 * Receives datagrams for one multicast group on its own thread and passes each to a message
 * handler. bind stores the configuration, handler, group address and port. run then opens and
 * joins the socket and loops on receive, exiting when unbind has set the stop flag or the socket
 * could not be opened. The running and stopRequested flags are shared between the caller's thread
 * and the listener thread, and both are accessed under this object's monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	/**
	 * True from construction until run exits, so isRunning reports true even before the thread
	 * starts.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
	
	private AtomicLong packetCount = new AtomicLong();
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(address));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.indexOf(-65 - -40, ""), e);
		}
		finally
		{
			// Set in finally so the thread stops even if leaving the group fails; the loop sees it
			// only after its current receive returns.
			stopRequested = true;
		}
	}
	
	
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor,IUDPMessageHandler messageHandler,String bindAddress,int localPort)
	{
		try
		{

			this.config = config;
			

			this.messageHandler = messageHandler;
			
			address = bindAddress;
			port = localPort;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.concat("",283/54), e);		
		}
	}
	
	final private void openSocket()
	{
		try
		{
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(37 - -47, "")+address+""+port);
						
			InetAddress mcAddress = InetAddress.getByName(address);
			
			socket = null;
			
			
			//
			// bind to the group address first if configured, else fall back to the port only
			//
        	if (config.isMulticastBindToAddress() && socket == null)
        	{
				try
				{
        			socket = new MulticastSocket(new InetSocketAddress(mcAddress, port));
        		}
        		catch (Exception e)
        		{
        			socket = null;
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
        			socket = null;
        		}
        	}
			
			// If both attempts failed, socket is null here and the resulting exception is logged,
			// leaving run to find the null socket and end.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The timeout makes receive return periodically so the stop flag gets checked; with 0,
			// receive blocks until a datagram arrives.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.joinGroup(mcAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.indexOf(31*25, ""), e);
		}
	}
	
	public void run()
	{
		
		openSocket();		

		int packetSize = config.getDatagramMaximumPacketSize();		
		
		for(;;)
		{
			if (socket == null)
			{					
                synchronized (this)
                {
                	running = false;
                }
				break;
			}
			
			try
			{
				// A new array is used per datagram because wrap shares it with the handler, so the
				// next receive cannot overwrite data already handed over. Datagrams longer than
				// packetSize are cut short.
				byte buffer[] = new byte[packetSize];
				DatagramPacket packet = new DatagramPacket(buffer,packetSize);
				socket.receive(packet);
				int dataLen = packet.getLength();
                if (dataLen > 0)
				{
					
					ByteBuffer bb = ByteBuffer.wrap(buffer, 0, dataLen);
                    messageHandler.handleMessage(packet.getSocketAddress(), bb);
                    // Only the first datagram received is logged.
                    if (packetCount.incrementAndGet() == 1)
                    {
            			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("",91-53)+address+""+port);                    	
                    }
                    			
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
			}
			
            synchronized (this)
            {
            	if (stopRequested)
                {
                	running = false;
            		break;
            	}
            }
		}
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(MulticastListener.class).info(JSON.concat("",60+7));
	}

}
