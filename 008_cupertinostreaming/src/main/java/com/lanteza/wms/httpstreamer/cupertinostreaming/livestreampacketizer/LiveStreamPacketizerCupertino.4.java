package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	private static final Class<LiveStreamPacketizerCupertino> logClass = LiveStreamPacketizerCupertino.class;

	private int chunkDurationTarget = 10;
	private int minChunkCount = 1;
	private int playlistChunkCount = 3;
	private int chunkIndexOffset = 0;

	private boolean audioEnabled = false;
	private boolean videoEnabled = false;
	private boolean audioVideo = true;
	private boolean dataEventsEnabled = true;

	private Object bitrateLock = new Object();

	private CupertinoPacketizerLive primaryPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive audioPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive videoPacketizer = new CupertinoPacketizerLive();
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();

	private int chunkType = -1;
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	private int videoCodecType2 = -1;
	private int audioCodecType2 = -1;

	private LiveStreamPacketizerCupertinoChunk currentChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerWebVTTChunk subtitleChunk = null;

	private Object encInfoLock = new Object();
	private ICupertinoEncryptor mainEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	private ICupertinoEncryptor videoEncryptor = null;

	private CupertinoTSHolder mainHolder = null;
	private CupertinoTSHolder audioHolder = null;
	private CupertinoTSHolder pendingVideoTS = null;
	
	private List<CupertinoTSHolder> audioTSQueue = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> audioHolderList = new ArrayList<CupertinoTSHolder>();
	
	private ID3Frames footerFrames = new ID3Frames();
	private ID3Frames audioFooterFrames = new ID3Frames();
	private ID3Frames videoFooterFrames = new ID3Frames();

	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler2 dataHandler2 = null;

	private long discontinuityCount = 0;
	private long audioDiscontinuityCount = 0;
	private long videoDiscontinuityCount = 0;

	@Override
	public void endChunk(long newChunkStartTime)
	{
		if (dataEventsEnabled && audioVideo && !footerFrames.isEmpty())
		{
			byte[] dataPacketData = null;
			if (this.chunkType == 1)
				dataPacketData = primaryPacketizer.dataPacketsToTS(footerFrames, newChunkStartTime * 90);
			else if (this.chunkType == 2)
				dataPacketData = primaryPacketizer.dataPacketsToMP3(footerFrames);
			else if (this.chunkType == 3)
				dataPacketData = primaryPacketizer.dataPacketsToAAC(footerFrames);
			else if (this.chunkType == 4)
				dataPacketData = primaryPacketizer.dataPacketsToAC3(footerFrames);
			if (dataPacketData != null)
			{
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, dataPacketData, 0, dataPacketData.length, newChunkStartTime, newChunkStartTime * 90);
				this.sortTS(tsHolder, false);
			}
		}

		if (dataEventsEnabled && this.audioEnabled && !audioFooterFrames.isEmpty())
		{
			byte[] dataPacketData = null;
			if (this.audioCodecType == 1)
				dataPacketData = audioPacketizer.dataPacketsToTS(audioFooterFrames, newChunkStartTime * 90);
			else if (this.audioCodecType == 2)
				dataPacketData = audioPacketizer.dataPacketsToMP3(audioFooterFrames);
			else if (this.audioCodecType == 3)
				dataPacketData = audioPacketizer.dataPacketsToAAC(audioFooterFrames);
			else if (this.audioCodecType == 4)
				dataPacketData = audioPacketizer.dataPacketsToAC3(audioFooterFrames);
			if (dataPacketData != null)
			{
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, dataPacketData, 0, dataPacketData.length, newChunkStartTime, newChunkStartTime * 90);
				this.sortAudioTS(tsHolder, false);
			}
		}

		if (dataEventsEnabled && this.videoEnabled && !videoFooterFrames.isEmpty())
		{
			byte[] dataPacketData = null;
			if (this.videoCodecType == 1)
				dataPacketData = videoPacketizer.dataPacketsToTS(videoFooterFrames, newChunkStartTime * 90);
			else if (this.videoCodecType == 2)
				dataPacketData = videoPacketizer.dataPacketsToMP3(videoFooterFrames);
			else if (this.videoCodecType == 3)
				dataPacketData = videoPacketizer.dataPacketsToAAC(videoFooterFrames);
			else if (this.videoCodecType == 4)
				dataPacketData = videoPacketizer.dataPacketsToAC3(videoFooterFrames);
			if (dataPacketData != null)
			{
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, dataPacketData, 0, dataPacketData.length, newChunkStartTime, newChunkStartTime * 90);
				this.sortVideoTS(tsHolder, false);
			}
		}

		if (audioVideo)
			this.sortTS(null, true);

		if (audioEnabled)
			this.sortAudioTS(null, true);

		if (videoEnabled)
			this.sortVideoTS(null, true);

		if (audioVideo && chunkType == 1 && mainEncryptor != null)
		{
			List ekBytes = primaryPacketizer.getECMPESBytes(mainEncryptor);
			if (ekBytes != null)
				this.sendECMBytesTS(this.toTSHolders(ekBytes));
		}

		if (audioEnabled && audioCodecType == 1 && audioEncryptor != null)
		{
			List ekBytes = audioPacketizer.getECMPESBytes(audioEncryptor);
			if (ekBytes != null)
				this.sendECMBytesAudioTS(this.toTSHolders(ekBytes));
		}

		if (videoEnabled && videoCodecType == 1 && videoEncryptor != null)
		{
			List ekBytes = videoPacketizer.getECMPESBytes(videoEncryptor);
			if (ekBytes != null)
				this.sendECMBytesVideoTS(this.toTSHolders(ekBytes));
		}

		if (audioVideo)
		{
			this.endChunkTS(newChunkStartTime, null, null);
			boolean isDiscontinuity = currentChunk != null ? currentChunk.isDiscontinuity() : false;
			if (isDiscontinuity)
				discontinuityCount++;
		}

		if (audioEnabled)
		{
			this.endChunkAudioTS(newChunkStartTime, null, null);
			boolean isDiscontinuity = audioChunk != null ? audioChunk.isDiscontinuity() : false;
			if (isDiscontinuity)
				audioDiscontinuityCount++;
		}

		if (videoEnabled)
		{
			this.endChunkVideoTS(newChunkStartTime, null, null);
			boolean isDiscontinuity = videoChunk != null ? videoChunk.isDiscontinuity() : false;
			if (isDiscontinuity)
				videoDiscontinuityCount++;
		}

		if (this.isCaptionTargetWebVTT())
			this.endChunkSubtitles(newChunkStartTime);
		
		this.closeEncryptors();
	}
 
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean forceEncrypt)
	{
		if (tsHolder != null)
			this.encryptAudioTS(tsHolder);

		if (forceEncrypt)
			this.encryptAudioTS(null);
	}

	public void sortVideoTS(CupertinoTSHolder tsHolder, boolean forceEncrypt)
	{
		if (tsHolder != null)
			this.encryptVideoTS(tsHolder);

		if (forceEncrypt)
			this.encryptVideoTS(null);
	}
 
	public void sortTS(CupertinoTSHolder tsHolder, boolean forceEncrypt)
	{
		if (this.videoCodecType2 == -1 || this.audioCodecType2 == -1)
		{
			if (tsHolder != null)
				this.encryptTS(tsHolder);
		}
		else
		{
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case 8:
						audioTSQueue.add(tsHolder);
						break;
					case 9:
						audioHolderList.add(tsHolder);
						break;
					default:
						this.encryptTS(tsHolder);
						break;
				}
			}

			// interleave the queued audio and video holders by timecode
			boolean hasHolders = forceEncrypt ? (audioTSQueue.size() > 0 || audioHolderList.size() > 0) : (audioTSQueue.size() > 0 && audioHolderList.size() > 0);
			while (hasHolders)
			{
				long ts1 = audioTSQueue.size() > 0 ? audioTSQueue.get(0).getTimecode() : Long.MAX_VALUE;
				long ts2 = audioHolderList.size() > 0 ? audioHolderList.get(0).getTimecode() : Long.MAX_VALUE;
				if (ts2 < ts1)
					this.encryptTS(audioHolderList.remove(0));
				else
					this.encryptTS(audioTSQueue.remove(0));

				hasHolders = forceEncrypt ? (audioTSQueue.size() > 0 || audioHolderList.size() > 0) : (audioTSQueue.size() > 0 && audioHolderList.size() > 0);
			}
		}

		if (forceEncrypt)
			this.encryptTS(null);
	}
 
	// holds back one holder so the last block of a chunk can be encrypted as final
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if (mainHolder != null)
		{
			synchronized (encInfoLock)
			{
				if (mainEncryptor != null)
				{
					if (mainEncryptor.isChunkEncryptor())
					{
						byte[] inputBlock = mainHolder.getBlock();
						int srcOffset = mainHolder.getOffset();
						int totalLength = mainHolder.getLen();

						byte[] encryptedBlock = mainEncryptor.encryptChunk(inputBlock, srcOffset, totalLength, tsHolder == null);
						if (encryptedBlock != null)
						{
							mainHolder.setBlock(encryptedBlock);
							mainHolder.setOffset(0);
							mainHolder.setLen(encryptedBlock.length);
						}
					}
				}
			}
			this.addToChunkTS(mainHolder);
			mainHolder = null;
		}
		mainHolder = tsHolder;
	}
 
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (audioHolder != null)
		{
			synchronized (encInfoLock)
			{
				if (audioEncryptor != null)
				{
					if (audioEncryptor.isChunkEncryptor())
					{
						byte[] inputBlock = audioHolder.getBlock();
						int srcOffset = audioHolder.getOffset();
						int totalLength = audioHolder.getLen();

						byte[] encryptedBlock = audioEncryptor.encryptChunk(inputBlock, srcOffset, totalLength, tsHolder == null);
						if (encryptedBlock != null)
						{
							audioHolder.setBlock(encryptedBlock);
							audioHolder.setOffset(0);
							audioHolder.setLen(encryptedBlock.length);
						}
					}
				}
			}
			this.addToChunkAudioTS(audioHolder);
			audioHolder = null;
		}
		audioHolder = tsHolder;
	}
 
	public void encryptVideoTS(CupertinoTSHolder tsHolder)
	{
		if (pendingVideoTS != null)
		{
			synchronized (encInfoLock)
			{
				if (videoEncryptor != null)
				{
					if (videoEncryptor.isChunkEncryptor())
					{
						byte[] inputBlock = pendingVideoTS.getBlock();
						int srcOffset = pendingVideoTS.getOffset();
						int totalLength = pendingVideoTS.getLen();

						byte[] encryptedBlock = videoEncryptor.encryptChunk(inputBlock, srcOffset, totalLength, tsHolder == null);
						if (encryptedBlock != null)
						{
							pendingVideoTS.setBlock(encryptedBlock);
							pendingVideoTS.setOffset(0);
							pendingVideoTS.setLen(encryptedBlock.length);
						}
					}
				}
			}
			this.addToChunkVideoTS(pendingVideoTS);
			pendingVideoTS = null;
		}
		pendingVideoTS = tsHolder;
	}
	
	@Override
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder inTS = null;
		CupertinoTSHolder outTS = null;
		CupertinoTSHolder videoTS = null;
		if (packetHolder.getType() == 8)
		{
			if (audioVideo)
			{
				if (dataHandler2 != null)
				{
					try
					{
						dataHandler2.onFillChunkMediaPacket(currentChunk, packetHolder, packetHolder.getPacket());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(57 * 31, ""), e);
					}
				}

				byte[] audioPacketData = null;
				if (chunkType == 2)
					audioPacketData = primaryPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (chunkType == 3)
					audioPacketData = primaryPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				else if (chunkType == 4)
					audioPacketData = primaryPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				else
					audioPacketData = primaryPacketizer.audioPacketsToTS(packetHolder.getHolders());
				if (audioPacketData != null)
				{
					inTS = new CupertinoTSHolder(8, packetHolder.getCodec(), audioPacketData, 0, audioPacketData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					inTS.setDataLen(packetHolder.getDataLen());
				}
			}

			if (this.audioEnabled)
			{
				if (dataHandler2 != null)
				{
					try
					{
						dataHandler2.onFillChunkMediaPacket(audioChunk, packetHolder, packetHolder.getPacket());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(556 / 184, ""), e);
					}
				}
				
				byte[] audioPacketData = null;
				if (audioCodecType == 2)
					audioPacketData = audioPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (audioCodecType == 3)
					audioPacketData = audioPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				else if (audioCodecType == 4)
					audioPacketData = audioPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				else
					audioPacketData = audioPacketizer.audioPacketsToTS(packetHolder.getHolders());
				if (audioPacketData != null)
				{
					outTS = new CupertinoTSHolder(8, packetHolder.getCodec(), audioPacketData, 0, audioPacketData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					outTS.setDataLen(packetHolder.getDataLen());
				}
			}

			if (super.liveTimedTextProvider != null)
				super.liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
		}
		else if (packetHolder.getType() == 9)
		{
			if (audioVideo)
			{
				if (dataHandler2 != null)
				{
					try
					{
						dataHandler2.onFillChunkMediaPacket(currentChunk, packetHolder, packetHolder.getPacket());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(719 / 201, ""), e);
					}
				}
				
				if (packetHolder.isCodecConfig())
				{
					primaryPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
				}
				else
				{
					byte[] videoPacketData = primaryPacketizer.videoPacketToTS(packetHolder);
					if (videoPacketData != null)
					{
						inTS = new CupertinoTSHolder(9, packetHolder.getCodec(), videoPacketData, 0, videoPacketData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						inTS.setDataLen(packetHolder.getDataLen());
						inTS.setKey(packetHolder.isKey());
					}
				}
			}

			if (this.videoEnabled)
			{
				if (dataHandler2 != null)
				{
					try
					{
						dataHandler2.onFillChunkMediaPacket(videoChunk, packetHolder, packetHolder.getPacket());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", -5 - -64), e);
					}
				}

				if (packetHolder.isCodecConfig())
				{
					videoPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
				}
				else
				{
					byte[] videoPacketData = videoPacketizer.videoPacketToTS(packetHolder);
					if (videoPacketData != null)
					{
						videoTS = new CupertinoTSHolder(9, packetHolder.getCodec(), videoPacketData, 0, videoPacketData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						videoTS.setDataLen(packetHolder.getDataLen());
						videoTS.setKey(packetHolder.isKey());
					}
				}
			}

			if (super.liveTimedTextProvider != null)
				super.liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			if (dataEventsEnabled)
			{
				ID3Frames frames = null;
				ID3Frames audioFrames = null;
				ID3Frames videoFrames = null;

				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandlerV1 = dataHandler;
				IHTTPStreamerCupertinoLivePacketizerDataHandler2 dataHandlerV2 = dataHandler2;
				if (dataHandlerV2 != null)
				{
					if (audioVideo)
					{
						frames = new ID3Frames();
						try
						{
							dataHandlerV2.onFillChunkDataPacket(currentChunk, packetHolder, packetHolder.getPacket(), frames);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 27 * 15), e);
						}
						if (frames.getSize() <= 0)
							frames = null;
					}

					if (this.audioEnabled)
					{
						audioFrames = new ID3Frames();
						try
						{
							dataHandlerV2.onFillChunkDataPacket(audioChunk, packetHolder, packetHolder.getPacket(), audioFrames);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 45 * 39), e);
						}
						if (audioFrames.getSize() <= 0)
							audioFrames = null;
					}

					if (this.videoEnabled)
					{
						videoFrames = new ID3Frames();
						try
						{
							dataHandlerV2.onFillChunkDataPacket(videoChunk, packetHolder, packetHolder.getPacket(), videoFrames);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(305 / 59, ""), e);
						}
						if (videoFrames.getSize() <= 0)
							videoFrames = null;
					}
				}
				else if (dataHandlerV1 != null)
				{
					frames = new ID3Frames();
					dataHandlerV1.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), frames);
					if (frames.getSize() <= 0)
						frames = null;

					audioFrames = frames;
					videoFrames = frames;
				}

				if (frames != null && audioVideo)
				{
					byte[] dataPacketData = null;
					if (chunkType == 2)
						dataPacketData = primaryPacketizer.dataPacketsToMP3(frames);
					else if (chunkType == 3)
						dataPacketData = primaryPacketizer.dataPacketsToAAC(frames);
					else if (chunkType == 4)
						dataPacketData = primaryPacketizer.dataPacketsToAC3(frames);
					else
						dataPacketData = primaryPacketizer.dataPacketsToTS(frames, packetHolder.getTimecode90());
					if (dataPacketData != null)
					{
						inTS = new CupertinoTSHolder(18, packetHolder.getCodec(), dataPacketData, 0, dataPacketData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						inTS.setDataLen(packetHolder.getDataLen());
					}
				}

				if (audioFrames != null && this.audioEnabled)
				{
					byte[] dataPacketData = null;
					if (audioCodecType == 2)
						dataPacketData = audioPacketizer.dataPacketsToMP3(audioFrames);
					else if (audioCodecType == 3)
						dataPacketData = audioPacketizer.dataPacketsToAAC(audioFrames);
					else if (audioCodecType == 4)
						dataPacketData = audioPacketizer.dataPacketsToAC3(audioFrames);
					else
						dataPacketData = audioPacketizer.dataPacketsToTS(audioFrames, packetHolder.getTimecode90());
					if (dataPacketData != null)
					{
						outTS = new CupertinoTSHolder(18, packetHolder.getCodec(), dataPacketData, 0, dataPacketData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						outTS.setDataLen(packetHolder.getDataLen());
					}
				}

				if (videoFrames != null && videoEnabled)
				{
					byte[] dataPacketData = null;
					dataPacketData = videoPacketizer.dataPacketsToTS(videoFrames, packetHolder.getTimecode90());
					if (dataPacketData != null)
					{
						videoTS = new CupertinoTSHolder(18, packetHolder.getCodec(), dataPacketData, 0, dataPacketData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						videoTS.setDataLen(packetHolder.getDataLen());
					}
				}
			}

			if (super.liveTimedTextProvider != null)
				super.liveTimedTextProvider.onIngestDataPacket(packetHolder.getPacket());
		}

		if (inTS != null)
		{
			this.sortTS(inTS, false);
		}

		if (outTS != null)
		{
			this.sortAudioTS(outTS, false);
		}

		if (videoTS != null)
		{
			this.sortVideoTS(videoTS, false);
		}
	}

	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaInfo)
	{
		this.touch(System.currentTimeMillis());

		if (audioChunk != null)
			audioChunk.setCodecInfoAudio(mediaInfo);

		if (videoChunk != null)
			videoChunk.setCodecInfoAudio(mediaInfo);

		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(mediaInfo);

		CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(repeaterSequence);
		crh.setRepeaterType(6);
		crh.setCodecInfoAudio(mediaInfo);
		repeaterSequence++;

		synchronized (bitrateLock)
		{
			repeaterHolders.add(crh);
		}
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo mediaInfo)
	{
		this.touch(System.currentTimeMillis());

		if (audioChunk != null)
			audioChunk.setCodecInfoVideo(mediaInfo);

		if (videoChunk != null)
			videoChunk.setCodecInfoVideo(mediaInfo);

		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(mediaInfo);

		CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(repeaterSequence);
		crh.setRepeaterType(5);
		crh.setCodecInfoVideo(mediaInfo);
		repeaterSequence++;

		synchronized (bitrateLock)
		{
			repeaterHolders.add(crh);
		}
	}

}
