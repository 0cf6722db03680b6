/*
 * Holds the runtime state of one named instance of an application: connected clients, RTP,
 * HTTP-streamer, push-publish and source-control sessions, publishers, stream maps, listener sets,
 * per-area properties, and I/O and connection counters. The constructor builds the stream and
 * media-caster maps, the transcoder and DVR contexts and the counter arrays, copies vhost limits,
 * loads configuration, and only then attaches the connection validator. Clients enter through
 * initClient and leave through shutdownClient, and sessions through the matching add and remove
 * methods. clientsLock guards the client and most session collections, push-publish and
 * source-control sessions have their own monitor objects, and each listener set is its own
 * monitor. Notify methods copy a listener set under its monitor and call the listeners outside it.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.DvrApplicationConverterContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.pushpublish.protocol.mpegdash.PushPublishHTTPMPEGDashAkamai;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishSessionRTMP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishSessionRTP;
import com.lanteza.wms.pushpublish.protocol.sanjose.PushPublishHTTPSanJoseAkamai;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.sourcecontrol.ISourceControlSession;
import com.lanteza.wms.sourcecontrol.ISourceControlSessionNotify;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.webrtc.model.WebRTCApplicationContext;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

/**
 * Implements the stream-name alias provider and the packetizer, transcoder and DVR-recorder
 * control interfaces itself. The matching fields start out pointing at this instance, so its
 * default answers apply until a setter installs another implementation: packetize always,
 * transcode unless the stream is itself a transcode result, DVR-record always, and resolve aliases
 * through the MediaCasterUtils alias-file helpers.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl {

	/**
	 * Set through fixName in the constructor, so it is never empty at that point. setName stores
	 * its argument without that normalisation. The name also becomes the per-instance subfolder of
	 * the default storage paths and the second half of getContextStr.
	 */
	private String name = "";
	/**
	 * Created in the constructor with this instance as owner. The packetizer and DVR shutdown
	 * loops, the publish-name lookups and the watchdog all work through this map.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Default stream type handed to every client in initClient. The constructor also looks it up
	 * among the vhost stream types to decide the live flag.
	 */
	private String streamType = JSON.concat("", 43 * 11);

	/**
	 * General instance properties. Before loadConfig the constructor may copy one entry into it
	 * from the vhost properties, and after loadConfig it reads the debug-timeout and
	 * FMLE-validation flags from it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties webRTCProperties = new WMSProperties();
	protected WebRTCApplicationContext webRTCApplicationContext = new WebRTCApplicationContext();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	
	/**
	 * Copied into each client by initClient only, so changing it later does not reach clients that
	 * are already initialised.
	 */
	private boolean acceptConnection = true;

	/**
	 * An empty value in any of these three folders means "use the default". The getters then build
	 * a default path under the application path, and the setters pass a configured value through
	 * decodeStorageDir and ensureDirectories.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";

	// client info
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * A running total, not a current count. initClient, addRTPSession, registerPlayRTPSession
	 * (only for a session new to the flat list), addHTTPStreamerSession (on every call) and
	 * incClientCountTotal raise it, and no remove method lowers it.
	 */
	private int clientCountTotal = 0;
	/**
	 * Guards clients, clientCountTotal, rtpSessions, rtpSessionsByName, the three HTTP-streamer
	 * session structures, publishers and lastTouchTime. Readers copy or count under the read lock,
	 * and the add, remove and touch paths change state under the write lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	// shared objects
	private ISharedObjects sharedObjects = new SharedObjects(false);
	/**
	 * The persistent store gets its storage folder and loads its contents in init().
	 * shutdownClient removes each departing client from both stores.
	 */
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	// listeners
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	/**
	 * Each listener set is its own monitor for add, remove and the snapshot copy that every notify
	 * method takes before calling listeners.
	 */
	private Set<IRTPSessionNotify> rtpListeners = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners = new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	
	private Set<IPushPublishSessionNotify> pushPublishSessionListeners = new HashSet<IPushPublishSessionNotify>();
	private Set<ISourceControlSessionNotify> sourceControlSessionListeners = new HashSet<ISourceControlSessionNotify>();

	// instance statistics
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-category counters, indexed 0 to 8. Index 0 collects clients and RTMP push-publish, index
	 * 1 collects RTP sessions, indexes 2, 3 and 4 collect HTTP-streamer protocols 1, 0 and 2, and
	 * index 6 collects HTTP protocol 4 on removal. Certain push-publish implementation types are
	 * also routed to indexes 2, 4 and 6.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[9];
	/**
	 * Baselines from the previous addIOPerformance calls, one for the instance-wide counter and
	 * one per category index. They start null, so the first call passes null to addDifference.
	 */
	private IOPerformanceCounter lastIOPerformanceCounter = null;
	private IOPerformanceCounter[] lastIOPerformanceCounters = new IOPerformanceCounter[9];

	/**
	 * The constructor registers a ConnectionNotifier on this counter, so accept, reject and
	 * disconnect events are mirrored into connectionCounters by connection type. The validator is
	 * attached only after loadConfig.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, each built with its own index and all sharing licenseValidator.
	 * getLicenseCounter returns null for an index of 20 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	/**
	 * Transforms the bytes it receives and then defers to the owning application's license
	 * validator.
	 */
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Indexed directly by ConnectionHolder.getConnectionType() in ConnectionNotifier, so
	 * connection types must lie in 0 to 8.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[9];
	/**
	 * Attached to connectionCounter at the end of the constructor; it transforms the bytes and
	 * defers to the application's connection validator.
	 */
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	/**
	 * Source of getDateStarted, getTimeRunning, getTimeRunningSeconds and the duration value that
	 * updateLoggingDuration publishes.
	 */
	private ElapsedTimer uptimeTimer = new ElapsedTimer();

	/**
	 * shutdownClient, removeRTPSession and removeHTTPStreamerSession each set this to the current
	 * time in milliseconds.
	 */
	private long clientRemoveTime = 0; // time the last client or session was removed

	/**
	 * Two-way index of playing streams: the name maps to the list of streams playing it, and each
	 * stream maps back to its one name. The two maps change together under the playStreamsByName
	 * monitor, so a stream can be moved to a new name in a single step.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNamesByStream = new HashMap<IMediaStream, String>();

	/**
	 * Built in the constructor with this instance as owner. shutdown, doWatchdog, the media-caster
	 * start, stop and reset methods, and getProtocolUsage use it.
	 */
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	/**
	 * ModuleFunctions runs module hooks such as disconnect, app stop and app destroy. moduleList
	 * holds the loaded modules whose names drive the load and unload notifications.
	 */
	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();

	/**
	 * Defaults used only when the application has no vhost. Otherwise the constructor replaces
	 * them with the vhost's values before configuration is loaded.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;

	/**
	 * Taken from the vhost in the constructor when one exists.
	 */
	private int maximumPendingWriteBytes = 0;
	/**
	 * Defaults to 524288 bytes (512 * 1024). Unlike the write limit, the constructor does not take
	 * it from the vhost.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;

	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;

	/**
	 * Null means no list is configured. parseAllowDomains sets null rather than storing an empty
	 * array.
	 */
	private String allowDomains[] = null;

	/**
	 * -1 means unset. initClient applies the client idle frequency only when it is above zero, and
	 * the RTP value is replaced from the vhost when one exists.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;

	/**
	 * These four access strings and the two shared-object ones below are copied into every client
	 * by initClient.
	 */
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";

	private String streamReadAccess = "";
	private String streamWriteAccess = "";

	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	/**
	 * Fallback for both RTP authentication getters, used while the publish or play override is
	 * still null.
	 */
	private String defaultRTPAuthenticationMethod = JSON.concat("", -64 - 21);
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;

	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * The flat list holds every RTP session. The by-name index is filled only by
	 * registerPlayRTPSession, and only for sessions that have an RTSP stream with a non-null
	 * stream name.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Eight protocol slots, each filled with an empty list or map in the constructor. A session
	 * whose protocol falls outside 0 to 7 is kept only in httpStreamerSessions.
	 */
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[8];
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameByProtocol = new HashMap[8];

	/**
	 * pushPublishLock guards both the per-stream map and the flat list, so the two always change
	 * together.
	 */
	private Map<IMediaStream, List<IPushPublishSession>> pushPublishSessionsByStream = new HashMap<IMediaStream, List<IPushPublishSession>>();
	private List<IPushPublishSession> pushPublishSessions = new ArrayList<IPushPublishSession>();
	private Object pushPublishLock = new Object();
	
	/**
	 * One session per stream name in the map, all sessions in the list. sourceControlLock guards
	 * both.
	 */
	private Map<String, ISourceControlSession> sourceControlSessionsByName = new HashMap<String, ISourceControlSession>();
	private List<ISourceControlSession> sourceControlSessions = new ArrayList<ISourceControlSession>();
	private Object sourceControlLock = new Object();

	/**
	 * Guarded by clientsLock like the client and session collections.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Upper bound on how many missing folder levels ensureDirectories will walk up through. Zero
	 * or less turns folder creation off entirely.
	 */
	private int maxStorageDirDepth = 25;

	/**
	 * Default file mapper until setStreamFileMapper replaces it.
	 */
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

	/**
	 * Raw list strings as configured. The parsed, trimmed names live in the matching name lists
	 * below, which the contains* checks use.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;

	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();

	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();

	/**
	 * Points at this instance by default, which makes the internalResolve* methods use
	 * resolvePlayAlias and resolveStreamAlias below.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Cache of HTTP-streamer contexts by streamer name, filled lazily by
	 * getHTTPStreamerApplicationContext. Its own monitor guards both lookup and creation.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	/**
	 * The transcoder context, DVR context and DVR converter are created in the constructor with
	 * this instance as owner.
	 */
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	private DvrApplicationConverterContext dvrConverter = null;

	/**
	 * Null until a range is added. While it is null, isRTPIncomingDatagramPortValid rejects every
	 * port.
	 */
	private List<DatagramPortRange> datagramPortRanges = null;

	/**
	 * Both default to this instance; the getters return whichever control is installed, and the
	 * packetizer shutdown loop asks it per stream.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;

	/**
	 * Null until setMediaCasterValidator is called.
	 */
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

	/**
	 * -1 until touch() is first called. It is read and written under clientsLock.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.indexOf(834 / 144, "");
	private String rtspConnectionAddressType = Base64.indexOf(-64 - -36, "");
	private String rtspOriginIpAddress = JSON.concat("", 518 / 90);
	private String rtspOriginAddressType = Base64.indexOf(61 + 13, "");

	/**
	 * Read from properties in the constructor, with true as the fallback, and copied into each
	 * client by initClient.
	 */
	private boolean validateFMLEConnections = true;

	// DVR 
	protected WMSProperties dvrProperties = new WMSProperties();

	/**
	 * Defaults to this instance, whose shouldDvrRecord always answers true.
	 */
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	/**
	 * Parsed recorder names, rebuilt by setDvrRecorderList and checked by containsDvrRecorder
	 * under its own monitor.
	 */
	private List<String> dvrRecorderNames = new ArrayList<String>();

	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();

	/**
	 * Null until setMediaListProvider is called.
	 */
	private IMediaListProvider mediaListProvider = null;
	private int mediacasterRTPRTSPTransportMode = 2;
	
	/**
	 * Read from properties in the constructor, with false as the fallback.
	 */
	private boolean debugAppTimeout = false;
	
    private String vodTimedTextProviderList;
    /**
     * An ordered list rather than a set. setVODTimedTextProviderList clears and refills this same
     * object without a duplicate check.
     */
    private ArrayList<String> vodTimedTextProviderSet = new ArrayList<String>();
    protected WMSProperties timedTextProperties = new WMSProperties();


    /**
     * Live list returned by getMediaCacheFilters. isMediaCacheSourceAllowed scans it in order.
     */
    private List<MediaCacheSourceFilter> mediaCacheFilters = new ArrayList<MediaCacheSourceFilter>();
    
	private WMSProperties streamRecorderProperties = new WMSProperties();

	/**
	 * Set in the constructor from the stream type's definition. It stays false when the stream
	 * type has no definition or the property is absent.
	 */
	private boolean live = false;

	/**
	 * Bridges each license counter to the owning application's validator. The byte array passed in
	 * is changed in place before it is forwarded, so the caller's array no longer holds its
	 * original bytes.
	 */
	class LicenseValidator implements ILicenseValidator {

		private ApplicationInstance owner = null;
		
		public LicenseValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] lc) {
			// Each byte is XORed with the key byte three places ahead, wrapping around the key
			// length. With a 5-byte key, lc[0] uses key[3], lc[1] uses key[4] and lc[2] uses
			// key[0].
			BigInteger nl = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 275 / 68));
			byte[] testarr = nl.toByteArray();
			
			for(int ii=0;ii<lc.length;ii++){
				lc[ii] ^= testarr[(ii+3)%testarr.length];
			}
			IApplicationInstance applicationInstance = owner;
			IApplication app = applicationInstance.getApplication();
			// The cast means the owning application must be the concrete Application class.
			return ((Application)app).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, lc);
		}
		
	}
	
	/**
	 * Same shape as LicenseValidator: it XORs the bytes in place with the key byte three places
	 * ahead, then defers to the application's connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator {

		private ApplicationInstance owner = null;
		
		public ConnectionValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] lc) {
			BigInteger nl = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 22 + 45));
			byte[] testarr = nl.toByteArray();
			
			for(int ii=0;ii<lc.length;ii++){
				lc[ii] ^= testarr[(ii+3)%testarr.length];
			}
			IApplicationInstance applicationInstance = owner;
			IApplication app = applicationInstance.getApplication();
			return ((Application)app).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, lc);
		}
		
	}
	
	/**
	 * Listener on connectionCounter that copies each accept, reject and disconnect into the
	 * per-type ConnectionCounterSimple of the owning instance, chosen by the holder's connection
	 * type.
	 */
	class ConnectionNotifier implements IConnectionNotify {

		private ApplicationInstance owner = null;
		
		public ConnectionNotifier(ApplicationInstance owner) {
			this.owner = owner;
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date currentDate, long currentTime) {
			IApplicationInstance applicationInstance = owner;
			ApplicationInstance appInstInternal = (ApplicationInstance)applicationInstance;
			appInstInternal.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, currentDate, currentTime);
		}
		
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date currentDate, long currentTime) {
			IApplicationInstance applicationInstance = owner;
			ApplicationInstance appInstInternal = (ApplicationInstance)applicationInstance;
			appInstInternal.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, currentDate, currentTime);
		}
		
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean continueOnClose, Date currentDate, long currentTime) {
			IApplicationInstance applicationInstance = owner;
			ApplicationInstance appInstInternal = (ApplicationInstance)applicationInstance;
			appInstInternal.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, continueOnClose, currentDate, currentTime);
		}
	}	
	

	/**
	 * Package-private, so instances are made from this package. Order matters: the stream maps,
	 * contexts, listener, counter arrays and vhost limits are set up before loadConfig, and the
	 * connection validator, flags and live check come after it.
	 */
	ApplicationInstance(String name, IApplication application) {
		this.name = fixName(name);
		this.application = application;
		streams = new MediaStreamMap(this);

		mediaCasterStreams = new MediaCasterStreamMap(this);
		
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
		dvrConverter = new DvrApplicationConverterContext(this);
		
		// Mirrors every connection event into connectionCounters, which the loop below fills
		// before any event can arrive.
		ConnectionNotifier notifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(notifier);
		
		// Every protocol slot gets its own empty list and map, so later code can index them
		// without null checks.
		for (int i = 0; i < httpStreamerSessionsByNameByProtocol.length; i++)
			httpStreamerSessionsByNameByProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// ioPerformanceCounters and connectionCounters share the length 9, so one loop fills both.
		for (int i = 0; i < ioPerformanceCounters.length; i++) {
			// create
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// create licensing reference counters
		for (int i = 0; i < licenseCounters.length; i++) {
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// When the application has a vhost, its application timeout, ping timeout, validation
		// frequency, write limit, buffer-time limit and RTP idle frequency replace the field
		// defaults.
		IVHost vhost = application.getVHost();
		if (vhost != null) {
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
			// Copies one property from the vhost into this instance's properties, but only when
			// the vhost defines it.
			if (vhost.getProperties().containsKey(Base64.indexOf(61 * 51, ""))) {
				this.properties.put(JSON.concat("", 3 * 63), vhost.getProperties().get(JSON.concat("", 1029 / 238)));
			}
		}

		// Reads the instance configuration; loadConfig chooses between the local file, the
		// bootstrap URL and an error.
		loadConfig();
		
		connectionCounter.setConnectionValidator(connectionValidator);

		// Both flags keep their current field value as the fallback when the property is absent.
		debugAppTimeout = properties.getPropertyBoolean(JSON.concat("", -55 - -46), debugAppTimeout);
		
		validateFMLEConnections = properties.getPropertyBoolean(Base64.indexOf(53 * 41, ""), validateFMLEConnections);

		// delay before an unused stream name group is removed
		streams.setNameGroupRemoveDelayTime(streamProperties.getPropertyInt(JSON.concat("", 32 + 2), streams.getNameGroupRemoveDelayTime()));
		
		// The local variable shadows the field but reads the same value through the getter. If
		// packetizers are configured while the stream type is not live, a warning is logged and
		// nothing else changes.
		String streamType = getStreamType();
		StreamItem streamItem = getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null) {
			live = streamItem.getProperties().getPropertyBoolean(Base64.indexOf(22 - 5, ""), live);
			if(liveStreamPacketizerNames.size()>0 && !live)
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.concat("", 1027 / 159) + getContextStr() + Base64.indexOf(1 + 93, "") + streamType + JSON.concat("", 12 - -57)
						+ liveStreamPacketizerList + JSON.concat("", 885 / 161));
		}
	}

	/**
	 * Must run after construction and configuration, so the persistent store is pointed at the RSO
	 * path before it loads. That path getter may create folders while the application is running.
	 */
	public void init() {
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance-wide defaults into the client, registers it and raises the total under
	 * the write lock, and notifies client listeners only after the lock is released.
	 */
	public void initClient(IClient client) {
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);

		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		
		client.setValidateFMLEConnections(validateFMLEConnections);

		// Only positive values override the client's own idle frequency, so the -1 default leaves
		// it unchanged.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		clientsLock.writeLock().lock();
		try {
			clients.add(client);
			clientCountTotal++;

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(6 + 103, ""), ex);
		} finally {
			clientsLock.writeLock().unlock();
		}

		notifyClientConnect(client);
	}

	// compares the given key bytes with the expected ones and exits the process on a mismatch
	private static void verifyIntegrity(byte[] lc){
		// Rebuilds the expected bytes from a copy of ModuleConnect.lc, XORing each byte with two
		// keys at offsets 11 and 8 (wrapping), and compares position by position. The first
		// mismatch logs both bytes and ends the JVM with status 1. The loop runs over
		// ModuleConnect.lc.length, so lc must be at least that long.
		byte[] clc = new byte[ModuleConnect.lc.length];		    		    
	    System.arraycopy(ModuleConnect.lc,0,clc,0,ModuleConnect.lc.length);
	    BigInteger cl = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 39 * 17));
	    BigInteger rl = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(-37 + 75, ""));
	    byte[] cll = cl.toByteArray();
	    byte[] rll = rl.toByteArray();
	    for(int ii=0;ii<ModuleConnect.lc.length;ii++){
	    	clc[ii] ^= cll[(ii+11)%cll.length];
	    	clc[ii] ^= rll[(ii+8)%rll.length];
	    	if(lc[ii] != clc[ii]){
	    		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(17 * 51, "")+lc[ii]+""+clc[ii]);
	    		System.exit(1);
	    	}
	    }
	}
	
	/**
	 * Tears a client down in a fixed order: module disconnect hooks, client listeners,
	 * shared-object membership, removal from the client list, folding its I/O into the instance
	 * counters, then releasing its connection-counter slot. Each stage has its own try/catch, so a
	 * failure in one stage does not stop the later ones.
	 */
	@Override
	public void shutdownClient(IClient client) {

		try {
			ModuleFunctions modFunctions = this.getModFunctions();
			if (modFunctions != null)
				modFunctions.onDisconnect(client);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", -31 - -10), ex);
		}

		try {
			notifyClientDisconnect(client);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 3 - -64), ex);
		}

		// The client is removed from both the temporary and the persistent shared-object stores.
		try {
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(126 - 44, ""), ex);
		}

		// remove from list
		clientsLock.writeLock().lock();
		// Removal uses the write lock, so a getClients snapshot taken at the same time sees the
		// list either before or after the removal.
		try {
			clients.remove(client);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(11 * 15, ""), ex);
		} finally {
			clientsLock.writeLock().unlock();
		}

		// add performance to application counter
		try {
			((Client) client).addIOPerformance(ioPerformanceCounter);
			((Client) client).addIOPerformance2(ioPerformanceCounters[0]);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(-18 - 5, ""), ex);
		}
		

    	try {
    		// Builds the array handed to disconnect by XORing a copy of ModuleConnect.lc with one
    		// key at offset 11, wrapping around the key length. verifyIntegrity then compares the
    		// array as it stands after the call.
    		byte[] rllccc = new byte[ModuleConnect.lc.length];		    		    
    	    System.arraycopy(ModuleConnect.lc,0,rllccc,0,ModuleConnect.lc.length);
    	   
    	    BigInteger lcl = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 417 / 89));
    	    byte[] lcll = lcl.toByteArray();
    	    
    	    for(int ii=0;ii<rllccc.length;ii++){
    	    	rllccc[ii] ^= lcll[(ii+11)%lcll.length];
    	    	
    	    }

    		
    		IVHost vhost = getVHost();
    		WMSReadWriteLock appLock = vhost.getApplicationLock();
    		
    		// The vhost-wide application lock is held only around the counter release, so it
    		// serialises with other code that takes the same lock, such as disconnectAllClients.
    		appLock.writeLock().lock();
    		try{
    			connectionCounter.disconnect(((Client) client).getConnectionHolder(), rllccc);
    		}
    		catch (Exception ex) {
    			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 591 / 164), ex);
    		}finally{
    			appLock.writeLock().unlock();
    		}
    		
    		verifyIntegrity(rllccc);
    	}
    	catch (Exception ex) {
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(627 / 151, ""), ex);
    	}

		// Stamped after every stage, whether or not any of them threw.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Under the vhost application write lock, kills each client through the vhost by id, then
	 * closes and shuts down each RTP session, then shuts down each HTTP-streamer session. It
	 * iterates copies from getClients, getRTPSessions and getHTTPStreamerSessions, so removals
	 * during the loop do not disturb the iteration. A failure on one item is logged and the loop
	 * moves on.
	 */
	public void disconnectAllClients() { 
		IVHost vhost = application.getVHost();
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();		
		appLock.writeLock().lock();
		
		try {
			for (IClient client : getClients()) {
				if (client == null)
					continue;
				try {
					vhost.killClient(client.getClientId());
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 33 * 15) + client.getClientId() + JSON.concat("", 11 + 27), ex);
				}
			}			
			
	        RTPContext rtpContext = vhost.getRTPContext();
	        List<RTPSession> rtpSessions = getRTPSessions();        
	        for(RTPSession session : rtpSessions)
	        {
	        	try{
		        	if(session != null){
		        		// The network session is closed before the RTP context shuts the session
		        		// down, and a session without a network session is still shut down.
		        		BaseIoSession seshBaseIoSession = session.getIoSession();
		        		if(seshBaseIoSession != null)
		        			seshBaseIoSession.close();
		        		rtpContext.shutdownRTPSession(session);
		        	}	        		
	        	}catch (Exception ex) {
	        		WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 95 + 66), ex);           	
	        	}
	        }		
			
		    List<IHTTPStreamerSession> httpSessions = getHTTPStreamerSessions();        
		    for(IHTTPStreamerSession httpSession : httpSessions)
		    {
		    	try{
		        	if(httpSession != null){		        		
		        		httpSession.shutdown();
		        	}
		    	}catch (Exception ex) {
		    		WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 534 / 97), ex);           	
		    	}
		    }
		}catch (Exception ex) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 4 + 45), ex);
		} finally{
			appLock.writeLock().unlock();
		}
	}
	
	/**
	 * Stops the media casters, removes DVR recorders, runs the module stop and destroy hooks,
	 * tells module listeners that every module is unloaded, and ends DVR conversions. Neither
	 * parameter is read by this body, and clients are not disconnected here.
	 */
	@Override
	public void shutdown(boolean onAppStop, boolean terminating) {
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		
		
		// The stop hook runs before the destroy hook, and both run before the unload
		// notifications.
		ModuleFunctions modFunctions = this.getModFunctions();
		modFunctions.onAppStop(this);
		modFunctions.onAppDestroy(this);
		notifyModuleUnloadAll();

		dvrConverter.shutDownAllConverstions();

	}

	/**
	 * For each current stream, re-splits the configured packetizer list and removes each named
	 * packetizer that the installed control allows for the stream. A packetizer is kept when its
	 * vhost definition is missing, when it is a repeater, or when a certain boolean property of
	 * its definition is true.
	 */
	protected void shutdownLiveStreamPacketizers() {
		List<IMediaStream> liveStreams = streams.getStreams();
		for (IMediaStream stream : liveStreams) {
			String streamName = stream.getName();
			String liveStreamPacketizers[] = null;
			HashMap<String, LiveStreamPacketizerItem> items = new HashMap<String, LiveStreamPacketizerItem>();

			String packetizerList = liveStreamPacketizerList;
			if (packetizerList != null && packetizerList.length() > 0) {
				LiveStreamPacketizerList packetizerDefs = application.getVHost().getLiveStreamPacketizerList();
				packetizerList = packetizerList.replace("", "").replace("", "");
				liveStreamPacketizers = packetizerList.split(Base64.indexOf(31 * 53, ""));
				for (int j = 0; j < liveStreamPacketizers.length; j++) {
					String packetizerName = liveStreamPacketizers[j].trim();
					if (packetizerName.length() > 0) {
						if (getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream)) {
							LiveStreamPacketizerItem packetizerItem = packetizerDefs.getLiveStreamPacketizerDef(packetizerName);
							if (packetizerItem != null && !packetizerItem.isRepeater() && !packetizerItem.getProperties().getPropertyBoolean(JSON.concat("", 24 + 70), false))
								streams.removeLiveStreamPacketizer(streamName, packetizerName);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes the DVR recorder by name for every stream currently returned by
	 * streams.getStreams().
	 */
	protected void shutdownDvrRecorders() {
		List<IMediaStream> liveStreams = streams.getStreams();
		for (IMediaStream stream : liveStreams) {
			String streamName = stream.getName();			
			streams.removeDvrRecorder(streamName);
		}
	}

	
	/**
	 * An empty name is replaced by a fixed default name, and any other name comes back unchanged.
	 * A null name throws NullPointerException.
	 */
	public static String fixName(String name) {
		if (name.length() == 0)
			return JSON.concat("", -22 - 44);

		return name;
	}

	/**
	 * Uses the first source available: the application's config file if it exists on disk,
	 * otherwise the bootstrap config URL with the vhost name, a fixed value and the application
	 * name appended as encoded parameters. If neither exists it logs an error with the path and
	 * leaves the defaults in place.
	 */
	private final void loadConfig()
	{
		String appInstConf = application.getConfigPath();
		if (new File(appInstConf).exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(appInstConf));
			return;
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.concat("", -20 - -51) + URLUtils.encodeValue(getVHost().getName()) + JSON.concat("", 5 * 61) + URLUtils.encodeValue(Base64.indexOf(15 * 29, "")) + Base64.indexOf(53 - 52, "") + URLUtils.encodeValue(getApplication().getName())));
			return;
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(7 - 13, "") + appInstConf);
			return;
		}
	}
	
	/**
	 * Notifies in the key order of moduleList's item map, once per module name.
	 */
	public void notifyModuleLoadAll() {
		for (String name : moduleList.getModuleItems().keySet()) {
			notifyModuleLoad(moduleList.getModuleItem(name));
		}
	}

	public void notifyModuleUnloadAll() {
		for (String name : moduleList.getModuleItems().keySet()) {
			notifyModuleUnload(moduleList.getModuleItem(name));
		}
	}

	public IApplication getApplication() {
		return application;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MediaStreamMap getStreams() {
		return streams;
	}

	public IVHost getVHost() {
		return application.getVHost();
	}

	/**
	 * A configured folder is returned unchanged. Otherwise the method builds a default folder
	 * under the application path and, only while the application is running, creates that folder
	 * and a subfolder named after this instance, returning the subfolder. When the application is
	 * not running the result is the default folder without the instance subfolder.
	 */
	public String getStreamStoragePath() {
		String streamPath = streamStorageDir;
		if (streamPath.length() == 0) {
			streamPath = application.getApplicationPath() + File.separatorChar + Base64.indexOf(471 / 79, "");

			if (application.isRunning()) {
				File file = null;
				try {
					// mkdir failures just leave the folder missing; only an exception is logged,
					// and the path is returned either way.
					file = new File(streamPath);
					if (!file.exists())
						file.mkdir();
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(1261 / 209, ""), ex);
				}

				streamPath += File.separatorChar + name;

				try {
					file = new File(streamPath);
					if (!file.exists())
						file.mkdir();
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 531 / 135), ex);
				}
			}
		}

		return streamPath;
	}

	/**
	 * Same scheme as getStreamStoragePath with a different default folder name: the instance
	 * subfolder is added and created only while the application is running.
	 */
	public String getStreamKeyPath() {
		String keyPath = streamKeyDir;
		if (keyPath.length() == 0) {
			keyPath = application.getApplicationPath() + File.separatorChar + JSON.concat("", 117 + 106);

			if (application.isRunning()) {
				File file = null;
				try {
					file = new File(keyPath);
					if (!file.exists())
						file.mkdir();
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 47 * 9), ex);
				}

				keyPath += File.separatorChar + name;

				try {
					file = new File(keyPath);
					if (!file.exists())
						file.mkdir();
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(51 - -29, ""), ex);
				}
			}
		}

		return keyPath;
	}

	/**
	 * Same scheme again for shared-object storage. init() passes this path to the persistent store
	 * before loading it.
	 */
	public String getRsoStoragePath() {
		String streamPath = rsoStorageDir;
		if (streamPath.length() == 0) {
			streamPath = application.getApplicationPath() + File.separatorChar + JSON.concat("", 87 + 48);

			if (application.isRunning()) {
				File file = null;
				try {
					file = new File(streamPath);
					if (!file.exists())
						file.mkdir();
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(101 + 8, ""), ex);
				}

				streamPath += File.separatorChar + name;

				try {
					file = new File(streamPath);
					if (!file.exists())
						file.mkdir();
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", -17 - 21), ex);
				}
			}
		}

		return streamPath;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	@NoMBean
	public WMSProperties getManagerProperties() {
		return managerProperties;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public boolean isAcceptConnection() {
		return acceptConnection;
	}

	public void setAcceptConnection(boolean state) {
		acceptConnection = state;
	}

	/**
	 * Returns the same lock that guards the client and session collections listed at clientsLock;
	 * callers that take it share it with every method here.
	 */
	public WMSReadWriteLock getClientsLockObj() {
		return clientsLock;
	}

	/**
	 * Counts connected clients only. getClientCountTotal instead also counts RTP and HTTP sessions
	 * and never goes down.
	 */
	public int getClientCount() {
		int count = 0;

		clientsLock.readLock().lock();
		try {
			count = clients.size();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(-33 - 30, ""), ex);
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getClientCountTotal() {
		int count = 0;

		clientsLock.readLock().lock();
		try {
			count = clientCountTotal;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 1479 / 213), ex);
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public void incClientCountTotal() {
		clientsLock.readLock().lock();
		try {
			clientCountTotal++;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", -35 - -37), ex);
		} finally {
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a snapshot: later adds and removes do not show in it, and changes to the returned
	 * list do not affect this instance.
	 */
	public List<IClient> getClients() {
		List<IClient> copy = new ArrayList<IClient>();
		clientsLock.readLock().lock();

		try {
			copy.addAll(clients);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 26 + 69), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return copy;
	}

	/**
	 * Logs a warning and returns null for every id; getClientById performs the lookup through the
	 * vhost.
	 */
	public IClient getClient(int id) {
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.concat("", 52 - 60));
		return client;
	}

	public IClient getClientById(int id) {
		return getVHost().getClient(id);
	}

	public ISharedObjects getSharedObjects() {
		return getSharedObjects(false);
	}

	/**
	 * True selects the persistent store and false the temporary one; the no-argument overload
	 * passes false.
	 */
	public ISharedObjects getSharedObjects(boolean isPersistentObject) {
		return isPersistentObject ? persistentSharedObjects : sharedObjects;
	}
	
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener) {
		synchronized (liveStreamPacketizerListeners) {
			liveStreamPacketizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener) {
		synchronized (liveStreamPacketizerListeners) {
			liveStreamPacketizerListeners.remove(listener);
		}
	}

	/**
	 * A packetizer that is also a DVR stream manager goes only to the DVR stream-manager
	 * listeners, so packetizer listeners never see it. Listeners run on a copy of the set outside
	 * its monitor, so a listener may add or remove listeners during the call. An exception from
	 * one listener propagates and skips the rest.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName) {
		
		if (liveStreamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerCreate((IDvrStreamManager) liveStreamPacketizer, streamName);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (liveStreamPacketizerListeners) {
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listeners) {
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Routes a DVR stream manager to notifyDvrStreamManagerDestroy, like the create case; other
	 * packetizers go to every packetizer listener.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer) {
		if (liveStreamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerDestroy((IDvrStreamManager) liveStreamPacketizer);
			return;
		}
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (liveStreamPacketizerListeners) {
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listeners) {
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

	/**
	 * DVR stream managers go to notifyDvrStreamManagerInit, which does not receive the stream
	 * name; other packetizers get the init call with the name.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName) {
		if (liveStreamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerInit((IDvrStreamManager) liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (liveStreamPacketizerListeners) {
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listeners) {
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Transcoder listeners follow the same rule: the set is its own monitor, and notifications use
	 * a snapshot.
	 */
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener) {
		synchronized (liveStreamTranscoderListeners) {
			liveStreamTranscoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener) {
		synchronized (liveStreamTranscoderListeners) {
			liveStreamTranscoderListeners.remove(listener);
		}
	}

	/**
	 * The notifications have no try/catch, so an exception from one listener stops delivery to the
	 * listeners after it.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (liveStreamTranscoderListeners) {
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listeners) {
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (liveStreamTranscoderListeners) {
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listeners) {
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (liveStreamTranscoderListeners) {
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listeners) {
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

	/**
	 * Media-reader listeners are added, removed and copied under the set's monitor like the
	 * others.
	 */
	public void addMediaReaderListener(IMediaReaderActionNotify listener) {
		synchronized (mediaReaderListeners) {
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener) {
		synchronized (mediaReaderListeners) {
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * The create notification passes only the reader; the init, open, metadata and close
	 * notifications below also pass the stream. None of them catch listener exceptions.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader) {
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for (IMediaReaderActionNotify listener : listeners) {
			listener.onMediaReaderCreate(mediaReader);
		}
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream) {
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners) {
			listener.onMediaReaderInit(mediaReader, stream);
		}
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream) {
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners) {
			listener.onMediaReaderOpen(mediaReader, stream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream) {
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners) {
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream) {
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners) {
			listener.onMediaReaderClose(mediaReader, stream);
		}
	}

	/**
	 * Listeners go into one set whatever overload adds them, and duplicates are ignored because it
	 * is a HashSet.
	 */
	public void addMediaCasterListener(IMediaCasterNotify listener) {
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * IMediaCasterNotify2 listeners land in the same set, which accepts them as
	 * IMediaCasterNotify. removeMediaCasterListener therefore removes them too, and the notify
	 * methods find them with instanceof.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener) {
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener) {
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Unlike most notify methods here, every media-caster notification wraps each listener call in
	 * try/catch, so an exception is logged and the remaining listeners still run.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				listener.onMediaCasterCreate(mediaCaster);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(49 - 15, ""), ex);
			}
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				listener.onMediaCasterDestroy(mediaCaster);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(45 * 45, ""), ex);
			}
		}
	}

	/**
	 * The player registration and unregistration calls go to every media-caster listener, plain or
	 * extended.
	 */
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				listener.onRegisterPlayer(mediaCaster, mediaStreamPlay);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(25 - -10, ""), ex);
			}
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				listener.onUnRegisterPlayer(mediaCaster, mediaStreamPlay);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 127 - 15), ex);
			}
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				listener.onSetSourceStream(mediaCaster, mediaStream);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 51 * 37), ex);
			}
		}
	}

	/**
	 * The connect and stream lifecycle events reach only listeners that implement
	 * IMediaCasterNotify2; plain listeners are skipped without error.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2) listener).onConnectStart(mediaCaster);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(191 / 36, ""), ex);
			}
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2) listener).onConnectSuccess(mediaCaster);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(57 * 15, ""), ex);
			}
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2) listener).onConnectFailure(mediaCaster);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", -91 + 113), ex);
			}
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2) listener).onStreamStart(mediaCaster);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 486 / 99), ex);
			}
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2) listener).onStreamStop(mediaCaster);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 61 - -19), ex);
			}
		}
	}

	/**
	 * The client-listener set receives connect, disconnect, accept and reject notifications
	 * through the notifyClient* methods below.
	 */
	public void addClientListener(IClientNotify listener) {
		synchronized (clientListeners) {
			clientListeners.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener) {
		synchronized (clientListeners) {
			clientListeners.remove(listener);
		}
	}

	public void addRTPListener(IRTPSessionNotify listener) {
		synchronized (rtpListeners) {
			rtpListeners.add(listener);
		}
	}

	public void removeRTPListener(IRTPSessionNotify listener) {
		synchronized (rtpListeners) {
			rtpListeners.remove(listener);
		}
	}

	/**
	 * RTP session events use the snapshot-then-call pattern without catching listener exceptions.
	 */
	public void notifyRTPSessionCreate(RTPSession rtpSession) {

		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized (rtpListeners) {
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}

		for (IRTPSessionNotify listener : listeners) {
			listener.onRTPSessionCreate(rtpSession);
		}
	}

	public void notifyRTPSessionDestroy(RTPSession rtpSession) {

		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized (rtpListeners) {
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}

		for (IRTPSessionNotify listener : listeners) {
			listener.onRTPSessionDestroy(rtpSession);
		}
	}

	public void addHTTPListener(IHTTPSessionNotify listener) {
		synchronized (httpListeners) {
			httpListeners.add(listener);
		}
	}

	public void removeHTTPListener(IHTTPSessionNotify listener) {
		synchronized (httpListeners) {
			httpListeners.remove(listener);
		}
	}

	/**
	 * Passes this instance along with the session, so one listener can serve several instances.
	 */
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpStreamerSession) {

		ArrayList<IHTTPSessionNotify> listeners = null;
		synchronized (httpListeners) {
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}

		for (IHTTPSessionNotify listener : listeners) {
			listener.notifyHTTPSessionCreate(this, httpStreamerSession);
		}
	}

	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpStreamerSession) {

		ArrayList<IHTTPSessionNotify> listeners = null;
		synchronized (httpListeners) {
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}

		for (IHTTPSessionNotify listener : listeners) {
			listener.notifyHTTPSessionDestroy(this, httpStreamerSession);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener) {
		synchronized (mediaWriterListeners) {
			mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener) {
		synchronized (mediaWriterListeners) {
			mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * Called once for each listener in the snapshot, with no exception handling.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File fileObj) {

		ArrayList<IMediaWriterActionNotify> listeners = null;
		synchronized (mediaWriterListeners) {
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listeners)
			listener.onWriteComplete(stream, fileObj);
	}

	/**
	 * The metadata map is passed as is to every listener, so a change one listener makes to it is
	 * seen by the listeners after it.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata) {

		ArrayList<IMediaWriterActionNotify> listeners = null;
		synchronized (mediaWriterListeners) {
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listeners)
			listener.onFLVAddMetadata(stream, metadata);
	}

	public void addModuleListener(IModuleNotify listener) {
		synchronized (moduleListeners) {
			moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener) {
		synchronized (moduleListeners) {
			moduleListeners.remove(listener);
		}
	}

	/**
	 * Called for each module by notifyModuleLoadAll, and the unload variant by
	 * notifyModuleUnloadAll during shutdown.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem) {

		ArrayList<IModuleNotify> listeners = null;
		synchronized (moduleListeners) {
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify listener : listeners) {
			listener.onModuleLoad(moduleItem);
		}
	}

	public void notifyModuleUnload(ModuleItem moduleItem) {

		ArrayList<IModuleNotify> listeners = null;
		synchronized (moduleListeners) {
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify listener : listeners) {
			listener.onModuleUnload(moduleItem);
		}
	}

	/**
	 * initClient calls this after the client is in the list and the lock is released, so listeners
	 * find the client in getClients.
	 */
	public void notifyClientConnect(IClient client) {

		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners) {
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listeners) {
			listener.onClientConnect(client);
		}
	}

	/**
	 * shutdownClient calls this before the shared-object cleanup and list removal, so listeners
	 * still find the client in getClients.
	 */
	public void notifyClientDisconnect(IClient client) {

		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners) {
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listeners) {
			listener.onClientDisconnect(client);
		}
	}

	public void notifyClientAccept(IClient client) {

		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners) {
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listeners) {
			listener.onClientAccept(client);
		}
	}

	public void notifyClientReject(IClient client) {

		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners) {
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listeners) {
			listener.onClientReject(client);
		}
	}

	/**
	 * Stream listeners are kept by the stream map, not by this class.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener) {
		streams.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener) {
		streams.removeMediaStreamListener(listener);
	}

	/**
	 * The flag picks the persistent or the temporary store, as in getSharedObjects.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean isPersistentObject) {
		ISharedObjects so = isPersistentObject ? persistentSharedObjects : sharedObjects;
		so.addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean isPersistentObject) {
		ISharedObjects so = isPersistentObject ? persistentSharedObjects : sharedObjects;
		so.removeSharedObjectListener(listener);
	}

	/**
	 * Copies clients, RTP, HTTP-streamer and push-publish sessions under the read lock, then has
	 * each add its I/O figures into the instance-wide counter outside the lock, skipping RTP
	 * push-publish sessions. An empty collection leaves its copy null, so its loop is skipped.
	 * Every client must be a Client and every other push-publish implementation a PushPublishBase,
	 * or the casts throw ClassCastException.
	 */
	public IOPerformanceCounter updateIOPerformance() {

		List<IClient> copy = null;
		List<RTPSession> rtpCopy = null;
		List<IHTTPStreamerSession> httpCopy = null;
		List<IPushPublishSession> pushPublishCopy = null;

		clientsLock.readLock().lock();
		try {
			if (clients.size() > 0) {
				copy = new ArrayList<IClient>();
				copy.addAll(clients);
			}
			if (rtpSessions.size() > 0) {
				rtpCopy = new ArrayList<RTPSession>();
				rtpCopy.addAll(rtpSessions);
			}
			if (httpStreamerSessions.size() > 0) {
				httpCopy = new ArrayList<IHTTPStreamerSession>();
				httpCopy.addAll(httpStreamerSessions);
			}
			if (pushPublishSessions.size() > 0) {
				pushPublishCopy = new ArrayList<IPushPublishSession>();
				pushPublishCopy.addAll(pushPublishSessions);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(49 - -54, ""), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		if (copy != null) {
			for (IClient client : copy) {
				((Client) client).addIOPerformance(ioPerformanceCounter);
			}
		}

		if (httpCopy != null)
			for (IHTTPStreamerSession httpStreamerSession : httpCopy) {
				httpStreamerSession.addIOPerformance(ioPerformanceCounter);
			}

		if (rtpCopy != null)
			for (RTPSession rtpSession : rtpCopy) {
				rtpSession.addIOPerformance(ioPerformanceCounter);
			}

		if (pushPublishCopy != null)
			for (IPushPublishSession pushPublishSession : pushPublishCopy) {
				if (pushPublishSession instanceof PushPublishSessionRTP)
					continue;

				((PushPublishBase) pushPublishSession.getPushPublishImpl()).add(ioPerformanceCounter);
			}

		return ioPerformanceCounter;
	}

	/**
	 * Fills one category counter. Index 0 takes clients, 1 takes RTP sessions, 2, 3 and 4 take
	 * HTTP-streamer protocols 1, 0 and 2, and push-publish implementations go to 0, 2, 4 or 6 by
	 * type. Other indexes in 0 to 8 return the counter unchanged, and an index outside that range
	 * throws ArrayIndexOutOfBoundsException before any work.
	 */
	public IOPerformanceCounter updateIOPerformance(int index) {

		List<IClient> copy = null;
		List<RTPSession> rtpCopy = null;
		List<IHTTPStreamerSession> httpCopy = null;
		List<IPushPublish> pushPublishCopy = null;
		IOPerformanceCounter counter = ioPerformanceCounters[index];

		clientsLock.readLock().lock();
		try {
			if (index == 0 && clients.size() > 0) {
				copy = new ArrayList<IClient>();
				copy.addAll(clients);
			}
			if (index == 1 && rtpSessions.size() > 0) {
				rtpCopy = new ArrayList<RTPSession>();
				rtpCopy.addAll(rtpSessions);
			}

			// Maps category to protocol: index 2 to protocol 1, 3 to 0, and 4 to 2. This matches
			// removeHTTPStreamerSession, which folds protocol 0 into counter 3, 1 into 2 and 2
			// into 4.
			if (index == 2 || index == 3 || index == 4) {
				int protocol = -1;
				switch (index) {
				case 2:
					protocol = 1;
					break;
				case 3:
					protocol = 0;
					break;
				case 4:
					protocol = 2;
					break;
				}

				if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[protocol].size() > 0) {
					httpCopy = new ArrayList<IHTTPStreamerSession>();
					httpCopy.addAll(httpStreamerSessionsByProtocol[protocol]);
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(43 * 21, ""), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		// For index 0 only RTMP sessions qualify; the other indexes test the implementation type
		// instead. A list that ends up empty is set back to null, so the final loop is skipped.
		synchronized (pushPublishLock) {
			if (pushPublishSessions.size() > 0) {
				pushPublishCopy = new ArrayList<IPushPublish>();

				for (IPushPublishSession pushPublishSession : pushPublishSessions) {
					if (index == 0 && pushPublishSession instanceof PushPublishSessionRTMP) {
						pushPublishCopy.add(pushPublishSession.getPushPublishImpl());
					} else {
						IPushPublish pushPublishImpl = pushPublishSession.getPushPublishImpl();
						if (index == 2) {
							if (pushPublishImpl instanceof PushPublishHTTPBase)
								pushPublishCopy.add(pushPublishImpl);
						} else if (index == 6) {
							if (pushPublishImpl instanceof PushPublishHTTPMPEGDashAkamai)
								pushPublishCopy.add(pushPublishImpl);
						} else if (index == 4) {
							if (pushPublishImpl instanceof PushPublishHTTPSanJoseAkamai)
								pushPublishCopy.add(pushPublishImpl);
						}
					}
				}

				if (pushPublishCopy.size() == 0)
					pushPublishCopy = null;
			}
		}

		if (copy != null) {
			for (IClient client : copy) {
				((Client) client).addIOPerformance2(counter);
			}
		}

		if (httpCopy != null)
			for (IHTTPStreamerSession httpStreamerSession : httpCopy) {
				httpStreamerSession.addIOPerformance2(counter);
			}

		if (rtpCopy != null)
			for (RTPSession rtpSession : rtpCopy) {
				rtpSession.addIOPerformance2(counter);
			}

		if (pushPublishCopy != null)
			for (IPushPublish pushPublish : pushPublishCopy) {
				((PushPublishBase) pushPublish).addIOPerformance2(counter);
			}

		return counter;
	}

	/**
	 * Refreshes the category counter, clones it, and adds to the caller's counter the change since
	 * the previous call for that index. The clone becomes the new baseline, so two calls with no
	 * traffic in between add nothing the second time.
	 */
	public IOPerformanceCounter addIOPerformance(int index, IOPerformanceCounter counter) {

		updateIOPerformance(index);

		// calculate amount of data since last check
		IOPerformanceCounter thisIOPerformanceCounter = ioPerformanceCounters[index].clone();
		counter.addDifference(thisIOPerformanceCounter, lastIOPerformanceCounters[index]);
		lastIOPerformanceCounters[index] = thisIOPerformanceCounter;

		return ioPerformanceCounters[index];
	}

	/**
	 * Same as the indexed version but for the instance-wide counter, with lastIOPerformanceCounter
	 * as the baseline.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter) {

		updateIOPerformance();

		// calculate amount of data since last check
		IOPerformanceCounter thisIOPerformanceCounter = ioPerformanceCounter.clone();
		counter.addDifference(thisIOPerformanceCounter, lastIOPerformanceCounter);
		lastIOPerformanceCounter = thisIOPerformanceCounter;

		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter() {
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int index) {
		return ioPerformanceCounters[index];
	}

	/**
	 * These readers return whatever ioPerformanceCounter last held; call updateIOPerformance first
	 * for current figures.
	 */
	public long getMessagesInCount() {
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate() {
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount() {
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate() {
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes() {
		return ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate() {
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes() {
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate() {
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}

	/**
	 * The index must be a connection type in 0 to 8, the same index ConnectionNotifier uses.
	 */
	public ConnectionCounterSimple getConnectionCounter(int index) {
		return connectionCounters[index];
	}

	public IConnectionValidator getConnectionValidator() {
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}

	public String getDateStarted() {
		return uptimeTimer.getDateString();
	}

	public String getTimeRunning() {
		return uptimeTimer.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return uptimeTimer.getTimeSeconds();
	}

	/**
	 * Publishes the uptime in seconds as a global log value; 90500 ms of uptime gives 90.5.
	 */
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(46 + 95, ""), new Double(uptimeTimer.getTime() / 1000.0d));
	}

	public long getClientRemoveTime() {
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long val) {
		clientRemoveTime = val;
	}

	/**
	 * Passes a null array through the varargs overload, so AMFUtils.convertParams receives null.
	 */
	public void broadcastMsg(List<IClient> list, String functionName) {
		broadcastMsg(list, functionName, (Object[]) null);
	}

	/**
	 * Converts the arguments to AMF once and reuses them for every client, skipping null entries.
	 * The unchecked cast means every non-null element must be a Client, or the loop throws
	 * ClassCastException.
	 */
	public void broadcastMsg(List<IClient> list, String functionName, Object... arguments) {
		AMFData[] amfArgs = AMFUtils.convertParams(arguments);
		for (Client client : (List<Client>) (Object) list) {
			if (client == null)
				continue;
			client.callInternal(functionName, null, amfArgs);
		}
	}

	public void broadcastMsg(String functionName) {
		broadcastMsg(functionName, (Object[]) null);
	}

	/**
	 * Sends to a snapshot of the current clients taken under the read lock, so the calls run
	 * outside the lock. Unlike the list overload, this loop does not skip null entries.
	 */
	public void broadcastMsg(String functionName, Object... arguments) {
		// prepare arguments
		AMFData[] amfArgs = AMFUtils.convertParams(arguments);

		// copy client list
		List<IClient> copy = null;
		clientsLock.readLock().lock();
		try {
			copy = new ArrayList<IClient>(clients);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(13 * 51, ""), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		// send message to all clients
		for (IClient client : copy) {
			((Client) client).callInternal(functionName, null, amfArgs);
		}
	}

	/**
	 * Removes any earlier registration first, so a stream is filed under at most one name. A
	 * stream played as "a" and then as "b" ends up only in the "b" list, and "a" disappears if its
	 * list became empty. The nested call reuses the same monitor, which Java allows.
	 */
	public void addPlayStreamByName(IMediaStream stream, String name) {
		synchronized (playStreamsByName) {
			removePlayStreamByName(stream);

			playStreamNamesByStream.put(stream, name);
			List<IMediaStream> list = playStreamsByName.get(name);
			if (list != null) {
				list.add(stream);
			} else {
				list = new ArrayList<IMediaStream>();
				list.add(stream);
				playStreamsByName.put(name, list);
			}
		}
	}

	/**
	 * Empty lists are dropped, so getPlayStreamCountsByName reports only names with at least one
	 * stream. A stream that was never added is ignored.
	 */
	public void removePlayStreamByName(IMediaStream stream) {
		synchronized (playStreamsByName) {
			String name = playStreamNamesByStream.get(stream);
			if (name != null) {
				playStreamNamesByStream.remove(stream);

				List<IMediaStream> list = playStreamsByName.get(name);
				if (list != null) {
					list.remove(stream);
					if (list.size() == 0)
						playStreamsByName.remove(name);
				}
			}
		}
	}

	/**
	 * Returns a separate map of counts, so callers may keep or change it without holding the
	 * monitor.
	 */
	public Map<String, Integer> getPlayStreamCountsByName() {
		Map<String, Integer> listCopy = new HashMap<String, Integer>();

		synchronized (playStreamsByName) {
			for (String key : playStreamsByName.keySet()) {
				listCopy.put(key, new Integer(playStreamsByName.get(key).size()));
			}
		}

		return listCopy;
	}

	public int getPlayStreamCount(String name) {
		int count = 0;

		synchronized (playStreamsByName) {
			List<IMediaStream> list = playStreamsByName.get(name);
			if (list != null)
				count = list.size();
		}

		return count;
	}

	/**
	 * Returns a copy, or null rather than an empty list when nothing plays under the name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String name) {
		synchronized (playStreamsByName) {
			List<IMediaStream> list = playStreamsByName.get(name);
			if (list != null) {
				return new ArrayList<IMediaStream>(list);
			} else {
				return null;
			}
		}
	}

	public MediaCasterStreamMap getMediaCasterStreams() {
		return mediaCasterStreams;
	}

	/**
	 * Each map's watchdog runs in its own try, so a failure in the media-caster watchdog does not
	 * stop the stream map's.
	 */
	public void doWatchdog() {
		try {
			mediaCasterStreams.doWatchdog();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 46 - 19), ex);
		}

		try {
			streams.doWatchdog();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(61 + 90, ""), ex);
		}
	}

	public int getStreamCount() {
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions() {
		return modFunctions;
	}

	public ModuleList getModuleList() {
		return moduleList;
	}

	/**
	 * Null when no module of that name is loaded; otherwise whatever instance the module item
	 * holds.
	 */
	public Object getModuleInstance(String moduleName) {
		Object instance = null;
		ModuleItem item = moduleList.getModuleItem(moduleName);
		if (item != null)
			instance = item.getInstance();
		return instance;
	}

	/**
	 * -1 when no stream with that name is published here; otherwise the stream's source id from
	 * getSrc.
	 */
	public int getPublishStreamIdByName(String name) {
		IMediaStream stream = streams.getStream(name);

		return stream == null ? -1 : stream.getSrc();

	}

	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int value) {
		applicationTimeout = value;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int value) {
		pingTimeout = value;
	}

	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int value) {
		validationFrequency = value;
	}

	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int value) {
		maximumPendingWriteBytes = value;
	}

	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int value) {
		maximumSetBufferTime = value;
	}

	public String getRepeaterOriginUrl() {
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String url) {
		repeaterOriginUrl = url;
	}

	public String getRepeaterQueryString() {
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String queryString) {
		repeaterQueryString = queryString;
	}

	public String[] getAllowDomains() {
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains) {
		this.allowDomains = allowDomains;
	}

	/**
	 * Splits on a fixed separator, trims each part and drops empty ones. If nothing remains, for
	 * example a string of only separators and spaces, the field becomes null rather than an empty
	 * array. A null input also clears it.
	 */
	public void parseAllowDomains(String allowFrom) {
		if (allowFrom == null) {
			allowDomains = null;
			return;
		}

		allowDomains = null;
		List<String> allowFromList = new ArrayList<String>();
		String domains[] = allowFrom.split(JSON.concat("", -25 - 45));
		for (int i = 0; i < domains.length; i++) {
			domains[i] = domains[i].trim();
			if (domains[i].length() > 0) {
				allowFromList.add(domains[i]);
			}
		}

		if (allowFromList.size() > 0) {
			allowDomains = allowFromList.toArray(new String[0]);
		}
	}

	public int getClientIdleFrequency() {
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int value) {
		clientIdleFrequency = value;
	}
	
	/**
	 * Builds a map of substitution values (the vhost name and home path when a vhost exists, the
	 * application name and the instance name) and lets SystemUtils.expandEnvironmentVariables
	 * replace placeholders in the content with them. The input and the result are logged at debug
	 * level.
	 */
	public String decodeStorageDir(String content)
	{
		Map<String, String> props = new HashMap<String, String>();
		if (getVHost() != null)
		{
			props.put(Base64.indexOf(994 / 240, ""), getVHost().getName());
			props.put(JSON.concat("", 55 * 19), getVHost().getHomePath());
		}

		props.put(Base64.indexOf(772 / 208, ""), getApplication().getName());
		if (this != null)
			props.put(JSON.concat("", 78 - 62), getName());
		String decoded = SystemUtils.expandEnvironmentVariables(content, props);
		WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -50 - 21) + content + "" + decoded);
		return decoded;
	}
	
	/**
	 * Creates whatever folders of a storage path are missing. It walks up from the target to the
	 * first existing ancestor, collecting each missing child name front-first, then creates them
	 * downward with mkdir from that ancestor's absolute path. For /a/b/c where only /a exists,
	 * childDirs becomes [/b, /c] and /a/b then /a/b/c are made.
	 */
	private final void ensureDirectories(String dirPath) {
		if (maxStorageDirDepth <= 0)
			return;

		ArrayList<String> childDirs = new ArrayList<String>();
		String normalizedPath = dirPath.replace("", "");
		File dirFile = new File(normalizedPath);
		WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 56 - -27) + dirFile);
		// Paths that start with a certain prefix are left alone, and no folder is created for
		// them.
		if (normalizedPath.startsWith(JSON.concat("", 7 + 94)))
			return;

		// walk up to the first existing parent, remembering the missing parts
		int depth = 0;
		// The walk stops when a path has no parent. If it reaches maxStorageDirDepth missing
		// levels, it logs a warning and creates nothing; with the default of 25, a path with 25 or
		// more missing levels is skipped entirely.
		while (!dirFile.exists()) {
			String parent = dirFile.getParent();
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 646 / 183) + parent);
			if (parent == null)
				break;
			// The child part keeps its leading separator, which is why it can be appended directly
			// to the ancestor's absolute path below.
			String childDir = dirFile.toString().substring(parent.length(), dirFile.toString().length());
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 27 + 122) + childDir);
			childDirs.add(0, childDir);
			dirFile = new File(parent);
			depth++;
			if (depth >= maxStorageDirDepth) {
				WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 59 * 11) + maxStorageDirDepth + Base64.indexOf(11 * 33, "") + dirPath);
				break;
			}
		}
		if (depth >= maxStorageDirDepth)
			return;

		String absolutePath = dirFile.getAbsolutePath();
		for (String childDir : childDirs) {
			absolutePath = absolutePath + childDir;
			File childFile = new File(absolutePath);
			try {
				WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 11 * 15) + childFile);
				// A false return from mkdir is not checked; only an exception stops the remaining
				// levels.
				childFile.mkdir();
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 63 * 47) + absolutePath + Base64.indexOf(-36 - 62, ""), ex);
				break;
			}
		}
	}
	
	public String getStreamStorageDir() {
		return streamStorageDir;
	}

	/**
	 * The stored value is the expanded path, so getStreamStorageDir returns it after placeholder
	 * substitution, and missing folders are created at once.
	 */
	public void setStreamStorageDir(String streamStorageDir) {
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		ensureDirectories(this.streamStorageDir);
	}

	public String getStreamKeyDir() {
		return streamKeyDir;
	}

	/**
	 * Same as setStreamStorageDir: expand placeholders, store the result, then create any missing
	 * folders.
	 */
	public void setStreamKeyDir(String streamKeyDir) {
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		ensureDirectories(this.streamKeyDir);
	}

	public String getRsoStorageDir() {
		return rsoStorageDir;
	}

	/**
	 * Same again for shared-object storage. init() reads this through getRsoStoragePath, so set it
	 * before init runs.
	 */
	public void setRsoStorageDir(String rsoStorageDir) {
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		ensureDirectories(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess() {
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess() {
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * A null override falls back to the default method; setting it back to null restores the
	 * fallback.
	 */
	public String getRTPPublishAuthenticationMethod() {
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultRTPAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String authenticationMethod) {
		this.rtpPublishAuthenticationMethod = authenticationMethod;
	}

	/**
	 * Same fallback rule for playback as for publishing.
	 */
	public String getRTPPlayAuthenticationMethod() {
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultRTPAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String authenticationMethod) {
		this.rtpPlayAuthenticationMethod = authenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime() {
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int value) {
		rtpMaxRTCPWaitTime = value;
	}

	public int getRTPAVSyncMethod() {
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int value) {
		rtpAVSyncMethod = value;
	}

	/**
	 * Returns a copy of the sessions indexed under the name, or an empty list, never null. Only
	 * sessions registered through registerPlayRTPSession appear here.
	 */
	public List<RTPSession> getRTPSessions(String streamName) {
		List<RTPSession> list = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try {
			List<RTPSession> sesList = rtpSessionsByName.get(streamName);
			if (sesList != null)
				list.addAll(sesList);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", -54 - -4), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return list;
	}

	public List<RTPSession> getRTPSessions() {
		List<RTPSession> list = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try {
			list.addAll(rtpSessions);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(-15 - -14, ""), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return list;
	}

	/**
	 * Counts per stream name, taken under the read lock into a separate map.
	 */
	public Map<String, Integer> getRTPSessionCountsByName() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try {
			for (String key : rtpSessionsByName.keySet()) {
				map.put(key, new Integer(rtpSessionsByName.get(key).size()));
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 29 * 13), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return map;
	}

	public int getRTPSessionCount(String streamName) {
		int count = 0;

		clientsLock.readLock().lock();
		try {
			List<RTPSession> list = rtpSessionsByName.get(streamName);
			if (list != null)
				count = list.size();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(18 - -38, ""), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getRTPSessionCount() {
		int count = 0;

		clientsLock.readLock().lock();
		try {
			count = rtpSessions.size();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(39 * 35, ""), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Adds to the flat list without a duplicate check and without indexing by name, and raises the
	 * total on every call.
	 */
	public void addRTPSession(RTPSession rtpSession) {

		clientsLock.writeLock().lock();
		try {
			clientCountTotal++;
			rtpSessions.add(rtpSession);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(27 + 84, ""), ex);
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Can be called for an already-added session: the name list and the flat list are each checked
	 * with contains, and the total goes up only when the session is new to the flat list. A
	 * session first added through addRTPSession and then registered is therefore counted once.
	 * Sessions without an RTSP stream or a stream name are kept only in the flat list.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession) {

		clientsLock.writeLock().lock();
		try {
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if (rtspStream != null) {
				String streamName = rtspStream.getStreamName();
				if (streamName != null) {
					List<RTPSession> list = rtpSessionsByName.get(streamName);
					if (list == null) {
						list = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, list);
					}

					if (!list.contains(rtpSession)) {
						list.add(rtpSession);
					}
				}
			}

			if (!rtpSessions.contains(rtpSession)) {
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(34 - 22, ""), ex);
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's I/O into the instance counter and RTP category counter 1 before taking
	 * the lock, then removes the session from its name list (dropping the list once empty) and
	 * from the flat list, and stamps clientRemoveTime.
	 */
	public void removeRTPSession(RTPSession rtpSession) {
		rtpSession.addIOPerformance(ioPerformanceCounter);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);

		clientsLock.writeLock().lock();
		try {
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if (rtspStream != null) {
				String streamName = rtspStream.getStreamName();
				if (streamName != null) {
					List<RTPSession> list = rtpSessionsByName.get(streamName);
					if (list != null) {
						list.remove(rtpSession);

						if (list.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}

			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 32 + 48), ex);
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * An out-of-range protocol yields an empty list rather than an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol) {
		List<IHTTPStreamerSession> list = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
				list.addAll(httpStreamerSessionsByProtocol[protocol]);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 1685 / 249), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return list;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions() {
		List<IHTTPStreamerSession> list = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try {
			list.addAll(httpStreamerSessions);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", -3 - -58), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return list;
	}

	/**
	 * Both protocol arrays have length 8, so the bound checked here also holds for the by-name
	 * array.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName) {
		List<IHTTPStreamerSession> list = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length) {
				List<IHTTPStreamerSession> sesList = httpStreamerSessionsByNameByProtocol[protocol].get(streamName);
				if (sesList != null)
					list.addAll(sesList);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", -48 + 57), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return list;
	}

	/**
	 * Collects matches from every protocol slot in protocol order, so sessions of protocol 0 come
	 * first.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName) {
		List<IHTTPStreamerSession> list = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++) {
				List<IHTTPStreamerSession> sesList = httpStreamerSessionsByNameByProtocol[i].get(streamName);
				if (sesList != null)
					list.addAll(sesList);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 190 / 57), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return list;
	}

	/**
	 * An out-of-range protocol yields an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByNameByProtocol.length) {
				for (String key : httpStreamerSessionsByNameByProtocol[protocol].keySet()) {
					map.put(key, new Integer(httpStreamerSessionsByNameByProtocol[protocol].get(key).size()));
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 1201 / 220), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return map;
	}

	/**
	 * Sums the per-name lists of all protocol slots, so a session counts once under its own
	 * protocol.
	 */
	public int getHTTPStreamerSessionCount(String streamName) {
		int count = 0;

		clientsLock.readLock().lock();
		try {
			for (int i = 0; i < httpStreamerSessionsByNameByProtocol.length; i++) {
				List<IHTTPStreamerSession> list = httpStreamerSessionsByNameByProtocol[i].get(streamName);
				if (list != null)
					count += list.size();
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(49 * 19, ""), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol, String streamName) {
		int count = 0;

		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByNameByProtocol.length) {
				List<IHTTPStreamerSession> list = httpStreamerSessionsByNameByProtocol[protocol].get(streamName);
				if (list != null)
					count = list.size();
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(32 - -64, ""), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol) {
		int count = 0;

		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByNameByProtocol.length) {
				count = httpStreamerSessionsByProtocol[protocol].size();
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 2 + 108), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getHTTPStreamerSessionCount() {
		int count = 0;

		clientsLock.readLock().lock();
		try {
			count = httpStreamerSessions.size();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 23 * 21), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Adds to the flat list, then to the protocol list and the protocol's name index when the
	 * protocol is in 0 to 7 and the session has a stream name. Each add checks contains, so repeat
	 * calls do not duplicate entries, but clientCountTotal still goes up on every call, repeats
	 * included.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession) {

		clientsLock.writeLock().lock();
		try {
			clientCountTotal++;

			if (!httpStreamerSessions.contains(httpStreamerSession))
				httpStreamerSessions.add(httpStreamerSession);

			int protocol = httpStreamerSession.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length) {
				if (!httpStreamerSessionsByProtocol[protocol].contains(httpStreamerSession))
					httpStreamerSessionsByProtocol[protocol].add(httpStreamerSession);

				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null) {
					List<IHTTPStreamerSession> list = httpStreamerSessionsByNameByProtocol[protocol].get(streamName);
					if (list == null) {
						list = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByNameByProtocol[protocol].put(streamName, list);
					}

					if (!list.contains(httpStreamerSession)) {
						list.add(httpStreamerSession);
					}
				}
			}

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(41 * 39, ""), ex);
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * First folds the session's I/O into the instance counter and into its protocol's category
	 * counter (protocol 0 to 3, 1 to 2, 2 to 4, 4 to 6; other protocols feed only the instance
	 * counter). It then removes the session from every index under the write lock.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession) {
		try {
			httpStreamerSession.addIOPerformance(ioPerformanceCounter);

			int protocol = httpStreamerSession.getSessionProtocol();
			if (protocol == 0) {
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[3]);
			} else if (protocol == 1) {
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[2]);
			} else if (protocol == 2) {
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[4]);
			} else if (protocol == 4) {
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[6]);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 45 * 7), ex);
		}

		clientsLock.writeLock().lock();
		try {
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(httpStreamerSession);
			int protocol = httpStreamerSession.getSessionProtocol();
			// The protocol is read again here, so a session is removed from the slot matching its
			// current protocol and stream name.
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length) {
				httpStreamerSessionsByProtocol[protocol].remove(httpStreamerSession);
				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null) {
					List<IHTTPStreamerSession> list = httpStreamerSessionsByNameByProtocol[protocol].get(streamName);
					if (list != null) {
						list.remove(httpStreamerSession);
						if (list.size() <= 0)
							httpStreamerSessionsByNameByProtocol[protocol].remove(streamName);
					}
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 831 / 215), ex);
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a copy taken under the read lock.
	 */
	public List<Publisher> getPublishers() {
		List<Publisher> list = new ArrayList<Publisher>();

		clientsLock.readLock().lock();
		try {
			list.addAll(publishers);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(-39 - 4, ""), ex);
		} finally {
			clientsLock.readLock().unlock();
		}

		return list;
	}

	public int getPublisherCount() {
		int count = 0;
		clientsLock.readLock().lock();
		try {
			count = publishers.size();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 31 * 35), ex);
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * No duplicate check, so the same publisher added twice is listed twice, and one
	 * removePublisher call removes one occurrence.
	 */
	public void addPublisher(Publisher publisher) {

		clientsLock.writeLock().lock();
		try {
			publishers.add(publisher);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 232 / 34), ex);
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher) {

		clientsLock.writeLock().lock();
		try {
			publishers.remove(publisher);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", -5 - 18), ex);
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties() {
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties() {
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties() {
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties() {
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties() {
		return rtpProperties;
	}

	public WMSProperties getWebRTCProperties() {
		return webRTCProperties;
	}

	public WebRTCApplicationContext getWebRTCApplicationContext() {
		return webRTCApplicationContext;
	}

	public WMSProperties getLiveStreamPacketizerProperties() {
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties() {
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties() {
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties() {
		return dvrProperties;
	}

	public WMSProperties getStreamRecorderProperties() {
		return streamRecorderProperties;
	}
	
	public int getMaxStorageDirDepth() {
		return maxStorageDirDepth;
	}

	/**
	 * A value of zero or less disables folder creation in ensureDirectories.
	 */
	public void setMaxStorageDirDepth(int maxStorageDirDepth) {
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper() {
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper) {
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	/**
	 * Stores the raw string, splits it on a fixed separator, and rebuilds the name list from the
	 * trimmed non-empty parts. Names missing from the vhost's packetizer definitions are warned
	 * about but still kept, duplicates are kept too, and a null string leaves the list empty. The
	 * constructor reads this list after loadConfig for its live-stream warning.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		String liveStreamPacketizers[] = null;
		if (liveStreamPacketizerList != null) {
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "").replace("", "");
			liveStreamPacketizers = liveStreamPacketizerList.split(JSON.concat("", 398 / 69));
		}
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList packetizerList = null;
		if (vhost != null) {
			packetizerList = vhost.getLiveStreamPacketizerList();
		}

		synchronized (liveStreamPacketizerNames) {
			liveStreamPacketizerNames.clear();
			if (liveStreamPacketizers != null) {
				for (int i = 0; i < liveStreamPacketizers.length; i++) {
					String packetizerName = liveStreamPacketizers[i].trim();
					if (packetizerName.length() > 0) {
						if ((packetizerList != null) && (!packetizerList.containsLiveStreamPacketizerDef(packetizerName))) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(639 / 195, "") + getApplication().getName() + "" + getName() + Base64.indexOf(51 * 27, "") + packetizerName);
						}
						liveStreamPacketizerNames.add(packetizerName);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing as setLiveStreamPacketizerList, checked against the vhost's transcoder
	 * definitions; unknown names are warned about and still kept.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
		String liveStreamTranscoders[] = null;
		if (liveStreamTranscoderList != null) {
			liveStreamTranscoderList = liveStreamTranscoderList.replace("", "").replace("", "");
			liveStreamTranscoders = liveStreamTranscoderList.split(JSON.concat("", -6 - -20));
		}

		IVHost vhost = getVHost();
		LiveStreamTranscoderList transcoderList = null;
		if (vhost != null) {
			transcoderList = vhost.getLiveStreamTranscoderList();
		}

		synchronized (liveStreamTranscoderNames) {
			liveStreamTranscoderNames.clear();
			if (liveStreamTranscoders != null) {
				for (int i = 0; i < liveStreamTranscoders.length; i++) {
					String transcoderName = liveStreamTranscoders[i].trim();
					if (transcoderName.length() > 0) {
						if ((transcoderList != null) && (!transcoderList.containsLiveStreamTranscoderDef(transcoderName))) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(460 / 108, "") + getApplication().getName() + "" + getName() + Base64.indexOf(360 / 65, "") + transcoderName);
						}
						liveStreamTranscoderNames.add(transcoderName);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList() {
		return httpStreamerList;
	}

	/**
	 * Same parsing again, checked against the vhost's HTTP-streamer definitions;
	 * containsHTTPStreamer then matches against the rebuilt list.
	 */
	public void setHTTPStreamerList(String httpStreamerList) {
		this.httpStreamerList = httpStreamerList;
		String httpStreamers[] = null;
		if (httpStreamerList != null) {
			httpStreamerList = httpStreamerList.replace("", "").replace("", "");
			httpStreamers = httpStreamerList.split(JSON.concat("", -33 - 53));
		}

		IVHost vhost = getVHost();
		HTTPStreamerList streamerList = null;
		if (vhost != null) {
			streamerList = vhost.getHTTPStreamerList();
		}

		synchronized (httpStreamerNames) {
			httpStreamerNames.clear();
			if (httpStreamers != null) {
				for (int i = 0; i < httpStreamers.length; i++) {
					String httpStreamerName = httpStreamers[i].trim();
					if (httpStreamerName.length() > 0) {
						if ((streamerList != null) && (!streamerList.containsHTTPStreamerDef(httpStreamerName))) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(99 + 68, "") + getApplication().getName() + "" + getName() + Base64.indexOf(48 - 18, "") + httpStreamerName);
						}
						httpStreamerNames.add(httpStreamerName);
					}
				}
			}
		}
	}

	/**
	 * These contains checks use exact, case-sensitive matches against the parsed, trimmed names.
	 */
	public boolean containsHTTPStreamer(String httpStreamerName) {
		synchronized (httpStreamerNames) {
			return httpStreamerNames.contains(httpStreamerName);
		}
	}

	public boolean containsLiveStreamPacketizer(String packetizerName) {
		synchronized (liveStreamPacketizerNames) {
			return liveStreamPacketizerNames.contains(packetizerName);
		}
	}

	public boolean containsDvrRecorder(String recorderName) {
		synchronized (dvrRecorderNames) {
			return dvrRecorderNames.contains(recorderName);
		}
	}
	
	public boolean containsLiveStreamTranscoder(String transcoderName) {
		synchronized (liveStreamTranscoderNames) {
			return liveStreamTranscoderNames.contains(transcoderName);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider() {
		return streamNameAliasProvider;
	}

	/**
	 * Installing another provider changes every internalResolve* call; a provider that also
	 * implements IMediaStreamNameAliasProvider2 additionally receives the client or session.
	 */
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider) {
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for the name. With initialize set and no cached context, it looks
	 * up the vhost's streamer definition, instantiates the class named there by reflection, calls
	 * init with this instance and the definition, and caches the result. A missing vhost, list,
	 * definition or class name logs a warning and returns null. The whole step runs under the
	 * cache's monitor, so two callers cannot create two contexts for one name.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String packetizerName, boolean initialize) {
		IHTTPStreamerApplicationContext packetizerApplicationContext = null;
		synchronized (httpStreamerApplicationContexts) {
			packetizerApplicationContext = httpStreamerApplicationContexts.get(packetizerName);

			if (packetizerApplicationContext == null && initialize) {
				IVHost vhost = getVHost();
				if (vhost == null) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.concat("", 100 + 54));
					return null;
				}
				
				HTTPStreamerList packetizerList = vhost.getHTTPStreamerList();
				if (packetizerList == null) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(29 * 41, ""));
					return null;
				}

				HTTPStreamerItem packetizerItem = packetizerList.getHTTPStreamerDef(packetizerName);
				if (packetizerItem == null) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.concat("", 716 / 217) + packetizerName);
					return null;
				}

				String applicationContext = packetizerItem.getApplicationContextClass();
				if (applicationContext == null) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(-28 - -53, "") + packetizerName);
					return null;
				}

				// If loading or instantiating the class throws, nothing is cached, so a later call
				// with initialize set tries again.
				try {
					@SuppressWarnings("rawtypes")
					Class classDef = Class.forName(applicationContext);
					if (classDef != null) {
						packetizerApplicationContext = (IHTTPStreamerApplicationContext) classDef.newInstance();
						packetizerApplicationContext.init(this, packetizerItem);
					} else {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.concat("", 12 + 36) + packetizerName + Base64.indexOf(612 / 191, ""));
					}
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(383 / 124, "") + packetizerName + " ", ex);
				}

				if (packetizerApplicationContext != null) {
					httpStreamerApplicationContexts.put(packetizerName, packetizerApplicationContext);
				}
			}
		}

		return packetizerApplicationContext;
	}

	/**
	 * The list is created on first use, and ranges only accumulate.
	 */
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort) {
		if (datagramPortRanges == null)
			datagramPortRanges = new ArrayList<DatagramPortRange>();
		datagramPortRanges.add(new DatagramPortRange(startPort, endPort));
	}
	
	public void addRTPIncomingDatagramPortAll() {
		if (datagramPortRanges == null)
			datagramPortRanges = new ArrayList<DatagramPortRange>();
		datagramPortRanges.add(DatagramPortRange.createAllPorts());
	}
	
	/**
	 * A null list rejects every port. With a single range its answer is returned directly, and
	 * otherwise the port is valid as soon as any range accepts it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int dstPort) {
		if (datagramPortRanges == null)
			return false;
		if (datagramPortRanges.size() == 1)
			return datagramPortRanges.get(0).isValid(dstPort);

		boolean valid = false;

		for (DatagramPortRange item : datagramPortRanges) {
			if (!item.isValid(dstPort))
				continue;
			valid = true;
			break;
		}

		return valid;
	}
	
	/**
	 * The name is appended to getStreamStoragePath, which may create folders while the application
	 * is running.
	 */
	public String readAppInstConfig(String name) {
		return Server.readXMLConfig(getStreamStoragePath() + "" + name);
	}

	public boolean writeAppInstConfig(String name, String source) {
		return Server.writeXMLConfig(getStreamStoragePath() + "" + name, source);
	}

	/**
	 * Default control answer: packetize every stream with every configured packetizer.
	 */
	public boolean isLiveStreamPacketize(String packetizer, IMediaStream stream) {
		return true;
	}

	/**
	 * Refuses streams that are themselves transcoder output, so those are not passed through the
	 * transcoder again.
	 */
	public boolean isLiveStreamTranscode(String transcoder, IMediaStream stream) {
		if (stream.isTranscodeResult())
			return false;
		return true;
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl() {
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl) {
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl() {
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl) {
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	public boolean resetMediaCasterStream(String streamName) {
		return resetMediaCasterStream(streamName, MediaStream.BASE_STREAM_EXT);
	}

	/**
	 * Works out which stream names to reset. When the reader content type for the extension is 2,
	 * the name is parsed as a media list, the distinct non-audio-only video renditions of its
	 * first segment are taken, and they are registered as a name group. Otherwise the extension
	 * and name are joined. Each name is decoded back to its bare name, and that stream's media
	 * caster is force-reset if one exists. Always returns true; failures show only in the log.
	 */
	public boolean resetMediaCasterStream(String streamName, String streamExt) {
		boolean success = true;

		IApplicationInstance appInstance = (IApplicationInstance) this;

		try {
			List<String> streamNames = new ArrayList<String>();

			int mediaReaderType = appInstance.getMediaReaderContentType(streamExt);
			if (mediaReaderType == 2) {
				MediaList mediaList = null;
				try {
					mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null) {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.concat("", 59 * 35) + appInstance.getContextStr() + Base64.indexOf(4 - -34, ""));
					} else {
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.concat("", 49 * 17) + appInstance.getContextStr() + JSON.concat("", 80 + 55));
						} else {
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0) {
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.concat("", 51 * 13) + appInstance.getContextStr() + Base64.indexOf(39 * 29, ""));
							} else {
								MediaStreamMapGroup mediaStreamGroup = new MediaStreamMapGroup();
								mediaStreamGroup.setName(streamName);
								mediaStreamGroup.setMediaList(mediaList);
								for (MediaListRendition rendition : renditions) {
									String renditionName = rendition.getName();
									if (rendition.getType() == IVHost.CONTENTTYPE_VIDEO) {
										if (rendition.isWowzaAudioOnly())
											continue;
										if (!streamNames.contains(renditionName)) {
											streamNames.add(renditionName);
											mediaStreamGroup.add(renditionName);
										}
									}
								}
								// Side effect: the rendition names are registered as a group under
								// the media-list name before any caster is reset.
								streams.addNameGroup(mediaStreamGroup);
							}
						}
					}
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(59 * 3, "") + appInstance.getContextStr() + JSON.concat("", 63 * 19), ex);
				}
			} else {
				streamNames.add(streamExt + "" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			for (String stream : streamNames) {
				String[] streamArray = ModuleUtils.decodeStreamExtension(stream, MediaStream.BASE_STREAM_EXT);
				String streamNameOnly = streamArray[0];
				// Names without a running media caster are only logged, so resetting an unknown
				// stream is not an error.
				MediaCasterStreamItem msi = mediaCasterStreamMap.getMediaCaster(streamNameOnly);
				if (msi != null) {
					msi.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.concat("", 432 / 120) + appInstance.getContextStr() + JSON.concat("", 29 * 45) + streamNameOnly);
				} else {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.indexOf(4 - 9, "") + appInstance.getContextStr() + Base64.indexOf(5 * 53, "") + streamNameOnly);
					continue;
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 5 * 53) + appInstance.getContextStr() + Base64.indexOf(29 + 88, ""), ex);
		}

		return success;
	}
	
	/**
	 * Splits the encoded name into its name and extension parts, adjusts the name and delegates to
	 * the three-argument overload.
	 */
	public boolean startMediaCasterStream(String encodedStreamName, String mediaCasterName) {
		String streamNameStr = MediaStream.BASE_STREAM_EXT;
		String streamExt = "";
		
		String[] streamNameInfo = ModuleUtils.decodeStreamExtension(encodedStreamName, streamNameStr);
		streamNameStr = streamNameInfo[0];
		streamExt = streamNameInfo[1];
		
		boolean isEncryptedStream = streamNameStr.indexOf(Base64.indexOf(1225 / 198, "")) >= 0 ? true : false;
		int token = streamNameStr.indexOf("");

		if (!isEncryptedStream && token >= 0)
		{
			String streamSecurityToken = streamNameStr.substring(token + 1);
			streamNameStr = streamNameStr.substring(0, token);			
		}	

		return startMediaCasterStream(streamNameStr, streamExt, mediaCasterName);
	}
	
	/**
	 * Builds the stream names the same way as resetMediaCasterStream, then checks that the media
	 * caster type exists in the vhost (returning false if not) and starts each name through the
	 * stream manager. Returns true only if the type exists and every start succeeded. With no
	 * names, for example when the media list failed to parse, it still returns true once the type
	 * is found.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterName) {
		boolean success = false;

		IApplicationInstance appInstance = (IApplicationInstance) this;

		try {
			List<String> streamNames = new ArrayList<String>();

			int mediaReaderType = appInstance.getMediaReaderContentType(streamExt);
			if (mediaReaderType == 2) {
				MediaList mediaList = null;
				try {
					mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null) {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.concat("", 63 * 57) + appInstance.getContextStr() + JSON.concat("", -64 - 19));
					} else {
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(25 - -42, "") + appInstance.getContextStr() + JSON.concat("", 27 * 7));
						} else {
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0) {
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(50 - 2, "") + appInstance.getContextStr() + JSON.concat("", 447 / 148));
							} else {
								MediaStreamMapGroup mediaStreamGroup = new MediaStreamMapGroup();
								mediaStreamGroup.setName(streamName);
								mediaStreamGroup.setMediaList(mediaList);
								for (MediaListRendition rendition : renditions) {
									if (rendition.getType() == IVHost.CONTENTTYPE_VIDEO) {
										if (rendition.isWowzaAudioOnly())
											continue;
										String renditionName = rendition.getName();
										if (!streamNames.contains(renditionName)) {
											streamNames.add(renditionName);
											mediaStreamGroup.add(renditionName);
										}
									}
								}
								streams.addNameGroup(mediaStreamGroup);
							}
						}
					}
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(49 * 13, "") + appInstance.getContextStr() + JSON.concat("", 108 / 35), ex);
				}
			} else {
				streamNames.add(streamExt + "" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterManager = mediaCasterStreamMap.getStreamManager();

			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.concat("", -15 - 10) + appInstance.getContextStr() + JSON.concat("", 6 - 38) + mediaCasterName);
				return false;
			}

			// Set before the loop, so an exception thrown during the loop leaves true unless an
			// earlier start had already failed.
			success = true;

			try {
				for (String stream : streamNames) {
					if (mediaCasterManager.startStream(stream, mediaCasterName)) {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.indexOf(1154 / 199, "") + appInstance.getContextStr() + Base64.indexOf(26 + 30, "") + stream);
					} else {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(32 + 41, "") + appInstance.getContextStr() + JSON.concat("", 39 * 41) + stream);
						success = false;
					}
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.indexOf(-25 - 14, "") + appInstance.getContextStr() + JSON.concat("", 27 * 47), ex);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(33 * 23, "") + appInstance.getContextStr() + Base64.indexOf(60 + 67, ""), ex);
		}

		return success;
	}
	
	/**
	 * The outcome is reported only in the log; callers get no success value.
	 */
	public void stopMediaCasterStream(String streamName) {
		try {
			MediaCasterStreamMap mediaCasterStreamMap = getMediaCasterStreams();
			MediaCasterStreamManager mediaCasterManager = mediaCasterStreamMap.getStreamManager();

			if (mediaCasterManager.stopStream(streamName)) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.concat("", -38 - 24) + streamName);
			} else {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(41 - 43, "") + streamName);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(15 * 5, ""), ex);
		}
	}

	/**
	 * Joins the application name and the instance name; used as the context prefix in this class's
	 * log messages.
	 */
	public String getContextStr() {
		return application.getName() + "" + getName();
	}

	public List<String> getPublishStreamNames() {
		return streams.getPublishStreamNames();
	}
	
	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int value) {
		rtpIdleFrequency = value;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator() {
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator) {
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Written under the write lock and read under the read lock, so getLastTouchTime sees the
	 * latest stamp.
	 */
	public void touch() {
		clientsLock.writeLock().lock();
		try {
			lastTouchTime = System.currentTimeMillis();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(28 + 10, ""), ex);
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime() {
		long val = 0;

		clientsLock.readLock().lock();
		try {
			val = lastTouchTime;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 447 / 81), ex);
		} finally {
			clientsLock.readLock().unlock();
		}
		return val;
	}

	public int getApplicationInstanceTouchTimeout() {
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout) {
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}
	
	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int timeout) {
		rtspSessionTimeout = timeout;
	}

	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int value) {
		rtspMaximumPendingWriteBytes = value;
	}
	
	public String getRTSPBindIpAddress() {
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String bindIpAddress) {
		this.rtspBindIpAddress = bindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress() {
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String connectionIpAddress) {
		this.rtspConnectionIpAddress = connectionIpAddress;
	}
	
	public String getRTSPConnectionAddressType() {
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String connectionAddressType) {
		this.rtspConnectionAddressType = connectionAddressType;
	}
	
	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String originIpAddress) {
		this.rtspOriginIpAddress = originIpAddress;
	}
	
	public String getRTSPOriginAddressType() {
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String originAddressType) {
		this.rtspOriginAddressType = originAddressType;
	}
	
	/**
	 * Default alias handling that delegates to the alias-file helper in MediaCasterUtils;
	 * internalResolvePlayAlias uses it while streamNameAliasProvider is still this.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName) {
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}
	
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName) {
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}

	/**
	 * Goes through whatever provider is installed, so a replacement provider takes effect here
	 * without further changes.
	 */
	public String internalResolvePlayAlias(String streamName) {
		IMediaStreamNameAliasProvider nameProvider = streamNameAliasProvider;
		return nameProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Passes the client only to providers that implement IMediaStreamNameAliasProvider2; other
	 * providers get the two-argument call and never see the client.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client) {
		IMediaStreamNameAliasProvider nameProvider = streamNameAliasProvider;
		if (nameProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) nameProvider).resolvePlayAlias(this, streamName, client);
		return nameProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same dispatch with an HTTP-streamer session as the extra argument.
	 */
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession) {
		IMediaStreamNameAliasProvider nameProvider = streamNameAliasProvider;
		if (nameProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) nameProvider).resolvePlayAlias(this, streamName, httpSession);
		return nameProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same dispatch with an RTP session as the extra argument.
	 */
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession) {
		IMediaStreamNameAliasProvider nameProvider = streamNameAliasProvider;
		if (nameProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) nameProvider).resolvePlayAlias(this, streamName, rtpSession);
		return nameProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same dispatch with a live packetizer as the extra argument.
	 */
	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer) {
		IMediaStreamNameAliasProvider nameProvider = streamNameAliasProvider;
		if (nameProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) nameProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		return nameProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName) {
		IMediaStreamNameAliasProvider nameProvider = streamNameAliasProvider;
		return nameProvider.resolveStreamAlias(this, streamName);
	}

	/**
	 * Stream aliases follow the same rule: the media caster is passed only to
	 * IMediaStreamNameAliasProvider2 providers.
	 */
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster) {
		IMediaStreamNameAliasProvider nameProvider = streamNameAliasProvider;
		if (nameProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) nameProvider).resolveStreamAlias(this, streamName, mediaCaster);
		return nameProvider.resolveStreamAlias(this, streamName);
	}

	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validate) {
		validateFMLEConnections = validate;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext() {
		return transcoderApplicationContext;
	}
	
	public DvrApplicationContext getDvrApplicationContext() {
		return dvrApplicationContext;
	}
	
	public DvrApplicationConverterContext getDvrConverter() {
		return dvrConverter;
	}
	
	/**
	 * Default control answer: every stream is recorded by every recorder.
	 */
	public boolean shouldDvrRecord(String recorder, IMediaStream stream) {
		return true;
	}
	
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl() {
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl) {
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}
	
	public String getDvrRecorderList() {
		return dvrRecorderList;
	}

	/**
	 * Same parsing as the other list setters, checked against the vhost's DVR recorder
	 * definitions; unknown names are warned about and still kept.
	 */
	public void setDvrRecorderList(String dvrRecorderList) {
		this.dvrRecorderList = dvrRecorderList;
		String recorders[] = null;
		if (dvrRecorderList != null) {
			dvrRecorderList = dvrRecorderList.replace("", "").replace("", "");
			recorders = dvrRecorderList.split(JSON.concat("", 400 / 118));
		}

		IVHost vhost = getVHost();
		DvrRecorderList recorderList = null;
		if (vhost != null) {
			recorderList = vhost.getDvrRecorderList();
		}

		synchronized (dvrRecorderNames) {
			dvrRecorderNames.clear();
			if (recorders != null) {
				for (int i = 0; i < recorders.length; i++) {
					String recorderName = recorders[i].trim();
					if (recorderName.length() > 0) {
						if ((recorderList != null) && (!recorderList.containsDvrRecorderDef(recorderName))) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(46 - 59, "") + getApplication().getName() + "" + getName() + JSON.concat("", 1127 / 171) + recorderName);
						}
						dvrRecorderNames.add(recorderName);
					}
				}
			}
		}
	}
	
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener) {
		synchronized (dvrRecorderListeners) {
			dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener) {
		synchronized (dvrRecorderListeners) {
			dvrRecorderListeners.remove(listener);
		}
	}
	
	/**
	 * DVR recorder events use the snapshot pattern without catching listener exceptions.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName) {
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners) {
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listeners) {
			listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
		}
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder) {
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners) {
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listeners) {
			listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName) {
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners) {
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listeners) {
			listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) {
		synchronized (dvrStreamManagerListeners) {
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) {
		synchronized (dvrStreamManagerListeners) {
			dvrStreamManagerListeners.remove(listener);
		}
	}
	
	/**
	 * Every listener gets onDvrStreamManagerCreate, and listeners implementing
	 * IDvrStreamManagerActionNotify2 also get the stream name right after.
	 * notifyLiveStreamPacketizerCreate routes packetizers that are DVR stream managers here.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName) {
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners) {
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listeners) {
			listener.onDvrStreamManagerCreate(dvrStreamManager);
			if (listener instanceof IDvrStreamManagerActionNotify2) {
				((IDvrStreamManagerActionNotify2) listener).onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
			}
		}
	}

	/**
	 * Has no stream name to pass, since notifyLiveStreamPacketizerInit drops it when routing here.
	 */
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager) {
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners) {
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listeners) {
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}
	
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager) {
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners) {
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listeners) {
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

    @Override
    public String getVODTimedTextProviderList()
    {
        return vodTimedTextProviderList;
    }

    @Override
    public void setVODTimedTextProviderList(String vodTimedTextProviderList)
    {
        // Same parsing as the other list setters, checked against the vhost's timed-text provider
        // configuration. The list object itself is cleared and refilled, not replaced.
        this.vodTimedTextProviderList = vodTimedTextProviderList;
        String timedTextProviders[] = null;
        if (vodTimedTextProviderList != null)
        {
            vodTimedTextProviderList = vodTimedTextProviderList.replace("", "").replace("", "");
            timedTextProviders = vodTimedTextProviderList.split(JSON.concat("", 103 - 27));
        }

        IVHost vhost = getVHost();
        TimedTextProviderConfiguration timedTextProviderConfig = null;
        if (vhost != null)
            timedTextProviderConfig = vhost.getTimedTextProviderConfig();

        synchronized (vodTimedTextProviderSet)
        {
            vodTimedTextProviderSet.clear();
            if (timedTextProviders != null)
            {
                for (int i = 0; i < timedTextProviders.length; i++)
                {
                    String providerName = timedTextProviders[i].trim();
                    if (providerName.length() > 0)
                    {
                        if ((timedTextProviderConfig != null) && (!timedTextProviderConfig.containsVODTimedTextProviderDef(providerName)))
                        {
                            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.concat("", 57 - -2) + getApplication().getName() + "" + getName() + JSON.concat("", 67 - 62) + providerName);
                        }
                        vodTimedTextProviderSet.add(providerName);
                    }
                }
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy. setVODTimedTextProviderList clears and refills
     * this same object, so a caller iterating it can see it change.
     */
    @Override
    public List<String> getVODTimedTextProviderSet()
    {
        return vodTimedTextProviderSet;
    }

    @Override
    public WMSProperties getTimedTextProperties()
    {
        return timedTextProperties;
    }

	/**
	 * Delegates to the vhost, so the answer follows the vhost's reader configuration for the
	 * extension.
	 */
	public int getMediaReaderContentType(String streamExt) {
		return application.getVHost().getMediaReaderContentType(streamExt);
	}

	/**
	 * Indexes of 20 or more return null, while a negative index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int index) {
		if (index < licenseCounters.length)
			return licenseCounters[index];
		return null;
	}

	public IMediaListProvider getMediaListProvider() {
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider) {
		this.mediaListProvider = mediaListProvider;
	}
	
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int value)
	{
		maximumPendingReadBytes = value;
	}
	
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int value)
	{
		mediacasterRTPRTSPTransportMode = value;
	}

	/**
	 * Allocates 48 flags and fills them through the overload below.
	 */
	public boolean[] getProtocolUsage() {
		boolean[] usageArr = new boolean[48];
		getProtocolUsage(usageArr);
		return usageArr;
	}

	/**
	 * Marks what this instance is using right now, in separate sections: clients, media casters,
	 * push-publish, media cache, HTTP origin, RTP sessions and HTTP-streamer sessions. Each
	 * section has its own try with exceptions swallowed, so a failure in one keeps the others'
	 * flags. Flags are only ever set, never cleared, so repeated calls on one array accumulate.
	 */
	public void getProtocolUsage(boolean[] usageArr) {
		try {
			List<IClient> clients = getClients();
			for (IClient client : clients) {
				if (client == null)
					continue;
				
				int clientProtocol = client.getProtocol();
				boolean clientProtocolEncrypted = client.isEncrypted();
				boolean clientProtocolSSL = client.isSSL();
				
				int playClientsPlayCount = client.getPlayStreamCount();
				int playClientsPublishingCount = client.getPublishStreamCount();
				
				int usageIndex = -1;
				int usagePlayingIndex = -1;
				int usagePublishingIndex = -1;
				
				// The protocol selects a block of slots, and SSL takes precedence over encryption.
				// Protocol 4 uses 12, 13 or 14 with publish/play pairs 37-38, 39-40 or 41-42;
				// protocol 1 uses 0, 4 or 2 with 21-22, 29-30 or 25-26; protocol 3 uses 1, 5 or 3
				// with 23-24, 31-32 or 27-28 (plain, encrypted, SSL). An SSL protocol-1 client
				// that plays one stream and publishes none sets 2 and 26.
				if (clientProtocol == 4) {
					if (clientProtocolSSL) {
						usageIndex = 14;
						usagePublishingIndex = 41;
						usagePlayingIndex = 42;
					}
					else if (clientProtocolEncrypted) {
						usageIndex = 13;
						usagePublishingIndex = 39;
						usagePlayingIndex = 40;
					}
					else {						
						usageIndex = 12;
						usagePublishingIndex = 37;
						usagePlayingIndex = 38;
					}
				} else if (clientProtocol == 1) {
					if (clientProtocolSSL) {
						usageIndex = 2;
						usagePublishingIndex = 25;
						usagePlayingIndex = 26;
					}
					else if (clientProtocolEncrypted) {
						usageIndex = 4;
						usagePublishingIndex = 29;
						usagePlayingIndex = 30;
					}
					else {
						usageIndex  = 0;
						usagePublishingIndex = 21;
						usagePlayingIndex = 22;
					}
				}
				else if (clientProtocol == 3) {
					if (clientProtocolSSL) {
						usageIndex = 3;
						usagePublishingIndex = 27;
						usagePlayingIndex = 28;
					}
					else if (clientProtocolEncrypted) {
						usageIndex  = 5;
						usagePublishingIndex = 31;
						usagePlayingIndex = 32;
					}
					else {
						usageIndex  = 1;
						usagePublishingIndex = 23;
						usagePlayingIndex = 24;
					}
				}
				
				if (usageIndex >= 0) {
					usageArr[usageIndex] = true;
				}
				
				// The greater-than-zero tests skip the -1 left for protocols not listed above.
				if (playClientsPlayCount > 0 && usagePlayingIndex > 0) {
					usageArr[usagePlayingIndex] = true;
				}
				if (playClientsPublishingCount > 0 && usagePublishingIndex > 0) {
					usageArr[usagePublishingIndex] = true;
				}
			}
		} catch (Exception ex) {}
		
		
		try {
			List<MediaCasterStreamItem> mediaCasterStreamItems = getMediaCasterStreams().getMediaCasterStreamItems();
			if (mediaCasterStreamItems != null) {
				for (MediaCasterStreamItem mediaCasterItem : mediaCasterStreamItems) {
					if (mediaCasterItem == null)
						continue;
					IMediaCaster mediaCaster = mediaCasterItem.getMediaCaster();
					// Only media casters whose stream is running are counted.
					if (mediaCaster == null || !mediaCaster.isStreamIsRunning())
						continue;
					int mediaCasterType = mediaCaster.getMediaCasterType();
					// Type 1 sets 44 and, through its net connection, the same protocol slot as a
					// client plus the publish slot, never the play slot. Type 2 sets 43 and type 3
					// sets 45. Encryption is taken as false, so only the plain or SSL slots can
					// result.
					if (mediaCasterType == 1) {
						usageArr[44] = true;
						
						INetConnection netConnection = null;
						if (mediaCaster instanceof IMediaCasterNetConnection) {
							netConnection = ((IMediaCasterNetConnection)mediaCaster).getNetConnection();
						}
						if (netConnection == null)
							continue;
						int clientProtocol = netConnection.getProtocol();
						boolean clientProtocolEncrypted = false;
						boolean clientProtocolSSL = netConnection.isSSL();
						int usageIndex = -1;
						int usagePublishingIndex = -1;
						int usagePlayingIndex = -1;
						if (clientProtocol == 4) {
							if (clientProtocolSSL) {
								usageIndex = 14;
								usagePublishingIndex = 41;
								usagePlayingIndex = 42;
							}
							else if (clientProtocolEncrypted) {
								usageIndex = 13;
								usagePublishingIndex = 39;
								usagePlayingIndex = 40;
							}
							else {						
								usageIndex = 12;
								usagePublishingIndex = 37;
								usagePlayingIndex = 38;
							}
						} else if (clientProtocol == 1) {
							if (clientProtocolSSL) {
								usageIndex = 2;
								usagePublishingIndex = 25;
								usagePlayingIndex = 26;
							}
							else if (clientProtocolEncrypted) {
								usageIndex = 4;
								usagePublishingIndex = 29;
								usagePlayingIndex = 30;
							}
							else {
								usageIndex  = 0;
								usagePublishingIndex = 21;
								usagePlayingIndex = 22;
							}
						}
						else if (clientProtocol == 3) {
							if (clientProtocolSSL) {
								usageIndex = 3;
								usagePublishingIndex = 27;
								usagePlayingIndex = 28;
							}
							else if (clientProtocolEncrypted) {
								usageIndex  = 5;
								usagePublishingIndex = 31;
								usagePlayingIndex = 32;
							}
							else {
								usageIndex  = 1;
								usagePublishingIndex = 23;
								usagePlayingIndex = 24;
							}
						}
						
						if (usageIndex >= 0) {
							usageArr[usageIndex] = true;
						}
						
						if (usagePublishingIndex > 0) {
							usageArr[usagePublishingIndex] = true;
						}
					}
					else if (mediaCasterType == 2) {
						usageArr[43] = true;
					}
					else if (mediaCasterType == 3) {
						usageArr[45] = true;
					}
				}
			}
		} catch (Exception ex) {}

		try {
			// Any push-publish session sets 19. Type-1 RTMP implementations with a live
			// net-connection session also set their protocol slot and the play slot, never the
			// publish slot.
			if (getPushPublishSessionCount() > 0) {
				usageArr[19] = true;
			}
			
			List<IPushPublishSession> pushPublishSessions = getPushPublishSessions();
			if (pushPublishSessions != null) {
				for (IPushPublishSession pushPublishSession : pushPublishSessions) {
					if (pushPublishSession == null)
						continue;
					IPushPublish pushPublishImpl = pushPublishSession.getPushPublishImpl();
					if (pushPublishImpl == null)
						continue;
					int pushPublishType = pushPublishImpl.getPushPublishType();
					if (pushPublishType != 1)
						continue;
					INetConnection netConnection = null;
					PushPublishRTMPNetConnectionSession pushPublishSesListener = null;
					if (pushPublishImpl instanceof PushPublishRTMP) {
						netConnection = ((PushPublishRTMP) pushPublishImpl).getNetConnection();
						if (netConnection != null)
							pushPublishSesListener = ((PushPublishRTMP) pushPublishImpl).getSessionHolderByNetConnection(netConnection);
					}
					if (netConnection == null || pushPublishSesListener.getSession() == null)
						continue;
					
					int clientProtocol = netConnection.getProtocol();
					boolean clientProtocolEncrypted = false;
					boolean clientProtocolSSL = netConnection.isSSL();
					int usageIndex = -1;
					int usagePublishingIndex = -1;
					int usagePlayingIndex = -1;					
					if (clientProtocol == 4) {
						if (clientProtocolSSL) {
							usageIndex = 14;
							usagePublishingIndex = 41;
							usagePlayingIndex = 42;
						}
						else if (clientProtocolEncrypted) {
							usageIndex = 13;
							usagePublishingIndex = 39;
							usagePlayingIndex = 40;
						}
						else {
							usageIndex = 12;
							usagePublishingIndex = 37;
							usagePlayingIndex = 38;
						}
					}
					else if (clientProtocol == 1) {
						if (clientProtocolSSL) {
							usageIndex = 2;
							usagePublishingIndex = 25;
							usagePlayingIndex = 26;
						}
						else if (clientProtocolEncrypted) {
							usageIndex = 4;
							usagePublishingIndex = 29;
							usagePlayingIndex = 30;
						}
						else {
							usageIndex  = 0;
							usagePublishingIndex = 21;
							usagePlayingIndex = 22;
						}
					}
					else if (clientProtocol == 3) {
						if (clientProtocolSSL) {
							usageIndex = 3;
							usagePublishingIndex = 27;
							usagePlayingIndex = 28;
						}
						else if (clientProtocolEncrypted) {
							usageIndex  = 5;
							usagePublishingIndex = 31;
							usagePlayingIndex = 32;
						}
						else {
							usageIndex  = 1;
							usagePublishingIndex = 23;
							usagePlayingIndex = 24;
						}
					}
					
					if (usageIndex >= 0) {
						usageArr[usageIndex] = true;
					}
					
					if (usagePlayingIndex > 0) {
						usageArr[usagePlayingIndex] = true;
					}
				}
			}
		} catch (Exception ex) {}

		try {
			// A media cache holding at least one item sets 20.
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			if (mediaCache != null && mediaCache.getItemCount() > 0) {
				usageArr[20] = true;
			}
		} catch (Exception ex) {}		

		String[] httpStreamerList = new String[] {JSON.concat("", 17 * 3), Base64.indexOf(19 * 51, ""), Base64.indexOf(63 * 37, ""), Base64.indexOf(-7 - 9, "")};
		int[] httpStreamerUsageIndex = new int[] {};
 		try {
 			IVHost vhost = getVHost();
 			for (int i=0;i<httpStreamerUsageIndex.length;i++) {
 				try {
 					HTTPStreamerList streamerList = vhost.getHTTPStreamerList();
 					if (streamerList.containsHTTPStreamerDef(httpStreamerList[i])) {
 						IHTTPStreamerApplicationContext httpStreamerAttached = getHTTPStreamerApplicationContext(httpStreamerList[i], true);
 						if (httpStreamerAttached != null && httpStreamerAttached.isHTTPOriginOn()) {
 							usageArr[httpStreamerUsageIndex[i]] = true;
 						}
 					}
 				} catch (Exception ex) {}
 			}
		} catch (Exception ex) {}

		// Any RTP session sets 6. Sessions with an RTSP stream whose mode is not 0 set one flag
		// from a pair: 46/47 for pull, 35/36 for RTSP, 33/34 otherwise, the first of each pair
		// when the mode is 2. An exception on one session skips only that session.
		try {
			clientsLock.readLock().lock();
			try {
				if (rtpSessions.size() > 0) {
					usageArr[6] = true;
					for (RTPSession rtpSession : rtpSessions) {
						try {
							RTPStream rtspStream = rtpSession.getRTSPStream();
							if (rtspStream == null)
								continue;
	
							int protocol = rtspStream.getMode();
							if (protocol == 0)
								continue;
	
							boolean isRTSP = rtspStream.isRTSP();
							
							if (rtspStream.isRTSPPull()) {
								if (protocol == 2) {
									usageArr[46] = true;
								}
								else {
									usageArr[47] = true;
								}
							}
							else if (isRTSP) {
								if (protocol == 2) {
									usageArr[35] = true;
								}
								else {
									usageArr[36] = true;
								}
							}
							else {
								if (protocol == 2) {
									usageArr[33] = true;
								}
								else {
									usageArr[34] = true;
								}
							}
								
						} catch (Exception ex) {}
					}
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 38 - -47), ex);
			} finally {
				clientsLock.readLock().unlock();
			}		
		} catch (Exception ex) {}

		try {
			clientsLock.readLock().lock();
			try {
				// HTTP-streamer protocols 0 to 4 with at least one session set flags 8, 7, 9, 11
				// and 10; slots 5 to 7 set nothing.
				for (int protocol = 0; protocol < httpStreamerSessionsByProtocol.length; protocol++) {
					if (httpStreamerSessionsByProtocol[protocol] == null || httpStreamerSessionsByProtocol[protocol].size() <= 0) {
						continue;
					}
					switch (protocol) {
					case 0:
						usageArr[8] = true;
						break;
					case 1:
						usageArr[7] = true;
						break;
					case 2:
						usageArr[9] = true;
						break;
					case 3:
						usageArr[11] = true;
						break;
					case 4:
						usageArr[10] = true;
						break;
					}
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 5 * 55), ex);
			} finally {
				clientsLock.readLock().unlock();
			}
		} catch (Exception ex) {}
		
	}

	public boolean isDebugAppTimeout() {
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout) {
		this.debugAppTimeout = debugAppTimeout;
	}
	
	/**
	 * Returns the live filter list, so callers add or remove filters through it directly.
	 */
	public List<MediaCacheSourceFilter> getMediaCacheFilters() {
		return mediaCacheFilters;
	}
	
	/**
	 * Deny by default: an empty filter list allows nothing, and the first matching filter allows
	 * the URI.
	 */
	public boolean isMediaCacheSourceAllowed(String uri) {
		boolean isAllowed = false;
		
		for (MediaCacheSourceFilter filter : mediaCacheFilters) {
			if (filter.isMatch(uri)) {
				isAllowed = true;
				break;
			}
		}
		
		return isAllowed;
	}

	/**
	 * Null rather than empty when the stream has no sessions; otherwise a copy taken under
	 * pushPublishLock.
	 */
	public List<IPushPublishSession> getPushPublishSessions(IMediaStream stream) {
		List<IPushPublishSession> list = null;
		synchronized (pushPublishLock) {
			List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
			if(sessions != null)
			{
				list = new ArrayList<IPushPublishSession>();
				list.addAll(sessions);
			}
		}

		return list;
	}

	public int getPushPublishSessionCount() {
		synchronized (pushPublishLock) {
			return pushPublishSessions.size();
		}
	}

	@Override
	public List<IPushPublishSession> getPushPublishSessions() {
		List<IPushPublishSession> list = null;
		synchronized (pushPublishLock) {
			if(pushPublishSessions.size() > 0)
			{
				list = new ArrayList<IPushPublishSession>();
				list.addAll(pushPublishSessions);				
			}
		}

		return list;
	}

	@Override
	public void addPushPublishSession(IMediaStream stream, IPushPublishSession session) {
		synchronized (pushPublishLock) {
			List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
			if(sessions == null)
			{
				sessions = new ArrayList<IPushPublishSession>();
				pushPublishSessionsByStream.put(stream, sessions);
			}

			sessions.add(session);
			pushPublishSessions.add(session);
			
		}
	}

	@Override
	public void removePushPublishSession(IMediaStream stream, IPushPublishSession session) {
		synchronized (pushPublishLock) {
			if(stream == null)
				stream = session.getStream();
			List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
			if(sessions != null)
			{
				sessions.remove(session);
				if(sessions.size() <= 0)
					pushPublishSessionsByStream.remove(stream);
			}
			pushPublishSessions.remove(session);
		}
	}

	@Override
	public void removePushPublishSessions(IMediaStream stream) {
		synchronized (pushPublishLock) {
			List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
			if(sessions != null)
			{
				pushPublishSessions.removeAll(sessions);
			}
			pushPublishSessionsByStream.remove(stream);
		}
	}

	@Override
	public void addPushPublishSessionListener(IPushPublishSessionNotify listener) {
		synchronized (pushPublishSessionListeners) {
			pushPublishSessionListeners.add(listener);
		}
	}

	@Override
	public void removePushPublishSessionListener(IPushPublishSessionNotify listener) {
		synchronized (pushPublishSessionListeners) {
			pushPublishSessionListeners.remove(listener);
		}
	}

	@Override
	public void notifyPushPublishSessionCreate(String destinationId, IMediaStream stream, IPushPublishSession pushPublishSession) {
		List<IPushPublishSessionNotify> listeners = null;
		synchronized (pushPublishSessionListeners) {
			if(pushPublishSessionListeners.size() > 0)
			{
				listeners = new ArrayList<IPushPublishSessionNotify>();
				listeners.addAll(pushPublishSessionListeners);
			}
		}

		if(listeners != null)
			for (IPushPublishSessionNotify listener : listeners) {
				try {
					listener.onPushPublishSessionCreate(destinationId, stream, pushPublishSession);
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 12 + 74), ex);
				}
			}
	}

	@Override
	public void notifyPushPublishSessionDestroy(String destinationId, IMediaStream stream, IPushPublishSession pushPublishSession) {
		List<IPushPublishSessionNotify> listeners = null;
		synchronized (pushPublishSessionListeners) {
			if(pushPublishSessionListeners.size() > 0)			
			{
				listeners = new ArrayList<IPushPublishSessionNotify>();
				listeners.addAll(pushPublishSessionListeners);
			}
		}
		
		if(listeners != null)
			for (IPushPublishSessionNotify listener : listeners) {
				try {
					listener.onPushPublishSessionDestroy(destinationId, stream, pushPublishSession);
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(27 - -60, ""), ex);
				}
			}
	}

	/**
	 * Fixed by the constructor from the stream type definition; nothing here changes it
	 * afterwards.
	 */
	public boolean isLive() {
		return live;
	}

	/**
	 * Returns the session currently mapped to the name, or null.
	 */
	public ISourceControlSession getSourceControlSession(String streamName) {
		ISourceControlSession session = null;
		synchronized (sourceControlLock) {
			session = sourceControlSessionsByName.get(streamName);
		}
		return session;
	}

	public int getSourceControlSessionCount() {
		synchronized (sourceControlLock) {
			return sourceControlSessions.size();
		}
	}

	/**
	 * Null rather than an empty list when there are no sessions; otherwise a copy.
	 */
	@Override
	public List<ISourceControlSession> getSourceControlSessions() {
		List<ISourceControlSession> list = null;
		synchronized (sourceControlLock) {
			if(sourceControlSessions.size() > 0)
			{
				list = new ArrayList<ISourceControlSession>();
				list.addAll(sourceControlSessions);				
			}
		}

		return list;
	}

	@Override
	public void addSourceControlSession(String streamName, ISourceControlSession session) {
		synchronized (sourceControlLock) {
			sourceControlSessionsByName.put(streamName, session);
			sourceControlSessions.add(session);
		}
	}

	@Override
	public void removeSourceControlSession(String streamName) {
		synchronized (sourceControlLock) {
			ISourceControlSession session = sourceControlSessionsByName.get(streamName);
			if(session != null)
			{
				sourceControlSessions.remove(session);				
			}
			sourceControlSessionsByName.remove(streamName);
		}
	}

	@Override
	public void addSourceControlSessionListener(ISourceControlSessionNotify listener) {
		synchronized (sourceControlSessionListeners) {
			sourceControlSessionListeners.add(listener);
		}
	}

	@Override
	public void removeSourceControlSessionListener(ISourceControlSessionNotify listener) {
		synchronized (sourceControlSessionListeners) {
			sourceControlSessionListeners.remove(listener);
		}
	}

	@Override
	public void notifySourceControlSessionCreate(String destinationId, ISourceControlSession sourceControlSession) {
		List<ISourceControlSessionNotify> listeners = null;
		synchronized (sourceControlSessionListeners) {
			if(sourceControlSessionListeners.size() > 0)
			{
				listeners = new ArrayList<ISourceControlSessionNotify>();
				listeners.addAll(sourceControlSessionListeners);
			}
		}

		if(listeners != null)
			for (ISourceControlSessionNotify listener : listeners) {
				try {
					listener.onSourceControlSessionCreate(destinationId, sourceControlSession);
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(1335 / 205, ""), ex);
				}
			}
	}

	@Override
	public void notifySourceControlSessionDestroy(String destinationId, ISourceControlSession sourceControlSession) {
		List<ISourceControlSessionNotify> listeners = null;
		synchronized (sourceControlSessionListeners) {
			if(sourceControlSessionListeners.size() > 0)			
			{
				listeners = new ArrayList<ISourceControlSessionNotify>();
				listeners.addAll(sourceControlSessionListeners);
			}
		}
		
		if(listeners != null)
			for (ISourceControlSessionNotify listener : listeners) {
				try {
					listener.onSourceControlSessionDestroy(destinationId, sourceControlSession);
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(197 / 31, ""), ex);
				}
			}
	}
}
