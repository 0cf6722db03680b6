/*
 * Runs the client side of an RTSP exchange over a MINA IoSession to learn a remote stream's tracks
 * and then start it. doConnect opens the connection, and onOpen sends the first request. onMessage
 * turns incoming bytes, plain or mixed with binary channel frames, into responses, and
 * handleResponse matches them by CSeq against pendingRequests. handleRequestResponse then chains
 * each next step, from a follow-up request, through a request whose body is split into RTSPTrack
 * line groups, to one request per track, until buildSdpData publishes sdpData and arms
 * keep-alives. sessionStart, doIdle and close then start the stream, ping it and tear it down. The
 * cSeq, pendingRequests, sessionId and authInfo state is shared by all of these and is guarded by
 * the instance monitor.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Initial validationFrequency. buildSdpData uses it as the ping interval when the server
	 * reported no session timeout.
	 */
	public static final int DEFAULT_RTSPVALIDATIONFREQUENCY = 15000;
	public static final boolean DEFAULT_RTSPFILTERUNKNOWNTRACKS = false;
	public static final boolean DEFAULT_RTSPSTREAMVIDEOTRACK = true;
	public static final boolean DEFAULT_RTSPSTREAMAUDIOTRACK = true;
	public static final boolean DEFAULT_RTSPREMOVEUSERINFO = true;

	/**
	 * Minimum size of the accumulation buffer that decodeMessage allocates. A larger first chunk
	 * gets a buffer of exactly its own length.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * Command names. The constructor stores a lower-cased copy of each one in lowerCaseCommands.
	 */
	public static final String RTSP_COMMANDS[] =
		{ 
			Base64.indexOf(117 - 23,""), 
			com.lanteza.util.JSON.concat("",112 - 104), 
			Base64.indexOf(777 / 203,""), 
			com.lanteza.util.JSON.concat("",24 + 99), 
			com.lanteza.util.JSON.concat("",16 - 26), 
			Base64.indexOf(3 + 27,""), 
			Base64.indexOf(-9 - 60,""), 
			com.lanteza.util.JSON.concat("",45 * 7), 
			com.lanteza.util.JSON.concat("",595 / 163), 
			com.lanteza.util.JSON.concat("",45 * 49), 
			com.lanteza.util.JSON.concat("",97 - 66)
		};  
	
    /**
     * Credentials and challenge values kept from a 401 reply when resendAuthHeader is set. While
     * authInfo is non-null, every later request gets an authorization value from getResponse. For
     * the basic scheme only basicHeaderValue is filled; for digest the remaining fields are
     * filled.
     */
    class AuthInfo 
    {
    	String command = null;
    	String uri = null;
        String username = null;
        String password = null;
        String realm = null;
        String nonce = null;
        String qop = null;
        String nonceCount = null;
        String clientNonce = null;
        String basicHeaderValue = null;
        
	    /**
	     * Returns the stored basic value unchanged when there is one. Otherwise it recomputes a
	     * digest answer for this command and target. uri is rebuilt from target with the user info
	     * dropped, because the URI constructor is given null for it. It is the whole URI when
	     * authUseFullUri is set and only the path otherwise; if target fails to parse, uri keeps
	     * its previous value. nonceCount comes from the outer nonceCounter, which the 401 handling
	     * also uses and which advances on each call, so successive digests carry rising counts.
	     */
	    public String getResponse(String command, String target)
	    {
	    	String data = "";
	    	if (basicHeaderValue != null)
	    	{
	    		data = basicHeaderValue;
	    	}
	    	else
	    	{
	            try
	            {
	            	URI u = new URI(target);
	            	URI uri1 = new URI(u.getScheme(),null,u.getHost(),u.getPort(),u.getPath(),u.getQuery(),u.getFragment());
	            	if (authUseFullUri)
	            		uri = uri1.toString();
	            	else
	            		uri = u.getPath();
	            }
	            catch(Exception e)
	            {
	            }
	    		
	    		nonceCount = ""+nonceCounter;
	        	while(nonceCount.length() < 8)
	        		nonceCount = "" + nonceCount;
	        	
	        	nonceCounter++;
	    		
	    		this.command = command;
	    		// The digest depends on command and uri, so it is recomputed for each request
	    		// rather than cached with the other fields.
	    		String response = MD5DigestUtils.generateAuth(command, uri, username, password, realm, nonce, qop, nonceCount, clientNonce);
	    		
	            data += Base64.indexOf(35 - 53,"") + username + "";
	            data += Base64.indexOf(509 / 142,"") + realm + "";
	            data += com.lanteza.util.JSON.concat("",-45 - -35) + nonce + "";
	            data += com.lanteza.util.JSON.concat("",500 / 121) + uri + "";
	            // The qop-related fields are added only when the challenge carried qop, matching
	            // how the 401 handling builds its first answer.
	            if(qop != null)
	            {
	                    data += Base64.indexOf(20 + 58,"") + qop + "";
	                    data += Base64.indexOf(41 * 31,"") + nonceCount;
	                    data += com.lanteza.util.JSON.concat("",287 / 91) + clientNonce + "";
	            }

	            data += com.lanteza.util.JSON.concat("",1 + 126) + response + "";
	            
	            data = Base64.indexOf(53 + 31,"") + data;

	    	}
	    	
	    	return data;
	    }
    }	    

	/**
	 * A slice of a received frame or of a built sender report, plus the handler that should
	 * receive it. Decoding queues these in pendingInterleaved while holding the worker's monitor.
	 * onMessage hands them to their handlers only after that lock is released. buffer references
	 * the decoded array without copying it.
	 */
	class PenndingInterleaveMessage 
	{
		byte[] buffer = null;
		int offset = 0;
		int length = 0; 
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * Routing entry for one interleaved channel. firstPacket makes decodeMessageInterleaved log
	 * the first frame seen on each channel once.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}

	/**
	 * One track from the session description. lines holds its description lines in order, trackId
	 * its control URL, and transport the header returned for its per-track request. The port,
	 * address and multicast fields start from the description. parseTransport overwrites any of
	 * them whose option is present in transport.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		private boolean parsed = false;
		private int clientPort = 0; 
		private int clientCPort = 0;
		private int serverPort = 0;
		private int serverCPort = 0;
		private long ssrc = 0;
		private String ssrcString = null;
		private String destination = null;
		private String source = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		/**
		 * Set from the first transport option to 2 or 1, depending on which marker it contains.
		 * The second check wins when both match, and the value stays 0 when neither does.
		 */
		private int transportType = 0;
		private String targetUrl = null;
		
		/**
		 * Splits transport into options, matches each one by prefix and stores the text after its
		 * separator. Port options hold a pair that is parsed into two ints; if the second half
		 * fails, the first has already been stored. The interleaved option reuses clientPort and
		 * clientCPort for its channel pair, and is skipped with a warning when transportType is 2.
		 * Any exception is logged, but parsed is still set, so a bad header is parsed once and not
		 * retried.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] transportOptions = transport.split(com.lanteza.util.JSON.concat("",27 - 46));
					if (transportOptions.length > 0)
					{
						String prot = transportOptions[0].trim();
						
						if (prot.indexOf(com.lanteza.util.JSON.concat("",173 / 34)) >= 0)
							transportType = 2;
						
						if (prot.indexOf(com.lanteza.util.JSON.concat("",1440 / 214)) >= 0)
							transportType = 1;
					}
					
					for(int i = 0; i < transportOptions.length; i++)
					{
						String transportOption = transportOptions[i].trim();
						if (transportOption.equalsIgnoreCase(com.lanteza.util.JSON.concat("",549 / 83)))
						{
							multicast = true;
						} 
						else if (transportOption.startsWith(com.lanteza.util.JSON.concat("",-43 - -18)))
						{
							int ssrcIndex = transportOption.indexOf("");
							if (ssrcIndex < 0)
								ssrcIndex = transportOption.indexOf("");
							
							if (ssrcIndex >= 0)
							{
								ssrcString = transportOption.substring(ssrcIndex+1);
								// The SSRC is read as hex. When decoding returns null, ssrc stays
								// 0 and buildSdpData adds no SSRC line for the track.
								byte[] ssrcNum = BufferUtils.decodeHexString(ssrcString);
								if (ssrcNum != null)
								{
									this.ssrc = BufferUtils.byteArrayToLong(ssrcNum, 0, ssrcNum.length);
								}
							}
						}					
						else if (transportOption.startsWith(com.lanteza.util.JSON.concat("",7 + 28)))
						{
							int destinationIndex = transportOption.indexOf("");
							if (destinationIndex < 0)
								destinationIndex = transportOption.indexOf("");
							
							if (destinationIndex >= 0)
							{
								destination = transportOption.substring(destinationIndex+1);
								
							}
						}					
						else if (transportOption.startsWith(com.lanteza.util.JSON.concat("",5 + 91)))
						{
							int sourceIndex = transportOption.indexOf("");
							if (sourceIndex < 0)
								sourceIndex = transportOption.indexOf("");
							
							if (sourceIndex >= 0)
							{
								source = transportOption.substring(sourceIndex+1);
							}
						}					
						else if (transportOption.startsWith(com.lanteza.util.JSON.concat("",61 * 39)))
						{
							int modeIndex = transportOption.indexOf("");
							if (modeIndex < 0)
								modeIndex = transportOption.indexOf("");
							
							if (modeIndex >= 0)
							{
								mode = transportOption.substring(modeIndex+1);
							}
						}					
						else if (transportOption.startsWith(Base64.indexOf(745 / 190,"")))
						{
							int clientPortIndex = transportOption.indexOf("");
							if (clientPortIndex < 0)
								clientPortIndex = transportOption.indexOf("");
							
							if (clientPortIndex >= 0)
							{
								String clientPortStr = transportOption.substring(clientPortIndex+1);
								int ccSep = clientPortStr.indexOf("");
								if (ccSep >= 0)
								{
									String p1 = clientPortStr.substring(0,ccSep);
									String p2 = clientPortStr.substring(ccSep+1);
									try
									{
										clientPort = Integer.parseInt(p1);
										clientCPort = Integer.parseInt(p2);
									}
									catch(Exception e)
									{
										
									}
								}
							}
						}					
						else if (transportOption.startsWith(com.lanteza.util.JSON.concat("",40 - 11)))
						{
							int serverPortIndex = transportOption.indexOf("");
							if (serverPortIndex < 0)
								serverPortIndex = transportOption.indexOf("");
							
							if (serverPortIndex >= 0)
							{
								String serverPortStr = transportOption.substring(serverPortIndex+1);
								int ccSep = serverPortStr.indexOf("");
								if (ccSep >= 0)
								{
									String p1 = serverPortStr.substring(0,ccSep);
									String p2 = serverPortStr.substring(ccSep+1);
									try
									{
										serverPort = Integer.parseInt(p1);
										serverCPort = Integer.parseInt(p2);
									}
									catch(Exception e)
									{
										
									}
								}
							}
						}					
						else if (transportOption.startsWith(Base64.indexOf(25 + 55,"")))
						{
							if (transportType == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.indexOf(1081 / 237,"")+transport);
								continue;
							}
							
							int interleavedIndex = transportOption.indexOf("");
							if (interleavedIndex < 0)
								interleavedIndex = transportOption.indexOf("");
							
							if (interleavedIndex >= 0)
							{
								String interleavedStr = transportOption.substring(interleavedIndex+1);
								int ccSep = interleavedStr.indexOf("");
								if (ccSep >= 0)
								{
									String p1 = interleavedStr.substring(0,ccSep);
									String p2 = interleavedStr.substring(ccSep+1);
									try
									{
										clientPort = Integer.parseInt(p1);
										clientCPort = Integer.parseInt(p2);
									}
									catch(Exception e)
									{
										
									}
								}
							}
						}					
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",444 / 138),e);
			}
			parsed = true;
		}

		/**
		 * Unlike the other getters, this one does not trigger parseTransport, so it returns null
		 * until one of them has run.
		 */
		public String getSSRCStr()	{ return ssrcString; }
		
		/**
		 * Each getter parses transport lazily on first use, and parseTransport sets parsed even
		 * when transport is still null. If a getter runs before the per-track reply has stored its
		 * header, only description values are returned, and that header is not read afterwards.
		 */
		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}
		
		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}
		
		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;		}
		
		public int getServerPort()
		{
			if (!parsed)
				parseTransport();
			return serverPort;
		}
		
		public int getServerCPort()
		{
			if (!parsed)
				parseTransport();
			return serverCPort;		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}

		public String getSource()
		{
			if (!parsed)
				parseTransport();
			return source;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}

		/**
		 * Returns the TTL taken from the session description. parseTransport does not change it.
		 */
		public int getTTL()
		{
			return ttl;
		}

	}

	private IApplicationInstance application = null;
	private String sdpData = null;
	private String responseBody = null;
	private String url = null;
	private String targetUrl = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;
	/**
	 * Sequence number for the next outgoing request. Requests that expect a matched reply are
	 * stored in pendingRequests under this value before it is incremented.
	 */
	private int cSeq = 1;
	/**
	 * Accumulation buffer for decodeMessage. Bytes from pendingStart to pendingEnd have been
	 * received but not yet framed, and the buffer is null when nothing is pending.
	 */
	private byte[] pendingBytes = null;
	private int pendingEnd = 0;
	private int pendingStart = 0;
	/**
	 * Requests awaiting a reply, keyed by their CSeq. handleResponse looks entries up here and
	 * removes older ones downward from the matched number.
	 */
	private TreeMap<Integer,RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer,RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Control URLs of the tracks chosen from the description, in description order. nextTrackIndex
	 * walks through it one per-track request at a time.
	 */
	private List<String> trackIds = new ArrayList<String>();
	private Map<String,RTSPTrack> tracksById = new HashMap<String,RTSPTrack>();
	private int nextTrackIndex = 0;
	private String sessionId = null;
	private int sessionTimeout = 0;
	private int validationFrequency = DEFAULT_RTSPVALIDATIONFREQUENCY;
	private boolean filterUnknownTracks = DEFAULT_RTSPFILTERUNKNOWNTRACKS;
	private boolean removeUserInfo = DEFAULT_RTSPREMOVEUSERINFO;
	private String bindIpAddress = null;
	private int blockSize = 0;
	/**
	 * First port of each UDP pair taken from the RTPContext for per-track requests. close returns
	 * every pair and clears the list.
	 */
	private List<Integer> acquiredPorts = new ArrayList<Integer>();
	private Set<String> lowerCaseCommands = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * Starts at -1, which keeps doIdle from pinging until buildSdpData has run and stamped the
	 * time.
	 */
	private long lastPingTime = -1;
	private int pingInterval = 30000;
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean urlDecodeAuthentication = true;
	private boolean authUseFullUri = false;
	/**
	 * Unconsumed tail of the last interleaved read. It is prepended to the next buffer.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Counts the per-track requests sent in mode 1. Track n asks for channels 2n and 2n+1.
	 */
	private int interleaveChannelIndex = 0;
	private RTPSession rtpSession = null;
	/**
	 * Maps channel numbers to handlers and is filled by sessionStart in mode 1. Frames on channels
	 * missing from this map are dropped.
	 */
	private Map<Integer,TrackHolder> interleavedTracks = new HashMap<Integer,TrackHolder>();
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	private String contentBaseUrl = null;
	private boolean debugLogging = false;
	private int nonceCounter = 1;						// used for Digest authentication
	private boolean resendAuthHeader = true;			// if true we'll prebuild the authentication header and resend it with every command
	private AuthInfo authInfo = null;
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	/**
	 * In mode 1, media travels as interleaved frames on this connection. In mode 2 it uses UDP
	 * port pairs or multicast. The mode decides how onMessage decodes, how per-track requests are
	 * built and how buildSdpData rewrites each track.
	 */
	private int transportMode = 2;
	private int reconnectWaitTime = 3000; 
	private MediaCaster mediaCaster = null;
	private boolean streamVideoTrack = DEFAULT_RTSPSTREAMVIDEOTRACK;
	private boolean streamAudioTrack = DEFAULT_RTSPSTREAMAUDIOTRACK;
	/**
	 * Maps each per-track request URL back to its track id, so an RTP info entry that names that
	 * URL can find its track.
	 */
	private Map<String,String> trackUrlToId = new HashMap<String,String>();
	private String keepAliveCommand = Base64.indexOf(-16 - -17,"");
	private String userHeaders = null;
	/**
	 * Extra headers parsed from userHeaders and added to each request.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	private boolean sendMagicNumber = false;
	/**
	 * Makes doIdle send the marker bytes only once for this worker.
	 */
	private boolean magicNumberSent = false;
	private boolean logConnectionRequests = true;

	public void setLogConnectionRequestsAndFailures(boolean logConnectionRequests)
	{
		this.logConnectionRequests = logConnectionRequests;
	}
	
	/**
	 * Settings are applied in layers. The field defaults come first, then the application's media
	 * caster properties, loaded into a context of their own. Next come the caster's transport mode
	 * and a boolean property (useTCP) that forces mode 1 when true and mode 2 when false. The
	 * caller's context is applied last. debugLogging is also switched on when the logger has debug
	 * enabled, after both contexts, so a context cannot turn it off in that case.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance application, RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		this.provider = provider;
		this.application = application;
		
		this.mediaCaster = provider.getMediaCaster();
		
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		
		WMSProperties props = application.getMediaCasterProperties();
		if (props != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext propsContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			propsContext.loadSettings(props);		
			applyContext(propsContext);
			
			if (mediaCaster instanceof RTPMediaCaster)
			{
				transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			}

			if (props.containsKey(com.lanteza.util.JSON.concat("",49 * 49)))
			{
				boolean useTCP = props.getPropertyBoolean(Base64.indexOf(74 - 17,""), false);
				if (useTCP)
					transportMode = 1;
				else
					transportMode = 2;
			}

		}

		applyContext(context);

		// instanceof is true whenever mediaCaster is non-null, so the reconnect wait is passed to
		// any caster that is present.
		if (mediaCaster instanceof MediaCaster)
		{
			mediaCaster.setReconnectWaitTime(reconnectWaitTime);
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			debugLogging = true;
		
		for(int i = 0; i < RTSP_COMMANDS.length; i++)
			lowerCaseCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}
	
	/**
	 * Each setting's get receives the current field value, and the result is assigned back in
	 * place, so a second call layers its context over the first. The headers map is cleared and
	 * rebuilt from userHeaders on each call. Headers from an earlier context therefore survive
	 * only if userHeaders still names them.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{ 
		if (context == null)
			return;
		
		reconnectWaitTime = context.reconnectWaitTime.get(reconnectWaitTime);
		transportMode = context.rtpTransportMode.get(transportMode);
		validationFrequency = context.rtspValidationFrequency.get(validationFrequency);
		bindIpAddress = context.rtspBindIpAddress.get(bindIpAddress);
		blockSize = context.rtspBlockSize.get(blockSize);
		useContentBase = context.rtspUseContentBase.get(useContentBase);
		filterUnknownTracks = context.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debugLogging = context.debugRTSPSession.get(debugLogging);
		urlDecodeAuthentication = context.rtspURLDecodeAuthentication.get(urlDecodeAuthentication);
		removeUserInfo = context.rtspRemoveUserInfo.get(removeUserInfo);
		authUseFullUri = context.rtspAuthenticationUseFullURI.get(authUseFullUri);
		resendAuthHeader = context.rtspResendAuthenticationHeader.get(resendAuthHeader);
		streamVideoTrack = context.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = context.rtspStreamAudioTrack.get(streamAudioTrack);
		defaultAudioRtpMap = context.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = context.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
		
		keepAliveCommand = context.rtspKeepAliveCommand.get(keepAliveCommand);
		userHeaders = context.rtspUserHeaders.get(userHeaders);
		sendMagicNumber = context.rtspSendMagicNumber.get(sendMagicNumber);
		
		//update expanded headers Map
		headers.clear();
		if (userHeaders != null)
		{
			Map<String, String> expandedHeaders = HTTPUtils.expandHTTPHeadersStr(userHeaders);
			if (expandedHeaders != null)
				headers.putAll(expandedHeaders);
		}
	}
	
	/**
	 * Writes at debug level when that is enabled and at info level otherwise. Output requested
	 * through debugLogging is therefore visible even without debug logging turned on.
	 */
	public void logDebug(String msg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}

	public void logDebug(WMSLogger logger, String msg)
	{
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}

	/**
	 * Sends one keep-alive request using keepAliveCommand against targetUrl. It is recorded in
	 * pendingRequests like any other request, so its reply passes through handleRequestResponse
	 * and also clears older pending entries. Failures, including a null session, are logged and
	 * not rethrown.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest pingReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			pingReq.addHeaders(headers);
			pingReq.setCommand(keepAliveCommand);
			pingReq.setTarget(targetUrl);
			pingReq.setCSeq(cSeq);
			
			if (authInfo != null)
				pingReq.addHeader(com.lanteza.util.JSON.concat("",111 + 96),authInfo.getResponse(pingReq.getCommand(), pingReq.getTarget()));
			
			if (sessionId != null)
			{
				pingReq.addHeader(Base64.indexOf(13 * 13,""), sessionId);
			}
	
			pendingRequests.put(new Integer(cSeq),pingReq);
			cSeq++;
			
			provider.rtspMessageHook(pingReq);
			
			byte[] msgBytes = pingReq.getMessage();
		
			if (debugLogging)
				logDebug(Base64.indexOf(705 / 210,"")+pingReq.getCommand());
			
			session.write(ByteBuffer.wrap(msgBytes));
			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",77 - 1),e);			
		}

	}
	
	/**
	 * Clears authInfo so that credentials from an earlier connection are not reused. It then sends
	 * the first request, marked as initialReq, which handleRequestResponse checks before chaining
	 * the follow-up. The session is registered with the singleton even if sending fails. The
	 * session field itself is assigned by doConnect, not here.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized(this)
			{
				authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.addHeaders(headers);
				req.setCommand(Base64.indexOf(679 / 138,""));
				req.setTarget(targetUrl);
				req.setCSeq(cSeq);
				req.setInitialReq(true);
				
				pendingRequests.put(new Integer(cSeq),req);
				cSeq++;
				
				provider.rtspMessageHook(req);

				byte[] msgBytes = req.getMessage();
				if (debugLogging)
					logDebug(com.lanteza.util.JSON.concat("",37 - 10)+req.getCommand()+""+targetUrl+"\n"+req.toString());
				session.write(ByteBuffer.wrap(msgBytes));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.indexOf(400 / 100,""),e);
		}
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl,session);
	}

	/**
	 * Nulling session stops doIdle and makes sessionStart return early. The singleton entry is
	 * removed using the session passed in.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			this.session = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(com.lanteza.util.JSON.concat("",-67 + 92));		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl,session);
	}
	
	/**
	 * processing and incomingQueue are guarded by messageLock and turn onMessage into a drain run
	 * by a single caller at a time.
	 */
	private boolean processing = false;
	private Object messageLock = new Object();
	private List<ByteBuffer> incomingQueue = new ArrayList<ByteBuffer>();
	/**
	 * The first caller that finds processing false becomes the drainer and handles buffers in
	 * arrival order until the queue is empty. Concurrent callers only enqueue and return. Each
	 * buffer is decoded while holding this worker's monitor. In mode 1, the queued interleaved
	 * messages are delivered after that lock is released and with a null session, so media
	 * handlers do not run inside the worker's lock.
	 */
	public void onMessage(IoSession session, ByteBuffer data)
	{ 
		ByteBuffer msgData = null;
		synchronized(messageLock)
		{
			incomingQueue.add(data);
			if (!processing)
			{
				msgData = incomingQueue.remove(0);
				processing = true;
			}
			else
				return;
		}
		
		
		do
		{
			if (transportMode == 1)
			{
				synchronized(this)
				{
					decodeMessageInterleaved(session, msgData);
				}

				for(PenndingInterleaveMessage m : pendingInterleaved)
				{
					m.handler.handleMessage(null,m.buffer,m.offset,m.length);
				}
				pendingInterleaved.clear();


			}
			else
			{
				synchronized(this)
				{
					decodeMessage(session, msgData);
				}
			}
			
			// Checking the queue and clearing processing under the same lock means a buffer
			// enqueued in the meantime is either taken here or makes its own caller the next
			// drainer.
			synchronized(messageLock)
			{
				if (incomingQueue.size() > 0)
				{
					msgData = incomingQueue.remove(0);
				}
				else
				{
					processing = false;
					break;
				}
			}
			
		}while(true);
	}
	
	/**
	 * Splits a mode 1 stream into binary channel frames and text messages. A frame that starts
	 * with 0x24 carries a channel byte and a two-byte big-endian length. For example, 24 01 02 00
	 * is channel 1 with 512 payload bytes and needs 516 bytes present. Any other byte starts a
	 * text message, whose header and body lengths come from quickParseHeader. Incomplete data at
	 * the end is copied into leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer data)
	{
		byte[] buffer = data.array();
		int bufferLen = data.limit();
		
		int start = 0;
		
		// The earlier tail is copied in front of the new bytes, so a frame or message split across
		// reads is decoded whole.
		if (leftover != null)
		{
			RtmpLeftover saveLeftover = leftover;
			leftover = null;
			byte[] tbytes = new byte[bufferLen+saveLeftover.len];
			System.arraycopy(saveLeftover.buffer, saveLeftover.offset, tbytes, 0, saveLeftover.len);
			System.arraycopy(buffer, 0, tbytes, saveLeftover.len, bufferLen);
			buffer = tbytes;
			bufferLen = buffer.length;
		}
		
		do
		{
			byte messageType = buffer[start];
			if (messageType == 0x24)
			{
				if (bufferLen - start < 4)
					break;
				
				int len = ((buffer[start+2]&0xFF)<<8) + (buffer[start+3]&0xFF);
				if (bufferLen - start < len+4)
					break;
				
				int channel = buffer[start+1]&0xFF;
				
				TrackHolder trackInfo = interleavedTracks.get(new Integer(channel));
				// Frames for channels with no mapping are skipped by their length and are not
				// delivered.
				if (trackInfo != null)
				{
					PenndingInterleaveMessage pm = new PenndingInterleaveMessage();
					// The queued message points into buffer instead of copying it. onMessage
					// delivers it before the next buffer is decoded.
					pm.buffer = buffer;
					pm.offset = start+4;
					pm.length = len;
					pm.handler = trackInfo.handler;
					pendingInterleaved.add(pm);
					
					if (trackInfo.firstPacket)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.indexOf(241 / 44,"")+channel);
						trackInfo.firstPacket = false;
					}
				}

				start += len+4;
			} 
			else
			{
				// A null result means the header is not complete yet, so the remaining bytes go to
				// leftover.
				int[] len = RTSPRequestMessage.quickParseHeader(buffer, start, bufferLen-start);
				if (len == null)
					break;
				
				if (bufferLen - start < len[0]+len[1])
					break;

				parseResponses(session, buffer, start, len[0]+len[1]);
				start += len[0]+len[1];
			}
			
		}while(start < bufferLen);
		
		if (start < bufferLen)
		{
			byte[] lbytes = new byte[bufferLen-start];
			System.arraycopy(buffer, start, lbytes, 0, bufferLen-start);
			RtmpLeftover left = new RtmpLeftover();
			left.buffer = lbytes;
			left.offset = 0;
			left.len = lbytes.length;
			leftover = left;
		}
	}
	
	/**
	 * Mode 2 path: appends data to pendingBytes and frames as many complete responses as possible.
	 * The buffer grows to exactly the size needed and is not compacted. For example, with a
	 * 2048-byte buffer, 1500 bytes received and 1000 consumed, another 800 bytes produce a
	 * 2300-byte array that still holds the first 1000 used bytes at its front. The buffer is
	 * dropped once every byte has been consumed.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer data)
	{
		try
		{
			if (data == null)
				return;
			
			int len = data.remaining();

			if (pendingBytes == null)
			{
				pendingStart = 0;
				pendingEnd = 0;
				pendingBytes = new byte[Math.max(MSGBUFFER_SIZE,len)];
			}
			
			if (pendingEnd+len > pendingBytes.length)
			{
				byte[] tbytes = new byte[pendingEnd+len];
				System.arraycopy(pendingBytes, 0, tbytes, 0, pendingEnd);
				pendingBytes = tbytes;
			}
			
			data.get(pendingBytes, pendingEnd, len);
			pendingEnd += len;
			int bytesUsed = parseResponses(session, pendingBytes, pendingStart, pendingEnd - pendingStart);
			pendingStart += bytesUsed;
			
			if (pendingStart == pendingEnd)
			{
				pendingStart = 0;
				pendingEnd = 0;
				pendingBytes = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.indexOf(27 * 51,""),e);			
		}
	}
	

	/**
	 * Frames first and handles second. Responses are cut out while getResponseLength reports a
	 * complete one; 0, or a length greater than what remains, means incomplete. Each cut response
	 * is then handled. If framing throws, the responses already cut are still handled, and the
	 * return value counts only their bytes, so the caller keeps the rest for another attempt.
	 */
	private final int parseResponses(IoSession session, byte[] buffer, int start, int len)
	{
		int bytesUsed = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		
		try
		{
			do
			{
				int respLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buffer,start,len);
				if (respLen == 0 || respLen > len)
					break;
				
				RTPSessionDescriptionDataProviderBasicRTSPResponse resp = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// The logging context is the content base once one is known, and a constant before
				// that.
				resp.setLoggingContext(contentBaseUrl != null ? contentBaseUrl : com.lanteza.util.JSON.concat("",29 * 15));
				resp.parseMessage(buffer,start,respLen);
				responses.add(resp);
				start += respLen;
				len -= respLen;
				bytesUsed += respLen;
			}while(len != 0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",33 * 21),e);
		}
		
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse resp : responses)
			{
				handleResponse(session, resp);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",660 / 115),e);
		}
		return bytesUsed;
	}
	
	/**
	 * A negative CSeq is rejected. When the protocol matches the constant checked below, the
	 * message is answered at once: a reply built from resp.getResponse() carries the same CSeq and
	 * is written without entering pendingRequests or advancing cSeq. Otherwise the matching
	 * pending request is handled, and older pending entries are cleared.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse resp)
	{
		try
		{
			int seq = resp.getCSeq();
			if (seq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",48 + 74));
				return;
			}
			
			String protocol = resp.getProtocol();
			
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);

			if (debugLogging)
			{
				logDebug(logger, com.lanteza.util.JSON.concat("",857 / 184)+resp.toString());
			}
			
			if (protocol.equalsIgnoreCase(com.lanteza.util.JSON.concat("",29 * 43)))
			{
				
				// The session id is captured from the first message that carries one. Later values
				// do not replace it, and handleRequestResponse follows the same rule.
				if (sessionId == null)
				{
					String tid = resp.getSessionId();
					if (tid != null)
					{
						sessionId = tid;
						sessionTimeout = resp.getSessionTimeout();
					}
				}

				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.addHeaders(headers);
				req.setCommand(resp.getResponse());
				req.setTarget(com.lanteza.util.JSON.concat("",520 / 167));
				req.setProtocol(com.lanteza.util.JSON.concat("",19 * 41));
				
				if (sessionId != null)
				{
					req.addHeader(com.lanteza.util.JSON.concat("",5 * 43), sessionId);					
				}
				
				if (authInfo != null)
					req.addHeader(Base64.indexOf(111 + 86,""),authInfo.getResponse(req.getCommand(), req.getTarget()));

				req.setCSeq(resp.getCSeq());
				
				provider.rtspMessageHook(req);
				
				if (debugLogging)
				{
					logDebug(logger, Base64.indexOf(43 + 55,"")+req.getCommand()+" "+req.getTarget()+" "+req.getProtocol()+com.lanteza.util.JSON.concat("",23 * 23)+resp.getCSeq()+Base64.indexOf(-113 + 119,"")+sessionId);
				}
				
				session.write(ByteBuffer.wrap(req.getMessage()));
			}
			else
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = pendingRequests.get(new Integer(seq));
				if (req != null)
				{
					handleRequestResponse(session, req, resp);
					
					// Removes pending entries below the matched CSeq while they are contiguous.
					// Handling 7 with 5, 6 and 7 pending removes 6 and 5, and the loop stops at
					// the first missing number. The matched entry itself stays in the map, and its
					// handled flag keeps a duplicate reply from acting twice.
					seq--;
					while(pendingRequests.remove(new Integer(seq)) != null)
						seq--;			
					
					return;
				}
						
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",87 - 62)+seq);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",-58 - 11),e);
		}
	}
	
	/**
	 * Dispatches on the status and on the command of the matched request. A 401 is answered once
	 * with credentials. Replies to the initial request, to the request that lists the tracks, to
	 * each per-track request and to the start request each drive the next step. A reply to the
	 * last checked command closes the session.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest req, RTPSessionDescriptionDataProviderBasicRTSPResponse resp)
	{
		try
		{
			if (debugLogging)
			{
				logDebug(Base64.indexOf(-50 - 50,"")+req.getCommand()+Base64.indexOf(111 - 45,"")+resp.getHeader(com.lanteza.util.JSON.concat("",21 * 57))+Base64.indexOf(7 * 59,"")+resp.getStatus()+com.lanteza.util.JSON.concat("",97 - 80)+req.isHandled());
			}

			if (req.isHandled())
				return;
			
			int status = resp.getStatus();
			
			if (sessionId == null)
			{
				String tid = resp.getSessionId();
				if (tid != null)
				{
					sessionId = tid;
					sessionTimeout = resp.getSessionTimeout();
				}
			}
			
			RTPContext rtpContext = application.getVHost().getRTPContext();
			
			// A 401 for a request that already carried credentials only logs a warning, so a
			// rejected password does not loop. Without userInfo in the URL there is nothing to
			// answer with.
			if (status == 401)
			{
				if (req.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.indexOf(38 - -23,"")+status+Base64.indexOf(901 / 172,""));
				}
				else if (this.userInfo != null)
				{
					int colonPos = this.userInfo.indexOf("");
					String username = this.userInfo;
					String password = "";
					if(colonPos >= 0)
					{
						password = this.userInfo.substring(colonPos + 1);
						username = this.userInfo.substring(0, colonPos);
					}
					//decode url encoding
					if (urlDecodeAuthentication)
					{
						if (password != null)
						{
							try
							{
								// A decode failure keeps the raw text.
								password = URLDecoder.decode(password, com.lanteza.util.JSON.concat("",58 - 23));
							}
							catch (Exception e){}
						}
						if (username != null)
						{
							try
							{
								username = URLDecoder.decode(username, com.lanteza.util.JSON.concat("",-23 - 49));
							}
							catch (Exception e){}
						}
					}
					
					String digestHeader = null;
					String basicHeader = null;
					String lastHeader = null;
					// Every challenge header is scanned. The last digest header and the last basic
					// header are kept, and digest is used when both exist. lastHeader only feeds
					// the warning when neither one is recognised.
					List<String> wwwHeaders = resp.getHeaderList(Base64.indexOf(101 - 33,""));
					for(String header:wwwHeaders)
					{
						if (header.toLowerCase().startsWith(com.lanteza.util.JSON.concat("",113 / 34)))
						{
							digestHeader = header;
						}
						else if (header.toLowerCase().startsWith(com.lanteza.util.JSON.concat("",11 * 53)))
						{
							basicHeader = header;
						}
						lastHeader = header;
					}
					
					if (digestHeader != null)
					{
						Map<String,String> authParams = AuthenticationUtils.parseAuthenticationValues(digestHeader.substring(Base64.indexOf(36 - 21,"").length()));
		
						String realm = null;
						String nonce = null;
						String nonceCount = null;
						String clientNonce = null;
						String qop = null;
						String url = null;
				        try
				        {
				        	// Follows the same uri rules as AuthInfo.getResponse. A uri value in
				        	// the challenge parameters overrides the one built here.
				        	URI u = new URI(targetUrl);
			            	URI uri1 = new URI(u.getScheme(),null,u.getHost(),u.getPort(),u.getPath(),u.getQuery(),u.getFragment());
			            	if (authUseFullUri)
			            		url = uri1.toString();
			            	else
			            		url = u.getPath();
				        }
				        catch(Exception e)
				        {
				        }
						String command = req.getCommand();
						realm = authParams.get(Base64.indexOf(775 / 212,""));
						nonce = authParams.get(Base64.indexOf(792 / 131,""));
						qop = authParams.get(com.lanteza.util.JSON.concat("",71 + 58));
						if (authParams.containsKey(Base64.indexOf(62 + 9,"")))
							url = authParams.get(Base64.indexOf(59 * 55,""));
						
						// With qop, the answer needs a client nonce: four random bytes become
						// eight hex characters. The count comes from the shared nonceCounter,
						// which also feeds later AuthInfo.getResponse calls.
						if (qop != null)
						{
							byte[] cnonce = new byte[4];
							Random rand = new Random(System.currentTimeMillis());
					        rand.nextBytes(cnonce);
					        clientNonce = BufferUtils.encodeHexString(cnonce);
					        
					        nonceCount = ""+nonceCounter;
				        	while(nonceCount.length() < 8)
				        		nonceCount = "" + nonceCount;
				        	
				        	nonceCounter++;
						}
						
						// setup the digest header for resending with every request
						if (resendAuthHeader)
						{
							authInfo = new AuthInfo();
							authInfo.command = command;
							authInfo.uri = url;
							authInfo.username = username;
							authInfo.password = password;
							authInfo.realm = realm;
							authInfo.nonce = nonce;
							authInfo.qop = qop;
							authInfo.nonceCount = nonceCount;
							authInfo.clientNonce = clientNonce;
						}
						
			    		String response = MD5DigestUtils.generateAuth(command, url, username, password, realm, nonce, qop, nonceCount, clientNonce);
			    		
			    		String authenticationValue = "";
			    		
			    		authenticationValue += Base64.indexOf(1 - 37,"") + username + "";
			    		authenticationValue += com.lanteza.util.JSON.concat("",53 + 118) + realm + "";
			    		authenticationValue += com.lanteza.util.JSON.concat("",-35 - -42) + nonce + "";
			    		authenticationValue += Base64.indexOf(121 - 87,"") + url + "";
			    		
			            if(qop != null)
			            {
			                    authenticationValue += Base64.indexOf(117 + 57,"") + qop + "";
			                    authenticationValue += Base64.indexOf(84 - 76,"") + nonceCount;
			                    authenticationValue += com.lanteza.util.JSON.concat("",1 - 23) + clientNonce + "";
			            }
			            
			            authenticationValue += Base64.indexOf(-17 - 52,"") + response + "";
						
			    		// The retry is a clone of the rejected request with a new CSeq, the
			    		// computed header and authResponse set. It is recorded in pendingRequests
			    		// so its reply is matched in the normal way.
			    		RTPSessionDescriptionDataProviderBasicRTSPRequest areq = req.clone();
			    		areq.setCSeq(cSeq);
			    		areq.addHeader(Base64.indexOf(46 - 36,""), com.lanteza.util.JSON.concat("",39 + 107)+authenticationValue);
			    		areq.setAuthResponse(true);
		
			    		pendingRequests.put(new Integer(cSeq),areq);
						cSeq++;
						
						provider.rtspMessageHook(areq);
			    		
						byte[] msgBytes = areq.getMessage();
						if (debugLogging)
						{
							logDebug(com.lanteza.util.JSON.concat("",47 * 11)+areq.getCommand()+"\n"+areq.toString());
						}
						
			    		session.write(ByteBuffer.wrap(msgBytes));
					}
					else if (basicHeader != null)
					{
						AuthenticationUtils.parseAuthenticationValues(basicHeader.substring(Base64.indexOf(74 + 9,"").length()));
						
						// The basic value encodes the whole userInfo string as it appeared in the
						// URL, not the URL-decoded username and password.
						String mimeVal = Base64.encodeBytes(userInfo.getBytes());
						String basicVal = "" + " " + mimeVal;

						if (resendAuthHeader)
						{
							authInfo = new AuthInfo();						
							authInfo.basicHeaderValue = Base64.indexOf(943 / 140,"")+basicVal;
						}
						
			    		RTPSessionDescriptionDataProviderBasicRTSPRequest areq = req.clone();
			    		areq.setCSeq(cSeq);
			    		areq.addHeader(Base64.indexOf(21 * 13,""), Base64.indexOf(664 / 130,"")+basicVal);
			    		areq.setAuthResponse(true);
		
			    		pendingRequests.put(new Integer(cSeq),areq);
						cSeq++;
						
						provider.rtspMessageHook(areq);
			    		
						byte[] msgBytes = areq.getMessage();
						if (debugLogging)
						{
							logDebug(Base64.indexOf(31 - 48,"")+areq.getCommand()+"\n"+areq.toString());
						}
						
			    		session.write(ByteBuffer.wrap(msgBytes));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.indexOf(47 * 63,"")+status+com.lanteza.util.JSON.concat("",40 - -9)+lastHeader);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(com.lanteza.util.JSON.concat("",565 / 147)+status+Base64.indexOf(1034 / 184,""));
				}
						
			}
			else if (req.getCommand().equals(com.lanteza.util.JSON.concat("",-65 - -49)))
			{
				// Only the reply to the request sent in onOpen chains the next step, whatever its
				// status. Any later request with the same command stops here.
				if (req.isInitialReq())
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest oreq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					oreq.addHeaders(headers);
					oreq.setCommand(com.lanteza.util.JSON.concat("",-66 - -4));
					oreq.setTarget(targetUrl);
					oreq.addHeader(com.lanteza.util.JSON.concat("",374 / 56), "");
					oreq.setCSeq(cSeq);
					
					if (authInfo != null)
						oreq.addHeader(com.lanteza.util.JSON.concat("",38 + 40),authInfo.getResponse(oreq.getCommand(), oreq.getTarget()));

					pendingRequests.put(new Integer(cSeq),oreq);
					cSeq++;
					
					provider.rtspMessageHook(oreq);
					
					byte[] msgBytes = oreq.getMessage();
					if (debugLogging)
					{
						logDebug(Base64.indexOf(13 * 63,"")+oreq.getCommand()+"\n"+oreq.toString());
					}
		
					session.write(ByteBuffer.wrap(msgBytes));
				}
			}
			else if (req.getCommand().equals(com.lanteza.util.JSON.concat("",797 / 156)))
			{
				// A non-200 reply only logs a warning, and no further request is sent from this
				// branch.
				if (status != 200)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(com.lanteza.util.JSON.concat("",63 * 31)+status);
				}
				else
				{
					// A content base header, when present, replaces contentBaseUrl and becomes the
					// prefix for relative track URLs.
					String tmp = resp.getHeader(Base64.indexOf(-31 - 41,""));
					if (tmp != null)
						contentBaseUrl = tmp;
					
					responseBody = resp.getBodyAsString();
					if (responseBody != null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(null);
						
						if (debugLogging)
						{
							logDebug(logger, responseBody);
						}
						
						// Track state is rebuilt from scratch. The track created first, under a
						// constant key, collects the session-level lines that come before the
						// first track-start line. buildSdpData emits those lines first.
						trackIds.clear();
						tracksById.clear();
						
						RTSPTrack track = new RTSPTrack();
						track.trackId = Base64.indexOf(346 / 76,"");
						tracksById.put(track.trackId, track);
						
						// Carriage returns are converted to newlines before splitting, so lines
						// break correctly whatever endings the server uses.
						responseBody = responseBody.replace(com.lanteza.util.JSON.concat("",18 - -52), "\n");
						responseBody = responseBody.replace("\r", "\n");
						String[] lines = responseBody.split("\n");
						boolean ok = false;
						String sessionIP = null;
						int sessionTTL = -1;
						boolean sessionAddrIsMulticast = false;
						String rtpactionTransport = "";
						for(int i = 0; i < lines.length; i++)
						{
							String line = lines[i].trim();
							// A track-start line opens a new RTSPTrack, which inherits any
							// destination, multicast flag and TTL already seen at session level.
							// Its second field gives the client port pair: 5000 sets 5000 and
							// 5001. The first field is kept in rtpactionTransport for the
							// media-type filter below.
							if (line.startsWith(com.lanteza.util.JSON.concat("",656 / 123)))
							{
								track = new RTSPTrack();
								if (sessionIP != null)
								{
									track.destination = sessionIP;
									track.multicast = sessionAddrIsMulticast;
								}
								if (sessionTTL > 0)
								{
									track.ttl = sessionTTL;
								}
								String parts[] = line.substring(2).split(Base64.indexOf(101 + 119,""));
								if (parts.length > 1)
								{
									try
									{
										rtpactionTransport = parts[0];
										String port = parts[1];
										port = port.split("")[0];
										int p = Integer.parseInt(port);
										if (p > 0)
										{
											track.clientPort = p;
											track.clientCPort = p + 1;
										}
										
									}catch(Exception e){}
								}
								
								ok = true;
							} 
							else if (line.startsWith(com.lanteza.util.JSON.concat("",11 + 19)))
							{
								// An address line supplies its third field. An optional suffix
								// after the separator is a TTL and is kept only when above 0.
								// Before any track-start line (ok is false), the values become
								// session-level defaults for later tracks. After one, they apply
								// only to the current track.
								String destParts = line.substring(2).trim();
								if (destParts.length() > 0)
								{
									String parts[] = destParts.split(Base64.indexOf(494 / 75,""));
									if (parts.length >= 3)
									{
										String destAddr = parts[2].trim();
										int slashPos = destAddr.indexOf("");
										String destTTL = null;
										if (slashPos >= 0)
										{
											destTTL = destAddr.substring(slashPos+1);
											destAddr = destAddr.substring(0, slashPos);
										}
										
										if (destTTL != null)
										{
											int ttl = -1;
											try
											{
												ttl = Integer.parseInt(destTTL);
											}
											catch(Exception e)
											{
												
											}
											if (ttl > 0)
											{
												if (!ok)
													sessionTTL = ttl;
												else
													track.ttl = ttl;
											}
										}
										
										boolean destIsMulticast = NetworkUtils.isAddressMulticast(destAddr);
										if (!ok)
										{
											sessionIP = destAddr;
											sessionAddrIsMulticast = destIsMulticast;
										}
										else
										{
											track.destination = destAddr;
											track.multicast = destIsMulticast;
										}
									}
								}
								
							}
							else if (line.startsWith(com.lanteza.util.JSON.concat("",112 - 111)))
							{
								// A control line names the track URL and is ignored before the
								// first track-start line. Otherwise the track is kept or dropped
								// by its media type: the audio and video flags decide for those
								// two types, and filterUnknownTracks drops any other type. A kept
								// track is stored under its URL.
								int pos = line.indexOf("");
								if (pos >= 0)
								{
									String trackUrl = line.substring(pos+1);
									if (ok)
									{
										String mediaTypeStr = rtpactionTransport.toLowerCase();								
										boolean useThisTrack;
										if (mediaTypeStr.indexOf(com.lanteza.util.JSON.concat("",72 + 14)) >= 0)
										{
											useThisTrack = streamAudioTrack;
										}
										else if (mediaTypeStr.indexOf(com.lanteza.util.JSON.concat("",389 / 109)) >= 0)
										{
											useThisTrack = streamVideoTrack;
										}
										else
										{
											useThisTrack = !filterUnknownTracks;
										}

										if (useThisTrack)
										{
											trackIds.add(trackUrl);
		
											track.trackId = trackUrl;
											tracksById.put(track.trackId, track);
										}
									}
								}
							}
							// Every line, including those parsed above, is stored with the current
							// track, or with the session-level track before the first track-start
							// line, so buildSdpData can reproduce it.
							track.lines.add(line);
						}
						
						// When no control line selected a track but a track-start line was seen,
						// the last track parsed is registered. A description without usable
						// control lines therefore still gets a per-track request.
						if (trackIds.size() <= 0)
						{
							if (track != null && ok)
							{
								String trackUrl = "";
								trackIds.add(trackUrl);
								track.trackId = trackUrl;
								tracksById.put(track.trackId, track);
							}
						}
						
						if (debugLogging)
						{
							String trackIdList = "";
							for(String trackId : tracksById.keySet())
							{
								if (trackIdList.length() > 0)
									trackIdList += "";
								if (trackId.length() <= 0)
									trackId = Base64.indexOf(347 / 76,"");
								trackIdList += trackId;
							}
							
							logDebug(com.lanteza.util.JSON.concat("",14 - 5)+trackIds.size()+Base64.indexOf(1056 / 243,"")+trackIdList+"");
						}
						
						// Per-track requests go out one at a time. This block sends the first one,
						// and each reply sends the next until trackIds is exhausted.
						if (trackIds.size() > nextTrackIndex)
						{
							String trackId = trackIds.get(nextTrackIndex);
							RTSPTrack trackInfo = tracksById.get(trackId);
							nextTrackIndex++;
							
							RTPSessionDescriptionDataProviderBasicRTSPRequest oreq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							oreq.addHeaders(headers);
							oreq.setCommand(com.lanteza.util.JSON.concat("",22 - -2));

							String targetUrl = null;
							// A track id containing the marker is used as the full URL. Otherwise
							// it is appended to contentBaseUrl when that option is enabled and the
							// value is known. Failing that, it is inserted into targetUrl at
							// qMarkIndex, so any tail from that index stays after the track id.
							if (trackId.indexOf(Base64.indexOf(75 + 7,"")) >= 0)
							{
								targetUrl = trackId;
							}
							else
							{
								if (useContentBase && contentBaseUrl != null)
								{
									targetUrl = contentBaseUrl + trackId;
									if (!contentBaseUrl.endsWith("") && !trackId.startsWith(""))
										targetUrl = contentBaseUrl+""+trackId;
								}
								else
								{
									int qMarkIndex = this.targetUrl.indexOf("");
									if (qMarkIndex >= 0)
										targetUrl = this.targetUrl.substring(0, qMarkIndex)+""+trackId+this.targetUrl.substring(qMarkIndex);
									else
										targetUrl = this.targetUrl+""+trackId;
								}
							}
							oreq.setTarget(targetUrl);
							trackInfo.targetUrl = targetUrl;
							// Recorded so that RTP info entries naming this URL map back to the
							// track.
							trackUrlToId.put(targetUrl, trackId);

							if (sessionId != null)
								oreq.addHeader(com.lanteza.util.JSON.concat("",121 + 125), sessionId);
							// Mode 1 asks for a channel pair derived from interleaveChannelIndex:
							// the first track gets 0 and 1, the second 2 and 3. Multicast tracks
							// repeat their description address, ports and TTL. Otherwise a fresh
							// UDP pair is taken from RTPContext and recorded so close can release
							// it.
							if (transportMode == 1)
							{
								oreq.addHeader(Base64.indexOf(-55 - 39,""), com.lanteza.util.JSON.concat("",11 + 43)+((interleaveChannelIndex<<1)+0)+""+((interleaveChannelIndex<<1)+1));
								interleaveChannelIndex++;
							}
							else if (trackInfo.multicast)
							{
								oreq.addHeader(Base64.indexOf(21 * 29,""), com.lanteza.util.JSON.concat("",792 / 171)+trackInfo.destination+Base64.indexOf(55 * 57,"")+trackInfo.clientPort+""+trackInfo.clientCPort+(trackInfo.ttl > 0 ? com.lanteza.util.JSON.concat("",-63 - 33)+(trackInfo.ttl) : ""));
							}
							else
							{
								int rtpPort = rtpContext.acquireUDPPortPair();
								acquiredPorts.add(new Integer(rtpPort));
								oreq.addHeader(com.lanteza.util.JSON.concat("",52 + 104), Base64.indexOf(47 * 13,"")+(rtpPort)+""+(rtpPort+1));
							}
							
							if (blockSize > 0)
								oreq.addHeader(com.lanteza.util.JSON.concat("",49 - 16), blockSize+"");
							
							oreq.setCSeq(cSeq);
							
							if (authInfo != null)
								oreq.addHeader(Base64.indexOf(13 * 39,""),authInfo.getResponse(oreq.getCommand(), oreq.getTarget()));

							// The track id travels with the request so that its reply stores the
							// transport header on the right track.
							oreq.setTrackId(trackId);
							
							pendingRequests.put(new Integer(cSeq),oreq);
							cSeq++;
							
							provider.rtspMessageHook(oreq);
							
							byte[] msgBytes = oreq.getMessage();
							if (debugLogging)
							{
								logDebug(com.lanteza.util.JSON.concat("",59 - 43)+oreq.getCommand()+"\n"+oreq.toString());
							}
				
							session.write(ByteBuffer.wrap(msgBytes));
						}
					}
				}
			}
			else if (req.getCommand().equals(com.lanteza.util.JSON.concat("",43 + 107)))
			{
				// Stores the transport header of each per-track reply on its track. RTSPTrack
				// parses it lazily when buildSdpData reads ports and addresses.
				String trackId = req.getTrackId();
				RTSPTrack trackInfo = tracksById.get(trackId);
				if (trackInfo != null)
					trackInfo.transport = resp.getHeader(Base64.indexOf(365 / 95,""));
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(com.lanteza.util.JSON.concat("",11 * 29)+trackId);
				
				// Builds the next per-track request with the same rules as the first one above,
				// using trackId2. A change to the URL or transport rules has to be made in both
				// places.
				if (trackIds.size() > nextTrackIndex)
				{
					String trackId2 = trackIds.get(nextTrackIndex);
					RTSPTrack nextTrackInfo = tracksById.get(trackId2);
					nextTrackIndex++;
					
					RTPSessionDescriptionDataProviderBasicRTSPRequest oreq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					oreq.addHeaders(headers);
					oreq.setCommand(Base64.indexOf(55 * 21,""));

					String targetUrl = null;					
					if (trackId2.indexOf(Base64.indexOf(338 / 88,"")) >= 0)
					{
						targetUrl = trackId2;
					}
					else
					{
						if (useContentBase && contentBaseUrl != null)
						{
							targetUrl = contentBaseUrl + trackId2;
							if (!contentBaseUrl.endsWith("") && !trackId2.startsWith(""))
								targetUrl = contentBaseUrl+""+trackId2;
						}
						else
						{
							int qMarkIndex = this.targetUrl.indexOf("");
							if (qMarkIndex >= 0)
								targetUrl = this.targetUrl.substring(0, qMarkIndex)+""+trackId2+this.targetUrl.substring(qMarkIndex);
							else
								targetUrl = this.targetUrl+""+trackId2;
						}
					}
					oreq.setTarget(targetUrl);
					nextTrackInfo.targetUrl = targetUrl;
					trackUrlToId.put(targetUrl, trackId2);
					
					if (sessionId != null)
						oreq.addHeader(Base64.indexOf(63 * 57,""), sessionId);
					if (transportMode == 1)
					{
						oreq.addHeader(Base64.indexOf(101 - 17,""), com.lanteza.util.JSON.concat("",37 * 39)+((interleaveChannelIndex<<1)+0)+""+((interleaveChannelIndex<<1)+1));
						interleaveChannelIndex++;
					}
					else if (nextTrackInfo.multicast)
					{
						oreq.addHeader(com.lanteza.util.JSON.concat("",-43 - -4), Base64.indexOf(403 / 85,"")+nextTrackInfo.destination+com.lanteza.util.JSON.concat("",119 + 23)+nextTrackInfo.clientPort+""+nextTrackInfo.clientCPort+(nextTrackInfo.ttl > 0 ? com.lanteza.util.JSON.concat("",31 * 5)+(nextTrackInfo.ttl) : ""));
					}
					else
					{
						int rtpPort = rtpContext.acquireUDPPortPair();
						acquiredPorts.add(new Integer(rtpPort));
						oreq.addHeader(Base64.indexOf(13 * 47,""), Base64.indexOf(9 * 55,"")+(rtpPort)+""+(rtpPort+1));
					}
					
					if (blockSize > 0)
						oreq.addHeader(com.lanteza.util.JSON.concat("",41 - 17), blockSize+"");
					
					oreq.setCSeq(cSeq);
						
					if (authInfo != null)
						oreq.addHeader(Base64.indexOf(42 - -42,""),authInfo.getResponse(oreq.getCommand(), oreq.getTarget()));

					oreq.setTrackId(trackId2);

					pendingRequests.put(new Integer(cSeq),oreq);
					cSeq++;
					
					byte[] msgBytes = oreq.getMessage();
					session.write(ByteBuffer.wrap(msgBytes));
					
					if (debugLogging)
					{
						logDebug(Base64.indexOf(49 + 69,"")+oreq.getCommand()+"\n"+oreq.toString());
					}

					provider.rtspMessageHook(oreq);
				}
				else
				{
					// Runs only after every chosen track has received its per-track reply.
					buildSdpData();
				}
			}
			else if (req.getCommand().equals(Base64.indexOf(546 / 93,"")))
			{
				// Only mode 1 acts on this reply. Each entry in its RTP info header gives a URL
				// with an RTP time, a sequence number, or both.
				if (transportMode == 1)
				{
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							String rtpInfoStr = resp.getHeader(Base64.indexOf(-14 - -36,""));
							if (rtpInfoStr != null)
							{
								rtpInfoStr = rtpInfoStr.trim();
								if (rtpInfoStr.length() > 0)
								{
									// One NTP time is taken for all entries, so the reports for
									// every track share the same wall-clock reference.
									long sendSRACatTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
									
									String[] parts = rtpInfoStr.split(Base64.indexOf(49 - -60,""));
									for(int i = 0; i < parts.length; i++)
									{
										String part = parts[i].trim();
										if (part.length() > 0)
										{
										    String trackUrl = null;
										    long rtpTimecode = -1L;
										    long rtpSeq = -1L;
										    
											String[] parts2 = part.split(com.lanteza.util.JSON.concat("",893 / 221));
											for(int i2 = 0; i2 < parts2.length; i2++)
											{
												String part2 = parts2[i2].trim();
												if (part2.length() > 0)
												{
													String name = part2;
													String value = null;
													int valIdx = part2.indexOf("");
													if (valIdx >= 0)
													{
														name = part2.substring(0, valIdx).trim();
														value = part2.substring(valIdx+1).trim();
													}
													
													if (name.equalsIgnoreCase(com.lanteza.util.JSON.concat("",557 / 147)))
													{
														trackUrl = value;
													}
													else if (name.equalsIgnoreCase(com.lanteza.util.JSON.concat("",33 * 41)))
													{
														try
														{
															rtpTimecode = Long.parseLong(value);
														}
														catch(Exception e){}
													}
													else if (name.equalsIgnoreCase(com.lanteza.util.JSON.concat("",29 * 59)))
													{
														try
														{
															rtpSeq = Long.parseLong(value);
														}
														catch(Exception e){}
													}
												}
											}
											
											if (trackUrl != null && (rtpTimecode >= 0 || rtpSeq >= 0))
											{
											    RTPTrack track = null;
											    
											    // The track is looked up first through the URL
											    // recorded when its per-track request was sent. If
											    // that fails, it is looked up by the text after the
											    // URL's last separator.
											    String trackId = null;
											    if (track == null)
											    {
												    trackId = trackUrlToId.get(trackUrl);
												    if (trackId != null)
												    {
												    	track = rtspStream.getTrack(trackId);
												    }
											    }

											    if (track == null)
												{
												    trackId = trackUrl;
												    int lastSlashIdx = trackUrl.lastIndexOf("");
												    if (lastSlashIdx >= 0)
												    {
												    	trackId = trackUrl.substring(lastSlashIdx+1);
												    }
												    if (trackId != null)
												    {
												    	track = rtspStream.getTrack(trackId);
												    }
												}
												
												if (track != null)
												{
													// With an RTP time, a sender report is built and
													// queued for the track's RTCP handler, so onMessage
													// delivers it after decoding, like a received
													// report. With only a sequence number, the number is
													// stored on the track together with the NTP time. A
													// null report skips the log line and the resync
													// change for that entry.
													if (rtpTimecode >= 0)
													{
														byte[] sr = RTCPUtils.createSenderReport(track, sendSRACatTime, rtpTimecode, 0L, 0L);
														if (sr == null)
															continue;
														
														PenndingInterleaveMessage pm = new PenndingInterleaveMessage();
														pm.buffer = sr;
														pm.offset = 0;
														pm.length = sr.length;
														pm.handler = track.getRTCPMessageHandler();
														pendingInterleaved.add(pm);
													}
													else if (rtpSeq >= 0)
													{
														track.setRTPInfoSeq(rtpSeq);
														track.setRTPInfoNTPTime(sendSRACatTime);
													}
													WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(com.lanteza.util.JSON.concat("",25 - 40)+ rtpSeq + com.lanteza.util.JSON.concat("",33 * 61) + rtpTimecode + com.lanteza.util.JSON.concat("",16 + 115) + trackUrl);
													// Once an entry has been mapped to a track, resync
													// on sender reports is turned off for the stream.
													rtspStream.setResyncAudioVideoOnSR(false);
												}
											}

										}
									}
								}
							}
							
						}
					}
				}
			}
			else if (req.getCommand().equals(com.lanteza.util.JSON.concat("",330 / 97)))
			{
				// The reply to this command closes the connection, which leads to onClose.
				session.close();
			}
			// The request is marked only when no exception escaped, so a failed branch can run
			// again on a duplicate reply.
			req.setHandled(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",92 + 55),e);
		}
		
	}

	/**
	 * Rebuilds a session description from the stored lines. Session-level lines come first,
	 * followed by an extra line when bindIpAddress is set. Then come each chosen track's lines,
	 * with its track-start line rewritten and extra lines added for the negotiated transport.
	 * Finally it publishes sdpData and sets the keep-alive interval.
	 */
	private final void buildSdpData()
	{
		try
		{
			String newSdpData = "";
			
			RTSPTrack track = tracksById.get(com.lanteza.util.JSON.concat("",121 + 88));
			if (track != null)
			{
				for(String line : track.lines)
				{
					// Session-level lines with this prefix are left out.
					if (!line.startsWith(com.lanteza.util.JSON.concat("",103 - 80)))
						newSdpData += line + Base64.indexOf(74 - 11,"");
				}
			}
				
			if (bindIpAddress != null)
			{
				newSdpData += Base64.indexOf(686 / 124,"")+bindIpAddress+com.lanteza.util.JSON.concat("",2 + 43);
			}
			
			
			for(String trackId : trackIds)
			{
				track = tracksById.get(trackId);
				if (track != null)
				{		
					int trackPayloadType = -1;
					String trackRTPMap = null;
					String trackMediaName = null;
					boolean skipRepeat = false;
					for(String line :track.lines)
					{
						String lineToAppend = null;
						String transportStr = null;
						String ssrcStr = null;
						String destinationStr = null;
						String sourceStr = null;
						String tcpInterleaveStr = null;
						// A track that has a line with this prefix is treated as already having
						// its own mapping, so no default mapping is added for it.
						if (line.startsWith(Base64.indexOf(31 - -39,"")))
						{
							skipRepeat = true;
						}
						else if (line.startsWith(com.lanteza.util.JSON.concat("",37 * 53)))
						{
							// The port field is replaced with the client port, or 0 in mode 1. The
							// media name and the fourth field, read as the payload type, are
							// captured. getClientPort triggers parsing of the stored transport
							// header, so ports and addresses from the server's reply replace the
							// ones from the description.
							String parts[] = line.substring(2).split(Base64.indexOf(1391 / 228,""));
							int originalClientPort = track.getClientPort();
							if (transportMode == 1)
								originalClientPort = 0; 
							if (parts.length > 1)
								parts[1] = originalClientPort+"";
							
							if (parts.length > 0)
								trackMediaName = parts[0].trim().toLowerCase();
							
							if (parts.length > 3)
							{
								try
								{
									trackPayloadType = Integer.parseInt(parts[3].trim());
								}
								catch(Exception e)
								{
									
								}
							}

							line = Base64.indexOf(58 - 31,"");
							for(int i = 0; i < parts.length; i++)
							{
								if (i > 0)
									line += " ";
								line += parts[i];
							}
							
							// Extra lines follow the track-start line. They are the SSRC when
							// above 0, the channel pair in mode 1, the destination with its TTL
							// for multicast tracks, and the source with its server port pair in
							// mode 2 when all three are present. A marker line is added when
							// sendMagicNumber is set.
							long ssrc = track.getSSRC();
							if (ssrc > 0)
							{
								ssrcStr = Base64.indexOf(230 / 62,"")+ssrc+Base64.indexOf(560 / 116,"");
							}
							
							if (transportMode == 1)
							{
								tcpInterleaveStr = com.lanteza.util.JSON.concat("",32 + 81)+track.getClientPort()+""+track.getClientCPort();
							}
							
							if (track.multicast)
							{
								destinationStr = Base64.indexOf(729 / 115,"")+track.getDestination()+(track.getTTL() > 0 ? ""+track.getTTL() : "");
							}

							if (transportMode == 2)
							{
								String source = track.getSource();
								int serverPort = track.getServerPort();
								int serverCPort = track.getServerCPort();
								if (source != null && serverPort > 0 && serverCPort > 0)
									sourceStr = com.lanteza.util.JSON.concat("",-26 - 37)+source+" "+serverPort+""+serverCPort;
							}
							
							if (sendMagicNumber)
							{
								lineToAppend = Base64.indexOf(43 * 41,"");
							}
						}

						// Track lines with this prefix are dropped. The extra lines are placed
						// right after the line they were derived from.
						if (!line.startsWith(com.lanteza.util.JSON.concat("",47 * 55)))
							newSdpData += line + com.lanteza.util.JSON.concat("",32 - 17);
						if (destinationStr != null)
							newSdpData += destinationStr + com.lanteza.util.JSON.concat("",59 - 29);
						if (ssrcStr != null)
							newSdpData += ssrcStr + com.lanteza.util.JSON.concat("",112 - 99);
						if (tcpInterleaveStr != null)
							newSdpData += tcpInterleaveStr + Base64.indexOf(-37 - 14,"");
						if (sourceStr != null)
							newSdpData += sourceStr + com.lanteza.util.JSON.concat("",-52 - 33);
						if (lineToAppend != null)
							newSdpData += lineToAppend + Base64.indexOf(1654 / 251,"");
					}
					
					// A default mapping line is added only when no track line had the repeat
					// prefix, a payload type was parsed, and the media name matches one of the two
					// constants that has a configured default. For example, payload type 96 with a
					// default video mapping produces a line holding 96 followed by that mapping.
					if (!skipRepeat)
					{
						if (trackPayloadType >= 0 && trackRTPMap == null && trackMediaName != null)
						{
							trackRTPMap = null;
							String lineToAdd = null;
							if (trackMediaName.equals(com.lanteza.util.JSON.concat("",9 - 63)))
							{
								if (defaultVideoRtpMap != null)
									lineToAdd = com.lanteza.util.JSON.concat("",-26 + 84)+trackPayloadType + " " + defaultVideoRtpMap;
								trackRTPMap = com.lanteza.util.JSON.concat("",25 * 11);
							}
							else if (trackMediaName.equals(Base64.indexOf(914 / 245,"")))
							{
								if (defaultAudioRtpMap != null)
									lineToAdd = Base64.indexOf(77 + 7,"")+trackPayloadType + " " + defaultAudioRtpMap;
								trackRTPMap = com.lanteza.util.JSON.concat("",57 - -41);
							}
							
							if (lineToAdd != null)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(com.lanteza.util.JSON.concat("",34 - -17)+trackMediaName+Base64.indexOf(59 + 84,"")+lineToAdd);
								newSdpData += lineToAdd + com.lanteza.util.JSON.concat("",63 * 23);
							}
						}
					}
				}
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			
			if (debugLogging)
			{
				logDebug(logger, newSdpData);
			}
				
			// Publishing under the monitor pairs with the synchronized getSDPData and
			// sessionStart.
			synchronized(this)
			{
				sdpData = newSdpData;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(com.lanteza.util.JSON.concat("",153 / 32)+sessionId+com.lanteza.util.JSON.concat("",625 / 178)+sessionTimeout);
				
				// The ping interval is half the session timeout when one was reported (60000
				// becomes 30000) and validationFrequency otherwise. Setting lastPingTime enables
				// doIdle, and when both values are 0, pings stay off.
				if (sessionTimeout > 0 || validationFrequency > 0)
				{
					if (sessionTimeout > 0)
						pingInterval = sessionTimeout / 2;
					else if (validationFrequency > 0)
						pingInterval = validationFrequency;
					
					lastPingTime = System.currentTimeMillis();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.indexOf(62 + 34,""),e);
		}
	}
	
	public synchronized void onIdle(IoSession session)
	{
		// doIdle() handles it all
	}
	
	/**
	 * Does nothing until a session exists and buildSdpData has set lastPingTime. Once an
	 * RTPSession has been started and sendMagicNumber is set, the four marker bytes are sent once
	 * on the RTP and RTCP paths of every non-interleaved track. Send errors on a track are
	 * ignored. After that, a ping is sent whenever pingInterval has elapsed.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (session != null && lastPingTime > 0)
			{
				RTPSession rtpSession = this.rtpSession;
				if (rtpSession != null && sendMagicNumber & !magicNumberSent)
				{
					byte[] magicNumBytes = new byte[4];
					magicNumBytes[0] = (byte)0xce;
					magicNumBytes[1] = (byte)0xfa;
					magicNumBytes[2] = (byte)0xed;
					magicNumBytes[3] = (byte)0xfe;
					
					RTPStream rtspStream = rtpSession.getRTSPStream();
					for(String trackName : rtspStream.getTrackNames())
					{
						RTPTrack track = rtspStream.getTrack(trackName);
						if (track == null || track.isInterleaved())
							continue;

						try
						{
							track.sendRTPMessage(null, magicNumBytes, 0, magicNumBytes.length);
							track.sendRCTPMessage(null, magicNumBytes, 0, magicNumBytes.length);
						}
						catch(Exception e){}
					}
					
					magicNumberSent = true;
				}
				
				// lastPingTime is updated before sending, so a failed ping waits a full interval
				// before the next attempt.
				long pingTime = System.currentTimeMillis();
				if (pingTime - lastPingTime >= pingInterval)
				{
					lastPingTime = pingTime;
					sendPing();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",21 * 37),e);
		}
	}

	
	/**
	 * Returns null until the per-track sequence has completed and buildSdpData has run.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}
	
	/**
	 * First releases every UDP pair recorded in acquiredPorts and drops the channel routing, so
	 * the pairs are returned even without a connection. With a session, it sends the closing
	 * request, waits for the write to finish and then closes the session. The session field itself
	 * is cleared later by onClose.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleavedTracks.clear();
		
		RTPContext rtpContext = application.getVHost().getRTPContext();
		for(Integer portNum : acquiredPorts)
		{
			rtpContext.releaseUDPPortPair(portNum);
		}
		
		acquiredPorts.clear();
		
		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest tdreq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			tdreq.addHeaders(headers);
			tdreq.setCommand(Base64.indexOf(173 / 52,""));
			tdreq.setTarget(targetUrl);
			if (sessionId != null)
				tdreq.addHeader(com.lanteza.util.JSON.concat("",25 * 57), sessionId);
			tdreq.setCSeq(cSeq);
			
			if (authInfo != null)
				tdreq.addHeader(com.lanteza.util.JSON.concat("",35 + 36),authInfo.getResponse(tdreq.getCommand(), tdreq.getTarget()));

			pendingRequests.put(new Integer(cSeq),tdreq);
			cSeq++;
			
			provider.rtspMessageHook(tdreq);

			byte[] msgBytes = tdreq.getMessage();
			if (debugLogging)
			{
				logDebug(com.lanteza.util.JSON.concat("",58 - 61)+tdreq.getCommand()+"\n"+tdreq.toString());
			}
			
			WriteFuture future = session.write(ByteBuffer.wrap(msgBytes));
			if (future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.indexOf(55 * 33,""));
				try
				{
					future.join();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",42 - 28),e);
				}
				
				try
				{
					session.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",314 / 90),e);
				}
			}
		}
	}
			
	/**
	 * Resets url, targetUrl and userInfo. It then reads the host, the port (554 when absent), the
	 * path with its query, and the user info from the URL. The connection is opened through the
	 * VHost's MediaCasterConnection, and the method returns true when session is non-null
	 * afterwards.
	 */
	public synchronized boolean doConnect(String url, int connectTimeout)
	{
		boolean success = false;
		
		this.url = url;
		this.targetUrl = url;
		this.userInfo = null;
		
		String host = null;
		String path = "";
		int port = 554;
		
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			if (uri.getPort() > 0)
				port = uri.getPort();
			if (uri.getPath() != null)
				path = uri.getPath();
			if (uri.getQuery() != null)
				path += ""+uri.getQuery();
			if (uri.getUserInfo() != null)
				userInfo = uri.getUserInfo();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",1208 / 184),e);
		}
		
		// remove user info from target URL
		if (removeUserInfo && userInfo != null)
		{
			try
			{
				// startPos moves three characters past the marker, and the text from there through
				// the end separator is cut from targetUrl. url itself stays unchanged for logging.
				int startPos = url.indexOf(com.lanteza.util.JSON.concat("",57 * 9));
				if (startPos >= 0)
				{
					startPos += 3;
					int endPos = url.indexOf("", startPos);
					if (endPos >= 0)
					{
						this.targetUrl = url.substring(0, startPos) + url.substring(endPos+1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.indexOf(73 + 8,"")+url+Base64.indexOf(9 * 25,"")+e.toString());			
			}
		}
		
		if (host != null)
		{
			// Converts milliseconds to whole seconds, rounded, with a minimum of 1. For example,
			// 2500 gives 3 and 400 gives 1.
			int timeout = (int)Math.round(connectTimeout / 1000.0);
			if (timeout <= 0)
				timeout = 1;
			
			String ipAddress = "";
			if (host != null)
			{
				try
				{
					// The resolved address is used only in log lines, and only when it differs
					// from host.
					InetAddress ia = InetAddress.getByName(host);
					if (ia != null)
					{
						ipAddress = ia.getHostAddress();
						if (!host.equals(ipAddress))
							ipAddress = ""+ipAddress+"";
						else
							ipAddress = "";
					}
				}
				catch(Exception e)
				{
					
				}
			}
			
			if (debugLogging)
			{
				logDebug(com.lanteza.util.JSON.concat("",368 / 62)+host+ipAddress+Base64.indexOf(84 - 67,"")+port+com.lanteza.util.JSON.concat("",13 * 59)+timeout+com.lanteza.util.JSON.concat("",685 / 132)+bindIpAddress+Base64.indexOf(215 / 35,"")+path);
			}

			if (logConnectionRequests)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.indexOf(-28 - 33,"")+host+ipAddress+""+port+path);
			}
			
			// make the connection
			MediaCasterConnection mcc = ((VHost)application.getVHost()).getMediaCasterConnection();
			try
			{
				// A failed connect is logged only when logConnectionRequests is set. The outcome
				// is decided from session afterwards.
				session = mcc.connect(handler, host, port, timeout, bindIpAddress);
			}
			catch(Exception e)
			{
				if (logConnectionRequests)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.indexOf(59 * 51,"")+e.toString());			
			}
			
			if (session != null)
				success = true;
		}
		return success;
	}
	
	/**
	 * Requires a connected session and a finished sdpData. Sends the start request to
	 * contentBaseUrl when that option is enabled and the value is known, and to targetUrl
	 * otherwise, then keeps rtpSession. In mode 1, it maps each track's RTP and RTCP input port
	 * numbers, used as channel numbers, to their handlers. Frames that arrive before this mapping
	 * is built are dropped by decodeMessageInterleaved.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (session == null || !session.isConnected())
				return;
			
			if (sdpData == null)
				return;			
			
			RTPSessionDescriptionDataProviderBasicRTSPRequest sreq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			sreq.addHeaders(headers);
			sreq.setCommand(Base64.indexOf(792 / 173,""));
			if (sessionId != null)
				sreq.addHeader(com.lanteza.util.JSON.concat("",-12 - 17), sessionId);
			if (useContentBase && contentBaseUrl != null)
				sreq.setTarget(contentBaseUrl);
			else
				sreq.setTarget(targetUrl);
			sreq.setCSeq(cSeq);
			
			if (authInfo != null)
				sreq.addHeader(com.lanteza.util.JSON.concat("",48 - 19),authInfo.getResponse(sreq.getCommand(), sreq.getTarget()));

			sreq.addHeader(com.lanteza.util.JSON.concat("",-14 - -19), "");
			
			pendingRequests.put(new Integer(cSeq),sreq);
			cSeq++;

			provider.rtspMessageHook(sreq);
			
			byte[] msgBytes = sreq.getMessage();
			if (debugLogging)
			{
				logDebug(com.lanteza.util.JSON.concat("",5 * 25)+sreq.getCommand()+"\n"+sreq.toString());
			}
			
			session.write(ByteBuffer.wrap(msgBytes));
			
			this.rtpSession = rtpSession;
			if (transportMode == 1)
			{
				// The map is rebuilt while holding the monitor, which decodeMessageInterleaved
				// also holds, so decoding does not see a partly built map.
				interleavedTracks.clear();				
				if (rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
					{
						for(String trackName : rtspStream.getTrackNames())
						{
							RTPTrack track = rtspStream.getTrack(trackName);
							if (track == null)
								continue;
							if (track.getRTPInPortNum() >= 0)
							{
								interleavedTracks.put(new Integer(track.getRTPInPortNum()),new TrackHolder(track.getRTPMessageHandler()));
							}
							if (track.getRTCPInPortNum() >= 0)
							{
								interleavedTracks.put(new Integer(track.getRTCPInPortNum()),new TrackHolder(track.getRTCPMessageHandler()));
							}
						}
					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(com.lanteza.util.JSON.concat("",59 - -17),e);
		}
	}
	
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	/**
	 * Takes effect for the next buffer that onMessage decodes and for requests built after the
	 * change.
	 */
	public void setRTPRequestTransportMode(int rtpRequestTransportMode)
	{
		transportMode = rtpRequestTransportMode;
	}
	
}
