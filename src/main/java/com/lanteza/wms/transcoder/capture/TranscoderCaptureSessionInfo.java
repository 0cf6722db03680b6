/*
 * Holds a mutable record of one transcoder capture session: run state, rendition index, video
 * input and frame counters, last-frame geometry, frame-rate parts, ancillary caption packet
 * counters, audio format and per-channel audio levels. Every field is public and most have
 * getters, but only some frame-rate, caption and last-frame fields have setters, so callers may
 * also assign fields directly. Two renderers read the fields and change none of them. toJSON
 * appends one runtime-resolved key and a value per field, chosen by three flags, then trims one
 * trailing character. toString emits a fixed run of label, value and trailing-piece entries, so
 * both can be called any number of times in any order.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

import java.util.Arrays;

/**
 * 
 * Contains information about a transcoder capture session
 *
 *
 */
public class TranscoderCaptureSessionInfo
{
    private static final Class<TranscoderCaptureSessionInfo> THIS_CLASS = TranscoderCaptureSessionInfo.class;
    private static final String EMPTY = "";
    /**
     * Fixed size of both per-channel level arrays. Every instance allocates 32 slots up front, and
     * nothing here grows them or checks them against audioChannels. Any write at index 32 or above
     * raises ArrayIndexOutOfBoundsException.
     */
    public static final int MAX_CHANNELS = 32;

    /**
     * Session run state. toJSON reads it through isRunning and only in full mode, while toString
     * prints the field as the first entry after its header.
     */
    public boolean running;
    /**
     * Rendition index, held as a long. It has no setter, so it is assigned directly, and both
     * renderers print it in full output.
     */
    public long renditionIndex;

    /**
     * Whether video capture is on. Nothing in this class skips the video fields when it is false,
     * so both renderers still print every video value, which is zero for any field never written.
     */
    public boolean videoEnable;
    /**
     * Video input selector, with no getter or setter. It goes into JSON under full or encodeStats
     * but never into toString.
     */
    public int videoInput;
    /**
     * Running total of video frames, paired with the ModeSwitch counter below. Both reach JSON
     * under encodeStats, but toString prints only the total.
     */
    public long videoFrameCountTotal;
    public long videoFrameCountModeSwitch;
    /**
     * The last timecode is part of the encodeStats JSON group, while the timescale on the next
     * line is full-only. Output built with encodeStats alone therefore carries the timecode
     * without its timescale.
     */
    public long videoLastTimecode;
    public long videoTimescale;

    /**
     * Written only by direct field access and read only by full JSON output. It has no accessor
     * and no toString entry.
     */
    public long videoLastFrameIndex;
    /**
     * Like the field above, this appears in full JSON only, with no accessor and no toString
     * entry.
     */
    public long videoLastKeyTimecode;
    /**
     * Duration of the last group of pictures. It is emitted in encodeStats JSON, is absent from
     * toString and has no accessor.
     */
    public long videoLastGOPDuration;
    /**
     * Last-frame width and height belong to the encodeStats JSON group. Rate, rotation, offsets
     * and flags form the separate lastFrameInfo group. All seven last-frame fields on these lines
     * have both a getter and a setter.
     */
    public long videoLastFrameWidth;
    public long videoLastFrameHeight;
    public double videoLastFrameRate;
    public double videoLastFrameRotation;
    public long videoLastFrameXOffset;
    public long videoLastFrameYOffset;
    public long videoLastFrameFlags;
    /**
     * Dropped video frame count. It appears in encodeStats JSON only, with no accessor and no
     * toString entry.
     */
    public long videoDroppedFrames;
    public long videoColorSpace;
    /**
     * Capture frame dimensions, kept apart from the last-frame dimensions above. Both pairs are
     * printed side by side in encodeStats JSON and in toString.
     */
    public long videoFrameWidth;
    public long videoFrameHeight;
    /**
     * These booleans are rendered as the text true or false by string concatenation in both
     * renderers.
     */
    public boolean videoProgressive;
    public boolean video3D;
    /**
     * Frame-rate parts start as divisor 1 and enum and den 0, so a fresh instance prints those
     * numbers. Nothing in this class combines these parts or derives videoFrameRate from them;
     * each is stored and printed exactly as set.
     */
    public long videoFrameRateDivisor = 1;
    public long videoFrameRateEnum = 0;
    public long videoFrameRateDen = 0;
    /**
     * Starts at 0 and has only a getter, so any other value must be assigned to the field
     * directly. It is reported in encodeStats JSON.
     */
    public long videoKeyFrameIntervalAdjusted = 0;
    /**
     * Nominal frame rate as a double, separate from videoLastFrameRate. It is full-only in JSON.
     * Both renderers format it with Double.toString, so a value of 25 prints as 25.0.
     */
    public double videoFrameRate;
    /**
     * The ancillary packet counters come in Total and ModeSwitch pairs. Every Total is full-only
     * in JSON, while every ModeSwitch counter is also in encodeStats, so reduced output carries
     * only the ModeSwitch side of each pair.
     */
    public long videoVANCPacketsTotal;
    public long videoVANCPacketsModeSwitch;
    public long videoVANCCEA708PacketsTotal;
    public long videoVANCCEA708PacketsModeSwitch;
    public long videoLine21CEA708PacketsTotal;
    public long videoLine21CEA708PacketsModeSwitch;

