/*
 * Turns one live stream's AMF packets into Smooth Streaming fragments for AAC, MP3 or AC-3 audio,
 * H.264 video and an optional timed data track. Each packet, optionally reordered first by a
 * time-window sorter, gets a timecode in 100 ns ticks. It is then appended to the open audio or
 * video fragment and passed on to the packetizer. Video fragments break on key frames; audio
 * fragments break on elapsed duration or follow video key frames. A closed fragment waits in a
 * queue until readAheadSize newer fragments exist, because its MP4 header lists their start times
 * and durations. init must run before startStream or any packet call, since almost every path uses
 * the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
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
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * AVC config split into parts; video frames are not packetized while this is null, and it is
	 * set from a config packet or fetched from the stream at the first key frame.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVC config giving frame size and the NAL length-field size; only an AVC config
	 * packet sets it.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame taken from the codec header; -1 until known, and the sample-count
	 * timecode smoothing is skipped while it is not positive.
	 */
	protected int audioSamplesPerFrame = -1;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	/**
	 * Video fragment being filled; null after a fragment closes until the next accepted frame
	 * opens a new one.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments waiting for enough later fragments to build their headers; header creation
	 * removes them from the front, oldest first.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	/**
	 * True until the first video key frame; inter frames that arrive before it are dropped.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Tick timecode of the last accepted audio packet, -1 when none; later audio packets with a
	 * smaller value are counted as backwards and are not added.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Each of these flags lets its warning be logged once, until a reset sets it back to true.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	/**
	 * Consecutive backwards packets per track; once either count exceeds 10, resetStream is called
	 * at the end of handlePacketSorted.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * Set by any non-config H.264 packet, even one dropped while waiting for a key frame; it
	 * switches audio fragmenting to video alignment when the packetizer asks for it.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by a video key frame and cleared when an audio fragment closes, so aligned audio breaks
	 * once per video key frame.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * How many key-frame breaks in a row were skipped because the video fragment was shorter than
	 * the minimum; reset to 0 when a video fragment closes.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * Durations in ticks of the first three closed video fragments, used for one info or warning
	 * log line.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Millisecond timecode of the last data-track callback, -1 before the first one.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	/**
	 * Sample rate the running audio sample count is based on; -1 until the first smoothed packet,
	 * and a change of rate restarts the count.
	 */
	protected long lastAudioAdjSampleRate = -1;
	protected BigInteger lastAudioAdjSampleRateObj = null;
	/**
	 * Running audio position counted in samples, not ticks.
	 */
	protected long lastAudioAdjTimecode = -1;
	protected boolean debugAudioAdjTimecodes = false;

	/**
	 * Multiplier used on the BigInteger path that converts a large sample count to ticks.
	 */
	protected BigInteger audioAdjFactor = new BigInteger(Base64.indexOf(31*5, "*,-./012")); 

	public SmoothStreamingPacketHandler()
	{
		super();
	}

	/**
	 * Must be called before startStream, because clearPendingState calls the packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * Drops all per-stream state, including pending fragments and the packetizer's open fragments,
	 * and then logs the packetizer context.
	 */
	public void startStream(IMediaStream stream)
	{
		this.clearPendingState();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.concat("", -2-(-62)) + this.smoothStreamingPacketizer.getContextStr() + "");
	}

	/**
	 * Lighter reset than clearPendingState: it clears only timecode tracking and the sorter.
	 * Pending fragments, the key-frame wait, media info and codec config are kept, so fragmenting
	 * resumes without a new key frame.
	 */
	public void resetStream(IMediaStream stream)
	{
		this.lastAdjAudioTimecode = -1;
		this.lastAdjVideoTimecode = -1;
		this.lastAdjAudioTimecodeWarning = true;
		this.lastAdjVideoTimecodeWarning = true;
		this.lastAdjAudioTimecodeBackwardsCount = 0;
		this.lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;
		this.lastLiveDataRequestTimecode = -1;
		this.packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Resets every piece of timing, fragment and warning state to its start value; media info,
	 * codec config and the audio sample-rate smoothing state are kept.
	 */
	private final void clearPendingState()
	{
		this.waitingForKeyFrame = true;
		this.lastAdjAudioTimecode = -1;
		this.lastAdjVideoTimecode = -1;
		this.lastAdjAudioTimecodeWarning = true;
		this.lastAdjVideoTimecodeWarning = true;
		this.lastAudioCodecWarning = true;
		this.lastAdjAudioTimecodeBackwardsCount = 0;
		this.lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;
		this.videoExists = false;
		this.videoHitKeyFrame = false;
		this.fragmentDurations = new long[3];
		this.fragmentDurationIndex = 0;
		this.lastLiveDataRequestTimecode = -1;
		this.packetSorter = new LiveReceiverPacketSorter();
		this.pendingAudioFragment = null;
		this.pendingVideoFragment = null;
		this.pendingAudioFragments.clear();
		this.pendingVideoFragments.clear();
		this.pendingDataFragments.clear();
		// Also drops the packetizer's in-progress fragments, so both sides start from empty.
		this.smoothStreamingPacketizer.clearFragmentAudio();
		this.smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Sums the gaps between the fragment's packet timecodes plus the gap from the last packet to
	 * durationAccum, replacing negative gaps with the last non-negative one. For example,
	 * timecodes 0, 400, 300, 700 with durationAccum 1100 give 400 + 400 + 400 + 400 = 1600. An
	 * empty fragment returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long durationAccum)
	{
		long d = 0;
		long l = -1;
		long dLast = 0;
		for (IMP4MediaPacket packet : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
		{
			long t = packet.getTimecode();
			if (l >= 0)
			{
				long dPacket = t-l;
				// a backwards step reuses the last valid packet duration
				if (dPacket < 0)
					dPacket = dLast;
				else
					dLast = dPacket;
				d += dPacket;
			}
			l = t;
		}
		if (l >= 0)
		{
			long dPacket = durationAccum-l;
			if (dPacket < 0)
				dPacket = dLast;
			d += dPacket;			
		}
		
		return d;
	}

	/**
	 * With packetSortTime at 0 or below, packets are handled at once. Otherwise they go through
	 * the sorter, which releases those that fall outside the sort window.
	 */
	public void handlePacket(long ts, IMediaStream stream, AMFPacket packet)
	{
		if (this.smoothStreamingPacketizer.packetSortTime <= 0)
		{
			this.handlePacketSorted(ts, stream, packet);
		}
		else
		{
			this.packetSorter.addPacket(packet, ts);
			// Every released packet is handled with the current ts, not the ts it arrived with.
			List<AMFPacket> packets = this.packetSorter.getPackets(ts, this.smoothStreamingPacketizer.packetSortTime);
			if (packets.size() > 0)
			{
				AMFPacket packetSorted;
				for (Iterator<AMFPacket> i = packets.iterator();i.hasNext();)
				{
					packetSorted = i.next();
					this.handlePacketSorted(ts, stream, packetSorted);
				}				
			}
		}
	}

	public void handlePacketSorted(long ts, IMediaStream stream, AMFPacket packet)
	{
		int type = packet.getType();
		int pktSize = packet.getSize();
		// Absolute timecode in milliseconds. For example, 1500 ms becomes 15,000,000 ticks below,
		// and the audio path may replace that value with one derived from the sample count.
		long t = packet.getAbsTimecode();
		// timecode in 100ns ticks
		long durationAccum = t*10000L;

		try
		{
			if (this.smoothStreamingPacketizer.enableDataEvents)
			{
				// Data-track callbacks run on the first packet and then whenever packet time has
				// moved by at least dataEventFrequency milliseconds, whatever the packet type.
				if (this.lastLiveDataRequestTimecode == -1 || (t - this.lastLiveDataRequestTimecode) >= this.smoothStreamingPacketizer.dataEventFrequency)
				{
					performDataTrackCallbacks(t);
					this.lastLiveDataRequestTimecode = t;
				}
			}

			if (type == IVHost.CONTENTTYPE_AUDIO) // audio
			{
				// Byte 0 is the FLV audio tag byte and byte 1 is the AAC packet type; shorter
				// packets are ignored.
				if (pktSize >= 2)
				{
					byte[] data = packet.getData();

					int tagType = data[0] & 0x000000ff;
					int packetType = data[1] & 0x000000ff;
					int soundFormat = FLVUtils.getAudioCodec(tagType);

					// only AAC (10), MP3 (2) and AC-3 (1) audio is packetized
					if (soundFormat == 10 || soundFormat == 2 || soundFormat == 1)
					{

						// For AAC, only raw frames (packet type 1) are packetized; type 0 updates
						// the codec config and any other type is ignored.
						if (soundFormat == 10 && packetType != 1)
						{
							// AAC codec config
							if (packetType == 0)
							{
								AACFrame frame = AACUtils.decodeAACCodecConfig(data, 2);
								if (frame != null)
								{
									this.mediaInfoAudio.setAudioSamplingRate(frame.getSampleRate());
									this.mediaInfoAudio.setAudioChannels(frame.getChannels());
									this.mediaInfoAudio.setAudioBitsPerSample(16);
									// Packet size is two bytes per channel, which matches the 16
									// bits per sample set above.
									this.mediaInfoAudio.setAudioPacketSize(frame.getChannels() << 1);
									this.audioSamplesPerFrame = frame.getSampleCount();
								}
								this.mediaInfoAudio.setAudioFourCC(Base64.indexOf(27*47, ""));
								this.mediaInfoAudio.setAudioTag(JSON.concat("", -60-(-34)));
								// The AAC config starts after the two FLV header bytes.
								byte[] codecConfig = AACUtils.codecConfigToWaveFormatEX(data, 2, pktSize - 2);
								this.mediaInfoAudio.setAudioWaveFormatEx(codecConfig);
							}
						}
						else
						{
							// MP3 format info is taken once, from the first frame header seen, and
							// is not read again after that.
							if (soundFormat == 2 && this.mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// Too short for the 4-byte frame header; the rest of this call,
								// including the backwards-count check at the end, is skipped.
								if (pktSize < 5)
									return;

								// The MP3 frame header is the four bytes that follow the FLV tag
								// byte.
								byte frameData[] = new byte[4];
								System.arraycopy(data, 1, frameData, 0, frameData.length);

								byte[] codecConfig = MP3Utils.mp3FrameToWaveFormatEX(frameData);
								if (codecConfig != null)
									this.mediaInfoAudio.setAudioWaveFormatEx(codecConfig);

								MP3HeaderData headerData = new MP3HeaderData();
								int frameOffset = MP3BufferedDecoder.syncHeader((byte)0, frameData, headerData);
								// An offset of 0 means no sync was found; sample rate, channels
								// and samples per frame then stay unset, so timecode smoothing
								// does not run.
								if (frameOffset != 0)
								{
									MP3BufferedDecoder.decodeHeader(frameOffset, 0, headerData);
									// Defaults to stereo; only mode 3 gives mono, and any other
									// mode value keeps 2.
									int channels = 2;
									int sampleRate = MP3BufferedDecoder.frequency(headerData);

									switch(headerData.h_mode)
									{
										case 0: // stereo
											channels = 2;
											break;
										case 1: // joint stereo
											channels = 2;
											break;
										case 2: // dual channel
											channels = 2;
											break;
										case 3: // mono
											channels = 1;
											break;
										default:
											break;
									}

									this.mediaInfoAudio.setAudioSamplingRate(sampleRate);
									this.mediaInfoAudio.setAudioChannels(channels);
									this.mediaInfoAudio.setAudioBitsPerSample(16);
									this.mediaInfoAudio.setAudioPacketSize(channels * 2);

									this.audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);
								}

								this.mediaInfoAudio.setAudioFourCC(Base64.indexOf(26-11, ""));
								this.mediaInfoAudio.setAudioTag(headerData.h_layer<3 ? Base64.indexOf(-32-(-29), "") : JSON.concat("", 398/58));

								// Layer 1 and 2 streams still go through, but a warning with the
								// layer is logged once.
								if (headerData.h_layer < 3)
								{
									String layerStr = Base64.indexOf(851/229, "") + MP3Utils.layerToObjectType(headerData.h_layer);
									if (lastAudioCodecWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(-65-(-5), "") + stream.getContextStr() + Base64.indexOf(123+2, "") + layerStr + JSON.concat("", 327/52));
										lastAudioCodecWarning = false;
									}
								}
							}
							else if (soundFormat == 1 && this.mediaInfoAudio.getAudioWaveFormatEx() == null && pktSize > 8)
							{
								// Decodes from byte 1 to the end of the data array, after the FLV
								// tag byte.
								AC3Frame frame = AC3Utils.decodeAC3Frame(data, 1, data.length-1);
								if (frame != null)
								{
									boolean isEAC3 = frame.isEAC3();
									
									byte[] codecConfig = AC3Utils.ac3FrameToBox(frame);
									if (codecConfig != null)
									{
										codecConfig = AC3Utils.ac3FrameToSmoothPrivateData(frame, codecConfig);
										if (codecConfig != null)
										{
											this.mediaInfoAudio.setAudioWaveFormatEx(codecConfig);
											this.mediaInfoAudio.setAudioSamplingRate(frame.getSampleRate());
											this.mediaInfoAudio.setAudioChannels(frame.getChannels());
											this.mediaInfoAudio.setAudioBitsPerSample(16);
											// Here the packet size is the whole frame payload
											// length, not bytes per sample.
											this.mediaInfoAudio.setAudioPacketSize(data.length-1);
											this.mediaInfoAudio.setAudioFourCC(isEAC3 ? Base64.indexOf(731/235, "") : Base64.indexOf(32-(-61), ""));
											this.mediaInfoAudio.setAudioTag(JSON.concat("", -15-(-53)));

											this.audioSamplesPerFrame = frame.getSamplesPerFrame();
										}
									}
								}
							}

							// Audio is fragmented only after a codec config exists, so AAC frames
							// that arrive before their config are dropped.
							if (this.mediaInfoAudio.getAudioWaveFormatEx() != null)
							{
								// Smoothing replaces millisecond jitter with exact frame spacing.
								// The running count advances by one frame of samples per packet
								// and is converted to ticks whenever the packet timecode is within
								// 1 ms of it.
								if (this.mediaInfoAudio.getAudioSamplingRate() > 0 && this.audioSamplesPerFrame > 0)
								{
									if (this.lastAudioAdjSampleRate != -1 && this.lastAudioAdjSampleRate == this.mediaInfoAudio.getAudioSamplingRate())
									{
										// Example: 44100 Hz, 1024 samples, count 44100. The new
										// count 45124 maps to round(1023.22) = 1023 ms; a packet
										// at 1023 ms gives tdiff 0, and durationAccum becomes
										// 45124 * 10,000,000 / 44100 = 10,232,199 ticks instead of
										// 10,230,000.
										long tAudioNew = this.lastAudioAdjTimecode + this.audioSamplesPerFrame;
										long tadj = Math.round((tAudioNew*1000.0)/this.lastAudioAdjSampleRate);
										int tdiff = (int)Math.abs(tadj - t);
										if (this.debugAudioAdjTimecodes)
											System.out.println(JSON.concat("", 28+81)+tdiff+JSON.concat("", 51*45)+tadj+""+t+""+this.lastAudioAdjSampleRate);
										if (tdiff <= 1)
										{
											// timecode agrees with the sample count - derive the tick timecode from the sample count
											if (tAudioNew >= 922337203685L)
											{
												// large values go through BigInteger so the multiplication cannot overflow
												BigInteger t0 = new BigInteger(tAudioNew+"");
												// Below the bound, the count times 10,000,000 stays
												// under Long.MAX_VALUE (about 9.22e18); the exact
												// quotient is then truncated back to a long.
												t0 = t0.multiply(this.audioAdjFactor).divide(this.lastAudioAdjSampleRateObj);
												durationAccum = t0.longValue();
											}
											else
												durationAccum = (tAudioNew*10000000L)/this.lastAudioAdjSampleRate;
											
											this.lastAudioAdjTimecode = tAudioNew;
										}
										else
										{
											// timecode is too far off - resync the sample count to the packet timecode
											this.lastAudioAdjTimecode = Math.round((t*this.lastAudioAdjSampleRate)/1000.0);

											if (this.debugAudioAdjTimecodes)
												System.out.println(Base64.indexOf(-63-39, "")+this.lastAudioAdjTimecode);
										}
									}
									else
									{
										this.lastAudioAdjSampleRate = this.mediaInfoAudio.getAudioSamplingRate();
										this.lastAudioAdjSampleRateObj = new BigInteger(this.lastAudioAdjSampleRate+"");
										// First smoothed packet, or the sample rate changed: the
										// count restarts from the packet time. For example, 1000
										// ms at 44100 Hz gives 44100, and this packet keeps
										// durationAccum = t*10000.
										this.lastAudioAdjTimecode = Math.round((t*this.lastAudioAdjSampleRate)/1000.0);									
									}
								}

								// An open audio fragment is closed before this packet is added, so
								// the packet that ends a fragment always starts the next one.
								if (pendingAudioFragment != null)
								{
									boolean endAudioFragment = false;

									// With aligned video, the fragment closes once it has frames
									// and either a video key frame has come since the last audio
									// break or its summed durationAccum passes the maximum
									// (milliseconds times 10000 ticks).
									if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
										endAudioFragment = (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000)));
									else
										endAudioFragment = (pendingAudioFragment.startTime >= 0 && (durationAccum < pendingAudioFragment.startTime || (durationAccum - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000)));
									if (endAudioFragment)
									{
										videoHitKeyFrame = false;
										pendingAudioFragment.duration = durationAccum - pendingAudioFragment.startTime;
										// Time went back before the fragment start, so the
										// duration is rebuilt from the packet gaps instead.
										if (pendingAudioFragment.duration < 0)
										{
											pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, durationAccum);
										}

										pendingAudioFragments.add(pendingAudioFragment);
										
										// The closed fragment is queued first; header building
										// then handles every queued fragment that now has
										// readAheadSize successors and hands each header to the
										// packetizer.
										this.smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, durationAccum);

										Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = createAudioFragmentHeaders(pendingAudioFragments);
										for (Long timecode : fragmentHeaders.keySet())
										{
											SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(timecode);
											this.smoothStreamingPacketizer.setFragmentAudioHeader(timecode, fragmentHeader, this.mediaInfoAudio);
										}
										fragmentHeaders.clear();

										pendingAudioFragment = null;
									}
								}

								if (pendingAudioFragment == null)
								{
									pendingAudioFragment = new SmoothStreamingPendingFragment();
									// The start time is this packet's tick timecode if it is still
									// -1.
									if (pendingAudioFragment.startTime == -1)
										pendingAudioFragment.startTime = durationAccum;
									

									this.smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
									
									// Each fragment gets its own sample-data collector when audio
									// encryption is on; it is flushed when the header is written.
									if (this.smoothStreamingPacketizer.playReadyEncryptorAudio != null)
										pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
								}

								// Earlier than the last accepted audio packet: the packet is
								// counted and dropped. A fragment opened just above for it stays
								// open and empty.
								if (lastAdjAudioTimecode >= 0 && durationAccum < lastAdjAudioTimecode)
								{
									if (lastAdjAudioTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.concat("", 61*57) + this.smoothStreamingPacketizer.getContextStr() + Base64.indexOf(11-(-12), "") + durationAccum + "" + lastAdjAudioTimecode);
										lastAdjAudioTimecodeWarning = false;
									}
									lastAdjAudioTimecodeBackwardsCount++;
								}
								else
								{
									if (lastAdjAudioTimecode >= 0)
									{
										// durationAccum of the fragment sums the gaps between
										// accepted packets; a zero gap is replaced by the sample
										// rate divided by samples per frame, with 1024 when that
										// is unknown.
										long d = durationAccum - lastAdjAudioTimecode;
										if (d <= 0)
										{
											int audioSampleRate = 48000;
											if (this.mediaInfoAudio != null)
												audioSampleRate = this.mediaInfoAudio.getAudioSamplingRate();

											d = audioSampleRate/(this.audioSamplesPerFrame > 0 ? this.audioSamplesPerFrame : 1024);
										}

										pendingAudioFragment.durationAccum += d;
									}

									lastAdjAudioTimecode = durationAccum;
									lastAdjAudioTimecodeBackwardsCount = 0;

									// The payload starts after the tag byte, plus the AAC
									// packet-type byte for AAC.
									int adjOffset = (soundFormat == 10) ? 2 : 1;

									SmoothStreamingMediaPacket pkt = new SmoothStreamingMediaPacket();
									pkt.setType(IVHost.CONTENTTYPE_AUDIO);
									pkt.setTimecode(durationAccum);

									if (this.smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									{
										PlayReadyEncryptionResult drmEncData = PlayReadyUtils.encryptAudio(
												this.smoothStreamingPacketizer.playReadyEncryptorAudio,
												data, adjOffset, pktSize-adjOffset);
										if (drmEncData != null)
										{
											pkt.setFragmentList(drmEncData.getFragments());
											pendingAudioFragment.playReadySampleData.add(drmEncData);
										}										
									}
									else
										pkt.getFragmentList().addPacketFragment(new PacketFragment(data, adjOffset, pktSize-adjOffset));
									
									// The packet is also given to the packetizer, keyed by the
									// fragment's start time, so both hold the same samples.
									this.smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, pkt);

									pendingAudioFragment.frames.add(pkt);
									// Accumulated size feeds the bitrate estimate used when
									// headers are built.
									pendingAudioFragment.size += pkt.getSize();
								}
							}
						}
					}
				}
			}
			else if (type == IVHost.CONTENTTYPE_VIDEO) // video
			{
				// An FLV AVC video packet needs five header bytes: tag byte, packet type and a
				// 3-byte composition offset.
				if (pktSize >= 5)
				{
					byte[] data = packet.getData();
					int dataSize = pktSize - 5;
					int offset = 5;

					int tagType = data[0] & 0x000000ff;
					int packetType = data[1] & 0x000000ff;
					int videoCodec = FLVUtils.getVideoCodec(tagType);

					// H.264 only
					if (videoCodec == 7)
					{
						// For H.264, packet type 0 is the AVC config and type 2 is end of
						// sequence, which is ignored here.
						if (videoCodec == 7 && packetType != 1)
						{
							// AVC codec config
							if (packetType == 0)
							{
								// Both parse the AVC config that follows the 5-byte header.
								this.h264CodecConfigPart = H264Utils.breakApartAVCC(data, offset, dataSize); 
								this.h264CodecConfigInfo = H264Utils.decodeAVCC(data, offset);
								if (this.h264CodecConfigPart != null)
								{
									byte[] codecConfig = H264Utils.configPartsToSmoothPrivateData(this.h264CodecConfigPart);
									this.mediaInfoVideo.setVideoCodecPrivateData(codecConfig);
								}
								this.mediaInfoVideo.setVideoWidth(this.h264CodecConfigInfo.width);
								this.mediaInfoVideo.setVideoHeight(this.h264CodecConfigInfo.height);
								this.mediaInfoVideo.setDisplayWidth(this.h264CodecConfigInfo.displayWidth);
								this.mediaInfoVideo.setDisplayHeight(this.h264CodecConfigInfo.displayHeight);

								this.mediaInfoVideo.setVideoFourCC(JSON.concat("", 33+8));
							}
						}
						else
						{
							// Frame type comes from the upper bits of the tag byte.
							int frameType = FLVUtils.getFrameType(tagType);
							int timecodeOffset = 0;

							videoExists = true;

							if (videoCodec == 7 && pktSize >= 5)
							{
								// Composition time offset in milliseconds, scaled to ticks and
								// stored as the packet's CTTS.
								timecodeOffset = FLVUtils.getVideoTimecodeOffset(data)*10000;
							}

							// frame type 1 is a key frame
							if (!waitingForKeyFrame || frameType == 1)
							{
								if (frameType == 1)
									videoHitKeyFrame = true;

								waitingForKeyFrame = false;

								// When no config packet has been seen, the stream's stored config
								// packet for this time is used, skipping its 5-byte header.
								if (h264CodecConfigPart == null)
								{
									AMFPacket configPacket = stream.getVideoCodecConfigPacket(t);
									if (configPacket != null)
										h264CodecConfigPart = H264Utils.breakApartAVCC(configPacket.getData(), 5, configPacket.getSize()-5); 
								}

								if (h264CodecConfigPart != null)
								{
									if (pendingVideoFragment != null)
									{
										// Video breaks only on a key frame, and only when the
										// current fragment already holds frames.
										boolean endVideoFragment = frameType == 1 && pendingVideoFragment.frames.size() > 0;

										// A key frame that comes too soon is skipped up to three
										// times in a row. With a 2000 ms minimum and key frames
										// every 200 ms, breaks at 200, 400 and 600 ms are skipped,
										// and the fourth at 800 ms closes the fragment.
										if (endVideoFragment && this.smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
										{
											long vd = durationAccum - pendingVideoFragment.startTime;
											if (vd > 0 && (vd < this.smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000))
											{
												videoMinDurationSkipBreakCount++;
												if (videoMinDurationSkipBreakCount < 4)
													endVideoFragment = false;
											}
										}

										if (endVideoFragment)
										{
											pendingVideoFragment.duration = durationAccum - pendingVideoFragment.startTime;
											if (pendingVideoFragment.duration < 0)
											{
												pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, durationAccum);
											}

											pendingVideoFragments.add(pendingVideoFragment);

											this.smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, durationAccum);

											videoMinDurationSkipBreakCount = 0;

											// log the durations (in seconds) of the first 3 video fragments, warn if any is 4.1 seconds or longer
											fragmentDurations[this.fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
											this.fragmentDurationIndex++;
											if (this.fragmentDurationIndex == fragmentDurations.length)
											{
												 String durations = "";
												 boolean suceeded = true;
												 for(int di=0; di<fragmentDurations.length; di++)
												 {
													if (di > 0)
														durations += "";
													
													// Ticks to seconds with one decimal: 20,000,000
													// ticks / 1,000,000 = 20 then / 10.0 = 2.0 s, and a
													// value of 4.1 s or more triggers the warning.
													double d = fragmentDurations[di]/1000000L/10.0;
													if (d >= 4.1)
														suceeded = false;
													durations += d+"";
												 }
												 if (suceeded)
													 WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(7*15, "") + this.smoothStreamingPacketizer.getContextStr() + JSON.concat("", 762/225) + durations + "");
												 else
													 WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(-66-(-9), "") + this.smoothStreamingPacketizer.getContextStr() + Base64.indexOf(-65-(-16), "") + durations + "");
											}
											
											// Headers are built for every queued video fragment
											// that now has readAheadSize successors.
											Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = createVideoFragmentHeaders(pendingVideoFragments);
											for (Long timecode : fragmentHeaders.keySet())
											{
												SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(timecode);
												this.smoothStreamingPacketizer.setFragmentVideoHeader(timecode, fragmentHeader, this.mediaInfoVideo);
											}
											fragmentHeaders.clear();

											pendingVideoFragment = null;
										}
									}

									// The new video fragment starts at this frame: the key frame
									// that closed the last one, or the first frame accepted.
									if (pendingVideoFragment == null)
									{
										pendingVideoFragment = new SmoothStreamingPendingFragment();
										if (pendingVideoFragment.startTime == -1)
											pendingVideoFragment.startTime = durationAccum;

										this.smoothStreamingPacketizer.startFragmentVideo(durationAccum);

										// Each fragment gets its own sample-data collector when
										// video encryption is on.
										if (this.smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
									}

									// Earlier than the last accepted video packet: the frame is
									// counted and dropped.
									if (lastAdjVideoTimecode >= 0 && durationAccum < lastAdjVideoTimecode)
									{
										if (lastAdjVideoTimecodeWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.concat("", 1136/214) + this.smoothStreamingPacketizer.getContextStr() + JSON.concat("", 7*59) + durationAccum + "" + lastAdjVideoTimecode);
											lastAdjVideoTimecodeWarning = false;
										}
										lastAdjVideoTimecodeBackwardsCount++;
									}
									else
									{
										lastAdjVideoTimecode = durationAccum;
										lastAdjVideoTimecodeBackwardsCount = 0;

										// Sample NAL length fields are rewritten to 4 bytes when
										// the config declares another size; the rewritten buffer
										// replaces data and starts at offset 0.
										int nalSize = 4;
										if (this.h264CodecConfigInfo != null)
											nalSize = this.h264CodecConfigInfo.getNALUnitLen();

										if (nalSize != 4)
										{
											byte[] newData = H264Utils.fixNALUnitSizeLen(data, offset, dataSize, nalSize, 4);
											if (newData != null)
											{
												data = newData;
												offset = 0;
												dataSize = data.length;
											}
										}

										PacketFragmentList fragments = null;

										// Major version 2 and up keeps the sample whole, encrypted
										// or not, with smoothPlayReadyH264ClearSize passed to the
										// encryptor. Older versions split the sample into
										// delimited NAL units using the config parts and the frame
										// type.
										if (this.smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
										{
											if (this.smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											{
												PlayReadyEncryptionResult drmEncData = PlayReadyUtils.encryptVideo(
														this.smoothStreamingPacketizer.playReadyEncryptorVideo,
														data, offset, dataSize, this.smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
												if (drmEncData != null)
												{
													fragments = drmEncData.getFragments();
													pendingVideoFragment.playReadySampleData.add(drmEncData);
												}
												
											}
											else
											{
												fragments = new PacketFragmentList();
												fragments.addPacketFragment(new PacketFragment(data, offset, dataSize));
											}
										}
										else
										{
											fragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, offset, dataSize, frameType, h264CodecConfigPart);
										}

										// When no fragment list results, the frame is neither
										// added to the fragment nor given to the packetizer.
										if (fragments != null)
										{
											SmoothStreamingMediaPacket pkt = new SmoothStreamingMediaPacket();
											pkt.setType(IVHost.CONTENTTYPE_VIDEO);
											pkt.getFragmentList().addPacketFragments(fragments);
											pkt.setTimecode(durationAccum);
											pkt.setCTTS(timecodeOffset);
											pkt.setFrameType(frameType);
											this.smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, pkt);

											pendingVideoFragment.frames.add(pkt);
											pendingVideoFragment.size += fragments.size();
										}
									}
								}
							}
						}
					}
				}
			}
			else if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3) // data
			{
				// Data packets are only passed to the data handler when data events are enabled;
				// they never enter audio or video fragments.
				if (this.smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = this.smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
						dataHandler.onFillChunkDataPacket(packet);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and the packet is abandoned, but the backwards-count check
			// below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.concat("", 638/176), e);
		}

		// More than 10 backwards packets in a row on either track triggers a warning and a soft
		// reset of timecode tracking.
		if (this.lastAdjAudioTimecodeBackwardsCount > 10 || this.lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.concat("", -21-(-41)) + this.smoothStreamingPacketizer.getContextStr() + JSON.concat("", 894/128)+this.lastAdjAudioTimecodeBackwardsCount+""+this.lastAdjVideoTimecodeBackwardsCount+Base64.indexOf(50-53, ""));
			this.lastAdjAudioTimecodeBackwardsCount = 0;
			this.lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}

	}

	/**
	 * Bits per second over the given fragments. For example, 500,000 bytes over 20,000,000 ticks
	 * (2 s) gives 500,000*8*10,000,000/20,000,000 = 2,000,000. A total duration of 0 or less
	 * returns 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int bitrate = 0;
		long duration = 0;
		long size = 0;
		for (HTTPStreamerPendingFragment fragment : pendingFragments)
		{
			duration += fragment.duration;
			size += fragment.size;
		}
		// durations are in 100ns ticks
		if (duration > 0)
			bitrate = (int)((size*8L*10000000L)/duration);
		return bitrate;
	}

	/**
	 * Keeps the newest readAheadSize fragments queued, removes the older ones and writes their
	 * moof/mdat headers, returned keyed by fragment start time in ticks.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> createVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > this.smoothStreamingPacketizer.readAheadSize)
		{
			// Bitrate is measured once, across every queued fragment including the read-ahead
			// ones, and kept in the media info.
			if (this.mediaInfoVideo.getVideoBitrate() <= 0)
			{
				// calculate video bitrate and update manifest

				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.concat("", 45+67) + this.smoothStreamingPacketizer.getContextStr() + Base64.indexOf(780/127, "") + bitrate);
					this.mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment currentFragment = pendingFragments.remove(0);
				// After the removal, index 0 is the fragment that follows, and its start ends the
				// current fragment's last sample.
				SmoothStreamingPendingFragment nextFragment = pendingFragments.get(0);

				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				
				media.packets = currentFragment.frames;
				media.lastTimecode = nextFragment.startTime;
				media.timescaleAdjust = 1;
				media.playReadySampleData = currentFragment.playReadySampleData;
				// Collected encryption sample data is flushed before it is written into the
				// header.
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();

				media.startTimecode = currentFragment.startTime;
				media.duration = currentFragment.duration;
				media.tfhdFlags = 0x00000020;		// Default Sample Flags Present
				media.tfhdDefaultSampleFlags = 0;

				media.readAheadDurations = new long[this.smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[this.smoothStreamingPacketizer.readAheadSize];

				// The header describes the next readAheadSize fragments, and each of their start
				// times is also reported to the packetizer.
				for(int i=0; i<this.smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
					
					this.smoothStreamingPacketizer.addReadAheadTimecodeVideo(pendingFragments.get(i).startTime);
				}				
				
				// Sizes come first so the buffer fits exactly; each write call returns the next
				// offset, and the mdat header is given mdatSize, the byte count of the samples.
				int frgSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);
				
				byte[] outData = new byte[frgSize];
				int offset = 0;

				offset = MP4FragmentWriter.writeStartMOOF(outData, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomMFHD(outData, offset, writerContext, media);
				offset = MP4FragmentWriter.writeStartTRAF(outData, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomTFHD(outData, offset, writerContext, media);
				offset = MP4FragmentWriter.writeAtomTRUN(outData, offset, writerContext, media);
				offset = MP4FragmentWriter.writeAtomSDTP(outData, offset, writerContext, media);
				// The encryption track box is written only for fragments that carry sample data.
				if (media.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(outData, offset, writerContext, media);
				offset = MP4FragmentWriter.writeAtomUUID(outData, offset, writerContext, media);
				offset = MP4FragmentWriter.writeStopTRAF(outData, offset, writerContext);
				offset = MP4FragmentWriter.writeStopMOOF(outData, offset, writerContext);
				offset = MP4FragmentWriter.writeStartMDAT(outData, offset, writerContext);
				offset = MP4FragmentWriter.writeStopMDAT(outData, offset, writerContext, mdatSize);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(outData, 0, outData.length));

				fragmentHeaders.put(new Long(currentFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.concat("", 947/164), e);
			}
		}

		return fragmentHeaders;
	}

	/**
	 * Same flow as the video version, but the track fragment header gets no default sample flags.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> createAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > this.smoothStreamingPacketizer.readAheadSize)
		{
			if (this.mediaInfoAudio.getAudioBitrate() <= 0)
			{
				// calculate Audio bitrate and update manifest

				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.concat("", 17*23) + this.smoothStreamingPacketizer.getContextStr() + Base64.indexOf(49*11, "") + bitrate);
					this.mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment currentFragment = pendingFragments.remove(0);
				SmoothStreamingPendingFragment nextFragment = pendingFragments.get(0);

				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				
				media.packets = currentFragment.frames;
				media.lastTimecode = nextFragment.startTime;
				media.timescaleAdjust = 1;
				media.playReadySampleData = currentFragment.playReadySampleData;
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();

				media.startTimecode = currentFragment.startTime;
				media.duration = currentFragment.duration;

				media.readAheadDurations = new long[this.smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[this.smoothStreamingPacketizer.readAheadSize];

				for(int i=0; i<this.smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
					
					this.smoothStreamingPacketizer.addReadAheadTimecodeAudio(pendingFragments.get(i).startTime);
				}				
				
				int frgSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);
				
				byte[] outData = new byte[frgSize];
				int offset = 0;

				offset = MP4FragmentWriter.writeStartMOOF(outData, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomMFHD(outData, offset, writerContext, media);
				offset = MP4FragmentWriter.writeStartTRAF(outData, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomTFHD(outData, offset, writerContext, media);
				offset = MP4FragmentWriter.writeAtomTRUN(outData, offset, writerContext, media);
				offset = MP4FragmentWriter.writeAtomSDTP(outData, offset, writerContext, media);
				if (media.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(outData, offset, writerContext, media);
				offset = MP4FragmentWriter.writeAtomUUID(outData, offset, writerContext, media);
				
				offset = MP4FragmentWriter.writeStopTRAF(outData, offset, writerContext);
				offset = MP4FragmentWriter.writeStopMOOF(outData, offset, writerContext);
				offset = MP4FragmentWriter.writeStartMDAT(outData, offset, writerContext);
				offset = MP4FragmentWriter.writeStopMDAT(outData, offset, writerContext, mdatSize);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(outData, 0, outData.length));

				fragmentHeaders.put(new Long(currentFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.concat("", 1148/186), e);
			}
		}

		return fragmentHeaders;
	}

	/**
	 * Same queue rule as the audio and video versions, except the payload string is written inside
	 * the buffer as the mdat body; a null payload becomes empty.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> createDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > this.smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment currentFragment = pendingFragments.remove(0);

				String dataPayload = currentFragment.dataPayload;
				if (dataPayload == null)
					dataPayload = "";

				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				
				
				media.timescaleAdjust = 1;

				media.startTimecode = currentFragment.startTime;
				media.duration = currentFragment.duration;

				media.readAheadDurations = new long[this.smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[this.smoothStreamingPacketizer.readAheadSize];

				for(int i=0; i<this.smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				// Converted with the platform default charset; the byte count, not the character
				// count, sizes the mdat.
				byte[] payloadBytes = dataPayload.getBytes();
				int mdatSize = payloadBytes.length;
				// The text-track header size plus the payload, so the buffer holds the whole
				// fragment.
				int frgSize = MP4TextTrackFragmentWriter.getFragmentSize(media)+mdatSize;
				
				byte[] outData = new byte[frgSize];
				int offset = 0;

				offset = MP4TextTrackFragmentWriter.writeStartMOOF(outData, offset, writerContext);
				offset = MP4TextTrackFragmentWriter.writeAtomMFHD(outData, offset, writerContext, media);
				offset = MP4TextTrackFragmentWriter.writeStartTRAF(outData, offset, writerContext);
				offset = MP4TextTrackFragmentWriter.writeAtomTFHD(outData, offset, writerContext, media);
				offset = MP4TextTrackFragmentWriter.writeAtomTRUN(outData, offset, writerContext, media);
				offset = MP4TextTrackFragmentWriter.writeAtomSDTP(outData, offset, writerContext, media);
				offset = MP4TextTrackFragmentWriter.writeAtomUUID(outData, offset, writerContext, media);
				offset = MP4TextTrackFragmentWriter.writeStopTRAF(outData, offset, writerContext);
				offset = MP4TextTrackFragmentWriter.writeStopMOOF(outData, offset, writerContext);
				offset = MP4TextTrackFragmentWriter.writeStartMDAT(outData, offset, writerContext);
				MP4TextTrackFragmentWriter.writeStopMDAT(outData, offset, writerContext, mdatSize);
				// copy the payload into the mdat
				System.arraycopy(payloadBytes, 0, outData, offset, payloadBytes.length);
				
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(outData, 0, outData.length));

				fragmentHeaders.put(new Long(currentFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.concat("", 83-16), e);
			}
		}

		return fragmentHeaders;
	}
	
	/**
	 * Asks the data-track handler for the payload at time t, queues a data fragment that starts at
	 * t and lasts one event period, and hands the packetizer every data fragment whose read-ahead
	 * is now complete. Without a handler it does nothing.
	 */
	public void performDataTrackCallbacks(long t)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = this.smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;
		
		String dataPayload = dataTrackHandler.getTrackData(t);
		// Event period in ticks; for example, 2000 ms gives 20,000,000.
		long fd = this.smoothStreamingPacketizer.dataEventFrequency*10000;
		SmoothStreamingPendingDataFragment pendingFragment = new SmoothStreamingPendingDataFragment();
		pendingFragment.startTime = t*10000L;
		pendingFragment.duration = fd;
		pendingFragment.dataPayload = dataPayload;
		this.pendingDataFragments.add(pendingFragment);

		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = createDataFragmentHeaders(this.pendingDataFragments);
		for (Long timecode : fragmentHeaders.keySet())
		{
			SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(timecode);
			// Each data fragment is added with the fixed event period as its duration.
			this.smoothStreamingPacketizer.addDataFragment(timecode, fd, fragmentHeader);
		}
		fragmentHeaders.clear();
	}
}
