package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLogger;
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence				sequence = new RTPSequence();
	private RTPPacket				currentPacket = null;
	private byte[]					configBytes = null;
	private byte[]					frameBytes = null;
	private Object					lock = new Object();
	private long					frameTimecode = -1;
	private long					lastSequenceValue = -1;
	private boolean					awaitingResync = false;
	private int						resyncCount = 0;
	private boolean					unusedFlag = false;
	private int						unusedCounter = 0;
	private byte[]					unusedBytes = null;
	private RTCPEventHandlerGeneric	rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong			timestamp = new RolloverLong(32);
	private boolean					codecConfigReceived = false;
	private long					unusedTimecode = -1;
	private long					lastTimestamp = -1;
	private RTPPacket				unusedPacket = null;
	private int						outOfOrderCount = 0;
    private WMSLoggingThrottle		loggingThrottle = new WMSLoggingThrottle();

    private boolean					needsCodecConfig = true;
	private int						codecId = 8;
	private int						codecVersion = 8;
	private long					unusedLong = -1;

	public RTPDePacketizerVP8()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(new StringBuffer(JSON.concat("MTQFfTdelm}cqi\u007fX_(?{}}a", 33*63)).toString());
		}
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String rtpSampleType = rtpTrack.getSampleType();
			if (rtpSampleType != null && rtpSampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(18-56, ",+d")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress packetAddr, RTPTrack rtpTrack, byte[] packetBuffer, int offset, int packetLen)
	{
		super.handleRTCPPacket(packetAddr, rtpTrack, packetBuffer, offset, packetLen);
		
		packetLen = decryptRTCPPacket(packetAddr, rtpTrack, packetBuffer, offset, packetLen);
		if (packetLen <= 0)
			return;

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			int len = Math.min(packetLen, 16);
			logger.debug(new StringBuffer(Base64.indexOf(64-45, "a`vfL")).append(rtpTrack.getTrackId()).append(":").append(packetLen).append(JSON.concat("\u001ed>", 11+88)).append(DebugUtils.formatBytesShort(packetBuffer, offset, len)).append("}").toString());
		}

		rtpTrack.getRTCPPort();
		
		if (!checkRTCPSSRC(packetAddr, rtpTrack, packetBuffer, offset, packetLen))
			return;

		rtcpHandler.handleRTCPPacket(packetAddr, rtpTrack, packetBuffer, offset, packetLen);
	}

	private final void beginFrame(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			currentPacket.setCodec(codecId);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
	}
	
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String logStr = "";
		Date now = new Date();
		FastDateFormat fmt = FastDateFormat.getInstance(JSON.concat("MN=ed0x\u007f", 3*55), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		if (rtpTrack == null)
			logStr += JSON.concat("|d`bbya", -23 - -32) + Base64.indexOf(57*59, "9$");
		else
			logStr += rtpTrack.getStream().getStreamName() + Base64.indexOf(57*59, "9$");
		
		logStr += fmt.format(now) + JSON.concat("wn", 35*47);

		return logStr;
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		if (!codecConfigReceived)
			codecConfigReceived = rtpTrack.isCodecConfig();
		return codecConfigReceived;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	@Override
	public void handleRTPPacket(SocketAddress packetAddr, RTPTrack rtpTrack, byte[] packetBuffer, int offset, int packetLen)
	{
		super.handleRTPPacket(packetAddr, rtpTrack, packetBuffer, offset, packetLen);
		packetLen = decryptRTPPacket(packetAddr, rtpTrack, packetBuffer, offset, packetLen);
		
		if (packetLen <= 0)
			return;
		
		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			int len = Math.min(packetLen, 16);
			logger.debug(new StringBuffer(Base64.indexOf(13*9, "'\"'\u0003")).append(rtpTrack.getTrackId()).append(":").append(packetLen).append(JSON.concat("^$~", 96+67)).append(DebugUtils.formatBytesShort(packetBuffer, offset, len)).append("}").toString());
		}
		
		rtpTrack.getRTPPort();
		
		receiverReportHandler.handleRTPPacket(packetAddr, rtpTrack, packetBuffer, offset, packetLen);

		if (!checkRTPSSRC(packetAddr, rtpTrack, packetBuffer, offset, packetLen))
			return;

		int newPacketLen = removeRTPPadding(packetBuffer, offset, packetLen);
		sequence.handleRTPPacket(rtpTrack, packetBuffer, offset, newPacketLen);

		long rtpTimecode = BufferUtils.byteArrayToLong(packetBuffer, offset+4, 4);
		timestamp.set(rtpTimecode);
		
		setVideoCodecId(rtpTrack, codecId);

		try
		{
			int bytesRead = skipRTPExtensions(packetBuffer, offset, newPacketLen, 12);
			boolean markerFlag = (((packetBuffer[offset+1]>>7)&0x1) == 1)?true:false;

			if (timestamp.get() != lastTimestamp)
			{
				if (currentPacket != null)
					sendPacket(rtpTrack, currentPacket, false);

				currentPacket = null;
				lastTimestamp = timestamp.get();
			}
			
			if (awaitingResync)
			{
				if (markerFlag)
				{
					frameTimecode = timestamp.get();
					lastSequenceValue = sequence.longValue();
					awaitingResync = false;
				}
    			resyncCount++;
    			currentPacket = null;
    			if (debugLog)
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(null);
    				logger.debug(logTimeContext(rtpTrack) + Base64.indexOf(342/57, "&'\u007fhc\u007fjb|j~u(3pgygh|~!") + resyncCount);
    			}
			}
			else
			{
				boolean isResync = false;
				long rtpSeq = sequence.longValue();
				if (lastSequenceValue == -1 || lastSequenceValue + 1 == rtpSeq)
				{
					frameTimecode = timestamp.get();
					lastSequenceValue = sequence.longValue();
					outOfOrderCount = 0;
				}
				else
				{
					outOfOrderCount++;
        			if (outOfOrderCount > 30)
        			{
        				isResync = true;
        				awaitingResync = true;
						resyncCount = 0;
            			if (debugLog)
            			{
            				WMSLogger logger= WMSLoggerFactory.getLogger(null);
            				logger.debug(logTimeContext(rtpTrack) + JSON.concat(";<q\u007fk%\"-6*1|g+<89v", 92-33) + rtpSeq + Base64.indexOf(89+41, "\"oevr=") + lastSequenceValue + Base64.indexOf(17+16, "!nbp`Eh}g~1") + outOfOrderCount);
            			}
        			}
        			else
					{
						if (rtpSeq > lastSequenceValue)
						{
		        			isResync = true;
		        			awaitingResync = true;
        					resyncCount = 0;
                			if (debugLog)
                			{
                				WMSLogger logger= WMSLoggerFactory.getLogger(null);
                				logger.debug(logTimeContext(rtpTrack) + Base64.indexOf(26 - -29, "78}htlp\u007fq9{b 174}") + rtpSeq + Base64.indexOf(-8 - -50, "*gm~z5") + lastSequenceValue + Base64.indexOf(905/218, "$igsmJe~by4") + outOfOrderCount);
                			}
						}
						else
						{
							if (debugLog)
							{
								WMSLogger logger= WMSLoggerFactory.getLogger(null);
								logger.debug(logTimeContext(rtpTrack) + Base64.indexOf(37*43, "78u{oym\u007f|+$6yd&35:s") + rtpSeq + Base64.indexOf(15+20, "#hdus2") + lastSequenceValue + JSON.concat("!nbp`Eh}g~1", 41*57) + outOfOrderCount);
							}
							return;
						}
					}

        			if (isResync)
        			{
        				currentPacket = null;
        				
        				lastSequenceValue = sequence.longValue();
        				return;
        			}
				}

				frameTimecode = timestamp.get();
				lastSequenceValue = sequence.longValue();
				outOfOrderCount = 0;
				
				// vp8 payload data
				// one or more bytes containing:
				//    1 bit	 Extended control bits present (X)
				//    1 bit  Not used (N)
				//    1 bit  Start of VP8 partition (S)
				//    1 bit  Partition index (PID)
				//    3 bits Next partition size
				// an optional 8 bit  field containing extended control bits:
				//    1 bit  I bit
				//    1 bit  L bit
				//    1 bit  T bit
				//    1 bit  K bit
				//    4 bit  Reserved
				// an optional I field (1 or 2 bytes)
				// an optional L field (1 byte)
				// an optional T/K field (1 byte)
				// payload
								
				int xBytePos = bytesRead;			// x - byte
				if (xBytePos < newPacketLen)
				{
					byte xByte = packetBuffer[offset + xBytePos];
					xBytePos++;
					
					boolean tk = false;
					boolean kk = false;
					
					// extended control bits present
					boolean xbit = ((xByte>>7)&0x1) == 1?true:false;
					// start of VP8 partition
					boolean sbit = ((xByte>>5)&0x1) == 1?true:false;
					// partition index bit
					boolean pid = ((xByte>>4)&0x1) == 1?true:false;
					// next partition size
					int partitionSize = xByte & 0x7;

					if (xbit)
					{
						// extended control data present (x-byte)
						
						if (xBytePos >= newPacketLen)
							return;

						byte cByte = packetBuffer[offset + xBytePos];
						xBytePos++;
						
						boolean ibit = (cByte>>7&0x1) == 1?true:false;
						boolean lbit = (cByte>>6&0x1) == 1?true:false;
						tk = (cByte>>5&0x1) == 1?true:false;
						kk = (cByte>>4&0x1) == 1?true:false;
						
						if (ibit)
						{
							// picture id present
							
							if (xBytePos >= newPacketLen)
								return;

							byte pictureIdByte = packetBuffer[offset + xBytePos];
							xBytePos++;
							int pictureIdValue = pictureIdByte & 0x7F;
							int mbit = pictureIdByte>>7&0x1;
							if (mbit == 1)
							{
								// M bit
								if (xBytePos >= newPacketLen)
									return;

								byte pictureIdByteMBit = packetBuffer[offset + xBytePos];
								xBytePos++;
								pictureIdValue = (pictureIdValue<<8) | (pictureIdByteMBit & 0xFF);
							}
						}
						
						if (lbit)
						{
							// tl0picidx 8-bits
							if (xBytePos >= newPacketLen)
								return;

							byte tl0PicIdxByte = packetBuffer[offset + xBytePos];
							xBytePos++;
						}
					}

					int tvalue = 0;
					int kvalue = 0;
					if (tk || kk)
					{
						// read t/k byte
						if (xBytePos >= newPacketLen)
							return;

						byte tkIndex = packetBuffer[offset + xBytePos];
						if (tk)
						{
							// 2-bit tier id 0 - 3
							tvalue = (tkIndex>>6)&0x3;
						}
						if (kk)
						{
							// 3-bit temporal index 0 - 7
							kvalue = (tkIndex>>8)&0x7;
						}
						
						xBytePos++;
					}

					if (xBytePos < newPacketLen)
					{
	        			beginFrame(timestamp.get());


	        			// process header of first partition starting with byte 0
						if (pid && partitionSize == 0)
						{
							VPXCodecConfigInfo vp8HeaderInfo = VPXUtils.extractVP8FrameInfo(packetBuffer, offset + xBytePos, newPacketLen - xBytePos);
							if (vp8HeaderInfo != null)
							{
								if (vp8HeaderInfo.isKeyFrame)
								{
									currentPacket.setFrameType(1);
									
									if (needsCodecConfig && xBytePos + 10 < newPacketLen)
									{
										MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
										videoInfo.setCodecId(codecId);
										videoInfo.setCodecVersion(codecVersion);
										videoInfo.setVideoWidth(vp8HeaderInfo.getFrameWidth());
										videoInfo.setVideoHeight(vp8HeaderInfo.getFrameHeight());
										videoInfo.setDisplayWidth(vp8HeaderInfo.getDisplayWidth());
										videoInfo.setDisplayHeight(vp8HeaderInfo.getDisplayHeight());
										
										byte[] codecConfig = WebMUtils.videoCodecConfigToWebMTrack(codecId, videoInfo, 0, 0);
										rtpTrack.setCodecConfig(codecConfig);
										
										needsCodecConfig = false;
									}
								}
							}
						}

						PacketFragment packetFragment = new PacketFragment(packetBuffer, offset + xBytePos, newPacketLen - xBytePos);
						currentPacket.addFragment(packetFragment);
						
						if (markerFlag)
						{
							if (currentPacket != null)
								sendPacket(rtpTrack, currentPacket, false);

							currentPacket = null;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger= WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class);
			logger.error(new StringBuffer(Base64.indexOf(15*17, "\rTQFfTdelm}cqi\u007fX_(?zrzqzrJMJK}~uzt!")).toString(), e);
		}
		
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
    	if (frameTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, frameTimecode))
    		return -1;
    	
        long timecode = rtcpHandler.convertTimeSyncTimecode(frameTimecode, rtpTrack.getTimescale());
        return timecode;
	}
}
