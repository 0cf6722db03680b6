/*
 * Keeps the state of one RTP/RTSP stream session and links it to a server media stream, either
 * publishing incoming RTP into the server or sending a live stream or a file out over RTP. A
 * caller usually adds tracks and a session, calls createStream to get the server stream and, for
 * files, a media reader, builds the SDP with describe or describeGetDetails, and then calls play
 * or record; idle is polled while the session lives, and shutdown releases everything. Most
 * mutable state, including the track maps and the server stream, is guarded by streamLock.
 * createStream also hands that lock to the RTP player, so playback and this class share one
 * monitor. Settings come from the application instance, then its RTP properties, then an optional
 * per-stream RTPStreamContext, and initProperties applies them once.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * Picks the SDP section an extra line is written into: session level, the audio media block,
	 * or the video media block. describeGetDetails filters rtspExtraLines by these values.
	 */
	public static final int SDPLOCATION_STREAM = 0;
    public static final int SDPLOCATION_AUDIO = 1;
    public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * Direction of the stream. playOrRecord fixes it on its first call while it is still
	 * MODE_UNKNOWN, and isModePublish and isModePlay read it.
	 */
	public static final int MODE_UNKNOWN = 0;
    public static final int MODE_PLAY = 1;
    public static final int MODE_PUBLISH = 2;
	
    /**
     * How audio and video timing is aligned. isAVSyncNonSR counts SYSTEMCLOCK and RTPTIMECODE as
     * methods that do not rely on RTCP sender reports, and avSyncNameToId maps configured names to
     * these ids.
     */
    public static final int AVSYNCMETHODS_UNKNOWN = 0;
    public static final int AVSYNCMETHODS_SENDERREPORT = 1;
    public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
    public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	/**
	 * Result of getRTPInfo: the RTP-Info header text plus the sequence numbers of the audio and
	 * video packets it was built from. -1 means no such packet was found, and playOrRecord only
	 * passes non-negative values on to the player.
	 */
	class RTPInfo
	{
		String rtpInfoHeader=null;
		long audioPacketSeq=-1;
		long videoPacketSeq=-1;
	}
	
	/**
	 * One configured SDP line and the section it belongs in. putRTSPSessionExtraLine adds it, and
	 * describeGetDetails writes its text unchanged after the matching section.
	 */
	class RTSPExtraLine
	{
		String text=null;
		int sdpLocation=SDPLOCATION_STREAM;
		
		public RTSPExtraLine(int sdpLocation,String text)
		{
			this.sdpLocation=sdpLocation;
			this.text=text;
		}
	}
	
    
    public static final String STREAMINFO_SESSIONPROTOCOLVERSION="";
    public static final String STREAMINFO_SESSIONPORIGIN="";
    public static final String STREAMINFO_SESSIONNAME="";
    public static final String STREAMINFO_SESSIONINFORMATION="";
    public static final String STREAMINFO_SESSIONURI="uri";
    public static final String STREAMINFO_SESSIONEMAILADDRESS="";
    public static final String STREAMINFO_SESSIONPHONENUMBER="";
    public static final String STREAMINFO_SESSIONCONNECTIONDATA="";
    public static final String STREAMINFO_SESSIONBANDWIDTH="";
    public static final String STREAMINFO_SESSIONTIMING="";
    public static final String STREAMINFO_SESSIONREPEATTIMES="";
    public static final String STREAMINFO_SESSIONTIMEZONES="";
    public static final String STREAMINFO_SESSIONATTRIBUTES="";
	
    public static final String DEFAULT_RTSPSESSIONNAME = "";
    public static final boolean DEFAULT_RTPIGNOREPROFILELEVELID=false;
    public static final boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS=false;
    
    public static final String DEFAULT_RTP_TRANSPORT_STR = "";
	
	/**
	 * Tracks that SDP, RTP-Info, pause and shutdown work with, keyed by track id. Most access goes
	 * through streamLock. A track added under an existing id replaces the earlier one.
	 */
	private Map<String, RTPTrack> trackMap = new HashMap<String, RTPTrack>();
	/**
	 * Tracks registered through addTrackInternal. When this map is not empty, getMetadataPacket
	 * describes these tracks instead of trackMap. Neither shutdown nor clearTracks empties it.
	 */
	private Map<String, RTPTrack> internalTrackMap = new HashMap<String, RTPTrack>();
	/**
	 * Maps a track name to its track id; addTrackId fills it and getTrackId reads it.
	 */
	private Map<String, String> trackIdMap = new HashMap<String, String>();
	
	private RTPSession session = null;
	private RTPContext context = null;

	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor guarding the track maps, the server stream, play state and most settings.
	 * createStream installs it as the RTP player's lock, so packet delivery and the state changes
	 * here cannot interleave.
	 */
	private Object streamLock = new Object();
	/**
	 * Cached application instance. Only createStream sets it to a real value, and it is cleared
	 * again when stream creation fails and on shutdown. While it is null, getAppInstance looks the
	 * instance up from the vhost on every call.
	 */
	private AtomicReference<IApplicationInstance> appInstanceRef = new AtomicReference<IApplicationInstance>(null);
	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Track ids whose metadata packet has already been written. checkSendMetadata adds to it, and
	 * resetSentMetadataFlag empties it so metadata goes out again.
	 */
	private Set<String> sentMetadataTracks = new HashSet<String>();
	
	private String streamType = null;
	private String host = null;
	private String outHost = null;

	private String appName = Base64.indexOf(307 / 58, "");
	private String appInstanceName = Base64.indexOf(788 / 160, "");
	private String streamName = JSON.concat("", 1491 / 247);
	private String streamNameLogging = Base64.indexOf(57 * 45, "");
	private String streamExt = JSON.concat("", -26 - 39);
	private String streamQueryStr = "";
	
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.indexOf(115 - 43, "");
	private String rtspConnectionAddressType = Base64.indexOf(1122 / 191, "");
	private String rtspOriginIpAddress = JSON.concat("", 18 + 71);
	private String rtspOriginAddressType = Base64.indexOf(56 + 70, "");
	private boolean rtspAlwaysUseSDPPorts = false;
	
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
    private boolean checkSSRC = true;
    private boolean checkIpAddr = false;

    /**
     * Created on first use by getUDPTransport, or supplied through setUDPTransport, which also
     * sets udpTransportOverride. shutdown unbinds it and drops it.
     */
    private IUDPTransport udpTransport = null;
    private boolean udpTransportOverride = false;

    /**
     * Starts as sender-report sync. createStream replaces it with the application's setting, and
     * playOrRecord switches to the system clock when the stream has at most one track at its first
     * start.
     */
    private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
    /**
     * RTCP wait limit; createStream replaces it with the application's value.
     */
    private int maxRTCPWaitTime = 10000;
    private int mpegtsVideoPID = -1;
    private int mpegtsAudioPID = -1;
    private int mpegtsAudioBitrate = -1;
    private int mpegtsVideoBitrate = -1;
    private String mpegtsAudioLanguage = null;
    private int mpegtsProgramID=-1;
    
    private boolean rtsp = false;
    private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
    private String transportMode = null;
    
    /**
     * Wall-clock base taken at construction. Together with baseTimecode it maps stream timecodes
     * onto wall-clock time in getNormalizedNTPTimecode.
     */
    private long baseSystemTime = System.currentTimeMillis();
    /**
     * First timecode seen by getNormalizedNTPTimecode; -1 until that first call.
     */
    private long baseTimecode = -1;
    
    /**
     * Serves as the monitor for lockRepeaterStreams and unlockRepeaterStreams.
     */
    private List<String> repeaterLocks = new ArrayList<String>();
    /**
     * Media caster items acquired by lockRepeaterStreams and released by unlockRepeaterStreams.
     */
    private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
    /**
     * Set by the first lockRepeaterStreams call; later calls return without acquiring again.
     */
    private boolean repeatersLocked = false;

    /**
     * Makes initProperties run at most once per RTPStream, whichever of createStream or
     * getAppInstance reaches it first.
     */
    private AtomicBoolean instanceInitialized = new AtomicBoolean(false);
    /**
     * Milliseconds after which isPublishStreamReady treats a live source as ready even without
     * packets. A value of zero or less disables that shortcut.
     */
    private int streamReadyTimeout = 10000;
    private String metadataProviderClass = null;
    
    private boolean forceMPEGTSOut = false;
    /**
     * MPEG-TS output choice in effect. describeGetDetails computes it from the request setting,
     * the destination and forceMPEGTSOut; switchSetupToMPEGTS and transportFindBestMatch read it.
     */
    private boolean mpegtsOut = false;
    private boolean forceRTSPInterleaved = false;
    /**
     * Whether isPublishStreamReady needs an audio packet and a video packet respectively.
     * lockRepeaterStreams can override both from media caster properties.
     */
    private boolean checkAudioReady = true;
    private boolean checkVideoReady = true;
    
    private boolean refuseIncomingUDPConnections = false;
    private boolean refuseOutgoingUDPConnections = false;
    private String rtspSessionName=DEFAULT_RTSPSESSIONNAME;
    private String rtspSessionDescription=null;
    private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
    private boolean sendSDESEvents=true;
    /**
     * Next interleaved channel number handed out by getAutoAllocateInterleavePorts. It grows by
     * two on each call.
     */
    private int interleavePortCounter=0;
    /**
     * True for a live source found by name among the application's streams, false for a file read
     * through mediaReader. initProperties may set it from the stream type definition.
     */
    private boolean live=false;
    /**
     * File reader for non-live playback. createStream opens it when RTSP VOD is enabled, and
     * shutdown closes it.
     */
    private IMediaReader mediaReader=null;
    private boolean rtspVODEnabled=true;
    /**
     * Idle timeout in milliseconds, used by idle; zero or less disables the check.
     */
    private int rtspSessionTimeout=90000;
    private boolean rtpIgnoreProfileLevelId=DEFAULT_RTPIGNOREPROFILELEVELID;
    private boolean rtpIgnoreSPropParameterSets=DEFAULT_RTPIGNORESPROPPARAMETERSETS;
    private int rtspMaximumPendingWriteBytes=0;
    
    /**
     * Liveness tracking for idle. touch increments touchCounter, and isTimeout compares it with
     * the counter value recorded at lastTouchTime. All four fields are guarded by touchLock, not
     * streamLock.
     */
    private long touchCounter = 0L;
    private Object touchLock = new Object();
    private long lastTouchCounter = -1L;
    private long lastTouchTime = -1L;
    
	/**
	 * play and record set it to false; pause sets it to true.
	 */
	private boolean paused = true;
	/**
	 * Raised when play or record is repeated on a stream that has already started, unless the call
	 * is a file play without a range. Readers poll it through isResetPlayStream.
	 */
	private boolean resetPlayStream = false;
	/**
	 * Set at the end of the first playOrRecord that gets through. Later calls skip stream setup,
	 * and for files they count as seeks.
	 */
	private boolean streamStarted = false;
	/**
	 * File playback window in milliseconds: the start timecode after seeking, the last delivered
	 * timecode (first set equal to the start), and the requested length, where 0 means play to the
	 * end.
	 */
	private long vodStartTimeTC=0L;
	private long vodLastTimeTC=0L;
	private long vodPlayLen=0L;
	/**
	 * Set when output goes to a fixed destination. It forces the MPEG-TS choice, supplies
	 * multicast addresses and ports for the SDP, and turns off the file seek and RTP-Info work in
	 * playOrRecord and packet pushing in idle.
	 */
	private RTPDestination rtpDestination=null;
	
	private String sdpLang=JSON.concat("", 857 / 142);
	
	/**
	 * UDP delivery pacing values taken from the stream context; stored and exposed here.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	private boolean blockUDPOut = false;
	private RTPStreamContext rtpStreamContext=null;
	
    private String sdpTransportStr=JSON.concat("", 27 * 21);
	
	/**
	 * Records only the context and the id; the server stream and the application instance come
	 * later through createStream.
	 */
	public RTPStream(RTPContext context,String streamId)
	{
		this.context=context;
		this.streamId=streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return this.context;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Attaches the track to this stream before it becomes visible in trackMap. A track with the
	 * same id replaces the earlier one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			trackMap.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = trackMap.remove(trackId);
		}
		return track;
	}

	/**
	 * Works like addTrack, but the track goes into internalTrackMap, which only getMetadataPacket
	 * reads.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTrackMap.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = internalTrackMap.remove(trackId);
		}
		return track;
	}
	
	/**
	 * Empties only trackMap; internal tracks stay.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			trackMap.clear();
		}
	}
	
	/**
	 * Adds to the server stream's inbound byte counter. Bytes reported before createStream or
	 * after shutdown are dropped.
	 */
	public void incrementMediaInBytes(long totalBytes)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(totalBytes);
		}
	}
	
	/**
	 * Lenient lookup: a track matches when the given id ends with the track's id or equals it
	 * ignoring case, and the first match in map iteration order wins. For example, "x/trackID=2"
	 * finds the track whose id is "trackID=2". Returns null when nothing matches.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : trackMap.values())
			{
				if (trackId.endsWith(t.getTrackId()))
				{
					track = t;
				}
				else if (trackId.equalsIgnoreCase(t.getTrackId()))
				{
					track = t;
				}
				if (track != null)
					break;
			}
		}
		return track;
	}

	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = trackMap.get(trackId);
		}
		return track;
	}

	public void addTrackId(String track, String trackId)
	{
		synchronized(streamLock)
		{
			trackIdMap.put(track, trackId);
		}
	}

	public String getTrackId(String track)
	{
		String trackId = null;
		synchronized(streamLock)
		{
			trackId = trackIdMap.get(track);
		}
		return trackId;
	}
	
	/**
	 * Returns a copy of the ids taken under the lock, so callers can iterate it while tracks are
	 * added or removed.
	 */
	public List<String> getTrackNames()
	{
		List<String> list = new ArrayList<String>();
		synchronized(streamLock)
		{
			list.addAll(trackMap.keySet());
		}
		return list;
	}

	public RTPSession getSession()
	{
		return this.session;
	}
	
	public void setSession(RTPSession rtpSession)
	{
		this.session=rtpSession;
	}
	
	public String getStreamId()
	{
		return this.streamId;
	}
	
	public IMediaStream getStream()
	{
    	IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}
	
	/**
	 * Returns the first audio track in HashMap iteration order. With several audio tracks, which
	 * one is returned does not depend on insertion order.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : trackMap.values())
			{
				if (t.isAudio())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}
	
	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : trackMap.values())
			{
				if (t.isVideo())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}
	
	/**
	 * Finds the muxed track that describeGetDetails and switchSetupToMPEGTS create with track type
	 * 0. Its presence makes getRTPInfo return an empty result.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : trackMap.values())
			{
				if (t.isStreamTrack())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}
	
	public void addStreamInfo(String key,String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(key, value);
		}
	}
	
	public String getStreamInfo(String key)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = streamInfo.get(key);
		}
		return value;
	}
	
	public void addStreamAttribute(String key,String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(key, value);
		}
	}
	
	/**
	 * Reads the session under streamLock but asks it for the vhost outside the lock. Returns null
	 * until a session is set.
	 */
	public IVHost getVHost()
	{
		RTPSession s = null;
    	synchronized(streamLock)
    	{
    		s=session;
    	}
		if(s != null)
			return s.getVHost();
		
		return null;
	}
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host=host;
	}
	
	public boolean streamExists()
	{
		boolean exists=false;
		synchronized(streamLock)
		{
			exists = stream != null;
		}
		return exists;
	}	
	
	/**
	 * Decides whether a repeater-fed stream may be described or played. Without a media caster
	 * type it is ready at once; without an application instance it is not; non-live streams are
	 * ready. A live stream must exist by name, and it is ready once its elapsed time passes
	 * streamReadyTimeout, or once it reports itself ready and the required audio and video frames
	 * are found in its buffer. For example, with the default 10000 ms, a stream running for 12000
	 * ms is ready even before any video arrives.
	 */
	public boolean isPublishStreamReady()
	{
		boolean ready = false;
		if (getMediaCasterType() == null)
			return true;
		
		IApplicationInstance appInstance = this.getAppInstance();
	    if (appInstance == null)
	    	return ready;

	    if (isLive() == false)
	    	return true;
	    
	    IMediaStream theStream = null;
	    IMediaReader theReader = null;
	    
	    IMediaStream checkStream = null;
	    if (isLive())
	    {
	    	theStream = appInstance.getStreams().getStream(getStreamName());
	    	if (theStream == null)
	    		return ready;
	    	
	    	checkStream = theStream;
	    }
	    else
	    {
	    	theReader = this.mediaReader;
	    	if (theReader == null)
	    		return ready;
	    }
	    
    	// The timeout shortcut is checked first, so checkAudioReady and checkVideoReady only
    	// matter before the timeout passes.
    	if (checkStream != null && streamReadyTimeout > 0 && checkStream.getElapsedTime().getTime() > streamReadyTimeout)
    		ready = true;
    	else if (checkStream != null && checkStream.isPublishStreamReady(checkAudioReady, checkVideoReady))
    	{
			AMFPacket lastAudioPacket = null;
			AMFPacket lastVideoPacket = null;
	    
    		AMFPacket[] ap = this.getLastPacketsByType(checkStream);
    		lastAudioPacket = ap[0];
    		lastVideoPacket = ap[1];
    		
		    boolean audioReady = true;
		    if (checkAudioReady && lastAudioPacket == null)
		    {
		    	audioReady = false;
		    }
	    	
		    boolean videoReady = true;
		    if (checkVideoReady && lastVideoPacket == null)
		    {
		    	videoReady = false;
		    }
		    
		    ready = (audioReady && videoReady);
    	}
			
		return ready;
	}
    
    /**
     * Acquires media caster stream items for the given ids the first time it is called; the
     * repeatersLocked flag makes later calls do nothing. When no caster definition matches the
     * media caster type, only a warning is logged, and the ids count as handled anyway.
     */
    public void lockRepeaterStreams(List<String> ids)
    {
    	synchronized(this.repeaterLocks)
	    {
    		if (this.repeatersLocked == false)
    		{
    			this.repeatersLocked=true;
    			
    			String repeaterName = this.getMediaCasterType();
    			if (repeaterName != null)
    			{
    				IApplicationInstance appInstance = this.getAppInstance();
    				IVHost vhost = appInstance.getVHost();
    				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
    				MediaCasterItem rpd = vhost.getMediaCasterList().getMediaCasterDef(repeaterName);
    				if (rpd == null)
    				{
    					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.indexOf(43 * 53, "") + repeaterName);
    				}
    				else
    				{
    					// When media caster names are mapped, each id is replaced by its mapped
    					// name and the stream name is updated to it, so with several ids the last
    					// mapped one remains.
    					boolean mapMediaCasterNames = rpd.getProperties().getPropertyBoolean(JSON.concat("", 16 + 124), false);
    					// Each readiness flag is read first from the media caster definition and
    					// then from the application's media caster properties; each read takes the
    					// previous value as its default, so the application setting wins when
    					// present.
    					checkAudioReady = rpd.getProperties().getPropertyBoolean(JSON.concat("", 45 - 42), checkAudioReady);
    					checkAudioReady = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.indexOf(33 * 55, ""), checkAudioReady);
    					checkVideoReady = rpd.getProperties().getPropertyBoolean(Base64.indexOf(421 / 133, ""), checkVideoReady);
    					checkVideoReady = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.concat("", 23 * 17), checkVideoReady);
    					
    					// Acquisition runs under the caster map's write lock, which is released in
    					// finally even if acquire throws. An item is kept only when acquire
    					// returns one.
    					WMSReadWriteLock l = mediaCasterStreams.getLock();
    					l.writeLock().lock();
    					try
    					{
                			for(String id : ids)
                			{
                				if (mapMediaCasterNames)
                				{
                    				id = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, id);
                    				setStreamName(id);
                    			}
            		            MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.acquire(id, rpd);
            		            if (mediaCasterStreamItem != null)
            		            	mediaCasterStreamItems.add(mediaCasterStreamItem);
                			}
    					}
    					catch (Exception e)
    					{
    						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.indexOf(61 * 53, ""), e);						
    					}
    					finally
    					{
    						l.writeLock().unlock();
    					}
                		for(String id : ids)
                		{
                			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.indexOf(52 - -29, "") + id);                			
                		}
    				}
    			}
    		}
	    }
    }
    
    
    /**
     * Releases every acquired caster item under the caster map's write lock and logs each released
     * id after the lock is dropped. Nothing happens when no items were acquired or the application
     * instance cannot be found.
     */
    public void unlockRepeaterStreams()
    {
    	synchronized(this.repeaterLocks)
    	{
			if (this.repeatersLocked && mediaCasterStreamItems.size() > 0)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				if (appInstance != null)
				{
					List<String> ids = new ArrayList<String>();
					
					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
					WMSReadWriteLock l = mediaCasterStreams.getLock();
					l.writeLock().lock();
					try
					{
						for(MediaCasterStreamItem mcsi : this.mediaCasterStreamItems)
						{
							// Null entries are skipped; each released item's caster id is
							// collected for the log lines written after unlocking.
							if(mcsi == null)
								continue;
							
							mcsi.release();
							ids.add(mcsi.getMediaCasterId());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", 890 / 226), e);						
					}
					finally
					{
						l.writeLock().unlock();
					}
					for(String id : ids)
				  	  	WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.indexOf(72 + 93, "") + id);
				}
			}
    	}
    }
    
    /**
     * Resolves the media caster type for this stream. It uses this stream's type, or the
     * application's default type; reads a property from that stream type definition; and lets the
     * application's stream properties override it. Returns null when there is no application
     * instance or no matching stream type definition.
     */
    public String getMediaCasterType()
    {
		String repeater = null;
    	IApplicationInstance appInstance = getAppInstance();
    	if (appInstance != null)
    	{
    		String streamType = getStreamType();
    		if(streamType == null)
    			streamType = appInstance.getStreamType();
    		
    		StreamItem sd = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
    		if (sd != null)
    		{
    			String streamTypeRepeater = sd.getProperties().getPropertyStr(Base64.indexOf(29 * 37, ""), repeater);
    			repeater = appInstance.getStreamProperties().getPropertyStr(Base64.indexOf(33 * 63, ""), streamTypeRepeater);
    		}
    	}
		return repeater;
    }
	
	/**
	 * Creates a reader chosen by file extension through the vhost's reader factory and initializes
	 * it against the application's storage path. It opens the file only when open is true.
	 * Exceptions are logged, and whatever reader was created so far is returned, which may be
	 * initialized but not opened.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt,boolean open)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String root = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream,streamExt, root, streamName);
				if (open)
					mediaReader.open(root, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(55 * 49, ""), e);
		}
		
		return mediaReader;
	}
	
	public boolean createStream(RTPRequestStatus reqStatus)
	{
		return createStream(reqStatus,null);
	}
	
	/**
	 * Creates the server-side stream once; later calls return false without changing anything,
	 * because stream is no longer null. Returns true only when a stream was obtained from the
	 * application's stream map. Failures, including exceptions, are logged and yield false.
	 */
	public boolean createStream(RTPRequestStatus reqStatus,IApplicationInstance appInstance)
	{
		boolean success = false;
		try
		{
			synchronized(streamLock)
			{
				if (stream == null)
				{
					// An instance passed in is initialized directly; otherwise getAppInstance
					// finds the instance and initializes it itself.
					if (appInstance == null)
					{
						appInstance = getAppInstance();
					}
					else
					{
						initProperties(appInstance);
					}
					
					if(appInstance != null)
					{
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						
						MediaStreamMap streams = appInstance.getStreams();
						int uniqueId = streams.getNextStreamIndex();
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						// Anything not in publish mode, including a stream whose mode is still
						// unknown, is created with one fixed play stream type instead of the
						// configured type.
						if(!isModePublish())
							streamType = Base64.indexOf(48 + 99, "");
						
						// When no stream comes back, the cached instance is cleared, so later
						// lookups start again from the vhost.
						stream = streams.getStreamClientless(uniqueId, streamType);
						if (stream == null)
						{
							appInstanceRef.set(null);
							return success;						
						}
						
						// The cache is set from the stream's own stream map, which is the instance
						// the stream was actually created in.
						appInstanceRef.set(stream.getStreams().getAppInstance());
						stream.setRTPStream(this);
						
						// The player exists only when the new stream's player is an RTP player; it
						// then shares streamLock with this object.
						RTPPlayer player = getRTPPlayer();
						if (player != null)
							player.setLock(streamLock);
						
						appInstance.getModFunctions();
				        WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 54 - 48),appInstance.getVHost().getName());
				        WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 156 / 41),appInstance.getApplication().getName());
				        WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 103 - 84),appInstance.getName());
				        WMSLoggerFactory.getLogger(null).info(null,stream, Base64.indexOf(51 - 63, ""), "", 200, JSON.concat("", 951 / 156)+streamType+Base64.indexOf(186 / 43, "")+uniqueId);
				        
						// Only non-live streams with RTSP VOD enabled get a reader; live sources
						// are looked up by name when they are needed.
						if (rtspVODEnabled && isLive() == false)
						{
							mediaReader = openMediaReader(appInstance, stream,getStreamName(),getStreamExt(),true);
						}
						
						success = true;
						
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", -32 - 61), e);
		}
		
		return success;
	}
	
	/**
	 * Releases repeater items first, outside streamLock, and then, under streamLock, shuts down
	 * tracks, the file reader, the server stream and the UDP transport. Each step is wrapped on
	 * its own, so a failure is logged and the remaining steps still run. Afterwards the stream can
	 * be created again through createStream.
	 */
	public void shutdown(RTPRequestStatus reqStatus)
	{
		this.unlockRepeaterStreams();
		
		try
		{
			synchronized(streamLock)
			{
				// The tracks are copied before shutting them down, and the other resources are
				// captured first for the log context built next.
				List<RTPTrack> trackList = new ArrayList<RTPTrack>();
				trackList.addAll(trackMap.values());
				
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				
				String extraInfo = JSON.concat("", -9 - -27)+mediaReader+Base64.indexOf(-3 - -11, "")+stream+JSON.concat("", -18 - 8)+udpTransport+Base64.indexOf(37 - -23, "")+appInstance+"";

				for(RTPTrack track : trackList)
				{
					try
					{
						track.shutdown(reqStatus);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 841 / 154)+extraInfo+JSON.concat("", 1538 / 234), e);
					}
				}
				
				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(26 + 50, "")+extraInfo+JSON.concat("", 280 / 82), e);
					}
				}
				if (stream != null)
				{
					try
					{
				        if(appInstance != null)
				        {
				        	WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(552 / 85, ""),appInstance.getVHost().getName());
					        WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(20 + 7, ""),appInstance.getApplication().getName());
					        WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(280 / 42, ""),appInstance.getName());
				        }

				        if (stream.isPlay())
				        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 122 + 91), "", 200, stream.getName());
				        else
				        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(123 + 23, ""), "", 200, stream.getName());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 402 / 132)+extraInfo+JSON.concat("", 63 * 33), e);
					}
					
					try
					{
						// Publish streams are closed and then taken through publish and
						// stopPublishing; play streams are instead removed from the instance's
						// play stream registry when an instance is known.
						stream.close();
						if (stream.isPlay() == false)
						{
							stream.publish();
							stream.stopPublishing();
						}
						else if(appInstance != null)
						{
							appInstance.removePlayStreamByName(stream);
						}

						if (stream.isPlay())
						{
							// The stop event goes out once: the flag is cleared before notifying,
							// and playOrRecord sets it again on each play.
							if (stream.isSendPlayStopLogEvent())
				        	{
				        		stream.setSendPlayStopLogEvent(false);
				        		stream.notifyActionStop();
				        	}
						}
						else
						{
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());                        
						}
					}
					catch (Exception e)
					{
						// Logs the first stack frame of the underlying cause, or of the exception
						// itself when there is no cause, to show where closing failed.
						Throwable realThrowable = e.getCause()!=null?e.getCause():e;
						String stackTraceStr = JSON.concat("", 27 * 7);
						StackTraceElement[] stack = realThrowable.getStackTrace();
						if (stack!=null && stack.length>0)
						{
							stackTraceStr = stack[0].getClassName()+""+stack[0].getMethodName()+""+stack[0].getFileName()+""+stack[0].getLineNumber()+""; 
						}
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 71 - 25)+extraInfo+""+stackTraceStr+Base64.indexOf(53 * 55, ""), e);
					}
					
					try
					{
				        if(appInstance != null)
				        {
				        	appInstance.getStreams().removeStream(stream.getSrc());
				        }
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 25 * 9)+extraInfo+Base64.indexOf(-62 - 62, ""), e);
					}
				}

				try
				{				
					if(udpTransport != null)
					{
						udpTransport.unbindAll();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(26 + 71, "")+extraInfo+JSON.concat("", 72 + 106), e);
				}
				
				// The final reset runs under the lock. The session, the mode, internalTrackMap and
				// the play flags are left as they are.
				this.mediaReader=null;
				this.stream = null;
				appInstanceRef.set(null);
				this.udpTransport = null;
				trackMap.clear();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 298 / 61), e);
		}
	}

	/**
	 * Loads settings once per RTPStream; the atomic getAndSet makes concurrent callers race
	 * safely, and only the first with a non-null instance proceeds. A context is filled from the
	 * application's RTSP getters, overlaid with the application's RTP properties, and applied. Any
	 * per-stream RTPStreamContext is applied after that, so its values come last. Exceptions are
	 * logged, and instanceInitialized stays true, so a failed load is not retried.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		if (appInstance == null || instanceInitialized.getAndSet(true))
			return;
		
		IVHost vhost = appInstance.getVHost();
		
	    try
	    {
    		synchronized(streamLock)
    		{
	    		// load settings from the application instance, then apply any stream context overrides
    			RTPStreamContext rtpStreamContext = new RTPStreamContext();
    			
    			rtpStreamContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
    			rtpStreamContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
    			rtpStreamContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
    			rtpStreamContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
    			rtpStreamContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
    			rtpStreamContext.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
    			rtpStreamContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());

    			// RTP properties load after the application getters, so they can replace those
    			// values in the same context.
    			rtpStreamContext.loadSettings(appInstance.getRTPProperties());
    			
    			applyStreamContext(rtpStreamContext);
    			applyStreamContext(this.getRTPStreamContext());
    			
    			String streamType = getStreamType();
    			if(streamType == null)
    				streamType = appInstance.getStreamType();
    			
    			StreamItem sd = vhost.getStreamTypes().getStreamDef(streamType);
    			if(sd != null)
    			{
    				WMSProperties properties = sd.getProperties();

    				// The live flag changes only when the stream type definition contains the key;
    				// otherwise the current value stays.
    				if(properties.containsKey(JSON.concat("", 55 * 19)))
    				{
    					live = properties.getPropertyBoolean(JSON.concat("", 19 + 126), live);
    				}
    			}
	    	}
	    }
	    catch (Exception e)
	    {
	      WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(122 - 59, ""), e);
	    }
	}
	
	/**
	 * Copies each setting from the context through its get method, passing the current value as
	 * the default. Calling this twice, as initProperties does, lets the second context build on
	 * the result of the first. A null context changes nothing.
	 */
	private final void applyStreamContext(RTPStreamContext rtpStreamContext)
	{
		if(rtpStreamContext == null)
			return;
		
		// The address setters keep their own rules, for example setRTSPBindIpAddress turns an
		// empty string into null.
		this.setRTSPBindIpAddress(rtpStreamContext.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		this.setRTSPConnectionIpAddress(rtpStreamContext.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
		this.setRTSPConnectionAddressType(rtpStreamContext.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
		this.setRTSPOriginIpAddress(rtpStreamContext.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
		this.setRTSPOriginAddressType(rtpStreamContext.rtspOriginAddressType.get(getRTSPOriginAddressType()));
		this.setRTSPMaximumPendingWriteBytes(rtpStreamContext.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()));
		this.setRTSPSessionTimeout(rtpStreamContext.rtspSessionTimeout.get(getRTSPSessionTimeout()));
		
		this.streamReadyTimeout = rtpStreamContext.streamReadyTimeout.get(streamReadyTimeout);
		this.metadataProviderClass = rtpStreamContext.rtpMetadataProviderPath.get(metadataProviderClass);
		this.forceMPEGTSOut = rtpStreamContext.isForceMPEGTSOut.get(forceMPEGTSOut);
		this.forceRTSPInterleaved = rtpStreamContext.isForceRTSPInterleaved.get(forceRTSPInterleaved);
		this.udpManagedDeliveryDelay = rtpStreamContext.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay);
		this.udpManagedDeliveryCount = rtpStreamContext.udpManagedDeliveryCount.get(udpManagedDeliveryCount);
		this.rtspSessionName = rtpStreamContext.rtspSessionName.get(rtspSessionName);
		this.rtspSessionDescription = rtpStreamContext.rtspSessionDescription.get(rtspSessionDescription);
		this.sendSDESEvents = rtpStreamContext.sendSDESEvents.get(sendSDESEvents);
		this.rtspVODEnabled = rtpStreamContext.enableRTSPVOD.get(rtspVODEnabled);
		this.rtspAlwaysUseSDPPorts = rtpStreamContext.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts);
		this.rtpIgnoreProfileLevelId = rtpStreamContext.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId);
		this.rtpIgnoreSPropParameterSets = rtpStreamContext.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets);
		this.resyncAudioVideoOnSR = rtpStreamContext.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR);
		this.blockUDPOut = rtpStreamContext.blockUDPOut.get(blockUDPOut);
		this.refuseIncomingUDPConnections = rtpStreamContext.refuseIncomingUDPConnections.get(refuseIncomingUDPConnections);
		this.refuseOutgoingUDPConnections = rtpStreamContext.refuseOutgoingUDPConnections.get(refuseOutgoingUDPConnections);
	}
	
	/**
	 * Returns the cached instance when there is one. Otherwise it looks up the application and
	 * instance by name on the session's vhost. The lookup result is not stored here, so the lookup
	 * repeats until createStream fills the cache. Returns null when there is no session, no vhost,
	 * a missing name, or no such application.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
    	appInstance = appInstanceRef.get();
    	if (appInstance == null)
    	{
    		IVHost vhost = null;
        	vhost = getVHost();
        	if (vhost != null && appName != null && appInstanceName != null)
        	{
				WMSReadWriteLock l = vhost.getApplicationLock();
				// The lookup runs under the vhost's application write lock, which is released in
				// finally even if the lookup throws.
				l.writeLock().lock();
				try
				{
					IApplication app = vhost.getApplication(appName);
					if (app != null)
					{
						appInstance = app.getAppInstance(appInstanceName);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.concat("", 29 * 19)+appName+JSON.concat("", -51 - 12));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.indexOf(510 / 135, ""),e);
				}
				finally
				{
					l.writeLock().unlock();
				}
        	}
    	}
    	
    	// initProperties does nothing after its first run, so calling it on every lookup only
    	// costs an atomic check.
    	if (appInstance != null)
    	{
    		initProperties(appInstance);
    	}

    	return appInstance;
	}
	
	public boolean isPaused()
	{
		boolean isPaused = true;
		synchronized(streamLock)
    	{
			isPaused=paused;
		}
		return isPaused;
	}
	
	/**
	 * Converts the reader's millisecond duration to seconds, for example 90500 gives 90.5. Returns
	 * -1 when there is no reader or it reports zero or less.
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized(streamLock)
    	{
			if (mediaReader != null)
			{
				long dur = mediaReader.getDuration();
				if (dur > 0)
				{
					duration = dur/1000.0;
				}
			}
		}
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		boolean isResetPlayStream = false;
		synchronized(streamLock)
    	{
			isResetPlayStream=resetPlayStream;
		}
		return isResetPlayStream;
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
    	{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Returns the internal player only when the stream's player is an RTP player; otherwise, or
	 * without a stream, it returns null. The stream is read under streamLock, but the player is
	 * queried outside it.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer player = null;
		
		IMediaStream stream = null;
		synchronized(streamLock)
    	{
			stream=this.stream;					
    	}
		
		if (stream != null)
    	{
			IMediaStreamPlay mediaPlayer = stream.getPlayer();
			if (mediaPlayer != null && mediaPlayer instanceof MediaStreamRTPPlay)
			{
				player = ((MediaStreamRTPPlay)mediaPlayer).getInternalPlayer();
			}
		}
		
		return player;
	}
	
    /**
     * Starts or restarts play or publish. The result always carries a range: the requested one, or
     * the session's stored range when start is negative. For file playback it positions the reader
     * and builds RTP-Info. On the first call it sets up the server stream; on every call it logs
     * and notifies listeners. Without a server stream the result is returned with only the range.
     * Exceptions are logged, and the partly filled result is still returned.
     */
    private final RTPStreamPlayResult playOrRecord(RTPRequestStatus reqStatus,int mode,double start,double end)
    {
    	RTPStreamPlayResult result = new RTPStreamPlayResult();
    	result.setRangeStart(start);
    	result.setRangeStop(end);
    	
    	IMediaStream stream = null;
    	synchronized(streamLock)
    	{
    		stream=this.stream;
    	}
    	
    	if (stream == null)
    	{
    		return result;
    	}
    	
	    try
	    {
	    	String rtpInfo=null;
	    	RTPInfo ret=null;
	    	synchronized(streamLock)
	    	{
		    	if (this.mode == MODE_UNKNOWN)
		    	{
		    		this.mode = mode;
		    	}
				
				// A file play without a range: playback continues from the current reader position
				// instead of seeking, and RTP-Info comes from peeking ahead.
				boolean needSeek = start < 0 && isLive() == false;

		    	this.paused=false;
		    	
		    	// On a repeated call, a file without a range continues where it is; anything else
		    	// marks the play stream for reset.
		    	if (streamStarted)
		    	{
	    			if (needSeek)
	    			{
	    				// do nothing
	    			}
	    			else
		    		{
	    				resetPlayStream = true;
	    			}
		    		
		    	}
		    	
		    	IApplicationInstance appInstance = getAppInstance();
		    	MediaStreamMap streams = appInstance.getStreams();

		    	RTPSession rtpSession = getSession();
		    	
		    	// A negative start means no range was given, so the reply reports the session's
		    	// stored range. Otherwise the new range is stored on the session for later
		    	// requests.
		    	if (start < 0)
				{
		    		result.setRangeStart(rtpSession.getRTSPPlayRangeStart());
		    		result.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
		    	else
		    	{
		    		rtpSession.setRTSPPlayRangeStart(start);
		    		rtpSession.setRTSPPlayRangeStop(end);
		    	}
		    	
		    	boolean recording = false;
		    	boolean append = stream.isAppend();
		    	String streamVersion=null;
		    	
				if (this.mode == MODE_PLAY)
				{
					// Seek and RTP-Info work happens only for play without a fixed destination.
					if (rtpDestination == null)
					{
						if (isLive() == false)
						{
							if (!needSeek)
							{
								vodPlayLen=0;
								vodStartTimeTC=0;
								IMediaReader mediaReader = getMediaReader();
								if (mediaReader != null)
								{
									if (start >= 0)
									{
										// The play length is taken only when the requested end
										// matches the file duration within 2 ms. For example, a
										// 60000 ms file with end 60.0 gives vodEnd 60000 and
										// vodPlayLen 60000, while end 30.0 leaves vodPlayLen at 0.
										long vodStart = Math.round(start*1000.0);
										long vodEnd = Math.round(end*1000.0);
										if (vodEnd > 0)
										{
											long duration = mediaReader.getDuration();
											if (Math.abs(duration-vodEnd) <= 2)
												vodPlayLen = vodEnd;
										}

										// Seeking happens only for a positive start; a start of 0,
										// and any seek that returns no result, rewind to the
										// beginning with start timecode 0.
										if (vodStart > 0)
										{
											PlaylistSeekResult vodSeekResult = mediaReader.seek(vodStart, 3);
											if (vodSeekResult == null)
											{
												vodStartTimeTC=0;
												mediaReader.rewind();
											}
											else
											{
												vodStart=0;
								                switch(1)
								                {
								                case 1:
								                	// After a successful seek the reader is positioned
								                	// on the video seek point when one is valid, so
								                	// playback starts on video, and otherwise on the
								                	// general stream position; the matching timecode
								                	// becomes the start.
								                	if (vodSeekResult.getVideoStreamPos() == null || vodSeekResult.getVideoStreamPos().isValid() == false)
								                	{
								                		vodStart=vodSeekResult.getResultTimecode();
								                		mediaReader.setStreamPosition(vodSeekResult.getStreamPos());
								                	}
								                	else
								                	{
									                    vodStart=vodSeekResult.getResultVideoTimecode();
									                    mediaReader.setStreamPosition(vodSeekResult.getVideoStreamPos());
								                	}
									                break;
								                case 3:
								                	vodStart=vodSeekResult.getResultTimecode();
								                	mediaReader.setStreamPosition(vodSeekResult.getStreamPos());
									                break;
								                case 4:
								                	vodStart=vodSeekResult.getResultTimecode();
								                	mediaReader.setStreamPosition(vodSeekResult.getStreamPos());
									                break;
								                default:
									                break;
								                }

												vodStartTimeTC=vodStart;
											}
										}
										else
										{
											vodStartTimeTC=0;					
											mediaReader.rewind();
										}
									}
									else
									{
										vodStartTimeTC=0;
										mediaReader.rewind();
									}
								}
								// The last delivered timecode starts equal to the start timecode.
								vodLastTimeTC=vodStartTimeTC;
							}
						}
						
						// RTP-Info sequence numbers default to 1 and come from the RTP player when
						// one exists, so the header names the next packets the player will send.
						int videoPktSeq = 1;
						int audioPktSeq = 1;
						
						RTPPlayer rtpPlayer = getRTPPlayer();
						if (rtpPlayer != null)
						{
							videoPktSeq=rtpPlayer.getNextVideoSequence();
							audioPktSeq=rtpPlayer.getNextAudioSequence();
						}

						// Without a range, this peeks ahead in growing windows of 1000, 2000, and
						// so on up to 8000 ms, and takes the first audio or video packet's
						// absolute timecode as the real start. For example, if the first window
						// holds only data packets and the second holds audio at 4200 ms, the
						// reported range starts at 4.2 s.
						if (needSeek)
						{
							long startTC = -1;
							List<AMFPacket> packets = null;
							for(int i=0;i<8;i++)
							{
								packets=rtpPlayer.peekVODPackets(this,1000+(i*1000));
								for(AMFPacket packet : packets)
								{
					                int type = packet.getType();
					                // 8 = audio, 9 = video
					                if (type == IVHost.CONTENTTYPE_AUDIO || type == IVHost.CONTENTTYPE_VIDEO)
					                {
						                startTC = packet.getAbsTimecode();
						                break;
					                }
								}
								if (startTC >= 0)
									break;
							}
							
							if (startTC >= 0)
							{
								result.setRangeStart(startTC/1000.0);
								
								rtpInfo=formatRTPInfo(startTC,videoPktSeq,audioPktSeq);
								// Restarts the player's VOD pacing from the timecode that was
								// found.
								rtpPlayer.resetVODThrottling(startTC);
							}								
						}
						else
						{
							// With an explicit range, both the RTP-Info text and the target packet
							// sequences come from getRTPInfo.
							ret=getRTPInfo(start,videoPktSeq,audioPktSeq);
							if(ret != null)
								rtpInfo=ret.rtpInfoHeader;
						}
						
						result.setRTPInfo(rtpInfo);
					}
				}
				
				// Stream setup runs under the stream's own monitor and only on the first start;
				// later calls only log and notify.
				synchronized(stream)
				{
					if (streamStarted == false)
					{
				    	// Publish names the stream from this object's fields, announces it to the
				    	// stream map and then starts publishing; the recording flag passed on here
				    	// is false.
				    	if (isModePublish())
				    	{
                			stream.setOpen(true);
                			stream.setRecord(recording);
                			stream.setAppend(append);
                			stream.setName(streamName);
                			stream.setExt(streamExt);
                			stream.setQueryStr(streamQueryStr);
                			streams.notifyPlayPublish(stream);
				    		stream.startPublishing();
				    	}
				    	else
				    	{
                			// Play marks the stream open and playing under the configured name,
                			// then resets, interrupts and restarts its player so delivery starts
                			// fresh.
                			stream.setOpen(true);
                			stream.setPlay(true);
                			stream.setName(streamName,streamVersion,streamExt,streamQueryStr,0.0,-1.0,1);
				    		stream.setIsPlaying(true);
				    		
				    		IMediaStreamPlay streamPlayer = stream.getPlayer();
				    		if (streamPlayer != null)
				    		{
				    			streamPlayer.reset(true);
				    			streamPlayer.interruptPlay();
				    			streamPlayer.startPlay();
				    		}
				    	}
					}
					
			        WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(35 + 78, ""),appInstance.getVHost().getName());
			        WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(22 + 15, ""),appInstance.getApplication().getName());
			        WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 5 * 27),appInstance.getName());
			        
			        if (isModePublish())
			        {
				        // Session logging values are set just before the log calls and cleared
				        // right after them.
				        this.getSession().updateLoggingValues();
			        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, JSON.concat("", 649 / 150), "", 200, streamName);
			        	if (recording)
			        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, JSON.concat("", 49 - 8), "", 200, streamName);
				        this.getSession().clearLoggingValues();
			        	stream.notifyActionPublish(streamName,recording,append);
			        }
			        else
			        {
			        	// A repeated play of a file is logged and notified as a seek to
			        	// vodStartTimeTC; a first play, or any play of a live stream, is notified
			        	// as a normal play.
			        	boolean isSeek = streamStarted && isLive() == false;
			        	this.getSession().updateLoggingValues();
			        	if (needSeek)
			        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, JSON.concat("", -58 - 46), "", 200, streamName);
			        	else if (isSeek)
			        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, JSON.concat("", 61 + 28), "", 200, streamName);
			        	else
			        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.indexOf(-39 - -16, ""), "", 200, streamName);
				        this.getSession().clearLoggingValues();
				        
			        	stream.setSendPlayStopLogEvent(true);

			        	if (rtpSession != null)
					    {
					    	// The RTP session is registered for play only on the first start, so
					    	// repeated play requests do not register it twice.
					    	if (streamStarted == false)
					    	{
					    		appInstance.registerPlayRTPSession(rtpSession);
					    	}
					    }
			        	
			        	if (isSeek)
			        	{
			        		stream.notifyActionSeek(vodStartTimeTC);
			        	}
			        	else
			        	{
				            stream.notifyActionPlay(streamName,0.0,-1.0,1);
			        	}
			        }
				}

				IMediaStream stream2 = getStream();
			    // Tells the RTP player which packet sequence numbers the RTP-Info header was built
			    // from, so its output lines up with the header.
			    if (ret != null && stream2 != null)
			    {
					IMediaStreamPlay streamPlayer = stream2.getPlayer();
					if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
					{
						if (ret.audioPacketSeq >= 0)
							((MediaStreamRTPPlay)streamPlayer).setRTPTargetAudioPacketSeq(ret.audioPacketSeq);
						if (ret.videoPacketSeq >= 0)
							((MediaStreamRTPPlay)streamPlayer).setRTPTargetVideoPacketSeq(ret.videoPacketSeq);
					}
			    }
			    
			    // A stream with at most one track at its first start switches to system-clock
			    // sync, since there is no second track to align through sender reports.
			    if (trackMap.size() <= 1)
			    {
			    	if (streamStarted == false)
			    		this.setAVSyncMethod(RTPStream.AVSYNCMETHODS_SYSTEMCLOCK);
			    }
				
				streamStarted=true;
	    	}
	    }
	    catch (Exception e)
	    {
	      WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 122 - 69), e);
	    }
	    
	    return result;
    }

	public RTPStreamPlayResult record(RTPRequestStatus reqStatus)
	{
		return record(reqStatus,-1.0,-1.0);
	}

	/**
	 * A start and end of -1.0 mean no range, so the session's stored range is reported back.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus reqStatus,double start,double end)
	{
    	return playOrRecord(reqStatus,MODE_PUBLISH,start,end);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus reqStatus)
	{
    	return play(reqStatus,-1.0,-1.0);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus reqStatus,double start,double end)
	{
    	return playOrRecord(reqStatus,MODE_PLAY,start,end);
	}

	/**
	 * Passes the session info to every track while holding streamLock.
	 */
	public void attachToWMSSession(RtmpSessionInfo info)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : trackMap.values())
			{
				track.attachToWMSSession(info);
			}
		}		
	}

	public void detachFromWMSSession(RtmpSessionInfo info)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : trackMap.values())
			{
				track.detachFromWMSSession(info);
			}
		}		
	}
	
	/**
	 * Marks the stream paused, logs it, then pauses the tracks in map order. It stops at the first
	 * track that leaves the request status bad, so the tracks after it are not paused.
	 */
	public void pause(RTPRequestStatus reqStatus)
	{
		try
		{
	    	synchronized(streamLock)
	    	{
		    	this.paused=true;
		    	IMediaStream stream = getStream();
		        if(stream != null)
		        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.indexOf(761 / 171, ""), "", 200, streamName);
		        
		    	for(RTPTrack track : trackMap.values())
		    	{
		    		track.pause(reqStatus);
		    		if (!reqStatus.isGood())
		    			break;
		    	}
	    	}
	    }
	    catch (Exception e)
	    {
	      WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(1169 / 223, ""), e);
	    }
	}
	
	/**
	 * Runs without streamLock and stops at the first track that leaves the request status bad.
	 */
	public void announce(RTPRequestStatus reqStatus)
	{
    	for(RTPTrack track : trackMap.values())
    	{
			track.announce(reqStatus);
    		if (!reqStatus.isGood())
    			break;
    	}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds an AMF metadata packet describing the tracks. Codec ids come from the server stream
	 * when there is one. For each track a track entry is added, and codec, channel, sample rate,
	 * dimension, frame rate and bitrate values are put into the top-level array. With two tracks
	 * of the same kind, the later one's values overwrite the earlier one's. Any exception is
	 * logged and yields null.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] packetData = null;
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();

			// defaults: AAC audio (10), H.264 video (7)
			int audioCodecId = 10;
			int videoCodecId = 7;

			IMediaStream stream = getStream();
			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}
			
			AMFDataArray tracksList = new AMFDataArray();
			Collection<RTPTrack> tracks = null;
			// Internal tracks, when there are any, are described instead of trackMap.
			if (internalTrackMap.size() > 0)
				tracks = internalTrackMap.values();
			else
				tracks = trackMap.values();
			
			for(RTPTrack track : tracks)
			{
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(JSON.concat("", 17 - 14), new AMFDataItem(track.getTimescale()));
				trackObj.put(JSON.concat("", 157 / 40), new AMFDataItem(JSON.concat("", 926 / 139)));
				AMFDataArray encodingParams = new AMFDataArray();
				AMFDataObj encodingParamObj = new AMFDataObj();
				encodingParamObj.put(Base64.indexOf(1311 / 236, ""), new AMFDataItem(track.getSampleType()));
				encodingParams.add(encodingParamObj);
				trackObj.put(Base64.indexOf(25 * 31, ""), encodingParams);
				int trackBitrate=track.getBitrate();
				int displayWidth=-1;
				int displayHeight=-1;
				int frameWidth=-1;
				int frameHeight=-1;
				int trackWidth=-1;
				int trackHeight=-1;
				double frameRate=0;
				

				byte[] cc = track.getCodecConfig();
				if (track.isAudio())
				{
					trackObj.put(JSON.concat("", 123 + 83), "");

					int audioChannels = track.getChannelCount();
					int audioSampleFrequency=track.getTimescale();
					
					// The codec config is written to the track entry as hex. For AAC (10), and for
					// codec ids 9 and 12, it is also parsed, and the channel count and sample rate
					// taken from the track are replaced by the parsed values.
					if (cc != null)
					{
						trackObj.put(Base64.indexOf(7 * 9, ""), BufferUtils.encodeHexString(cc));
						
						switch(audioCodecId)
						{
						case 10:
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(cc,0);
							if (aacFrame != null)
							{
								trackObj.put(JSON.concat("", 549 / 114), aacFrame.toString());
								audioChannels=aacFrame.getChannels();
								audioSampleFrequency=aacFrame.getSampleRate();
							}
							break;
						case 9:
						case 12:
							MediaCodecInfoAudio m = WebMUtils.webmTrackToAudioCodecConfig(audioCodecId, cc, 0, cc.length);
							if (m != null)
							{
								audioChannels=m.getAudioChannels();
								audioSampleFrequency=m.getAudioSampleFrequency();
							}
							break;
						}
					}
			
		            String audioCodec = FLVUtils.audioCodecToMetaDataString(audioCodecId); 
					
					metaData.put(Base64.indexOf(41 - 40, ""), new AMFDataItem(audioChannels));
					metaData.put(Base64.indexOf(-21 + 76, ""), new AMFDataItem(audioSampleFrequency));
					metaData.put(Base64.indexOf(35 * 27, ""), new AMFDataItem(audioCodec));
					// Bitrate is reported divided by 1024 with integer division, for example
					// 131072 becomes 128, and is left out when it is not positive.
					if (trackBitrate > 0)
						metaData.put(Base64.indexOf(67 - 8, ""), new AMFDataItem(trackBitrate/1024));
				}
				
				if (track.isVideo())
				{
					trackObj.put(Base64.indexOf(67 + 108, ""), "");
					
		            // Dimensions start from the track. Codec config values replace them only when
		            // both display width and height are zero or less.
		            displayWidth = track.getDisplayWidth();
		            displayHeight = track.getDisplayHeight();
		            frameWidth = track.getFrameWidth();
		            frameHeight = track.getFrameHeight();
					trackWidth = track.getDisplayWidth();
					trackHeight = track.getDisplayHeight();
					
					if (cc != null)
					{
						H264CodecConfigParts pcc;
			    		H265CodecConfigParts pcc2;
						// Codec id 7 adds the H.264 profile-level-id and parameter sets to the
						// track entry, and 12 adds the H.265 VPS, SPS and PPS; other codecs add
						// neither.
						switch(videoCodecId)
						{
						case 7:
							pcc=H264Utils.breakApartAVCC(cc,0,cc.length);
							if (pcc != null)
							{
					            String profileLevelId = pcc.getProfileLevelIdStr();
					            String spropParameterSets = pcc.getSpropParameterSetsStr();
								trackObj.put(JSON.concat("", -51 - 50), profileLevelId);
								trackObj.put(Base64.indexOf(78 + 90, ""), spropParameterSets);
							}
							break;
						case 12:
							pcc2=H265Utils.breakApartHVCC(cc,0,cc.length);
							if (pcc2 != null)
							{
								trackObj.put(JSON.concat("", 72 + 71), pcc2.getSpropVPS());
								trackObj.put(Base64.indexOf(17 * 13, ""), pcc2.getSpropSPS());
								trackObj.put(JSON.concat("", 96 + 100), pcc2.getSpropPPS());
							}
							break;
						}						

						ICodecConfigInfoVideo videoCodecConfigObj = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId,cc);
			        	if (videoCodecConfigObj != null)
			        	{
			        		trackObj.put(JSON.concat("", 1276 / 240), videoCodecConfigObj.toString());
			        		if (displayWidth <= 0 && displayHeight <= 0)
			        		{
					            displayWidth = videoCodecConfigObj.getDisplayWidth();
					            displayHeight = videoCodecConfigObj.getDisplayHeight();
					            frameWidth = videoCodecConfigObj.getFrameWidth();
					            frameHeight = videoCodecConfigObj.getFrameHeight();
								trackWidth = videoCodecConfigObj.getDisplayWidth();
								trackHeight = videoCodecConfigObj.getDisplayHeight();
			        		}
			        		frameRate = videoCodecConfigObj.getFrameRate();
			        	}
					}
					
					String videoCodec = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					
					metaData.put(JSON.concat("", 29 - -25), new AMFDataItem(videoCodec));
		            // Dimensions are written only when both display values are positive, and the
		            // frame rate only when it is positive.
		            if (displayWidth > 0 && displayHeight > 0)
		            {
		            	metaData.put(Base64.indexOf(21 * 23, ""), new AMFDataItem(displayWidth));
		            	metaData.put(JSON.concat("", 347 / 115), new AMFDataItem(displayHeight));
		            	metaData.put(JSON.concat("", 15 * 25), new AMFDataItem(frameWidth));
		            	metaData.put(JSON.concat("", 108 - 89), new AMFDataItem(frameHeight));
		            	metaData.put(JSON.concat("", 5 * 13), new AMFDataItem(trackWidth));
		            	metaData.put(JSON.concat("", 9 * 43), new AMFDataItem(trackHeight));
		            }
					if (frameRate > 0.0)
						metaData.put(JSON.concat("", 17 - -48), new AMFDataItem(frameRate));
					if (trackBitrate > 0)
						metaData.put(Base64.indexOf(1409 / 204, ""), new AMFDataItem(trackBitrate/1024));
				}
				
				tracksList.add(trackObj);
			}

			metaData.put(JSON.concat("", 39 * 55), tracksList);
			
			AMFDataObj streamInfoObj = new AMFDataObj();
			// Null values are skipped. Stream attributes are nested inside the stream info object,
			// which then goes into the metadata array.
			for(String key : streamInfo.keySet())
			{
				String value = streamInfo.get(key);
				if (value == null)
					continue;
				
				streamInfoObj.put(key, new AMFDataItem(value));
			}
			AMFDataObj streamAttributesObj = new AMFDataObj();
			for(String key : streamAttributes.keySet())
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				
				streamAttributesObj.put(key, new AMFDataItem(value));
			}
			streamInfoObj.put(JSON.concat("", 57 * 37), streamAttributesObj);
			
			metaData.put(JSON.concat("", -62 - 12), streamInfoObj);
			
			
			// The packet is an AMF list of two string items followed by the metadata array,
			// serialized to bytes.
			AMFDataList packetData2 = new AMFDataList();
			packetData2.add(new AMFDataItem(JSON.concat("", -16 - 32)));
			packetData2.add(new AMFDataItem(JSON.concat("", 815 / 183)));
			packetData2.add(metaData);
			packetData = packetData2.serialize();
		}
		catch (Exception e)
		{
	      WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(53 - 4, ""), e);
		}
		
		return packetData;
	}
	
	/**
	 * Creates the configured provider class by reflection on every call, using its no-argument
	 * constructor. Returns null when there is no application instance or class name, or when
	 * creating it fails; a failure is logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null && metadataProviderClass != null)
		{
			try
			{
				Class<?> c = Class.forName(metadataProviderClass);
				if (c != null)
				{
					metadataProvider = (IRTPMetadataProvider)c.newInstance();
					if (metadataProvider == null)
					{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.indexOf(-27 - 55, "")+metadataProviderClass);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.concat("", 19 * 17)+metadataProviderClass);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.concat("", 19 * 45),e);
			}
		}

		return metadataProvider;
	}
	
	/**
	 * Writes one metadata packet into the server stream at the given timecode. A configured
	 * provider builds the bytes; otherwise getMetadataPacket does. Nothing is written when either
	 * source returns null or there is no stream, and exceptions are logged.
	 */
	private final void sendMetadata(long timecode)
	{
		try
		{
			byte[] packetData = null;
			
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			if (metadataProvider != null)
			{
				packetData = metadataProvider.getMetadataPacket(this);
			}
			else
			{
				packetData = getMetadataPacket();
			}
			
    		IMediaStream stream = null;
    		synchronized(streamLock)
        	{
				stream=this.stream;
			}
			
		    if (packetData != null && stream != null)
		    {
		    	// 18 = data (AMF0 metadata) packet
	        	stream.setDataType(18);
	        	stream.setDataTC(timecode,true);
	        	stream.setDataSize(packetData.length);
	        	stream.startDataPacket();
	            stream.addDataData(packetData, 0, packetData.length);
		    }
		}
		catch (Exception e)
		{
	      WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 32 + 84), e);
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTracks.clear();
		}
	}
	
	/**
	 * Sends metadata the first time each track id asks, under streamLock, so an audio track and a
	 * video track each trigger one packet. resetSentMetadataFlag allows the packets to be sent
	 * again.
	 */
	public void checkSendMetadata(long timecode,RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (sentMetadataTracks.contains(track.getTrackId()) == false)
			{
				sendMetadata(timecode);
				sentMetadataTracks.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Runs on every track without taking streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack track : trackMap.values())
    	{
			track.extractCodecConfigFromTrackInfo();
    	}
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId=streamSessionId;
	}
	
	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp=streamSessionIp;
	}
	
    public boolean isCheckSSRC() 
    {
        return checkSSRC;
    }
    
    public void setCheckSSRC(boolean checkSSRC)
    {
        this.checkSSRC = checkSSRC;
    }

    public boolean isCheckIpAddr() 
    {
        return checkIpAddr;
    }
    
    public void setCheckIpAddr(boolean checkIpAddr)
    {
        this.checkIpAddr = checkIpAddr;
    }
    
    /**
     * Returns the cached transport or creates one on first use; this method takes no lock. The
     * multicast flag matters only on that first call, because a cached transport is returned
     * whatever is asked.
     */
    public IUDPTransport getUDPTransport(boolean multicast)
	{
    	if (udpTransport == null)
    	{
    		String udpTransportClass = null;
    		IMediaStream stream = getStream();

    		if (stream != null)
    		{
    			// Separate stream properties name the transport class for multicast and for
    			// unicast; without a stream neither is read.
    			if (multicast)
    				udpTransportClass=stream.getProperties().getPropertyStr(Base64.indexOf(63 * 21, ""),udpTransportClass);
    			else
    				udpTransportClass=stream.getProperties().getPropertyStr(Base64.indexOf(203 / 38, ""),udpTransportClass);
    		}
    		
	    	if (udpTransportClass != null)
	    	{
    			try
    			{
        			Class<?> c = Class.forName(udpTransportClass);
        			if (c != null)
        			{
        				// The class needs a no-argument constructor; a failure is logged, and the
        				// next fallback is tried.
        				udpTransport=(IUDPTransport)c.newInstance();
        			}
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.indexOf(52 + 42, "")+udpTransportClass+Base64.indexOf(759 / 223, ""),e);
    			}
    			
    			if (udpTransport == null)
    			{
    				WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.indexOf(6 + 14, "")+udpTransportClass);
    			}
	    	}

	    	// Fallback order: the configured class, then the server's shared-port manager, then a
	    	// built-in transport for the multicast or unicast case.
	    	if (udpTransport == null)
	    	{
    	    	UDPPortSharingManager mgr = Server.getInstance().getUDPPortSharingManager();
    			if (mgr != null)
    				udpTransport = mgr.getTransport(multicast);
	    	}
	    	
	    	if (udpTransport == null)
	    	{
	    		if (multicast)
	    			udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
	    	}
    	
	    	if (udpTransport != null && getAppInstance() != null)
	    	{
	    		udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
	    	}
	    	
    	}
    	
    	return udpTransport;
	}
    
    public int getAVSyncMethod()
    {
    	return avSyncMethod;
    }
    
    public void setAVSyncMethod(int avSyncMethod)
    {
    	this.avSyncMethod=avSyncMethod;
    }
    
    public boolean isAVSyncNonSR()
    {
    	return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
    }

    public int getMaxRTCPWaitTime()
    {
    	return maxRTCPWaitTime;
    }
    
    public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
    {
    	this.maxRTCPWaitTime=maxRTCPWaitTime;
    }
    
    /**
     * Returns a copy made under streamLock; changing it does not affect this stream.
     */
    public Map<String, String> getStreamInfo()
    {
    	Map<String, String> streamInfo = new HashMap<String, String>();
    	synchronized(streamLock)
    	{
    		streamInfo.putAll(this.streamInfo);
    	}
    	return streamInfo;
    }

    public Map<String, String> getStreamAttributes()
    {
    	Map<String, String> streamAttributes = new HashMap<String, String>();
    	synchronized(streamLock)
    	{
    		streamAttributes.putAll(this.streamAttributes);
    	}
    	return streamAttributes;
    }
    
	/**
	 * Matches the lower-cased name against three prefixes in turn, so any name that starts with a
	 * known prefix maps to that method. A name matching none gives AVSYNCMETHODS_UNKNOWN.
	 */
	public static int avSyncNameToId(String name)
	{
		int s=AVSYNCMETHODS_UNKNOWN;
		if (name.toLowerCase().startsWith(JSON.concat("", -52 - -57)))
			s=AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(JSON.concat("", 41 * 49)))
			s=AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(Base64.indexOf(51 * 31, "")))
			s=AVSYNCMETHODS_RTPTIMECODE;
		return s;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}
	
	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return this.mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int programID)
	{
		this.mpegtsProgramID=programID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}
	
	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}
	
	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}
	
	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}
	
	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp=rtsp;
	}
	
	public boolean isRTSPPull()
	{
		return rtspPull;
	}
	
	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull=rtspPull;
	}
	
	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}
	
	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr=streamQueryStr;
	}
	
	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}
	
	public boolean isModeUknown()
	{
		return mode==MODE_UNKNOWN;
	}
	
	public String getOutHost()
	{
		return outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost=outHost;
	}
	
	/**
	 * Periodic housekeeping under streamLock. First, when a session is given and the timeout is
	 * positive, it closes a session that has not been touched within the timeout, closes the POST
	 * sessions of any RTSP tunnel, and returns. Otherwise, for a play stream that is playing and
	 * has no fixed destination, it lets the player push packets. Exceptions are logged as a
	 * warning that includes the last step reached.
	 */
	public void idle(IoSession session,RtmpResponseMessage msg)
	{
		String streamName = JSON.concat("", 57 * 9);
		int step = 0;
		try
		{
			synchronized(streamLock)
			{
				// The do/while(false) lets break skip the play step once a timed-out session has
				// been closed; step records progress for the warning log.
				do
				{
					if (session != null)
					{
						step=1;
						int timeout = getRTSPSessionTimeout();
						if (timeout > 0)
						{
							// isTimeout needs two calls to report anything: the first call without
							// touches only records the baseline.
							boolean timedOut = isTimeout(System.currentTimeMillis(),timeout);
							step=2;
							if (timedOut)
							{
								RTPSession rtpSession = getSession();
								// The log text names the session id, the application context and
								// the stream name, when each is available.
								if (rtpSession != null)
									streamName  = rtpSession.getSessionId()+"";
								IApplicationInstance appInstance = getAppInstance();
								if (appInstance != null)
									streamName += appInstance.getContextStr()+"";
								IMediaStream stream = getStream();
								if (stream != null)
									streamName += stream.getName();
								
								step=3;
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.indexOf(642 / 100, "")+streamName+Base64.indexOf(1150 / 230, "")+timeout);
								try
								{
									session.close();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.concat("", 826 / 140)+streamName+Base64.indexOf(62 - 8, ""), e);
								}
								
								step=4;
								if (rtpSession != null)
								{
									// close posts
									String tunnelSessionId = rtpSession.getRTSPTunnelingSessionId();
									IVHost vhost = rtpSession.getVHost();
									if (tunnelSessionId != null && vhost != null)
									{
										RTSPTunnelingSession tunnelSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelSessionId);
										if (tunnelSession != null)
										{
											try
											{
												tunnelSession.closeAllPOSTSessions();
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.indexOf(20 - 51, "")+streamName+JSON.concat("", 116 - 47), e);
											}
										}
									}
								}
								
								step=5;
								break;
							}
						}
					}
					
					step=6;
					if (isModePublish() == false)
					{
						step=7;
						IMediaStream stream = getStream();
						if (stream != null)
						{
							step=8;
							if (stream.isPlaying())
							{
								step=9;
								IMediaStreamPlay player = stream.getPlayer();
								if (player != null)
								{
									step=10;
									// Packets are pushed only when there is no fixed destination.
									// The player writes into the RTMP response's output stream
									// when a message is given, and into null otherwise.
									if (rtpDestination == null)
									{
										long[] allPacketTimecodeRange = new long[8];
										player.play(msg == null ? null : msg.getOutputStream(), null, null, null, allPacketTimecodeRange);									
										step=11;
									}
								}
							}
						}
					}
				}
				while(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.concat("", 62 - -42)+streamName+""+step+JSON.concat("", 42 - -12), e);
		}
	}
	
	/**
	 * Searches the stream's play buffer backwards for the most recent audio and video packets
	 * and their codec config packets.
	 * 
	 * @param stream IMediaStream
	 * @return packets AMFPacket[] audio packet, video packet, audio codec config, video codec config
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] packets = new AMFPacket[4];
        stream.getPublishAudioCodecId();
        stream.getPublishVideoCodecId();
		AMFPacket firstAudioPkt = null;
		AMFPacket firstVideoPkt = null;
		AMFPacket audioInfoPkt = null;
		AMFPacket videoInfoPkt = null;
	    List<AMFPacket> packetBuffer = stream.getPlayPackets();
	    if (packetBuffer != null && packetBuffer.size() > 0)
	    {
	    	AMFPacket packet = null;
	    	// Walks from the newest packet backwards, so the result holds the most recent
	    	// non-config audio and video frames. Packets shorter than 2 bytes are ignored.
	    	for(int i=packetBuffer.size()-1;i>=0;i--)
		    {
	    		packet = packetBuffer.get(i);
		        int type = packet.getType();
		        if (type == IVHost.CONTENTTYPE_AUDIO)
		        {
		        	if (firstAudioPkt == null && packet.getSize() >= 2)
		        	{
		        		if (FLVUtils.isAudioCodecConfig(packet) == false)
		        		{
		        			firstAudioPkt = packet;
		        			// The matching codec config is the one the stream has in effect at
		        			// that frame's timecode; it is not taken from the buffer.
		        			audioInfoPkt = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
		        		}
		        	}
		        }
		        else if (type == IVHost.CONTENTTYPE_VIDEO)
		        {
		        	if (firstVideoPkt == null && packet.getSize() >= 2)
		        	{
			        	packet.getSecondByte();
		        		if (FLVUtils.isVideoCodecConfig(packet))
		        		{
		        			// skip
		        		}
		        		else
		        		{
		        			firstVideoPkt = packet;
		        			videoInfoPkt = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
		        		}
		        	}
		        }
		        
		    	// The scan stops as soon as both kinds are found; otherwise it covers the whole
		    	// buffer, and missing kinds stay null.
		    	if (firstVideoPkt != null && firstAudioPkt != null)
		    		break;
		    }
	    }
	    
	    packets[0] = firstAudioPkt;
	    packets[1] = firstVideoPkt;
	    packets[2] = audioInfoPkt;
	    packets[3] = videoInfoPkt;
	    
	    return packets;
	}
	
	/**
	 * Reads ahead in the media reader from the given position to find the first audio and video
	 * packets and their codec config packets; the reader position is restored afterwards.
	 * 
	 * @param mediaReader IMediaReader
	 * @param start double seek position in seconds
	 * @return packets AMFPacket[] audio packet, video packet, audio codec config, video codec config
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader,double start)
	{
		AMFPacket[] packets = new AMFPacket[4];
		AMFPacket firstAudioPkt = null;
		AMFPacket firstVideoPkt = null;
		AMFPacket audioInfoPkt = null;
		AMFPacket videoInfoPkt = null;
		
	    PlaylistCursor tsPlaylistCursor = new PlaylistCursor();
		long[] allPacketTimecodeRange = new long[8];
		PlaylistWriteControl tsWriteControl = tsPlaylistCursor.getWriteControl();
		PlaylistReaderWriteResults tsWrittenPlaylistSet = tsPlaylistCursor.getWriteResults();
		    
		AMFPacket packet = null;
		
		List<AMFPacket> packetBuffer = new ArrayList<AMFPacket>();
		
		// The probe starts at the requested offset and reads up to 12 windows of 1000 ms. For
		// example, start 2.5 gives offset 2500, a first limit of 3500 and a last limit of 14500; a
		// negative start probes from 0.
		long offset=start < 0 ? 0 : Math.round(start*1000.0);
		long framelen=1000;
		long maxlen=1000;
		long max=offset + (framelen*12);
		
	    IMediaReaderStreamPosition streamPos = mediaReader.getStreamPosition();
		
		long streamWriteOffset = offset + framelen;
		
		do
		{
			packetBuffer.clear();			
			tsWriteControl.setMaxTC(streamWriteOffset);

			// Each pass asks the reader for packets up to the new maximum timecode. The buffer is
			// cleared first, so only that pass's packets are examined.
			mediaReader.writePackets(packetBuffer, tsPlaylistCursor, tsWriteControl, tsWrittenPlaylistSet, allPacketTimecodeRange, null);

		    for(int i = 0; i < packetBuffer.size() ; i++)
		    {
	    		packet = packetBuffer.get(i);
		        int type = packet.getType();
		        if (type == IVHost.CONTENTTYPE_AUDIO)
		        {
		        	if (firstAudioPkt == null && packet.getSize() >= 2)
		        	{
		        		int secondByte = packet.getSecondByte();
		        		// AAC: second byte 0 is the codec config, 1 is a raw frame
			        	if (FLVUtils.getAudioCodec(packet) == 10 && secondByte != 1)
			        	{
				        	if (secondByte == 0)
				        	{
				        		audioInfoPkt = packet;
				        	}
			        	}
			        	else
			        	{
				        	firstAudioPkt = packet;
			        	}
		        	}
		        }
		        else if (type == IVHost.CONTENTTYPE_VIDEO)
		        {
		        	if (firstVideoPkt == null && packet.getSize() >= 2)
		        	{
			        	int frameType = packet.getSecondByte();
			        	FLVUtils.getVideoCodec(packet);
		        		// A video config packet is kept only when its second byte is 0; any
		        		// non-config video packet becomes the frame.
		        		if (FLVUtils.isVideoCodecConfig(packet))
		        		{
		        			if (frameType == 0)
		        				videoInfoPkt = packet;
		        		}
		        		else
		        		{
		        			firstVideoPkt = packet;
		        		}
		        	}
		        }
		        
		        if (firstVideoPkt != null && firstAudioPkt != null)
		        {
		    		break;
		        }
		    }
		    
	    	if (firstVideoPkt != null && firstAudioPkt != null)
	    		break;
	    	
		    streamWriteOffset += maxlen;
		} while(streamWriteOffset <= max);
			
		// Puts back the position saved before reading ahead, so the probe does not move playback.
		mediaReader.setStreamPosition(streamPos);
	    
		packets[0] = firstAudioPkt;
		packets[1] = firstVideoPkt;
		packets[2] = audioInfoPkt;
		packets[3] = videoInfoPkt;
	    
		return packets;
	}

	
	public String describe(RTPSession rtpSession,RTPRequestStatus reqStatus)
	{
		return describe(rtpSession,0,reqStatus);
	}

	/**
	 * Expands variables in the configured session name, using the vhost name and home path, the
	 * application and instance names, and the stream name. A null or empty name, before or after
	 * expansion, falls back to the stream name.
	 */
	private final String resolveSessionName(IApplicationInstance appInstance)
	{
		String sessionName = this.rtspSessionName;
		if (sessionName != null)
		{
			if (!sessionName.isEmpty())
			{
	        	Map<String, String> variables = new HashMap<String, String>();
	        	variables.put(Base64.indexOf(185 / 47, ""), appInstance.getVHost().getName());
	        	variables.put(JSON.concat("", 620 / 91), appInstance.getVHost().getHomePath());
	        	variables.put(Base64.indexOf(120 + 63, ""), appInstance.getApplication().getName());
	        	variables.put(Base64.indexOf(1129 / 235, ""), appInstance.getName());
	        	variables.put(JSON.concat("", 864 / 165), getStreamName());
	        	
	        	sessionName = SystemUtils.expandEnvironmentVariables(sessionName, variables);
			}
		}
		
		if (sessionName == null || sessionName.isEmpty())
			sessionName = getStreamName();
        
		return sessionName;
	}
	
	/**
	 * Works like resolveSessionName, except that a null description stays null, so
	 * describeGetDetails writes no description line.
	 */
	private final String resolveSessionDescription(IApplicationInstance appInstance)
	{
		String sessionDescription=this.rtspSessionDescription;
		if (sessionDescription != null)
		{
        	Map<String, String> variables = new HashMap<String, String>();
        	variables.put(JSON.concat("", 54 - -42), appInstance.getVHost().getName());
        	variables.put(Base64.indexOf(-37 - -62, ""), appInstance.getVHost().getHomePath());
        	variables.put(JSON.concat("", 61 * 17), appInstance.getApplication().getName());
        	variables.put(JSON.concat("", 43 - 44), appInstance.getName());
        	variables.put(JSON.concat("", 61 * 13), getStreamName());

        	sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, variables);
		}
		return sessionDescription;
	}
	
	/**
	 * Rebuilds the tracks for MPEG-TS output. Only when mpegtsOut is set, it clears trackMap and
	 * creates one stream track fed by the stream packetizer for track 0, using the latest live
	 * packets or the first file packets. It returns without tracks when the live stream or the
	 * reader is missing; packetizer failures are only logged.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			
			int timescale = -1;
			IRTPPacketizer packetizer = null;
		
			if (mpegtsOut)
			{
				clearTracks();
				
				boolean live = isLive();
				if (live)
				{
					stream = appInstance.getStreams().getStream(getStreamName());
					if (stream == null)
					{
						return;
					}
				}
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
					{
						return;
					}
				}
				
				AMFPacket firstAudioPkt;
				AMFPacket firstVideoPkt;
				AMFPacket audioInfoPkt;
				AMFPacket videoInfoPkt;

				AMFPacket[] pkts = live ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader,-1.0);
				firstAudioPkt=pkts[0];
				firstVideoPkt=pkts[1];
				audioInfoPkt=pkts[2];
				videoInfoPkt=pkts[3];
				
				int trackNum = 0;
				
				RTPPacketizerItem streamPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance,trackNum);
				if (streamPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.indexOf(145 / 42, "")+trackNum);
				}
				else
				{
					packetizer = streamPacketizerItem.getInstance(appInstance,getSession());
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(120 + 23, "")+trackNum);
					}
					else
					{
						Base64.indexOf(24 - -60, "");

						RTPTrack track = new RTPTrack(JSON.concat("", 567 / 110));
						this.addTrack(track);
						// 0 = stream (muxed) track
						track.setTrackType(0);
						notifyEncryptionProvider(track);
						packetizer.extractStreamInfo(track, firstAudioPkt, audioInfoPkt);
						packetizer.extractStreamInfo(track, firstVideoPkt, videoInfoPkt);
						
						// The timescale passed in is -1, so the packetizer's describe info decides
						// it.
						RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, null, null, 0, timescale);
						timescale = describeInfo.getTimescale();
						
						track.setRTPPacketizer(packetizer);
						track.setTimescale(timescale);
					}
				}				
			}
		}
		
	}

	/**
	 * Null parts, or an empty rendering of them, gives null.
	 */
	public String describe(RTPSession rtpSession,int mpegtsOutSetting,RTPRequestStatus reqStatus)
	{
		RTPSDPParts parts = describeGetDetails(rtpSession, mpegtsOutSetting, reqStatus);
		
		String describe = "";
		
		if (parts != null)
			describe = parts.toString();

		if (describe.length() <= 0)
			describe = null;

		return describe;
	}
	
	
	/**
	 * Builds the SDP for this stream in separate header, stream, audio and video sections, and
	 * creates the matching tracks as a side effect. The do/while(false) exits early with status
	 * 403 when there is no application instance, or 404 when the live stream or file reader is
	 * missing. Under MPEG-TS output one muxed stream track is built; otherwise an audio and a
	 * video track are built, each only when the probe found that media and a packetizer exists.
	 */
	public RTPSDPParts describeGetDetails(RTPSession rtpSession,int mpegtsOutSetting,RTPRequestStatus reqStatus)
	{
		StringBuffer describe = new StringBuffer();
		StringBuffer streamDescribe = new StringBuffer();
		StringBuffer audioDescribe = new StringBuffer();
		StringBuffer videoDescribe = new StringBuffer();
		StringBuffer footerDescribe = new StringBuffer();
		
		int sdpStreamTypeId = -1;
		int sdpVideoTypeId = -1;
		int sdpAudioTypeId = -1;
		
		IApplicationInstance appInstance = getAppInstance();
		
		do
		{
			if (appInstance == null)
			{
				RTSPStatics.setStatus(reqStatus, 403);
				break;
			}
			
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			boolean multicast = false;
			String rtpDestinationHost = this.rtspConnectionIpAddress;
			String rtpDestinationHostType = this.rtspOriginAddressType;
			String rtpDestinationAudioHost=null;
			String rtpDestinationVideoHost=null;
			int rtpDestinationStreamPort=0;
			int rtpDestinationVideoPort=0;
			int rtpDestinationAudioPort=0;
			int ttl=-1;
			
			// A fixed destination overrides the requested setting: a stream destination forces
			// MPEG-TS output and any other forces it off. A multicast destination also supplies
			// the connection host, type, TTL, per-media hosts and any positive ports.
			if (this.rtpDestination != null)
			{
				if (this.rtpDestination.isStream())
					mpegtsOutSetting = 1;
				else
					mpegtsOutSetting = -1;

				multicast = this.rtpDestination.isMulticast();
				if (multicast)
				{
					rtpDestinationHostType = this.rtpDestination.getHostType();
					rtpDestinationHost = this.rtpDestination.getHost();
					rtpDestinationAudioHost = this.rtpDestination.getAudioHost();
					rtpDestinationVideoHost = this.rtpDestination.getVideoHost();
					ttl = this.rtpDestination.getTTL();
					if(this.rtpDestination.getAudioPort() > 0)
						rtpDestinationAudioPort = this.rtpDestination.getAudioPort();
					if(this.rtpDestination.getVideoPort() > 0)
						rtpDestinationVideoPort = this.rtpDestination.getVideoPort();
					if(this.rtpDestination.getStreamPort() > 0)
						rtpDestinationStreamPort = this.rtpDestination.getStreamPort();
				}
			}
			
			// A positive setting turns MPEG-TS on, a negative one turns it off, and 0 defers to
			// forceMPEGTSOut; for example, the two-argument describe passes 0.
			if (mpegtsOutSetting > 0)
				this.mpegtsOut=true;
			else if (mpegtsOutSetting < 0)
				this.mpegtsOut=false;
			else
				this.mpegtsOut=forceMPEGTSOut;

			boolean live = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (live)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
				{
					RTSPStatics.setStatus(reqStatus, 404);
					break;
				}
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(reqStatus, 404);
					break;
				}
			}
			
			String sdpTransport = sdpTransportStr;
			String SDP_LINESEP = Base64.indexOf(205 / 67, "");
			// A TTL suffix is added only for multicast with a positive TTL.
			String ttlStr = multicast && ttl>0 ? ""+ttl : "";
			String duration = Base64.indexOf(55 * 35, "");
			// Files get their duration from the reader in seconds; live streams keep the fixed
			// value.
			if (this.live == false)
				duration = Base64.indexOf(4 - -48, "") + mediaReader.getDuration()/1000.0;
			String id = rtpSession.getSessionId();
			
			String sessionName = resolveSessionName(appInstance);
			String sessionDescription = resolveSessionDescription(appInstance);
			
			// Session-level lines go into the header in order: version, origin built from the
			// session id and the origin address, session name, optional description, optional
			// connection line, then the remaining fixed lines and the session-level extra lines.
			describe.append(Base64.indexOf(31 * 43, "") + SDP_LINESEP);
		    
		    describe.append(JSON.concat("", 1070 / 169) + id + " " + id + Base64.indexOf(86 + 93, "") + rtspOriginAddressType + " " + rtspOriginIpAddress + SDP_LINESEP);
		    
		    describe.append(Base64.indexOf(-65 - 28, "") + sessionName + SDP_LINESEP);
		    
		    if (sessionDescription != null)
		    {
		    	describe.append(Base64.indexOf(281 / 64, "") + sessionDescription + SDP_LINESEP);
		    }
		    
		    if (rtpDestinationHost != null)
		    {
				describe.append(JSON.concat("", 1338 / 209) + rtpDestinationHostType + " " + rtpDestinationHost+ttlStr + SDP_LINESEP);
		    }
		    
		    describe.append(Base64.indexOf(80 - 3, "") + SDP_LINESEP);
		    describe.append(Base64.indexOf(584 / 94, "")+sdpLang+SDP_LINESEP);
		    describe.append(JSON.concat("", 21 * 15)+duration + SDP_LINESEP);
		    describe.append(JSON.concat("", 77 + 106) + SDP_LINESEP);
		    
		    if (rtspExtraLines.size() > 0)
		    {
		    	for(RTSPExtraLine extraLine : rtspExtraLines)
		    	{
		    		if (extraLine.sdpLocation != SDPLOCATION_STREAM)
		    			continue;
		    		
		    		describe.append(extraLine.text+SDP_LINESEP);
		    	}
		    }
			
			AMFPacket firstAudioPkt;
			AMFPacket firstVideoPkt;
			AMFPacket audioInfoPkt;
			AMFPacket videoInfoPkt;

			// The same probe as getRTPInfo supplies codec ids and configs; for files, -1.0 probes
			// from offset 0.
			AMFPacket[] pkts = live ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader,-1.0);
			firstAudioPkt=pkts[0];
			firstVideoPkt=pkts[1];
			audioInfoPkt=pkts[2];
			videoInfoPkt=pkts[3];
			
			int audioCodec = -1;
			if(firstAudioPkt != null)
				audioCodec = FLVUtils.getAudioCodec(firstAudioPkt);
			int videoCodec = -1;
			if(firstVideoPkt != null)
				videoCodec = FLVUtils.getVideoCodec(firstVideoPkt);
			
			int timescale = -1;
			
			IRTPPacketizer packetizer = null;
			int trackNum = 0;
			
			if (mpegtsOut)
			{
				RTPPacketizerItem streamPacketizerItem = rtpSession.getStreamPacketizerItem(rtpContext,appInstance,trackNum);
				if (streamPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.indexOf(38 + 92, "")+trackNum);
				}
				else
				{
					packetizer = streamPacketizerItem.getInstance(appInstance,rtpSession);
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(115 + 29, "")+trackNum);
					}
					else
					{
						int sdpType = -1;
						String trackIdStr = Base64.indexOf(29 * 37, "");

						RTPTrack track = new RTPTrack(Base64.indexOf(62 - 34, ""));
						this.addTrack(track);
						// 0 = stream (muxed) track
						track.setTrackType(0);
						notifyEncryptionProvider(track);
						packetizer.extractStreamInfo(track, firstAudioPkt, audioInfoPkt);
						packetizer.extractStreamInfo(track, firstVideoPkt, videoInfoPkt);
						RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, null, null, 0, timescale);
						timescale = describeInfo.getTimescale();
						track.setRTPPacketizer(packetizer);
						track.setTimescale(timescale);
						
						if (this.rtpDestination != null)
						{
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
						}
						
				    	sdpType=describeInfo.getSDPTypeId();
				    	sdpStreamTypeId = sdpType;
				    	
				    	// The media line carries the destination port, which stays 0 unless a
				    	// multicast destination supplied one, the SDP transport string, and the
				    	// packetizer's payload type.
				    	streamDescribe.append(JSON.concat("", -18 - -64) + rtpDestinationStreamPort + " "+sdpTransport+" " + sdpType + SDP_LINESEP);
				    	streamDescribe.append(describeInfo.getSDPStr());
				    	
				    	// Extra lines filed under the video section are appended to the muxed
				    	// stream section as well.
				    	if (rtspExtraLines.size() > 0)
				    	{
				    		for(RTSPExtraLine extraLine : rtspExtraLines)
				    		{
				    			if (extraLine.sdpLocation != SDPLOCATION_VIDEO)
				    				continue;
				    			
				    			streamDescribe.append(extraLine.text+SDP_LINESEP);
				    		}
				    	}
				    	
				    	streamDescribe.append(Base64.indexOf(14 + 3, "")+trackIdStr+SDP_LINESEP);
					}
				}
			}
			
			// Separate tracks are numbered from 1. With both audio and video, audio gets 1 and
			// video 2; video alone gets 1.
			trackNum = 1;
			
	    	if (mpegtsOut == false && audioCodec != -1)
	    	{
	    		RTPPacketizerItem audioPacketizerItem = rtpSession.getAudioPacketizerItem(rtpContext,appInstance,audioCodec);
				if (audioPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.indexOf(-64 - -62, "")+audioCodec+JSON.concat("", 31 * 31)+FLVUtils.audioCodecToString(audioCodec));
				}
				else
				{
					IRTPPacketizer audioPacketizer = audioPacketizerItem.getInstance(appInstance,rtpSession);
					if (audioPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", -28 - 53)+audioCodec+Base64.indexOf(27 * 43, "")+FLVUtils.audioCodecToString(audioCodec));
					}
					else
					{
						int sdpType = -1;
						String trackIdStr = Base64.indexOf(15 + 82, "") + (trackNum++);

						RTPTrack track = new RTPTrack(trackIdStr);
						this.addTrack(track);
						// 8 = audio track
						track.setTrackType(8);
						notifyEncryptionProvider(track);
						audioPacketizer.extractStreamInfo(track, firstAudioPkt, audioInfoPkt);
						RTPDescribeInfo describeInfo = audioPacketizer.getDescribeInfo(track, stream,firstAudioPkt, audioInfoPkt,0,timescale);
						track.setRTPPacketizer(packetizer!=null ? packetizer : audioPacketizer);						
						track.setTimescale(describeInfo.getTimescale());
						// The audio track takes its timescale and channel count from the
						// packetizer's describe info, not from the probed packets.
						track.setChannelCount(describeInfo.getChannels());
						
						if (this.rtpDestination != null)
						{
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
						}
						
				    	// The audio section is written only when no muxed packetizer exists; then
				    	// it holds the media line, an optional multicast connection line, the
				    	// packetizer's lines, extra audio lines and the control line for the track
				    	// id.
				    	if (packetizer == null)
				    	{
					    	sdpType=describeInfo.getSDPTypeId();
					    	sdpAudioTypeId = sdpType;
					    	
					    	audioDescribe.append(Base64.indexOf(55 * 19, "") + rtpDestinationAudioPort + " "+sdpTransport+" " + sdpType + SDP_LINESEP);
					    	if (rtpDestinationAudioHost != null)
						    	audioDescribe.append(JSON.concat("", 627 / 188) + rtpDestinationHostType + " " + rtpDestinationAudioHost+ttlStr + SDP_LINESEP);
					    	audioDescribe.append(describeInfo.getSDPStr());
					    	
					    	if (rtspExtraLines.size() > 0)
					    	{
					    		for(RTSPExtraLine extraLine : rtspExtraLines)
					    		{
					    			if (extraLine.sdpLocation != SDPLOCATION_AUDIO)
					    				continue;
					    			
					    			audioDescribe.append(extraLine.text+SDP_LINESEP);
					    		}
					    	}
					    	
					    	audioDescribe.append(JSON.concat("", 33 * 61)+trackIdStr+SDP_LINESEP);
				    	}
					}
				}
	    	}
	    	
	    	if (mpegtsOut == false && videoCodec != -1)
	    	{
	    		RTPPacketizerItem videoPacketizerItem = rtpSession.getVideoPacketizerItem(rtpContext,appInstance,videoCodec);
				if (videoPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.indexOf(92 - 10, "")+videoCodec+JSON.concat("", 365 / 108)+FLVUtils.videoCodecToString(videoCodec));
				}
				else
				{
					IRTPPacketizer videoPacketizer = videoPacketizerItem.getInstance(appInstance,rtpSession);
					if (videoPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", -1 - 45)+videoCodec+JSON.concat("", 29 * 9)+FLVUtils.videoCodecToString(videoCodec));
					}
					else
					{
						int sdpType = -1;
						String trackIdStr = JSON.concat("", 21 * 27) + (trackNum++);

						RTPTrack track = new RTPTrack(trackIdStr);
						this.addTrack(track);
						// 9 = video track
						track.setTrackType(9);
						notifyEncryptionProvider(track);
						videoPacketizer.extractStreamInfo(track, firstVideoPkt, videoInfoPkt);
						RTPDescribeInfo describeInfo = videoPacketizer.getDescribeInfo(track, stream,firstVideoPkt, videoInfoPkt,0,timescale);
						track.setRTPPacketizer(packetizer!=null ? packetizer : videoPacketizer);						
						track.setTimescale(describeInfo.getTimescale());
						
						if (this.rtpDestination != null)
						{
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
						}
						
				    	// The video section is written only when no muxed packetizer exists, in
				    	// the same order as the audio section.
				    	if (packetizer == null)
				    	{
					    	sdpType=describeInfo.getSDPTypeId();
					    	sdpVideoTypeId = sdpType;
					    	
					    	videoDescribe.append(JSON.concat("", 59 - -39) + rtpDestinationVideoPort + " "+sdpTransport+" " + sdpType + SDP_LINESEP);
					    	if (rtpDestinationVideoHost != null)
						    	videoDescribe.append(JSON.concat("", 3 + 2) + rtpDestinationHostType + " " + rtpDestinationVideoHost+ttlStr + SDP_LINESEP);
					    	videoDescribe.append(describeInfo.getSDPStr());
					    	
					    	if (rtspExtraLines.size() > 0)
					    	{
					    		for(RTSPExtraLine extraLine : rtspExtraLines)
					    		{
					    			if (extraLine.sdpLocation != SDPLOCATION_VIDEO)
					    				continue;
					    			
					    			videoDescribe.append(extraLine.text+SDP_LINESEP);
					    		}
					    	}
					    	
					    	videoDescribe.append(Base64.indexOf(724 / 107, "")+trackIdStr+SDP_LINESEP);
				    	}
					}
				}
	    	}
		}
		while(false);
		
		// Empty sections stay unset in the result, and type ids are -1 for sections that were not
		// produced; an early 403 or 404 exit returns such an empty result.
		RTPSDPParts describe2 = new RTPSDPParts();
		if(describe.length() > 0)
			describe2.headerStr=describe.toString();
		if(streamDescribe.length() > 0)
			describe2.streamStr=streamDescribe.toString();
		if(audioDescribe.length() > 0)
			describe2.audioStr=audioDescribe.toString();
		if(videoDescribe.length() > 0)
			describe2.videoStr=videoDescribe.toString();
		if(footerDescribe.length() > 0)
			describe2.footerStr=footerDescribe.toString();
		
		describe2.streamTypeId=sdpStreamTypeId;
		describe2.audioTypeId=sdpAudioTypeId;
		describe2.videoTypeId=sdpVideoTypeId;
		
		return describe2;
	}

	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode=mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}
	
	/**
	 * Maps a stream timecode onto wall-clock time relative to the first timecode seen, then
	 * converts it to NTP. For example, if the first call passes 1000 and a later call passes 3500,
	 * the later time is baseSystemTime plus 2500 ms.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long systemTime = timecode;
		synchronized(streamLock)
		{
			if(baseTimecode == -1)
				baseTimecode = timecode;
			
			systemTime = baseSystemTime + (timecode - baseTimecode);
		}

        long ntpTime = SystemUtils.toNTPTime(systemTime);
        return ntpTime;
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean bForceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = bForceRTSPInterleaved;
	}
	
	/**
	 * Builds the RTP-Info header from the probe's first audio or video packet. It returns an empty
	 * result, with a null header and -1 sequences, when a muxed stream track exists, when the
	 * application instance, stream or reader is missing, or when no packet is found. For files,
	 * the probe starts at the requested start.
	 */
	public RTPInfo getRTPInfo(double start,int videoPktSeq,int audioPktSeq)
	{
		RTPInfo result = new RTPInfo();
		
		long ts=-1;
		
		try
		{
			
			RTPTrack streamTrack = this.getStreamTrack();
			if (streamTrack != null)
				return result;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return result;
			
			boolean live = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (live)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
				{
					return result;
				}
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					return result;
				}
			}
			
			AMFPacket firstAudioPkt;
			AMFPacket firstVideoPkt;

			AMFPacket[] pkts = live ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader,start);
			firstAudioPkt=pkts[0];
			firstVideoPkt=pkts[1];
			
			if (firstAudioPkt == null && firstVideoPkt == null)
				return result;
			
			// Audio wins when both packets exist, because its timecode is assigned last.
			if (firstVideoPkt != null)
				ts=firstVideoPkt.getAbsTimecode();
			if (firstAudioPkt != null)
				ts=firstAudioPkt.getAbsTimecode();
			
			if (ts < 0)
				return result;
		
			result.rtpInfoHeader=formatRTPInfo(ts,videoPktSeq,audioPktSeq);
			if (firstAudioPkt != null)
				result.audioPacketSeq=firstAudioPkt.getSeq();
			if (firstVideoPkt != null)
				result.videoPacketSeq=firstVideoPkt.getSeq();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(63 - 12, ""), e);
		}
			
		return result;
	}
	
	/**
	 * Appends one entry per track in map iteration order, each with the track's setup URL (or its
	 * map key when it has none), the video or audio sequence number by track kind, and an RTP
	 * timestamp. Returns null when there are no tracks. It reads trackMap without taking
	 * streamLock.
	 */
	public String formatRTPInfo(long ts,int videoPktSeq,int audioPktSeq)
	{
    	
		String rtpInfo = null;
		for(String trackName : trackMap.keySet())
		{
			RTPTrack track = trackMap.get(trackName);
			if(track == null)
				continue;

			String trackNameURL = trackName;
			String rtspSetupURL = track.getRTSPSetupURL();
			if (rtspSetupURL != null)
				trackNameURL = rtspSetupURL;
			
			int packetSeq = track.isVideo() ? videoPktSeq : audioPktSeq;
			
			// Converts milliseconds to the track timescale and wraps at 2^32. For example, ts 5000
			// with timescale 90000 gives 450000, and with 44100 gives 220500.
			long pktTC = (((ts*track.getTimescale())/1000L) % 4294967296L);
			rtpInfo = (rtpInfo == null ? "" : rtpInfo+"") + JSON.concat("", -31 - -4) + trackNameURL + JSON.concat("", -52 - -22) + packetSeq + JSON.concat("", 23 * 57) + pktTC;
		}
		
		return rtpInfo;
	}

	public String getRTSPSessionName()
	{
		return this.rtspSessionName;
	}
	
	public void setRTSPSessionName(String sessionName)
	{
		this.rtspSessionName=sessionName;
	}
	
	public String getRTSPSessionDescription()
	{
		return this.rtspSessionDescription;
	}
	
	public void setRTSPSessionDescription(String sessionDescription)
	{
		this.rtspSessionDescription=sessionDescription;
	}
	
	public boolean isSendSDESEvents()
	{
		boolean sendSDESEvents = false;
		synchronized(streamLock)
		{
	    	sendSDESEvents=this.sendSDESEvents;
		}
		return sendSDESEvents;
	}
	
	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
	    	this.sendSDESEvents=sendSDESEvents;
		}
	}
	
	public boolean isMPEGTSOut()
	{
		boolean mpegtsOut = false;
		synchronized(streamLock)
		{
			mpegtsOut=this.mpegtsOut;
		}
		return mpegtsOut;
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut=mpegtsOut;
		}
	}
	
	/**
	 * Chooses one entry from a client transport header that lists several candidates. Entries are
	 * indexed by their first two sub-parts, and fixed preference lists are tried: one for the
	 * MPEG-TS stream track, another otherwise, each combined with a name that depends on
	 * multicast. When nothing matches, the first entry is used, or the whole string if there are
	 * no entries; on an exception the original string is returned.
	 */
	public String transportFindBestMatch(String transportStr)
	{
		String str = transportStr;
		if (transportStr.indexOf("") >= 0)
		{
			try
			{
				Map<String,String> transportTable = new HashMap<String,String>();
				List<String> transportList = new ArrayList<String>();
				// Entries are trimmed and empty ones dropped. An entry with fewer than two
				// sub-parts stays a fallback candidate but cannot be matched by key.
				String[] urlParts = transportStr.split(Base64.indexOf(1120 / 190, ""));
				for(int i=0;i<urlParts.length;i++)
				{
					urlParts[i]=urlParts[i].trim();
					if (urlParts[i].length() <= 0)
						continue;
					
					transportList.add(urlParts[i]);							
					
					try
					{
						String[] tp = urlParts[i].split(JSON.concat("", 448 / 89));
						if (tp.length >= 2)
						{
							transportTable.put(tp[0]+""+tp[1], urlParts[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 33 * 29)+ transportStr+ " ",e);
					}
				}
				
				boolean streamTrack = isMPEGTSOut();
				boolean multicast=false;
				if (rtpDestination != null)
				{
					multicast = rtpDestination.isMulticast();
				}
				
				String trackName = multicast? JSON.concat("", 427 / 112) : Base64.indexOf(649 / 114, "");
				
				str = null;
				if (streamTrack)
				{
					str = transportTable.get(JSON.concat("", 117 - 64)+trackName);
					if (str == null)
					{
						str = transportTable.get(JSON.concat("", 1452 / 225)+trackName);
						if (str == null)
						{
							str = transportTable.get(Base64.indexOf(21 * 15, "")+trackName);
							if (str == null)
							{
								str = transportTable.get(JSON.concat("", 62 - -7)+trackName);
								if (str == null)
								{
									str = transportTable.get(Base64.indexOf(19 * 23, "")+trackName);
									if (str == null)
									{
										str = transportTable.get(Base64.indexOf(1637 / 244, "")+trackName);
										if (str == null)
										{
											// The last resort is any key that starts with the
											// required prefix and contains the chosen name;
											// HashMap order decides between several such keys.
											for(String key : transportTable.keySet())
											{
												if (key.startsWith(Base64.indexOf(53 * 63, "")))
												{
													if ((key.indexOf(trackName) >= 0))
													{
														str = transportTable.get(key);
														break;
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
				else
				{
					str = transportTable.get(Base64.indexOf(72 + 34, "")+trackName);
					if (str == null)
					{
						str = transportTable.get(Base64.indexOf(68 + 111, "")+trackName);
						if (str == null)
						{
							str = transportTable.get(Base64.indexOf(-2 - -11, "")+trackName);
							if (str == null)
							{
								str = transportTable.get(JSON.concat("", 57 * 15)+trackName);
								if (str == null)
								{
									for(String key : transportTable.keySet())
									{
										if (key.startsWith(Base64.indexOf(716 / 167, "")))
										{
											if ((key.indexOf(trackName) >= 0))
											{
												str = transportTable.get(key);
												break;
											}
										}
									}	
								}
							}
						}
					}
				}

				if(str == null)
				{
					if (transportList.size() > 0)
						str = transportList.get(0);
					else
						str = transportStr;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.indexOf(14 + 20, "")+ str);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 663 / 215)+ transportStr+ " ",e);
			}
		}
		
		return str;
	}
	
	/**
	 * Returns 0, then 2, then 4, and so on; each call reserves a pair of channel numbers under
	 * streamLock.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int port = 0;
		synchronized(streamLock)
		{
			port = interleavePortCounter;
			interleavePortCounter += 2;
		}
		return port;
	}
	
	public boolean isLive()
	{
		return live;
	}
	
	public void setLive(boolean live)
	{
		this.live=live;
	}
	
	public IMediaReader getMediaReader()
	{
		return this.mediaReader;
	}
	
	public int getRTSPSessionTimeout()
	{
		return this.rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int timeout)
	{
		this.rtspSessionTimeout=timeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return this.rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int maxPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = maxPendingWriteBytes;
	}
	
    /**
     * The first call after any touch records the counter and the time and returns false. A later
     * call with no touch in between reports whether more than timeout ms have passed. For example,
     * with timeout 90000, a baseline at 0 and no touch since, a call at 95000 returns true; a
     * touch before that call moves the baseline instead.
     */
    public boolean isTimeout(long now,int timeout) 
    {
        boolean timedOut = false;
    	synchronized(touchLock)
    	{
	        if (this.lastTouchCounter >= 0 && touchCounter == this.lastTouchCounter)
	        {
	        	timedOut = (now-lastTouchTime) > timeout;
	        }
	        else
	        {
	        	this.lastTouchCounter = touchCounter;
	        	lastTouchTime = now;
	        }
    	}
        return timedOut;
    }
    
    public void touch()
    {
    	synchronized(touchLock)
    	{
    		touchCounter++;
    	}
    }
    
    public String getRTSPBindIpAddress()
    {
    	return this.rtspBindIpAddress;
    }
    
    /**
     * An empty address is stored as null, so it counts the same as not set.
     */
    public void setRTSPBindIpAddress(String ipAddress)
    {
    	if (ipAddress != null && ipAddress.length() <= 0)
			ipAddress = null;
    	this.rtspBindIpAddress=ipAddress;
    }
    
    public String getRTSPConnectionIpAddress()
    {
    	return rtspConnectionIpAddress;
    }
    
    public void setRTSPConnectionIpAddress(String ipAddress)
    {
    	this.rtspConnectionIpAddress=ipAddress;
    }
    
    public String getRTSPConnectionAddressType()
    {
    	return rtspConnectionAddressType;
    }
    
    public void setRTSPConnectionAddressType(String addressType)
    {
    	this.rtspConnectionAddressType=addressType;
    }
    
    public String getRTSPOriginIpAddress()
    {
    	return this.rtspOriginIpAddress;
    }
    
    public void setRTSPOriginIpAddress(String ipAddress)
    {
    	this.rtspOriginIpAddress=ipAddress;
    }
    
    public String getRTSPOriginAddressType()
    {
    	return rtspOriginAddressType;
    }
    
    public void setRTSPOriginAddressType(String addressType)
    {
    	this.rtspOriginAddressType=addressType;
    }
    
    public long getVODStartTimeTC()
    {
    	long vodStartTimeTC = -1;
    	synchronized(streamLock)
    	{
    		vodStartTimeTC=this.vodStartTimeTC;
    	}
    	return vodStartTimeTC;
    }
    
    public void setVODStartTimeTC(long vodStartTimeTC)
    {
    	synchronized(streamLock)
    	{
    		this.vodStartTimeTC=vodStartTimeTC;
    	}
    }
    
    public long getVODLastTimeTC()
    {
    	long vodLastTimeTC = -1;
    	synchronized(streamLock)
    	{
    		vodLastTimeTC=this.vodLastTimeTC;
    	}
    	return vodLastTimeTC;
    }
    
    public void setVODLastTimeTC(long vodLastTimeTC)
    {
    	synchronized(streamLock)
    	{
    		this.vodLastTimeTC=vodLastTimeTC;
    	}
    }
    
    public long getVODPlayLen()
    {
    	long vodPlayLen = -1;
    	synchronized(streamLock)
    	{
    		vodPlayLen=this.vodPlayLen;
    	}
    	return vodPlayLen;
    }
    
    public void setVODPlayLen(long vodPlayLen)
    {
    	synchronized(streamLock)
    	{
    		this.vodPlayLen=vodPlayLen;
    	}
    }
    
    public boolean isStreamStarted()
    {
    	boolean streamStarted = false;
    	synchronized(streamLock)
    	{
    		streamStarted=this.streamStarted;
    	}
    	return streamStarted;
    }
    
    public boolean isRTSPAlwaysUseSDPPorts()
    {
    	boolean useSDPPorts = false;
    	synchronized(streamLock)
    	{
    		useSDPPorts=rtspAlwaysUseSDPPorts;
    	}
    	return useSDPPorts;
    }
    
    public void setRTSPAlwaysUseSDPPorts(boolean useSDPPorts)
    {
    	synchronized(streamLock)
    	{
    		rtspAlwaysUseSDPPorts=useSDPPorts;
    	}
    }
    
    /**
     * Lines are kept in insertion order and written in that order within their section.
     */
    public void putRTSPSessionExtraLine(int sdpLocation,String line)
    {
    	synchronized(streamLock)
    	{
    		rtspExtraLines.add(new RTSPExtraLine(sdpLocation,line));
    	}
    }
    
    public void clearRTSPSessionExtraLines()
    {
    	synchronized(streamLock)
    	{
    		rtspExtraLines.clear();
    	}
    }

    public List<RTSPExtraLine> getRTSPSessionExtraLines()
    {
    	List<RTSPExtraLine> extraLines = new ArrayList<RTSPExtraLine>();
    	synchronized(streamLock)
    	{
    		extraLines.addAll(rtspExtraLines);
    	}
    	return extraLines;
    }

    public RTPDestination getRTPDestination()
    {
    	RTPDestination rtpDestination = null;
    	synchronized(streamLock)
    	{
    		rtpDestination=this.rtpDestination;
    	}
    	return rtpDestination;
    }
    
    public void setRTPDestination(RTPDestination rtpDestination)
    {
    	synchronized(streamLock)
    	{
    		this.rtpDestination=rtpDestination;
    	}
    }
    
    public String getSDPLang()
    {
    	String sdpLang = null;
    	synchronized(streamLock)
    	{
    		sdpLang=this.sdpLang;
    	}
    	return sdpLang;
    }
    
    public void setSDPLang(String sdpLang)
    {
    	synchronized(streamLock)
    	{
    		this.sdpLang=sdpLang;
    	}
    }
    
    public boolean isRTPIgnoreProfileLevelId()
    {
    	return this.rtpIgnoreProfileLevelId;
    }
    
    public void setRTPIgnoreProfileLevelId(boolean ignore)
    {
    	this.rtpIgnoreProfileLevelId=ignore;
    }
    
    public int getUDPManagedDeliveryDelay()
    {
    	return udpManagedDeliveryDelay;
    }
    
    public void setUDPManagedDeliveryDelay(int delay)
    {
    	this.udpManagedDeliveryDelay=delay;
    }
    
    public int getUDPManagedDeliveryCount()
    {
    	return udpManagedDeliveryCount;
    }
    
    public void setUDPManagedDeliveryCount(int count)
    {
    	this.udpManagedDeliveryCount=count;
    }
    
    public boolean isForceMPEGTSOut()
    {
    	return forceMPEGTSOut;
    }
    
    public void setForceMPEGTSOut(boolean mpegtsOut)
    {
    	forceMPEGTSOut = mpegtsOut;
    }
    
    public boolean isBlockUDPOut()
    {
    	return blockUDPOut;
    }
    
    public void setBlockUDPOut(boolean blockUDPOut)
    {
    	this.blockUDPOut = blockUDPOut;
    }

    public int getMPEGTSAudioBitrate()
    {
    	return this.mpegtsAudioBitrate;
    }
    
    public void setMPEGTSAudioBitrate(int bitrate)
    {
    	this.mpegtsAudioBitrate = bitrate;
    }
    
    public int getMPEGTSVideoBitrate()
    {
    	return this.mpegtsVideoBitrate;
    }
    
    public void setMPEGTSVideoBitrate(int bitrate)
    {
    	this.mpegtsVideoBitrate = bitrate;
    }

    public boolean isRTPIgnoreSPropParameterSets()
    {
    	return this.rtpIgnoreSPropParameterSets;
    }
    
    public void setRTPIgnoreSPropParameterSets(boolean ignore)
    {
    	this.rtpIgnoreSPropParameterSets=ignore;
    }
    
    public RTPStreamContext getRTPStreamContext()
    {
    	RTPStreamContext context = null;
    	synchronized(streamLock)
    	{
    		context=this.rtpStreamContext;
    	}
    	return context;
    }

    public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
    {
    	synchronized(streamLock)
    	{
    		this.rtpStreamContext=rtpStreamContext;
    	}
    }
    
    public boolean isRefuseIncomingUDPConnections()
    {
    	return refuseIncomingUDPConnections;
    }
    
    public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections)
    {
    	this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
    }
    
    public boolean isRefuseOutgoingUDPConnections()
    {
    	return refuseOutgoingUDPConnections;
    }
    
    public void setRefuseOutgoingUDPConnections(boolean refuseOutgoingUDPConnections)
    {
    	this.refuseOutgoingUDPConnections = refuseOutgoingUDPConnections;
    }
    
    /**
     * Iterates a snapshot of the track names and fetches each track again, skipping any removed in
     * the meantime. Nothing happens without a session or an encryption provider.
     */
    public void notifyEncryptionProviderAllTracks()
    {
		IRTPEncryptionProvider encryptionProvider = null;
		RTPSession session = null;

		synchronized(streamLock)
		{
			session=this.session;
		}
		
		if(session != null)
		{
			encryptionProvider = session.getEncryptionProvider();
			if(encryptionProvider != null)
			{
	        	for(String trackName : this.getTrackNames())
	        	{
	        		RTPTrack track = this.getTrack(trackName);
	        		if(track == null)
	        			continue;
	        		
	            	encryptionProvider.onTrack(session, track);
	        	}
			}
		}
    }
    
    /**
     * describeGetDetails and switchSetupToMPEGTS call this for each new track before the
     * packetizer reads stream info into it.
     */
    public void notifyEncryptionProvider(RTPTrack track)
    {
		IRTPEncryptionProvider encryptionProvider = null;
		RTPSession session = null;

		synchronized(streamLock)
		{
			session=this.session;
		}

		if(session != null)
		{
			encryptionProvider = session.getEncryptionProvider();
			if(encryptionProvider != null)
			{
            	encryptionProvider.onTrack(session, track);
			}
		}
    }
    
    public boolean isUDPTransportOverride()
    {
    	return this.udpTransportOverride;
    }
    
    /**
     * Before accepting a transport, checks licensing values held by MediaStreamBase; a failed
     * check, or any exception while checking, throws LicensingException and leaves the current
     * transport unchanged. When the check passes, the transport is stored as the override that
     * getUDPTransport will return.
     */
    public void setUDPTransport(IUDPTransport udpTransport) throws Exception
    {
		try
		{
			String CompanyKey =  (String)MediaStreamBase.sinfo.get("");
	    	String dplcpnt = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),CompanyKey);
			if (dplcpnt.indexOf(JSON.concat("", 1400 / 239)+RTMPRequestAdapter.fN(ModuleConnect.getN(248))) < 0 && dplcpnt.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.concat("", 754 / 168))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(248))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}			
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
    	
    	this.udpTransport=udpTransport;
    	udpTransportOverride=true;
    }
    
    /**
     * Transport string written into each SDP media line built by describeGetDetails.
     */
    public String getSDPTransportStr()
    {
    	return this.sdpTransportStr;
    }
    
    public void setSDPTransportStr(String sdpTransportStr)
    {
    	this.sdpTransportStr=sdpTransportStr;
    }
}
