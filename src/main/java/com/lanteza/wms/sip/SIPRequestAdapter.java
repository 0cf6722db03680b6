/*
 * Turns raw bytes from a MINA connection into SIP requests, binds each to an RTPSession and passes
 * it, with a response list, to the matching SIPCore handler, serializing any responses back onto
 * the response message. service is the entry point: it first retries a request parked as pending
 * on the RtmpSessionInfo, then either runs idle-time stream work through handleIdle or parses new
 * data through decodeMessage. decodeMessage splits the byte stream into '$'-framed interleaved RTP
 * packets and SIP messages, hands each SIP message to handleMessage, and keeps unconsumed bytes as
 * a leftover on the session info for the next read. handleMessage finds or creates the session
 * through getSession, authenticates it, and may park the request as pending again when it is
 * deferred. Session creation also runs connection-counter checks whose byte comparisons end the
 * process on a mismatch.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Holder of static helpers only; per-connection state lives on RtmpSessionInfo, the RTPSessions
 * registry and the RTPSession objects passed between the methods.
 */
public class SIPRequestAdapter
{
	public SIPRequestAdapter()
	{
	}
	
	/**
	 * Looks up an existing RTPSession for idle processing without creating one. It walks from the
	 * vhost to the RTP context and the session registry, and returns null when any link is missing
	 * or the session info carries no RTSP session id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage req)
	{
		RTPSession session = null;
	
		IVHost vhost = req.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					String sessionStr = null;
					
					if (sessionStr == null)
					{
						RtmpSessionInfo sessionInfo = req.getSessionInfo();
						if (sessionInfo != null)
							sessionStr = sessionInfo.getRTSPSessionId();
					}
							
					if (sessionStr != null)
						session = sessions.getSession(sessionStr);
				}
			}
		}
			
		return session;
	}	
	
	/**
	 * Resolves the RTPSession for a SIP request, creating and registering a new one when create is
	 * true and no known session matches. The id comes from the request's own session id first,
	 * then from a header. Unlike getSessionNoCreate, it expects the request's vhost to have an RTP
	 * context. Returns null when create is false and nothing matched, or when the application
	 * instance cannot be resolved.
	 */
	public static RTPSession getSession(IoSession mSession,SIPRequestMessage request, boolean create)
	{
		String sessionStr = null;
		RTPSession session = null;
		// Stays true only when the request carried no session id of its own; at the end it decides
		// whether the chosen id is written back into the request.
		boolean foundSession = true;
		
		// Session info is used only on the create path, for the request timeout and the tunneling
		// session id.
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();

		IVHost vhost = request.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();

		// Extract Session
		if (sessionStr == null)
		{
			sessionStr = request.getSessionId();
			if (sessionStr != null)
				foundSession = false;
		}
			
		if (sessionStr == null)
			sessionStr = request.getHeader(Base64.indexOf(272 / 76, ""));
		
		if (sessionStr != null)
		{
			// An id that names no registered session is discarded, so an unknown id leads to a new
			// session when create is true and to a null result otherwise.
			session = sessions.getSession(sessionStr);
			if (session == null)
				sessionStr = null;	// not found so generate a new session
		}
		
		if (sessionStr == null && create)
		{
			// Application and instance names come from the SIP URL header. The lookup runs under
			// the vhost application write lock, and a missing application is logged, leaving
			// appInstance null so that no session is created.
			SIPUrl SIPUrl = getSIPUrl(request, false);
			String appName = SIPUrl.getAppName();
			String appInstName = SIPUrl.getAppInstanceName();
			IApplication app = null;
			IApplicationInstance appInstance = null;

			IAuthenticateSIP authenticatePlayHandler = null;
			IAuthenticateSIP authenticatePublishHandler = null;
			
			WMSReadWriteLock pathToAppNameLock = vhost.getApplicationLock();
			pathToAppNameLock.writeLock().lock();		
			try
			{
				app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.concat("", 21 * 23)+appName+Base64.indexOf(24 + 64, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.indexOf(53 + 48, ""), e);
			}
			finally
			{
				pathToAppNameLock.writeLock().unlock();
			}
						
			if (appInstance != null)
			{
				// Set request timeout
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(JSON.concat("", 41 * 5), sessionInfo.getRTSPRequestTimeout()));

				String authMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are built only when both the publish and play methods are configured.
				// Otherwise both stay null, and handleMessage answers every request other than
				// method 4 with 403.
				if (authMethod != null && playAuthMethod != null)
				{
					IAuthenticate authHandler = null;
					// With equal methods, one handler instance serves both roles. Here the created
					// handler must implement IAuthenticateSIP, or the cast throws; that exception
					// is caught and logged by handleMessage.
					if (authMethod.equals(playAuthMethod))
					{
						authHandler = AuthenticationFactory.createInstance(appInstance, authMethod);
						if (authHandler != null)
							authenticatePublishHandler = authenticatePlayHandler = (IAuthenticateSIP)authHandler;
					}
					else
					{
						// With different methods, each handler is created separately and kept only
						// if it implements IAuthenticateSIP, so a handler of another kind leaves
						// that role null.
						authHandler = AuthenticationFactory.createInstance(appInstance,authMethod);
						if (authHandler != null)
						{
							if (authHandler instanceof IAuthenticateSIP)
							{
								authenticatePublishHandler = (IAuthenticateSIP)authHandler;
							}			
						}

						authHandler = AuthenticationFactory.createInstance(appInstance,playAuthMethod);
						if (authHandler != null)
						{
							if (authHandler instanceof IAuthenticateSIP)
							{
								authenticatePlayHandler = (IAuthenticateSIP)authHandler;
							}
						}

					}
				}					
				
			}
			
			if (appInstance != null)
			{
				// The id comes from the registry's generator, and the session is bound to the
				// resolved application instance before the connection checks run.
				sessionStr = sessions.getNextSessionId();
				session = new RTPSession(sessionStr);
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.indexOf(25 - 62, ""), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
	
				// The connection counter is consulted first. A null key means the new connection
				// was not validated: the session is marked invalid and disconnected, and the
				// rejection is recorded with reason 0. Otherwise the acceptance is recorded and
				// the session is marked connected. Each recorded key is then checked by
				// verifyKeyDetailed.
				byte []validationKey = computeValidationKey(appInstance,session);
				if (validationKey == null)
				{
					session.setSessionValid(false);
					byte []rejectKey = computeRejectKey(appInstance,session,0);
					
					session.setConnected(false);
					verifyKeyDetailed(rejectKey);
				}
				else
				{
					// On acceptance, the unmodified validation key is checked with verifyKey
					// before the accept key is computed and checked.
					verifyKey(validationKey);
					byte []acceptKey = computeAcceptKey(appInstance,session);
					
					session.setConnected(true);	
					verifyKeyDetailed(acceptKey);
				}
				
				// Referrer
	
				String referrer = null;
				// The referrer comes from the first of two headers that is present, or is null
				// when neither is.
				if (referrer == null)
					referrer = request.getHeader(JSON.concat("", 107 - 71));
				if (referrer == null)
					referrer = request.getHeader(JSON.concat("", 1355 / 254));
				session.setReferrer(referrer);
				
				String uriQueryStr = null;
				String uriIpAddress = null;
				// The port defaults to 554 and is replaced only by a positive port parsed from the
				// URI; host and query stay null unless found there.
				int uriPort = 554;

				String simpleUri = request.getHeader(Base64.indexOf(23 + 71, ""));
	
				String uri = simpleUri;
	
				if (uri != null)
				{
					int pos = uri.indexOf("");
					if (pos >= 0)
						uri = uri.substring(0, pos);
				}
	
				URI uriDetails = null;
				// The header is parsed as a java.net.URI only when it contains a given marker. A
				// parse failure is swallowed and leaves uriDetails null, so the plain-string
				// branch below runs instead.
				if (simpleUri != null && simpleUri.indexOf(JSON.concat("", 699 / 152)) >= 0)
				{
					try
					{
						uriDetails = new URI(simpleUri);
					}
					catch (Exception e)
					{
	
					}
				}
				
				if (uriDetails != null)
				{
					if (uriDetails.getHost() != null)
					{
						uriIpAddress = uriDetails.getHost();
					}
					if (uriDetails.getPort() > 0)
						uriPort = uriDetails.getPort();
					if (uriDetails.getQuery() != null)
						uriQueryStr = uriDetails.getQuery();
				}
				else if (simpleUri != null)
				{
					int pos = simpleUri.indexOf("");
					if (pos >= 0)
						uriQueryStr = simpleUri.substring(pos + 1);
				}
	
				session.setUri(uri);
				session.setServerIp(uriIpAddress);
				session.setServerPort(uriPort);
				session.setQueryStr(uriQueryStr);
	
				// User agent and cookie headers are copied as received and are null when absent.
				session.setUserAgent(request.getHeader(Base64.indexOf(-27 + 54, "")));
				session.setCookieStr(request.getHeader(Base64.indexOf(-64 - -54, "")));
				session.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublishHandler);
				session.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlayHandler);
				
