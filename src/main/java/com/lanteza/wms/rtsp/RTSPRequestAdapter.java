/*
 * Bridges the server's generic request and response messages to RTSP handling. service() is the
 * entry point for each incoming message: data messages go to the HTTP-tunnel GET or POST handlers
 * or to decodeMessage, and idle ticks go to handleIdle or the tunnel idle handler. decodeMessage
 * splits the byte stream into interleaved '$' packets and RTSP requests, carrying incomplete bytes
 * across calls as a leftover in RtmpSessionInfo. Each RTSP request passes through handleMessage,
 * which finds or creates an RTPSession, picks a play or publish authenticator and dispatches to
 * RTSPCore. A request marked deferred is stored as the pending request and retried by service()
 * until it completes or times out.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Stateless holder of static helpers; all per-connection state lives in RtmpSessionInfo,
 * RTPSession and the vhost's RTPContext.
 */
public class RTSPRequestAdapter
{
    public RTSPRequestAdapter()
    {
    }
    
    /**
     * Looks up an existing RTP session for idle processing and never creates one, returning null
     * as soon as the vhost, its RTP context or the session registry is missing.
     */
    public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpRequestMessage)
    {
        RTPSession rtpsession = null;
        IVHost ivhost = rtmpRequestMessage.getVHost();
        if(ivhost == null)
            return null;
        RTPContext rtpcontext = ivhost.getRTPContext();
        if(rtpcontext == null)
            return null;
        RTPSessions rtpsessions = rtpcontext.getSessions();
        if(rtpsessions == null)
            return null;
        String s = null;
        // The id is taken only from the connection's session info, so a session is found only
        // after getSession has stored its id on the request.
        if(s == null)
        {
            RtmpSessionInfo rtmpsessioninfo = rtmpRequestMessage.getSessionInfo();
            if(rtmpsessioninfo != null)
                s = rtmpsessioninfo.getRTSPSessionId();
        }
        if(s != null)
            rtpsession = rtpsessions.getSession(s);
        return rtpsession;
    }
    
    /**
     * Resolves the RTPSession for one RTSP request, creating and registering a new one when
     * createIfMissing is set and no live session matches. handleMessage passes createIfMissing as
     * false only for method 4, so every other method may create a session.
     */
    public static RTPSession getSession(IoSession iosession, RTSPRequestMessage rtspRequestMessage, boolean createIfMissing, boolean isSetup)
    {
        RTPSession rtpsession = null;
        RtmpSessionInfo rtmpsessioninfo = rtspRequestMessage.getWMSSessionInfo();
        IVHost ivhost = rtspRequestMessage.getVHost();
        RTPSessions rtpsessions = ivhost.getRTPContext().getSessions();
        String s = null;
        // storeSessionId records whether the id had to be found or generated here; only then is it
        // written back onto the request at the end.
        boolean storeSessionId = true;
        if(s == null)
        {
            s = rtspRequestMessage.getSessionId();
            if(s != null)
                storeSessionId = false;
        }
        // Fallback: when the message carries no session id, a request header is tried instead.
        if(s == null)
            s = rtspRequestMessage.getHeader(JSON.concat("", 102 - 45));
        // An id that does not match a registered session is dropped, so a stale or unknown id
        // leads to a new session rather than an error.
        if(s != null)
        {
            rtpsession = rtpsessions.getSession(s);
            if(rtpsession == null)
                s = null;
        }
        if(s == null && createIfMissing)
        {
            // getRTPUrl returns null when the URL header is missing or unparsable; the next line
            // dereferences the result, and any exception from here ends up in the catch of
            // handleMessage.
            RTPUrl rtpurl = getRTPUrl(rtspRequestMessage, isSetup);
            String appName = rtpurl.getAppName();
            String appInstanceName = rtpurl.getAppInstanceName();
            IApplication iapplication = null;
            IApplicationInstance iapplicationinstance = null;
            IAuthenticateRTSP publishHandler = null;
            IAuthenticateRTSP playHandler = null;
            // Application lookup runs under the vhost's application write lock, so a missing
            // application or instance is resolved while no other thread changes the application
            // set.
            WMSReadWriteLock wmsreadwritelock = ivhost.getApplicationLock();
            wmsreadwritelock.writeLock().lock();
            try
            {
                iapplication = ivhost.getApplication(appName);
                if(iapplication != null)
                    iapplicationinstance = iapplication.getAppInstance(appInstanceName);
                else
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.indexOf(-2 - -7, "") + appName + JSON.concat("", -50 + 115));
            }
            catch(Exception exception)
            {
                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.concat("", 59 * 25), exception);
            }
            finally
            {
                wmsreadwritelock.writeLock().unlock();
            }
            if(iapplicationinstance != null)
            {
                // The per-connection request timeout, later used by service() to decide the last
                // retry of a deferred request, can be overridden by an application property; the
                // current value is the default.
                rtmpsessioninfo.setRTSPRequestTimeout(iapplicationinstance.getRTPProperties().getPropertyInt(Base64.indexOf(760 / 176, ""), rtmpsessioninfo.getRTSPRequestTimeout()));
                String publishMethod = iapplicationinstance.getRTPPublishAuthenticationMethod();
                String playMethod = iapplicationinstance.getRTPPlayAuthenticationMethod();
                // Handlers are set only when both authentication methods are configured; otherwise
                // both stay null and selectAuthenticateHandler yields no handler.
                if(publishMethod != null && playMethod != null)
                {
                    Object obj = null;
                    // With one shared method a single authenticator instance serves both
                    // directions and is cast without an instanceof check; with different methods
                    // each handler is kept only if it implements IAuthenticateRTSP.
                    if(publishMethod.equals(playMethod))
                    {
                        IAuthenticate iauthenticate = AuthenticationFactory.createInstance(iapplicationinstance, publishMethod);
                        if(iauthenticate != null)
                        {
                            playHandler = (IAuthenticateRTSP)iauthenticate;
                            publishHandler = (IAuthenticateRTSP)iauthenticate;
                        }
                    }
                    else
                    {
                        IAuthenticate publishAuthenticate = AuthenticationFactory.createInstance(iapplicationinstance, publishMethod);
                        if(publishAuthenticate != null && (publishAuthenticate instanceof IAuthenticateRTSP))
                            publishHandler = (IAuthenticateRTSP)publishAuthenticate;
                        IAuthenticate playAuthenticate = AuthenticationFactory.createInstance(iapplicationinstance, playMethod);
                        if(playAuthenticate != null && (playAuthenticate instanceof IAuthenticateRTSP))
                            playHandler = (IAuthenticateRTSP)playAuthenticate;
                    }
                }
            }
            if(iapplicationinstance != null)
            {
                // The registry supplies a fresh id, so a client-sent id that failed the lookup
                // above is never reused.
                s = rtpsessions.getNextSessionId();
                rtpsession = new RTPSession(s);
                rtpsession.setDebugRTSPSession(iapplicationinstance.getRTPProperties().getPropertyBoolean(JSON.concat("", 51 * 35), rtpsession.isDebugRTSPSession()));
                rtpsession.setRTSPTunnelingSessionId(rtmpsessioninfo.getRTSPTunnelingSessionId());
                rtpsession.setAppInstance(iapplicationinstance);
                rtpsession.setIoSession((BaseIoSession)iosession);
                // validateConnection returns a key copy when the connection counter admits the
                // session, or null when it refuses.
                byte validationKey[] = validateConnection(iapplicationinstance, rtpsession);
                // On refusal the session is still created and registered but flagged invalid and
                // not connected, so later idle processing skips it.
                if(validationKey == null)
                {
                    rtpsession.setSessionValid(false);
                    // The reject path records the refusal with code 0 and checks the key returned
                    // by rejectConnection2.
                    byte rejectKey[] = rejectConnection2(iapplicationinstance, rtpsession, 0);
                    rtpsession.setConnected(false);
                    verifyConnectionKeyWithDetails(rejectKey);
                } else
                {
                    // On acceptance the validation key is checked first, then the counter accepts
                    // the session and the accept key is checked; either check ends the process on
                    // mismatch.
                    verifyConnectionKey(validationKey);
                    byte acceptKey[] = acceptConnection2(iapplicationinstance, rtpsession);
                    rtpsession.setConnected(true);
                    verifyConnectionKeyWithDetails(acceptKey);
                }
                String referrer = rtspRequestMessage.getHeader(JSON.concat("", 33 + 57));
                if(referrer == null)
                    referrer = rtspRequestMessage.getHeader(JSON.concat("", 17 - -6));
                rtpsession.setReferrer(referrer);
                String queryStr = null;
                String serverIp = null;
                // 554 is the default RTSP port, kept unless the parsed URI carries an explicit
                // port.
                int serverPort = 554;
                String uriHeader = rtspRequestMessage.getHeader(JSON.concat("", 1016 / 153));
                String uriStr = uriHeader;
                if(uriStr != null)
                {
                    int index = uriStr.indexOf("");
                    if(index >= 0)
                        uriStr = uriStr.substring(0, index);
                }
                URI uri = null;
                // A java.net.URI is built only when the header contains a given substring; a parse
                // failure is ignored and leaves uri null, which selects the manual query split
                // below.
                if(uriHeader != null && uriHeader.indexOf(JSON.concat("", 54 - 40)) >= 0)
                    try
                    {
                        uri = new URI(uriHeader);
                    }
                    catch(Exception _ex) { }
                if(uri != null)
                {
                    if(uri.getHost() != null)
                        serverIp = uri.getHost();
                    // URI.getPort() returns -1 when no port is given, so for a URI without a port
                    // serverPort stays 554.
                    if(uri.getPort() > 0)
                        serverPort = uri.getPort();
                    if(uri.getQuery() != null)
                        queryStr = uri.getQuery();
                } else
                if(uriHeader != null)
                {
                    // Manual fallback: everything after the found separator index becomes the
                    // query string.
                    int queryIndex = uriHeader.indexOf("");
                    if(queryIndex >= 0)
                        queryStr = uriHeader.substring(queryIndex + 1);
                }
                rtpsession.setUri(uriStr);
                rtpsession.setServerIp(serverIp);
                rtpsession.setServerPort(serverPort);
                rtpsession.setQueryStr(queryStr);
                rtpsession.setUserAgent(rtspRequestMessage.getHeader(JSON.concat("", -19 - 45)));
                rtpsession.setCookieStr(rtspRequestMessage.getHeader(JSON.concat("", 35 - -39)));
                rtpsession.setAuthenticatePublishHandler(publishHandler);
                rtpsession.setAuthenticatePlayHandler(playHandler);
                if(iapplicationinstance == null)
                    rtpsession.setSessionValid(false);
                rtpsession.setIp(rtspRequestMessage.getIp());
                // The session's write listener is attached to the connection before the session is
                // registered, so writes are tracked from the first response on.
                WriteListenerFilter.addWriteListener(iosession, rtpsession.getRTPWriteListener());
                rtpsessions.addSession(rtpsession);
                // Listeners see the new session only after it is fully configured and registered.
                rtpsessions.notifySessionCreate(iapplicationinstance, rtpsession);
            }
        }
        // The id is put on the request only when it did not arrive with it, so RTSPCore sees the
        // resolved id either way.
        if(s != null && storeSessionId)
            rtspRequestMessage.setSessionId(s);
        // Every successful lookup or creation refreshes the session's activity time.
        if(rtpsession != null)
            rtpsession.touch();
        return rtpsession;
    }
    
    /**
     * URL-decodes with a fixed charset and prints the input and result to standard output; on
     * failure the error is logged and the input is returned unchanged.
     */
    public static String urlDecode(String s)
    {
        String decoded = s;
        try
        {
            decoded = URLDecoder.decode(decoded, Base64.indexOf(63 * 23, ""));
            System.out.println(JSON.concat("", 49 * 45) + s + "" + decoded);
        }
        catch(Exception exception)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("", 144 / 45) + s + JSON.concat("", -11 - 40), exception);
        }
        return decoded;
    }
    
    /**
     * URL-encodes with a fixed charset, then applies four literal replacements to the encoded
     * text; on failure the original string is returned.
     */
    public static String urlEncode(String s)
    {
        String encoded = s;
        try
        {
            encoded = URLEncoder.encode(s, Base64.indexOf(3 * 11, ""));
            encoded = encoded.replace(JSON.concat("", 41 * 29), "").replace(JSON.concat("", 15 * 19), "");
            encoded = encoded.replace(JSON.concat("", 683 / 99), "").replace(JSON.concat("", 247 / 79), "");
        }
        catch(Exception exception)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("", 11 * 31) + s + JSON.concat("", 115 - 12), exception);
        }
        return encoded;
    }
    
    /**
     * Builds an RTPUrl from a request header, passing isSetup through to the constructor; returns
     * null, after a warning, when the header is absent or the constructor throws.
     */
    public static RTPUrl getRTPUrl(RTSPRequestMessage rtspRequestMessage, boolean isSetup)
    {
        RTPUrl rtpurl = null;
        try
        {
            String header = rtspRequestMessage.getHeader(JSON.concat("", 51 + 61));
            if(header == null)
            {
                WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.concat("", 25 * 19));
            } else
            {
                rtpurl = new RTPUrl(header, isSetup);
            }
        }
        catch(Exception exception)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", -23 - -50), exception);
        }
        return rtpurl;
    }
    
    /**
     * Entry point for each message on an RTSP connection. A pending deferred request is retried
     * first, and the current message is processed only if that retry completes.
     */
    public static void service(IoSession iosession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
    {
        RtmpSessionInfo rtmpsessioninfo = rtmpRequestMessage.getSessionInfo();
        // The timeout may have been raised or lowered per application in getSession.
        int requestTimeout = rtmpsessioninfo.getRTSPRequestTimeout();
        boolean processRequest = true;
        // Reading the pending request also clears it; handleMessage stores a fresh clone if the
        // request defers again.
        RtmpRequestMessage pendingRequest = rtmpsessioninfo.getAndClearPendingRequest();
        if(pendingRequest != null)
        {
            // Type 2 carries data. While a request is pending, its bytes must not be decoded yet,
            // so they are appended behind any existing leftover and kept as one combined leftover,
            // preserving byte order.
            if(rtmpRequestMessage.getType() == 2)
            {
                RtmpLeftover rtmpleftover = null;
                int leftoverLen = 0;
                if(rtmpsessioninfo.isLeftover())
                {
                    rtmpleftover = rtmpsessioninfo.getLeftovers().get(0);
                    leftoverLen = rtmpleftover.len;
                    rtmpsessioninfo.clearLeftover();
                }
                byte body[] = rtmpRequestMessage.getBody().array();
                int bodyLen = rtmpRequestMessage.getBody().limit();
                int offset = 0;
                // Example: a 30-byte leftover plus a 100-byte body gives a 130-byte buffer with
                // the leftover first.
                byte combined[] = new byte[bodyLen + leftoverLen];
                if(rtmpleftover != null)
                {
                    System.arraycopy(rtmpleftover.buffer, rtmpleftover.offset, combined, offset, rtmpleftover.len);
                    offset += rtmpleftover.len;
                }
                System.arraycopy(body, 0, combined, offset, bodyLen);
                RtmpLeftover newLeftover = new RtmpLeftover();
                newLeftover.buffer = combined;
                newLeftover.offset = 0;
                newLeftover.len = combined.length;
                rtmpsessioninfo.addLeftover(newLeftover);
                // For tunneling protocols 38 and 39 the body is left intact, because their
                // handlers read the message body rather than the leftover.
                if(rtmpRequestMessage.getProtocol() != 38 && rtmpRequestMessage.getProtocol() != 39)
                    rtmpRequestMessage.getBody().limit(0); // decodeMessage reads the data from the leftover
            }
            // The retry is flagged as the last deferral once the pending request is older than the
            // timeout, e.g. created 5000 ms ago with a 4000 ms timeout. processRequest is false
            // when it defers again, so the new data waits in the leftover.
            processRequest = !handleMessage(iosession, pendingRequest, rtmpResponseMessage, true, System.currentTimeMillis() - pendingRequest.getCreateTime() > (long)requestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
        }
        if(processRequest)
        {
            int protocol = rtmpRequestMessage.getProtocol();
            // Type 2 is data and type 3 is an idle tick; protocol 38 marks the tunneling GET
            // connection and 39 the tunneling POST connection.
            switch(rtmpRequestMessage.getType())
            {
            case 2: // '\002'
                if(protocol == 38)
                    handleTunellingGET(iosession, rtmpRequestMessage, rtmpResponseMessage);
                else
                if(protocol == 39)
                    handleTunellingPOST(iosession, rtmpRequestMessage, rtmpResponseMessage);
                else
                    decodeMessage(iosession, rtmpRequestMessage, rtmpResponseMessage);
                break;
            case 3: // '\003'
                if(protocol == 38 || protocol == 39)
                    handleTunnelingIdle(iosession, rtmpRequestMessage, rtmpResponseMessage);
                else
                    handleIdle(iosession, rtmpRequestMessage, rtmpResponseMessage);
                break;
            }
        }
    }
    
    /**
     * Consumes as many complete units as the buffer holds, either interleaved binary packets or
     * RTSP requests, and saves any trailing partial unit as the leftover for the next call.
     */
    public static void decodeMessage(IoSession iosession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
    {
        RtmpSessionInfo rtmpsessioninfo = rtmpRequestMessage.getSessionInfo();
        byte buffer[] = rtmpRequestMessage.getBody().array();
        int length = rtmpRequestMessage.getBody().limit();
        int pos = 0;
        // A saved leftover is prepended so a packet or request split across reads is parsed whole;
        // the leftover is cleared first so it is never used twice.
        if(rtmpsessioninfo.isLeftover())
        {
            RtmpLeftover rtmpleftover = rtmpsessioninfo.getLeftovers().get(0);
            rtmpsessioninfo.clearLeftover();
            byte combined[] = new byte[length + rtmpleftover.len];
            System.arraycopy(rtmpleftover.buffer, rtmpleftover.offset, combined, 0, rtmpleftover.len);
            System.arraycopy(buffer, 0, combined, rtmpleftover.len, length);
            buffer = combined;
            length = buffer.length;
        }
        do
        {
            // '$' starts an interleaved RTP/RTCP packet: channel byte followed by a 16-bit length
            if(buffer[pos] == 36)
            {
                // Too few bytes for the prefix or the payload stops the loop and leaves the
                // partial packet for the leftover.
                if(length - pos < 4)
                    break;
                // The length is a big-endian 16-bit value, e.g. bytes 0x01 0x20 give 288, so a
                // full packet needs 292 bytes including the 4-byte prefix.
                int packetLen = ((buffer[pos + 2] & 0xff) << 8) + (buffer[pos + 3] & 0xff);
                if(length - pos < packetLen + 4)
                    break;
                // The channel byte picks the handler registered for that interleaved channel;
                // packets on a channel without a handler are skipped.
                IRTPMessageHandler irtpmessagehandler = rtmpsessioninfo.getRTPInterleaveHandler(buffer[pos + 1] & 0xff);
                if(irtpmessagehandler != null)
                    irtpmessagehandler.handleMessage(null, buffer, pos + 4, packetLen);
                pos += packetLen + 4;
            } else
            {
                // quickParseHeader returns null until a complete header is present; the sum of its
                // two entries is taken as the full request length.
                int headerInfo[] = RTSPRequestMessage.quickParseHeader(buffer, pos, length - pos);
                if(headerInfo == null)
                    break;
                if(length - pos < headerInfo[0] + headerInfo[1])
                    break;
                // Each request is handed its exact byte range; pos advances past it even when it
                // defers, because the deferred request is kept as a clone.
                boolean deferred = handleMessage(iosession, rtmpRequestMessage, rtmpResponseMessage, false, false, buffer, pos, headerInfo[0] + headerInfo[1]);
                pos += headerInfo[0] + headerInfo[1];
                // After a deferral, later bytes are not processed now; they become the leftover so
                // that service() can retry the pending request first.
                if(deferred)
                    break;
            }
        } while(pos < length);
        // Whatever was not consumed becomes the only leftover, copied into its own array so the
        // incoming buffer is not retained.
        if(pos < length)
        {
            byte remaining[] = new byte[length - pos];
            System.arraycopy(buffer, pos, remaining, 0, length - pos);
            RtmpLeftover remainder = new RtmpLeftover();
            remainder.buffer = remaining;
            remainder.offset = 0;
            remainder.len = remaining.length;
            rtmpsessioninfo.addLeftover(remainder);
        }
    }
    
    /**
     * Maps the request method to an authentication direction stored on the session: 1 uses the
     * play handler and 2 the publish handler. Returns null for a null session or when no direction
     * is known.
     */
    private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpsession, int method)
    {
        IAuthenticateRTSP iauthenticatertsp = null;
        if(rtpsession == null)
            return null;
        int authenticateMethod = rtpsession.getLastAuthenticateMethod();
        // Methods 1 and 6 (describe, play) select play, and 2 and 7 (announce, record) select
        // publish. Method 9 (setup) keeps the previous direction, defaulting to play when none is
        // set. Other methods keep whatever was last chosen, e.g. announce then setup authenticates
        // setup against the publish handler.
        switch(method)
        {
        case 0: // '\0'
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.indexOf(76 + 25, "") + method);
            break;

        case 1: // '\001'
            authenticateMethod = 1;
            break;

        case 2: // '\002'
            authenticateMethod = 2;
            break;

        case 6: // '\006'
            authenticateMethod = 1;
            break;

        case 7: // '\007'
            authenticateMethod = 2;
            break;

        case 9: // '\t'
            if(authenticateMethod == 0)
                authenticateMethod = 1;
            break;
        }
        // Storing the result makes later methods such as pause or teardown reuse the direction of
        // the request that set it.
        rtpsession.setLastAuthenticateMethod(authenticateMethod);
        switch(authenticateMethod)
        {
        case 1: // '\001'
            iauthenticatertsp = rtpsession.getAuthenticatePlayHandler();
            break;

        case 2: // '\002'
            iauthenticatertsp = rtpsession.getAuthenticatePublishHandler();
            break;
        }
        return iauthenticatertsp;
    }
    
    /**
     * Parses one RTSP request from buffer[offset, offset+length), authenticates it, runs it
     * through RTSPCore and sends any responses. Returns true only when the request was deferred
     * and saved as pending.
     */
    public static boolean handleMessage(IoSession iosession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage, boolean isPendingRequest, boolean isLastDefer, byte buffer[], int offset, int length)
    {
        boolean deferred = false;
        RTSPRequestMessage rtspRequestMessage = new RTSPRequestMessage(rtmpRequestMessage, buffer, offset, length);
        RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(rtmpResponseMessage);
        // Validation runs only on first arrival; a retried pending request was already validated
        // then.
        if(!isPendingRequest)
        {
            IVHostRTSPRequestValidator ivhostrtsprequestvalidator = rtmpRequestMessage.getVHost().getRTSPRequestValidator();
            // A request the vhost validator rejects is answered with status 400 carrying its CSeq
            // and flagged to close the connection, and is never dispatched.
            if(ivhostrtsprequestvalidator != null && !ivhostrtsprequestvalidator.validateRTSPRequest(rtspRequestMessage))
            {
                RTPRequestStatus rtprequeststatus = new RTPRequestStatus();
                RTSPStatics.setStatus(rtprequeststatus, 400);
                RTSPResponseMessage rtspResponseMessage = new RTSPResponseMessage();
                rtspResponseMessage.setResponseCode(rtprequeststatus.getResponseCode());
                rtspResponseMessage.setResponseMessage(rtprequeststatus.getResponseMessage());
                rtspResponseMessage.setCSeq(rtspRequestMessage.getCSeq());
                rtspResponseMessages.addMessage(rtspResponseMessage);
                rtspResponseMessages.setIsDidClose(true);
                return false;
            }
        }
        // Tells RTSPCore whether this is the final retry, so it can finish rather than defer
        // again.
        rtspRequestMessage.setLastDefer(isLastDefer);
        try
        {
            int method = rtspRequestMessage.getMethod();
            // Method 4 is the only one that never creates a session; method 9 is passed as isSetup
            // to RTPUrl parsing.
            boolean createSession = method != 4;
            boolean isSetup = method == 9;
            RTPSession rtpsession = getSession(iosession, rtspRequestMessage, createSession, isSetup);
            if(rtpsession != null && rtpsession.isDebugRTSPSession())
                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.indexOf(1001 / 205, "") + rtspRequestMessage.toString());
            // Methods 4 and 3 bypass authentication and are answered by RTSPCore.options, possibly
            // with a null session for method 4.
            if(method == 4 || method == 3)
            {
                if(rtpsession != null)
                {
                    RTPStream rtpstream = rtpsession.getRTSPStream();
                    if(rtpstream != null)
                        rtpstream.touch();
                }
                RTSPCore.options(rtpsession, rtspRequestMessage, rtspResponseMessages);
            } else
            {
                boolean authenticated = true;
                IAuthenticateRTSP iauthenticatertsp = selectAuthenticateHandler(rtpsession, method);
                // Without a handler the request is refused with status 403. This also covers a
                // null session, since selectAuthenticateHandler returns null for one.
                if(iauthenticatertsp != null)
                    authenticated = iauthenticatertsp.authenticateRTSP(rtpsession, rtspRequestMessage, rtspResponseMessages);
                else
                {
                    RTPRequestStatus status = new RTPRequestStatus();
                    RTSPStatics.setStatus(status, 403);
                    RTSPResponseMessage rtspresponsemessage = new RTSPResponseMessage();
                    rtspresponsemessage.setResponseCode(status.getResponseCode());
                    rtspresponsemessage.setResponseMessage(status.getResponseMessage());
                    rtspresponsemessage.setCSeq(rtspRequestMessage.getCSeq());
                    rtspResponseMessages.addMessage(rtspresponsemessage);
                    authenticated = false;
                }
                // A true result here implies a handler was found and so the session is non-null.
                if(authenticated)
                {
                    // The connect event is logged once per session, guarded by the logged-connect
                    // flag.
                    if(!rtpsession.isLoggedConnect())
                    {
                        rtpsession.updateLoggingValues();
                        WMSLoggerFactory.getLoggerObj(rtpsession.getAppInstance()).info(null, null, JSON.concat("", 1344 / 214), "", 200, rtpsession.getSessionId());
                        rtpsession.clearLoggingValues();
                        rtpsession.setLoggedConnect(true);
                    }
                    // Binds the session's application instance to the current worker thread before
                    // RTSPCore runs.
                    setThreadContext(rtpsession.getAppInstance());
                    if(rtpsession != null)
                    {
                        RTPStream rtpstream = rtpsession.getRTSPStream();
                        if(rtpstream != null)
                            rtpstream.touch();
                    }
                    switch(method)
                    {
                    case 0: // '\0'
                        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.concat("", 67 + 50) + rtspRequestMessage.getMethodString());
                        break;

                    case 8: // '\b'
                        RTSPCore.redirect(rtpsession, rtspRequestMessage, rtspResponseMessages);
                        break;

                    case 1: // '\001'
                        RTSPCore.describe(rtpsession, rtspRequestMessage, rtspResponseMessages);
                        break;

                    case 4: // '\004'
                        RTSPCore.options(rtpsession, rtspRequestMessage, rtspResponseMessages);
                        break;

                    case 9: // '\t'
                        RTSPCore.setup(rtpsession, rtspRequestMessage, rtspResponseMessages);
                        break;

                    case 6: // '\006'
                        RTSPCore.play(rtpsession, rtspRequestMessage, rtspResponseMessages);
                        break;

                    case 5: // '\005'
                        RTSPCore.pause(rtpsession, rtspRequestMessage, rtspResponseMessages);
                        break;

                    case 11: // '\013'
                        RTSPCore.teardown(rtpsession, rtspRequestMessage, rtspResponseMessages);
                        break;

                    case 3: // '\003'
                        RTSPCore.getParameter(rtpsession, rtspRequestMessage, rtspResponseMessages);
                        break;

                    case 10: // '\n'
                        RTSPCore.setParameter(rtpsession, rtspRequestMessage, rtspResponseMessages);
                        break;

                    case 2: // '\002'
                        RTSPCore.announce(rtpsession, rtspRequestMessage, rtspResponseMessages);
                        break;

                    case 7: // '\007'
                        RTSPCore.record(rtpsession, rtspRequestMessage, rtspResponseMessages);
                        break;
                    }
                }
            }
            // When RTSPCore defers, the exact request bytes are cloned into the session info as
            // the pending request, and no response is sent yet.
            if(rtspRequestMessage.isDefer())
            {
                rtmpRequestMessage.getSessionInfo().setPendingRequest(rtmpRequestMessage.clone(buffer, offset, length));
                deferred = true;
                if(rtpsession != null && rtpsession.isDebugRTSPSession())
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.indexOf(-2 - -57, ""));
            } else
            if(rtspResponseMessages.getMessageCount() > 0)
            {
                if(rtpsession != null && rtpsession.isDebugRTSPSession())
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.concat("", 11 * 11) + rtspResponseMessages.toString());
                // Responses are serialized only if a handler added at least one.
                rtspResponseMessages.serialize();
            }
        }
        catch(Exception exception)
        {
            // Any exception in session lookup, authentication or dispatch is logged and the
            // request is treated as not deferred.
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.concat("", 101 + 36), exception);
        }
        return deferred;
    }
    
    /**
     * Only VHostWorkerThread carries an application context; on any other thread this does
     * nothing.
     */
    public static void setThreadContext(IApplicationInstance iapplicationinstance)
    {
        if(Thread.currentThread() instanceof VHostWorkerThread)
            ((VHostWorkerThread)Thread.currentThread()).setAppInstance(iapplicationinstance);
    }
    
    /**
     * Periodic tick for a plain RTSP connection. It enforces the client shutdown flag and a
     * pending-write limit, lets the stream send queued data and may send a keepalive message.
     */
    public static void handleIdle(IoSession iosession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
    {
        RTPSession rtpsession = getSessionNoCreate(rtmpRequestMessage);
        // Does nothing for unknown or invalid sessions and for sessions without a stream or media
        // stream, such as one whose connection was rejected in getSession.
        if(rtpsession == null)
            return;
        if(!rtpsession.isSessionValid())
            return;
        RTPStream rtpstream = rtpsession.getRTSPStream();
        if(rtpstream == null)
            return;
        IMediaStream imediastream = rtpstream.getStream();
        if(imediastream == null)
            return;
        boolean shutdownClient = rtpsession.isShutdownClient();
        int maxPendingWriteBytes = rtpstream.getRTSPMaximumPendingWriteBytes();
        // A limit of 0 or less disables the write check, so only the shutdown flag can close the
        // connection then.
        if(shutdownClient || maxPendingWriteBytes > 0)
        {
            int scheduledWriteBytes = iosession.getScheduledWriteBytes();
            // Example: with a limit of 100000 bytes and 150000 bytes scheduled for writing, the
            // connection is closed.
            if(shutdownClient || scheduledWriteBytes > maxPendingWriteBytes)
            {
                String contextStr = "";
                IApplicationInstance iapplicationinstance = rtpstream.getAppInstance();
                if(iapplicationinstance != null)
                    contextStr = contextStr + iapplicationinstance.getContextStr() + "";
                String streamName = contextStr + imediastream.getName();
                if(shutdownClient)
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.concat("", 1690 / 248) + rtpstream.getSession().getSessionId() + "" + streamName + Base64.indexOf(89 - 69, ""));
                if(scheduledWriteBytes > maxPendingWriteBytes)
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.concat("", 37 * 27) + rtpstream.getSession().getSessionId() + "" + streamName + Base64.indexOf(-15 - 47, "") + scheduledWriteBytes + "" + maxPendingWriteBytes);
                try
                {
                    iosession.close();
                }
                catch(Exception exception)
                {
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.indexOf(748 / 141, ""), exception);
                }
                // When the RTSP session runs over an HTTP tunnel, closing this connection alone is
                // not enough, so all POST connections of the tunnel are closed too.
                String tunnelingSessionId = rtpsession.getRTSPTunnelingSessionId();
                if(tunnelingSessionId != null)
                {
                    RTSPTunnelingSession rtsptunnelingsession = rtpsession.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
                    if(rtsptunnelingsession != null)
                        rtsptunnelingsession.closeAllPOSTSessions();
                }
                return;
            }
        }
        // The write listener is added before stream.idle so that data written during idle is
        // tracked.
        rtmpResponseMessage.addResponseListener(rtpsession.getRTPWriteListener());
        rtpstream.idle(iosession, rtmpResponseMessage);
        WMSProperties wmsproperties = imediastream.getProperties();
        // When the media stream's boolean property is set, a keepalive RTSP message is sent at
        // most about every 10000 ms.
        if(wmsproperties.getPropertyBoolean(Base64.indexOf(4 - 14, ""), false))
        {
            long now = System.currentTimeMillis();
            Long lastTime = wmsproperties.getPropertyLong(Base64.indexOf(-34 - -54, ""), -1L);
            // The first idle tick with no recorded time only stores the current time; the message
            // is sent only on a later tick at least 10000 ms afterwards.
            if(lastTime.longValue() == -1L)
                wmsproperties.setProperty(JSON.concat("", 103 + 2), new Long(now));
            else
            if(now - lastTime.longValue() >= 10000L)
            {
                wmsproperties.setProperty(JSON.concat("", 107 + 90), new Long(now));
                try
                {
                    RTSPResponseMessage rtspresponsemessage = new RTSPResponseMessage();
                    // CSeq -1 marks a server-initiated message that answers no client request; it
                    // carries the session id when one exists.
                    rtspresponsemessage.setCSeq(-1);
                    if(rtpsession != null)
                        rtspresponsemessage.setSession(rtpsession.getSessionId());
                    RTSPResponseMessages rtspresponsemessages = new RTSPResponseMessages(rtmpResponseMessage);
                    rtspresponsemessages.addMessage(rtspresponsemessage);
                    if(rtspresponsemessages.getMessageCount() > 0)
                        rtspresponsemessages.serialize();
                }
                catch(Exception exception)
                {
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.indexOf(68 + 90, ""), exception);
                }
            }
        }
    }
    
    /**
     * Releases the state tied to a closing connection: tunnel connections are detached from their
     * tunneling session, other connections shut down their registered RTP session.
     */
    public static void closeSession(IVHost ivhost, IoSession iosession)
    {
        RtmpSessionInfo rtmpsessioninfo = (RtmpSessionInfo)iosession.getAttribute(Base64.indexOf(12 + 84, ""));
        if(rtmpsessioninfo == null)
            return;
        int protocol = rtmpsessioninfo.getProtocol();
        if(protocol == 38)
        {
            closeTunellingGET(ivhost, iosession);
        } else
        if(protocol == 39)
        {
            closeTunellingPOST(ivhost, iosession);
        } else
        {
            String sessionId = rtmpsessioninfo.getRTSPSessionId();
            if(sessionId != null)
            {
                RTPContext rtpcontext = ivhost.getRTPContext();
                RTPSession rtpsession = rtpcontext.getSessions().getSession(sessionId);
                if(rtpsession != null)
                    rtpcontext.shutdownRTPSession(rtpsession);
            }
        }
    }
    
    /**
     * Builds a key by XOR-ing a copy of ModuleConnect.lc with the bytes of a BigInteger from
     * MediaStreamBase.sinfo at index (i + 11) mod its length, e.g. i = 0 with 5 bytes uses index
     * 1. The counter accepts the session with it under the application write lock, and the key is
     * returned for checking.
     */
    private static byte[] acceptConnection2(IApplicationInstance iapplicationinstance, RTPSession rtpsession)
    {
        byte key[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
        byte sinfoBytes[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 29 * 23))).toByteArray();
        for(int i = 0; i < key.length; i++)
            key[i] ^= sinfoBytes[(i + 11) % sinfoBytes.length];

        WMSReadWriteLock wmsreadwritelock = iapplicationinstance.getVHost().getApplicationLock();
        wmsreadwritelock.writeLock().lock();
        try
        {
            // A failure inside the counter is logged, and the key is still returned and checked by
            // the caller.
            iapplicationinstance.getConnectionCounter().acceptConnection(rtpsession.getConnectionHolder(), key);
        }
        catch(Exception exception)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.concat("", 37 - 63), exception);
        }
        finally
        {
            wmsreadwritelock.writeLock().unlock();
        }
        return key;
    }
    
    /**
     * Same key derivation as acceptConnection2, but the counter records a rejection with the given
     * code; the key is returned for checking.
     */
    private static byte[] rejectConnection2(IApplicationInstance iapplicationinstance, RTPSession rtpsession, int rejectCode)
    {
        byte key[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
        byte sinfoBytes[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", -17 - 59))).toByteArray();
        for(int j = 0; j < key.length; j++)
            key[j] ^= sinfoBytes[(j + 11) % sinfoBytes.length];

        WMSReadWriteLock wmsreadwritelock = iapplicationinstance.getVHost().getApplicationLock();
        wmsreadwritelock.writeLock().lock();
        try
        {
            iapplicationinstance.getConnectionCounter().rejectConnection(rtpsession.getConnectionHolder(), rejectCode, key);
        }
        catch(Exception exception)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.concat("", -27 - -11), exception);
        }
        finally
        {
            wmsreadwritelock.writeLock().unlock();
        }
        return key;
    }
    
    /**
     * Asks the connection counter, under the application write lock, whether the session may
     * connect, passing a copy of ModuleConnect.lc. Returns that array on success and null on
     * refusal or on an exception.
     */
    private static byte[] validateConnection(IApplicationInstance iapplicationinstance, RTPSession rtpsession)
    {
        boolean valid = false;
        Object obj = null;
        byte key[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
        WMSReadWriteLock wmsreadwritelock = iapplicationinstance.getVHost().getApplicationLock();
        wmsreadwritelock.writeLock().lock();
        try
        {
            valid = iapplicationinstance.getConnectionCounter().validateNewConnection(rtpsession.getConnectionHolder(), key);
        }
        catch(Exception exception)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.indexOf(41 - 5, ""), exception);
        }
        finally
        {
            wmsreadwritelock.writeLock().unlock();
        }
        if(valid)
            return key;
        else
            return null;
    }
    
    // Compares the key returned by the connection counter with one derived from ModuleConnect.lc; exits on mismatch
    private static void verifyConnectionKey(byte key[])
    {
        byte expected[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
        BigInteger primary = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(-40 - -33, ""));
        BigInteger secondary = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(-55 - 14, ""));
        byte primaryBytes[] = primary.toByteArray();
        byte secondaryBytes[] = secondary.toByteArray();
        // XOR is order-independent, so the four steps amount to XOR-ing each byte with two
        // secondary bytes at offsets i+3 and i+2 and two primary bytes at offsets i+8 and i+1.
        // Example: with 4 secondary bytes and i = 5 the secondary indices are 0 and 3.
        for(int i = 0; i < ModuleConnect.lc.length; i++)
        {
            expected[i] ^= secondaryBytes[(i + 3) % secondaryBytes.length];
            expected[i] ^= primaryBytes[(i + 8) % primaryBytes.length];
            expected[i] ^= secondaryBytes[(i + 2) % secondaryBytes.length];
            expected[i] ^= primaryBytes[(i + 1) % primaryBytes.length];
            // The check is byte by byte and exits at the first differing position; bytes after it
            // are never compared.
            if(expected[i] != key[i])
            {
                WMSLoggerFactory.getLogger(null).error(Base64.indexOf(51 * 47, "") + key[i] + "" + expected[i]);
                System.exit(1);
            }
        }
    }
    
    /**
     * Expects each key byte to equal ModuleConnect.lc XOR a primary byte at (i + 11) and a
     * secondary byte at (i + 8), both modulo their lengths. On the first mismatch it logs the
     * position, intermediate values and array lengths, then ends the process with status 1.
     */
    private static void verifyConnectionKeyWithDetails(byte key[])
    {
        byte expected[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
        BigInteger primary = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(43 * 51, ""));
        BigInteger secondary = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(-62 + 103, ""));
        byte primaryBytes[] = primary.toByteArray();
        byte secondaryBytes[] = secondary.toByteArray();
        for(int i = 0; i < ModuleConnect.lc.length; i++)
        {
            byte original = expected[i];
            // Compound XOR assignments update expected[i] in place and also capture each
            // intermediate value for the log line.
            byte afterFirst = expected[i] ^= primaryBytes[(i + 11) % primaryBytes.length];
            byte afterSecond = expected[i] ^= secondaryBytes[(i + 8) % secondaryBytes.length];
            if(key[i] == expected[i])
                continue;
            WMSLoggerFactory.getLogger(null).error(Base64.indexOf(47 * 35, "") + i + Base64.indexOf(106 - 92, "") + key[i] + JSON.concat("", 49 * 55) + expected[i] + JSON.concat("", 514 / 99) + original + "" + afterFirst + "" + afterSecond + "" + JSON.concat("", -9 - -37) + primaryBytes.length + "" + secondaryBytes.length + Base64.indexOf(1088 / 185, "") + key.length + "" + ModuleConnect.lc.length + "" + expected.length + "");
            System.exit(1);
        }
    }
    
    /**
     * Detaches a closing POST connection from its tunneling session; does nothing if the
     * connection never got a tunneling id or the session is no longer registered.
     */
    public static void closeTunellingPOST(IVHost ivhost, IoSession iosession)
    {
        RTPContext rtpcontext = ivhost.getRTPContext();
        RtmpSessionInfo rtmpsessioninfo = (RtmpSessionInfo)iosession.getAttribute(Base64.indexOf(-51 - 40, ""));
        String tunnelingSessionId = rtmpsessioninfo.getRTSPTunnelingSessionId();
        if(tunnelingSessionId == null)
            return;
        RTSPTunnelingSession rtsptunnelingsession = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
        if(rtsptunnelingsession == null)
        {
            return;
        } else
        {
            rtsptunnelingsession.closeSessionPOST(ivhost, iosession);
            return;
        }
    }
    
    /**
     * Detaches a closing GET connection from its tunneling session; does nothing when no tunneling
     * id or session is found.
     */
    public static void closeTunellingGET(IVHost ivhost, IoSession iosession)
    {
        RTPContext rtpcontext = ivhost.getRTPContext();
        RtmpSessionInfo rtmpsessioninfo = (RtmpSessionInfo)iosession.getAttribute(JSON.concat("", 115 + 26));
        String tunnelingSessionId = rtmpsessioninfo.getRTSPTunnelingSessionId();
        if(tunnelingSessionId == null)
            return;
        RTSPTunnelingSession rtsptunnelingsession = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
        if(rtsptunnelingsession == null)
        {
            return;
        } else
        {
            rtsptunnelingsession.closeSessionGET(ivhost, iosession);
            return;
        }
    }
    
    /**
     * Opens an RTSP-over-HTTP tunnel on the GET connection: it builds a response header from fixed
     * text, release info and the current date, registers a new tunneling session under the
     * connection's id and makes this connection the channel that carries server output.
     */
    public static void handleTunellingGET(IoSession iosession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
    {
        String dateStr = FastDateFormat.getInstance(JSON.concat("", 97 - 60), SystemUtils.defaultTimeZone, Locale.US).format(new Date());
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(Base64.indexOf(19 * 13, ""));
        stringbuffer.append(Base64.indexOf(21 - 38, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.concat("", 43 * 11) + ReleaseInfo.getBuildNumber() + JSON.concat("", 1399 / 218));
        stringbuffer.append(Base64.indexOf(37 - 19, ""));
        stringbuffer.append(Base64.indexOf(755 / 247, "") + dateStr + Base64.indexOf(5 + 117, ""));
        stringbuffer.append(JSON.concat("", -8 - -17));
        stringbuffer.append(Base64.indexOf(41 * 55, ""));
        stringbuffer.append(JSON.concat("", 47 - -23));
        IVHost ivhost = rtmpRequestMessage.getVHost();
        RTPContext rtpcontext = ivhost.getRTPContext();
        RtmpSessionInfo rtmpsessioninfo = rtmpRequestMessage.getSessionInfo();
        String tunnelingSessionId = rtmpsessioninfo.getRTSPTunnelingSessionId();
        // The tunneling id is derived from the request once and kept on the session info; if no id
        // can be derived, the connection is closed without a response.
        if(tunnelingSessionId == null)
        {
            tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpcontext, iosession, rtmpRequestMessage);
            if(tunnelingSessionId == null)
            {
                iosession.close();
                return;
            }
            rtmpsessioninfo.setRTSPTunnelingSessionId(tunnelingSessionId);
        }
        // A new tunneling session is created and registered on every GET, under the id the POST
        // connections later use to find it.
        RTSPTunnelingSession rtsptunnelingsession = new RTSPTunnelingSession(rtpcontext, tunnelingSessionId);
        rtpcontext.putRTSPTunnelingSession(tunnelingSessionId, rtsptunnelingsession);
        rtsptunnelingsession.setResponseSession(iosession);
        try
        {
            // The header is written only after registration, so a POST arriving right after the
            // client sees it can already find the session.
            rtmpResponseMessage.getOutputStream().write(stringbuffer.toString().getBytes());
        }
        catch(Exception exception)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.indexOf(1079 / 235, ""), exception);
        }
    }
    
    /**
     * Passes a POST connection's data to the tunneling session created by the matching GET.
     * isNewSession is true only on the first message, when the id is derived here.
     */
    public static void handleTunellingPOST(IoSession iosession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
    {
        IVHost ivhost = rtmpRequestMessage.getVHost();
        RTPContext rtpcontext = ivhost.getRTPContext();
        RtmpSessionInfo rtmpsessioninfo = rtmpRequestMessage.getSessionInfo();
        boolean isNewSession = false;
        String tunnelingSessionId = rtmpsessioninfo.getRTSPTunnelingSessionId();
        if(tunnelingSessionId == null)
        {
            tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpcontext, iosession, rtmpRequestMessage);
            if(tunnelingSessionId == null)
            {
                iosession.close();
                WMSLoggerFactory.getLogger(null).warn(JSON.concat("", -62 - -33));
                return;
            }
            rtmpsessioninfo.setRTSPTunnelingSessionId(tunnelingSessionId);
            isNewSession = true;
        }
        RTSPTunnelingSession rtsptunnelingsession = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
        // With no registered tunneling session, i.e. no earlier GET for that id, the POST
        // connection is closed and a warning logged.
        if(rtsptunnelingsession == null)
        {
            iosession.close();
            WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(33 * 63, "") + tunnelingSessionId);
            return;
        } else
        {
            rtsptunnelingsession.handleMessage(iosession, rtmpRequestMessage, rtmpResponseMessage, isNewSession);
            return;
        }
    }
    
    /**
     * Forwards idle ticks of a tunnel connection to its tunneling session; connections without a
     * known id or registered session are ignored.
     */
    public static void handleTunnelingIdle(IoSession iosession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
    {
        IVHost ivhost = rtmpRequestMessage.getVHost();
        RTPContext rtpcontext = ivhost.getRTPContext();
        RtmpSessionInfo rtmpsessioninfo = rtmpRequestMessage.getSessionInfo();
        String tunnelingSessionId = rtmpsessioninfo.getRTSPTunnelingSessionId();
        if(tunnelingSessionId == null)
            return;
        RTSPTunnelingSession rtsptunnelingsession = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
        if(rtsptunnelingsession == null)
        {
            return;
        } else
        {
            rtsptunnelingsession.handleIdle(iosession, rtmpRequestMessage, rtmpResponseMessage);
            return;
        }
    }
}
