/*
 * Turns a live stream's audio, video and data packets into timed chunks handed to an
 * ISanJoseChunkWriter. Packets enter through handlePacket, may pass through a wall-clock packet
 * sorter, and handlePacketSorted then picks up metadata and codec configuration, drops
 * out-of-order packets and wraps each survivor in a SanJosePacketHolder. handleHolder and
 * handleHolderInternal choose chunk boundaries from key frames, a fixed duration window and audio
 * timing, holding packets back in savedHolders while a key-frame break is pending and replaying
 * them into the next chunk. All of this state lives in fields kept across calls, and
 * setChunkWriter must be called before packets arrive.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler {
	/**
	 * Set by resetStream so the next H.264 key frame is treated as a codec change, which forces a
	 * chunk break; cleared once that key frame is seen.
	 */
	private boolean firstKeyPending = false;
	/**
	 * While true, video packets are not sent until one is a key frame; set again by clearState and
	 * resetStream.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted audio timecode, -1 meaning none yet; an audio packet with an earlier timecode
	 * is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	private boolean videoCodecPending = true;
	private boolean audioCodecPending = true;
	/**
	 * Decoded AAC codec config from the last AAC config packet; needed before AAC sample counting
	 * can run on ordinary audio packets.
	 */
	private AACFrame lastAacFrame = null;
	/**
	 * Sample rate and running sample position used to keep AAC frame timing continuous;
	 * audioSampleTimecode counts samples, not milliseconds.
	 */
	private int audioSampleRate = -1;
	private long audioSampleTimecode = -1;

	private SanJosePacketHolder pendingHolder = null;

	/**
	 * Codec ids seen for the stream, -1 while unknown; both must be known for audio/video
	 * chunking, otherwise the video-only or fallback rules apply.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * Passed unchanged to the writer's startChunk for every chunk.
	 */
	private int chunkStreamId = 1;

	/**
	 * Holders kept back from the current chunk while a key-frame break is pending; replayed in
	 * order once the chunk is ready.
	 */
	private List<SanJosePacketHolder> savedHolders = new ArrayList<SanJosePacketHolder>();

	private int waitForCodecTime = 9000;
	/**
	 * Chunk window length in the same units as the timecodes; key windows are aligned to multiples
	 * of it.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Once a key break is pending and more than this many holders are saved, the chunk is forced
	 * ready so the buffer cannot grow without limit.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A chunk is broken after more than this many key frames even if the window has not ended.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions use the presentation time, decode time plus the video's
	 * composition offset, instead of the decode time.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less sends packets straight through; above zero they are reordered by the sorter
	 * using this value.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;

	/**
	 * End time of the last audio holder in the current chunk, -1 after a chunk reset; used to
	 * measure audio duration and to see when audio has caught up with a pending key frame.
	 */
	private long lastAudioEndTime = -1;
	/**
	 * Presentation time of the key frame that triggered the pending break.
	 */
	private long lastKeyTimecode = -1;
	/**
	 * True from a breaking key frame until the chunk is closed; while true, every video holder is
	 * saved instead of written.
	 */
	private boolean keyBreakPending = false;

	/**
	 * Start time of the current chunk, taken from the first holder processed after a reset.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	/**
	 * Window in which key frames stay in the current chunk; a key frame at or past keyWindowEnd
	 * starts a new chunk.
	 */
	private long keyWindowStart = -1;
	private long keyWindowEnd = -1;
	
	private long keyFrameCount = 0;
	/**
	 * Audio duration and frame count since the chunk or, for audioFrameCount, the last video
	 * holder began; together they trigger a break when video stops arriving.
	 */
	private long audioDurationSum = 0;
	private long audioFrameCount = 0;
	/**
	 * chunkStarted means the writer has an open chunk; chunkEndPending means it must be closed
	 * before the next holder; chunkReady carries a boundary decision into the next call.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private boolean chunkReady = false;

	private ISanJoseChunkWriter chunkWriter = null;

	/**
	 * Packets written into the open chunk per type; a count of zero triggers insertion of a codec
	 * config packet before the first media packet.
	 */
	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	private int dataPacketsInChunk = 0;

	private boolean sendEnabled = true;

	/**
	 * Latest parsed codec info per track, attached to each new holder.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Codec info fixed for the current chunk and whether it has been given to the writer; reset at
	 * each chunk boundary.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false; 
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * Metadata packet attached to holders and written once per chunk.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;

	/**
	 * Consecutive dropped out-of-order packets per track; more than 10 on either track resets the
	 * stream.
	 */
	private int audioDroppedCount = 0;
	private int videoDroppedCount = 0;
	/**
	 * When true, the next out-of-order packet on that track logs a warning; cleared after one
	 * warning so repeats are not logged.
	 */
	private boolean audioLateWarned = true;
	private boolean videoLateWarned = true;

	/**
	 * Replaced by clearState and resetStream so packets buffered for sorting are discarded.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * When true, a new chunk takes its start time from the last breaking key frame instead of the
	 * first replayed holder.
	 */
	private boolean customChunkId = false;
	
	/**
	 * Clears the per-track timing state and logs the stream key; chunk state is left as it is.
	 */
	public void startStream(IMediaStream stream) {
		clearState();
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(JSON.concat("", (33 - 6)) + getStreamKey(stream) + "");
	}

	/**
	 * Unlike clearState this also sets firstKeyPending, so the next H.264 key frame starts a new
	 * chunk; called after too many dropped packets.
	 */
	public void resetStream(IMediaStream stream) {
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		audioLateWarned = true;
		videoLateWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		waitingForKeyFrame = true;
		firstKeyPending = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void clearState() {
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		audioLateWarned = true;
		videoLateWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds a log key by joining application name, application instance name and stream name.
	 */
	private final String getStreamKey(IMediaStream stream) {
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		handlePacket(stream, packet, false);
	}

	/**
	 * With sorting on, each packet is stamped with the current wall-clock time and the sorter
	 * returns the packets it releases for that time and sort window; each is then processed as if
	 * it arrived unsorted.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean bForce) {
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet, bForce);
		else {
			long timecode = System.currentTimeMillis();
			packetSorter.addPacket(packet, timecode);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(timecode, packetSortTime);

			if (sortedPackets.size() > 0) {
				for (AMFPacket sortedPacket : sortedPackets) {
					handlePacketSorted(stream, sortedPacket, bForce);
				}
			}
		}
	}

	/**
	 * Inspects one packet, updates metadata, codec ids and codec info, filters packets that must
	 * not be sent, and passes the rest to handleHolder; errors are logged and the drop-count check
	 * still runs afterwards.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean bForce) {
		try {
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();

			// Empty packets are ignored entirely.
			if (packet.getSize() > 0) {

				boolean isKeyFrame = false;
				boolean isCodecConfig = false;
				int codec = -1;
				boolean send = true;

				// Data packets are parsed as AMF: a leading string element equal to a fixed name
				// is removed, and if the next element is a string matching another fixed name the
				// packet becomes the metadata packet.
				if (type == IVHost.CONTENTTYPE_DATA) {
					try {
						byte[] data = packet.getData();
						if (data != null && data.length > 0) {
							int offset = 0;
							// skip a leading zero byte
							if (data[0] == 0)
								offset++;
							AMFDataList amfDataList = new AMFDataList(data, offset, data.length - offset);
							// AMF type 2 is a string, so the check only runs when the first
							// element is a method-name string.
							if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2) {
								String method = amfDataList.getString(0);
								if (method.equals(JSON.concat("", (7 * 33))))
									amfDataList.remove(0);

								if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2) {
									method = amfDataList.getString(0);
									if (method.equalsIgnoreCase(Base64.indexOf(124 - 54, "")))
										metaDataPacket = packet;
								}
							}
						}
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.indexOf(92 - 56, ""), e);
					}
				}
				// Without a metadata packet from the stream, the first packet supplied by the
				// stream's metadata provider is used instead.
				if (metaDataPacket == null) {
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null) {
						List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metadataPackets, timecode);
						if (metadataPackets.size() > 0) {
							AMFPacket metaPacket = metadataPackets.get(0);
							if (metaPacket != null)
								metaDataPacket = metaPacket;
						}
					}
				}

				// Codec ids announced by the publisher are taken first; codec config packets below
				// fill them in only if still unknown.
				if (videoCodecId == -1) {
					int videoCodecId = stream.getPublishVideoCodecId();
					if (videoCodecId != -1) {
						this.videoCodecId = videoCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.indexOf(19 - -19, "") + getStreamKey(stream) + JSON.concat("", (63 * 39)) + FLVUtils.videoCodecToString(videoCodecId));
					}
				}

				if (audioCodecId == -1) {
					int audioCodecId = stream.getPublishAudioCodecId();
					if (audioCodecId != -1) {
						this.audioCodecId = audioCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.concat("", (53 * 41)) + getStreamKey(stream) + Base64.indexOf(-7 + 64, "") + FLVUtils.audioCodecToString(audioCodecId));
					}
				}

				if (type == IVHost.CONTENTTYPE_VIDEO) {
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					codec = FLVUtils.getVideoCodec(packet.getFirstByte());

					// H.264 config packets carry the AVC decoder configuration after a 5-byte
					// header; it is decoded for the codec info and the raw bytes after the header
					// are kept for reinsertion at chunk starts.
					if (isCodecConfig) {
						if (videoCodecId == -1) {
							videoCodecId = codec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.indexOf(21 * 41, "") + getStreamKey(stream) + Base64.indexOf(-30 - 42, "") + FLVUtils.videoCodecToString(codec));
						}

						switch (videoCodecId) {
						case 7:
							H264CodecConfigInfo avccInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if (avccInfo != null) {
								byte[] codecConfig = new byte[(packet.getSize() - 5)];
								System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

								videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(7);
								videoCodecInfo.setVideoLevel(avccInfo.levelIDC);
								videoCodecInfo.setVideoProfile(avccInfo.profileIDC);
								videoCodecInfo.setVideoWidth(avccInfo.width);
								videoCodecInfo.setVideoHeight(avccInfo.height);
								videoCodecInfo.setDisplayWidth(avccInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(avccInfo.displayHeight);
								videoCodecInfo.setFrameRate(avccInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfig);

								if (videoCodecPending) {
									videoCodecPending = false;
								}
							}
							break;
						}

					}

					// Until the first key frame, non-key video is dropped so a chunk never begins
					// with frames that cannot be decoded.
					if (waitingForKeyFrame) {
						if (isKeyFrame)
							waitingForKeyFrame = false;
						else
							send = false;
					}
				}
				else if (type == IVHost.CONTENTTYPE_AUDIO) {
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					codec = FLVUtils.getAudioCodec(packet.getFirstByte());

					// AAC config packets carry the decoder config after a 2-byte header; at least
					// 4 bytes are needed so there is something to decode.
					if (isCodecConfig) {
						if (audioCodecId == -1) {
							audioCodecId = codec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.concat("", (21 * 13)) + getStreamKey(stream) + JSON.concat("", (-10 - 62)) + FLVUtils.audioCodecToString(codec));
						}

						switch (codec) {
						case 10:
							lastAacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if (lastAacFrame != null) {
								byte[] codecConfig = new byte[(packet.getSize() - 2)];
								System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(lastAacFrame.getProfileObjectType());
								audioCodecInfo.setAudioExtendedObjectType(lastAacFrame.getExtendedObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(lastAacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(lastAacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(lastAacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(codecConfig);
								if (audioCodecPending) {
									audioCodecPending = false;
								}
							}
							break;
						}
					}

					// For MP3 without codec info yet, the 4 bytes after the first byte are read as
					// an MP3 frame header to derive layer, samples per frame, channels and
					// frequency.
					if (codec == 2) {
						if (audioCodecInfo == null && packet.getSize() >= 5) {
							byte[] mp3Header = new byte[4];
							MP3HeaderData header = new MP3HeaderData();

							System.arraycopy(packet.getData(), 1, mp3Header, 0, mp3Header.length);

							int headerData = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, header);
							if (headerData != 0) {
								MP3BufferedDecoder.decodeHeader(headerData, 0, header);

								int channels = 2;
								switch (header.h_mode) {
								case 0x00:
									channels = 2;
									break;
								case 0x01:
									channels = 2;
									break;
								case 0x02:
									channels = 2;
									break;
								case 0x03:
									channels = 1;
									break;
								}
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
								audioCodecInfo.setAudioChannels(channels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));

								if (audioCodecPending) {
									String scodec = audioCodecInfo.toCodecsStr();
									// A warning is logged once if the derived object type is not
									// 34.
									if (audioCodecInfo.getAudioObjectType() != 34) {
										WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.indexOf(43 * 7, "") + getStreamKey(stream) + Base64.indexOf(599 / 110, "") + scodec + Base64
												.indexOf(-61 - -44, ""));
									}
									audioCodecPending = false;
								}
							}
						}
					}

				}
				else {
					// Packets that are not audio, video or data are never sent.
					if (type != IVHost.CONTENTTYPE_DATA)
						send = false;
				}

				if (send) {
					if (type == IVHost.CONTENTTYPE_VIDEO) {
						// A video timecode earlier than the last accepted one is dropped and
						// counted; equal timecodes pass.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode) {
							if (videoLateWarned) {
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.indexOf(240 / 44, "") + getStreamKey(stream) + Base64.indexOf(51 +
										99, "") + timecode + "" + lastVideoTimecode);
								videoLateWarned = false;
							}
							videoDroppedCount++;
						}
						else {
							lastVideoTimecode = timecode;
							videoDroppedCount = 0;

							if (send) {
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, codec, isCodecConfig, timecode);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					}
					else if (type == IVHost.CONTENTTYPE_AUDIO) {
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode) {
							if (audioLateWarned) {
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.indexOf(21 - -18, "") + getStreamKey(stream) + Base64.indexOf(30 -
										20, "") + timecode + "" + lastAudioTimecode);
								audioLateWarned = false;
							}
							audioDroppedCount++;
						}
						else {
							lastAudioTimecode = timecode;
							audioDroppedCount = 0;
							// Rest of this block tracks AAC timing in samples: with the sample
							// rate unchanged, the expected end is the previous sample position
							// plus one frame's sample count, converted back to milliseconds and
							// compared with the packet timecode.
							long aacTimecode = timecode * 90;

							if (!isCodecConfig && codec == 10 && lastAacFrame != null) {
								if (audioSampleRate == -1 || audioSampleRate != lastAacFrame.getSampleRate()) {
									audioSampleRate = lastAacFrame.getSampleRate();
									audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
								}
								else {
									// Example: rate 44100, 1024 samples per frame, position 44100;
									// end is 45124 samples, about 1023 ms. A packet at 1023 ms is
									// within 1 ms, so the position advances to 45124; a packet at
									// 1100 ms resyncs the position to round(1100 * 44100 / 1000) =
									// 48510.
									long endSampleTimecode = audioSampleTimecode + lastAacFrame.getSampleCount();

									long endAACTimecode = Math.round(endSampleTimecode * 1000.0 / audioSampleRate);

									int timecodeOffset = (int) Math.abs(endAACTimecode - timecode);
									if (debugAACTimecodes)
										System.out.println(Base64.indexOf(40 - 3, "") + timecodeOffset + Base64.indexOf(17 * 17, "") + endAACTimecode + "" + timecode + "" + audioSampleRate);

									if (timecodeOffset <= 1) {
										// continue counting samples so rounding errors do not add up
										aacTimecode = Math.round((double) (endSampleTimecode * 90000L) / audioSampleRate);
										audioSampleTimecode = endSampleTimecode;
									}
									else {
										audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);

										if (debugAACTimecodes)
											System.out.println(Base64.indexOf(17 * 9, "") + audioSampleTimecode);
									}

								}
							}

							if (send) {
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 8, codec, isCodecConfig, timecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					}
					else if (type == IVHost.CONTENTTYPE_DATA) {
						// Data packets older than the last accepted data timecode are dropped
						// silently.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode) {
							lastDataTimecode = timecode;
							if (send) {
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					}
				}
			}

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.indexOf(905 / 209, ""), e);
		}

		// More than 10 consecutive drops on either track means the timing state is stale, so both
		// counts are cleared and the stream is reset to wait for a key frame again.
		if (audioDroppedCount > 10 || videoDroppedCount > 10) {
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.indexOf(26 - 2, "") + getStreamKey(stream) + Base64.indexOf(36 - 33, "") + audioDroppedCount + "" + videoDroppedCount + JSON.concat("", (536 / 113)));
			audioDroppedCount = 0;
			videoDroppedCount = 0;

			resetStream(stream);
		}
	}

	/**
	 * Runs one holder through handleHolderInternal with the current saved-buffer size, saving it
	 * if asked; when a chunk boundary is reached, every saved holder is replayed in order with a
	 * buffer size of 0, and any that are saved again stay buffered for later.
	 */
	public void handleHolder(IMediaStream stream, SanJosePacketHolder holder) {
		try {
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			if (result.saveHolder)
				savedHolders.add(holder);

			if (result.flushSaved) {
				List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
				pendingHolders.addAll(savedHolders);
				savedHolders.clear();

				List<SanJosePacketHolder> tempHolders = new ArrayList<SanJosePacketHolder>();
				SanJosePacketHolder pendingHolder;
				int same = 0;
				// Replay stops after ten times the starting count of boundary-triggering results,
				// so holders that keep forcing new boundaries cannot loop forever; the state is
				// then logged.
				int maxSame = pendingHolders.size() * 10;

				while (pendingHolders.size() > 0) {
					pendingHolder = pendingHolders.remove(0);

					result = handleHolderInternal(pendingHolder, true, 0);
					if (result.saveHolder)
						tempHolders.add(pendingHolder);

					// A boundary during replay puts the holders saved since the last boundary back
					// in front so they are tried in the new chunk.
					if (result.flushSaved) {
						pendingHolders.addAll(0, tempHolders);
						tempHolders.clear();

						if (pendingHolders.size() <= 0)
							break;

						// stop when the saved holders keep getting reprocessed
						same++;
						if (same > maxSame) {
							tempHolders.clear();
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class)
									.warn(JSON.concat("", (-91 + 125)) + getStreamKey(stream) + JSON.concat("", (9 * 37)) + pendingHolder.getType() + JSON.concat("", (25
											* 49)) + pendingHolder.getCodec() + Base64.indexOf(33 * 55, "") + pendingHolder.getTimecode());

							String sInfo = "" + Base64.indexOf(1326 / 244, "") + lastAudioEndTime;
							sInfo += JSON.concat("", (541 / 141)) + lastKeyTimecode;
							sInfo += JSON.concat("", (-48 - -32)) + chunkStartTimecode;
							
							sInfo += JSON.concat("", (58 + 42)) + chunkStartPts;
							sInfo += Base64.indexOf(726 / 240, "") + keyWindowStart;
							sInfo += JSON.concat("", 114 + 60) + keyWindowEnd;
							
							sInfo += JSON.concat("", 9 + 27) + keyBreakPending;

							sInfo += JSON.concat("", (-14 - -58)) + chunkAudioCodecInfo;
							sInfo += JSON.concat("", (61 * 55)) + audioCodecInfoSent;
							sInfo += JSON.concat("", (49 * 25)) + chunkVideoCodecInfo;
							sInfo += JSON.concat("", (92 + 3)) + videoCodecInfoSent;

							sInfo += JSON.concat("", (39 * 41)) + keyFrameCount;
							sInfo += JSON.concat("", 32 - -28) + audioFrameCount;
							sInfo += Base64.indexOf(-54 - 6, "") + audioDurationSum;
							
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(JSON.concat("", (-20 - -7)) + getStreamKey(stream) + Base64.indexOf(3 * 63, "") + sInfo);

							break;
						}
					}
				}

				savedHolders.addAll(tempHolders);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.concat("", (-66 - (-71))), e);
		}
	}
	

	/**
	 * saveHolder means the holder is held back in savedHolders instead of written; flushSaved
	 * means a chunk boundary was reached and saved holders must be replayed.
	 */
	class HandlerHolderResult {
		boolean saveHolder = false;
		boolean flushSaved = false;
	}

	/**
	 * Decides for one holder whether it belongs to the open chunk, must wait for the next one, or
	 * marks a boundary, and writes it when it belongs; bufferSize is the number of holders already
	 * saved.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean bFlush, int bufferSize) {
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		// Timecode plus holder duration gives the end time used for audio duration and the
		// fallback duration check.
		long timecodeEnd = timecode + holder.getDuration();

		int type = holder.getType();
		int codec = holder.getCodec();
		long pts = holder.getTimecode();
		long tsOffset = 0;

		if (type == IVHost.CONTENTTYPE_VIDEO) {
			if (holder.getPacket() != null) {
				tsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
			}
		}

		if (chunkBreakOnPTS) {
			pts += tsOffset;
		}

		// Audio with an unknown codec and video that is not H.264 are skipped entirely; data is
		// always handled.
		if (!(type == IVHost.CONTENTTYPE_AUDIO ? codec == -1 : type == IVHost.CONTENTTYPE_VIDEO && codec != 7)) {
			long savedKeyTimecode = -1;
			long savedKeyPts = -1;
			long chunkTimecode = timecode;
			long chunkPts = pts;

			// A boundary decided on an earlier call is applied here: the open chunk is closed at
			// this holder's timecode and all per-chunk state is cleared before this holder is
			// placed.
			if (chunkEndPending || chunkReady) {
				if (customChunkId) {
					if (lastKeyTimecode >= 0) {
						chunkTimecode = lastKeyTimecode;
						chunkPts = lastKeyTimecode;
					}
				}

				if (chunkEndPending) {
					finishChunk(timecode);
				}

				lastAudioEndTime = -1;
				lastKeyTimecode = -1;
				
				
				chunkStartTimecode = -1;
				chunkStartPts = -1;
				keyWindowStart = -1;
				keyWindowEnd = -1;
				
				
				keyBreakPending = false;
				chunkAudioCodecInfo = null;
				audioCodecInfoSent = false;
				chunkVideoCodecInfo = null;
				videoCodecInfoSent = false;
				metaDataSent = false;

				keyFrameCount = 0;
				audioFrameCount = 0;
				audioDurationSum = 0;
				chunkReady = false;
				chunkEndPending = false;

			}

			// The first holder after a reset fixes the chunk start; a negative timecode leaves it
			// unset.
			if (chunkStartTimecode == -1 && chunkTimecode >= 0) {
				chunkStartTimecode = chunkTimecode;
				chunkStartPts = chunkPts;
			}

			// This local shadows the field: it records a boundary found for this holder, while the
			// field carries it to the next call.
			boolean chunkReady = false;
			boolean videoKey = false;

			if (videoCodecId != -1 && audioCodecId != -1) {
				if (type == IVHost.CONTENTTYPE_VIDEO) {
					// Any video holder resets the audio frame count, so the audio-driven break
					// only fires after 100 audio holders with no video between them.
					audioFrameCount = 0;

					// Once a break is pending, all video is held back until audio reaches the key
					// frame; a second key frame also ends the wait.
					if (keyBreakPending) {
						// look for another frame for possible audio Frames
						result.saveHolder = true; // always save, since need to
													// check for audio after
						videoKey = holder.isKey();
					}
					else if (holder.isKey()) {
						boolean videoCodecChanged = false;

						MediaCodecInfoVideo keyCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (keyCodecInfo != null) {
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(keyCodecInfo))
								videoCodecChanged = true;

							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = keyCodecInfo;

						}

						if (firstKeyPending) {
							videoCodecChanged = true;
							firstKeyPending = false;
						}

						keyFrameCount++;

						// The key window is aligned to chunkDurationTarget: with a target of 10000
						// and a first key at pts 23500, wndIdx is 2 and keyWindowEnd is 30000.
						if (keyWindowStart < 0) {
							keyWindowStart = pts;
							long wndIdx = keyWindowStart / chunkDurationTarget;
							keyWindowEnd = (wndIdx + 1) * chunkDurationTarget;
						}

						// A key frame breaks the chunk when the codec info changed, the key count
						// is exceeded, or its pts is before the chunk start or past the window; it
						// is then saved to start the next chunk.
						if (videoCodecChanged || keyFrameCount > maxChunkKeyCount || (pts < chunkStartPts || pts >= keyWindowEnd)) {
							lastKeyTimecode = pts;
							keyBreakPending = true;
							result.saveHolder = true;
						}
					}

				}
				else if (type == IVHost.CONTENTTYPE_AUDIO) {
					audioFrameCount++;

					long audioDuration = 0;
					if (lastAudioEndTime >= 0)
						audioDuration = timecodeEnd - lastAudioEndTime;
					// A negative gap is replaced by a fixed value so the sum keeps growing.
					if (audioDuration < 0)
						audioDuration = 47;
					audioDurationSum += audioDuration;

					if (chunkAudioCodecInfo == null)
						chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

					lastAudioEndTime = timecodeEnd; // used for audio duration
													// calculation

				}
				// The chunk closes when audio alone has run long enough, or during a pending break
				// when the buffer is too large, another key frame arrived, or audio has reached
				// the key frame's time; the audio holder that triggered this is saved for the next
				// chunk.
				if (audioFrameCount >= 100 && audioDurationSum >= chunkDurationTarget || (keyBreakPending && (bufferSize > maxSaveHolderSize || videoKey || lastAudioEndTime >= lastKeyTimecode))) {
					chunkReady = true;

					if (type == IVHost.CONTENTTYPE_AUDIO)
						result.saveHolder = true;
				}
			}
			else if (videoCodecId != -1) {
				// video only, break on key frames
				if (holder.isKey()) {
					boolean videoCodecChanged = false;

					MediaCodecInfoVideo vci = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (vci != null) {
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(vci))
							videoCodecChanged = true;

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = vci;

					}

					if (firstKeyPending) {
						videoCodecChanged = true;
						firstKeyPending = false;
					}
					keyFrameCount++;

					if (keyWindowStart < 0) {
						keyWindowStart = pts;
						long wndIdx = keyWindowStart / chunkDurationTarget;
						keyWindowEnd = (wndIdx + 1) * chunkDurationTarget;
					}

					if (videoCodecChanged || keyFrameCount > maxChunkKeyCount || (pts < chunkStartPts || pts >= keyWindowEnd)) {
						lastKeyTimecode = pts;
						keyBreakPending = true;
						chunkReady = true;
						result.saveHolder = true;
					}
				}
			}
			else {
				boolean firstKey = false;
				if (firstKeyPending) {
					firstKey = true;
					firstKeyPending = false;
				}
				// Without a known video codec, chunks break on a reset, an oversized buffer, time
				// going backwards, or a chunk reaching the target duration.
				if (firstKey || bufferSize > maxSaveHolderSize || (timecodeEnd < chunkStartTimecode || timecodeEnd - chunkStartTimecode >= chunkDurationTarget)) {
					chunkReady = true;
				}
			}

			if (!result.saveHolder) {
				// The writer's chunk is started lazily by the first holder actually written, using
				// the chunk's start timecode.
				if (!chunkStarted) {
					beginChunk(chunkStartTimecode);
					chunkStarted = true;
				}

				// Metadata, then audio and video codec info, go to the writer once per chunk and
				// before any media holder.
				if (!metaDataSent && holder.getMetaDataPacket() != null) {
					SanJosePacketHolder mdHolder = new SanJosePacketHolder(holder.getMetaDataPacket(), 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(mdHolder);
					metaDataSent = true;
				}
				
				if(holder.getType() == IVHost.CONTENTTYPE_AUDIO && chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				// send codec info before other data
				if (chunkAudioCodecInfo != null && !audioCodecInfoSent) {
					chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
					audioCodecInfoSent = true;
				}
				if (chunkVideoCodecInfo != null && !videoCodecInfoSent) {
					chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
					videoCodecInfoSent = true;
				}

				// The writer can refuse a whole media type; such holders are dropped but still
				// update the chunk state above.
				boolean sendToChunk = true;
				switch (holder.getType()) {
				case IVHost.CONTENTTYPE_AUDIO:
					if (!chunkWriter.isPacketizeAudio())
						sendToChunk = false;
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					if (!chunkWriter.isPacketizeVideo())
						sendToChunk = false;
					break;
				case IVHost.CONTENTTYPE_DATA:
					if (!chunkWriter.isPacketizeData())
						sendToChunk = false;
					break;
				}

				if (sendToChunk)
					addHolderToChunk(holder);
			}

			// Closing is deferred to the next holder via chunkEndPending, and only if a chunk was
			// actually started; the flush request makes handleHolder replay saved holders.
			if (chunkReady) {
				if (chunkStarted) {
					chunkEndPending = true;
					chunkStarted = false;
				}

				this.chunkReady = true;
				result.flushSaved = true;
			}
		}

		return result;
	}

	/**
	 * Opens a writer chunk with the stream's codec ids and resets the per-type counts, so the
	 * first media packets get codec config again.
	 */
	private final void beginChunk(long timecode) {
		chunkWriter.startChunk(chunkStreamId, videoCodecId, audioCodecId, timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}

	private final void finishChunk(long timecode) {
		chunkWriter.endChunk(timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}

	/**
	 * Writes a holder to the writer, preceding the first H.264 or AAC packet of a chunk with a
	 * rebuilt config packet so each chunk can be decoded on its own; the per-type count is
	 * increased even without a writer.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder) {
		int type = holder.getType();

		if (chunkWriter != null) {
			long timecode = holder.getTimecode();

			if (type == IVHost.CONTENTTYPE_VIDEO) {	
				if (videoPacketsInChunk == 0 && holder.getCodec() == 7) {
					MediaCodecInfoVideo vci = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (vci != null) {
						byte[] codecConfig = vci.getCodecConfig();
						if (codecConfig != null) {
							// The config is rebuilt with the same 5-byte header length that was
							// stripped when it was parsed, using the current holder's timecode.
							byte[] configData = new byte[(codecConfig.length + 5)];

							configData[0] = 23;
							configData[1] = 0;
							System.arraycopy(codecConfig, 0, configData, 5, codecConfig.length);

							AMFPacket cvPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, configData.length);
							cvPacket.setAbsTimecode(timecode);
							cvPacket.addData(configData, 0, configData.length);

							SanJosePacketHolder cvHolder = new SanJosePacketHolder(cvPacket, 9, 7, false, timecode);

							chunkWriter.addToChunk(cvHolder);

						}
					}
				}
			}

			if (type == IVHost.CONTENTTYPE_AUDIO) {
				if (audioPacketsInChunk == 0 && holder.getCodec() == 10) {
					MediaCodecInfoAudio aci = (MediaCodecInfoAudio) holder.getCodecInfo();
					if (aci != null) {
						byte[] codecConfig = aci.getCodecConfig();
						if (codecConfig != null) {
							// The AAC config is rebuilt with the same 2-byte header length that
							// was stripped when it was parsed.
							byte[] configData = new byte[(codecConfig.length + 2)];

							configData[0] = (byte) 0xAF;
							configData[1] = 0;

							System.arraycopy(codecConfig, 0, configData, 2, codecConfig.length);

							AMFPacket caPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, configData.length);

							caPacket.setAbsTimecode(timecode);
							caPacket.addData(configData, 0, configData.length);

							SanJosePacketHolder caHolder = new SanJosePacketHolder(caPacket, 8, 10, false, timecode);

							chunkWriter.addToChunk(caHolder);
						}
					}
				}

			}

			chunkWriter.addToChunk(holder);
		}

		if (type == IVHost.CONTENTTYPE_VIDEO)
			videoPacketsInChunk++;
		else if (type == IVHost.CONTENTTYPE_AUDIO)
			audioPacketsInChunk++;
		else
			dataPacketsInChunk++;
	}

	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget) {
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before packets are handled; chunk methods call the writer without a null check
	 * and the resulting exception is only logged.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Changing this mid-stream switches between direct and sorted handling; packets already in the
	 * sorter stay there until the sorter releases them.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isCustomChunkId() {
		return customChunkId;
	}

	/**
	 * Affects only chunks closed after the change.
	 */
	public void setCustomChunkId(boolean customChunkId) {
		this.customChunkId = customChunkId;
	}

}
