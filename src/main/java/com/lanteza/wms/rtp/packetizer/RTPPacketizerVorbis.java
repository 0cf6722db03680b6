/*
 * Packs Vorbis audio frames into RTP packets, several frames per packet, and builds an SDP
 * description that includes the codec setup headers. getDescribeInfo decodes the track's private
 * headers into headerData, and it has to run first for handleAMFPacket to predict sample-exact
 * timestamps from block sizes. handleAMFPacket collects frames in pendingFragments until the next
 * frame would reach maxPacketSize, then calls doFlush. doFlush writes the batch as one packet
 * stamped with its first frame's time and resets the batch state. flushPackets sends nothing, so
 * queued frames go out only when a later frame triggers doFlush.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.vorbis.VorbisPrivateHeaderData;
import com.lanteza.wms.media.vorbis.VorbisUtils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerVorbis extends RTPPacketizerAudioBase implements IRTPPacketizer
{
    private static final Class<RTPPacketizerVorbis> CLASS = RTPPacketizerVorbis.class;

    /**
     * This 24-bit value is written into the top three bytes of each payload header and into the
     * SDP config block.
     */
    public static final int VORBIS_IDENT = 0xFECDBA;

    /**
     * Each packet starts with a 4-byte payload header after the RTP header, and each frame in the
     * packet is preceded by a 2-byte length.
     */
    public static final int PACKET_HEADER_SIZE = 4;
    public static final int PACKET_DATASIZE_SIZE = 2;

    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
    /**
     * Total frame bytes held in pendingFragments, not counting the length prefixes.
     */
    protected int pendingFragmentSize = 0;
    /**
     * Timestamp of the first frame in the current batch; -1 while the batch is empty.
     */
    protected long pendingTimecode = -1;
    protected int timescale = -1;
    protected int channels = -1;
    protected VorbisPrivateHeaderData headerData = null;
    /**
     * Block size of the previous frame, -1 before the first frame; used to predict the next
     * frame's timestamp.
     */
    protected int previousBlockSize = -1;
    /**
     * Predicted track-clock timestamp of the next frame; -1 when there is no prediction.
     */
    protected long nextCodecTimecode = -1;

    public RTPPacketizerVorbis()
    {
        super();
        sdpTypeId = 97;
    }

    private long lastTimecode = -1;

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
            if (amfPacket.getSize() >= 2)
            {
                // 9: Vorbis
                int audiocodecid = FLVUtils.getAudioCodec(amfPacket);
                if (audiocodecid == 9 && !(FLVUtils.isAudioCodecConfig(amfPacket)))
                {
                    byte[] audioData = amfPacket.getData();
                    // The frame data starts after the first 2 bytes of the packet.
                    int bytesOffset = 2;
                    int bytesLen = amfPacket.getSize() - bytesOffset;

                    int ts_in = videoTrack.getTimescale();
                    // This local variable shadows the field and holds this frame's rounded
                    // timestamp; e.g. timecode 1000 ms at 44100 gives 44100.
                    long pendingTimecode = Math.round((double) (timecode * ts_in) / 1000.0d);

                    // A prediction within 1 ms of the actual timecode replaces the rounded value,
                    // so timestamps follow the decoded sample count rather than millisecond
                    // rounding. A larger gap drops the prediction.
                    if (nextCodecTimecode >= 0 && ts_in >= 0)
                    {
                        int delta = (int) Math.abs(Math.round(nextCodecTimecode * 1000.0 / ts_in) - timecode);
                        if (delta <= 1)
                            pendingTimecode = nextCodecTimecode;
                        else
                            nextCodecTimecode = -1;
                    }

                    if (headerData != null && ts_in >= 0)
                    {
                        // The frame's mode selects a block flag and then a block size from the
                        // decoded setup header; an out-of-range index yields 0.
                        int modeNumber = VorbisUtils.getModeIndex(headerData, audioData, bytesOffset);
                        int mode_blockflag = headerData != null && modeNumber < headerData.setupModes.length ? headerData.setupModes[modeNumber].blockFlag : 0;
                        int mode_blocksize = headerData != null && mode_blockflag < headerData.blockSizes.length ? headerData.blockSizes[mode_blockflag] : 0;

                        if (mode_blocksize > 0)
                        {
                            if (previousBlockSize < 0)
                                previousBlockSize = mode_blocksize;

                            // Counts the samples from this frame to the next, using the overlap of
                            // the previous and current blocks; e.g. 256 then 2048 gives (256 +
                            // 2048) / 4 = 576. The first frame pairs its own block with itself.
                            int n = (previousBlockSize + mode_blocksize) / 4;

                            if (nextCodecTimecode < 0)
                                nextCodecTimecode = Math.round((double) (timecode * ts_in) / 1000.0d);

                            // When there is no prediction, this starts from this frame's rounded
                            // time, so the result is the expected start of the next frame.
                            nextCodecTimecode += n;

                            previousBlockSize = mode_blocksize;
                        }
                        else
                        {
                            // An unknown block size drops the prediction, and previousBlockSize 0
                            // makes the next frame's step come from its own block alone.
                            previousBlockSize = 0;
                            nextCodecTimecode = -1;
                        }
                    }

                    // The current batch is flushed first when adding this frame and its length
                    // prefix would reach the limit. For example, maxPacketSize 1400, three pending
                    // frames totalling 1200 bytes and a new 200-byte frame give 4 + 2*4 + 1400 =
                    // 1412, so the three frames go out first.
                    if (PACKET_HEADER_SIZE + PACKET_DATASIZE_SIZE * (pendingFragments.size() + 1) + (pendingFragmentSize + bytesLen) >= maxPacketSize)
                        ret += doFlush(out, stream, videoTrack);

                    // doFlush later copies the bytes named by this buffer, offset and length into
                    // the packet buffer.
                    pendingFragments.add(new PacketFragment(audioData, bytesOffset, bytesLen));
                    pendingFragmentSize += bytesLen;

                    // Only the first frame of a batch sets the batch timestamp.
                    if (this.pendingTimecode < 0)
                        this.pendingTimecode = pendingTimecode;
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -6 - 54), e);
        }

        return ret;
    }

    /**
     * Writes all pending frames as one packet: 12 bytes reserved for the RTP header, the 4-byte
     * payload header, then each frame as a 2-byte length followed by its bytes. The batch state is
     * cleared after the write, so the next frame starts a new packet.
     */
    public int doFlush(OutputStream out, IMediaStream stream, RTPTrack videoTrack)
    {
        int ret = 0;
        int numVorbisPackets = pendingFragments.size();

        int bufSize = 16 + PACKET_DATASIZE_SIZE * numVorbisPackets + pendingFragmentSize + this.srtpFooterLen;
        byte[] packetBuf = new byte[bufSize];
        addPendingBlock(new PendingBlock(packetBuf, bufSize, pendingTimecode));

        int bufPtr = 3 * 4;

        // The ident fills the top three bytes, the two shifted zero fields leave bits 4 to 7 of
        // the low byte at zero, and the frame count is ORed into the low byte.
        int vorbisPacketHeader = VORBIS_IDENT << 8;
        vorbisPacketHeader |= ((0 << 6) & 0xC0);
        vorbisPacketHeader |= ((0 << 4) & 0x30);
        vorbisPacketHeader |= numVorbisPackets;
        BufferUtils.intToByteArray(vorbisPacketHeader, packetBuf, bufPtr, PACKET_HEADER_SIZE);
        bufPtr += PACKET_HEADER_SIZE;

        for (PacketFragment pFragment : pendingFragments)
        {
            BufferUtils.intToByteArray(pFragment.getLen(), packetBuf, bufPtr, PACKET_DATASIZE_SIZE);
            bufPtr += PACKET_DATASIZE_SIZE;
            System.arraycopy(pFragment.getBuffer(), pFragment.getOffset(), packetBuf, bufPtr, pFragment.getLen());
            bufPtr += pFragment.getLen();
        }

        ret += writePendingBlocks(out, videoTrack, sdpTypeId);

        pendingFragments.clear();
        pendingFragmentSize = 0;
        pendingTimecode = -1;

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

        // Defaults are 2 channels and the height argument as the clock rate; the track config may
        // replace both.
        channels = 2;
        timescale = height;

        try
        {
            byte[] mergedPrivInfo = null;
            if (amfPacketConfig != null)
            {

                MediaCodecInfoAudio mci = WebMUtils.webmTrackToAudioCodecConfig(amfPacketTrackConfig);
                if (mci != null)
                {
                    if (timescale <= 0)
                        timescale = mci.getAudioSampleFrequency();

                    channels = mci.getAudioChannels();

                    byte[] privInfo = mci.getCodecConfig();
                    if (privInfo != null)
                    {
                        int privInfoLen = (privInfo != null) ? privInfo.length : 0;
                        mergedPrivInfo = new byte[privInfoLen + 9];

                        // Decoding these headers enables the block-size timestamp prediction in
                        // handleAMFPacket.
                        headerData = VorbisUtils.decodePrivateHeader(privInfo);

                        // The length field holds the private data length minus 3, clamped at zero,
                        // while all of privInfo is copied after the 9-byte prefix.
                        int privLen = privInfoLen - (3);
                        if (privLen < 0)
                            privLen = 0;

                        int dpos = 0;
                        // The prefix is a 4-byte value of 1, the three VORBIS_IDENT bytes, then a
                        // 2-byte big-endian length.
                        mergedPrivInfo[dpos++] = 0;
                        mergedPrivInfo[dpos++] = 0;
                        mergedPrivInfo[dpos++] = 0;
                        mergedPrivInfo[dpos++] = 1;

                        mergedPrivInfo[dpos++] = (byte) 0xFE;
                        mergedPrivInfo[dpos++] = (byte) 0xCD;
                        mergedPrivInfo[dpos++] = (byte) 0xBA;

                        mergedPrivInfo[dpos++] = (byte) ((privLen >> 8) & 0xFF);
                        mergedPrivInfo[dpos++] = (byte) ((privLen >> 0) & 0xFF);

                        System.arraycopy(privInfo, 0, mergedPrivInfo, dpos, privInfo.length);
                    }
                }
            }

            sbData.append(JSON.concat("", 23 * 17) + sdpTypeId + JSON.concat("", 715 / 220) + timescale + "" + channels + Base64.indexOf(45 + 62, ""));

            if (mergedPrivInfo != null)
            {
                // The merged block is added, base64-encoded, on its own line only when private
                // data was found.
                sbData.append(JSON.concat("", 279 / 41) + sdpTypeId + JSON.concat("", 41 * 21) + Base64.encodeBytes(mergedPrivInfo, 8) + JSON.concat("", 382 / 67));
            }

            addSRTPDescription(videoTrack, stream, amfPacketConfig, amfPacketTrackConfig, sbData, 1);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(675 / 186, ""), e);
        }

        // Returned even after an exception, carrying whatever SDP text and values were set before
        // it.
        RTPDescribeInfo dInfo = new RTPDescribeInfo();
        dInfo.setSDPStr(sbData.toString());
        dInfo.setTimescale(timescale);
        dInfo.setChannels(channels);
        dInfo.setSDPTypeId(sdpTypeId);

        return dInfo;
    }

}
