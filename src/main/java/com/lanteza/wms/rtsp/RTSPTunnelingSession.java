/*
 * Links one response connection to any number of request connections under a single tunneling
 * session id. Each request body carries base64 text. handleMessage buffers this text per request
 * connection until it decodes to a complete RTSP request, then wraps those bytes in an
 * RtmpRequestMessage on the response connection and passes it to RTSPRequestAdapter.decodeMessage.
 * A response connection must be set with setResponseSession first: until then, request connections
 * are registered but their data is dropped. All mutable fields are guarded by one lock. When the
 * response connection closes, the close time is recorded and the linked RTP session is shut down
 * outside the lock.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Per request connection record; pendingData holds base64 characters left over from earlier
	 * bodies that did not yet form a complete request.
	 */
	class RequestSession
	{
		IoSession session = null;
		byte[] pendingData = null;
		
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
	
	/* synchronize (lock) - all */
	private Object lock = new Object();
	
	/* synchronize (lock) - RO */
	private RTPContext rtpContext = null;

	/* synchronize (lock) - RO */
	private String rtspTunnelingSessionId = null;
	
	/* synchronize (lock) - RW */
	private String rtspSessionId = null;

	/* synchronize (lock) - RW */
	private IoSession responseSession = null;

	/* synchronize (lock) - RW */
	private Map<IoSession,RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	
	/* synchronize (lock) - RW */
	private long closeTime = -1;
	
	/**
	 * Finds the response connection paired with a request connection: it reads the session info
	 * attribute, looks up the tunneling session by its id in the vhost's RTP context, and returns
	 * that session's response connection. Returns null if any step finds nothing.
	 */
	public static IoSession getResponseSession(IVHost vhost,IoSession requestSession)
	{
		IoSession responseSession = null;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)requestSession.getAttribute(Base64.indexOf(127 / 35, ""));
		if (sessionInfo != null)
		{
			String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
			if (rtspTunnelingSessionId != null)
			{
				RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
				if (rtspTunnelingSession != null)
				{
					// Takes the session's lock; getResponseSession locks it again, which Java
					// monitors allow on the same thread.
					synchronized(rtspTunnelingSession.lock)
					{
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}

		return responseSession;
	}
	
	/**
	 * Builds a key from the client's IP text followed directly by the value of one header parsed
	 * from the request body. Returns null when that header is absent. The IP stays at its default
	 * text when the remote address is not an InetSocketAddress.
	 */
	public static String requestToSessionId(RTPContext rtpContext,IoSession session, RtmpRequestMessage requestMessage)
	{
		String ip = JSON.concat("", 34 - -21);
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
			ip = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("","");
		
		String sessid = null;
		byte[] rawBytes = requestMessage.getBody().array();
		if (rawBytes != null)
		{
			// sizes[0] is the header length. Only the header part is fully parsed, and only when
			// it is non-empty.
			int[] sizes = RTSPRequestMessage.quickParseHeader(rawBytes, 0, rawBytes.length);
			if (sizes != null && sizes[0] > 0)
			{
				Map headers = RTSPRequestMessage.fullParseHeader(rawBytes, 0, sizes[0]);
				if (headers != null)
				{
					String s = (String)headers.get(Base64.indexOf(113 + 98, ""));
					if (s != null)
						sessid = s;
				}
			}
		}
		
		if (sessid == null)
			return null;
		
		return ip+""+sessid;
	}
	
	public RTSPTunnelingSession(RTPContext rtpContext,String rtspTunnelingSessionId)
	{
		super();
		this.rtpContext = rtpContext;
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	/**
	 * Exposes the lock so callers can run several calls on this object as one atomic step.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}

	/**
	 * Logs before taking the lock, then replaces any earlier response connection.
	 */
	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(1165 / 169, "")+rtspTunnelingSessionId+"");

		synchronized(lock)
		{
			this.responseSession = responseSession;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized (lock)
		{
			return rtspTunnelingSessionId;
		}
	}
	
	public void handleMessage(IoSession requestSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage,boolean x_sessioncookieHeader)
	{
		synchronized(lock)
		{
			// The first message from a request connection creates and registers its record.
			RequestSession requestSessionRecord = requestSessions.get(requestSession);
			if (requestSessionRecord == null)
			{
				requestSessionRecord = new RequestSession(requestSession);
				requestSessions.put(requestSession, requestSessionRecord);
				WMSLoggerFactory.getLogger(null).info(JSON.concat("", 27 + 2)+rtspTunnelingSessionId+"");
			}
			
			// Without a response connection, nothing is buffered or forwarded and the body is
			// ignored.
			if (responseSession != null)
			{
				// m is the start offset of the base64 text in rawBytes and len is its length in
				// bytes.
				int m = 0;
				int len = requestMessage.getContentLength();
	
				byte[] rawBytes = requestMessage.getBody().array();

				// With this flag the body begins with a header block, so its sizes[0] bytes are
				// skipped from both the offset and the length.
				if (x_sessioncookieHeader)
				{
					int[] sizes = RTSPRequestMessage.quickParseHeader(rawBytes, 0, rawBytes.length);
					if (sizes != null)
					{
						m += sizes[0];
						len -= sizes[0];
					}
				}
				
				if (len >= 0)
				{
					// Leftover text goes first. For example, 3 pending bytes plus a 9 byte body
					// give a 12 byte buffer read from offset 0.
					if (requestSessionRecord.pendingData!=null)
					{
						int n = 0;
						byte[] finalRawBytes = new byte[requestSessionRecord.pendingData.length + len];
						System.arraycopy(requestSessionRecord.pendingData, n, finalRawBytes, 0, requestSessionRecord.pendingData.length);
						n += requestSessionRecord.pendingData.length;
						System.arraycopy(rawBytes, m, finalRawBytes, n, len);
						n += len;
						rawBytes = finalRawBytes;
						m= 0;
						
						len = n;
						requestSessionRecord.pendingData = null;
					}
					
					if (len > 0)
					{
						// Base64 decodes in groups of 4 characters, so only whole groups are
						// decoded: a len of 10 gives a subLen of 8.
						int subLen = len - (len % 4);

						if (subLen > 0)
						{
							byte[] out = null;
							String b64EncodedString = null;
							try
							{
								// The bytes become a String in the platform default charset before
								// decoding.
								b64EncodedString = new String(rawBytes,m,subLen);
								out = Base64.decode(b64EncodedString);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(113 + 103, "")+rtspTunnelingSessionId+JSON.concat("", 31 * 49),e);
							}
							
							if (out != null)
							{
								int len2 = out.length;
								boolean bValid = false;
								int[] sizes = RTSPRequestMessage.quickParseHeader(out, 0, out.length);
								// sizes[1] is the content length. The data is valid only when the
								// decoded bytes hold the full header and body, and len2 is then
								// trimmed to exactly that request.
								if (sizes != null && len2 >= sizes[0] + sizes[1])
								{
									bValid = true;
									len2 = sizes[0] + sizes[1];
								}
								
								// An incomplete request keeps all len characters, including any
								// beyond subLen, so the next body can finish it.
								if (!bValid)
								{
									System.out.println(JSON.concat("", 561 / 94)+len);
									
									requestSessionRecord.pendingData = new byte[len];
									System.arraycopy(rawBytes, m, requestSessionRecord.pendingData, 0, requestSessionRecord.pendingData.length);
								}
								else
								{
									// number of base64 characters that encode the complete request
									int usedLen = ((len2/3)<<2) + (len2 % 3 > 0 ? 4 : 0);
									
									// For example, a 10 byte request uses ((10/3)<<2)+4 = 16
									// characters. If len is 24, the last 8 characters are kept as
									// pending for the next request.
									if (usedLen < len)
									{
										requestSessionRecord.pendingData = new byte[len-usedLen];
										System.arraycopy(rawBytes, m + usedLen, requestSessionRecord.pendingData, 0, requestSessionRecord.pendingData.length);
									}
									
									try
									{
										IVHost vhost = rtpContext.getVHost();
										RtmpSessionInfo responseSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(JSON.concat("", 17 * 37));
										RtmpRequestMessage requestMessage2 = new RtmpRequestMessage(responseSessionInfo, vhost.getName(), 34, false);
										requestMessage2.setVHost(vhost);
										// Only the first len2 decoded bytes, the complete request,
										// are handed on.
										requestMessage2.setBody(ByteBuffer.wrap(out, 0, len2));
										RTSPRequestAdapter.decodeMessage(responseSession,requestMessage2, responseMessage);
										String sessId = responseSessionInfo.getRTSPSessionId();
										// The first RTSP session id seen is kept and is never
										// overwritten later.
										if (rtspSessionId == null && sessId != null)
											rtspSessionId = sessId;
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 126 + 85)+rtspTunnelingSessionId+Base64.indexOf(-29 - -3, ""),e);
									}
								}
							}
						}						
						else
						{
							// Fewer than 4 characters cannot be decoded yet, so all of them are
							// kept.
							requestSessionRecord.pendingData = new byte[len];
							System.arraycopy(rawBytes, m, requestSessionRecord.pendingData, 0, len);
						}
					}
				}
			}
		}
	}

	/**
	 * Idle events are passed on only while a response connection is set.
	 */
	public void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		synchronized(lock)
		{
			if (responseSession!=null)
				RTSPRequestAdapter.handleIdle(responseSession, requestMessage, responseMessage);
		}
	}
	
	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}
	
	/**
	 * Acts only when the given connection is the current response connection. Under the lock it
	 * finds the RTP session for the stored RTSP session id, clears the response connection and
	 * records the close time. The shutdown itself runs after the lock is released.
	 */
	public void closeSessionGET(IVHost vhost,IoSession session)
	{
		boolean doShutdown = false;
		RTPSessions sessions = null;
		RTPSession rtpSession = null;

		synchronized(lock)
		{
			if (responseSession == session)
			{
				if (rtspSessionId != null)
				{
					sessions = rtpContext.getSessions();
					rtpSession = sessions.getSession(rtspSessionId);
				}
				responseSession = null;
				closeTime = System.currentTimeMillis();
				doShutdown = true;
			}
		}
		
		try
		{
			// Shuts down only a session that was found and is still connected. Any failure is
			// logged, not thrown.
			if (sessions != null && rtpSession != null && rtpSession.isConnected())
				rtpContext.shutdownRTPSession(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(35 - 20, "")+rtspTunnelingSessionId+JSON.concat("", -41 - 29), e);
		}
		
		WMSLoggerFactory.getLogger(null).info(JSON.concat("", 524 / 139)+rtspTunnelingSessionId+Base64.indexOf(698 / 105, "")+doShutdown);
	}
	
	/**
	 * Removes the request connection's record, dropping its pending base64 text. The log line
	 * shows whether a record existed.
	 */
	public void closeSessionPOST(IVHost vhost,IoSession session)
	{
		RequestSession requestSessionRecord = null;
		
		synchronized(lock)
		{
			requestSessionRecord = requestSessions.remove(session);
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(84 + 32, "")+rtspTunnelingSessionId+JSON.concat("", 69 + 114)+(requestSessionRecord!=null));
	}
	
	/**
	 * Copies the records under the lock, then closes each connection outside it, so the map is
	 * never iterated while a close runs. A failure is logged and the loop goes on to the next
	 * connection.
	 */
	public void closeAllPOSTSessions()
	{
		List<RequestSession> requestSessionRecords = new ArrayList<RequestSession>();
		synchronized(lock)
		{
			requestSessionRecords.addAll(requestSessions.values());
		}
		
		for(RequestSession requestSessionRecord : requestSessionRecords)
		{
			try
			{
				requestSessionRecord.session.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-28 - 40, "")+rtspTunnelingSessionId+JSON.concat("", 21 * 51),e);
			}
		}
	}
	
	/**
	 * Forgets all request records and the response connection without closing any of them. The
	 * RTSP session id and close time stay as they are.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(61 * 43, "")+rtspTunnelingSessionId+"");
	}
}
