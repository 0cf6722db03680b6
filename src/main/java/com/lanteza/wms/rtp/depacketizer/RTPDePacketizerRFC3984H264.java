/*
 * Reassembles H.264 video from RTP packets in the RFC 3984 payload formats and hands each finished
 * frame to the video base class. handleRTPPacket decrypts the packet, checks its SSRC, strips
 * padding and header extensions, and then groups payload by RTP timestamp. A change of timestamp
 * closes the current RTPPacket and sends it. Unless convertToLengthPrefixed is set, each NAL unit
 * is written into the frame behind a 4-byte big-endian length. A sequence gap puts the instance
 * into a resync state that drops packets until the next timestamp change. sendPacket holds each
 * frame back by one, so an out-of-order timecode can be adjusted before the earlier frame goes
 * out.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Tracks RTP sequence numbers; longValue() is compared with lastSequence to detect gaps and
	 * reordering.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being built for the current timestamp; null between frames, and created lazily by
	 * startPacket.
	 */
	private RTPPacket currentPacket = null;

	private byte[] codecConfigBytes = null;
	private byte[] sequenceHeaderBytes = null;

	private Object lock = new Object();

	/**
	 * Last timestamp accepted in order; stays -1 until the first one, so getAdjTimecode returns -1
	 * until then.
	 */
	private long syncTimestamp = -1;
	private long lastSequence = -1;

	/**
	 * When true, packets are dropped until the RTP timestamp changes, so that only whole frames
	 * are assembled.
	 */
	private boolean waitForFirstEnd = false;
	private int skippedPackets = 0;

	private boolean pendingFlag = false;
	private int pendingFragmentLength = 0;
	/**
	 * Five-byte prefix (4 length bytes plus the rebuilt NAL header) of the FU-A unit now being
	 * collected; its length bytes are written only in flushPendingFragment.
	 */
	private byte[] pendingFragmentBuffer = null;

	private RTCPEventHandlerGeneric timecodeListener = new RTCPEventHandlerGeneric();
	/**
	 * Holds the 32-bit RTP timestamp; the value read back from it, not the raw field, is compared
	 * and stamped on frames.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean codecConfigFound = false;

	private long previousTimecode = -1;
	private long lastTimestamp = -1;
	/**
	 * Frame held back by sendPacket until the next one arrives.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Consecutive out-of-order packets; reset to zero by every in-sequence packet.
	 */
	private int sequenceGapCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private boolean convertToLengthPrefixed = false;
	private long maxPacketSize = 0;
	
	private String streamContext = Base64.indexOf(46 - 30, "");
	/**
	 * One bit per unsupported NAL type (STAP-B, MTAP16, MTAP24, FU-B), so each warning is logged
	 * once per instance.
	 */
	private int warnFlags = 0;

	@Override
	public void init(RTPContext streamConfig, RTPDePacketizerItem dePacketizerConfig)
	{
		super.init(streamConfig, dePacketizerConfig);
		
		// Both properties use the current field value as their default; maxPacketSize 0 leaves the
		// size check in handleRTPPacket off.
		convertToLengthPrefixed = properties.getPropertyBoolean(JSON.concat("", 393 / 102), convertToLengthPrefixed);
		maxPacketSize = properties.getPropertyLong(JSON.concat("", 46 - -4), maxPacketSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(414 / 71, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}

	@Override
	public void handleRTCPPacket(SocketAddress sourceSocketAddress, RTPTrack track, byte[] buffer, int offset, int size)
	{
		super.handleRTCPPacket(sourceSocketAddress, track, buffer, offset, size);

		// A non-positive length means the packet could not be used, and nothing more is done with
		// it.
		int len = decryptRTCPPacket(sourceSocketAddress, track, buffer, offset, size);
		if (len <= 0)
			return;

		if (debugLog)
		{
			int showBytes = Math.min(len, 16);				
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(46 - -44, "") + track.getTrackId() + "" + len + JSON.concat("", 9 + 93) + DebugUtils.formatBytesShort(buffer, offset, showBytes) + "");
		}

		// Packets from an unexpected SSRC are dropped before they reach the RTCP handler, which
		// feeds the time sync used by getAdjTimecode.
		if (!checkRTCPSSRC(sourceSocketAddress, track, buffer, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(sourceSocketAddress, track, buffer, offset, len);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Latches: once the track reports codec config, the result stays true even if the track
		// later reports false.
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();
		
		return codecConfigFound;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	private final void flushPendingFragment()
	{
		// Writes the collected FU-A length, big-endian, into the first four bytes of the prefix
		// that is already in the frame. For example, length 1399 gives 00 00 05 77. The fields are
		// reset even when no fragment is pending.
		if (pendingFragmentBuffer != null)
		{
			pendingFragmentBuffer[0] = (byte)((pendingFragmentLength>>24)&0xFF);
			pendingFragmentBuffer[1] = (byte)((pendingFragmentLength>>16)&0xFF);
			pendingFragmentBuffer[2] = (byte)((pendingFragmentLength>> 8)&0xFF);
			pendingFragmentBuffer[3] = (byte)( pendingFragmentLength     &0xFF);
		}
		pendingFragmentBuffer = null;
		pendingFragmentLength = 0;
	}

	private final void startPacket(long timecode)
	{	
		// Only creates a packet when none exists, so repeated calls within one timestamp keep
		// adding to the same frame.
		if (currentPacket == null)
		{
			int frameType = 1;

			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}

	public static String logTimeContext(RTPTrack track)
	{
		String playerID = "";
		Date now = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.indexOf(-46 - -11, ""), com.lanteza.util.SystemUtils.defaultTimeZone, com.lanteza.util.SystemUtils.defaultLocale);

		// The prefix is the stream name, or a fixed text when the track is null, followed by the
		// current time in the system default zone and locale.
		return ((track == null) ? Base64.indexOf(605 / 183, "") : track.getStream().getStreamName()) + Base64.indexOf(313 / 57, "") + fdf.format(now) + JSON.concat("", 1365 / 239);
	}

	public static String logContext(RTPTrack track)
	{
		String playerID = "";
		return ((track == null) ? Base64.indexOf(6 + 18, "") : track.getStream().getStreamName());
	}

	@Override
	public void handleRTPPacket(SocketAddress sourceSocketAddress, RTPTrack track, byte[] buffer, int offset, int size)
	{
		super.handleRTPPacket(sourceSocketAddress, track, buffer, offset, size);

		int len = decryptRTPPacket(sourceSocketAddress, track, buffer, offset, size);
		if (len <= 0)
			return;

		if (debugLog)
		{
			int showBytes = Math.min(len, 16);				
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 11 + 54) + track.getTrackId() + "" + len + JSON.concat("", 7 + 39) + DebugUtils.formatBytesShort(buffer, offset, showBytes) + "");
		}

		
		// Receiver reports see every decrypted packet, including those later rejected by the SSRC
		// check.
		receiverReportHandler.handleRTPPacket(sourceSocketAddress, track, buffer, offset, len);
		
		if (!checkRTPSSRC(sourceSocketAddress, track, buffer, offset, len))
			return;

		// remove padding
		int headerLength = 0;

		// removeRTPPadding returns the shortened length; every later bound uses this len, not
		// size.
		len = removeRTPPadding(buffer, offset, len);

		sequence.handleRTPPacket(track, buffer, offset, len);

		// Bytes 4 to 7 of the RTP header are the timestamp; packets sharing it belong to one
		// frame.
		long timecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(timecode);

		setVideoCodecId(track, 7);

		try
		{
			boolean marker = ((buffer[offset + 1] >> 7) & 0x1) == 1;
			boolean boundary = false;

			// A new timestamp ends the frame. The pending FU-A length is written first, because
			// sendPacket may pass the frame on at once. boundary is false only for the very first
			// timestamp, since lastTimestamp starts at -1.
			if (timestamp.get() != lastTimestamp)
			{
				if (currentPacket != null)
				{
					flushPendingFragment();
					sendPacket(track, currentPacket, false);
				}
				currentPacket = null;

				boundary = lastTimestamp >= 0;

				lastTimestamp = timestamp.get();
			}
			
			if (currentPacket != null)
			{
				// The size check runs only while more data is arriving for the same timestamp; an
				// oversized frame is discarded rather than sent, and later packets of that
				// timestamp start a new one.
				if (maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(90 - 4, "") + streamContext + JSON.concat("", -34 - 39) + currentPacket.getSize() + Base64.indexOf(-45 - -23, "") + maxPacketSize);
					currentPacket = null;
				}
			}

			// Gives the offset of the payload past the fixed 12-byte header and any extensions;
			// the NAL parsing below reads from offset + headerLength.
			headerLength = skipRTPExtensions(buffer, offset, len, 12);

			// drop packets until the next timestamp boundary
			
			if (waitForFirstEnd)
			{
				if (!boundary)
				{
					skippedPackets++;
					currentPacket = null;
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.indexOf(-44 - 56, "") + skippedPackets);
					return;
				}
				else			
				{
					// Setting lastSequence to one below the current packet makes the sequence
					// check below treat this packet as in order.
					syncTimestamp = timestamp.get();
					lastSequence = sequence.longValue()-1;					
					waitForFirstEnd = false;
				}
			}
			
			long tempSequence = sequence.longValue();
			boolean sequenceBoundary = false;
			// The first packet, with lastSequence still -1, is never out of sync.
			boolean sequenceOutOfSync = (lastSequence != -1 && (lastSequence + 1) != tempSequence);

			if (sequenceOutOfSync)
			{
				sequenceGapCount++;
						
				// After more than 30 consecutive out-of-order packets a resync is forced whatever
				// the direction, so a sender whose sequence jumped back does not stall forever.
				if (sequenceGapCount > 30)				
				{
					boundary = true;
					waitForFirstEnd = true;						
					skippedPackets = 0;
					sequenceBoundary = true;						
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.indexOf(705 / 139, "") + tempSequence + Base64.indexOf(1133 / 170, "") + lastSequence + Base64.indexOf(456 / 135, "") + sequenceGapCount);						
				}				
				else if (tempSequence <= lastSequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.indexOf(53 - 28, "") + tempSequence + Base64.indexOf(1273 / 238, "") + lastSequence + Base64.indexOf(-12 - -49, "") + sequenceGapCount);						
					return;
				}
				else
				{
					// A forward gap means data was lost. The partial frame is thrown away at the
					// return below, and assembly resumes at the next timestamp change.
					boundary = true;						
					waitForFirstEnd = true;
					skippedPackets = 0;
					sequenceBoundary = true;						
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.concat("", 193 / 37) + tempSequence + JSON.concat("", -40 - -49) + lastSequence + Base64.indexOf(1224 / 236, "") + sequenceGapCount);						
				}
				
				if (waitForFirstEnd)
				{
					currentPacket = null;
					// Records the packet that caused the gap, so later packets are compared
					// against it and not against the packet before the gap.
					lastSequence = sequence.longValue();
					return;
				}
			}

			syncTimestamp = timestamp.get();
			lastSequence = sequence.longValue();
			sequenceGapCount = 0;

			if (headerLength < len)
			{
				if (convertToLengthPrefixed)
				{
					// In this mode the payload is added whole, with no NAL header parsing;
					// h264StartCodesToLengths is applied to the frame in sendPacket.
					startPacket(timestamp.get());
					PacketFragment fragment;						
					fragment = new PacketFragment(buffer, offset + headerLength, len - headerLength);
					currentPacket.addFragment(fragment);
				}
				else
				{						
					// Read the NAL unit type from the payload header
					int unitstart = 0;
					int nalunittype = buffer[offset + headerLength + unitstart] & 0x1F;
					// For type 30, 12 bytes are skipped and the type is read again; if nothing is
					// left after the skip, the packet is ignored.
					if (nalunittype == 30)
					{
						headerLength += 12;
						if (headerLength + unitstart >= len)
							return;
						nalunittype = buffer[offset + headerLength + unitstart] & 0x1F;
					}
					
					// A single NAL unit fills the whole payload. It gets a 4-byte length; for
					// example, nalsize 1000 gives 00 00 03 E8.
					if (nalunittype >= 0 && nalunittype <= 23)
					{
						// single unit per packet
						int nalsize = len - headerLength;
	
					    if (debugLog)
					    	WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-1 - 10, "") + timestamp.get() + Base64.indexOf(-14 - 24, "") + nalsize);
						
						if (nalsize > 0)
						{
							startPacket(timestamp.get());						
							// Adding a complete NAL ends any FU-A unit, so its length must be
							// written before the new unit follows it.
							flushPendingFragment();						
							byte[] startBuffer = new byte[4];
							startBuffer[0] = (byte) ((nalsize >> 24) & 0xFF);
							startBuffer[1] = (byte) ((nalsize >> 16) & 0xFF);
							startBuffer[2] = (byte) ((nalsize >> 8) & 0xFF);
							startBuffer[3] = (byte) (nalsize & 0xFF);		
							PacketFragment fragment;
							fragment = new PacketFragment(startBuffer, 0, startBuffer.length);
							currentPacket.addFragment(fragment);
							fragment = new PacketFragment(buffer, offset + headerLength, len - headerLength);
							currentPacket.addFragment(fragment);
						}		
					}
					else
					// 24
					if (nalunittype == 24)
					{
						// STAP-A    Single-time aggregation packet
	
					    if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(654 / 175, "") + timestamp.get());
						
						/*
						 *   0                   1                   2                   3
						 *   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
						 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
						 *  |                          RTP Header                           |
						 *  +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
						 *  |STAP-A NAL HDR |         NALU 1 Size           | NALU 1 HDR    |
						 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
						 *  |                         NALU 1 Data                           |
						 *  :                                                               :
						 *  +               +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
						 *  |               | STAP-A NAL HDR |  NALU 2 Size  | NALU 2 HDR   |
						 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
						 *  |                         NALU 2 Data                           |
						 *  :                                                               :
						 *  |                            ... ... ...                        |
						 */
						int count = len - headerLength-1;
						// count is the number of bytes after the one-byte STAP-A header, and pos
						// is where the first 2-byte size field starts; index runs through those
						// bytes.
						int pos = offset + headerLength+1;
						int index = 0;											
						while(true)
						{
							// Make sure that there is enough data to read
							if(count - index < 2)
								break;

							// NAL unit size
							int nalsize = BufferUtils.byteArrayToInt(buffer, pos + index, 2);
							// A size of zero ends the walk, and any bytes after it are ignored.
							if (nalsize == 0)
								break;
							
							index += 2;								
							// A size that does not fit the remaining bytes is skipped over; this
							// moves index past count, so the check at the top of the loop ends the
							// walk.
							if (nalsize <= 0 || nalsize > (count - index))
							{
								index += nalsize;
							} 
							else
							{	
								nalunittype = buffer[pos + index] & 0x1F;
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-2 - 26, "") + timestamp.get() + JSON.concat("", 443 / 99) + nalsize);
								
								// Only NAL types 1 to 23, except 14, are copied into the frame;
								// other entries are stepped over by the shared index += nalsize.
								if(nalunittype >= 1 && nalunittype <= 23 && nalunittype !=14)
								{
									startPacket(timestamp.get());						
									flushPendingFragment();
									
									byte[] startBuffer = new byte[4];
									startBuffer[0] = (byte) ((nalsize >> 24) & 0xFF);
									startBuffer[1] = (byte) ((nalsize >> 16) & 0xFF);
									startBuffer[2] = (byte) ((nalsize >> 8) & 0xFF);
									startBuffer[3] = (byte) (nalsize & 0xFF);		
									PacketFragment fragment;
									fragment = new PacketFragment(startBuffer, 0, startBuffer.length);
									currentPacket.addFragment(fragment);
									fragment = new PacketFragment(buffer, pos + index, nalsize);
									currentPacket.addFragment(fragment);
								}
								
								index += nalsize;
							}
						}
					}
					else
					if (nalunittype == 28)
					{
						// FU-A      Fragmentation unit
						if (headerLength+1 < len)
						{
							// The start bit is the top bit of the FU header, which is the second
							// byte of the payload.
							boolean start_bit = (buffer[offset + headerLength + 1] >> 7 & 1) == 1;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(19 * 11, "") + timestamp.get() + Base64.indexOf(-43 - -47, "") + start_bit);
								
							startPacket(timestamp.get());						
							
							if (start_bit)
							{
								flushPendingFragment();
								
								int nal_indicator = buffer[offset + headerLength + 0] & 0xff;
								int nal_type = buffer[offset + headerLength + 1] & 0xff & 0x1f;
								// The original NAL header is rebuilt from the top three bits of
								// the FU indicator and the low five type bits of the FU header.
								nalunittype = (nal_indicator & 0xe0) | nal_type;
								
								pendingFragmentBuffer = new byte[5];
								// The length counts the rebuilt header byte plus this packet's
								// data after the two FU bytes. For example, headerLength 12 and
								// len 1412 give 1398 + 1 = 1399.
								pendingFragmentLength = 0 + len - headerLength - 2 + 1;
								
								pendingFragmentBuffer[4] = (byte)(nalunittype & 0xFF);
								PacketFragment fragment = new PacketFragment(pendingFragmentBuffer, 0, pendingFragmentBuffer.length);
								currentPacket.addFragment(fragment);
							}
							else 
							{
								// Middle and end fragments only grow the length; their data is
								// appended to the frame below, right after the previous piece.
								pendingFragmentLength += 0 + len - headerLength - 2;
							}
							
							PacketFragment fragment;						
							fragment = new PacketFragment(buffer, offset + headerLength + 2, len - headerLength - 2);
							currentPacket.addFragment(fragment);								
						}		
					}
					else 
					if (nalunittype == 25)
					{
						// STAP-B    Single-time aggregation packet
						
						if ((warnFlags & 0x01) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.concat("", 461 / 96) + streamContext + Base64.indexOf(47 * 29, ""));
							warnFlags |=0x01;
						}
					}
					else 
					if (nalunittype == 26)
					{
						// MTAP16    Multi-time aggregation packet
						
						if ((warnFlags & 0x02) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.concat("", 1245 / 232) + streamContext + JSON.concat("", 1135 / 184));
							warnFlags |=0x02;
						}
					}
					else
					if (nalunittype == 27)
					{
						// MTAP24    Multi-time aggregation packet						
						
						if ((warnFlags & 0x04) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.indexOf(114 - 30, "") + streamContext + Base64.indexOf(-9 - -47, ""));
							warnFlags |=0x04;
						}
					}				
					else 
					if (nalunittype == 29)
					{
						// FU-B      Fragmentation unit
						
						if ((warnFlags & 0x08) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.concat("", 61 - 8) + streamContext + JSON.concat("", 1127 / 195));
							warnFlags |=0x08;
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// Any exception while parsing is logged and the packet is lost; the state built so far
			// is kept for the next packet.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.concat("", -14 - -47) + streamContext + JSON.concat("", 42 - -19), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Whether to start in the drop-until-boundary state comes from the track configuration.
		waitForFirstEnd = track.isWaitForFirstEnd();

		// The listener reaches this instance's getAdjTimecode through setTimecodeProvider and is
		// registered on the RTCP handler.
		timecodeListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeListener);
		
		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		// Without a media stream, streamContext keeps its initial value in log messages.
		if (stream != null)
			streamContext = stream.getStreams().getAppInstance().getContextStr() + "" + rtpStream.getStreamName();
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{

	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// The result is -1 until a timestamp has been accepted and the RTCP handler reports time
		// sync ready for it; after that it is syncTimestamp converted at the track's timescale.
		if (syncTimestamp != -1L)
		{
			if (rtcpHandler.isTimeSyncReady(track, syncTimestamp))
				return rtcpHandler.convertTimeSyncTimecode(syncTimestamp, track.getTimescale());
		}
		return -1;
	}

	@Override
	protected void sendPacket(RTPTrack track, RTPPacket newPacket, boolean force)
	{
		if (convertToLengthPrefixed)
			newPacket.h264StartCodesToLengths();

		RTPPacket oldPacket = null;
		
		// Hold each packet back until the next one arrives
		if (pendingPacket != null)
		{
			oldPacket = pendingPacket;

			long oldTimecode = oldPacket.getTimecode();
			long newTimecode = newPacket.getTimecode();
			
			// Only a timecode that goes backwards triggers the adjustment; equal or increasing
			// timecodes pass through unchanged.
			if (newTimecode < oldTimecode)
			{
				// If timecodes are out of order, give the old packet the average of the
				// new and previous timecode values.
				if (previousTimecode != -1)		// Don't make the first ever packet a midpoint
					newTimecode = (previousTimecode + newTimecode) / 2;

				int timescale = track.getTimescale();
				long oldTimebase = rtcpHandler.convertTimeSyncTimecode(newTimecode, timescale);
				long newTimebase = rtcpHandler.convertTimeSyncTimecode(oldTimecode, timescale);

				oldPacket.setTimecode(newTimecode);
				// The time offset is the converted original timecode minus the converted
				// replacement timecode, so the frame keeps the gap between the two.
				oldPacket.setTimeoffset(newTimebase - oldTimebase);
			}
		}

		// The newest frame always stays held, so a frame goes out only when the next one arrives
		// through this method.
		pendingPacket = newPacket;

		// Send out the old packet
		if (oldPacket != null)
		{
			previousTimecode = oldPacket.getTimecode();
			super.sendPacket(track, oldPacket, force);
		}
	}
}
