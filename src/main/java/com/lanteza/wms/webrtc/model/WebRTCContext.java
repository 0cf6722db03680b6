/*
 * Keeps per-virtual-host WebRTC state: the registered WebRTC sessions, keyed by RTP session id,
 * and the X.509 certificates chosen for each listening port. Call init first so that
 * certificatesByPort is filled. It reads either one standalone keystore applied to a configured
 * port list, or each host port's own SSL config. addSession asks getSSLCertificate for a
 * certificate, which tries a domain-to-keystore map before the port map, then copies application
 * WebRTC settings onto the new session and registers it. As a TCP session factory, incoming STUN
 * data is matched to a registered session through the USERNAME attribute and the ICE ufrags.
 */
package com.lanteza.wms.webrtc.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.certificate.CertificateHolderX509;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.CertificateUtils;
import com.lanteza.wms.vhost.DomainToKeyStoreMap;
import com.lanteza.wms.vhost.DomainToKeyStoreMapEntry;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortList;
import com.lanteza.wms.vhost.HostPortSSLCertificateConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.webrtc.http.HTTPWebRTCExchangeSessionInfo;
import com.lanteza.wms.webrtc.sdp.WebRTCSDPInfo;
import com.lanteza.wms.webrtc.sdp.WebRTCSDPParser$1;
import com.lanteza.wms.webrtc.tcpsession.IWebRTCTCPSessionFactory;
import com.lanteza.wms.webrtc.tcpsession.IWebRTCTCPSessionHolder;
import com.lanteza.wms.webrtc.tcpsession.WebRTCTCPSessionHolder;
import com.lanteza.wms.webrtc.util.IWebRTCConstants;
import com.lanteza.wms.webrtc.util.WebRTCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one IVHost. The sessions map is shared between the factory callback and the
 * session management methods, and all access to it goes through sessionsLock.
 */
public class WebRTCContext implements IWebRTCTCPSessionFactory
{
	private static final Class<WebRTCContext> logClass;
	private static final String emptyValue = "";
	public static final String X509CERTIFICATE_FILENAME = "";
	public static final String X509CERTIFICATE_PASSWORD = "";
	public static final String X509CERTIFICATE_ALIAS = "";
	public static final String X509CERTIFICATE_COMMONNAME = "";
	public static final String X509CERTIFICATE_ORGANIZATION = "";
	public static final String X509CERTIFICATE_CITY = "";
	public static final String X509CERTIFICATE_STATE = "";
	/**
	 * Key size handed out as a public constant; this class does not read it.
	 */
	public static final int X509CERTIFICATE_KEYSIZE = 2048;
	/**
	 * Evaluates to 7300, that is 365 taken twenty times; this class does not read it.
	 */
	public static final int X509CERTIFICATE_DURATION = 365 * 20;
	public static final String STANDALONE_CERT_ALLOW_PROPERTY = "";
	/**
	 * Per-instance defaults for the standalone certificate properties. The constructor fills them,
	 * and the two certificate methods use them when the vhost properties lack the matching key.
	 */
	public boolean STANDALONE_CERT_ALLOW_DEFAULT;
	public static final String STANDALONE_CERT_PATH_PROPERTY = "";
	public String STANDALONE_CERT_PATH_DEFAULT;
	public static final String STANDALONE_CERT_TYPE_PROPERTY = "";
	public String STANDALONE_CERT_TYPE_DEFAULT;
	public static final String STANDALONE_CERT_PASSWORD_PROPERTY = "";
	public String STANDALONE_CERT_PASSWORD_DEFAULT;
	public static final String STANDALONE_CERT_PORTS_PROPERTY = "";
	public String STANDALONE_CERT_PORTS_DEFAULT;
	private IVHost vhost;
    /**
     * Maps an RTP session id to its WebRTCSession. A second addSession with the same id replaces
     * the earlier entry.
     */
    private Map<String, WebRTCSession> sessions;
    /**
     * Dedicated monitor for sessions. Every read, put and remove of the map happens inside a
     * synchronized block on it.
     */
    private Object sessionsLock;
    /**
     * Filled by loadWebRTCSSLCertificates and read by getCertificateByPort. In standalone mode
     * several ports can map to the same holder instance.
     */
    private Map<Integer, CertificateHolderX509> certificatesByPort;
    private HostPortSSLCertificateConfig sslConfig;
    
