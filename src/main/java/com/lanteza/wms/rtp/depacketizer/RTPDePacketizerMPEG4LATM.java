/*
 * Turns RTP packets carrying AAC in LATM framing into individual AAC frames written to the track,
 * with RTCP providing the wall-clock sync. On the first RTP packet, a hex StreamMuxConfig from the
 * track info is parsed by readStreamMuxConfig, readAudioSpecificConfig, readGASpecificConfig and
 * readLatmValue, and the derived two-byte codec config is stored on the track; otherwise an empty
 * StreamMuxConfig is used. Each payload is then cut by its length prefixes into frames, and the
 * RTP timestamp advances by one frame's samples per frame. Frames are emitted only after the RTCP
 * handler reports time sync, and startup registers this object as the RTCP timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Locale;

/**
 * AAC LATM audio de-packetizer/depayloader.
 * <p>
 * Reads the StreamMuxConfig from the track info when present, otherwise falls back
 * to a default AAC configuration.
 */
public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int DEFAULT_TIMESCALE = 32000;
	public final static int DEFAULT_CHANNELS = 2;
	public final static int MAX_LENTEST_COUNT = 10;
	/**
	 * Cleared after the first emitted frame, so the codec config write is tried only once, just
	 * before that frame; if the track has no codec config at that moment, it is not written later.
	 */
	private boolean needsCodecConfigWrite = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence(); // sink for out of order packet lookup
	/**
	 * Timestamp reached after the last handled packet, or -1 before any packet; getAdjTimecode
	 * treats -1 as nothing received yet.
	 */
	private long lastTimecode = -1;
	/**
	 * Set on the first RTP packet, either from the track info or by falling back, so config
	 * loading is tried only once.
	 */
	private boolean configReady = false;	//used to flag if we have AudioSpecificConfig if not we can guess
	private boolean fallbackConfig = false;	// set when the default config is used
	private int subFrameIndex = 0;
	private int frameIndex = 0;
	/**
	 * Null until the first RTP packet; its frameLengthType decides how each payload is cut into
	 * frames.
	 */
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Reset from each packet's 32-bit RTP header timestamp, then advanced per frame within that
	 * packet.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	public RTPDePacketizerMPEG4LATM()
	{
		super();
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(82 + 29, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			// Only audio tracks whose sample type begins with the expected prefix are accepted;
			// the English locale keeps the lowercasing independent of the default locale, and a
			// null sample type is rejected.
			String strFmt = track.getSampleType();
			if (strFmt != null)
			{
				strFmt = strFmt.toLowerCase(Locale.ENGLISH);
				if (strFmt.startsWith(Base64.indexOf(1152 / 221, "")))
					return true;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(socketAddress, track, buffer, offset, length);

		// Decryption may change the length; a non-positive result drops the packet before logging
		// or RTCP processing.
		length = decryptRTCPPacket(socketAddress, track, buffer, offset, length);
		if (length <= 0)
		{
			return;
		}

		if (debugLog)
		{
			int maxDump = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 5 + 17) + track.getTrackId() + "" + length + Base64.indexOf(59 * 33, "") + DebugUtils.formatBytesShort(buffer, offset, maxDump) + "");
		}

		// RTCP from an unexpected SSRC is discarded, so it cannot disturb the rtcpHandler sync
		// that drives frame timecodes.
		if (!checkRTCPSSRC(socketAddress, track, buffer, offset, length))
		{
			return;
		}
		rtcpHandler.handleRTCPPacket(socketAddress, track, buffer, offset, length);
	}

	/**
	 * Reads a LATM value: a 2-bit count n, then n+1 bytes combined big-endian. Bits 01 followed by
	 * bytes 0x01 and 0x2C give (1 << 8) + 44 = 300; a count of 0 reads one byte, and at most four
	 * bytes are read.
	 */
	private final int readLatmValue(BitReader input)
	{
		int paramLength = input.getInt(2);
		int paramValue = 0;
		for (int i = 0; i <= paramLength; i++)
		{
			paramValue = (paramValue << 8) + input.getInt(8);
		}
		return paramValue;
	}

	/**
	 * Filled by readGASpecificConfig; layerNr stays 0 unless the object type is 6 or 20, and
	 * coreCoderDelay stays 0 unless dependsOnCoreCoder is 1.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;		// u(1)
		int dependsOnCoreCoder = 0;		// u(1)
		int coreCoderDelay = 0;			// u(14) if dependsOnCoreCoder == 1
		int extensionFlag = 0;			// u(1)
		int layerNr = 0;				// u(3) optional when AAC-SCALABLE and AAC-BSAC

		@Override
		public String toString()
		{
			StringBuffer output = new StringBuffer();
			output.append(JSON.concat("", -5 - -51));
			output.append(Base64.indexOf(21 * 59, "") + frameLengthFlag);
			output.append(JSON.concat("", 623 / 141) + dependsOnCoreCoder);
			output.append(JSON.concat("", -27 - -47) + coreCoderDelay);
			output.append(Base64.indexOf(-45 - -53, "") + extensionFlag);
			output.append(Base64.indexOf(106 + 87, "") + layerNr);

			output.append("");
			return output.toString();
		}
	}

	/**
	 * When SBR is signalled by object type 5, extensionAudioObjectType holds 5, the extension rate
	 * fields hold the SBR rate, and audioObjectType is the core type read after them.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresent = 0;
		int extensionFlag = 0;
		GASpecificConfig gaSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer output = new StringBuffer();
			output.append(JSON.concat("", 37 * 23));
			output.append(Base64.indexOf(20 - 13, "") + audioObjectType);
			output.append(Base64.indexOf(11 * 23, "") + extensionAudioObjectType);
			output.append(JSON.concat("", 112 - 60) + samplingFrequencyIndex);
			output.append(JSON.concat("", 1224 / 185) + samplingFrequency);
			output.append(Base64.indexOf(31 * 7, "") + extensionSamplingFrequencyIndex);
			output.append(JSON.concat("", 22 - -11) + extensionSamplingFrequency);
			output.append(Base64.indexOf(1385 / 206, "") + channelConfiguration);
			output.append(Base64.indexOf(41 - 7, "") + sbrPresent);
			output.append(JSON.concat("", -44 - 38) + extensionFlag);
			output.append(JSON.concat("", 1144 / 175) + (gaSpecificConfig == null ? JSON.concat("", 22 - 17) : gaSpecificConfig.toString()));
			output.append("");
			return output.toString();
		}
	}

	/**
	 * Fields are read in bitstream order, and the optional 14-bit delay and 3-bit layer number are
	 * read only under their conditions, since reading them otherwise would shift every later bit.
	 * A program config element (channel configuration 0) and extension data are only logged, not
	 * consumed. On a read error the partly filled config is returned.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader input, AudioSpecificConfig aAudioSpecificConfig)
	{
		GASpecificConfig config = new GASpecificConfig();
		try
		{
			config.frameLengthFlag = input.getInt(1);		// u(1)
			config.dependsOnCoreCoder = input.getInt(1);		// u(1)
			if (config.dependsOnCoreCoder == 1)			// u(14)
			{
				config.coreCoderDelay = input.getInt(14);
			}
			config.extensionFlag = input.getInt(1);
			if (aAudioSpecificConfig.channelConfiguration == 0)
			{
				// missing program config element
				WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(59 - 63, ""));
			}
			if (aAudioSpecificConfig.audioObjectType == 6 || aAudioSpecificConfig.audioObjectType == 20)
			{
				config.layerNr = input.getInt(3);			// u(3)
			}
			if (config.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 121 - 24));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 11 + 43), ex);
		}
		return config;
	}

	/**
	 * Decodes from the current bit position and leaves the reader just after the config, which
	 * readStreamMuxConfig relies on to read the frame length type next. Errors are logged and the
	 * partly filled spec is returned.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader audioConfigBits)
	{
		AudioSpecificConfig spec = new AudioSpecificConfig();
		try
		{
			spec.audioObjectType = audioConfigBits.getInt(5);		// u(5)
			// Type 31 is an escape: the real type is 32 plus the next 6 bits, so 31 followed by
			// 000011 gives 35.
			if (spec.audioObjectType == 31)
			{
				// new audioObjectType
				spec.audioObjectType = 32 + audioConfigBits.getInt(6);
			}
			spec.samplingFrequencyIndex = audioConfigBits.getInt(4);		// u(4)
			// Index 15 means the rate follows as a 24-bit number instead of being looked up in the
			// AAC sample-rate table.
			if (spec.samplingFrequencyIndex == 15)
			{
				// escape sample rate
				spec.samplingFrequency = audioConfigBits.getInt(24);
			}
			else
			{
				spec.samplingFrequency = AACUtils.AAC_SAMPLERATES[spec.samplingFrequencyIndex];
			}
			spec.channelConfiguration = audioConfigBits.getInt(4);
			// For SBR the 5 just read is kept as the extension type, the next 4 (or 24) bits give
			// the extension rate, and the core object type follows with the same 31 escape.
			if (spec.audioObjectType == 5)
			{
				// reread audioObjectType
				spec.extensionAudioObjectType = spec.audioObjectType;
				spec.sbrPresent = 1;
				spec.extensionSamplingFrequencyIndex = audioConfigBits.getInt(4);		// u(4)
				if (spec.extensionSamplingFrequencyIndex == 15)
				{
					// escape sample rate
					spec.extensionSamplingFrequency = audioConfigBits.getInt(24);
				}
				else
				{
					spec.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[spec.extensionSamplingFrequencyIndex];
				}
				spec.audioObjectType = audioConfigBits.getInt(5);
				if (spec.audioObjectType == 31)
				{
					// new audioObjectType
					spec.audioObjectType = 32 + audioConfigBits.getInt(6);
				}
			}

			// Only these general audio object types get a GASpecificConfig; for others a warning
			// is logged and their type-specific bits are left unread.
			switch (spec.audioObjectType)
			{
			case 1:	// AAC_MAIN
			case 2:	// AAC_LC
			case 3:	// AAC_SSR
			case 4:	// AAC_LTP
			case 6:	// AAC_SCALABLE
			case 7:	// TWIN_VQ
			case 17:	// ER_AAC_LC
			case 19:	// ER_AAC_LTP
			case 20:	// ER_AAC_SCALABLE
			case 21:	// ER_TWIN_VQ
			case 22:	// ER_BSAC
			case 23:	// ER_AAC_LD
				GASpecificConfig gaSpecificConfig = readGASpecificConfig(audioConfigBits, spec);
				spec.gaSpecificConfig = gaSpecificConfig;
				break;
			default:
				WMSLoggerFactory.getLogger(null).warn(JSON.concat("", -33 - -58) + spec.audioObjectType);
				break;
			}

			// For the error-resilient object types only a warning is logged; no further bits are
			// read.
			switch (spec.audioObjectType)
			{
			case 17:	// ER_AAC_LC
			case 19:	// ER_AAC_LTP
			case 20:	// ER_AAC_SCALABLE
			case 21:	// ER_TWIN_VQ
			case 22:	// ER_BSAC
			case 23:	// ER_AAC_LD
			case 24:	// ER_CELP
			case 25:	// ER_HVXC
			case 26:	// ER_HILN
			case 27:	// ER_PARA
				WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(61 - -55, ""));
				break;
			default:
				break;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(47 + 31, ""), ex);
		}

		return spec;
	}

	/**
	 * Keeps only the values of the first program and layer. A default-constructed instance, used
	 * as the fallback, has frameLengthType 0 (byte-length-prefixed frames) and no
	 * AudioSpecificConfig.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLengthBits = 0;
		int bufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer output = new StringBuffer();
			output.append(JSON.concat("", 13 * 21));
			output.append(Base64.indexOf(14 + 64, "") + audioMuxVersion);
			output.append(JSON.concat("", -25 - -45) + audioMuxVersionA);
			output.append(Base64.indexOf(51 - 24, "") + taraBufferFullness);
			output.append(JSON.concat("", 15 - 7) + allStreamsSameTimeFraming);
			output.append(Base64.indexOf(737 / 147, "") + numSubFrames);
			output.append(JSON.concat("", 43 * 31) + numProgram);
			output.append(Base64.indexOf(19 * 13, "") + frameLengthType);
			output.append(Base64.indexOf(378 / 66, "") + frameLengthBits);
			output.append(Base64.indexOf(119 - 21, "") + bufferFullness);
			output.append(Base64.indexOf(51 + 44, "") + (audioSpecificConfig == null ? Base64.indexOf(14 - 20, "") : audioSpecificConfig.toString()));
			output.append("");
			return output.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}

		/**
		 * Packs object type 2 into the top five bits, then the 4-bit sampling frequency index and
		 * the 4-bit channel configuration. Without an AudioSpecificConfig, index 5 and
		 * DEFAULT_CHANNELS are used: byte 0 is 0x10 + (5 >> 1) = 0x12, byte 1 is 0x80 from the
		 * index's low bit plus 2 << 3 = 0x10, giving 0x12 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] output = new byte[2];
			int sampleRate = 5;
			int channels = 0;
			if (audioSpecificConfig != null)
			{
				sampleRate = audioSpecificConfig.samplingFrequencyIndex;
				channels = audioSpecificConfig.channelConfiguration;
			}
			else
			{
				channels = DEFAULT_CHANNELS;
			}
			output[0] = 0x10;	//0b10010
			output[0] += sampleRate >> 1;
			output[1] = 0;
			// The compound byte assignment keeps only the low 8 bits, so only the index's lowest
			// bit survives, in bit 7; its upper bits are already in byte 0.
			output[1] += (sampleRate << 7);
			output[1] += (channels << 3);
			return output;
		}
	}

	/**
	 * Reads fields in StreamMuxConfig order; with audioMuxVersionA 1, nothing after the version
	 * bits is read. Only the first layer of the first program is kept: extra layers end the layer
	 * loop after the first, and extra programs return after the first program.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader streamMuxBits)
	{
		StreamMuxConfig config = new StreamMuxConfig();
		try
		{
			config.audioMuxVersion = streamMuxBits.getInt(1);
			config.audioMuxVersionA = 0;
			if (config.audioMuxVersion == 1)
			{
				config.audioMuxVersionA = streamMuxBits.getInt(1);
			}
			config.taraBufferFullness = 0;
			if (config.audioMuxVersionA == 0)
			{
				if (config.audioMuxVersion == 1)
				{
					// Version 1 places a tara buffer fullness, encoded as a LATM value, before the
					// framing flag.
					config.taraBufferFullness = readLatmValue(streamMuxBits);
				}
				config.allStreamsSameTimeFraming = streamMuxBits.getInt(1) == 1;
				if (!config.allStreamsSameTimeFraming)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 101 + 97) + config.allStreamsSameTimeFraming);
				}

				config.numSubFrames = streamMuxBits.getInt(6);
				config.numProgram = streamMuxBits.getInt(4);
				for (int prog = 0; prog <= config.numProgram; prog++)
				{
					int numLayer = streamMuxBits.getInt(3);
					for (int layer = 0; layer <= numLayer; layer++)
					{
						boolean useSameConfig = false;
						// The first layer of the first program always carries its own config;
						// later ones read a 1-bit flag to reuse the previous one.
						if (prog > 0 || layer > 0)
						{
							useSameConfig = streamMuxBits.getInt(1) == 1;
						}
						if (!useSameConfig)
						{
							if (config.audioMuxVersion == 0)
							{
								// the config is AudioSpecificConfig
								config.audioSpecificConfig = readAudioSpecificConfig(streamMuxBits);
							}
							else
							{
								// config for audioMuxVersion 1 is not read
								WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(108 + 82, ""));
							}
						}
						config.frameLengthType = streamMuxBits.getInt(3);
						// Type 0 reads an 8-bit buffer fullness and means each frame carries a
						// byte-length prefix; type 1 reads a 9-bit fixed frame length. Any other
						// type leaves the defaults, and handleRTPPacket then emits no frames.
						if (config.frameLengthType == 0)
						{
							config.bufferFullness = streamMuxBits.getInt(8);
						}
						else if (config.frameLengthType == 1)
						{
							config.frameLengthBits = streamMuxBits.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.concat("", -55 - 19) + config.frameLengthType);
						}
						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 912 / 146) + numLayer);
							break;
						}
					}
					if (config.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(68 - 67, "") + config.numProgram);
						return config;
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(-2 - 20, ""), ex);
		}

		return config;
	}

	/**
	 * Returns false when the track has no such parameter or it does not decode as hex, so the
	 * caller falls back to the default config.
	 */
	private final boolean loadCodecConfigFromTrack(RTPTrack track)
	{
		boolean configLoaded = false;
		String streamMuxParam = track.getTrackInfo(JSON.concat("", 40 + 116));
		if (streamMuxParam != null)
		{
			byte[] streamMuxConfigBuffer = BufferUtils.decodeHexString(streamMuxParam);
			if (streamMuxConfigBuffer != null)
			{
				BitReader streamMuxBits = new BitReader(streamMuxConfigBuffer);
				try
				{
					streamMuxConfig = readStreamMuxConfig(streamMuxBits);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 510 / 79), ex);
					return configLoaded;
				}

				// readStreamMuxConfig catches its own errors and returns an object, so a malformed
				// parameter still counts as loaded, with whatever fields were read.
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 69 + 11) + streamMuxConfig.toString());
					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					configLoaded = true;
				}
			}
		}
		return configLoaded;
	}

	/**
	 * Same packing as StreamMuxConfig.getCodecConfig for a given index and channel count; index 3
	 * with 2 channels gives 0x11 0x90.
	 */
	public byte[] getFakeCodecConfig(int rateIndex, int channels)
	{
		byte[] output = new byte[2];
		output[0] = 0x10;  //0b10010
		output[0] += rateIndex >> 1;
		output[1] = 0;
		output[1] += (rateIndex << 7);
		output[1] += (channels << 3);
		return output;
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, track, buffer, offset, length);

		length = decryptRTPPacket(socketAddress, track, buffer, offset, length);
		if (length <= 0)
		{
			return;
		}

		if (debugLog)
		{
			int maxDump = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 657 / 179) + track.getTrackId() + "" + length + Base64.indexOf(82 + 32, "") + DebugUtils.formatBytesShort(buffer, offset, maxDump) + "");
		}

		// Receiver report statistics are updated before the SSRC filter; padding is then stripped
		// and the packet recorded in rtpSequence before its payload is parsed.
		receiverReportHandler.handleRTPPacket(socketAddress, track, buffer, offset, length);
		if (!checkRTPSSRC(socketAddress, track, buffer, offset, length))
		{
			return;
		}

		length = removeRTPPadding(buffer, offset, length);
		rtpSequence.handleRTPPacket(track, buffer, offset, length);

		// RTP header timestamp field
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(rtpTimecode);
		// Id 10 is the same AAC codec id set on each emitted packet below.
		setAudioCodecId(track, 10);
		// If loading fails, the default StreamMuxConfig is used and the track's codec config is
		// left as it was.
		if (!configReady)
		{
			// try to load stream config from the track info
			configReady = loadCodecConfigFromTrack(track);
			if (!configReady)
			{
				// use fallback
				streamMuxConfig = new StreamMuxConfig();
				configReady = true;
				fallbackConfig = true;
			}
		}

		try
		{
			boolean marker = (buffer[offset + 1] >> 7 & 0x01) == 0x01;
			// The payload starts after the 12-byte fixed RTP header and any header extension;
			// dataOffset below counts from that start.
			int payloadOffset = skipRTPExtensions(buffer, offset, length, 12);

			if (configReady)
			{
				int dataOffset = 0;
				int dataLength = length - payloadOffset;
				int timescale = track.getTimescale();

				// Until RTCP sync is ready for this timestamp, the whole packet is dropped because
				// its timecodes cannot be converted; lastTimecode is still updated.
				boolean timecodesReady = rtcpHandler.isTimeSyncReady(track, timestamp.get());

				if (!timecodesReady)
				{
					if (!timecodesReady)
					{
						checkRTCPMissingWarning();
					}
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
					while (true)
					{
						int frameLength = 0;
						// Variable-length frames begin with length bytes summed until one is below
						// 255: 0xFF 0x2D gives 255 + 45 = 300, and the frame starts right after
						// them. Each length byte also reduces dataLength, so the check below
						// compares against the bytes left after the prefix.
						if (streamMuxConfig.frameLengthType == 0)
						{
							// variable length
							int tailSegmentLength;
							do
							{
								tailSegmentLength = buffer[offset + payloadOffset + dataOffset] & 0xff;
								frameLength += tailSegmentLength;
								dataOffset++;
								dataLength--;
							}
							while (tailSegmentLength == 255 && frameLength <= dataLength && dataLength > 0);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							// fixed length
							frameLength = streamMuxConfig.frameLengthBits;
						}
						// A zero length, or one longer than the rest of the payload, ends this
						// packet; frames already written stay written.
						if (frameLength == 0 || frameLength > dataLength)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(-5 - 49, "") + frameLength + "" + dataLength);
							break;
						}

						// Computed per frame from the advancing timestamp, so each frame of a
						// packet gets its own later synced timecode.
						long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
						if (needsCodecConfigWrite)
						{
							byte[] codecConfig = track.getCodecConfig();
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -48 - -47) + DebugUtils.formatBytesShort(codecConfig));
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 10 + 6) + aacFrame.toString());
									}
								}
								RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
							}
							needsCodecConfigWrite = false;
						}

						RTPPacket packet = new RTPPacket();
						packet.setType(IVHost.CONTENTTYPE_AUDIO);	// audio
						packet.setCodec(10);	// AAC
						packet.setFrameType(15);
						packet.setTimecode(timestamp.get());
						// The frame is the frameLength bytes that follow its length prefix inside
						// the payload.
						packet.addFragment(new PacketFragment(buffer, offset + payloadOffset + dataOffset, frameLength));
						if (debugLog)
						{
							packet.setDebugLog(true);
						}
						packet.write(track, adjTimecode);

						// With 1024 samples per frame, a packet stamped 9000 holding two frames
						// stamps them 9000 and 10024.
						long adjTimestamp = timestamp.get() + track.getSamplesPerFrame();
						timestamp.setAbs(adjTimestamp);
						dataOffset += frameLength;
						dataLength -= frameLength;
						if (dataLength <= 0)
						{
							break;
						}
					}
				}
			}

			// Holds the timestamp after the last frame's advance, or the header timestamp when
			// nothing was emitted.
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.concat("", 242 / 59), e);
		}
	}

	/**
	 * Registers this depacketizer as the timecode source for RTCP events and attaches the listener
	 * to rtcpHandler; this must happen before RTCP events need adjusted timecodes.
	 */
	@Override
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Converts the stored timestamp to the synced timeline, or returns -1 when no packet has
	 * arrived or RTCP sync is not ready.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		return -1;
	}
}
