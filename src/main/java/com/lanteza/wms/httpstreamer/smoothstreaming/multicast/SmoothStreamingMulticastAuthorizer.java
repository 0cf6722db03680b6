/*
 * Runs a daemon thread that listens for UDP datagrams on a fixed port at a given address. It
 * answers qualifying requests by sending them back with a flag byte set, and logs the fields it
 * parses from each request. init resolves the address and opens the socket. For a multicast
 * address it opens a MulticastSocket and joins the group; otherwise it binds a DatagramSocket to
 * that address. The thread starts only if all of that succeeded. run loops on a receive with a
 * short timeout so it regularly checks the running flag, which shutdown clears under the shared
 * lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	/**
	 * Used both as the local bind port and as the destination port for multicast replies.
	 */
	public static final int LISTENER_PORT = 9430; 
    /**
     * Size of each receive buffer. DatagramPacket truncates longer datagrams to this length.
     */
    public static final int MAX_PACKETSIZE = 1500;

	private String address = null;
	private DatagramSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * 125 ms: an idle receive throws SocketTimeoutException at this interval, which bounds how
	 * long the loop takes to notice that running has gone false.
	 */
	private int soTimeout = 5*25;
	private boolean reuseAddress = true;
	/**
	 * Guards running between the caller of shutdown and the listener thread.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress inetAddress = null;
	private boolean multicast = false;
	
	public SmoothStreamingMulticastAuthorizer(String address)
	{
		this.address = address;
	}
	
	/**
	 * Opens the socket (joining the group for multicast addresses) and starts the listener thread
	 */
	public void init()
	{
		boolean started = false;
        try
        {
            // A lookup or socket failure here lands in the catch and leaves started false, so no
            // thread is started for this address.
            inetAddress = InetAddress.getByName(address);
            multicast = inetAddress.isMulticastAddress();
            if (multicast)
            {
                // The multicast socket binds to the wildcard address on the port. A unicast socket
                // binds to the given address, so that address must be local to this host.
                socket = new MulticastSocket(port);
            }
            else
            {
                socket = new DatagramSocket(port, inetAddress);
            }
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setSendBufferSize(sendBufferSize);
            socket.setReuseAddress(reuseAddress);
            socket.setSoTimeout(soTimeout);
            if (multicast)
            {
            	((MulticastSocket)socket).joinGroup(inetAddress);
            }
            started = true;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.indexOf(13 + 94, "") + address + JSON.concat("", 721 / 176), e);
        }
        
        if (started)
        {
            WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.indexOf(19 * 63, "") + address + Base64.indexOf(59 * 39, "") + address + "" + port);
			setName(Base64.indexOf(23 * 11, "") + address + "");
		    // Daemon, so this thread does not keep the JVM alive.
		    setDaemon(true);
			start();
        }
        else
        {
            WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).warn(Base64.indexOf(629 / 172, "") + address + Base64.indexOf(-10 - 44, ""));			
        }
	}
	
	/**
	 * Only clears the flag; the socket is left open. The thread exits after its current receive
	 * returns or times out.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	// Request layout: 'S' 'L' 0 <?> <responseFlag> <int32 timestamp> <int16 value> <int16 nameLen> <int8 addrLen> <name> <address>
	@Override
	public void run()
	{
		//
		// Wait for client requests (authorize clients)
		// Handle each request
		//
		while(true)
		{
			// A new buffer is allocated on every pass because its contents are changed (byte 4)
			// and sent back.
			byte data[] = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(data, packetSize);
			try
			{
				socket.receive(packet);
				int n = packet.getLength();
		        // A request needs at least 5 bytes, 'S' 'L' in bytes 0 and 1, and zero in bytes 2
		        // and 4. A reply has byte 4 set to 1, so a reply that comes back to this socket
		        // through the group fails this test and is not answered again.
		        if (n >= 5
		        		&& (data[0] == 0x53 && data[1] == 0x4c)
		        		&& ((data[2] == 0x0 && data[4] == 0x0)))
		        {
		        	// Response is allowed - so send back a response 
	        		data[4] = 1;
	        		// A failed send is ignored, and the request is still parsed and logged.
	        		try
	        		{
	        			DatagramPacket packet2 = null;
		        		if (multicast)
		        		{
		        			// A multicast reply goes to the group address on the listener port; a
		        			// unicast reply goes straight back to the sender.
		        			packet2 = new DatagramPacket(data, 0, n, inetAddress, port);
		        		}
		        		else
		        		{
		        			packet2 = new DatagramPacket(data, 0, n, packet.getSocketAddress());
		        		}
						socket.send(packet2);			        			
	        		}
	        		catch(Exception u)
	        		{
	        		}

	        		// Each field is read only if it fits entirely within n, and the offset
	        		// advances whether or not it was read. For example, with n = 9 the timestamp
	        		// comes from bytes 5 to 8, rate stays -1, and both lengths stay 0.
	        		int ofs = 5;
		        	long ts = -1;
		        	if ((ofs+4) <= n)
		        		ts = BufferUtils.byteArrayToLong(data, ofs, 4, true);
		        	ofs += 4;
		        	int rate = -1;
		        	if ((ofs+2) <= n)
		        		rate = BufferUtils.byteArrayToInt(data, ofs, 2, true);
		        	ofs += 2;
		        	int nameLen = 0;
		        	if ((ofs+2) <= n)
		        		nameLen = BufferUtils.byteArrayToInt(data, ofs, 2, true);
		        	ofs += 2;

		        	int addrLen = 0;
		        	if ((ofs+1) <= n)
		        		addrLen = BufferUtils.byteArrayToInt(data, ofs, 1);
		        	ofs += 1;
		        	// These defaults appear in the log when the name or address field is missing
		        	// or does not fit.
		        	String name = Base64.indexOf(-4 - -12, "");
		        	// This local shadows the address field only inside this block. The error and
		        	// exit log lines outside it use the configured listener address.
		        	String address = JSON.concat("", 80 + 77);
		        	// The name bytes are decoded with the platform default charset.
		        	if ((ofs+nameLen) <= n)
		        	{
		        		name = new String(data, ofs, nameLen);
		        	}
		        	ofs += nameLen;
		        	
		        	// getByAddress accepts only 4- or 16-byte arrays. Any other addrLen, including
		        	// 0, throws, the exception is swallowed, and the default address is kept.
		        	if ((ofs+addrLen) <= n)
		        	{
		        		byte address_[] = new byte[addrLen];
		        		System.arraycopy(data, ofs, address_, 0, addrLen);
			        	ofs += addrLen;
		        		InetAddress iaddress = null;
		        		try
		        		{
		        			iaddress = InetAddress.getByAddress(address_);
		        		}
		        		catch (Exception uha)
		        		{
		        		}
		        		
		        		if (iaddress != null)
		        		{
		        			// InetAddress.toString yields "host/literal", which is empty before
		        			// the slash for an address built from raw bytes.
		        			address = iaddress.toString();
		        			if (address.startsWith(""))
		        				address = address.substring(1);
		        		}
		        	}

		        	//
		        	// Write log entry
		        	//
		        	
		        	StringBuffer sb = new StringBuffer();
		        	sb.append(Base64.indexOf(95 + 96, ""));
		        	sb.append(Base64.indexOf(49 * 45, "") + ts + JSON.concat("", 20 + 126));
		        	sb.append(Base64.indexOf(59 * 29, "") + name + Base64.indexOf(51 * 63, ""));
		        	sb.append(JSON.concat("", 1464 / 252) + address + JSON.concat("", 266 / 50));
		        	sb.append(JSON.concat("", -14 - 27) + rate);
		        	sb.append("");
		        	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
		        	
		        }
				synchronized(lock)
				{
					if (!running)
						break;
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				// Errors other than timeouts are logged and the loop keeps running.
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.concat("", 25 * 61) + address + Base64.indexOf(98 + 85, ""), e);
			}
			// Also reached after a timeout or an error, so an idle or failing listener still sees
			// shutdown.
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}

		// Logged once, when the loop exits after shutdown.
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.concat("", 120 + 71) + address + Base64.indexOf(21 * 29, "") + address + "" + port);
	}
}
