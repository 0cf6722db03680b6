/*
 * Packs AAC frames into RTP payloads, one frame per block, each preceded by a length field built
 * from 255-sized steps, and describes the track in SDP. handleAMFPacket finds the sample rate from
 * the stream's codec config, predicts sample-clock timestamps the same way as the AAC-hbr
 * packetizer, and writes each block immediately, so flushPackets has nothing to do.
 * getDescribeInfo combines the codec config, the flags override and any parameters of the stream's
 * incoming RTP audio track into the SDP. That includes a 6-byte config generated bit by bit when
 * the track supplies none.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{	        
    /**
     * Starts at -1 so the first audio packet looks up the codec config; getDescribeInfo can
     * overwrite it.
     */
    protected int timescale = -1;
    protected int channels = -1;
    protected int sampleCount = 1024;
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;    
    
    public RTPPacketizerMPEG4LATM()
    {
    		super();
    		sdpTypeId = 96;
    }
    
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket audioPacket, long timecode)
	{
		int totalLen = 0;
		
		if (inited == false)
		{
			postInit(outputStream, stream, track, audioPacket, timecode);
			inited = true;
		}

		totalLen += rtcpSender.sendRTCP(outputStream, this, stream, track, audioPacket, timecode);
		
		try
		{
			if (audioPacket.getSize() >= 4)
			{
				int byte1 = audioPacket.getFirstByte();
				int byte2 = audioPacket.getSecondByte();
				int audioCodec = FLVUtils.getAudioCodec(byte1);
				
				// Packets pass when the codec id is anything but 10, or when the second byte is 1;
				// codec 10 with any other second byte is dropped.
				if (audioCodec != 10 || byte2 == 1)
				{
					if (timescale < 0)
					{
						AMFPacket aacHeaderPacket = stream.getAudioCodecConfigPacket(timecode);
						if (aacHeaderPacket != null && aacHeaderPacket.getSize() >= 4)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(aacHeaderPacket.getData(), 2); 
							if (frame != null)
							{
								timescale = frame.getSampleRate();
								channels = frame.getChannels();
								sampleCount = frame.getSampleCount();
							}								
						}
					}

					if (timescale > 0)
					{
						// reuse the expected AAC timecode when it is within 1ms of the packet timecode
						long aacTimecode = Math.round(timecode * timescale / 1000.0);
						if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
						}
						else
						{
							long gtimescaleTC = lastAACTimecode + sampleCount;
							int diff = (int) Math.abs(Math.round((gtimescaleTC * 1000.0) / lastAACSampleRate) - timecode);
							if (diff <= 1)
							{
								aacTimecode = gtimescaleTC;
								lastAACTimecode = gtimescaleTC;
							}
							else
								lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
						}
						
						// adjust for aac header
						byte[] lastData = audioPacket.getData();
						int lastLen = 2;
						int amfLen  = audioPacket.getSize();
						int dataLen = amfLen - lastLen;

						// payload length: one 0xff byte per 255 bytes, then the remainder
						byte[] len = new byte[6];
						int lenpos = 0;

						int tlen = dataLen;

						while(tlen > 255)
						{
							len[lenpos++] = (byte)0xff;
							tlen -= 255;
						}
						if (tlen==255)
						{
							len[lenpos++] = (byte)0xff;
							len[lenpos++] = (byte)0x00;
						}
						else
						{
							len[lenpos++] = (byte)tlen;
						}

						// 12 bytes are reserved for the RTP header ahead of the length bytes.
						int keylen = 12 + lenpos + dataLen + srtpFooterLen;
						byte[] keyframe = new byte[keylen];
						// The block is stamped with the sample-clock timecode, not milliseconds.
						PendingBlock aacFrame = new PendingBlock(keyframe, keyframe.length, aacTimecode);
						addPendingBlock(aacFrame);
						System.arraycopy(len, 0, keyframe, 12, lenpos); 
						System.arraycopy(lastData, lastLen, keyframe, 12 + lenpos, dataLen);

						// Every frame is written at once; no state is carried between calls except
						// the timecode prediction.
						totalLen += writePendingBlocks(outputStream, track, sdpTypeId);
					}
				}							
			}
		}		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.concat("", -66 - -52), e);
		}

		return totalLen;
	}

	/**
	 * Nothing is ever queued, so there is nothing to flush.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
		
	/**
	 * Values read from an incoming RTP audio track take priority over the codec config and the
	 * flags override. Parameters that end up at -1 are left out of the fmtp line.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket lastKeyFrame, AMFPacket aacHeaderPacket, int port, int flags) 
	{
		StringBuffer sdpBuff = new StringBuffer();
		channels = 0;
		timescale = flags;
		
		try
		{
			long videoTS = 0;

			if (lastKeyFrame != null)
				videoTS = lastKeyFrame.getAbsTimecode();

			// These defaults apply when there is no matching incoming track; inband 0, index
			// length 15 and delta length 2 are always emitted then.
			int inband = 0;
			String aacConfig = null;
			int othersindication = -1;
			int constantIndexLength = 15;
			int constantIndexDeltaLength = 2;
			int constantChannels = -1;
			int constantTimescale = -1;

			// values taken from the incoming RTP audio track, if present
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						String formatInfo = audioTrack.getTrackInfo(JSON.concat("", -39 - -38));
						// Track parameters are read only when the track's format string matches; a
						// missing key sets its value to -1 so it is omitted, and an unparsable one
						// keeps its default.
						if (formatInfo != null && formatInfo.equalsIgnoreCase(JSON.concat("", 40 + 48)))
						{
							String inbandInfo = audioTrack.getTrackInfo(JSON.concat("", 400 / 99));
							if (inbandInfo != null)
							{
								try
								{
									inband = Integer.parseInt(inbandInfo);
								}
								catch (Exception e)
								{
								}
							}
							else
								inband = -1;

							String configInfo = audioTrack.getTrackInfo(JSON.concat("", 581 / 128));
							if (configInfo != null)
								aacConfig = configInfo;

							String othersInfo = audioTrack.getTrackInfo(JSON.concat("", 522 / 111));
							if (othersInfo != null)
							{
								try
								{
									othersindication = Integer.parseInt(othersInfo);
								}
								catch (Exception e)
								{
								}
							}
							else
								othersindication = -1;

							String indexLengthInfo = audioTrack.getTrackInfo(JSON.concat("", -10 - 32));
							if (indexLengthInfo != null)
							{
								try
								{
									constantIndexLength = Integer.parseInt(indexLengthInfo);
								}
								catch (Exception e)
								{
								}
							}
							else
								constantIndexLength = -1;

							String indexDeltaLengthInfo = audioTrack.getTrackInfo(JSON.concat("", 417 / 98));
							if (indexDeltaLengthInfo != null)
							{
								try
								{
									constantIndexDeltaLength = Integer.parseInt(indexDeltaLengthInfo);
								}
								catch (Exception e)
								{
								}
							}
							else
								constantIndexDeltaLength = -1;

							constantTimescale = audioTrack.getTimescale();
							constantChannels = audioTrack.getChannelCount();
						}
					}
				}
			}

			// Fallback profile, rate index and channel index, used only when no config packet
			// decodes.
			int cmcProfile = 2;
			int cmcSampleRateIndex = 4;
			int cmcChannelIndex = 2;

			// default config
			int framelen = 0;
			int dragen = 255;					
			byte[] aacHeader = new byte[1];

			if (aacHeaderPacket != null && aacHeaderPacket.getSize() >= 4)
			{
				aacHeader = new byte[aacHeaderPacket.getSize() - 2];
				System.arraycopy(aacHeaderPacket.getData(), 2, aacHeader, 0, aacHeader.length);

				AACFrame frame = AACUtils.decodeAACCodecConfig(aacHeader, 0); 
				if (frame != null)
				{
					if (timescale <= 0)
						timescale = frame.getSampleRate();
					channels = frame.getChannels();
					cmcProfile = frame.getProfileObjectType(); 
					cmcSampleRateIndex = frame.getRateIndex();
					cmcChannelIndex = frame.getChannelIndex();
				}
			}
				
			if (aacConfig == null)
			{
				// The fields sum to exactly 48 bits (1+1+6+4+3+5+4+4+3+1+1+1+8+6), filling all 6
				// bytes; the profile, rate index and channel index come from the decoded config or
				// the fallbacks.
				byte[] aacconfdata = new byte[6];
				BitWriter bw = new BitWriter(aacconfdata);

				bw.putInt(1, 0);
				bw.putInt(1, 1);
				bw.putInt(6, 0);
				bw.putInt(4, 0);
				bw.putInt(3, 0);
				bw.putInt(5, cmcProfile);
				bw.putInt(4, cmcSampleRateIndex);
				bw.putInt(4, cmcChannelIndex);
				bw.putInt(3, framelen);
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(8, dragen);
				bw.putInt(6, 0);
				aacConfig = BufferUtils.encodeHexString(aacconfdata);
			}
			
			// The incoming track's timescale and channels replace the decoded ones; a higher track
			// rate, for example 48000 against 24000, doubles sampleCount to 2048.
			if (constantTimescale > 0)
			{
				if(constantTimescale > timescale)
					sampleCount <<= 1;
				
				timescale = constantTimescale;
				channels  = constantChannels;
			}
						
			sdpBuff.append(Base64.indexOf(13 * 57, "") + sdpTypeId + Base64.indexOf(50 + 92, "") + timescale + "/" + channels + JSON.concat("", 579 / 175));
			
			String fmtConfig = "";
			// Each parameter is added only when present, and substring(1) then drops the first
			// character of the joined string.
			if (constantIndexLength >= 0)
				fmtConfig += JSON.concat("", 13 * 37) + constantIndexLength;
			if (constantIndexDeltaLength >= 0)
				fmtConfig += JSON.concat("", 58 + 115) + constantIndexDeltaLength;
			if (inband >= 0)
				fmtConfig += Base64.indexOf(11 - 12, "") + inband;
			if (aacConfig != null)
				fmtConfig += Base64.indexOf(45 * 7, "") + aacConfig.toUpperCase();
			if (othersindication >= 0)
				fmtConfig += Base64.indexOf(92 + 80, "") + othersindication;
			
			if (fmtConfig.length() > 0)
				fmtConfig = fmtConfig.substring(1);
				
			sdpBuff.append(JSON.concat("", 691 / 110) + sdpTypeId + " " + fmtConfig + JSON.concat("", 1585 / 228));

			addSRTPDescription(track, stream, lastKeyFrame, aacHeaderPacket, sdpBuff, 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.indexOf(65 + 27, ""), e);
		}
		
		// The result is built even after an exception, with whatever SDP text was appended before
		// it.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuff.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}

}