    public WebRTCContext(final IVHost vhost) {
        // Standalone certificates are off unless the vhost property enables them, so by default
        // each host port's own SSL config is used.
        this.STANDALONE_CERT_ALLOW_DEFAULT = false;
        int key = WebRTCSDPParser$1.startsWith();
        // Each standalone default string is produced by the same helper call pattern. The results
        // are kept in the instance fields above.
        this.STANDALONE_CERT_PATH_DEFAULT = WebRTCSDPParser$1.startsWith(key * 5 % key != 0 ? WebRTCSDPParser$1.startsWith("", 41) : "", 23 * 45);
        int key1 = WebRTCSDPParser$1.startsWith();
        this.STANDALONE_CERT_TYPE_DEFAULT = WebRTCSDPParser$1.startsWith(key1 * 4 % key1 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 105), 41 * 59);
        int key2 = WebRTCSDPParser$1.startsWith();
        this.STANDALONE_CERT_PASSWORD_DEFAULT = WebRTCSDPParser$1.startsWith(key2 * 2 % key2 != 0 ? WebRTCSDPParser$1.startsWith("", 1) : "", 345 / 65);
        int key3 = WebRTCSDPParser$1.startsWith();
        this.STANDALONE_CERT_PORTS_DEFAULT = WebRTCSDPParser$1.startsWith(key3 * 2 % key3 != 0 ? WebRTCMessageHandler$1.getChars(79, "") : "", 61 * 31);
        this.vhost = null;
        // The map, the lock and the config object are created here, before any method can use
        // them. This lets the later synchronized blocks and map calls assume non-null fields.
        this.sessions = new HashMap<String,WebRTCSession>();
        this.sessionsLock = new Object();
        this.certificatesByPort = new HashMap<Integer,CertificateHolderX509>();
        this.sslConfig = new HostPortSSLCertificateConfig();
        this.vhost = vhost;
    }
    
    @Override
    public IWebRTCTCPSessionHolder createWebRTCTCPSessionHolder(final IVHost vhost, final byte[] data, final int offset, final int length) {
        final WebRTCTCPSessionHolder webRTCTCPSessionHolder = null;
        String userName = null;
        // walk the STUN attributes after the 20-byte header looking for USERNAME (type 6), values padded to 4 bytes
        if (length > 20) {
            int position;
            int attributeType;
            int attributeLength;
            byte[] array;
            // Each step reads a 2-byte type and a 2-byte length, then the update skips the value
            // plus its padding. For example, at position 20 with length 5, the value starts at 24
            // and the next attribute starts at 24+5+3 = 32. The loop continues after a match, so a
            // later USERNAME attribute overwrites an earlier one.
            for (position = 20; position + 4 <= length; position += attributeLength + ((attributeLength % 4 == 0) ? (0) : (4 - attributeLength % 4))) {
                attributeType = BufferUtils.byteArrayToInt(data, offset + position, 2);
                position += 2;
                attributeLength = BufferUtils.byteArrayToInt(data, offset + position, 2);
                position += 2;
                // Stops the walk when the declared value would run past length, so a truncated
                // attribute is never copied.
                if (position + attributeLength > length) {
                    break;
                }
                if (attributeType == 6 && attributeLength > 0) {
                    array = new byte[attributeLength];
                    System.arraycopy(data, offset + position, array, 0, array.length);
                    try {
                        int key = WebRTCSDPParser$1.startsWith();
                        // The charset name comes from the helper. If building the String throws,
                        // the exception is swallowed and userName keeps its previous value, null
                        // if no earlier USERNAME decoded.
                        userName = new String(array, WebRTCSDPParser$1.startsWith(key * 5 % key == 0 ? "" : WebRTCSDPParser$1.startsWith("", 76), 11 * 45));
                    }
                    catch (Exception ex) {}
                }
            }
        }
        WebRTCSession session = null;
        if (userName != null) {
            // Takes a snapshot of the sessions under the lock, then compares outside it. The lock
            // is held only for the copy, and later adds or removes do not disturb the scan.
            final ArrayList<WebRTCSession> list = new ArrayList<WebRTCSession>();
            synchronized (this.sessionsLock) {
                list.addAll(this.sessions.values());
            }
            for (final WebRTCSession candidate : list) {
                final WebRTCSDPInfo sdpInfo = candidate.getSDPInfo();
                String ufrags = null;
                try {
                    // The expected username joins the local ufrag, a literal, and the remote
                    // ufrag, and it must equal the whole USERNAME value. Any missing SDP piece
                    // throws, is caught, and leaves ufrags null, so that candidate is skipped.
                    ufrags = new String(sdpInfo.sdpHeader.iceInfoLocal.iceUFRAG.getBytes()) + "" + new String(sdpInfo.sdpHeader.iceInfoRemote.iceUFRAG.getBytes());
                }
                catch (Exception ex2) {}
                if (ufrags != null && userName.equals(ufrags)) {
                    session = candidate;
                    // The first matching session wins. HashMap value order is unspecified, so if
                    // two sessions shared ufrags, which one is picked is not fixed.
                    break;
                }
            }
        }
        WebRTCTCPSessionHolder webRTCTCPSessionHolder2 = webRTCTCPSessionHolder;
        if (session != null) {
            webRTCTCPSessionHolder2 = new WebRTCTCPSessionHolder(vhost, session);
        }
        // Null when the packet is 20 bytes or shorter, has no decodable USERNAME, or matches no
        // registered session.
        return webRTCTCPSessionHolder2;
    }
    
    /**
     * Loading certificates is the only setup step. It must run before sessions are added, or
     * getCertificateByPort returns null for every port.
     */
    public void init() {
        this.loadWebRTCSSLCertificates();
    }
    
    /**
     * Fills certificatesByPort in one of two modes chosen by a boolean vhost property. Nothing is
     * removed from the map first, so calling it again overwrites entries for the same ports and
     * leaves others in place.
     */
    public void loadWebRTCSSLCertificates() {
        final HostPortList hostPorts = this.vhost.getHostPortsList();
        int key = WebRTCMessageHandler$1.getChars();
        if (this.vhost.getProperties().getPropertyBoolean(WebRTCMessageHandler$1.getChars(-22 - -4, key * 2 % key == 0 ? "" : WebRTCSDPParser$1.startsWith("", 125)), this.STANDALONE_CERT_ALLOW_DEFAULT)) {
            int key1 = WebRTCMessageHandler$1.getChars();
            // Standalone mode: the keystore path, password, type and port list all come from vhost
            // properties, each falling back to the matching instance default.
            final String keyStorePath = this.vhost.getProperties().getPropertyStr(WebRTCMessageHandler$1.getChars(-30 - -9, key1 * 4 % key1 != 0 ? WebRTCMessageHandler$1.getChars(111, "") : ""), this.STANDALONE_CERT_PATH_DEFAULT);
            int key2 = WebRTCMessageHandler$1.getChars();
            final String keyStorePassword = this.vhost.getProperties().getPropertyStr(WebRTCMessageHandler$1.getChars(119 + 10, key2 * 4 % key2 != 0 ? WebRTCSDPParser$1.startsWith("", 117) : ""), this.STANDALONE_CERT_PASSWORD_DEFAULT);
            int key3 = WebRTCMessageHandler$1.getChars();
            final String keyStoreType = this.vhost.getProperties().getPropertyStr(WebRTCMessageHandler$1.getChars(62 + 18, key3 * 4 % key3 == 0 ? "" : WebRTCMessageHandler$1.getChars(32, "")), this.STANDALONE_CERT_TYPE_DEFAULT);
            int key4 = WebRTCMessageHandler$1.getChars();
            final String propertyStr = this.vhost.getProperties().getPropertyStr(WebRTCMessageHandler$1.getChars(-55 - 29, key4 * 3 % key4 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 96)), this.STANDALONE_CERT_PORTS_DEFAULT);
            final HostPortSSLCertificateConfig config = new HostPortSSLCertificateConfig(keyStorePath, keyStorePassword, keyStoreType);
            // One keystore is loaded once for all listed ports. A null result is only logged with
            // the keystore path, and certificatesByPort stays unchanged.
            final CertificateHolderX509 loadCertificateX509 = CertificateUtils.loadCertificateX509(this.vhost, config);
            if (loadCertificateX509 == null) {
                int index = 605 / 115;
                int key5 = WebRTCMessageHandler$1.getChars();
                WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(index, key5 * 5 % key5 != 0 ? WebRTCSDPParser$1.startsWith("", 52) : "") + config.getKeyStorePath());
            }
            else {
                try {
                    // Each piece of the split port list is parsed on its own. A piece that
                    // Integer.valueOf rejects is caught by the inner handler, logged, and skipped,
                    // while the other pieces continue.
                    final String[] split = propertyStr.split("");
                    for (int length = split.length, i = 0; i < length; ++i) {
                        final String port = split[i];
                        try {
                            final Integer value = Integer.valueOf(port);
                            boolean configured = false;
                            // Scans the whole host-port list without breaking. Any match is
                            // enough, and the Integer is unboxed for the == comparison against the
                            // int port.
                            for (int j = 0; j < hostPorts.size(); ++j) {
                                final HostPort hostPort = hostPorts.get(j);
                                if (value == hostPort.getPort()) {
                                    configured = true;
                                }
                            }
                            if (configured) {
                                int key6 = WebRTCMessageHandler$1.getChars();
                                WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(25 + 65, key6 * 2 % key6 != 0 ? WebRTCMessageHandler$1.getChars(104, "") : "") + value);
                                // Every listed port that the vhost also listens on gets the same
                                // certificate holder instance.
                                this.certificatesByPort.put(value, loadCertificateX509);
                            }
                            else {
                                int key6 = WebRTCMessageHandler$1.getChars();
                                // A listed port that the vhost does not listen on is logged and
                                // gets no certificate.
                                WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(16 - -62, key6 * 4 % key6 != 0 ? WebRTCMessageHandler$1.getChars(58, "") : "") + value);
                            }
                        }
                        catch (Exception ex) {
                            int key6 = WebRTCMessageHandler$1.getChars();
                            WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(63 + 5, key6 * 4 % key6 != 0 ? WebRTCMessageHandler$1.getChars(22, "") : "") + port);
                        }
                    }
                }
                catch (Exception ex2) {
                    int key5 = WebRTCMessageHandler$1.getChars();
                    WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(61 * 51, key5 * 5 % key5 != 0 ? WebRTCMessageHandler$1.getChars(111, "") : "") + propertyStr);
                }
            }
        }
        else {
            // Default mode: each host port that carries an HTTPWebRTCExchangeSessionInfo provider
            // gets a certificate from its own SSL config.
            for (int i = 0; i < hostPorts.size(); ++i) {
                final HostPort hostPort = hostPorts.get(i);
                try {
                    // The provider list is cast through a raw List so it can be iterated as
                    // IHTTPProvider.
                    final Iterator<IHTTPProvider> iterator = ((List<IHTTPProvider>) (List) hostPort.getHttpProviders()).iterator();
                    while (iterator.hasNext()) {
                        final IHTTPProvider httpProvider = iterator.next();
                        if (httpProvider instanceof HTTPWebRTCExchangeSessionInfo) {
                            // A WebRTC port without SSL config only produces a warning, so that
                            // port has no entry in certificatesByPort.
                            if (hostPort.getSSLConfig() == null) {
                                int index = 185 / 61;
                                int key1 = WebRTCMessageHandler$1.getChars();
                                WMSLoggerFactory.getLogger(logClass).warn(WebRTCMessageHandler$1.getChars(index, key1 * 5 % key1 != 0 ? WebRTCMessageHandler$1.getChars(3, "") : ""));
                            }
                            else {
                                // The certificate is loaded once per matching provider. If a port
                                // has two such providers, the second load replaces the first entry
                                // for that port.
                                final CertificateHolderX509 certificate = CertificateUtils.loadCertificateX509(this.vhost, hostPort.getSSLConfig().getCertificateConfig());
                                if (certificate != null) {
                                    this.certificatesByPort.put(hostPort.getPort(), certificate);
                                    int key1 = WebRTCMessageHandler$1.getChars();
                                    WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(58 - -5, key1 * 2 % key1 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 126)) + hostPort.getPort());
                                }
                                else {
                                    int key1 = WebRTCMessageHandler$1.getChars();
                                    // A failed load is logged with the port number, and any
                                    // earlier entry for that port is left as it was.
                                    WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(15 * 45, key1 * 5 % key1 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 54)) + hostPort.getPort());
                                }
                            }
                        }
                    }
                }
                catch (Exception ex3) {
                    // An exception while handling one host port is logged with its stack trace,
                    // and the loop moves on to the next port.
                    int index = 604 / 126;
                    int key1 = WebRTCMessageHandler$1.getChars();
                    WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(index, key1 * 5 % key1 == 0 ? "" : WebRTCMessageHandler$1.getChars(26, "")) + hostPort.getPort(), ex3);
                }
            }
        }
    }
    
    /**
     * Builds a WebRTCSession for the RTP session, assigns its certificate and command request, and
     * applies settings from the application instance when there is one. It then registers the
     * session under the RTP session id. Without an application instance, only the certificate and
     * request are set before registration.
     */
    public WebRTCSession addSession(final RTPSession rtpSession, final WebRTCCommandRequest commandRequest) {
        final WebRTCSession webRTCSession = new WebRTCSession(this.vhost, rtpSession);
        webRTCSession.setCertificateHolderX509(this.getSSLCertificate(commandRequest));
        webRTCSession.setCommandRequest(commandRequest);
        if (rtpSession.getAppInstance() != null) {
            try {
                int index = 487 / 118;
                int key = WebRTCMessageHandler$1.getChars();
                // Two-level lookup of the idle timeout. The application properties give a value
                // defaulting to 10000, and the WebRTC properties can override it. For example,
                // 5000 in the application properties and nothing in the WebRTC properties gives
                // 5000.
                final int propertyInt = rtpSession.getAppInstance().getProperties().getPropertyInt(WebRTCMessageHandler$1.getChars(index, key * 4 % key != 0 ? WebRTCSDPParser$1.startsWith("", 49) : ""), 10000);
                int key1 = WebRTCMessageHandler$1.getChars();
                final int propertyInt2 = rtpSession.getAppInstance().getWebRTCProperties().getPropertyInt(WebRTCMessageHandler$1.getChars(-52 - 48, key1 * 4 % key1 != 0 ? WebRTCMessageHandler$1.getChars(55, "") : ""), propertyInt);
                // Logs only a non-default timeout, and only when the application's WebRTC context
                // has debug logging on.
                if (propertyInt2 != 10000 && rtpSession.getAppInstance().getWebRTCApplicationContext().isDebugLog()) {
                    int key2 = WebRTCMessageHandler$1.getChars();
                    final String prefix = WebRTCMessageHandler$1.getChars(9 - 10, key2 * 3 % key2 == 0 ? "" : WebRTCMessageHandler$1.getChars(7, ""));
                    int key3 = WebRTCMessageHandler$1.getChars();
                    WMSLoggerFactory.getLogger(logClass).info(prefix + propertyInt2 + WebRTCMessageHandler$1.getChars(7 * 47, key3 * 4 % key3 == 0 ? "" : WebRTCMessageHandler$1.getChars(116, "")) + rtpSession.getAppInstance().getName());
                }
                webRTCSession.setIdleTimeout(propertyInt2);
                int key4 = WebRTCMessageHandler$1.getChars();
                final boolean idleMonitorStun = rtpSession.getAppInstance().getWebRTCProperties().getPropertyBoolean(WebRTCMessageHandler$1.getChars(29 * 9, key4 * 2 % key4 == 0 ? "" : WebRTCMessageHandler$1.getChars(95, "")), false);
                webRTCSession.setIdleMonitorStun(idleMonitorStun);
                int key5 = WebRTCMessageHandler$1.getChars();
                final boolean enableCodecUpdates = rtpSession.getAppInstance().getWebRTCProperties().getPropertyBoolean(WebRTCMessageHandler$1.getChars(37 * 47, key5 * 4 % key5 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 124)), true);
                webRTCSession.setCodecUpdates(enableCodecUpdates);
                int index1 = 325 / 52;
                int key6 = WebRTCMessageHandler$1.getChars();
                final boolean isDebugSessions = rtpSession.getAppInstance().getWebRTCProperties().getPropertyBoolean(WebRTCMessageHandler$1.getChars(index1, key6 * 3 % key6 != 0 ? WebRTCSDPParser$1.startsWith("", 26) : ""), false);
                webRTCSession.setDebugSessions(isDebugSessions);
                int index2 = 304 / 61;
                int key7 = WebRTCMessageHandler$1.getChars();
                final boolean isDebugMessages = rtpSession.getAppInstance().getWebRTCProperties().getPropertyBoolean(WebRTCMessageHandler$1.getChars(index2, key7 * 2 % key7 == 0 ? "" : WebRTCMessageHandler$1.getChars(48, "")), false);
                webRTCSession.setDebugMessages(isDebugMessages);
                int key8 = WebRTCMessageHandler$1.getChars();
                // The loss-notifier class name is compared by reference against the
                // NO_CLASS_DEFINED constant passed as default, so only getting that same object
                // back counts as unset.
                String propertyStr = rtpSession.getAppInstance().getWebRTCProperties().getPropertyStr(WebRTCMessageHandler$1.getChars(3 - 32, key8 * 3 % key8 != 0 ? WebRTCMessageHandler$1.getChars(29, "") : ""), IWebRTCConstants.NO_CLASS_DEFINED);
                if (propertyStr != IWebRTCConstants.NO_CLASS_DEFINED) {
                    // A notifier that cannot be created comes back null. The session then keeps no
                    // loss notifier, and its interval property (default 2000) is not read.
                    final IWebRTCLossNotifier webRTCLossNotifier = WebRTCUtils.createWebRTCLossNotifier(propertyStr, rtpSession.getAppInstance());
                    if (webRTCLossNotifier != null) {
                        webRTCSession.setLossNotifier(webRTCLossNotifier);
                        int key9 = WebRTCMessageHandler$1.getChars();
                        webRTCSession.setLossNotifierInterval(rtpSession.getAppInstance().getWebRTCProperties().getPropertyLong(WebRTCMessageHandler$1.getChars(82 + 89, key9 * 3 % key9 != 0 ? WebRTCMessageHandler$1.getChars(87, "") : ""), 2000L));
                    }
                }
                int key10 = WebRTCMessageHandler$1.getChars();
                final boolean propertyBoolean = rtpSession.getAppInstance().getWebRTCProperties().getPropertyBoolean(WebRTCMessageHandler$1.getChars(-54 - -60, key10 * 4 % key10 != 0 ? WebRTCSDPParser$1.startsWith("", 74) : ""), false);
                webRTCSession.setREMBEnabled(propertyBoolean);
                // The REMB interval (default 10000), drop rate (default 20) and notifier are read
                // only when REMB is enabled. With REMB off, the session keeps its own defaults for
                // them.
                if (propertyBoolean) {
                    int key11 = WebRTCMessageHandler$1.getChars();
                    webRTCSession.setREMBInterval(rtpSession.getAppInstance().getWebRTCProperties().getPropertyLong(WebRTCMessageHandler$1.getChars(51 - 14, key11 * 2 % key11 != 0 ? WebRTCSDPParser$1.startsWith("", 65) : ""), 10000L));
                    int key12 = WebRTCMessageHandler$1.getChars();
                    webRTCSession.setREMBDropRate(rtpSession.getAppInstance().getWebRTCProperties().getPropertyInt(WebRTCMessageHandler$1.getChars(-23 - 33, key12 * 4 % key12 != 0 ? WebRTCMessageHandler$1.getChars(87, "") : ""), 20));
                    int key13 = WebRTCMessageHandler$1.getChars();
                    // propertyStr is reused here for the REMB notifier class name, with the same
                    // reference check against NO_CLASS_DEFINED.
                    propertyStr = rtpSession.getAppInstance().getWebRTCProperties().getPropertyStr(WebRTCMessageHandler$1.getChars(3 + 11, key13 * 2 % key13 != 0 ? WebRTCSDPParser$1.startsWith("", 61) : ""), IWebRTCConstants.NO_CLASS_DEFINED);
                    if (propertyStr != IWebRTCConstants.NO_CLASS_DEFINED) {
                        final IWebRTCRembNotifier webRTCREMBNotifier = WebRTCUtils.createWebRTCREMBNotifier(propertyStr, rtpSession.getAppInstance(), rtpSession);
                        if (webRTCREMBNotifier != null) {
                            webRTCSession.setREMBNotifier(webRTCREMBNotifier);
                        }
                    }
                }
                // Scheme 1 reads an interval whose default (1000) can itself be overridden by a
                // second property, and a threshold built the same way (default 30). Scheme 0 reads
                // one interval property with default 30. Any other value sets no interval, but the
                // scheme itself is still stored.
                final int firMessageScheme = WebRTCUtils.getFIRMessageScheme(rtpSession.getAppInstance().getWebRTCProperties());
                if (firMessageScheme == 1) {
                    int key14 = WebRTCMessageHandler$1.getChars();
                    final long propertyLong = rtpSession.getAppInstance().getWebRTCProperties().getPropertyLong(WebRTCMessageHandler$1.getChars(76 - 58, key14 * 5 % key14 != 0 ? WebRTCMessageHandler$1.getChars(29, "") : ""), 1000L);
                    int key15 = WebRTCMessageHandler$1.getChars();
                    webRTCSession.setFIRMessageInterval(rtpSession.getAppInstance().getWebRTCProperties().getPropertyLong(WebRTCMessageHandler$1.getChars(11 - 2, key15 * 3 % key15 != 0 ? WebRTCMessageHandler$1.getChars(50, "") : ""), propertyLong));
                    int key16 = WebRTCMessageHandler$1.getChars();
                    final long thresholdDefault = rtpSession.getAppInstance().getWebRTCProperties().getPropertyLong(WebRTCMessageHandler$1.getChars(32 + 39, key16 * 3 % key16 != 0 ? WebRTCSDPParser$1.startsWith("", 97) : ""), 30L);
                    int key17 = WebRTCMessageHandler$1.getChars();
                    webRTCSession.setFIRMessageIntervalThreshold(rtpSession.getAppInstance().getWebRTCProperties().getPropertyLong(WebRTCMessageHandler$1.getChars(51 - 38, key17 * 4 % key17 == 0 ? "" : WebRTCMessageHandler$1.getChars(104, "")), thresholdDefault));
                }
                else if (firMessageScheme == 0) {
                    int key18 = WebRTCMessageHandler$1.getChars();
                    webRTCSession.setFIRMessageInterval(rtpSession.getAppInstance().getWebRTCProperties().getPropertyLong(WebRTCMessageHandler$1.getChars(74 - 1, key18 * 2 % key18 != 0 ? WebRTCSDPParser$1.startsWith("", 106) : ""), 30L));
                }
                webRTCSession.setFIRMessageScheme(firMessageScheme);
                // With debug logging on, each applied setting is logged. FIR scheme 1 also logs
                // its interval and threshold, a configured loss notifier logs its class and
                // interval, and enabled REMB logs its interval and drop rate.
                if (rtpSession.getAppInstance().getWebRTCApplicationContext().isDebugLog()) {
                    int index3 = 283 / 44;
                    int key19 = WebRTCMessageHandler$1.getChars();
                    WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(index3, key19 * 4 % key19 != 0 ? WebRTCSDPParser$1.startsWith("", 76) : "") + idleMonitorStun);
                    int key20 = WebRTCMessageHandler$1.getChars();
                    WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(-23 - -61, key20 * 2 % key20 != 0 ? WebRTCSDPParser$1.startsWith("", 54) : "") + isDebugSessions);
                    int index4 = 607 / 115;
                    int key21 = WebRTCMessageHandler$1.getChars();
                    WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(index4, key21 * 2 % key21 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 115)) + isDebugMessages);
                    int key22 = WebRTCMessageHandler$1.getChars();
                    WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(51 * 5, key22 * 5 % key22 != 0 ? WebRTCSDPParser$1.startsWith("", 112) : "") + enableCodecUpdates);
                    int key23 = WebRTCMessageHandler$1.getChars();
                    // The scheme number is looked up in FIR_MESSAGE_SCHEME to print a readable
                    // name.
                    WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(51 * 35, key23 * 3 % key23 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 7)) + IWebRTCConstants.FIR_MESSAGE_SCHEME.get(firMessageScheme));
                    if (firMessageScheme == 1) {
                        int index5 = 523 / 136;
                        int key24 = WebRTCMessageHandler$1.getChars();
                        WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(index5, key24 * 5 % key24 == 0 ? "" : WebRTCMessageHandler$1.getChars(2, "")) + webRTCSession.getFIRMessageInterval());
                        int key25 = WebRTCMessageHandler$1.getChars();
                        WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(39 - -63, key25 * 4 % key25 != 0 ? WebRTCMessageHandler$1.getChars(104, "") : "") + webRTCSession.getFIRMessageIntevalThreshold());
                    }
                    if (webRTCSession.getLossNotifier() != null) {
                        int key26 = WebRTCMessageHandler$1.getChars();
                        WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(30 - -14, key26 * 3 % key26 != 0 ? WebRTCMessageHandler$1.getChars(99, "") : "") + webRTCSession.getLossNotifier().getClass().toString());
                        int key27 = WebRTCMessageHandler$1.getChars();
                        WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(-65 - -26, key27 * 3 % key27 != 0 ? WebRTCMessageHandler$1.getChars(86, "") : "") + webRTCSession.getLossNotifierInterval());
                    }
                    if (propertyBoolean) {
                        int index6 = 1220 / 218;
                        int key28 = WebRTCMessageHandler$1.getChars();
                        WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(index6, key28 * 5 % key28 != 0 ? WebRTCMessageHandler$1.getChars(52, "") : "") + webRTCSession.getREMBInterval());
                        int key29 = WebRTCMessageHandler$1.getChars();
                        WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(41 * 57, key29 * 3 % key29 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 56)) + webRTCSession.getREMBDropRate() + "");
                    }
                }
            }
            catch (Exception ex) {
                webRTCSession.setIdleTimeout(10000);
            }
            int stunKey = WebRTCMessageHandler$1.getChars();
            // The STUN notifier is configured outside the try. An exception here goes to the
            // caller, and the session is not registered.
            final String propertyStr2 = rtpSession.getAppInstance().getWebRTCProperties().getPropertyStr(WebRTCMessageHandler$1.getChars(44 - 20, stunKey * 5 % stunKey != 0 ? WebRTCSDPParser$1.startsWith("", 108) : ""), IWebRTCConstants.NO_CLASS_DEFINED);
            if (propertyStr2 != IWebRTCConstants.NO_CLASS_DEFINED) {
                final IWebRTCStunNotifier webRTCStunNotifier = WebRTCUtils.createWebRTCStunNotifier(propertyStr2, rtpSession.getAppInstance(), webRTCSession);
                if (webRTCStunNotifier != null) {
                    webRTCSession.setSTUNNotifier(webRTCStunNotifier);
                }
            }
        }
        // Registering last means getSession and the TCP factory only ever see a fully configured
        // session. A session with the same id is replaced without being shut down.
        final String sessionId = rtpSession.getSessionId();
        synchronized (this.sessionsLock) {
            this.sessions.put(sessionId, webRTCSession);
        }
        return webRTCSession;
    }
    
    /**
     * Returns the registered session for an RTP session id, or null if none is registered.
     */
    public WebRTCSession getSession(final String s) {
        synchronized (this.sessionsLock) {
            return this.sessions.get(s);
        }
    }
    
    /**
     * Delegates shutdown to the vhost's RTP context and removes nothing from sessions itself. A
     * NullPointerException on that path is swallowed, so the call never fails with one.
     */
    public void shutdownSession(final String str) {
        try {
            this.vhost.getRTPContext().shutdownRTPSession(str);
        }
        catch (NullPointerException ex) {}
    }
    
    /**
     * Removes under the lock, then shuts down outside it, so a slow shutdown does not block other
     * map users. A second call for the same key finds nothing and does nothing.
     */
    public void shutdownSessionInternal(final String key) {
        WebRTCSession session = null;
        synchronized (this.sessionsLock) {
            session = this.sessions.remove(key);
        }
        if (session != null) {
            try {
                session.shutdown();
            }
            catch (Exception ex) {
                // A failing shutdown is only logged. The session is already out of the map at this
                // point.
                int messageKey = WebRTCMessageHandler$1.getChars();
                WMSLoggerFactory.getLogger(logClass).info(WebRTCMessageHandler$1.getChars(13 * 41, messageKey * 3 % messageKey != 0 ? WebRTCSDPParser$1.startsWith("", 10) : ""), ex);
            }
        }
    }
    
    /**
     * Picks the certificate for a new session. Unless standalone mode is on, it first tries the
     * domain-to-keystore map of the host port the request arrived on, using the request's original
     * domain name. In every other case it falls back to the per-port certificate.
     */
    public CertificateHolderX509 getSSLCertificate(final WebRTCCommandRequest webRTCCommandRequest) {
        final int localPort = webRTCCommandRequest.getLocalPort();
        int key = WebRTCMessageHandler$1.getChars();
        if (!this.vhost.getProperties().getPropertyBoolean(WebRTCMessageHandler$1.getChars(51 * 63, key * 4 % key == 0 ? "" : WebRTCSDPParser$1.startsWith("", 5)), this.STANDALONE_CERT_ALLOW_DEFAULT)) {
            final HostPortList hostPortsList = this.vhost.getHostPortsList();
            try {
                HostPort hostPort = null;
                // Scans every host port without breaking, so the last one with the request's local
                // port wins. If none matches, hostPort stays null and the next line throws into
                // the catch below.
                for (int i = 0; i < hostPortsList.size(); ++i) {
                    if (hostPortsList.get(i).getPort() == localPort) {
                        hostPort = hostPortsList.get(i);
                    }
                }
                final String domainToKeyStoreMapPathStr = hostPort.getSSLConfig().getDomainToKeyStoreMapPathStr();
                // A host port with no domain map path skips straight to the per-port certificate.
                if (!StringUtils.isEmpty(domainToKeyStoreMapPathStr)) {
                    final String decodeStorageDir = Server.decodeStorageDir(this.vhost, domainToKeyStoreMapPathStr);
                    final DomainToKeyStoreMap map = this.vhost.getDomainToKeyStoreMapList().getMap(decodeStorageDir);
                    if (map != null) {
                        final DomainToKeyStoreMapEntry match = map.findMatch(webRTCCommandRequest.getOriginalRequestDomainName());
                        if (match != null) {
                            // Returns only when the domain map has a matching entry and its
                            // certificate loads. A missing map, no match or a null load all fall
                            // through to the port lookup.
                            final CertificateHolderX509 loadCertificateX509 = CertificateUtils.loadCertificateX509(this.vhost, match.getCertificateConfig());
                            if (loadCertificateX509 != null) {
                                return loadCertificateX509;
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                int key1 = WebRTCMessageHandler$1.getChars();
                final String prefix = WebRTCMessageHandler$1.getChars(46 - 12, key1 * 3 % key1 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 125));
                int key2 = WebRTCMessageHandler$1.getChars();
                // Logs the local port and the request's session id, then continues to the per-port
                // fallback, so a lookup error does not stop the session from getting a
                // certificate.
                WMSLoggerFactory.getLogger(logClass).error(prefix + localPort + WebRTCMessageHandler$1.getChars(92 + 58, key2 * 2 % key2 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 23)) + webRTCCommandRequest.sessionId);
            }
        }
        return this.getCertificateByPort(localPort);
    }
    
    /**
     * Looks up the autoboxed port in certificatesByPort. The result is null for a port that init
     * gave no certificate, and that null goes straight to WebRTCSession.
     */
    private final CertificateHolderX509 getCertificateByPort(final int n) {
        CertificateHolderX509 certificateHolderX509 = null;
        try {
            certificateHolderX509 = this.certificatesByPort.get(n);
        }
        catch (NullPointerException ex) {}
        return certificateHolderX509;
    }
    
    static {
        // Every logger call in this class is made with this class.
        logClass = WebRTCContext.class;
    }
}
