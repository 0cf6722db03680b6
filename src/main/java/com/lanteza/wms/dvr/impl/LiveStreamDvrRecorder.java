package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * DVR recorder that groups incoming stream packets into chunks and stores them through the DVR manager.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter 
{
	private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	private static boolean debugEnabled = false;

	// how many chunks to log (0 = log forever)
	private int maxChunkLogs = 10;

	// minimum chunk duration
	private int chunkMinDuration = 1500;

	// maximum packet duration
	private int packetMaxDuration = 5000;

	// target chunk duration
	private int chunkTargetDuration = 2000;

	// number of audio packets grouped together by the packet handler
	private int audioGroupCount = 3;
	
	// time to wait for codec config packet (ms)
	private int waitForCodecTime = 8000;
	
	// maximum size of Save holder
	private int maxSaveHolderSize = 500;
	
	// maximum number of individual audio packets to store
	private int maxChunkAudioCount = 1000;
	
	// chunk durations above this (ms) trigger a timecode correction
	private int maxPacketSpan = 60000;
	
	// audio/video drift (ms) above which a chunk's timecode gets corrected
	private int timecodeDriftLimit = 500;
	
	// max warnings to log regarding timecode correction. (< 0 == no limit)
	private int maxTimecodeWarnings = 30;
	
	// warning count used against maxTimecodeWarnings
	private int timecodeWarningCount = 0;
		
	// controls packet dumps
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;

	// amount of raw packets to log, per track
	private int debugRawPacketLimit = 200;
		
	// packet sort time passed to the packet handler
	private int packetSortTime = 0;
	
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	
	// counter to control how many chunks logged, see maxChunkLogs
	private int chunkLogCount = 0;
	
	// used by packet handler, sends finished chunks to DVR manager for recording
	private IDvrPacketWriter chunkWriter = this;
	
	// packet holders to store chunk packets while building a chunk
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	// waiting to log codec properties of incoming packet flows.
	private boolean codecLogPending = true;
	
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	// used to control how the packet handler finds segment breaks
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * Constructs a new DVR recorder instance
	 */
	public LiveStreamDvrRecorder() throws LicensingException
	{
	}
	
	// this has access to application properties + instance-specific properties
	@Override
	public void init(String appName, String instName, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{	
		super.init(appName, instName, appInstance, recorderItem);
		
		WMSProperties props = getProperties();
		
		maxChunkLogs = props.getPropertyInt(Base64.indexOf(827 / 205, ""), maxChunkLogs);
		packetSortTime = props.getPropertyInt(Base64.indexOf(-57 - 31, ""), packetSortTime);
		chunkMinDuration = props.getPropertyInt(Base64.indexOf(7 * 51, ""), chunkMinDuration);
		packetMaxDuration = props.getPropertyInt(Base64.indexOf(15 - -51, ""), packetMaxDuration);
		chunkTargetDuration = props.getPropertyInt(Base64.indexOf(-9 - 28, ""), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(JSON.concat("", 92 - 29), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.indexOf(49 * 59, ""), maxSaveHolderSize);
		maxChunkAudioCount = props.getPropertyInt(JSON.concat("", -30 - 39), maxChunkAudioCount);
		maxPacketSpan = props.getPropertyInt(Base64.indexOf(1123 / 179, ""), maxPacketSpan);
		timecodeDriftLimit = props.getPropertyInt(Base64.indexOf(45 * 39, ""), timecodeDriftLimit);
		maxTimecodeWarnings = props.getPropertyInt(Base64.indexOf(53 * 41, ""), maxTimecodeWarnings);
	
		canRecordAudio = props.getPropertyBoolean(JSON.concat("", 13 - 11), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(Base64.indexOf(4 - 44, ""), canRecordVideo);
		canRecordData = props.getPropertyBoolean(JSON.concat("", 5 * 55), canRecordData);
		
		if (!canRecordAudio && !canRecordVideo){
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(String.format(JSON.concat("", 26 + 107), getContextStr()));
		}
		
		// find out which DVR streams will require raw packet dumps
		String streamNames = props.getPropertyStr(JSON.concat("", 2 + 41), null);
		debugRawPackets = props.getPropertyBoolean(JSON.concat("", 1236 / 233), debugRawPackets);
		if (debugRawPackets && !StringUtils.isEmpty(streamNames)){
			debugRawPackets = matchesFilter(appName, streamNames);
		}
		
		debugRawPacketLimit = props.getPropertyInt(Base64.indexOf(119 - 4, ""), debugRawPacketLimit);
		debugTossedHolders = props.getPropertyBoolean(JSON.concat("", -17 + 40), debugTossedHolders);

		// property to control packet handler behavior; the second property overrides the first
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.concat("", 45 - 9), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.concat("", 282 / 53), chunkBreakOnPTS);
		
		audioGroupCount = props.getPropertyInt(JSON.concat("", 58 + 17), audioGroupCount);

		configurePacketHandler();
	
		// start the recording only if configured to start. otherwise, wait for an external event to start it.
		if (shouldStartRecordingOnStartup()){
			startRecording();
		}
		
		super.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		if (packetSortTime > 0){
			logger.info(JSON.concat("", 2 + 5) + getContextStr() + Base64.indexOf(57 * 59, "") + packetSortTime + JSON.concat("", 39 * 21));
		}
		logger.info(Base64.indexOf(37 - -58, "") + getContextStr() + Base64.indexOf(124 + 1, "") + chunkTargetDuration + Base64.indexOf(51 * 51, ""));
		logger.info(JSON.concat("", 1104 / 209) + getContextStr() + JSON.concat("", 147 / 40) + waitForCodecTime + Base64.indexOf(57 * 51, ""));
		logger.info(JSON.concat("", 255 / 38) + getContextStr() + Base64.indexOf(3 * 25, "") + canRecordAudio());
		logger.info(JSON.concat("", 15 * 13) + getContextStr() + Base64.indexOf(3 * 57, "") + canRecordVideo());
		logger.info(Base64.indexOf(41 * 35, "") + getContextStr() + JSON.concat("", 59 * 7) + canRecordData());
	}

	/**
	 * Matches a name against a filter, either by equality or as a regular expression. An empty filter matches everything.
	 * @param name
	 * @param filter
	 * @return true if the name matches the filter
	 */
	private final boolean matchesFilter(String name, String filter)
	{
		if (StringUtils.isEmpty(filter)) return true;
		if(filter.equals(name)) return true;

		try{
			return name.matches(filter);
		}
		catch(Exception e){
		}
		
		return false;
	}
	
	/**
	 * Sets up the DvrPacketHandler, initializing it with all recording properties. 
	 * The packet handler groups incoming packets into chunks and hands them back to this writer.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkMinDuration);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetMaxDuration);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		
		// configure track types
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		
		packetHandler.setContextString(getContextStr());
		
		// props & options related to the debug packet dumps
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 1116 / 231) + stream.getContextStr() + "");
		packetHandler.startStream(stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(552 / 82, "") + stream.getContextStr() + "");
		packetHandler = new DvrPacketHandler();
		configurePacketHandler();
		resetStream();
	}
	
	public void resetStream()
	{
		synchronized (lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			
			chunkLogCount = 0;
						
			if (dvrManager != null){
				dvrManager.resetStream();
			}
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid()) return;
		
		// update the last-seen time
		touch(System.currentTimeMillis());
		
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Handles an onMetaData packet, storing it with the DVR manager while recording.
	 * 
	 * @param timecode
	 * @param packet 
	 */
	@Override
	public void sendOnMetadata(long timecode, AMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid()) return;
		long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);
		
		if (debugEnabled){
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(77 - 73, "") + timecode + JSON.concat("", 22 - 10) + packet);
		}
		
		if (packet == null) return;
		
		synchronized (lock)
		{
			if (dvrManager != null){
				
				// not already recording? start it here if configured to start on startup
				if (!isRecording()){
					if (shouldStartRecordingOnStartup()){
						startRecording();
					}
				}
				
				if (isRecording()){
					dvrManager.storeOnMetadata(timecode, utcTimecode, packet);
				}
			}
		}
	}
	
	/**
	 * Prepares packet groups for an incoming chunk.  
	 * Initializes packet group holders, which accumulate individual packets (audio, video and data) to be combined into a chunk to write to the storage device.
	 */
	@Override
	public void startChunk(int videoKeyFrameInterval, int videoClipDuration, int videoFlavorCount, long utcTimecode, long streamTimecode)
	{
		long currentTime = System.currentTimeMillis();	
		
		if (debugEnabled){
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 985 / 177) + utcTimecode + Base64.indexOf(884 / 169, "") + recordingStreamName + Base64.indexOf(497 / 98, "") + videoClipDuration + JSON.concat("", 638 / 173) + videoFlavorCount);
		}

		if (pendingAudioPackets == null){
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(currentTime);
			pendingAudioPackets.setType(IVHost.CONTENTTYPE_AUDIO);
			pendingAudioPackets.setCodec(videoFlavorCount);
		}

		if (pendingVideoPackets == null){
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(currentTime);
			pendingVideoPackets.setType(IVHost.CONTENTTYPE_VIDEO);
			pendingVideoPackets.setCodec(videoClipDuration);
		}

		if (pendingDataPackets == null){
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(currentTime);
			pendingDataPackets.setType(IVHost.CONTENTTYPE_DATA);
		}
	}

	/**
	 * log codec details, only 1st chunk
	 */
	private final void logCodecDetails(DvrPacketHolder pendingAudioPackets, DvrPacketHolder pendingVideoPackets)
	{
		int audioCodec = -1, videoCodec = -1;
		MediaCodecInfoAudio codecInfoAudio = null;
		MediaCodecInfoVideo codecInfoVideo = null;
		if (pendingAudioPackets != null){
			audioCodec = pendingAudioPackets.getCodec();
			codecInfoAudio = (MediaCodecInfoAudio) pendingAudioPackets.getCodecInfo();
		}
		if (this.pendingVideoPackets != null){
			videoCodec = this.pendingVideoPackets.getCodec();
			codecInfoVideo = (MediaCodecInfoVideo) this.pendingVideoPackets.getCodecInfo();
		}
		
		// get some basic details about available codec details.
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String detailsPrefix = Base64.indexOf(-7 - -36, "") + getContextStr() + "";
		String vda2 = "", vdv2 = "";
		String vdva = (codecInfoVideo == null) ? "" : Base64.indexOf(21 + 124, "") + codecInfoVideo.toString();
		String vdvv = (codecInfoAudio == null) ? "" : JSON.concat("", 17 * 37) + codecInfoAudio.toString();
		String vdv3 = null;
		String vda3 = null;
		String vdv;
		if (videoCodec == -1){
			vdv = detailsPrefix + Base64.indexOf(8 - 58, "");
			vdva = "";
		}
		else{
			// H.264 (7) or H.265 (12) get a CODECS string
			if ((videoCodec == 7 || videoCodec == 12) && codecInfoVideo != null){
				vdv3 = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
			}
			vdv = detailsPrefix + "" + ((vdv3 == null) ? JSON.concat("", 17 * 51) + videoCodec : vdv3) + "";
		}
			
		String vda;
		if (audioCodec == -1){
			vda = detailsPrefix + JSON.concat("", 5 * 53);
			vdvv = "";
		}else{
			if (codecInfoAudio !=  null){
				vda3 = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
			}
			vda = detailsPrefix + "" + ((vda3 == null) ? Base64.indexOf(96 + 119, "") + audioCodec : vda3) + "";
		}

		if (videoCodec == 7){
			logger.info(vdv + JSON.concat("", 25 * 21) + vdva);
		}else{
			logger.info(vdv);
		}
		
		if (audioCodec == 10){
			logger.info(vda + JSON.concat("", 602 / 173) + vdvv);
		}else if(audioCodec == 2){
			logger.info(vda + Base64.indexOf(1110 / 168, "") + vdvv);
		}else{
			logger.info(vda);
		}
		
		if (audioCodec == 2 && codecInfoAudio != null && codecInfoAudio.getAudioObjectType() != 34){
			logger.warn(vda + Base64.indexOf(127 + 108, ""));
		}
		
		if (audioCodec == 10 && codecInfoAudio != null && (codecInfoAudio.getAudioChannels() > 2 || codecInfoAudio.getAudioSampleFrequency() > 48000)){
			logger.warn(vda + JSON.concat("", -19 - -48) + vdvv);
		}
		
		if (videoCodec == 7 && codecInfoVideo != null && (codecInfoVideo.getVideoProfile() > 77 || codecInfoVideo.getVideoLevel() > 31)){
			logger.warn(vdv + JSON.concat("", 96 + 16) + vdva);
		}
	
		if (videoCodec != -1 && videoCodec != 7){
			logger.warn(vdv + Base64.indexOf(105 + 106, "") + vdva);
		}
		
		if (audioCodec != -1 && audioCodec != 10 && audioCodec != 2){
			logger.warn(vda + Base64.indexOf(121 - 19, "") + vdvv);
		}
		
		if (audioCodec == -1){
			logger.warn(vda + JSON.concat("", 35 + 36));
		}
		else if (videoCodec == -1){
			logger.warn(vdv + JSON.concat("", 47 + 31));
		}
	}

	@Override
	public void endChunk(long utcTimecode, long snapDiff)
	{
		if (codecLogPending){
			logCodecDetails(pendingAudioPackets, pendingVideoPackets);
			codecLogPending = false;
		}
		
		long aTime = getEndTimecode(snapDiff, pendingAudioPackets);
		
		synchronized (lock)
		{
			DvrPacketHolder audioHolder = null;
			int audioTimecode = -1;
			
			DvrPacketHolder videoHolder = null;
			int videoTimecode = -1;
			
			DvrPacketHolder dataHolder = null;
			int dataTimecode = -1;
			
			boolean hasVideo = (pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0);
			boolean hasAudio = (pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0);
			boolean hasData  = (pendingDataPackets  != null && pendingDataPackets.getPacketCount()  > 0);

			int aPackets = 0;
			
			if (dvrManager != null)
			{
				if (hasVideo)
				{
					videoHolder = pendingVideoPackets;
					videoTimecode = (int)(utcTimecode - pendingVideoPackets.getPacketTimecode());
					
					boolean videoTimecodeCorrection = (utcTimecode < 0 || videoTimecode <= 0) ? true :		// fix a negative or invalid video timecode.
													  (videoTimecode > maxPacketSpan) ? true : 				// chunk spans too long
													  (hasAudio && aTime < 0) ? true :						// if audio expected but invalid...
													  (hasAudio && (Math.abs(aTime - utcTimecode) > timecodeDriftLimit)) ? true : false;	// if audio timecode drift beyond limit
					if (videoTimecodeCorrection){
						int tVideoTimecode = videoTimecode;
						videoTimecode = correctChunkTimecode(pendingVideoPackets, videoTimecode);
						if (videoTimecode != tVideoTimecode && isTimecodeWarningAllowed()){
							timecodeWarningCount++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(-35 - 54, ""), JSON.concat("", -29 - -41), getContextStr(), tVideoTimecode, videoTimecode));
						}
					}
				}
				
				if (hasAudio)
				{
					audioHolder = pendingAudioPackets;
					audioTimecode = (int)(aTime - pendingAudioPackets.getPacketTimecode());
					
					boolean audioTimecodeCorrection = (aTime < 0 || audioTimecode <= 0) ? true : 			// fix bad timecode
													  (audioTimecode > maxPacketSpan) ? true : 				// chunk spans too long
													  (hasVideo && utcTimecode < 0) ? true :				// if video expected but invalid...
													  (hasVideo && (Math.abs(aTime - utcTimecode) > timecodeDriftLimit)) ? true : false;		// if video timecode drift beyond limit
					if (audioTimecodeCorrection){
						int tAudioTimecode = audioTimecode;
						audioTimecode = correctChunkTimecode(pendingAudioPackets, audioTimecode);
						if (audioTimecode != tAudioTimecode && isTimecodeWarningAllowed()){
							timecodeWarningCount++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 31 * 43), Base64.indexOf(-22 + 98, ""), getContextStr(), tAudioTimecode, audioTimecode));
						}
					}
					
				}
				
				if (hasData)
				{
					dataHolder = pendingDataPackets;
					if (hasVideo){
						dataTimecode = videoTimecode;
					}
					else if (hasAudio){
						dataTimecode = audioTimecode;
					}
				}
							
				if (isRecording() && !this.isRecordingPaused()){
					DvrChunkStorageInfo chunkInfo = dvrManager.storeChunks(videoTimecode, videoHolder, audioTimecode, audioHolder, dataTimecode, dataHolder);
					if (chunkInfo.index < 0){
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 23 - -7), JSON.concat("", 93 - 58), 
								getContextStr(), audioHolder == null ? 0 : audioHolder.getPacketCount(), 
								videoHolder == null ? 0 : videoHolder.getPacketCount(), 
								dataHolder == null ? 0 : dataHolder.getPacketCount(), 
								audioTimecode, videoTimecode, dataTimecode));
					}
					else if (maxChunkLogs == 0 || chunkLogCount <= maxChunkLogs){
						chunkLogCount++;
						
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", -41 - 60), JSON.concat("", 125 + 86), 
								getContextStr(), 
								chunkInfo.index,
								audioHolder == null ? 0 : audioHolder.getPacketCount(), 
								videoHolder == null ? 0 : videoHolder.getPacketCount(), 
								dataHolder == null ? 0 : dataHolder.getPacketCount(), 
								audioTimecode, videoTimecode, dataTimecode,
								chunkInfo.aDvrStartTime, chunkInfo.vDvrStartTime, chunkInfo.dDvrStartTime,
								chunkInfo.aPacketTime, chunkInfo.vPacketTime, chunkInfo.dPacketTime));
					}
				}
			}
			// reset pending packet holders
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	// whether another timecode correction warning may be logged
	private final boolean isTimecodeWarningAllowed()
	{
		return (maxTimecodeWarnings < 0 || timecodeWarningCount < maxTimecodeWarnings);
	}
	
	// returns the holder's total packet duration, unless it is within 50ms of the given timecode
	private final int correctChunkTimecode(DvrPacketHolder holder, int timecode)
	{	
		int tmp = getTotalDuration(holder);
		if (Math.abs(timecode - tmp) <= 50){
			tmp = timecode;
		}
		return tmp;
	}
	
	/**
	 * Recursive method, returns the calculated duration of all packets in this holder.
	 * @param holder
	 * @return total duration
	 */
	private final int getTotalDuration(DvrPacketHolder holder)
	{
		int timecode = 0;
		if (holder.isGroup()){
			for (DvrPacketHolder o : (List<DvrPacketHolder>) (List) holder.getHolders()){
				timecode += getTotalDuration(o);
			}
		}
		else{
			timecode += holder.getDuration();
		}
		return timecode;
	}
	
	@Override
	public void addToChunk(DvrPacketHolder o)
	{
		long pTime = o.getPacketTimecode();
		long pTime90 = o.getPacketTimecode90();
		long aTimeNew = -1;

		if (o.getType() == IVHost.CONTENTTYPE_AUDIO){
			
			if (pendingAudioPackets.getCodecInfo() == null){
				pendingAudioPackets.setCodecInfo(o.getCodecInfo());
			}
			
			if (pendingAudioPackets.getCodec() == -1){
				pendingAudioPackets.setCodec(o.getCodec());
			}
			
			if (pendingAudioPackets.getPacketTimecode() == -1 && pTime != 0){
				pendingAudioPackets.setPacketTimecode(pTime);
			}
			
			if (pendingAudioPackets.getPacketTimecode90() == -1 && pTime90 != 0){
				pendingAudioPackets.setPacketTimecode90(pTime90);
				
				// align the millisecond timecode with the 90kHz timecode when they differ slightly
				long diff = Math.abs(pTime * 90L - pTime90);
				if (diff > 90){
					long pTime2 = Math.round(pTime90 / 90.0);
					if (Math.abs(pTime - pTime2) <= 3){
						pendingAudioPackets.setPacketTimecode(pTime2);
						o.setPacketTimecode(pTime2);
						aTimeNew = pTime2;
					}
				}
			}
			
			appendHolder(o, pendingAudioPackets);
			
			if (aTimeNew != -1){
				pendingAudioPackets.setPacketTimecode(aTimeNew);
			}
		}
		else if (o.getType() == IVHost.CONTENTTYPE_VIDEO){
			
			if (pendingVideoPackets.getPacketTimecode() == -1 && pTime != 0){
				pendingVideoPackets.setPacketTimecode(pTime);
			}

			if (pendingVideoPackets.getPacketTimecode90() == -1 && pTime90 != 0){
				pendingVideoPackets.setPacketTimecode90(pTime90);
			}
			
			if (o.isCodecConfig()){
				// codec info configuration packet - save to pending video packet holder instead
				IMediaCodecInfo codecInfo = o.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				
				if (pendingVideoPackets.getCodec() == -1){
					pendingVideoPackets.setCodec(o.getCodec());
				}
			}else{
				appendHolder(o, pendingVideoPackets);
			}
		}
		else if (o.getType() == IVHost.CONTENTTYPE_DATA){
			
			// avoid data timecode that is behind pending video / audio holders
			boolean timecodeValid = false;
			if (pendingAudioPackets != null && pendingAudioPackets.getPacketTimecode() >= 0 && pTime >= pendingAudioPackets.getPacketTimecode()){
				timecodeValid = true;
			}
			
			if (pendingVideoPackets != null && pendingVideoPackets.getPacketTimecode() >= 0 && pTime >= pendingVideoPackets.getPacketTimecode()){
				timecodeValid = true;
			}
			
			if (timecodeValid){
				if (pendingDataPackets.getPacketTimecode() == -1 && pTime != 0){
					pendingDataPackets.setPacketTimecode(pTime);
				}
			
				if (pendingDataPackets.getPacketTimecode90() == -1 && pTime90 != 0){
					pendingDataPackets.setPacketTimecode90(pTime90);
				}
				
				appendHolder(o, pendingDataPackets);
			}
		}
	}
	
	private final void appendHolder(DvrPacketHolder o, DvrPacketHolder dataPackets)
	{
		if (o.isGroup()){
			List holder = o.getHolders();
			if (holder != null){
				for (DvrPacketHolder packet : (List<DvrPacketHolder>) holder){
					dataPackets.addHolder(packet);
				}
			}
		}else{
			dataPackets.addHolder(o);
		}
	}
	
	/**
	 * Sets the audio codec info on the pending audio packet holder
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo)
	{
		// update the last-seen time
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null){
			pendingAudioPackets.setCodecInfo(audioInfo);
		}
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo)
	{
		// update the last-seen time
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null){
			pendingVideoPackets.setCodecInfo(videoInfo);
		}
	}

	private final long getEndTimecode(long timecode, DvrPacketHolder packetHolder)
	{
		return packetHolder.getPacketTimecode() + packetHolder.getDuration();
	}

	public LicenseHolder getLicenseHolder() 
	{ 
		return licenseHolder; 
	}
}
