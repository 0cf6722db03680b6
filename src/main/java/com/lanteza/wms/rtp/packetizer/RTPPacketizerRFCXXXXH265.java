/*
 * Converts FLV-style H.265 video packets into RTP packets and builds the SDP description for the
 * track. handleAMFPacket reads stream properties once, then passes every packet to
 * handleAMFPacketSingleOptimization. That method caches the HVCC codec config from config packets.
 * For frame packets it scans the length-prefixed NAL units and emits one aggregation packet, one
 * packet per NAL unit, or fragmentation units for oversized units, queuing each through
 * addPendingBlock before writePendingBlocks sends them. getDescribeInfo decodes the setup packet
 * on its own to fill the fmtp, size and frame-rate attributes.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * RTP packetizer for H.265 video.
 *
 * 12 byte RTP header, followed by a 2 byte payload header:
 *
 *      0                   1
 *      0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |F|   Type    |  LayerId  | TID |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *
 * Type is the NAL unit type; 48 marks an aggregation packet, 49 a fragmentation unit.
 */
public class RTPPacketizerRFCXXXXH265 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	public static final Class<RTPPacketizerRFCXXXXH265> CLASS = RTPPacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";
	/**
	 * 48 << 9 gives the 0x6000 OR-ed into the aggregation payload header, and 49 is the 0x31
	 * written into fragment payload headers.
	 */
	public final static int PAYLOADHEADERTYPE_MULTI = 48; 
	public final static int PAYLOADHEADERTYPE_FRAG = 49; 
	
	protected List<PacketFragment> pendingFragments = new ArrayList<>();
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP-clock timestamp of the most recent frame, -1 until a frame has been handled.
	 */
	protected long lastTimecode = -1;
	protected boolean singleOptimization = true;
	/**
	 * Cached from the latest config packet and replaced by each new one; while the info is null,
	 * frames assume 4-byte NAL length fields.
	 */
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;
		
	public RTPPacketizerRFCXXXXH265()
	{
		// Dynamic payload type used in the SDP attribute lines and passed to writePendingBlocks
		// with every batch.
		sdpTypeId = 97;
	}
	
	/**
	 * handle AMF packets going out 
	 */
	@Override
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack audioTrack, AMFPacket videoPacket, long timecode)
	{
		// Runs on the first packet only; the properties are read before postInit so maxPacketSize
		// applies from the first frame onward.
		if (!inited)
		{
			if(stream != null)
			{
				WMSProperties props = stream.getProperties();
				if(props != null)
				{
					singleOptimization = props.getPropertyBoolean(Base64.indexOf(51 * 27, ""), singleOptimization);
					maxPacketSize = props.getPropertyInt(Base64.indexOf(49 * 51, ""), maxPacketSize);
				}
			}
			postInit(out, stream, audioTrack, videoPacket, timecode);
			inited = true;
		}

		return handleAMFPacketSingleOptimization(out, stream, audioTrack, videoPacket, timecode);
	}

	/**
	 * optimization do not combine nal units
	 */
	@Override
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack audioTrack)
	{
		// Returns 0 because nothing is held between calls: each packet call writes all of its
		// queued blocks before returning.
		return 0;
	}
	
	/**
	 * get the session description string
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack trackInfo, IMediaStream stream, AMFPacket audioSetup, AMFPacket videoSetup, int alignTimecodeStart, int clockRate)
	{
		StringBuffer sdpBuff = new StringBuffer();
		
		if (clockRate <= 0)
			clockRate=90000;
		
		try
		{
			String fmtp = "";
			String sizesStr = null;
			String sizesRotatedStr = null;
			double frameRate = 0.0;
			boolean flagUseDisplaySize = false;
			
			
			if(trackInfo != null)
			{
				RTPStream rtpStream = trackInfo.getRTPStream();
				if(rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					// The display-size flag comes from the application's RTP properties, and
					// without an application instance it stays false.
					if(appInstance != null)
						flagUseDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.indexOf(20 - 42, ""), flagUseDisplaySize);
				}
			}
			
			long lastTimecode = audioSetup == null ? 0 : audioSetup.getAbsTimecode();
		
			AMFPacket videoSetupPacket = videoSetup;
			
			if(videoSetupPacket != null && videoSetupPacket.getSize() >= 7)
			{
				// Skips the 5-byte FLV video tag header (codec byte, packet type, 3-byte
				// composition time); the size check above leaves at least 2 bytes of HVCC data.
				int codecHeaderOffset = 5;
				H265CodecConfigParts codecPair = H265Utils.breakApartHVCC(videoSetupPacket.getData(),
						codecHeaderOffset, videoSetupPacket.getSize() - codecHeaderOffset);
				if (codecPair != null)
				{
					// Any decode failure is swallowed, so the VPS/SPS/PPS attributes below are
					// still added even when profile, size and rate are missing.
					try
					{
						H265CodecConfigInfo h265CodecInfo = H265Utils.decodeHVCC(videoSetupPacket.getData(),
								codecHeaderOffset);
						if (h265CodecInfo != null)
						{
							frameRate = h265CodecInfo.frameRate;
							
							if (flagUseDisplaySize)
							{
								sizesStr = h265CodecInfo.displayWidth + "" + h265CodecInfo.displayHeight;
								sizesRotatedStr = Base64.indexOf(1030 / 216, "") + h265CodecInfo.displayHeight + "" + h265CodecInfo.displayWidth;
							}
							else
							{
								sizesStr = h265CodecInfo.getFrameWidth() + "" + h265CodecInfo.getFrameHeight();
								sizesRotatedStr = Base64.indexOf(1092 / 228, "") + h265CodecInfo.getFrameHeight() + "" + h265CodecInfo.getFrameWidth();
							}
							
							fmtp += Base64.indexOf(620 / 167, "") + h265CodecInfo.getProfileSpace(-1);
							fmtp += JSON.concat("", 62 - 10) + h265CodecInfo.getProfileId(-1);
							fmtp += Base64.indexOf(111 + 99, "") + h265CodecInfo.getTierFlag(-1);
							fmtp += JSON.concat("", 1249 / 193) + h265CodecInfo.getLevelId(-1);
							
							int[] interOpConstArr = h265CodecInfo.getInteropConstraints(-1);
							fmtp += JSON.concat("", 49 + 103);
							// Each byte is masked to 0..255 and written as lowercase hex with no
							// separator, e.g. 0x90 becomes "90".
							for (int b = 0; b < interOpConstArr.length; b++)
							{
								String interOpConstStr = Integer.toHexString(interOpConstArr[b] & 0xff);
								if (interOpConstStr.length() < 2)
									interOpConstStr = "" + interOpConstStr;
								fmtp += interOpConstStr;
							}
							
							int[] pcfArr = h265CodecInfo.getProfileCompatibilityFlag(-1);
							fmtp += Base64.indexOf(-19 - 17, "");
							for (int b = 0; b < pcfArr.length; b++)
							{
								String pcfStr = Integer.toHexString(pcfArr[b] & 0xff);
								if (pcfStr.length() < 2)
									pcfStr = "" + pcfStr;
								fmtp += pcfStr;
							}
						}
					}
					catch (Exception e)
					{
					}
					
					// Each parameter set is appended only when its string is non-empty, in VPS,
					// SPS, PPS order.
					String vpsArgs = codecPair.getSpropVPS();
					if (vpsArgs.length() > 0)
						fmtp += Base64.indexOf(551 / 111, "") + vpsArgs;
					
					String spsArgs = codecPair.getSpropSPS();
					if (spsArgs.length() > 0)
						fmtp += Base64.indexOf(30 + 46, "") + spsArgs;

					String ppsArgs = codecPair.getSpropPPS();
					if (ppsArgs.length() > 0)
						fmtp += Base64.indexOf(-61 - -5, "") + ppsArgs;
											
				}
				
			}
			// Falls back to the track's stored info when the codec config was absent or
			// undecodable; each value is filled only if it is still null.
			if ((sizesRotatedStr == null || sizesStr == null) && stream != null)
			{
				RTPStream rtpstream = stream.getRTPStream();
				if (rtpstream != null)
				{
					RTPTrack videoTrack = rtpstream.getVideoTrack();
					if (videoTrack != null)
					{
						if (sizesRotatedStr == null)
						{
							String rotationStr = videoTrack.getTrackInfo(JSON.concat("", 550 / 112));
							if (rotationStr != null)
								sizesRotatedStr = rotationStr; 
						}
						if (sizesStr == null)
						{
							int width = videoTrack.getFrameWidth();
							int height = videoTrack.getFrameHeight();
							if (flagUseDisplaySize)
							{
								width = videoTrack.getDisplayWidth();
								height = videoTrack.getDisplayHeight();
							}
							// A size line is produced only when both dimensions are positive;
							// unknown sizes simply omit it.
							if ((width > 0) && (height > 0))
								sizesStr = width + "" + height;
						}
					}
				}
			}			
			
			if(fmtp.startsWith(""))
				fmtp = fmtp.substring(1);
			
			// Lines are appended in a fixed order: payload type with clock rate, payload type with
			// fmtp, then optional rotated-size, size and frame-rate lines only when those values
			// are known.
			sdpBuff.append(Base64.indexOf(55 * 43, "") + sdpTypeId + JSON.concat("", 171 / 45) + clockRate + JSON.concat("", 114 + 95));
			sdpBuff.append(JSON.concat("", 39 * 39) + sdpTypeId + " " + fmtp + Base64.indexOf(987 / 207, ""));

			if (sizesRotatedStr != null)
				sdpBuff.append(Base64.indexOf(38 + 105, "") + sizesRotatedStr + JSON.concat("", -38 - -46));
				
			if (sizesStr != null)
				sdpBuff.append(Base64.indexOf(1606 / 250, "") + sdpTypeId + " " + sizesStr + Base64.indexOf(20 - -55, ""));
					
			if (frameRate > 0)
				sdpBuff.append(JSON.concat("", 89 + 23) + frameRate + JSON.concat("", 1739 / 250));

			// SRTP description lines are added after the codec attributes.
			addSRTPDescription(trackInfo, stream, audioSetup, videoSetup, sdpBuff, 1);
		}
		catch(Exception e)
		{
			// On failure, the lines built so far are kept and still returned below.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(55 * 17, ""), e);
		}
		
		// A result is always returned, carrying the possibly defaulted 90000 clock rate.
		RTPDescribeInfo result = new RTPDescribeInfo();
		result.setSDPStr(sdpBuff.toString());
		result.setTimescale(clockRate);
		result.setSDPTypeId(sdpTypeId);
		
		return result;
	}
	
	/**
	 * Handle AMF packets
	 */
	public int handleAMFPacketSingleOptimization(OutputStream out, IMediaStream stream, RTPTrack audioTrack, AMFPacket videoPacket, long timecode)
	{
		int bytesWritten = 0;
		
		// The RTCP sender is consulted on every packet, config packets included, and its byte
		// count is part of the return value.
		bytesWritten += rtcpSender.sendRTCP(out, this, stream, audioTrack, videoPacket, timecode);
		
		try
		{
			// Needs at least the 5-byte header plus a 4-byte NAL length field; shorter packets
			// produce only RTCP output.
			if (videoPacket.getSize() >= 9)
			{
				byte[] videoData=videoPacket.getData();
				int videoLen=videoPacket.getSize();
				
				// get the codec type
				int videoFormat=videoPacket.getFirstByte();
				
				int flvFrameType = videoPacket.getSecondByte();

				FLVUtils.getVideoCodec(videoFormat);
				
				if(FLVUtils.isVideoCodecConfig(videoFormat, flvFrameType))
	            {
					// Only a second byte of 0 is parsed as an HVCC record, and it replaces any
					// earlier cached config.
					if (flvFrameType == 0)
					{
			        	h265CodecConfigPart = H265Utils.breakApartHVCC(videoData, 5, videoLen-5);
			        	h265CodecConfigInfo = H265Utils.decodeHVCC(videoData, 5);
					}

	            }
				else if (FLVUtils.isVideoCodecConfig(videoPacket) == false)
				{

					// The clock rate comes from the track passed in. Milliseconds plus the
					// composition offset are scaled to RTP ticks: 1000 ms + 40 ms at 90000 gives
					// 1040 * 90000 / 1000 = 93600, and the long cast keeps the product from
					// overflowing int.
					int clockRate = audioTrack.getTimescale();
					long rtpTimecode = (timecode + FLVUtils.getVideoTimecodeOffset(videoData)) * (long)clockRate / 1000;
					
					lastTimecode = rtpTimecode;
					
						int videoStart=5;
						int nalCount=0;
						// Grows by 2 + nalLen per unit: units of 20 and 30 bytes give 2 + 22 + 32
						// = 56.
						int combinedNalLen=2; // payload header of the aggregation packet
						// Layer id and TID start at MAX_VALUE so the scan keeps the minimum over
						// all units, while F is OR-ed across them.
						int tid = Integer.MAX_VALUE;
						int nuhl_layerid = Integer.MAX_VALUE;
						boolean F = false;
						boolean needsFragmentation = false;

						// get the nalsize
						int nalLenSize=4;
						// The HVCC record gives the size of each NAL length prefix.
						if (h265CodecConfigInfo != null)
							nalLenSize = h265CodecConfigInfo.getNALUnitLen();
						
						// scan the NAL units to choose between aggregation and single/fragmented packets
						int dataLen=videoStart;
						int nalLen=0;
						// Scanning stops at the first length that is under 2 or runs past the
						// packet end; units after that point are not counted.
						while(dataLen + nalLenSize <= videoLen)
						{
							nalLen = BufferUtils.byteArrayToInt(videoData, dataLen, nalLenSize);
							dataLen += nalLenSize;
							if (nalLen >= 2 && dataLen + nalLen <= videoLen)
							{
								// 2 byte NAL unit header
								int nuh=BufferUtils.byteArrayToInt(videoData, dataLen, 2);
							
								// Header layout: F is bit 15, type bits 9-14, layer id bits 3-8,
								// TID bits 0-2.
								boolean cF = ((nuh >> 15) & 0x1) == 0x1;
								if (cF)
									F = true;						
								int lid = (nuh >> 3) & 0x3F;
								if (lid < nuhl_layerid)
									nuhl_layerid = lid;	
								int c_tid = nuh & 0x7;
								if (c_tid < tid)
									tid = c_tid;
								
								nalCount++;		
								combinedNalLen+=2 + nalLen; //aggregate (length + data)
								if (nalLen > maxPacketSize)
									needsFragmentation = true;
								dataLen+=nalLen;
							}
							else
								break;
						}
					
						// Aggregation happens only for two or more units, none over the limit,
						// whose total fits: the 56-byte example fits a 1400-byte limit.
						if ((!needsFragmentation) && nalCount > 1 && combinedNalLen <= maxPacketSize)
						{
							
							// Leaves 12 bytes at the front for the RTP header and srtpFooterLen
							// bytes at the end; the block is queued first and then filled in place
							// through the same array.
							int fullPacketSize = 12 + combinedNalLen + srtpFooterLen;
							byte[] fullPacket = new byte[fullPacketSize];
							
							PendingBlock packet = new PendingBlock(fullPacket, fullPacketSize, rtpTimecode);
							addPendingBlock(packet);
							
							int nalOffset=12;
							
							int payloadHeader = 0;
							if (F)
								payloadHeader |= 0x8000;
							// Sets type 48 with the lowest layer id and TID: layer 0, TID 1 and F
							// clear give 0x6001.
							payloadHeader |= 0x6000;
							payloadHeader |= (nuhl_layerid & 0x3F) << 3;
							payloadHeader |= tid & 0x7;
							
							BufferUtils.intToByteArray(payloadHeader, fullPacket, nalOffset, 2);
							nalOffset+=2;							
							// The second pass rereads from the first unit and writes each with a
							// 2-byte size prefix in front.
							dataLen = videoStart;
							while(dataLen + nalLenSize <= videoLen)
							{
								nalLen = BufferUtils.byteArrayToInt(videoData, dataLen, nalLenSize);
								dataLen += nalLenSize;
								if (nalLen > 0 && dataLen + nalLen <= videoLen)
								{
									BufferUtils.intToByteArray(nalLen, fullPacket, nalOffset, 2);
									nalOffset+=2;
									System.arraycopy(videoData, dataLen, fullPacket, nalOffset, nalLen);
									nalOffset+=nalLen;
									dataLen+=nalLen;
								}
								else
									break;
							}
							
						}
						else
						{
							// generate single packets
							dataLen=videoStart;
							while(dataLen + nalLenSize <= videoLen)
							{
								nalLen = BufferUtils.byteArrayToInt(videoData, dataLen, nalLenSize);
								dataLen += nalLenSize;
								if (nalLen > 0 && dataLen + nalLen <= videoLen)
								{
									// A unit that fits is sent whole, so its own 2-byte header
									// serves as the payload header.
									if (nalLen <= maxPacketSize)
									{
										int fullPacketSize = 12 + nalLen + srtpFooterLen;
										byte[] fullPacket = new byte[fullPacketSize];
										
										PendingBlock packet = new PendingBlock(fullPacket, fullPacketSize, rtpTimecode);
										addPendingBlock(packet);
										
										int nalOffset=12;
										System.arraycopy(videoData, dataLen, fullPacket, nalOffset, nalLen);
										
									}
									else
									{
										int fragPos = 0; // the 2 byte NAL unit header is skipped below
										int fragNum = 0;
										
										int payloadHeader2 = BufferUtils.byteArrayToInt(videoData, dataLen+fragPos, 2);
										fragPos += 2;
										
										
										// Keeps the original type for the FU header, and swaps
										// type 49 into the payload header while leaving the F,
										// layer and TID bits intact.
										int nalType = (payloadHeader2 >> 9) & 0x3F;
										int payloadHeader = (payloadHeader2 & ~(0x7E00)) | (0x31 << 9);
										do {
											// 3 bytes per packet go to the payload and FU headers.
											// For a 3000-byte unit and a 1400 limit, fragments
											// starting at offset 2 carry 1397, 1397 and 204 bytes.
											int fragLen = (maxPacketSize - 3);
											if (fragPos+fragLen > nalLen)
												fragLen = nalLen - fragPos;
											
											int fragmentPacketSize = 12 + 3 + fragLen + srtpFooterLen;				
											byte[] fragmentPacketData = new byte[fragmentPacketSize];
											
											PendingBlock packet = new PendingBlock(fragmentPacketData, fragmentPacketSize, rtpTimecode);
											addPendingBlock(packet);
											
											int baseOffset = 12;
											BufferUtils.intToByteArray(payloadHeader, fragmentPacketData, baseOffset, 2);
	
											// Bit 7 marks the first fragment and bit 6 the last;
											// the low 6 bits hold the original type.
											int fuHeader = nalType & 0x3F;
											if (fragNum == 0)
												fuHeader |= 0x1 << 7;
											if (fragPos+fragLen >= nalLen)
												fuHeader |= 0x1 << 6;
											fragmentPacketData[baseOffset+2] = (byte)fuHeader;
											System.arraycopy(videoData, dataLen+fragPos, fragmentPacketData, baseOffset+3, fragLen);
											
											fragNum++;
											fragPos += fragLen;
										} while(fragPos < nalLen);
										
									}
									// Advances past the unit whichever branch sent it.
									dataLen+=nalLen;
								}
								else
									break;
							}
						}
					
					
					// Sent once all units of the frame are queued, so every packet of the frame
					// shares rtpTimecode.
					bytesWritten += writePendingBlocks(out, audioTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged, and the bytes counted before the failure are still returned.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 573 / 161), e);
		}
		
		return bytesWritten;
	}
	
	
}