    /**
     * Audio counterpart of videoEnable. It does not stop any audio field from being printed.
     */
    public boolean audioEnable;
    /**
     * Audio input selector, with no accessor. It appears in full JSON only and is not printed by
     * toString.
     */
    public int audioInput;
    /**
     * Audio frame total and ModeSwitch counters, both emitted under encodeStats.
     */
    public long audioFrameCountTotal;
    public long audioFrameCountModeSwitch;
    public long audioLastTimecode;
    public long audioTimescale;
    /**
     * Sample rate and channel count are in encodeStats JSON, while bytes per sample below is
     * full-only. All three are printed by toString.
     */
    public long audioSampleRate;
    public long audioChannels;
    public long audioBytesPerSample;

    /**
     * Level-data fields: the timecode and both peaks join encodeStats JSON, while the two averages
     * are full-only.
     */
    public long audioLastLevelDataTimecode;
    public long audioLastLevelDataAverageLeft;
    public long audioLastLevelDataAverageRight;
    public long audioLastLevelDataPeakLeft;
    public long audioLastLevelDataPeakRight;

    /**
     * Per-channel level arrays, allocated once with MAX_CHANNELS slots and never replaced in this
     * class. The getters return these same array objects, so writes through a returned array
     * change this instance and show up in the next rendering.
     */
    public long[] audioLastAllLevelDataAverage = new long[MAX_CHANNELS];
    public long[] audioLastAllLevelDataPeak = new long[MAX_CHANNELS];
    /**
     * Count of channel level entries. The renderers print it next to the arrays, but they always
     * print all 32 slots. With a count of 2, the output still lists 32 numbers per array, and the
     * slots past the count hold earlier values or zero from construction.
     */
    public long audioLastAllLevelDataCount;

    /**
     * Left and right channel map values. They are the last two JSON sections and the last two
     * toString entries.
     */
    public long audioLastChannelMapLeft;
    public long audioLastChannelMapRight;

    /**
     * Shortcut for the widest output. Passing true for all three flags appends every section, the
     * same set full alone gives.
     */
    public String toJSON()
    {
        try
        {
            // If TranscoderCaptureSessionInfo$ArrayOutOfBoundsException escapes from the
            // three-flag call, the empty catch swallows it and control falls through to the null
            // return.
            return toJSON(true, true, true);
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
        // Reached only after the exception above, so callers of this overload must accept null as
        // well as text.
        return null;
    }

    /**
     * Builds the text one section per field in a fixed order. Each block tests its flag condition,
     * asks TranscoderEncodeFrameHolder$1.valueOf for a key, and appends that key followed by the
     * field value. The sections fall into three groups: full only, full or encodeStats, and full
     * or lastFrameInfo. With lastFrameInfo alone, only the five last-frame rate, rotation, X
     * offset, Y offset and flags entries are produced.
     */
    public String toJSON(boolean full, boolean lastFrameInfo, boolean encodeStats)
    {
        // The buffer is local to the call, so each invocation starts empty and nothing carries
        // over between calls.
        StringBuffer jsonBuf = new StringBuffer();

        // Appending the empty literal leaves the length at 0; only the sections below make the
        // buffer grow.
        jsonBuf.append("");

        // each key is resolved at run time before its value is appended
        if (full)
        {
            // check is fetched again for every block and only feeds the ternary that picks
            // valueOf's first argument. For check = 7, 7 * 5 = 35 and 35 % 7 = 0, so this != 0
            // test is false and the empty string is passed. A check of 0 makes % throw
            // ArithmeticException before this block appends anything.
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            // The boolean from isRunning is concatenated straight after the key with an empty
            // trailing literal. Any delimiter between entries can therefore come only from the
            // text valueOf returns.
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(6, "") : "", 4) + this.isRunning() + "");
        }

