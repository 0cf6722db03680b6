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
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	protected int pendingCount = 0;			// how many pending fragments
	protected int pendingSize = 0;			// how many bytes in the pending fragments
	
	protected long lastTimecode = -1;		// previous timecode from a packet

	protected boolean singleOptimization = true;
	
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack streamTrack, AMFPacket amfPacket, long baseTS)
	{
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					singleOptimization = props.getPropertyBoolean(JSON.concat("",-9-37),singleOptimization);
					maxPacketSize = props.getPropertyInt(Base64.indexOf(17*55,""), maxPacketSize);
				}
			}
			
			postInit(outputStream,stream,streamTrack,amfPacket,baseTS);
			
			inited=true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream,stream,streamTrack,amfPacket,baseTS);
		
		return handleAMFPacketMultiOptimization(outputStream,stream,streamTrack,amfPacket,baseTS);
	}
	
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack streamTrack, AMFPacket amfPacket, long baseTS)
	{
		int totalBytes = 0;

		
		totalBytes += rtcpSender.sendRTCP(outputStream, this, stream, streamTrack, amfPacket, baseTS);

		try
		{
			if (amfPacket.getSize() < 9 )
				return totalBytes;
			
			byte[] pktBuffer = amfPacket.getData();
			int pktBufferSize = amfPacket.getSize();
			int firstByte = amfPacket.getFirstByte();
			int codecId = FLVUtils.getVideoCodec(firstByte);
	
			int packetType = amfPacket.getSecondByte();
			
			if (FLVUtils.isVideoCodecConfig(firstByte, packetType))
			{
				if (packetType == 0)
				{
					h264CodecConfigPart = H264Utils.breakApartAVCC(pktBuffer, 5, pktBufferSize - 5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(pktBuffer,5);
					
				}

			}
			else if (!FLVUtils.isVideoCodecConfig(amfPacket))
			{
				int timeScale = streamTrack.getTimescale();
				int timecodeOffset = FLVUtils.getVideoTimecodeOffset(pktBuffer);
				long timecode = (baseTS + timecodeOffset)*timeScale/1000L;
				lastTimecode = timecode;
				
				int offset = 5;
				int nalLen = 4;
				
				if (h264CodecConfigInfo != null)
					nalLen = h264CodecConfigInfo.getNALUnitLen();
				
				while (offset + nalLen <= pktBufferSize)
				{
					int naluBytes = BufferUtils.byteArrayToInt(pktBuffer, offset, nalLen);
					offset += nalLen;

					if (naluBytes <= 0 || offset + naluBytes > pktBufferSize)
						break;
					
					if (naluBytes > maxPacketSize) 
					{
						/**
						 * If the packet is too long for the rtp packett we start by flushing the previous packets.
						 * We then send the nalu as a separate staparation units using the FUA packetization scheme.
						 */
						
						if (pendingCount > 0)
						{
							flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
							pendingCount = 0;
							pendingSize = 0;
						}

						byte[] dataBuffer;

						int fragmentOffset = 1;
						int fragmentSize = 0;
						byte nalType = pktBuffer[offset];
						
						if (isBalanced)	// equally sized fragment sizes?
						{
							// Calculate how many identically sized fragment packets to create.
							// Total size has a byte added for the NAL type, and then each packet has two bytes added that subtract from the total space.
							int fuPacketCount = ((naluBytes - 1) / (maxPacketSize - 2)) + (((naluBytes - 1) % (maxPacketSize - 2)) > 0 ? 1 : 0);
							int fuPacketSize = ((naluBytes - 1) / fuPacketCount) + (((naluBytes - 1) % fuPacketCount) > 0 ? 1 : 0);
							int fragmentId = 0;
							do
							{
								fragmentSize = fuPacketSize;
								if (fragmentOffset + fuPacketSize > naluBytes)
									fragmentSize = naluBytes - fragmentOffset;

								int dataBufferSize = 12 + 2 + fragmentSize + srtpFooterLen;
								dataBuffer = new byte[dataBufferSize];

								addPendingBlock(new PendingBlock(dataBuffer,dataBufferSize,timecode));
								
								// Write FU indicator. Type is 28 (FU-A)
								dataBuffer[12] = (byte)((nalType & 0xe0) + 0x1c);

								// Write FU header.
								dataBuffer[13] = (byte)(((fragmentId == 0) ? 0x80 : 0) // start
										+ ((fragmentOffset + fragmentSize == naluBytes) ? 0x40 : 0) // end
										+ (nalType & 0x1f));

								// Write fragment payload.
								System.arraycopy(pktBuffer, offset + fragmentOffset, dataBuffer, 14, fragmentSize);

								fragmentId++;
								fragmentOffset += fragmentSize;
							} while (fragmentOffset < naluBytes);
						}
						else
						{
							// Iterate through the NAL, chopping fragments until
							// there's only one fragment left. The last packet
							// will carry the remaining bytes with an indicated
							// length (since they will rarely be the same size as
							// the other fragments).
							
							int fragmentId = 0;
							
							do
							{
								fragmentSize = maxPacketSize - 2;
								if (fragmentOffset + fragmentSize > naluBytes)
									fragmentSize = naluBytes - fragmentOffset;
								
								int dataBufferSize = 14 + fragmentSize + srtpFooterLen;
								dataBuffer = new byte[dataBufferSize];
								
								addPendingBlock(new PendingBlock(dataBuffer,dataBufferSize,timecode));

								// Write FU indicator. Type is 28 (FU-A)
								dataBuffer[12] = (byte)((nalType & 0xe0) + 0x1c);

								// Write FU header.
								dataBuffer[13] = (byte)(((fragmentId == 0) ? 0x80 : 0) // start
										+ (((fragmentOffset + fragmentSize) == naluBytes) ? 0x40 : 0) // end
										+ (nalType & 0x1f));

								// Write fragment payload.
								System.arraycopy(pktBuffer, offset + fragmentOffset, dataBuffer, 14, fragmentSize);

								fragmentId++;
								fragmentOffset += fragmentSize;
							} while (fragmentOffset < naluBytes);							
						}
						
					}
					else
					{
						/*
						 * If we can't fit any more packets in the RTP packet we flush the pending packets.
						 * We then save the current NALU in the fragment buffer so it can be written out when
						 * it's time to flush or we are going to write a bigger naul unit.
						 */
						
						if (1 + (pendingCount+1) * 2 + (pendingSize + naluBytes) > maxPacketSize)
						{
							flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
							pendingCount = 0;
							pendingSize = 0;
						}
						pendingFragments.add(new PacketFragment(pktBuffer, offset, naluBytes));
						pendingCount++;
						pendingSize += naluBytes;
					}
					
					offset += naluBytes;

					if (offset >= pktBufferSize)
						break;	// reached end of packet
				}

				
				if (pendingCount > 0)
				{
					flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
					pendingCount = 0;
					pendingSize = 0;
				}
								
				// Write queued blocks
				totalBytes += writePendingBlocks(outputStream,streamTrack,sdpTypeId);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.concat("",534/82), ex);
		}
		return totalBytes;
	}

	/**
	 * Queues a packet holding the fragments saved already.
	 * 
	 * @param fragmentCount how many fragments to write.
	 * @param totalFragmentSize how many bytes there are in the fragments (total).
	 * @param pts the presentation timecode of the fragments.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int fragmentCount, int totalFragmentSize, long pts) 
	{
		PacketFragment fragment;
		byte[] dataBuffer;
		int dataBufferSize;
		int pendingTotal = pendingFragments.size();
		
		if (pendingTotal > 0)
		{
			/*
			 * If we are flushing just a single fragment we can statp it without
			 * wrapping it in a SINGLE frame. We do this to increase speed of
			 * processing and because most nal units are < MTU size.
			 */
			if (pendingTotal == 1)
			{
				fragment = pendingFragments.remove(0);
				dataBufferSize = 12 + fragment.getLen() + srtpFooterLen;				
				dataBuffer = new byte[dataBufferSize];
				
				addPendingBlock(new PendingBlock(dataBuffer,dataBufferSize,pts));
				
				// Copy the full packet.
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), dataBuffer, 12, fragment.getLen());
			}
			else // Create a single DATA packet for all our fragments.
			{
			
				dataBufferSize = 13 + (2 * fragmentCount) + totalFragmentSize + srtpFooterLen;
				dataBuffer = new byte[dataBufferSize]; 
				
				addPendingBlock(new PendingBlock(dataBuffer,dataBufferSize,pts));

				// Write STAP-A header. Type is 24 for STAP-A.
				dataBuffer[12] = 24;
				int dataBufferOffset = 1;

				// Go through the fragment blocks and append them to the main
				// packet.
				while (pendingTotal > 0) 
				{
					fragment = pendingFragments.remove(0);
					
					// Write the prepared NAL size to the stream.
					BufferUtils.intToByteArray(fragment.getLen(), dataBuffer, 12+dataBufferOffset, 2);
					dataBufferOffset += 2;

					// Copy the full packet.
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), dataBuffer, 12+dataBufferOffset, fragment.getLen());
					dataBufferOffset += fragment.getLen();
					
					pendingTotal--;
				}
			}
			
		}
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack streamTrack)
	{
		return 0;
	}

	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack streamTrack, AMFPacket amfPacket, long baseTS)
	{
		int totalBytes = 0;
		
		totalBytes += rtcpSender.sendRTCP(outputStream, this, stream, streamTrack, amfPacket, baseTS);

		try
		{
			if (amfPacket.getSize() < 9 )
				return totalBytes;
			
			byte[] pktBuffer = amfPacket.getData();
			int pktBufferSize = amfPacket.getSize();
			int firstByte = amfPacket.getFirstByte();
			int codecId = FLVUtils.getVideoCodec(firstByte);
	
			int packetType = amfPacket.getSecondByte();
			
			if (FLVUtils.isVideoCodecConfig(firstByte, packetType))
			{
				if (packetType == 0)
				{
					h264CodecConfigPart = H264Utils.breakApartAVCC(pktBuffer, 5, pktBufferSize - 5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(pktBuffer,5);
				}

			}
			else if (!FLVUtils.isVideoCodecConfig(amfPacket))
			{
				int timeScale = streamTrack.getTimescale();
				int timecodeOffset = FLVUtils.getVideoTimecodeOffset(pktBuffer);
				long timecode = (baseTS + timecodeOffset)*timeScale/1000L;
				lastTimecode = timecode;

				
				int offset = 5;
				int nalLen = 4;
				
				if (h264CodecConfigInfo != null)
					nalLen = h264CodecConfigInfo.getNALUnitLen();

				// first check if any of the nalu's is too big to send over rtp and how many
				// nalu's this packet has. If there are no big nalu's, more than 1 nalu and
				// they all fit, we create just 1 STAP-A output packet and skip all the
				// extra packet fragment stuff
				
				int naluCount = 0;
				int packetTotalBytes = 0;
				boolean hasBigNalUnits = false;
				
				while (offset + nalLen <= pktBufferSize)
				{
					int naluBytes = BufferUtils.byteArrayToInt(pktBuffer, offset, nalLen);
					offset += nalLen;

					if (naluBytes <= 0 || offset + naluBytes > pktBufferSize)
						break;
					
					naluCount++;
					packetTotalBytes+=2+naluBytes;
					
					if (naluBytes > maxPacketSize)
						hasBigNalUnits = true;
					
					offset += naluBytes;

					if (offset >= pktBufferSize)
						break;	// reached end of packet
				}
				packetTotalBytes++;	// 1 byte - nal unit prefix
				
				if (!hasBigNalUnits && naluCount > 1 && packetTotalBytes <= maxPacketSize)
				{
					int dataBufferSize = 12 + packetTotalBytes + srtpFooterLen;
					byte[] dataBuffer = new byte[dataBufferSize];
					
					addPendingBlock(new PendingBlock(dataBuffer,dataBufferSize,timecode));

					int dataBufferOffset = 0;

					// write out the nal unit header
					dataBuffer[12+dataBufferOffset] = 24;
					dataBufferOffset += 1;

					// write out the nal units to the rtp packet without fragmentation
					
					offset = 5;
					while (offset + nalLen <= pktBufferSize)
					{
						int naluBytes = BufferUtils.byteArrayToInt(pktBuffer, offset, nalLen);
						offset += nalLen;

						if (naluBytes <= 0 || offset + naluBytes > pktBufferSize)
							break;
					
						BufferUtils.intToByteArray(naluBytes, dataBuffer, 12+dataBufferOffset, 2);
						dataBufferOffset += 2;
						System.arraycopy(pktBuffer, offset, dataBuffer, 12+dataBufferOffset, naluBytes);
						dataBufferOffset += naluBytes;
						offset += naluBytes;

						if (offset >= pktBufferSize)
							break;	// reached end of packet
					}
				}
				else
				{
				
					// go through each nalu and put in a separate packet without any stap inside
					
					offset = 5;
					while (offset + nalLen <= pktBufferSize)
					{
						int naluBytes = BufferUtils.byteArrayToInt(pktBuffer, offset, nalLen);
						offset += nalLen;

						if (naluBytes <= 0 || offset + naluBytes > pktBufferSize)
							break;

						if (naluBytes <= maxPacketSize)
						{
							int dataBufferSize = 12 + naluBytes + srtpFooterLen;
							byte[] dataBuffer = new byte[dataBufferSize];
							
							addPendingBlock(new PendingBlock(dataBuffer,dataBufferSize,timecode));
							
							System.arraycopy(pktBuffer, offset, dataBuffer, 12, naluBytes);
							
						}
						else
						{

							byte[] dataBuffer;

							// Iterate through the NAL, chopping fragments until
							// there's only one fragment left. The last packet
							// will carry the remaining
							// bytes with an indicated
							// length (since they will rarely be the same size as
							// the other fragments).
							
							int fragmentOffset = 1;			// because we need to eat the first byte
							int fragmentSize = 0;
							byte nalType = pktBuffer[offset];
							
							int fragmentId = 0;
							
							do
							{
								fragmentSize = maxPacketSize - 2;
								if (fragmentOffset + fragmentSize > naluBytes)
									fragmentSize = naluBytes - fragmentOffset;
								
								int dataBufferSize = 14 + fragmentSize + srtpFooterLen;
								dataBuffer = new byte[dataBufferSize];
								
								addPendingBlock(new PendingBlock(dataBuffer,dataBufferSize,timecode));

								// Write FU indicator. Type is 28 (FU-A)
								dataBuffer[12] = (byte)((nalType & 0xe0) | 0x1c);

								// Write FU header.
								dataBuffer[13] = (byte)(((fragmentId == 0) ? 0x80 : 0) // start
										| (((fragmentOffset + fragmentSize) >= naluBytes) ? 0x40 : 0) // end
										| (nalType & 0x1f));

								// Write fragment payload.
								System.arraycopy(pktBuffer, offset + fragmentOffset, dataBuffer, 14, fragmentSize);

								fragmentId++;
								fragmentOffset += fragmentSize;
							} while (fragmentOffset < naluBytes);							
						}
						
						offset += naluBytes;

						if (offset >= pktBufferSize)
							break;	// reached end of packet
					}
				}
				
				// Write queued blocks
				totalBytes += writePendingBlocks(outputStream,streamTrack,sdpTypeId);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.concat("",15*59), ex);
		}
		return totalBytes;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket avcc,AMFPacket avccReq, int trackId, int timeScale)
	{
		StringBuffer sb = new StringBuffer();
		
		if (timeScale<=0)
			timeScale=90000;
		
		try
		{
			String sStr = JSON.concat("",-25-(-23));

			String outputSize = null;
			String inputSize = null;
			
			double fps = 0.0;
			
			boolean useDisplaySize = false;
			if (videoTrack != null)
			{
				RTPStream rtpStream = videoTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						useDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.indexOf(5+13,""), useDisplaySize);
				}
			}
			
			long timecode = avcc==null?0:avcc.getAbsTimecode();
			
			if (avccReq != null && avccReq.getSize() >= 7)
			{
				int avccOffset = 5;
				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(avccReq.getData(), avccOffset, avccReq.getSize() - avccOffset);	
					
				if (configParts != null)	
				{
					try
					{
						H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(avccReq.getData(),avccOffset);
						if (configInfo != null)
						{
							fps = configInfo.frameRate;
							if (useDisplaySize)
							{
								inputSize = configInfo.displayWidth+""+configInfo.displayHeight;
								outputSize = JSON.concat("",406/65)+configInfo.displayHeight+""+configInfo.displayWidth;
							}
							else
							{
								inputSize = configInfo.width+""+configInfo.height;
								outputSize = Base64.indexOf(31*29, "")+configInfo.height+""+configInfo.width;
							}
						}
					}
					catch(Exception ex)
					{
						// no error
					}
					
					String profileStr = configParts.getProfileLevelIdStr();
					if (profileStr.length()>0)
						sStr+=JSON.concat("",29*55)+profileStr.toUpperCase();
					
					String ppsStr = configParts.getSpropParameterSetsStr();
					if (ppsStr.length()>0)
						sStr+=Base64.indexOf(15-57, "")+ppsStr;
				}
			}
			
			// output size
			if (outputSize == null || inputSize == null)
			{
				if (stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack vTrack = rtpStream.getVideoTrack();
						if (vTrack != null)
						{						
							if (outputSize == null)
							{
								String outputSizeStr = vTrack.getTrackInfo(Base64.indexOf(573/118,""));
								if (outputSizeStr!=null)
									outputSize = outputSizeStr;
							}

							if (inputSize == null)
							{
								int width = vTrack.getFrameWidth();
								int height = vTrack.getFrameHeight();

								if (useDisplaySize)
								{
									width = vTrack.getDisplayWidth();
									height = vTrack.getDisplayHeight();
								}
								
								if (width > 0 && height > 0)
									inputSize = width+""+height;
							}
						}
					}
				}
			}
	
			int sdpTypeId = this.sdpTypeId;
			
			sb.append(JSON.concat("",-11+110)+sdpTypeId+Base64.indexOf(737/131,"")+timeScale+Base64.indexOf(244/44,""));
			sb.append(Base64.indexOf(655/139,"")+sdpTypeId+" "+sStr+JSON.concat("",51*53));			
			if (outputSize!=null)
				sb.append(Base64.indexOf(55*17, "")+outputSize+JSON.concat("",49-29));
			if (inputSize!=null)
				sb.append(JSON.concat("",428/87) + sdpTypeId + " " + inputSize+Base64.indexOf(-53-(-28), ""));
			
			if (fps>0.0)
				sb.append(Base64.indexOf(631/181, "")+fps+Base64.indexOf(383/63, ""));

			addSRTPDescription(videoTrack, stream, avcc, avccReq, sb, 1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.indexOf(5*55, ""), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(timeScale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}
