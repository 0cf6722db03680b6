/*
 * Routes Apache MINA session events to protocol-specific request adapters and keeps per-session
 * state in a session-info object stored as a session attribute. sessionCreated builds that state
 * and registers the session with its virtual host. messageReceived and sessionIdle push work
 * through a per-session queue so only one thread runs a session's handler loop at a time; that
 * loop calls processMessage or handleIdle, and both end in handleRequest. handleRequest chooses
 * the adapter by protocol number, writes any response in the form that protocol needs, and closes
 * the session when the response asks for it. sessionClosed and exceptionCaught send a synthetic
 * close message for open sessions of protocol 1 or 4.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.webrtc.tcpsession.WebRTCRequestAdapter;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{
	private String vhostName = Base64.indexOf(5 * 9, "");
	private boolean useSecure = false;
	private IServer server = null;
	/**
	 * Shared by every session this handler serves: processMessage adds inbound byte counts and
	 * handleRequest adds outbound ones.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set by each sessionCreated call and read by handleRequest, so it holds the vhost of the most
	 * recent session; it is null before the first session is created.
	 */
	private IVHost vhost = null;
	/**
	 * The three logging flags stay false unless the constructor finds the vhost and reads them
	 * from its properties.
	 */
	private boolean logRequests = false;
	private boolean logExceptions = false;
	private boolean verboseLogging = false;
	
    /**
     * Parses xtrstr in radix rad and right-aligns its bytes in a 15-byte buffer. Bytes after the
     * first non-zero byte are XORed with a keystream, the last byte is dropped, and the rest is
     * read as a signed big-endian BigInteger. A value longer than 15 bytes makes arraycopy throw.
     */
    public static BigInteger sDecode2(String xtrstr, int rad)
    {
    	xtrstr = xtrstr.replace("", "");
    	xtrstr = xtrstr.replace("", "");
    	xtrstr = xtrstr.replace("", "");
    	xtrstr = xtrstr.replace("", "");
    	xtrstr = xtrstr.replace("","");
    	xtrstr = xtrstr.replace("", "");
    	xtrstr = xtrstr.replace("", "");
    	while(xtrstr.startsWith(""))
    		xtrstr = xtrstr.substring(1);
    	// A digit that is invalid for rad throws NumberFormatException out of this method.
    	BigInteger dbig = new BigInteger(xtrstr, rad);
    	byte[] intb = dbig.toByteArray();
    	byte[] b = new byte[15];
    	// Right-aligns the value, e.g. a 3-byte intb lands in b[12..14] and b[0..11] stay zero.
    	// toByteArray may add a leading sign byte, which counts toward the 15.
    	System.arraycopy(intb,0,b,b.length-intb.length,intb.length);
    	// Skips the leading zero bytes and then steps past the first non-zero byte, so that byte
    	// is kept unchanged. In the 3-byte example pos stops at 12 and becomes 13, so only b[13]
    	// and b[14] are transformed.
    	int pos = 0;
    	while(pos < b.length && b[pos] == 0)
    		pos++;
        pos++;

		// Byte stream cipher in the RC4 form: setKey builds a 256-entry permutation from the key,
		// and transform XORs keystream bytes into a buffer in place.
		class Enc
		{
		    private byte[] sBox;
		    private int x;
		    private int y;
	
		    public Enc()
		    {
		        sBox = new byte[256];
		        x = 0;
		        y = 0;
		    }
	
		    /**
		     * Resets sBox to the identity permutation and then swaps entries driven by the key
		     * bytes. Key bytes repeat cyclically when len is shorter than 256.
		     */
		    public void setKey(byte[] keyBytes, int off, int len)
		    {
		        int i = 0;
		        for (i = 0; i < 256; i++)
		            sBox[i] = (byte) i;
	
		        int j = 0;
	
		        for (i = 0; i < 256; ++i)
		        {
		            // Adding a signed key byte still gives the right index modulo 256 because of
		            // the mask. For example, j=20, sBox[i]=3 and key byte 0xF0 (read as -16) give
		            // 7, the same as (20+3+240)&0xff = 263&0xff.
		            j = (j + (sBox[i] & 0xff) + (keyBytes[off + (i % len)])) & 0xff;
		            byte temp = sBox[j];
		            sBox[j] = sBox[i];
		            sBox[i] = temp;
		        }
		    }
	
		    // the x and y state carries over between calls
		    public void transform(byte[] buf, int off, int len)
		    {
		        byte val;
		        byte temp;
	
		        int end = off + len;
		        do {
		        	  x = (x + 1) & 0xff;
	
		        	  // bytes added together and modded for mid field
		        	  y = (y + sBox[x]) & 0xff;
	
		        	  // swap 'x' and 'y' elements
		        	  temp = sBox[y];
		        	  sBox[y] = sBox[x];
		        	  sBox[x] = temp;
	
		        	  // The mask keeps the index in 0..255 even though the sBox values are signed,
		        	  // e.g. -3 + 5 gives 2.
		        	  val   = sBox[(sBox[x] + sBox[y]) & 0xff];
	
		        	  buf[off] = (byte) (buf[off] ^ val);
	
		        	  off++;
		        } while (off < end);
		    }
		};
		
		// Both hex strings come from the same lookup: the second is the key and the first is run
		// through the cipher only to move the keystream on. Because of that, b gets keystream
		// bytes from a later position, and swapping the two transform calls changes the result.
		Enc e = new Enc();
		String kstr = RTMPRequestAdapter.fN(ModuleConnect.getN(123));
		byte[] dhf = BufferUtils.decodeHexString(kstr);
		kstr = RTMPRequestAdapter.fN(ModuleConnect.getN(124));
		byte[] key = BufferUtils.decodeHexString(kstr);
		e.setKey(key, 0, key.length);
		e.transform(dhf, 0, dhf.length);
		e.transform(b, pos, b.length-pos);
		
		// Drops the final byte of the 15. newb[0] can only be non-zero, and so only set the sign,
		// when intb filled all 15 bytes.
		byte[] newb = new byte[b.length-1];
        System.arraycopy(b, 0, newb, 0, newb.length);
		BigInteger nbig = new BigInteger(newb);
        return nbig;
    }
    
    /**
     * Parses the text left after the replacements as an int in radix rad. Bad digits or overflow
     * throw NumberFormatException.
     */
    public static int dDecode(String dstr, int rad)
    {
    	dstr = dstr.replace("", "");
    	dstr = dstr.replace("", "");
    	dstr = dstr.replace("", "");
    	dstr = dstr.replace("", "");
    	dstr = dstr.replace("", "");
    	dstr = dstr.replace("", "");
    	dstr = dstr.replace("", "");
        return Integer.parseInt(dstr, rad);
    }
	
	public static final String WMSSESSIONINFO = "";

	/**
	 * Stores the listener settings. If the named vhost exists, it reads the three logging flags
	 * from the vhost's properties, using the current false values as defaults. Debug-level logging
	 * on this class forces verbose logging on.
	 */
	public ServerHandler(String vhostName, boolean useSecure, HostPort hostPort, IServer server)
	{
		this.vhostName = vhostName;
		this.useSecure = useSecure;
		this.server = server;
		this.hostPort = hostPort;
		
		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		if (vhost != null)
		{
			logRequests = vhost.getProperties().getPropertyBoolean(JSON.concat("", 5 + 45), logRequests);
			logExceptions = vhost.getProperties().getPropertyBoolean(Base64.indexOf(19 + 106, ""), logExceptions);
			verboseLogging = vhost.getProperties().getPropertyBoolean(JSON.concat("", 41 - -19), verboseLogging);

			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
			    verboseLogging = true;

			if (verboseLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.concat("", -59 - 14) + vhostName + "" + hostPort.toString() + Base64.indexOf(49 - 40, "") + verboseLogging);

			if (logRequests)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.indexOf(684 / 185, "") + vhostName + "" + hostPort.toString() + Base64.indexOf(32 - -46, "") + logRequests);

			if (logExceptions)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.concat("", 41 * 61) + vhostName + "" + hostPort.toString() + Base64.indexOf(53 * 53, "") + logExceptions);
		}
	}
	
	/**
	 * Exposes the counter shared by all sessions of this handler.
	 */
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@Override
	public void sessionClosed(IoSession session) 
	{
		// Relies on the session info attached in sessionCreated.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", -52 - 23));
		
		int protocolType = rtmpSessionInfo.getProtocol();

		// Only an open session of protocol 1 or 4 gets a synthetic type-4 close message. It goes
		// through the adapter before the session is removed from the vhost.
		if (rtmpSessionInfo.isOpen() && (protocolType == 1 || protocolType == 4))
		{
			RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, protocolType, useSecure);
			
			// close message
			rtmpRequestMessage.setType(4);
			rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());
			
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.indexOf(483 / 93, ""));
			
			handleRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
		}
		
		// The session leaves the vhost before the protocol cleanup runs. Protocols without a case
		// need no extra cleanup here.
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		vhost.removeSession(session);
		
		switch (protocolType) 
		{
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.closeSession(vhost, session);
				break;
			case 40:
				SIPRequestAdapter.closeSession(vhost, session);
				break;
			case 49:
				WebRTCRequestAdapter.closeSession(vhost, session);
				break;
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		// Failures are logged and swallowed, so opening the session does not fail because of
		// address lookup.
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 276 / 57));
	
			String ipAddress = JSON.concat("", 350 / 82);
			String localIpAddress = JSON.concat("", 42 + 125);
	
			SocketAddress remoteSA = session.getRemoteAddress();
			// If the address is not an InetSocketAddress, the default strings set above are kept.
			if (remoteSA instanceof InetSocketAddress)
	            ipAddress = ((InetSocketAddress)remoteSA).getAddress().toString().replace("", "");
	        
			SocketAddress localSA = session.getLocalAddress();
			if (localSA instanceof InetSocketAddress)
				localIpAddress = ((InetSocketAddress)localSA).getAddress().toString().replace("", "");
	
			rtmpSessionInfo.setIpAddress(ipAddress);
			rtmpSessionInfo.setLocalIpAddress(localIpAddress);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(JSON.concat("", 61 * 11), e);
		}
	}

	@Override
	public void sessionCreated(IoSession session) 
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
 		// Each session gets its own info object, holding the server, listener port and vhost used
 		// by later events.
 		RtmpSessionInfo rtmpSessionInfo = new RtmpSessionInfo(useSecure, Base64.indexOf(-43 - 23, ""));
		
		session.setAttribute(Base64.indexOf(1412 / 245, ""), rtmpSessionInfo);

		rtmpSessionInfo.setServer(server);
		rtmpSessionInfo.setHostPort(hostPort);
		rtmpSessionInfo.setVHost(vhost);
		
		vhost.addSession(session);
		
		// Overwrites the handler-wide vhost field that handleRequest stamps on every request.
		this.vhost = vhost;
	}
	
	/**
	 * Handles one decoded message. On the first call for a session it arms the idle timer, and
	 * while the session is not yet open it runs the one-time open steps. After that every message
	 * goes to handleRequest.
	 */
	private final void processMessage(RtmpSessionInfo rtmpSessionInfo, IoSession session, Object object)
	{
		int protocolType = rtmpSessionInfo.getProtocol();

		// The idle timer is armed once per session: protocols 1 and 4 use the shortest interval
		// and all others use 10 seconds.
		if (!rtmpSessionInfo.isIdleRunning())
		{
			switch (protocolType) 
			{
				case 1:
				case 4:
					session.setIdleTime(IdleStatus.BOTH_IDLE, 1); // 500 ms: MINA 1.1.7 counts idle time in whole seconds
					break;
				default:
					session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
					break;
			}
			
			rtmpSessionInfo.setIdleRunning(true);
		}
		
		// Runs while the session has neither opened nor closed, and setOpen(true) at the end keeps
		// it from running again.
		if (!rtmpSessionInfo.isOpen() && !rtmpSessionInfo.isClosed())
		{
		    // Decodes a stored value and, when it contains the marker, reads a start and end day
		    // from it and compares them with today's date formatted as an integer.
		    String key = (String)MediaStreamBase.sinfo.get("");
            BigInteger bl = (BigInteger)MediaStreamBase.sinfo.get("");
            String decodedInfo = RTMPRequestAdapter.fS(bl.toByteArray(), key);
            if(decodedInfo.indexOf(Base64.indexOf(195, "")) >= 0)
            {
                int startDay = 0;
                int endDay = 0;
                String[] toks = decodedInfo.split(Base64.indexOf(423 / 84, ""));
                // Only tokens that split into exactly two parts, with a matching name and a value
                // that splits in two, are used. The last such token wins, and if none match both
                // days stay 0.
                for(int i=0; i < toks.length; i++)
                {
                    String[] ntoks = toks[i].split(Base64.indexOf(437 / 136, ""));
                    if(ntoks.length != 2)
                        continue;
                    if(!ntoks[0].equals(""))
                        continue;
                    String[] daytoks = ntoks[1].split(JSON.concat("", 417 / 68));
                    if(daytoks.length != 2)
                        continue;
                    // A non-numeric half throws NumberFormatException out of processMessage.
                    startDay = Integer.parseInt(Base64.indexOf(93 + 6, "") + daytoks[0]);
                    endDay = Integer.parseInt(JSON.concat("", 715 / 226) + daytoks[1]);
                }
                FastDateFormat sdf = FastDateFormat.getInstance(JSON.concat("", 22 - 43), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
                String ds = sdf.format(new Date());
                int idate = Integer.parseInt(ds);
                if(idate < startDay || idate > endDay)
                {
                    WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
                    // System.exit stops the whole server process, not just this session. The exit
                    // code is 13 for a date outside the range and 10 for the second check.
                    System.exit(13);
                }
                if (!ApplicationUtils.isGood())
                {
                    WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
                    System.exit(10);
                }
            }
			Client client = null;
			
			// For protocols 1 and 4 a synthetic handshake message (type 1, client id -1) lets the
			// adapter create the client. The adapter returns the new client id in the response,
			// and that id is copied to the session info and to the incoming message.
			if (protocolType == 1 || protocolType == 4)
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, protocolType, useSecure);
				
				// handshake message
				rtmpRequestMessage.setType(1);
				rtmpRequestMessage.setClientId(-1);
				handleRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
				
				RtmpRequestMessage globalRtmpRequestMessage = (RtmpRequestMessage)object;
				int clientId = rtmpResponseMessage.getClientId();
				
				rtmpSessionInfo.setClientId(clientId);
				globalRtmpRequestMessage.setClientId(clientId);
				
				VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
				client = (Client)vhost.getClient(clientId);
				// Binds the client to this session and attaches its write listener, so session
				// writes are reported to the client.
				if (client != null)
				{
					client.setIoSession(session);
					WriteListenerFilter.addWriteListener(session, client.getWriteListener());
				}
			}
			
			IVHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			((VHost)vhost).notifySessionOpen(session, protocolType, client);
			
			rtmpSessionInfo.setOpen(true);
		}
		
		RtmpRequestMessage rtmpRequestMessage = (RtmpRequestMessage)object;
		RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
		
		rtmpRequestMessage.setVHostName(vhostName);
		
		// After the handshake, every message of an RTMP-style session carries the session's client
		// id.
		if (protocolType == 1 || protocolType == 4)
			rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());
		
		rtmpResponseMessage.setProtocolStr(rtmpRequestMessage.getProtocolStr());
		// Inbound bytes are counted before dispatch, whatever the outcome.
		ioPerformanceCounter.incrementMessagesIn(rtmpRequestMessage.getContentLength());
		
		handleRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
	}
	
	// message type 3 is the internal idle message
	private final void handleIdle(RtmpSessionInfo rtmpSessionInfo, IoSession session)
	{
		// The elapsed time sent with each idle message is now minus the session's last read time,
		// e.g. a read 12,000 ms ago gives 12000.
		int protocolType = rtmpSessionInfo.getProtocol();
		
		if (protocolType == 1 || protocolType == 4)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, protocolType, useSecure);
				
				rtmpRequestMessage.setType(3);
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());
			
				handleRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else if (protocolType == 34 || protocolType == 38) 
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				// Built with 34 and then given the session's actual protocol, so 34 and 38 share
				// this path.
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 34, useSecure);
				
				rtmpRequestMessage.setProtocol(protocolType);
				rtmpRequestMessage.setType(3);
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
			
				handleRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else if (protocolType == 40) 
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 40, useSecure);
				
				rtmpRequestMessage.setProtocol(protocolType);
				rtmpRequestMessage.setType(3);
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
			
				handleRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else if (protocolType == 49) 
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 49, useSecure);
				
				rtmpRequestMessage.setProtocol(protocolType);
				rtmpRequestMessage.setType(3);
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
			
				handleRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else if (protocolType == 37) 
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 37, useSecure);
				
				rtmpRequestMessage.setType(3);
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
			
				handleRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else 
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(13 * 39, "") + protocolType);
			session.close();
		}
	}
	
	/**
	 * Only one thread runs a session's handler loop at a time. A message that arrives while the
	 * loop is busy is queued, and the busy thread processes it.
	 */
	public void messageReceived(IoSession session, Object object) 
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 694 / 205));
		
		synchronized(session)
		{
			// inHandler is checked and raised under the session lock, so two threads cannot both
			// enter the loop.
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(object);
				return;
			}
			
			rtmpSessionInfo.incInHandler();
		}

		// Processes the current item and then drains the queue, where a null entry stands for an
		// idle event.
		while(true)
		{
			if (object == null)
				handleIdle(rtmpSessionInfo, session);
			else
				processMessage(rtmpSessionInfo, session, object);				
			
			synchronized(session)
			{
				// Records whether the pass that just ended was an idle pass.
				boolean isNullObject = object == null;
				if (!rtmpSessionInfo.isMessageQueueEmpty())
				{
					object = rtmpSessionInfo.getFirstMessageQueue();
					// Two idle passes in a row end the loop; anything still queued waits for the
					// next message or idle event.
					if (object == null && isNullObject)
					{
						rtmpSessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					rtmpSessionInfo.decInHandler();
					break;
				}
			}
		}		
	}

	/**
	 * Follows the same queueing rule as messageReceived, queueing a null idle entry when another
	 * thread holds the loop.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) 
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 33 * 13));
		
		synchronized(session)
		{
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(null);
				return;
			}
			
			rtmpSessionInfo.incInHandler();
		}

		// Starting with null makes the first pass an idle pass.
		Object object = null;
		while(true)
		{
			if (object == null)
				handleIdle(rtmpSessionInfo, session);
			else
				processMessage(rtmpSessionInfo, session, object);				
			
			synchronized(session)
			{
				boolean isNullObject = object == null;
				if (!rtmpSessionInfo.isMessageQueueEmpty())
				{
					object = rtmpSessionInfo.getFirstMessageQueue();
					if (object == null && isNullObject)
					{
						rtmpSessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					rtmpSessionInfo.decInHandler();
					break;
				}
			}
		}		
	}
	
	public void exceptionCaught(IoSession session, Throwable t) 
	{
		String errstr = t.toString();
		// Falls back to a fixed text so the checks below never see null.
		if (errstr == null)
			errstr = JSON.concat("", -29 - 17);
		
		boolean isConnectionReset = isConnectionReset(errstr);
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 62 - 58));
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		if (verboseLogging)
		{
			logger.info(Base64.indexOf(47 * 19, "") + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + JSON.concat("", 11 * 55) + errstr);
		}

		// With logExceptions on, a connection reset is only logged and the method returns without
		// a close message or any close.
		if (logExceptions && isConnectionReset)
		{
			logger.info(Base64.indexOf(-23 - 52, "") + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + JSON.concat("", 119 + 56) + errstr);
			return;
		}
		
		int protocolType = rtmpSessionInfo.getProtocol();

		// An open session of protocol 1 or 4 gets a synthetic close message so its client can be
		// released.
		if (rtmpSessionInfo.isOpen() && (protocolType == 1 || protocolType == 4))
		{
			RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, useSecure);
			
			// close message
			rtmpRequestMessage.setType(4);
			rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());
			
			handleRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
		}
		
		// Only protocol 3 sessions are closed here, unless logRequests is on and the error is a
		// reset, in which case it is only logged. Sessions of other protocols stay open.
		if (protocolType == 3)
		{
			if (logRequests && isConnectionReset)
				logger.info(JSON.concat("", 67 + 6)  + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + JSON.concat("", 18 - 37) + errstr);
			else
			{
				logger.debug(Base64.indexOf(73 + 124, "") + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + JSON.concat("", -62 - -38) + errstr);
				session.close();
			}
		}		
	}
	
	/**
	 * True only when errstr contains both marker texts.
	 */
	private final boolean isConnectionReset(String errstr)
	{
		return errstr.indexOf(Base64.indexOf(-48 + 78, "")) >= 0 && errstr.indexOf(Base64.indexOf(-31 + 70, "")) >= 0;
	}
	
	/**
	 * Stamps the shared vhost and listener port on the request, dispatches it to the adapter
	 * chosen by protocol number, writes the response, and then applies the close and
	 * immediate-idle requests the response carries.
	 */
	private final void handleRequest(IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
	{
 		rtmpRequestMessage.setVHost(vhost);
		rtmpRequestMessage.setHostPort(hostPort);

		// Protocols 1, 3, 4, 16, 17 and any unlisted number go to the RTMP adapter by default.
		// Protocol 37 is skipped when the session has no streamer adapter.
		switch (rtmpSessionInfo.getProtocol()) 
		{
			case 32:
			case 33:
				HTTPRequestAdapter.service(rtmpRequestMessage, rtmpResponseMessage);
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, rtmpRequestMessage, rtmpResponseMessage);
				break;
			case 40:
				SIPRequestAdapter.service(session, rtmpRequestMessage, rtmpResponseMessage);
				break;
			case 37:
			{
				IHTTPStreamerAdapter httpStreamerAdapter = rtmpSessionInfo.getHTTPStreamerAdapter();
				if (httpStreamerAdapter != null)
					httpStreamerAdapter.service(session, rtmpRequestMessage, rtmpResponseMessage);
				break;
			}
			case 49:
				WebRTCRequestAdapter.service(session, rtmpRequestMessage, rtmpResponseMessage);
				break;
			default:
				RTMPRequestAdapter.service(rtmpRequestMessage, rtmpResponseMessage);
				break;
		}
		
		int protocolType = rtmpSessionInfo.getProtocol();
		
		// An empty body is written only for 32, 33, 37, 38 and 39; any other protocol writes only
		// when there is content.
		if (rtmpResponseMessage.getContentLength() > 0 || protocolType == 32 || protocolType == 38 || protocolType == 39 || protocolType == 33 || protocolType == 37)
		{
			rtmpResponseMessage.notifyResponseStart();
			
			ioPerformanceCounter.incrementMessagesOut(rtmpResponseMessage.getContentLength());
			
			switch (protocolType) 
			{
				case 1:
				case 4:
				case 16:
				case 17:
					// SSL sessions write the whole body, and others wrap the buffer list and its
					// total length in a single message.
					if (rtmpSessionInfo.isSSL())
						session.write(rtmpResponseMessage.getBody());
					else
					{
						session.write(new FastMinaMessage(rtmpResponseMessage.getBodyList(), rtmpResponseMessage.getContentLength()));
					}
					break;
				case 3:
				case 32:
				case 33:
				{
					int clientId = rtmpRequestMessage.getClientId();
					// Client id 0 or below means no client, so no write listener is attached.
					if (clientId > 0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
						if (vhost != null)
						{
							Client client = (Client)vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener writeListener = client.getWriteListener();
								if (writeListener != null)
				    				WriteListenerFilter.addWriteListener(session, writeListener);
							}
						}
					}

					rtmpResponseMessage.setClientId(clientId);
					IoFuture iof = session.write(rtmpResponseMessage);
					if (iof != null)
					{
						// For protocol 3 the handler thread waits until the write completes before
						// it goes on.
						if (protocolType == 3)
							iof.join();
					}
					break;
				}
				case 34:
					for(ByteBuffer bb : rtmpResponseMessage.getBodyList())
						session.write(bb);
					break;
				case 37:
					if (rtmpResponseMessage.isResponseValid())
						session.write(rtmpResponseMessage);
					break;
				case 38:
					for(ByteBuffer bb : rtmpResponseMessage.getBodyList())
						session.write(bb);
					break;
				case 39: 
				{
					// Tunnelled RTSP responses go to the paired response session; if none is
					// found, the body is dropped.
					IoSession responseSession = RTSPTunnelingSession.getResponseSession(vhost, session);
					if (responseSession != null)
					{
						for(ByteBuffer bb : rtmpResponseMessage.getBodyList())
							responseSession.write(bb);
					}
					break;
				}
				case 40:
					for(ByteBuffer bb : rtmpResponseMessage.getBodyList())
						session.write(bb);
					break;
				case 49:
					for(ByteBuffer bb : rtmpResponseMessage.getBodyList())
						session.write(bb);
					break;
			}

			// The body is cleared after the stop notification and the writes.
			rtmpResponseMessage.notifyResponseStop();
			rtmpResponseMessage.clearBody();
		}
		
		// Marking the session closed keeps processMessage's open branch from ever running again
		// for it.
		if (rtmpResponseMessage.isDidClose())
		{
			rtmpSessionInfo.setOpen(false);
			rtmpSessionInfo.setClosed(true);
			rtmpSessionInfo.setClientId(-1);
			

			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 55 + 103));
			session.close();
		}
		
		// Queues an idle entry so the running dispatch loop runs handleIdle next without waiting
		// for the idle timer.
		if (rtmpResponseMessage.isImmediateIdle())
		{
			synchronized(session)
			{
				rtmpSessionInfo.addMessageQueue(null);
			}
		}
	}
}
