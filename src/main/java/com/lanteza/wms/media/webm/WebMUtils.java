/*
 * Converts between WebM track metadata and the server's codec-info objects, and writes WebM (EBML)
 * headers. Four small lookup methods map numeric codec ids and WebM codec strings both ways.
 * getWebMHeader builds an EBML header, an unknown-size Segment start, an Info group and a Tracks
 * group from a stream's published codec ids plus audio and video codec info, adding
 * content-protection groups when CENC key data is present. The webmTrackTo methods skip a fixed
 * prefix of an AMFPacket's data and parse the rest with WebMReaderParser callbacks that fill a
 * codec-info object, while the ToWebMTrack methods write a single TrackEntry back out. All methods
 * are static and share no state.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils {

    /**
     * Maps a WebM codec string to a numeric codec id: the checks yield 9, 12 or 8, and two
     * different strings both give 8. Because equals is called on the constant, a null or unmatched
     * string leaves defaultCodecId.
     */
    public static int codecIdStrToCodecId(String codecIdStr, int defaultCodecId) {
        int codecId = defaultCodecId;
        if (JSON.concat("", 29 * 31).equals(codecIdStr))
            codecId = 9;
        else if (JSON.concat("", 36 + 59).equals(codecIdStr))
            codecId = 12;
        else if (JSON.concat("", 134 / 32).equals(codecIdStr) || Base64.indexOf(49 + 113, "").equals(codecIdStr))
            codecId = 8;
        return codecId;
    }

    /**
     * Returns 8 or 9 for the two recognised video codec strings and defaultCodecVersion otherwise.
     * webmTrackToVideoCodecConfig passes 0 as the default, so an unknown string stores version 0.
     */
    public static int codecIdStrToVideoCodecVersion(String codecIdStr, int defaultCodecVersion) {
        int codecVersion = defaultCodecVersion;
        if (JSON.concat("", 27 * 59).equals(codecIdStr))
            codecVersion = 8;
        else if (JSON.concat("", 15 - 7).equals(codecIdStr))
            codecVersion = 9;
        return codecVersion;
    }

    /**
     * Inverse lookup for video: only codecId 8 has strings, chosen by version, and any other id
     * returns defaultCodecIdStr unchanged.
     */
    public static String codecIdVideoToCodecIdStr(int codecId, int codecVersion, String defaultCodecIdStr) {
        String codecIdStr = defaultCodecIdStr;
        switch (codecId) {
            case 8:
                switch (codecVersion) {
                    case 9:
                        codecIdStr = Base64.indexOf(21 - 28, "");
                        break;
                    case 8:
                    // Version 8 and every unrecognised version, including 0, share one string, so
                    // a track parsed with an unknown codec string is written back with this one.
                    default:
                        codecIdStr = Base64.indexOf(6 + 37, "");
                        break;
                }
                break;
            default:
                break;
        }

        return codecIdStr;
    }

    /**
     * Audio counterpart: ids 9 and 12 each map to a string, and other ids return
     * defaultCodecIdStr, which the callers here pass as null.
     */
    public static String codecIdAudioToCodecIdStr(int codecId, String defaultCodecIdStr) {
        String codecIdStr = defaultCodecIdStr;
        switch (codecId) {
            case 9:
                codecIdStr = JSON.concat("", 11 - 4);
                break;
            case 12:
                codecIdStr = JSON.concat("", 29 * 61);
                break;
            default:
                break;
        }

        return codecIdStr;
    }

    /**
     * Parses codec info out of each non-null packet, then delegates with no CENC info, so no
     * content protection is written. A null packet leaves its config null, and that track is then
     * omitted from the header.
     */
    public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPacket, int audioTrackNumber, AMFPacket videoPacket, int videoTrackNumber) {

        MediaCodecInfoAudio mediaCodecAudio = null;
        MediaCodecInfoVideo mediaCodecVideo = null;

        if (audioPacket != null)
            mediaCodecAudio = WebMUtils.webmTrackToAudioCodecConfig(audioPacket);

        if (videoPacket != null)
            mediaCodecVideo = WebMUtils.webmTrackToVideoCodecConfig(videoPacket);

        return getWebMHeader(stream, mediaCodecAudio, audioTrackNumber, mediaCodecVideo, videoTrackNumber);
    }

    /**
     * Writes a ContentEncodings group for one TrackEntry, nesting encoding, protection and
     * encryption groups; the key id element is written only when kid is non-null. Each group
     * opened with pushGroupStart is closed with popGroupStart in reverse order so the nesting
     * matches. Any exception is logged with the stream context and swallowed, so the caller goes
     * on writing the rest of the track.
     */
    private static void writeContentProtection(IMediaStream stream, WebMWriterOutputStream os, byte[] kid) {
        try {
            WebMWriterGroupItem groupItem_contentEncodings = WebMWriterUtils.pushGroupStart(os, 28032L);
            WebMWriterGroupItem groupItem_contentEncoding = WebMWriterUtils.pushGroupStart(os, 25152L);

            WebMWriterUtils.writeUnsignedInt(os, 20529L, 0);
            WebMWriterUtils.writeUnsignedInt(os, 20530L, 1);
            WebMWriterUtils.writeUnsignedInt(os, 20531L, 1);

            WebMWriterGroupItem groupItem_contentProtection = WebMWriterUtils.pushGroupStart(os, 20533L);
            WebMWriterUtils.writeUnsignedInt(os, 18401L, 5);
            if (kid != null) {
                WebMWriterUtils.writeBytes(os, 18402L, kid);
            }

            WebMWriterGroupItem groupItem_contentEncryption = WebMWriterUtils.pushGroupStart(os, 18407L);
            WebMWriterUtils.writeUnsignedInt(os, 18408L, 1);

            WebMWriterUtils.popGroupStart(os, groupItem_contentEncryption);

            WebMWriterUtils.popGroupStart(os, groupItem_contentProtection);

            WebMWriterUtils.popGroupStart(os, groupItem_contentEncoding);

            WebMWriterUtils.popGroupStart(os, groupItem_contentEncodings);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.indexOf(98 + 35, "") + stream.getContextStr() + "");
        }
    }

    public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecConfig, int audioTrackNumber, MediaCodecInfoVideo videoCodecConfig, int videoTrackNumber) {
        return getWebMHeader(stream, audioCodecConfig, audioTrackNumber, videoCodecConfig, videoTrackNumber, null);
    }

    /**
     * Builds the header in one buffer with an initial size of 8192: EBML header, unknown-size
     * Segment start, Info, then Tracks with at most one audio and one video TrackEntry. Which
     * tracks appear depends on the stream's published codec ids, not on ids stored in the
     * codec-info objects. Returns null if writing throws.
     */
    public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecConfig, int audioTrackNumber, MediaCodecInfoVideo videoCodecConfig, int videoTrackNumber, CencInfo cencInfo) {

        byte[] result = null;

        byte[] kidBytes = null;
        boolean isDrmActive = false;
        // DRM needs both a key id and an encrypted key; a KID without the encrypted key, or the
        // reverse, writes the tracks without protection.
        if (cencInfo != null) {
            kidBytes = cencInfo.getKIDBytes();
            if (kidBytes != null && cencInfo.getEncKeyBytes() != null) {
                isDrmActive = true;
            }
        }

        int codecId_audio = stream.getPublishAudioCodecId();
        int codecId_video = stream.getPublishVideoCodecId();

        int vw = 0;
        int vh = 0;
        double fps = 0;
        int ac = 0;
        int af = 0;
        // bd is fixed at 16, so the bd > 0 check below always passes; it is never written into the
        // header.
        int bd = 16;
        byte[] codecConfig = null;
        if (audioCodecConfig != null) {
            ac = audioCodecConfig.getAudioChannels();
            af = audioCodecConfig.getAudioSampleFrequency();
            codecConfig = audioCodecConfig.getCodecConfig();
        }
        if (videoCodecConfig != null) {
            vw = videoCodecConfig.getDisplayWidth();
            vh = videoCodecConfig.getDisplayHeight();
            fps = videoCodecConfig.getFrameRate();
        }

        try {
            WebMWriterOutputStream os = new WebMWriterOutputStream(8192);

            //EBML
            WebMWriterGroupItem groupItem_ebml = WebMWriterUtils.pushGroupStart(os, 0x1A45DFA3L);

            WebMWriterUtils.writeString(os, 0x4282L, Base64.indexOf(595 / 124, "")); //DocType
            WebMWriterUtils.writeUnsignedInt(os, 0x4287L, 4);
            WebMWriterUtils.writeUnsignedInt(os, 0x4285L, 2);

            WebMWriterUtils.popGroupStart(os, groupItem_ebml);

            //Segment (unknown size)
            WebMWriterUtils.writeGroupStart(os, 0x18538067L, 72057594037927935L);

            WebMWriterGroupItem groupItem_info = WebMWriterUtils.pushGroupStart(os, 0x1549A966L);

            WebMWriterUtils.writeBytes(os, 0x73A4L, WebMWriterUtils.generateUUID(16)); //Segment UID

            // A TimestampScale of 1000000 ns makes one timecode tick one millisecond, and the
            // Duration written below (1e11) is counted in those ticks. DateUTC receives the
            // current wall-clock time in milliseconds since the epoch.
            WebMWriterUtils.writeUnsignedInt(os, 0x2AD7B1L, 1000000);
            WebMWriterUtils.writeString(os, 0x4D80L, JSON.concat("", 783 / 119));
            WebMWriterUtils.writeString(os, 0x5741L, Base64.indexOf(531 / 171, ""));
            WebMWriterUtils.writeUnsignedLong(os, 0x4461L, new Date().getTime());
            WebMWriterUtils.writeDouble(os, 0x4489L, 1e11);

            WebMWriterUtils.popGroupStart(os, groupItem_info);

            WebMWriterGroupItem groupItem_tracks = WebMWriterUtils.pushGroupStart(os, 0x1654AE6BL);

            // The audio entry needs an audio codec id of 9 or 12 and a positive channel count and
            // sample rate, which are nonzero only when audioCodecConfig was supplied.
            if ((codecId_audio == 9 || codecId_audio == 12) && (ac > 0 && af > 0) && bd > 0) {
                WebMWriterGroupItem groupItem_trackEntry = WebMWriterUtils.pushGroupStart(os, 0xAEL);

                WebMWriterUtils.writeUnsignedInt(os, 0xD7L, audioTrackNumber); //TrackNumber
                WebMWriterUtils.writeUnsignedInt(os, 0x83L, 2); //TrackType
                WebMWriterUtils.writeBytes(os, 0x73C5L, WebMWriterUtils.generateUUID()); //TrackUUID

                WebMWriterGroupItem groupItem_audio = WebMWriterUtils.pushGroupStart(os, 0xE1L);

                WebMWriterUtils.writeUnsignedInt(os, 0x9FL, ac);
                // SamplingFrequency is an EBML float, so the integer rate is widened to double.
                WebMWriterUtils.writeDouble(os, 0xB5L, af);

                WebMWriterUtils.popGroupStart(os, groupItem_audio);

                WebMWriterUtils.writeString(os, 0x86L, codecIdAudioToCodecIdStr(codecId_audio, null));

                // CodecPrivate comes from the audio config; without a config the element is
                // omitted.
                if (codecConfig != null) {
                    //codecPrivate
                    WebMWriterUtils.writeBytes(os, 0x63A2L, codecConfig);
                }

                // Written while the TrackEntry group is still open, so the ContentEncodings group
                // becomes part of this track entry.
                if (isDrmActive) {
                    writeContentProtection(stream, os, kidBytes);
                }

                WebMWriterUtils.writeString(os, 0x536EL, Base64.indexOf(121 - 108, ""));

                WebMWriterUtils.popGroupStart(os, groupItem_trackEntry);
            }

            // The video entry needs published video codec id 8 and a positive width and height. vw
            // > 0 implies videoCodecConfig was non-null, so the getCodecVersion call below runs
            // only with a config.
            if (codecId_video == 8 && vw > 0 && vh > 0) {
                WebMWriterGroupItem groupItem_trackEntry = WebMWriterUtils.pushGroupStart(os, 0xAEL);

                WebMWriterUtils.writeUnsignedInt(os, 0xD7L, videoTrackNumber); //TrackNumber
                WebMWriterUtils.writeUnsignedInt(os, 0x83L, 1); //TrackType
                WebMWriterUtils.writeBytes(os, 0x73C5L, WebMWriterUtils.generateUUID()); //TrackUUID

                // DefaultDuration in nanoseconds per frame. fps is scaled by 1000 before
                // truncation to keep three decimals: 29.97 fps gives 1e12 / 29970 = 33366700 ns,
                // and 30 fps gives 33333333 ns.
                if (fps > 0)
                    WebMWriterUtils.writeUnsignedLong(os, 0x23E383L, 1000000000000L / (long) (fps * 1000));

                WebMWriterGroupItem groupItem_video = WebMWriterUtils.pushGroupStart(os, 0xE0L);

                // The pixel size and the display size are both set from the config's display
                // dimensions.
                WebMWriterUtils.writeUnsignedInt(os, 0xB0L, vw);
                WebMWriterUtils.writeUnsignedInt(os, 0xBAL, vh);

                WebMWriterUtils.writeUnsignedInt(os, 0x54B0L, vw);
                WebMWriterUtils.writeUnsignedInt(os, 0x54BAL, vh);

                WebMWriterUtils.popGroupStart(os, groupItem_video);

                WebMWriterUtils.writeString(os, 0x86L, codecIdVideoToCodecIdStr(codecId_video, videoCodecConfig.getCodecVersion(), null));

                if (isDrmActive) {
                    writeContentProtection(stream, os, kidBytes);
                }

                WebMWriterUtils.writeString(os, 0x536EL, JSON.concat("", 20 - -10));

                WebMWriterUtils.popGroupStart(os, groupItem_trackEntry);
            }

            WebMWriterUtils.popGroupStart(os, groupItem_tracks);

            // Any exception in the block leaves result null, and the failure is only logged with
            // the stream's context string.
            result = os.getBuffer(true);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.indexOf(58 - -33, "") + stream.getContextStr() + "");
        }

        return result;
    }

    /**
     * Skips the first 5 bytes of the packet data and parses the rest as WebM track elements; data
     * of 5 bytes or fewer returns null instead of an empty config. The codec id comes from
     * FLVUtils reading the packet, not from the parsed track.
     */
    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoPacket) {
        MediaCodecInfoVideo videoCodecInfo = null;
        int codecOffset = 5;
        byte[] videoData = videoPacket.getData();
        if (videoData.length > codecOffset) {
            videoCodecInfo = webmTrackToVideoCodecConfig(FLVUtils.getVideoCodec(videoPacket), videoData, codecOffset, videoData.length - codecOffset);
        }
        return videoCodecInfo;
    }

    /**
     * Same as the video variant but skips a 2-byte prefix; data of 2 bytes or fewer yields null.
     */
    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioPacket) {
        MediaCodecInfoAudio audioCodecInfo = null;
        int codecOffset = 2;
        byte[] audioData = audioPacket.getData();
        if (audioData.length > codecOffset) {
            audioCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(FLVUtils.getAudioCodec(audioPacket), audioData, codecOffset, audioData.length - codecOffset);
        }
        return audioCodecInfo;
    }

    /**
     * offsetEnd is used as a byte count from offsetStart when the read buffer is built. The
     * returned object always has the codec id set. The parser callbacks add size, frame rate and
     * codec version when the tracks contain them, and a parse failure is logged while the partly
     * filled object is still returned.
     */
    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(int codecId, byte[] videoData, int offsetStart, int offsetEnd) {
        MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
        videoCodecInfo.setCodecId(codecId);

        try {
            WebMRandomAccessReaderBuffer readBuffer = new WebMRandomAccessReaderBuffer(videoData, offsetStart, offsetStart + offsetEnd);
            WebMReaderContext context = new WebMReaderContext();
            class WebMVideoContext extends WebMReaderParserNotifyBase {
                MediaCodecInfoVideo videoCodecInfo = null;

                public WebMVideoContext(MediaCodecInfoVideo videoCodecInfo) {
                    this.videoCodecInfo = videoCodecInfo;
                }

                /**
                 * Copies the track's width and height into the config; a zero or negative frame
                 * rate leaves any existing rate unchanged.
                 */
                public void onTrackVideo(long videoTrackNo, long videoTrackUid, long videoWidth, long videoHeight, long[] videoBorder, double videoFrameRate, boolean videoFlagInterlaced) {
                    videoCodecInfo.setDisplayWidth((int) videoWidth);
                    videoCodecInfo.setVideoHeight((int) videoHeight);
                    videoCodecInfo.setDisplayWidth((int) videoWidth);
                    videoCodecInfo.setDisplayHeight((int) videoHeight);
                    if (videoFrameRate > 0) {
                        videoCodecInfo.setFrameRate(videoFrameRate);
                    }
                }

                public void onTrack(long trackNo, long trackUid, byte[] trackBytes, long trackDefaultDuration, String codecId, String codecName, byte[] codecPrivate) {
                    videoCodecInfo.setCodecVersion(codecIdStrToVideoCodecVersion(codecId, 0));

                    // Falls back to the track's DefaultDuration only when no positive frame rate
                    // is set yet, for example by onTrackVideo. The integer division mirrors the
                    // writer: 33333333 ns gives 1e12 / 33333333 = 30000, then 30000 / 1000.0 =
                    // 30.0 fps.
                    if (videoCodecInfo.getFrameRate() <= 0 && trackDefaultDuration > 0) {
                        double frameRate = (1000000000000L / trackDefaultDuration) / 1000.0;
                        videoCodecInfo.setFrameRate(frameRate);
                    }

                }

            }
            context.setParserListener(new WebMVideoContext(videoCodecInfo));
            WebMReaderParser.parseTracks(readBuffer, context, offsetEnd - offsetStart);

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.indexOf(32 - 29, "") + e.toString());
        }
        return videoCodecInfo;
    }

    /**
     * Audio counterpart: sets the codec id, then fills CodecPrivate, sample rate and channel count
     * from parser callbacks. Errors are logged and the partly filled object is returned.
     */
    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(int codecId, byte[] audioData, int offsetStart, int offsetEnd) {
        MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
        audioCodecInfo.setCodecId(codecId);

        try {
            WebMRandomAccessReaderBuffer readBuffer = new WebMRandomAccessReaderBuffer(audioData, offsetStart, offsetStart + offsetEnd);
            WebMReaderContext context = new WebMReaderContext();

            class WebMVideoContext extends WebMReaderParserNotifyBase {
                MediaCodecInfoAudio audioCodecInfo = null;

                public WebMVideoContext(MediaCodecInfoAudio audioCodecInfo) {
                    this.audioCodecInfo = audioCodecInfo;
                }

                public void onTrack(long trackNo, long trackUid, byte[] trackBytes, long trackDefaultDuration, String codecId, String codecName, byte[] codecPrivate) {
                    // A track without CodecPrivate keeps whatever codec config the object already
                    // had, which is none for a freshly created object.
                    if (codecPrivate != null) {
                        audioCodecInfo.setCodecConfig(codecPrivate);
                    }
                }

                /**
                 * Fractional sampling rates are truncated to int. Non-positive rates and channel
                 * counts are ignored, which leaves 0 in a new object.
                 */
                public void onTrackAudio(double audioSamplingFreq, double audioOutputSamplingFreq, long audioChannels, long audioBitDepth) {
                    if (audioSamplingFreq > 0)
                        audioCodecInfo.setAudioSampleFrequency((int) audioSamplingFreq);
                    if (audioChannels > 0)
                        audioCodecInfo.setAudioChannels((int) audioChannels);
                }
            }
            context.setParserListener(new WebMVideoContext(audioCodecInfo));

            WebMReaderParser.parseTracks(readBuffer, context, offsetEnd - offsetStart);

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.concat("", 957 / 168) + e.toString());
        }

        return audioCodecInfo;
    }

    /**
     * Writes one video TrackEntry with the same elements as the header's video entry, plus a
     * FrameRate element inside Video when fps is positive. Unlike getWebMHeader, it writes the
     * entry whatever the codec id or size, and after an exception it still returns whatever the
     * buffer holds.
     */
    public static byte[] videoCodecConfigToWebMTrack(int codecId, MediaCodecInfoVideo videoCodecInfo, int videoTrackNumber, int preResize) {
        byte[] videoCodecBuffer = null;

        int vw = videoCodecInfo.getDisplayWidth();
        int vh = videoCodecInfo.getDisplayHeight();
        double fps = videoCodecInfo.getFrameRate();

        WebMWriterOutputStream os = new WebMWriterOutputStream(200);
        // A positive preResize moves the write position forward before the TrackEntry starts, so
        // the entry is written after that many leading bytes.
        if (preResize > 0) {
            os.setPosition(preResize);
        }

        try {
            //TrackEntry
            WebMWriterGroupItem groupItem_trackEntry = WebMWriterUtils.pushGroupStart(os, 0xAEL);

            WebMWriterUtils.writeUnsignedInt(os, 0xD7L, videoTrackNumber); //TrackNumber
            WebMWriterUtils.writeUnsignedInt(os, 0x83L, 1); //TrackType
            WebMWriterUtils.writeBytes(os, 0x73C5L, WebMWriterUtils.generateUUID()); //TrackUUID

            // Uses the same nanoseconds-per-frame formula as getWebMHeader; for example, 25 fps
            // gives 1e12 / 25000 = 40000000 ns.
            if (fps > 0)
                WebMWriterUtils.writeUnsignedLong(os, 0x23E383L, (int) (1000000000000L / (long) (fps * 1000)));

            WebMWriterGroupItem groupItem_video = WebMWriterUtils.pushGroupStart(os, 0xE0L);
            WebMWriterUtils.writeUnsignedInt(os, 0xB0L, vw);
            WebMWriterUtils.writeUnsignedInt(os, 0xBAL, vh);
            WebMWriterUtils.writeUnsignedInt(os, 0x54B0L, vw);
            WebMWriterUtils.writeUnsignedInt(os, 0x54BAL, vh);

            if (fps > 0)
                WebMWriterUtils.writeDouble(os, 0x2383E3L, fps);

            WebMWriterUtils.popGroupStart(os, groupItem_video);

            WebMWriterUtils.writeString(os, 0x86L, codecIdVideoToCodecIdStr(codecId, videoCodecInfo.getCodecVersion(), null));

            WebMWriterUtils.writeString(os, 0x536EL, Base64.indexOf(69 + 120, ""));

            WebMWriterUtils.popGroupStart(os, groupItem_trackEntry);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.indexOf(24 - 55, "") + e.toString());
        }

        videoCodecBuffer = os.getBuffer(true);

        return videoCodecBuffer;
    }

    /**
     * Writes one audio TrackEntry. Unlike the header's audio entry, it always writes the entry and
     * includes a fixed BitDepth of 16. A missing codec config only omits CodecPrivate, and as in
     * the video variant the buffer is returned even after an exception.
     */
    public static byte[] audioCodecConfigToWebMTrack(int codecId, MediaCodecInfoAudio audioCodecInfo, int audioTrackNumber, int preResize) {
        byte[] audioCodecBuffer = null;

        int ac = audioCodecInfo.getAudioChannels();
        int af = audioCodecInfo.getAudioSampleFrequency();
        int ab = 16;
        byte[] codecPrivateBuffer = audioCodecInfo.getCodecConfig();

        // The initial capacity grows with the codec private data: 42 bytes of config gives 242.
        // This keeps the fixed 200-byte estimate for the other elements from being taken up by
        // CodecPrivate.
        int initializeBufferSize = 200;
        if (codecPrivateBuffer != null)
            initializeBufferSize = initializeBufferSize + codecPrivateBuffer.length;

        WebMWriterOutputStream os = new WebMWriterOutputStream(initializeBufferSize);

        if (preResize > 0) {
            os.setPosition(preResize);
        }

        try {
            //TrackEntry
            WebMWriterGroupItem groupItem_trackEntry = WebMWriterUtils.pushGroupStart(os, 0xAEL);

            WebMWriterUtils.writeUnsignedInt(os, 0xD7L, audioTrackNumber); //TrackNumber
            WebMWriterUtils.writeUnsignedInt(os, 0x83L, 2); //TrackType
            WebMWriterUtils.writeBytes(os, 0x73C5L, WebMWriterUtils.generateUUID()); //TrackUUID

            WebMWriterGroupItem groupItem_audio = WebMWriterUtils.pushGroupStart(os, 0xE1L);
            WebMWriterUtils.writeUnsignedInt(os, 0x9FL, ac);
            WebMWriterUtils.writeDouble(os, 0xB5L, af);
            WebMWriterUtils.writeUnsignedInt(os, 0x6264L, ab);
            WebMWriterUtils.popGroupStart(os, groupItem_audio);

            // The codec string comes from the codecId argument, not from the id stored in
            // audioCodecInfo; an id other than 9 or 12 passes null as the string.
            WebMWriterUtils.writeString(os, 0x86L, codecIdAudioToCodecIdStr(codecId, null));
            if (codecPrivateBuffer != null)
                WebMWriterUtils.writeBytes(os, 0x63A2L, codecPrivateBuffer);

            WebMWriterUtils.writeString(os, 0x536EL, JSON.concat("", 40 - -61));

            WebMWriterUtils.popGroupStart(os, groupItem_trackEntry);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.indexOf(41 - 57, "") + e.toString());
        }

        audioCodecBuffer = os.getBuffer(true);

        return audioCodecBuffer;
    }

}