				if (appInstance == null)
					session.setSessionValid(false);
				
				session.setIp(request.getIp());
	
				// The session's RTP write listener is attached to the MINA session for writes on
				// this connection; handleIdle also attaches it to each idle response.
				WriteListenerFilter.addWriteListener(mSession, session.getRTPWriteListener());
				
				// Registration comes before the create notification, so listeners find the session
				// already in the registry.
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance, session);
			}
		}
		
		if (sessionStr != null)
		{
			// only when the request did not carry a session id itself
			if (foundSession)
				request.setSessionId(sessionStr);
		}
		
		// touch is called on every returned session, whether it was found or newly created.
		if (session != null)
			session.touch();
		
		return session;
	}
	
	
	/**
	 * Decodes URL-encoded text with the charset named by the lookup; on any failure it logs the
	 * error and returns the input unchanged.
	 */
	public static String urlDecode(String str)
	{
		String result = str;
		try
		{
			result = URLDecoder.decode(result, JSON.concat("", 4 + 101));
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("", 261 / 59) + str + JSON.concat("", 21 * 15), e);
		}

		return result;
	}

	/**
	 * URL-encodes the text, then applies two rounds of string replacements to the encoded result.
	 * If encoding or replacing throws, the error is logged and the original string is returned.
	 */
	public static String urlEncode(String str)
	{
		String result = str;

		try
		{
			result = URLEncoder.encode(str, Base64.indexOf(35 * 35, ""));
			result = result.replace(Base64.indexOf(929 / 185, ""), "").replace(Base64.indexOf(126 + 107, ""), "");
			result = result.replace(Base64.indexOf(118 - 20, ""), "").replace(Base64.indexOf(1096 / 165, ""), "");
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("", 736 / 124) + str + Base64.indexOf(51 - 26, ""), e);
		}

		return result;
	}

	/**
	 * Builds a SIPUrl from a request header and passes allowNoAppName through to its constructor.
	 * Returns null when the header is missing or the constructor throws; both cases are logged as
	 * warnings.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean allowNoAppName)
	{
		SIPUrl SIPUrl = null;
		try
		{
			String streamName = request.getHeader(Base64.indexOf(43 + 96, ""));
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(JSON.concat("", 1153 / 193));
			}
			else
			{
				SIPUrl = new SIPUrl(streamName, allowNoAppName); // get the app and instance names from the URL
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.indexOf(760 / 132, ""), e);
		}
		
		return SIPUrl;
	}
	
	
	/**
	 * Entry point for each MINA request. It first retries any pending request parked on the
	 * session info. Only if that retry does not defer again does it dispatch the new request by
	 * type: 3 goes to handleIdle and 2 goes to decodeMessage, and other types are ignored.
	 */
	public static void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		boolean messageFinished = true;

		RtmpSessionInfo sessionInfo = req.getSessionInfo();
		int maxRequestTimeout = sessionInfo.getRTSPRequestTimeout();
		long nowTime = System.currentTimeMillis();
		
		// getAndClearPendingRequest removes the parked request, so a retry that defers again must
		// re-park itself through handleMessage.
		RtmpRequestMessage pendingReq = sessionInfo.getAndClearPendingRequest();
		if (pendingReq != null)
		{
			// New data arriving while a request is pending is not parsed yet. With a 10-byte
			// leftover and a 50-byte body, a 60-byte leftover is stored and the body limit is set
			// to 0, so a later decodeMessage on this request reads only those 60 bytes.
			if (req.getType() == 2)
			{
				RtmpLeftover prefix = null;
				int prefixLength = 0;
				if (sessionInfo.isLeftover())
				{
					prefix = sessionInfo.getLeftovers().get(0);
					prefixLength = prefix.len;
					sessionInfo.clearLeftover();
				}
				
				byte []buf = req.getBody().array();
				int buflen = req.getBody().limit();
				int offset = 0;
				
				byte []stream = new byte[prefixLength+buflen];

				if (prefix != null)
				{
					System.arraycopy(prefix.buffer, prefix.offset, stream, offset, prefix.len);
					offset += prefix.len;
				}
		
				System.arraycopy(buf, 0, stream, offset, buflen);
				offset += buflen;
			
				// Keep the combined bytes as leftover until the pending request is done; the body now lives only there
				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = stream;
				leftover.offset = 0;
				leftover.len = stream.length;
				sessionInfo.addLeftover(leftover);
				req.getBody().limit(0);
			}
			
			boolean lastDefer = false;
			// A pending request older than the session's request timeout is retried with its
			// last-defer flag set. With a 5000 ms timeout, a request created at 1000 and a current
			// time of 7000, the age is 6000, so the flag is set.
			if (nowTime - pendingReq.getCreateTime() > maxRequestTimeout)
				lastDefer = true;
			
			// A retry that defers again leaves messageFinished false, so the current request is
			// held back; its data is already saved as leftover above.
			messageFinished = !handleMessage(session, pendingReq, resp, true, lastDefer, pendingReq.getBody().array(), pendingReq.getBody().arrayOffset(), pendingReq.getBody().limit());
		}
		
		if (messageFinished)
		{
			req.getProtocol();
			// Dispatch by message type
			switch (req.getType())
			{
				case 3:
					handleIdle(session, req, resp);
					break;
				case 2:
					decodeMessage(session, req, resp);
					break;
			}
		}
	}
	
	/**
	 * Parses as many whole frames as the buffered bytes allow, starting with any leftover from
	 * earlier reads. Each interleaved frame goes to the RTP handler registered for its channel,
	 * and each complete SIP message goes to handleMessage. Parsing stops on a partial frame, a
	 * null header parse or a deferred request, and everything from that point on is saved as the
	 * new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		RtmpSessionInfo sessionInfo = req.getSessionInfo();
		byte []stream = req.getBody().array();
		int streamLen = req.getBody().limit();
		int streamOffset = 0;

		// Only the first leftover entry is used, and it is cleared before concatenating so it is
		// not consumed a second time.
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			byte []concatStream = new byte[streamLen+leftover.len];
			
			System.arraycopy(leftover.buffer, leftover.offset, concatStream, 0, leftover.len);
			System.arraycopy(stream, 0, concatStream, leftover.len, streamLen);
		
			stream = concatStream;
			streamLen = stream.length;
		}
		
		do
		{
			// '$' starts an interleaved channel header
			if (stream[streamOffset] == 36)
			{
				// channel header
				if ((streamLen - streamOffset) < 4)
					break; // Need more data

				// The frame layout is '$', a channel byte, then a big-endian 16-bit payload
				// length. The bytes 24 01 00 0C give channel 1 and a 12-byte payload, so the frame
				// consumes 16 bytes.
				int channelLen = ((stream[streamOffset + 2] & 0x000000FF) << 8) + (stream[streamOffset + 3] & 0x000000FF);
				if ((streamLen - streamOffset) < (channelLen + 4))
					break;
				
				int channel = (stream[streamOffset + 1] & 0xFF);
				
				// Frames on channels with no registered handler are still consumed, just not
				// delivered.
				IRTPMessageHandler rtpHandler = sessionInfo.getRTPInterleaveHandler(channel);
				if (rtpHandler != null)
					rtpHandler.handleMessage(null, stream, streamOffset+4, channelLen);
				
				streamOffset += (channelLen + 4);
				
				continue;
			}

			// quickParseHeader yields the header size and the body size; a null result ends
			// parsing and keeps the remaining bytes as leftover.
			int[] sipHeaderSizes = SIPRequestMessage.quickParseHeader(stream, streamOffset, streamLen - streamOffset);
			if (sipHeaderSizes == null)
				break;

			// A message with 200 header bytes and 300 body bytes is handled only once 500 bytes
			// are buffered from streamOffset.
			if ((streamLen - streamOffset) < (sipHeaderSizes[0]+sipHeaderSizes[1]))
				break; // Need more data

			// The offset also moves past a deferred message, because handleMessage stores its own
			// copy as the pending request; the bytes after it wait as leftover.
			boolean isDefer = handleMessage(session, req, resp, false, false, stream, streamOffset, sipHeaderSizes[0]+sipHeaderSizes[1]);
			streamOffset += sipHeaderSizes[0]+sipHeaderSizes[1];
			
			if (isDefer)
				break;
		}
		while (streamOffset < streamLen);

		// Keep the unparsed bytes for the next read
		if (streamOffset < streamLen)
		{
			// Remaining bytes are copied into a fresh array so the leftover does not share the
			// request's buffer.
			byte[] newBuf = new byte[streamLen - streamOffset];
			System.arraycopy(stream, streamOffset, newBuf, 0, streamLen - streamOffset);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = newBuf;
			leftover.offset = 0;
			leftover.len = newBuf.length;

			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Parses one SIP message from buffer over offset and length, resolves its session,
	 * authenticates and dispatches it, and then either parks it as pending or writes the collected
	 * responses. Returns true only when the request was deferred. Exceptions thrown anywhere
	 * inside are logged and do not propagate.
	 */
	public static boolean handleMessage(IoSession mSession, RtmpRequestMessage req, RtmpResponseMessage resp, boolean isPending, boolean startBody, byte []buffer, int offset, int length)
	{
		boolean isDefer = false;
		
		SIPRequestMessage request = new SIPRequestMessage(req, buffer, offset, length);
		SIPResponseMessages msgs = new SIPResponseMessages(resp);
		// startBody becomes the request's last-defer flag; service sets it when a pending request
		// has outlived the request timeout.
		request.setLastDefer(startBody);
		
		try
		{
			RTPSession session = null;

			int method = request.getMethod();
			// OPTIONS (4) does not create a session
			session = getSession(mSession,request, method != 4);
			if (session != null && session.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.concat("", 1022 / 229) + request.toString());
			
			// Method 4 skips authentication and goes straight to SIPCore.options, with a session
			// that may be null.
			if (method == 4)
			{
				if (session != null)
				{
					RTPStream rtspStream = session.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
				
				SIPCore.options(session,request,msgs);
			}
			else
			{
				boolean authenticationPassed = true;

				// A null session also yields no handler, so such requests get a 403 response
				// carrying the request's CSeq and method string, and are not dispatched.
				IAuthenticateSIP SIPAuthenticationHandler = getAuthenticateHandler(session, method);
				if (SIPAuthenticationHandler != null)
					authenticationPassed = SIPAuthenticationHandler.authenticateSIP(session, request, msgs);
				else
				{
					RTPRequestStatus status = new  RTPRequestStatus();
					SIPStatics.setStatus(status, 403);
					SIPResponseMessage SIPResponse = new SIPResponseMessage();
					SIPResponse.setResponseCode(status.getResponseCode());
					SIPResponse.setResponseMessage(status.getResponseMessage());
					SIPResponse.setCSeq(request.getCSeq(), request.getMethodString());
					msgs.addMessage(SIPResponse);
					authenticationPassed = false;
				}
				
				if (authenticationPassed)
				{
					// The connect is logged once per session; the flag keeps later requests from
					// logging it again.
					if (session.isLoggedConnect() == false)
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.indexOf(39 * 13, ""), "", Integer.valueOf(200), session.getSessionId());
						session.clearLoggingValues();
						session.setLoggedConnect(true);
					}
	
					// Binds the session's application instance to the current worker thread before
					// any SIPCore handler runs.
					setThreadContext(session.getAppInstance());
					
					if (session != null)
					{
						RTPStream rtspStream = session.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}
						
					// Dispatch is by numeric method code. Code 0 is only logged as a warning with
					// the method string, and unlisted codes produce no SIPCore call.
					switch (method)
					{
					case 0:
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.concat("", 21 * 31)+request.getMethodString());
						break;
					case 4:
						SIPCore.options(session, request, msgs);
						break;
					case 1:
						SIPCore.invite(session, request, msgs);
						break;
					case 2:
						SIPCore.ack(session, request, msgs);
						break;
					case 5:
						SIPCore.bye(session, request, msgs);
						break;
					case 3:
						SIPCore.cancel(session, request, msgs);
						break;
					case 11:
						SIPCore.register(session, request, msgs);
						break;
					case 8:
						SIPCore.message(session, request, msgs);
						break;
					case 9:
						SIPCore.subscribe(session, request, msgs);
						break;
					case 7:
						SIPCore.notify(session, request, msgs);
						break;
					case 6:
						SIPCore.refer(session, request, msgs);
						break;
					case 10:
						SIPCore.info(session, request, msgs);
						break;
					}
				}
			}
			
			// A deferred request is cloned over its own byte range and parked on the session info,
			// and service retries it on its next call. Responses collected in this pass are not
			// serialized.
			if (request.isDefer())
			{
				req.getSessionInfo().setPendingRequest(req.clone(buffer, offset, length));
				isDefer = true;
				if (session != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.concat("", 506 / 121));
			}
			else if (msgs.getMessageCount() > 0)
			{
				// Responses are serialized only when a handler added at least one message, so a
				// request that produced none sends nothing.
				if (session != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.concat("", 51 * 57)+msgs.toString());
				msgs.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.indexOf(223 / 65, ""), e);
		}
		
		return isDefer;
	}
	
	/**
	 * Only a VHostWorkerThread carries an application instance; on any other thread the call does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}
	}
	
	/**
	 * Runs periodic work for an existing, valid session with an active stream. It enforces a cap
	 * on bytes queued for writing, lets the RTP stream do its idle output, and handles a stream
	 * flag property with a timed message. It returns early when the session, the RTP stream or the
	 * media stream is missing, or when the session is invalid.
	 */
	public static void handleIdle(IoSession mSession, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		RTPSession session = getSessionNoCreate(req);
		if (session == null)
			return;
		
		if (session.isSessionValid() == false)
			return;
		
		RTPStream rtspStream = session.getRTSPStream();
		if (rtspStream == null)
			return;

		IMediaStream mediaStream = rtspStream.getStream();
		if (mediaStream == null)
			return;
		
		boolean shutdownClient = session.isShutdownClient();
		
		int maxPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();

		// The write backlog is checked only when the session is flagged for shutdown or a positive
		// cap is configured; a cap of 0 disables the check. With a cap of 1,000,000 and 1,200,000
		// bytes scheduled, the connection is closed.
		if (shutdownClient || maxPendingWriteBytes > 0)
		{
			int pendingWriteBytes = mSession.getScheduledWriteBytes();

			if (shutdownClient || pendingWriteBytes > maxPendingWriteBytes)
			{
				String label = "";
				IApplicationInstance appInstance = rtspStream.getAppInstance();
				if (appInstance != null)
					label += appInstance.getContextStr() + "";
				label += mediaStream.getName();

				if (shutdownClient)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.concat("", 63 - 10) + rtspStream.getSession().getSessionId() + "" + label + JSON.concat("", 29 * 3));

				if (pendingWriteBytes > maxPendingWriteBytes)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.indexOf(44 - 15, "") + rtspStream.getSession().getSessionId() + "" + label + Base64.indexOf(3 + 114, "") + pendingWriteBytes + "" + maxPendingWriteBytes);

				try
				{
					mSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.concat("", 96 - 54), e);
				}

				// After the MINA session is closed, the POST sessions of the linked tunneling
				// session, if one is registered, are closed too, and the return skips the idle
				// output.
				String sessionId = session.getRTSPTunnelingSessionId();
				if (sessionId != null)
				{
					RTSPTunnelingSession tunnelingSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(sessionId);
					if (tunnelingSession != null)
						tunnelingSession.closeAllPOSTSessions();
				}

				return;
			}
		}

		// The session's write listener is attached to this response before the stream writes into
		// it.
		resp.addResponseListener(session.getRTPWriteListener());
		rtspStream.idle(mSession, resp);
		
		WMSProperties streamProps = mediaStream.getProperties();
		// When the flag property is set, a last-time property is read with -1 as its default, and
		// -1 only stores the current time. Otherwise, once at least 10,000 ms have passed, the
		// current time is stored and a response with CSeq -1 and this session's id is sent. A read
		// time of 5,000 and a current time of 15,000 give a 10,000 ms gap, which triggers a send.
		boolean noPlaySent = streamProps.getPropertyBoolean(Base64.indexOf(1026 / 155, ""), false);
		if (noPlaySent)
		{
			long currentTime = System.currentTimeMillis();
			Long lastNoPlayTime = streamProps.getPropertyLong(Base64.indexOf(45 + 40, ""), -1L);
			if (lastNoPlayTime == -1L)
			{
				streamProps.setProperty(Base64.indexOf(93 - 13, ""), new Long(currentTime));
			}
			else
			{
				if ((currentTime - lastNoPlayTime) >= (10 * 1000L))
				{
					streamProps.setProperty(JSON.concat("", 46 - -19), new Long(currentTime));
					try
					{
						SIPResponseMessage SIPResponse = new SIPResponseMessage();
						SIPResponse.setCSeq(-1, JSON.concat("", 3 * 55));
						if (session != null)
							SIPResponse.setSession(session.getSessionId());
						SIPResponseMessages msgs = new SIPResponseMessages(resp);
						msgs.addMessage(SIPResponse);
						if (msgs.getMessageCount() > 0)
							msgs.serialize();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.indexOf(-31 - -5, ""), e);
					}

				}
			}
		}
	}
	
	/**
	 * Shuts down the RTP session tied to a closing MINA connection, found through the session info
	 * stored as a session attribute and its RTSP session id. A missing info, id or session leaves
	 * nothing to do.
	 */
	public static void closeSession(IVHost vhost,IoSession mSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)mSession.getAttribute(Base64.indexOf(-17 - 10, ""));
		if (sessionInfo == null)
			return;
		
		sessionInfo.getProtocol();
	
		String sessionStr = sessionInfo.getRTSPSessionId();
		if (sessionStr != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSession session = rtpContext.getSessions().getSession(sessionStr);
			if (session != null)
			{
				rtpContext.shutdownRTPSession(session);
			}
		}
	}

	
	/**
	 * Copies ModuleConnect.lc and XORs byte i with byte (i+11) mod n of the two's-complement bytes
	 * of a BigInteger taken from MediaStreamBase.sinfo. It then records acceptance with the
	 * connection counter under the vhost application write lock. The XORed copy is returned even
	 * when the counter call throws. With n = 8, byte 0 is mixed with index 3 and byte 1 with index
	 * 4.
	 */
	private static byte[] computeAcceptKey(IApplicationInstance appInstance, RTPSession session) 
	{
		byte []validationKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, validationKey, 0, ModuleConnect.lc.length);
		
		BigInteger v1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(41 * 41, ""));
		byte []sInfo1 = v1.toByteArray();
		
		for(int i = 0; i < validationKey.length; i++) 
			validationKey[i] = (byte) (validationKey[i] ^ sInfo1[(i+11) % sInfo1.length]);

	    WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
	    vhostLock.writeLock().lock();
	    try
	    {
	    	appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), validationKey);
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.concat("", 451 / 93), e);
	    }
	    finally
	    {
	        vhostLock.writeLock().unlock();
	    }
	    
	    return validationKey;
	}
	
	/**
	 * Derives the key the same way as computeAcceptKey, but passes the copy and the reason to the
	 * counter's rejectConnection; the only caller passes reason 0.
	 */
	private static byte[] computeRejectKey(IApplicationInstance appInstance, RTPSession session, int reason) 
	{
		byte []validationKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, validationKey, 0, ModuleConnect.lc.length);
		
		BigInteger v1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(64 - 19, ""));
		byte []sInfo1 = v1.toByteArray();
		
		for(int i = 0; i < validationKey.length; i++) 
			validationKey[i] = (byte) (validationKey[i] ^ sInfo1[(i+11) % sInfo1.length]);

	    WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
	    vhostLock.writeLock().lock();
	    try
	    {
	    	appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), reason, validationKey);
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.indexOf(91 + 75, ""), e);
	    }
	    finally
	    {
	        vhostLock.writeLock().unlock();
	    }
	    
	    return validationKey;
	}
	
	
	/**
	 * Passes an unmodified copy of ModuleConnect.lc to validateNewConnection under the vhost
	 * application write lock. It returns that copy only when validation succeeds; a false result
	 * or an exception yields null, which getSession treats as a rejected connection.
	 */
	private static byte[] computeValidationKey(IApplicationInstance appInstance, RTPSession session) 
	{
		byte []validationKey = null;
		
		boolean valid = false;
		
		validationKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, validationKey, 0, ModuleConnect.lc.length);

	    WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
	    vhostLock.writeLock().lock();
	    try
	    {
	    	valid = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), validationKey);
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.indexOf(59 - 13, ""), e);
	    }
	    finally
	    {
	        vhostLock.writeLock().unlock();
	    }
	    
	    return valid ? validationKey : null;
	}
	
	/**
	 * Recomputes a key from ModuleConnect.lc with four XOR passes, alternating the two sinfo
	 * values with offsets 3, 8, 2 and 1, and compares it with buf byte by byte over lc's length.
	 * Any mismatch logs both bytes and ends the JVM through System.exit(1). buf must be at least
	 * as long as lc.
	 */
	private static void verifyKey(byte []buf)
	{
		byte []lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		BigInteger v1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 74 + 104));
		BigInteger v2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(13 * 39, ""));
		
	    byte []sInfo1 = v1.toByteArray();
	    byte []sInfo2 = v2.toByteArray();
		
	    for(int i = 0; i < lc.length; i++) 
	    	lc[i] = (byte) (lc[i] ^ sInfo2[(i+3) % sInfo2.length]);
	    
	    for(int i = 0; i < lc.length; i++) 
	    	lc[i] = (byte) (lc[i] ^ sInfo1[(i+8) % sInfo1.length]);

	    for(int i = 0; i < lc.length; i++) 
	    	lc[i] = (byte) (lc[i] ^ sInfo2[(i+2) % sInfo2.length]);
	    
	    for(int i = 0; i < lc.length; i++) 
	    	lc[i] = (byte) (lc[i] ^ sInfo1[(i+1) % sInfo1.length]);
	    
	    for(int i = 0; i < lc.length; i++) 
	    {
	    	if (lc[i] != buf[i])
	    	{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(13 * 15, "") + buf[i] + "" + lc[i]);
	    		System.exit(1);
	    	}
	    }
	}
	
	/**
	 * For each byte, XORs lc with the first sinfo value at (i+11) mod its length, then with the
	 * second at (i+8) mod its length, and compares the result with buf. A mismatch logs the index,
	 * both bytes, the original and intermediate values and the array lengths, then calls
	 * System.exit(1).
	 */
	private static void verifyKeyDetailed(byte []buf)
	{
		byte []lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		BigInteger v1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(-14 - -33, ""));
		BigInteger v2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(1425 / 210, ""));
		
	    byte []sInfo1 = v1.toByteArray();
	    byte []sInfo2 = v2.toByteArray();
		
	    for(int i = 0; i < lc.length; i++) 
	    {
	    	byte old = lc[i];
	    	byte r1 = lc[i] = (byte) (lc[i] ^ sInfo1[(i+11) % sInfo1.length]);
	    	byte r2 = lc[i] = (byte) (lc[i] ^ sInfo2[(i+8) % sInfo2.length]);

	    	if (buf[i] != lc[i])
	    	{
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 31 * 11)+i+JSON.concat("", 44 - -3) + buf[i] + Base64.indexOf(59 * 49, "") + lc[i] + JSON.concat("", -16 - 1) + old + "" + r1 + "" + r2 + "" + Base64.indexOf(252 / 71, "") + sInfo1.length + "" + sInfo2.length+JSON.concat("", 11 - 4)+buf.length+""+ModuleConnect.lc.length+""+lc.length+"");
	    		System.exit(1);
	    	}
	    }
	}

	/**
	 * Returns null for a null session. Otherwise it records method 1 as the session's last
	 * authentication method and returns the play handler through the switch, cast to
	 * IAuthenticateSIP.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession session, int method)
	{
		IAuthenticateSIP SIPAuthenticationHandler = null;

		if (session == null)
			return null;

		int lastAuthMethod = session.getLastAuthenticateMethod();
		// every method authenticates with the play handler
		int currAuthMethod = 1;

		session.setLastAuthenticateMethod(currAuthMethod);

		switch (currAuthMethod)
		{
			case 1:
				SIPAuthenticationHandler = (IAuthenticateSIP) session.getAuthenticatePlayHandler();
				break;
			case 2:
				SIPAuthenticationHandler = (IAuthenticateSIP) session.getAuthenticatePublishHandler();
				break;
		}

		return SIPAuthenticationHandler;
	}
}
