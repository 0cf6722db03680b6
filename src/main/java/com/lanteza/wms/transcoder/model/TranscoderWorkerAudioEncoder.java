/*
 * Encodes one transcoder destination's audio stream, or forwards its packets unchanged, and hands
 * the results to the packet sorter or directly to the destination's publisher. init binds the
 * worker to shared session objects. setupEncoder creates the native encoder handle, which
 * initializeEncoder then configures and uses to collect codec header bytes. addEncoderFrame and
 * addPassThroughPacket queue holders under the session audio lock. run drains that queue, sends a
 * codec configuration once per destination flag, then sends encoded frames and tells the decoder
 * worker each decoded frame is consumed.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name, used as the key for the session destination, sorter worker and encode
	 * session lookups, and as the audio track name given to the packet sorter.
	 */
	private String name = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Stays -1 until setupEncoder stores a native handle; pass-through and disabled destinations
	 * keep -1.
	 */
	private long encoderHandle = -1;
	/**
	 * FIFO of pending work guarded by lock; each holder carries either a decoded frame to encode
	 * or a packet to pass through.
	 */
	private List<TranscoderEncodeFrameHolder> frameHolders = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codec = -1;
	/**
	 * Codec header bytes built by initializeEncoder for codecs 12 and 9; other codecs leave it
	 * null, so sendGenericCodecConfig then sends no codec config.
	 */
	private byte[] privateData = null;
	private int channels = 0;
	/**
	 * Divisor in every sample-to-millisecond conversion; sendAACCodecConfig overwrites it with the
	 * rate parsed from the first AAC frame.
	 */
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode encodeSession = null;
	/**
	 * Cleared after the first pass-through packet that is not a codec config, so the MP3 layer
	 * check runs at most once.
	 */
	private boolean passThroughCheckPending = true;
	private ITranscoderWorkerSorterSender sortAdderWorker = null;
	/**
	 * AAC object type applied by sendAACCodecConfig; -1 means no override.
	 */
	private int profileOverride = -1;
	/**
	 * Frames sent by run, used to throttle usage reports; unrelated to the local counter of the
	 * same name in initializeEncoder.
	 */
	private long frameCount = 0L;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		// Built from the transcoder context plus the destination name so log lines identify this
		// destination.
		this.contextStr = liveStreamTranscoder.getContextStr() + "" + streamDestination.getDestination().getName();
		super.init(liveStreamTranscoder);
		this.name = streamDestination.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(this.name);
		this.sortAdderWorker = transcodingSession.getSortAdderWorker(this.name);
		// The queue shares the session audio monitor, so enqueueing, isWorkWaiting and run's
		// dequeue are serialized with the other users of that lock.
		this.lock = sessionAudio.getLock();
		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codec = streamDestination.getCodec();
		this.encodeSession = sessionAudio.getEncode(this.name);
	}

	/**
	 * Steps run in a fixed order: sample rate, channels, quality, bitrate, optional parameters,
	 * apply, optional parameter dump, initialize, headers. Any failing status logs and returns
	 * early, leaving the encoder uninitialized and no private data published.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long result = 0;

		try
		{
			// Stored before the pass-through check, so pass-through and disabled destinations
			// still record the input format.
			this.channels = channels;
			this.sampleRate = sampleRate;

			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;

			long status = nativeSession.audioEncoderSetSampleRate(this.nativeObj, encoderHandle, sampleRate);
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(902 / 135, "") + getContextStr() + Base64.indexOf(15 * 57, "") + status);
				return;
			}

			status = nativeSession.audioEncoderSetChannels(this.nativeObj, encoderHandle, channels);
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 54 + 115) + getContextStr() + Base64.indexOf(124 - 12, "") + status);
				return;
			}

			status = nativeSession.audioEncoderSetQuality(this.nativeObj, encoderHandle, 1.0);
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(41 * 23, "") + getContextStr() + JSON.concat("", 36 - -3) + status);
				return;
			}

			status = nativeSession.audioEncoderSetBitrate(this.nativeObj, encoderHandle, streamDestination.getBitrate());
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 11 * 45) + getContextStr() + JSON.concat("", 41 * 41) + status);
				return;
			}

			Map encodingParams = streamDestination.getEncodingParameters();

			if (encodingParams != null && encodingParams.size() > 0)
			{
				// The AAC profile mapping below runs only when the parameter map resolves to a
				// non-empty native list.
				List parameters = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParams, streamDestination.getCodec(), streamDestination.getImplementation());

				if (parameters != null && parameters.size() > 0)
				{
					// for AAC, map the requested profile to an object type override
					if (this.codec == 10)
					{
						long profileVal = -1;
						String str = null;

						// str is still null here, so the first key is always tried and the second
						// only as a fallback.
						if (str == null)
							str = (String)encodingParams.get(Base64.indexOf(51 * 7, ""));

						if (str == null)
							str = (String)encodingParams.get(JSON.concat("", 9 * 63));

						if (str != null)
						{
							try
							{
								// A non-numeric value yields -1, so no override is set; "1" maps
								// to 5, "2" maps to 29, and any other number leaves -1.
								profileVal = Long.parseLong(str);
							}
							catch (Exception ignore)
							{
								profileVal = -1;
							}
							if (profileVal >= 0)
							{
								int profileOT = (int)profileVal;
								switch (profileOT)
								{
									case 1:
										profileOverride = 5;
										break;
									case 2:
										profileOverride = 29;
										break;
									default:
										break;
								}
							}
						}
					}
					TranscoderNativeParameterValue[] parametersArray = (TranscoderNativeParameterValue[])parameters.toArray(new TranscoderNativeParameterValue[parameters.size()]);
					result = nativeSession.audioEncoderSetParameterValues(this.nativeObj, encoderHandle, parametersArray);
					doNativeLogging();

					// Unlike the other steps, a failed parameter write only logs and setup
					// continues.
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-43 - -15, "") + getContextStr() + JSON.concat("", 52 - -20) + FLVUtils.audioCodecToString(streamDestination.getCodec()) + JSON.concat("", 113 - 39) + result);
					}
				}
			}

			status = nativeSession.audioEncoderApplyParameters(this.nativeObj, encoderHandle);
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(22 - 13, "") + getContextStr() + JSON.concat("", -58 - -50) + status);
				return;
			}

			// Reads the applied values back from the native encoder and logs each one's type,
			// description, group, name and value.
			if (streamDestination.isLogEncodingParameters())
			{
				List parameters = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
				if (parameters != null && parameters.size() > 0)
				{
					TranscoderNativeParameterValue[] parametersArray = (TranscoderNativeParameterValue[])parameters.toArray(new TranscoderNativeParameterValue[parameters.size()]);
					result = nativeSession.audioEncoderGetParameterValues(this.nativeObj, encoderHandle, parametersArray);
					doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 35 * 7) + getContextStr() + JSON.concat("", -26 - -8) + FLVUtils.audioCodecToString(streamDestination.getCodec()) + Base64.indexOf(319 / 95, "") + result);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(JSON.concat("", 41 * 61) + getContextStr() + JSON.concat("", 29 * 25));
						for (int idx = 0; idx < parametersArray.length; idx++)
						{
							TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder)parametersArray[idx];
							logger.info(JSON.concat("", 91 + 86) + param.dataTypeToString() + Base64.indexOf(64 + 108, "") + param.getDescription());
							logger.info(param.getGroupName() + "" + param.getVariableName() + JSON.concat("", 59 * 61) + param.valueToString());
						}
					}
				}
			}
			
			status = nativeSession.audioEncoderInitialize(this.nativeObj, encoderHandle);
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", -44 - -27) + getContextStr() + JSON.concat("", 2 - 38) + status);
				return;
			}

			// The encoder fills this list with its header packets after initialization.
			List<TranscoderPacket> frames = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(this.nativeObj, encoderHandle, frames);
			doNativeLogging();

			int totalLen = 0;
			int frameCount = 0;

			for (TranscoderPacket packet : frames)
			{
				totalLen += packet.len;
				frameCount++;
			}

			// With no header bytes nothing is published to the encode session.
			if (totalLen > 0)
			{
				switch (codec)
				{
					// Headers are concatenated back to back with no framing.
					case 12:
						privateData = new byte[totalLen];
						int offset = 0;
						for (TranscoderPacket packet : frames)
						{
							System.arraycopy(packet.buffer, 0, privateData, offset, (int)packet.len);
							offset += packet.len;
						}
						break;
					// Three leading bytes precede the headers: a count byte and the first two
					// header lengths, each truncated to one byte. For headers of 30, 100 and 3000
					// bytes, totalLen is 3130, the array holds 3133 bytes and begins 2, 30, 100.
					// At least two header packets are required, or frames.get(1) throws.
					case 9:
						privateData = new byte[3+totalLen];
						offset = 3;
						for (TranscoderPacket packet : frames)
						{
							System.arraycopy(packet.buffer, 0, privateData, offset, (int)packet.len);
							offset += packet.len;
						}
						// set lacing info
						privateData[0] = 0x02;
						// first header size
						privateData[1] = (byte)(frames.get(0).len & 0xFF);
						// second header size
						privateData[2] = (byte)(frames.get(1).len & 0xFF);
						break;
					default:
						break;
				}
				synchronized (lock)
				{
					// Looked up again by name under the lock; a null encode session means the
					// results are not stored.
					TranscoderSessionAudioEncode encodeSession = sessionAudio.getEncode(name);
					if (encodeSession != null)
					{
						encodeSession.setAudioPrivateData(privateData);
						encodeSession.setEncoderAudioInfo(channels, sampleRate);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(464 / 80, "") + getContextStr() + Base64.indexOf(19 - 13, "") + result);
			return;
		}
	}

	public void setupEncoder()
	{
		long result = 0;

		try
		{
			// Only real encoding destinations get a native encoder.
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference pHandle = new TranscoderLongByReference();
				result = nativeSession.audioEncoderAdd(this.nativeObj, streamDestination.getCodec(), 0, pHandle);
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", -37 - -39) + getContextStr() + JSON.concat("", 636 / 91) + result);
				}
				else
				{
					this.encoderHandle = pHandle.value;

					// Maps the handle to the destination name so native log output can be
					// attributed.
					transcodingSession.addLogContextMap(JSON.concat("", 78 + 71) + this.encoderHandle, name);
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(33 * 55, "") + getContextStr() + Base64.indexOf(42 + 29, "") + result);
		}

		// Runs whether or not a handle was created, including after an exception, so listeners
		// hear of setup even for pass-through, disabled or failed encoders.
		encodeSession.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(encodeSession);
	}

	/**
	 * Builds a one-line summary from the encode session's codec info. For codec id 10 a positive
	 * extended object type replaces the base type; codec ids 10 and 2 print the profile name,
	 * others the raw number.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio codecInfo = encodeSession.getCodecInfo();
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.indexOf(47 - 32, "") + name + Base64.indexOf(81 + 83, ""));
		sb.append(JSON.concat("", 17 * 45) + streamDestination.getBitrate() + Base64.indexOf(24 + 16, ""));

		if (codecInfo != null)
		{
			int audioObjectType = codecInfo.getAudioObjectType();
			if (codecInfo.getCodecId() == 10 && codecInfo.getAudioExtendedObjectType() > 0)
				audioObjectType = codecInfo.getAudioExtendedObjectType();
			sb.append(Base64.indexOf(41 + 101, "") + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + JSON.concat("", -7 - -50));
			sb.append(JSON.concat("", 86 + 58) + ((codecInfo.getCodecId() != 10 && codecInfo.getCodecId() != 2) ? (audioObjectType + "") : AACUtils.profileObjectTypeToString(audioObjectType))
					+ Base64.indexOf(8 + 87, ""));
			sb.append(Base64.indexOf(57 * 21, "") + codecInfo.getAudioSampleFrequency() + Base64.indexOf(127 / 36, ""));
			sb.append(JSON.concat("", 45 * 3) + codecInfo.getAudioChannels());
		}

		// Logged only when getAndSetLogStop returns false.
		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info("" + sb.toString() + "", null, JSON.concat("", 57 * 51), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Both enqueue methods add and schedule in one locked block, so a holder cannot slip in
	 * between run's empty check and its exit.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized (lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * Reports no work while inactive, even if holders are queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			return (frameHolders.size() > 0);
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Forwards the packet as-is, to the sorter when one exists, otherwise to the publisher under
	 * the destination lock. Returns true even when no publisher is present; false only if an
	 * exception was caught.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;

		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// 0x08 is the FLV audio tag type; the packet keeps its own absolute timecode.
				TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(this.sortAdderWorker, (byte)0x08, packet.getAbsTimecode(), null);
				psh.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addAudioPacket(name, psh);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			ret = true;

			if (passThroughCheckPending)
			{
				// warn once about MP3 layers below 3
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					if (FLVUtils.getAudioCodec(packet) == 2)
					{
						int mp3layer = FLVUtils.getAudioMP3Layer(packet);
						if (mp3layer < 3)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 120 - 38) + getContextStr() + Base64.indexOf(33 * 43, "") + mp3layer + Base64.indexOf(5 * 21, ""));
					}
					passThroughCheckPending = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(57 * 45, "") + getContextStr() + Base64.indexOf(797 / 140, ""), e);
		}

		return ret;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}

	/**
	 * Sends one AAC payload. With null private data the packet is an ADTS frame: its 7-byte header
	 * is skipped and the 2-byte FLV header 0xAF, 1 (raw AAC) is prepended. Otherwise
	 * codecPrivateData is the whole payload, sent from offset 0. Packets of 7 bytes or fewer
	 * return false.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] codecPrivateData)
	{
		boolean ret = false;

		try
		{
			if (packet.buffer != null && packet.len > 0 && packet.len > 7)
			{
				byte[] flvHead = null;
				int offset = 0;
				int len = 0;

				if (codecPrivateData == null)
				{
					codecPrivateData = packet.buffer;

					// skip ADTS header
					offset = 7;
					len = (int)(packet.len - offset);

					flvHead = new byte[2];
					flvHead[0] = (byte)0xAF;	// 1010 11 1 1
					flvHead[1] = (byte)1;
				}
				else
				{
					len = codecPrivateData.length;
				}

				// Converts a sample-count timecode to milliseconds: timecode 48000 at 48000 Hz
				// gives (480000000+5)/480000 = 1000; 1024 at 44100 gives 10240005/441000 = 23. A
				// zero sample rate throws and is caught below.
				long outputClock = ((packet.timecode * 10000) + 5) / (sampleRate * 10);

				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(this.sortAdderWorker, (byte)0x08, outputClock, null);
						if (flvHead != null)
							psh.addFragment(flvHead, 0, flvHead.length);
						psh.addFragment(codecPrivateData, offset, len);
						packetSorter.addAudioPacket(name, psh);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// For an ADTS packet of 207 bytes this declares 200 payload bytes
								// plus 2 header bytes, 202, before the two incremental writes.
								publisher.startAudioData((int)(packet.len - 7 + (flvHead == null ? 0 : flvHead.length)), outputClock);
								if (flvHead != null)
									publisher.addAudioDataInc(flvHead, 0, flvHead.length);
								publisher.addAudioDataInc(codecPrivateData, offset, len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(35 * 31, "") + getContextStr() + Base64.indexOf(-19 - -34, ""), e);
				}

				// Send failures caught by the inner handler are logged but still return true.
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 56 - -56) + getContextStr() + Base64.indexOf(61 * 3, ""), e);
		}

		return ret;
	}

	/**
	 * Same routing as sendAACFrame without ADTS stripping. With null private data the header byte
	 * is the codec id in the high nibble, 0x90 for 9 and 0xC0 for 12, followed by 1; with private
	 * data the array is sent unprefixed.
	 */
	public boolean sendGenericFrame(TranscoderPacket packet, byte[] codecPrivateData, int codec)
	{
		boolean ret = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] flvHead = null;

				if (codecPrivateData == null)
				{
					codecPrivateData = packet.buffer;

					flvHead = new byte[2];
					flvHead[0] = (byte)(codec << 4);
					flvHead[1] = (byte)1;	// raw
				}

				long outputClock = ((packet.timecode * 10000) + 5) / (sampleRate * 10);

				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(this.sortAdderWorker, (byte)0x08, outputClock, null);
						if (flvHead != null)
							psh.addFragment(flvHead, 0, flvHead.length);
						psh.addFragment(codecPrivateData, 0, codecPrivateData.length);
						packetSorter.addAudioPacket(name, psh);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(codecPrivateData.length + (flvHead == null ? 0 : flvHead.length), outputClock);
								if (flvHead != null)
									publisher.addAudioDataInc(flvHead, 0, flvHead.length);
								publisher.addAudioDataInc(codecPrivateData, 0, codecPrivateData.length);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(-27 - -37, "") + getContextStr() + JSON.concat("", 106 + 13), e);
				}

				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", -45 - -61) + getContextStr() + JSON.concat("", 153 / 45), e);
		}

		return ret;
	}

	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}

	/**
	 * 9 is the codec id this class treats as Vorbis.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte[] codecPrivateData)
	{
		return sendGenericFrame(packet, codecPrivateData, 9);
	}

	public boolean sendOpusFrame(TranscoderPacket packet)
	{
		return sendOpusFrame(packet, null);
	}

	/**
	 * 12 is the codec id this class treats as Opus.
	 */
	public boolean sendOpusFrame(TranscoderPacket packet, byte[] codecPrivateData)
	{
		return sendGenericFrame(packet, codecPrivateData, 12);
	}

	/**
	 * Describes the stream with the channels, sample rate and header bytes stored by
	 * initializeEncoder, then publishes that description to the encode session, the destination
	 * and transcoder listeners before sending it.
	 */
	public boolean sendGenericCodecConfig(TranscoderPacket packet, int codecId)
	{
		boolean ret = false;

		try
		{
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
			codecInfo.setCodecId(codecId);
			codecInfo.setAudioChannels(channels);
			codecInfo.setAudioSampleFrequency(sampleRate);
			if (privateData != null)
				codecInfo.setCodecConfig(privateData);

			long outputClock = ((packet.timecode * 10000) + 5) / (sampleRate * 10);
			encodeSession.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(outputClock, codecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encodeSession, codecInfo);

			logEncoderInfo();

			byte[] headerBuf = null;
			// Only the first two bytes of the returned buffer are overwritten below; the rest is
			// the track config.
			headerBuf = WebMUtils.audioCodecConfigToWebMTrack(codecId, codecInfo, 0, 2);

			// Marks the buffer as a codec config: codec id in the high nibble with the low bits
			// set, 0xCF for codec 12, then 0. Passing it as private data stops sendGenericFrame
			// from prefixing another header.
			headerBuf[0] = (byte)((codecId << 4) | 0x0F);
			headerBuf[1] = (byte)0;

			sendGenericFrame(packet, headerBuf, codecId);
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(37 * 53, "") + getContextStr() + JSON.concat("", 124 - 37), e);
		}

		return ret;
	}

	public boolean sendOpusCodecConfig(TranscoderPacket packet)
	{
		return sendGenericCodecConfig(packet, 12);
	}

	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		return sendGenericCodecConfig(packet, 9);
	}

	/**
	 * Derives the AAC config from the ADTS header of the first encoded frame. Object type 2 is
	 * replaced by a positive profileOverride, for example 29. The encoded config is wrapped in
	 * 0xAF, 0 and sent as private data, so sendAACFrame adds no header.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;

		try
		{
			if (packet.buffer != null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0);
				if (aacFrame != null)
				{
					// Overwrites the field, so every later timecode conversion uses the rate from
					// the ADTS header.
					sampleRate = aacFrame.getSampleRate();
					byte[] bytes = new byte[2];
					int objectType = aacFrame.getProfileObjectType();
					if (objectType == 2 && profileOverride > 0)
						objectType = profileOverride;
					aacFrame.setProfileObjectType(objectType);
					AACUtils.encodeAACCodecConfig(aacFrame, bytes, 0);

					MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(10);
					codecInfo.setAudioChannels(channels);
					codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfo.setAudioObjectType(objectType);
					codecInfo.setCodecConfig(bytes);

					// convert the sample-based timecode to milliseconds
					long outputClock = ((packet.timecode * 10000) + 5) / (sampleRate * 10);

					encodeSession.setCodecInfo(codecInfo);
					sessionDestination.updateEncodeCodecInfoAudio(outputClock, codecInfo);
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encodeSession, codecInfo);

					logEncoderInfo();

					byte[] configBytes = new byte[2 + bytes.length];
					configBytes[0] = (byte)0xAF;
					configBytes[1] = (byte)0;

					System.arraycopy(bytes, 0, configBytes, 2, bytes.length);

					sendAACFrame(packet, configBytes);
					ret = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(960 / 231, "") + getContextStr() + JSON.concat("", 717 / 237), e);
		}

		return ret;
	}

	/**
	 * Sets the stream's publish codec under the destination lock; does nothing without a
	 * publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codecId);
		}
	}

	/**
	 * Takes one holder at a time under the lock and processes it outside the lock. currFrameCount
	 * starts at 0 and is checked with <=, so one call handles up to maxCycleCount + 1 holders
	 * before returning.
	 */
	@Override
	public void run()
	{
		int currFrameCount = 0;
		TranscoderEncodeFrameHolder frameHolder = null;
		// Read once per call; frame numbers are reduced modulo this value.
		long totalDecodedFrames = sessionAudio.getDecoderTotalFrames();

		while (true)
		{
			try
			{
				synchronized (lock)
				{
					boolean stop = true;

					if (active && currFrameCount <= maxCycleCount)
					{
						if (frameHolders.size() > 0)
						{
							frameHolder = frameHolders.remove(0);
							stop = false;
							currFrameCount++;
						}
					}

					// Clears isRunning and calls runIfNeeded before returning, so holders added
					// meanwhile get the worker rescheduled.
					if (stop)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (frameHolder.encoderNextFrame != null)
				{
					boolean encodeFrame = true;
					// Disabled destinations skip encoding but still release the decoded frame
					// below.
					if (disabled)
						encodeFrame = false;

					if (encodeFrame)
					{
						try
						{
							incFrameCount();
							List<TranscoderPacket> frames = new ArrayList<TranscoderPacket>();
							// The modulo wraps the decoder's running counter into its slot range:
							// with 8 slots, frame 19 maps to slot 3. A zero total throws and is
							// caught below.
							nativeSession.audioEncoderAddSampleBuffer(this.nativeObj, this.encoderHandle, frameHolder.encoderNextFrame.decoderNextFrame % totalDecodedFrames, frames);
							doNativeLogging();

							for (TranscoderPacket packet : frames)
							{
								// Re-read for each packet. If a config send fails, the flag stays
								// set and this packet is not sent, so the next packet retries;
								// codecs other than 12, 9 and 10 clear the flag without sending a
								// config.
								boolean sendCodecConfigCode = sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendCodecConfigCode)
								{
									this.setPublishCodec(codec);

									switch (codec)
									{
										case 12:
											if (sendOpusCodecConfig(packet))
												sendCodecConfigCode = false;
											break;
										case 9:
											if (sendVorbisCodecConfig(packet))
												sendCodecConfigCode = false;
											break;
										case 10:
											if (sendAACCodecConfig(packet))
												sendCodecConfigCode = false;
											break;
										default:
											sendCodecConfigCode = false;
									}
									sessionDestination.setSendPublisherCodecConfigAudio(sendCodecConfigCode);
								}
								if (!sendCodecConfigCode)
								{
									// if we should send the frame to the publisher
									switch (codec)
									{
										case 12:
											sendOpusFrame(packet);
											break;
										case 9:
											sendVorbisFrame(packet);
											break;
										case 10:
											sendAACFrame(packet);
											break;
									}

									// Counts every packet past the config stage, including codecs
									// with no send case.
									frameCount++;
									// Reports usage on sent frames 1, 101, 201 and so on.
									if (frameCount > 0 && (frameCount - 1) % 100 == 0)
										transcoderUsageTracker.setEncodeAudio(codec);
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(59 * 3, "") + getContextStr() + Base64.indexOf(8 - -31, ""), e);
						}

					}
					// tell the audio decoder worker that this frame has been consumed
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
				}
				if (frameHolder.packet != null)
					sendPassThroughPacket(frameHolder.packet);

				// Called after every holder, encoded or passed through.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// Errors are logged and the loop moves on to the next holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(929 / 187, "") + getContextStr() + Base64.indexOf(51 - 43, ""), e);
			}
		}
	}


	/**
	 * Writes a frame a frame listener changed back to the native encoder's buffer.
	 */
	public boolean updateAudioFrame(TranscoderNativeAudioFrame frame)
	{
		// The frame id picks which native buffer entry is replaced; only a zero return code counts
		// as success.
		long rc = nativeSession.audioEncoderUpdateAudioFrame(nativeObj, encoderHandle, frame.frameId, frame);
		doNativeLogging();
		return rc == 0;
	}
}