        // Rendition index via its getter, emitted only in full mode.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(62, "") : "", 93) + this.getRenditionIndex() + "");
        }

        // Video enable state via its getter, full mode only. Here the test is == 0, so a zero
        // remainder selects the empty string.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 3 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 36), 2401) + this.isVideoEnable() + "");
        }

        // First block of the encodeStats group. Everything under full || encodeStats appears when
        // either flag is set, so encodeStats alone still yields the input, counter, geometry,
        // frame-rate part, ModeSwitch and most audio entries. videoInput is read as a field
        // because it has no getter.
        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            // When the product overflows int, the remainder need not be zero. check = 1073741825
            // times 5 wraps to 1073741829, the remainder is 4, and the concat branch is taken
            // instead of the empty string.
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(124, ""), 82) + this.videoInput + "");
        }

        // Video frame counters: the total here and the ModeSwitch count in the next block, both
        // read as fields.
        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(48, ""), 3) + this.videoFrameCountTotal + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(126, ""), 3) + this.videoFrameCountModeSwitch + "");
        }

        // Last video timecode, in the encodeStats group; its timescale follows in a full-only
        // block.
        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 3 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(55, ""), 6) + this.videoLastTimecode + "");
        }

        // Timescale is full-only, unlike the timecode just before it.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 97), -69) + this.videoTimescale + "");
        }

        // Last frame index and, next, last key timecode are read as fields and appear only in full
        // output.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(124, "") : "", 4) + this.videoLastFrameIndex + "");
        }

        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 79), 399) + this.videoLastKeyTimecode + "");
        }

        // GOP duration and dropped frames are encodeStats entries that toString leaves out.
        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(107, "") : "", 168) + this.videoLastGOPDuration + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 3 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 104) : "", 3) + this.videoDroppedFrames + "");
        }

        // Color space is full-only in JSON and printed as a decimal long.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 66), 477) + this.videoColorSpace + "");
        }

        // Capture width and height come first, then the last-frame width and height in the next
        // two blocks. All four are encodeStats entries, read as fields.
        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(114, ""), 3) + this.videoFrameWidth + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 117), 441) + this.videoFrameHeight + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 19) : "", 3) + this.videoLastFrameWidth + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 3 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(20, "") : "", 143) + this.videoLastFrameHeight + "");
        }

        // Start of the five lastFrameInfo blocks, the only sections that flag enables. Rate and
        // rotation are doubles, so they print as, for example, 25.0 or NaN.
        if (full || lastFrameInfo)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(20, ""), 731) + this.videoLastFrameRate + "");
        }

        if (full || lastFrameInfo)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 3 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 99), -19) + this.videoLastFrameRotation + "");
        }

        // Offsets and flags are longs, printed in decimal with a sign when negative.
        if (full || lastFrameInfo)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 7) : "", 13) + this.videoLastFrameXOffset + "");
        }

        if (full || lastFrameInfo)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 16) : "", -8) + this.videoLastFrameYOffset + "");
        }

        if (full || lastFrameInfo)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 108) : "", 247) + this.videoLastFrameFlags + "");
        }

        // Progressive and 3D states via their getters, printed as true or false under encodeStats.
        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 106), 4) + this.isVideoProgressive() + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 20) : "", 40) + this.isVideo3D() + "");
        }

        // Divisor, enum and den go out as three separate raw numbers without any ratio being
        // computed. The defaults 1, 0 and 0 appear when they were never set.
        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(101, ""), 159) + this.videoFrameRateDivisor + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 82), 1683) + this.videoFrameRateEnum + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 44), -35) + this.videoFrameRateDen + "");
        }

        // Adjusted key frame interval, read as a field, under encodeStats.
        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(119, ""), 6) + this.videoKeyFrameIntervalAdjusted + "");
        }

        // Nominal frame rate via its getter, full only. It is not derived from the three parts
        // above.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 87), 3) + this.getVideoFrameRate() + "");
        }

        // The packet counters alternate between full-only totals and ModeSwitch values gated by
        // full || encodeStats. In encodeStats-only output, the three ModeSwitch counts appear
        // without their totals.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 8) : "", 1947) + this.getVideoVANCPacketsTotal() + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 3 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 52) : "", 71) + this.getVideoVANCPacketsModeSwitch() + "");
        }

        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 107) : "", 135) + this.getVideoVANCCEA708PacketsTotal() + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 3 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 54), 147) + this.getVideoVANCCEA708PacketsModeSwitch() + "");
        }

        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 89), 65) + this.getVideoLine21CEA708PacketsTotal() + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 53) : "", 693) + this.getVideoLine21CEA708PacketsModeSwitch() + "");
        }

        // The audio sections start here. Audio enable is full-only and read through its getter.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(118, ""), -88) + this.isAudioEnable() + "");
        }

        // audioInput is read as a field, full only; toString never prints it.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 3 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 49), 3) + this.audioInput + "");
        }

        // Audio frame total, ModeSwitch count and last timecode follow in encodeStats blocks.
        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 99) : "", -68) + this.audioFrameCountTotal + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 34), 3) + this.audioFrameCountModeSwitch + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(31, ""), 66) + this.audioLastTimecode + "");
        }

        // Audio timescale is full-only, mirroring the video timescale.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 48) : "", 5) + this.audioTimescale + "");
        }

        // Sample rate and channel count are encodeStats entries; the channel count is not used to
        // size or trim the level arrays.
        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(58, "") : "", -26) + this.audioSampleRate + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 111), 4) + this.audioChannels + "");
        }

        // Bytes per sample is full-only.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(12, ""), 169) + this.audioBytesPerSample + "");
        }

        // Level-data timecode, encodeStats group.
        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 3) : "", 4) + this.audioLastLevelDataTimecode + "");
        }

        // Left and right averages are full-only; the peaks in the following blocks are
        // encodeStats.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 116) : "", 77) + this.audioLastLevelDataAverageLeft + "");
        }

        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(120, "") : "", 1221) + this.audioLastLevelDataAverageRight + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 42) : "", 5) + this.audioLastLevelDataPeakLeft + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(23, "") : "", 4) + this.audioLastLevelDataPeakRight + "");
        }

        // Arrays.toString renders all 32 slots as a bracketed, comma-and-space separated list such
        // as [0, 0, 0]. This average array is full-only, while the peak array below is also
        // emitted under encodeStats.
        if (full)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 69) : "", 204) + Arrays.toString(this.audioLastAllLevelDataAverage) + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            // The peak array is rendered the same way as the average array, again with all
            // MAX_CHANNELS entries.
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(13, ""), 123) + Arrays.toString(this.audioLastAllLevelDataPeak) + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            // The count is printed after both arrays and does not limit how many slots they show.
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(116, "") : "", 52) + this.audioLastAllLevelDataCount + "");
        }

        // The channel maps are the final two sections, so the last character trimmed below belongs
        // to the right map's output when full or encodeStats is set.
        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 51), 6) + this.audioLastChannelMapLeft + "");
        }

        if (full || encodeStats)
        {
            int check = TranscoderEncodeFrameHolder$1.valueOf();
            jsonBuf.append(TranscoderEncodeFrameHolder$1.valueOf(check * 3 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(33, "") : "", 1125) + this.audioLastChannelMapRight + "");
        }

        // Removes exactly one character from the end of whatever the last emitted section
        // produced. If all three flags are false, no block runs, the length is 0, and
        // setLength(-1) throws StringIndexOutOfBoundsException, so at least one flag must be true.
        jsonBuf.setLength(jsonBuf.length() - 1);
        // Appending the empty literal adds nothing after the trim.
        jsonBuf.append("");

        // The returned String is a snapshot; later field changes do not affect it.
        return jsonBuf.toString();
    }

    /**
     * Builds a dump with no flags: a header from concat, then 47 entries made of a label, the raw
     * field value and a trailing piece. Values come straight from the fields rather than the
     * getters. videoInput, videoFrameCountModeSwitch, videoLastFrameIndex, videoLastKeyTimecode,
     * videoLastGOPDuration, videoDroppedFrames and audioInput are never printed here.
     */
    @Override
    public String toString()
    {
        // A local buffer, so each call builds its text from scratch.
        StringBuffer buf = new StringBuffer();

        // check comes from the no-argument concat here, not from valueOf as in toJSON. A zero
        // value makes the % on the next line throw ArithmeticException.
        int check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // The header is appended before any field entry.
        buf.append(LiveStreamTranscoderActionNotifyBase$1.concat(189, check * 3 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(110, "")));

        // each line is resolved at run time: label, value, separator
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // The label is fetched and stored first. check is then refreshed, so the label and the
        // trailing piece of one entry may be picked with different check values.
        String label = LiveStreamTranscoderActionNotifyBase$1.concat(4, check * 2 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 53) : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // running is concatenated as true or false between its label and trailing piece.
        buf.append(label + this.running + LiveStreamTranscoderActionNotifyBase$1.concat(1, check * 5 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 22)));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(45, check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 86));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // The rendition index is printed as a decimal long.
        buf.append(label + this.renditionIndex + LiveStreamTranscoderActionNotifyBase$1.concat(5, check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 42)));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(4, check * 3 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 74) : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoEnable + LiveStreamTranscoderActionNotifyBase$1.concat(56, check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(114, "") : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(45, check * 4 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(93, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // Only the video frame total is printed; its ModeSwitch counterpart is left out.
        buf.append(label + this.videoFrameCountTotal + LiveStreamTranscoderActionNotifyBase$1.concat(96, check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 93)));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(61, check * 4 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(126, "") : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoLastTimecode + LiveStreamTranscoderActionNotifyBase$1.concat(77, check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(125, "") : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(-26, check * 2 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(6, "") : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // Unlike in toJSON, the timescale here sits right after the timecode and has no flag of
        // its own.
        buf.append(label + this.videoTimescale + LiveStreamTranscoderActionNotifyBase$1.concat(20, check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(75, "")));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(-1, check * 3 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 51) : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // Color space is printed as a raw number with no lookup.
        buf.append(label + this.videoColorSpace + LiveStreamTranscoderActionNotifyBase$1.concat(-40, check * 5 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 77) : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(413, check * 5 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 65) : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // Capture width and height come first, then the last-frame width and height in the next
        // entries.
        buf.append(label + this.videoFrameWidth + LiveStreamTranscoderActionNotifyBase$1.concat(5, check * 5 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 77)));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(665, check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(110, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoFrameHeight + LiveStreamTranscoderActionNotifyBase$1.concat(4, check * 3 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(86, "") : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(-42, check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 23));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoLastFrameWidth + LiveStreamTranscoderActionNotifyBase$1.concat(-45, check * 4 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(37, "") : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(3, check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 43) : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoLastFrameHeight + LiveStreamTranscoderActionNotifyBase$1.concat(-29, check * 4 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(55, "")));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(146, check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(98, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // The double rate uses Double.toString formatting, for example 25.0.
        buf.append(label + this.videoLastFrameRate + LiveStreamTranscoderActionNotifyBase$1.concat(-2, check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 123) : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(4, check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(27, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoLastFrameRotation + LiveStreamTranscoderActionNotifyBase$1.concat(5, check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(80, "") : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(7, check * 3 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 29) : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoLastFrameXOffset + LiveStreamTranscoderActionNotifyBase$1.concat(42, check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 110)));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(3, check * 4 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(79, "") : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoLastFrameYOffset + LiveStreamTranscoderActionNotifyBase$1.concat(123, check * 3 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 21) : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(-1, check * 3 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(56, "") : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // Flags are printed in decimal, not as bits.
        buf.append(label + this.videoLastFrameFlags + LiveStreamTranscoderActionNotifyBase$1.concat(76, check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(32, "")));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(4, check * 2 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(94, "") : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // progressive and 3D are read as fields, not through isVideoProgressive or isVideo3D,
        // though both give the same value.
        buf.append(label + this.videoProgressive + LiveStreamTranscoderActionNotifyBase$1.concat(1505, check * 2 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(51, "")));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(114, check * 2 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(79, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.video3D + LiveStreamTranscoderActionNotifyBase$1.concat(166, check * 2 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 122) : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(149, check * 5 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 59));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // The frame-rate divisor, enum and den are printed as stored, starting at 1, 0 and 0.
        buf.append(label + this.videoFrameRateDivisor + LiveStreamTranscoderActionNotifyBase$1.concat(2205, check * 3 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 53) : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(32, check * 4 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(51, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoFrameRateEnum + LiveStreamTranscoderActionNotifyBase$1.concat(1581, check * 2 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(41, "")));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(-35, check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 2));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoFrameRateDen + LiveStreamTranscoderActionNotifyBase$1.concat(-54, check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 46)));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(161, check * 2 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 8) : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoKeyFrameIntervalAdjusted + LiveStreamTranscoderActionNotifyBase$1.concat(851, check * 2 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(122, "")));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(6, check * 2 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 124));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // Nominal rate, printed apart from the last-frame rate shown earlier.
        buf.append(label + this.videoFrameRate + LiveStreamTranscoderActionNotifyBase$1.concat(5, check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 51)));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(-5, check * 2 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(34, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // Unlike toJSON, toString prints every Total and ModeSwitch packet counter with no flag.
        buf.append(label + this.videoVANCPacketsTotal + LiveStreamTranscoderActionNotifyBase$1.concat(115, check * 3 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(65, "") : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(241, check * 3 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 4) : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoVANCPacketsModeSwitch + LiveStreamTranscoderActionNotifyBase$1.concat(4, check * 3 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(19, "") : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(413, check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(66, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoVANCCEA708PacketsTotal + LiveStreamTranscoderActionNotifyBase$1.concat(8, check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 85) : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(5, check * 3 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(72, "") : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoVANCCEA708PacketsModeSwitch + LiveStreamTranscoderActionNotifyBase$1.concat(5, check * 4 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(21, "") : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(6, check * 4 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(50, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoLine21CEA708PacketsTotal + LiveStreamTranscoderActionNotifyBase$1.concat(28, check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(82, "")));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(16, check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(33, "") : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.videoLine21CEA708PacketsModeSwitch + LiveStreamTranscoderActionNotifyBase$1.concat(17, check * 5 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 59) : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(2597, check * 2 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 4));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // The audio entries begin here with the enable state.
        buf.append(label + this.audioEnable + LiveStreamTranscoderActionNotifyBase$1.concat(-59, check * 5 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 76) : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(741, check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 49));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.audioFrameCountTotal + LiveStreamTranscoderActionNotifyBase$1.concat(42, check * 5 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 61)));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(703, check * 3 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(5, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.audioFrameCountModeSwitch + LiveStreamTranscoderActionNotifyBase$1.concat(273, check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 115) : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(6, check * 3 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(86, "") : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.audioLastTimecode + LiveStreamTranscoderActionNotifyBase$1.concat(6, check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 43)));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(6, check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(83, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.audioTimescale + LiveStreamTranscoderActionNotifyBase$1.concat(261, check * 2 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(23, "")));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(3111, check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 56) : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // Sample rate and channel count are printed as stored longs.
        buf.append(label + this.audioSampleRate + LiveStreamTranscoderActionNotifyBase$1.concat(215, check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(111, "") : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(75, check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 78) : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.audioChannels + LiveStreamTranscoderActionNotifyBase$1.concat(221, check * 3 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 65) : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(6, check * 2 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(17, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.audioBytesPerSample + LiveStreamTranscoderActionNotifyBase$1.concat(132, check * 2 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 9) : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(49, check * 5 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 44) : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.audioLastLevelDataTimecode + LiveStreamTranscoderActionNotifyBase$1.concat(5, check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(83, "") : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(2295, check * 2 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 106));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // Left and right averages, then left and right peaks, in that order.
        buf.append(label + this.audioLastLevelDataAverageLeft + LiveStreamTranscoderActionNotifyBase$1.concat(-58, check * 2 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(72, "") : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(4, check * 3 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(102, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.audioLastLevelDataAverageRight + LiveStreamTranscoderActionNotifyBase$1.concat(101, check * 2 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(102, "")));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(1, check * 3 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 68) : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.audioLastLevelDataPeakLeft + LiveStreamTranscoderActionNotifyBase$1.concat(96, check * 3 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 90)));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(101, check * 2 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 122));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.audioLastLevelDataPeakRight + LiveStreamTranscoderActionNotifyBase$1.concat(214, check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(87, "") : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(52, check * 3 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 118) : "");
        // Arrays.toString runs into levels before check is refreshed. The same local is reused for
        // the peak array, and both print all MAX_CHANNELS entries whatever
        // audioLastAllLevelDataCount holds.
        String levels = Arrays.toString(this.audioLastAllLevelDataAverage);
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + levels + LiveStreamTranscoderActionNotifyBase$1.concat(39, check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(63, "")));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(16, check * 3 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(34, ""));
        levels = Arrays.toString(this.audioLastAllLevelDataPeak);
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + levels + LiveStreamTranscoderActionNotifyBase$1.concat(9, check * 2 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 108)));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(1739, check * 4 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(112, ""));
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // The count is printed after both arrays without limiting them.
        buf.append(label + this.audioLastAllLevelDataCount + LiveStreamTranscoderActionNotifyBase$1.concat(2491, check * 4 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 122)));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        label = LiveStreamTranscoderActionNotifyBase$1.concat(24, check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(45, "") : "");
        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        buf.append(label + this.audioLastChannelMapLeft + LiveStreamTranscoderActionNotifyBase$1.concat(1617, check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 62) : ""));

        check = LiveStreamTranscoderActionNotifyBase$1.concat();
        // The final entry appends a label and the value with no trailing piece, so the text ends
        // right after audioLastChannelMapRight. toJSON instead trims its last character, so the
        // two methods end their output differently.
        buf.append(LiveStreamTranscoderActionNotifyBase$1.concat(43, check * 4 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(116, "") : "") + this.audioLastChannelMapRight);

        // The empty literal appends nothing.
        buf.append("");
        return buf.toString();
    }

    /**
     * Plain field read; toJSON uses this getter for the running entry.
     */
    public boolean isRunning()
    {
        return running;
    }

    public long getRenditionIndex()
    {
        return renditionIndex;
    }

    public boolean isVideoEnable()
    {
        return videoEnable;
    }

    /**
     * Plain read of the running video frame total; no rate or derived value is computed.
     */
    public long getVideoFrameCountTotal()
    {
        return videoFrameCountTotal;
    }

    public long getVideoFrameCountModeSwitch()
    {
        return videoFrameCountModeSwitch;
    }

    public long getVideoLastTimecode()
    {
        return videoLastTimecode;
    }

    public long getVideoTimescale()
    {
        return videoTimescale;
    }

    public long getVideoColorSpace()
    {
        return videoColorSpace;
    }

    public long getVideoFrameWidth()
    {
        return videoFrameWidth;
    }

    public long getVideoFrameHeight()
    {
        return videoFrameHeight;
    }

    public boolean isVideoProgressive()
    {
        return videoProgressive;
    }

    public boolean isVideo3D()
    {
        return video3D;
    }

    /**
     * Returns the stored nominal rate as is; nothing combines the enum, den and divisor parts into
     * it.
     */
    public double getVideoFrameRate()
    {
        return videoFrameRate;
    }

    public boolean isAudioEnable()
    {
        return audioEnable;
    }

    public long getAudioFrameCountTotal()
    {
        return audioFrameCountTotal;
    }

    public long getAudioFrameCountModeSwitch()
    {
        return audioFrameCountModeSwitch;
    }

    public long getAudioLastTimecode()
    {
        return audioLastTimecode;
    }

    public long getAudioTimescale()
    {
        return audioTimescale;
    }

    public long getAudioSampleRate()
    {
        return audioSampleRate;
    }

    public long getAudioChannels()
    {
        return audioChannels;
    }

    public long getAudioBytesPerSample()
    {
        return audioBytesPerSample;
    }

    /**
     * Frame-rate numerator part, 0 until it is set.
     */
    public long getVideoFrameRateEnum()
    {
        return videoFrameRateEnum;
    }

    /**
     * Stores the value with no range check. The try block wraps one assignment, and its empty
     * catch lets the method return normally.
     */
    public void setVideoFrameRateEnum(long videoFrameRateEnum)
    {
        try
        {
            this.videoFrameRateEnum = videoFrameRateEnum;
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
    }

    public long getVideoFrameRateDen()
    {
        return videoFrameRateDen;
    }

    /**
     * Accepts any long, including 0; nothing here rejects a zero denominator, and the renderers
     * just print it.
     */
    public void setVideoFrameRateDen(long videoFrameRateDen)
    {
        try
        {
            this.videoFrameRateDen = videoFrameRateDen;
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
    }

    public long getVideoFrameRateDivisor()
    {
        return videoFrameRateDivisor;
    }

    /**
     * Replaces the default of 1 with any long, zero and negative values included.
     */
    public void setVideoFrameRateDivisor(long videoFrameRateDivisor)
    {
        try
        {
            this.videoFrameRateDivisor = videoFrameRateDivisor;
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
    }

    /**
     * Read-only from outside apart from direct field access, since no setter exists.
     */
    public long getVideoKeyFrameIntervalAdjusted()
    {
        return videoKeyFrameIntervalAdjusted;
    }

    /**
     * The VANC counters have getters only, so writers assign the fields directly.
     */
    public long getVideoVANCPacketsTotal()
    {
        return videoVANCPacketsTotal;
    }

    public long getVideoVANCPacketsModeSwitch()
    {
        return videoVANCPacketsModeSwitch;
    }

    public long getVideoVANCCEA708PacketsTotal()
    {
        return videoVANCCEA708PacketsTotal;
    }

    public long getVideoVANCCEA708PacketsModeSwitch()
    {
        return videoVANCCEA708PacketsModeSwitch;
    }

    public long getVideoLine21CEA708PacketsTotal()
    {
        return videoLine21CEA708PacketsTotal;
    }

    public void setVideoLine21CEA708PacketsTotal(long videoLine21CEA708PacketsTotal)
    {
        try
        {
            this.videoLine21CEA708PacketsTotal = videoLine21CEA708PacketsTotal;
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
    }

    public long getVideoLine21CEA708PacketsModeSwitch()
    {
        return videoLine21CEA708PacketsModeSwitch;
    }

    public void setVideoLine21CEA708PacketsModeSwitch(long videoLine21CEA708PacketsModeSwitch)
    {
        try
        {
            this.videoLine21CEA708PacketsModeSwitch = videoLine21CEA708PacketsModeSwitch;
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
    }

    public double getVideoLastFrameRate()
    {
        return videoLastFrameRate;
    }

    /**
     * Any double is accepted, NaN and infinities included, and they render as NaN or Infinity.
     */
    public void setVideoLastFrameRate(double videoLastFrameRate)
    {
        try
        {
            this.videoLastFrameRate = videoLastFrameRate;
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
    }

    public double getVideoLastFrameRotation()
    {
        return videoLastFrameRotation;
    }

    /**
     * Rotation is stored without being normalized, so values outside any angle range are printed
     * as given.
     */
    public void setVideoLastFrameRotation(double videoLastFrameRotation)
    {
        try
        {
            this.videoLastFrameRotation = videoLastFrameRotation;
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
    }

    public long getVideoLastFrameXOffset()
    {
        return videoLastFrameXOffset;
    }

    /**
     * Stores the X offset unchanged; negative values are allowed and print with a minus sign.
     */
    public void setVideoLastFrameXOffset(long videoLastFrameXOffset)
    {
        try
        {
            this.videoLastFrameXOffset = videoLastFrameXOffset;
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
    }

    public long getVideoLastFrameYOffset()
    {
        return videoLastFrameYOffset;
    }

    /**
     * Stores the Y offset unchanged, like the X offset setter.
     */
    public void setVideoLastFrameYOffset(long videoLastFrameYOffset)
    {
        try
        {
            this.videoLastFrameYOffset = videoLastFrameYOffset;
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
    }

    public long getVideoLastFrameWidth()
    {
        return videoLastFrameWidth;
    }

    /**
     * Last-frame width is separate from videoFrameWidth; setting one does not update the other.
     */
    public void setVideoLastFrameWidth(long videoLastFrameWidth)
    {
        try
        {
            this.videoLastFrameWidth = videoLastFrameWidth;
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
    }

    public long getVideoLastFrameHeight()
    {
        return videoLastFrameHeight;
    }

    /**
     * Last-frame height, likewise independent of videoFrameHeight.
     */
    public void setVideoLastFrameHeight(long videoLastFrameHeight)
    {
        try
        {
            this.videoLastFrameHeight = videoLastFrameHeight;
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
    }

    public long getVideoLastFrameFlags()
    {
        return videoLastFrameFlags;
    }

    /**
     * Flags are stored as one long with no masking.
     */
    public void setVideoLastFrameFlags(long videoLastFrameFlags)
    {
        try
        {
            this.videoLastFrameFlags = videoLastFrameFlags;
        }
        catch (TranscoderCaptureSessionInfo$ArrayOutOfBoundsException e)
        {
        }
    }

    /**
     * Level-data timecode, read as stored.
     */
    public long getAudioLastLevelDataTimecode()
    {
        return audioLastLevelDataTimecode;
    }

    public long getAudioLastLevelDataAverageLeft()
    {
        return audioLastLevelDataAverageLeft;
    }

    public long getAudioLastLevelDataAverageRight()
    {
        return audioLastLevelDataAverageRight;
    }

    public long getAudioLastLevelDataPeakLeft()
    {
        return audioLastLevelDataPeakLeft;
    }

    public long getAudioLastLevelDataPeakRight()
    {
        return audioLastLevelDataPeakRight;
    }

    /**
     * Returns the live array, not a copy, so changes made through it alter this instance.
     */
    public long[] getAudioLastAllLevelDataAverage()
    {
        return audioLastAllLevelDataAverage;
    }

    /**
     * Same live-array behavior as the average getter.
     */
    public long[] getAudioLastAllLevelDataPeak()
    {
        return audioLastAllLevelDataPeak;
    }

    /**
     * Count of level entries; it does not limit the length of the arrays returned above.
     */
    public long getAudioLastAllLevelDataCount()
    {
        return audioLastAllLevelDataCount;
    }

    public long getAudioLastChannelMapLeft()
    {
        return audioLastChannelMapLeft;
    }

    /**
     * Right channel map value, read as stored.
     */
    public long getAudioLastChannelMapRight()
    {
        return audioLastChannelMapRight;
    }
}
