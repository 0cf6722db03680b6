/*
 * Declares the contract for a virtual host: access to its clients, applications, thread pools,
 * host ports, idle workers and the per-host streaming lists, contexts and managers. Tuning values
 * such as timeouts, pool sizes, idle frequencies and path length limits come as get/set pairs. It
 * also holds shared constants: indices into licensing and protocol counter arrays, video, audio
 * and stream codec ids, file format ids and RTMP message content types. The interface carries no
 * behavior of its own. Lifecycle entry points are init, which takes the host name, and shutdown,
 * with shutdownApplication and the host port calls acting on parts of the host.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.pushpublish.manager.IPushPublishManager;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.webrtc.tcpsession.IWebRTCTCPSessionFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerContext;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost {
	/**
	 * Like the other int, byte and String constants here, this is a compile-time constant that the
	 * compiler copies into calling classes, so changing any such value needs those callers
	 * recompiled as well.
	 */
	public static final String VHOST_DEFAULT = "_defaultVHost_";

	/*
	 * Licensing Counters
	 */
	public static final int LICENSECOUNTER_PUBLISHER = 0;
	/**
	 * Licensing counter indices run from 0 to 19 with no gaps, so an int array of length
	 * LICENSECOUNTER_TOTAL has exactly one slot for each of them.
	 */
	public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	public static final int LICENSECOUNTER_NDVR = 3;
	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;

	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;

	/**
	 * Holds 20, one past the last index 19; it is a count rather than a counter, and it has to
	 * grow whenever a new index is added after 19.
	 */
	public static final int LICENSECOUNTER_TOTAL = 20;
	
	/**
	 * Groups the six DRM indices 4, 5, 6, 7, 9 and 10 and skips 8,
	 * LICENSECOUNTER_PUBLISHERTRANSCODER, so a loop over this array visits exactly those six slots
	 * of a licensing counter array.
	 */
	public static final int[] LICENSECOUNTERS_DRM = { LICENSECOUNTER_DRM_EZDRM_LIVE,
													  LICENSECOUNTER_DRM_EZDRM_VOD,
													  LICENSECOUNTER_DRM_VERIMATRIX_LIVE,
													  LICENSECOUNTER_DRM_VERIMATRIX_VOD,
													  LICENSECOUNTER_DRM_BUYDRM_LIVE,
													  LICENSECOUNTER_DRM_BUYDRM_VOD };	
	
	/*
	 * Protocol counters
	 */
	public static final int COUNTER_RTMP = 0;
	/**
	 * Protocol counter indices are contiguous from 0 to 8, and COUNTER_TOTAL (9) is the array
	 * length that covers all of them.
	 */
	public static final int COUNTER_RTP = 1;
	public static final int COUNTER_HTTPCUPERTINO = 2;
	public static final int COUNTER_HTTPSMOOTH = 3;
	public static final int COUNTER_HTTPSANJOSE = 4;
	public static final int COUNTER_HTTPWEBM = 5;
	public static final int COUNTER_HTTPMPEGDASH = 6;
	public static final int COUNTER_HTTPDVRCHUNKS = 7;
	public static final int COUNTER_HTTPTS = 8;
	public static final int COUNTER_TOTAL = 9;
	
	/*
	 * Codecs
	 */
	public static final int CODEC_VIDEO_UNKNOWN = -1;
	/**
	 * Video codec ids start at 2 after UNKNOWN at -1; the values 0 and 1 are not assigned in this
	 * list.
	 */
	public static final int CODEC_VIDEO_SPARK = 2;
	public static final int CODEC_VIDEO_SCREEN = 3;
	public static final int CODEC_VIDEO_VP6 = 4;
	public static final int CODEC_VIDEO_VP6A = 5;
	public static final int CODEC_VIDEO_SCREEN2 = 6;
	public static final int CODEC_VIDEO_H264 = 7;
	/**
	 * VPX and VP8 share the value 8, so code holding 8 cannot tell which name was meant. The
	 * version constants below, 8 for VP8 and 9 for VP9, are a separate set that reuses the same
	 * numbers.
	 */
	public static final int CODEC_VIDEO_VPX = 8;
	public static final int CODEC_VIDEO_VP8 = 8;
	public static final int CODEC_VIDEO_H263 = 9;
	public static final int CODEC_VIDEO_MPEG4 = 10;
	public static final int CODEC_VIDEO_MPEG2 = 11;
	public static final int CODEC_VIDEO_H265 = 12;

	public static final int CODEC_VIDEO_VERSION_VPX_VP8 = 8;
	public static final int CODEC_VIDEO_VERSION_VPX_VP9 = 9;

	public static final int CODEC_AUDIO_UNKNOWN = -1;
	public static final int CODEC_AUDIO_PCM_BE = 0;
	/**
	 * PCM_SWF and AC3 share 1, and RESERVED and VORBIS below share 9, with the trailing comments
	 * tying each name to a container. Java rejects duplicate case labels, so a switch can name
	 * only one constant of each pair.
	 */
	public static final int CODEC_AUDIO_PCM_SWF = 1;						// AS2
	public static final int CODEC_AUDIO_AC3 = 1;							// MP4
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_PCM_LE = 3;
	public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
	public static final int CODEC_AUDIO_NELLYMOSER = 6;
	public static final int CODEC_AUDIO_G711_ALAW = 7;
	public static final int CODEC_AUDIO_G711_MULAW = 8;
	public static final int CODEC_AUDIO_RESERVED = 9;						// MP4
	public static final int CODEC_AUDIO_VORBIS = 9;							// FLV
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_AUDIO_SPEEX = 11;
	public static final int CODEC_AUDIO_OPUS = 12;							// MP4
	/**
	 * Audio ids 13 and 14 are not assigned, so MP3_8 at 15 leaves a gap, and a range check from 0
	 * to 15 would also accept two unnamed values.
	 */
	public static final int CODEC_AUDIO_MP3_8 = 15;

	public static final int CODEC_STREAM_UNKNOWN = -1;
	public static final int CODEC_STREAM_MP2T = 0;

	/**
	 * File format ids skip 0: FLV is 1, MP4 is 2 and unknown is -1.
	 */
	public static final int FILEFORMAT_UNKNOWN = -1;
	public static final int FILEFORMAT_FLV = 1;
	public static final int FILEFORMAT_MP4 = 2;

	/*
	 * RTMP contentTypes
	 */
	public final static byte CONTENTTYPE_UKNOWN = 0x00;
	/**
	 * RTMP message type ids, held as bytes. The values 0x02 and 0x07 have no name here.
	 */
	public final static byte CONTENTTYPE_SETCHUNKSIZE = 0x01;
	public final static byte CONTENTTYPE_WATCHDOG = 0x03;
	public final static byte CONTENTTYPE_BUFFERSIZE = 0x04;
	public final static byte CONTENTTYPE_ACKBANDWIDTH = 0x05;
	public final static byte CONTENTTYPE_SETBANDWIDTH = 0x06;
	
	public final static byte CONTENTTYPE_AUDIO = 0x08;
	public final static byte CONTENTTYPE_VIDEO = 0x09;

	/**
	 * Each unsuffixed name equals its 0 variant, and each AMF3 variant sits 3 below it: DATA 0x12
	 * (18) against DATA3 0x0F (15), SHAREDOBJECTS 0x13 (19) against 0x10 (16), and FUNCTION 0x14
	 * (20) against 0x11 (17).
	 */
	public final static byte CONTENTTYPE_DATA = 0x12; // 18 is AMF0
	public final static byte CONTENTTYPE_DATA0 = 0x12; // 18 is AMF0
	public final static byte CONTENTTYPE_DATA3 = 0x0F; // 15 is AMF3
	public final static byte CONTENTTYPE_SHAREDOBJECTS = 0x13; // 19 is AMF0
	public final static byte CONTENTTYPE_SHAREDOBJECTS0 = 0x13; // 19 is AMF0
	public final static byte CONTENTTYPE_SHAREDOBJECTS3 = 0x10; // 16 is AMF3
	public final static byte CONTENTTYPE_FUNCTION = 0x14; // 20 is AMF0
	public final static byte CONTENTTYPE_FUNCTION0 = 0x14; // 20 is AMF0
	public final static byte CONTENTTYPE_MEDIACHUNK = 0x16;
	public final static byte CONTENTTYPE_FUNCTION3 = 0x11; // 17 is AMF3

	/**
	 * 127 is Byte.MAX_VALUE, the largest value a signed byte can hold, and it sits far above the
	 * other content types.
	 */
	public final static byte CONTENTTYPE_PLAYCALLBACK = 127;

	/*
	 * Acceptors names
	 */
	public static final String ACCEPTORS_ACCEPTOR = "acceptor";
	public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";

	/*
	 * Other
	 */
	public static final int DEFAULT_WEBRTC_IDLEFREQUENCY = 25;

	// Public APIs
	/**
	 * Initialization method.
	 * @param vhostName
	 */
	public void init(String vhostName);

	/**
	 * Shutdown
	 */
	public void shutdown();

	/**
	 * See com.lanteza.wms.vhost.StreamList and com.lanteza.wms.vhost.StreamItem to see info
	 * on the streamtypes
	 * @return List of possible streamTypes that can be associated with an Application and its Streams
	 */
	public StreamList getStreamTypes();

	/**
	 * Returns the value of a virtual host property
	 * @param key
	 */
	public String getProperty(String key);

	/**
	 * Returns the timeout interval for clients. If the
	 * client does not interact with the server in the timeout
	 * interval, a disconnect is generated.
	 * @return client timeout in milliseconds
	 * @see com.lanteza.wms.vhost.IVHost#setClientTimeout(int)
	 */
	public int getClientTimeout();

	/**
	 * Fetches the next available NetConnection Identifer
	 */
	public int getNextNetConnectionId();
	
	/**
	 * Find the client
	 * @param Id
	 */
	public IClient getClient(int Id);

	/**
	 * Find the client
	 * @param Id
	 */
	public IClient getClient(int Id, boolean threadSafe);

	/**
	 * Removes a client from the queue
	 * @param clientId
	 */
	public void removeClient(int clientId);

	/**
	 * Kill a client
	 * @param Id
	 */
	public void killClient(int Id);

	/**
	 * Selects the session by a client IP string, unlike killClient, which takes an int id.
	 */
	public void killRTSPSession(String clientIp);

	/**
	 * Finds the application listed
	 * @param applicationName Name of application to find
	 * @return The application or null if not found
	 */
	public IApplication getApplication(String applicationName);

	/**
	 * Determines if the application is loaded
	 * @param applicationName
	 */
	public boolean isApplicationLoaded(String applicationName);

	/**
	 * @return The "home" path of the virtual host
	 */
	public String getHomePath();

	/**
	 * @return List of properties held by this virtual host
	 */
	public WMSProperties getProperties();

	/**
	 * A second WMSProperties set, kept apart from the one getProperties returns.
	 */
	public WMSProperties getManagerProperties();

	/**
	 * Sizes for the transport, handler and file IO pools. ThreadPool.init fixes a pool's size
	 * once, setting both core and maximum size to the value it is given.
	 */
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public int getFileIOPoolSize();
	public void setFileIOPoolSize(int fileIOPoolSize);


	/**
	 * Takes milliseconds, the unit documented on getClientTimeout.
	 */
	public void setClientTimeout(int clientTimeout);

	public HostPortList getHostPortsList();

	/**
	 * Three ThreadPool getters follow: general, transport and handler. A ThreadPool is a
	 * fixed-size executor that stops taking tasks once terminate has run.
	 */
	@NoMBean
	public ThreadPool getThreadPool();
	
	@NoMBean
	public ThreadPool getTransportThreadPool();

	@NoMBean
	public ThreadPool getHandlerThreadPool();

	public String getName();

	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort);

	public int getClientCount();

	public int getNetConnectionProcessorCount();
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount);

	/**
	 * Listeners come in add/remove pairs, both here and for acceptors and idle workers.
	 */
	public void addApplicationListener(IApplicationNotify applicationNotifyListener);
	public void removeApplicationListener(IApplicationNotify applicationNotifyListener);
	
	public void addAcceptorListener(IAcceptorNotify acceptorNotifyListener);
	public void removeAcceptorListener(IAcceptorNotify acceptorNotifyListener);
	
	public IOScheduler getIOScheduler();

	public IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * The no-argument form returns a single counter, while this overload takes a protocolid; the
	 * Protocol counters block above defines ids 0 to 8.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int protocolid);

	public ConnectionCounter getConnectionCounter();

	/**
	 * The overall counter is a ConnectionCounter, but the per-protocol one is a
	 * ConnectionCounterSimple, so the two overloads return different types.
	 */
	public ConnectionCounterSimple getConnectionCounter(int protocolid);

	public String getDateStarted();

	public String getTimeRunning();

	/**
	 * Uptime is offered both as a String and as seconds in a double.
	 */
	public double getTimeRunningSeconds();

	public int getConnectionLimit();

	public MediaReaderList getMediaReaders();

	public MediaWriterList getMediaWriters();

	/**
	 * Both tag maps are raw Map types, so their keys and values come back as Object and need a
	 * cast.
	 */
	public Map getMp3TagMap();

	public Map getMp4TagMap();
	
	CEACaptionConversionContext getCEACaptionConversionContext();

	public void updateLoggingDuration();

	public int getApplicationTimeout();
	public void setApplicationTimeout(int applicationTimeout);

	public int getPingTimeout();
	public void setPingTimeout(int pingTimeout);


	
	public int getValidationFrequency();
	public void setValidationFrequency(int validationFrequency);
	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
	public int getMaximumPendingReadBytes();
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);
	public int getMaximumSetBufferTime();
	public void setMaximumSetBufferTime(int maximumSetBufferTime);

	public WMSReadWriteLock getApplicationLock();

	public int getClientIdleFrequency();
	public void setClientIdleFrequency(int clientIdleFrequency);

	public int getRTPIdleFrequency();
	public void setRTPIdleFrequency(int rtpIdleFrequency);

	public int getWebRTCIdleFrequency();
	public void setWebRTCIdleFrequency(int webrtcIdleFrequency);
	
	public int getNetConnectionIdleFrequency();
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);

	public int getIdleCheckFrequency();
	public void setIdleCheckFrequency(int idleCheckFrequency);
	public int getIdleWorkerCount();
	public void setIdleWorkerCount(int idleWorkerCount);
	public int getKeepAliveTimeout();
	public void setKeepAliveTimeout(int keepAliveTimeout);

	public void addIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify);
	public void removeIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify);

	public HostPortConfig getNetConnectionHostPortConfig();
	
	public MediaCasterSettings getMediaCasterSettings();

	public MediaCasterList getMediaCasterList();

	/**
	 * List the Applications that have been configured
	 * @return List of Applications
	 */
	public List getApplicationNames();

	/**
	 * List the Application folders that have been configured
	 * @return List of Applications
	 */
	public List getApplicationFolderNames();

	public boolean applicationExists(String name);

	/**
	 * @return RTPContext
	 */
	public RTPContext getRTPContext();

	public HTTPStreamerContext getHTTPStreamerContext();

	/**
	 * Incoming and outgoing RTP datagram settings are held as two separate RTPUDPDatagramConfig
	 * objects.
	 */
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();

	public AuthenticationList getAuthenticationList();

	/**
	 * Sets how long to wait after last connect before allowing shutdown
	 * @param idleMinimumWaitTime
	 */
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);

	public int getIdleMinimumWaitTime();

	public IdleWorkersUtil getIdleWorkers();

	/**
	 * Is the server shutting down?
	 */
	public boolean isShuttingDown();
	/**
	 * Sets the flag that isShuttingDown reads.
	 */
	public void setShuttingDown(boolean isShuttingDown);

	/**
	 * Pass a client to the correct application.
	 */
	public void reparentClient(IClient client);
	
	/**
	 * Returns properties used for dynamic method access
	 */
	public Properties getDynamicLogProperties();
	/**
	 * Sets properties for use in dynamic method access
	 */
	public void setDynamicLogProperties(Properties dynamicLogProperties);

	/**
	 * The two-argument overload takes killConnections explicitly; this one leaves that choice to
	 * the implementation.
	 */
	public void shutdownApplication(String applicationName);
	
	public void shutdownApplication(String applicationName, boolean killConnections);
	
	/**
	 * unbindAllHostPorts and suspendAllHostPorts act on every host port, while closeHostPort acts
	 * on one, with an unbindOnly flag; isSuspended reports the suspended state.
	 */
	public void unbindAllHostPorts();
	
	public void suspendAllHostPorts();
	
	public void closeHostPort(HostPort hostPort, boolean unbindOnly);
	
	public boolean isSuspended();
	
	/**
	 * Each pair takes an application name and an optional instance name, and both return a
	 * boolean.
	 */
	public boolean touchApplicationInstance(String applicationName);
	public boolean touchApplicationInstance(String applicationName, String applicationInstance);
	public boolean startApplicationInstance(String applicationName);
	public boolean startApplicationInstance(String applicationName, String applicationInstance);

	public UDPTransportManager getUDPTransportManager();

	public HTTPStreamerList getHTTPStreamerList();

	/**
	 * Adapters are stored and looked up by a String adapterId, and getHTTPStreamerAdapterIDs lists
	 * those ids.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId);
	
	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter);

	public List<String> getHTTPStreamerAdapterIDs();

	public LiveStreamPacketizerList getLiveStreamPacketizerList();

	public LiveStreamTranscoderList getLiveStreamTranscoderList();

	public TimedTextProviderConfiguration getTimedTextProviderConfig();

	/**
	 * Startup streams are StartupStream entries, each holding an application name, a media caster
	 * type and a stream name. The isStartStarupStreams pair holds a flag, startStartupStreams and
	 * stopStartupStreams act on the list, and getStartupStreamsDelayTime carries a delay.
	 */
	public List<StartupStream> getStartupStreams();

	public void addStartupStream(StartupStream startupStream);

	public boolean isStartStarupStreams();

	void setStartStarupStreams(boolean startStarupStreams);
	
	void startStartupStreams();
	
	void stopStartupStreams();
	
	DvrRecorderList getDvrRecorderList();
	
	DvrStoreList getDvrStoreList();

	ILiveStreamRecordManager getLiveStreamRecordManager();

	IPushPublishManager getPushPublishManager();

	public int getMediaReaderContentType(String streamName);

	/**
	 * Returns nothing, so any result comes back through the caller-supplied boolean array.
	 */
	public void getProtocolUsage(boolean[] protocolUsage);

	public TranscoderVODContext getTranscoderVODContext();

	/**
	 * HTTP streamer and RTSP requests each get a replaceable validator and an int maximum path
	 * length.
	 */
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator();
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerValidator);

	public int getHTTPStreamerMaxPathLen();
	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen);

	public IVHostRTSPRequestValidator getRTSPRequestValidator();
	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator);

	public int getRTSPMaxPathLen();
	public void setRTSPMaxPathLen(int rtspMaxPathLen);

	/**
	 * Returned as a long, unlike the int client and connection counts.
	 */
	public long getLiveStreamTranscoderSessionCount();

	public PushPublishContext getPushPublishContext();

	public int getUnidentifiedSessionTimeout();
	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout);

	public int getStartupStreamsDelayTime();
	public void setStartupStreamsDelayTime(int startupStreamsDelayTime);

	public boolean isWebRTCSessionFactory();
	
	public IWebRTCTCPSessionFactory getWebRTCSessionFactory();
	
	public ThumbnailerContext getThumbnailerContext();
}
