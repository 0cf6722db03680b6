/*
 * Records a live stream into DVR chunks. Incoming packets go to a DvrPacketHandler that is given
 * this object as its chunk writer, so chunk building comes back through startChunk, addToChunk and
 * endChunk. startChunk creates three pending holders (audio type 8, video type 9, data type 18).
 * addToChunk fills them. endChunk measures and corrects durations, passes the holders to the DVR
 * manager's storeChunks while recording is active and not paused, and then clears them. Metadata
 * skips the handler and goes to storeOnMetadata. Packet, metadata and codec-info entry points
 * refresh the activity time through touch, and packet and metadata input is ignored without a
 * valid license.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts both as the recorder that owns the packet handler and as the IDvrPacketWriter that the
 * handler writes chunks into. The pending holder fields are the state the two roles share.
 * endChunk and resetStream change them under lock.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
    private static final Class<LiveStreamDvrRecorder> recorderClass;
    private final static String emptyString = "";
    /**
     * Guards the extra info logging in sendOnMetadata and startChunk. No instance state changes
     * it.
     */
    private static boolean debugLogging;

    static
    {
        recorderClass = LiveStreamDvrRecorder.class;
        try
        {
            debugLogging = false;
        }
        catch (LiveStreamDvrRecorder$Exception e)
        {
        }

    }

    /**
     * Limits the successful-chunk info lines in endChunk. The check is loggedChunkCount <= max, so
     * 10 allows counts 0 through 10, which is 11 lines. A value of 0 logs every chunk.
     */
    private int maxLoggedChunks = 10;
    /**
     * This and the next four values are only copied into the packet handler by
     * applyHandlerSettings. They are in milliseconds where the inline comments say so.
     */
    private int chunkDurationMinimum = 1500; // 1.5 seconds
    private int packetDurationMaximum = 5000; // 5 seconds
    private int chunkTargetDuration = 2000; // 2 seconds
    private int audioGroupCount = 3;
    private int waitForCodecTime = 8000; // 8 seconds
    /**
     * Copied into the handler together with maxChunkAudioCount. This class does not read either
     * value itself.
     */
    private int maxSaveHolderSize = 500;
    private int maxChunkAudioCount = 1000;
    /**
     * In endChunk, a measured video or audio duration above this many milliseconds counts as
     * invalid, and the holder's summed packet durations may replace it.
     */
    private int maxHolderDuration = 60000;
    /**
     * The largest gap, in milliseconds, between the audio end time and the video end time in
     * endChunk before both durations are treated as invalid.
     */
    private int timecodeTolerance = 500;
    /**
     * Caps the duration-correction warnings in endChunk. A negative value removes the cap.
     * warningCount is the running total and only goes up.
     */
    private int maxWarningCount = 30;
    private int warningCount = 0;
    private String packetSorterClass = null;
    private boolean debugRawPackets = false;
    private boolean debugTossedHolders = false;

    private int debugRawPacketsCount = 200;

    /**
     * When greater than zero, init logs this value and the sorter class name. The value is also
     * passed to the handler.
     */
    private int packetSortTime = 0;
    /**
     * Replaced with a new instance on internalResetStream, which drops whatever the old handler
     * had buffered. Every new instance needs applyHandlerSettings.
     */
    private DvrPacketHandler packetHandler = new DvrPacketHandler();
    private int loggedChunkCount = 0;
    /**
     * Set to this object, so the handler's chunk callbacks arrive at the IDvrPacketWriter methods
     * below.
     */
    private IDvrPacketWriter chunkWriter = this;

    /**
     * The chunk under construction for each media type. startChunk creates a holder only where the
     * field is null. endChunk and resetStream set all three back to null. addToChunk dereferences
     * them directly, so startChunk must run before any addToChunk of a chunk.
     */
    protected DvrPacketHolder pendingVideoPackets = null;
    protected DvrPacketHolder pendingAudioPackets = null;
    protected DvrPacketHolder pendingDataPackets = null;

    /**
     * Makes endChunk call logCodecInfo once, for the first chunk this instance ends. resetStream
     * does not reset it.
     */
    private boolean firstChunk = true;
    /**
     * internalHandlePacket and sendOnMetadata return early unless this holder exists and reports
     * valid.
     */
    private LicenseHolder licenseHolder = new LicenseHolder();

    /**
     * Passed to the handler. init reads two properties into this field one after another. Each
     * read falls back to the current value, so the second property wins whenever it is set.
     */
    private boolean chunkBreakOnPTS = true;
    private boolean chunkBreakOnPTSManifest = false;

    public LiveStreamDvrRecorder() throws LicensingException
    {
    }

    @Override
    public void init(String rootPath, String destinationFolder, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
    {
        // The base init runs first because the properties, appInstance and context string used
        // below come from it.
        super.init(rootPath, destinationFolder, appInstance, recorderItem);

        // Each read below passes the field's current value as the fallback, so a missing property
        // keeps the default declared on the field.
        WMSProperties props = getProperties();
        int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.maxLoggedChunks = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(1306 / 226, key * 2 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(52, "")), this.maxLoggedChunks);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.packetSortTime = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(1383 / 237, key * 5 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(92, "")), this.packetSortTime);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.chunkDurationMinimum = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(-48 - -32, key * 2 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 94) : ""), this.chunkDurationMinimum);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.packetDurationMaximum = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(109 + 28, key * 5 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(112, "")), this.packetDurationMaximum);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.chunkTargetDuration = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(278 / 72, key * 5 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 42)), this.chunkTargetDuration);

        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.waitForCodecTime = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(49 - 41, key * 2 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(27, "") : ""), this.waitForCodecTime);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.maxSaveHolderSize = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(559 / 168, key * 2 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(39, "") : ""), this.maxSaveHolderSize);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.maxChunkAudioCount = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(-21 - 46, key * 4 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(32, "") : ""), this.maxChunkAudioCount);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.maxHolderDuration = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(78 - 35, key * 4 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 19) : ""), this.maxHolderDuration);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.timecodeTolerance = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(-31 - -46, key * 3 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(70, "") : ""), this.timecodeTolerance);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.maxWarningCount = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(-34 - 8, key * 3 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(14, "") : ""), this.maxWarningCount);

        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.canRecordAudio = props.getPropertyBoolean(DvrPlaylistRequestDelegateFactory$1.copyValueOf(39 * 11, key * 4 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 106)), this.canRecordAudio);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.canRecordVideo = props.getPropertyBoolean(DvrPlaylistRequestDelegateFactory$1.copyValueOf(4 - 35, key * 5 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(122, "")), this.canRecordVideo);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.canRecordData = props.getPropertyBoolean(DvrPlaylistRequestDelegateFactory$1.copyValueOf(64 + 53, key * 3 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(16, "")), this.canRecordData);

        // With neither audio nor video enabled, init only logs an error and continues. Setup still
        // completes.
        if (!this.canRecordAudio && !this.canRecordVideo)
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            WMSLoggerFactory.getLogger(recorderClass).error(String.format(DvrPlaylistRequestDelegateFactory$1.copyValueOf(954 / 199, key * 3 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(104, "") : ""), getContextStr()));
        }

        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        // Read before the flag so that the flag below can be narrowed by it.
        String debugRawPacketsNameFilter = props.getPropertyStr(DvrPlaylistRequestDelegateFactory$1.copyValueOf(31 * 53, key * 2 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(7, "")), null);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.debugRawPackets = props.getPropertyBoolean(DvrPlaylistRequestDelegateFactory$1.copyValueOf(469 / 93, key * 2 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 116) : ""), this.debugRawPackets);
        // A non-empty filter keeps raw-packet debugging on only when rootPath matches it. An empty
        // or missing filter leaves the flag as configured.
        if (this.debugRawPackets && !StringUtils.isEmpty(debugRawPacketsNameFilter))
            this.debugRawPackets = matchesSorterClass(rootPath, debugRawPacketsNameFilter);

        // Passed to the handler together with debugRawPackets by setDebugRawPackets.
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.debugRawPacketsCount = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(98, key * 5 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 115)), this.debugRawPacketsCount);

        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.debugTossedHolders = props.getPropertyBoolean(DvrPlaylistRequestDelegateFactory$1.copyValueOf(28, key * 2 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(120, "") : ""), this.debugTossedHolders);

        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.chunkBreakOnPTS = props.getPropertyBoolean(DvrPlaylistRequestDelegateFactory$1.copyValueOf(27 * 17, key * 5 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 13)), this.chunkBreakOnPTS);

        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.chunkBreakOnPTS = props.getPropertyBoolean(DvrPlaylistRequestDelegateFactory$1.copyValueOf(588 / 100, key * 2 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(27, "")), this.chunkBreakOnPTS);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.chunkBreakOnPTSManifest = this.properties.getPropertyBoolean(DvrPlaylistRequestDelegateFactory$1.copyValueOf(122 - 12, key * 5 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(125, "") : ""), this.chunkBreakOnPTSManifest);

        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        // The sorter property name is built first and held in a local, and the sorter class falls
        // back to a helper-supplied string rather than the field's null default.
        this.audioGroupCount = props.getPropertyInt(DvrPlaylistRequestDelegateFactory$1.copyValueOf(25 * 21, key * 4 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(51, "") : ""), this.audioGroupCount);
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        String packetSorterClassProperty = DvrPlaylistRequestDelegateFactory$1.copyValueOf(31 * 9, key * 5 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 41) : "");
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        this.packetSorterClass = props.getPropertyStr(packetSorterClassProperty, DvrPlaylistRequestDelegateFactory$1.copyValueOf(45 - 50, key * 5 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 62)));

        // Must follow every property read above, because it copies the fields into the handler.
        // Fields changed after this call would not reach the current handler.
        applyHandlerSettings();

        // Recording may start here. sendOnMetadata repeats the same check later if recording has
        // not started.
        if (this.shouldStartRecordingOnStartup())
            this.startRecording();

        // Registers this recorder with the virtual host's idle workers. The touch calls in the
        // packet and metadata paths refresh its activity time.
        this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);

        WMSLogger logger = WMSLoggerFactory.getLogger(recorderClass);
        // The sort time and sorter class are logged only when sorting is enabled. The lines below
        // log the chunk target, codec wait time and the three capability flags every time.
        if (this.packetSortTime > 0)
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            String prefix = DvrPlaylistRequestDelegateFactory$1.copyValueOf(63 * 41, key * 2 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 104) : "");
            String contextStr = getContextStr();
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            String afterContext = DvrPlaylistRequestDelegateFactory$1.copyValueOf(55 - 27, key * 3 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 105) : "");
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.info(prefix + contextStr + afterContext + this.packetSortTime + DvrPlaylistRequestDelegateFactory$1.copyValueOf(65 - 6, key * 5 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(73, "")));
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            prefix = DvrPlaylistRequestDelegateFactory$1.copyValueOf(1283 / 184, key * 4 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(97, ""));
            contextStr = getContextStr();
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.info(prefix + contextStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(53 - -13, key * 2 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(25, "")) + this.packetSorterClass);
        }
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        String prefix = DvrPlaylistRequestDelegateFactory$1.copyValueOf(5 - -22, key * 3 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 91) : "");
        String contextStr = getContextStr();
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        String afterContext = DvrPlaylistRequestDelegateFactory$1.copyValueOf(336 / 55, key * 3 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 23) : "");
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        logger.info(prefix + contextStr + afterContext + this.chunkTargetDuration + DvrPlaylistRequestDelegateFactory$1.copyValueOf(17 + 20, key * 3 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 4)));
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        prefix = DvrPlaylistRequestDelegateFactory$1.copyValueOf(59 * 17, key * 3 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(32, ""));
        contextStr = getContextStr();
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        afterContext = DvrPlaylistRequestDelegateFactory$1.copyValueOf(41 + 12, key * 3 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 74));
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        logger.info(prefix + contextStr + afterContext + this.waitForCodecTime + DvrPlaylistRequestDelegateFactory$1.copyValueOf(1280 / 227, key * 2 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(123, "") : ""));
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        prefix = DvrPlaylistRequestDelegateFactory$1.copyValueOf(371 / 93, key * 4 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(62, ""));
        contextStr = getContextStr();
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        logger.info(prefix + contextStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(43 * 37, key * 4 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(29, "") : "") + this.canRecordAudio());
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        prefix = DvrPlaylistRequestDelegateFactory$1.copyValueOf(59 + 101, key * 2 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(116, "") : "");
        contextStr = getContextStr();
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        logger.info(prefix + contextStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(922 / 163, key * 2 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 74)) + this.canRecordVideo());
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        prefix = DvrPlaylistRequestDelegateFactory$1.copyValueOf(-62 - -42, key * 3 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(35, "") : "");
        contextStr = getContextStr();
        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        logger.info(prefix + contextStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(9 * 27, key * 2 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(82, "") : "") + this.canRecordData());
    }

    /**
     * Returns true when the filter is empty, equals the name exactly, or matches it as a regular
     * expression over the whole string. For example, "cam.*" matches "cam2" but not "mycam2". Any
     * exception gives false: an invalid pattern, or a null name with a non-empty filter.
     */
    private final boolean matchesSorterClass(String packetSorterClass, String nameMatch)
    {
        try
        {
            if (StringUtils.isEmpty(nameMatch))
                return true;
            else if (nameMatch.equals(packetSorterClass))
                return true;

            if (packetSorterClass.matches(nameMatch))
                return true;
            return false;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Pushes all configuration fields into the current packet handler, including the chunk writer,
     * capabilities and context string. init calls it once, and internalResetStream calls it again
     * after creating a new handler.
     */
    private final void applyHandlerSettings()
    {
        try
        {
            this.packetHandler.setChunkWriter(this.chunkWriter);
            this.packetHandler.setAudioGroupCount(this.audioGroupCount);
            this.packetHandler.setWaitForCodecTime(this.waitForCodecTime);
            this.packetHandler.setChunkDurationMinimum(this.chunkDurationMinimum);
            this.packetHandler.setChunkTargetDuration(this.chunkTargetDuration);

            this.packetHandler.setPacketDurationMaximum(this.packetDurationMaximum);
            this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
            this.packetHandler.setMaxChunkAudioCount(this.maxChunkAudioCount);

            this.packetHandler.setPacketSortTime(this.packetSortTime);
            this.packetHandler.setPacketSorterClass(this.packetSorterClass);

            this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPTS);
            this.packetHandler.setChunkBreakOnPTSManifest(this.chunkBreakOnPTSManifest);

            // Capabilities come from the accessor methods, so whatever those methods return is
            // what the handler sees.
            this.packetHandler.initCapabilities(this.canRecordAudio(), this.canRecordVideo(), this.canRecordData());

            this.packetHandler.setContextString(this.getContextStr());

            this.packetHandler.setDebugRawPackets(this.debugRawPackets, this.debugRawPacketsCount);
            this.packetHandler.setDebugTossedHolders(this.debugTossedHolders);
        }
        catch (LiveStreamDvrRecorder$Exception e)
        {
        }
    }

    /**
     * Logs the stream context and lets the handler begin tracking the stream. No pending holders
     * are created here; that happens on the first startChunk.
     */
    public void internalStartStream(IMediaStream stream)
    {
        int key = DvrLoggingEncryptionInfoDelegate$1.substring();
        WMSLoggerFactory.getLogger(recorderClass).info(DvrLoggingEncryptionInfoDelegate$1.substring(key * 3 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(89, ""), 51 - -61) + stream.getContextStr() + "");
        this.packetHandler.startStream(stream);
    }

    /**
     * Resets in a fixed order: a new handler, then its settings, then the cleared chunk state. The
     * old handler's buffered packets are therefore never written into the cleared holders.
     */
    public void internalResetStream(IMediaStream stream)
    {
        int key = DvrLoggingEncryptionInfoDelegate$1.substring();
        WMSLoggerFactory.getLogger(recorderClass).info(DvrLoggingEncryptionInfoDelegate$1.substring(key * 4 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 119), 498 / 130) + stream.getContextStr() + "");
        this.packetHandler = new DvrPacketHandler();
        applyHandlerSettings();
        this.resetStream();
    }

    /**
     * Throws away any partly built chunk and restarts the chunk log counter. The lock keeps this
     * from interleaving with endChunk's read and clear of the same fields. firstChunk and
     * warningCount are left as they are.
     */
    public void resetStream()
    {
        synchronized (lock)
        {
            this.pendingAudioPackets = null;
            this.pendingVideoPackets = null;
            this.pendingDataPackets = null;

            this.loggedChunkCount = 0;

            // The DVR manager is reset only if one exists. The local state is cleared either way.
            if (this.dvrManager != null)
                this.dvrManager.resetStream();
        }
    }

    /**
     * Entry point for every media packet. Without a valid license the packet is dropped before
     * touch, so activity time is not refreshed.
     */
    public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
    {
        try
        {
            if (this.licenseHolder == null || !this.licenseHolder.isValid())
                return;

            // Records activity before handing over, so the idle worker sees the stream as active
            // even while the handler is still buffering.
            this.touch(System.currentTimeMillis());
            this.packetHandler.handlePacket(stream, amfPacket);
        }
        catch (LiveStreamDvrRecorder$Exception e)
        {
        }
    }

    /**
     * Stores metadata directly through the DVR manager, outside the chunk pipeline, and stamps it
     * with the wall-clock time of arrival.
     */
    @Override
    public void sendOnMetadata(long timecode, AMFPacket metaData)
    {
        if (this.licenseHolder == null || !this.licenseHolder.isValid())
            return;

        long now = System.currentTimeMillis();

        this.touch(now);

        if (debugLogging)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(recorderClass);
            int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            String prefix = DvrPlaylistRequestDelegateFactory$1.copyValueOf(252 / 40, key * 4 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(117, "") : "");
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.info(prefix + timecode + DvrPlaylistRequestDelegateFactory$1.copyValueOf(491 / 97, key * 2 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(31, "")) + metaData);
        }

        // A null packet still counts as activity, because touch ran above, but nothing is stored.
        if (metaData == null)
            return;

        synchronized (lock)
        {
            if (this.dvrManager != null)
            {
                // Metadata can start a recording that init did not start, provided startup
                // recording applies. Storage then happens in the same locked block.
                if (!this.isRecording() && this.shouldStartRecordingOnStartup())
                    this.startRecording();

                if (this.isRecording())
                {
                    this.dvrManager.storeOnMetadata(timecode, now, metaData);
                }
            }
        }
    }

    /**
     * Creates the pending holders that addToChunk fills. Only null slots are filled, so a holder
     * left over from a chunk that never reached endChunk is kept and extended. Every new holder
     * gets the same wall-clock UTC time.
     */
    @Override
    public void startChunk(int chunkIndex, int vCodecId, int aCodecId, long timecode, long timecode90)
    {
        long utcTimecode = System.currentTimeMillis();

        if (debugLogging)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(recorderClass);
            int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            String prefix = DvrPlaylistRequestDelegateFactory$1.copyValueOf(1007 / 225, key * 3 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(68, ""));
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            String afterTimecode = DvrPlaylistRequestDelegateFactory$1.copyValueOf(411 / 78, key * 5 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(22, ""));
            String streamName = this.recordingStreamName;
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            String afterStreamName = DvrPlaylistRequestDelegateFactory$1.copyValueOf(308 / 93, key * 4 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 88));
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.info(prefix + timecode + afterTimecode + streamName + afterStreamName + vCodecId + DvrPlaylistRequestDelegateFactory$1.copyValueOf(96 - 69, key * 2 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 70)) + aCodecId);
        }

        // Audio holders are type 8 and take the audio codec id passed in. Video uses type 9 and
        // data type 18, matching the type checks in addToChunk.
        if (this.pendingAudioPackets == null)
        {
            this.pendingAudioPackets = new DvrPacketHolder();
            this.pendingAudioPackets.setUtcTimecode(utcTimecode);
            this.pendingAudioPackets.setType(8);
            this.pendingAudioPackets.setCodec(aCodecId);
        }

        if (this.pendingVideoPackets == null)
        {
            this.pendingVideoPackets = new DvrPacketHolder();
            this.pendingVideoPackets.setUtcTimecode(utcTimecode);
            this.pendingVideoPackets.setType(9);
            this.pendingVideoPackets.setCodec(vCodecId);
        }

        // The data holder gets no codec id, because only audio and video compare codecs.
        if (this.pendingDataPackets == null)
        {
            this.pendingDataPackets = new DvrPacketHolder();
            this.pendingDataPackets.setUtcTimecode(utcTimecode);
            this.pendingDataPackets.setType(18);
        }
    }

    /**
     * Builds one log line each for the video and audio codec, followed by warnings for codec ids
     * and parameters outside the expected set. Audio values come from the first argument. Video
     * values come from the pending video field. An id of -1 means no holder, and the line then
     * reports that the stream is absent.
     */
    private final void logCodecInfo(DvrPacketHolder pendingBasePacket, DvrPacketHolder pendingVideoPackets)
    {
        MediaCodecInfoVideo vCodecInfo = null;
        int vCodecId = -1;
        MediaCodecInfoAudio aCodecInfo = null;
        int aCodecId = -1;
        if (pendingBasePacket != null)
        {
            aCodecId = pendingBasePacket.getCodec();
            aCodecInfo = (MediaCodecInfoAudio) pendingBasePacket.getCodecInfo();
        }
        if (this.pendingVideoPackets != null)
        {
            vCodecId = this.pendingVideoPackets.getCodec();
            vCodecInfo = (MediaCodecInfoVideo) this.pendingVideoPackets.getCodecInfo();
        }

        WMSLogger logger = WMSLoggerFactory.getLogger(recorderClass);

        int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
        String str = DvrPlaylistRequestDelegateFactory$1.copyValueOf(29 * 15, key * 3 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(74, "") : "") + this.getContextStr() + "";
        String vCodecInfoStr;
        if (vCodecInfo == null)
            vCodecInfoStr = "";
        else
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            vCodecInfoStr = DvrPlaylistRequestDelegateFactory$1.copyValueOf(29 * 35, key * 5 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(54, "")) + vCodecInfo.toString();
        }
        String aCodecInfoStr;
        if (aCodecInfo == null)
            aCodecInfoStr = "";
        else
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            aCodecInfoStr = DvrPlaylistRequestDelegateFactory$1.copyValueOf(-9 - -14, key * 5 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(26, "") : "") + aCodecInfo.toString();
        }

        String vCodecNameStr = null;
        String aCodecNameStr = null;
        String vStr = null;
        String aStr = null;

        // A missing video holder gives an absence message. The detail string is blanked so that
        // later warnings do not append stale info.
        if (vCodecId == -1)
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            vStr = str + DvrPlaylistRequestDelegateFactory$1.copyValueOf(1425 / 246, key * 2 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(16, "") : "");
            vCodecInfoStr = "";
        }
        else
        {
            // Only video codec ids 7 and 12 with known codec info get a codecs string from
            // LiveStreamPacketizerCupertinoUtils. Other ids, or a null result, fall back to a
            // label plus the numeric id.
            if ((vCodecId == 7 || vCodecId == 12) && vCodecInfo != null)
                vCodecNameStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vCodecInfo, 2);
            if (vCodecNameStr == null)
            {
                key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
                vCodecNameStr = DvrPlaylistRequestDelegateFactory$1.copyValueOf(39 * 13, key * 3 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(114, "")) + vCodecId;
            }

            vStr = str + "" + vCodecNameStr + "";
        }

        if (aCodecId == -1)
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            aStr = str + DvrPlaylistRequestDelegateFactory$1.copyValueOf(1289 / 195, key * 3 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(102, "") : "");
            aCodecInfoStr = "";
        }
        else
        {
            // Any audio codec with info is tried through the codecs-string helper. If it returns
            // null, the same label-plus-id fallback is used.
            if (aCodecInfo != null)
                aCodecNameStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(aCodecInfo, 2);
            if (aCodecNameStr == null)
            {
                key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
                aCodecNameStr = DvrPlaylistRequestDelegateFactory$1.copyValueOf(-30 - -16, key * 2 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(104, "") : "") + aCodecId;
            }

            aStr = str + "" + aCodecNameStr + "";
        }

        // The detailed codec info is appended to the info line only for video id 7 and audio ids
        // 10 and 2. Other ids log the short line.
        if (vCodecId == 7)
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.info(vStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(19 * 45, key * 5 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 70)) + vCodecInfoStr);
        }
        else
            logger.info(vStr);
        if (aCodecId == 10)
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.info(aStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(25 - 19, key * 5 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 27) : "") + aCodecInfoStr);
        }
        else if (aCodecId == 2)
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.info(aStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(130, key * 3 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 84) : "") + aCodecInfoStr);
        }
        else
            logger.info(aStr);

        // Per-codec checks: audio id 2 with an object type other than 34, audio id 10 with more
        // than 2 channels or a rate above 48000 Hz, or video id 7 with profile above 77 or level
        // above 31 each log a warning.
        if (aCodecId == 2 && aCodecInfo != null && aCodecInfo.getAudioObjectType() != 34)
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.warn(aStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(821 / 200, key * 3 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 98) : ""));
        }
        if (aCodecId == 10 && aCodecInfo != null && (aCodecInfo.getAudioChannels() > 2 || aCodecInfo.getAudioSampleFrequency() > 48000))
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.warn(aStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(53 * 41, key * 2 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(46, "") : "") + aCodecInfoStr);
        }

        if (vCodecId == 7 && vCodecInfo != null && (vCodecInfo.getVideoProfile() > 77 || vCodecInfo.getVideoLevel() > 31))
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.warn(vStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(270 / 79, key * 2 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 73) : "") + vCodecInfoStr);
        }

        // Any present codec id outside the checked set also logs a warning: 7 for video, 10 or 2
        // for audio.
        if (vCodecId != -1 && vCodecId != 7)
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.warn(vStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(45 * 31, key * 3 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(39, "")) + vCodecInfoStr);
        }
        if (aCodecId != -1 && (aCodecId != 10 && aCodecId != 2))
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.warn(aStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(27 * 7, key * 2 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 33)) + aCodecInfoStr);
        }

        // At most one missing-track warning is logged. Missing audio takes precedence, so a chunk
        // with neither track reports only the audio one.
        if (aCodecId == -1)
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.warn(aStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(47 * 57, key * 4 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(76, "") : ""));
        }
        else if (vCodecId == -1)
        {
            key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
            logger.warn(vStr + DvrPlaylistRequestDelegateFactory$1.copyValueOf(38 - -42, key * 4 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 76)));
        }
    }

    /**
     * Closes the current chunk. Video duration is vTimecode minus the video holder's first
     * timecode. Audio duration is the audio holder's end time minus its first timecode. Each is
     * checked and corrected if needed, then stored when recording is active and not paused. The
     * pending holders are cleared in all cases, so a chunk ended while paused or without a manager
     * is discarded.
     */
    @Override
    public void endChunk(long vTimecode, long vTimecode90)
    {
        if (this.firstChunk)
        {
            logCodecInfo(pendingAudioPackets, pendingVideoPackets);
            this.firstChunk = false;
        }

        // Computed before taking the lock. The audio end time is the audio holder's first packet
        // timecode plus its duration, and it is compared against vTimecode below.
        long aTimecode = getHolderEndTime(vTimecode90, this.pendingAudioPackets);
        synchronized (lock)
        {
            DvrPacketHolder aHolder = null;
            int aDuration = -1;

            DvrPacketHolder vHolder = null;
            int vDuration = -1;

            DvrPacketHolder dataHolder = null;
            int dataDuration = -1;

            // A holder only counts if it exists and has at least one packet. Empty holders go to
            // storeChunks as null with duration -1.
            boolean hasVideo = this.pendingVideoPackets != null && this.pendingVideoPackets.getPacketCount() > 0;
            boolean hasAudio = this.pendingAudioPackets != null && this.pendingAudioPackets.getPacketCount() > 0;
            boolean hasData = this.pendingDataPackets != null && this.pendingDataPackets.getPacketCount() > 0;
            boolean flushedChunk = false;

            if (this.dvrManager != null)
            {
                if (hasVideo)
                {
                    vHolder = this.pendingVideoPackets;
                    int duration = (int) (vTimecode - this.pendingVideoPackets.getPacketTimecode());
                    vDuration = duration;
                    boolean durationInvalid = false;

                    // Example: a video start of 10000 and vTimecode 12000 give 2000 ms. If the
                    // audio end is 12600 and the tolerance is 500, the 600 ms gap marks the
                    // duration invalid. Negative timecodes, non-positive durations and durations
                    // above maxHolderDuration are invalid too.
                    if (vTimecode < 0 || duration <= 0)
                        durationInvalid = true;
                    else if (duration > this.maxHolderDuration)
                        durationInvalid = true;
                    else if (hasAudio && aTimecode < 0)
                        durationInvalid = true;
                    else if (hasAudio && Math.abs(aTimecode - vTimecode) > this.timecodeTolerance)
                        durationInvalid = true;

                    if (durationInvalid)
                    {
                        // Invalid durations go through snapDuration. The warning fires only when
                        // the result differs from the measured value, and it is capped by
                        // shouldLogWarning.
                        duration = this.snapDuration(pendingVideoPackets, duration);

                        if (duration != vDuration)
                        {
                            if (shouldLogWarning())
                            {
                                this.warningCount++;
                                WMSLogger logger = WMSLoggerFactory.getLogger(recorderClass);
                                int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
                                String format = DvrPlaylistRequestDelegateFactory$1.copyValueOf(-45 - -40, key * 4 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(15, ""));
                                key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
                                logger.warn(String.format(format, DvrPlaylistRequestDelegateFactory$1.copyValueOf(121 - 19, key * 2 % key != 0 ? DvrPlaylistRequestDelegateFactory$1.copyValueOf(77, "") : ""), getContextStr(), vDuration, duration));
                            }
                        }
                        vDuration = duration;
                    }
                }

                if (hasAudio)
                {
                    aHolder = this.pendingAudioPackets;
                    int duration = (int) (aTimecode - this.pendingAudioPackets.getPacketTimecode());
                    aDuration = duration;
                    boolean durationInvalid = false;

                    // Mirrors the video checks, with the roles of audio and video swapped. The
                    // audio-video gap test therefore flags both holders together.
                    if (aTimecode < 0 || duration <= 0)
                        durationInvalid = true;
                    else if (duration > this.maxHolderDuration)
                        durationInvalid = true;
                    else if (hasVideo && vTimecode < 0)
                        durationInvalid = true;
                    else if (hasVideo && Math.abs(aTimecode - vTimecode) > this.timecodeTolerance)
                        durationInvalid = true;

                    if (durationInvalid)
                    {
                        duration = this.snapDuration(this.pendingAudioPackets, duration);

                        if (duration != aDuration)
                        {
                            if (shouldLogWarning())
                            {
                                this.warningCount++;
                                WMSLogger logger = WMSLoggerFactory.getLogger(recorderClass);
                                int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
                                String format = DvrPlaylistRequestDelegateFactory$1.copyValueOf(474 / 89, key * 4 % key != 0 ? DvrLoggingEncryptionInfoDelegate$1.substring("", 75) : "");
                                key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
                                logger.warn(String.format(format, DvrPlaylistRequestDelegateFactory$1.copyValueOf(99, key * 4 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(58, "")), getContextStr(), aDuration, duration));
                            }
                        }

                        aDuration = duration;
                    }
                }

                if (hasData)
                {
                    dataHolder = this.pendingDataPackets;
                    // Data has no timing of its own. It takes the corrected video duration, or the
                    // audio duration when there is no video, or -1.
                    dataDuration = (int) (hasVideo ? vDuration : (hasAudio ? aDuration : -1));
                }

                if (this.isRecording() && !this.isRecordingPaused())
                {
                    DvrChunkStorageInfo chunkInfo = this.dvrManager.storeChunks(vDuration, vHolder, aDuration, aHolder, dataDuration, dataHolder);
                    // A negative index from storeChunks logs the packet counts and durations
                    // without incrementing loggedChunkCount.
                    if (chunkInfo.index < 0L)
                    {
                        WMSLogger logger = WMSLoggerFactory.getLogger(recorderClass);
                        int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
                        String format = DvrPlaylistRequestDelegateFactory$1.copyValueOf(661 / 185, key * 3 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(28, ""));
                        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
                        logger.info(String.format(format, DvrPlaylistRequestDelegateFactory$1.copyValueOf(964 / 175, key * 2 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 69)), getContextStr(), aHolder == null ? 0 : aHolder.getPacketCount(), vHolder == null ? 0 : vHolder.getPacketCount(), dataHolder == null ? 0 : dataHolder.getPacketCount(), aDuration, vDuration, dataDuration));
                    }
                    else if (this.maxLoggedChunks == 0 || loggedChunkCount <= this.maxLoggedChunks)
                    {
                        // Incremented before logging, so the limit check above sees the count of
                        // lines already written, starting from zero.
                        loggedChunkCount++;

                        WMSLogger logger = WMSLoggerFactory.getLogger(recorderClass);
                        int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
                        String format = DvrPlaylistRequestDelegateFactory$1.copyValueOf(780 / 113, key * 2 % key == 0 ? "" : DvrPlaylistRequestDelegateFactory$1.copyValueOf(18, ""));
                        key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
                        logger.info(String.format(format, DvrPlaylistRequestDelegateFactory$1.copyValueOf(38 - -56, key * 3 % key == 0 ? "" : DvrLoggingEncryptionInfoDelegate$1.substring("", 29)), getContextStr(), chunkInfo.index, aHolder == null ? 0 : aHolder.getPacketCount(), vHolder == null ? 0 : vHolder.getPacketCount(), dataHolder == null ? 0 : dataHolder.getPacketCount(), aDuration, vDuration, dataDuration, chunkInfo.aDvrStartTime, chunkInfo.vDvrStartTime, chunkInfo.dDvrStartTime, chunkInfo.aPacketTime, chunkInfo.vPacketTime, chunkInfo.dPacketTime));
                    }
                }
            }

            // Cleared inside the lock whether or not anything was stored, so the next startChunk
            // always builds fresh holders.
            this.pendingAudioPackets = null;
            this.pendingVideoPackets = null;
            this.pendingDataPackets = null;
        }
    }

    /**
     * Returns true while fewer than maxWarningCount warnings have been logged, or always when the
     * limit is negative. With 30, counts 0 through 29 pass, allowing exactly 30. The caller
     * increments warningCount itself.
     */
    private final boolean shouldLogWarning()
    {
        try
        {
            if (this.maxWarningCount < 0 || this.warningCount < this.maxWarningCount)
                return true;
            return false;
        }
        catch (LiveStreamDvrRecorder$Exception e)
        {
        }
        return false;
    }

    // Uses the summed packet durations unless they are within 50 of the measured duration
    private final int snapDuration(DvrPacketHolder holder, int totalDuration)
    {
        int duration = this.getTotalDuration(holder);
        // Example: a measured 2000 with packets summing to 1980 differs by 20, so 2000 stays.
        // Packets summing to 1800 differ by 200, so 1800 is used.
        if (Math.abs(totalDuration - duration) <= 50)
            duration = totalDuration;
        return duration;
    }

    /**
     * Sums packet durations through any depth of nested groups. A group holding 40 and a subgroup
     * of 20 and 20 totals 80. A non-group holder returns its own duration.
     */
    private final int getTotalDuration(DvrPacketHolder holder)
    {
        int totalDuration = 0;

        if (holder.isGroup())
        {
            for (DvrPacketHolder groupHolder : (List<DvrPacketHolder>) (List) holder.getHolders())
            {
                if (groupHolder.isGroup())
                    totalDuration += this.getTotalDuration(groupHolder);
                else
                    totalDuration += groupHolder.getDuration();
            }
        }
        else
            totalDuration += holder.getDuration();

        return totalDuration;
    }

    /**
     * Routes a packet holder into the matching pending holder by type. The first non-zero timecode
     * sets each holder's start, and the first non-zero 90-unit timecode sets its 90-unit start.
     * Packets of other types are ignored.
     */
    @Override
    public void addToChunk(DvrPacketHolder holder)
    {
        long packetTimecode = holder.getPacketTimecode();
        long packetTimecode90 = holder.getPacketTimecode90();

        long newTimecode = -1L;

        if (holder.getType() == 8)
        {
            // see if we're expecting codec info during the bundle
            if (this.pendingAudioPackets.getCodecInfo() == null)
                this.pendingAudioPackets.setCodecInfo(holder.getCodecInfo());
            if (this.pendingAudioPackets.getCodec() == -1)
                this.pendingAudioPackets.setCodec(holder.getCodec());

            if (this.pendingAudioPackets.getPacketTimecode() == -1L && packetTimecode != 0L)
                this.pendingAudioPackets.setPacketTimecode(packetTimecode);

            if (this.pendingAudioPackets.getPacketTimecode90() == -1L && packetTimecode90 != 0L)
            {
                this.pendingAudioPackets.setPacketTimecode90(packetTimecode90);
                // Reconciles the two audio clocks. Example: timecode 1000 and timecode90 90270
                // differ by 270 units, which exceeds 90. Rounding 90270/90 gives 1003, which is
                // within 3 ms of 1000, so 1003 replaces the start and the packet timecode. With
                // 91000 the result would be 1011, so the original is kept.
                if (Math.abs((packetTimecode * 90) - packetTimecode90) > 90)
                {
                    newTimecode = Math.round(packetTimecode90 / 90.0);
                    if (Math.abs(packetTimecode - newTimecode) <= 3)
                    {
                        this.pendingAudioPackets.setPacketTimecode(newTimecode);
                        holder.setPacketTimecode(newTimecode);
                    }
                    else
                        newTimecode = -1L;
                }
            }

            this.appendHolder(holder, this.pendingAudioPackets);

            // The corrected start is reapplied after the append, so the holder's start stays at
            // the value derived from the 90-unit clock.
            if (newTimecode != -1L)
                this.pendingAudioPackets.setPacketTimecode(newTimecode);
        }
        else if (holder.getType() == 9)
        {
            if (this.pendingVideoPackets.getPacketTimecode() == -1L && packetTimecode != 0L)
                this.pendingVideoPackets.setPacketTimecode(packetTimecode);
            if (this.pendingVideoPackets.getPacketTimecode90() == -1L && packetTimecode90 != 0L)
                this.pendingVideoPackets.setPacketTimecode90(packetTimecode90);

            // Codec-config video packets are never appended as media. Each one replaces the stored
            // codec info if it has any, and sets the codec id only if none is set yet.
            if (holder.isCodecConfig())
            {
                // keep the last one
                IMediaCodecInfo vCodecInfo = holder.getCodecInfo();
                if (vCodecInfo != null)
                    this.pendingVideoPackets.setCodecInfo(vCodecInfo);
                if (this.pendingVideoPackets.getCodec() == -1)
                    this.pendingVideoPackets.setCodec(holder.getCodec());
            }
            else
                this.appendHolder(holder, this.pendingVideoPackets);
        }
        else if (holder.getType() == 18)
        {
            // A data packet is kept only when its timecode is at or after the start of an audio or
            // video holder whose start is already set. Data arriving before any media start is
            // dropped.
            boolean allowData = false;
            if (this.pendingAudioPackets != null && (this.pendingAudioPackets.getPacketTimecode() >= 0 && packetTimecode >= this.pendingAudioPackets.getPacketTimecode()))
                allowData = true;
            if (this.pendingVideoPackets != null && (this.pendingVideoPackets.getPacketTimecode() >= 0 && packetTimecode >= this.pendingVideoPackets.getPacketTimecode()))
                allowData = true;

            if (allowData)
            {
                if (this.pendingDataPackets.getPacketTimecode() == -1L && packetTimecode != 0L)
                    this.pendingDataPackets.setPacketTimecode(packetTimecode);
                if (this.pendingDataPackets.getPacketTimecode90() == -1L && packetTimecode90 != 0L)
                    this.pendingDataPackets.setPacketTimecode90(packetTimecode90);

                this.appendHolder(holder, this.pendingDataPackets);
            }

        }
    }

    /**
     * Flattens one level of grouping: a group's members are added to the pending holder one by
     * one, and a single holder is added as is. A group with a null member list adds nothing.
     */
    private final void appendHolder(DvrPacketHolder holder, DvrPacketHolder pendingPackets)
    {
        if (holder.isGroup())
        {
            List holders = holder.getHolders();
            if (holders != null)
            {
                for (DvrPacketHolder groupPacketHolder : (List<DvrPacketHolder>) holders)
                    pendingPackets.addHolder(groupPacketHolder, false);
            }
        }
        else
            pendingPackets.addHolder(holder, false);
    }

    /**
     * Codec info arriving outside a packet is applied only while an audio chunk is open. Before
     * startChunk, or between endChunk and the next startChunk, it is lost apart from refreshing
     * activity.
     */
    @Override
    public void setCodecInfoAudio(MediaCodecInfoAudio aCodecInfo)
    {
        this.touch(System.currentTimeMillis());

        if (this.pendingAudioPackets != null)
            this.pendingAudioPackets.setCodecInfo(aCodecInfo);
    }

    @Override
    public void setCodecInfoVideo(MediaCodecInfoVideo vCodecInfo)
    {
        this.touch(System.currentTimeMillis());
        if (this.pendingVideoPackets != null)
            pendingVideoPackets.setCodecInfo(vCodecInfo);
    }

    /**
     * Returns the holder's first timecode plus its accumulated duration. If the caught exception
     * type is thrown, it returns 0 instead of the default argument, and endChunk's audio checks
     * treat 0 as a real end time.
     */
    private final long getHolderEndTime(long defaultEndTime, DvrPacketHolder holder)
    {
        try
        {
            long timecode = holder.getPacketTimecode();
            long duration = holder.getDuration();
            return timecode + duration;
        }
        catch (LiveStreamDvrRecorder$Exception e)
        {
        }
        return 0L;
    }

    public LicenseHolder getLicenseHolder()
    {
        return licenseHolder;
    }
}
