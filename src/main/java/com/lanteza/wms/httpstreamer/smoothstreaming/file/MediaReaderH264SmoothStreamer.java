/*
 * Serves an MP4/QuickTime file as Smooth Streaming fragments, using the container, cursor and file
 * streams inherited from MediaReaderH264HTTPBase. The call order is open, then indexEntry, then
 * any number of fragment requests. indexEntry first calls init to read file-read settings once. It
 * then builds, per index entry, sorted maps from a relative 100-nanosecond start time to a sample,
 * and fills audio and video media info such as bitrate, codec private data and frame size.
 * getAudioFragment and getVideoFragment look up a map entry by time, read that span's packets and
 * optionally PlayReady-encrypt them. createAudioFragment and createVideoFragment then serialize
 * the packets as a moof box plus an mdat box. Reads of the shared cursor and streams happen inside
 * synchronized(lock); fragment serialization runs after the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reader settings live in instance fields. Indexing and fragment reads both move the one inherited
 * cursor, so each of them holds the inherited lock while doing so.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;

	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;
	public static final int BITRATESAMPLES = 1000;
	public static final int PLAYREADY_BUFFERSIZE = 2 * 1024;
	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int playlistChunkCountMin = PLAYLISTCHUNKCOUNT;
	
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	protected boolean isSmoothVideo = false;		
	protected boolean isSmoothAudio = false;
	protected IHTTPStreamerSession httpStreamerSession = null;	
	
	/**
	 * Tolerance in milliseconds. If the first video keyframe at or after a requested play start is
	 * later than this, the keyframe before the start is indexed as well.
	 */
	protected int playStartTolerance = 500;
	/**
	 * Stays true until init finds an application context, so init is retried on each indexEntry
	 * call until the properties are actually read.
	 */
	protected boolean init = true;
		
	/**
	 * Pairs one sample's crypto slice with its Smooth Streaming frame, sample description index
	 * and key-frame flag. The timecode, track type and buffer slice go to HTTPCryptoHolder.
	 */
	class HTTPCryptoHolderSmooth extends HTTPCryptoHolder
	{
		public long sampleDesc = -1;
		public SmoothStreamingMediaPacket pendingFrame = null;
		public boolean isKey = false;
		
		public HTTPCryptoHolderSmooth(long timecode, long sampleDesc, boolean isKey, int trackType, byte[] buf, int offset, int len, SmoothStreamingMediaPacket pendingFrame)
		{
			super(timecode,trackType,buf,offset,len);
			this.sampleDesc = sampleDesc;
			this.isKey = isKey;
			this.pendingFrame = pendingFrame;
		}
	}

	/**
	 * Copies the smooth audio/video flags into the base class's track-open flags and sets the
	 * cursor type before super.open, because the base decides which tracks to open during that
	 * call.
	 */
	@Override
	public void open(String path, String queryStr)
	{
		openVideoTrack = isSmoothVideo;
		openAudioTrack = isSmoothAudio;
		setCursorType(0);
		super.open(path, queryStr);
	}
	
	/**
	 * Reads the file-read settings in pairs. Each application property is read first, and the HTTP
	 * streamer property is read second with the current value as its default, so a later read wins
	 * only when its key is set. Nothing changes when the entry has no application context.
	 */
	public void init(HTTPStreamerSmoothStreamerIndexEntry e)
	{
		if (init)
		{
			IHTTPStreamerApplicationContext appContext = e.getStreamerIndex().getAppContext();
			if(appContext != null)
			{
				WMSProperties appProperties = appContext.getProperties();
				WMSProperties httpStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();
				
				optimizeFileReads = appProperties.getPropertyBoolean(JSON.concat("", 775 / 134), optimizeFileReads);
				optimizeFileReads = httpStreamerProperties.getPropertyBoolean(JSON.concat("", 934 / 151), optimizeFileReads);
				
				optimizeFileReads = appProperties.getPropertyBoolean(Base64.indexOf(5 + 17, ""), optimizeFileReads);
				optimizeFileReads = httpStreamerProperties.getPropertyBoolean(JSON.concat("", -9 - -13), optimizeFileReads);
				
				optimizeFileReadsBufferSize = appProperties.getPropertyInt(Base64.indexOf(74 - 29, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = httpStreamerProperties.getPropertyInt(JSON.concat("", 808 / 195), optimizeFileReadsBufferSize);
				
				// Cleared only inside the context branch, so a missing context leaves the defaults
				// in place and allows a later retry.
				init = false;
			}
		}
	}
	
	/**
	 * Minimum spacing, in milliseconds, between the start times of consecutive audio fragments in
	 * the index built below.
	 */
	public static final int AUDIODURATIONTARGET = 2000; // in ms
	private int audioDurationTarget = AUDIODURATIONTARGET;
	
	/**
	 * Builds the audio and video fragment maps and media info for one entry while holding the
	 * lock. A track that is absent, or not wanted by the entry, is switched off on the entry
	 * instead. Any exception is logged and leaves the entry partly filled.
	 */
	@Override
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry e)
	{
		init(e);

		synchronized(lock)
		{
			try
			{
				long playStart = e.getPlayStart();
				long playDuration = e.getPlayDuration();
				e.getPlaySeek();
				
				QTAtommoov moov = container.getMoovAtom();
				
				e.setPlayReadyMediaInfo(moov.getPlayReadyInfo());
                
				// audio
				QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
				// Audio is indexed only when the file has the selected audio track and the entry
				// asks for audio. Otherwise the else branch disables audio on the entry.
				if (audioTrak!=null && e.isAudio())
				{
					SmoothStreamingMediaInfoAudio audioMediaInfo = e.getMediaInfoAudio();

					double durationInSeconds = 0;
					
					long timescale = audioTrak.getMdiaAtom().getTimescale();
					long duration = audioTrak.getMdiaAtom().getDuration();
					durationInSeconds = (double)duration/(double)timescale;
					
					if (durationInSeconds>=0)
					{
						long audioTotalTrackSize = cursor.audioGetTotalTrackSize();

						// Average bitrate is total track bytes times 8 divided by the track length
						// in seconds. For example, 1,000,000 bytes over 64 s gives 125,000 bits
						// per second.
						int audioBitrate = (int)Math.round(((audioTotalTrackSize*8)/durationInSeconds));
						audioMediaInfo.setAudioBitrate(audioBitrate);
						
						e.setEntryBitrateAudio(audioBitrate);
					}
									
					isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
					e.setPlayReadyDecrypt(isPlayReadyDecryptRequired());
					
					extractCodecInfoAudio(audioTrak, e.getCodecInfoAudio());
					
					// Track duration is stored in the same 100-nanosecond units as the fragment
					// times. A final fragment without an end time uses it as its end in
					// getAudioFragment.
					audioMediaInfo.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(duration));

					// create the chunk list
					SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
					e.setAudioFrags(audioFrags);
					
					long audioSampleCount = cursor.getAudioSampleCount();
					
					if (audioSampleCount>=0)
					{
						// look for chunk intervals
						long audioTimecode = 0;
						boolean set1st = false;
						
						long audioTimescale = cursor.getAudioTimescale();
						long lastChunkTime = 0;
						long timecodeSL = 0;
						long startTimecode = -1;
						
						long lastChunkSample = 0;
						long lastTimecode = 0;
						long lastMilliseconds = 0;
						
// State for rebuilding AAC timecodes by counting samples at the codec's own sampling rate. The
// last sample description is remembered so the codec config is decoded again only when the
// description changes.
long tweakSamplingRate = -1;
long tweakSample = -1;
long samplingRate = -1;
long lastSampleDesc = -1;
long samplesPerFrame = -1;
byte[] codecConfig = null;
						
						long startMilliseconds = 0;
						// With a play start, the first audio fragment is aligned to the video
						// start time held on the shared streamer index. Without one, a fragment at
						// key 0, sample 0 is added up front and the scan then starts new fragments
						// every audioDurationTarget.
						if (playStart>0)
						{
							 startMilliseconds = e.getStreamerIndex().getIndexVideoStartTimecode();							
						}
						else
						{
							startTimecode = 0;
							audioFrags.put(new Long(startTimecode), new SmoothStreamerIndexAudioFrag(startTimecode, 0));
						}
						
						// the sample index may step back once to the sample just before the start position
						for(long audioSample=0; audioSample<audioSampleCount-1; audioSample++)
						{
							audioTimecode = cursor.audioSampleToTimecode(audioSample);
							long milliseconds = cursor.audioTimecodeToTimeMillis(audioTimecode);
							timecodeSL = cursor.audioTimecodeToTimeSL(audioTimecode);
							long sampleDesc = cursor.getSampleDesc();
							
if (audioCodec==10)
{
	if(lastSampleDesc != sampleDesc)
	{
		codecConfig = getAudioCodecConfig(sampleDesc);
		if(codecConfig != null)
		{
			AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(codecConfig, 0);
			if(aacCodecConfig != null)
			{
				samplingRate = aacCodecConfig.getSampleRate();
				samplesPerFrame = aacCodecConfig.getSampleCount();
			}					
		}
		
		lastSampleDesc = sampleDesc;
	}
	
	if (audioCodec==10)
	{
		// When the track timescale differs from the AAC sampling rate, the timecode is recomputed
		// from a running sample count so that rounding errors do not pile up. Example at 44100 Hz
		// with 1024 samples per frame: tweakSample 44100 gives 10,000,000 (1 s). The next frame,
		// 45124, estimates 1023 ms and yields 10,232,199 if the cursor agrees within 1 ms.
		if (samplingRate >0 && audioTimescale != samplingRate)
		{
			if (tweakSamplingRate != -1 && tweakSamplingRate == samplingRate)
			{
				tweakSample = tweakSample + samplesPerFrame;
				
				long estMilliseconds = Math.round(((tweakSample*1000.0)/(double)tweakSamplingRate));
		
				int drift = (int)Math.abs(estMilliseconds-milliseconds);
				
				if (drift<=1)
				{
					timecodeSL = (tweakSample*10000000L)/tweakSamplingRate;
				}
				else
				{
					// Drift above 1 ms means the count has lost sync with the cursor, so it is
					// rebuilt from the cursor's milliseconds and this sample keeps the cursor's
					// timecode.
					tweakSample = Math.round(milliseconds * tweakSamplingRate / 1000.0);
				}				
			}
			else
			{
				// First AAC sample, or a new sampling rate: the count starts from the cursor's
				// time, and this sample keeps the cursor's timecode.
				tweakSamplingRate = samplingRate;
				tweakSample = Math.round(milliseconds * tweakSamplingRate / 1000.0);
			}
		}
	}
}
							
							// Before the first fragment is placed, samples earlier than the start
							// time are only remembered. At the first sample at or after the start,
							// whichever of it and the previous sample is nearer becomes the first
							// fragment. Example: start 5000 ms, previous 4990, current 5013; 10 <
							// 13, so the previous sample wins.
							if (!set1st && playStart>0)
							{
								if (milliseconds>=startMilliseconds)
								{
								
// check if the start time is close
long diff1 = Math.abs(milliseconds -startMilliseconds);
long diff2 = Math.abs(lastMilliseconds -startMilliseconds);

if (diff2<diff1)
{
	audioSample = lastChunkSample;
	audioTimecode = lastTimecode;
	milliseconds = lastMilliseconds;
}

// The first fragment's timecode becomes the zero point, so map keys are relative and the first key
// is 0.
if (startTimecode<0)
	startTimecode = timecodeSL;										

audioFrags.put(new Long(timecodeSL - startTimecode), new SmoothStreamerIndexAudioFrag(timecodeSL, audioSample));
lastChunkTime = milliseconds;


								}
								else
								{
									lastChunkSample = audioSample;
									lastTimecode = audioTimecode;
									lastMilliseconds = milliseconds;
									continue;
								}										
							}
							set1st = true;

							// Reaching the end of the play window stops the scan and clamps the
							// last fragment's end to the window end in 100-nanosecond units. For
							// example, start 5000 ms plus duration 30000 ms gives 350,000,000.
							if (playDuration>0 && milliseconds>=(playStart+playDuration))
							{
								if (audioFrags.size() > 0)
								{
									SmoothStreamerIndexBaseFrag frag = audioFrags.get(audioFrags.lastKey());
									frag.endTimecode = (playStart+playDuration)*10000L;
								}
								break;
							}
							
							// A new fragment starts at the first sample at least
							// audioDurationTarget milliseconds after the previous fragment start.
							// Fragments therefore fall on frame boundaries near 0, 2000, 4000 ms
							// and so on.
							if (milliseconds - lastChunkTime>=audioDurationTarget)
							{
								if (startTimecode<0)
									startTimecode = timecodeSL;										

								audioFrags.put(new Long(timecodeSL - startTimecode), new SmoothStreamerIndexAudioFrag(timecodeSL, audioSample));
								lastChunkTime = milliseconds;
							}
						}
						
					}
					
					byte[] audioCodecPrivateData = null;
					
					if (audioCodec == 10)
					{
						// Codec private data and format fields come from the config of sample
						// description 0, even when later samples use other descriptions.
						byte[] aacCodecConfigBytes = getAudioCodecConfig(0);
						if (aacCodecConfigBytes!=null)
						{
							audioCodecPrivateData = AACUtils.codecConfigToWaveFormatEX(aacCodecConfigBytes, 0, aacCodecConfigBytes.length);
							
							AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(aacCodecConfigBytes, 0);
							if(aacCodecConfig != null)
							{
								audioMediaInfo.setAudioSamplingRate(aacCodecConfig.getSampleRate());
								audioMediaInfo.setAudioChannels(aacCodecConfig.getChannels());
								// Bits per sample is fixed at 16, and packet size is channels
								// times 2 bytes; stereo, for example, gives 4.
								audioMediaInfo.setAudioBitsPerSample(16);
								audioMediaInfo.setAudioPacketSize(aacCodecConfig.getChannels()*(16/8));
							}
							
							audioMediaInfo.setAudioFourCC(JSON.concat("", 40 - 9));
							audioMediaInfo.setAudioTag(JSON.concat("", 1187 / 205));									
						}
					}
					else if (audioCodec == 1)
					{
						// For codec 1 the dac3 box is tried first and the dec3 box second. isDEC3
						// tells the AC-3 parser which layout it is reading and selects the FourCC
						// below.
						QTAtomstbl audioStbl = (audioTrak==null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom());
						
						byte[] dac3ConfigBytes = null;
						boolean isDEC3 = false;
						
						if (audioStbl!=null)
						{
							dac3ConfigBytes = audioStbl.getDAC3Data();
							if (dac3ConfigBytes!=null)
							{
								isDEC3 = false;
							}
							else
							{
								dac3ConfigBytes = audioStbl.getDEC3Data();
								if (dac3ConfigBytes!=null)
								{
									isDEC3 = true;
								}
							}
						}
						
						if (dac3ConfigBytes!=null)
						{
							AC3Frame firstFrame = AC3Utils.boxToAC3Frame(dac3ConfigBytes, 0, dac3ConfigBytes.length, isDEC3);
							if (firstFrame != null)
							{
								audioCodecPrivateData = AC3Utils.ac3FrameToSmoothPrivateData(firstFrame, dac3ConfigBytes);

								// A separate cursor on the audio track supplies the packet size,
								// so the shared cursor's position is left alone.
								QTMediaCursor audioCursor = new QTMediaCursor(audioTrak);
								
								audioMediaInfo.setAudioSamplingRate(firstFrame.getSampleRate());
								audioMediaInfo.setAudioChannels(firstFrame.getChannels());
								audioMediaInfo.setAudioBitsPerSample(16);
								audioMediaInfo.setAudioPacketSize((int)audioCursor.getSize());
								
								audioMediaInfo.setAudioFourCC(isDEC3 ? Base64.indexOf(29 * 47, "") : Base64.indexOf(60 - -12, ""));
								audioMediaInfo.setAudioTag(JSON.concat("", 24 + 35));
							}
						}
						
					}
					else if (audioCodec == 2)
					{
						// For codec 2 the shared cursor is stepped until a type-8 sample is read
						// in full. Its 4-byte header provides the wave format and the audio
						// fields. The loop then stops at the first decoded frame or at the end of
						// the track.
						boolean gotFrame = false;
						do
						{
							int currentType = cursor.getCurrentType();
							cursor.getSample();
							
							if (currentType == 8)
							{
								byte[] mp3Frame = null;
								int mp3FrameOffset = 0;
								
								long fileLoc = cursor.getFileLoc();
								int packetLen = (int)cursor.getSize();
								
								if (packetLen>=4)
								{
									mp3Frame = new byte[packetLen];
									int readBytes = 0;
									
									// The seek and the read must happen together on the shared
									// stream, so both are done while holding the stream's monitor.
									synchronized (videoFileStream)
									{
										videoFileStream.seek(fileLoc);
										readBytes = videoFileStream.read(mp3Frame, mp3FrameOffset, packetLen);
									}
									
									// A short read discards the frame, and the loop moves on to
									// the next sample.
									if (readBytes != packetLen)
									{
										mp3Frame = null;
									}
								}
								
								if (mp3Frame!=null)
								{	
									byte[] mp3FrameHeader = new byte[4];
									System.arraycopy(mp3Frame, mp3FrameOffset, mp3FrameHeader, 0, mp3FrameHeader.length);
									
									audioCodecPrivateData = MP3Utils.mp3FrameToWaveFormatEX(mp3FrameHeader);
									
									MP3HeaderData mp3FrameData = new MP3HeaderData();
									int mpegVersion = MP3BufferedDecoder.syncHeader((byte)0, mp3FrameHeader, mp3FrameData);
									if (mpegVersion!=0)
									{
										MP3BufferedDecoder.decodeHeader(mpegVersion, 0, mp3FrameData);
										
										int sampleRate = MP3BufferedDecoder.frequency(mp3FrameData);

										int channels = 2;
										switch(mp3FrameData.h_mode)
										{
										// Header mode 3 is single channel in MPEG audio; every
										// other mode is treated as stereo.
										case 3: channels = 1; break;
										case 0:
										case 1:
										case 2:
										default:
											channels = 2;
											break;
										}

										audioMediaInfo.setAudioSamplingRate(sampleRate);
										audioMediaInfo.setAudioChannels(channels);
										audioMediaInfo.setAudioBitsPerSample(16);
										audioMediaInfo.setAudioPacketSize(channels*(16/8));
									}
									
									audioMediaInfo.setAudioFourCC(JSON.concat("", -47 - -45));
									int layer = mp3FrameData.h_layer;
									
									if(layer<3)
										audioMediaInfo.setAudioTag(Base64.indexOf(13 + 106, ""));
									else
										audioMediaInfo.setAudioTag(JSON.concat("", -47 - 55));
									
									gotFrame = true;
								}									
							}											
							cursor.moveNextSample();
							
							if (gotFrame || cursor.isAtEnd())
							{
								// rewind puts the shared cursor back so that later fragment reads
								// do not start where this header search stopped.
								rewind();								
								break;
							}									
						}
						while (true);
					}
					
					// Stays null when the codec matched no branch or no usable config or frame was
					// found.
					audioMediaInfo.setAudioWaveFormatEx(audioCodecPrivateData);					
				}
				else
				{
					e.setAudio(false);
				}
				
				// video
				QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
				// Video is indexed only when the selected video track exists and the entry wants
				// video. Otherwise the else branch switches video off on the entry.
				if (videoTrak!=null && e.isVideo())
				{
					SmoothStreamingMediaInfoVideo videoMediaInfo = e.getMediaInfoVideo();
					
					QTAtomstbl videoStbl = (videoTrak==null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom());
	
					isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();
					e.setPlayReadyDecrypt(isPlayReadyDecryptRequired());
					
					extractCodecInfoVideo(videoTrak, e.getCodecInfoVideo());
					
					// create the chunk list
					SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
					e.setVideoFrags(videoFrags);
	
					// Every video keyframe can start a fragment, so the keyframe count bounds the
					// map size. If the count is zero, a warning is logged and the map stays empty.
					int count = cursor.getVideoKeyFrameCount();
					if (count<=0 && videoTrak!=null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).warn(JSON.concat("", 564 / 135)+stream.getContextStr()+Base64.indexOf(11 - -37, ""));	
					}
					
					if(count>0)
					{
						long lastChunkSample = 0;
						long lastChunkTimecodeSL = 0;
						long lastMilliseconds = 0;
						long startTimecodeSL = -1;
						
						boolean set1st = false;
						boolean createChunkStartTimecode = true;
	
						for(int i=0; i<count; i++)
						{
							long videoSample = cursor.getVideoKeyFrameSample(i);
							// Negative sample numbers are skipped.
							if (videoSample<0)
								continue;
							
							long videoTimecode = cursor.videoSampleToTimecode(videoSample);
							
							long milliseconds = cursor.videoTimecodeToTimeMillis(videoTimecode);
	
							long videoTimecodeSL = 0;		
							videoTimecodeSL = cursor.videoTimecodeToTimeSL(videoTimecode);						
	
							// Keyframes before the play start are only remembered. At the first
							// keyframe at or after the start, if it lies more than
							// playStartTolerance past the start, the previous keyframe is indexed
							// as well and becomes the start time. Example: start 10000, keyframes
							// at 8000 and 12000 give fragments at 8000 and 12000; a keyframe at
							// 10300 would be the only one added.
							if (!set1st && playStart>0)
							{
								if (milliseconds>=playStart)
								{
									// check if the start time is close
									long diff1 = Math.abs(milliseconds -playStart);
	
		if (diff1 > playStartTolerance)
		{
			if (createChunkStartTimecode)
			{
				e.getStreamerIndex().setIndexVideoStartTimecode(lastMilliseconds);													
				createChunkStartTimecode = false;
			}
	
			if (startTimecodeSL<0)
				startTimecodeSL = lastChunkTimecodeSL;										
	
			videoFrags.put(new Long(lastChunkTimecodeSL - startTimecodeSL), new SmoothStreamerIndexVideoFrag(lastChunkTimecodeSL, lastChunkSample));
		}
								}
								else
								{
									// update the last chunk time
									lastChunkSample = videoSample;
									lastChunkTimecodeSL = videoTimecodeSL;
									lastMilliseconds = milliseconds;
									
									continue;
								}										
							}
							set1st = true;
	
							// Unlike the audio scan, a keyframe exactly at the window end is still
							// indexed, because this test uses > instead of >=. The last fragment's
							// end is clamped to the window end.
							if (playDuration>0 && milliseconds>(playStart+playDuration))
							{
								if (videoFrags.size() > 0)
								{
									SmoothStreamerIndexBaseFrag frag = videoFrags.get(videoFrags.lastKey());	
									frag.endTimecode = (playStart+playDuration)*10000L;
								}
								break;
							}
							
							// The first indexed keyframe's time is published on the streamer index
							// once. Audio indexing with a play start reads this value to align its
							// first fragment.
							if (createChunkStartTimecode)
							{
								e.getStreamerIndex().setIndexVideoStartTimecode(milliseconds);
								createChunkStartTimecode = false;
							}
							
							if (startTimecodeSL<0)
								startTimecodeSL = videoTimecodeSL;										
							
							// Keys are relative to the first indexed keyframe, so a request time
							// maps directly onto this map.
							videoFrags.put(new Long(videoTimecodeSL - startTimecodeSL), new SmoothStreamerIndexVideoFrag(videoTimecodeSL, videoSample));
						}
					}
					
					long timescale = videoTrak.getMdiaAtom().getTimescale();
					long duration = videoTrak.getMdiaAtom().getDuration();
					
					double durationInSeconds = (double)duration/(double)timescale;
					if (durationInSeconds>=0)
					{
						long videoTotalTrackSize = cursor.videoGetTotalTrackSize();
						// Same bytes-times-8 over seconds average as for audio.
						int videoBitrate = (int)Math.round((double)(videoTotalTrackSize*8)/durationInSeconds);
						videoMediaInfo.setVideoBitrate(videoBitrate);
						e.setEntryBitrateVideo(videoBitrate);
					}
					
					videoMediaInfo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(duration));
				
					videoMediaInfo.setVideoFourCC(JSON.concat("", 546 / 153));
					
					// Frame and display sizes are copied only when the sample table is present.
					if (videoStbl != null)
					{
						videoMediaInfo.setVideoWidth(videoStbl.getFrameWidth());
						videoMediaInfo.setVideoHeight(videoStbl.getFrameHeight());
						videoMediaInfo.setDisplayWidth(videoStbl.getDisplayWidth());
						videoMediaInfo.setDisplayHeight(videoStbl.getDisplayHeight());
					}				
					
					// Codec private data comes from the avcC of sample description 0, split into
					// parts first.
					byte[] avccConfigBytes = getVideoCodecConfig(0);
					if (avccConfigBytes != null)
					{
						H264CodecConfigParts avccConfigParts = H264Utils.breakApartAVCC(avccConfigBytes, 0, avccConfigBytes.length);
						if (avccConfigParts!=null)
							videoMediaInfo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(avccConfigParts));
					}
				}
				else
				{
					e.setVideo(false);
				}
				
				// Publishes the inherited file length and duration to the session, with the
				// duration divided by 1000 to give seconds.
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fi = new HTTPStreamerFileInfo(e.getStreamName(),length,duration/1000.0);
					httpStreamerSession.putFileInfo(e.getStreamName(), fi);
				}
				
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.concat("", 51 * 5), ex);
			}
		}
	}

	/**
	 * Hashes the id and writes the result into ivData through BufferUtils with arguments 4 and 4,
	 * so IVs cut from one seed differ per chunk id. Callers pass a copy of the seed, so the stored
	 * seed stays the same.
	 */
	public void makeIVUniquePerChunk(byte ivData[], String uniqueID)
	{
		int uniqueNum = StringUtils.fastStringHash(uniqueID);
		BufferUtils.intToByteArray(uniqueNum, ivData, 4, 4);
	}
	
	/**
	 * Looks up the audio fragment at or after the requested time and reads its packets under the
	 * lock. Depending on the index and the track, it encrypts each sample or collects per-sample
	 * PlayReady data. It then builds the moof/mdat bytes outside the lock. Returns null when no
	 * fragment matches or nothing could be built.
	 */
	@Override
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry e, long chunkTargetTimecode, int bitrate)
	{
		SmoothStreamerFileFragmentList fileFragmentList = null;
		boolean fillSuccessful = true;
		
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerSmoothStreamerIndex index = e.getStreamerIndex();
		if (index!=null)
			httpSession = index.getHttpStreamerSession();
		
		PacketFragmentList audioFragment = null;
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		SmoothStreamingPendingFragment pendingFragment = null;
		
		PlayReadySampleData playReadySampleData = null;
		
		synchronized(lock)
		{
			try
			{				
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFraqs = e.getAudioFrags();
				if (audioFraqs!=null)
				{
					// tailMap starts at the first key not less than the request, so an exact
					// fragment start returns that fragment.
					SortedMap<Long, SmoothStreamerIndexBaseFrag> chunkMap = audioFraqs.tailMap(new Long(chunkTargetTimecode));
					if (chunkMap.size()>0)
					{
						SmoothStreamerIndexBaseFrag frag = chunkMap.get(chunkMap.firstKey());
						chunk.startSample = frag.sample;
						chunk.startTimecode = frag.timecode;
						chunk.bitrate = bitrate;
						
						// The last fragment ends at its clamped end time if one was set, or else
						// at the track duration. Any other fragment ends where the next map entry
						// starts, which also gives the end sample.
						if (chunkMap.size()<=1)
						{
							if (frag.endTimecode>0)
								chunk.lastTimecode = frag.endTimecode;
							else	
								chunk.lastTimecode = e.getMediaInfoAudio().getAudioTrackDuration();
						}
						else
						{
							Collection<SmoothStreamerIndexBaseFrag> chunkColl = chunkMap.values();
							
							Iterator<SmoothStreamerIndexBaseFrag> iterator= chunkColl.iterator();
							iterator.next();
							SmoothStreamerIndexBaseFrag lastFrag = iterator.next();
							
							chunk.endSample = lastFrag.sample;
							chunk.lastTimecode = lastFrag.timecode;
						}										
						chunk.endTimecode = frag.endTimecode;
			
						QTAtomtrak audioTrak = getTrackAudioAtom(trackIndexAudio);
						
						// encrypt means the file's samples already carry PlayReady sample info and
						// are not decrypted locally. Only when encrypt is false does the reader
						// fetch the index's key info and encryptor, so it can encrypt the samples
						// itself.
						boolean decryptLocal = isPlayReadyDecryptRequired();
						boolean encrypt = audioTrak.isPlayReadySampleInfo();
						if (decryptLocal)
							encrypt = false;
			
						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor encryptorObj = null;
						if (!encrypt)
						{
							playReadyKeyInfo = e.getStreamerIndex().getPlayReadyKeyInfo();
							encryptorObj = e.getStreamerIndex().getPlayReadyEncryptorAudio();
						}
						
						// Unless random IVs are on, the encryptor gets a copy of the seed IV made
						// unique by request time and bitrate. The same request therefore always
						// reproduces the same IV.
						if (encryptorObj != null && !index.isEncryptionRandomIV())
						{
							PlayReadyEncryptor encryptor = encryptorObj;
							byte[] seedIV = index.getEncryptionIVBytes();
							
							byte[] buf = new byte[seedIV.length];
							System.arraycopy(seedIV, 0, buf, 0, buf.length);
							makeIVUniquePerChunk(buf, Base64.indexOf(22 + 1, "")+chunkTargetTimecode+""+bitrate);						
							encryptor.setIV(buf);
						}
						
						// Sample data is collected both for samples encrypted here and for samples
						// that were already encrypted in the file.
						if (encrypt || playReadyKeyInfo!=null)
						{
							playReadySampleData = new PlayReadySampleData();
						}
						
						// A failed fill is only recorded. Whatever packets were read are still
						// turned into a fragment, flagged as incomplete.
						fillChunkAudio(httpSession, chunk);
						
						if (!chunk.successful)
							fillSuccessful = false;				

						Iterator<MediaReaderH264Packet> iterator = chunk.packets.iterator();
						while(iterator.hasNext())
						{
							MediaReaderH264Packet mp = iterator.next();
							long timecode = mp.getTimecodeAlt();
							AMFPacket audioPacket = mp.getPacket();
							long sampleIndex = mp.getSample();
							
							// Codec config packets carry no media and are left out of the
							// fragment.
							if (FLVUtils.isAudioCodecConfig(audioPacket))
								continue;
							
							byte[] audioFrameData = audioPacket.getData();
							
							int dataOffset = mp.getDataOffset();
							int audioFrameDataLen = audioFrameData.length - dataOffset;
							
							// Encryption happens in place on the packet bytes, so the
							// PacketFragment added below references the encrypted data.
							if (playReadyKeyInfo!=null)
							{
								PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudioInPlace(encryptorObj, audioFrameData, dataOffset, audioFrameDataLen);
								if (result != null)
									playReadySampleData.add(result);
							}							

							SmoothStreamingMediaPacket pendingFrame = new SmoothStreamingMediaPacket();
							pendingFrame.setType(IVHost.CONTENTTYPE_AUDIO);

							pendingFrame.setTimecode(timecode);
							pendingFrame.setFrameType(0);
							
							pendingFrame.getFragmentList().addPacketFragment(new PacketFragment(audioFrameData, dataOffset, audioFrameDataLen));
								
							if (pendingFragment == null)
							{
								pendingFragment = new SmoothStreamingPendingFragment();
							}
							pendingFragment.frames.add(pendingFrame);
							
							if (pendingFragment.startTime == -1)
								pendingFragment.startTime = timecode;
								
							pendingFragment.size += audioFrameDataLen;
							
							// For samples already encrypted in the file, the per-sample PlayReady
							// data is read through metaFileStream for this sample index.
							if (playReadySampleData != null && playReadyKeyInfo==null)
								playReadySampleData.add(metaFileStream, audioTrak, sampleIndex);
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.indexOf(15 * 21, "")+chunkTargetTimecode, ex);							
			}
		}

		// Flushing sample data and writing the fragment use only objects local to this call, so
		// they run after the lock is released.
		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();
			
			if (pendingFragment != null)
			{
				audioFragment = createAudioFragment(e, pendingFragment, playReadySampleData, chunk.lastTimecode, chunkTargetTimecode);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.indexOf(63 * 7, ""), ex);							
			fillSuccessful = false;
		}
		
		if (audioFragment!=null)
		{
			fileFragmentList = new SmoothStreamerFileFragmentList(audioFragment);
			fileFragmentList.fillSuccessful = fillSuccessful;
			
			audioFragment.setStartTime(chunk.startTimecode);
			// Start and duration are both in 100-nanosecond units, taken from the map entries and
			// not from the packets.
			audioFragment.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}
		
		return fileFragmentList;
	}
	
	/**
	 * Video counterpart of getAudioFragment. In addition, it normalizes NAL length fields to 4
	 * bytes, converts NAL framing for major versions below 2, and records composition offsets. A
	 * failure inside the lock marks the result as not fully filled.
	 */
	@Override
	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry e, long timecode, int bitrate)
	{
		SmoothStreamerFileFragmentList fileFragmentList = null;
		boolean fillSuccessful = true;

		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerSmoothStreamerIndex index = e.getStreamerIndex();
		if (index!=null)
			httpSession = index.getHttpStreamerSession();
		
		PacketFragmentList videoFragment = null;
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();				
		SmoothStreamingPendingFragment pendingFragment = null;
		
		PlayReadySampleData playReadySampleData = null;
		
		synchronized(lock)
		{
			try
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFraqs = e.getVideoFrags();
				if (videoFraqs!=null)
				{
					SortedMap<Long, SmoothStreamerIndexBaseFrag> chunkMap = videoFraqs.tailMap(new Long(timecode));
	
					if (chunkMap.size()>0)
					{
						SmoothStreamerIndexBaseFrag frag = chunkMap.get(chunkMap.firstKey());
						chunk.startSample = frag.sample;
						chunk.startTimecode = frag.timecode;
						chunk.bitrate = bitrate;
						
						if (chunkMap.size()<=1)
						{
							if (frag.endTimecode>0)
								chunk.lastTimecode = frag.endTimecode;
							else	
								chunk.lastTimecode = e.getMediaInfoVideo().getVideoTrackDuration();
						}
						else
						{
							Collection<SmoothStreamerIndexBaseFrag> chunkColl = chunkMap.values();
							
							Iterator<SmoothStreamerIndexBaseFrag> iterator= chunkColl.iterator();
							iterator.next();
							SmoothStreamerIndexBaseFrag lastFrag = iterator.next();
							
							chunk.endSample = lastFrag.sample;
							chunk.lastTimecode = lastFrag.timecode;
						}										
						chunk.endTimecode = frag.endTimecode;
				
						QTAtomtrak videoTrak = getTrackVideoAtom(trackIndexVideo);
						
						boolean decryptLocal = isPlayReadyDecryptRequired();
						boolean encrypt = videoTrak.isPlayReadySampleInfo();
						if (decryptLocal)
							encrypt = false;

						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor encryptorObj = null;
						if (!encrypt)
						{
							playReadyKeyInfo = e.getStreamerIndex().getPlayReadyKeyInfo();
							encryptorObj = e.getStreamerIndex().getPlayReadyEncryptorVideo();
						}
						
						if (encryptorObj != null && !index.isEncryptionRandomIV())
						{
							PlayReadyEncryptor encryptor = encryptorObj;
							byte[] seedIV = index.getEncryptionIVBytes();
							
							byte[] buf = new byte[seedIV.length];
							System.arraycopy(seedIV, 0, buf, 0, buf.length);
							makeIVUniquePerChunk(buf, JSON.concat("", 37 * 33)+timecode+""+bitrate);						
							encryptor.setIV(buf);
						}
						
						if (encrypt || playReadyKeyInfo!=null)
						{
							playReadySampleData = new PlayReadySampleData();
						}
						
						fillChunkVideo(httpSession, chunk);
						
						if (!chunk.successful)
							fillSuccessful = false;
			
						long lastSampleDesc = -1;
						byte[] avccData = null;
						H264CodecConfigParts avccParts = null;
						H264CodecConfigInfo avccConfig = null;
						
						Iterator<MediaReaderH264Packet> iterator = chunk.packets.iterator();
						while(iterator.hasNext())
						{
							MediaReaderH264Packet mp = iterator.next();
							long timecodeMillis = mp.getTimecodeAlt();
							AMFPacket videoPacket = mp.getPacket();
							
							// The composition offset from the packet, in milliseconds, is scaled
							// by 10000 to 100-nanosecond units for the frame's CTTS.
							int timecodeOffset = FLVUtils.getVideoTimecodeOffset(videoPacket)*10000;
							int frameType = FLVUtils.getVideoFrameType(videoPacket);
							
							long sampleIndex = mp.getSample();
							long sampleDesc = mp.getSampleDesc();
							
							if (FLVUtils.isVideoCodecConfig(videoPacket))
								continue;
							
							byte[] videoDataOrig = videoPacket.getData();
							int videoDataOrigOffset = mp.getDataOffset();
							int videoDataOrigLength = videoDataOrig.length - videoDataOrigOffset;
							
							// The avcC is parsed again only when the sample description changes. A
							// missing config clears the parts but keeps the earlier NAL length
							// info.
							if (lastSampleDesc != sampleDesc)
							{
								byte[] videoCodecConfigData = getVideoCodecConfig(sampleDesc);
								if (videoCodecConfigData != null)
								{
									avccParts = H264Utils.breakApartAVCC(videoCodecConfigData, 0, videoCodecConfigData.length);
									avccConfig = H264Utils.decodeAVCC(videoCodecConfigData, 0);
								}
								else
								{
									avccParts = null;
								}
								
								lastSampleDesc = sampleDesc;
							}
							
							// 4-byte NAL length fields are assumed unless the avcC says otherwise.
							// For example, 2-byte lengths are rewritten to 4-byte ones; if the
							// rewrite returns null, the original bytes are sent unchanged.
							int nalLenSize = 4;
							if(avccConfig != null)
								nalLenSize = avccConfig.getNALUnitLen();
							
							// ensure 4-byte denaling
							if (nalLenSize!=4)
							{
								byte[] newBuffer = H264Utils.fixNALUnitSizeLen(videoDataOrig, videoDataOrigOffset, videoDataOrigLength, nalLenSize, 4);
								if (newBuffer!=null)
								{
									videoDataOrig = newBuffer;
									videoDataOrigOffset = 0;
									videoDataOrigLength = videoDataOrig.length;						
								}
							}
							
							// For major versions below 2, the frame is rebuilt by
							// breakH264PacketIntoDelimitedNALUnits using the avcC parts. The
							// result is a new buffer starting at offset 0.
							if (smoothStreamingMediaMajorVersion<2)
							{
								videoDataOrig = H264Utils.breakH264PacketIntoDelimitedNALUnits(videoDataOrig, videoDataOrigOffset, videoDataOrigLength, frameType, avccParts).toByteArray(false);
								videoDataOrigOffset = 0;
								videoDataOrigLength = videoDataOrig.length;
							}
							
							SmoothStreamingMediaPacket pendingFrame = new SmoothStreamingMediaPacket();
							pendingFrame.setType(IVHost.CONTENTTYPE_VIDEO);
							pendingFrame.setTimecode(timecodeMillis);
							pendingFrame.setCTTS(timecodeOffset);
							pendingFrame.setFrameType(frameType);
										
							// Encryption runs after the NAL rewrites, so the bytes that are
							// encrypted are exactly the bytes written to mdat.
							if (playReadyKeyInfo!=null)
							{
								PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideoInPlace(encryptorObj, videoDataOrig, videoDataOrigOffset, videoDataOrigLength, 5);
								if (result != null)
									playReadySampleData.add(result);
							}
							
							pendingFrame.getFragmentList().addPacketFragment(new PacketFragment(videoDataOrig, videoDataOrigOffset, videoDataOrigLength));
							
							if (playReadySampleData != null && playReadyKeyInfo==null)
								playReadySampleData.add(metaFileStream, videoTrak, sampleIndex);
							
							if (pendingFragment == null)
							{
								pendingFragment = new SmoothStreamingPendingFragment();
							}
			
							pendingFragment.frames.add(pendingFrame);
			
							if (pendingFragment.startTime == -1)
								pendingFragment.startTime = timecodeMillis;
								
							pendingFragment.size += videoDataOrigLength;
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.indexOf(50 - -61, "")+timecode, ex);	
				fillSuccessful = false;
			}
		}
		
		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();
			
			if (pendingFragment != null)
			{
				videoFragment = createVideoFragment(e, pendingFragment, playReadySampleData, chunk.lastTimecode, timecode);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.indexOf(21 * 9, ""), ex);							
		}		
		
		if (videoFragment!=null)
		{
			fileFragmentList = new SmoothStreamerFileFragmentList(videoFragment);
			fileFragmentList.fillSuccessful = fillSuccessful;
			
			videoFragment.setStartTime(chunk.startTimecode);
			videoFragment.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}
		
		return fileFragmentList;
		
	}
	
	
	/**
	 * Serializes one video fragment as moof followed by mdat. The sequence number is the entry
	 * index plus 1. Errors are logged, and null is returned if the fragment list was never
	 * created.
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry e, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long mediaTime)
	{
		PacketFragmentList videoFragment = null;
		try
		{
			MP4FragmentWriterContext writeContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1;
			media.sequenceNumber = e.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			media.startTimecode = pendingFragment.startTime;
			media.duration = pendingFragment.duration;
			media.tfhdFlags = 32;
			media.tfhdDefaultSampleFlags = 0;
	
			
			// large media payloads are referenced as extra fragments instead of being copied into the buffer
			boolean inlineMedia = true;
			int moofSize = MP4FragmentWriter.getFragmentSize(media, false);
			int mediaSize = MP4FragmentWriter.getMediaSize(media);
			int size = moofSize + mediaSize;
			
			// Above 512000 bytes of media, buf holds only the moof and the mdat header. Each
			// sample is then appended as its own PacketFragment pointing at the packet's buffer.
			// For example, 600,000 bytes of media are never copied.
			if (mediaSize>512000)
			{
				size = moofSize;
				inlineMedia = false;
			}
			
			byte[] buf = new byte[size];
	
			int offset = 0;
			// Each write call returns the next offset. The boxes are opened and closed in nesting
			// order: moof, mfhd, traf, tfhd, trun, sdtp, optional uuid boxes, close traf, close
			// moof, then the mdat header. buf was sized from the same media settings.
			offset = MP4FragmentWriter.writeStartMOOF(buf, offset, writeContext);
			offset = MP4FragmentWriter.writeAtomMFHD(buf, offset, writeContext, media);
			offset = MP4FragmentWriter.writeStartTRAF(buf, offset, writeContext);
			offset = MP4FragmentWriter.writeAtomTFHD(buf, offset, writeContext, media);
			offset = MP4FragmentWriter.writeAtomTRUN(buf, offset, writeContext, media);
			offset = MP4FragmentWriter.writeAtomSDTP(buf, offset, writeContext, media);
			if (media.writeUUID)
			{
				offset = MP4FragmentWriter.writeAtomUUID(buf, offset, writeContext, media);
			}
			if (media.playReadySampleData!=null)
			{
				offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buf, offset, writeContext, media);
			}
			offset = MP4FragmentWriter.writeStopTRAF(buf, offset, writeContext);
			offset = MP4FragmentWriter.writeStopMOOF(buf, offset, writeContext);
			offset = MP4FragmentWriter.writeStartMDAT(buf, offset, writeContext);
			
			videoFragment = new PacketFragmentList();
			// The header buffer is added before any sample references, which keeps the moof and
			// mdat header in front of the payload.
			videoFragment.addPacketFragment(new PacketFragment(buf, 0, buf.length));
			
			Iterator<IPacketFragment> iterator;
			
			int packetCount = media.packets.size();
			for (int i=0; i<packetCount; i++)
			{						
				IMP4MediaPacket mp4Packet = media.packets.get(i);
				PacketFragmentList mp4FragList = mp4Packet.getFragmentList();
				List<IPacketFragment> fragments = mp4FragList.getFragments();
				iterator = fragments.iterator();
				while(iterator.hasNext())
				{
					IPacketFragment pf = iterator.next();
					
					if (inlineMedia)
					{
						System.arraycopy(pf.getBuffer(), pf.getOffset(), buf, offset, pf.getLen());
					}
					else
					{
						videoFragment.addPacketFragment(new PacketFragment(pf.getBuffer(), pf.getOffset(), pf.getLen()));
					}
					// The offset advances by the payload length even when nothing is copied, so
					// writeStopMDAT receives the full end of the mdat.
					offset = offset + pf.getLen();
				}
			}			
	
			MP4FragmentWriter.writeStopMDAT(buf, offset, writeContext);		
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.concat("", 844 / 250), ex);
		}
		
		return videoFragment;
		
	}

	/**
	 * Serializes one audio fragment the same way as createVideoFragment, but always copies every
	 * sample into a single buffer sized by getFragmentSize. The list is created only after the
	 * mdat is closed, so any exception yields null.
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry e, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long mediaTime)
	{
		PacketFragmentList audioFragment = null;
		try
		{
			MP4FragmentWriterContext writeContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1;
			media.sequenceNumber = e.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			media.startTimecode = pendingFragment.startTime;
			media.duration = pendingFragment.duration;
			
			byte[] buf = new byte[MP4FragmentWriter.getFragmentSize(media)];

			int offset = 0;
			offset = MP4FragmentWriter.writeStartMOOF(buf, offset, writeContext);
			offset = MP4FragmentWriter.writeAtomMFHD(buf, offset, writeContext, media);
			offset = MP4FragmentWriter.writeStartTRAF(buf, offset, writeContext);
			offset = MP4FragmentWriter.writeAtomTFHD(buf, offset, writeContext, media);
			offset = MP4FragmentWriter.writeAtomTRUN(buf, offset, writeContext, media);
			offset = MP4FragmentWriter.writeAtomSDTP(buf, offset, writeContext, media);
			if (media.writeUUID)
			{
				offset = MP4FragmentWriter.writeAtomUUID(buf, offset, writeContext, media);
			}
			if (media.playReadySampleData!=null)
			{
				offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buf, offset, writeContext, media);
			}
			offset = MP4FragmentWriter.writeStopTRAF(buf, offset, writeContext);
			offset = MP4FragmentWriter.writeStopMOOF(buf, offset, writeContext);
			offset = MP4FragmentWriter.writeStartMDAT(buf, offset, writeContext);
				
			Iterator<IPacketFragment> iterator;
			
			int packetCount = media.packets.size();
			for (int i=0; i<packetCount; i++)
			{						
				IMP4MediaPacket mp4Packet = media.packets.get(i);
				PacketFragmentList mp4FragList = mp4Packet.getFragmentList();
				List<IPacketFragment> fragments = mp4FragList.getFragments();
				iterator = fragments.iterator();
				while(iterator.hasNext())
				{
					IPacketFragment pf = iterator.next();
					
					System.arraycopy(pf.getBuffer(), pf.getOffset(), buf, offset, pf.getLen());
					offset = offset + pf.getLen();
				}
			}			

			MP4FragmentWriter.writeStopMDAT(buf, offset, writeContext);		
			
			audioFragment = new PacketFragmentList();
			audioFragment.addPacketFragment(new PacketFragment(buf, 0, buf.length));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.concat("", 893 / 208), ex);
		}
		
		return audioFragment;
	}
	
	/**
	 * The major version also decides whether video frames are rewritten with
	 * breakH264PacketIntoDelimitedNALUnits in getVideoFragment; that happens below 2.
	 */
	@Override
	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}

	@Override
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}
	
	@Override
	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}

	@Override
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	/**
	 * The smooth video and audio flags only take effect at open, where they choose which tracks
	 * the base class opens.
	 */
	@Override
	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}

	@Override
	public void setSmoothVideo(boolean isSmoothVideo)
	{
		this.isSmoothVideo = isSmoothVideo;
	}

	@Override
	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}

	@Override
	public void setSmoothAudio(boolean isSmoothAudio)
	{
		this.isSmoothAudio = isSmoothAudio;
	}

	/**
	 * When a session is set, indexEntry stores the file info on it.
	 */
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	/**
	 * True only when the reader's encryption info has method 1 and a PlayReady decryptor key. When
	 * true, the fragment methods treat encrypted samples as already decrypted.
	 */
	private final boolean isPlayReadyDecryptRequired()
	{
		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyDecryptorKey();
		return encInfo.getEncMethod() == 1 && playReadyKeyInfo != null;
	}

}
