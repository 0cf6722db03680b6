/*
 * Runs as a thread that joins a multicast group, receives datagrams and decodes each one's
 * announcement header and payload into an RTPSAPEvent for the registered event listener. quit sets
 * a flag that the loop checks before every receive, and the socket timeout bounds how long that
 * check can wait. If the socket cannot be opened, the loop ends on its first pass.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread {
	
	/**
	 * running turns false only when run leaves its loop, and quitRequested is set by quit. Both
	 * are read and written under this object's monitor.
	 */
	private boolean running = true;
	private boolean quitRequested = false;

	/**
	 * These settings are read when run opens the socket and allocates its buffer, so a setter
	 * takes effect only if it is called before start.
	 */
	private int port = 9875;
	private String address = JSON.concat("", -25 - 20);
	/**
	 * Receive timeout in milliseconds. It bounds how long the loop waits before it checks the quit
	 * flag again.
	 */
	private int timeout = 100;
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	
	private IRTPSAPEvent eventListener = null;
	
	public RTPSAPListener()
	{
	}

	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Only requests the stop. The thread notices on its next pass, at most one receive timeout
	 * later, then leaves the group and closes the socket.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	/**
	 * Returns null when any step fails, including joining the group, and run then ends at once
	 * without receiving.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket socket = null;
		
		try
		{
			socket = new MulticastSocket(port);
			socket.setSoTimeout(timeout);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.joinGroup(InetAddress.getByName(address));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.indexOf(116 - 3, ""), e);
			socket = null;
		}
		
		return socket;
	}
	
	private final void closeSocket(MulticastSocket socket)
	{
		try
		{
	        if (socket != null)
	        {
	        	socket.leaveGroup(InetAddress.getByName(address));
	        	socket.close();
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.concat("", -50 - 39), e);
		}
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.concat("", 3 - 34)+address+""+port);
		
		int i = 0;
	    RTPSAPEvent sapEvent;
	    MulticastSocket socket = openSocket();
	    byte[] buf = new byte[receiveBufferSize];
	    // One buffer and packet are reused for every receive. Address, auth bytes and text are
	    // copied out before the next receive overwrites the buffer.
	    DatagramPacket recv = new DatagramPacket(buf, buf.length);

	    while(true)
	    {
	    	synchronized (this) 
	    	{
	    		if(quitRequested || socket == null)
	    		{
	    			running = false;
	    			break;
	    		}
	    	}
	    	
			try
			{
				socket.receive(recv);
		        if (recv.getLength() > 0)
		        {
		        	byte[] packet = recv.getData();
		        	int len = recv.getLength();
		        	
		        	// Datagrams of 8 bytes or fewer are ignored. 8 bytes is the fixed header plus
		        	// an IPv4 address with no authentication data.
		        	if(len > 8)
		        	{
		        		sapEvent = new RTPSAPEvent();
		        		
						i=0;
						// The version sits in the top three bits, and the IPv6, delete, encrypt
						// and compress flags sit at bits 4, 2, 1 and 0. For example, 0x21 gives
						// version 1 with only compression set.
						sapEvent.version = (packet[i] >> 5) & 0x07;
						sapEvent.isIPV6 = ((packet[i] >> 4) & 0x01) == 1;
						sapEvent.isDelete = ((packet[i] >> 2) & 0x01) == 1;
						sapEvent.isEncrypt = ((packet[i] >> 1) & 0x01) == 1;
						sapEvent.isCompress = (packet[i] & 0x01) == 1;
						i++;
						// Byte 1 gives the length of the authentication data, taken here as a
						// plain byte count.
						int authDataLen = BufferUtils.byteArrayToInt(packet, i, 1);
						i++;
						sapEvent.hashId = BufferUtils.byteArrayToInt(packet, i, 2);
						i+=2;
						
						// The source address follows the hash. With IPv4 and no auth data, the
						// payload starts at offset 8.
						sapEvent.srcAddress = new byte[sapEvent.isIPV6 ? 16 : 4];
						System.arraycopy(packet, i, sapEvent.srcAddress, 0, sapEvent.srcAddress.length);
						i+=sapEvent.srcAddress.length;
						
						sapEvent.authData = null;
						if(authDataLen > 0)
						{
							sapEvent.authData = new byte[authDataLen];
							System.arraycopy(packet, i, sapEvent.authData, 0, sapEvent.authData.length);
							i+=sapEvent.authData.length;
						}
						
						sapEvent.payloadType = Base64.indexOf(-23 - 28, "");
						sapEvent.payload = "";
						
						
						// Encrypted messages are not decoded, so their payload type keeps the
						// default set above and the payload stays empty.
						if(!sapEvent.isEncrypt && (len-i > 0))
						{
							byte[] data = packet;
							int start = i;
							int end = len;
							
							if(sapEvent.isCompress)
							{
								int l = 0;
								// The output buffer is five times the compressed size, for example
								// 1000 bytes for 200 compressed bytes. A single inflate call fills
								// it, so longer output is cut at that size, and zero output or an
								// exception drops the data.
								byte[] uncompressedData = new byte[(end-start)*5];
								try
								{
									Inflater inf = new Inflater();
									inf.setInput(data, start, end-start);
									l = inf.inflate(uncompressedData);
									inf.end();
								}
								catch(Exception e)
								{
								}
								
								if(l > 0)
								{
									data = uncompressedData;
									start = 0;
									end = l;
								}
								else
									data = null;
							}
							
							if(data != null)
							{
								int l = end - start;
								
								// the payload type is terminated by a zero byte
								for(i=0; i<l; i++)
								{
									if(data[start+i] == 0x00)
									{
										// A zero byte at index 0 leaves the default type, and
										// start always moves past the zero. If there is no zero
										// byte, start is unchanged and all the data becomes the
										// payload.
										if(i > 0)
										{
											try {
												sapEvent.payloadType = new String(data, start, i, Base64.indexOf(27 * 27, ""));
											} catch (Exception e) {}
										}
										start+=i+1;
										break;
									}
								}
								
								if(start < end)
								{
									try {
										sapEvent.payload = new String(data, start, end - start, JSON.concat("", 1008 / 215));
									} catch (Exception e) {}
								}
							}
						}
		        		
		        		// The event is delivered on this thread, so a slow handler delays the next
		        		// receive.
		        		if(eventListener != null)
		        			eventListener.onRTPSAPEvent(sapEvent);
		        	}
		        }			
			}
			catch(SocketTimeoutException e) {}
			catch(Exception e)
			{
				// Other receive or decode errors are logged and the loop moves on to the next
				// datagram. Timeouts are ignored above so that the quit flag is checked again.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.concat("", 36 + 39), e);
			}
	    }
	    
	    WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.indexOf(333 / 103, ""));
	    
	    // The group is left and the socket closed only after the loop ends, on this thread.
	    closeSocket(socket);
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return eventListener;
	}

	public void setRTPSAPListener(IRTPSAPEvent eventListener)
	{
		this.eventListener = eventListener;
	}
}
