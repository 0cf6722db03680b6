package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

// Live stream packetizer for Cupertino streaming. Holds the class-level constants, the
// state that drives chunking, encryption, codec detection and manifest output, a nested
// bitrate calculator, and a static helper that resolves the chunk duration target from
// application and stream properties.
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	private static final Class<LiveStreamPacketizerCupertino> CLASS = LiveStreamPacketizerCupertino.class;

	public static final boolean DEFAULT_ENABLEWEBVTTCAPTIONS = false;
	public static final boolean DEFAULT_CREATEAUDIOONLYRENDITION = false;
	public static final boolean DEFAULT_ALWAYSSENDZEROPACKETLEN = false;

	// streaming options
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;
	public static final int STREAMMODE_EC3 = 5;

	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";
	public static final String STREAMMODE_EC3_FILEEXTENSION = "";
	
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int KEYFRAMEONLYDURATIONTARGET = 2000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
	public static final int DEFAULT_CHUNKDURATION_MAX = -1;
	public static final int DEFAULT_CHUNKDURATION_MIN = 0;
	
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int logChunkLimit = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int minChunkCount = 1;
	private int maxChunkCount2 = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private int maxChunkDuration2 = DEFAULT_CHUNKDURATION_MAX;
	private int minChunkDuration = DEFAULT_CHUNKDURATION_MIN;
	
	private boolean autoAdjustDurationIfOutOfBounds = false;
	
	private boolean codecsWithAudio = false;
	private boolean audioEnabled = false;
	private boolean videoEnabled = false;
	private boolean audioVideo = true;
	
	private int forceAACProfile = -1;
	
	private boolean alwaysReloadManifest = false;
	
	private boolean debugMp3Timecodes = false;
	
	private int upperLimit = 500;
	private int lowerLimit = 50;
	private int bufferSizeMs = 1000;
	private int selectedIndex = -1;
	private boolean chunkBreakOnPts = true;
	private int chunkCounter = 0;
	private String keyUrlPrefix = null;
	private boolean encryptLiveChunks = false;
	private String manifestBaseName = null;
	private String manifestSuffix = null;
	private boolean captionTagsEnabled = true;
	private boolean alignChunksToKeyframes = false;
	private String baseUrlPath = "";
	private boolean allowCache = false;
	private boolean dataEventsEnabled = true;
	private boolean assumeStreamHasVideo = false;
	private boolean audioOnly = false;
	private boolean optionEnabled = true;
	
	private boolean customChunkId = false;
	private IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;
	private boolean forceTargetDuration = false;
	private Object bitrateLock = new Object();
	
	// chunks
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerWebVTTChunk> webVttChunks = new TreeMap<Integer, LiveStreamPacketizerWebVTTChunk>();
	
	private Map<Long, Integer> chunkIndexByTime = new HashMap<Long, Integer>();
	private Map<Long, Integer> audioChunkIndexByTime = new HashMap<Long, Integer>();
	private Map<Long, Integer> videoChunkIndexByTime = new HashMap<Long, Integer>();
	
	private int lastChunkIndex = 0;	
	private int chunkCount = 0;
	private int audioChunkCount = 0;
	
	private int videoChunkCount = 0;
	
	private int webVttChunkCount = 0;

	String audioManifest = JSON.concat("", 147 / 36);
	String audioPlaylist = Base64.indexOf(47 * 59, "");
	String playlistVideoStr = Base64.indexOf(-2 - -4, "");

	String playlistDataStr = JSON.concat("", -29 - -3);
	String audioCodecsStr = null;
	String resolutionStr = null;
	String codecsAudioStr = null;
	String codecsVideoStr = null;

	private Object bufferLock = new Object();
	private boolean bufferActive = false;
	
	private CupertinoPacketizerLive primaryPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive audioPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive videoPacketizer = new CupertinoPacketizerLive();
	
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	private int videoPid = 256;
	private int audioPid = 257;
	private int dataPid = 258;
	private int captionPid = 512;
	
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();
	
	private int chunkType = -1;
	private int currentChunkIndex = -1;
	private int audioChunkIndex = -1;
	private int videoChunkIndex = -1;
	private int subtitleChunkIndex = -1;
	
	private LiveStreamPacketizerCupertinoChunk currentChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	
	private LiveStreamPacketizerWebVTTChunk subtitleChunk = null;
	
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	
	private MediaCodecInfoVideo lastAudioChunkVideoInfo = null; 
	private MediaCodecInfoAudio lastAudioChunkAudioInfo = null;
	
	private MediaCodecInfoVideo lastVideoChunkVideoInfo = null; 
	private MediaCodecInfoAudio lastVideoChunkAudioInfo = null;
	
	private Object encInfoLock = new Object();
	private CupertinoEncInfo encInfo = null;
	
	private ICupertinoEncryptor encryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	private ICupertinoEncryptor videoEncryptor = null;

	private CupertinoTSHolder mainHolder = null;
	private CupertinoTSHolder audioHolder = null;
	private CupertinoTSHolder pendingVideoTS = null;
	private List<CupertinoTSHolder> audioTSQueue = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> audioHolderList = new ArrayList<CupertinoTSHolder>();
	
	class BitrateCalculator
	{
		long bitrateAverage = -1;
		long bitratePeak = -1;
		int chunkCount = 0;
		long totalBytes = 0;
		long totalDuration = 0;
		
		int[] chunkBytes = null;
		long[] chunkDurations = null;
		Object lock = new Object();
		
		public BitrateCalculator(int totalBitrateSamples)
		{
			chunkBytes = new int[totalBitrateSamples];
			chunkDurations = new long[totalBitrateSamples];
		}
		
		public void addChunk(int fileBytes, long durationMs)
		{
			if (chunkCount >= chunkBytes.length)
			{
				totalBytes -= chunkBytes[chunkCount % chunkBytes.length];
				totalDuration -= chunkDurations[chunkCount % chunkBytes.length];
			}
			
			chunkBytes[chunkCount % chunkBytes.length] = fileBytes;
			chunkDurations[chunkCount % chunkBytes.length] = durationMs;
			
			totalBytes += fileBytes;
			totalDuration += durationMs;
			chunkCount++;
			
			long maxBitrate = 0;
			
			for (int i = 0; i < Math.min(chunkBytes.length, chunkCount); i++)
			{
				if (chunkDurations[i] > 0 && chunkBytes[i] > 0)
				{
					long bitrate = chunkBytes[i] * 8L * 1000L / chunkDurations[i];
					if (bitrate > maxBitrate)
						maxBitrate = bitrate; 
				}
			}
			
			synchronized(lock)
			{
				if (totalDuration > 0)
					bitrateAverage = totalBytes * 8L * 1000L / totalDuration;
				else
					bitrateAverage = 1;
				if (maxBitrate > 0)
					bitratePeak = maxBitrate;
			}
			
		}
		
		public long getBitrateAverage()
		{
			synchronized(lock)
			{
				return bitrateAverage;
			}
		}
		
		public long getBitratePeak()
		{
			synchronized(lock)
			{
				return bitratePeak;
			}
		}
	}
	
	private BitrateCalculator bitrateCalculator = null;
	private BitrateCalculator audioBitrate = null;
	private BitrateCalculator videoBitrate = null;
	
	private ID3Frames headerFrames = new ID3Frames();
	private ID3Frames footerFrames = new ID3Frames();

	private ID3Frames audioHeaderFrames = new ID3Frames();
	private ID3Frames audioFooterFrames = new ID3Frames();
	
	private ID3Frames videoHeaderFrames = new ID3Frames();
	private ID3Frames videoFooterFrames = new ID3Frames();
	
	private ICupertinoChunkWriter chunkWriter = this;
	
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler2 dataHandler2 = null;

	class FlushResults
	{
		
	}
	
	private long audioMaxDuration = -1;
	private long maxChunkDuration = -1;
	private long videoMaxDuration = -1;
	private IHTTPStreamerApplicationContext applicationContext = null;
	private String baseUrl = Base64.indexOf(54 - -14, "");
	private int sequenceNumber = 1;
	private boolean webVttEnabled = false;
		
	protected String randomSessionStr = null;

	protected String originRepeaterContext = null;

	private long longestChunkDuration = -1;
	private long lastMainTimecode = -1;
	private long initialTimecode = -1;	
	private boolean emptyCueFallback = true;
	
	private long discontinuityCount = 0;
	private long audioDiscontinuityCount = 0;
	private long videoDiscontinuityCount = 0;
	
	private CupertinoUserManifestHeaders defaultUserManifestHeaders = new CupertinoUserManifestHeaders();
	private CupertinoUserManifestHeaders audioUserManifestHeaders = new CupertinoUserManifestHeaders();
	private CupertinoUserManifestHeaders videoUserManifestHeaders = new CupertinoUserManifestHeaders();

    public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamProps = null;

		LiveStreamPacketizerItem lspi = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (lspi != null)
		{
			streamProps = lspi.getProperties();
		}

		int chunkDuration = CHUNKDURATIONTARGET;
		if (streamProps != null)
			chunkDuration = streamProps.getPropertyInt(Base64.indexOf(61 - 16, ""), chunkDuration);
		
		chunkDuration = appProps.getPropertyInt(Base64.indexOf(38 + 22, ""), chunkDuration);
		if (streamProps != null)
			chunkDuration = streamProps.getPropertyInt(Base64.indexOf(45 * 41, ""), chunkDuration);

		chunkDuration = appProps.getPropertyInt(Base64.indexOf(11 * 13, ""), chunkDuration);
		return chunkDuration;
	}
}
