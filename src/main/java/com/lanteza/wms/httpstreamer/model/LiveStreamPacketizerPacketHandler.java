/*
 * Turns a live stream's incoming packets into chunks handed to an
 * ILiveStreamPacketizerChunkWriter. handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. Each packet is then sorted into video, audio or data, codec info is
 * read from config packets, and video is dropped until the first keyframe. Packets with backwards
 * timecodes are rejected, a 90 kHz PTS is computed (sample-accurate for MP3 and AAC), and the
 * packet is wrapped in a holder. handleHolderInternal decides chunk boundaries from keyframes,
 * target duration, keyframe counts and codec changes; holders that fall past a boundary are saved
 * and replayed after the chunk closes. The chunk writer must be set before startStream or any
 * packet, because codec checks and all output go through it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	public final static int STREAMMODE_AUDIOVIDEO = 1;		// generate both audio and video in chunk
	public final static int STREAMMODE_AUDIO = 2;			// generate only audio in chunk

	public LiveStreamPacketizerPacketHandler()
	{
	}

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * When true, the next keyframe is treated as a codec change and ends the chunk; with no valid
	 * video codec, the next holder does this instead. The flag is cleared as soon as it is used.
	 */
	protected boolean didStreamReset = false;
	/**
	 * Video packets are dropped until a keyframe arrives; doStreamReset sets this back to true.
	 */
	protected boolean waitForKeyFrame = true;

	/**
	 * Timecode of the previous non-config AAC holder, used only by the AAC gap logging.
	 */
	protected long previousAudioTimecode = -1;

	/**
	 * Highest accepted timecode per packet type, or -1 before the first packet; packets below it
	 * are rejected as backwards. doStreamReset clears the audio and video values but not the data
	 * value.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	/**
	 * Decoded from the latest AAC config packet; its sample rate and sample count drive AAC PTS
	 * smoothing. It is null until a config decodes, and becomes null again if a later config fails
	 * to decode.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * Running AAC position counted in samples at lastAACSampleRate, reseeded from the packet
	 * timecode when the rate changes or drift exceeds 1 ms.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	/**
	 * Same running sample position as the AAC pair, but for MP3 frames, whose rate is read from
	 * each frame header.
	 */
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;
	/**
	 * Used only when audioGroupCount is above 1: collects audio holders and is passed on as a
	 * single holder once the count is reached.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

	/**
	 * Stream-level codec ids, -1 until learned from the publish info or from the first config
	 * packet, and never cleared after that. Whether both, only video or neither is valid selects
	 * the boundary rules in handleHolderInternal.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	/**
	 * Passed to the writer with every startChunk call.
	 */
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	/**
	 * Holders that belong after a pending chunk boundary, kept until the chunk closes and then
	 * replayed by handleHolder.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * Number of audio holders merged into one; 0 or 1 passes each audio holder on by itself.
	 */
	protected int audioGroupCount = 0;
	protected int waitForCodecTime = 9000;
	/**
	 * Keyframe boundaries are aligned to multiples of this value in milliseconds. It is used as a
	 * divisor, so it must be positive.
	 */
	protected int chunkDurationTarget = 10000;	// 10s
	protected int chunkDurationTolerance = 500;	// 500ms
	/**
	 * If more holders than this are waiting while a boundary is pending, the chunk is closed
	 * without waiting for audio to catch up.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * A chunk that has seen more keyframes than this ends at the next keyframe.
	 */
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition offset is added to the timecode used for boundary
	 * decisions.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less hands packets straight through; a positive value buffers them in the sorter for
	 * that many milliseconds of wall-clock time.
	 */
	protected int packetSortTime = 0;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	/**
	 * Header buffer and parse state for MP3 timing, created on the first MP3 frame and reused
	 * afterwards.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	protected boolean enableDataEvents = true;

	/**
	 * Codec info for the current chunk and whether it has already been pushed to the writer; each
	 * is sent at most once per chunk, after the chunk opens.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;

	/**
	 * End time of the last audio holder in the chunk; once a boundary keyframe is found, audio
	 * keeps flowing into the chunk until this reaches chunkHitEndKeyTimecode.
	 */
	protected long chunkLastAudioTimecode = -1;
	/**
	 * Predicted timecode of the next AAC frame, used only for gap logging.
	 */
	protected long chunkNextAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	/**
	 * Set by the keyframe that marks the boundary; after that, video holders are saved for the
	 * next chunk.
	 */
	protected boolean chunkHitEndKey = false;

	/**
	 * Start of the current chunk in decode and boundary time, and the first keyframe's time with
	 * the aligned stop time derived from it.
	 */
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected long chunkAudioDuration = 0;
	/**
	 * Consecutive audio holders since the last video holder; together with chunkAudioDuration it
	 * detects video that has stalled.
	 */
	protected long chunkAudioInARowCount = 0;
	protected long chunkLastKeyframeTimecode = -1;
	protected long chunkKeyframeTimecodeDelta = 0;

	/**
	 * A boundary does not close the chunk at once. It sets sendEndChunk (when a chunk is open) and
	 * clearEndChunk, and the next holder processed ends the chunk at its own timecode and clears
	 * the per-chunk state.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;

	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	/**
	 * Latest video config seen while waiting for a keyframe; it is emitted just ahead of the first
	 * accepted video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Consecutive backwards packets per type. The warning flags allow one warning per reset, and
	 * more than 10 in a row resets the stream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * Replaced on every reset, which discards any packets it still holds.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Stream used for log context when none is given.
	 */
	protected IMediaStream lastStream = null;
	
	private long unusedStartTimecode = 0;
	private long unusedEndTimecode = 0;
	private long unusedTimecodeOffset = 0;
	
	/**
	 * Copied from the writer in startStream.
	 */
	private boolean logAACAudioGaps = false;
	

	/**
	 * Records the stream, resets per-stream state, logs, and reads the gap-logging setting from
	 * the writer, so setChunkWriter must be called first.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();

		WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 743 / 227) + getContextStr(stream) + "");

		logAACAudioGaps = chunkWriter.isLogAACAudioGaps();
	}

	/**
	 * Same reset as startStream without the log line or rereading the writer setting; it is also
	 * called internally after too many backwards timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
	}

	/**
	 * Resets only the per-stream timing state. The chunk state, saved holders, codec ids and data
	 * timecode stay as they are, so an open chunk continues across the reset.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		waitForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application, instance and stream names for log messages, falling back to
	 * lastStream when no stream is given.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;

		if (stream != null)
		{
			return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}

		return JSON.concat("", 124 - 74);
	}

	/**
	 * In sorted mode, each call stamps the packet with the current wall-clock time and then
	 * handles everything the sorter releases for the window. One call can therefore emit zero
	 * packets or several.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (this.packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket);
		}
		else
		{
			long sysTime = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, sysTime);
			List<AMFPacket> packets = packetSorter.getPackets(sysTime, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket packet : packets)
					handlePacketSorted(stream, packet);
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean forceChunkBreak)
	{
		// packets with an invalid codec are skipped, but the backwards timecode check below still runs
		packetHandling:
		try
		{
			// Packets of size zero skip all processing except the backwards-timecode check after
			// the try block.
			long absTimecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			int size = amfPacket.getSize();

			boolean isCodecConfig = false;
			boolean isKeyFrame = false;
			if (size > 0)
			{
				boolean send = true;

				// store stream codec if not detected in codec info
				if (videoCodec == -1)
				{
					int streamVideoCodec = stream.getPublishVideoCodecId();
					if (streamVideoCodec != -1)
					{
						videoCodec = streamVideoCodec;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 96 + 49) + getContextStr(stream) + Base64.indexOf(7 + 91, "") + FLVUtils.videoCodecToString(streamVideoCodec) + JSON.concat("", 119 + 56) + isValidVideoCodec(streamVideoCodec));
					}
				}
				if (audioCodec == -1)
				{
					int streamAudioCodec = stream.getPublishAudioCodecId();
					if (streamAudioCodec != -1)
					{
						audioCodec = streamAudioCodec;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 47 + 7) + getContextStr(stream) + Base64.indexOf(31 * 51, "") + FLVUtils.audioCodecToString(streamAudioCodec) + Base64.indexOf(1522 / 252, "") + isValidAudioCodec(streamAudioCodec));
					}
				}

				int videoCodecId = -1;
				int audioCodecId = -1;

				if (type == IVHost.CONTENTTYPE_VIDEO)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);

					// The codec id comes from the first byte of the FLV video tag.
					videoCodecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					if (!isValidVideoCodec(videoCodecId))
						break packetHandling;
					if (isCodecConfig)
					{
						if (videoCodec == -1)
						{
							videoCodec = videoCodecId;
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 942 / 147) + getContextStr(stream) + JSON.concat("", 7 + 95) + FLVUtils.videoCodecToString(videoCodecId));
						}

						switch (videoCodecId)
						{
							// The FLV video header takes 5 bytes (codec byte, packet type, 3-byte
							// composition time), so the decoder configuration record starts at
							// offset 5. If the packet is too short or fails to decode, the
							// previous codecInfoVideo is kept.
							case 7:

								H264CodecConfigInfo decCodecConfig = null;
								if (amfPacket.getSize() > 5)
								{
									decCodecConfig = H264Utils.decodeAVCC(amfPacket.getData(), 5);
								}

								if (decCodecConfig != null)
								{
									// The config bytes after the header are copied and stored on
									// the codec info so the writer can use them.
									byte[] codecConfig = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, codecConfig, 0, codecConfig.length);
									// create codec info
									codecInfoVideo = new MediaCodecInfoVideo();
									codecInfoVideo.setCodecId(7);
									codecInfoVideo.setVideoLevel(decCodecConfig.levelIDC);
									codecInfoVideo.setVideoProfile(decCodecConfig.profileIDC);
									codecInfoVideo.setVideoWidth(decCodecConfig.width);
									codecInfoVideo.setVideoHeight(decCodecConfig.height);
									codecInfoVideo.setDisplayWidth(decCodecConfig.displayWidth);
									codecInfoVideo.setDisplayHeight(decCodecConfig.displayHeight);
									codecInfoVideo.setFrameRate(decCodecConfig.frameRate);
									codecInfoVideo.setCodecConfig(codecConfig);
								}

								break;

							case 12:

								H265CodecConfigInfo decCodecConfigHEVC = null;
								if (amfPacket.getSize() > 5)
								{
									decCodecConfigHEVC = H265Utils.decodeHVCC(amfPacket.getData(), 5);
								}

								if (decCodecConfigHEVC != null)
								{
									byte[] codecConfig = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, codecConfig, 0, codecConfig.length);
									// create codec info
									codecInfoVideo = new MediaCodecInfoVideo();
									codecInfoVideo.setCodecId(12);
									codecInfoVideo.setVideoLevel(decCodecConfigHEVC.getLevel());
									codecInfoVideo.setVideoProfile(decCodecConfigHEVC.getProfile());
									codecInfoVideo.setVideoWidth(decCodecConfigHEVC.getFrameWidth());
									codecInfoVideo.setVideoHeight(decCodecConfigHEVC.getFrameHeight());
									codecInfoVideo.setDisplayWidth(decCodecConfigHEVC.getDisplayWidth());
									codecInfoVideo.setDisplayHeight(decCodecConfigHEVC.getDisplayHeight());
									codecInfoVideo.setFrameRate(decCodecConfigHEVC.getFrameRate());
									codecInfoVideo.setCodecConfig(codecConfig);
								}

								break;

							case 8:

								// Parsed from offset 5 to the end of the data array, using the
								// array length rather than getSize.
								codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(videoCodecId, amfPacket.getData(), 5, amfPacket.getData().length - 5);
								break;
						}
					}

					// While waiting, non-key frames are dropped. A config packet dropped here is
					// kept so it can be re-sent ahead of the first keyframe. The keyframe itself
					// ends the wait and is sent.
					if (waitForKeyFrame)
					{
						if (isKeyFrame)
							waitForKeyFrame = false;
						else
						{
							send = false;
							if (isCodecConfig)
								saveVideoCodecConfig = amfPacket;
						}
					}

				}
				else if (type == IVHost.CONTENTTYPE_AUDIO)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);

					audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
					if (!isValidAudioCodec(audioCodecId))
						break packetHandling;

					if (isCodecConfig)
					{
						if (audioCodec == -1)
						{
							audioCodec = audioCodecId;
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 53 - 31) + getContextStr(stream) + Base64.indexOf(-35 - 54, "") + FLVUtils.audioCodecToString(audioCodecId) + JSON.concat("", 53 - -15) + isValidAudioCodec(audioCodecId));
						}

						switch (audioCodecId)
						{
							case 10:

								// The FLV AAC header is 2 bytes (format byte and AAC packet type),
								// so the AudioSpecificConfig starts at offset 2, and at least 4
								// bytes are required. A null result also turns off AAC PTS
								// smoothing.
								aacFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
								if (aacFrame != null)
								{
									byte codecConfig[] = new byte[amfPacket.getSize() - 2];
									System.arraycopy(amfPacket.getData(), 2, codecConfig, 0, codecConfig.length);

									codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(10);
									codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfoAudio.setAudioExtendedObjectType(aacFrame.getExtendedObjectType());
									codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfoAudio.setAudioChannels(aacFrame.getChannels());
									codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
									codecInfoAudio.setCodecConfig(codecConfig);
								}
								break;

							case 9:
							case 12:

								codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(audioCodecId, amfPacket.getData(), 2, amfPacket.getData().length - 2);
								break;
						}
					}

					// MP3 has no config packet, so until codec info exists it is built from the
					// frame header at byte 1. This needs 5 bytes: the FLV audio byte plus the
					// 4-byte MP3 header.
					if (audioCodecId == 2)
					{
						if (codecInfoAudio == null && amfPacket.getSize() >= 5)
						{
							byte[] mp3Header = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, mp3Header, 0, mp3Header.length);
							int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, headerData);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, headerData);

								// Only mode 3, single channel, gives 1 channel; every other mode
								// gives 2.
								int channels = 2;
								switch (headerData.h_mode)
								{
									case 0:
										channels = 2;
										break;
									case 1:
										channels = 2;
										break;
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
								}

								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(2);
								codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								codecInfoAudio.setAudioChannels(channels);
								codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
							}
						}
					}
					else if (audioCodecId == 1)
					{
						// AC-3 codec info comes from the first frame that decodes, with at least 9
						// bytes; the codec version is 1 when the derived config marks E-AC-3.
						if (codecInfoAudio == null && amfPacket.getSize() >= 9)
						{
							AC3Frame frame = AC3Utils.decodeAC3Frame(amfPacket.getData(), 1, amfPacket.getSize() - 1);
							if (frame != null)
							{
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(1);
								codecInfoAudio.setAudioObjectType(0);
								codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
								codecInfoAudio.setAudioChannels(frame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
								codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(frame));
								codecInfoAudio.setCodecVersion(AC3Utils.isCodecConfigEAC3(AC3Utils.getCodecConfig(frame)) ? 1 : 0);
							}
						}
					}
				}
				else if (type == IVHost.CONTENTTYPE_DATA)
				{
				}
				else
				{
					// Packet types other than audio, video and data are dropped.
					send = false;
				}

				if (send)
				{
					if (type == IVHost.CONTENTTYPE_VIDEO)
					{
						// Equal timecodes are accepted. Lower ones are dropped and counted toward
						// the reset threshold.
						if (lastVideoTimecode < 0 || absTimecode >= lastVideoTimecode)
						{
							lastVideoTimecode = absTimecode;
							lastAdjVideoTimecodeBackwardsCount = 0;

							if (send)
							{
								if (saveVideoCodecConfig != null)
								{
									// The saved config takes the current keyframe's timecode so it
									// lands just before it in the chunk. Type 9 is the FLV video
									// tag type, and the PTS is milliseconds × 90, so 1000 ms
									// becomes 90000.
									LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecId, true, absTimecode, absTimecode * 90);
									saveVideoCodecConfig = null;
									handleHolder(stream, holder);
								}

								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amfPacket, 9, videoCodecId, isCodecConfig, absTimecode, absTimecode * 90);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(codecInfoVideo);
								handleHolder(stream, holder);
							}
						}
						else
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 988 / 212) + getContextStr(stream) + Base64.indexOf(35 * 41, "") + absTimecode + "" + lastVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
						}
					}
					else if (type == IVHost.CONTENTTYPE_AUDIO)
					{
						if (lastAudioTimecode < 0 || absTimecode >= lastAudioTimecode)
						{
							lastAudioTimecode = absTimecode;
							lastAdjAudioTimecodeBackwardsCount = 0;

							// Default PTS in 90 kHz units, for example 40 ms becomes 3600; MP3 and
							// AAC may replace it below.
							long pktTimecodePTS = absTimecode * 90;

							// adjust MP3 audio timecode
							if (size >= 5 && audioCodecId == 2)
							{
								if (mp3HeaderBuf == null)
								{
									mp3HeaderBuf = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}

								System.arraycopy(amfPacket.getData(), 1, mp3HeaderBuf, 0, mp3HeaderBuf.length);
								int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
									int samples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

									if (lastMP3SampleRate == -1 || lastMP3SampleRate != sampleRate)
									{
										lastMP3SampleRate = sampleRate;
										lastMP3Timecode = Math.round((((double)absTimecode) * ((double)sampleRate)) / 1000.0);
									}
									else
									{
										// Example at 44100 Hz with 1152 samples per frame: a frame
										// at 1000 ms seeds the count at 44100, and the next one at
										// 1026 ms brings it to 45252. That count rounds to 1026
										// ms, a difference of 0, so the PTS becomes 45252 × 90000
										// / 44100 ≈ 92351 instead of 92340.
										lastMP3Timecode = lastMP3Timecode + samples;

										long mp3PTS = Math.round((((double) lastMP3Timecode) * 1000.0) / ((double) sampleRate));
										int mp3Diff = (int) Math.abs(mp3PTS - absTimecode);

										if (debugMP3Timecodes)
											System.out.println(Base64.indexOf(8 - -15, "") + mp3Diff + JSON.concat("", 118 + 41) + mp3PTS + "" + absTimecode + "" + sampleRate);

										// Within 1 ms, the sample-derived PTS is used. Otherwise
										// the count is reseeded and the packet keeps its
										// millisecond-based PTS.
										if (mp3Diff <= 1)
										{
											// adjusted to the new sampleRate
											pktTimecodePTS = Math.round((((double) lastMP3Timecode) * 90000.0) / ((double) sampleRate));
										}
										else
										{
											// resync the sample count from the packet timecode
											lastMP3Timecode = Math.round((((double) absTimecode) * ((double) sampleRate)) / 1000.0);

											if (debugMP3Timecodes)
												System.out.println(Base64.indexOf(563 / 183, "") + lastMP3Timecode);
										}
									}
								}

							}
							else if (!isCodecConfig && audioCodecId == 10 && aacFrame != null)
							{
								if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
								{
									lastAACSampleRate = aacFrame.getSampleRate();
									lastAACTimecode = Math.round((((double)absTimecode) * ((double)lastAACSampleRate)) / 1000.0);
								}
								else
								{
									lastAACTimecode = lastAACTimecode + aacFrame.getSampleCount();

									long aacPTS = Math.round((((double) lastAACTimecode) * 1000.0) / ((double) lastAACSampleRate));
									int aacDiff = (int) Math.abs(aacPTS - absTimecode);

									if (debugAACTimecodes)
										System.out.println(Base64.indexOf(662 / 158, "") + aacDiff + Base64.indexOf(3 * 47, "") + aacPTS + "" + absTimecode + "" + lastAACSampleRate);

									if (aacDiff <= 1)
									{
										// adjusted to the new sampleRate
										pktTimecodePTS = Math.round((((double) lastAACTimecode) * 90000.0) / ((double) lastAACSampleRate));
									}
									else
									{
										// resync the sample count from the packet timecode
										lastAACTimecode = Math.round((((double) absTimecode) * ((double) lastAACSampleRate)) / 1000.0);
										if (debugAACTimecodes)
											System.out.println(JSON.concat("", 24 - -1) + lastAACTimecode);
									}

								}
							}

							if (send)
							{
								// Type 8 is the FLV audio tag type.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amfPacket, 8, audioCodecId, isCodecConfig, absTimecode, pktTimecodePTS);
								holder.setCodecInfo(this.codecInfoAudio);

								// The first holder's timecode and PTS become the group's. A partly
								// filled group waits for more audio and is not flushed on reset.
								if (audioGroupCount > 1)
								{
									if (audioGroupPacket == null)
									{
										audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, absTimecode, pktTimecodePTS);
										audioGroupPacket.setCodecInfo(this.codecInfoAudio);
									}
									audioGroupPacket.addHolder(holder);
									if (audioGroupPacket.getPacketCount() >= audioGroupCount)
									{
										handleHolder(stream, audioGroupPacket);
										audioGroupPacket = null;
									}
								}
								else
								{
									handleHolder(stream, holder);
								}
							}
						}
						else
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", -37 - -45) + getContextStr(stream) + JSON.concat("", 62 + 37) + absTimecode + "" + lastAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}
							lastAdjAudioTimecodeBackwardsCount++;
						}
					}
					else if (type == IVHost.CONTENTTYPE_DATA)
					{
						// Data packets are also non-decreasing, but backwards ones are dropped
						// silently without counting. Type 18 is the FLV script-data tag type.
						if (lastDataTimecode < 0 || absTimecode >= lastDataTimecode)
						{
							lastDataTimecode = absTimecode;
							if (send)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amfPacket, 18, -1, isCodecConfig, absTimecode, absTimecode * 90);
								holder.setKey(isKeyFrame);
								handleHolder(stream, holder);
							}

						}
					}
				}

			}
		}
		catch (Exception ex)
		{
			// After an exception is logged, the backwards check below still runs.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 47 * 61), ex);
		}

		// The counters return to zero on any accepted packet of their type, so only more than 10
		// consecutive backwards packets trigger a full reset.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(257 / 66, "") + getContextStr(stream) + Base64.indexOf(39 - 22, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.concat("", 122 + 81));

			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;

			resetStream(stream);
		}

	}

	/**
	 * saveHolder means the holder belongs to the next chunk and must be kept back.
	 * flushSavedHolders means a boundary was reached and the saved holders should be replayed.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushSavedHolders = false;
	}

	/**
	 * The new holder is offered first, with the current saved count so the maxSaveHolderSize check
	 * can apply. On a boundary, the saved holders are replayed in order with a saved count of 0.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, this.savedHolders.size());
			if (result.saveHolder)
			{
				this.savedHolders.add(holder);
			}

			if (result.flushSavedHolders)
			{
				List<LiveStreamPacketizerPacketHolder> mySavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				List<LiveStreamPacketizerPacketHolder> newSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

				// Working on a snapshot lets holders saved again during the replay collect in
				// newSavedHolders instead of being mixed in.
				mySavedHolders.addAll(this.savedHolders);
				this.savedHolders.clear();

				LiveStreamPacketizerPacketHolder myHolder = null;
				int flushCount = 0;

				// Limits repeated boundaries during one replay. For example, 5 saved holders allow
				// up to 50 re-flushes; beyond that, the holders left are dropped and the chunk
				// state is logged.
				int flushMaxCount = mySavedHolders.size() * 10;

				while (mySavedHolders.size() > 0)
				{
					myHolder = mySavedHolders.remove(0);
					result = handleHolderInternal(myHolder, true, 0);

					if (result.saveHolder)
					{
						newSavedHolders.add(myHolder);
					}

					if (result.flushSavedHolders)
					{
						// Another boundary closed a chunk, so the holders saved during this pass
						// go back to the front and run again in their original order.
						mySavedHolders.addAll(0, newSavedHolders);
						newSavedHolders.clear();
						if (mySavedHolders.size() <= 0)
						{
							break;
						}
						else
						{
							flushCount++;
							if (flushCount > flushMaxCount)
							{
								newSavedHolders.clear();

								WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 241 / 73) + getContextStr(stream) + Base64.indexOf(792 / 253, "") + myHolder.getType() + Base64.indexOf(999 / 156, "") + myHolder.getCodec() + JSON.concat("", 31 * 27) + myHolder.getTimecode());

								String infoStr = "";
								infoStr += JSON.concat("", 108 + 118) + chunkLastAudioTimecode;
								infoStr += Base64.indexOf(1039 / 240, "") + chunkHitEndKeyTimecode;
								infoStr += Base64.indexOf(16 - 37, "") + chunkStartTimecode;
								infoStr += JSON.concat("", 24 + 83) + chunkStartTimecodePTS;
								infoStr += Base64.indexOf(393 / 114, "") + chunkStartKeyTimecode;
								infoStr += JSON.concat("", 101 + 106) + chunkStopKeyTimecode;
								infoStr += JSON.concat("", 29 * 17) + chunkHitEndKey;
								infoStr += JSON.concat("", 461 / 108) + chunkCodecInfoAudio;
								infoStr += Base64.indexOf(7 + 54, "") + chunkCodecInfoAudioSent;
								infoStr += JSON.concat("", 43 * 45) + chunkCodecInfoVideo;
								infoStr += Base64.indexOf(2 + 81, "") + chunkCodecInfoVideoSent;
								infoStr += Base64.indexOf(475 / 100, "") + chunkKeyCount;
								infoStr += JSON.concat("", 15 - -59) + chunkAudioInARowCount;
								infoStr += JSON.concat("", 27 + 109) + chunkAudioDuration;

								WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(53 - -41, "") + getContextStr(stream) + JSON.concat("", -9 - -46) + infoStr);
								break;
							}
							else
							{
								continue;
							}
						}
					}
				}

				// Holders still saved when the pass ends become the new saved list.
				this.savedHolders.addAll(newSavedHolders);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 54 - 44) + getContextStr(stream) + JSON.concat("", -39 - -9), e);
		}
	}

	/**
	 * Decides which chunk a holder goes into. With both codecs valid, video keyframes choose the
	 * boundary and audio catches up to it; with only video, the boundary keyframe closes the chunk
	 * at once; otherwise boundaries are purely time-based.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean isFlush, int savedHoldersSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		// Both start as the decode time in milliseconds; only video with chunkBreakOnPTS adds the
		// composition offset.
		long timecodePTS = holder.getTimecode();

		int type = holder.getType();

		long timecodeOffset = 0;
		if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			if (holder.getPacket() != null)
				timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if (chunkBreakOnPTS)
			timecodePTS += timecodeOffset;

		long timecodeEnd = timecode + holder.getDuration();

		int codec = holder.getCodec();
		// A holder with an invalid codec returns an empty result, so it is neither saved nor added
		// and is simply dropped.
		if ((type == IVHost.CONTENTTYPE_AUDIO && !isValidAudioCodec(codec)) || (type == IVHost.CONTENTTYPE_VIDEO && !isValidVideoCodec(codec)))
			return result;

		// Handles the deferred close from the previous boundary: the chunk ends at this holder's
		// timecode and per-chunk state is cleared. clearEndChunk without sendEndChunk means no
		// chunk was open, so only the state is cleared.
		if (sendEndChunk || clearEndChunk)
		{
			if (sendEndChunk)
			{
				endChunk(timecode);
			}

			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecodePTS = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;
			chunkKeyCount = 0;
			chunkAudioInARowCount = 0;
			chunkAudioDuration = 0;
			chunkLastKeyframeTimecode = -1;
			chunkKeyframeTimecodeDelta = 0;

			clearEndChunk = false;
			sendEndChunk = false;
		}

		// The first holder after a reset fixes the chunk start, even if that holder is later
		// saved.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartTimecodePTS = timecodePTS;
		}

		boolean isOverMaxChunkTime = false;
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			boolean isQuickBreakChunk = false;

			if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				chunkAudioInARowCount = 0;
				// After the boundary keyframe, every video holder is saved. A keyframe among them
				// allows a quick break without waiting for audio.
				if (chunkHitEndKey)
				{
					result.saveHolder = true;
					isQuickBreakChunk = holder.isKey();	// only quick break when this packet is a keyframe
				}
				else if (holder.isKey())
				{
					boolean codecInfoChanged = false;
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (codecInfo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfo))
						{
							codecInfoChanged = true;
						}
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = codecInfo;
					}

					if (didStreamReset)
					{
						codecInfoChanged = true;
						didStreamReset = false;
					}

					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = timecodePTS;
						// The stop time is the next multiple of the target after the first
						// keyframe. With a target of 10000 and a first key at 23400, integer
						// division gives (2 + 1) × 10000 = 30000.
						chunkStopKeyTimecode = (timecodePTS / chunkDurationTarget + 1) * chunkDurationTarget;
					}

					if (timecodePTS > 0 && chunkLastKeyframeTimecode != -1)
					{
						chunkKeyframeTimecodeDelta = timecodePTS - chunkLastKeyframeTimecode;
					}
					chunkLastKeyframeTimecode = timecodePTS;

					// A boundary comes from a codec change, too many keyframes, a PTS earlier than
					// the chunk start, or reaching the stop time. The boundary keyframe itself is
					// saved so that it opens the next chunk.
					if (codecInfoChanged || chunkKeyCount > maxChunkKeyCount || (timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode))
					{
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						result.saveHolder = true;
					}
				}
			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				chunkAudioInARowCount++;
				long holderDuration = 0;
				if (chunkLastAudioTimecode >= 0)
				{
					// Audio duration is the gap from the previous audio end to this holder's end.
					// The first audio holder adds 0, and a negative gap counts as 47 ms.
					holderDuration = timecodeEnd - chunkLastAudioTimecode;
				}
				if (holderDuration < 0)
					holderDuration = 47;

				chunkAudioDuration += holderDuration;
				if (chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
				chunkLastAudioTimecode = timecodeEnd;

				if(logAACAudioGaps)
				{
					AMFPacket amfPacket = holder.getPacket();
					if(FLVUtils.getAudioCodec(amfPacket) == 10 && !FLVUtils.isAudioCodecConfig(amfPacket))
					{
						if(previousAudioTimecode >= 0 && previousAudioTimecode != timecode)
						{
							// The gap is logged when a non-config AAC frame is more than 1 ms away
							// from its prediction. With 1024 samples at 44100 Hz, the prediction
							// is the previous timecode plus round(23.22) = 23 ms.
							if (chunkNextAudioTimecode > 0 && timecode > 0 && (int)Math.abs(chunkNextAudioTimecode - timecode) > 1)
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 19 - 7) + this.getContextStr(this.lastStream) + Base64.indexOf(29 - 3, "") + chunkNextAudioTimecode + JSON.concat("", 11 + 27) + timecode + JSON.concat("", 47 * 53) + (timecode - chunkNextAudioTimecode) + Base64.indexOf(502 / 76, ""));
							}
							int sampleRate = chunkCodecInfoAudio.getAudioSampleFrequency();
							chunkNextAudioTimecode = timecode + Math.round(1000.0 * chunkCodecInfoAudio.getAudioSamplesPerFrame() / sampleRate);
							long ts = Math.round(timecode * sampleRate / 1000.0);
						}
						previousAudioTimecode = timecode;
					}
				}
				
			}

			// The chunk closes if 100 or more audio holders arrive in a row covering at least the
			// target duration (video has stalled). After a boundary key it also closes on too many
			// saved holders, on a quick break, or when audio reaches the boundary key time. The
			// audio holder that triggers the close is saved for the next chunk.
			if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget) || (chunkHitEndKey && (savedHoldersSize > this.maxSaveHolderSize || (isQuickBreakChunk || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))))
			{
				isOverMaxChunkTime = true;
				if (type == IVHost.CONTENTTYPE_AUDIO)
					result.saveHolder = true;
			}
		}
		else if (isValidVideoCodec(videoCodec))
		{
			if (holder.isKey())
			{
				boolean codecInfoChanged = false;
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (codecInfo != null)
				{
					if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfo))
					{
						codecInfoChanged = true;
					}
					if (chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = codecInfo;
				}

				if (didStreamReset)
				{
					codecInfoChanged = true;
					didStreamReset = false;
				}

				chunkKeyCount++;
				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = timecodePTS;
					chunkStopKeyTimecode = (timecodePTS / chunkDurationTarget + 1) * chunkDurationTarget;
				}

				if (timecodePTS > 0 && chunkLastKeyframeTimecode != -1)
				{
					chunkKeyframeTimecodeDelta = timecodePTS - chunkLastKeyframeTimecode;
				}
				chunkLastKeyframeTimecode = timecodePTS;

				// Same keyframe rules as with audio, but the boundary closes the chunk immediately
				// because there is no audio to wait for.
				if (codecInfoChanged || chunkKeyCount > this.maxChunkKeyCount || (timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode))
				{
					chunkHitEndKeyTimecode = timecode;
					chunkHitEndKey = true;
					isOverMaxChunkTime = true;
					result.saveHolder = true;
				}
			}
		}
		else
		{
			boolean codecInfoChanged = false;

			if (didStreamReset)
			{
				codecInfoChanged = true;
				didStreamReset = false;
			}

			// Without valid video, the chunk ends on a stream reset, too many saved holders, or a
			// holder end before the chunk start or at least the target duration past it. The
			// triggering holder is still added to the current chunk; for example, a start of 0 and
			// an end of 10005 with a 10000 target closes after this holder.
			if (codecInfoChanged || savedHoldersSize > this.maxSaveHolderSize || (timecodeEnd < chunkStartTimecode || (timecodeEnd - chunkStartTimecode) >= chunkDurationTarget))
			{
				isOverMaxChunkTime = true;

			}
			
			if(logAACAudioGaps)
			{
				AMFPacket amfPacket = holder.getPacket();
				if(FLVUtils.getAudioCodec(amfPacket) == 10 && !FLVUtils.isAudioCodecConfig(amfPacket))
				{
					// Without the audio-and-video branch, codec info for gap prediction is taken
					// here from the holder.
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
					
					if(previousAudioTimecode >= 0 && previousAudioTimecode != timecode)
					{
						if (chunkNextAudioTimecode > 0 && timecode > 0 && (int)Math.abs(chunkNextAudioTimecode - timecode) > 1)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 37 - 6) + this.getContextStr(this.lastStream) + Base64.indexOf(44 - -15, "") + chunkNextAudioTimecode + Base64.indexOf(82 - 60, "") + timecode + Base64.indexOf(5 * 23, "") + (timecode - chunkNextAudioTimecode) + Base64.indexOf(442 / 88, ""));
						}
						int sampleRate = chunkCodecInfoAudio.getAudioSampleFrequency();
						chunkNextAudioTimecode = timecode + Math.round(1000.0 * chunkCodecInfoAudio.getAudioSamplesPerFrame() / sampleRate);
					}
					previousAudioTimecode = timecode;
				}
			}
			
		}

		// A holder that is not saved opens the chunk if needed, at the chunk start rather than at
		// its own timecode. Codec info is pushed once per chunk, and the holder is then added only
		// if the writer packetizes its type.
		if (!result.saveHolder)
		{
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}

			if (holder.getType() == IVHost.CONTENTTYPE_AUDIO && chunkCodecInfoAudio == null)
				chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();

			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}

			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}

			boolean sendPacket = true;
			switch (holder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					if (!this.chunkWriter.isPacketizeAudio())
						sendPacket = false;
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					if (!this.chunkWriter.isPacketizeVideo())
						sendPacket = false;
					break;
				case IVHost.CONTENTTYPE_DATA:
					if (!this.chunkWriter.isPacketizeData())
						sendPacket = false;
					break;
			}

			if (sendPacket)
			{
				addToChunk(holder);
			}
		}

		// Only marks the close. The next holder to arrive ends the chunk at its own timecode, and
		// handleHolder replays the saved holders.
		if (isOverMaxChunkTime)
		{
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}

			clearEndChunk = true;
			result.flushSavedHolders = true;
		}

		return result;
	}

	protected void startChunk(long timecode)
	{
		// The last two arguments are always passed as null.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode, null, null);
	}

	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Codec validity is decided by the writer, and both the packet stage and the holder stage
	 * depend on it.
	 */
	protected boolean isValidAudioCodec(int audioCodec)
	{
		return chunkWriter.isValidAudioCodec(audioCodec);
	}

	protected boolean isValidVideoCodec(int videoCodec)
	{
		return chunkWriter.isValidVideoCodec(videoCodec);
	}
}
