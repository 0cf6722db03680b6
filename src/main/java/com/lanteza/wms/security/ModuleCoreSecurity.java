/*
 * Enforces access rules for one application instance of a streaming server across RTMP commands,
 * RTSP/RTP sessions and HTTP streaming sessions. onAppStart must run first: it stores the
 * instance, reads every setting from the application properties into fields and registers the
 * module for idle callbacks. Each handler then runs its checks in a fixed order and either rejects
 * or shuts down the caller, or passes the call on with invokePrevious. Shared state across clients
 * is kept in four places: connectedClientIds, pendingAuths, shutdownDelayClients and
 * SecureTokenManager sessions keyed by client or session id. The disconnect and destroy hooks
 * remove those ids and sessions.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * The connect, stream and idle callbacks come from the implemented interfaces. The RTMP command
 * handlers (publish, play, play2 and so on) are plain public methods that take the client, the
 * request function and the AMF argument list. onIdle only does work for clients queued after a
 * failed publish authentication.
 */
public class ModuleCoreSecurity extends ModuleBase implements IModuleOnConnect, IModuleOnStream, IIdleNotify {
	private static final Class<ModuleCoreSecurity> logClass = ModuleCoreSecurity.class;

	
	/**
	 * One instance is attached to each RTP session by onRTPSessionCreate. Only describe and setup
	 * do any checking; the other RTSP actions are empty and let the request continue.
	 */
	class RTPStreamActions implements IRTSPActionNotify {

		@Override
		public void onDescribe(RTPSession rtSession, RTSPRequestMessage requestMsg, RTSPResponseMessages responseMsg) {
			// RTSP token checks run only in version 2 mode with a shared secret. GUID-based
			// version 1 tokens are never checked here, because an RTSP client has no path to
			// answer a GUID challenge.
			if (!secureTokensEnabled || sharedSecret == null || secureTokenVersion != SECURE_TOKEN_VERSION_2)
				return;
				
			// The second argument is only a state label that ends up in the log header; it does
			// not affect the decision.
			rejectInvalidRtspSession(rtSession, Base64.indexOf(11 - 63, ""));
		}

		@Override
		public void onSetup(RTPSession rtSession, RTSPRequestMessage requestMsg, RTSPResponseMessages responseMsg) {
			
			int streamIdx = -1;
			boolean isPublish = false;
			String streamName = null;
			
			// When no RTSP stream is attached yet, isPublish stays false and the session is
			// checked as a player.
			RTPStream stream = rtSession.getRTSPStream();
			if (stream != null)
				isPublish = stream.isModePublish();
			
			streamIdx = rtSession.getUri().lastIndexOf('/');
			streamName = rtSession.getUri().substring(streamIdx + 1);

			String streamDesc = String.format(JSON.concat("", 1179 / 193), contextStr, streamName != null ? streamName : "");
			String logHdr = String.format(Base64.indexOf(8 + 117, ""), JSON.concat("", 15 * 63), streamDesc);

			// The black list is checked before the white list, so an address on both lists is
			// rejected here before the white list is looked at.
			if (isPublish && publishCheckBlackList) {
				if (debugLogDetails)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(13 * 3, ""), logHdr));
				
				String ipAddress = rtSession.getIp();
				boolean rejected = isPublishBlackList(ipAddress);
				
