/*
 * Packs AAC audio packets into RTP payloads that start with an AU-header section: a 2-byte total
 * header length in bits, then one 2-byte header per frame holding the frame size shifted left by
 * 3. handleAMFPacket reads the stream's codec config once to learn sample rate, channels and
 * samples per frame, and converts millisecond timecodes to sample-clock units. It then either
 * splits an oversized frame across several blocks or queues the frame in pendingFragments.
 * queueAggregatedFragments turns the queue into one block for writePendingBlocks, and flushPackets
 * drains whatever is left. getDescribeInfo builds the SDP text and overwrites the timescale and
 * channels fields that handleAMFPacket reads.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{	        
	/**
	 * Frames waiting to be aggregated; pendingCount, pendingSize and pendingTimecode describe this
	 * list and are reset together after every flush.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Maximum frames per aggregated packet, overridable from the stream properties on the first
	 * packet.
	 */
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;
	    
    /**
     * A value of -1 means unknown and makes handleAMFPacket look up the codec config packet; 0
     * leaves it unknown without retrying, so no audio is sent.
     */
    protected int timescale = -1;
    protected int channels = -1;
    /**
     * Samples per AAC frame, used to predict the next frame's sample-clock timestamp.
     */
    protected int sampleCount = 1024;
    protected long lastTimecode = -1;
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;    
    
    public RTPPacketizerMPEG4AAC()
    {
    		super();
    		sdpTypeId = 96;
    }
    
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket audioPacket, long timecode)
	{
		int totalLen = 0;
		
		// Properties are read only once, before postInit, so later property changes are ignored.
		if (inited == false)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					maxAudioGroupSize = props.getPropertyInt(Base64.indexOf(-18 - 12, ""), maxAudioGroupSize);
					maxPacketSize = props.getPropertyInt(Base64.indexOf(111 + 8, ""), maxPacketSize);
				}								
			}
			postInit(outputStream, stream, track, audioPacket, timecode);
			inited = true;
		}

		// RTCP is given a chance to send on every call, before any payload.
		totalLen += rtcpSender.sendRTCP(outputStream, this, stream, track, audioPacket, timecode);
		
		try
		{
			// At least the 2-byte packet header plus 2 bytes of data are required.
			if (audioPacket.getSize() >= 4)
			{
				int byte1 = audioPacket.getFirstByte();
				int byte2 = audioPacket.getSecondByte();
				int audioCodec = FLVUtils.getAudioCodec(byte1);

				// Config packets are never sent as audio; they are only read through
				// getAudioCodecConfigPacket.
				if (!FLVUtils.isAudioCodecConfig(audioPacket))
				{
					if (timescale < 0)
					{
						AMFPacket aacHeaderPacket = stream.getAudioCodecConfigPacket(timecode);
						if (aacHeaderPacket != null && aacHeaderPacket.getSize() >= 4)
						{
							// Offset 2 skips the packet's 2-byte header before the AAC config
							// bytes.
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
						// A first packet or a sample-rate change restarts prediction from the
						// packet's own timecode.
						if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
						}
						else
						{
							// Example at 44100 Hz: the previous frame is at 44100 and this packet
							// is at 1023 ms; 44100+1024=45124 maps back to 1023 ms, so diff is 0
							// and 45124 is used instead of round(1023*44.1)=45114, which avoids
							// rounding jitter.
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

						// The 4 bytes are the 2-byte AU-headers-length plus one 2-byte AU header.
						if (4 + dataLen > maxPacketSize)
						{
							// flush any pending packets
							queueAggregatedFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
							totalLen += writePendingBlocks(outputStream, track, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;
							
							// Example: maxPacketSize 1400 gives payloadLen 1396; dataLen 3000
							// needs 3 blocks, so blockSize is 1000 and the frame is split evenly
							// rather than as 1396+1396+208.
							int payloadLen = maxPacketSize - 2 - 2;
							int blockCount = (dataLen / payloadLen);
							if ((dataLen % payloadLen) > 0)
								blockCount++;
							int blockSize = (dataLen / blockCount);
							if ((dataLen % blockCount) > 0)
								blockSize++;
														
							// fragmented packets
							int totalDataLen = 0;
							int chunkLen = 0;
							int chunkCount = 0;
							do
							{
								chunkLen = blockSize;
								// Only the last chunk can be shorter than blockSize.
								if (totalDataLen + chunkLen > dataLen)
									chunkLen = dataLen - totalDataLen;
								
								int auHeaderLen = 4;
								int auHeaderPos = 16;
								// The 16 bytes are 12 reserved for the RTP header plus the 4-byte
								// AU-header section.
								int payloadSampleLen = auHeaderPos + chunkLen + srtpFooterLen;
								
								byte[] payloadSample = new byte[payloadSampleLen];
								// Every fragment of one frame carries the same timestamp.
								PendingBlock sample = new PendingBlock(payloadSample, payloadSampleLen, (timecode * timescale)/1000);
								addPendingBlock(sample);
								// The length field is 16 bits for one AU header, and each
								// fragment's AU header gives the whole frame size rather than the
								// chunk size.
								BufferUtils.intToByteArray(auHeaderLen * 4, payloadSample, 12, 2);
								BufferUtils.intToByteArray(dataLen << 3, payloadSample, 14, 2);

								System.arraycopy(lastData, lastLen + totalDataLen, payloadSample, 16, chunkLen);
					
								chunkCount++;
								totalDataLen += chunkLen;
							}
							while (totalDataLen < dataLen);
							
							// Fragments are written at once, so nothing stays pending after an
							// oversized frame.
							totalLen += writePendingBlocks(outputStream, track, sdpTypeId);
						}
						else
						{
							// Example: 2 frames pending with 600 bytes and a new 300-byte frame
							// gives 2+2*3=8 header bytes and 8+900=908 total, compared against
							// maxPacketSize.
							int auHeaderPos = 2 + (2 * (pendingCount + 1));
							int payloadSampleLen = auHeaderPos + (pendingSize + (dataLen));
							
							// The existing group is sent before the new frame is added, so the new
							// frame starts the next group.
							if (pendingCount >= maxAudioGroupSize || payloadSampleLen > maxPacketSize)
							{
								// flush previous packet
								queueAggregatedFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
								totalLen += writePendingBlocks(outputStream, track, sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}

							pendingFragments.add(new PacketFragment(lastData, lastLen, dataLen));
							pendingCount++;
							pendingSize += dataLen;
							
							// An aggregated packet takes the timestamp of its first frame.
							if (pendingTimecode < 0)
								pendingTimecode = aacTimecode;
						}
					}
				}
			}
		}		
		catch (Exception e)
		{
			// Errors are logged and swallowed, and the bytes written so far are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.concat("", 13 * 23), e);
		}

		return totalLen;
	}

	/**
	 * Layout after 12 reserved bytes: the AU-headers-length, one AU header per fragment, then the
	 * fragment data in order. count and sampleLen must match the list, because the buffer size and
	 * length field use them while the loops use the list. An empty list does nothing, and the
	 * caller resets the counters.
	 */
	private final void queueAggregatedFragments(OutputStream outputStream, int count, int sampleLen, long timecode) 
	{
		int len = pendingFragments.size();
		if (len > 0)
		{
			int auHeaderLen = 2;
			int auHeaderPos = auHeaderLen + (2 * count);
			// 12 byte RTP header precedes the AU headers
			byte[] aggregatedSample = new byte[12 + auHeaderPos + sampleLen + srtpFooterLen];
			PendingBlock sample = new PendingBlock(aggregatedSample, aggregatedSample.length, timecode);
			addPendingBlock(sample);
			
			int pos = 0;
			// Multiplication binds before the shift: 3 fragments give (2*3)<<3 = 48 bits.
			BufferUtils.intToByteArray(auHeaderLen * count << 3, aggregatedSample, 12 + pos, 2);
			pos += 2;
			for(int i = 0; i < len; i++) 
			{
				BufferUtils.intToByteArray(pendingFragments.get(i).getLen() << 3, aggregatedSample, 12 + pos, 2);
				pos += 2;
			}
			
			for(int i = 0; i < len; i++) 
			{
				PacketFragment fragment = pendingFragments.get(i);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), aggregatedSample, 12 + pos, fragment.getLen());
				pos += fragment.getLen();
			}
			pendingFragments.clear();
		}
	}

	/**
	 * Sends a partly filled group, for example when the stream stops; it returns 0 if nothing is
	 * pending.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		int totalLen = 0;
		if (pendingCount > 0)
		{
			// flush previous packet
			queueAggregatedFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
			totalLen += writePendingBlocks(outputStream, track, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		
		return totalLen;
	}
		
	/**
	 * A positive flags value overrides the config's sample rate. channels starts at 0, so a
	 * missing or undecodable config leaves 0 channels in the SDP.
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
			byte[] aacHeader = null;

			if (aacHeaderPacket != null && aacHeaderPacket.getSize() >= 4)
			{
				// The config is copied without its 2-byte packet header, and these bytes are what
				// gets hex-encoded into the SDP.
				aacHeader = new byte[aacHeaderPacket.getSize() - 2];
				System.arraycopy(aacHeaderPacket.getData(), 2, aacHeader, 0, aacHeader.length);
				
				AACFrame frame = AACUtils.decodeAACCodecConfig(aacHeader, 0); 
				if (frame != null)
				{
					if (timescale <= 0)
						timescale = frame.getSampleRate();
					channels = frame.getChannels();
				}
			}
						
			// The first line carries the payload type, timescale and channels, and the second
			// carries the payload type and the hex config.
			sdpBuff.append(Base64.indexOf(-50 - 6, "") + sdpTypeId + Base64.indexOf(456 / 137, "") + timescale + "/" + channels + JSON.concat("", 84 - 21));
			
			String configStr = "";
			if (aacHeader != null) configStr = JSON.concat("", 755 / 181) + BufferUtils.encodeHexString(aacHeader);
				
			sdpBuff.append(JSON.concat("", 37 + 89) + sdpTypeId + Base64.indexOf(-39 + 87, "") + configStr + JSON.concat("", 10 - 2));			

			addSRTPDescription(track, stream, lastKeyFrame, aacHeaderPacket, sdpBuff, 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.indexOf(248 / 38, ""), e);
		}
		
		// The result is built even after an exception, holding whatever SDP text was appended
		// before it.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuff.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

}
