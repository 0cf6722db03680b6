/*
 * RTPTrack holds the state of one media track of an RTPStream: its type, SDP attributes, codec
 * configuration, ports, transport and the de-packetizer or packetizer attached to it. Incoming
 * packets arrive through the two inner handlers. They touch the owning stream, pass RTP or RTCP
 * data to the de-packetizer under the stream's lock, then update I/O counters. Outgoing data
 * leaves through sendRTPMessage and sendRCTPMessage, framed on the session's output stream when
 * interleaved or sent as UDP through the bound RTPPort. announce resolves the de-packetizer name
 * that setup uses in publish mode, setup parses the transport and reserves ports, record or play
 * bind unless already started, and shutdown unbinds and drops the de-packetizer. Most accessors
 * lock on the stream's lock object, so setStream must come before them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE							= "";
	public static final String STREAMINFO_TIMESCALE								= "";
	public static final String STREAMINFO_CHANNELCOUNT							= "";
	public static final String STREAMINFO_PARAMETERSETS							= "";
	public static final String STREAMINFO_PARAMETERSETS_VPS						= "";
	public static final String STREAMINFO_PARAMETERSETS_SPS						= "";
	public static final String STREAMINFO_PARAMETERSETS_PPS						= "";
	public static final String STREAMINFO_CLIPRECT								= "";
	public static final String STREAMINFO_CONFIG								= "";
	public static final String STREAMINFO_CONFIGURATION							= "";
	public static final String STREAMINFO_PROFILELEVELID						= "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA					= "";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH				= "";
	public static final String STREAMINFO_CONSTANTSIZE							= "";
	public static final String STREAMINFO_CONSTANTDURATION						= "";
	public static final String STREAMINFO_MAXDISPLACEMENT						= "";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE				= "";
	public static final String STREAMINFO_SIZELENGTH							= "";
	public static final String STREAMINFO_INDEXLENGTH							= "";
	public static final String STREAMINFO_INDEXDELTALENGTH						= "";
	public static final String STREAMINFO_CTSDELTALENGTH						= "";
	public static final String STREAMINFO_DTSDELTALENGTH						= "";
	public static final String STREAMINFO_RANDOMACCESSINDICATION				= "";
	public static final String STREAMINFO_STREAMSTATEINDICATION					= "";

	/**
	 * Default for samplesPerFrame, the value each track starts with until setSamplesPerFrame
	 * changes it.
	 */
	public static final int SAMPLES_PERFRAME 	= 1024;
	/**
	 * RTP payload type numbers: 14 is the static payload type for MPEG audio, while 96 and 97 lie
	 * in the dynamic range that SDP rtpmap lines assign.
	 */
	public static final int RTPMAPTYPE_MP3 		= 14;
	public static final int RTPMAPTYPE_H264 	= 96;
	public static final int RTPMAPTYPE_AAC 		= 97;
	
	/**
	 * Receives RTP packets for this track, either from its UDP port registered in bind or from the
	 * session's interleave table registered in attachToWMSSession, and feeds them to the track's
	 * de-packetizer.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		@Override
		public void handleMessage(SocketAddress address, byte[] message, int offset, int length)
		{
			RTPStream rtpStream = this.track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			// Touching and de-packetizing share the stream lock, so a packet is processed while no
			// other holder of that lock, such as setup, can change the track's state.
			synchronized(streamLock)
			{
				//touch the stream tracks when we get a packet
				rtpStream.touch();
				
				// dePacketizer is the enclosing track's field; it stays null for play-mode tracks
				// and before setup creates one, and then the packet is only counted.
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(address, track, message, offset, length);				
			}
			
	        //count messages in
	        rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
	        
	        //count RTP messages in
	        IMediaStream stream = rtpStream.getStream();
	        // Per-stream counters and direct-message processing run only once the RTPStream has a
	        // media stream attached; the session counter above counts every packet regardless.
	        if (stream != null)
	        {
		        stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
		        // The cast assumes the attached stream is a MediaStream; queued direct messages
		        // are processed under the stream lock, which is taken a second time here instead
		        // of being held while counting.
		        if (((MediaStream)stream).isSendDirectMessages())
		        {
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
		        }
	        }		        
		}
	};
	
	/**
	 * Counterpart of HandleRTPMessage for RTCP packets, registered on the RTCP port or RTCP
	 * interleave channel and handed to the de-packetizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		@Override
		public void handleMessage(SocketAddress address, byte[] message, int offset, int length)
		{
			RTPStream rtpStream = this.track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
				//touch the stream tracks when we get a packet
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(address, track, message, offset, length);
			}
	        
	        //count RTCP messages in
	        rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
	        IMediaStream stream = rtpStream.getStream();
	        if (stream != null)
	        {
		        stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
		        if (((MediaStream)stream).isSendDirectMessages())
		        {
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
		        }
	        }		        
		}
	};
	
	/**
	 * The constructor replaces this value with its argument, so the initial value only exists
	 * during construction.
	 */
	private String trackId = JSON.concat("", -65 - -27);
	/**
	 * Owning RTPStream; its lock object guards most fields below, and many methods dereference it
	 * without a null check.
	 */
	private RTPStream stream = null;
	/**
	 * SDP attribute values for this track keyed by name; read through getTrackInfo when codec
	 * config and connection address are extracted.
	 */
	private Map<String,String> trackInfos = new HashMap<String,String>();
	/**
	 * 0 marks a stream track (see isStreamTrack); other values are compared with the IVHost audio
	 * and video content types.
	 */
	private	int trackType = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	
	/**
	 * Display size may stay zero, in which case the display getters fall back to the frame size.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	/**
	 * Created in setup for publish-mode tracks and cleared in shutdown; the inner handlers skip
	 * de-packetizing while it is null.
	 */
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Name of the de-packetizer item looked up in setup; announce resolves it when it was not set
	 * beforehand.
	 */
	private String dePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	/**
	 * True when media travels over the RTSP connection; then rtpOutPortNum and rtcpOutPortNum hold
	 * channel numbers instead of UDP ports.
	 */
	private boolean interleaved = false;
	/**
	 * Set when setup switches on interleaving itself because of the transport suffix;
	 * getTransportStr then reports the allocated channels.
	 */
	private boolean interleavePortsAutoAllocated = false;
	/**
	 * Raw codec configuration record; for video, setCodecConfig splits it into sps and pps using
	 * the H.264 or H.265 layout.
	 */
	private byte[] codecConfig = null;
	private byte[] vps = null;
	private byte[] sps = null;
	/**
	 * Every SPS found in track info, while sps keeps a single one.
	 */
	private List<byte[]> spsMulti = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * Set by setup for publish-mode RTSP tracks: true only when the track is not interleaved and
	 * the bind address is multicast.
	 */
	private boolean waitForFirstEnd = true;
	/**
	 * host and outHost override the stream's values when non-null; getHost and getOutHost fall
	 * back to the stream otherwise.
	 */
	private String host = null;
	private String outHost = null;
	/**
	 * Drawn from the shared SSRC generator at construction; getTransportStr reports it as
	 * upper-case hex in mode 1.
	 */
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;
	/**
	 * True means the next send failure on that channel gets logged; one failure clears it so
	 * repeats stay silent, and bind sets both back to true.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;
	/**
	 * Created on the first bind and reused by later binds; unbind shuts them down and clears them.
	 */
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * -1 means unassigned. Out ports are the peer's destination ports or interleave channels; in
	 * ports are the local UDP pair, with RTCP one above RTP when allocated here.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * Multicast TTL and address count are applied to the ports at bind; setup and the connection
	 * address in track info can change them.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	/**
	 * Cleared in setup when the transport carries only one port number, so bind creates no RTCP
	 * port and getTransportStr omits the RTCP number.
	 */
	private boolean rtcp = true;
	/**
	 * Passed to the packetizer at bind; for MPEG-TS output setup picks it from the transport's
	 * prefix.
	 */
	private boolean rtpWrapped = true;
	/**
	 * Set in setup when the stream already has an RTPDestination of the same multicast kind; bind
	 * then opens no ports and getTransportStr reports that destination.
	 */
	private boolean rtpDestinationSet = false;
	private String rtspSetupURL = null;
	/**
	 * Built on first use from the stream's out host and the out port once that port is positive,
	 * then reused.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	private IRTPPacketizer rtpPacketizer = null;
	/**
	 * Starts true so getProfileLevelIdBytes validates and warns only on the first id it decodes.
	 */
	private boolean profileLevelIdChecked = true;
	private long rtpInfoSeq = -1;
	private long rtpInfoNTPTime = -1;
	/**
	 * -1 leaves the bind direction to the stream mode; a positive value overrides it in bind.
	 */
	private int udpBindDirection = -1;
	private SRTPKeyContext srtpKeyContextIn = null;
	private SRTPKeyContext srtpKeyContextOut = null;

	/**
	 * Every track gets a fresh SSRC; setStream must follow before the accessors that lock on the
	 * stream.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	/**
	 * Returns false when either the stream or its session is missing.
	 */
	public boolean isDebugRTSPSession()
	{
		boolean isDebugRTSPSession = false;
		if (this.stream != null)
		{
			if (this.stream.getSession() != null)
				isDebugRTSPSession = this.stream.getSession().isDebugRTSPSession();
		}
		return isDebugRTSPSession;
	}
	
	
	public String getTrackId()
	{
		return this.trackId;
	}
	
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	

	public RTPStream getStream()
	{
		return this.stream;
	}
	
	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * Get the out host address for this track
	 */
	public String getOutHost()
	{
		// Falls back to the stream's out host, so this needs a stream set.
		if (this.outHost == null)
			return this.stream.getOutHost();

		return this.outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Get the stream host name for this track
	 */
	public String getHost()
	{
		// Falls back to the stream's host, so this needs a stream set.
		if (this.host == null)
			return this.stream.getHost();

		return this.host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}


	public boolean isStreamTrack()
	{
		boolean isStreamTrack = false;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			// A track type of 0, the initial value, counts as a stream track.
			isStreamTrack = this.trackType == 0;			
		}
		return isStreamTrack;
	}

	public boolean isAudio()
	{
		boolean isAudio = false;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			isAudio = this.trackType == IVHost.CONTENTTYPE_AUDIO;			
		}
		return isAudio;
	}
	
	public boolean isVideo()
	{
		boolean isVideo = false;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			isVideo = this.trackType == IVHost.CONTENTTYPE_VIDEO;			
		}
		return isVideo;
	}

	public int getTrackType()
	{
		int type = 0;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			type = this.trackType;
		}
		return type;
	}


	public void setTrackType(int trackType)
	{
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			this.trackType = trackType;
		}
	}
	
	/**
	 * Returns a copy of the keys taken under the lock, so callers can iterate it while other
	 * threads add entries.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keys = new ArrayList<String>();
		
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			keys.addAll(this.trackInfos.keySet());
		}
		
		return keys;
	}

	/**
	 * A later value for the same key replaces the earlier one.
	 */
	public void addTrackInfo(String key, String value)
	{
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			this.trackInfos.put(key, value);
		}
	}

	public String getTrackInfo(String key)
	{
		String value = null;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			value = this.trackInfos.get(key);
		}
		return value;
	}

	/**
	 * -1 when no media stream is attached; otherwise the video codec id the publishing side
	 * reported.
	 */
	public int getVideoCodecId()
	{
		int videoCodecId = -1;
		IMediaStream mstream = this.stream.getStream();
		if (mstream != null)
			videoCodecId = mstream.getPublishVideoCodecId();
		return videoCodecId;
	}

	/**
	 * -1 when no media stream is attached; otherwise the audio codec id the publishing side
	 * reported.
	 */
	public int getAudioCodecId()
	{
		int audioCodecId = -1;
		IMediaStream mstream = this.stream.getStream();
		if (mstream != null)
			audioCodecId = mstream.getPublishAudioCodecId();
		return audioCodecId;
	}
	

	/**
	 * Parses the stored codec config for the publisher's video codec id and, when parsing yields
	 * info, overwrites all four dimensions together. It does nothing for non-video tracks or when
	 * no config is stored. The getters call it while already holding the stream lock, which a Java
	 * monitor allows to be taken again by the same thread.
	 */
	private final void updateDimensionsFromCodecConfig()
	{
		if (isVideo())
		{
			byte[] config = this.codecConfig;
			if (config != null)
			{
				ICodecConfigInfoVideo configInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), config);
				if (configInfo != null)
				{
					synchronized(this.stream.getStreamLock())
					{
						this.frameWidth = configInfo.getFrameWidth();
						this.frameHeight = configInfo.getFrameHeight();
						this.displayWidth = configInfo.getDisplayWidth();
						this.displayHeight = configInfo.getDisplayHeight();
					}
				}
			}
		}
	}
	
	/**
	 * While no display width is known it first tries the codec config, then falls back to the
	 * frame width; for example displayWidth 0 and frameWidth 1280 after parsing returns 1280.
	 */
	public int getDisplayWidth()
	{
		int displayWidth = 0;
		synchronized(this.stream.getStreamLock())
		{
			if (this.displayWidth <= 0)
				this.updateDimensionsFromCodecConfig();
			displayWidth = this.displayWidth > 0 ? this.displayWidth : this.frameWidth;
		}
		return displayWidth;
	}

	/**
	 * Retries parsing the codec config on every call while the frame width is still zero or
	 * negative.
	 */
	public int getFrameWidth()
	{
		int frameWidth = 0;
		synchronized(this.stream.getStreamLock())
		{
			if (this.frameWidth <= 0)
				this.updateDimensionsFromCodecConfig();
			frameWidth = this.frameWidth;
		}
		return frameWidth;
	}
	
	public void setFrameWidth(int frameWidth)
	{
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			this.displayWidth = displayWidth;
		}
	}

	/**
	 * Same fallback as getDisplayWidth, applied to the height.
	 */
	public int getDisplayHeight()
	{
		int displayHeight = 0;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			if (this.displayHeight <= 0)
				this.updateDimensionsFromCodecConfig();
			displayHeight = this.displayHeight > 0 ? this.displayHeight : this.frameHeight;
		}
		return displayHeight;
	}

	/**
	 * Retries parsing the codec config on every call while the frame height is zero or negative.
	 */
	public int getFrameHeight()
	{
		int frameHeight = 0;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			if (this.frameHeight <= 0)
				this.updateDimensionsFromCodecConfig();
			frameHeight = this.frameHeight;
		}
		return frameHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			this.displayHeight = displayHeight;
		}
	}
	
	public void setFrameHeight(int frameHeight)
	{
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			this.frameHeight = frameHeight;
		}
	}
	
	public boolean isCodecConfig()
	{
		boolean isCodecConfig = false;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			isCodecConfig = this.codecConfig != null;			
		}
		return isCodecConfig;
	}
	
	/**
	 * Returns the stored array itself, read under the lock.
	 */
	public byte[] getVPS()
	{
		byte[] bytes = null;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			bytes = this.vps;
		}
		return bytes;
	}

	public byte[] getSPS()
	{
		byte[] bytes = null;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			bytes = this.sps;
		}
		return bytes;
	}

	public List<byte[]> getSPSMulti()
	{
		List<byte[]> bytes = null;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			bytes = this.spsMulti;
		}
		return bytes;
	}

	public List<byte[]> getPPS()
	{
		List<byte[]> bytes = null;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			bytes = this.pps;
		}
		return bytes;
	}
	
	public byte[] getCodecConfig()
	{
		byte[] bytes = null;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			bytes = this.codecConfig;
		}
		return bytes;
	}
	
	/**
	 * Replaces the config and rederives sps and pps from it; vps and spsMulti keep their earlier
	 * values. The publisher's video codec id picks the HVCC or AVCC layout, so it should be set
	 * first. A null config leaves sps and pps null.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			this.codecConfig = codecConfig;
			this.sps = null;
			this.pps = null;
			if (this.codecConfig != null)
			{
				H264CodecConfigParts h264CodecConfigParts = null;
				if (getVideoCodecId() == 12) // H.265
					h264CodecConfigParts = H265Utils.breakApartHVCC(this.codecConfig, 0, this.codecConfig.length);
				else
					h264CodecConfigParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				
				// A parse that returns null leaves sps and pps cleared.
				if (h264CodecConfigParts != null)
				{
					this.pps = h264CodecConfigParts.ppss;
					this.sps = h264CodecConfigParts.sps;
				}
			}
		}
	}
	
	/**
	 * Hex-decodes one track-info value; returns null when that key is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] codecConfig = null;
		String configStr = getTrackInfo(Base64.indexOf(25 - -43, ""));
		if (configStr != null)
			codecConfig = BufferUtils.decodeHexString(configStr);
		return codecConfig;
	}
	
	/**
	 * Reads the profile-level-id attribute as hex bytes unless the stream is set to ignore it; a
	 * value that fails to decode yields null. The first decoded value is checked once per track
	 * and only warned about, never rejected.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelId = null;
		String profileLevelIdStr = getTrackInfo(Base64.indexOf(43 * 51, ""));
		
		RTPStream stream = getStream();
		boolean ignore = stream == null ? false : stream.isRTPIgnoreProfileLevelId();
		if (!ignore && profileLevelIdStr != null)
		{
			try
			{
				String searchStr = "";
				String replaceStr = "";
				profileLevelIdStr = profileLevelIdStr.replace(searchStr, replaceStr);
				profileLevelId = BufferUtils.decodeHexString(profileLevelIdStr.replace("", replaceStr));
			}
			catch(Exception e)
			{
				profileLevelId = null;
			}
			
			// check the id
			if (profileLevelId != null)
			{
				if (this.profileLevelIdChecked)
				{
					this.profileLevelIdChecked = false;
					
					// A well-formed id has three bytes, profile in the first and level in the
					// third, the middle byte not checked; for example 42 00 1E gives profile 66
					// and level 30.
					if (profileLevelId.length == 3)
					{
						int profile = profileLevelId[0] & 0xFF;
						int level = profileLevelId[2] & 0xFF;
						boolean validProfile = H264Utils.isValidProfile(profile);
						boolean validLevel = H264Utils.isValidLevel(level);
						if (!validProfile)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.indexOf(15 * 33, "") + profile + JSON.concat("", -5 - -39) + BufferUtils.encodeHexString(profileLevelId));
						if (!validLevel)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.concat("", 304 / 83) + level + JSON.concat("", 1347 / 213) + BufferUtils.encodeHexString(profileLevelId));
					}
					else
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.concat("", 905 / 224) + BufferUtils.encodeHexString(profileLevelId));
				}
			}
		}
		return profileLevelId;
	}


	/**
	 * Builds codecConfig and the parameter sets from this track's SDP attributes, then reads the
	 * connection address for host, TTL and address count. Video first tries a list of base64 H.264
	 * NAL units, then a separate VPS, SPS and PPS triple for H.265. Audio reads its config either
	 * base64-decoded or hex-decoded. The connection address comes from the track's info or,
	 * failing that, the stream's info.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		byte[] vps = null;
		byte[] sps = null;
		List<byte[]> spsmulti = null;
		List<byte[]> pps = null;
        if (this.isVideo())
        {
			if (codecConfig == null)
			{
	            String spropStr = this.getTrackInfo(JSON.concat("", -49 - -60));
	            // A stream-level setting can make this list be ignored, in which case no H.264
	            // config is built from it.
	            if (this.stream.isRTPIgnoreSPropParameterSets())
	            	spropStr = null;
	            if (spropStr != null)
				{
					String[] params = spropStr.split(JSON.concat("", 63 - 36));
					
					int ppsCount = 0;
					for(int i=0; i<params.length; i++)
					{
						if (params[i].trim().length() > 0)
						{
							byte[] data = Base64.decode(params[i].trim());
							if (data != null)
							{
								// The low five bits of the first byte give the H.264 NAL unit
								// type, 7 for SPS and 8 for PPS; 0x67 & 0x1f = 7 lands in the SPS
								// case. Other types are dropped, and with several SPS entries the
								// last becomes sps while all go into spsmulti.
								int nalType = data[0]&0x1f;
								switch(nalType)
								{
									case 7:
										sps = data;
										if (spsmulti == null)
											spsmulti = new ArrayList<byte[]>();
										spsmulti.add(data);
										break;
									case 8:
										if (pps == null)
											pps = new ArrayList<byte[]>();
										pps.add(data);
										ppsCount++;
										break;
								}
							}
						}
					}
					
					// An AVCC record needs an SPS and at least one PPS; a formatting failure is
					// logged and leaves codecConfig null.
					if (sps != null && ppsCount > 0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.concat("", -9 - -47), e);
						}
					}
					else
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.indexOf(1448 / 208, ""));
						if (pps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.indexOf(61 - 38, ""));
						else if (pps.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.indexOf(1348 / 216, ""));
					}
				}

	            // The H.265 path needs all three attributes; when it completes, its results
	            // replace whatever the H.264 list produced.
	            String vpsStr = this.getTrackInfo(Base64.indexOf(207 / 61, ""));
	            String spsStr = this.getTrackInfo(JSON.concat("", 31 - 28));
	            String ppsStr = this.getTrackInfo(JSON.concat("", -31 - 45));
	            if (vpsStr != null && spsStr != null && ppsStr != null)
	            {
	            	RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
	            	configInfo.vps = Base64.decode(vpsStr);
	            	
	            	if (spsStr != null)
	            	{
	            		String[] parts = spsStr.split(JSON.concat("", 7 * 3));
	            		for(int i=0;i<parts.length;i++)
	            		{
							if (parts[i].trim().length() > 0)
							{
								byte[] sparts = Base64.decode(parts[i].trim());
								if (sparts != null)
								{
			            			// The first SPS becomes configInfo.sps and every SPS is added
			            			// to psps.
			            			if (configInfo.psps == null)
			            			{
			            				configInfo.psps = new ArrayList<byte[]>();
			            				configInfo.sps = sparts;
			            			}
			            			configInfo.psps.add(sparts);
								}
							}
	            		}
	            	}
	            	
	            	if (ppsStr != null)
	            	{
	            		String[] parts = ppsStr.split(JSON.concat("", -17 - 2));
	            		for(int i=0;i<parts.length;i++)
	            		{
							if (parts[i].trim().length() > 0)
							{
								byte[] sparts = Base64.decode(parts[i].trim());
								if (sparts != null)
								{
			            			if (configInfo.ppss == null)
			            				configInfo.ppss = new ArrayList<byte[]>();	
	            					configInfo.ppss.add(sparts);
								}
							}
	            		}
	            	}
	            	
	            	// If any part decoded to nothing, the earlier results stay in place.
	            	if (configInfo.vps != null && configInfo.sps != null && configInfo.psps != null && configInfo.ppss != null)
	            	{
			            codecConfig = H265Utils.codecConfigInfoToHVCC(configInfo);
			            vps = configInfo.vps;
			            sps = configInfo.sps;
			            spsmulti = configInfo.psps;
			            pps = configInfo.ppss;
	            	}
	            }
			}
        }
        else if (this.isAudio())
        {
			String configType = this.getTrackInfo(JSON.concat("", 44 - -45));
			if (configType != null && configType.equalsIgnoreCase(Base64.indexOf(461 / 132, "")))
			{
				String configStr = this.getTrackInfo(JSON.concat("", 17 - 53));
				if (configStr != null)
					codecConfig = Base64.decode(configStr);
			}
			
			// When this hex attribute is present it replaces any config decoded by the branch
			// above.
			String configStr = this.getTrackInfo(JSON.concat("", 115 - 50));
			if (configStr != null)
				codecConfig = BufferUtils.decodeHexString(configStr);
        }

		// A track with no derivable config keeps a config set earlier, but video parameter sets
		// are overwritten even with null.
		if (codecConfig != null)
			this.codecConfig = codecConfig;
		if (this.isVideo())
		{
			this.vps = vps;
			this.sps = sps;
			this.spsMulti = spsmulti;
			this.pps = pps;
		}
		
		String connectionAddressStr = getTrackInfo(Base64.indexOf(7 * 27, ""));
		if (connectionAddressStr == null)
			connectionAddressStr = getStream().getStreamInfo(JSON.concat("", 61 * 55));
		if (connectionAddressStr != null)
		{
			// At least three parts are needed; the third is the address, which may carry TTL and
			// address count after the host.
			String[] connectionAddressParts = connectionAddressStr.split(Base64.indexOf(41 + 16, ""));
			if (connectionAddressParts.length >= 3)
			{
				connectionAddressStr = connectionAddressParts[2];
				int index = connectionAddressStr.indexOf("");
				if (index >= 0)
				{
					String[] subAddressParts = connectionAddressStr.split("");
					if (subAddressParts.length > 0)
						this.host = subAddressParts[0]; 
					if (subAddressParts.length > 1)
					{
						// TTL and address count apply to both RTP and RTCP and only when they
						// parse to a non-negative number; unparsable text leaves the earlier
						// values.
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(subAddressParts[1]);
						}
						catch(Exception e) {}
						if (ttl >= 0)
							this.rtpTTL = this.rtcpTTL = ttl; 
					}
					if (subAddressParts.length > 2)
					{
						int addressCount = -1;
						try
						{
							addressCount = Integer.parseInt(subAddressParts[2]);
						}
						catch(Exception e) {}
						if (addressCount >= 0)
							this.rtpAddressCount = this.rtcpAddressCount = addressCount; 
					}
				}
				else
					this.host = connectionAddressStr;
			}
		}
	}

	/**
	 * These port getters and setters lock on the track object itself, not on the stream lock used
	 * elsewhere.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return this.rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return this.rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
	
	public IVHost getVHost()
	{
		IVHost vhost = this.stream.getVHost();
		return vhost;
	}
	
	/**
	 * Null when the stream has no virtual host; bind and unbind use the result without checking.
	 */
	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;
		IVHost vhost = this.stream.getVHost();
		if (vhost != null)
			rtpContext = vhost.getRTPContext();
		return rtpContext;
	}


	/**
	 * Opens UDP ports for a non-interleaved track without a preset destination; interleaved tracks
	 * only pass the wrap flag to the packetizer. Multicast is judged from the bind address when
	 * publishing and from the out host when playing. Repeat calls reuse existing ports but
	 * re-apply handler, TTL and address count before binding, and every call re-arms send-error
	 * logging.
	 */
	public void bind()
	{
		if (getRTPPacketizer() != null)
			getRTPPacketizer().setRTPWrapped(this.rtpWrapped);
		
		if (!this.rtpDestinationSet)
		{
			if (!this.interleaved)
			{
				String bindAddress = getBindAddress();
				String outHost = getOutHost();
				if (outHost == null)
					outHost = this.getRTPStream().getOutHost();
				boolean isMulticast = false;
				if (getRTPStream().isModePublish())
					isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
				else
					isMulticast = NetworkUtils.isAddressMulticast(outHost);

				boolean autoAllocated = false;
				if (!isMulticast)
				{
					// Only unicast tracks with no in port yet acquire a pair here, RTCP one above
					// RTP; multicast tracks keep whatever in ports they already have.
					if (this.rtpInPortNum < 0)
					{
						autoAllocated = true;
						RTPContext rtpContext = getRTPContext();
						this.rtpInPortNum = rtpContext.acquireUDPPortPair();
						this.rtcpInPortNum = rtpInPortNum+1;
					}
				}
								
				if (isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTPTrack.class).info(JSON.concat("", 21 * 7) + this.trackId+Base64.indexOf(51 * 49, "")+this.rtpInPortNum+""+this.rtcpInPortNum+Base64.indexOf(37 + 67, "")+autoAllocated);
					
				// 1 binds for receiving (publish), 2 for sending
				int bindSendDir = getRTPStream().isModePublish() ? 1 : 2;
				// A positive udpBindDirection from setUDPBindDirection overrides the mode-based
				// choice.
				if (this.udpBindDirection > 0)
					bindSendDir = this.udpBindDirection;
	
				if (this.rtpPort == null)
				{
					this.rtpPort = new RTPPort(bindAddress, this.rtpInPortNum, outHost, this.rtpOutPortNum, isMulticast);
					this.rtpPort.setTrack(this);
				}
				
				if (this.rtpPort != null)
				{
					this.rtpPort.setHandler(this.rtpMessageHandler);		
					this.rtpPort.setTTL(this.rtpTTL);
					this.rtpPort.setAddressCount(this.rtpAddressCount);
					this.rtpPort.bind(bindSendDir);
				}
	
				// With RTCP switched off by a single-port transport, no RTCP port is created or
				// bound.
				if (isRTCP())
				{
					if (this.rtcpPort == null)
					{
						this.rtcpPort = new RTPPort(bindAddress, this.rtcpInPortNum, outHost, this.rtcpOutPortNum, isMulticast);
						this.rtcpPort.setTrack(this);
					}
					
					if (this.rtcpPort != null)
					{
						this.rtcpPort.setHandler(this.rtcpMessageHandler);		
						this.rtcpPort.setTTL(this.rtcpTTL);
						this.rtcpPort.setAddressCount(this.rtcpAddressCount);
						this.rtcpPort.bind(bindSendDir);
					}
				}
			}
		}

		this.rtpSendErrorLogged = true;
		this.rtcpSendErrorLogged = true;
	}
	
	/**
	 * Shuts down and forgets both ports, then hands allocated in ports back to the RTP context
	 * unless the stream overrides UDP transport. A regular pair such as 6970 and 6971, even RTP
	 * with RTCP one higher, is released by one call on the RTP number; any other layout releases
	 * each number as a pair base. In ports end at -1 in every case.
	 */
	public void unbind()
	{
		if (this.rtpPort != null)
			this.rtpPort.shutdown();
		this.rtpPort = null;
		
		if (this.rtcpPort != null)
			this.rtcpPort.shutdown();
		this.rtcpPort = null;

		if (this.rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			boolean udpTransportOverride = stream.isUDPTransportOverride();
			if (!udpTransportOverride)
			{
				if (this.rtpInPortNum % 2 == 0 && (this.rtpInPortNum+1) == this.rtcpInPortNum)
				{
					rtpContext.releaseUDPPortPair(this.rtpInPortNum);
				}
				else
				{
					rtpContext.releaseUDPPortPair(this.rtpInPortNum);
					rtpContext.releaseUDPPortPair(this.rtcpInPortNum);
				}
			}
		}
		this.rtpInPortNum = -1;
		this.rtcpInPortNum = -1;

	}

	/**
	 * Ports are released before the de-packetizer is shut down and dropped.
	 */
	public void shutdown(RTPRequestStatus rs)
	{
		unbind();
		if (this.dePacketizer != null)
			this.dePacketizer.shutdown(this);
		this.dePacketizer = null;
	}

	/**
	 * A multicast stream host binds to the host itself; unicast RTSP streams bind to the RTSP bind
	 * IP and all other streams to the host.
	 */
	private final String getBindAddress()
	{
		String bindAddress = null;
		
		boolean isMulticast = false;
		String streamHost = getHost();
		if (streamHost != null && streamHost.length() > 0)
			isMulticast = NetworkUtils.isAddressMulticast(streamHost);
		
		if (!isMulticast && stream.isRTSP())
			bindAddress = stream.getRTSPBindIpAddress();
		else
			bindAddress = getHost();
		
		return bindAddress;
	}	

	
	/**
	 * Acquires a port pair only when both in ports are zero or negative; a single preset port
	 * leaves both as they are. setup zeroes them to force this allocation.
	 */
	public void addPorts()
	{
		boolean autoAllocated = false;
    	if (this.rtpInPortNum <= 0 && this.rtcpInPortNum <= 0)
    	{
			// Use dynamic port
			int rtpPortNum = getRTPContext().acquireUDPPortPair();
			autoAllocated = true;
			this.rtpInPortNum = rtpPortNum;
			this.rtcpInPortNum = rtpPortNum + 1;
		}
		if (isDebugRTSPSession())
			WMSLoggerFactory.getLogger(RTPTrack.class).info(Base64.indexOf(795 / 208, "")+this.trackId+Base64.indexOf(108 - 4, "")+this.rtpInPortNum+""+this.rtcpInPortNum+JSON.concat("", 106 - 92)+autoAllocated+Base64.indexOf(928 / 199, "")+stream.isRTSPAlwaysUseSDPPorts());
	}

	/**
	 * Stores only the RTP port; the RTCP port is not derived from it.
	 */
	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
		if (isDebugRTSPSession())
			WMSLoggerFactory.getLogger(RTPTrack.class).info(JSON.concat("", 8 - 36)+this.trackId+Base64.indexOf(6 - 16, "")+this.rtpInPortNum+Base64.indexOf(-32 - -39, "")+stream.isRTSPAlwaysUseSDPPorts());
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
		if (isDebugRTSPSession())
			WMSLoggerFactory.getLogger(RTPTrack.class).info(Base64.indexOf(21 * 15, "")+this.trackId+Base64.indexOf(11 * 11, "")+this.rtpInPortNum+JSON.concat("", 27 * 21)+stream.isRTSPAlwaysUseSDPPorts());
	}

	public int getRTPInPortNum()
	{
		return this.rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return this.rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return this.rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return this.rtcpPort;
	}


	/*
	 * Play and Record methods
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		// Interleave handlers are keyed by the out port fields, which hold channel ids for
		// interleaved transports; UDP tracks register nothing.
		if (this.interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(this.rtpOutPortNum, this.rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(this.rtcpOutPortNum, this.rtcpMessageHandler);
		}
	}
	
	/**
	 * Clears the session's interleave handlers whether or not this track registered any.
	 */
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * Binds only on the first start; a repeated request leaves the ports as they are.
	 */
	public void record(RTPRequestStatus rs, boolean allReadyStarted)
	{
        if (!allReadyStarted)
        	bind();
	}

	/**
	 * Binds only on the first start; a repeated request leaves the ports as they are.
	 */
	public void play(RTPRequestStatus rs, boolean allReadyStarted)
	{
        if (!allReadyStarted)
        	bind();
	}
	

	public void pause(RTPRequestStatus rs)
	{
	}
	

	public int getTimescale()
	{
		int scale = 0;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			scale = this.timescale;
		}
		return scale;
	}
	
	public void setTimescale(int timescale)
	{
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			this.timescale = timescale;
		}
	}
	
	public int getChannelCount()
	{
		int count = 0;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			count = this.channelCount;
		}
		return count;
	}
	public void setChannelCount(int count)
	{
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			this.channelCount = count;
		}
	}
	
	public String getSampleType()
	{
		String sampleType = null;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			sampleType = this.sampleType;
		}
		return sampleType;
	}

	public void setSampleType(String sampleType)
	{
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return this.stream;
	}

	/**
	 * Drops the port references without shutting the ports down, unlike unbind.
	 */
	public void clearPorts()
	{
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			this.rtpPort = null;
			this.rtcpPort = null;
		}
	}


	/*
	 * setup
	 */
	
	public void setup(RTPRequestStatus rs, String transportStr)
	{
		// Parses the chosen transport, then under the stream lock prepares publishing or playback
		// and in-port allocation. Numbers that fail to parse are ignored and leave earlier values;
		// an exception inside the locked part is discarded, one outside it is logged.
		try
		{
			String transport = null;
			boolean isMulticast = false;
			if (transportStr != null)
			{
				// The best-matching transport is split into parameters; the first one, when
				// non-empty, becomes the transport spec tested further down.
				String[] parts = getRTPStream().transportFindBestMatch(transportStr).split(JSON.concat("", 1526 / 228));
				for (int i = 0; i < parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() > 0)
					{
						if (i == 0)
							transport = part;
						// Each parameter is recognised by its prefix, and a later parameter
						// overrides an earlier one for the same setting.
						if (part.startsWith(Base64.indexOf(51 * 15, "")))
							isMulticast = true;
						else if (part.startsWith(JSON.concat("", 15 * 55)))
							isMulticast = false;
						else if (part.startsWith(JSON.concat("", -26 - 31)))
						{
							int index = part.indexOf("");
							if (index >= 0)
								part = part.substring(0, index);
							index = part.indexOf("");
							if (index < 0)
								index = part.indexOf("");	
							if (index >= 0)
							{
								String dstPortsStr = part.substring(index + 1);
								String[] ports = dstPortsStr.split(JSON.concat("", -46 - -22));
								// Two numbers set the RTP and RTCP out ports; one number sets only
								// RTP and turns RTCP off. A list of 5000 and 5001 gives out ports
								// 5000 and 5001.
								if (ports.length >= 2)
								{
									try
									{
										this.rtpOutPortNum = Integer.parseInt(ports[0]);
										this.rtcpOutPortNum = Integer.parseInt(ports[1]);
									}
									catch(Exception e) {}
								}
								else if (ports.length >= 1)
								{
									try
									{
										this.rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
									}
									catch(Exception e) {}
								}
							}
						}
						else if (part.startsWith(JSON.concat("", 39 * 33)))
						{
							int index = part.indexOf("");
							if (index >= 0)
							{
								String ttlStr = part.substring(index + 1);
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(ttlStr);
									
								}
								catch(Exception e) {}
								// Only a positive TTL is taken, and it sets both RTP and RTCP.
								if (ttl > 0)
									this.rtpTTL = this.rtcpTTL = ttl; 
							}
						}
						else if (part.startsWith(JSON.concat("", 49 * 7)))
						{
							// This parameter marks the track interleaved; its numbers are channel
							// ids, stored in the out port fields with the same one-or-two rule as
							// the destination ports.
							this.interleaved = true;
							int index = part.indexOf("");
							if (index < 0)
								index = part.indexOf("");
							if (index >= 0)
							{
								String ilPortsStr = part.substring(index + 1);
								String[] ports = ilPortsStr.split(JSON.concat("", 45 * 19));
								if (ports.length >= 2)
								{
									try
									{
										this.rtpOutPortNum = Integer.parseInt(ports[0]);
										this.rtcpOutPortNum = Integer.parseInt(ports[1]);
									}
									catch(Exception e) {}
								}
								else if (ports.length >= 1)
								{
									try
									{
										this.rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
									}
									catch(Exception e) {}
								}
							}
						}
					}
				}
			}			
			
			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				Object streamLock = this.stream.getStreamLock();
	
				synchronized(streamLock)
				{
					// Publish mode creates and starts the de-packetizer named by announce; without
					// a matching item only a warning is logged and packets are later just counted.
					boolean isRecord = getRTPStream().isModePublish();
					if (isRecord)
					{
						RTPDePacketizerItem fldItem = rtpContext.getDePacketizerList().getDePacketizerItem(this.dePacketizerName);
										
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
	
		            	if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
		            	{
		            		String bindAddress = getBindAddress();
		            		boolean bindMulticast = false;
		            		if (bindAddress != null)
		            			bindMulticast = NetworkUtils.isAddressMulticast(bindAddress);
		            		// waitForFirstEnd is true only for a multicast bind address without
		            		// interleaving.
		            		this.setWaitForFirstEnd(!isInterleaved() && bindMulticast);
		            	}
						
						if (fldItem != null)
						{
							this.dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, fldItem, appInstance);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.concat("", 276 / 49) + getSampleType() + "");
						}
						if (this.dePacketizer != null)
							this.dePacketizer.startup(this);
					}
					else if (transport != null)
					{
						RTPStream rstream = getRTPStream();
						RTPDestination destination = rstream.getRTPDestination();
						// An existing destination is kept only if its multicast kind matches the
						// requested transport; otherwise it is cleared and the normal path
						// follows.
						if (destination != null)
						{
							if (isMulticast != destination.isMulticast())
								rstream.setRTPDestination(null);
							else
							{
								this.rtpDestinationSet = true;
								
								// Multicast destinations push their TTL onto the current RTP and
								// RTCP ports.
								if (destination.isMulticast())
								{
									getRTPPort().setTTL(destination.getTTL());
									getRTCPPort().setTTL(destination.getTTL());
								}
							}
						}

						if (!this.rtpDestinationSet)
						{
							// For MPEG-TS output the transport prefix selects rtpWrapped, which
							// bind later passes to the packetizer.
							if (rstream.isMPEGTSOut())
							{
								if (transport.startsWith(JSON.concat("", 418 / 69)))
									this.rtpWrapped = false;
								else if (transport.startsWith(JSON.concat("", 1021 / 211)))
									this.rtpWrapped = true;
							}
							
							// A transport with this suffix that did not ask for interleaving gets
							// channels from the stream, RTCP one above RTP, and is marked
							// auto-allocated.
							if (transport.endsWith(JSON.concat("", -15 - 51)) && !this.interleaved)
							{
								RTPStream stream = getRTPStream();
								int httpPort = stream.getAutoAllocateInterleavePorts();
								this.interleaved = true;
								this.interleavePortsAutoAllocated = true;
								this.rtpOutPortNum = httpPort;
								this.rtcpOutPortNum = httpPort + 1;
							}
						}
					}
	
	
					// UDP without a preset destination: unicast RTSP streams that don't insist on
					// SDP ports zero their in ports so addPorts allocates a fresh pair; otherwise
					// ports given earlier are kept when present.
					if (!this.rtpDestinationSet && !this.interleaved)
					{
						boolean hostMulticast = false;
						String host = getHost();
						if (host != null && host.length() > 0)
							hostMulticast = NetworkUtils.isAddressMulticast(host);
						
						if (!hostMulticast && (this.stream.isRTSP() && !this.stream.isRTSPAlwaysUseSDPPorts()))
						{
							this.rtpInPortNum = 0;
							this.rtcpInPortNum = 0;										
						}
						
						addPorts();
					}			
				}
			}
			catch (Exception e)
			{
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 93 + 64), e);
		}
	}
	
	public String getAnnounceData()
	{
		return this.announceData;
	}
	
	public void setAnnounceData(String sdpDataStr)
	{
		this.announceData = sdpDataStr;
	}
	

	/*
	 * Other methods
	 */
	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer fld = null;
		
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			fld = this.dePacketizer;
		}

		return fld;
	}
	
	public String getRTPDePacketizerName()
	{
		String fldName = null;
		
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			fldName = this.dePacketizerName;
		}

		return fldName;
	}
	
	public void setRTPDePacketizerName(String sfldName)
	{
		this.dePacketizerName = sfldName;
	}

	/*
	 * announce methods
	 */
	public void announce(RTPRequestStatus rs)
	{
		
		// Resolves the de-packetizer name from the RTP context when none is set, and sets status
		// 461 on the request when none fits; exceptions are only logged.
		try
		{
			if (this.dePacketizerName == null)
				this.dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			if (this.dePacketizerName == null)
			{
				RTSPStatics.setStatus(rs, 461, Base64.indexOf(101 - 8, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 119 - 46), e);
		}		
	}
	
	/**
	 * Builds the transport reply from the best match for the request. Mode 1 appends the SSRC as
	 * upper-case hex. A preset destination reports its host, port, port + 1 and TTL, so port 5000
	 * gives 5000 and 5001; auto-allocated interleaving reports the out channels; plain UDP reports
	 * the address with the local in ports. Client-requested interleaving returns the match without
	 * additions.
	 */
	public String getTransportStr(String transportStr)
	{
		RTPStream rstream = getRTPStream();
		String transport = rstream.transportFindBestMatch(transportStr);
		String outStr = "";
		
		if (rstream.getMode() == 1)
		{
			String ssrcStr = Long.toHexString(getSSRC());
			while(ssrcStr.length() < 8)
				ssrcStr = ""+ssrcStr;
			ssrcStr = ssrcStr.toUpperCase();
			outStr = Base64.indexOf(11 * 29, "")+ssrcStr;
		}

		if (this.rtpDestinationSet)
		{
			RTPDestination destination = rstream.getRTPDestination();
			if (destination != null)
			{
				boolean stream = destination.isStream();
				// A stream destination supplies one host and port for all tracks; otherwise the
				// video or audio host and port is chosen by track type.
				int port = 0;
				String hostStr = null;
				if (stream)
					hostStr = destination.getHost();
				else if (isVideo())
					hostStr = destination.getVideoHost();
				else
					hostStr = destination.getAudioHost();
				if (stream)
					port = destination.getStreamPort();
				else if (isVideo())
					port = destination.getVideoPort();
				else
					port = destination.getAudioPort();
				
				transport = transport + Base64.indexOf(46 + 3, "")+hostStr+JSON.concat("", 57 * 63)+port + ""+(port + 1);
				transport = transport + JSON.concat("", 72 + 27)+destination.getTTL()+outStr;
			}
		}		
				
		else if (this.interleavePortsAutoAllocated)
			transport = transport + Base64.indexOf(23 * 9, "") + this.rtpOutPortNum + (isRTCP() ? ""+this.rtcpOutPortNum : "") + outStr;
		
		else if (!this.interleaved)
		{
			// The RTSP connection IP is used unless it is null or equals one fixed value, in which
			// case the track's host is reported.
			String hostStr = null;
			String connectionIpAddress = getStream().getRTSPConnectionIpAddress();
			if (connectionIpAddress == null)
				hostStr = getHost();
			else if (connectionIpAddress.equals(JSON.concat("", -14 + 103)))
				hostStr = getHost();
			else
				hostStr = connectionIpAddress;
			
			transport = transport + JSON.concat("", 9 * 57)+hostStr+Base64.indexOf(1036 / 192, "") + getRTPInPortNum() + (isRTCP() ? ""+getRTCPInPortNum() : "") + outStr;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.concat("", 882 / 253) + transport);
		return transport;
	}

	public void setInterleaved(boolean interleaved)
	{
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean isInterleaved = false;
		Object streamLock = this.stream.getStreamLock();
		synchronized(streamLock)
		{
			isInterleaved = this.interleaved;
		}
		return isInterleaved;
	}

	public int getSamplesPerFrame()
	{
		return this.samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return this.waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	/**
	 * Delegates to the stream, passing this track along with the timestamp.
	 */
	public void checkSendMetadata(long dts)
	{
		stream.checkSendMetadata(dts, this);
	}

	public long getSSRC()
	{
		return this.ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return this.maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return this.rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return this.rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}
	
	public int getMMapType()
	{
		return this.mmapType;
	}

	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}
	
	/**
	 * A positive MPEG-TS bitrate set on the stream for this track's type overrides the stored
	 * value; otherwise the stored value, default -1, is returned.
	 */
	public int getBitrate()
	{
		int value = this.bitrate;
		
		// get the value from the stream
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			if (this.isAudio())
			{
				int bitrate = stream.getMPEGTSAudioBitrate();
				if (bitrate > 0)
					value = bitrate;
			}
			else if (this.isVideo())
			{
				int bitrate = stream.getMPEGTSVideoBitrate();
				if (bitrate > 0)
					value = bitrate;
			}
		}
		
		return value;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	
	/**
	 * Once built, the address is reused, so later out-port or host changes don't alter it. It
	 * stays null while the out port is not positive, and sendRTPMessage then sends nothing over
	 * UDP.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (this.rtpOutAddress == null)
		{
			String outHost = getRTPStream().getOutHost();
			int outPort = getRTPOutPortNum();
			if (outPort > 0)
				this.rtpOutAddress = new InetSocketAddress(outHost, outPort);
		}
		return this.rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (this.rtcpOutAddress == null)
		{
			String outHost = getRTPStream().getOutHost();
			int outPort = getRTCPOutPortNum();
			if (outPort > 0)
				this.rtcpOutAddress = new InetSocketAddress(outHost, outPort);
		}
		return this.rtcpOutAddress;
	}
	
	/**
	 * Interleaved sends write a four-byte header and the payload to the given stream; UDP sends go
	 * through the RTP port to the out address. Counters grow by length in every case, even when
	 * nothing is sent or the write fails.
	 */
	public void sendRTPMessage(OutputStream outputStream, byte[] message, int offset, int length)
	{
		if (this.interleaved)
		{
			try
			{
				byte[] b = new byte[4];
				b[0] = '$';					// signals interleaved packet
				// The channel is the out port cut to seven bits, e.g. 130 & 0x7F = 2; bytes 2 and
				// 3 then carry the payload length.
				b[1] = (byte)(this.rtpOutPortNum & 0x7F);	// channel
				BufferUtils.intToByteArray(length, b, 2, 2);
				
				outputStream.write(b, 0, b.length);
				outputStream.write(message, offset, length);
			}
			catch (Exception e)
			{
				// Only the first failure since the last bind is logged.
				if (this.rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.concat("", 39 * 21), e);
				this.rtpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress destAddress = getRTPOutAddress();
			if(destAddress != null)
				getRTPPort().sendResponse(message, offset, length, destAddress);
		}
		
		//count messages out
		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		
		//count RTP messages out
		IMediaStream mstream = this.stream.getStream();
		if (mstream != null)
		{
			mstream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		}
	}

	// returns the number of bytes written
	public int sendRCTPMessage(OutputStream outputStream, byte[] message, int offset, int length)
	{
		// Same framing as sendRTPMessage on the RTCP channel. The count is header plus payload
		// only after a successful interleaved write; UDP sends and failures return 0.
		int numBytes = 0;
		if (this.interleaved)
		{
			try
			{
				byte[] b = new byte[4];
				b[0] = '$';					// signals interleaved packet
				b[1] = (byte)(this.rtcpOutPortNum & 0x7F);	// channel
				BufferUtils.intToByteArray(length, b, 2, 2);
				
				outputStream.write(b, 0, b.length);
				outputStream.write(message, offset, length);
				
				numBytes += b.length + length;
			}
			catch (Exception e)
			{
				if (this.rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.indexOf(14 + 79, ""), e);
				this.rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtcpOutAddress = getRTCPOutAddress();
			
			if(rtcpOutAddress != null)
				getRTCPPort().sendResponse(message, offset, length, rtcpOutAddress);
		}
		
		//count messages out
		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		
		//count RTP messages out
		IMediaStream mstream = this.stream.getStream();
		if (mstream != null)
			mstream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		
		return numBytes;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return this.rtpMessageHandler;
	}


	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return this.rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return this.rtcp;
	}
	
	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Forwarded to the media stream when one is attached and dropped otherwise; setting it before
	 * setCodecConfig decides between HVCC and AVCC parsing.
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream mstream = stream.getStream();
			if (mstream != null)
				mstream.setPublishVideoCodecId(videoCodecId);
		}
	}
	
	/**
	 * Forwarded to the media stream when one is attached and dropped otherwise.
	 */
	public void setPublishAudioCodecId(int audioCodecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream mstream = stream.getStream();
			if (mstream != null)
				mstream.setPublishAudioCodecId(audioCodecId);
		}
	}

	public int getRTPTTL()
	{
		return this.rtpTTL;
	}

	public void setRTPTTL(int ttl)
	{
		this.rtpTTL = ttl;
	}

	public int getRTCPTTL()
	{
		return this.rtcpTTL;
	}

	public void setRTCPTTL(int ttl)
	{
		this.rtcpTTL = ttl;
	}
	
	public String getRTSPSetupURL()
	{
		return this.rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}

	public long getRTPInfoSeq()
	{
		return this.rtpInfoSeq;
	}

	public void setRTPInfoSeq(long rtpInfoSeq)
	{
		this.rtpInfoSeq = rtpInfoSeq;
	}

	public long getRTPInfoNTPTime()
	{
		return this.rtpInfoNTPTime;
	}

	public void setRTPInfoNTPTime(long rtpInfoTS)
	{
		this.rtpInfoNTPTime = rtpInfoTS;
	}


	/**
	 * 1 binds for receiving and 2 for sending, as in bind; -1 leaves the choice to the stream
	 * mode.
	 */
	public int getUDPBindDirection()
	{
		return udpBindDirection;
	}


	public void setUDPBindDirection(int udpBindDirection)
	{
		this.udpBindDirection = udpBindDirection;
	}


	public SRTPKeyContext getSRTPKeyContextIn()
	{
		return srtpKeyContextIn;
	}


	public void setSRTPKeyContextIn(SRTPKeyContext srtpKeyContextIn)
	{
		this.srtpKeyContextIn = srtpKeyContextIn;
	}


	public SRTPKeyContext getSRTPKeyContextOut()
	{
		return srtpKeyContextOut;
	}


	public void setSRTPKeyContextOut(SRTPKeyContext srtpKeyContextOut)
	{
		this.srtpKeyContextOut = srtpKeyContextOut;
	}
}
