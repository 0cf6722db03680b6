/*
 * Rebuilds H.264 video frames from RTP packets that use a QuickTime-style payload: each payload
 * starts with a 4-byte header whose flag bits announce optional blocks before the media bytes. A
 * payload-description block, which can span consecutive packets, is collected and parsed for a
 * child box whose body becomes the track's codec config. Media bytes after the blocks are added to
 * currentPacket until a packet with the marker bit completes the frame. Sequence gaps either send
 * the partial frame or discard input until the next marker. codecConfigReady is shared between
 * setCodecConfig, which writes it under lock, and isCodecConfig.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	/**
	 * Payload-description bytes gathered so far, without the 4-byte block headers; null when no
	 * description is being collected.
	 */
	private byte[] fragmentBuffer = null;
	/**
	 * Sequence number of the last packet appended to fragmentBuffer, or -1; only the packet
	 * directly after it may extend the buffer.
	 */
	private long fragmentStartSequence = -1;

	private Object lock = new Object();

	private long lastTimecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are discarded until one carries the marker bit, so assembly starts on a
	 * frame boundary; startup replaces it with the track setting.
	 */
	private boolean waitingForFirstEnd = true;
	private int frameCount = 0;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean codecConfigReady = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -29 - 34));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase(Locale.ENGLISH);
				if (sampleType.startsWith(JSON.concat("", 36 + 76)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-64 - -32, "") + track.getTrackId() + "" + len + JSON.concat("", 352 / 55) + DebugUtils.formatBytesShort(buffer, pos, maxBytes) + "");
		}

		if (!checkRTCPSSRC(remoteHost, track, buffer, pos, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteHost, track, buffer, pos, len);
	}

	/**
	 * Copies size bytes starting at offset into a new array, so later changes to sprop do not
	 * affect the stored config.
	 */
	public void setCodecConfig(RTPTrack track, byte[] sprop, int offset, int size)
	{
		synchronized (lock)
		{
			byte[] codecConfig = new byte[size];
			System.arraycopy(sprop, offset, codecConfig, 0, size);
			track.setCodecConfig(codecConfig);
			codecConfigReady = true;
		}
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once set, the flag stays true; otherwise the track's own codec-config state is checked
		// again on each call.
		if (!codecConfigReady)
			codecConfigReady = track.isCodecConfig();
		return codecConfigReady;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	public static String logTimeContext(RTPTrack track)
	{
		String trackName = "";

		Date date = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.concat("", 1371 / 226), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String trackIdStr = (track == null ? Base64.indexOf(72 + 98, "") : track.getStream().getStreamName()) + Base64.indexOf(705 / 136, "");
		String timestamp = dateFormat.format(date);

		return trackIdStr + trackName + timestamp + JSON.concat("", -54 - -21);
	}

	/**
	 * Accepts only payloads whose first four bytes match the expected tag, then walks entries from
	 * offset 8. Each entry has a 2-byte size and a 2-byte type, and the size excludes those 4
	 * bytes. For example, an entry at 8 with size 20 makes the next entry start at 32.
	 */
	public void parsePayloadDescription(RTPTrack track, byte[] payload)
	{
		String header = "";
		if (payload.length >= 4)
			header = BufferUtils.byteArrayToString(payload, 0, 4);

		if (!header.equals(JSON.concat("", 42 + 57)))
			return;

		// walk the entries: 2 byte size, 2 byte type, then data
		int pos = 8;
		int size = 0;
		String type = "";

		while (pos < payload.length)
		{
			size = BufferUtils.byteArrayToInt(payload, pos, 2);
			type = BufferUtils.byteArrayToString(payload, pos + 2, 2);

			try
			{
				if (type.equals(Base64.indexOf(33 + 10, "")))
				{
					// The box starts at pos + 4 with a 4-byte length, so end marks where its child
					// boxes must stop.
					int len = BufferUtils.byteArrayToInt(payload, pos + 4, 4);
					int end = pos + 4 + len;
					String boxType = BufferUtils.byteArrayToString(payload, pos + 4 + 4, 4);
					if (boxType.equals(JSON.concat("", -16 - -4)))
					{
						// skip the fixed-size fields and the length-prefixed string that follows
						int pos2 = pos + 4 + 4;
						pos2 += 8;
						pos2 += 4;
						pos2 += 4;
						pos2 += 4;
						pos2 += 4;
						pos2 += 2;
						pos2 += 2;
						pos2 += 4;
						pos2 += 4;
						pos2 += 4;
						pos2 += 2;
						len = BufferUtils.byteArrayToInt(payload, pos2, 1);
						BufferUtils.byteArrayToString(payload, pos2 + 1, len);
						pos2 += len + 1;
						pos2 += 0x1e;

						// scan the child boxes for the codec config
						do
						{
							// Each child box has a 4-byte size and a 4-byte type. A size of 0,
							// below 8, or past the end of the array stops the scan. A matching box
							// passes its body, size2 - 8 bytes after the header, to
							// setCodecConfig.
							int size2 = BufferUtils.byteArrayToInt(payload, pos2, 4);
							if (size2 == 0)
								break;
							if (size2 < 8 || size2 > payload.length - pos2)
								break;
							String type3 = BufferUtils.byteArrayToString(payload, pos2 + 4, 4);
							if (type3.equals(Base64.indexOf(15 - 42, "")))
							{
								setCodecConfig(track, payload, pos2 + 8, size2 - 8);
							}
							pos2 += size2;
						}
						while (pos2 < end);

					}

				}
			}
			catch (Exception e)
			{
				// A malformed entry is logged as a warning, and the walk moves on to the next
				// entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.concat("", 426 / 116), e);
			}

			pos += size + 4;
			// Stops once fewer than four bytes remain, which is too few for another entry header.
			if (pos + 4 >= payload.length)
			{
				break;
			}
		}

	}

	@SuppressWarnings("unused")
	@Override
	public void handleRTPPacket(SocketAddress remoteHost, RTPTrack track, byte[] buffer, int pos, int len)
	{
		super.handleRTPPacket(remoteHost, track, buffer, pos, len);
		len = decryptRTPPacket(remoteHost, track, buffer, pos, len);
		if (len <= 0)
			return;

		if (debugLog)
		{
			int maxBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(111 + 48, "") + track.getTrackId() + "" + len + JSON.concat("", 53 - 30) + DebugUtils.formatBytesShort(buffer, pos, maxBytes) + "");
		}

		receiverReportHandler.handleRTPPacket(remoteHost, track, buffer, pos, len);

		if (!checkRTPSSRC(remoteHost, track, buffer, pos, len))
			return;

		len = removeRTPPadding(buffer, pos, len); // len - padding

		sequence.handleRTPPacket(track, buffer, pos, len);

		long timeStamp = BufferUtils.byteArrayToLong(buffer, pos + 4, 4);
		rolloverTimestamp.set(timeStamp);

		setVideoCodecId(track, 7);

		try
		{
			// The marker bit is the top bit of the second RTP header byte; here it marks the last
			// packet of a frame.
			boolean marker = ((buffer[pos + 1] >> 7) & 1) == 1;

			int dlen = skipRTPExtensions(buffer, pos, len, 12);

			// 4 byte payload header, followed by optional blocks whose lengths are padded to 4 bytes
			int startCodeLen = 4;

			int nalunitnri = (buffer[pos + dlen + 0] >> 2) & 0x03;
			boolean hasExtraTimestamp = ((buffer[pos + dlen + 0] >> 1) & 1) == 1;
			boolean hasPayloadData = (buffer[pos + dlen + 0] & 1) == 1;
			boolean hasTailPadding = ((buffer[pos + dlen + 1] >> 7) & 1) == 1;
			boolean hasHeaderExtension = ((buffer[pos + dlen + 2] >> 7) & 1) == 1;

			int seqNum = 0;
			int seqNumO = 0;
			int pos2 = 0;

			int fieldLen;

			if (hasPayloadData)
			{
				boolean hasSequenceNumber = ((buffer[pos + dlen + startCodeLen + 0] >> 7) & 1) == 1;
				boolean hasDataOffset = ((buffer[pos + dlen + startCodeLen + 0] >> 6) & 1) == 1;
				boolean hasDataReference = ((buffer[pos + dlen + startCodeLen + 0] >> 5) & 1) == 1;
				boolean hasData = ((buffer[pos + dlen + startCodeLen + 0] >> 4) & 1) == 1;
				// Block length as a 16-bit value from bytes 2 and 3 of the block header, padded up
				// to a multiple of 4: 13 becomes 16 (padding 3), while 16 stays 16 (padding 0).
				fieldLen = (((buffer[pos + dlen + startCodeLen + 2] & 0xFF) << 8) + (buffer[pos + dlen + startCodeLen + 3] & 0xFF));
				int padding = 4 - (fieldLen % 4);
				if (padding == 4)
					padding = 0;

				// The description is collected only if the whole padded block lies inside the
				// packet; the long cast keeps the sum from overflowing.
				boolean blockInPacket = fieldLen >= 4 && (long) dlen + startCodeLen + fieldLen + padding <= len;

				// gather the payload description over consecutive packets, then parse it
				if (!isCodecConfig(track) && blockInPacket)
				{
					if (hasDataReference)
					{
						// With the data-reference flag set, a new description starts here,
						// replacing any earlier partial one; the copy skips the block's 4-byte
						// header but keeps its padding.
						fragmentBuffer = new byte[fieldLen + padding - 4];
						System.arraycopy(buffer, pos + dlen + startCodeLen + 4, fragmentBuffer, 0, fragmentBuffer.length);
						fragmentStartSequence = sequence.longValue();
					}
					else if (fragmentBuffer != null && fragmentStartSequence != -1 && sequence.longValue() == fragmentStartSequence + 1)
					{
						byte[] fragmentBuffer2 = new byte[fragmentBuffer.length + fieldLen + padding - 4];
						System.arraycopy(fragmentBuffer, 0, fragmentBuffer2, 0, fragmentBuffer.length);
						System.arraycopy(buffer, pos + dlen + startCodeLen + 4, fragmentBuffer2, fragmentBuffer.length, fieldLen + padding - 4);
						fragmentBuffer = fragmentBuffer2;
						fragmentStartSequence = sequence.longValue();
					}

					// The hasData flag ends collection: whatever was gathered is parsed and then
					// discarded, and the sequence link is reset.
					if (hasData)
					{
						if (fragmentBuffer != null)
						{
							parsePayloadDescription(track, fragmentBuffer);
							fragmentBuffer = null;
						}
						fragmentStartSequence = -1;
					}
				}
				// The block is always skipped, whether or not it was collected.
				pos2 += fieldLen + padding;

			}

			// A second block of the same layout, placed after the first, is skipped without being
			// read.
			if (hasTailPadding)
			{
				fieldLen = (((buffer[pos + dlen + startCodeLen + pos2 + 2] & 0xFF) << 8) + (buffer[pos + dlen + startCodeLen + pos2 + 3] & 0xFF));
				int padding = 4 - (fieldLen % 4);
				if (padding == 4)
					padding = 0;
				pos2 += fieldLen + padding;
			}

			// A marker packet records its timestamp and sequence so the next packet passes the
			// continuity check; frameCount only counts discarded packets for logging.
			if (waitingForFirstEnd)
			{
				if (marker)
				{
					lastTimecode = rolloverTimestamp.get();
					lastSequence = sequence.longValue();
					waitingForFirstEnd = false;
				}

				frameCount++;

				currentPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.concat("", 7 * 13) + frameCount);
			}
			else
			{
				boolean doReset = false;

				// sequence checks
				long seq2 = sequence.longValue();

				// With lastSequence 100: 101 continues normally; 100 or lower is dropped; 102
				// sends any partial frame and resyncs only if there was no partial frame or the
				// timestamp is unchanged; 105 sends the partial frame and waits for the next
				// marker.
				if (lastSequence != -1 && lastSequence + 1 != seq2)
				{
					doReset = true;

					if (seq2 <= lastSequence)
					{
						// late or repeated packet, dropped
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.concat("", 323 / 73) + seq2 + JSON.concat("", 29 * 55) + lastSequence);
						return;
					}
					else if (lastSequence + 2 == seq2)
					{
						// a single packet is missing
						doReset = true;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.indexOf(45 * 53, "") + seq2 + JSON.concat("", 681 / 215) + lastSequence);

						if (lastTimecode == -1 || currentPacket == null || lastTimecode == rolloverTimestamp.get())
						{
							waitingForFirstEnd = true;
							frameCount = 0;
						}
					}
					else
					{
						doReset = true;
						waitingForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.concat("", 5 * 3) + seq2 + JSON.concat("", 41 - 38) + lastSequence);
					}

					if (doReset)
					{
						if (currentPacket != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.concat("", 115 + 32));

							// A partial frame cut off by a gap is sent with true, unlike the false
							// used for frames completed by a marker.
							sendPacket(track, currentPacket, true);
						}

						currentPacket = null;
					}

					if (waitingForFirstEnd)
					{
						currentPacket = null;
						return;
					}
				}

				// Recorded before assembly, so the next packet is checked against this one.
				lastTimecode = rolloverTimestamp.get();
				lastSequence = sequence.longValue();

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 302 / 51) + (len - (dlen + startCodeLen + pos2)) + JSON.concat("", 23 + 80) + rolloverTimestamp + Base64.indexOf(-20 - 18, "") + marker + Base64.indexOf(240 / 49, "") + sequence.longValue());

				// Only bytes left after the payload header and skipped blocks are media; an empty
				// remainder adds nothing.
				if (dlen + startCodeLen + pos2 < len)
				{
					if (currentPacket == null)
					{
						// The frame type is fixed by the first packet of a frame: 2 by default, or
						// 1 when the extra-timestamp flag is set.
						int fcFrameType = 2;
						if (hasExtraTimestamp)
						{
							fcFrameType = 1;
						}

						currentPacket = new RTPPacket();
						currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
						currentPacket.setCodec(7);
						currentPacket.setFrameType(fcFrameType);
						currentPacket.setTimecode(rolloverTimestamp.get());
					}

					PacketFragment fragment = new PacketFragment(buffer, pos + dlen + startCodeLen + pos2, len - (dlen + startCodeLen + pos2));
					currentPacket.addFragment(fragment);
				}

				// A marker with no assembled bytes sends nothing.
				if (marker)
				{
					if (currentPacket != null)
					{
						sendPacket(track, currentPacket, false);
						currentPacket = null;
					}
				}
			}
			return;
		}
		catch (Exception e)
		{
			// Errors such as reading past a short payload are logged, and the packet is dropped;
			// the partial frame and sequence state are kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.concat("", 17 + 2), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Must run before packets arrive so the RTCP handler can query this object for timecodes.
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
		// Returns -1 until the first marker packet has set lastTimecode and time sync is ready.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());

		return -1;
	}

}