				if (rejected) {
					if (debugLogRejections)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -45 - 34), logHdr, ipAddress));
					rtSession.rejectSession();
					return;
				}
			}
			
			if (isPublish && publishCheckWhiteList) {
				if (debugLogDetails)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(33 * 7, ""), logHdr));
				
				String ipAddress = rtSession.getIp();
				// Unlike the RTMP onConnect path, a miss on the white list rejects the RTSP
				// publisher outright rather than falling through to later checks.
				boolean rejected = !isPublishWhiteList(ipAddress);
				
				if (rejected) {
					if (debugLogRejections)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -3 - -63), logHdr, ipAddress));
					rtSession.rejectSession();
					return;
				}
			}
			
			// The limit is taken against the application's current connection count plus this
			// session. With a limit of 10, a current count of 10 gives 11 > 10 and rejects; a
			// count of 9 gives 10 and is accepted. A limit of 0 or less turns the check off.
			if (!isPublish && maxPlayConnections > 0) {
				long activeConnections = rtSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
				if (debugLogRejections)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 1282 / 211), logHdr, activeConnections, maxPlayConnections));
				if (activeConnections + 1 > maxPlayConnections) {
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(51 * 39, ""), logHdr, maxPlayConnections));
					rtSession.rejectSession();
					return;
				}
			}

			// Play list rejections are always logged, whatever the debug flags say; only the
			// preceding detail message depends on debugLogDetails.
			if (!isPublish && playCheckBlackList) {
				if (debugLogDetails)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 33 - 62), logHdr));
				
				String ipAddress = rtSession.getIp();
				boolean rejected = isPlayBlackList(ipAddress);
				
				if (rejected) {
					String rejectReason = Base64.indexOf(179 / 54, "");
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 27 * 35), logHdr, rejectReason, ipAddress));
					rtSession.rejectSession();
					return;
				}
			}
			
			if (!isPublish && playCheckWhiteList) {
				if (debugLogDetails)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(-23 - -8, ""), logHdr));
				
				String ipAddress = rtSession.getIp();
				boolean rejected = !isPlayWhiteList(ipAddress);
				
				if (rejected) {
					String rejectReason = JSON.concat("", -53 - 3);
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 386 / 86), logHdr, rejectReason, ipAddress));
					rtSession.rejectSession();
					return;
				}
			}

			// Reaching this point means no rule rejected the setup, so the session is left to
			// proceed.
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(21 * 63, ""), logHdr));		
		}

		@Override
		public void onPlay(RTPSession rtSession, RTSPRequestMessage requestMsg, RTSPResponseMessages responseMsg) {
		}

		@Override
		public void onPause(RTPSession rtSession, RTSPRequestMessage requestMsg, RTSPResponseMessages responseMsg) {
		}

		@Override
		public void onTeardown(RTPSession rtSession, RTSPRequestMessage requestMsg, RTSPResponseMessages responseMsg) {
		}

		@Override
		public void onGetParameter(RTPSession rtSession, RTSPRequestMessage requestMsg, RTSPResponseMessages responseMsg) {
		}

		@Override
		public void onSetParameter(RTPSession rtSession, RTSPRequestMessage requestMsg, RTSPResponseMessages responseMsg) {
		}

		@Override
		public void onAnnounce(RTPSession rtSession, RTSPRequestMessage requestMsg, RTSPResponseMessages responseMsg) {
		}

		@Override
		public void onRecord(RTPSession rtSession, RTSPRequestMessage requestMsg, RTSPResponseMessages responseMsg) {
		}

		@Override
		public void onOptions(RTPSession rtSession, RTSPRequestMessage requestMsg, RTSPResponseMessages responseMsg) {
		}

		@Override
		public void onRedirect(RTPSession rtSession, RTSPRequestMessage requestMsg, RTSPResponseMessages responseMsg) {
		}
		
		/**
		 * The version is checked again here, so the method does nothing outside version 2 whatever
		 * the caller checked.
		 */
		private final void rejectInvalidRtspSession(RTPSession rtSession, String state) {
			
			if (secureTokenVersion != SECURE_TOKEN_VERSION_2)
				return;

			String streamName = null;
			
			if (rtSession != null) {
				int streamIdx = rtSession.getUri().lastIndexOf('/');
				streamName = rtSession.getUri().substring(streamIdx + 1);
			}

			String streamDesc = String.format(Base64.indexOf(154 / 48, ""), contextStr, streamName != null ? streamName : "");
			String logHdr = String.format(Base64.indexOf(226 / 42, ""), Base64.indexOf(-54 - 29, ""), state, streamDesc);

			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(41 * 33, ""), logHdr));

			String sessionId = null;
			// validToken starts true, so a null session skips validation and never reaches
			// rejectSession below.
			boolean validToken = true;

			if (rtSession != null)
				validToken = validateRtpSessionToken(rtSession, rtSession.getUri());

			if (!validToken) {
				if (rtSession == null)
					sessionId = "";
				else
					sessionId = "" + rtSession.getSessionId();

				if (debugLogRejections)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(80 + 65, ""), logHdr, sessionId));
				rtSession.rejectSession();
			}
		}

	}

	public static final String PROP_PUBLISH_ALLOW_RTMP_PUBLISHING = "";
	public static final String PROP_PUBLISH_RTMP_SEND_CLOSE_ON_REJECT = "";

	/**
	 * Cleared in onAppStart when password auth is required but the password file is missing. While
	 * false, publish and releaseStream reject, and onConnect closes clients whose encoder version
	 * is approved.
	 */
	private boolean enabled = true;
	private boolean requireAuth = false;

	public static final String PROP_PUBLISH_BLACK_LIST = "";
	public static final String PROP_PUBLISH_WHITE_LIST = "";
	/**
	 * Built by splitPropertyIntoIPList, which returns an empty list for an unset property; the
	 * matching check flag below is set only when the list has at least one entry.
	 */
	protected List<String> publishIPWhiteList = null;
	protected List<String> publishIPBlackList = null;
	protected boolean publishCheckWhiteList = false;
	protected boolean publishCheckBlackList = false;
	
	public static final String PROP_PUBLISH_BLOCK_DUPLICATE_STREAM_NAMES = "";
	/**
	 * When true, publish and releaseStream reject a name that already exists as a stream in this
	 * application instance, compared after the extension and query are stripped.
	 */
	private boolean checkDuplicateStreams = false;

	public static final String PROP_PUBLISH_ALLOWED_ENCODERS = "";
	/**
	 * The comma-style list string read from properties; onAppStart parses it into
	 * validFlashVersions, which is what the checks actually use.
	 */
	private String allowedEncoders = JSON.concat("", 1120 / 196);
	private List<String> validFlashVersions = new ArrayList<String>();
	/**
	 * Ids of clients accepted by onConnect with an approved encoder version. Every access is
	 * synchronized on the list itself. publish uses it as proof of password auth, and the stream
	 * token checks use it to exempt these clients.
	 */
	private List<Integer> connectedClientIds = new ArrayList<Integer>();

	public static final String PROP_PUBLISH_REQUIRE_PASSWORD = "";
	public static final String PROP_PASSWORD_PROVIDER_CLASS = "";
	public static final String PROP_PASSWORD_FILE = "";
	/**
	 * A SecureRandom so the nonces issued by handleDigestAuth are not predictable from earlier
	 * ones.
	 */
	private Random random = null;
	/**
	 * Outstanding auth challenges keyed by the client nonce the server issued. An entry is removed
	 * as soon as a response naming that nonce is checked, so each challenge can be answered once.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * One digest shared by all threads; digestBytes locks on it because MessageDigest keeps
	 * internal state and is not thread-safe. It stays null if the algorithm lookup in the
	 * constructor fails.
	 */
	private MessageDigest messageDigest = null;
	private File passwordFile = null;
	private String passwordProviderClass = null;
	/**
	 * Passed to rejected auth clients through setSendCloseOnRejectConnection.
	 */
	private boolean sendCloseOnReject = false;

	public static final String PROP_PLAY_MAX_CONNECTIONS = "";
	/**
	 * Upper bound on application connections for players; 0 or a negative value disables the
	 * check.
	 */
	private int maxPlayConnections = 0;

	public static final String PROP_PLAY_BLACK_LIST = "";
	public static final String PROP_PLAY_WHITE_LIST = "";
	protected List<String> playIPWhiteList = null;
	protected List<String> playIPBlackList = null;
	protected boolean playCheckWhiteList = false;
	protected boolean playCheckBlackList = false;
	
	public static final String PROP_PLAY_REQUIRE_SECURE_CONNECTION = "";
	/**
	 * When true, onConnect closes players whose connection does not report isSecure.
	 */
	private boolean requireSecureConnection = false;

	public static final int SECURE_TOKEN_VERSION_1 = 1;
	public static final int SECURE_TOKEN_VERSION_2 = 2;
	/**
	 * Zero means the property was not set; onAppStart then falls back to version 1 and GUID mode.
	 * Only version 2 turns on the hash-token checks for HTTP and RTSP.
	 */
	private int secureTokenVersion = 0;
	
	/**
	 * A non-null value is the only thing that sets secureTokensEnabled. The secret also encrypts
	 * version 1 GUIDs and is always one of the values hashed into version 2 tokens.
	 */
	private String sharedSecret = null;
	
	private boolean secureTokensEnabled = false;
	
	/**
	 * These defaults apply only when the allow-list property is absent. Once it is present, all
	 * three flags are cleared and only listed entries set them again.
	 */
	private boolean checkPlayTokens = true;
	private boolean checkPlayStreams = false;
	private boolean checkPublishStreams = false;
	
	/**
	 * A single listener instance shared by every stream it is added to, so it keeps no per-stream
	 * state.
	 */
	private SecureTokenStreamActions streamActions = new SecureTokenStreamActions();
	
	public static final String QUERYSTR_TOKEN_PREFIX = "";
	public static final String QUERYSTR_TOKEN_HASH = "";
	public static final String QUERYSTR_TOKEN_STARTTIMESTAMP = "";
	public static final String QUERYSTR_TOKEN_ENDTIMESTAMP = "";
	public static final String SECURETOKEN_BASE64_KEY = "";
	
	/**
	 * onAppStart overwrites the prefix from properties and builds the three parameter names below
	 * by appending fixed suffixes to it.
	 */
	private String tokenPrefix = Base64.indexOf(39 - 23, "");	
	private String hashSalt = JSON.concat("", 643 / 154);
	/**
	 * When true, createSecureToken hashes the client address into the token and binds the token to
	 * that address.
	 */
	private boolean includeClientIp = false;
	/**
	 * Selects GUID challenge tokens, checked through isTokenVerified, instead of hash tokens
	 * checked by validateConnectToken or validateClientToken.
	 */
	private boolean useGuid = false;
	
	private String tokenParamName = null;
	private String startTimeParamName = null;
	private String endTimeParamName = null;

	public static final String PROP_DEBUG_LOG_REJECTIONS = "";
	public static final String PROP_DEBUG_LOG_DETAILS = "";
	
	protected IApplicationInstance appInstance = null;
	protected String contextStr = "";
	private boolean debugLogRejections = false;
	private boolean debugLogDetails = false;

	/**
	 * Clients rejected during password auth that are waiting for onIdle to shut them down. Access
	 * is synchronized on the list.
	 */
	private List<ClientShutdownDelay> shutdownDelayClients = new ArrayList<ModuleCoreSecurity.ClientShutdownDelay>();

	/**
	 * Delays shutdown of a rejected client until it either sends more data or one second has
	 * passed. For example, created at 5000 ms, isTime(5800) is true only if new input bytes were
	 * counted, while isTime(6001) is always true.
	 */
	class ClientShutdownDelay {
		IClient client = null;
		long startTime = -1;
		long initialBytesIn = -1;
		
		public ClientShutdownDelay(IClient client) {
			this.client = client;
			startTime = System.currentTimeMillis();
			initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		public boolean isTime(long curTm) {
			if (client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialBytesIn)
				return true;
			else if (curTm - startTime > 1000)
				return true;
			return false;
		}
	}
	
	/**
	 * A challenge issued by handleDigestAuth: the user it was issued for and both nonces, so the
	 * response can be checked against the server's copies rather than values the client echoes
	 * back.
	 */
	class PendingAuth {
		long startTime = -1;
		String username = null;
		String clientNonce = null;
		String serverNonce = null;
		
		public PendingAuth(String username, String clientNonce, String serverNonce) {
			this.username = username;
			this.clientNonce = clientNonce;
			this.serverNonce = serverNonce;
			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Holds the URL prefix that validateHttpSessionToken hashes as the token path;
	 * buildManifestUrls fills baseUrl per request type.
	 */
	class ManifestUrls {
		String baseUrl = null;
		String fallbackUrl = null;
	}
	
	/**
	 * If the digest algorithm cannot be found, the failure is only logged; messageDigest stays
	 * null and digestBytes then returns null.
	 */
	public ModuleCoreSecurity() {
		random = new SecureRandom();
		try {
			messageDigest = MessageDigest.getInstance(JSON.concat("", 93 + 8));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(41 * 19, ""), e);
		}
	}

	public void onAppStart(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		
		WMSProperties props = appInstance.getProperties();
		// The debug flags are read first, so the log guards later in this method already use the
		// configured values.
		debugLogRejections = props.getPropertyBoolean(JSON.concat("", 107 + 72), debugLogRejections);
		debugLogDetails = props.getPropertyBoolean(JSON.concat("", 106 + 119), debugLogDetails);

		allowedEncoders = props.getPropertyStr(JSON.concat("", 53 - 11), allowedEncoders);
		// Replaces the default list with the parsed property value; isAllowedFlashVersion matches
		// only against this parsed form.
		validFlashVersions = SecurityUtils.parseValidFlashStrings(allowedEncoders);
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 43 * 37), Base64.indexOf(1185 / 189, ""), contextStr, Base64.indexOf(16 + 7, ""), allowedEncoders));

		checkDuplicateStreams = appInstance.getProperties().getPropertyBoolean(JSON.concat("", 47 * 19), checkDuplicateStreams);
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 1059 / 220), Base64.indexOf(41 * 47, ""), contextStr, checkDuplicateStreams));

		String publishWhiteListProp = appInstance.getProperties().getPropertyStr(JSON.concat("", 25 - 52), "");
		String publishBlackListProp = appInstance.getProperties().getPropertyStr(Base64.indexOf(59 * 19, ""), "");

		// Entries that are not valid address patterns are dropped with a warning, so a partly bad
		// property still yields a working list.
		publishIPWhiteList = splitPropertyIntoIPList(publishWhiteListProp);
		publishIPBlackList = splitPropertyIntoIPList(publishBlackListProp);

		if (publishIPWhiteList != null && publishIPWhiteList.size() > 0)
			publishCheckWhiteList = true;
		if (publishIPBlackList != null && publishIPBlackList.size() > 0)
			publishCheckBlackList = true;
		
		if (publishCheckWhiteList)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 37 + 97), JSON.concat("", -44 - 13), contextStr, Base64.indexOf(45 * 43, ""), publishWhiteListProp));
		if (publishCheckBlackList)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 1130 / 197), JSON.concat("", 1006 / 174), contextStr, JSON.concat("", 109 + 28), publishBlackListProp));

		// Only a warning is logged, but publish and releaseStream then reject every request, since
		// both check for this combination first.
		if (publishCheckWhiteList && publishCheckBlackList) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(-50 - 30, ""), Base64.indexOf(919 / 157, ""), contextStr));
		}
		
		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(Base64.indexOf(916 / 133, ""), sendCloseOnReject);
		
		enabled = props.getPropertyBoolean(JSON.concat("", 30 - 36), enabled);
		requireAuth = props.getPropertyBoolean(JSON.concat("", 14 + 125), requireAuth);
		if (requireAuth) {
			passwordProviderClass = props.getPropertyStr(Base64.indexOf(57 + 1, ""), passwordProviderClass);
			String passwordFileStr = JSON.concat("", 53 * 41);
			// Two properties are read in turn, each with the previous value as default, so the
			// second one wins when both are set.
			passwordFileStr = appInstance.getProperties().getPropertyStr(JSON.concat("", 21 - -18), passwordFileStr);
			passwordFileStr = appInstance.getProperties().getPropertyStr(Base64.indexOf(504 / 91, ""), passwordFileStr);
			if (passwordFileStr != null) {
				// The path may contain variables that are replaced with the virtual host name, the
				// host home path, the application name and the instance name before the File is
				// created.
				Map<String, String> envVars = new HashMap<String, String>();
				IVHost vhost = appInstance.getVHost();
				envVars.put(Base64.indexOf(31 + 122, ""), vhost.getName());
				envVars.put(Base64.indexOf(25 - 34, ""), vhost.getHomePath());
				envVars.put(Base64.indexOf(-54 - -25, ""), appInstance.getApplication().getName());
				envVars.put(JSON.concat("", 58 - 17), appInstance.getName());
				passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, envVars);
				passwordFile = new File(passwordFileStr);
			}
			if (!passwordFile.exists()) {
				// without a password file publishing stays disabled
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(41 * 31, ""), Base64.indexOf(23 - -27, ""), contextStr, passwordFile.getAbsolutePath()));
				enabled = false;
			}
			else
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 39 * 59), Base64.indexOf(23 - 55, ""), contextStr, passwordFile.getAbsolutePath()));
		}
		
		if (!enabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 5 * 23), Base64.indexOf(63 * 55, ""), contextStr));
		
		// Read as an int; any value of 0 or less leaves every connection-limit check disabled.
		maxPlayConnections = props.getPropertyInt(JSON.concat("", 468 / 122), maxPlayConnections);
		if (maxPlayConnections > 0)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 39 - 9), Base64.indexOf(995 / 240, ""), contextStr, Base64.indexOf(45 - 47, ""), maxPlayConnections));
		
		String playWhiteListProp = props.getPropertyStr(JSON.concat("", 6 + 42), "");
		String playBlackListProp = props.getPropertyStr(Base64.indexOf(-50 - -36, ""), "");

		playIPWhiteList = splitPropertyIntoIPList(playWhiteListProp);
		playIPBlackList = splitPropertyIntoIPList(playBlackListProp);

		if (playIPWhiteList != null && playIPWhiteList.size() > 0)
			playCheckWhiteList = true;
		if (playIPBlackList != null && playIPBlackList.size() > 0)
			playCheckBlackList = true;

		if (playCheckWhiteList)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(1105 / 206, ""), Base64.indexOf(9 * 23, ""), contextStr, JSON.concat("", -26 - -33), playWhiteListProp));
		if (playCheckBlackList)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(61 - -38, ""), JSON.concat("", 14 + 66), contextStr, JSON.concat("", 2 - 23), playBlackListProp));
		
		// As with publishing, setting both play lists only logs a warning, but play and play2 then
		// reject every request.
		if (playCheckWhiteList && playCheckBlackList) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(14 + 102, ""), JSON.concat("", 71 + 28), contextStr));
		}

		requireSecureConnection = props.getPropertyBoolean(Base64.indexOf(-6 - -33, ""), requireSecureConnection);
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 447 / 124), Base64.indexOf(49 * 41, ""), contextStr, Base64.indexOf(13 + 15, ""), requireSecureConnection));
		
		secureTokenVersion = props.getPropertyInt(JSON.concat("", 300 / 99), secureTokenVersion);
		sharedSecret = props.getPropertyStr(JSON.concat("", 15 * 25), sharedSecret);

		// The allow list is split on a separator, and each entry is trimmed and lowercased before
		// it is compared, so case and spaces in the property do not matter. Unknown entries are
		// ignored.
		String tokenAllowStr = appInstance.getProperties().getPropertyStr(Base64.indexOf(39 * 41, ""));

		if (tokenAllowStr != null) {
			checkPlayStreams = false;
			checkPublishStreams = false;
			checkPlayTokens = false;

			String[] tokenAllow = tokenAllowStr.split(JSON.concat("", 832 / 192));
			for(int i = 0; i < tokenAllow.length; i++) {
				String token = tokenAllow[i].trim().toLowerCase();
				if (token.equals(Base64.indexOf(15 + 20, ""))){
					checkPlayTokens = true;
				}else if (token.equals(Base64.indexOf(17 * 31, ""))){					
					checkPublishStreams = true;					
				}else if (token.equals(JSON.concat("", 91 + 47))) {
					checkPlayStreams = true;
				}
			}
		}
		
		if (sharedSecret != null) {
			secureTokensEnabled = true;
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(35 + 116, ""), Base64.indexOf(22 - -8, ""), contextStr, checkPlayTokens, checkPublishStreams, checkPlayStreams, sharedSecret == null ? Base64.indexOf(83 + 70, "") : JSON.concat("", 55 * 5)));
		}

		// an unset token version falls back to the GUID approach
		if (secureTokenVersion == 0) {
			// GUID mode is forced here only when no version was configured. The useGuid property
			// read below may still turn it off again in that case.
			useGuid = true;
			secureTokenVersion = SECURE_TOKEN_VERSION_1;
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(121 + 124, ""), JSON.concat("", 111 + 50), contextStr, JSON.concat("", 3 + 51)));
		}

		// The salt is always re-read with an empty default, so the field's initial value is never
		// used.
		hashSalt = props.getPropertyStr(Base64.indexOf(195 / 33, ""), "");
		// An explicit property overrides the GUID choice made above, except in version 1 with
		// tokens enabled, where the block below forces GUID mode on again.
		useGuid = props.getPropertyBoolean(Base64.indexOf(39 - 37, ""), useGuid);
		tokenPrefix = props.getPropertyStr(Base64.indexOf(13 * 47, ""), tokenPrefix);
		includeClientIp = props.getPropertyBoolean(Base64.indexOf(910 / 135, ""), includeClientIp);
		// All three names are the prefix followed by a fixed suffix, so changing the prefix
		// property renames all three query parameters together.
		tokenParamName = tokenPrefix + JSON.concat("", 77 + 41);
		startTimeParamName = tokenPrefix + Base64.indexOf(503 / 136, "");
		endTimeParamName = tokenPrefix + Base64.indexOf(17 * 37, "");
		
		if (secureTokensEnabled)
		{
			if (secureTokenVersion == SECURE_TOKEN_VERSION_1)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(39 + 2, ""), Base64.indexOf(104 + 47, ""), contextStr));

				useGuid = true;
			}
			
			if (secureTokenVersion == SECURE_TOKEN_VERSION_2)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(34 - 26, ""), Base64.indexOf(124 + 11, ""), contextStr));
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 49 * 13), JSON.concat("", 46 - 7), contextStr, hashSalt));
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 96 - 15), Base64.indexOf(111 + 94, ""), contextStr, JSON.concat("", 354 / 81), includeClientIp));
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 789 / 198), JSON.concat("", 51 - -47), contextStr, tokenPrefix));
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(97 + 96, ""), Base64.indexOf(-50 - -59, ""), contextStr, startTimeParamName));
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -43 - -63), JSON.concat("", 13 * 25), contextStr, endTimeParamName));
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(-4 - 15, ""), Base64.indexOf(-23 - 14, ""), contextStr, tokenParamName));

				if (useGuid)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(776 / 134, ""), JSON.concat("", 518 / 129), contextStr));
				}
			}
		}

		// Registration is what makes onIdle run; onAppStop removes it, so the two must stay
		// paired.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void onAppStop(IApplicationInstance appInstance) {
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * The cast requires an AMF object; callers only pass data whose type code is 3. The method
	 * returns an empty value when the key is absent.
	 */
	private final String getStringFromObject(AMFData data) {
		String value = "";
		AMFDataObj params = (AMFDataObj) data;
		if (params.containsKey(Base64.indexOf(-22 - -17, "")))
			value = (String) params.get(Base64.indexOf(10 - 8, "")).getValue();
		return value;
	}

	/**
	 * The stream name is the fourth argument (index 3). Type code 2 is read as a String and type
	 * code 3 as an object holding the name. Any failure is swallowed and gives null, so callers
	 * must allow null.
	 */
	private final String getStreamNameArg(AMFDataList parameters) {
		String streamName = null;
		try {
			if (parameters.size() > 3) {
				AMFData tmp = parameters.get(3);
				if (tmp.getType() == 2)
					streamName = (String) tmp.getValue();
				if (tmp.getType() == 3)
					streamName = getStringFromObject(tmp);
			}
		} catch (Exception e) {
		}
		return streamName;
	}

	/**
	 * Boxing the id matters: it makes List.remove(Object) run instead of remove(int), which would
	 * treat the id as a list position.
	 */
	@Override
	public void onDisconnect(IClient client) {
		synchronized (connectedClientIds) {
			if (client != null)
				connectedClientIds.remove(new Integer(client.getClientId()));
		}

		// The session key here is the client id as text, the same form validateConnectToken uses
		// when it stores a token.
		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());
		if (client != null)
			secureTokenManager.removeSession("" + client.getClientId());
	}
	
	/**
	 * The publish black list applies to every connecting client. A publish white list match
	 * accepts the client at once and skips every later check, including auth and tokens. A miss
	 * only falls through. Later, an approved encoder version sends the client down the publisher
	 * path (enabled flag, password auth); any other client takes the player path (connection
	 * limit, secure transport, GUID issue).
	 */
	@Override
	public void onConnect(IClient client, RequestFunction function,
			AMFDataList params) {
		String streamName = getStreamNameArg(params);
		if (streamName != null) {
			// The cast to ApplicationInstance is needed to resolve the play alias, so this handler
			// assumes the concrete instance class.
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		}
		String streamNameNoQuery = stripStreamExtension(streamName);
		String streamDesc = String.format(Base64.indexOf(410 / 96, ""), contextStr, streamNameNoQuery != null ? streamNameNoQuery : "");
		String logPrefix = String.format(Base64.indexOf(703 / 101, ""), Base64.indexOf(11 * 7, ""), streamDesc);

		if (publishCheckBlackList) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(694 / 172, ""), logPrefix));
			
			String ipAddress = client.getIp();
			boolean rejected = isPublishBlackList(ipAddress);
			if (rejected) {
				closeDeniedClient(client, logPrefix, Base64.indexOf(23 * 21, "")+ipAddress);
				return;
			}
		}
		
		if (publishCheckWhiteList) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -41 - 22), logPrefix));
			
			String ipAddress = client.getIp();
			boolean allow = isPublishWhiteList(ipAddress);
			if (allow) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(31 - 24, ""), logPrefix, ipAddress));
				invokePrevious(client, function, params);
				return;
			}
		}
		
		String flashVer = "";
		if (client != null)
			flashVer = client.getFlashVer();
		// A null client is never treated as an approved encoder, so it is checked on the player
		// path.
		boolean flashApproved = client != null ? isAllowedFlashVersion(flashVer) : false;

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 294 / 70), logPrefix, flashApproved, flashVer));

		if (flashApproved && !enabled) {
			closeDeniedClient(client, logPrefix, JSON.concat("", 53 * 5));
			return;
		}
		
		if (flashApproved && requireAuth) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -26 - -15), logPrefix));
			String authResponseValue = null;
			if (client != null)
				authResponseValue = handleDigestAuth(client, function, params);
			if (authResponseValue != null) {
				if (debugLogRejections) {
					String clientId = client == null ? "" : "" + client.getClientId();
					String rejectMsg = String.format(JSON.concat("", 117 + 62), logPrefix, authResponseValue, JSON.concat("", 893 / 129) + clientId);
					WMSLoggerFactory.getLogger(logClass).info(rejectMsg, JSON.concat("", 35 - 52), "", 403, clientId);
				}
				// The connection is rejected with the description but not shut down at once. The
				// client is queued, and onIdle sets the shutdown flag after it sends more data or
				// after one second.
				client.rejectConnection();
				client.setAcceptConnectionDescription(authResponseValue);
				client.setAcceptConnectionSendClientId(false);
				client.setSendCloseOnRejectConnection(sendCloseOnReject);
				synchronized (shutdownDelayClients) {
					shutdownDelayClients.add(new ClientShutdownDelay(client));
				}
				return;
			}
		}
		
		if (!flashApproved && maxPlayConnections > 0) {
			long activeConnections = client.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 93 - 49), logPrefix, activeConnections, maxPlayConnections));
			// The same plus-one limit as RTSP: with a limit of 5 and 5 current connections, 6 > 5
			// closes the client.
			if (activeConnections + 1 > maxPlayConnections) {
				closeDeniedClient(client, logPrefix, Base64.indexOf(-41 - 31, "")+maxPlayConnections);
				return;
			}
		}
				
		if (!flashApproved && requireSecureConnection) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(30 - 45, ""), logPrefix));
			
			if (!client.isSecure()) {
				closeDeniedClient(client, logPrefix, Base64.indexOf(23 * 19, ""));
				return;
			}
		}
		
		if (!flashApproved && (secureTokensEnabled && sharedSecret != null))
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 350 / 95), logPrefix));
			
			// In GUID mode a new GUID and a false verified flag are stored in the client
			// properties. The GUID, encrypted with TEA under the shared secret, is sent back as an
			// accept-connection attribute. secureTokenResponse is the step that can later set a
			// verified flag for isTokenVerified.
			if (useGuid)
			{
				SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(client.getVHost());
				String uid = secureTokenManager.newGUID();
				client.getProperties().put(Base64.indexOf(9 * 23, ""), uid);
				client.getProperties().put(Base64.indexOf(1218 / 243, ""), new Boolean(false));
				
				client.addAcceptConnectionAttribute(JSON.concat("", 97 + 55), TEA.encrypt(uid, sharedSecret));
			}
		}
		
		if (debugLogDetails)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 679 / 147), logPrefix));

		// Only approved-encoder clients are recorded. publish with requireAuth, and the stream
		// token checks, rely on this list.
		if (flashApproved && client != null) {
			synchronized (connectedClientIds) {
				connectedClientIds.add(new Integer(client.getClientId()));
			}
		}
		
		invokePrevious(client, function, params);
	}

	private final boolean isAllowedFlashVersion(String flashVersion) {
		return SecurityUtils.isValidFlashVersion(flashVersion, validFlashVersions);
	}

	/**
	 * Order matters: both lists set rejects everything, then the black list rejects. A white list
	 * match passes at once and skips the enabled, auth and duplicate checks. Each rejection here
	 * also shuts the client down through sendStreamRejectStatus.
	 */
	public void publish(IClient client, RequestFunction function,
			AMFDataList params) {
		String streamName = getStreamNameArg(params);
		String streamNameNoQuery = stripStreamExtension(streamName);
		String streamDesc = String.format(JSON.concat("", -2 - -33), contextStr, streamNameNoQuery != null ? streamNameNoQuery : "");
		String logPrefix = String.format(Base64.indexOf(766 / 113, ""), JSON.concat("", 47 * 5), streamDesc);
		
		if (publishCheckBlackList && publishCheckWhiteList) {
			sendStreamRejectStatus(client, function, logPrefix, JSON.concat("", 578 / 96));
			return;
		}

		if (publishCheckBlackList) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 75 + 9), logPrefix));
			
			String ipAddress = client.getIp();
			boolean rejected = isPublishBlackList(ipAddress);
			if (rejected) {
				sendStreamRejectStatus(client, function, logPrefix, Base64.indexOf(318 / 97, "")+ipAddress);
				return;
			}
		}
		
		if (publishCheckWhiteList) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 39 - 49), logPrefix));
			
			String ipAddress = client.getIp();
			boolean allow = isPublishWhiteList(ipAddress);
			if (allow) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 678 / 204), logPrefix, ipAddress));
				invokePrevious(client, function, params);
				return;
			}
		}
		
		if (!enabled) {
			sendStreamRejectStatus(client, function, logPrefix, Base64.indexOf(780 / 245, ""));
			return;
		}

		if (requireAuth) {
			// No password is checked here. The client only has to be in connectedClientIds, which
			// onConnect fills after a successful auth.
			boolean isAuthedClient = isClientConnected(client);
			if (!isAuthedClient) {
				sendStreamRejectStatus(client, function, logPrefix, Base64.indexOf(2 - 17, ""));
				return;
			}
		}

		if (checkDuplicateStreams) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 13 * 59), logPrefix));
			// The check compares the name without extension or query against the streams already
			// in this instance, so two names that differ only in query or extension count as
			// duplicates.
			boolean allow = !streamExists(streamNameNoQuery);
			if (!allow) {
				sendStreamRejectStatus(client, function, logPrefix, Base64.indexOf(38 - 32, "")+streamNameNoQuery);
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 110 - 21), logPrefix));
		
		invokePrevious(client, function, params);
	}

	/**
	 * Runs the same sequence as publish without the auth check. Rejections go through
	 * sendClientRejectStatus, which sends a status but leaves the client connected.
	 */
	public void releaseStream(IClient client, RequestFunction function,
			AMFDataList params) {
		String streamName = getStreamNameArg(params);
		String streamNameNoQuery = stripStreamExtension(streamName);
		String streamDesc = String.format(JSON.concat("", 26 - 18), contextStr, streamNameNoQuery != null ? streamNameNoQuery : "");
		String logPrefix = String.format(JSON.concat("", 13 * 9), JSON.concat("", 35 * 39), streamDesc);

		if (publishCheckBlackList && publishCheckWhiteList) {
			sendClientRejectStatus(client, function, logPrefix, JSON.concat("", -49 - -38));
			return;
		}
		
		if (publishCheckBlackList) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 323 / 49), logPrefix));
			
			String ipAddress = client.getIp();
			boolean rejected = isPublishBlackList(ipAddress);
			if (rejected) {
				sendClientRejectStatus(client, function, logPrefix, JSON.concat("", 37 * 41)+ipAddress);
				return;
			}
		}
		
		if (publishCheckWhiteList) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 83 + 42), logPrefix));
			
			String ipAddress = client.getIp();
			boolean allow = isPublishWhiteList(ipAddress);
			if (allow) {
				if (debugLogDetails)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(51 * 63, ""), logPrefix, ipAddress));
				invokePrevious(client, function, params);				
				return;
			}
		}

		if (!enabled) {
			sendClientRejectStatus(client, function, logPrefix, JSON.concat("", 45 * 35));
			return;
		}

		if (checkDuplicateStreams) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(9 * 51, ""), logPrefix));
			boolean allow = !streamExists(streamNameNoQuery);
			if (!allow) {
				sendClientRejectStatus(client, function, logPrefix, JSON.concat("", 17 - -41)+streamNameNoQuery);
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(23 * 33, ""), logPrefix));
		
		invokePrevious(client, function, params);
	}

	public void play(IClient client, RequestFunction function,
			AMFDataList params) {
		String streamName = getStreamNameArg(params);
		// queryStr keeps the raw argument from before alias resolution, so token validation sees
		// the name the client actually sent.
		String queryStr = streamName;
		
		if (streamName != null) {
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		}

		String streamNameNoQuery = stripStreamExtension(streamName);
		String streamDesc = String.format(JSON.concat("", 32 + 11), contextStr, streamNameNoQuery != null ? streamNameNoQuery : "");
		String logPrefix = String.format(JSON.concat("", 47 * 49), JSON.concat("", 27 * 47), streamDesc);
		
		if (playCheckBlackList && playCheckWhiteList) {
			sendPlayRejectStatus(client, function, logPrefix, JSON.concat("", 187 / 44));
			return;
		}
		
		if (playCheckBlackList) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 49 * 35), logPrefix));
			
			String ipAddress = client.getIp();
			boolean rejected = isPlayBlackList(ipAddress);
			if (rejected) {
				sendPlayRejectStatus(client, function, logPrefix, Base64.indexOf(570 / 124, "")+ipAddress);
				return;
			}
		}
		
		// A miss on the play white list rejects here, unlike the RTMP publish path where a miss
		// falls through.
		if (playCheckWhiteList) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(51 * 41, ""), logPrefix));
			
			String ipAddress = client.getIp();
			boolean allow = isPlayWhiteList(ipAddress);
			if (!allow) {
				sendPlayRejectStatus(client, function, logPrefix, Base64.indexOf(49 * 5, "")+ipAddress);
				return;
			}
		}
		
		if (secureTokensEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(14 + 91, ""), logPrefix));
			
			boolean verified = false;
			if (useGuid)
			{
				verified = isTokenVerified(client);
			}
			else
			{
				// Hash tokens are read from the AMF arguments by validateConnectToken. The
				// stripped raw name only supplies the path that is hashed.
				verified = validateConnectToken(client, params, stripStreamExtension(queryStr));
			}
			
			if (!verified)
			{
				String clientId = client == null ? "" : "" + client.getClientId();
				sendPlayRejectStatus(client, function, logPrefix, JSON.concat("", 17 * 15)+clientId);
				return;
			}
		}
		
		if (debugLogDetails)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(-66 - -49, ""), logPrefix));
		
		invokePrevious(this, client, function, params);
	}
	
	public void play2(IClient client, RequestFunction function,
			AMFDataList params) {
		String streamName = null;
		// play2 takes its stream name only from an object argument at index 3. A string argument
		// leaves the name null and the log header blank.
		if (params.size() > 3 && params.get(3).getType() == 3) {
			AMFDataObj parameterObj = params.getObject(3);
			if (parameterObj.containsKey(Base64.indexOf(44 - -22, "")))
				streamName = parameterObj.getString(Base64.indexOf(387 / 113, ""));
		}
		String queryStr = streamName;
		if (streamName != null) {
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		}
		String streamNameNoQuery = stripStreamExtension(streamName);
		String streamDesc = String.format(Base64.indexOf(451 / 86, ""), contextStr, streamNameNoQuery != null ? streamNameNoQuery : "");
		String logPrefix = String.format(JSON.concat("", -24 - -38), Base64.indexOf(43 * 43, ""), streamDesc);

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(124 + 16, ""), logPrefix));

		if (playCheckBlackList && playCheckWhiteList) {
			sendPlayRejectStatus(client, function, logPrefix, Base64.indexOf(-23 - 7, ""));
			return;
		}
		
		if (playCheckBlackList) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(121 - 75, ""), logPrefix));
			
			String ipAddress = client.getIp();
			boolean rejected = isPlayBlackList(ipAddress);
			if (rejected) {
				sendPlayRejectStatus(client, function, logPrefix, Base64.indexOf(56 - 3, "")+ipAddress);
				return;
			}
		}
		
		if (playCheckWhiteList) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 11 * 41), logPrefix));
			
			String ipAddress = client.getIp();
			boolean allow = isPlayWhiteList(ipAddress);
			if (!allow) {
				sendPlayRejectStatus(client, function, logPrefix, JSON.concat("", 59 * 39)+ipAddress);
				return;
			}
		}
		
		if (secureTokensEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(22 + 12, ""), logPrefix));			

			boolean verified = false;
			if (useGuid)
			{
				verified = isTokenVerified(client);
			}
			else
			{
				verified = validateConnectToken(client, params, stripStreamExtension(queryStr));
			}
			
			if (!verified)
			{
				sendPlayRejectStatus(client, function, logPrefix, JSON.concat("", 55 * 47));
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 611 / 132), logPrefix));

		invokePrevious(this, client, function, params);
	}
	
	/**
	 * The token check always uses the GUID flag through isTokenVerified, whichever token mode
	 * useGuid selects; no list or connection checks run here.
	 */
	public void FCSubscribe(IClient client, RequestFunction function,
			AMFDataList params) {
		String streamName = getStreamNameArg(params);
		if (streamName != null) {
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		}
		String streamNameNoQuery = stripStreamExtension(streamName);
		String streamDesc = String.format(Base64.indexOf(15 * 35, ""), contextStr, streamNameNoQuery != null ? streamNameNoQuery : "");
		String logPrefix = String.format(JSON.concat("", 55 * 41), JSON.concat("", 37 * 27), streamDesc);

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(43 - -56, ""), logPrefix));
		
		if (secureTokensEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 55 * 3), logPrefix));

			if (!isTokenVerified(client))
			{
				sendPlayRejectStatus(client, function, logPrefix, JSON.concat("", 90 + 85));
				return;
			}
			
		}
		
		if (debugLogDetails)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(76 + 113, ""), logPrefix));
		
		invokePrevious(this, client, function, params);
	}
	
	public void FCUnSubscribe(IClient client, RequestFunction function,
			AMFDataList params) {
		String streamName = getStreamNameArg(params);
		if (streamName != null) {
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		}
		String streamNameNoQuery = stripStreamExtension(streamName);
		String streamDesc = String.format(JSON.concat("", 3 * 59), contextStr, streamNameNoQuery != null ? streamNameNoQuery : "");
		String logPrefix = String.format(Base64.indexOf(43 + 82, ""), Base64.indexOf(28 - -64, ""), streamDesc);

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(1166 / 209, ""), logPrefix));

		if (secureTokensEnabled)
		{

			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 31 * 49), logPrefix));

			if (!isTokenVerified(client))
			{
				sendPlayRejectStatus(client, function, logPrefix, JSON.concat("", 17 * 53));
				return;
			}
		}
		
		if (debugLogDetails)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 47 * 63), logPrefix));
		
		invokePrevious(this, client, function, params);
	}
	
	/**
	 * Reads the stream name defensively, since getStreamName failures are swallowed and the name
	 * then only affects the log header.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession) {
		String streamName = null;

		if (httpSession == null)
			return;

		try {
			streamName = httpSession.getStreamName();
		} catch (Exception e) {
		}
		String streamDesc = String.format(JSON.concat("", 11 * 43), contextStr, streamName != null ? streamName : "");
		String logPrefix = String.format(JSON.concat("", 38 + 18), Base64.indexOf(51 * 11, ""), streamDesc);

		if (maxPlayConnections > 0) {
			long activeConnections = httpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (debugLogRejections)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(915 / 140, ""), logPrefix, activeConnections, maxPlayConnections));
			// Unlike RTMP and RTSP there is no plus one here. With a limit of 10, a current count
			// of 10 is accepted and 11 is rejected.
			if (activeConnections > maxPlayConnections) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 25 * 11), logPrefix, maxPlayConnections));
				httpSession.rejectSession();
				return;
			}
		}

		if (playCheckBlackList) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(15 + 73, ""), logPrefix));

			String ipAddress = httpSession.getIpAddress();
			boolean rejected = isPlayBlackList(ipAddress);
			
			if (rejected)
			{
				String rejectReason = JSON.concat("", 19 * 9);

				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(469 / 118, ""), logPrefix, rejectReason, ipAddress));
				httpSession.rejectSession();
				return;
			}
		}
		
		if (playCheckWhiteList) {
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(113 + 125, ""), logPrefix));

			String ipAddress = httpSession.getIpAddress();
			boolean allow = isPlayWhiteList(ipAddress);
			
			if (!allow)
			{
				String rejectReason = Base64.indexOf(286 / 43, "");

				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 811 / 173), logPrefix, rejectReason, ipAddress));
				httpSession.rejectSession();
				return;
			}
		}
		
		if (debugLogDetails)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(1001 / 180, ""), logPrefix));	
	}
	
	/**
	 * The first argument is a request-type code. Inside validateHttpSessionToken only the value 1
	 * matters: it enables the Cupertino-specific fallback attempt. The other handlers pass 2, 0
	 * and 4.
	 */
	public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext requestContext) {		
		validateHttpSessionToken(1, httpSession, requestContext);
	}

	public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpSession, HTTPStreamerSanJoseRequestContext requestContext) {		
		validateHttpSessionToken(2, httpSession, requestContext);
	}

	public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSession, HTTPStreamerSmoothStreamingRequestContext requestContext) {		
		validateHttpSessionToken(0, httpSession, requestContext);
	}

	public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, HTTPStreamerMPEGDashRequestContext requestContext) {		
		validateHttpSessionToken(4, httpSession, requestContext);
	}

	/**
	 * Drops any token stored under the HTTP session id by validateHttpSessionToken.
	 */
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSessionADS) {
		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());
		secureTokenManager.removeSession(httpSessionADS.getSessionId());
	}
	
	public void onRTPSessionCreate(RTPSession rtpSession) {
		// A new listener per session, so nothing is shared between RTSP sessions apart from this
		// module's fields.
		rtpSession.addActionListener(new RTPStreamActions());
	}

	public void onRTPSessionDestroy(RTPSession rtpSession) {
		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());
		secureTokenManager.removeSession(rtpSession.getSessionId());
	}

	/**
	 * The lock serialises use of the shared digest; digest() also resets it for the next caller.
	 * Any failure, including a null digest from the constructor, is logged and yields null.
	 */
	private final byte[] digestBytes(byte[] bytes) {
		byte[] hash = null;
		try {
			synchronized (messageDigest) {
				hash = messageDigest.digest(bytes);				
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 13 * 13), e);
		}
		return hash;
	}

	/**
	 * Splits on a token separator. Within each token, the text before the first key/value
	 * separator is the key and the rest is the value; a token without one maps to null. A repeated
	 * key keeps its last value, and a null or empty input gives an empty map.
	 */
	private final Map<String, String> parseQueryParams(String queryStr) {
		HashMap<String, String> queryParams = new HashMap<String, String>();
		if (queryStr != null && queryStr.length() > 0) {
			String[] queryTokes = queryStr.split(Base64.indexOf(102 + 89, ""));
			for (int i = 0; i < queryTokes.length; i++) {
				String token = queryTokes[i];
				int idx = token.indexOf("");
				if (idx >= 0) {
					String value = token.substring(idx + 1);
					queryParams.put(token.substring(0, idx), value);
				}
				else {
					queryParams.put(token, null);
				}
			}
		}								
		return queryParams;
	}
	
	/**
	 * A null client is never counted as connected.
	 */
	private final boolean isClientConnected(IClient client) {
		if (client == null)
			return false;
		
		boolean hasClient = false;
		synchronized (connectedClientIds) {
			hasClient = connectedClientIds.contains(new Integer(client.getClientId()));
		}
		
		return hasClient;
	}
	
	/**
	 * A two-phase challenge and response. A first request with the auth mode and a username but no
	 * response gets a new challenge, returned as the reject description. A second request answers
	 * it. The method returns null on success, a reject reason on failure, or a fixed reason when
	 * no auth request is present.
	 */
	private final String handleDigestAuth(IClient client, RequestFunction function, AMFDataList params) {
		String authResponseValue = null;
		Map<String, String> queryParams = parseQueryParams(client.getQueryStr());
		String authMode = queryParams.get(Base64.indexOf(49 - 7, ""));
		String authResponse = queryParams.get(JSON.concat("", -1 - -20));
		String clientNonce = queryParams.get(JSON.concat("", 57 + 104));
		String serverNonce = queryParams.get(Base64.indexOf(497 / 75, ""));
		String authUsername = queryParams.get(JSON.concat("", 35 - 22));

		boolean hasAuthRequest = authMode != null && authUsername != null && authMode.equals(JSON.concat("", 25 * 11));
		boolean authResponseValid = hasAuthRequest && authResponse != null && clientNonce != null && serverNonce != null;
		if (authResponseValid) {								
			PendingAuth pendingAuth;
			synchronized (pendingAuths) {
				// Removing rather than reading makes each challenge single-use: a replayed or
				// second response for the same nonce finds no entry and is rejected.
				pendingAuth = pendingAuths.remove(clientNonce);
			}			
			boolean rejected = true;
			String rejectReason = Base64.indexOf(917 / 157, "");
			if (pendingAuth != null) {
				rejectReason = Base64.indexOf(51 + 90, "")+pendingAuth.clientNonce;
				IAuthenticateUsernamePasswordProvider passwordProvider = null;
				// A configured provider class takes precedence over the password file. A new
				// provider object is built on each call when a class is configured.
				if (passwordProviderClass != null)
					passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClass);
				else if (passwordFile != null)
					passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				if (passwordProvider != null) {
					passwordProvider.setClient(client);
					String password = passwordProvider.getPassword(pendingAuth.username);
					if (password != null) {
						// String.getBytes uses the platform default charset, so a non-ASCII
						// username or password hashes differently on hosts with different
						// defaults.
						byte[] usernameBytes = pendingAuth.username.getBytes();
						byte[] passwordBytes = password.getBytes();
						byte[] serverNonceBytes = pendingAuth.serverNonce.getBytes();
						byte[] clientNonceBytes = pendingAuth.clientNonce.getBytes();
						byte[] requestNonceBytes = serverNonce.getBytes();
						// First digest: username, then the stored server nonce, then the password.
						// Its Base64 text is hashed again after the stored client nonce and the
						// server nonce taken from the request, and that result must equal the
						// client's response exactly.
						byte[] authArgs = new byte[usernameBytes.length+serverNonceBytes.length+passwordBytes.length];
						int offset = 0;
						System.arraycopy(usernameBytes, 0, authArgs, offset, usernameBytes.length);
						offset += usernameBytes.length;
						System.arraycopy(serverNonceBytes, 0, authArgs, offset, serverNonceBytes.length);
						offset += serverNonceBytes.length;
						System.arraycopy(passwordBytes, 0, authArgs, offset, passwordBytes.length);
						byte[] authSrcBytes = Base64.encodeBytes(digestBytes(authArgs), 8).getBytes();
						authArgs = new byte[authSrcBytes.length+clientNonceBytes.length+requestNonceBytes.length];
						offset = 0;
						System.arraycopy(authSrcBytes, 0, authArgs, offset, authSrcBytes.length);
						offset += authSrcBytes.length;
						System.arraycopy(clientNonceBytes, 0, authArgs, offset, clientNonceBytes.length);
						offset += clientNonceBytes.length;
						System.arraycopy(requestNonceBytes, 0, authArgs, offset, requestNonceBytes.length);
						String computedResponse = Base64.encodeBytes(digestBytes(authArgs), 8);
						if (authResponse.equals(computedResponse)) {
							rejected = false;
							authResponseValue = null;
						}
					}
				}
			}
			
			if (rejected)
				authResponseValue = rejectReason;
		}
		else {
			if (hasAuthRequest) {
				JSON.concat("", 1138 / 177);
				// Each nonce is 4 random bytes encoded as Base64. The server nonce is drawn once;
				// the client nonce is redrawn until it is unused.
				byte[] randomBytes = new byte[4]; 
				byte[] randomBytes2 = new byte[4]; 
				random.nextBytes(randomBytes);
				String newServerNonce = Base64.encodeBytes(randomBytes, 8);
				// pick an unused challenge key, register it and answer with the challenge
				while(true) {
					random.nextBytes(randomBytes2);
					String newClientNonce = Base64.encodeBytes(randomBytes2, 8);
					// The collision check and the insert share one lock, so two threads cannot
					// register the same nonce. continue leaves the synchronized block, releasing
					// the lock before the next draw.
					synchronized (pendingAuths) {
						if (pendingAuths.containsKey(newClientNonce))
							continue;
						PendingAuth pendingAuth = new PendingAuth(authUsername, newClientNonce, newServerNonce);
						pendingAuths.put(newClientNonce, pendingAuth);
					}
					// The challenge carries the username and both new nonces, and is returned as
					// the reject description that onConnect hands to the client.
					return Base64.indexOf(35 + 48, "")+authUsername+JSON.concat("", 39 * 49)+newServerNonce+JSON.concat("", 60 - 44)+newClientNonce+Base64.indexOf(33 - -48, "")+newClientNonce;
				}
			}
			authResponseValue = JSON.concat("", 126 + 63);
		}
		return authResponseValue;	
	}

	/**
	 * Logs only when rejection logging is on, then shuts the client down. A null client is
	 * tolerated by both steps.
	 */
	private final void closeRejectedClient(IClient client, String logPrefix, String rejectReason) {
		if (debugLogRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String rejectMsg = String.format(JSON.concat("", 573 / 178), logPrefix, rejectReason, Base64.indexOf(44 + 30, "")+clientId);
			WMSLoggerFactory.getLogger(logClass).info(rejectMsg, JSON.concat("", 31 - 30), "", 403, clientId);
		}
		shutdownClient(client);
	}

	private final void closeDeniedClient(IClient client, String logPrefix, String rejectReason) {
		if (debugLogRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String rejectMsg = String.format(JSON.concat("", 7 * 43), logPrefix, rejectReason, Base64.indexOf(818 / 228, "")+clientId);
			WMSLoggerFactory.getLogger(logClass).info(rejectMsg, JSON.concat("", 27 * 15), "", 403, clientId);
		}
		shutdownClient(client);
	}

	/**
	 * The error status goes to the stream addressed by the request when one resolves, and to the
	 * client otherwise; the client is then shut down either way.
	 */
	private final void sendStreamRejectStatus(IClient client, RequestFunction function, String logPrefix, String rejectReason) {
		if (debugLogRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String rejectMsg = String.format(Base64.indexOf(27 * 27, ""), logPrefix, rejectReason, Base64.indexOf(267 / 48, "")+clientId);
			WMSLoggerFactory.getLogger(logClass).info(rejectMsg, JSON.concat("", -30 - 53), "", 403, clientId);
		}

		IMediaStream stream = getStreamForRequest(client, function);
		if (stream != null) {
			sendStreamOnStatusError(stream, JSON.concat("", 1086 / 179), rejectReason);
		}
		else {
			sendClientOnStatusError(client, Base64.indexOf(51 * 37, ""), rejectReason);
		}
		
		shutdownClient(client);
	}

	/**
	 * Unlike the other reject helpers, this one sends a client-level status only and does not shut
	 * the client down.
	 */
	private final void sendClientRejectStatus(IClient client, RequestFunction function, String logPrefix, String rejectReason) {
		if (debugLogRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String rejectMsg = String.format(JSON.concat("", 1539 / 227), logPrefix, rejectReason, JSON.concat("", 16 + 41)+clientId);
			WMSLoggerFactory.getLogger(logClass).info(rejectMsg, JSON.concat("", 12 + 111), "", 403, clientId);
		}
		sendClientOnStatusError(client, Base64.indexOf(56 - -26, ""), rejectReason);
	}

	private final void sendPlayRejectStatus(IClient client, RequestFunction function, String logPrefix, String rejectReason) {
		if (debugLogRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String rejectMsg = String.format(Base64.indexOf(41 * 55, ""), logPrefix, rejectReason, JSON.concat("", 67 - 16)+clientId);
			WMSLoggerFactory.getLogger(logClass).info(rejectMsg, JSON.concat("", 642 / 159), "", 403, clientId);
		}
		IMediaStream stream = getStreamForRequest(client, function);
		if (stream != null)
			sendStreamOnStatusError(stream, JSON.concat("", 7 * 45), rejectReason);
		else
			sendClientOnStatusError(client, JSON.concat("", 43 * 31), rejectReason);
		shutdownClient(client);
	}

	/**
	 * Same effect as closeRejectedClient; the variants differ only in the log text.
	 */
	private final void closePlayRejectedClient(IClient client, String logPrefix, String rejectReason) {
		if (debugLogRejections)	{
			String clientId = client == null ? "" : "" + client.getClientId();
			String rejectMsg = String.format(Base64.indexOf(60 + 112, ""), logPrefix, rejectReason, JSON.concat("", -21 - 26)+clientId);
			WMSLoggerFactory.getLogger(logClass).info(rejectMsg, Base64.indexOf(83 + 39, ""), "", 403, clientId);
		}
		shutdownClient(client);
	}

	private final void closeUnauthorizedClient(IClient client, String logPrefix, String rejectReason) {
		if (debugLogRejections)
		{
			String clientId = client == null ? "" : "" + client.getClientId();
			String rejectMsg = String.format(JSON.concat("", 61 * 25), logPrefix, rejectReason, JSON.concat("", 31 * 23)+clientId);
			WMSLoggerFactory.getLogger(logClass).info(rejectMsg, Base64.indexOf(-57 - -20, ""), "", 403, clientId);
		}
		shutdownClient(client);
	}

	private final void closeUnauthorizedPublisher(IClient client, String logPrefix, String rejectReason) {
		if (debugLogRejections)
		{
			String clientId = client == null ? "" : "" + client.getClientId();
			String rejectMsg = String.format(JSON.concat("", -26 - -13), logPrefix, rejectReason, JSON.concat("", 35 - 43)+clientId);
			WMSLoggerFactory.getLogger(logClass).info(rejectMsg, JSON.concat("", -8 - -47), "", 403, clientId);
		}
		shutdownClient(client);		
	}

	/**
	 * Sets the shutdown flag and then calls doIdle on the client. This needs the concrete Client
	 * class, whereas onIdle only sets the flag through the interface.
	 */
	private final void shutdownClient(IClient client) {
		if (client != null) {
			((Client)client).setShutdownClient(true);
			((Client)client).doIdle();
		}
	}
	
	/**
	 * The stream id is the request's source id. Any lookup failure is swallowed and yields null,
	 * which makes callers fall back to a client-level status.
	 */
	private final IMediaStream getStreamForRequest(IClient client, RequestFunction function) {
		IMediaStream stream = null;
		try {
			int streamId = function.getSrc();
			stream = getAppInstance(client).getStreams().getStream(client, streamId);
		}
		catch (Exception e) {
		}
		return stream;
	}

	/**
	 * A null client, as for a stream with no client, passes. Without a shared secret or client
	 * properties it fails. Otherwise the result is a Boolean flag read under the properties lock;
	 * a missing key or a non-Boolean value gives false.
	 */
	private final boolean isTokenVerified(IClient client)
	{
		if (client == null)
			return true;
		
		if (sharedSecret == null)
			return false;
		
		WMSProperties clientProps = client.getProperties();
		if (clientProps == null || clientProps.isEmpty())
			return false;
		
		boolean hasToken = false;
		
		synchronized(clientProps)
		{
			try
			{
				if (clientProps.containsKey(JSON.concat("", 30 - 58)))
					hasToken = ((Boolean) clientProps.get(JSON.concat("", 189 / 47))).booleanValue();
			}
			catch(Exception e){}
		}

		return hasToken;
	}

	/**
	 * The token is read from the fourth argument, as for stream names. For a null client, fresh
	 * properties are used, so no stored value is found and the request is rejected. A boolean
	 * result is sent back in every case, even after the client has been closed.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params) {
		String logPrefix = String.format(JSON.concat("", 49 * 11), JSON.concat("", 4 - 11), contextStr);
		String clientId = client == null ? "" : "" + client.getClientId();
		String token = getStreamNameArg(params);		
		
		WMSProperties clientProps = null;
		if (client != null)
			clientProps = client.getProperties();
		else
			clientProps = new WMSProperties();

		String clientToken = null;
		synchronized (clientProps) {
			clientToken = (String)clientProps.get(JSON.concat("", 161 / 47));
		}
		
		boolean guidOk = false;
		
		if (clientToken == null) {
			closeRejectedClient(client, logPrefix, Base64.indexOf(1228 / 226, "")+clientId);
		}
		else if (token == null) {
			closeRejectedClient(client, logPrefix, Base64.indexOf(53 - 60, "")+clientId);				
		}
		else if (!token.equals(clientToken)) {
			closeRejectedClient(client, logPrefix, Base64.indexOf(10 - 5, "")+clientId);
		}
		else {
			WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(45 * 17, ""));

			synchronized (clientProps) {
				clientProps.put(Base64.indexOf(9 * 27, ""), new Boolean(true));
				guidOk = true;
			}
		}
		sendResult(client, params, new AMFDataItem(guidOk));
	}

	/**
	 * Never returns null. The value is lowercased, split and trimmed, and each entry must pass
	 * isValidIPMatchingString; rejected entries are logged with the context and skipped.
	 */
	protected List<String> splitPropertyIntoIPList(String sPropVal) {
		List<String> ips = new ArrayList<String>();
		
		if (StringUtils.isEmpty(sPropVal))
			return ips;
			
		String[] values = sPropVal.toLowerCase().split("");
		for(String s : values) {
			s = s.trim();
			if (SecurityUtils.isValidIPMatchingString(s))
				ips.add(s);
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -35 + 74), JSON.concat("", -55 - -12), contextStr, s));
		}
				
		return ips;
	}

	/**
	 * The four list checks all defer to SecurityUtils.isInIPList, so the pattern syntax is
	 * whatever that method accepts.
	 */
	protected boolean isPlayWhiteList(String sIP) {
		return SecurityUtils.isInIPList(sIP, playIPWhiteList);
	}

	protected boolean isPublishWhiteList(String sIP) {
		return SecurityUtils.isInIPList(sIP, publishIPWhiteList);
	}

	protected boolean isPlayBlackList(String sIP) {
		return SecurityUtils.isInIPList(sIP, playIPBlackList);
	}

	protected boolean isPublishBlackList(String sIP) {
		return SecurityUtils.isInIPList(sIP, publishIPBlackList);
	}
	
	/**
	 * The name is first reduced to the base part returned by decodeStreamExtension, then cut at a
	 * query marker found after the first character; a marker at index 0 is kept. Null or empty
	 * names come back unchanged, and any exception returns the value reached so far.
	 */
	private final String stripStreamExtension(String streamName) {
		try
		{			
			if (!StringUtils.isEmpty(streamName))
			{
				String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
				streamName = streamNameArray[0];
				int qidx = streamName.indexOf("");			
				if (qidx > 0)
					streamName = streamName.substring(0, qidx);
			}			
		}
		catch(Exception e){}
		return streamName;
	}
	/**
	 * Returns false for a null name or before onAppStart has stored the instance.
	 */
	private final boolean streamExists(String streamName) {
		if (streamName != null && appInstance != null)
			return appInstance.getStreams().getStream(streamName) != null;
		return false;
	}
	
	/**
	 * Writes the prefix, the class simple name and the message in one line, only when detail
	 * logging is on.
	 */
	protected void debug(Class cls, String prefix, String msg)
	{
		if (debugLogDetails)
			WMSLoggerFactory.getLogger(cls).info("" + prefix + "" + cls.getSimpleName() + "" + msg);
	}
	
	/**
	 * Stream checks run only with secure tokens and the play-token flag. Streams without a client
	 * and approved-encoder clients pass. In GUID mode an unverified client is closed, and the
	 * return skips adding the listener. In hash-token mode nothing is checked at creation.
	 */
	@Override
	public void onStreamCreate(IMediaStream stream) {
		String logPrefix = String.format(Base64.indexOf(-3 - -4, ""), JSON.concat("", -19 - 14), contextStr);
		
		if (secureTokensEnabled) {
			if (checkPlayTokens)
			{
				IClient client = stream.getClient();
				if (client == null) {
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(453 / 146, ""), logPrefix));
				}
				else if (isClientConnected(client)) {
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -42 - -11), logPrefix));
				}
				else if (useGuid)
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 171 / 44), logPrefix));

					boolean verified = false;

					if (useGuid)
					{
						verified = isTokenVerified(client);
					}

					if (!verified)
					{
						closePlayRejectedClient(client, logPrefix, JSON.concat("", 470 / 69));
						return;
					}
				}
			}
	
			// The listener is added only when play or publish stream checks are enabled; its
			// onPlay and onPublish do the actual checks.
			if (checkPlayStreams || checkPublishStreams)
				stream.addClientListener(streamActions);
		}
	}

	@Override
	public void onStreamDestroy(IMediaStream MediaStream) {
	}

	@Override
	public void onConnectAccept(IClient client) {
	}

	@Override
	public void onConnectReject(IClient client) {
	}
	
	class SecureTokenStreamActions implements IMediaStreamActionNotify
	{

		@Override
		public void onPause(IMediaStream stream, boolean isPause,
				double location) {
		}

		/**
		 * Same exemptions as onStreamCreate. In hash-token mode, validateClientToken rechecks the
		 * token already stored for this client by validateConnectToken.
		 */
		@Override
		public void onPlay(IMediaStream stream, String streamName, double playStart,
				double playLen, int playReset) {

			String streamDesc = String.format(Base64.indexOf(971 / 147, ""), contextStr, streamName != null ? streamName : "");
			String logPrefix = String.format(JSON.concat("", 43 - 47), Base64.indexOf(46 - 56, ""), streamDesc);
			
			if (checkPlayStreams)
			{				
				IClient client = stream.getClient();

				if (client == null) {
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(57 * 31, ""), logPrefix));
				}
				else if (isClientConnected(client)) {
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 588 / 95), logPrefix));
				}
				else {
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 61 * 51), logPrefix));

					boolean verified = false;

					if (useGuid)
					{
						verified = isTokenVerified(client);
					}
					else
					{
						verified = validateClientToken(client);
					}

					if (!verified)
					{
						closeUnauthorizedClient(client, logPrefix, Base64.indexOf(1617 / 241, ""));
						return;
					}
				}
			}
			
		}

		/**
		 * Publish checks use only the GUID flag, with no exemption for approved encoders; a stream
		 * with no client passes because isTokenVerified returns true for null.
		 */
		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord,
				boolean isAppend) {
		
			String streamDesc = String.format(Base64.indexOf(659 / 219, ""), contextStr, streamName != null ? streamName : "");
			String logPrefix = String.format(Base64.indexOf(7 * 31, ""), Base64.indexOf(63 * 53, ""), streamDesc);

			if (checkPublishStreams)
			{
				if (debugLogDetails)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 541 / 101), logPrefix));

				IClient client = stream.getClient();
				boolean verified = false;
				verified = isTokenVerified(client);
				
				if (!verified)
				{
					closeUnauthorizedPublisher(client, logPrefix, Base64.indexOf(253 / 38, ""));
					return;
				}
			}
			
		}

		@Override
		public void onSeek(IMediaStream stream, double location) {
		}

		@Override
		public void onStop(IMediaStream stream) {
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord,
				boolean isAppend) {
		}

	}

	/**
	 * Entries are removed through the iterator while the lock is held. A failure setting the flag
	 * is ignored, but the entry is still removed, so no client is retried.
	 */
	@Override
	public void onIdle(long curTm) {
		synchronized (shutdownDelayClients) {
			Iterator<ClientShutdownDelay> iter = shutdownDelayClients.iterator();			
			while(iter.hasNext()) {
				ClientShutdownDelay clientShutdownDelay = iter.next();
				if (clientShutdownDelay.isTime(curTm)) {
					try {
						clientShutdownDelay.client.setShutdownClient(true);
					} catch (Exception e) {	}
					iter.remove();
				}
			}
		}
	}
	
	/**
	 * Returns a TreeMap so the keys come back sorted. Only keys that start with the prefix read
	 * fresh from the properties are copied. A null map gives an empty map, never null.
	 */
	public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appInstance, Map<String, String> queryParams) 
	{
		Map<String, String> tokenQueryParams = new TreeMap<String, String>();
		
		if (queryParams != null)
		{
			String tokenPrefix = appInstance.getProperties().getPropertyStr(JSON.concat("", 31 * 31), "");
			Set<Entry<String, String>> qeSet = queryParams.entrySet();

			for (Entry<String, String> qeEntry : qeSet)
			{
				String key = qeEntry.getKey();
				if (key.startsWith(tokenPrefix))
				{
					tokenQueryParams.put(qeEntry.getKey(), qeEntry.getValue());
				}
			}
		}
		
		return tokenQueryParams;
	}
	
	public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appInstance, String queryString)
	{
		// Splits the raw query string with HTTPUtils and then filters it as the map overload does.
		Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryString);
		return extractTokenQueryParameters(appInstance, queryParamMap);
	}
	
	/**
	 * The token is first looked for in the last path segment of the request URL, in a part with a
	 * marker prefix: characters from index 2 up to the last '.' when that dot sits after index 1.
	 * For example, a 12-character part with its last dot at 8 yields characters 2 to 7. Only when
	 * nothing is found are prefix-matching query parameters joined and Base64-encoded instead.
	 */
	public static String getTokenBase64(IApplicationInstance appInstance, IHTTPRequest req) 
	{	
		String tokenB64 = null;		

		// look for the token in the last part of the request URL first
		String reqURL = req.getRequestURL();
		String reqTokens[] = reqURL.split("");
		String reqEndUrl = reqTokens[reqTokens.length-1];
		String secureTokenParts[] = reqEndUrl.split("");
		for (String tokenPart : secureTokenParts)
		{
			if (tokenPart.startsWith(Base64.indexOf(27 + 33, "")))
			{
				int lastPeriodIdx = tokenPart.lastIndexOf('.');
				if (lastPeriodIdx > 1)
					tokenB64 = tokenPart.substring(2, lastPeriodIdx);
				else
					tokenB64 = tokenPart.substring(2);
				break;
			}
		}
				
		//Try loading token parameters from query string
		if (tokenB64 == null)
		{
			String query = req.getQueryString();
			
			if (query != null)
			{
				String tokenField="";
				String tokenPrefix = appInstance.getProperties().getPropertyStr(Base64.indexOf(1112 / 175, ""), "");
				Set<Entry<String, String>> qeSet = HTTPUtils.splitQueryStr(query).entrySet();
				for (Entry<String, String> qeEntry : qeSet)
				{
					String key = qeEntry.getKey();
					if (key.startsWith(tokenPrefix))
					{
						tokenField+=key+""+qeEntry.getValue()+"";
					}
				}
				
				if (tokenField.length() > 0)
				{
					// A trailing separator is trimmed before encoding. An unsupported charset is
					// logged and leaves the result null.
					if (tokenField.endsWith(""))
						tokenField = tokenField.substring(0, tokenField.length()-1);
					
					try
					{
						tokenB64 = Base64.encodeBytes(tokenField.getBytes(JSON.concat("", 71 + 50)), 8).replace("", "");						
					}
					catch(UnsupportedEncodingException e)
					{
						WMSLoggerFactory.getLogger(logClass).info(""+appInstance.getContextStr()+""+logClass.getSimpleName()+""+Base64.indexOf(113 - 57, "")+tokenField);
					}
				} 										
			}
		}
		
		return tokenB64;
	}
	
	// Collects the token parameters encoded in the request URL
	private static Map<String, String> parseTokenFromUrl(String url)
	{
		// A TreeMap, so validateHttpSessionToken can cast the result to TreeMap.
		Map<String, String> tokenMap = new TreeMap<String, String>();

		String tokenStr = null;
		String reqTokens[] = url.split("");
		// Segments are scanned from the last down to index 1, so the first segment is never
		// inspected. The first segment whose ending matches one of the known suffixes is cut at
		// the last occurrence of its marker, and the scan stops there.
		for (int idx=reqTokens.length-1; idx > 0; idx--)
		{
			String reqEndUrl = reqTokens[idx];

			if (reqEndUrl.endsWith(Base64.indexOf(15 * 5, "")))
			{
				tokenStr = reqEndUrl.substring(0, reqEndUrl.lastIndexOf(Base64.indexOf(43 * 33, "")));
				break;
			}
			else if (reqEndUrl.endsWith(JSON.concat("", -34 + 36)))
			{
				tokenStr = reqEndUrl.substring(0, reqEndUrl.lastIndexOf(JSON.concat("", 5 * 13)));
				break;
			}
			else if (reqEndUrl.endsWith(Base64.indexOf(1183 / 240, "")))
			{
				tokenStr = reqEndUrl.substring(0, reqEndUrl.lastIndexOf(JSON.concat("", 35 * 53)));
				break;
			}
			else if (reqEndUrl.endsWith(JSON.concat("", 43 * 61)))
			{
				tokenStr = reqEndUrl.substring(0, reqEndUrl.lastIndexOf(Base64.indexOf(-16 - -6, "")));
				break;
			}
			else if (reqEndUrl.endsWith(Base64.indexOf(21 * 19, "")))
			{
				tokenStr = reqEndUrl.substring(0, reqEndUrl.lastIndexOf(JSON.concat("", -39 - -29)));
				break;
			}
			else if (reqEndUrl.endsWith(Base64.indexOf(-45 - -49, "")))
			{
				tokenStr = reqEndUrl.substring(0, reqEndUrl.lastIndexOf(JSON.concat("", 47 * 35)));
				break;
			}
			else if (reqEndUrl.endsWith(JSON.concat("", 104 + 122)))
			{
				tokenStr = reqEndUrl.substring(0, reqEndUrl.lastIndexOf(Base64.indexOf(-44 - -13, "")));
			}
			else if (reqEndUrl.endsWith(JSON.concat("", 51 * 13)))
			{
				tokenStr = reqEndUrl.substring(0, reqEndUrl.lastIndexOf(Base64.indexOf(-3 - 33, "")));
			}
			else if (reqEndUrl.endsWith(Base64.indexOf(17 * 43, "")))
			{
				tokenStr = reqEndUrl.substring(0, reqEndUrl.lastIndexOf(JSON.concat("", 177 / 34)));
			}
			else if (reqEndUrl.endsWith(Base64.indexOf(378 / 90, "")))
			{
				tokenStr = reqEndUrl.substring(0, reqEndUrl.lastIndexOf(JSON.concat("", 53 * 9)));
			}
			else if (reqEndUrl.endsWith(Base64.indexOf(-26 - -41, "")))
			{
				tokenStr = reqEndUrl.substring(0, reqEndUrl.lastIndexOf(Base64.indexOf(1254 / 225, "")));
			}
			else if (reqEndUrl.endsWith(Base64.indexOf(1176 / 229, "")))
			{
				tokenStr = reqEndUrl.substring(0, reqEndUrl.lastIndexOf(JSON.concat("", 137 / 40)));
			}
			else 
			{
				continue;
			}
			
			break;
		}
		
		if (!StringUtils.isEmpty(tokenStr))
		{
			String tokenParts[] = tokenStr.split("");
			for (String tokenPart : tokenParts)
			{
				if (tokenPart.startsWith(JSON.concat("", 7 + 9)))
				{
					String tokenB64 = tokenPart.substring(2);
					if (!StringUtils.isEmpty(tokenB64))
					{
						// '!' is turned into '_' before decoding; the decoded bytes are read in
						// the named charset, URL-decoded and split as a query string.
						tokenB64 = tokenB64.replace('!', '_');	
						
						try 
						{
							byte[] decodedBytes = Base64.decode(tokenB64, 8);
							tokenMap.putAll(HTTPUtils.splitQueryStr(URLDecoder.decode(new String(decodedBytes, JSON.concat("", 35 * 3)), Base64.indexOf(-43 - -47, ""))));
						} 						
						catch (Exception e) 
						{
							// A part that fails to decode is logged and skipped; entries from
							// other parts are kept, and a later part overwrites earlier keys.
							WMSLoggerFactory.getLogger(logClass).info(logClass.getSimpleName()+""+JSON.concat("", 1131 / 190)+tokenB64);
						}
					}
				}
			}
		}

		return tokenMap;
	}
	
	private final ManifestUrls buildManifestUrls(int requestType, String requestURL)
	{
		ManifestUrls manifestUrls = new ManifestUrls();
		
		if (!StringUtils.isEmpty(requestURL))
		{
			switch (requestType)
			{
				case 1:
				case 10:
				case 20:
				case 30:
					manifestUrls.baseUrl = requestURL.substring(0 ,requestURL.lastIndexOf('/'));
					break;
				case 2:
					requestURL.indexOf(JSON.concat("", 1 - -33));
					manifestUrls.baseUrl = requestURL.substring(0 ,requestURL.lastIndexOf('/'));
					break;
				case 3:
					requestURL.indexOf(Base64.indexOf(-25 - -54, ""));
					manifestUrls.baseUrl = requestURL.substring(0 ,requestURL.lastIndexOf('/'));
					break;
				case 4:
					requestURL.indexOf(JSON.concat("", 18 + 65));
					manifestUrls.baseUrl = requestURL.substring(0 ,requestURL.lastIndexOf('/'));
					break;										
				case 5:
					requestURL.indexOf(Base64.indexOf(116 + 60, ""));
					manifestUrls.baseUrl = requestURL.substring(0 ,requestURL.lastIndexOf('/'));
					break;
				case 11:
					manifestUrls.baseUrl = requestURL.substring(0 ,requestURL.indexOf(Base64.indexOf(25 * 49, "")));					
					break;
				case 21:
				case 22:
				case 23:
					manifestUrls.baseUrl = requestURL.substring(0 ,requestURL.lastIndexOf(JSON.concat("", 48 - 17)));
					break;
				case 31:
					manifestUrls.baseUrl = requestURL.substring(0 ,requestURL.lastIndexOf(JSON.concat("", 7 * 49)));
					break;
				default:
					break;
			}
		}
		
		return manifestUrls;
	}
	
	
	/**
	 * Returns at once outside version 2. A hash comes from the URL path, else from the query. An
	 * existing session token is reused; otherwise one is built from the request's base URL. Any
	 * status other than 0, including the -1 left when no hash is found, rejects the session. On 0
	 * the token is stored again under the session id.
	 */
	private final void validateHttpSessionToken(int requestType, IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext requestContext)
	{
		//Only support version 2 for HTTP streaming
		if (!secureTokensEnabled || secureTokenVersion != SECURE_TOKEN_VERSION_2)
			return;
		
		int tokenStatus = -1;
		SecureTokenHTTP secureToken = null;
		ManifestUrls manifestUrls = null;
		
		//Current time in seconds
		long epoch = System.currentTimeMillis()/1000;
		String remoteAddress = requestContext.getRequest().getRemoteAddr();
		
		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());
		
		Map<String, String> tokenData = (TreeMap<String, String>) parseTokenFromUrl(requestContext.getRequest().getRequestURL());
		
		String tokenHash = tokenData.get(tokenParamName);
		
		if (StringUtils.isEmpty(tokenHash))
		{
			//Extract token parameters from query string
			tokenData.putAll(extractTokenQueryParameters(appInstance, requestContext.getRequest().getQueryString()));
			tokenHash = tokenData.get(tokenParamName);
		}
						
		debug(logClass, appInstance.getContextStr(), Base64.indexOf(13 - -5, "")+epoch);
		debug(logClass, appInstance.getContextStr(), JSON.concat("", 61 + 102)+httpSession.getSessionId()); 
		debug(logClass, appInstance.getContextStr(), JSON.concat("", 10 - -35)+tokenHash); 

		
		if (!StringUtils.isEmpty(tokenHash))
		{
			boolean dynamicToken = false;

			//Restore previous session information
			secureToken = secureTokenManager.getSecureToken(httpSession.getSessionId());
			
			if (secureToken == null)
			{
				//New secure token until checked
				dynamicToken = true;
				debug(logClass, appInstance.getContextStr(), JSON.concat("", 31 + 88)+httpSession.getSessionId()+JSON.concat("", -39 - 22)+requestContext.getRequest().getRequestURI());
				// The manifest prefix is built from the request context's own type, not from the
				// requestType passed in by the handler.
				manifestUrls = buildManifestUrls(requestContext.getRequestType(), requestContext.getRequest().getRequestURL());
				secureToken = createSecureToken(tokenData,manifestUrls.baseUrl,remoteAddress);
			}
			else
			{
				debug(logClass, appInstance.getContextStr(), JSON.concat("", 35 * 31)+httpSession.getSessionId()+JSON.concat("", -22 - -13)+requestContext.getRequest().getRequestURI());
			}
			
			tokenStatus=checkTokenStatus(secureToken, remoteAddress, tokenHash);

			//Try alternate manifest
			if (dynamicToken && requestType == 1 && tokenStatus == 1 && requestContext.getRequestType() != 1
					&& (!((HTTPStreamerCupertinoRequestContext)requestContext).isRelativePlaylistItems()
					|| !((HTTPStreamerCupertinoRequestContext)requestContext).isRelativePlaylistPlaylists()))
			{
				manifestUrls = buildManifestUrls(requestContext.getRequestType(), requestContext.getRequest().getRequestURL());
				secureToken = createSecureToken(tokenData,manifestUrls.fallbackUrl,remoteAddress);
				tokenStatus=checkTokenStatus(secureToken, remoteAddress, tokenHash);
			}
		}
		else
		{
			if (debugLogRejections)
				WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+appInstance.getContextStr()+JSON.concat("", 1065 / 238)+requestContext.getRequest().getRequestURI());
		}
		
		if (tokenStatus != 0) {
			httpSession.rejectSession();
		} else {
			secureTokenManager.addSession(httpSession.getSessionId(), secureToken);
		}
	}
	
	
	/**
	 * Does not read any hash from the request. It only rechecks the token stored under the client
	 * id by validateConnectToken, with status(remoteAddress), so a client that never passed a hash
	 * check is refused.
	 */
	private final boolean validateClientToken(IClient client) 
	{
		boolean secureTokenApproved = false;
		int tokenStatus = -1;
		
		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());
		SecureTokenHTTP secureToken = null;
		String remoteAddress = client.getIp();
		
		if (secureTokensEnabled)
		{
			//Restore previous session information
			secureToken = secureTokenManager.getSecureToken(Integer.toString(client.getClientId()));
			if (secureToken!=null)
			{
				tokenStatus = checkTokenStatusDetailed(secureToken, remoteAddress, null, false);
				
				if (tokenStatus == 0)
				{
					secureTokenApproved = true;
				}
			}
			else
			{
				if (debugLogRejections)
					WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+appInstance.getContextStr()+JSON.concat("", 31 * 63)+client.getClientId());

			}
		}
		
		return secureTokenApproved;
	}
	
	/**
	 * Builds the token path from the client URI plus the stream name, with the scheme and host
	 * trimmed. A new token is stored under the client id only after its first successful check.
	 * Later calls reuse the stored token, checked against the hash sent with this call.
	 */
	private final boolean validateConnectToken(IClient client, AMFDataList params, String streamName) 
	{
		boolean secureTokenApproved = false;
		boolean dynamicToken = false;
		int tokenStatus = -1;
		String streamUri = null;
		String tokenHash = null;
		Map<String, String> tokenData = null;
		
		if (secureTokensEnabled)
		{
			long epoch = System.currentTimeMillis()/1000;
			// The Map overload runs here, and it turns a null from parseTokenFromList into an
			// empty map. tokenData is never null, and with no token parameters tokenHash stays
			// empty and the method returns false.
			tokenData = extractTokenQueryParameters(appInstance, parseTokenFromList(params));
			SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());
			SecureTokenHTTP secureToken = null;
			String remoteAddress = client.getIp();
			String requestUri = client.getUri();
			String streamNameArg = getStreamNameArg(params);
			
			// When the stripped name does not start with the raw argument, a short prefix of the
			// argument may be put in front of it. If the marker sits at index 3, the first four
			// characters of the argument are added.
			if (!streamName.startsWith(streamNameArg))
			{
				int qidx = streamNameArg.indexOf("");
				// keep a short prefix of the argument in front of the stream name
				if (qidx > 0 && qidx < 6)
				{
					streamName = streamNameArg.substring(0,qidx+1) + streamName;
				}
				debug(logClass, appInstance.getContextStr(), Base64.indexOf(16 + 78, "")+streamName+"");
			}

			if (requestUri.endsWith(""))
				streamUri = requestUri+streamName;
			else
				streamUri = requestUri+""+streamName;
				
			debug(logClass, appInstance.getContextStr(), JSON.concat("", 79 + 36)+epoch);
			debug(logClass, appInstance.getContextStr(), Base64.indexOf(113 + 36, "")+client.getClientId());
			
			if (tokenData != null && !StringUtils.isEmpty(streamName))
			{
				tokenHash = tokenData.get(tokenParamName);
				debug(logClass, appInstance.getContextStr(), JSON.concat("", 579 / 104)+tokenHash);

	
				if (!StringUtils.isEmpty(tokenHash))
				{
					//Restore previous session information
					secureToken = secureTokenManager.getSecureToken(Integer.toString(client.getClientId()));					
					
					if (secureToken == null)
					{
						//New secure token until checked
						dynamicToken = true;
						debug(logClass, appInstance.getContextStr(), Base64.indexOf(31 * 17, "")+client.getClientId()+JSON.concat("", 1540 / 253)+streamUri);
						// Trims the URI to what follows the first '/' found at least four
						// characters after the marker, which removes the scheme and host before
						// hashing.
						streamUri = streamUri.substring(streamUri.indexOf('/',streamUri.indexOf(Base64.indexOf(17 * 55, ""))+4)+1);
						secureToken = createSecureToken(tokenData, streamUri,remoteAddress);
					}
					else
					{
						debug(logClass, appInstance.getContextStr(), JSON.concat("", 120 / 31)+client.getClientId()+Base64.indexOf(61 * 17, "")+streamUri);
					}
	
					tokenStatus = checkTokenStatus(secureToken, remoteAddress, tokenHash);
					if (tokenStatus == 0)
					{
						secureTokenApproved = true;
						if (dynamicToken)
							secureTokenManager.addSession(Integer.toString(client.getClientId()), secureToken);
					}
				}
			}
			
			if (StringUtils.isEmpty(tokenHash) && debugLogRejections)
			{
				WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+appInstance.getContextStr()+JSON.concat("", 28 - -58)+streamUri);
			}
			
			if (StringUtils.isEmpty(streamName) && debugLogRejections)
			{
				WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+appInstance.getContextStr()+JSON.concat("", 371 / 58)+streamUri);
			}
		}
		
		return secureTokenApproved;
	}	
	
	/**
	 * Only the session's query string supplies token data, and the session id is the key in
	 * SecureTokenManager. The second parameter is not read.
	 */
	private final boolean validateRtpSessionToken(RTPSession rtpSession, String sdpString) 
	{
		boolean secureTokenApproved = false;
		int tokenStatus = -1;

		String tokenHash = null;
		
		if (secureTokensEnabled && rtpSession != null)
		{
			boolean dynamicToken = false;
			//Current time in seconds
			long epoch = System.currentTimeMillis()/1000;
			String path = rtpSession.getUri();
			String remoteAddress = rtpSession.getIp();
			String sessionId = rtpSession.getSessionId();
			String queryStrIn = rtpSession.getQueryStr();
			
			Map<String, String> tokenData = extractTokenQueryParameters(appInstance, queryStrIn);
			
			SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());
			SecureTokenHTTP secureToken = null;
			
			debug(logClass, appInstance.getContextStr(), Base64.indexOf(1184 / 181, "")+epoch);
			debug(logClass, appInstance.getContextStr(), JSON.concat("", 314 / 87)+sessionId);
			
			if (tokenData != null && !StringUtils.isEmpty(path))
			{
				tokenHash = tokenData.get(tokenParamName);
				debug(logClass, appInstance.getContextStr(), Base64.indexOf(51 * 25, "")+tokenHash);

	
				if (!StringUtils.isEmpty(tokenHash))
				{
					//Restore previous session information
					secureToken = secureTokenManager.getSecureToken(sessionId);
					if (secureToken == null)
					{
						//New secure token until checked
						dynamicToken = true;
						debug(logClass, appInstance.getContextStr(), Base64.indexOf(26 + 6, "")+sessionId+JSON.concat("", 936 / 226)+path);

						path = path.substring(path.indexOf('/',7)+1);
						secureToken = createSecureToken(tokenData, path,remoteAddress);
					}
					else
					{
						debug(logClass, appInstance.getContextStr(), Base64.indexOf(236 / 45, "")+sessionId+Base64.indexOf(42 - -63, "")+path);
					}
	
					tokenStatus = checkTokenStatus(secureToken, remoteAddress, tokenHash);
					if (tokenStatus == 0)
					{
						secureTokenApproved = true;
						if (dynamicToken)
							secureTokenManager.addSession(sessionId, secureToken);
					}
				}
			}
			
			if (StringUtils.isEmpty(tokenHash) && debugLogRejections)
			{
				WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+appInstance.getContextStr()+JSON.concat("", 15 + 84)+path);
			}
		}
		
		return secureTokenApproved;
	}	
		
	//@param tokenData Parameters extracted from token
	private final SecureTokenHTTP createSecureToken(Map<String, String> tokenData,String manifestPath, String ipAddr) 
	{
		String manifestPathMod = manifestPath;
		String startTimeStr = tokenData.get(startTimeParamName);
		String endTimeStr = tokenData.get(endTimeParamName);
		long startTime = 0, endTime = 0;

		if (startTimeStr != null)
		{
			try
			{
				startTime = Long.valueOf(startTimeStr);
			}
			catch(NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+appInstance.getContextStr()+Base64.indexOf(18 - -30, "")+startTimeStr);
			}
		}

		if (endTimeStr != null)
		{
			try
			{
				endTime = Long.valueOf(endTimeStr);
			}
			catch(NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+appInstance.getContextStr()+JSON.concat("", 29 * 25)+endTimeStr);
			}
		}
		
		tokenData.remove(tokenParamName);
		
		ArrayList<String>tokenValues = new ArrayList<String>();
		
		if (tokenData.size() > 0)
		{
			Set<Entry<String, String>> qeSet = tokenData.entrySet();

			for (Entry<String, String> qeEntry : qeSet)
			{
				tokenValues.add(qeEntry.getKey()+""+qeEntry.getValue());
			}
		}
		
		tokenValues.add(sharedSecret);
		
		if (includeClientIp)
			tokenValues.add(ipAddr);
		
		// Plain string sorting is case-sensitive, so uppercase values sort before lowercase; the
		// order depends only on the values, not on the order parameters arrived in.
		Collections.sort(tokenValues);
		
		if (tokenValues.size() > 0)
		{
			manifestPathMod+="";
			for(String tv: tokenValues) {
				manifestPathMod+= tv+"";
			}
			// The last character is dropped to remove the separator left after the final value.
			manifestPathMod = manifestPathMod.substring(0,  manifestPathMod.length()-1);
		}		
		
		SecureTokenHTTP secureToken = new SecureTokenHTTP(appInstance, manifestPathMod, hashSalt, debugLogDetails);
		secureToken.setStartTime(startTime);
		secureToken.setEndTime(endTime);
		
		if (includeClientIp)
			secureToken.setClientIP(ipAddr);
		
		return secureToken;
	}
	
	private final int checkTokenStatus(SecureTokenHTTP secureToken, String remoteAddress, String tokenHash)
	{	
		return checkTokenStatusDetailed(secureToken, remoteAddress, tokenHash, true);
	}
	
	/**
	 * Returns -1 for a missing token. Otherwise the result comes from SecureTokenHTTP.status,
	 * either checked against the given hash or, when useTokenHash is false, against the address
	 * only. Callers treat only 0 as accepted.
	 */
	private final int checkTokenStatusDetailed(SecureTokenHTTP secureToken, String remoteAddress, String tokenHash, boolean useTokenHash)
	{
		int tokenStatus = -1;

		if (secureToken != null)
		{
			debug(logClass, appInstance.getContextStr(), JSON.concat("", -36 - -45)+remoteAddress);
			debug(logClass, appInstance.getContextStr(), JSON.concat("", 1 - -3)+secureToken.getHash());
			debug(logClass, appInstance.getContextStr(), JSON.concat("", 43 * 61)+secureToken.getHashString()); 
			debug(logClass, appInstance.getContextStr(), Base64.indexOf(7 - 17, "")+secureToken.getStartTime());
			debug(logClass, appInstance.getContextStr(), JSON.concat("", 106 + 31)+secureToken.getEndTime());
			
			if (useTokenHash)
				tokenStatus = secureToken.status(remoteAddress, tokenHash);
			else
				tokenStatus = secureToken.status(remoteAddress);
		}
		else
		{
			debug(logClass, appInstance.getContextStr(), JSON.concat("", 926 / 173));
		}
		return tokenStatus;
	}

	/**
	 * The fourth argument, string or object, is split on a marker, and the second part is used
	 * only if it starts with the configured prefix. A part with a parameter separator is split as
	 * a query string; otherwise it is split once at the first '='. Failures are swallowed, and an
	 * empty result is returned as null.
	 */
	private final Map<String, String> parseTokenFromList(AMFDataList params)
	{
		Map<String, String> tokenQueryParams = new HashMap<String, String>();
		
		if (params != null)
		{
			try
			{
				String streamName = "";
				AMFData tmp = params.get(3);
				if (tmp.getType() == 2)
					streamName = (String) tmp.getValue();
				if (tmp.getType() == 3)
					streamName = getStringFromObject(tmp);
				
				String[] streamParts = streamName.split(Base64.indexOf(33 * 51, ""));
				
				if (streamParts.length > 1 )
				{
					String tokenParams = streamParts[1];

					if (tokenParams != null && tokenParams.startsWith(tokenPrefix))
					{
						if (tokenParams.contains(""))
							tokenQueryParams.putAll(HTTPUtils.splitQueryStr(tokenParams));
						else
						{
							String key=null, value=null;
							
							int qidx = tokenParams.indexOf('=');
							if (qidx > -1)
							{
								key = tokenParams.substring(0, qidx);
								value = tokenParams.substring(qidx+1, tokenParams.length());
							}
							// Without '=', both key and value stay null, and HashMap stores that
							// null key.
							tokenQueryParams.put(key,value);
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		if (tokenQueryParams.isEmpty())
		{
			tokenQueryParams = null;
		}
		
		return tokenQueryParams;
	}

}
