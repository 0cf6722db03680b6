/*
 * Turns RTP packets carrying Vorbis audio into timed audio packets. Each packet is decrypted,
 * checked for SSRC and stripped of padding, and its 32-bit timestamp is extended. Then a 4-byte
 * payload header gives the frame count, and each length-prefixed frame is written as its own
 * packet. Frame timestamps advance by block sizes taken from the track's decoded private header
 * and are converted to timecodes by the RTCP handler, so nothing is written until RTCP time sync
 * is ready. startup registers this object as the RTCP timecode provider, and getAdjTimecode
 * reports the last packet's timestamp as a timecode.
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
import com.lanteza.wms.media.vorbis.VorbisPrivateHeaderData;
import com.lanteza.wms.media.vorbis.VorbisUtils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	
	private byte[] configBytes = null;
	private byte[] scratchBytes = null;
	private Object lock = new Object();
	/**
	 * Extended RTP timestamp of the latest packet, or -1 before any packet has arrived;
	 * getAdjTimecode reads it.
	 */
	private long timestamp = -1;
	
	private long sequenceNumber = -1;
	private boolean waitForFirstEnd = false;
	private int counter = 0;
	
	private boolean firstFrame = false;
	private int frameCount = 0;
	private byte[] frameBuffer = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
    /**
     * Extends the 32-bit RTP timestamp so it keeps growing across wraparound.
     */
    private RolloverLong timestampRollover = new RolloverLong(32);

        private boolean resyncPending = false;
	private long firstTimestamp = -1;
	private long lastTimestamp = -1;
	private RTPPacket pendingPacket = null;
	private int fragmentIndex = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	/**
	 * Makes the codec config get built and written once, before the first frame is written.
	 */
	private boolean codecConfigPending = true;

	/**
	 * The private header is read and decoded only the first time time sync is ready.
	 */
	private boolean headerPending = true;
	private int codecId = 9;
	/**
	 * Limits the unexpected payload-type warning to one per instance.
	 */
	private boolean warnPending = true;
	private byte[] privateHeader = null;
	private VorbisPrivateHeaderData privateHeaderData = null;
	
	
	public RTPDePacketizerVorbis()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(759 / 231, ""));
		
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		String sampleType;
		
		if(track.isAudio())
		{
			sampleType = track.getSampleType();
			// Accepts only audio tracks whose sample type, lowercased in the English locale,
			// starts with a fixed prefix.
			if(sampleType!=null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(15 - 9, "")))
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress addr,RTPTrack track,byte[] buffer,int offset,int length)
	{
		super.handleRTCPPacket(addr, track, buffer, offset, length);
		
		// Decryption returns the usable length; zero or less means the packet is dropped.
		length = decryptRTCPPacket(addr, track, buffer, offset, length);
		if (length <= 0)
			return;
		
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 405 / 69)+track.getTrackId()+""+length+JSON.concat("", 13 - -31)+DebugUtils.formatBytesShort(buffer, offset, len)+"");
		}
		
		if (!checkRTCPSSRC(addr, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(addr,track,buffer,offset,length);
	}
	
	/**
	 * Creates a packet only when none is open. Because handleRTPPacket clears currentPacket after
	 * each frame, every frame gets a fresh packet.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
			currentPacket.setCodec(codecId);
			currentPacket.setTimecode(timecode);
			currentPacket.setFrameType(15);
		}		
	}
	
	/**
	 * Returns the stream name, or a fixed placeholder when track is null, followed by the current
	 * time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String streamName = "";
		Date now = new Date();
		FastDateFormat format = FastDateFormat.getInstance(JSON.concat("", 369 / 66), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		if (track == null)
			streamName = JSON.concat("", 189 / 33);
		else
			streamName = track.getStream().getStreamName();
		return streamName+JSON.concat("", 44 + 31)+format.format(now)+Base64.indexOf(74 + 118, "");
	}
	
	/**
	 * Returns the Base64-decoded track info value minus its first 9 bytes, so a 40-byte value
	 * gives 31 bytes. It returns null when the value is missing or decodes to 9 bytes or fewer.
	 */
	private final byte[] readPrivateHeader(RTPTrack track)
	{
		byte[] privateHeader = null;
		String privateHeaderStr = track.getTrackInfo(JSON.concat("", 51 * 61));
		
		if (privateHeaderStr != null)
		{
			// strip off 9 bytes from the private header
	
			byte[] privateHeaderTmp = Base64.decode(privateHeaderStr);
			if (privateHeaderTmp != null && privateHeaderTmp.length > 9)
			{
				privateHeader = new byte[privateHeaderTmp.length-9];
				System.arraycopy(privateHeaderTmp, 9, privateHeader, 0, privateHeader.length);
			}
		}
		
		return privateHeader;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress addr,RTPTrack track,byte[] buffer,int offset,int length)
	{
		super.handleRTPPacket(addr, track, buffer, offset, length);
		
		length = decryptRTPPacket(addr, track, buffer, offset, length);
		if (length <= 0)
			return;
		
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 685 / 145)+track.getTrackId()+""+length+Base64.indexOf(1 + 96, "")+DebugUtils.formatBytesShort(buffer, offset, len)+"");
		}
		
		// The receiver report handler sees every decrypted packet, including ones the SSRC check
		// then rejects.
		receiverReportHandler.handleRTPPacket(addr, track, buffer, offset, length);

		if (!checkRTPSSRC(addr, track, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);
		
		
		sequence.handleRTPPacket(track, buffer, offset, length);
		
		// Bytes 4 to 7 of the RTP fixed header hold the timestamp.
		long ts = BufferUtils.byteArrayToLong(buffer,offset+4,4);
		
		timestampRollover.set(ts);
		
		setAudioCodecId(track,codecId);
		
		try
		{
			// 12 is the RTP fixed header size; extension headers are skipped after it.
			int p = 12;
			
			p = skipRTPExtensions(buffer, offset, length, p);
			
			sequence.longValue();
			timestamp = timestampRollover.get();
			sequenceNumber = sequence.longValue();
			
			fragmentIndex = 0;		// start with zero

			if (p + 4 <= length)					// need an rtp vorbis payload header
			{
				// Bits 8 to 19 are read as the identification, bits 6 to 7 as the packet type,
				// bits 4 to 5 as the message type and the low 4 bits as the frame count. For
				// example, 0x00000003 gives types 0 and 3 frames.
				int number = BufferUtils.byteArrayToInt(buffer, offset+p, 4);
				int identification = (number>>8)&0xFFF;
				int packetType = (number>>6)&3;
				int messageType = (number>>4)&3;
				int numberOfPackets = number&0xF;
				p += 4;

				// Only zero for both types is expected; other values are logged once, but the
				// frames are still processed.
				if (messageType != 0 || packetType != 0)
				{
					if (warnPending)
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerVorbis.class).warn(JSON.concat("", 49 * 7)+messageType+JSON.concat("", 57 * 47)+packetType+""+ Integer.toString(number, 2));
						warnPending = false;
					}
				}

				int timescale = track.getTimescale();
				long dTimestamp = timestampRollover.get();
				long dPacketTimestamp = timestampRollover.get();
				long timecode = rtcpHandler.convertTimeSyncTimecode(dTimestamp, timescale);
				if (previousTimecode >= 0)
					System.out.println(JSON.concat("", -47 - -10)+dTimestamp+""+previousTimecode+""+(dTimestamp-previousTimecode));

				// Frames are handled only once RTCP time sync is ready; otherwise the open packet
				// is discarded and the missing-RTCP check runs.
				if (rtcpHandler.isTimeSyncReady(track, dTimestamp))
				{
					if (headerPending)
					{
						privateHeader = readPrivateHeader(track);						
						
						// When there is no private header, privateHeaderData stays null and the
						// block flag 0 and block size 2048 defaults apply.
						if (privateHeader != null)
							privateHeaderData = VorbisUtils.decodePrivateHeader(privateHeader);
						
						headerPending = false;
					}

					// blocksize configuration
					int audioBlocksize = 0;
					int previousBlocksize = 0;
					// Stops at the frame count or when no more than two bytes remain. A frame
					// whose length runs past the buffer ends handling of the whole packet.
					for(int i=0; i<numberOfPackets && (p+2)<length; i++)
					{
						int frameLength = BufferUtils.byteArrayToInt(buffer,offset+p,2);
						p += 2;
						if (p + frameLength > length)
							return;

						// The mode index read from the frame's first bytes selects the block flag;
						// a mode out of range keeps flag 0.
						int mode = VorbisUtils.getModeIndex(privateHeaderData, buffer, offset+p);
						
						int blockFlag = 0; 
						if (privateHeaderData != null && mode < privateHeaderData.setupModes.length)
							blockFlag = privateHeaderData.setupModes[mode].blockFlag; 
						
						audioBlocksize = 2048;
						if (privateHeaderData != null && blockFlag < privateHeaderData.blockSizes.length)
							audioBlocksize = privateHeaderData.blockSizes[blockFlag]; 
						// advance by a quarter of the previous and the current block size
						int vorbisDeltaTimestamp = (previousBlocksize + audioBlocksize)/4;
						dTimestamp = dTimestamp + (((previousBlockSize > 0 ? previousBlockSize : audioBlocksize) + audioBlocksize)/4);
						previousTimecode = dTimestamp;
						previousBlockSize = audioBlocksize;
						previousBlocksize = audioBlocksize;

						// The first frame keeps the packet's RTP timestamp. Each later frame adds
						// a quarter of the previous plus current block size, so 256 then 2048 adds
						// (256+2048)/4 = 576.
						if (i > 0)
							dPacketTimestamp = dPacketTimestamp+vorbisDeltaTimestamp;
	
						// Each frame gets its own timecode from its RTP-unit timestamp and the
						// track timescale.
						long timecodeTs = rtcpHandler.convertTimeSyncTimecode(dPacketTimestamp, timescale);

						startPacket(timecodeTs);

						PacketFragment fragment = new PacketFragment(buffer,offset+p,frameLength);
						currentPacket.addFragment(fragment);
						
	
						if (currentPacket != null)
						{
							if (codecConfigPending)
							{
								// The config uses the timescale as the sample rate, one channel
								// when the track reports none, and the private header when
								// present. It is stored on the track and written at the first
								// frame's timecode, ahead of that frame.
								MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
								int channelCount = track.getChannelCount();
								if (channelCount <= 0)
									channelCount = 1;
								audioCodecInfo.setAudioSampleFrequency(timescale);
								audioCodecInfo.setAudioChannels(channelCount);
								if (privateHeader != null)
								{
									audioCodecInfo.setCodecConfig(privateHeader);
								}
								byte codecConfig[] = WebMUtils.audioCodecConfigToWebMTrack(codecId, audioCodecInfo, 0, 0);
								if (codecConfig != null)
								{
									track.setCodecConfig(codecConfig);
									RTPUtils.writeCodecConfig(track, timecodeTs, codecConfig, codecId);									
								}
								// Cleared even when no config was produced, so it is not retried.
								codecConfigPending = false;
							}
							currentPacket.write(track, timecodeTs, false);
						}
	
						// Clearing the packet here makes startPacket create a new one for the next
						// frame.
						currentPacket = null;
						
						p = p + frameLength;
					}
					
					// Returning here skips the missing-RTCP branch once frames have been handled.
					return;

					
									}
				else
				{
					currentPacket = null;
					checkRTCPMissingWarning();
				}
			}
		}
		catch (Exception e)
		{
			// Any parsing exception is logged, and the rest of the packet is dropped.
			WMSLoggerFactory.getLogger(RTPDePacketizerVorbis.class).error(JSON.concat("", 1054 / 186), e);
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		// Registers the generic RTCP event handler with this object as its timecode provider.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has arrived and time sync is ready for its timestamp.
		if (timestamp != -1 && rtcpHandler.isTimeSyncReady(track, timestamp))
			return rtcpHandler.convertTimeSyncTimecode(timestamp, track.getTimescale());
		return -1;
	}
	
	private long previousTimecode = -1;
	private int unusedSize = -1;
	private int previousBlockSize = -1;
}
