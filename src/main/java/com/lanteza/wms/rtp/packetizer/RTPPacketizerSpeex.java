/*
 * Turns Speex audio packets into RTP packets and builds the SDP description for the track.
 * getDescribeInfo sets timescale and channels from its arguments and the config packet.
 * handleAMFPacket writes each incoming packet straight out as one or more RTP payloads through the
 * inherited pending-block queue, so nothing is held between calls. The first handleAMFPacket call
 * runs postInit once, and RTCP is offered on every call before any media is written.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
    protected List<PacketFragment> pendingFragments = new ArrayList<>();
    /**
     * Set by getDescribeInfo from the height argument, or 16000 when a config packet is present
     * and height is not positive; -1 until then.
     */
    protected int timescale = -1;
    /**
     * Set by getDescribeInfo to 1, or to 2 when the low bit of the config packet's first byte is
     * set.
     */
    protected int channels = -1;

    public RTPPacketizerSpeex()
    {
        super();
        sdpTypeId = 96;
    }

    @Override
    public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode)
    {
        int ret = 0;
        if (!inited)
        {
            postInit(out, stream, videoTrack, amfPacket, timecode);
            inited = true;
        }

        ret += rtcpSender.sendRTCP(out, this, stream, videoTrack, amfPacket, timecode);

        try
        {
            // Packets shorter than two bytes, or with any other codec id, are skipped, so ret then
            // counts only the RTCP send.
            if (amfPacket.getSize() >= 2)
            {
                // 11: Speex
                int audiocodecid = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
                if (audiocodecid == 11)
                {
                    byte[] audioData = amfPacket.getData();
                    // Byte 0 is the byte the codec id was read from, so the payload starts at
                    // offset 1.
                    int bytesOffset = 1;
                    int bytesLen = amfPacket.getSize() - bytesOffset;

                    int ts_in = videoTrack.getTimescale();

                    int bytesWriten = 0;
                    // Each chunk holds at most maxPacketSize bytes and gets its own buffer, with
                    // 12 bytes at the front for the RTP header and srtpFooterLen at the end. A
                    // size of at least 2 makes bytesLen at least 1, so the loop runs at least
                    // once.
                    do
                    {
                        int len = maxPacketSize;
                        if (len > bytesLen - bytesWriten)
                            len = bytesLen - bytesWriten;

                        int framePad = 0;

                        // pad the payload to a multiple of 4 bytes
                        if (len % 4 > 0)
                            framePad = 4 - len % 4;

                        int bufSize = 12 + len + framePad + srtpFooterLen;

                        byte[] packetBuf = new byte[bufSize];
                        // Every chunk of one packet shares a timestamp: timecode in ms scaled to
                        // the track clock, e.g. 2000 ms at 16000 gives 32000.
                        addPendingBlock(new PendingBlock(packetBuf, bufSize, ((timecode * ts_in) / 1000)));
                        System.arraycopy(audioData, bytesOffset + bytesWriten, packetBuf, 12, len);
                        bytesWriten += len;

                        for (int i = 0; i < framePad; i++)
                            packetBuf[12 + len + i] = (byte) (i == 0 ? 127 : 255);

                    }
                    while (bytesWriten < bytesLen);

                    // All chunks are queued first and then written together.
                    ret += writePendingBlocks(out, videoTrack, sdpTypeId);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.indexOf(-18 - -46, ""), e);
        }

        return ret;
    }

    @Override
    public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack videoTrack)
    {
        int ret = 0;
        return ret;
    }

    @Override
    public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket amfPacketConfig, AMFPacket amfPacketTrackConfig, int width, int height)
    {
        StringBuffer sbData = new StringBuffer();

        channels = 1;
        // The height argument carries the audio clock rate; without a config packet it is kept as
        // given, even when zero or negative.
        timescale = height;

        try
        {
            if (amfPacketConfig != null)
            {
                byte[] audioData = amfPacketConfig.getData();
                int bytesOffset = 1;
                int bytesLen = amfPacketConfig.getSize() - bytesOffset;

                if (timescale <= 0)
                    timescale = 16000;

                // The low bit of the config packet's first byte selects two channels.
                int mode = (audioData[0] & 0x01);
                if (mode == 1)
                    channels = 2;

            }

            // The first SDP line is built from sdpTypeId, timescale and channels, and the SRTP
            // attributes are appended after it.
            sbData.append(JSON.concat("", 31 - 10) + sdpTypeId + JSON.concat("", -39 - 56) + timescale + "" + channels + Base64.indexOf(1417 / 251, ""));

            addSRTPDescription(videoTrack, stream, amfPacketConfig, amfPacketTrackConfig, sbData, 1);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.concat("", 1183 / 214), e);
        }

        // Built even after an exception, so the caller receives whatever SDP text was appended
        // before it.
        RTPDescribeInfo dInfo = new RTPDescribeInfo();
        dInfo.setSDPStr(sbData.toString());
        dInfo.setTimescale(timescale);
        dInfo.setChannels(channels);
        dInfo.setSDPTypeId(sdpTypeId);

        return dInfo;
    }

}
