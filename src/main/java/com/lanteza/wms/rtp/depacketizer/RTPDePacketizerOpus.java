/*
 * Turns each incoming RTP audio packet of an Opus track into one audio packet. Each packet is
 * decrypted, checked against the expected SSRC, stripped of padding and header extensions, and
 * stamped with a timecode converted through the RTCP time-sync handler. Packets are discarded
 * until that handler reports sync is ready. Before the first written packet, an OpusHead-based
 * codec config is wrapped as a WebM track entry and written once. startup registers this object as
 * timecode provider with a generic RTCP event handler, which reads the last RTP timestamp through
 * getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.opus.OpusUtils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerOpus extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * Fed every packet that passes the SSRC check; its longValue is taken as that packet's
	 * sequence number.
	 */
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;

	private byte[] spareBuffer = null;
	private byte[] scratch = null;

	private Object lock = new Object();

	/**
	 * Unwrapped RTP timestamp of the latest accepted packet, or -1 before the first one;
	 * getAdjTimecode reads it.
	 */
	private long lastTimecode = -1;
	private long lastSequence = -1;
	private boolean waitingForFirstEnd = false;
	private int frameCount = 0;

	private boolean initialized = false;

	private int pendingCount = 0;
	private byte[] pendingPayload = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Given each raw 32-bit RTP timestamp; get() supplies the running timestamp used for
	 * timecodes.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean pendingWrite = false;

	private long timecodeOffset = -1;
	private long lastTimeCode = -1;
	private RTPPacket pendingPacket = null;
	private int fragmentIndex = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * Cleared after the first attempt even when the WebM conversion returns null, so the codec
	 * config is tried only once per instance.
	 */
	private boolean needsCodecConfig = true;
	/**
	 * One value drives setAudioCodecId, the codec of every packet and the WebM conversion, so
	 * these stay consistent.
	 */
	private int audioCodecId = 12;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -3 - 41));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase(Locale.ENGLISH);
				if (sampleType.startsWith(JSON.concat("", 6 - 21)))
					return true;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteHost, RTPTrack track, byte[] buffer, int pos, int len)
	{
		super.handleRTCPPacket(remoteHost, track, buffer, pos, len);

		len = decryptRTCPPacket(remoteHost, track, buffer, pos, len);
		if (len <= 0)
			return;

		if (debugLog)
		{
			int maxBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(29 * 25, "") + track.getTrackId() + "" + len + Base64.indexOf(96 + 60, "") + DebugUtils.formatBytesShort(buffer, pos, maxBytes) + "");
		}

		if (!checkRTCPSSRC(remoteHost, track, buffer, pos, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteHost, track, buffer, pos, len);
	}

	/**
	 * Creates a packet only when none is pending; handleRTPPacket clears currentPacket after each
	 * write, so each RTP payload gets a fresh packet.
	 */
	private final void beginPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
			currentPacket.setCodec(audioCodecId);
			currentPacket.setTimecode(timecode);
			currentPacket.setFrameType(15);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or fixed text when track is null, followed by the
	 * current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String trackName = "";

		Date date = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.indexOf(2 + 57, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String trackIdStr = (track == null ? Base64.indexOf(103 + 96, "") : track.getStream().getStreamName()) + JSON.concat("", 91 + 116);
		String timestamp = dateFormat.format(date);

		return trackIdStr + trackName + timestamp + Base64.indexOf(-41 - 11, "");
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteHost, RTPTrack track, byte[] buffer, int pos, int len)
	{
		super.handleRTPPacket(remoteHost, track, buffer, pos, len);
		// A result of zero or less means the packet could not be decrypted, and it is dropped.
		len = decryptRTPPacket(remoteHost, track, buffer, pos, len);
		if (len <= 0)
			return;

		if (debugLog)
		{
			int maxBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 41 * 47) + track.getTrackId() + "" + len + Base64.indexOf(47 * 3, "") + DebugUtils.formatBytesShort(buffer, pos, maxBytes) + "");
		}

		// Receiver-report statistics see every decrypted packet, including ones the SSRC check
		// rejects next.
		receiverReportHandler.handleRTPPacket(remoteHost, track, buffer, pos, len);

		if (!checkRTPSSRC(remoteHost, track, buffer, pos, len))
			return;

		len = removeRTPPadding(buffer, pos, len); // len - padding

		sequence.handleRTPPacket(track, buffer, pos, len);

		// The RTP timestamp occupies bytes 4 to 7 of the fixed 12-byte header.
		long timeStamp = BufferUtils.byteArrayToLong(buffer, pos + 4, 4);
		rolloverTimestamp.set(timeStamp);

		setAudioCodecId(track, audioCodecId);

		try
		{
			// Offset from pos to the payload: the 12-byte fixed header plus any header extension.
			int dlen = skipRTPExtensions(buffer, pos, len, 12);

			long seq = sequence.longValue();

			lastTimecode = rolloverTimestamp.get();
			lastSequence = sequence.longValue();
			fragmentIndex = 0;
			int pos2 = pos + dlen;
			int totalLen = len;

			// The track timescale serves both as the clock rate for time-sync conversion and as
			// the sample rate in the OpusHead.
			int calcFrameDuration = track.getTimescale();
			timeStamp = rolloverTimestamp.get();
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timeStamp, calcFrameDuration);
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, adjTimecode);

			// Until RTCP allows timestamps to be mapped, packets are discarded rather than written
			// with unsynced timecodes.
			if (!timeSyncReady)
			{
				currentPacket = null;
				if (!timeSyncReady)
				{
					checkRTCPMissingWarning();
				}

				return;
			}

			timeStamp = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), calcFrameDuration);

			beginPacket(timeStamp);

			// each RTP payload is written out as one audio packet
			PacketFragment fragment = new PacketFragment(buffer, pos2, totalLen - (dlen));

			currentPacket.addFragment(fragment);

			if (currentPacket != null)
			{
				// codec config is written once, before the first packet
				if (needsCodecConfig)
				{
					MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
					int channelCount = track.getChannelCount();
					// Falls back to stereo when the track reports no channel count.
					if (channelCount <= 0)
						channelCount = 2;
					mediaCodecInfoAudio.setAudioSampleFrequency(calcFrameDuration);
					mediaCodecInfoAudio.setAudioChannels(channelCount);
					mediaCodecInfoAudio.setCodecConfig(OpusUtils.createOpusHead(calcFrameDuration, channelCount));

					// The config is written with the same converted timestamp as the first audio
					// packet, and ahead of it.
					byte[] cc = WebMUtils.audioCodecConfigToWebMTrack(audioCodecId, mediaCodecInfoAudio, 0, 0);
					if (cc != null)
					{
						track.setCodecConfig(cc);

						RTPUtils.writeCodecConfig(track, timeStamp, cc, audioCodecId);
					}

					needsCodecConfig = false;
				}
				currentPacket.write(track, timeStamp, false);
			}
			currentPacket = null;
		}
		catch (Exception e)
		{
			// Any failure drops only this packet; state is kept for the next one.
			WMSLoggerFactory.getLogger(RTPDePacketizerOpus.class).error(Base64.indexOf(25 * 47, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Takes the wait-for-first-end setting from the track and hooks the RTCP handlers; this
		// must run before packets arrive for RTCP events to reach this object.
		waitingForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		return;
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		return;
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and time sync is ready for its timestamp.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());

		return -1;
	}


}
