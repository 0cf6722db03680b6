/*
 * Shared base for video depacketizers. sendPacket takes an assembled RTPPacket and makes sure
 * codec config exists, building it from parameter data in the packet for codec ids 7 and 12. It
 * then writes the packet to the track at a timecode converted through RTCP time sync. Packets are
 * dropped while time sync is not ready, and packets of ids 7, 12 and 8 also wait for codec config.
 * Before the first written packet, the config from getCodecConfig is written at the same timecode;
 * subclasses override it and isCodecConfig, whose base versions report none.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
    private static final Class<RTPDePacketizerVideoBase> logClass = RTPDePacketizerVideoBase.class;

    /**
     * Cleared after the first written packet, so codec config is written before the first packet
     * and not written again.
     */
    protected boolean isFirstPacket = true;

    public RTPDePacketizerVideoBase() {}

    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
    {
        super.init(rtpContext, dePacketizerItem);
    }

    protected boolean isCodecConfig(RTPTrack rtpTrack)
    {
        return false;
    }

    protected byte[] getCodecConfig(RTPTrack rtpTrack)
    {
        return null;
    }

    /**
     * needTerminate is passed unchanged to RTPPacket.write.
     */
    protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean needTerminate)
    {
        try
        {
            int timescale = rtpTrack.getTimescale();

            boolean codecConfig = this.isCodecConfig(rtpTrack);

            // Checked against the packet's raw RTP timecode, before any conversion.
            boolean timeSyncReady = this.rtcpHandler.isTimeSyncReady(rtpTrack, rtpPacket.getTimecode());

            if (rtpPacket.getCodec() == 7)
            {
                if (!codecConfig)
                {
                    // Builds codec config from H.264 parameter data carried in the packet; on
                    // success it is stored on the track so isCodecConfig finds it next time.
                    RTPPacketCodecConfigInfo codecConfigInfo = rtpPacket.getH264CodecConfigInfo(rtpTrack);
                    if (codecConfigInfo != null)
                    {
                        byte profileLevelIdBytes[] = rtpTrack.getProfileLevelIdBytes();
                        byte codecConfigBytes[] = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
                        rtpTrack.setCodecConfig(codecConfigBytes);
                        codecConfig = true;
                    }
                }
            }
            else if (rtpPacket.getCodec() == 12)
            {
                if (!codecConfig)
                {
                    // The same for id 12, packed with H265Utils; profileLevelIdBytes is read here
                    // but the HVCC is built from the packet data alone.
                    RTPPacketCodecConfigInfo codecConfigInfo = rtpPacket.getH265CodecConfigInfo(rtpTrack);
                    if (codecConfigInfo != null)
                    {
                        byte profileLevelIdBytes[] = rtpTrack.getProfileLevelIdBytes();
                        byte codecConfigBytes[] = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
                        rtpTrack.setCodecConfig(codecConfigBytes);
                        codecConfig = true;
                    }
                }
            }

            // The packet is dropped in this case; only a warning check runs.
            if (!timeSyncReady)
                this.checkRTCPMissingWarning();

            if (timeSyncReady)
            {
                // Example: an id 8 packet is written only when codecConfig is true, while a packet
                // with any other id needs only time sync.
                if (!(rtpPacket.getCodec() == 7 || rtpPacket.getCodec() == 12 || rtpPacket.getCodec() == 8) || codecConfig)
                {
                    long timecode = this.rtcpHandler.convertTimeSyncTimecode(rtpPacket.getTimecode(), timescale);
                    // The flag is cleared even when getCodecConfig returns null, so in that case
                    // no config is written for this track.
                    if (this.isFirstPacket)
                    {
                        if (rtpPacket.getCodec() == 7 || rtpPacket.getCodec() == 12)
                        {
                            byte codecConfigBytes[] = getCodecConfig(rtpTrack);
                            if (debugLog)
                                WMSLoggerFactory.getLogger(logClass).debug(JSON.concat("", -32 - -22) + (codecConfigBytes == null ? Base64.indexOf(1182 / 198, "") : DebugUtils.formatBytes(codecConfigBytes)));
                            if (codecConfigBytes != null)
                                RTPUtils.writeCodecConfig(rtpTrack, timecode, codecConfigBytes, rtpPacket.getCodec());
                        }
                        else if (rtpPacket.getCodec() == 8)
                        {
                            byte codecConfigBytes[] = getCodecConfig(rtpTrack);
                            if (debugLog)
                                WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(19 * 39, "") + (codecConfigBytes == null ? JSON.concat("", 16 - -38) : DebugUtils.formatBytes(codecConfigBytes)));
                            if (codecConfigBytes != null)
                                RTPUtils.writeCodecConfig(rtpTrack, timecode, codecConfigBytes, rtpPacket.getCodec());
                        }
                        this.isFirstPacket = false;
                    }

                    if(debugLog)
                        rtpPacket.setDebugLog(true);
                    rtpPacket.write(rtpTrack, timecode, needTerminate);
                }
            }
        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown, so the caller goes on with the next packet.
            WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 31 * 61), e);
        }
    }
}
