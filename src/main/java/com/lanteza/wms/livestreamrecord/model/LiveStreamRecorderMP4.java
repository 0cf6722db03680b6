/*
 * Records a live stream's packets into an MP4 (QuickTime) file, either as one file or split into
 * segments by size, duration, crontab schedule or timecode breaks. startRecording works out the
 * target file, opens it through openOutput and starts a daemon worker whose work method reads the
 * stream's packet list, picks a start timecode once per segment, then filters each audio, video or
 * data packet and hands it to a QTWriterContextTrack with its time converted to track units. Each
 * segment also uses a temporary file, set as the writer context's tmp output; only closeOutput
 * flushes it and writes the moov atom, so a segment is complete only after closeOutput has run.
 * splitSegment closes, resets and reopens in the middle of a batch, carrying lastPacketSeq across
 * so work carries on from the packet where the old segment stopped.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

/**
 * Builds on LiveStreamRecorderBase, whose fields it uses: writeLock, stream, worker, file,
 * splitNow, splitType, segmentNumber and the settings read through its is and get methods.
 * writeLock is held by work, closeOutput, resetState, onPublish, onUnPublish and workStop, so a
 * work call and those control calls do not overlap.
 */
public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
    private static final Class<LiveStreamRecorderMP4> LOG_TAG = LiveStreamRecorderMP4.class;
    
    
    /**
     * Output MP4 file. Track addPacket calls append samples to it, and closeOutput finishes it
     * with the moov atom.
     */
    private RandomAccessFile outputFile = null;
    /**
     * Temporary file beside the output, named from the output path plus a suffix. It is passed to
     * the writer context as its tmp output and deleted in closeOutput.
     */
    private RandomAccessFile tempStream = null;
    private File tempFile = null;
    /**
     * Stream timecode, in milliseconds, that becomes time zero in the current segment. It is -1
     * until work picks a start packet, and once it is set work skips the start scan.
     */
    private long startTimecode = -1;
    /**
     * True until the first video keyframe passes. Video before that keyframe is dropped.
     * splitSegment clears it because a video split happens on a keyframe.
     */
    private boolean waitingForKeyFrame = true;
    /**
     * Sequence number of the last packet work looked at, so the next call resumes right after it
     * in the stream's packet list. A value of -1 means start from the first packet in the list.
     */
    private long lastPacketSeq = -1;
    /**
     * Used only by the start scan. videoPacketCount counts the video packets it sees.
     * audioPacketCount counts every audio or video packet it visits and is cleared once a start is
     * found. Together they drive the audio-only start rule.
     */
    private int videoPacketCount = 0;
    private int audioPacketCount = 0;
    /**
     * Writer context for the open segment. openOutput creates a new one for each segment and
     * resetState drops it.
     */
    private QTWriterContext qtWriterContext = null;
    /**
     * Each track is fetched from qtWriterContext on the first packet of its type and dropped by
     * resetState, so each segment writes through tracks of its own context.
     */
    private QTWriterContextTrack audioTrack = null;
    private QTWriterContextTrack videoTrack = null;
    private QTWriterContextTrack dataTrack = null;
    /**
     * Per-segment first-packet flags. The first audio, video or data packet of a segment sets up
     * its track or codec and gets special timecode handling. resetState sets the flags back to
     * true.
     */
    private boolean isFirstDataPacket = true;
    private boolean isFirstAudioTimecode = true;
    private boolean isFirstVideoTimecode = true;
    private boolean isFirstDataTimecode = true;
    /**
     * Set once any video packet reaches the write loop. From then on, audio never triggers a split
     * and splits wait for a video keyframe. resetState does not clear it.
     */
    private boolean hasVideoPacket = false;
    /**
     * True means the unsupported-codec warning for that track type is still due. It is logged
     * once, the flag is then set false, and resetState re-arms it.
     */
    private boolean audioCodecWarned = true;
    private boolean videoCodecWarned = true;
    /**
     * FLV tag header bytes skipped at the front of each packet. H.264 and H.265 video use 5: a
     * flags byte, a packet type byte and a 24-bit composition offset. AAC uses 2: a flags byte and
     * a packet type byte. Other codecs use 1.
     */
    private int videoHeaderSize = 1;
    private int audioHeaderSize = 1;
    
    /**
     * Duration already in a file reopened for append, as reported by the writer context. It is
     * added to cue point times so they count from the start of that file.
     */
    private long appendDurationMillis = 0;
    
    /**
     * True while the current segment still owes its completion notices. closeOutput sends them
     * once and clears the flag; openOutput sets it again.
     */
    private boolean segmentActive = true;
    private boolean recordOnMetaData = false;
    
    /**
     * Type of the packet chosen as the start. When that packet is audio, the segment's first audio
     * sample is written at time zero.
     */
    private int startPacketType;
    
    /**
     * Last written timecode for each packet type, in stream milliseconds, used to spot packets
     * going backward in time. A value of -1 turns the check off for that type.
     */
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;
    /**
     * State of the skip-audio-until-video mode: the summed gaps between skipped audio packets and
     * the timecode of the last packet skipped.
     */
    private long skippedAudioDuration = -1;
    private long lastSkippedAudioTimecode = -1;

    /**
     * Backward packets seen for each type since the last in-order packet of that type was written.
     * Above 10 for either type, work treats the stream as having a timecode break. The Warned
     * flags limit the warning to the first backward packet of each run.
     */
    private int audioOutOfOrderCount = 0;
    private int videoOutOfOrderCount = 0;
    private boolean audioOutOfOrderWarned = true;
    private boolean videoOutOfOrderWarned = true;
    
    /**
     * Scratch buffer and parsed result for the 4-byte MP3 frame header, read from MP3 packets when
     * calculated audio timecodes are on.
     */
    private byte[] mp3HeaderBytes = null;
    private MP3HeaderData mp3HeaderData = null;
    /**
     * Sample-counting state for AAC: the track's current AAC config, its sample rate and the
     * running sample position. A rate or position of -1 means not yet seeded.
     */
    private AACFrame aacFrame = null;
    private int aacSampleRate = -1;
    private long aacSamplePosition = -1;

    /**
     * MP3 sample-counting state: the frequency the count is based on and the running sample
     * position. Both are -1 until the first parsed frame.
     */
    private int mp3Frequency = -1;
    private long mp3SamplePosition = -1;
    
    /**
     * When true, each calculated MP3 or AAC timecode is printed to standard output together with
     * its drift from the packet's own time.
     */
    private boolean debugAacTimecodes = false;
    private boolean debugMp3Timecodes = false;

    /**
     * Result of the latest track addPacket. work checks it after each write and resetState clears
     * it.
     */
    private MediaWriterStatus lastWriteStatus = null;
    
    /**
     * Open means both the output file and the temporary file are held. work and startRecording
     * check this before writing or starting a worker.
     */
    private final boolean isOpen()
    {
        return outputFile != null && tempStream != null;
    }

    /**
     * Completes and releases the current segment. If a writer context and both files exist, it
     * flushes the temporary data into the output and writes the moov atom. It then closes both
     * files, deletes the temporary file and, once per segment, notifies the application and
     * segment listeners. A close error is logged and the remaining steps still run. Called with
     * nothing open, it only passes through its null checks.
     */
    private final void closeOutput()
    {
        synchronized(writeLock)
        {
            // Without this step the output holds sample data but no moov atom, which MP4 readers
            // need to find the samples.
            if (qtWriterContext != null && outputFile != null && tempStream != null) {
                QTWriterUtils.flush(outputFile, tempStream, qtWriterContext);
                QTWriterUtils.writeMOOVAtom(outputFile, qtWriterContext);
            }
            
            if (outputFile != null)
            {
                try
                {
                    outputFile.close();
                }
                catch (Exception e)
                {
                    // A failed close of the output sets recorder state -1; a failed close of the
                    // temporary file is only logged.
                    setRecorderState(-1, e.getLocalizedMessage());
                    WMSLoggerFactory.getLogger(LOG_TAG).error(this.contextStr + JSON.concat("", 1497/217), e);
                }
            }
            outputFile = null;
            
            if (tempStream != null)
            {
                try
                {
                    tempStream.close();
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(LOG_TAG).warn(this.contextStr + JSON.concat("", -39 - -32), e);
                }
            }
            tempStream = null;
            
            // Once flushed into the output, the temporary file's contents are no longer needed.
            if (tempFile != null && tempFile.exists()) {
                try {
                    tempFile.delete();
                }
                catch (Exception e) {
                    WMSLoggerFactory.getLogger(LOG_TAG).warn(this.contextStr + JSON.concat("", 5*9), e);
                }
            }
            tempFile = null;
            
            // segmentActive limits the notices to one per segment when closeOutput runs again
            // before the next openOutput, for example through onUnPublish followed by workStop.
            if (stream != null && segmentActive) {
                // Listeners receive the path from getFilePath, which startRecording and
                // splitSegment set to the segment's file.
                stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream,new File(getFilePath()));
                notifySegmentEnd(this);
                segmentActive = false;
            }
        }
    }

    /**
     * Opens a segment. It creates a fresh writer context, opens the output file and a temporary
     * file beside it, then either loads the existing file for appending or writes a new file
     * header. Append is used only when the file exists and loadForAppend succeeds; otherwise the
     * output is cut to zero length and started over. Both file pointers end up at end of file, so
     * new samples follow what is already there. Any exception is logged and sets state -1.
     */
    private final void openOutput(File file, boolean append)
    {
        try
        {
        	if(append) {
        		// An append request for a file that does not exist is handled as a new file.
        		append = file.exists();
        	}
            segmentActive = true;
            qtWriterContext = new QTWriterContext();
            qtWriterContext.setOutPath(file.getAbsolutePath());
            
            // A temporary file left by an earlier run is deleted first, so old contents do not mix
            // into this segment.
            tempFile = new File(file.getAbsolutePath() + JSON.concat("", 680/119));
            if (tempFile.exists()) {
                try {
                    tempFile.delete();
                }
                catch (Exception e) {}
            }
            
            outputFile = new WowzaRandomAccessFile(file, JSON.concat("", 10 - 2));
            tempStream = new WowzaRandomAccessFile(tempFile, JSON.concat("", 491/134));
            qtWriterContext.setTmpOut(tempStream);
            
            // Segment-start listeners are told before the header is written, including when append
            // handling later falls back to a new file.
            notifySegmentStart(this);
            
            if (outputFile != null && tempStream != null)
            {
                if (append)
                {
                    // If the existing file cannot be loaded, it is truncated so the new header
                    // starts at byte 0.
                    if (!QTWriterUtils.loadForAppend(outputFile, tempStream, qtWriterContext))
                    {
                        append = false;
                        try
                        {
                            outputFile.setLength(0);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    else
                        appendDurationMillis = qtWriterContext.getAppendDurationMillis();
                }
                
                // The context's own isAppend flag, not the local variable, decides whether a new
                // header is written.
                if (!qtWriterContext.isAppend())
                    QTWriterUtils.writeNewFileHeader(outputFile, qtWriterContext);

                // Seeking to the end places new samples after the header or after the existing
                // data, in both files.
                outputFile.seek(outputFile.length());
                tempStream.seek(tempStream.length());
            }
            // The absolute path is stored here, whereas prepareFilePath stores only the file name.
            currentOutputFile = file.getAbsolutePath();
        }
        catch (Exception e)
        {
            setRecorderState(-1, e.getLocalizedMessage());
            WMSLoggerFactory.getLogger(LOG_TAG).error(this.contextStr + Base64.indexOf(55 + 35, "") + file + Base64.indexOf(830/214,""), e);
        }
    }

    /**
     * On publish, clears per-segment state and reopens the base file with append requested. A
     * republish therefore continues the same file when it exists and loads. Clearing startTimecode
     * makes the next work call choose a new start.
     */
    @Override
    public void onPublish()
    {
        debug(LOG_TAG, JSON.concat("", 15*23));
        synchronized(writeLock)
        {
            resetState();
            openOutput(new File(this.baseFilePath),true);        
        }
    }

    /**
     * When publishing stops, finishes the current file and clears per-segment state. The worker
     * keeps running.
     */
    @Override
    public void onUnPublish()
    {
        debug(LOG_TAG, JSON.concat("", 20 - -47));
        synchronized(writeLock)
        {
            closeOutput();
            this.resetState();
        }
    }
    
    /**
     * Asks the worker to quit while holding writeLock. If syncWorker is true, it then polls every
     * millisecond until the worker stops running. The wait happens outside the lock because work
     * takes writeLock too, so waiting while holding it would stop a running work call from
     * finishing. Recorder state ends at 0 either way.
     */
    private final void stopWorker(boolean syncWorker) 
    {
        synchronized(writeLock)
        {
            if (worker != null)
                worker.quit();
        }
        
        if (worker != null && syncWorker)
        {
            while(worker.running())
            {
                try {
                    Thread.sleep(1L);
                }
                catch (Exception e) {
                    setRecorderState(-1, e.getLocalizedMessage());
                    WMSLoggerFactory.getLogger(LOG_TAG).error(this.contextStr + JSON.concat("", 27 + 95), e);
                }
            }
        }
        
        setRecorderState(0);
    }

    /**
     * Used when a segment schedule cannot be set up. It records the message as state -1 and fills
     * in the file path and split settings, but opens no file and starts no worker. A null filePath
     * falls back to the stream's default file for writing. currentOutputFile and baseFilePath both
     * receive only the file name. splitMode 1 turns splitting at timecode breaks on, 2 turns it
     * off, and any other value leaves it unchanged.
     */
    private final void prepareFilePath(String filePath, boolean append, int splitMode, String msg)
    {
        setRecorderState(-1, msg);
        if (filePath == null)
        	setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.concat("", 56 + 47), stream.getQueryStr()).getAbsolutePath());
        else
        	setFilePath(filePath);
        
        this.currentOutputFile = new File(getFilePath()).getName();
        this.baseFilePath = currentOutputFile;
        
        setVersionFile(true);
        setAppendFile(append);  
        if (splitMode == 1)
            setSplitOnTcDiscontinuity(true);
        else if (splitMode == 2)
            setSplitOnTcDiscontinuity(false);
    }
    

    /**
     * Delegates with no parameter map and split mode 0, using the stream's default file.
     */
    @Override
    public void startRecording(IMediaStream stream, boolean append) 
    {
        startRecording(stream, null, append, null);
    }

    /**
     * Delegates with no parameter map and split mode 0.
     */
    @Override
    public void startRecording(IMediaStream stream, String filePath, boolean append) 
    {
        startRecording(stream, filePath, append, null);
    }


    /**
     * Segments by size: with splitType 2, work marks a split once the file length plus the next
     * packet would exceed the limit. Recording always starts a new versioned file, and split mode
     * 1 makes timecode breaks start new segments.
     */
    @Override
    public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> params, long segmentBySizeLimit)
    {
        this.splitType = 2;
        setSegmentSize(segmentBySizeLimit);
        setVersionFile(true);
        startRecording(stream, filePath, false, params, 1);
    }

    /**
     * Segments by duration: with splitType 3, work marks a split when a packet's offset from the
     * segment start reaches the limit. With a limit of 600000, the split lands on the first video
     * keyframe at or after ten minutes, or on the first audio packet there if no video has been
     * seen.
     */
    @Override
    public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> params, long segmentByDurationLimit)
    {
        this.splitType = 3;
        setSegmentDuration(segmentByDurationLimit);
        setVersionFile(true);
        startRecording(stream, filePath, false, params, 1);
    }

    /**
     * Segments by crontab schedule. splitType 1 has no case in work's size and duration check. An
     * empty or unparsable schedule is logged and goes through prepareFilePath, which leaves state
     * -1 and records nothing. A valid schedule has its last-run time set and is started, and
     * recording then begins like the other segment modes.
     */
    @Override
    public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> params, String crontabSchedule)
    {
        this.splitType = 1;
        setVersionFile(true);
        if (StringUtils.isEmpty(crontabSchedule))
        {
            WMSLoggerFactory.getLogger(LOG_TAG).warn(this.contextStr + Base64.indexOf(43 * 57, "") + crontabSchedule + Base64.indexOf(24 + 2, ""));
            prepareFilePath(filePath, false, 1, this.contextStr + Base64.indexOf(48 + 95, "") + crontabSchedule + JSON.concat("", 61 * 5));
            return;
        }

        CrontabEvent crontabEvent = createSegmentSchedule(crontabSchedule, this, isDebug());
        // An error field above -1 is treated as a failure to parse the schedule.
        if (crontabEvent.getErrorField() > -1)
        {
            WMSLoggerFactory.getLogger(LOG_TAG).warn(this.contextStr + JSON.concat("", 11 - -35) + crontabEvent.getError());
            prepareFilePath(filePath, false, 1, this.contextStr + JSON.concat("", 3 * 7) + crontabEvent.getError());
            return;
        }
        
        crontabEvent.setLastRun();
        crontabEvent.start();
        startRecording(stream, filePath, false, params, 1);
    }
    
    /**
     * Delegates with split mode 0, which leaves the split-on-discontinuity setting unchanged.
     */
    @Override
    public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> params) 
    {
        startRecording(stream, filePath, append, params, 0);
    }
    
    /**
     * Starts or restarts recording. It stops any worker without waiting, finishes the current
     * file, resolves the target path and resets the start-detection fields. It then chooses
     * between appending and a fresh, possibly versioned, file, opens it and starts a daemon worker
     * if the files are open. splitSchedule 1 or 2 turns split-on-discontinuity on or off. Errors
     * are logged and set state -1.
     */
    @Override
    public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> params, int splitSchedule) 
    {
        try
        {
            // The old worker is not waited for here, but closeOutput below takes writeLock and so
            // waits for any work call still in progress.
            stopWorker(false);
            worker = null;

            closeOutput();
            
            this.stream = stream;
    
            setAppendFile(append);
            // A null path falls back to the file the stream provides for writing under its own
            // name and query string.
            if (filePath == null)
            	setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.indexOf(59 * 57, ""), stream.getQueryStr()).getAbsolutePath());
            else
            	setFilePath(filePath);
            
            debug(LOG_TAG, JSON.concat("", 15*43) + getFilePath());
            // The base path is saved before any versioned name replaces the file path below.
            setBaseFilePath(getFilePath());
            
            recordStartTime = DateTime.now();
            
            // Segment numbering restarts with each recording; splitSegment increments it before
            // naming each new segment.
            segmentNumber = 0;
    
            // When there is no wrapping stream recorder, this object registers its own client
            // listener on the stream; workStop removes it.
            if (streamRecorder == null)
            {
                streamNotifier = new LiveStreamRecordActionNotifier(this);
                this.stream.addClientListener(streamNotifier);
            }
            
            // Clearing these fields makes the next work call pick a new start packet from the
            // buffer.
            this.startTimecode = -1;
            this.waitingForKeyFrame = true;
            this.lastPacketSeq = -1;
            this.videoPacketCount = 0;
            this.audioPacketCount = 0;
            
            if (isDebug())
                WMSLoggerFactory.getLogger(LOG_TAG).info(this.contextStr + JSON.concat("", 44 + 83) + startTimecode);
            
            if (splitSchedule == 1)
                setSplitOnTcDiscontinuity(true);
            else if (splitSchedule == 2)
                setSplitOnTcDiscontinuity(false);
            
            boolean tryAppend = false;
            File file = new File(getFilePath());
            
            // Appending is tried only for plain recordings; every segmented recording starts a new
            // file.
            if (isAppendFile() && file.exists() && this.splitType == 0) {
                tryAppend = true;
            }
            
            // Without versioning, an existing file at the path is deleted and overwritten. With
            // versioning, the new name comes from the wrapping recorder's delegate, or from a
            // local delegate when there is no wrapper or simple naming is set.
            if (!tryAppend) {
                if (!isVersionFile())
                {
                    try
                    {
                        file.delete();
                    }
                    catch(Exception e)
                    {
                    }
                }
                else if (isVersionFile()) 
                {
                    // We are not appending so rename the new file using the file version delegate
                    if (streamRecorder != null && !this.useSimpleFileVersionNaming)
                        file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
                    else 
                    {
                        // Use our local version of the file version delegate
                        if (fileVersionDelegate == null)
                            fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
                        
                        file = new File(fileVersionDelegate.getFilename(this));
                    }
                    setFilePath(file.getAbsolutePath());
                }
            }
            
            // Even when tryAppend is true, openOutput falls back to a fresh file if the existing
            // one cannot be loaded.
            openOutput(file, tryAppend);
            this.file = file;
    
            // The worker starts only if both files opened; otherwise recording stays stopped, with
            // any error already set by openOutput.
            if (isOpen())
            {
                worker = new LiveStreamRecorderWorker(this);
                worker.setDaemon(true);
                worker.start();
            }
        }
        catch (Exception e)
        {
            setRecorderState(-1, e.getLocalizedMessage());
            WMSLoggerFactory.getLogger(LOG_TAG).error(this.contextStr + JSON.concat("", 53*49), e);
        }
    }

    /**
     * Stops the segment schedule, if there is one, and waits for the worker to end. This method
     * does not call closeOutput; the file is completed through workStop, onUnPublish,
     * startRecording or splitSegment.
     */
    @Override
    public void stopRecording() 
    {
        try {
            debug(LOG_TAG, JSON.concat("", -50 - -30) + getFilePath());

            if (getSegmentSchedule() != null)
                getSegmentSchedule().stop();
            
            stopWorker(true);
            worker = null;
        }
        catch (Exception e) 
        {
            setRecorderState(-1, e.getLocalizedMessage());
            WMSLoggerFactory.getLogger(LOG_TAG).error(this.contextStr + Base64.indexOf(27*21, ""), e);
        }
    }
    
    /**
     * Clears all per-segment state under writeLock, including the writer context and tracks, so
     * openOutput must run before anything more is written. lastPacketSeq is cleared too, which is
     * why splitSegment saves and restores it. hasVideoPacket and splitNow keep their values.
     */
    private final void resetState()
    {
        synchronized(writeLock)
        {
            this.startTimecode = -1;
            this.waitingForKeyFrame = true;
            this.lastPacketSeq = -1;
            this.videoPacketCount = 0;
            this.audioPacketCount = 0;
            this.isFirstAudio = true;
            this.isFirstVideo = true;
            this.isFirstDataPacket = true;
            this.isFirstAudioTimecode = true;
            this.isFirstVideoTimecode = true;
            this.isFirstDataTimecode = true;
            this.qtWriterContext = null;
            this.audioTrack = null;
            this.videoTrack = null;
            this.dataTrack = null;
            // Setting the Warned flags back to true re-arms each one-time warning for the new
            // segment.
            this.audioCodecWarned = true;
            this.videoCodecWarned = true;
            
            this.appendDurationMillis = 0;
            
            this.audioOutOfOrderCount = 0;
            this.videoOutOfOrderCount = 0;
            this.audioOutOfOrderWarned = true;
            this.videoOutOfOrderWarned = true;
            
            this.lastAudioTimecode = -1;
            this.lastVideoTimecode = -1;
            this.lastDataTimecode = -1;
            this.skippedAudioDuration = -1;
            this.lastSkippedAudioTimecode = -1;
            
            // The base-class progress figures start again from zero for the new segment.
            this.currentDuration = 0;
            this.currentSize = 0;
            
            this.mp3HeaderBytes = null;
            this.mp3HeaderData = null;
            this.aacFrame = null;
            this.aacSampleRate = -1;
            this.aacSamplePosition = -1;
            this.mp3Frequency = -1;
            this.mp3SamplePosition = -1;
            
            this.lastWriteStatus = null;
        }

        if (isDebug())
            WMSLoggerFactory.getLogger(LOG_TAG).info(this.contextStr + JSON.concat("", 12-1) + startTimecode);
    }
    
    /**
     * Finishes the current file and, under writeLock, removes the client listener that
     * startRecording registered.
     */
    @Override
    public void workStop()
    {
        synchronized(writeLock)
        {
            closeOutput();
            if (streamNotifier != null)
            {
                stream.removeClientListener(streamNotifier);
                streamNotifier = null;
            }
        }
    }

    /**
     * Returns the stream's buffered packets. The method is protected, so a subclass can supply a
     * different list.
     */
    protected List<AMFPacket> getPlayPackets() {
        return stream.getPlayPackets();
    }
    
    /**
     * Called repeatedly by the worker. Each call takes the stream's packet list and skips to the
     * first packet after lastPacketSeq. It picks a start packet once per segment, then filters,
     * times and writes packets in order until the list ends or a packet goes backward in time. It
     * may split the segment partway through a batch. Any exception sets state -1 and makes the
     * worker quit.
     */
    @Override
    public void work()
    {
        synchronized(writeLock)
        {
            try
            {
                // State 1 is set on every call, even when nothing is written.
                setRecorderState(1);
                
                if (stream == null || !isOpen())
                    return;
                
                List<AMFPacket> packets = getPlayPackets();
                if (packets == null)
                    return;

                int packetCount = packets.size();
                if (packetCount == 0)
                    return;
                
                int startIdx = 0;
                int i = 0;
                AMFPacket amfPacket = null;
                
                int packetType = 0;
                byte[] packetData = null;
                int packetSize = 0;
                
                // The resume index is the sequence offset from the first packet in the list. For
                // example, lastPacketSeq 105 with a list starting at sequence 100 gives startIdx
                // 6.
                amfPacket = packets.get(startIdx);
                long startSeq = amfPacket.getSeq();
                
                if (this.lastPacketSeq == -1)
                    startIdx = 0;
                else
                    startIdx = (int)(this.lastPacketSeq - startSeq + 1);
                
                // A negative index means the last processed packet has already left the buffer, so
                // every packet in the list is new.
                if (startIdx < 0)
                    startIdx = 0;
                
                // No packet newer than the last processed one has arrived yet.
                if (startIdx >= packetCount)
                    return;

                // Start scan: walks from the newest packet back toward the oldest to find where
                // the segment begins, then keeps going back by up to backBufferTime so that recent
                // buffered media is included.
                if (this.startTimecode == -1)
                {
                    long backBufferStartTC = -1;

                    long lastAACTC = -1;
                    
                    boolean hasAudio = stream.getPublishAudioCodecId() != -1;
                    
                    for (i = packetCount-1; i >= 0; i--)
                    {
                        amfPacket = packets.get(i);
                        packetType = amfPacket.getType();

                       if (packetType == IVHost.CONTENTTYPE_AUDIO || packetType == IVHost.CONTENTTYPE_VIDEO) {
                            
                            this.audioPacketCount++;

                            // In skip-audio-until-video mode, audio packets only add to the
                            // skipped duration. Once the last skipped timecode passes the timeout
                            // value, the mode is switched off.
                            if (packetType == IVHost.CONTENTTYPE_AUDIO && isSkipAudioUntilVideo() && this.startTimecode < 0)
                            {
                                long deltaTC = 0;
                                if (this.lastSkippedAudioTimecode > -1)
                                {
                                    deltaTC = amfPacket.getAbsTimecode()-this.lastSkippedAudioTimecode;
                                    if (deltaTC < 0)
                                        deltaTC *= -1;
                                }
                                
                                skippedAudioDuration += deltaTC;
                                this.lastSkippedAudioTimecode = amfPacket.getAbsTimecode();
                                
                                if (this.lastSkippedAudioTimecode > getSkipKeyFrameUntilAudioTimeout())
                                {
                                    setSkipAudioUntilVideo(false);
                                }
                            }
                            else
                            {
                                // With start-on-keyframe, only video keyframes can set the start.
                                // The exception is a stream that shows no video after enough
                                // packets, which may start on the current packet.
                                if (isStartOnKeyFrame())
                                {
                                    if (packetType == IVHost.CONTENTTYPE_VIDEO)
                                    {
                                        this.videoPacketCount++;
        
                                        if(FLVUtils.isVideoKeyFrame(amfPacket))
                                        {
                                            boolean setTimecode = true;
        
                                            // Because the scan runs from newest to oldest,
                                            // lastAACTC holds the timecode of the nearest later
                                            // audio packet the scan recorded.
                                            if (hasAudio && isSkipKeyFrameUntilAudio())
                                            {
                                                if (lastAACTC >= 0 && Math.abs(amfPacket.getAbsTimecode()-lastAACTC) <= getSkipKeyFrameUntilAudioTolerance())
                                                {
                                                    setTimecode = true;
                                                }
                                                else
                                                {
                                                    for (int ii = i - 1; ii >= 0; ii--)
                                                    {
                                                        int audioPacketType = packets.get(ii).getType();
                                                        if (audioPacketType == IVHost.CONTENTTYPE_AUDIO)
                                                        {
                                                            setTimecode = true;
                                                            break;
                                                        }
                                                    }
                                                }                                            
                                            }                                        
        
                                            if (setTimecode)
                                            {
                                                // Each accepted keyframe moves the start earlier,
                                                // since the scan is running backward.
                                                startIdx = i;
                                                this.startTimecode = amfPacket.getAbsTimecode();
                                                startPacketType = amfPacket.getType();
                                                if (isDebug())
                                                    WMSLoggerFactory.getLogger(LOG_TAG).info(this.contextStr + Base64.indexOf(659/133, "") + startTimecode);
                                            }
                                        }
                                    }
                                    else if (this.videoPacketCount == 0 && this.audioPacketCount > getWaitForVideoFrameCount())
                                    {
                                        startIdx = i;
                                        this.startTimecode = amfPacket.getAbsTimecode();
                                        startPacketType = amfPacket.getType();
                                        if (isDebug())
                                            WMSLoggerFactory.getLogger(LOG_TAG).info(this.contextStr + Base64.indexOf(657/212, "") + startTimecode);
                                    }
                                    else
                                    {
                                        if (packetType == IVHost.CONTENTTYPE_AUDIO)
                                            lastAACTC = amfPacket.getAbsTimecode();
                                    }
                                }
                                else
                                {
                                    // Without start-on-keyframe, any audio or video packet is a
                                    // start candidate, so the start moves back one packet at a
                                    // time.
                                    startIdx = i;
                                    this.startTimecode = amfPacket.getAbsTimecode();
                                    startPacketType = amfPacket.getType();
                                    if (isDebug())
                                        WMSLoggerFactory.getLogger(LOG_TAG).info(this.contextStr + Base64.indexOf(39 - -9, "") + startTimecode);
                                }
                                
                                // The first start found fixes the back-buffer limit. A keyframe at
                                // 12000 ms with backBufferTime 3000 gives a limit of 9000. Later
                                // candidates keep moving the start back until one lands at or
                                // before 9000; a keyframe at 8000 would end the scan with the
                                // start there. With backBufferTime 0, the scan stops at the first
                                // start.
                                if (this.startTimecode != -1 && backBufferStartTC == -1)
                                {
                                    backBufferStartTC = Math.max(0, this.startTimecode-backBufferTime);
                                    this.audioPacketCount = 0;
                                }
                                
                                if (backBufferStartTC != -1 && this.startTimecode <= backBufferStartTC)
                                    break;
                            }
                        }
                    }
                }
    
                // Write loop. It runs only once a start is known; otherwise the batch waits for a
                // later call.
                if (this.startTimecode >= 0)
                {
                    for (i = startIdx; i < packetCount; i++)
                    {
                        amfPacket = packets.get(i);
                        packetType = amfPacket.getType();
                        // lastPacketSeq advances before any filtering, so a skipped or dropped
                        // packet is not revisited on the next call.
                        this.lastPacketSeq = amfPacket.getSeq();
                        packetData = amfPacket.getData();
                        packetSize = amfPacket.getSize();
        
                        // hasVideoPacket is set even for video packets that are dropped further
                        // on.
                        if (packetType == IVHost.CONTENTTYPE_VIDEO)
                            hasVideoPacket = true;

                        // skip data packets unless data recording is enabled
                        if ((packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3) && isRecordData() == false)
                            continue;
                        
                        if (packetSize <= 0)
                            continue;
                        
                        int filterPacket = amfPacket.getFirstByte();
                        boolean keepPacket = true;
                        
                        // Until the first keyframe, video packets are dropped while audio and data
                        // still pass.
                        if (waitingForKeyFrame && packetType == IVHost.CONTENTTYPE_VIDEO)
                        {
                            keepPacket = false;
                            if(FLVUtils.isVideoKeyFrame(amfPacket))
                            {
                                keepPacket = true;
                                waitingForKeyFrame = false;
                            }
                        }

                        // drop codec config packets and empty sequence markers
                        if (packetType == IVHost.CONTENTTYPE_VIDEO && packetSize >= 2)
                        {
                            int secondByte = amfPacket.getSecondByte();
                            // A two-byte video packet whose first byte has bits 0x50 set and whose
                            // second byte is 0 or 1 is dropped. Codec config reaches the video
                            // track through the extract calls on the first video packet, not
                            // through these packets.
                            if (packetSize == 2 && (filterPacket & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
                                keepPacket = false;                                
                            FLVUtils.getVideoCodec(filterPacket);
                            if (FLVUtils.isVideoCodecConfig(filterPacket, secondByte))
                                keepPacket = false;
                        }
                        
                        // skip AAC packets that carry no raw audio
                        if (packetType == IVHost.CONTENTTYPE_AUDIO && packetSize >= 2)
                        {
                            int secondByte = amfPacket.getSecondByte();
                            int audioCodec = FLVUtils.getAudioCodec(filterPacket);
                            // For AAC (codec 10) the second byte is the AAC packet type. Only type
                            // 1 carries raw frames, so the type 0 sequence header is dropped.
                            if (audioCodec == 10 && secondByte != 1)
                                keepPacket = false;                            
                        }                        
                        
                        if (packetType == IVHost.CONTENTTYPE_AUDIO)
                        {
                            // An audio packet older than the last written one ends this batch. It
                            // has already been marked as processed, so the next call skips it.
                            // Each such break counts toward the discontinuity limit checked after
                            // the loop.
                            if (this.lastAudioTimecode >= 0 && amfPacket.getAbsTimecode() < this.lastAudioTimecode)
                            {
                                if (this.audioOutOfOrderWarned)
                                {
                                    WMSLoggerFactory.getLogger(LOG_TAG).warn(this.contextStr + Base64.indexOf(12-37, "") + amfPacket.getAbsTimecode() + "" + this.lastAudioTimecode);
                                    this.audioOutOfOrderWarned = false;
                                }
                                this.audioOutOfOrderCount++;
                                break;
                            }
                        }
                        else if (packetType == IVHost.CONTENTTYPE_VIDEO)
                        {
                            if (this.lastVideoTimecode >= 0 && amfPacket.getAbsTimecode() < this.lastVideoTimecode)
                            {
                                if (this.videoOutOfOrderWarned)
                                {
                                    WMSLoggerFactory.getLogger(LOG_TAG).warn(this.contextStr + Base64.indexOf(99-59, "") + amfPacket.getAbsTimecode() + "" + this.lastVideoTimecode);
                                    this.videoOutOfOrderWarned = false;
                                }
                                this.videoOutOfOrderCount++;
                                break;
                            }
                        }
                        else if ((packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3) && this.lastDataTimecode >= 0 && amfPacket.getAbsTimecode() < this.lastDataTimecode)
                            break;
                        
                        if (keepPacket)
                        {
                            // Times are relative to the segment start. A packet later in the list
                            // can still be earlier in time: audio at 8990 ms behind a start
                            // keyframe at 9000 gives -10 and is skipped.
                            long absTimecode = amfPacket.getAbsTimecode() - this.startTimecode;
                            if (absTimecode < 0) {
                                if (isDebug())
                                    WMSLoggerFactory.getLogger(LOG_TAG).info(this.contextStr + JSON.concat("", 483/155) + absTimecode + JSON.concat("", -39-58) + this.startTimecode + JSON.concat("", -35 - 16) + amfPacket.getAbsTimecode() + JSON.concat("", 322/90) + amfPacket.getType());
                                continue;
                            }
                            
                            // Base-class progress fields. currentSize is the file length plus the
                            // size of this packet.
                            currentDuration = absTimecode;
                            currentSize = file.length()+amfPacket.getSize();
                            
                            // check whether the segment size or duration limit is reached
                            if (!this.splitNow)
                            {
                                // A size split is marked when the file plus this packet would pass
                                // the limit, and a duration split when the packet's offset reaches
                                // the limit. The actual split waits for a packet allowed to start
                                // a segment.
                                switch (this.splitType)
                                {
                                    case 2:
                                        if (file.length()+amfPacket.getSize() > this.getSegmentSize())
                                            this.splitNow = true;
                                        break;
                                    case 3:
                                        if (absTimecode >= this.getSegmentDuration())
                                            this.splitNow = true;
                                        break;
                                }                                        
                            }                                        
        
                            if (packetType == IVHost.CONTENTTYPE_AUDIO)
                            {
                                long timecode = amfPacket.getAbsTimecode();
                                
                                lastAudioTimecode = timecode;
                                audioOutOfOrderCount = 0;

                                int audioCodec = FLVUtils.getAudioCodec(filterPacket);
                                // Only AAC (10), MP3 (2) and Speex (11) audio is written; any
                                // other codec is warned about once and skipped.
                                if (audioCodec != 10 && audioCodec != 2 && audioCodec != 11)
                                {
                                    if (this.audioCodecWarned)
                                    {
                                        String codecName = MediaUtils.audioCodecTypeToString(audioCodec);
                                        WMSLoggerFactory.getLogger(LOG_TAG).warn(this.contextStr + Base64.indexOf(33*45, "") + codecName);
                                        this.audioCodecWarned = false;
                                    }
                                    
                                    continue;
                                }
                                
                                // start a new segment
                                if (splitNow && !hasVideoPacket)
                                {
                                    // Audio triggers the split only in streams without video; when
                                    // video is present, the split waits for a keyframe.
                                    debug(LOG_TAG, JSON.concat("", 237/63) + absTimecode + JSON.concat("", 669/182) + file.getName() + Base64.indexOf(2-21, "") + file.length() + JSON.concat("", -56 - 13) + packetSize);
                                    // The old audio track gets this packet's time, in track units,
                                    // through setLastSTTSAdded before its segment is closed. The
                                    // same packet is then written into the new segment.
                                    this.audioTrack.setLastSTTSAdded(audioTrack.millisToTimecode(absTimecode));
                                    splitSegment(amfPacket, true);
                                }
        
                                // Track setup for the segment's first audio packet: AAC reads its
                                // config from the stream at this timecode, while MP3 and Speex
                                // read theirs from the packet bytes.
                                if (this.isFirstAudio)
                                {
                                    if (audioCodec == 10)
                                    {
                                        this.audioHeaderSize = 2;
                                        
                                        if (this.audioTrack == null)
                                        	this.audioTrack = this.qtWriterContext.getAudioTrack();
                                        QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, this.audioTrack, timecode);
                                    }
                                    else if (audioCodec == 2)
                                    {
                                    	if (this.audioTrack == null)
                                        	this.audioTrack = this.qtWriterContext.getAudioTrack();
                                        QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packetData, this.audioTrack);
                                    }
                                    else if (audioCodec == 11)
                                    {
                                    	if (this.audioTrack == null)
                                        	this.audioTrack = this.qtWriterContext.getAudioTrack();
                                        QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(packetData, this.audioTrack);
                                    }
                                    
                                    isFirstAudio = false;
                                }
                                
                                // If the segment started on an audio packet, its first audio
                                // sample is placed at zero.
                                if (this.isFirstAudioTimecode)
                                {
                                    if (this.startPacketType == IVHost.CONTENTTYPE_AUDIO)
                                    {
                                        if (isDebug())
                                            WMSLoggerFactory.getLogger(LOG_TAG).info(this.contextStr + Base64.indexOf(106+23, "") + absTimecode);
                                        absTimecode = 0;
                                    }
                                    
                                    this.isFirstAudioTimecode = false;
                                }
                                        
                                long absTimecodeMS = absTimecode;
                                
                                // From here on, absTimecode is in the audio track's timescale
                                // units, while absTimecodeMS keeps the millisecond value for the
                                // calculated-timecode checks.
                                absTimecode = this.audioTrack.millisToTimecode(absTimecode);
                                
                                // Calculated timecodes count decoded samples, so audio timing
                                // follows the sample rate instead of rounded packet times. The
                                // count is reset from the packet time whenever the two differ by
                                // more than 1 ms.
                                if (isUseCalculatedAudioTimecodes())
                                {
                                    if (packetSize >= 5 && audioCodec == 2)
                                    {
                                        if (this.mp3HeaderBytes == null)
                                        {
                                            this.mp3HeaderBytes = new byte[4];
                                            this.mp3HeaderData = new MP3HeaderData();
                                        }
                                        
                                        // The 4 bytes after the FLV audio flags byte are the MP3
                                        // frame header.
                                        System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);                
                                        int syncwordPosition = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
    
                                        if (syncwordPosition != 0)
                                        {
                                            MP3BufferedDecoder.decodeHeader(syncwordPosition, 0, mp3HeaderData);
                                            int frameSize = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
                    
                                            int freq = MP3BufferedDecoder.frequency(mp3HeaderData);
                                            
                                            // Example at 44100 Hz with 1152 samples per frame:
                                            // position 44100 becomes 45252, which rounds to 1026
                                            // ms. A packet at 1025 to 1027 ms keeps the count; any
                                            // other time resets it from the packet. With a track
                                            // timescale of 44100, the written timecode is 45252.
                                            if (this.mp3Frequency != -1 && this.mp3Frequency == freq)
                                            {
                                                long nextSamplePosition = this.mp3SamplePosition + frameSize;
                                                long absTimecodeMS2 = Math.round(nextSamplePosition * 1000.0 / this.mp3Frequency);
                                                int tmpDiff = (int)Math.abs(absTimecodeMS2-absTimecodeMS);
                                                if (this.debugMp3Timecodes)
                                                    System.out.println(Base64.indexOf(57*39, "")+tmpDiff+JSON.concat("", 73 + 89)+absTimecodeMS2+""+absTimecodeMS+""+this.mp3Frequency);
                                                if (tmpDiff <= 1)
                                                    this.mp3SamplePosition = nextSamplePosition;
                                                else
                                                    this.mp3SamplePosition = Math.round(absTimecodeMS * this.mp3Frequency/1000.0);
                                                
                                                absTimecode = this.mp3SamplePosition * this.audioTrack.getTimescale()/this.mp3Frequency;
                                            }
                                            else
                                            {
                                                // A new or changed frequency reseeds the sample
                                                // position from the packet time, and this packet
                                                // keeps its plainly converted timecode.
                                                this.mp3Frequency = freq;
                                                this.mp3SamplePosition = Math.round(absTimecodeMS * this.mp3Frequency/1000.0);
                                            }
                                        }
                                    }
                                    else if (audioCodec == 10)
                                    {
                                        if (this.audioTrack.getCodecConfigCount() > 0)
                                        {
                                            // The most recent AAC config on the track supplies the
                                            // sample rate and the number of samples per frame.
                                            aacFrame = ((QTWriterCodecConfigAAC)this.audioTrack.getCodecConfigs().get(this.audioTrack.getCodecConfigCount()-1)).getAACCodecConfigInfo();
                                            if (aacFrame != null)
                                            {
                                                if (this.aacSampleRate != -1 && this.aacSampleRate == aacFrame.getSampleRate())
                                                {
                                                    // Example at 48000 Hz with 1024 samples per frame:
                                                    // position 48000 becomes 49024, which rounds to 1021
                                                    // ms (from 1021.33). A packet at 1020 to 1022 ms
                                                    // keeps the count.
                                                    int frameSize = aacFrame.getSampleCount();
                                                    long nextSamplePosition = this.aacSamplePosition + frameSize;
                                                    long absTimecodeMS2 = Math.round(nextSamplePosition * 1000.0 / this.aacSampleRate);
                                                    int tmpDiff = (int)Math.abs(absTimecodeMS2-absTimecodeMS);
                                                    if (this.debugAacTimecodes)
                                                        System.out.println(JSON.concat("", 43*35)+tmpDiff+Base64.indexOf(9*55, "")+absTimecodeMS2+""+absTimecodeMS+""+this.aacSampleRate);
                                                    if (tmpDiff <= 1)
                                                        this.aacSamplePosition = nextSamplePosition;
                                                    else
                                                        this.aacSamplePosition = Math.round(absTimecodeMS * this.aacSampleRate/1000.0);
                                                    absTimecode = this.aacSamplePosition * this.audioTrack.getTimescale()/this.aacSampleRate;
                                                }
                                                else
                                                {
                                                    this.aacSampleRate = aacFrame.getSampleRate();
                                                    this.aacSamplePosition = Math.round(absTimecodeMS * this.aacSampleRate/1000.0);
                                                }
                                            }
                                        }                                
                                    }
                                } 
                                
                                if (isDebug())
                                    WMSLoggerFactory.getLogger(LOG_TAG).info(this.contextStr + Base64.indexOf(45*59, "") + (absTimecode*1000/this.audioTrack.getTimescale()) + "" + amfPacket.getAbsTimecode() + "" + absTimecode +  "" + startTimecode + Base64.indexOf(86-70, "") + (packetSize-audioHeaderSize));
                                  
                                // The FLV header bytes are skipped, so only the codec payload goes
                                // into the track.
                                lastWriteStatus = this.audioTrack.addPacket(outputFile, packetData, audioHeaderSize, packetSize-audioHeaderSize, false, absTimecode);        
                            }
                            else if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3)
                            {
                                this.lastDataTimecode = amfPacket.getAbsTimecode();
                                
                                // The data track is set up once per segment with two data types,
                                // sample type 3 and a timescale of 1000.
                                if (this.isFirstDataPacket)
                                {
                                	if (this.dataTrack == null)
                                    	this.dataTrack = this.qtWriterContext.getDataTrack();
                                	
                                	if (this.dataTrack != null)
                                	{
                                        QTWriterTrackCodecConfigData configData = new QTWriterTrackCodecConfigData();
                                        configData.addDataType(JSON.concat("", 7*21));
                                        configData.addDataType(JSON.concat("", 19*29));
                                        this.dataTrack.addCodecConfig(configData,true);
                                        this.dataTrack.setSampleType(3);
                                        this.dataTrack.setTimescale(1000L);
                                        
                                        this.isFirstDataPacket = false;
                                	}
                                }
        
                                // The segment's first data packet is preceded by a packet from
                                // getOnTimeCoordInfoPacket at time zero. If writing that packet
                                // fails, the batch stops.
                                if (isFirstDataTimecode)
                                {
                                    byte[] data = this.dataTrack.getOnTimeCoordInfoPacket(0.0);
                                    if (data != null)
                                    {
                                        if (isDebug())
                                            WMSLoggerFactory.getLogger(LOG_TAG).info(""+this.contextStr+JSON.concat("", 53*59)+(0)+""+(0)+""+(0)+""+this.startTimecode+Base64.indexOf(72-19, "")+data.length);
                                      
                                        lastWriteStatus = this.dataTrack.addPacket(outputFile, data, 0, data.length, false, this.dataTrack.millisToTimecode(0L));
                                        if (!lastWriteStatus.isSuccess())
                                            break;
                                    }
                                   
                                    isFirstDataTimecode = false;
                                }
                                
                                // Cue point times inside the data are rewritten to the segment
                                // offset plus any appended duration. For example, 5000 ms into a
                                // file reopened with 60000 ms gives 65000. A null result leaves
                                // the packet unchanged.
                                AMFPacket modifiedPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, absTimecode + appendDurationMillis);
                                if (modifiedPacket != null)
                                {
                                	amfPacket = modifiedPacket;
                                	packetData = amfPacket.getData();
                                	packetSize = amfPacket.getSize();
                                }
                                
                                long absTimecode2 = this.dataTrack.millisToTimecode(absTimecode);
                                  
                                if (isDebug())
                                    WMSLoggerFactory.getLogger(LOG_TAG).info(this.contextStr + JSON.concat("", 48+4) + (absTimecode2*1000/this.dataTrack.getTimescale()) + "" + amfPacket.getAbsTimecode() + "" + absTimecode2 +  "" + startTimecode + JSON.concat("", -6-34) + packetSize);
        
                                lastWriteStatus = this.dataTrack.addPacket(outputFile, packetData, 0, packetSize, false, absTimecode2);
                            }
                            else if(packetType == IVHost.CONTENTTYPE_VIDEO)
                            {
                                this.lastVideoTimecode = amfPacket.getAbsTimecode();
                                videoOutOfOrderCount = 0;

                                int videoCodec = FLVUtils.getVideoCodec(filterPacket);
                                // Only codecs 7 (H.264) and 12 (H.265) are written; any other
                                // codec is warned about once and skipped.
                                if (videoCodec != 7 && videoCodec != 12)
                                {
                                    if (this.videoCodecWarned)
                                    {
                                        String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodec);
                                        WMSLoggerFactory.getLogger(LOG_TAG).warn(this.contextStr+JSON.concat("", -21-32)+videoCodecName);
                                        this.videoCodecWarned = false;
                                    }
                                    
                                    continue;
                                }
        
                                boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
                                
                                // start a new segment
                                if (isVideoKeyFrame && splitNow)
                                {
                                    // When a split lands on a keyframe after video has been
                                    // written, both old tracks get end times: video from this
                                    // packet, and audio from the next audio packet in the list. On
                                    // the segment's first video packet, the split only opens the
                                    // new file.
                                    if (!this.isFirstVideo)
                                    {
                                        debug(LOG_TAG, Base64.indexOf(87+91, "") + absTimecode + JSON.concat("", 104+93) + file.getName() + JSON.concat("", 62+78) + file.length() + Base64.indexOf(22-53, "") + packetSize);
                                        this.videoTrack.setLastSTTSAdded(videoTrack.millisToTimecode(absTimecode));
                                        syncTrackTimecodes(audioTrack, i, packets);
                                    }
                                    splitSegment(amfPacket, true);
                                }
        
                                // Track setup for the segment's first video packet reads the H.264
                                // or H.265 config from the stream at this packet's time.
                                if (this.isFirstVideo) 
                                {
                                    if (videoCodec == 7) 
                                    {
                                        this.videoHeaderSize = 5;
                                        
                                        if (this.videoTrack == null)
                                        	this.videoTrack = this.qtWriterContext.getVideoTrack();
                                        QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, this.videoTrack, amfPacket.getAbsTimecode());
                                    } 
                                    else if (videoCodec == 12) 
                                    {
                                        this.videoHeaderSize = 5;
                                        
                                        if (this.videoTrack == null)
                                        	this.videoTrack = this.qtWriterContext.getVideoTrack();
                                        QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, this.videoTrack, amfPacket.getAbsTimecode());
                                    }
        
                                    isFirstVideo = false;
                                }
        
                                if (this.isFirstVideoTimecode)
                                {
                                    // With the move option on, the first video frame of each
                                    // segment is written at zero.
                                    if (isMoveFirstVideoFrameToZero())
                                    {
                                        if (isDebug())
                                            WMSLoggerFactory.getLogger(LOG_TAG).info(this.contextStr + Base64.indexOf(26-44, "") + absTimecode);
                                        absTimecode = 0;
                                    }
                                    
                                    this.isFirstVideoTimecode = false;
                                }
                                
                                // The FLV composition offset (PTS minus DTS, in ms) is converted
                                // by turning both times into track units and subtracting, so
                                // deltaDecodeTimeMS is in track units. If millisToTimecode scales
                                // by timescale/1000 with a timescale of 90000, then 1000 ms plus a
                                // 66 ms offset gives 95940 minus 90000, which is 5940.
                                long deltaDecodeTimeMS = 0;
                                if ((videoCodec == 7 || videoCodec == 12) && packetSize > 5)
                                {
                                    long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packetData);
                                    if (timecodeOffset != 0)
                                    {
                                        long absTimecodePTS = this.videoTrack.millisToTimecode(absTimecode + timecodeOffset);
                                        long absTimecodeDTS = this.videoTrack.millisToTimecode(absTimecode);
                                        deltaDecodeTimeMS = (absTimecodePTS - absTimecodeDTS);
                                    }
                                }

                                absTimecode = this.videoTrack.millisToTimecode(absTimecode);
                                
                                if (isDebug())
                                    WMSLoggerFactory.getLogger(LOG_TAG).info(this.contextStr + JSON.concat("", 51*61) + (absTimecode*1000/this.videoTrack.getTimescale()) + "" + amfPacket.getAbsTimecode() + "" + absTimecode +  "" + startTimecode + JSON.concat("", 296/72) + (packetSize-videoHeaderSize));
        
                                lastWriteStatus = this.videoTrack.addPacket(outputFile, packetData, videoHeaderSize, packetSize-videoHeaderSize, isVideoKeyFrame, absTimecode, deltaDecodeTimeMS);
                            }
        
                            // A failed write sets state -1 with the exception text, logs it and
                            // asks the worker to quit.
                            if (!lastWriteStatus.isSuccess())
                            {
                                setRecorderState(-1, lastWriteStatus.getException().toString());
                                WMSLoggerFactory.getLogger(LOG_TAG).error(this.contextStr + JSON.concat("", 1173/192) + getStreamName() + Base64.indexOf(-18+113, "") + getCurrentFile(), lastWriteStatus.getException());
                                worker.quit();
                            }
                        }
                    }
                }
                
                // More than 10 backward packets of one type, with no in-order packet of that type
                // written in between, count as a timecode break. The checks are reset and the
                // segment is split: into a new file if split-on-discontinuity is on, or otherwise
                // by reopening the same file for append.
                if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
                {
                    WMSLoggerFactory.getLogger(LOG_TAG).warn(this.contextStr + Base64.indexOf(1459/231, "")+audioOutOfOrderCount+""+videoOutOfOrderCount+Base64.indexOf(-55 - -7, ""));
                    
                    this.audioOutOfOrderCount = 0;
                    this.videoOutOfOrderCount = 0;
                    this.audioOutOfOrderCount = 0;
                    this.videoOutOfOrderCount = 0;
                    this.audioOutOfOrderWarned = true;
                    this.videoOutOfOrderWarned = true;
                    this.lastAudioTimecode = -1;
                    this.lastVideoTimecode = -1;
                    this.lastDataTimecode = -1;
                    
                    WMSLoggerFactory.getLogger(LOG_TAG).info(Base64.indexOf(13-24, "")+this.contextStr+Base64.indexOf(35*25, ""));
                    
                    // amfPacket is the last packet looked at, and its timecode becomes the new
                    // segment's start.
                    splitSegment(amfPacket, isSplitOnTcDiscontinuity());
                }
            }
            catch (Exception e)
            {
                setRecorderState(-1, e.toString());
                WMSLoggerFactory.getLogger(LOG_TAG).error(this.contextStr + JSON.concat("", 881/141) + getStreamName() + Base64.indexOf(773/141, "") + getCurrentFile(), e);
                worker.quit();
            }
        }
    }

    public boolean isRecordOnMetaData()
    {
        return recordOnMetaData;
    }

    public void setRecordOnMetaData(boolean recordOnMetaData)
    {
        this.recordOnMetaData = recordOnMetaData;
    }
    
    /**
     * Ends the current segment and opens the next. It closes and resets, then restores
     * lastPacketSeq and clears waitingForKeyFrame so the loop in work can carry on with the
     * current packet. With createNewSegment, it increments segmentNumber, takes a new name from
     * the wrapping recorder's delegate or a local one, and deletes any file already at that name.
     * Without it, the same file is reopened for append. The given packet's timecode becomes the
     * new start and splitNow is cleared.
     */
    private final void splitSegment(AMFPacket amfPacket, boolean createNewSegment)
    {
        long _lastPacketSeq = this.lastPacketSeq;
        
        closeOutput();
        resetState();

        this.waitingForKeyFrame = false;
        this.lastPacketSeq = _lastPacketSeq;
        
        if (createNewSegment)
        {
            this.segmentNumber++;
            if (this.streamRecorder != null)
                file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
            else
            {
                // Use our local version of the file version delegate
                if (this.fileVersionDelegate == null)
                    this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
                
                file = new File(this.fileVersionDelegate.getFilename(this));
            }
            
            setFilePath(file.getAbsolutePath());

            debug(LOG_TAG, JSON.concat("", 1588/231) + MutableDateTime.now().toString(CrontabEvent.DT_FORMAT)+JSON.concat("", 790/248)+getFilePath());
            // A file already at the new name is removed so the segment starts empty. If deleting
            // fails, the error is logged, state -1 is set, and opening still goes ahead.
            if (file.exists())
            {
                try
                {
                    file.delete();
                }
                catch(Exception e)
                {
                    setRecorderState(-1, e.getLocalizedMessage());
                    WMSLoggerFactory.getLogger(LOG_TAG).warn(this.contextStr+JSON.concat("", 215/69)+e);
                }
            }
        }
        // get a new file handle
        openOutput(file, !createNewSegment);

        this.startTimecode = amfPacket.getAbsTimecode();
        this.splitNow = false;
        
        if (isDebug())
            WMSLoggerFactory.getLogger(LOG_TAG).info(this.contextStr + JSON.concat("", 52+54) + startTimecode);
    }
    
    /**
     * Gives the reference track an end time taken from the first packet of its own type at or
     * after startIdx, as an offset from the segment start in track units. Track type 1 is matched
     * against audio packets and 0 against video, while type 2 returns unchanged. For example, a
     * start of 10000 ms with the next audio packet at 70000 ms sets 60000 ms. If no matching
     * packet is found, nothing changes.
     */
    private final void syncTrackTimecodes(QTWriterContextTrack referenceTrack, int startIdx, List<AMFPacket> packets)
    {
        int packetType = -1;
        
        if (referenceTrack == null)
            return;
        
        if (referenceTrack.getTrackType() == 1)
            packetType = IVHost.CONTENTTYPE_AUDIO;
        if (referenceTrack.getTrackType() == 0)
            packetType = IVHost.CONTENTTYPE_VIDEO;
        if (referenceTrack.getTrackType() == 2)
            return;

        int packetCount = packets.size();
        for(int i=startIdx; i<packetCount; i++)
        {
            AMFPacket amfPacket = packets.get(i);
            if (packetType == amfPacket.getType())
            {
                long deltaTC = amfPacket.getAbsTimecode()-startTimecode;
                referenceTrack.setLastSTTSAdded(referenceTrack.millisToTimecode(deltaTC));
                break;
            }
        }
    }
}
