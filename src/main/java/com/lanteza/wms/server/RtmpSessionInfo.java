/*
 * Holds the state of one connection for the server's protocol handling: the protocol it speaks,
 * the parse progress of the current request (header and content lengths, path, user agent, chunked
 * state), queued messages and leftovers, attached HTTP streamer sessions, RTP interleave handlers
 * and a pending request. Most fields are plain unsynchronized getters and setters. Only the HTTP
 * session set and the RTP handler map are guarded by locks, and the pending request uses an atomic
 * reference. resetHeader clears the per-request parse fields between requests and leaves the
 * connection-level fields alone.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.webrtc.tcpsession.IWebRTCTCPSessionHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class RtmpSessionInfo
{
	/**
	 * These constants are declared as bytes but stored in the int field protocol. PROTOCOL_RTMP
	 * evaluates to 1 and PROTOCOL_UNKNOWNHTTP to 32.
	 */
	public static final byte PROTOCOL_UNKNOWN = 0;
	public static final byte PROTOCOL_RTMP = (58 - 57)*1;
	public static final byte PROTOCOL_RTMPT = 3;
	public static final byte PROTOCOL_WOWZ = 4;
	public static final byte PROTOCOL_MEDIACASTER = 16;
	public static final byte PROTOCOL_NETCONNECTION = 17;
	public static final byte PROTOCOL_UNKNOWNHTTP = 2*16;
	public static final byte PROTOCOL_HTTP = 33;
	public static final byte PROTOCOL_RTSP = 34;
	public static final byte PROTOCOL_RTSPHTTP = 35;  // RTSP/HTTP Tunneling
	public static final byte PROTOCOL_MMSH = 36;
	public static final byte PROTOCOL_HTTPSTREAMER = 37;
	
	public static final byte PROTOCOL_RTSPTUNNELINGGET = 38; // RTSP over HTTP GET request
	public static final byte PROTOCOL_RTSPTUNNELINGPOST = 39; // RTSP over HTTP POST request
	public static final byte PROTOCOL_SIP = 40;
	public static final byte PROTOCOL_WEBRTC = 49;
	
	private boolean open = false;
	private boolean closed = false;
	private int reqIndex = 0;
	private int clientId = -1;
	private int protocol = PROTOCOL_UNKNOWN;
	private int headerLength = 0;
	private int contentLength = 0;
	private boolean idleRunning = false;
	private boolean ssl = false;
	private String ipAddress = "";
	private String localIpAddress = "";
	/**
	 * A counter moved with incInHandler and decInHandler. It has no synchronization, so callers
	 * must serialize access themselves.
	 */
	private int inHandler = 0;
	/**
	 * An unsynchronized raw list in which null entries serve as separators, and addMessageQueue
	 * never stores two of them in a row.
	 */
	private List messageQueue = new ArrayList();
	private String path = "";
	private String userAgent = null;
	private String protocolStr = JSON.concat("", 50 - 7);
	private IServer server = null;
	private HostPort hostPort = null;
	private boolean didNotifySessionOpen = false;
	private String contentType = "";
	private String accept = "";
	
	private String method = "";
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private boolean rtspPacket = false;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	private IVHost vHost = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private boolean closeOnIdle = false;
	/**
	 * Atomic, so that getAndClearPendingRequest hands a given request to exactly one caller even
	 * when several threads race for it.
	 */
	private AtomicReference<RtmpRequestMessage> pendingRequest = new AtomicReference<RtmpRequestMessage>(null);
	
	private long lastBytesWrittenBytes = -1;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();

	private int rtspRequestTimeout = 10000;
	private int lowLevelIsSending = 0;	
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;
	
	/**
	 * Starts at -1. Callers receive this AtomicLong itself and update it in place.
	 */
	private AtomicLong cupertinoFirstRequestDelay = new AtomicLong(-1);
	private IWebRTCTCPSessionHolder webRTCTCPSessionHolder = null;
	
	public RtmpSessionInfo(boolean ssl, String ipAddress)
	{
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		addHTTPSession(httpSession, 0);
	}

	/**
	 * A maxSessions of zero or less means no limit. At the limit the new session is dropped
	 * without notice, so with a maximum of 2 and 2 sessions held a third is not added, and the set
	 * ignores duplicates.
	 */
	public void addHTTPSession(IHTTPStreamerSession httpSession, int maxSessions)
	{
		synchronized(httpSessions)
		{
			if (maxSessions <= 0 || httpSessions.size() < maxSessions)
				httpSessions.add(httpSession);
		}
	}
	
	/**
	 * Returns a copy made under the lock, so callers can iterate while other threads add sessions.
	 */
	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		Set<IHTTPStreamerSession> tmpSet = new HashSet<IHTTPStreamerSession>();
		synchronized(httpSessions)
		{
			tmpSet.addAll(httpSessions);
		}
		return tmpSet;
	}
	
	/**
	 * Atomically takes the pending request and leaves null behind. A second caller gets null.
	 */
	public RtmpRequestMessage getAndClearPendingRequest()
	{
		return pendingRequest.getAndSet(null);
	}
	
	public RtmpRequestMessage getPendingRequest()
	{
		return pendingRequest.get();
	}
	
	public void setPendingRequest(RtmpRequestMessage request)
	{
		pendingRequest.set(request);
	}
	
	public boolean isPendingRequest()
	{
		return pendingRequest.get() != null;
	}
	
	/**
	 * chunkedInfo survives the reset unless the chunked message was marked done, so a chunked body
	 * spanning several requests keeps its state. The done flag itself is always cleared, which
	 * means a later reset drops chunkedInfo only if setChunkedMsgDone(true) is called again.
	 */
	public void resetHeader()
	{
		headerLength = 0;
		contentLength = 0;
		path = "";
		userAgent = null;
		if (chunkedMsgDone)
			chunkedInfo = null;
		chunkedMsgDone = false;
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public int getReqIndex()
	{
		return reqIndex;
	}

	public void setReqIndex(int reqIndex)
	{
		this.reqIndex = reqIndex;
	}

	/**
	 * Pre-increments and returns the new value, so starting from 0 the first call returns 1.
	 */
	public int incReqIndex()
	{
		return ++(this.reqIndex);
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	/**
	 * The two RTSP tunneling protocols count as having a header even when headerLength is still 0.
	 */
	public boolean gotHeader()
	{
		return headerLength > 0 || protocol == PROTOCOL_RTSPTUNNELINGGET || protocol == PROTOCOL_RTSPTUNNELINGPOST;
	}
	
	/**
	 * The full request size in bytes, for example a 200-byte header with 1000 bytes of content
	 * gives 1200.
	 */
	public int getReqSize()
	{
		return headerLength + contentLength;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean isSSL)
	{
		this.ssl = isSSL;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getInHandler()
	{
		return inHandler;
	}
	
	public int incInHandler()
	{
		return ++inHandler;
	}

	public int decInHandler()
	{
		return --inHandler;
	}

	/**
	 * ArrayList.remove(0) throws IndexOutOfBoundsException when the list is empty, so check
	 * isMessageQueueEmpty first.
	 */
	public Object getFirstMessageQueue()
	{
		return messageQueue.remove(0);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.size() == 0;
	}

	/**
	 * A null is appended to an empty queue, and after a non-null entry, but is skipped when the
	 * last entry is already null. For example, [a] plus null gives [a, null], and adding another
	 * null leaves it unchanged.
	 */
	public void addMessageQueue(Object obj)
	{
		boolean addObj = true;
		
		// never queue two nulls in a row
		if (obj == null && messageQueue.size() > 0)
		{
			addObj = messageQueue.get(messageQueue.size()-1) != null;
		}
		
		if (addObj)
			messageQueue.add(obj);
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean sessionNotified)
	{
		this.didNotifySessionOpen = sessionNotified;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}
	
	public boolean isRTSPPacket()
	{
		return rtspPacket;
	}

	public void setRTSPPacket(boolean rtspPacket)
	{
		this.rtspPacket = rtspPacket;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}
	
	public boolean isLeftover()
	{
		return leftovers.size() > 0;
	}
	
	public void clearLeftover()
	{
		leftovers.clear();
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes are seen by isLeftover and
	 * clearLeftover.
	 */
	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}
	
	public IRTPMessageHandler getRTPInterleaveHandler(int interleave)
	{
		synchronized (rtpInterleaveHandlers)
		{
			// The int key is boxed so that it matches the Integer keys stored by
			// addRTPInterleaveHandler.
			return rtpInterleaveHandlers.get(new Integer(interleave));
		}
	}

	public void addRTPInterleaveHandler(int interleave, IRTPMessageHandler handler)
	{
		synchronized (rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.put(new Integer(interleave), handler);
		}
	}
	
	public void clearRTPInterleaveHandler()
	{
		synchronized (rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}
	
	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}
	
	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public int getLowLevelIsSending()
	{
		return lowLevelIsSending;
	}

	public void setLowLevelIsSending(int lowLevelIsSending)
	{
		this.lowLevelIsSending = lowLevelIsSending;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}
	
	public long getLastBytesWrittenBytes()
	{
		return lastBytesWrittenBytes;
	}

	public void setLastBytesWrittenBytes(long lastBytesWrittenBytes)
	{
		this.lastBytesWrittenBytes = lastBytesWrittenBytes;
	}
	
	public RtmpChunkedInfo getChunkedInfo() 
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo) 
	{
		this.chunkedInfo = chunkedInfo;
	}
	
	/**
	 * True from setChunkedInfo until resetHeader runs after the message was marked done, or until
	 * null is set explicitly.
	 */
	public boolean inChunkedMessage()
	{
		return chunkedInfo != null;
	}

	public boolean isChunkedMsgDone()
	{
		return chunkedMsgDone;
	}

	public void setChunkedMsgDone(boolean flag)
	{
		chunkedMsgDone = flag;
	}
	
	public AtomicLong getCupertinoFirstRequestDelay()
	{
		return cupertinoFirstRequestDelay;
	}

	public IWebRTCTCPSessionHolder getWebRTCTCPSessionHolder()
	{
		return webRTCTCPSessionHolder;
	}

	public void setWebRTCTCPSessionHolder(IWebRTCTCPSessionHolder webRTCTCPSessionHolder)
	{
		this.webRTCTCPSessionHolder = webRTCTCPSessionHolder;
	}
}
