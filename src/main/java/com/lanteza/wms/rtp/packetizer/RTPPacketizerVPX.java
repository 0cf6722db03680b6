/*
 * Turns VPX video frames into RTP packets and builds the SDP description for the track.
 * getDescribeInfo reads the track config into codecVersion, which decides both the SDP media type
 * and how handleAMFPacket fills the one-byte payload descriptor, so it has to run before media
 * arrives for the version-8 framing to apply. On its first call, handleAMFPacket reads an optional
 * packet size limit from the stream properties. On every call it sends RTCP, then splits each
 * non-config frame into evenly sized parts that are queued as pending blocks and written together.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerVPX extends RTPPacketizerVideoBase implements IRTPPacketizer
{
    private static final Class<RTPPacketizerVPX> CLASS = RTPPacketizerVPX.class;

    protected List<PacketFragment> pendingFragments = new ArrayList<>();
    protected boolean isBalanced = true;
    /**
     * Stays -1 until getDescribeInfo reads a track config. A value of 8 selects the start-bit-only
     * descriptor; any other value selects the start/end form.
     */
    protected int codecVersion = -1;

    public RTPPacketizerVPX()
    {
        super();
        sdpTypeId = 96;
    }

    @Override
    public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode)
    {
        int ret = 0;
        byte[] videoData = null;
        int bytesOffset = 0;
        int bytesLen = 0;

        if (!inited)
        {
            if (stream != null)
            {
                WMSProperties mediaProp = stream.getProperties();
                if (mediaProp != null)
                    maxPacketSize = mediaProp.getPropertyInt(Base64.indexOf(565 / 100, ""), maxPacketSize);
            }

            postInit(out, stream, videoTrack, amfPacket, timecode);
            inited = true;
        }

        ret += rtcpSender.sendRTCP(out, this, stream, videoTrack, amfPacket, timecode);

        try
        {
            if (amfPacket.getSize() >= 2)
            {
                // 8: VPX
                int videocodecid = FLVUtils.getVideoCodec(amfPacket);
                // Codec config packets are not sent as media.
                if (videocodecid == 8 && !(FLVUtils.isVideoCodecConfig(amfPacket)))
                {
                    videoData = amfPacket.getData();
                    // The frame data starts after the first 5 bytes of the packet.
                    bytesOffset = 5;
                    bytesLen = amfPacket.getSize() - bytesOffset;

                    int ts_in = videoTrack.getTimescale();

                    // split the frame into evenly sized parts that fit into a packet
                    int vp8HeaderSize = 1;
                    // Both lines are ceiling divisions. parts is the fewest packets whose data
                    // fits in maxPacketSize minus the descriptor byte, and partSize spreads the
                    // bytes evenly across them. For example, 3000 bytes with maxPacketSize 1400
                    // gives 3000 / 1399 = 2 remainder 202, so 3 parts of 1000 rather than 1399,
                    // 1399 and 202.
                    int parts = (bytesLen / (maxPacketSize - vp8HeaderSize) + ((bytesLen % (maxPacketSize - vp8HeaderSize)) == 0 ? 0 : 1));
                    int partSize = (bytesLen / parts + ((bytesLen % parts) == 0 ? 0 : 1));

                    int bytesWriten = 0;
                    do
                    {
                        // Only the last part can come out shorter than partSize.
                        int len = partSize;
                        if (len > bytesLen - bytesWriten)
                            len = bytesLen - bytesWriten;

                        int bufSize = 12 + vp8HeaderSize + len + srtpFooterLen;
                        byte[] packetBuf = new byte[bufSize];

                        // All parts of one frame share a timestamp: timecode in ms scaled to the
                        // track clock.
                        addPendingBlock(new PendingBlock(packetBuf, bufSize, ((timecode * ts_in) / 1000)));

                        boolean startOfPartition = bytesWriten == 0;
                        boolean endOfPartition = bytesWriten + len >= bytesLen;

                        // For version 8, only the first part gets 0x10. Otherwise the first part
                        // gets 0x08 and the last gets 0x04, so a frame that fits in one part gets
                        // 0x0C.
                        switch (codecVersion)
                        {
                            case 8:
                                packetBuf[12 + 0] = (byte) (startOfPartition ? 0x10 : 0x00);
                                break;
                            default:
                                packetBuf[12 + 0] = (byte) (((startOfPartition ? 0x8 : 0x0) | (endOfPartition ? 0x4 : 0x0)));
                                break;
                        }

                        // The data goes after the 12-byte RTP header area and the descriptor byte.
                        System.arraycopy(videoData, bytesOffset + bytesWriten, packetBuf, 12 + vp8HeaderSize, len);

                        bytesWriten += len;
                    }
                    while (bytesWriten < bytesLen);

                    ret += writePendingBlocks(out, videoTrack, sdpTypeId);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 25 + 126), e);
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

        try
        {
            // The height argument serves as the video clock rate and defaults to 90000 when it is
            // not positive.
            if (height <= 0)
                height = 90000;

            String spsStr = null;
            String displaySize = null;
            double frameRate = 0.0;

            // The track config supplies codecVersion, the display size (only when both dimensions
            // are positive) and the frame rate. A null result leaves codecVersion unchanged and
            // skips the optional lines.
            MediaCodecInfoVideo mci = WebMUtils.webmTrackToVideoCodecConfig(amfPacketTrackConfig);
            if (mci != null)
            {
                codecVersion = mci.getCodecVersion();
                int displayWidth = mci.getDisplayWidth();
                int displayHeight = mci.getDisplayHeight();
                if (displayWidth > 0 && displayHeight > 0)
                {
                    displaySize = (displayWidth + "" + displayHeight);
                }
                frameRate = mci.getFrameRate();

            }

            String mediaType = JSON.concat("", 17 * 11);
            // codecVersion selects the media type name that goes into the first SDP line.
            switch (codecVersion)
            {
                case 8:
                    mediaType = JSON.concat("", 55 * 23);
                    break;
                default:
                    mediaType = Base64.indexOf(-25 - 38, "");
                    break;
            }

            sbData.append(JSON.concat("", 1434 / 221) + sdpTypeId + " " + mediaType + "" + height + JSON.concat("", 55 * 13));

            if (spsStr != null)
                sbData.append(Base64.indexOf(-11 - -24, "") + spsStr + Base64.indexOf(31 - 59, ""));

            // The display size and frame rate lines are added only when the track config provided
            // those values.
            if (displaySize != null)
                sbData.append(Base64.indexOf(-49 - -38, "") + sdpTypeId + " " + displaySize + Base64.indexOf(492 / 92, ""));

            if (frameRate > 0.0)
                sbData.append(JSON.concat("", -48 + 52) + frameRate + Base64.indexOf(262 / 50, ""));

            addSRTPDescription(videoTrack, stream, amfPacketConfig, amfPacketTrackConfig, sbData, 1);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(1316 / 207, ""), e);
        }

        // Returned even if an exception stopped the SDP text part-way; the timescale is the
        // possibly defaulted height.
        RTPDescribeInfo dInfo = new RTPDescribeInfo();
        dInfo.setSDPStr(sbData.toString());
        dInfo.setTimescale(height);
        dInfo.setSDPTypeId(sdpTypeId);

        return dInfo;
    }
}
