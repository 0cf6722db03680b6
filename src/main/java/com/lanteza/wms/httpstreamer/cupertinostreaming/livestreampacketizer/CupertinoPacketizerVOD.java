/*
 * Packetizes a list of FLV-style AMF packets into one streaming chunk, either as an MPEG-TS stream
 * or, for audio-only renditions, as raw audio bytes. fillChunk picks the mode from the codecs and
 * packetizeAllStreamsAsTS. The audio-only paths write optional ID3 prefix data and an audio ID3
 * tag header, then buffer frame payloads into 4096-byte blocks. The TS path resets timing state
 * and writes a PAT/PMT block, then feeds each packet through handleAMFPacket, which groups audio
 * frames into PES packets and wraps each video frame; flushAudioAndEcm then writes leftover audio,
 * suffix data and ECM packets. Timing, continuity counters and the AAC config live in fields that
 * persist between calls and are changed without locking, so calls on one instance must run one
 * after another.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamPIDContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameResult;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamWaitingAudio;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketizerVOD
{
	/**
	 * Transport stream PIDs passed to fillPMT and set on each PES context; the setters affect
	 * every later PAT/PMT and PES.
	 */
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	private int ecmPID = 0x200;
	/**
	 * Counter passed to fillPAT and fillPMT. It is incremented after each PAT/PMT block and set
	 * back to 0 by resetState when counters are reset.
	 */
	private long patPmtCounter = 0;
	/**
	 * Last AAC codec config decoded from a config packet. It is kept across chunks and shared by
	 * the TS and AAC audio-only paths; AAC frames are skipped until it is set.
	 */
	private AACFrame aacCodecConfig = null;
	
	/**
	 * Added to PTS, DTS and PCR when addTSOffset is on. Timestamps here are 90 kHz ticks (video
	 * CTS in milliseconds is multiplied by 90), so this is 10 seconds.
	 */
	public static final long TC_OFFSET = 900000L;
	/**
	 * Size of each raw audio block handed to the chunk in the audio-only paths, 4096 bytes.
	 */
	public static final int MP3BLOCKSIZE = 0x1000;

	/**
	 * Timecodes of the latest audio PES and video frame, -1 until seen in the current chunk.
	 * computePcr derives the PCR from them, and lastPcr keeps it from going backwards.
	 */
	private long audioTimecode = -1;
	private long videoTimecode = -1;
	private long lastPcr = -1;

	/**
	 * Audio frames collected until enough are waiting for one PES; it is reused and cleared after
	 * each write.
	 */
	private CupertinoTransportStreamWaitingAudio waitingAudio = new CupertinoTransportStreamWaitingAudio();
	
	/**
	 * When false, handleAMFPacket drops audio packets in the TS path; the audio-only paths ignore
	 * it.
	 */
	private boolean sendAudio = true;
	/**
	 * Frames per audio PES group in the TS path; fillChunk divides by it, so it must not be 0.
	 */
	private int audioGroupCount = 3;
	private boolean forceH264BaselineProfile = false;
	/**
	 * Copied into the video PID context for each frame; audio, data and ECM PES always use false.
	 */
	private boolean alwaysSendZeroPacketLen = false;
	private boolean enableDataEvents = true;
	/**
	 * When true, resetState zeroes patPmtCounter and the video, audio and data continuity counters
	 * at each TS chunk, even without a new encryptor segment.
	 */
	private boolean onChunkStartResetCounter = true;
	/**
	 * When true, audio-only renditions also go through the TS path instead of the raw audio
	 * layouts.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	/**
	 * In the audio-only paths only the ID3 tag header uses the offset, and only for audio-only
	 * renditions.
	 */
	private boolean addTSOffset = false;
	
	// block buffer used for audio-only chunks
	private byte[] pendingBuffer = null;
	/**
	 * Bytes used in pendingBuffer. pendingBuffer is null outside a start/flush pair, so the append
	 * methods must run between them.
	 */
	private int pendingLength = 0;

	/**
	 * Index of the PAT/PMT block in the current chunk, recorded by writePatPmt so that ECM packets
	 * can be inserted right after it; -1 until the first one is written.
	 */
	private int pmtBlockIndex = -1;
	
	/**
	 * Holds the H.264/H.265 codec config parts decoded from config packets, plus the per-frame
	 * options and encryptor set before each prepareVideoFrame call.
	 */
	private CupertinoTransportStreamVideoFrameContext videoFrameContext = new CupertinoTransportStreamVideoFrameContext();
	
	/**
	 * One context per PID carries PTS/DTS/PCR and continuity state into tsWrap; each context is
	 * reused for every PES on its PID.
	 */
	private CupertinoTransportStreamPIDContext videoPIDContext = new CupertinoTransportStreamPIDContext(); 
	private CupertinoTransportStreamPIDContext audioPIDContext = new CupertinoTransportStreamPIDContext(); 
	private CupertinoTransportStreamPIDContext dataPIDContext = new CupertinoTransportStreamPIDContext(); 
	private CupertinoTransportStreamPIDContext ecmPIDContext = new CupertinoTransportStreamPIDContext(); 
	
	/**
	 * Does nothing; all state comes from field initializers and setters.
	 */
	public void init()
	{
	}
	
	/**
	 * Builds two 188-byte TS packets, PAT then PMT, in one buffer and adds them as a single block.
	 * The data PID is listed only when data events are enabled (-1 otherwise), and the codec ids
	 * are mapped to stream types for the PMT. The returned block index is kept in pmtBlockIndex
	 * because flushAudioAndEcm inserts ECM blocks after it.
	 */
	private final void writePatPmt(IHTTPStreamerCupertinoIndex cupertinoIndex, LiveStreamPacketizerCupertinoChunk chunk, int videoCodec, int audioCodec, ICupertinoEncryptor cupertinoEncryptor)
	{
		byte[] buf = new byte[188*2];
		int p = 0;

		boolean useSampleEncryption = cupertinoEncryptor != null && cupertinoEncryptor.isSampleEncryptor();

		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
		
		TransportStreamUtils.fillPAT(buf, p, patPmtCounter);
		p += 188;
		TransportStreamUtils.fillPMT(buf, p, patPmtCounter, false, videoPID, audioPID, enableDataEvents?dataPID:-1, ecmPID, videoStreamType, audioStreamType, cupertinoIndex.getCodecInfoVideo(), cupertinoIndex.getCodecInfoAudio(), cupertinoEncryptor);
		p += 188;
		
		pmtBlockIndex = chunk.addBlock(buf, 0, buf.length);
		
		patPmtCounter++;
	}

	/**
	 * Picks the earlier of the audio and video timecodes, or whichever one is known, then clamps
	 * the result so it never drops below the previous PCR or below 0. Example: audio 9000 and
	 * video 8000 give 8000; if video then reads 7500 while audio is still 9000, the min is 7500
	 * and the result stays 8000.
	 */
	private final long computePcr()
	{
		long pcr = -1;
		if (audioTimecode >= 0 && videoTimecode >= 0)
			pcr = Math.min(audioTimecode, videoTimecode);
		else if (audioTimecode >= 0)
			pcr = audioTimecode;
		else if (videoTimecode >= 0)
			pcr = videoTimecode;
		if (lastPcr != -1 && pcr < lastPcr)
			pcr = lastPcr;
		if (pcr < 0)
			pcr = 0;
		lastPcr = pcr;
		return pcr;
	}

	/**
	 * Wraps the waiting audio frames into one audio PES. PTS is the first frame's timecode, there
	 * is no DTS, and a PCR is carried only if sendPCR is set. Both callers pass false, so the PCR
	 * comes from video PES only.
	 */
	private final void writeAudioPes(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTransportStreamWaitingAudio waitingAudio, long timecode90, boolean sendPCR, ICupertinoEncryptor cupertinoEncryptor)
	{
		audioPIDContext.sendZeroLengthPES = false;
		audioPIDContext.pts = waitingAudio.timecode + (addTSOffset?TC_OFFSET:0);
		audioPIDContext.dts = -1;
		audioPIDContext.pcr = sendPCR?timecode90 + (addTSOffset?TC_OFFSET:0):-1;
		audioPIDContext.pid = audioPID;
		audioPIDContext.streamId = -64;
		audioPIDContext.signalSyncFrame = true;
		
		// With any encryptor, the PID context is set up for encryption and the grouped fragments
		// are passed to encryptAudioFrames before wrapping. This is in addition to the per-frame
		// sample encryption done when frames are queued.
		if (cupertinoEncryptor != null)
		{
			cupertinoEncryptor.setupPIDContextForEncryption(audioPIDContext, IVHost.CONTENTTYPE_AUDIO);
			cupertinoEncryptor.encryptAudioFrames(waitingAudio.codec, audioPIDContext.pts, this.waitingAudio.fragments);
		}
		
		// tsWrap may return null, in which case nothing is added.
		byte[] buf = CupertinoTransportStreamUtils.tsWrap(audioPIDContext, waitingAudio.fragments, waitingAudio.size);
		if (buf != null)
			chunk.addBlock(buf, 0, buf.length);
	}

	/**
	 * Turns one packet into TS output in the current chunk. Data packets become an ID3 data PES
	 * when the listener fills frames. Audio frames are queued and written as a PES once
	 * audioFramesPerAudioPES have gathered. Each video frame becomes its own PES. timecode is in
	 * 90 kHz ticks. Packets under 2 bytes are ignored, and every path returns dataAdded, which
	 * stays 0.
	 */
	public int handleAMFPacket(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, CupertinoStreamingRendition cupertinoRendition, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket packet, long timecode, int videoCodec, int audioCodec, int audioFramesPerAudioPES, ICupertinoEncryptor cupertinoEncryptor)
	{
		int dataAdded = 0;

		if (packet.getSize() >= 2)
		{
			int packetType = packet.getType();
			int packetFirstByte = packet.getFirstByte();
			int packetSecondByte = packet.getSecondByte();

			// check to see if we should send data
			if ((packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3) && enableDataEvents)
			{
				ID3Frames id3frames = new ID3Frames();
				// The listener fills id3frames for this data packet; an empty result writes
				// nothing.
				appContext.notifyVODListenerOnFillChunkDataPacket(cupertinoIndex, cupertinoIndexItem, chunk, cupertinoRendition, packet, id3frames);
				if (id3frames.getSize() > 0)
				{
					writeDataPes(chunk, timecode, id3frames, cupertinoEncryptor);
				}
			}

			if (packetType == IVHost.CONTENTTYPE_AUDIO)
			{
				// Returns before queuing, so no audio reaches the chunk; data events above were
				// already handled.
				if (!sendAudio)
					return dataAdded;

				byte[] audioBuf = packet.getData();
				int audioSize = packet.getSize();

				int flvAudioCodec = FLVUtils.getAudioCodec(packetFirstByte);

				// For codec 10 the second byte separates config from frame. A value of 0 carries
				// the codec config, which is decoded from byte 2 on; any other value besides 1 is
				// dropped; only 1 falls through as a frame.
				if (flvAudioCodec == 10 && packetSecondByte != 1)
				{
					if (packetSecondByte == 0)
						aacCodecConfig = AACUtils.decodeAACCodecConfig(audioBuf, 2);
					return dataAdded;
				}

				// Only codecs 10, 2 and 1 are packetized, and codec 10 frames are skipped until a
				// config has been seen; other codecs are dropped.
				if ((flvAudioCodec == 10 || flvAudioCodec == 2 || flvAudioCodec == 1)
						&& (flvAudioCodec != 10 || aacCodecConfig != null))
				{
					int offsetAudioData = 0;
					int audioDataSize = 0;
					byte[] audioData = null;
					if (flvAudioCodec == 10)
					{
						// The header length field covers the 7 header bytes plus the payload
						// without its 2-byte prefix, so a 300-byte packet gives 298 + 7 = 305.
						aacCodecConfig.setSize(audioSize - 2 + 7);
						byte[] header = new byte[7];
						AACUtils.frameToDTSBuffer(aacCodecConfig, header, 0);
						offsetAudioData = 2;
						audioDataSize = audioSize - offsetAudioData;
						audioData = audioBuf;
						// Sample encryption may return a new array, in which case offset and size
						// are reset to cover all of it; a null result keeps the clear payload.
						if (cupertinoEncryptor != null && cupertinoEncryptor.isSampleEncryptor())
						{
							byte[] encData = cupertinoEncryptor.encryptAudioFrame(flvAudioCodec, audioBuf, offsetAudioData, audioDataSize, header.length);
							if (encData != null)
							{
								audioData = encData;
								offsetAudioData = 0;
								audioDataSize = audioData.length;
							}
						}
						// Header and payload are queued as two fragments, header first; size
						// tracks the total bytes later passed to tsWrap.
						waitingAudio.fragments.add(new PacketFragment(header, 0, header.length));
						waitingAudio.size += header.length;
						waitingAudio.fragments.add(new PacketFragment(audioData, offsetAudioData, audioDataSize));
						waitingAudio.size += audioDataSize;
						waitingAudio.codec = flvAudioCodec;
					}
					else if (flvAudioCodec == 2 || flvAudioCodec == 1)
					{
						// Codecs 2 and 1 drop only the single leading byte and get no added
						// header.
						offsetAudioData = 1;
						audioDataSize = audioSize - offsetAudioData;
						audioData = audioBuf;
						if (cupertinoEncryptor != null && cupertinoEncryptor.isSampleEncryptor())
						{
							byte[] encData = cupertinoEncryptor.encryptAudioFrame(flvAudioCodec, audioBuf, offsetAudioData, audioDataSize, 0);
							if (encData != null)
							{
								audioData = encData;
								offsetAudioData = 0;
								audioDataSize = audioData.length;
							}
						}
						waitingAudio.fragments.add(new PacketFragment(audioData, offsetAudioData, audioDataSize));
						waitingAudio.size += audioDataSize;
						waitingAudio.codec = flvAudioCodec;
					}

					waitingAudio.count++;

					// The PES PTS comes from the first queued frame; lastTimecode is kept for the
					// end-of-chunk flush.
					if (waitingAudio.timecode == -1)
						waitingAudio.timecode = timecode;
					waitingAudio.lastTimecode = timecode;

					// Example: with a threshold of 3, the first two frames return here and the
					// third writes a PES stamped with the first frame's timecode.
					if (waitingAudio.count < audioFramesPerAudioPES)
					{
						return dataAdded;
					}
					else
					{
						// audioTimecode feeds computePcr for the next video frame.
						audioTimecode = waitingAudio.timecode;
						writeAudioPes(chunk, waitingAudio, timecode, false, cupertinoEncryptor);
						waitingAudio.clear();
					}
				}
			}
			else if (packetType == IVHost.CONTENTTYPE_VIDEO)
			{
				// Set for every video packet, including configs and invalid codecs, before any PCR
				// is computed.
				videoTimecode = timecode;

				int flvVideoCodec = FLVUtils.getVideoCodec(packetFirstByte);

				byte[] videoBuf = packet.getData();
				int videoSize = packet.getSize();
				if (LiveStreamPacketizerCupertinoUtils.isValidVideoCodec(flvVideoCodec))
				{
					// Config packets update the stored parameter sets but still go through
					// prepareVideoFrame below; a PES results only if it returns fragments.
					if (FLVUtils.isVideoCodecConfig(packet))
					{
						switch (flvVideoCodec)
						{
							// Codec 7 uses the AVCC parser and codec 12 the HVCC one, both
							// starting after the first 5 bytes; other valid codecs keep the
							// previous config.
							case 7:
								videoFrameContext.h264CodecConfigPart = H264Utils.breakApartAVCC(videoBuf, 5, videoSize-5);
								videoFrameContext.h26xCodecConfigInfo = H264Utils.decodeAVCC(videoBuf, 5, videoSize-5);
								break;
							case 12:
								videoFrameContext.h265CodecConfigPart = H265Utils.breakApartHVCC(videoBuf, 5, videoSize-5);
								videoFrameContext.h26xCodecConfigInfo = H265Utils.decodeHVCC(videoBuf, 5, videoSize-5);
								break;
						}
					}

					// CTS is in milliseconds and converted to 90 kHz ticks. With timecode 90000
					// and CTS 40, PTS is 90000 + 3600 = 93600, while DTS stays 90000.
					int cts = FLVUtils.getVideoTimecodeOffset(videoBuf);

					long dts = timecode;
					long pts = cts == 0?dts:timecode + (cts * 90);

					boolean videoKeyframe = FLVUtils.isVideoKeyFrame(packet);

					videoFrameContext.forceH264BaselineProfile = forceH264BaselineProfile;
					videoFrameContext.encryptor = cupertinoEncryptor;
					
					CupertinoTransportStreamVideoFrameResult result = CupertinoTransportStreamUtils.prepareVideoFrame(videoFrameContext, packet);
					// No PES is written when preparation yields null or no fragments.
					if (result != null && result.fragCount > 0)
					{
						videoPIDContext.sendZeroLengthPES = alwaysSendZeroPacketLen;
						videoPIDContext.pts = pts + (addTSOffset?TC_OFFSET:0);
						videoPIDContext.dts = dts + (addTSOffset?TC_OFFSET:0);
						// Every video PES carries a PCR derived from the latest audio and video
						// timecodes.
						videoPIDContext.pcr = computePcr() + (addTSOffset?TC_OFFSET:0);
						videoPIDContext.pid = videoPID;
						videoPIDContext.streamId = -32;
						videoPIDContext.signalSyncFrame = videoKeyframe;

						// Encryption may change fragment lengths, so fragSize is summed again
						// before wrapping.
						if (videoFrameContext.encryptor != null)
						{
							videoFrameContext.encryptor.encryptVideoFrame(flvVideoCodec, videoPIDContext.pts, videoPIDContext.dts, result.pendingFragments);
							
							result.fragSize = 0;
							for (PacketFragment pendingFragment : result.pendingFragments)
							{
								result.fragSize += pendingFragment.getLen();
							}
						}

						if (cupertinoEncryptor != null)
							cupertinoEncryptor.setupPIDContextForEncryption(videoPIDContext, IVHost.CONTENTTYPE_VIDEO);
						
						byte[] pesVideo = CupertinoTransportStreamUtils.tsWrap(videoPIDContext, result.pendingFragments, result.fragSize);
						if (pesVideo != null)
							chunk.addBlock(pesVideo, 0, pesVideo.length);
					}
				}
			}
		}
		return dataAdded;
	}
	
	/**
	 * Called at the start of every TS chunk so PCR derivation starts fresh. patPmtCounter and the
	 * video, audio and data continuity counters are reset only for a new encryptor segment or when
	 * onChunkStartResetCounter is set; ECM continuity is left as is.
	 */
	private final void resetState(LiveStreamPacketizerCupertinoChunk chunk, boolean startNewEncryptorSegment)
	{
		audioTimecode = -1;
		videoTimecode = -1;
		lastPcr = -1;

		if (startNewEncryptorSegment || onChunkStartResetCounter)
		{
			patPmtCounter = 0;
			
			videoPIDContext.resetContinuity();
			audioPIDContext.resetContinuity();
			dataPIDContext.resetContinuity();
		}
	}

	/**
	 * Runs after the last packet of a TS chunk. It writes any audio frames still queued below the
	 * group threshold, then the suffix ID3 data, then ECM packets. timecode is the last packet's
	 * timecode; it is -1 when the chunk had no packets, and that suppresses the suffix data.
	 */
	private final void flushAudioAndEcm(LiveStreamPacketizerCupertinoChunk chunk, int videoCodec, int audioCodec, long timecode, ID3Frames dataFrames, CupertinoStreamingRendition cupertinoRendition, ICupertinoEncryptor cupertinoEncryptor)
	{
		if (!waitingAudio.isEmpty())
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.concat("", 39 + 7) + waitingAudio.size());
			
			// Leftover frames get one PES stamped with the first queued frame's timecode.
			audioTimecode = waitingAudio.timecode;
			writeAudioPes(chunk, waitingAudio, waitingAudio.lastTimecode, false, cupertinoEncryptor);
			waitingAudio.clear();
		}

		if (!cupertinoRendition.isKeyFrameOnly() && enableDataEvents && timecode >= 0)
		{
			if (!dataFrames.isEmpty())
				writeDataPes(chunk, timecode, dataFrames, cupertinoEncryptor);
		}
		
		if (cupertinoEncryptor != null)
		{
			// ECM packets are inserted right after the PAT/PMT block of the chunk
			ecmPIDContext.isMediaData = false;
			ecmPIDContext.sendZeroLengthPES = false;
			
			ecmPIDContext.pts = -1;
			ecmPIDContext.dts = -1;
			ecmPIDContext.pcr = -1;
			ecmPIDContext.pid = ecmPID;
			ecmPIDContext.streamId = -16;
			ecmPIDContext.signalSyncFrame = true;
			ecmPIDContext.signalDiscontinuity = false;
			
			// A null result inserts nothing.
			List<PacketFragment> ecmFragments = cupertinoEncryptor.getECMPESBytes(ecmPIDContext, videoPID, audioPID, dataPID, ecmPID);
			if (ecmFragments != null)
			{
				if(pmtBlockIndex >= 0)
				{
					// Each ECM fragment is wrapped on its own and inserted one slot further along.
					// They therefore land in order directly behind the PAT/PMT block, even though
					// media blocks already follow it. Example: a PAT/PMT block at 0 puts three ECM
					// blocks at 1, 2 and 3.
					int pmtNdx = pmtBlockIndex;
					List<PacketFragment> pesFragments = new ArrayList<PacketFragment>();
					for(PacketFragment pesFragment : ecmFragments)
					{
						pesFragments.add(pesFragment);
						byte[] buf = CupertinoTransportStreamUtils.tsWrap(ecmPIDContext, pesFragments, pesFragment.getLen());
						pmtNdx++;
						chunk.insertBlock(pmtNdx, buf, 0, buf.length);
						pesFragments.clear();
					}
				}
				else
				{
					// Without a recorded PAT/PMT block there is no insertion point, so only a
					// warning is logged.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.indexOf(53 * 57, ""));
				}
			}
		}
	}

	/**
	 * Counts audio packets that are not codec configs. fillChunk uses the same test to count
	 * processed audio, so the group sizes line up with the packets it counts.
	 */
	private final int countAudioPackets(List<CupertinoPacketHolder> packets)
	{
		int audioCount = 0;

		int start = 0;
		int stop = packets.size();

		for (int n = start; n < stop; n++)
		{
			CupertinoPacketHolder packetHolder = packets.get(n);
			AMFPacket packet = packetHolder.getPacket();
			int packetType = packet.getType();

			if (packetType == IVHost.CONTENTTYPE_AUDIO && !FLVUtils.isAudioCodecConfig(packet))
				audioCount++;
		}
		return audioCount;
	}

	/**
	 * Fills one chunk from its packets. With packetizeAllStreamsAsTS off and no video (-1), audio
	 * codec 2, 10 or 1 selects a raw audio-only layout; any other combination produces MPEG-TS.
	 * Each holder's timecode90 is the 90 kHz time used for all stamps. Prefix and suffix ID3
	 * frames are written only when data events are enabled.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, CupertinoStreamingRendition cupertinoRendition, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames chunkPrefixDataFrames, ID3Frames chunkSuffixDataFrames, ICupertinoEncryptor cupertinoEncryptor, boolean startNewEncryptorSegment)
	{
		boolean forceNewEncryptedKey = cupertinoEncryptor != null?cupertinoEncryptor.isSampleEncryptor():false;
		if (!packetizeAllStreamsAsTS && audioCodec == 2 && videoCodec == -1)
		{
			// audioOnly MP3
			boolean sendMP3DataFrames = true;
			int audioFrameCount = 0;
			// The buffer must be started before any append and flushed at the end, or the last
			// partial block never reaches the chunk.
			startRawAudioBuffer(chunk);
			for (CupertinoPacketHolder packetHolder : packets)
			{
				// On the first packet only, the prefix data and the audio ID3 tag header go in
				// ahead of any audio, stamped with that packet's timecode; with no packets,
				// neither is written.
				if (sendMP3DataFrames)
				{
					sendMP3DataFrames = false;
					if (enableDataEvents && !chunkPrefixDataFrames.isEmpty())
					{
						byte[] data = chunkPrefixDataFrames.serialize(true, true, 0);
						chunk.addBlock(data, 0, data.length);
					}
					byte[] buf = CupertinoTransportStreamUtils.getAudioID3TagHeader(packetHolder.getTimecode90() + ((addTSOffset && cupertinoRendition.isAudioOnly())?TC_OFFSET:0), cupertinoIndex.getAudioCodec(), cupertinoIndex.getCodecInfoAudio(), cupertinoEncryptor);
					chunk.addBlock(buf, 0, buf.length);
				}

				writeRawAudioPacket(appContext, cupertinoIndex, cupertinoIndexItem, cupertinoRendition, chunk, packetHolder.getPacket(), packetHolder.getTimecode90(), cupertinoEncryptor);

				audioFrameCount++;
			}
			// Adds the final partial block; the suffix data must follow it to stay after the
			// audio.
			flushRawAudioBuffer(chunk);

			if (enableDataEvents)
			{
				if (!chunkSuffixDataFrames.isEmpty())
				{
					byte[] data = chunkSuffixDataFrames.serialize(true, true, 0);
					chunk.addBlock(data, 0, data.length);
				}
			}
		}
		else if (!packetizeAllStreamsAsTS && audioCodec == 10 && videoCodec == -1)
		{
			// audioOnly AAC
			boolean sendHeaders = true;
			int audioFrameCount = 0;
			startAltAudioBuffer(chunk);
			for (CupertinoPacketHolder packetHolder : packets)
			{
				if (sendHeaders)
				{
					sendHeaders = false;
					if (enableDataEvents && !chunkPrefixDataFrames.isEmpty())
					{
						byte[] data = chunkPrefixDataFrames.serialize(true, true, 0);
						chunk.addBlock(data, 0, data.length);
					}
					byte[] buf = CupertinoTransportStreamUtils.getAudioID3TagHeader(packetHolder.getTimecode90() + ((addTSOffset && cupertinoRendition.isAudioOnly())?TC_OFFSET:0), cupertinoIndex.getAudioCodec(), cupertinoIndex.getCodecInfoAudio(), cupertinoEncryptor);
					chunk.addBlock(buf, 0, buf.length);
				}

				// Data events from the listener go through the same block buffer as the audio, so
				// they keep their packet order.
				writeAacAudioPacket(appContext, cupertinoIndex, cupertinoIndexItem, cupertinoRendition, chunk, packetHolder.getPacket(), packetHolder.getTimecode90(), cupertinoEncryptor);

				audioFrameCount++;
			}
			flushAltAudioBuffer(chunk);

			if (enableDataEvents)
			{
				if (!chunkSuffixDataFrames.isEmpty())
				{
					byte[] data = chunkSuffixDataFrames.serialize(true, true, 0);
					chunk.addBlock(data, 0, data.length);
				}
			}
		}
		else if (!packetizeAllStreamsAsTS && audioCodec == 1 && videoCodec == -1)
		{
			// audioOnly, raw frames of audio codec 1
			boolean sendHeaders = true;
			int audioFrameCount = 0;
			startAacAudioBuffer(chunk);
			for (CupertinoPacketHolder packetHolder : packets)
			{
				if (sendHeaders)
				{
					sendHeaders = false;
					if (enableDataEvents && !chunkPrefixDataFrames.isEmpty())
					{
						byte[] data = chunkPrefixDataFrames.serialize(true, true, 0);
						chunk.addBlock(data, 0, data.length);
					}
					byte[] buf = CupertinoTransportStreamUtils.getAudioID3TagHeader(packetHolder.getTimecode90() + ((addTSOffset && cupertinoRendition.isAudioOnly())?TC_OFFSET:0), cupertinoIndex.getAudioCodec(), cupertinoIndex.getCodecInfoAudio(), cupertinoEncryptor);
					chunk.addBlock(buf, 0, buf.length);
				}

				// Each payload may be sample-encrypted before being buffered.
				writeEncryptedRawAudioPacket(appContext, cupertinoIndex, cupertinoIndexItem, cupertinoRendition, chunk, packetHolder.getPacket(), packetHolder.getTimecode90(), cupertinoEncryptor);

				audioFrameCount++;
			}
			flushAacAudioBuffer(chunk);

			if (enableDataEvents)
			{
				if (!chunkSuffixDataFrames.isEmpty())
				{
					byte[] data = chunkSuffixDataFrames.serialize(true, true, 0);
					chunk.addBlock(data, 0, data.length);
				}
			}
		}
		else
		{
			// In the TS path, timing is reset for every chunk before the PAT/PMT is written.
			resetState(chunk, startNewEncryptorSegment);
			
			int audioPacketCount = countAudioPackets(packets);

			// Splits the chunk's audio into audioGroupSize full groups of audioGroupCount frames
			// plus a remainder, and the remainder is folded into the last group. Example: 10
			// frames in groups of 3 give PES sizes 3, 3 and 4; 2 frames give one group of 2.
			int audioGroupSize = audioPacketCount / audioGroupCount;
			int lastAudioGroupSize = audioPacketCount % audioGroupCount;
			boolean isFirstPacket = true;
			int audioPacketsProcessed = 0;

			int start = 0;
			int stop = packets.size();

			int packetCount = 0;
			
			long lastTimecode90 = -1;

			for (int n = start; n < stop; n++)
			{
				CupertinoPacketHolder packetHolder = packets.get(n);
				AMFPacket packet = packetHolder.getPacket();
				int packetType = packet.getType();

				// Sets the threshold for the frame being queued now: audioGroupCount until the
				// last full group starts, then audioGroupCount plus the remainder. Tracing 10
				// frames in groups of 3: after 0 or 3 processed, 0+1 and 1+1 are below 3, so the
				// threshold is 3; after 6, 2+1 is not, so it is 4, and frames 7 to 10 form one
				// PES.
				int lastSubGroupSize = audioGroupCount + ((audioPacketsProcessed / audioGroupCount) + 1 < audioGroupSize ?0 : lastAudioGroupSize);

				// With fewer frames than one group, all the chunk's audio forms one PES of that
				// size.
				if (audioGroupSize <= 0)
					lastSubGroupSize = lastAudioGroupSize;

				// The PAT/PMT and prefix data are written once, before the first packet, so they
				// open the chunk.
				if (isFirstPacket)
				{
					isFirstPacket = false;
					
					writePatPmt(cupertinoIndex, chunk, videoCodec, audioCodec, cupertinoEncryptor);

					if (!cupertinoRendition.isKeyFrameOnly() && enableDataEvents && !chunkPrefixDataFrames.isEmpty())
					{
						writeDataPes(chunk, packetHolder.getTimecode90(), chunkPrefixDataFrames, cupertinoEncryptor);
					}
				}

				long prevTimecode90 = 0;
				if (packetType == IVHost.CONTENTTYPE_AUDIO)
					FLVUtils.isAudioCodecConfig(packet);
				else if (packetType == IVHost.CONTENTTYPE_VIDEO)
					FLVUtils.isVideoCodecConfig(packet);

				lastTimecode90 = packetHolder.getTimecode90();
				
				// The threshold is passed as audioFramesPerAudioPES.
				handleAMFPacket(appContext, cupertinoIndex, cupertinoIndexItem, cupertinoRendition, chunk, packetHolder.getPacket(), packetHolder.getTimecode90(), videoCodec, audioCodec, lastSubGroupSize, cupertinoEncryptor);
				
				packetCount++;

				// Counted after handling, so the threshold above reflects only frames from earlier
				// iterations.
				if (packetType == IVHost.CONTENTTYPE_AUDIO && !FLVUtils.isAudioCodecConfig(packet))
					audioPacketsProcessed++;
			}
			
			// Runs even with no packets; lastTimecode90 then stays -1.
			flushAudioAndEcm(chunk, videoCodec, audioCodec, lastTimecode90, chunkSuffixDataFrames, cupertinoRendition, cupertinoEncryptor);
		}
	}

	/**
	 * Serializes the ID3 frames into one data PES with its PTS at timecode90 and no DTS or PCR; a
	 * null serialization writes nothing.
	 */
	private final void writeDataPes(LiveStreamPacketizerCupertinoChunk chunk, long timecode90, ID3Frames dataFrames, ICupertinoEncryptor cupertinoEncryptor)
	{
		byte[] id3dataBuf = dataFrames.serialize(true, false, 0);
		
		if(id3dataBuf == null)
			return;
		
		List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
		pendingFragments.add(new PacketFragment(id3dataBuf, 0, id3dataBuf.length));
		
		dataPIDContext.sendZeroLengthPES = false;
		dataPIDContext.pts = timecode90 + (addTSOffset?TC_OFFSET:0);
		dataPIDContext.dts = -1;
		dataPIDContext.pcr = -1;
		dataPIDContext.pid = dataPID;
		dataPIDContext.streamId = -67;
		dataPIDContext.signalSyncFrame = true;
		
		if (cupertinoEncryptor != null)
			cupertinoEncryptor.setupPIDContextForEncryption(dataPIDContext, IVHost.CONTENTTYPE_DATA);
		
		byte[] buf = CupertinoTransportStreamUtils.tsWrap(dataPIDContext, pendingFragments, id3dataBuf.length);
		if (buf != null)
			chunk.addBlock(buf, 0, buf.length);
	}
	
	/**
	 * Starts a fresh 4096-byte buffer for the MP3 audio-only path; flushRawAudioBuffer ends it.
	 */
	private final void startRawAudioBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		pendingBuffer = new byte[MP3BLOCKSIZE];
		pendingLength = 0;
	}

	/**
	 * Adds the partial block if any bytes are pending, then drops the buffer; later appends need a
	 * new start.
	 */
	private final void flushRawAudioBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (pendingLength > 0)
			chunk.addBlock(pendingBuffer, 0, pendingLength);
		pendingBuffer = null;
		pendingLength = 0;
	}

	/**
	 * Copies len bytes from buf at p into pendingBuffer. Each full block goes to the chunk, and a
	 * new array is allocated instead of reusing the full one, so blocks already added are not
	 * overwritten. Example: with 4000 bytes pending, appending 300 copies 96, adds a 4096-byte
	 * block, then puts 204 in a new buffer. A len of 0 copies nothing.
	 */
	private final void appendRawAudio(LiveStreamPacketizerCupertinoChunk chunk, byte[] buf, int p, int len)
	{
		// copy into 4096 byte blocks, adding each block to the chunk once it is full
		int muxIndex = 0;
		do
		{
			int maxCount = len - muxIndex;
			if (maxCount > (pendingBuffer.length - pendingLength))
				maxCount = pendingBuffer.length - pendingLength;

			System.arraycopy(buf, p + muxIndex, pendingBuffer, pendingLength, maxCount);
			pendingLength += maxCount;
			muxIndex += maxCount;

			if (pendingLength >= pendingBuffer.length)
			{
				chunk.addBlock(pendingBuffer, 0, pendingLength);
				pendingBuffer = new byte[MP3BLOCKSIZE];
				pendingLength = 0;
			}
		}
		while (muxIndex < len);
	}
	
	/**
	 * Same block splitting as appendRawAudio, used by the codec 1 path.
	 */
	private final void appendRawAudioCopy(LiveStreamPacketizerCupertinoChunk chunk, byte[] buf, int p, int len)
	{
		// copy into 4096 byte blocks, adding each block to the chunk once it is full
		int muxIndex = 0;
		do
		{
			int maxCount = len - muxIndex;
			if (maxCount > (pendingBuffer.length - pendingLength))
				maxCount = pendingBuffer.length - pendingLength;

			System.arraycopy(buf, p + muxIndex, pendingBuffer, pendingLength, maxCount);
			pendingLength += maxCount;
			muxIndex += maxCount;

			if (pendingLength >= pendingBuffer.length)
			{
				chunk.addBlock(pendingBuffer, 0, pendingLength);
				pendingBuffer = new byte[MP3BLOCKSIZE];
				pendingLength = 0;
			}
		}
		while (muxIndex < len);
	}


	/**
	 * Appends the packet bytes after the first byte, whatever the packet type; packets under 2
	 * bytes are skipped.
	 */
	private final void writeRawAudioPacket(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, CupertinoStreamingRendition cupertinoRendition, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket packet, long timecode, ICupertinoEncryptor cupertinoEncryptor)
	{
		int packetSize = packet.getSize();
		if (packetSize < 2)
			return;

		byte[] buf = packet.getData();

		int muxOffset = 1;
		int muxLen = packetSize - muxOffset;

		appendRawAudio(chunk, buf, muxOffset, muxLen);
	}

	/**
	 * Like writeRawAudioPacket, but when the encryptor is a sample encryptor the payload is
	 * encrypted as codec 1; a null result keeps the clear bytes.
	 */
	private final void writeEncryptedRawAudioPacket(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, CupertinoStreamingRendition cupertinoRendition, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket packet, long timecode, ICupertinoEncryptor cupertinoEncryptor)
	{
		int packetSize = packet.getSize();
		if (packetSize < 2)
			return;

		byte[] buf = packet.getData();
		
		int muxOffset = 1;
		int muxLen = packetSize - muxOffset;

		if (cupertinoEncryptor != null && cupertinoEncryptor.isSampleEncryptor())
		{
			byte[] encData = cupertinoEncryptor.encryptAudioFrame(1, buf, muxOffset, muxLen, 0);
			if (encData != null)
			{
				buf = encData;
				muxOffset = 0;
				muxLen = buf.length;
			}
		}

		appendRawAudioCopy(chunk, buf, muxOffset, muxLen);
	}



	/**
	 * Starts the buffer for the codec 1 audio-only path.
	 */
	private final void startAacAudioBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		pendingBuffer = new byte[MP3BLOCKSIZE];
		pendingLength = 0;
	}

	/**
	 * Adds any partial block and drops the buffer at the end of the codec 1 path.
	 */
	private final void flushAacAudioBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (pendingLength > 0)
			chunk.addBlock(pendingBuffer, 0, pendingLength);
		pendingBuffer = null;
		pendingLength = 0;
	}
	
	/**
	 * Starts the buffer for the AAC audio-only path.
	 */
	private final void startAltAudioBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		pendingBuffer = new byte[MP3BLOCKSIZE];
		pendingLength = 0;
	}

	/**
	 * Adds any partial block and drops the buffer at the end of the AAC path.
	 */
	private final void flushAltAudioBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (pendingLength > 0)
			chunk.addBlock(pendingBuffer, 0, pendingLength);
		pendingBuffer = null;
		pendingLength = 0;
	}

	/**
	 * Same block splitting as appendRawAudio; it receives ID3 data as well as AAC headers and
	 * payloads.
	 */
	private final void appendAacAudio(LiveStreamPacketizerCupertinoChunk chunk, byte[] buf, int p, int len)
	{
		// copy into 4096 byte blocks, adding each block to the chunk once it is full
		int muxIndex = 0;
		do
		{
			int maxCount = len - muxIndex;
			if (maxCount > (pendingBuffer.length - pendingLength))
				maxCount = pendingBuffer.length - pendingLength;

			System.arraycopy(buf, p + muxIndex, pendingBuffer, pendingLength, maxCount);
			pendingLength += maxCount;
			muxIndex += maxCount;

			if (pendingLength >= pendingBuffer.length)
			{
				chunk.addBlock(pendingBuffer, 0, pendingLength);
				pendingBuffer = new byte[MP3BLOCKSIZE];
				pendingLength = 0;
			}
		}
		while (muxIndex < len);
	}

	/**
	 * Writes one packet for the AAC audio-only path. Data packets become serialized ID3 bytes in
	 * the audio buffer, the codec config is decoded and stored, and each AAC frame is written as a
	 * 7-byte header followed by its payload.
	 */
	private final void writeAacAudioPacket(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, CupertinoStreamingRendition cupertinoRendition, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket packet, long timecode, ICupertinoEncryptor cupertinoEncryptor)
	{
		int packetSize = packet.getSize();
		if (packetSize < 2)
			return;

		int packetType = packet.getType();
		int packetFirstByte = packet.getFirstByte();
		int packetSecondByte = packet.getSecondByte();
		
		// check to see if we should send data
		if (enableDataEvents && (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3))
		{
			ID3Frames id3frames = new ID3Frames();
			appContext.notifyVODListenerOnFillChunkDataPacket(cupertinoIndex, cupertinoIndexItem, chunk, cupertinoRendition, packet, id3frames);
			if (id3frames.getSize() > 0)
			{
				byte[] id3dataBuf = id3frames.serialize(true, false, 0);
				if (id3dataBuf != null)
					appendAacAudio(chunk, id3dataBuf, 0, id3dataBuf.length);
			}
		}

		if (packetType == IVHost.CONTENTTYPE_AUDIO)
		{
			byte[] buf = packet.getData();

			int audioSize = packet.getSize();

			int flvAudioCodec = FLVUtils.getAudioCodec(packetFirstByte);

			// Same config rule as in handleAMFPacket: only second byte 1 is a frame, and 0
			// replaces the stored config.
			if (flvAudioCodec == 10 && packetSecondByte != 1)
			{
				if (packetSecondByte == 0)
					aacCodecConfig = AACUtils.decodeAACCodecConfig(buf, 2);
				return;
			}

			if ((flvAudioCodec == 10 || flvAudioCodec == 2) && (flvAudioCodec != 10 || aacCodecConfig != null))
			{
				if (flvAudioCodec == 10)
				{
					// Same length rule as in handleAMFPacket: the payload without its 2-byte
					// prefix plus 7.
					aacCodecConfig.setSize(audioSize - 2 + 7);
					byte[] header = new byte[7];
					AACUtils.frameToDTSBuffer(aacCodecConfig, header, 0);
					int offsetAudioData = 2;
					int audioDataSize = audioSize - offsetAudioData;

					byte[] audioData = buf;
					if (cupertinoEncryptor != null && cupertinoEncryptor.isSampleEncryptor())
					{
						byte[] encData = cupertinoEncryptor.encryptAudioFrame(flvAudioCodec, buf, offsetAudioData, audioDataSize, header.length);
						if (encData != null)
						{
							audioData = encData;
							offsetAudioData = 0;
							audioDataSize = audioData.length;
						}
					}
					
					// The header goes before the payload; both pass through the block buffer, so
					// one frame may straddle two blocks.
					appendAacAudio(chunk, header, 0, header.length);
					appendAacAudio(chunk, audioData, offsetAudioData, audioDataSize);
				}
			}
		}
	}

	public boolean isSendAudio()
	{
		return sendAudio;
	}

	/**
	 * Checked only in the TS path.
	 */
	public void setSendAudio(boolean sendAudio)
	{
		this.sendAudio = sendAudio;
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Must be nonzero, since fillChunk divides by it and takes the remainder.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	/**
	 * Copied into the video frame context for every frame.
	 */
	public void setForceH264BaselineProfile(boolean forceBaslineProfile)
	{
		this.forceH264BaselineProfile = forceBaslineProfile;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Also controls the data PID entry in the PMT and all prefix and suffix ID3 output.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read on each fillChunk call, so it can change between chunks.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public boolean isAddTSOffset()
	{
		return addTSOffset;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}

	/**
	 * The PID setters take effect on the next PAT/PMT and PES written.
	 */
	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}
	
	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}
	
	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}
	
	public void setECMPID(int ecmPID)
	{
		this.ecmPID = ecmPID;
	}
	
	public boolean isAlwaysSendZeroPacketLen()
	{
		return alwaysSendZeroPacketLen;
	}

	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}

}
