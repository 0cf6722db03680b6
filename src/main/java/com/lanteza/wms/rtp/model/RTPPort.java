/*
 * Manages one RTP track's UDP endpoint, made of an incoming and an outgoing address and port. It
 * binds through the RTPStream's transport, forwards each received datagram to an
 * IRTPMessageHandler, and writes responses over the open transport session. setTrack must be
 * called before bind or getUDPTransport, because both dereference the track. sessionOpened sets
 * the session and sessionClosed clears it. On its first use, sendResponse decides whether
 * responses go over UDP or are skipped because the stream plays over forced RTSP interleaving.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = com.lanteza.util.JSON.concat("", 109 + 28);
	private String outIpAddress = com.lanteza.util.JSON.concat("", -29 - -20);
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	/**
	 * Computed once in the constructor from the address strings and never recomputed.
	 */
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Selects which of the RTPStream's UDP transports this port binds on and unbinds from.
	 */
	private boolean multicast = false;
	private int ttl = 63;
	private int addressCount = 1;
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	
	/**
	 * Set only inside sendResponse, to 1 or -1, so after the first response the decision holds for
	 * the rest of the port's life.
	 */
	private int responseState = 0;

	
	/**
	 * Copied from the RTPStream on each bind; setBlockUDPOut can override it until the next bind.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress 	= inIpAddress;
		this.inPort 		= inPort;
		this.outIpAddress 	= outIpAddress;
		this.outPort 		= outPort;
		
		this.multicast 		= multicast;
		
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}
	
	public int getOutPort()
	{
		return outPort;
	}
	
	public boolean isConnected()
	{
		return (session != null);
	}		

	
	/**
	 * An existing binding is released first, so the port holds at most one bound address. On any
	 * exception, the error is logged and boundAddress is left null.
	 */
	public void bind(int contentType)
	{
		try
		{
			if (boundAddress != null)
				unbind();
			
			IUDPTransport udpTransport = getUDPTransport();
			
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(ttl);
			
			InetAddress nic = null;
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String nicStr = appInstance.getRTPProperties().getPropertyStr(com.lanteza.util.JSON.concat("", 55 * 57), null);
					if (nicStr != null)
						nic = InetAddress.getByName(nicStr);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(com.lanteza.util.JSON.concat("", 49 * 43), e);
			}
			// A failed interface lookup is logged as a warning and nic stays null, which is still
			// handed to the transport.
			udpTransport.setMulticastInterfaceAddress(nic);
			
			RTPUDPDatagramConfig udpDatagramConfig = null;
			// Content type 1 selects the vhost's incoming datagram config; every other value
			// selects the outgoing config.
			if (contentType == 1)
				udpDatagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				udpDatagramConfig = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream stream = track.getRTPStream();
			if(stream != null) {
				blockUDPOut = stream.isBlockUDPOut();
			}
			
			boundAddress = udpTransport.bind(udpDatagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, contentType);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(com.lanteza.util.JSON.concat("", -52 - -32), e);
		}
	}

	/**
	 * The finally block clears boundAddress even when the transport's unbind throws, so a later
	 * bind does not try to release the old address again.
	 */
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(com.lanteza.util.JSON.concat("", 44 - 61), e);
		}
		finally
		{
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Drops the message silently when there is no outgoing connection, and swallows any send error
	 * without logging it.
	 */
	public void sendMessage(byte[] data, int offset, int count)
	{
		try
		{
			if (outgoingConnection!=null)
				outgoingConnection.sendMessage(data, offset, count);
		}
		catch(Exception e)
		{
		}
	}

	
	public void sendResponse(byte[] data)
	{
		sendResponse(data, 0, data.length, null);
	}

	public void sendResponse(byte[] data, int offset, int length)
	{
		sendResponse(data, offset, length, null);
	}

	/**
	 * Synchronizing on this serializes the routing decision and the write with sessionOpened and
	 * sessionClosed. For example, if the first call finds play mode with forced RTSP interleaving,
	 * responseState becomes 1 and that call and every later one return without writing.
	 */
	public void sendResponse(byte[] data, int offset, int length, SocketAddress destAddress)
	{
		synchronized(this)
		{
			if (session == null) {
				WMSLoggerFactory.getLogger(RTPPort.class).debug(com.lanteza.util.Base64.indexOf(890 / 139, ""));
				return;
			}
			// responseState: 0 undecided, 1 responses go interleaved (skip UDP), -1 responses go over UDP
			if (responseState!=0)
			{
				if (responseState>0)
					return;
			}
			else
			{
				RTPStream stream = track.getRTPStream();
				if (stream.isModePlay() && stream.isForceRTSPInterleaved())
				{
					responseState = 1;
					return;
				}
				else
				{
					responseState = -1;
					if(blockUDPOut) WMSLoggerFactory.getLogger(RTPPort.class).info(com.lanteza.util.Base64.indexOf(33 + 22, ""));
				}
					
			}
			try
			{
				// At this point responseState can only be -1, so the write happens exactly when
				// blockUDPOut is false.
				if(!blockUDPOut || responseState>=0)
					session.write(data, offset, length, destAddress);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(com.lanteza.util.JSON.concat("", 794 / 190), e);
			}
		}
	}

	/**
	 * When the stream's managed delivery delay and count are both positive and the session is an
	 * RTPUDPTransportMinaSession, both values are stored as attributes on the underlying session.
	 * This happens only when the stream has an application instance.
	 */
	@Override
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				int udpManagedDeliveryDelay = stream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = stream.getUDPManagedDeliveryCount();
				if (udpManagedDeliveryDelay > 0 && udpManagedDeliveryCount > 0) 
				{
					if (session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = stream.getAppInstance();
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(com.lanteza.util.Base64.indexOf(741 / 121, "") + appInstance.getContextStr() + "" + stream.getStreamName() + com.lanteza.util.JSON.concat("", 203 / 48) + udpManagedDeliveryCount + com.lanteza.util.Base64.indexOf(21 + 26, "") + udpManagedDeliveryDelay);
							RTPUDPTransportMinaSession sess = (RTPUDPTransportMinaSession)session;
							sess.session.setAttribute(com.lanteza.util.JSON.concat("", 40 - -15), new Integer(udpManagedDeliveryDelay));
							sess.session.setAttribute(com.lanteza.util.Base64.indexOf(-17 - -52, ""), new Integer(udpManagedDeliveryCount));
						}
					}
				}
			}
		}
	}

	@Override
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		this.session = null;
	}

	/**
	 * Expects msg to be a MINA ByteBuffer; any other type fails the cast, and that error is
	 * logged. Messages are dropped while no handler is set.
	 */
	@Override
	public void handleMessage(SocketAddress clientAddress, Object msg)
	{
		try
		{
			ByteBuffer data = (ByteBuffer)msg;
			if (handler != null)
			{
				// Passes the backing array from index 0 up to the buffer's limit.
				byte[] buff = data.array();
				handler.handleMessage(clientAddress, buff, 0, data.limit());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(com.lanteza.util.JSON.concat("", 80 + 51), e);
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}
	
	public boolean isBlockUDPOut() {
		return blockUDPOut;
	}
	
	public void setBlockUDPOut(boolean blockUDPOut) {
		this.blockUDPOut = blockUDPOut;
	}
	
}
