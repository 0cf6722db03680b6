/*
 * Runs one transcoding session for a live stream. init reads tuning settings from the transcoder
 * properties, creates a native instance, and builds encoder and sort-adder workers for each
 * enabled destination, plus shared decoder and scaler workers when some encode needs them. Packets
 * enter through handlePacket and handleOnMetadata, which initialise destinations once, set the
 * frame-skip level from a PID controller fed by the session video's decoder buffer fetcher, poll
 * overlay files, record source codecs and bitrates, and pass media to the decoder workers and data
 * to the data encoders. The shared lock object guards the bitrate, codec, counter and activity
 * fields, and each worker or destination map is synchronized on itself in its accessors. shutdown
 * comes last: it stops the controller, the sorter, the destinations and the workers, then destroys
 * the native instance at once or from a background thread after lingering workers stop.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.util.PIDController;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureManager;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureSessionInfo;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Construction only stores the native session and, in some constructors, the owning transcoder;
 * nothing runs until init is called with a stream definition.
 */
public class TranscoderSession
{
	// Behind filter states
    public static final int BEHINDFILTER_VIDEO_ALL = 0;
    /**
     * The video filter states rise in strength from 0 to 4. mapMVToTranscoderState picks one, and
     * updateBehindFilter turns it into a skip count or a key-frame-only decoder filter.
     */
    public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
    public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
    public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
    public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
    /**
     * These values are kept only for compatibility. behindAudioFilterToString is the only code
     * here that still reads the audio ones.
     */
    @Deprecated
    public static final int BEHINDFILTER_VIDEO_OFF = 255;
    @Deprecated
    public static final int BEHINDFILTER_AUDIO_ALL = 0;
    @Deprecated
    public static final int BEHINDFILTER_AUDIO_OFF = 255;	
	
    // Transcoder Count Types
    public static final int TRANSCODERCOUNT_AUDIO = 0;
    /**
     * These are the indexes into the array returned by getEncoderCounts. TRANSCODERCOUNT_TOTAL is
     * the array length, not a slot.
     */
    public static final int TRANSCODERCOUNT_VIDEO = 1;
    public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
    public static final int TRANSCODERCOUNT_TOTAL = 3;		// size of the encoder count array
    
    /**
     * Holds the current behind filter state of the transcoder session
     *
     */
    public class TranscocderSesssionBehindData
    {
    	/**
    	 * getBehindData fills only videoFilter, so these deprecated fields keep their defaults in
    	 * every returned object.
    	 */
    	@Deprecated	// don't use
    	public long offset = 0L;
    	public int videoFilter = BEHINDFILTER_VIDEO_ALL;
    	@Deprecated // don't use
    	public int audioFilter = BEHINDFILTER_AUDIO_ALL;	
    }
	
	// thread handling
    private Object lock  = new Object();
	private int waitForShutdownTimeout = 3000;	// timeout for waiting for workers to shutdown (in msec)
	
	private int delayedShutdownTimeout = 120000;	// timeout for waiting for workers to finish after a shutdown has been issued
	
	// Native Transcoder Session
	private ITranscoderSessionNative nativeSession = null;
	/**
	 * The owning transcoder. Context strings, properties, buffer counts and the notify callbacks
	 * all come from it, so most methods fail if it is still null.
	 */
	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Native instance handle returned by createInstance. Zero means there is no instance, and
	 * shutdown or the delayed thread reset it to zero after destroyInstance so it is not destroyed
	 * twice.
	 */
	private long nativeObj = 0;
	
	// Transcoder Stream Data
	private TranscoderStream transcoderStream = null;

	// Transcoder Workers
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	/**
	 * The scaler is created only together with the video decoder, so both are null or both exist
	 * after init.
	 */
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;

	/**
	 * This map is linked, so video encoders are iterated in the order their destinations were
	 * added. The audio, data and sort-adder maps are plain hash maps with no order.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new LinkedHashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
	
	// Session Screen Data
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	/**
	 * These three per-media session objects are created with the instance. That lets init register
	 * encode sessions on them and lets the PID controller take the decoder buffer fetcher from
	 * sessionVideo before any packet arrives.
	 */
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(this);
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio(this);
	private TranscoderSessionData sessionData = new TranscoderSessionData(this);

	// misc settings
	private boolean metadataPending = true;
	
	// Packet Ordering & Submission
	private TranscoderPacketSorterSession packetSorter = null;

	private int decoderVideoPendingFrameMax = 150;		// max number of waiting video frames in decoder
	private int encoderVideoZeroLengthFrameMax = 150;		// max number of waiting zero length video frames
	
	// behind filter tweaks
	private int instrumentationLevel = 0;
	/**
	 * These are the PID defaults, each replaceable from properties in init. They are used only
	 * when the behind filter is enabled.
	 */
	private float pidSetPoint = 0.0f;
	private float pidPGain = 1.0f;
	private float pidIGain = 0.0f;
	private float pidDGain = 100.0f;
	private long pidSampleWindow = 100L;
	
	/**
	 * Package-private so other transcoder classes can read it. The default of 7200 gives behind
	 * thresholds of -151.2, -208.8, -288 and -388.8, derived in init.
	 */
	int maxPacketsWaiting = 7200;
	/**
	 * These thresholds are negative bounds on the PID manipulated variable. They must stay in
	 * falling order (1 > 2 > 3 > 4) because mapMVToTranscoderState tests the most negative one
	 * first.
	 */
	private float behindThreshold1 = 0.0f;
	private float behindThreshold2 = 0.0f;
	private float behindThreshold3 = 0.0f;
	private float behindThreshold4 = 0.0f;
	
	// disable the behind filtering logic
	private boolean behindFilterDisabled = false; 	
	
	// overlays
	private int overlayCheckFrequency = 750;		// Check if overlays have been modified every 750 milliseconds
	/**
	 * The value -1 marks that no overlay check has happened yet. The first check only stamps the
	 * time, because loadOverlays in init has already loaded the images.
	 */
	private long lastOverlayCheck = -1L;

	// bitrate calculation data
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();	
	
	/**
	 * The filter state currently applied. updateBehindFilter compares the new state against it, so
	 * the encoders are reconfigured and the change logged only on a transition.
	 */
	int behindVideoState = BEHINDFILTER_VIDEO_ALL;
	
	/**
	 * -1 with the matching available flag false means the bitrate is not yet known. Both fields
	 * are read and written under lock, and the first source to provide a value wins.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	// codec types
	private int sourceAudioCodec = -1;
	/**
	 * Codec ids start at -1 (unknown). handlePacket records each one once, from the published
	 * stream value or from the first packet of that type.
	 */
	private int sourceVideoCodec = -1;
	
	/**
	 * These flags let checkPacketCodec log an unsupported codec at most once per session for each
	 * media type.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	
	// map that holds map id to context strings to use in log statements
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	// active tracking variables
	private long mediaPacketsAudioProcessed = 0;
	/**
	 * These counters grow only for packets actually handed to a decoder worker. They are guarded
	 * by lock.
	 */
	private long mediaPacketsVideoProcessed = 0;
	/**
	 * The wall-clock time of the last media packet given to a decoder worker, or -1 if none yet.
	 * isSessionActive depends on this.
	 */
	private long mediaPacketsLastReceived = -1;
	/**
	 * Milliseconds after the last media packet during which isSessionActive still reports true.
	 */
	private long sessionActiveTimeout = 500;
	
	// log overlay update checks
	private boolean logOverlayUpdates = false;

	// scaling options
	private boolean logScaleTime = false;

	// PID
	PIDController pidController = null;

	/**
	 * Background thread started by shutdown when some workers are still running after the normal
	 * wait. It polls them every 250 ms for up to delayedShutdownTimeout and destroys the native
	 * instance only if all of them stop.
	 */
	class DelayedTranscoderShutdown extends Thread
	{
		/**
		 * The list of workers still running, handed over by shutdown. The thread removes entries
		 * as it destroys them, so its size is the number still outstanding.
		 */
		List<ITranscoderWorker> workersRunningAfterShutdown = null;
		/**
		 * A default context is set here, but shutdown overwrites it with the application context
		 * plus stream name before starting the thread.
		 */
		String contextString;
		
		DelayedTranscoderShutdown()
		{
			int divisor = 570 / 131;
			int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
			contextString = LiveStreamTranscoderActionNotifyBase$1.concat(divisor,
					seed * 5 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 23));
		}
		
		@Override
		public void run()
		{
			// The timeout is measured from when the thread starts, not from when shutdown began.
			// Workers can therefore run for waitForShutdownTimeout plus delayedShutdownTimeout in
			// total.
			long startTime = System.currentTimeMillis();
			long currentTime = 0;
			while (true)
			{
				// Iterating a copy lets finished workers be removed from the shared list inside
				// the loop without a concurrent modification failure.
				List<ITranscoderWorker> iterate = new ArrayList<ITranscoderWorker>();
				iterate.addAll(workersRunningAfterShutdown);
				
				for (ITranscoderWorker worker : iterate)
				{
					if (!worker.isRunning())
					{
						workersRunningAfterShutdown.remove(worker);
						worker.destroy();
					}
				}
				
				currentTime = System.currentTimeMillis();
				// The loop exits on an empty list or on timeout. With the default 120000 ms and
				// 250 ms sleeps this is at most about 480 polls.
				if (currentTime-startTime > delayedShutdownTimeout || workersRunningAfterShutdown.size()<=0)
					break;
					
				try
				{
					// The sleep is interrupted-safe: any exception is ignored and polling goes on
					// until an exit condition holds.
					Thread.sleep(250);
				}
				catch(Exception ignore){}

			}
			
			// The native instance is destroyed only when no worker remains, so no worker can still
			// be using it when it goes.
			if (workersRunningAfterShutdown.size() <= 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
				String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(9 - -41,
						seed * 4 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(18, "") : "");
				int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.info(prefix+contextString+LiveStreamTranscoderActionNotifyBase$1.concat(-16 - -32,
						seed1 * 4 % seed1 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(121, "")));
				
				try
				{
					// nativeObj is cleared even when it was already zero, so the handle ends up
					// zero on this path. If destroyInstance throws, the clear is skipped and the
					// error is logged.
					if (nativeObj != 0)
						nativeSession.destroyInstance(nativeObj);
					nativeObj = 0;
				}
				catch (Exception e)
				{
					logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					int seed2 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String errorPrefix = LiveStreamTranscoderActionNotifyBase$1.concat(37 + 57,
							seed2 * 2 % seed2 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(41, "") : "");
					int seed3 = LiveStreamTranscoderActionNotifyBase$1.concat();
					logger.error(errorPrefix+contextString+LiveStreamTranscoderActionNotifyBase$1.concat(11 * 21,
							seed3 * 3 % seed3 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(95, "") : ""), e);
				}				
			}			
			else if (currentTime-startTime > delayedShutdownTimeout)
			{
				// On timeout with workers left, the native instance is not destroyed. Only a
				// warning and one line per lingering worker are logged.
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				int divisor = 639 / 196;
				int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
				String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(divisor,
						seed * 3 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 57));
				int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.warn(prefix+contextString+LiveStreamTranscoderActionNotifyBase$1.concat(35 + 41,
						seed1 * 5 % seed1 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 97) : "")+delayedShutdownTimeout);

