package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	private static final Class<LiveStreamPacketizerCupertino> logClass = LiveStreamPacketizerCupertino.class;		
	
	private int maxChunkCount = 10;
	private int logChunkLimit = 10;
	private int minChunkCount = 1;
	private int maxChunkCount2 = 3;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private boolean audioEnabled = false;
	private boolean videoEnabled = false;
	private boolean audioVideo = true;
	private boolean alwaysReloadManifest = false;
	private boolean debugMp3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private int bufferSizeMs = 1000;
	private int maxTimecodeGap = -1;
	private boolean chunkBreakOnPts = true;
	private int chunkCounter = 0;
	private boolean encryptLiveChunks = false;
	private String manifestBaseName = null;
	private String manifestSuffix = null;
	private boolean dataEventsEnabled = true;
	private boolean assumeStreamHasVideo = false;
	private boolean audioOnly = false;
	private boolean resetCountersOnChunkStart = true;
	private boolean customChunkId = false;
	private IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;
	private Object bitrateLock = new Object();

	private final void updateRepeaterKey()
	{
		synchronized(this.encInfoLock) {
			byte[] repeaterKeyBytes = null;
			byte[] encKeyBytes = this.encInfo.getEncKeyBytes();
			if (encKeyBytes != null)
			{
				if (this.manifestBaseName != null)
					repeaterKeyBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encKeyBytes, this.manifestBaseName);
				else
					repeaterKeyBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encKeyBytes, this.manifestSuffix, this.originRepeaterContext);
			}
			if (repeaterKeyBytes != null)
				this.encInfo.setEncRepeaterBytes(repeaterKeyBytes);		
		}
	}

	private final void closeEncryptors()
	{
		synchronized(this.encInfoLock) {
			if (this.primaryEncryptor != null)
				this.primaryEncryptor.close();
			this.primaryEncryptor = null;
			if (this.audioEncryptor != null)
				this.audioEncryptor.close();
			this.audioEncryptor = null;
			if (this.videoEncryptor != null)
				this.videoEncryptor.close();
			this.videoEncryptor = null;
		}
	}

	private final void createEncryptors(long chunkToken, long plToken)
	{
		synchronized(this.encInfoLock)
		{
			if (this.encInfo != null && this.encInfo.isValid())
			{
				this.encInfo.setEncMethodIfNotSet();
	
				String appInstanceName =this.applicationContext.getAppInstance().getContextStr();
				String baseName = appInstanceName + ":" + this.streamName + ":" + chunkToken;

				if (this.audioVideo)
				{
					String encContext = baseName + ":" + JSON.concat("\"1!/(> ..#", 23 - -44);
					this.primaryEncryptor = CupertinoEncryptorFactory.createEncryptor(this.encInfo, encContext);
					this.primaryEncryptor.init(this.encInfo, plToken);
					if (this.primaryEncryptor.isSampleEncryptor())
						this.primaryPacketizer.setEncryptor(this.primaryEncryptor);
					else
						this.primaryPacketizer.setEncryptor(null);
				}
				
				if (this.audioEnabled)
				{
					String encContext = baseName + ":" + Base64.indexOf(13 * 47, "\"1!/(''&2");
					this.audioEncryptor = CupertinoEncryptorFactory.createEncryptor(this.encInfo, encContext);
					this.audioEncryptor.init(this.encInfo, plToken);
					if (this.audioEncryptor.isSampleEncryptor())
						this.audioPacketizer.setEncryptor(this.audioEncryptor);
					else
						this.audioPacketizer.setEncryptor(null);
				}
				
				if (this.videoEnabled)
				{
					String encContext = baseName + ":" + JSON.concat("umachggfr", 477/130);
					this.videoEncryptor = CupertinoEncryptorFactory.createEncryptor(this.encInfo, encContext);
					this.videoEncryptor.init(this.encInfo, plToken);
					if (this.videoEncryptor.isSampleEncryptor())
						this.videoPacketizer.setEncryptor(this.videoEncryptor);
					else
						this.videoPacketizer.setEncryptor(null);
				}	
			}
		}
	}

	private final void refreshEncryptionKey(long chunkToken)
	{
		if (this.encryptLiveChunks)
		{
			CupertinoEncInfo newEncInfo = null;
			synchronized(this.encInfoLock)
			{
				if (this.encInfo == null)
					newEncInfo = new CupertinoEncInfo();
				else
					newEncInfo = this.encInfo.clone();
			}
			this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, newEncInfo, chunkToken, 3);
			synchronized(this.encInfoLock)
			{
				if (newEncInfo.isValid())
				{
					newEncInfo.setEncMethodIfNotSet();
					
					if (!newEncInfo.equals(this.encInfo))
					{
						this.encInfo = newEncInfo;
						this.updateRepeaterKey();
					}
				}
			}
		}
	}

	private CupertinoPacketizerLive primaryPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive audioPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive videoPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerWebVTTChunk> webVttChunks = new TreeMap<Integer, LiveStreamPacketizerWebVTTChunk>();


	private final void configurePacketHandler()
	{
		this.packetHandler.setChunkWriter(this.chunkWriter);
		this.packetHandler.setAudioGroupCount(this.audioGroupCount);
		this.packetHandler.setWaitForCodecTime(this.waitForCodecTime);
		this.packetHandler.setChunkDurationTarget(this.chunkDurationTarget);
		this.packetHandler.setChunkDurationTolerance(this.chunkDurationTolerance);
		this.packetHandler.setDebugAACTimecodes(this.alwaysReloadManifest);
		this.packetHandler.setDebugMP3Timecodes(this.debugMp3Timecodes);
		this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
		this.packetHandler.setMaxChunkKeyCount(this.maxChunkKeyCount);
		this.packetHandler.setMaxChunkAudioCount(this.bufferSizeMs);
		this.packetHandler.setPacketSortTime(this.chunkCounter);
		this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPts);
		this.packetHandler.setEnableDataEvents(this.dataEventsEnabled);
		this.packetHandler.setAssumeStreamHasVideo(this.assumeStreamHasVideo);
		this.packetHandler.setCustomChunkId(this.isCustomChunkId());
		this.packetHandler.setMaxTimecodeGap(this.maxTimecodeGap);
	}

	private int lastChunkIndex = 0;
	private int chunkCount = 0;
	private int audioChunkCount = 0;
	private int videoChunkCount = 0;

	protected String originRepeaterContext = null;

	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();

	private int chunkType = -1;
	private int audioCodecType = -1;
	private int videoChunkType = -1;

	private int videoCodecType = -1;
	private int audioCodecType2 = -1;

	private LiveStreamPacketizerCupertinoChunk currentChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerWebVTTChunk subtitleChunk = null;

	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfoB = null;
	private MediaCodecInfoVideo lastVideoChunkVideoInfo = null;

	private Object encInfoLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private ICupertinoEncryptor primaryEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	private ICupertinoEncryptor videoEncryptor = null;

	private CupertinoTSHolder mainHolder = null;
	private CupertinoTSHolder audioHolder = null;
	private CupertinoTSHolder pendingVideoTS = null;
	private List<CupertinoTSHolder> audioTSQueue = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> audioHolderList = new ArrayList<CupertinoTSHolder>();

	private ID3Frames primaryID3Frames = new ID3Frames();
	private ID3Frames audioHeaderFrames = new ID3Frames();
	private ID3Frames videoID3Frames = new ID3Frames();

	private ICupertinoChunkWriter chunkWriter = this;
	private IHTTPStreamerApplicationContext applicationContext = null;

	private long lastMainTimecode = -1;
	private long initialTimecode = -1;
	private long primaryDiscontinuityCount = 0;
	private long audioDiscontinuityCount = 0;
	private long videoDiscontinuityCount = 0;

	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo encInfo;
		synchronized(this.encInfoLock)
		{
			encInfo = this.encInfo;
		}
		return encInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.concat("IoqmZ~yilc_qryv`|lrjZokyojvnn,qavcs[}xnm`U", 1147/206) + stream.getContextStr() + "]");

		packetHandler = new CupertinoPacketHandler();
		this.configurePacketHandler();
		this.resetStream();
	}

	@Override
	public void resetStream()
	{
		this.currentChunk = null;
		this.audioChunk = null;
		this.videoChunk = null;
		this.subtitleChunk = null;

		this.mainHolder = null;
		this.audioHolder = null;
		this.pendingVideoTS = null;
		this.audioTSQueue.clear();
		this.audioHolderList.clear();

		this.lastVideoCodecInfo = null;
		this.audioCodecInfo = null;
		this.audioCodecInfoB = null;
		this.lastVideoChunkVideoInfo = null;

		this.chunkCount = 0;
		this.audioChunkCount = 0;
		this.videoChunkCount = 0;

		this.lastMainTimecode = -1;
		this.initialTimecode = -1;

		this.closeEncryptors();

		synchronized(this.bitrateLock)
		{
			this.audioChunks.clear();
			this.audioChunkMap.clear();
			this.videoChunks.clear();
			this.webVttChunks.clear();
			this.writeAudioPlaylist();
		}

		synchronized(this.bitrateLock)
		{
			boolean addDiscontinuity = true;
			int holderCount = this.repeaterHolders.size();
			if (holderCount > 0)
			{
				CupertinoRepeaterHolder lastRepeaterHolder = this.repeaterHolders.get(holderCount-1);
				if (lastRepeaterHolder.getRepeaterType() == 4)
					addDiscontinuity = false;
			}
				
			if (addDiscontinuity)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence);
				this.repeaterSequence++;
				this.repeaterHolders.add(repeaterHolder);
			}
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		this.touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	private final String getCodecName(int codecId)
	{
		String codecName = JSON.concat("a{}ywnt", -57-51);
		switch(codecId)
		{
		case 1:
			codecName = Base64.indexOf(61 * 45, "MI");
			break;
		case 2:
			codecName = JSON.concat("\u001a\bj", 35 *29);
			break;
		case 3:
			codecName = JSON.concat("\u0002\u0005\u0006", 11 * 9);
			break;
		case 4:
			codecName = Base64.indexOf(109-6, "\u0006\u000bz");
			break;
		}
		
		return codecName;
	}

	public boolean  isCustomChunkId() {
		return (this.chunkIdHandler != null || this.customChunkId);
	}


	public long calculateChunkIndexForPlaylist(long chunkIndex, long timecode) {
		long plChunkIndex = this.lastChunkIndex;

		if (this.chunkIdHandler != null) {
			HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext context = new HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext();
			context.setChunkIndex(chunkIndex);
			context.setTimecode(timecode);
			plChunkIndex = this.chunkIdHandler.onAssignChunkId(context);
		}
		else if (this.customChunkId) {
			plChunkIndex = timecode / this.chunkDurationTarget;
		}

		return plChunkIndex;
	}

	@Override
	public void startChunk(int chunkType, int videoCodecType, MediaCodecInfoVideo videoCodecInfo, int audioCodecType, MediaCodecInfoAudio audioCodecInfo, long timecode, long dts)
	{
		this.lastChunkIndex++;

		int videoCodecType2 = 7;
		if (LiveStreamPacketizerCupertinoUtils.isValidVideoCodec(videoCodecType))
			videoCodecType2 = videoCodecType;

		if (this.audioOnly)
		{
			if (chunkType != 1)
				videoCodecType2 = videoCodecType;
			chunkType = 1;
		}

		this.chunkType = chunkType;
		this.videoChunkType = chunkType;
		this.videoCodecType = videoCodecType;
		this.audioCodecType2 = audioCodecType;

		if (this.audioEnabled)
		{
			int audioPacketizerChunkType = 3;

			switch(audioCodecType)
			{
			case 1:
				audioPacketizerChunkType = 4;
				break;
			case 2:
				audioPacketizerChunkType = 2;
				break;
			case 10:
				audioPacketizerChunkType = 3;
				break;
			}

			if (this.audioOnly)
				audioPacketizerChunkType = 1;

			this.audioCodecType = audioPacketizerChunkType;
		}

		this.refreshEncryptionKey(this.lastChunkIndex);

		String encUrl = "";
		byte[] encVideoKey = null;
		int encMethod = 0;
		byte[] encIvBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null;

		synchronized(this.encInfoLock)
		{
			if (this.encInfo != null)
			{
				encUrl = this.encInfo.getEncUrl();
				encVideoKey = this.encInfo.getEncRepeaterBytes();
				encMethod = this.encInfo.getEncMethod();

				encIvBytes = this.encInfo.getEncIVBytes();
				encKeyFormat = this.encInfo.getEncKeyFormat();
				encKeyFormatVersion = this.encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = this.encInfo.getEncPlayReadyHeader();
			}
		}

		if (this.audioVideo)
			this.startChunkTS(this.lastChunkIndex, this.primaryDiscontinuityCount, false, chunkType, videoCodecType, audioCodecType, timecode, encMethod, encUrl, encVideoKey, encIvBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, this.originRepeaterContext, this.getUserManifestHeaders().getHeaders());
		
		if (this.audioEnabled)
		{
			int audioPacketizerChunkType = 3;

			switch(audioCodecType)
			{
			case 1:
				audioPacketizerChunkType = 4;
				break;
			case 2:
				audioPacketizerChunkType = 2;
				break;
			case 10:
				audioPacketizerChunkType = 3;
				break;
			}

			if (this.audioOnly)
				audioPacketizerChunkType = 1;	

			this.startChunkAudioTS(this.lastChunkIndex, this.audioDiscontinuityCount, false, audioPacketizerChunkType, videoCodecType, audioCodecType, timecode, encMethod, encUrl, encVideoKey, encIvBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, this.originRepeaterContext, this.getUserManifestHeaders().getHeaders());
		}
		
		if (this.videoEnabled)
			this.startChunkVideoTS(this.lastChunkIndex, this.videoDiscontinuityCount, false, this.videoChunkType, videoCodecType, audioCodecType, timecode, encMethod, encUrl, encVideoKey, encIvBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, this.originRepeaterContext, this.getUserManifestHeaders().getHeaders());
		
		long plChunkIndex = this.calculateChunkIndexForPlaylist(this.lastChunkIndex, timecode);
		this.createEncryptors(this.lastChunkIndex, plChunkIndex);


		if (this.audioVideo)
		{
			if (this.chunkType == 1)
			{
				if (this.resetCountersOnChunkStart)
					this.primaryPacketizer.resetCounters();
				
				byte[] headerB = this.primaryPacketizer.getTSHeader(videoCodecType2, videoCodecInfo, audioCodecType, audioCodecInfo, this.primaryEncryptor);
				this.sortTS(new CupertinoTSHolder(18, -1, headerB, 0, headerB.length, timecode, (timecode*90)), false);    
			}
			else if (chunkType == 2 || chunkType == 3 || chunkType == 4)
			{
				byte[] audioTag = CupertinoTransportStreamUtils.getAudioID3TagHeader(dts, audioCodecType, audioCodecInfo, this.primaryEncryptor);
				this.sortTS(new CupertinoTSHolder(18, -1, audioTag, 0, audioTag.length, timecode, (timecode*90)), false);
			}

			if (dataEventsEnabled)
			{
				if (!this.primaryID3Frames.isEmpty())
				{
					byte[] maybeData = null;
					
					if (this.chunkType == 1)
						maybeData = this.primaryPacketizer.dataPacketsToTS(this.primaryID3Frames, (timecode*90L));
					else if (this.chunkType == 2)
						maybeData = this.primaryPacketizer.dataPacketsToMP3(this.primaryID3Frames);
					else if (this.chunkType == 3)
						maybeData = this.primaryPacketizer.dataPacketsToAAC(this.primaryID3Frames);
					else if (this.chunkType == 4)
						maybeData = this.primaryPacketizer.dataPacketsToAC3(this.primaryID3Frames);							 
					
					if (maybeData != null)		
						this.sortTS(new CupertinoTSHolder(18, -1, maybeData, 0, maybeData.length, timecode, (timecode*90)), false);
				}
			}
		}

		if (this.audioEnabled)
		{
			if (this.audioCodecType == 1)      
			{
				if (this.resetCountersOnChunkStart)
					this.audioPacketizer.resetCounters();
		
				byte[] headerB = this.audioPacketizer.getTSHeader(-1, null, audioCodecType, audioCodecInfo, this.audioEncryptor);
				this.sortAudioTS(new CupertinoTSHolder(18, -1, headerB, 0, headerB.length, timecode, (timecode*90)), false);	
			}
			else
			{
				byte[] audioTag = CupertinoTransportStreamUtils.getAudioID3TagHeader((timecode*90L), audioCodecType, audioCodecInfo, this.audioEncryptor);
				this.sortAudioTS(new CupertinoTSHolder(18, -1, audioTag, 0, audioTag.length, timecode, (timecode*90)), false);
			}
			
			if (dataEventsEnabled)
			{
				if (!this.audioHeaderFrames.isEmpty())
				{
					byte[] maybeData = null;
					
					if (this.audioCodecType == 1)
						maybeData = this.audioPacketizer.dataPacketsToTS(this.audioHeaderFrames, (timecode*90L));
					else if (this.audioCodecType == 2)
						maybeData = this.audioPacketizer.dataPacketsToMP3(this.audioHeaderFrames);
					else if (this.audioCodecType == 3)
						maybeData = this.audioPacketizer.dataPacketsToAAC(this.audioHeaderFrames);
					else if (this.audioCodecType == 4)
						maybeData = this.audioPacketizer.dataPacketsToAC3(this.audioHeaderFrames);
					
					if (maybeData != null)		
						this.sortAudioTS(new CupertinoTSHolder(18, -1, maybeData, 0, maybeData.length, timecode, (timecode*90)), false);
				}
			}
		}

		if (this.videoEnabled)
		{
			if (this.videoChunkType == 1)
			{
				if (this.resetCountersOnChunkStart)
					this.videoPacketizer.resetCounters();

				byte[] headerB = this.videoPacketizer.getTSHeader(videoCodecType2, videoCodecInfo, -1, null, this.videoEncryptor);
				this.sortVideoTS(new CupertinoTSHolder(18, -1, headerB, 0, headerB.length, timecode, (timecode*90)), false);			
			}  
			
			if (dataEventsEnabled)
			{
				if (!this.videoID3Frames.isEmpty())
				{
					byte[] maybeData = null;
					
					if (this.videoChunkType == 1)
						maybeData = this.videoPacketizer.dataPacketsToTS(this.videoID3Frames, (timecode*90L));
					else if (this.videoChunkType == 2)
						maybeData = this.videoPacketizer.dataPacketsToMP3(this.videoID3Frames);
					else if (this.videoChunkType == 3)
						maybeData = this.videoPacketizer.dataPacketsToAAC(this.videoID3Frames);
					else if (this.videoChunkType == 4)
						maybeData = this.videoPacketizer.dataPacketsToAC3(this.videoID3Frames);
					
					if (maybeData != null)		
						this.sortVideoTS(new CupertinoTSHolder(18, -1, maybeData, 0, maybeData.length, timecode, (timecode*90)), false);
				}
			}
		}

		if (this.isCaptionTargetWebVTT())
			this.createSubtitleChunk(this.lastChunkIndex, timecode);
	}

	public void sendECMBytesTS(List<CupertinoTSHolder> encryptDataList)
	{
		this.touch(System.currentTimeMillis());
		
		try
		{
			if (this.currentChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, this.currentChunk.getChunkIndex(), encryptDataList);
				this.repeaterSequence++;
				synchronized(this.bitrateLock)
				{
					this.repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("AgyuBfaqt{Gyzq~htdzrBwsawrnff$nbiMge\u007fyGGN", 28-15) + this.getContextStr() + Base64.indexOf(28 + 59, "{i\u0004z"), e);     
		}
		
		if (this.currentChunk != null)
		{
			int blockIndex = 1;
			for(CupertinoTSHolder holder : encryptDataList)
				this.currentChunk.insertBlock(++blockIndex, holder.getBlock(), holder.getOffset(), holder.getLen());
		}
	}
	
	public void sendECMBytesAudioTS(List<CupertinoTSHolder> encryptDataList)
	{
		this.touch(System.currentTimeMillis());
		
		try
		{
			if (this.audioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, this.audioChunk.getChunkIndex(), encryptDataList);
				repeaterHolder.setRepeaterType(22);
				this.repeaterSequence++;
				synchronized(this.bitrateLock)
				{
					this.repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(193/39, "Hlpb[}xnm`^nszwg}ose[lj~niwqo/gm`Fnrfb^XW") + this.getContextStr() + Base64.indexOf(864/197, "(4['"), e);     
		}
		
		if (this.audioChunk != null)
		{
			int blockIndex = 1;
			for(CupertinoTSHolder holder : encryptDataList)
				this.audioChunk.insertBlock(++blockIndex, holder.getBlock(), holder.getOffset(), holder.getLen());
		}
	}

	
	public void sendECMBytesVideoTS(List<CupertinoTSHolder> encryptDataList)
	{
		this.touch(System.currentTimeMillis());
		
		try
		{
			if (this.videoChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, this.videoChunk.getChunkIndex(), encryptDataList);
				repeaterHolder.setRepeaterType(23);
				this.repeaterSequence++;
				synchronized(this.bitrateLock)
				{
					this.repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(59 * 61, "Cygw@`gsvuI{xwxjvzdp@qucu|`dd\"h`kSyg}\u007fAEL") + this.getContextStr() + JSON.concat("/5X&", 276/86), e);     
		}
		
		if (this.videoChunk != null)
		{
			int blockIndex = 1;
			for(CupertinoTSHolder holder : encryptDataList)
				this.videoChunk.insertBlock(++blockIndex, holder.getBlock(), holder.getOffset(), holder.getLen());
		}
	}

	private final List<CupertinoTSHolder> toTSHolders(List<PacketFragment> packetFragmentList)
	{
		List<CupertinoTSHolder> holderList = new ArrayList<CupertinoTSHolder>();
		
		for(PacketFragment fragment : packetFragmentList)
			holderList.add(new CupertinoTSHolder(18, -1, fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), 0L, 0L));        
		
		return holderList;
	}

}
