/*
 * Reassembles VP9 video frames from RTP packets and hands each finished frame to the inherited
 * sendPacket. Each decrypted RTP packet passes an SSRC check, and its timestamp is tracked in a
 * 32-bit RolloverLong. The VP9 payload descriptor is then parsed, and the remaining payload is
 * appended as a fragment to currentPacket. That packet is flushed when the RTP timestamp changes
 * or the end-of-frame bit is set. A sequence gap switches the instance into a resync state that
 * discards payload until a packet with the RTP marker bit arrives. On a key frame, while
 * needCodecConfig is still set, frame dimensions are turned into a WebM codec config stored on the
 * track. RTCP packets feed the rtcp handler, whose time sync getAdjTimecode uses.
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.vpx.VPXCodecConfigInfo;
import com.lanteza.wms.media.vpx.VPXUtils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP9 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	// service parameters
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under assembly; null between frames, created lazily by startNewPacket and set back to
	 * null after every send and on resync.
	 */
	private RTPPacket currentPacket = null;

	private byte[] pendingBytes = null;
	private byte[] unusedBytes = null;

	private Object lock = new Object();

	// current state parameters
	private long frameTimestamp = -1L;
	/**
	 * Sequence number of the last accepted packet; -1 means none yet, so the first packet is never
	 * treated as a gap.
	 */
	private long lastSequence = -1;
	/**
	 * While true, every packet's payload is discarded; a packet carrying the marker bit clears it.
	 */
	private boolean resyncPending = false;
	private int resyncCount = 0;
	private boolean unusedFlag = false;
	private int unusedCounter = 0;
	private byte[] unusedArray = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Holds the 32-bit RTP timestamp field; get() is what gets compared with lastTimestamp and
	 * used as the packet timecode.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	/**
	 * Latches once the track reports codec config, so later calls skip the track query.
	 */
	private boolean codecConfigSeen = false;
	private long unusedLong = -1;
	/**
	 * Timestamp of the previous packet; a different value closes the frame in progress.
	 */
	private long lastTimestamp = -1;
	private RTPPacket unusedPacket = null;
	
	/**
	 * Gaps seen since the last accepted packet; reset to 0 by each accepted packet.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	private boolean needCodecConfig = true;		// until we received VP9 codec config data 
	/**
	 * Stamped on every packet and on the generated codec config; sendPacket holds packets with
	 * this id until isCodecConfig returns true.
	 */
	private int codecId = 8;
	private int codecVersion = 9;
	private long unusedTimecode = -1L;

	public RTPDePacketizerVP9()
	{}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 5 * 43));
	}

	/**
	 * Matches only video tracks whose sample type, lowercased with the English locale, starts with
	 * a fixed prefix; a null sample type yields false.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.concat("", 1300 / 206)))
					return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, data, offset, length);
		// Non-positive decoded length means nothing usable, so the packet is dropped before
		// logging or SSRC checks.
		int decodedLength = decryptRTCPPacket(socketAddress, rtpTrack, data, offset, length);
		if (decodedLength <= 0)
			return;

		if (debugLog)
		{
			int n = Math.min(decodedLength, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 78 + 47) + rtpTrack.getTrackId() + "" + decodedLength + JSON.concat("", 45 * 19) + DebugUtils.formatBytesShort(data, offset, n) + "");
		}

		rtpTrack.getRTCPPort();
		if (!checkRTCPSSRC(socketAddress, rtpTrack, data, offset, decodedLength))
			return;
		
		this.rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, data, offset, decodedLength);
	}
	
	/**
	 * No-op while a packet is open, so all fragments of a frame keep the timecode of its first
	 * packet; new packets start as frame type 2 and are raised to 1 on a key frame.
	 */
	private final void startNewPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			currentPacket.setCodec(this.codecId);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name (fixed text when the track is null) and the current
	 * time in the default time zone and locale.
	 */
	static public String logTimeContext(RTPTrack rtpTrack)
	{
		String logLine = "";

		Date date = new Date();
		FastDateFormat dateFormatter = FastDateFormat.getInstance(JSON.concat("", -22 - -17), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String dateText = dateFormatter.format(date);
		
		String streamName = rtpTrack == null?Base64.indexOf(52 - -30, ""):rtpTrack.getStream().getStreamName();
		logLine = streamName + Base64.indexOf(61 * 41, "") + dateText + Base64.indexOf(-47 - 8, "");

		return logLine;
	}

	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		if (!this.codecConfigSeen)
			this.codecConfigSeen = rtpTrack.isCodecConfig();
		return this.codecConfigSeen;
	}
	
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, data, offset, length);
		int decodedLength = decryptRTPPacket(socketAddress, rtpTrack, data, offset, length);
		if (decodedLength <= 0)
			return;

		if (debugLog)
		{
			int n = Math.min(decodedLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-30 - 55, "") + rtpTrack.getTrackId() + "" + decodedLength + Base64.indexOf(123 - 62, "") + DebugUtils.formatBytesShort(data, offset, n) + "");
		}

		rtpTrack.getRTPPort();
		// Receiver statistics see every decrypted packet, including ones the SSRC check below
		// rejects.
		this.receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, data, offset, decodedLength);
		if (!checkRTPSSRC(socketAddress, rtpTrack, data, offset, decodedLength))
			return;

		// Fixed RTP header size; skipRTPExtensions grows it past any header extension.
		int hdrLen = 12;
		// Length after padding removal; every bound check below compares offs against it.
		int bodyLen = removeRTPPadding(data, offset, decodedLength);

		// Must run before sequence.longValue() is read below, or the gap check would compare
		// against the previous packet.
		this.sequence.handleRTPPacket(rtpTrack, data, offset, bodyLen);
		// RTP timestamp: 4 bytes at offset 4 of the header
		long rtpTime = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		this.rtpTimestamp.set(rtpTime);

		setVideoCodecId(rtpTrack, codecId);

		try
		{
			hdrLen = skipRTPExtensions(data, offset, bodyLen, hdrLen);
			// The marker is the top bit of the second header byte.
			boolean marker = (((data[offset+1]>>7) & 0x1) == 1) ? true : false;
			
			// A new timestamp means a new frame, so an unfinished frame whose end-of-frame packet
			// was lost is still sent with the fragments it has.
			if ((this.rtpTimestamp.get() != this.lastTimestamp))
			{
				if (this.currentPacket != null)
					sendPacket(rtpTrack, this.currentPacket, false);
				
				this.currentPacket = null;
				this.lastTimestamp = this.rtpTimestamp.get();
			}

			// The marker packet ends a frame, so the packet after it starts cleanly; the marker
			// packet's own payload is discarded here as well.
			if (this.resyncPending)
			{
				if (marker)
				{
					this.frameTimestamp = this.rtpTimestamp.get();
					this.lastSequence = this.sequence.longValue();
					this.resyncPending = false;
				}

				this.resyncCount++;
				this.currentPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.indexOf(328 / 77, "") + this.resyncCount);
			}
			else
			{
				long currentSequence = this.sequence.longValue();
				// Example: lastSequence 100 and current 101 is in order; 103 is a forward gap that
				// starts a resync; 99 or a repeated 100 is dropped below.
				if ((lastSequence != -1) && (lastSequence + 1 != currentSequence))
				{
					this.outOfOrderCount++;
					// More than 30 gaps without an accepted packet forces a resync whatever the
					// direction.
					if (this.outOfOrderCount > 30)
					{
						// Resync
						this.resyncPending = true;
						this.resyncCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.indexOf(250 / 43, "") + currentSequence + JSON.concat("", -11 - -63) + lastSequence + Base64.indexOf(227 / 37, "") + this.outOfOrderCount);
					}
					else if (currentSequence > lastSequence) // packets were lost: wait for the next frame boundary
					{
						// Resync
						this.resyncPending = true; 
						this.resyncCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.indexOf(11 * 59, "") + currentSequence + JSON.concat("", 778 / 213) + lastSequence + JSON.concat("", 250 / 63) + this.outOfOrderCount);
					}
					else
					{
						// Older or repeated sequence: the packet is ignored and lastSequence is
						// kept, so the next in-order packet still matches.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.concat("", 25 * 61) + currentSequence + Base64.indexOf(-45 - -7, "") + lastSequence + Base64.indexOf(55 * 11, "") + this.outOfOrderCount);
						return;
					}
					
					// Drop the partial frame and move lastSequence forward so the skipped range is
					// not reported again.
					if (this.resyncPending)
					{
						this.currentPacket = null;
						lastSequence = this.sequence.longValue();
						return;
					}
				}

				this.frameTimestamp = this.rtpTimestamp.get();
				this.lastSequence = this.sequence.longValue();
				this.outOfOrderCount = 0;

				// offs is relative to offset; the payload descriptor starts right after the RTP
				// header and extensions.
				int offs = hdrLen;
				if (offs < bodyLen)
				{
					// Flag bits from the top: bit 7 picture ID, 6 inter-picture predicted, 5 layer
					// indices, 4 flexible mode, 3 start of frame, 2 end of frame, 1 scalability
					// structure.
					int vByte = data[offset + offs++] & 0xff;
					boolean pictureIdPresent = (vByte >> 7 & 1) == 1 ? true : false;
					boolean interPicturePredicted = (vByte >> 6 & 1) == 1 ? true : false;
					boolean layerIdExists = (vByte >> 5 & 1) == 1 ? true : false;
					boolean isFlexibleMode = (vByte >> 4 & 1) == 1 ? true : false;
					boolean beginningOfFrame = (vByte >> 3 & 1) == 1 ? true : false;
					boolean endOfFrame = (vByte >> 2 & 1) == 1 ? true : false;
					boolean hasScalabilityData = (vByte >> 1 & 1) == 1 ? true : false;

					int pictureId = -1;

					// picture ID is 7 or 15 bit long
					if (pictureIdPresent)
					{
						if (offs + 1 > bodyLen)
							return;

						// Example: bytes 0x81 0x02 read as 0x8102, and the mask removes the flag
						// bit, giving picture ID 258.
						if ((data[offset + offs] >> 7 & 1) == 1) // extended flag is set?
						{
							if (offs + 2 > bodyLen)
								return;

							pictureId = BufferUtils.byteArrayToInt(data, offset + offs, 2) & 0x7fff;
							offs += 2;
						}
						else
						{
							pictureId = data[offset + offs] & 0xff & 0x7f;
							offs += 1;
						}
					}

					// layer info is 1 or 2 bytes long
					if (layerIdExists)
					{
						if (isFlexibleMode)
						{
							// flexible mode: one byte of layer indices
							if (offs + 1 > bodyLen)
								return;
							offs += 1;
						}
						else
						{
							// non-flexible mode: layer indices plus TL0PICIDX, two bytes in total
							if (offs + 2 > bodyLen)
								return;
							offs += 2;
						}
					}

					if (interPicturePredicted && isFlexibleMode)
					{
						// inter-picture predicted frame in flexible mode: up to 3 reference indices
						for (int idx = 0; idx < 3; idx++)
						{
							if (offs + 1 > bodyLen)
								break;

							// P_DIFF (7 bits) and N (more references follow), one byte each
							boolean flag = (data[offset + offs] & 1) == 1;
							offs += 1;
							
							if (!flag)
								break;
						}
					}

					if (hasScalabilityData)
					{
						if (offs + 1 > bodyLen)
							return;
						
						// spatial layers number is 3 bit long, +1 gives the actual spatial layer count
						// 1 bit resolution present flag (if 1, +4 bytes per layer: 2 bytes width, 2 bytes height)
						// 1 bit picture group flag (if 1, a count byte and that many picture descriptions follow)
						int nssm1 = ((data[offset + offs] >> 5 & 7) + 1);
						boolean hasPictureGroup = (data[offset + offs] >> 3 & 1) == 1;

						boolean hasResolutionPresent = (data[offset + offs] >> 4 & 1) == 1;

						offs += 1;
						
						if (hasResolutionPresent)
						{
							// Each layer needs 4 bytes, so the whole table is bounds-checked at
							// once.
							if (offs + 4 * nssm1 > bodyLen)
								return;
							
							int[] width = new int[nssm1];
							int[] height = new int[nssm1];
							
							for (int idx = 0; idx < nssm1; idx++)
							{
								width[idx] = BufferUtils.byteArrayToInt(data, offset + offs + 0, 2);
								height[idx] = BufferUtils.byteArrayToInt(data, offset + offs + 2, 2);
								offs += 4;
								
								System.out.println(JSON.concat("", 1021 / 169) + idx + JSON.concat("", 105 - 54) + width[idx] + "" + height[idx]);
							}
						}

						if (hasPictureGroup)
						{
							if (offs + 1 > bodyLen)
								return;

							int ngof = data[offset + offs] & 0xff;
							offs += 1;

							for (int idx = 0; idx < ngof; idx++)
							{
								if (offs + 1 > bodyLen)
									break;

								// Bits 3..2 of each picture description give how many extra bytes
								// follow it; for example 0x08 skips 2.
								int symbolsCount = (data[offset + offs] >> 2 & 3);
								offs += 1;

								if (offs + symbolsCount > bodyLen)
									break;

								offs += symbolsCount;
							}
						}
					}
					
					// A packet holding only a payload descriptor adds no fragment and opens no
					// packet.
					if (offs < bodyLen)
					{
						// Raw RTP timestamp; conversion to a synchronized timecode happens in
						// sendPacket.
						startNewPacket(this.rtpTimestamp.get());
						
						if (beginningOfFrame)
						{
							// first packet of a frame: check whether it is a key frame
							VPXCodecConfigInfo configInfo = VPXUtils.extractVP9FrameInfo(data, offset + offs, bodyLen - offs);
							if (configInfo != null)
							{
								if (configInfo.isKeyFrame)
								{
									currentPacket.setFrameType(1);

									// reconstruct codec config
									if (this.needCodecConfig && (offs+10) < bodyLen)
									{
										MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
										videoCodecInfo.setCodecId(this.codecId);
										videoCodecInfo.setCodecVersion(this.codecVersion);
										videoCodecInfo.setVideoWidth(configInfo.getFrameWidth());
										videoCodecInfo.setVideoHeight(configInfo.getFrameHeight());
										videoCodecInfo.setDisplayWidth(configInfo.getDisplayWidth());
										videoCodecInfo.setDisplayHeight(configInfo.getDisplayHeight());
										byte[] codecConfigBytes = WebMUtils.videoCodecConfigToWebMTrack(this.codecId, videoCodecInfo, 0, 0);
										rtpTrack.setCodecConfig(codecConfigBytes);

										// Codec config is built once; later key frames leave the
										// track's config unchanged.
										this.needCodecConfig = false;
									}
								}
							}
						}

						PacketFragment fragment = new PacketFragment(data, (offset + offs), (bodyLen - offs));
						currentPacket.addFragment(fragment);

						// The frame is sent at once, so the next packet with the same timestamp
						// starts a fresh packet.
						if (endOfFrame)
						{
							if (this.currentPacket != null)
								sendPacket(rtpTrack, this.currentPacket, false);
							this.currentPacket = null;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.concat("", 112 / 34), e);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Registers this instance as timecode provider, so RTCP events can ask getAdjTimecode for
		// the current position.
		rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a frame timestamp has been accepted and RTCP time sync is ready for it.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (this.frameTimestamp != -1 && this.rtcpHandler.isTimeSyncReady(rtpTrack, this.frameTimestamp))
			return this.rtcpHandler.convertTimeSyncTimecode(frameTimestamp, rtpTrack.getTimescale());

		return -1;
	}

}