				// Each worker line uses the worker's own context string, so the log shows exactly
				// which workers never stopped.
				for (ITranscoderWorker worker : workersRunningAfterShutdown)
				{
					logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
					int seed2 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String workerPrefix = LiveStreamTranscoderActionNotifyBase$1.concat(16 + 31,
							seed2 * 5 % seed2 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 82));
					int divisor1 = 498 / 96;
					int seed3 = LiveStreamTranscoderActionNotifyBase$1.concat();
					logger.warn(workerPrefix+contextString+LiveStreamTranscoderActionNotifyBase$1.concat(divisor1,
							seed3 * 4 % seed3 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 125) : "")+worker.getContextStr());
				}				
			}							
		}
	}
	
	
	/**
	 * Uses a native session from the factory with argument 0. The owning transcoder must then come
	 * from init.
	 */
	public TranscoderSession()
	{
		this(TranscoderSessionNativeFactory.createTranscoderSessionNative(0));
	}

	/**
	 * Same as the default constructor but records the transcoder early. init still sets it again.
	 */
	public TranscoderSession(LiveStreamTranscoder liveStreamTranscoder)
	{
		this(liveStreamTranscoder, TranscoderSessionNativeFactory.createTranscoderSessionNative(0));
	}
	
	/**
	 * Lets a caller supply the native session, for example a different implementation of
	 * ITranscoderSessionNative.
	 */
	public TranscoderSession(ITranscoderSessionNative nativeSession)
	{
		this.nativeSession = nativeSession;
	}

	/**
	 * Sets both collaborators. init overwrites liveStreamTranscoder with its own argument.
	 */
	public TranscoderSession(LiveStreamTranscoder liveStreamTranscoder, ITranscoderSessionNative nativeSession)
	{
		this.nativeSession = nativeSession;
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	/**
	 * init must run once, before any packet handling, since it builds every worker and
	 * destination. Most of its work runs only for transcoder type 1; other types get properties,
	 * the PID controller and the context but no native instance, sorter, workers or destinations.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;

		// The bitrate calculator is set up only for type 1. For other types it keeps its default
		// state, and calculateBitrate still consults it on every packet.
		int transcoderType = liveStreamTranscoder.getTranscoderType();
		if (transcoderType == 1)
			this.bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		
		// Each setting below is read from the transcoder properties, with the field's current
		// value as the default, so an absent property leaves the built-in default.
		WMSProperties props = liveStreamTranscoder.getProperties();

		int seed = TranscoderEncodeFrameHolder$1.valueOf();
		behindFilterDisabled = props.getPropertyBoolean(TranscoderEncodeFrameHolder$1.valueOf(seed * 3 % seed != 0
				? LiveStreamTranscoderActionNotifyBase$1.concat(50, "") : "", 3 * 37), behindFilterDisabled);

		seed = TranscoderEncodeFrameHolder$1.valueOf();
		// maxPacketsWaiting is read before the thresholds are derived, so a configured value
		// scales all four. For example, 3600 gives -75.6, -104.4, -144 and -194.4.
		maxPacketsWaiting = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(seed * 2 % seed != 0
				? TranscoderEncodeFrameHolder$1.valueOf("", 73) : "", 47 * 61), maxPacketsWaiting);
		// The multipliers rise from 0.021 to 0.054, so the derived thresholds fall in order.
		// Explicit threshold properties read further down replace these derived values.
		behindThreshold1 = -(0.021f * maxPacketsWaiting);
		behindThreshold2 = -(0.029f * maxPacketsWaiting);
		behindThreshold3 = -(0.040f * maxPacketsWaiting);
		behindThreshold4 = -(0.054f * maxPacketsWaiting);
		
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		// Both shutdown timeouts are in milliseconds. One bounds the wait in shutdownWorkers, the
		// other bounds the delayed shutdown thread.
		waitForShutdownTimeout = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(seed * 2 % seed == 0
				? "" : TranscoderEncodeFrameHolder$1.valueOf("", 96), 38 - -20), waitForShutdownTimeout);
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		delayedShutdownTimeout = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(seed * 2 % seed == 0
				? "" : LiveStreamTranscoderActionNotifyBase$1.concat(69, ""), 62 - -61), delayedShutdownTimeout);
		
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		// The overlay poll interval is in milliseconds and is compared against wall-clock deltas
		// in checkForOverlayUpdates.
		overlayCheckFrequency = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(seed * 5 % seed == 0
				? "" : TranscoderEncodeFrameHolder$1.valueOf("", 61), 7 * 45), overlayCheckFrequency);
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		logOverlayUpdates = props.getPropertyBoolean(TranscoderEncodeFrameHolder$1.valueOf(seed * 5 % seed == 0
				? "" : TranscoderEncodeFrameHolder$1.valueOf("", 1), 49 * 15), logOverlayUpdates);		
		
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		// These frame limits are only stored here and exposed through getters for other transcoder
		// classes.
		decoderVideoPendingFrameMax = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(seed * 3 % seed == 0
				? "" : TranscoderEncodeFrameHolder$1.valueOf("", 19), 23 * 39), decoderVideoPendingFrameMax);
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		encoderVideoZeroLengthFrameMax = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed == 0
				? "" : LiveStreamTranscoderActionNotifyBase$1.concat(43, ""), 1011 / 182), encoderVideoZeroLengthFrameMax);
		
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		logScaleTime = props.getPropertyBoolean(TranscoderEncodeFrameHolder$1.valueOf(seed * 2 % seed == 0
				? "" : TranscoderEncodeFrameHolder$1.valueOf("", 123), 719 / 200), logScaleTime);
		
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		// The PID sample window is a long. The set point and gains are read as doubles and
		// narrowed to float.
		pidSampleWindow = props.getPropertyLong(TranscoderEncodeFrameHolder$1.valueOf(seed * 5 % seed == 0
				? "" : TranscoderEncodeFrameHolder$1.valueOf("", 33), 86 - 21), pidSampleWindow);
		
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		pidSetPoint = (float)props.getPropertyDouble(TranscoderEncodeFrameHolder$1.valueOf(seed * 2 % seed == 0
				? "" : TranscoderEncodeFrameHolder$1.valueOf("", 71), 8 - 18), pidSetPoint);
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		pidPGain = (float)props.getPropertyDouble(TranscoderEncodeFrameHolder$1.valueOf(seed * 5 % seed != 0
				? LiveStreamTranscoderActionNotifyBase$1.concat(4, "") : "", 622 / 122), pidPGain);
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		pidIGain = (float)props.getPropertyDouble(TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed == 0
				? "" : LiveStreamTranscoderActionNotifyBase$1.concat(52, ""), 936 / 213), pidIGain);
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		pidDGain = (float)props.getPropertyDouble(TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed != 0
				? TranscoderEncodeFrameHolder$1.valueOf("", 83) : "", 53 * 19), pidDGain);
		
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		instrumentationLevel = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(seed * 3 % seed != 0
				? TranscoderEncodeFrameHolder$1.valueOf("", 52) : "", -65 - -27), instrumentationLevel);
		
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		// These reads run after the derivation above, so a configured threshold wins over the
		// value derived from maxPacketsWaiting.
		behindThreshold1 = (float)props.getPropertyDouble(TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed != 0
				? LiveStreamTranscoderActionNotifyBase$1.concat(19, "") : "", 22 + 69), behindThreshold1);
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		behindThreshold2 = (float)props.getPropertyDouble(TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed != 0
				? TranscoderEncodeFrameHolder$1.valueOf("", 65) : "", 31 - -13), behindThreshold2);
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		behindThreshold3 = (float)props.getPropertyDouble(TranscoderEncodeFrameHolder$1.valueOf(seed * 2 % seed != 0
				? TranscoderEncodeFrameHolder$1.valueOf("", 79) : "", 71 + 46), behindThreshold3);
		seed = TranscoderEncodeFrameHolder$1.valueOf();
		behindThreshold4 = (float)props.getPropertyDouble(TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed == 0
				? "" : TranscoderEncodeFrameHolder$1.valueOf("", 20), 47 * 7), behindThreshold4);

		// The controller exists only when the filter is enabled. updateBehindFilter and shutdown
		// check the same flag before touching it, so the flag must not change after init.
		if (!behindFilterDisabled)
		{
			// The controller samples the decoder buffer size through sessionVideo's fetcher every
			// sample window. Its manipulated variable is read later by updateBehindFilter on each
			// packet.
			pidController = new PIDController(pidSetPoint, sessionVideo.decoderBufferSizeFetcher, pidSampleWindow)
					.setPGain(pidPGain).setIGain(pidIGain).setDGain(pidDGain)
					.enableInstrumentation(instrumentationLevel);
			pidController.start();
		}
		

		// create logger once for ease of use with other code
		WMSLogger logger = null;
		
		// Native setup order: create the instance, flush native log messages from creation, and
		// only with a non-zero handle do licensing and initInstance.
		if (transcoderType == 1)
		{
			try
			{
				// create a native session
				TranscoderNativeStreamContext streamContext = this.liveStreamTranscoder.getNativeStreamContext();
				// A zero handle leaves the session without a native instance. The workers are
				// still built below, but later destroy calls are skipped.
				nativeObj = nativeSession.createInstance(streamContext);
				
				// do native logging for any errors in creation
				doNativeLogging();
				
				// A zero handle is only logged as a warning. init does not stop, so the remaining
				// setup still runs.
				if (nativeObj == 0)
				{
					logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf(seed1 * 5 % seed1 != 0
							? LiveStreamTranscoderActionNotifyBase$1.concat(69, "") : "", 633 / 125));
				}
				else
				{
					// handle licensing
					String licenseInfo = (String)MediaStreamBase.sinfo.get("");
					// The license text and a number from the server info map are combined into a
					// challenge string, and a token is built from server info and a module value.
					// The challenge step runs only when the token appears in that string.
					String challengeLicenseString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseInfo);
					Map serverInfo = MediaStreamBase.sinfo;

					int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
					String licenseToken = ""+(String)serverInfo.get(TranscoderEncodeFrameHolder$1.valueOf(seed1 * 5 % seed1 != 0
							? TranscoderEncodeFrameHolder$1.valueOf("", 83) : "", -61 - -48))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147));

					// answer the native license challenge when the license contains our token
					if (challengeLicenseString.indexOf(licenseToken) >= 0)
					{
						// The value is fetched from the native instance, transformed with a key,
						// and written back through setLicenseResponse before initInstance.
						TranscoderLongByReference licenseChallenge = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(nativeObj, licenseChallenge);
						
						byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						
						byte[] licenseChallengeBytes = BufferUtils.longToByteArray(licenseChallenge.value);
						
						int c1 = licenseChallengeBytes[3] & 0xFF;
						int c2 = licenseChallengeBytes[5] & 0xFF;
						
						for (int i=0; i<16; i++)
						{
							// XOR challenge with key to compute the response					
							licenseChallengeBytes[(c1+i)%8] = (byte)(licenseChallengeBytes[(c1+i)%8] ^ key[(c2+i)%16]);
						}
						
						// Whether or not a response was sent, initInstance is then called for the
						// non-zero handle.
						nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(licenseChallengeBytes));
					}
					
					// initialize instance
					nativeSession.initInstance(nativeObj);
				}
			}
			catch(Exception e)
			{
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
				logger.error(TranscoderEncodeFrameHolder$1.valueOf(seed1 * 4 % seed1 == 0
						? "" : LiveStreamTranscoderActionNotifyBase$1.concat(59, ""), 15 - -21), e);
			}
		}

		// The packet sorter starts before the workers exist. It also starts only if the transcoder
		// has packet sorting enabled.
		if (transcoderType == 1)
			startPacketSorter();
		
		if (transcoderType == 1)
		{
			// The first pass over the destinations creates the session destinations, the workers
			// and the encode sessions. A second pass further down calls init on the workers once
			// the decoders exist.
			List<TranscoderStreamDestination> sessionDestinations = transcoderStream.getDestinations();
	
			// Both default to enabled. A capture device with session info can turn either off,
			// which stops every destination from getting that kind of encoder.
			boolean isVideoEnable = true;
			boolean isAudioEnable = true;
			
			int videoEncodeCount = 0;
			int audioEncodeCount = 0;
			int dataEncodeCount = 0;
	
			if (transcoderStream.isEncoder())
			{
				TranscoderEncoderStreamInfo encoderStreamInfo = transcoderStream.getEncoderStreamInfo();
				// A capture device id below zero means the device lookup is skipped, and audio and
				// video stay enabled.
				if (encoderStreamInfo!=null && encoderStreamInfo.getCaptureDeviceId()>=0)
				{
					long deviceId = encoderStreamInfo.getCaptureDeviceId();
					TranscoderCaptureSessionInfo deviceSessionInfo = TranscoderCaptureManager.getInstance().getDeviceSessionInfo(deviceId);
					if (deviceSessionInfo != null)
					{
						isVideoEnable = deviceSessionInfo.isVideoEnable();			
						isAudioEnable = deviceSessionInfo.isAudioEnable();
					}
				}
			}
			
			Iterator<TranscoderStreamDestination> iterator = sessionDestinations.iterator();	
	
			// used for determining dst fourcc
			Set<Integer> fourCCs = new HashSet<Integer>();
			
			while (iterator.hasNext())
			{
				TranscoderStreamDestination streamDestination = iterator.next();	
				
				TranscoderStreamDestinationVideo destinationVideo = streamDestination.getVideo();
				TranscoderStreamDestinationAudio destinationAudio = streamDestination.getAudio();
				TranscoderStreamDestinationData destinationData = streamDestination.getData();
				
				// In encoder mode, a pass-through request is overridden by setting codec -2 and
				// logging a warning. This happens even if the destination is disabled later in
				// this loop.
				if (transcoderStream.isEncoder() && (streamDestination.isVideoPassThru() && destinationVideo!=null)) 
				{
					destinationVideo.setCodec(-2);
	
					logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
					String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed1 * 2 % seed1 != 0
							? TranscoderEncodeFrameHolder$1.valueOf("", 109) : "", 711 / 193);
					String contextStr = getContextStr();
					int seed2 = TranscoderEncodeFrameHolder$1.valueOf();
					String middle = TranscoderEncodeFrameHolder$1.valueOf(seed2 * 2 % seed2 == 0
							? "" : LiveStreamTranscoderActionNotifyBase$1.concat(110, ""), 988 / 235);
					String name = streamDestination.getName();
					int seed3 = TranscoderEncodeFrameHolder$1.valueOf();
					logger.warn(prefix+contextStr+middle+name+TranscoderEncodeFrameHolder$1.valueOf(seed3 * 3 % seed3 != 0
							? TranscoderEncodeFrameHolder$1.valueOf("", 108) : "", 62 - -28));
				}
				if (transcoderStream.isEncoder() && (streamDestination.isAudioPassThru() && destinationAudio!=null)) 
				{
					destinationAudio.setCodec(-2);
	
					logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
					String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed1 * 5 % seed1 == 0
							? "" : LiveStreamTranscoderActionNotifyBase$1.concat(48, ""), -14 - -56);
					String contextStr = getContextStr();
					int seed2 = TranscoderEncodeFrameHolder$1.valueOf();
					String middle = TranscoderEncodeFrameHolder$1.valueOf(seed2 * 2 % seed2 == 0
							? "" : TranscoderEncodeFrameHolder$1.valueOf("", 88), 809 / 237);
					String name = streamDestination.getName();
					int seed3 = TranscoderEncodeFrameHolder$1.valueOf();
					logger.warn(prefix+contextStr+middle+name+TranscoderEncodeFrameHolder$1.valueOf(seed3 * 5 % seed3 != 0
							? LiveStreamTranscoderActionNotifyBase$1.concat(81, "") : "", 17 + 15));
				}
				
				// disable destination if both audio and video are disabled
				if (streamDestination.isAudioDisable() && streamDestination.isVideoDisable())
					streamDestination.setEnable(false);
				
				// Disabled destinations get no session destination, no workers and no encode
				// sessions. The later passes skip them as well.
				if (!streamDestination.isEnable())
					continue;
	
				// The session destination is keyed by destination name. A second destination with
				// the same name replaces the first in this map and in every worker map.
				TranscoderSessionDestination dest = new TranscoderSessionDestination(this, streamDestination);
				this.sessionDestinations.put(streamDestination.getName(), dest);
				// The transcoder is told about each destination before its encoders are created.
				// Each encode session gets its own create callback below.
				this.liveStreamTranscoder.notifySessionDestinationCreate(dest);
	
				// create video encoder worker
				if (isVideoEnable && (!streamDestination.isVideoDisable()) && destinationVideo!=null)
				{
					TranscoderWorkerVideoEncoder workVideoEncoder = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkers.put(streamDestination.getName(), workVideoEncoder);
					TranscoderSessionVideoEncode encodeSession = this.sessionVideo.addEncodeSession(streamDestination.getName());
					// The encode session shares the worker's lock object, so both synchronize on
					// the same monitor.
					encodeSession.setLock(workVideoEncoder.getLock());
	
					// add the fourcc
					fourCCs.add(destinationVideo.getFourcc());			
					// The fourcc and the count are taken only for destinations that actually get a
					// video encoder worker.
					videoEncodeCount++;
	
					this.liveStreamTranscoder.notifySessionVideoEncodeCreate(encodeSession);
				}			
				
				// The audio encoder follows the same rules as video: the device allows audio, the
				// destination does not disable it, and it has an audio config.
				if (isAudioEnable && (!streamDestination.isAudioDisable()) && destinationAudio!=null) 
				{
					TranscoderWorkerAudioEncoder WorkerAudioEncoder = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkers.put(streamDestination.getName(), WorkerAudioEncoder);
					TranscoderSessionAudioEncode encodeSession = this.sessionAudio.addEncodeSession(streamDestination.getName());
					encodeSession.setLock(WorkerAudioEncoder.getLock());
	
					audioEncodeCount++;
					this.liveStreamTranscoder.notifySessionAudioEncodeCreate(encodeSession);
				}
	
				// A data encoder is created for every enabled destination that has a data config,
				// whatever the audio or video flags say.
				if (destinationData!=null) 
				{
					TranscoderWorkerDataEncoder workerDataEncoder = new TranscoderWorkerDataEncoder();
					dataEncoderWorkers.put(streamDestination.getName(), workerDataEncoder);
					TranscoderSessionDataEncode encodeSession = this.sessionData.addEncodeSession(streamDestination.getName());
					encodeSession.setLock(workerDataEncoder.getLock());
	
					dataEncodeCount++;
					this.liveStreamTranscoder.notifySessionDataEncodeCreate(encodeSession);
				}			
	
				// Every enabled destination gets a sort-adder worker.
				TranscoderWorkerSortAdder WorkerSortAdder = new TranscoderWorkerSortAdder();
				sortAdderWorkers.put(streamDestination.getName(), WorkerSortAdder);
			}
			
			// determine output fourcc
			if (fourCCs.size() == 1)
			{
				// The set holds exactly one value here, so the loop simply pulls out that value.
				int fourcc = -1;
				Iterator<Integer> itCC = fourCCs.iterator();
				
				while (itCC.hasNext())
					fourcc = itCC.next();
				
				// One particular fourcc is swapped for another before it reaches the source video.
				// Any other single value is used as it is.
				if (fourcc == 842094158)
					fourcc = 842094169;
	
				// The source fourcc is set only when every video encoder wants the same one. For
				// example, two destinations with equal fourcc set it, while two different ones
				// leave the source unchanged.
				transcoderStream.getSource().getVideo().setFourcc(fourcc);
			}
	
	
			TranscoderStreamSource streamSource = transcoderStream.getSource();
			TranscoderStreamSourceVideo sourceVideo = streamSource.getVideo();
			TranscoderStreamSourceAudio sourceAudio = streamSource.getAudio();
	
			// Buffer totals come from the transcoder. Encoder and pass-through counts come from
			// the stream definition, not from the workers counted in this method.
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
			
			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
			
			// The video decoder and scaler exist only if at least one video encoder worker was
			// made and the source has video. Without them, handlePacket drops video packets after
			// the bookkeeping.
			if (videoEncodeCount>0 && sourceVideo!=null)
			{
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();
				videoScalerWorker.setLogScaleTime(logScaleTime);
	
				videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
				videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
			}
	
			// The audio decoder likewise needs at least one audio encoder worker and a source
			// audio config.
			if (audioEncodeCount>0 && sourceAudio!=null)
			{
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();
				audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
			}
	
			// The second pass runs after the decoders are initialised. It calls init on each
			// worker created in the first pass and sends the matching encode-init notifications.
			iterator = sessionDestinations.iterator();
	
			while (iterator.hasNext())
			{
				TranscoderStreamDestination streamDestination = iterator.next();
	
				if (!streamDestination.isEnable())
					continue;
	
				TranscoderStreamDestinationVideo destinationVideo = streamDestination.getVideo();
				if (destinationVideo != null)
				{
					// The worker may be missing even when the destination has a video config, for
					// example when video is disabled. The init notification is still sent with
					// whatever getEncode returns for that name.
					TranscoderWorkerVideoEncoder workerVideoEncoder = videoEncoderWorkers.get(streamDestination.getName());
					if (workerVideoEncoder!=null)
						workerVideoEncoder.init(liveStreamTranscoder, destinationVideo);
	
					this.liveStreamTranscoder.notifySessionVideoEncodeInit(this.sessionVideo.getEncode(streamDestination.getName()));				
				}
	
				TranscoderStreamDestinationAudio destinationAudio = streamDestination.getAudio();
				if (destinationAudio != null)
				{
					TranscoderWorkerAudioEncoder workerAudioEncoder = audioEncoderWorkers.get(streamDestination.getName());
					if (workerAudioEncoder!=null)
						workerAudioEncoder.init(liveStreamTranscoder, destinationAudio);
					this.liveStreamTranscoder.notifySessionAudioEncodeInit(this.sessionAudio.getEncode(streamDestination.getName()));				
				}
	
				TranscoderStreamDestinationData destinationData = streamDestination.getData();
				if (destinationData != null)
				{
					TranscoderWorkerDataEncoder workerDataEncoder = dataEncoderWorkers.get(streamDestination.getName());
					if (workerDataEncoder!=null)
						workerDataEncoder.init(liveStreamTranscoder, destinationData);
					this.liveStreamTranscoder.notifySessionDataEncodeInit(this.sessionData.getEncode(streamDestination.getName()));
				}
				
				TranscoderWorkerSortAdder WorkerSortAdder = sortAdderWorkers.get(streamDestination.getName());
				if (WorkerSortAdder!=null)
					WorkerSortAdder.init(liveStreamTranscoder, streamDestination);
	
			}		
	
			// This block only logs. It reports implementation choices for the source and the
			// destinations when the server runs as a native Windows service, and it changes no
			// setting.
			boolean isServiceMode = Bootstrap.isRunModeService();
			
			// log implementations not supported in windows service mode
			if (Bootstrap.isNativeWindows() && isServiceMode)
			{
				// Implementation values are compared as raw numbers, 1 for the source and 1 or 4
				// for the encoders, as the code stands.
				if (streamSource.getVideo().getImplementation() == 1)
				{
					logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
					String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed1 * 5 % seed1 == 0
							? "" : LiveStreamTranscoderActionNotifyBase$1.concat(99, ""), 25 * 63);
					String contextStr = getContextStr();
					int seed2 = TranscoderEncodeFrameHolder$1.valueOf();
					logger.info(prefix + contextStr + TranscoderEncodeFrameHolder$1.valueOf(seed2 * 2 % seed2 == 0
							? "" : LiveStreamTranscoderActionNotifyBase$1.concat(58, ""), -42 - 47));
				}
	
				iterator = sessionDestinations.iterator();
				while (iterator.hasNext())
				{
					TranscoderStreamDestination streamDestination = iterator.next();
	
					if (!streamDestination.isEnable())
						continue;
	
					TranscoderStreamDestinationVideo destinationVideo = streamDestination.getVideo();
					if (destinationVideo != null)
					{
						if (destinationVideo.isPassThrough())
							continue;
	
						// Pass-through video destinations are skipped before the encoder
						// implementation is checked.
						int encoderImplementation = destinationVideo.getDestination().getVideo().getImplementation();
						if (encoderImplementation == 1 || encoderImplementation == 4)
						{
							logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
							String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed1 * 3 % seed1 != 0
									? LiveStreamTranscoderActionNotifyBase$1.concat(42, "") : "", 279 / 54);
							String contextStr = getContextStr();
							int seed2 = TranscoderEncodeFrameHolder$1.valueOf();
							String middle = TranscoderEncodeFrameHolder$1.valueOf(seed2 * 2 % seed2 != 0
									? LiveStreamTranscoderActionNotifyBase$1.concat(58, "") : "", -13 - 40);
							String name = streamDestination.getName();
							int seed3 = TranscoderEncodeFrameHolder$1.valueOf();
							logger.info(prefix + contextStr + middle + name + TranscoderEncodeFrameHolder$1.valueOf(seed3 * 2 % seed3 != 0
									? LiveStreamTranscoderActionNotifyBase$1.concat(112, "") : "", 36 - 6));
						}
					}
				}
			}
	
			// A second native log flush picks up messages produced during worker setup.
			doNativeLogging();		
	
			// extract source stream information if the stream is already available
			IMediaStream stream = liveStreamTranscoder.getStream();
			// If the stream already exists, its bitrates are read now instead of waiting for
			// packets. Otherwise the bitrate calculator and packets supply them later.
			if (stream != null)
				extractStreamInfo(stream);
	
			// Overlays load after the workers exist. checkForOverlayUpdates later reloads only the
			// files that changed.
			loadOverlays();
		}
	}
	
	/**
	 * Returns null when the transcoder throws the caught exception type. Callers that concatenate
	 * the result will see the text "null" in that case.
	 */
	public String getContextStr()
	{
		String contextStr = null;
		try
		{
			contextStr = liveStreamTranscoder.getContextStr();		
		}
		catch (TranscoderSession$IOException e)
		{
		}
		return contextStr;
	}
	
	/**
	 * Turns native log statements into logger calls. Each statement's text is rewritten in place,
	 * and the statements can be tagged with context from logContextMap. A null map disables the
	 * per-index suffix.
	 */
	public static void processLogStatements(List<TranscoderLogStatement> logStatements, String contextStr, Map<String, String> logContextMap)
	{
		if (logStatements.size()>0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
	
			for (TranscoderLogStatement logStatement : logStatements)
			{
				int seed = TranscoderEncodeFrameHolder$1.valueOf();
				// Starts from a default context. Statements with a negative contextType keep it,
				// and the rest use the session context.
				String context = TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed == 0
						? "" : TranscoderEncodeFrameHolder$1.valueOf("", 100), 326 / 49);
				String appendStr = null;
				
				// The map key is contextType followed directly by contextIndex as text. For
				// example, type 2 with index 13 looks up "213".
				if (logStatement.contextType>=0)
				{
					context = contextStr;
		
					String uid = logStatement.contextType+""+logStatement.contextIndex;
					// The lookup synchronizes on the map because addLogContextMap writes to it
					// from other threads.
					if (logContextMap != null)
						synchronized (logContextMap)
						{
							appendStr = logContextMap.get(uid);
						}
					if (appendStr != null)
						context += "" + appendStr;
					
				}
				
				int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
				String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed1 * 4 % seed1 != 0
						? TranscoderEncodeFrameHolder$1.valueOf("", 98) : "", 660 / 96);
				String statement = logStatement.statement;
				int seed2 = TranscoderEncodeFrameHolder$1.valueOf();
				// The placeholder in the native text is replaced with the chosen context and a
				// prefix is added. The rewritten text is stored back into the statement object.
				logStatement.statement = prefix+statement.replace(TranscoderEncodeFrameHolder$1.valueOf(seed2 * 5 % seed2 == 0
						? "" : TranscoderEncodeFrameHolder$1.valueOf("", 106), 9 - -10), context);
				// Levels 1 to 5 map to debug, info, warn, error and fatal. Any other level is
				// dropped without logging.
				switch (logStatement.level) 
				{
					case 1:
						logger.debug(logStatement.statement);
						break;
					case 2:
						logger.info(logStatement.statement);
						break;
					case 3:
						logger.warn(logStatement.statement);
						break;
					case 4:
						logger.error(logStatement.statement);
						break;
					case 5:
						logger.fatal(logStatement.statement);
						break;
					default:
						break;
				}
			}
		}
	}	

	/**
	 * Static variant that flushes native messages with handle 0 and no context map. It is usable
	 * when no session instance exists.
	 */
	public static void doNativeLogging(ITranscoderSessionNative nativeSession)
	{
		try
		{
			// write out any native library log messages
			List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
			// Statements are collected into the caller's list by the native side, then handed
			// straight to processLogStatements.
			nativeSession.getLogStatements(0L, logStatements);
		
			int seed = TranscoderEncodeFrameHolder$1.valueOf();
			processLogStatements(logStatements, TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed == 0
					? "" : TranscoderEncodeFrameHolder$1.valueOf("", 126), 762 / 123), null);
		}
		catch (TranscoderSession$IOException e)
		{ }
	}
	
	/**
	 * Flushes the messages for this session's handle using its context and context map. init calls
	 * it after creating the instance and again after setting up the workers.
	 */
	public void doNativeLogging()
	{
		try
		{
			// write out any native library log messages
			List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
			// nativeObj may be 0 here if creation failed. The call is made anyway.
			nativeSession.getLogStatements(nativeObj, logStatements);
			
			processLogStatements(logStatements, liveStreamTranscoder.getContextStr(), logContextMap);
		}
		catch (TranscoderSession$IOException e)
		{ }
	}

	/**
	 * Exposes the monitor that guards the bitrate, codec, counter and activity fields. Code that
	 * locks it can read several of them consistently.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Starts the sorter thread only when packet sorting is enabled. Otherwise packetSorter stays
	 * null and every submit-timecode call in the handlers is skipped.
	 */
	private final void startPacketSorter()
	{
		try
		{
			if (liveStreamTranscoder.isSortPackets())
			{
				String applicationContext = liveStreamTranscoder.getAppInstance().getContextStr();
				// The sorter name is the application context joined to the stream name. It is used
				// for the sorter and, with a prefix, for the thread name.
				String transcoderContext = applicationContext+""+liveStreamTranscoder.getStreamName();
	
				packetSorter = new TranscoderPacketSorterSession(this);
				packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
				packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
				packetSorter.setDebugLog(liveStreamTranscoder.isSortDebug());
				packetSorter.setSorterName(transcoderContext);
				
				int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
				packetSorter.setName(LiveStreamTranscoderActionNotifyBase$1.concat(90 - 20,
						seed * 5 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(50, "") : "")+transcoderContext);		
				// The daemon flag means this thread does not keep the JVM alive.
				// shutdownPacketSorter still stops it explicitly.
				packetSorter.setDaemon(true);
				packetSorter.start();
			}
		}
		catch (TranscoderSession$IOException e)
		{ }
	}

	/**
	 * Safe to call when sorting was never enabled, because packetSorter is null then.
	 */
	private final void shutdownPacketSorter()
	{		
		if (packetSorter != null)
			packetSorter.shutdown();	
	}
	
	/**
	 * Calls init(stream) on every session destination. The callers guard it with metadataPending
	 * so it runs at most once per session.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		try
		{
			Iterator<TranscoderSessionDestination> iterator = sessionDestinations.values().iterator();
			while (iterator.hasNext())
			{
				TranscoderSessionDestination sessionDestination = iterator.next();
		
				sessionDestination.init(stream);
			}
		}
		catch (TranscoderSession$IOException e)
		{ }
	}

	/**
	 * Removes each destination's stream from the stream map. shutdown does not call this, so it is
	 * up to outside callers.
	 */
	public void unregisterDestinations()
	{
		try
		{
			Iterator<TranscoderSessionDestination> iterator = sessionDestinations.values().iterator();
			while (iterator.hasNext())
			{
				TranscoderSessionDestination sessionDestination = iterator.next();
		
				sessionDestination.unregisterStreamFromStreamMap();
			}
		}
		catch (TranscoderSession$IOException e)
		{ }
		
	}
	
	/**
	 * Used by shutdown after the sorter stops and before the workers are deactivated.
	 */
	private final void shutdownDestinations()
	{
		try
		{
			Iterator<TranscoderSessionDestination> iterator = sessionDestinations.values().iterator();
			while (iterator.hasNext())
			{
				TranscoderSessionDestination sessionDestination = iterator.next();
		
				sessionDestination.shutdown();
			}
		}
		catch (TranscoderSession$IOException e)
		{ }
	}	

	/**
	 * Unlike its siblings this catches nothing itself. resetStream wraps the call and logs any
	 * failure.
	 */
	private final void resetDestinations()
	{
		Iterator<TranscoderSessionDestination> iterator = sessionDestinations.values().iterator();
		while (iterator.hasNext())
		{
			TranscoderSessionDestination sessionDestination = iterator.next();
	
			sessionDestination.reset();
		}
	}

	/**
	 * close(stream) calls this and logs any failure. Destinations are closed in hash order.
	 */
	private final void closeDestinations()
	{
		try
		{
			Iterator<TranscoderSessionDestination> iterator = sessionDestinations.values().iterator();
			while (iterator.hasNext())
			{
				TranscoderSessionDestination sessionDestination = iterator.next();
		
				sessionDestination.close();
			}		
		}
		catch (TranscoderSession$IOException e)
		{ }
	}	
	
	/**
	 * Metadata can be the first thing to arrive, so it also triggers the one-time destination init
	 * before recording timecodes, updating bitrates and forwarding the packet.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket metaDataPacket, long startTimecode, boolean isPassThru)
	{
		// metadataPending is cleared even if initDestinations throws. A failed init is logged and
		// is not retried by later packets.
		if (metadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.error(LiveStreamTranscoderActionNotifyBase$1.concat(21 + 44,
						seed * 3 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(93, "") : ""), e);
			}
	
			metadataPending = false;
		}
		
		// Metadata timecodes go to the sorter's data stream, the same as data packets in
		// handlePacket.
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(startTimecode);
	
		// calculate source bitrate details
		calculateBitrate(stream, metaDataPacket);

		// The isPassThru argument is passed on as the data encoders' key-frame flag.
		encodeOnMetadataPacket(stream, metaDataPacket, startTimecode, isPassThru);
	}

	/**
	 * Tells whether a packet's codec is in the accepted set and logs one warning per media type
	 * for the first non-empty packet outside it. handlePacket calls it only for that warning and
	 * does not use the result.
	 */
	private final boolean checkPacketCodec(AMFPacket inPacket)
	{
		boolean isPassThru = false;
		
		switch(inPacket.getType())
		{
			case IVHost.CONTENTTYPE_AUDIO:
			{
				int audioCodec = FLVUtils.getAudioCodec(inPacket);
				// The accepted audio codec ids are listed here. Any other id produces the one-time
				// warning, but the packet is still processed.
				isPassThru = audioCodec==10
							|| audioCodec==2
							|| audioCodec==11
							|| audioCodec==7
							|| audioCodec==8
							|| audioCodec==9
							|| audioCodec==12;
				// Zero-size packets never trigger the warning, so an empty first packet does not
				// use up the single warning.
				if (inPacket.getSize() > 0 && !isPassThru && warnAudioCodec)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
					String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(10 + 61,
							seed * 5 % seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 88) : "");
					String contextStr = liveStreamTranscoder.getAppInstance().getContextStr();
					int divisor = 1120 / 176;
					int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
					logger.warn(prefix+contextStr+LiveStreamTranscoderActionNotifyBase$1.concat(divisor,
							seed1 * 5 % seed1 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(6, ""))
							+ FLVUtils.audioCodecToString(audioCodec));
					warnAudioCodec = false;		// only warn once
				}
				break;
			}
			case IVHost.CONTENTTYPE_VIDEO:
			{
				int videoCodec = FLVUtils.getVideoCodec(inPacket);
				// The accepted video codec ids follow the same rule as audio. This is a separate
				// list with its own warning flag.
				isPassThru = videoCodec==7
							|| videoCodec==10
							|| videoCodec==11
							|| videoCodec==9
							|| videoCodec==12
							|| videoCodec==8;
				if (inPacket.getSize() > 0 && !isPassThru && warnVideoCodec)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
					String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(39 * 9,
							seed * 5 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(107, "") : "");
					String contextStr = liveStreamTranscoder.getAppInstance().getContextStr();
					int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
					logger.warn(prefix+contextStr+LiveStreamTranscoderActionNotifyBase$1.concat(55 + 24,
							seed1 * 3 % seed1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(10, "") : "")
							+ FLVUtils.videoCodecToString(videoCodec));
					warnVideoCodec = false;		// only warn once
				}
				break;
			}
			// Both data packet types count as accepted with no codec check.
			case IVHost.CONTENTTYPE_DATA3:
			case IVHost.CONTENTTYPE_DATA:
				isPassThru = true;
				break;
			default:
				break;
		}
		
		return isPassThru;
	}
	
	/**
	 * Fills the source bitrates from three sources in priority order: the bitrates configured on
	 * pass-through destinations, the bitrates declared in stream metadata, and the RTP track
	 * bitrates. A later source fills only what an earlier one did not.
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean rtpVideoBitrateAvailable = false;
		boolean rtpAudioBitrateAvailable = false;

		long timecode = 0;

		List<TranscoderStreamDestination> sessionDestinations = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> iterator = sessionDestinations.iterator();

		while (iterator.hasNext())
		{
			TranscoderStreamDestination streamDestination = iterator.next();
			// Null and disabled destinations are skipped, so their configured bitrates are
			// ignored.
			if (streamDestination == null || !streamDestination.isEnable())
				continue;

			TranscoderStreamDestinationVideo destinationVideo = streamDestination.getVideo();
			// The first enabled pass-through destination with a plain numeric bitrate supplies the
			// value. Later destinations do not override it.
			if (!rtpVideoBitrateAvailable && destinationVideo != null && destinationVideo.isPassThrough())
			{
				String bitrateStr = destinationVideo.getBitrateStr();
				int bitrate = destinationVideo.getBitrate();

				// A destination with a bitrate string set, or with a bitrate of zero or less,
				// supplies nothing here.
				if (bitrateStr == null && bitrate > 0)
				{
					synchronized(lock)
					{
						this.sourceVideoBitrate = bitrate;
						this.sourceVideoBitrateAvailable = true;
					}
									
					// Listeners are notified after the lock is released, using the value just
					// stored.
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());

					rtpVideoBitrateAvailable = true;
				}
			}

			TranscoderStreamDestinationAudio destinationAudio = streamDestination.getAudio();
			if (!rtpAudioBitrateAvailable && destinationAudio != null && destinationAudio.isPassThrough())
			{
				String bitrateStr = destinationAudio.getBitrateStr();
				int bitrate = destinationAudio.getBitrate();

				if (bitrateStr == null && bitrate > 0)
				{
					synchronized(lock)
					{
						this.sourceAudioBitrate = bitrate;
						this.sourceAudioBitrateAvailable = true;
					}
					
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());

					rtpAudioBitrateAvailable = true;
				}
			}

		}
		
		// Metadata is requested at the later of the stream's audio and video timecodes. Negative
		// timecodes, used before any media, are treated as zero.
		timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (timecode < 0)
			timecode = 0;


		// query Metadata manually for bitrates.
		IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
		if (provider != null)
		{
			List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
			// The provider fills the list with start-of-stream packets. Only the first one is
			// parsed for data rates.
			provider.onStreamStart(metaDataList, timecode);
			
			if (metaDataList.size() > 0)
			{
				OnMetadataBasic onMetaDataBasic = FLVUtils.getOnMetadataData(metaDataList.get(0));
				if (onMetaDataBasic != null)
				{
					if (onMetaDataBasic.audiodatarate > 0.0 && !rtpAudioBitrateAvailable)
					{
						synchronized(lock)
						{
							// Metadata rates are multiplied by 1024 and truncated. For example, an
							// audiodatarate of 128.0 becomes 131072 and a videodatarate of 500.0
							// becomes 512000.
							this.sourceAudioBitrate = (int)(onMetaDataBasic.audiodatarate * 1024.0);
							this.sourceAudioBitrateAvailable = true;
						}
						
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());

						rtpAudioBitrateAvailable = true;
					}

					if (onMetaDataBasic.videodatarate > 0.0 && !rtpVideoBitrateAvailable)
					{
						synchronized(lock)
						{
							this.sourceVideoBitrate = (int)(onMetaDataBasic.videodatarate * 1024.0);
							this.sourceVideoBitrateAvailable = true;
						}
						
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());

						rtpVideoBitrateAvailable = true;
					}
				}
			}			
		}

		// see if we have an rtp stream
		RTPStream rtpStream = stream.getRTPStream();
		// RTP track bitrates are the last fallback, used only for a type still unset after the
		// destinations and the metadata.
		if (rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				int bitrate = videoTrack.getBitrate();
				// Only positive track bitrates count. A zero leaves the value unknown so the
				// calculator can supply it.
				if (bitrate > 0 && !rtpVideoBitrateAvailable)
				{
					synchronized(lock)
					{
						this.sourceVideoBitrate = bitrate;
						this.sourceVideoBitrateAvailable = true;
					}					
					
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				}
			}

			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack != null)
			{
				int bitrate = audioTrack.getBitrate();
				if (bitrate > 0 && !rtpAudioBitrateAvailable)
				{
					synchronized(lock)
					{
						this.sourceAudioBitrate = bitrate;
						this.sourceAudioBitrateAvailable = true;
					}				
					
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
				}
			}
		}	
		
		// both bitrates found, notify bitrate calculator it no longer needs to calculate
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}
	
	/**
	 * Runs only while the calculator is still collecting. It feeds the packet and, on the call
	 * where collection ends, stores the calculated bitrates for whichever types are still unknown.
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket inPacket)
	{
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, inPacket);

			// see if we need to notify our caller the bitrate was calculated			
			if (!bitrateCalculator.isCalculating())
			{
				boolean notifyVideo = false;
				boolean notifyAudio = false;

				// Values already set by extractStreamInfo are kept. Only missing types take the
				// calculated numbers, and only those types get notifications.
				synchronized(lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						this.sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						this.sourceVideoBitrateAvailable = true;
						notifyVideo = true;
					}
					
					if (!sourceAudioBitrateAvailable)
					{
						this.sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						this.sourceAudioBitrateAvailable = true;
						notifyAudio = true;
					}
				}				
				
				// Notifications run outside the lock so listener code cannot block other threads
				// waiting on it.
				if (notifyVideo)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (notifyAudio)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}
	
	/**
	 * Main per-packet path. It runs the codec warning, the one-time destination init, the behind
	 * filter update, the overlay poll, codec and bitrate recording, and then dispatch by packet
	 * type.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket)
	{
		// Only the one-time warning side effect is used here; the returned flag is discarded.
		checkPacketCodec(inPacket);

		// The first packet of any kind initialises the destinations, unless handleOnMetadata or
		// startEncoder did so first.
		if (metadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.error(LiveStreamTranscoderActionNotifyBase$1.concat(9 * 9,
						seed * 5 % seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 4) : ""), e);
			}

			metadataPending = false;
		}
		
		// Wall-clock time, not the packet timecode, drives the overlay poll and the last-received
		// mark.
		long timecode = System.currentTimeMillis();
		
		// check buffer levels
		updateBehindFilter();		
		
		// check for new overlays
		checkForOverlayUpdates(timecode);
	
		// The behind filter and the overlay poll above run for every packet type, including data
		// packets.
		int packetType = inPacket.getType();
		
		// record source codecs
		synchronized (lock)
		{
			// record source audio codec
			if (sourceAudioCodec == -1)
			{
				// The codec the stream reports when publishing is preferred. Packet bytes are
				// parsed only when that is -1 and the packet matches the media type.
				int value = stream.getPublishAudioCodecId();
				if (value == -1 && packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					value = FLVUtils.getAudioCodec(inPacket);
				}
				// A value of -1 leaves the codec unknown, so the check repeats on later packets
				// until one yields an id.
				if (value != -1)
					sourceAudioCodec = value;
			}
			
			// record source video codec
			if (sourceVideoCodec == -1)
			{
				int value = stream.getPublishVideoCodecId();
				if (value == -1 && packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					value = FLVUtils.getVideoCodec(inPacket);
				}
				if (value != -1)
					sourceVideoCodec = value;
			}			
		}		
		
		// calculate source bitrate details
		calculateBitrate(stream, inPacket);

		try
		{
			// Dispatch failures are caught below and logged with the packet type. One bad packet
			// does not stop the stream.
			switch (packetType)
			{
				case IVHost.CONTENTTYPE_AUDIO:
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(inPacket.getAbsTimecode());
					
					// The counter and the last-received time are updated only when a decoder
					// worker exists. Packets without a worker are neither counted nor forwarded.
					if (audioDecoderWorker != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(timecode);
						audioDecoderWorker.handlePacket(stream, inPacket);
					}
					break;
				case IVHost.CONTENTTYPE_DATA3:
				case IVHost.CONTENTTYPE_DATA:
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(inPacket.getAbsTimecode());
	
					// Data packets go to every active data encoder as pass-through, with no
					// decoder step.
					encodeDataPacket(stream, inPacket);
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(inPacket.getAbsTimecode());

					if (videoDecoderWorker != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(timecode);
						videoDecoderWorker.handlePacket(stream, inPacket);
					}
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
			String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(124 - 44,
					seed * 2 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(88, ""));
			int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
			logger.error(prefix+packetType+LiveStreamTranscoderActionNotifyBase$1.concat(46 + 119,
					seed1 * 2 % seed1 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 84) : ""), e);
		}
	}
	
	/**
	 * Loads every source overlay and then the overlays of enabled destinations with video. The
	 * false argument to loadImage separates this first load from the reload done in
	 * checkForOverlayUpdates.
	 */
	protected void loadOverlays()
	{
		try
		{
			IApplicationInstance appInstance = this.getLiveStreamTranscoder().getAppInstance();
			
			// load source screen based overlays
			TranscoderStreamSource transcoderSource = transcoderStream.getSource();
			// Each level may be missing: no source, no source video, or no overlay map. Each check
			// just skips that part.
			if (transcoderSource != null)
			{
				TranscoderStreamSourceVideo sourceVideo = transcoderSource.getVideo();
				if (sourceVideo != null)
				{
					Map<Integer, TranscoderVideoOverlayFrame> overlayImages = sourceVideo.getOverlayImages();
					if (overlayImages != null)
					{
						Collection<TranscoderVideoOverlayFrame> overlays = overlayImages.values();
						for (TranscoderVideoOverlayFrame overlay : overlays)
							overlay.loadImage(appInstance, false);				
					}
				}
			}			
			
			// load destination screen overlays
			List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
			// Null destinations, disabled destinations, and destinations with no video or no
			// overlays are skipped, matching the checks in checkForOverlayUpdates.
			for (TranscoderStreamDestination destination : destinations)
			{
				if (destination == null || !destination.isEnable())
					continue;	
	
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video == null)
					continue;
	
				Map<Integer, TranscoderVideoOverlayFrame> overlayImages = video.getOverlayImages();
				if (overlayImages == null)
					continue;
	
				Collection<TranscoderVideoOverlayFrame> overlays = overlayImages.values();
				for (TranscoderVideoOverlayFrame overlay : overlays)
					overlay.loadImage(appInstance, false);
			}
		}
		catch (TranscoderSession$IOException e)
		{ }
	}
	
	/**
	 * Polls overlay files at most once per overlayCheckFrequency ms. For example, with 750 and a
	 * last check at 1000, a call at 1700 does nothing and one at 1750 checks.
	 */
	protected void checkForOverlayUpdates(long timestamp)
	{
		if (lastOverlayCheck == -1 || (timestamp - lastOverlayCheck) >= overlayCheckFrequency)
		{
			boolean resetOverlays = false;
			// The first call only records the time. Later calls actually look for changed files.
			if (lastOverlayCheck >= 0)
				resetOverlays = true;
			// The time is stamped before the scan, so a slow scan does not shorten the next
			// interval.
			lastOverlayCheck = timestamp;
			
			WMSLogger logger = null;
			if (logOverlayUpdates)
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			
			if (resetOverlays)
			{
				if (logger != null)
				{
					int seed = TranscoderEncodeFrameHolder$1.valueOf();
					logger.info(TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed == 0
							? "" : LiveStreamTranscoderActionNotifyBase$1.concat(15, ""), 15 + 115));
				}
				
				// The logger exists only when logOverlayUpdates is set. Each log call below is
				// guarded by that null check.
				IApplicationInstance appInstance = this.getLiveStreamTranscoder().getAppInstance();

				// check source overlays for updates
				TranscoderStreamSource source = transcoderStream.getSource();
				if (source != null)
				{
					TranscoderStreamSourceVideo sourceVideo = source.getVideo();
					if (sourceVideo != null)
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlayImages = sourceVideo.getOverlayImages();
						if (overlayImages != null)
						{
							Collection<TranscoderVideoOverlayFrame> overlays = overlayImages.values();
							for (TranscoderVideoOverlayFrame overlay : overlays)
							{
								// Overlays without update checking are skipped. Overlays whose
								// file has not changed are skipped next, so only changed files are
								// reloaded.
								if (!overlay.isCheckForUpdates())
								{
									if (logger != null)
									{
										int seed = TranscoderEncodeFrameHolder$1.valueOf();
										String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed * 5 % seed != 0
												? LiveStreamTranscoderActionNotifyBase$1.concat(22, "") : "", 20 - 54);
										int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
										logger.info(prefix + overlay.getImagePath() + TranscoderEncodeFrameHolder$1.valueOf(seed1 * 4 % seed1 == 0
												? "" : LiveStreamTranscoderActionNotifyBase$1.concat(125, ""), -18 - -43));
									}
									continue;
								}
								if (!overlay.isImageFileUpdated(appInstance))
								{
									if (logger != null)
									{
										int seed = TranscoderEncodeFrameHolder$1.valueOf();
										String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed * 2 % seed != 0
												? LiveStreamTranscoderActionNotifyBase$1.concat(111, "") : "", 29 + 56);
										int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
										logger.info(prefix + overlay.getImagePath() + TranscoderEncodeFrameHolder$1.valueOf(seed1 * 4 % seed1 != 0
												? LiveStreamTranscoderActionNotifyBase$1.concat(98, "") : "", 47 - -62));
									}
									continue;
								}
								
								// The true argument marks this as a reload. Only a successful
								// reload puts the overlay back on the source video under its
								// index.
								boolean hasUpdated = overlay.loadImage(appInstance, true);
								if (logger != null)
								{
									int seed = TranscoderEncodeFrameHolder$1.valueOf();
									String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed * 2 % seed == 0
											? "" : LiveStreamTranscoderActionNotifyBase$1.concat(51, ""), -5 - 15);
									int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
									logger.info(prefix + overlay.getImagePath() + TranscoderEncodeFrameHolder$1.valueOf(seed1 * 2 % seed1 == 0
											? "" : LiveStreamTranscoderActionNotifyBase$1.concat(46, ""), 37 * 41) + hasUpdated);
								}
								
								// Adding with the same index replaces the existing overlay entry.
								if (hasUpdated)
								{
									sourceVideo.addOverlay(overlay.getIndex(), overlay);									
								}
							}							
						}
					}
				}
					
				
				// check destination overlays for updates
				List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
				// Destination overlays use the same skip, reload and replace steps. The log lines
				// add the destination name.
				for (TranscoderStreamDestination destination : destinations)
				{
					if (destination == null || !destination.isEnable())
						continue;	
	
					TranscoderStreamDestinationVideo video = destination.getVideo();
					if (video == null)
						continue;
	
					Map<Integer, TranscoderVideoOverlayFrame> overlayImages = video.getOverlayImages();
					if (overlayImages == null)
						continue;
	
					Collection<TranscoderVideoOverlayFrame> overlays = overlayImages.values();
					for (TranscoderVideoOverlayFrame overlay : overlays)
					{
						if (!overlay.isCheckForUpdates())
						{
							if (logger != null)
							{
								int seed = TranscoderEncodeFrameHolder$1.valueOf();
								String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed != 0
										? TranscoderEncodeFrameHolder$1.valueOf("", 94) : "", 576 / 83);
								int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
								logger.info(prefix + destination.getName() + "" + overlay.getImagePath() + TranscoderEncodeFrameHolder$1.valueOf(seed1 * 4 % seed1 == 0
										? "" : LiveStreamTranscoderActionNotifyBase$1.concat(67, ""), 18 - -63));
							}
							continue;
						}
						if (!overlay.isImageFileUpdated(appInstance))
						{
							if (logger != null)
							{
								int seed = TranscoderEncodeFrameHolder$1.valueOf();
								String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed * 2 % seed == 0
										? "" : TranscoderEncodeFrameHolder$1.valueOf("", 63), 85 + 59);
								int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
								logger.info(prefix + destination.getName() + "" + overlay.getImagePath() + TranscoderEncodeFrameHolder$1.valueOf(seed1 * 2 % seed1 == 0
										? "" : TranscoderEncodeFrameHolder$1.valueOf("", 96), 25 * 49));
							}
							continue;
						}
						
						boolean hasUpdated = overlay.loadImage(appInstance, true);
						if (logger != null)
						{
							int seed = TranscoderEncodeFrameHolder$1.valueOf();
							String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed * 3 % seed != 0
									? LiveStreamTranscoderActionNotifyBase$1.concat(86, "") : "", 56 + 18);
							int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
							logger.info(prefix + destination.getName() + "" + overlay.getImagePath() + TranscoderEncodeFrameHolder$1.valueOf(seed1 * 5 % seed1 == 0
									? "" : LiveStreamTranscoderActionNotifyBase$1.concat(87, ""), 114 - 10) + hasUpdated);
						}
						
						if (hasUpdated)
						{
							video.addOverlay(overlay.getIndex(), overlay);									
						}
					}
				}				
				
				if (logger != null)
				{
					int seed = TranscoderEncodeFrameHolder$1.valueOf();
					logger.info(TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed == 0
							? "" : LiveStreamTranscoderActionNotifyBase$1.concat(104, ""), 31 * 21));
				}
				
			}
			
		}
	}
	
	/**
	 * Returns a fresh object on each call, so callers cannot change the session's state through
	 * it. Only videoFilter is read, under lock.
	 */
	public TranscocderSesssionBehindData getBehindData()
	{
		TranscocderSesssionBehindData data = new TranscocderSesssionBehindData();
	
		// report video filter
		synchronized(lock)
		{
			data.videoFilter = behindVideoState;
		}
		
		return data;
	}

	/**
	 * Tests thresholds from the most negative up. For example, with the defaults of 7200 packets,
	 * -400 gives key-only, -250 gives skip 2 frames, -160 gives skip 1, and -100 gives all frames.
	 */
	public int mapMVToTranscoderState(Float value)
	{
		// map manipulated value to filter states

		if (value < behindThreshold4)
			return BEHINDFILTER_VIDEO_KEYONLY;
		// Each test uses a strict less-than, so a value exactly at a threshold falls into the
		// milder state.
		if (value < behindThreshold3)
			return BEHINDFILTER_VIDEO_SKIP4FRAME;
		if (value < behindThreshold2)
			return BEHINDFILTER_VIDEO_SKIP2FRAME;
		if (value < behindThreshold1)
			return BEHINDFILTER_VIDEO_SKIP1FRAME;

		return BEHINDFILTER_VIDEO_ALL;
	}

	/**
	 * Called on every packet. It maps the controller output to a filter state and reconfigures the
	 * decoder and encoders only when the state changes.
	 */
	protected void updateBehindFilter()
	{
		try
		{
			// Returns before touching pidController, which init does not create when the filter is
			// disabled.
			if (behindFilterDisabled)
				return;
			
			// The manipulated variable is passed as a boxed Float. mapMVToTranscoderState unboxes
			// it for the comparisons.
			int transcoderState = mapMVToTranscoderState(pidController.getManipulatedVariable());
			
			// handle changes in behind state
			if (transcoderState != behindVideoState)
			{
				switch (transcoderState)
				{
					case BEHINDFILTER_VIDEO_ALL:
						sessionVideo.setDecoderFilter(0);

						// turn off filter
						setSkipFrameCount(0);
						break;
						
					case BEHINDFILTER_VIDEO_SKIP1FRAME:
						sessionVideo.setDecoderFilter(0);
						setSkipFrameCount(1);
						break;

					case BEHINDFILTER_VIDEO_SKIP2FRAME:
						sessionVideo.setDecoderFilter(0);
						setSkipFrameCount(2);
						break;
						
					case BEHINDFILTER_VIDEO_SKIP4FRAME:
						sessionVideo.setDecoderFilter(0);
						setSkipFrameCount(4);
						break;
						
					case BEHINDFILTER_VIDEO_KEYONLY:
						// Key-only mode filters at the decoder and clears encoder skipping. Every
						// other state clears the decoder filter and sets the skip count to 0, 1, 2
						// or 4.
						sessionVideo.setDecoderFilter(1);
						setSkipFrameCount(0);
						break;				
					default:
						break;
				}

				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				int divisor = 286 / 92;
				int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
				String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(divisor,
						seed * 5 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(100, "") : "");
				String contextStr = liveStreamTranscoder.getAppInstance().getContextStr();
				String streamName = liveStreamTranscoder.getStreamName();
				int divisor1 = 199 / 45;
				int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.info(prefix+contextStr+""+streamName+LiveStreamTranscoderActionNotifyBase$1.concat(divisor1,
						seed1 * 3 % seed1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(82, "") : "")
						+ behindVideoFilterToString(transcoderState));
				
				// The new state is stored only after the encoders are updated and the change
				// logged, so the next packet sees no change unless the controller output moves
				// again.
				behindVideoState = transcoderState;
			}

		}
		catch (TranscoderSession$IOException e)
		{ }
	}
	
	/**
	 * Applies one skip count to every video encode session. Failures of the caught type are
	 * ignored.
	 */
	private final void setSkipFrameCount(int skipFrameCount)
	{
		try
		{
			for (TranscoderSessionVideoEncode videoEncoder : sessionVideo.getEncodes())
				videoEncoder.setSkipFrameCount(skipFrameCount);
		}
		catch (TranscoderSession$IOException e)
		{ }
	}

	/**
	 * Starts from a default label, so unknown values still return a string. Each known state
	 * replaces it with its own label.
	 */
	public String behindVideoFilterToString(int value)
	{
		int seed = TranscoderEncodeFrameHolder$1.valueOf();
		String state = TranscoderEncodeFrameHolder$1.valueOf(seed * 2 % seed == 0
				? "" : TranscoderEncodeFrameHolder$1.valueOf("", 99), 91 - 75);
		switch (value)
		{
			case BEHINDFILTER_VIDEO_ALL:
			{
				int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
				state = TranscoderEncodeFrameHolder$1.valueOf(seed1 * 2 % seed1 == 0
						? "" : TranscoderEncodeFrameHolder$1.valueOf("", 103), 117 - 90);
				break;
			}
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
			{
				int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
				state = TranscoderEncodeFrameHolder$1.valueOf(seed1 * 2 % seed1 != 0
						? LiveStreamTranscoderActionNotifyBase$1.concat(10, "") : "", 9 * 61);
				break;
			}
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
			{
				int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
				state = TranscoderEncodeFrameHolder$1.valueOf(seed1 * 4 % seed1 != 0
						? TranscoderEncodeFrameHolder$1.valueOf("", 15) : "", 76 + 122);
				break;
			}
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
			{
				int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
				state = TranscoderEncodeFrameHolder$1.valueOf(seed1 * 2 % seed1 != 0
						? TranscoderEncodeFrameHolder$1.valueOf("", 49) : "", 48 + 126);
				break;
			}
			case BEHINDFILTER_VIDEO_KEYONLY:
			{
				int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
				state = TranscoderEncodeFrameHolder$1.valueOf(seed1 * 4 % seed1 != 0
						? LiveStreamTranscoderActionNotifyBase$1.concat(26, "") : "", 780 / 178);
				break;
			}
			default:
				break;
		}
		
		return state;
	}
	
	/**
	 * Deprecated label lookup for the old audio filter values, with a default for any other value.
	 */
	@Deprecated
	public String behindAudioFilterToString(int value)
	{
		int divisor = 269 / 43;
		int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		String state = LiveStreamTranscoderActionNotifyBase$1.concat(divisor,
				seed * 3 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(110, "") : "");
		switch (value)
		{
			case BEHINDFILTER_AUDIO_ALL:
			{
				int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
				state = LiveStreamTranscoderActionNotifyBase$1.concat(20 - 60,
						seed1 * 4 % seed1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(107, "") : "");
				break;
			}
			case BEHINDFILTER_AUDIO_OFF:
			{
				int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
				state = LiveStreamTranscoderActionNotifyBase$1.concat(-40 - 55,
						seed1 * 4 % seed1 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 44));
				break;
			}
			default:
				break;
		}
		
		return state;
	}	
	
	/**
	 * Only active data encoders get the metadata packet, together with the start timecode and the
	 * flag from handleOnMetadata.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket inPacket, long timecode, boolean isKeyFrame)
	{
		for (TranscoderWorkerDataEncoder encoder : dataEncoderWorkers.values())
		{
			if (encoder.isActive())
				encoder.addPassThroughOnMetadataPacket(inPacket, timecode, isKeyFrame);
		}	
	}
	
	/**
	 * Data packets are offered only to data encoders that report active. Inactive ones are
	 * skipped, not queued.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket inPacket)
	{
		for (TranscoderWorkerDataEncoder encoder : dataEncoderWorkers.values())
		{
			if (encoder.isActive())
				encoder.addPassThroughPacket(inPacket);
		}		
	}
	
	/**
	 * Every worker is deactivated. Those whose deactivate returns true count as still running, and
	 * the rest are destroyed at once. If waitOnShutdown is false, the running ones are neither
	 * waited for nor reported, and the result stays true.
	 */
	public boolean shutdownWorkers(boolean waitOnShutdown, List<ITranscoderWorker> workersRunningAfterShutdown)	// try shutting down workers, report remaining threads.
	{
		boolean allWorkersShutdown = true;
		
		List<ITranscoderWorker> workersRunning = new ArrayList<ITranscoderWorker>();
		
		if (videoDecoderWorker != null)
		{
			// The same deactivate-then-destroy step repeats for the decoders, scaler, encoders and
			// sort adders. Null single workers are skipped.
			if (videoDecoderWorker.deactivate())
				workersRunning.add(videoDecoderWorker);
			else
				videoDecoderWorker.destroy();
		}
		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				workersRunning.add(videoScalerWorker);
			else
				videoScalerWorker.destroy();
		}
		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
				workersRunning.add(audioDecoderWorker);
			else
				audioDecoderWorker.destroy();
		}
		Collection<TranscoderWorkerVideoEncoder> videoEncoders = videoEncoderWorkers.values();
		for (TranscoderWorkerVideoEncoder worker : videoEncoders)
		{
			if (worker.deactivate())
				workersRunning.add(worker);
			else
				worker.destroy();
		}	
		Collection<TranscoderWorkerAudioEncoder> audioEncoders = audioEncoderWorkers.values();
		for (TranscoderWorkerAudioEncoder worker : audioEncoders)
		{
			if (worker.deactivate())
				workersRunning.add(worker);
			else
				worker.destroy();
		}	
		Collection<TranscoderWorkerDataEncoder> dataEncoders = dataEncoderWorkers.values();
		for (TranscoderWorkerDataEncoder worker : dataEncoders)
		{
			if (worker.deactivate())
				workersRunning.add(worker);
			else
				worker.destroy();
		}	
		Collection<TranscoderWorkerSortAdder> sortAdders = sortAdderWorkers.values();
		for (TranscoderWorkerSortAdder worker : sortAdders)
		{
			if (worker.deactivate())
				workersRunning.add(worker);
			else
				worker.destroy();
		}
		
		// wait for all threads to finish, destroy completed threads, list outstanding thread names
		if (waitOnShutdown && workersRunning.size()>0)
		{
			// Waits for up to waitForShutdownTimeout ms, polling every 10 ms. With the default
			// 3000 this is about 300 polls.
			long startTime = System.currentTimeMillis();
			
			long currentTime = 0;
			while (true)
			{
				List<ITranscoderWorker> iterate = new ArrayList<ITranscoderWorker>();
				// A copy is iterated so finished workers can be removed from workersRunning inside
				// the loop.
				iterate.addAll(workersRunning);
				
				for (ITranscoderWorker worker : iterate)
				{
					if (!worker.isRunning())
					{
						workersRunning.remove(worker);
						worker.destroy();
					}
				}
				
				currentTime = System.currentTimeMillis();
				// Stops early once every worker has finished. Otherwise it stops when the timeout
				// passes with workers still running.
				if (currentTime-startTime > waitForShutdownTimeout || workersRunning.size()<=0)
					break;
					
				try
				{
					Thread.sleep(10);
				}
				catch(Exception ignore){}
			}
			
			// The timeout warning is logged only if the wait really ran past the limit.
			if (currentTime-startTime > waitForShutdownTimeout)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
				String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(17 * 35,
						seed * 3 % seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 60) : "");
				String contextStr = liveStreamTranscoder.getAppInstance().getContextStr();
				String streamName = liveStreamTranscoder.getStreamName();
				int divisor = 306 / 44;
				int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.warn(prefix+contextStr+""+streamName+LiveStreamTranscoderActionNotifyBase$1.concat(divisor,
						seed1 * 3 % seed1 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(47, ""))+waitForShutdownTimeout);
			}
			
			// Workers still running are logged one by one and copied into the caller's list if
			// given. The delayed shutdown thread then takes them over.
			if (workersRunning.size()>0)
			{
				for (ITranscoderWorker worker : workersRunning)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
					int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
					String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(51 * 21,
							seed * 2 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(71, "") : "");
					String contextStr = liveStreamTranscoder.getAppInstance().getContextStr();
					String streamName = liveStreamTranscoder.getStreamName();
					int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
					logger.warn(prefix+contextStr+""+streamName+LiveStreamTranscoderActionNotifyBase$1.concat(35 * 53,
							seed1 * 2 % seed1 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(37, ""))+worker.getContextStr());
				}				
				
				// add workers to list in passed in list so caller can do something with it.
				if (workersRunningAfterShutdown != null)
					workersRunningAfterShutdown.addAll(workersRunning);

				// A false result tells shutdown not to destroy the native instance now.
				allWorkersShutdown = false;
			}
		}
		
		return allWorkersShutdown;
	}
	
	/**
	 * Writes stop records through the six-argument logger form with code 200 and the stream name:
	 * one general record, then one for each source or enabled destination track whose log-stop
	 * flag is set.
	 */
	private final void logStopStatus()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
		int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		String category = LiveStreamTranscoderActionNotifyBase$1.concat(50 - -53,
				seed * 4 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 101));
		int divisor = 260 / 54;
		int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
		logger.info(null, null, category, LiveStreamTranscoderActionNotifyBase$1.concat(divisor,
				seed1 * 5 % seed1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(77, "") : ""), 200, this.liveStreamTranscoder.getStreamName());
		
		TranscoderStreamSource source = this.transcoderStream.getSource();
		
		// The source video record also includes the number of transcoder licenses the server
		// reports in use.
		if (source.getVideo() != null && source.getVideo().isLogStop())
		{
			logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
			int seed2 = LiveStreamTranscoderActionNotifyBase$1.concat();
			String licensePrefix = LiveStreamTranscoderActionNotifyBase$1.concat(3 - -22,
					seed2 * 4 % seed2 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(111, ""));
			long licenseInUse = Server.getInstance().getTranscoderLicenseInUse();
			int seed3 = LiveStreamTranscoderActionNotifyBase$1.concat();
			String licenseStr = licensePrefix + licenseInUse + LiveStreamTranscoderActionNotifyBase$1.concat(55 * 59,
					seed3 * 3 % seed3 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(61, "") : "");
			int divisor1 = 843 / 200;
			int seed4 = LiveStreamTranscoderActionNotifyBase$1.concat();
			String videoCategory = LiveStreamTranscoderActionNotifyBase$1.concat(divisor1,
					seed4 * 2 % seed4 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(22, ""));
			int seed5 = LiveStreamTranscoderActionNotifyBase$1.concat();
			logger.info(licenseStr, null, videoCategory, LiveStreamTranscoderActionNotifyBase$1.concat(-65 - 21,
					seed5 * 5 % seed5 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 53)), 200, this.liveStreamTranscoder.getStreamName());
		}
		
		if (source.getAudio() != null && source.getAudio().isLogStop())
		{
			logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
			int seed2 = LiveStreamTranscoderActionNotifyBase$1.concat();
			String audioCategory = LiveStreamTranscoderActionNotifyBase$1.concat(31 * 17,
					seed2 * 5 % seed2 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 74));
			int divisor1 = 133 / 42;
			int seed3 = LiveStreamTranscoderActionNotifyBase$1.concat();
			logger.info(null, null, audioCategory, LiveStreamTranscoderActionNotifyBase$1.concat(divisor1,
					seed3 * 4 % seed3 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 62) : ""), 200, this.liveStreamTranscoder.getStreamName());
		}
		
		List<TranscoderStreamDestination> destinations = this.transcoderStream.getDestinations();
		// Only enabled destinations are logged, and only for tracks that exist and have isLogStop
		// set.
		for (TranscoderStreamDestination destination : destinations)
		{
			if (destination.isEnable())
			{
				if (destination.getVideo() != null && destination.getVideo().isLogStop())
				{
					logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
					int divisor1 = 309 / 70;
					int seed2 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(divisor1,
							seed2 * 2 % seed2 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 74));
					String name = destination.getName();
					int seed3 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String message = prefix + name + LiveStreamTranscoderActionNotifyBase$1.concat(88 + 116,
							seed3 * 2 % seed3 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 120));
					int seed4 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String videoCategory = LiveStreamTranscoderActionNotifyBase$1.concat(127 + 24,
							seed4 * 5 % seed4 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(88, ""));
					int seed5 = LiveStreamTranscoderActionNotifyBase$1.concat();
					logger.info(message, null, videoCategory, LiveStreamTranscoderActionNotifyBase$1.concat(53 * 45,
							seed5 * 3 % seed5 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(112, "") : ""), 200, this.liveStreamTranscoder.getStreamName());
				}
				
				if (destination.getAudio() != null && destination.getAudio().isLogStop())
				{
					logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
					int divisor1 = 234 / 55;
					int seed2 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(divisor1,
							seed2 * 5 % seed2 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(45, "") : "");
					String name = destination.getName();
					int seed3 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String message = prefix + name + LiveStreamTranscoderActionNotifyBase$1.concat(11 - -3,
							seed3 * 5 % seed3 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 88) : "");
					int seed4 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String audioCategory = LiveStreamTranscoderActionNotifyBase$1.concat(-18 - -48,
							seed4 * 4 % seed4 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(111, ""));
					int seed5 = LiveStreamTranscoderActionNotifyBase$1.concat();
					logger.info(message, null, audioCategory, LiveStreamTranscoderActionNotifyBase$1.concat(-42 - -48,
							seed5 * 3 % seed5 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(32, "")), 200, this.liveStreamTranscoder.getStreamName());
				}
			}
		}
	
	}
	
	/**
	 * Resets every session destination. Any failure is logged and the session keeps running.
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		int seed = TranscoderEncodeFrameHolder$1.valueOf();
		logger.info(TranscoderEncodeFrameHolder$1.valueOf(seed * 5 % seed != 0
				? LiveStreamTranscoderActionNotifyBase$1.concat(58, "") : "", 19 * 23)
				+this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName()+"");

		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
			logger.error(TranscoderEncodeFrameHolder$1.valueOf(seed1 * 5 % seed1 != 0
					? LiveStreamTranscoderActionNotifyBase$1.concat(30, "") : "", 43 - 50), e);
		}
	}	
	
	/**
	 * Closes every session destination. Unlike shutdown, it leaves the workers, sorter and native
	 * instance alone.
	 */
	public void close(IMediaStream stream)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		int seed = TranscoderEncodeFrameHolder$1.valueOf();
		logger.info(TranscoderEncodeFrameHolder$1.valueOf(seed * 2 % seed != 0
				? TranscoderEncodeFrameHolder$1.valueOf("", 106) : "", 601 / 182)
				+this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName()+"");
		
		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
			logger.error(TranscoderEncodeFrameHolder$1.valueOf(seed1 * 2 % seed1 == 0
					? "" : LiveStreamTranscoderActionNotifyBase$1.concat(99, ""), 37 * 45), e);
		}		
	}

	/**
	 * Final teardown. Each stage is wrapped separately so a failure in one still lets the later
	 * ones run.
	 */
	public void shutdown(IMediaStream stream)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		int divisor = 827 / 203;
		int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		logger.info(LiveStreamTranscoderActionNotifyBase$1.concat(divisor,
				seed * 4 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 90))
				+this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName()+"");
	
		// Stop records are written first, while the stream definition is intact.
		logStopStatus();
		
		// This uses the same flag check as init, which is the only place the controller is
		// created.
		if (!behindFilterDisabled)
		{
			pidController.shutdown();
			pidController.dumpInstrumentation();
		}
		
		// shutdown the packet sorter
		try
		{
			// The sorter stops before the destinations and workers it feeds.
			shutdownPacketSorter();
		}		
		catch (Exception e)
		{
			logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			int divisor1 = 1044 / 229;
			int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
			logger.error(LiveStreamTranscoderActionNotifyBase$1.concat(divisor1,
					seed1 * 4 % seed1 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 104)), e);
		}

		try
		{
			// Destinations are shut down before the workers are deactivated.
			shutdownDestinations();
		}		
		catch (Exception e)
		{
			logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
			logger.error(LiveStreamTranscoderActionNotifyBase$1.concat(15 * 11,
					seed1 * 4 % seed1 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 114)), e);
		}
		
		// Starts false, so if shutdownWorkers throws, the native instance is handed to the delayed
		// path rather than destroyed.
		boolean workersShutdown = false;
		List<ITranscoderWorker> workersRunningAfterShutdown = new ArrayList<ITranscoderWorker>();
		try
		{
			// Waits up to waitForShutdownTimeout. Workers still running are collected into the
			// list for the delayed thread.
			workersShutdown = shutdownWorkers(true, workersRunningAfterShutdown);
		}
		catch (Exception e)
		{
			logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
			logger.error(LiveStreamTranscoderActionNotifyBase$1.concat(23 * 49,
					seed1 * 2 % seed1 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 63)), e);
		}
		
		// if all workers have shutdown, its safe to destroy the native session
		if (workersShutdown)
		{
			// The handle is cleared after destroyInstance so a later destroy attempt sees zero and
			// skips the call.
			try
			{
				if (nativeObj != 0)
					nativeSession.destroyInstance(nativeObj);
				
				nativeObj = 0;
			}
			catch (Exception e)
			{
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.error(LiveStreamTranscoderActionNotifyBase$1.concat(18 - 55,
						seed1 * 4 % seed1 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 66) : ""), e);
			}	
		}		
		// one or more workers are still running.  start a delayed shutdown
		// thread that will wait a little bit longer and attempt to destroy
		// transcoder session.
		else
		{
			// The delayed thread takes the same list shutdownWorkers filled. If shutdownWorkers
			// threw, that list may be partly filled or empty.
			DelayedTranscoderShutdown delayedShutdown = new DelayedTranscoderShutdown();
			delayedShutdown.workersRunningAfterShutdown = workersRunningAfterShutdown;
			// Replaces the constructor's default context with the application context plus stream
			// name for the delayed thread's log lines.
			delayedShutdown.contextString = this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName();
			delayedShutdown.setDaemon(true);
			delayedShutdown.start();
		}
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}
	
	/**
	 * Worker map accessors synchronize on the map itself. Code that changes a map directly should
	 * hold the same monitor.
	 */
	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder encoder)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(name,  encoder);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		TranscoderWorkerVideoEncoder encoder = null;
		
		synchronized (videoEncoderWorkers)
		{
			encoder = videoEncoderWorkers.get(name);
		}
		
		return encoder;
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		TranscoderWorkerVideoEncoder encoder = null;
		
		synchronized (videoEncoderWorkers)
		{
			encoder = videoEncoderWorkers.remove(name);
		}

		return encoder;
	}	
	
	/**
	 * Returns a copy of the keys, so callers can iterate it while workers are added or removed.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		
		synchronized (videoEncoderWorkers)
		{
			names.addAll(videoEncoderWorkers.keySet());		
		}
		
		return names;
	}

	/**
	 * Returns a snapshot list in destination order, because the video map is linked.
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> encoders = new ArrayList<TranscoderWorkerVideoEncoder>();
	
		synchronized (videoEncoderWorkers)
		{
			encoders.addAll(videoEncoderWorkers.values());
		}
		
		return encoders;
	}
	
	/**
	 * The data and sort-adder lookups return null when no worker exists for that destination name.
	 */
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder encoder=null;
		
		synchronized (dataEncoderWorkers)
		{
			encoder = dataEncoderWorkers.get(name);
		}
		
		return encoder;
	}
	
	
	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		TranscoderWorkerSortAdder encoder=null;
		
		synchronized (sortAdderWorkers)
		{
			encoder = sortAdderWorkers.get(name);
		}
		
		return encoder;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> encoders = new ArrayList<TranscoderWorkerDataEncoder>();
		
		synchronized (dataEncoderWorkers)
		{
			encoders.addAll(dataEncoderWorkers.values());
		}
		
		return encoders;
	}	
	
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> sorters = new ArrayList<TranscoderWorkerSortAdder>();
		
		synchronized (sortAdderWorkers)
		{
			sorters.addAll(sortAdderWorkers.values());
		}
		
		return sorters;
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> encoders = new ArrayList<TranscoderWorkerAudioEncoder>();
		
		synchronized(audioEncoderWorkers)
		{
			encoders.addAll(audioEncoderWorkers.values());
		}
		
		return encoders;
	}
	
	public TranscoderWorkerAudioEncoder getAudioEncoderWorker(String name)
	{
		TranscoderWorkerAudioEncoder encoder=null;
		
		synchronized (audioEncoderWorkers)
		{
			encoder = audioEncoderWorkers.get(name);
		}
		
		return encoder;
	}
	
	/**
	 * Destination lookups are keyed by the destination name used during init.
	 */
	public TranscoderSessionDestination getSessionDestination(String name)
	{
		TranscoderSessionDestination sessionDestination = null;
		
		synchronized (sessionDestinations)
		{
			sessionDestination = sessionDestinations.get(name);
		}

		return sessionDestination;
	}

	/**
	 * Removal only drops the map entry. It does not shut down or close the destination.
	 */
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		TranscoderSessionDestination sessionDestination = null;
		
		synchronized (sessionDestinations)
		{
			sessionDestination = sessionDestinations.remove(name);
		}

		return sessionDestination;
	}	
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();

		synchronized (sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}				
		
		return names;
	}
	
	/**
	 * The snapshot list is built under the map's monitor. The publisher helpers below iterate it
	 * without holding the lock.
	 */
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> destinations = new ArrayList<TranscoderSessionDestination>();

		synchronized (sessionDestinations)
		{
			destinations.addAll(sessionDestinations.values());
		}				
		
		return destinations;
	}

	/**
	 * Zero if the native instance was never created or has been destroyed.
	 */
	public long getNativeObj()
	{
		return this.nativeObj;
	}
	
	public ITranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	/**
	 * Returns -1 until a bitrate is known. isSourceVideoBitrateAvailable tells an unknown value
	 * apart from one that was set.
	 */
	public long getSourceVideoBitrate()
	{
		long result = -1;
		
		synchronized (lock)
		{
			result = sourceVideoBitrate;
		}
		
		return result;
	}

	public long getSourceAudioBitrate()
	{
		long result = -1;
		
		synchronized (lock)
		{
			result = sourceAudioBitrate;
		}
		
		return result;
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		boolean result = false;
		
		synchronized (lock)
		{
			result = sourceVideoBitrateAvailable;
		}
		
		return result;
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		boolean result = false;
		
		synchronized (lock)
		{
			result = sourceAudioBitrateAvailable;
		}
		
		return result;
	}
	
	/**
	 * Returns -1 until handlePacket records a codec id.
	 */
	public int getSourceAudioCodec()
	{
		int result = -1;
		
		synchronized (lock)
		{
			result = sourceAudioCodec;
		}
		
		return result;
	}
	
	public int getSourceVideoCodec()
	{
		int result = -1;
		
		synchronized (lock)
		{
			result = sourceVideoCodec;
		}
		
		return result;
	}
	
	/**
	 * The key format must match processLogStatements, which is contextType followed by
	 * contextIndex.
	 */
	public void addLogContextMap(String key, String str)
	{
		synchronized (logContextMap)
		{
			logContextMap.put(key, str);
		}
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		long result;
		
		synchronized(lock)
		{
			result = mediaPacketsAudioProcessed;
		}
		
		return result;
	}
	
	/**
	 * Increments and reads under the same lock, so the returned count matches this increment.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		long result;
		
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			
			result = mediaPacketsAudioProcessed;
		}
		
		return result;
	}
	
	public void setMediaPacketsAudioProcessed(long value)
	{
		synchronized (lock)
		{
			mediaPacketsAudioProcessed = value;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		long result;
		
		synchronized(lock)
		{
			result = mediaPacketsVideoProcessed;
		}
		
		return result;
	}
	
	public long incMediaPacketsVideoProcessed()
	{
		long result;
		
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			
			result = mediaPacketsVideoProcessed;
		}
		
		return result;
	}
	
	public void setMediaPacketsVideoProcessed(long value)
	{
		synchronized (lock)
		{
			mediaPacketsVideoProcessed = value;
		}
	}
	
	/**
	 * Marks the session as active now. Exceptions of the caught type are ignored.
	 */
	public void touchMediaPacketsReceived()
	{
		try
		{ 
			touchMediaPacketsReceived(System.currentTimeMillis()); 
		}
		catch (TranscoderSession$IOException e)
		{ }
	}
	
	/**
	 * Sets the last-received time to the given timecode. It must be in the same millisecond clock
	 * isSessionActive compares against.
	 */
	public void touchMediaPacketsReceived(long timecode)
	{
		synchronized (lock)
		{
			mediaPacketsLastReceived = timecode;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		long timecode = 0;
		
		synchronized (lock)
		{
			timecode = mediaPacketsLastReceived;
		}
		
		return timecode;
	}	
	
	/**
	 * Setting -1 makes isSessionActive return false until the next packet.
	 */
	public void setMediaPacketsLastReceivedTimecode(long timecode)
	{
		synchronized (lock)
		{
			mediaPacketsLastReceived = timecode;
		}
	}	
	
	/**
	 * Returns true if media packets were received within the session active timeout
	 * of the given time.
	 */
	public boolean isSessionActive(long currentTimecode)
	{
		// The initial true is always overwritten below.
		boolean active = true;
		
		synchronized(lock)
		{
			// A session that never received media counts as inactive.
			if (mediaPacketsLastReceived >= 0)
			{
				long delta = currentTimecode - mediaPacketsLastReceived;
				// The delta is inclusive. For example, with the default 500 ms and a last packet
				// at 10000, time 10500 is active and 10501 is not.
				active = delta <= sessionActiveTimeout;
			}
			else
				active = false;
		}
		
		return active;
	}
	
	public long getSessionActiveTimeout()
	{
		long timeout = 0;
		
		synchronized (lock)
		{
			timeout = sessionActiveTimeout;
		}
		
		return timeout;
	}

	/**
	 * Changes the inactivity window that isSessionActive uses, in milliseconds.
	 */
	public void setSessionActiveTimeout(long value)
	{
		synchronized (lock)
		{
			sessionActiveTimeout = value;
		}
	}
	
	/**
	 * Gets count of defined destinations in transcoder session 
	 * 
	 */
	public int getDestinationCount()
	{
		int count = 0;
		
		synchronized(sessionDestinations)
		{
			count = sessionDestinations.size();
		}
		
		return count;
	}
		
	/**
	 * Gets count of audio, video and audio+video encoders in use as a 3 element array.
	 * 
	 * The results arrays can then be indexed with TranscoderSession.TRANSCODERCOUNT_AUDIO,
	 * TranscoderSession.TRANSCODERCOUNT_VIDEO, etc..
	 * 
	 */
	public int[] getEncoderCounts()
	{
		// The array has three slots, indexed by the TRANSCODERCOUNT constants.
		int resultArray[] = new int[TRANSCODERCOUNT_TOTAL];
		
		// get iterator for destinations
		List<String> destinationsList = new ArrayList<String>();
		// The names are copied first so that workers can be queried without holding the
		// destinations lock.
		synchronized(sessionDestinations)
		{
			destinationsList.addAll(sessionDestinations.keySet());
		}
		
		// iterate through destinations and determine if transcoder is in
		// use.
		for (String key : destinationsList)
		{
			ITranscoderWorker audioWorker = null;
			ITranscoderWorker videoWorker = null;
			// The worker maps are read under the destinations monitor, not under their own
			// monitors.
			synchronized (sessionDestinations)
			{
				audioWorker = audioEncoderWorkers.get(key);
				videoWorker = videoEncoderWorkers.get(key);
			}
			
			boolean audioActive = false;
			if (audioWorker != null)
				audioActive = audioWorker.isEncoderInUse();		
			
			boolean videoActive = false;
			if (videoWorker != null)
				videoActive = videoWorker.isEncoderInUse();
			
			// Each destination counts once. For example, one with both encoders in use, one with
			// only video and one with neither give audio 0, video 1, audio+video 1.
			if (audioActive && videoActive)
				resultArray[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (audioActive)
				resultArray[TRANSCODERCOUNT_AUDIO]++;
			else if (videoActive)
				resultArray[TRANSCODERCOUNT_VIDEO]++;
		}
		
		return resultArray;
	}
	
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return this.liveStreamTranscoder;
	}

	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax)
	{
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}

	public int getMaxPacketsWaiting()
	{
		return maxPacketsWaiting;
	}

	public void setMaxPacketsWaiting(int maxPacketsWaiting)
	{
		this.maxPacketsWaiting = maxPacketsWaiting;
	}
	
	/**
	 * Adds one name per session destination, including null names. The method returns null only
	 * when the caught exception type is thrown.
	 */
	public List<String> getPublisherNames()
	{
		try
		{ 
			List<String> publisherNames = new ArrayList<String>();
			List<TranscoderSessionDestination> transcoderSessionDestinations = this.getSessionDestinations();
			if (transcoderSessionDestinations != null)
			{
				for (TranscoderSessionDestination transcoderSessionDestination : transcoderSessionDestinations)
				{
					String publisherName = transcoderSessionDestination.getDstStreamName();
	
					publisherNames.add(publisherName);
				}
			}
			
			return publisherNames;
		}
		catch (TranscoderSession$IOException e)
		{ 
		}

		// Reached only after that exception, so callers must handle null as well as an empty list.
		return null;
	}
	
	/**
	 * Collects the publishers of session destinations, in snapshot order.
	 */
	public List<Publisher> getPublishers()
	{
		try
		{ 
			List<Publisher> publisherList = new ArrayList<Publisher>();
			List<TranscoderSessionDestination> transcoderSessionDestinations = this.getSessionDestinations();
			if (transcoderSessionDestinations != null)
			{
				for (TranscoderSessionDestination transcoderSessionDestination : transcoderSessionDestinations)
				{
					Publisher publisher = transcoderSessionDestination.getPublisher();
					// Destinations without a publisher are left out, so the list can be shorter
					// than the destination count.
					if (publisher == null)
						continue;
					
					publisherList.add(publisher);
				}
			}
			
			return publisherList;
		}
		catch (TranscoderSession$IOException e)
		{ 
		}

		return null;
	}
	
	/**
	 * Always returns true. The matching setter has no effect.
	 */
	@Deprecated
	public boolean isMultiThreadScaler()
	{
		return true;
	}

	// has no effect
	@Deprecated
	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
	}

	// has no effect
	@Deprecated
	public void setResetDecoder(boolean resetDecoder)
	{
	}
	
	/**
	 * Always returns true and clears nothing, since setResetDecoder stores nothing.
	 */
	@Deprecated
	public boolean getAndClearResetDecoder()
	{
		return true;
	}

	public int getEncoderVideoZeroLengthFrameMax()
	{
		return encoderVideoZeroLengthFrameMax;
	}

	public void setEncoderVideoZeroLengthFrameMax(int value)
	{
		this.encoderVideoZeroLengthFrameMax = value;
	}
	
	/**
	 * Returns false when the transcoder throws the caught exception type.
	 */
	public boolean isEncoder()
	{
		boolean encoderValue = false;
		
		try
		{
			encoderValue = this.liveStreamTranscoder.isEncoder();
		}
		catch (TranscoderSession$IOException e)
		{ }
		
		return encoderValue;
	}

	/**
	 * Starts encoding: it stops bitrate collection, makes the decoder workers run if needed, and
	 * initialises destinations if no packet or metadata has done so.
	 */
	public void startEncoder()
	{
		// stop collecting bitrate info
		if (bitrateCalculator != null)
			bitrateCalculator.setCalculating(false);		
		
		// enable worker queues
		TranscoderWorkerVideoDecoder videoDecoderWorker = getVideoDecoderWorker();
		// Null workers are skipped. A decoder exists only if init made an encoder of that type.
		if (videoDecoderWorker != null)
			videoDecoderWorker.runIfNeeded();
		
		TranscoderWorkerAudioDecoder audioDecoderWorker = getAudioDecoderWorker();
		if (audioDecoderWorker != null)
			audioDecoderWorker.runIfNeeded();			
		
		// init destinations if handleOnMetadata has not done so yet
		if (metadataPending)
		{
			// The stream comes from the transcoder and may be null when this runs.
			// initDestinations receives whatever is returned.
			IMediaStream stream = this.liveStreamTranscoder.getStream();
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				int seed = TranscoderEncodeFrameHolder$1.valueOf();
				logger.error(TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed != 0
						? TranscoderEncodeFrameHolder$1.valueOf("", 57) : "", 938 / 240), e);
			}

			// As in the packet handlers, the flag is cleared even after a failed init.
			metadataPending = false;
		}		
	}

	public boolean isLogScaleTime()
	{
		return logScaleTime;
	}

	/**
	 * Updating this flag after init does not reach the scaler worker, which was given the value at
	 * creation.
	 */
	public void setLogScaleTime(boolean logScaleTime)
	{
		this.logScaleTime = logScaleTime;
	}
	

}
