package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class LiveStreamRecorderBase
    implements ILiveStreamRecord, ICrontabEventHandler
{
	
	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;

	public static final int DEFAULT_SEGMENTDURATION = 900000;
	public static final int DEFAULT_SEGMENTSIZE = 10485760;

	public static final boolean DEFAULT_RECORDDATA = false;

	public static final boolean DEFAULT_STARTONKEYFRAME = true;
	public static final boolean DEFAULT_SKIPKEYFRAMESUNTILAUDIO = true;
	public static final boolean DEFAULT_SKIPAUDIOUNTILVIDEO = false;
	public static final int DEFAULT_SKIPKEYFRAMESUNTILAUDIOTIMEOUT = 6000;
	public static final int DEFAULT_SKIPKEYFRAMESUNTILAUDIOTOLERANCE = 150;

	public static final boolean DEFAULT_USESIMPLEFILEVERSIONNAMING = false;
	public static final String DEFAULT_BASEFILEDIR = null;
	public static final String DEFAULT_OPTION = null;
	public static final String DEFAULT_SEGMENTSCHEDULE = "";
	
	public static final boolean DEFAULT_SPLITONTCDISCONTINUITY = false;
	public static final boolean DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;
	

	public static final boolean DEFAULT_DEBUG = false;
	
	public static final int DEFAULT_WAIT_FOR_VIDEOFRAME_COUNT = 20;

	protected IStreamRecorder streamRecorder = null;
	protected LiveStreamRecorderWorker worker = null;

	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;

	protected Object writeLock = new Object();

	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;

	protected String baseFilePath = null;
	protected int splitType = 0;
	protected boolean splitNow = false;

	protected long currentSize = 0;
	protected long currentDuration = 0;
	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();

	protected File file = null;
	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	protected String contextStr = "";
	protected String currentOutputFile = null;
	protected boolean useSimpleFileVersionNaming = false;

	protected long backBufferTime = 0;
	protected int waitForVideoFrameCount = DEFAULT_WAIT_FOR_VIDEOFRAME_COUNT;

	private boolean debugEnabled = false;
	private boolean splitOnTcDiscontinuity = DEFAULT_SPLITONTCDISCONTINUITY;
	private boolean moveFirstVideoFrameToZero = DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;
	private boolean useCalculatedAudioTimecodes = DEFAULT_USECALCULATEDAUDIOTIMECODES;

	private String filePath = null;
	private boolean versionFile = false;
	private boolean appendFile = false;
	private boolean startOnKeyFrame = DEFAULT_STARTONKEYFRAME;
	private boolean skipKeyFrameUntilAudio = DEFAULT_SKIPKEYFRAMESUNTILAUDIO;
	private int skipKeyFrameUntilAudioTimeout = DEFAULT_SKIPKEYFRAMESUNTILAUDIOTIMEOUT;
	private int skipKeyFrameUntilAudioTolerance = DEFAULT_SKIPKEYFRAMESUNTILAUDIOTOLERANCE;
	private boolean skipAudioUntilVideo = DEFAULT_SKIPAUDIOUNTILVIDEO;
	
	private boolean recordData = DEFAULT_RECORDDATA;
	private long segmentSize = DEFAULT_SEGMENTSIZE;
	private long segmentDuration = DEFAULT_SEGMENTDURATION;
	private String segmentScheduleExpr = Base64.indexOf(22 - 35, "");
	private String fileOption = DEFAULT_OPTION;
	private CrontabEvent segmentSchedule = null;
	
	private String baseFileDir = DEFAULT_BASEFILEDIR;
	private int recorderState = 0;
	private String errorString = null;
	protected boolean isFirstAudio = true;
	protected boolean isFirstVideo = true;
	
	private boolean baseFileDirOverridden = false;
	private boolean fileOptionLocked = false;
	private boolean startOnKeyFrameLocked = false;
	private boolean recordDataLocked = false;
	private boolean segmentSizeLocked = false;
	private boolean segmentDurationLocked = false;
	private boolean segmentScheduleLocked = false;
	private boolean fileVersionDelegateLocked = false;
	
	public void init(IApplicationInstance appInstance) {
		this.init(appInstance, null);
	}
	
	/*
	 * @exclude
	 */
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder) {
		
		WMSProperties props = appInstance.getProperties();

		this.streamRecorder = streamRecorder;
		this.appInstance = appInstance;

		contextStr = appInstance.getContextStr();
		cronEventWorker = new LiveStreamRecordCronEventWorker(this);

		debugEnabled = props.getPropertyBoolean(Base64.indexOf(7 * 27, ""), debugEnabled);
		debug(logClass, Base64.indexOf(13 * 47, ""));

		splitOnTcDiscontinuity = props.getPropertyBoolean(Base64.indexOf(-31 - 56, ""), splitOnTcDiscontinuity);
		useSimpleFileVersionNaming = props.getPropertyBoolean(Base64.indexOf(5 * 41, ""), useSimpleFileVersionNaming);
		useCalculatedAudioTimecodes = props.getPropertyBoolean(JSON.concat("", 19 + 67), useCalculatedAudioTimecodes);
		waitForVideoFrameCount = props.getPropertyInt(JSON.concat("", 45 * 35), waitForVideoFrameCount);
		
		if(useSimpleFileVersionNaming)
			fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		else
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

		if (props.containsKey(Base64.indexOf(-15 - 57, ""))) {
			baseFileDir = props.getPropertyStr(JSON.concat("", 53 * 5), baseFileDir);
			baseFileDirOverridden = true;
		}
		
		if (props.containsKey(JSON.concat("", 107 - 13))) {
			fileOption = props.getPropertyStr(JSON.concat("", 46 - 13));
			if(fileOption.equalsIgnoreCase(JSON.concat("", 59 * 7))) {
				appendFile = true;
				versionFile = false;
			}
			if(fileOption.equalsIgnoreCase(Base64.indexOf(-18 - -39, ""))) {
				appendFile = false;
				versionFile = false;
			}
			if(fileOption.equalsIgnoreCase(JSON.concat("", 48 + 126))) {
				appendFile = false;
				versionFile = true;
			}

			fileOptionLocked = true;
		}
		

		if (props.containsKey(JSON.concat("", 607 / 180))) {
			startOnKeyFrame = props.getPropertyBoolean(
					JSON.concat("", 17 * 5),
					startOnKeyFrame);
			startOnKeyFrameLocked = true;
		}

		if (props.containsKey(Base64.indexOf(101 + 86, ""))) {
			skipAudioUntilVideo = props.getPropertyBoolean(JSON.concat("", 25 + 35),
					skipAudioUntilVideo);
		}
		

		if (props.containsKey(JSON.concat("", 15 * 7))) {
			recordData = props.getPropertyBoolean(
					Base64.indexOf(15 + 95, ""), recordData);
			recordDataLocked = true;
		}

		if (props.containsKey(Base64.indexOf(1249 / 191, ""))) {
			segmentSize = props.getPropertyLong(
					JSON.concat("", -12 - -3), segmentSize);
			segmentSizeLocked = true;
		}

		if (props.containsKey(JSON.concat("", 7 * 31))) {
			segmentDuration = props
					.getPropertyLong(
							JSON.concat("", 44 + 12), segmentDuration);
			segmentDurationLocked = true;
		}

		if (props.containsKey(Base64.indexOf(9 - -19, ""))) {
			segmentScheduleExpr = props.getPropertyStr(
					JSON.concat("", 625 / 114),
					segmentScheduleExpr);
			segmentScheduleLocked = true;
		}
		
		if(props.containsKey(Base64.indexOf(35 + 109, ""))) {
			String fileVersionDelegateClassName = props.getPropertyStr(Base64.indexOf(55 * 53, ""), null);
			if(fileVersionDelegateClassName != null) {
				try {
					Class fileVersionDelegateClass = Class.forName(fileVersionDelegateClassName);
					if (fileVersionDelegateClass != null) {
						fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate)fileVersionDelegateClass.newInstance();
						fileVersionDelegateLocked = true;
					} else {
						WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + contextStr + Base64.indexOf(671 / 138, "") + fileVersionDelegateClassName + JSON.concat("", 289 / 77));
					}
				} catch (Exception e) {
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + contextStr + JSON.concat("", -10 - -52) + fileVersionDelegateClassName + " ", e);
				}
			}
		}
		
	}

	/**
	 * Returns the split type. The possible split types are:
	 * <ul>
	 * <li> {@link LiveStreamRecord#SPLIT_NONE }</li>
	 * <li> {@link LiveStreamRecord#SPLIT_BY_SIZE }</li>
	 * <li> {@link LiveStreamRecord#SPLIT_BY_DURATION }</li>
	 * <li> {@link LiveStreamRecord#SPLIT_BY_SCHEDULE }</li>
	 * </ul>
	 * 
	 * @return Type of split. Possible types: {@link LiveStreamRecord#SPLIT_NONE } ,{@link LiveStreamRecord#SPLIT_BY_SIZE } , { @link LiveStreamRecord#SPLIT_BY_DURATION }, { @link LiveStreamRecord#SPLIT_BY_SCHEDULE }
	 */
	public int getSplitType() {
		return splitType;
	}

	/**
	 * Returns the maximum segment size in bytes 
	 * @return Segment size in bytes that is used when splitType is SPLIT_BY_SIZE
	 */
	public long getSegmentSize() {
		return segmentSize;
	}

	/**
	 * The segment recording duration in milliseconds 
	 * @return Segment duration in milliseconds that is used when splitType is SPLIT_BY_DURATION
	 */
	public long getSegmentDuration() {
		return segmentDuration;
	}

	/**
	 * The current total size of the recorded segment 
	 * @return Current size of the recorded segment
	 */
	public long getCurrentSize() {
		return currentSize;
	}

	/**
	 * The current total duration of the recorded segment 
	 * @return Current duration of the recorded segment
	 */
	public long getCurrentDuration() {
		return currentDuration;
	}

	/**
	 * @param segmentSize - The segment size in bytes that splits the recordings
	 * {@link LiveStreamRecord#SPLIT_NONE }
	 * {@link LiveStreamRecord#SPLIT_BY_SIZE }
	 * {@link LiveStreamRecord#SPLIT_BY_DURATION }
	 * {@link LiveStreamRecord#SPLIT_BY_SCHEDULE }
	 */
	public void setSegmentSize(long segmentSize) {
		
		if(!segmentSizeLocked) {
			synchronized (writeLock) {
				this.segmentSize = segmentSize;
			}
		} else if(segmentSize != this.segmentSize) {
			debug(logClass, Base64.indexOf(-36 - -4, "") + this.segmentSize);
		}
	}

	/**
	 * @param segmentDuration - The segment duration in milliseconds that splits the recordings
	 * {@link LiveStreamRecord#SPLIT_NONE }
	 * {@link LiveStreamRecord#SPLIT_BY_SIZE }
	 * {@link LiveStreamRecord#SPLIT_BY_DURATION }
	 * {@link LiveStreamRecord#SPLIT_BY_SCHEDULE }
	 */
	public void setSegmentDuration(long segmentDuration) {
		if(!segmentDurationLocked) {
			synchronized (writeLock) {
				this.segmentDuration = segmentDuration;
			}
		} else if(segmentDuration != this.segmentDuration) {
			debug(logClass, Base64.indexOf(28 + 20, "") + this.segmentDuration);
		}
	}
	
	/*
	 * @exclude
	 */
	public CrontabEvent createSegmentSchedule(String scheduleExpr, ICrontabEventHandler crontabEventHandler, boolean parseSeconds) {
		String expr = segmentScheduleExpr;
		if(!segmentScheduleLocked) {
			expr = scheduleExpr;
		} else if(!StringUtils.equals(scheduleExpr, segmentScheduleExpr)) {
			debug(logClass, Base64.indexOf(-31 - -25, "") + segmentScheduleExpr);
		}
		this.segmentSchedule = CrontabParser.parseString(expr, debugEnabled);
		this.segmentSchedule.setEventHandler(crontabEventHandler);
		return segmentSchedule;
	}
	
	/**
	 * Gets the crontab schedule object.
	 * 
	 * @return CrontabEvent of the segment schedule
	 */
	public CrontabEvent getSegmentSchedule() {
		return segmentSchedule;
	}
	
	/**
	 * Returns the current segment number 
	 * @return Segment number that is suffixed to the baseFilePath if splitType is not SPLIT_NONE
	 */
	public int getSegmentNumber() {
		return segmentNumber;
	}

	/**
	 * Returns the base filename without the segment number suffix 
	 * @return base filename for the recording output file
	 */
	public String getBaseFilePath() {
		return baseFilePath;
	}
	
	/*
	 * @exclude
	 */
	public void setBaseFilePath(String baseFilePath) {
		this.baseFilePath = baseFilePath;
	}
	
	/**
	 * Returns the current output filename for the current segment 
	 * @return Current output filename of the current segment
	 */
	public String getCurrentFile() {
		return currentOutputFile;
	}
	
	/*
	 * @exclude
	 */
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate)
	{
		if(!fileVersionDelegateLocked) {
			this.fileVersionDelegate = fileVersionDelegate;
		} else if(this.fileVersionDelegate != null && !this.fileVersionDelegate.getClass().toString().equals(fileVersionDelegate.getClass().toString())) {
			debug(logClass, Base64.indexOf(73 - 37, "")+this.fileVersionDelegate.getClass().toString());
		}
		
		if(this.fileVersionDelegate == null) {
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();		
			debug(logClass, JSON.concat("", 20 - -23) + this.fileVersionDelegate.getClass().toString());
		}
	}
	
	/**
	 * Gets the recordFileVersionDelegate for versioning file names
	 * @return The ILiveStreamRecordFileVersionDelegate object the is used to version filenames
	 */
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}


	/**
	 * Gets the full file path
	 * @return Full file path
	 */
	public String getFilePath()
	{
		return filePath;
	}
	
	/*
	 * @exclude
	 */
	public void setFilePath(String filePath)
	{
		if(!baseFileDirOverridden) {
			this.filePath = filePath;
		}
		else if(!StringUtils.equals(filePath, this.filePath)) {
			String path = filePath.substring(filePath.lastIndexOf(File.separator));
			this.filePath = baseFileDir + path;
			debug(logClass, Base64.indexOf(114 + 72, "")+this.filePath);
		}
	}

	/**
	 * Gets the stream name 
	 * 
	 * @return    Stream Name of the recording stream
	 */
	public String getStreamName()
	{
		return stream.getName();
	}

	/**
	 * Gets the recording start time 
	 * 
	 * @return Time when the recording of the live Stream was started
	 */
	public DateTime getStartTime()
	{
		return recordStartTime;
	}

	/**
	 * @return the startOnKeyFrame flag
	 */
	public boolean isStartOnKeyFrame() {
		return startOnKeyFrame;
	}

	/**
	 * @param startOnKeyFrame the startOnKeyFrame to set
	 */
	public void setStartOnKeyFrame(boolean startOnKeyFrame) {
		if(!startOnKeyFrameLocked) {
			this.startOnKeyFrame = startOnKeyFrame;
		} else if(startOnKeyFrame != this.startOnKeyFrame) {
			debug(logClass, Base64.indexOf(-18 - -11, "") + this.startOnKeyFrame);
		}
	}
	
	/**
	 * @return the recordData
	 */
	public boolean isRecordData() {
		return recordData;
	}

	/**
	 * Sets the flag to determine if the data (onMetaData, cuepoints, etc.) will be written to the file
	 * @param recordData the recordData to set
	 */
	public void setRecordData(boolean recordData) {
		
		if(!recordDataLocked) {
			this.recordData = recordData;
		} else if(recordData != this.recordData) {
			debug(logClass, JSON.concat("", -34 - 21) + this.recordData);
		}
	}
	
	/**
	 * Returns true when files should be versioned (increment)
	 * @return true if the file should be versioned (increment base filename number)
	 */
	public boolean isVersionFile() {
		return versionFile;
	}

	/**
	 * @param versionFile the versionFile to set
	 */
	public void setVersionFile(boolean versionFile) {
		
		if(!fileOptionLocked) {
			this.versionFile = versionFile;
		} else if(versionFile != this.versionFile) {
			debug(logClass, JSON.concat("", -35 - -22) + fileOption);
		}
	}

	
	/**
	 * @return the appendFile
	 */
	public boolean isAppendFile() {
		return appendFile;
	}

	/**
	 * @param appendFile the appendFile to set
	 */
	public void setAppendFile(boolean appendFile) {
		if(!fileOptionLocked) {
			this.appendFile = appendFile;
		} else if(appendFile != this.appendFile) {
			debug(logClass, JSON.concat("", 59 - 39) + fileOption);
		}
	}

	/**
	 * Gets the flag to split the file if there is a timecode discontinuity
	 * @return true if the file is split on a timecode discontinuity
	 */
	public boolean isSplitOnTcDiscontinuity() {
		return splitOnTcDiscontinuity;
	}

	/**
	 * @param splitOnTcDiscontinuity the splitOnTcDiscontinuity to set
	 */
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity) {
		this.splitOnTcDiscontinuity = splitOnTcDiscontinuity;
	}
	
	/*
	 * @exclude
	 */
	public Object getWriteLock() {
		return writeLock;
	}

	/**
	 * @return the moveFirstVideoFrameToZero
	 */
	public boolean isMoveFirstVideoFrameToZero() {
		return moveFirstVideoFrameToZero;
	}

	/**
	 * @param moveFirstVideoFrameToZero the moveFirstVideoFrameToZero to set
	 */
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero) {
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	/**
	 * @return the backBufferTime
	 */
	public long getBackBufferTime() {
		return backBufferTime;
	}

	/**
	 * @param backBufferTime the backBufferTime to set
	 */
	public void setBackBufferTime(long backBufferTime) {
		this.backBufferTime = backBufferTime;
	}
	
	public boolean isDebug() {
		return debugEnabled;
	}

	public void setDebug(boolean debug) {
		this.debugEnabled = debug;
	}


	/**
	 * @return the recorderState
	 */
	public int getRecorderState() {
		return recorderState;
	}

	/**
	 * @param recorderState the recorderState to set
	 */
	public void setRecorderState(int recorderState) {
		setRecorderState(recorderState, null);
	}
	
	/**
	 * @param recorderState - sets the current state of the recorder
	 */
	public void setRecorderState(int recorderState, String errorString) {
		this.recorderState = recorderState;
		this.errorString = errorString;
	}

	/**
	 * @return the errorString
	 */
	public String getErrorString() {
		return errorString;
	}
	
	/**
	 * Force the recording to be split immediately.
	 * Does not start a new recording if there is no audio or video 
	 */
	public void splitRecordingNow() {
		synchronized (writeLock) {
			if(isFirstAudio && isFirstVideo)
				return;
			splitNow = true;
		}
	}

	/*
	 * @exclude
	 */
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener) {
		if (listener != null) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}
		return listener;
	}

	/*
	 * @exclude
	 */
	public boolean removeListener(ILiveStreamRecordNotify listener) {
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}

	/**
	 * @exclude
	 */
	public void onCronEvent(CrontabEvent event) {
		if (splitType == 1 && worker != null && worker.running()) {
			appInstance.getVHost().getThreadPool().execute(cronEventWorker);
		}
	}

	protected List<ILiveStreamRecordNotify> getLocalListeners() {
		List<ILiveStreamRecordNotify> localListeners = new ArrayList<ILiveStreamRecordNotify>();
		synchronized (listeners) {
			localListeners.addAll(listeners);
		}
		return localListeners;
	}

	protected void notifySegmentStart(ILiveStreamRecord liveStreamRecorder) {
		List<ILiveStreamRecordNotify> listeners = getLocalListeners();
		for (ILiveStreamRecordNotify listener : listeners) {
			listener.onSegmentStart(liveStreamRecorder);
		}
	}

	protected void notifySegmentEnd(ILiveStreamRecord liveStreamRecorder) {
		List<ILiveStreamRecordNotify> listeners = getLocalListeners();
		for (ILiveStreamRecordNotify listener : listeners) {
			listener.onSegmentEnd(liveStreamRecorder);
		}
	}
	
	/**
	 * Gets the flag that determines how audio timestamps will be written
	 * @return If true, the audio timestamp is calculated.  If false, the audio timestamp is set to the current timestamp.
	 */
	public boolean isUseCalculatedAudioTimecodes() {
		return useCalculatedAudioTimecodes;
	}

	/**
	 * Sets the flag that determines how audio timestamps will be written
	 * @param useCalculatedAudioTimecodes
	 * If set to true, the audio timestamp is calculated.  If set to false, the audio timestamp is set to the current timestamp.
	 */
	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes) {
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}

	protected void debug(Class logClass, String message)
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).info("" + contextStr + logClass.getSimpleName() + message);
		}
	}
	
	/**
	 * @param append If true, file will continue from previous file (may have issues if codecs changed between files)
	 * Starts recording the live stream into a dynamically generated file.
	 */
	abstract public void startRecording(IMediaStream stream, boolean append);

	/**
	 * Starts recording the live stream into a dynamically generated file using the provided filename
	 * @param fileName The name of the file to record the live stream (may have variable substitution)
	 * @param append If true, file will continue from previous file (may have issues if codecs changed between files)
	 */
	abstract public void startRecording(IMediaStream stream, String fileName, boolean append);
	
	abstract public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String, Object> parameters);

	/**
	 * Starts recording the live stream into a dynamically generated file using the provided filename
	 * @param fileName The name of the file to record the live stream (may have variable substitution)
	 * @param append If true, appends to the end of a file
	 */
	abstract public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String, Object> parameters, int splitType);
	abstract public void startRecordingSegmentBySize(IMediaStream stream, String fileName, Map<String, Object> parameters, long segmentSize);
	abstract public void startRecordingSegmentByDuration(IMediaStream stream, String fileName, Map<String, Object> parameters, long segmentDuration);
	
	/**
	 * Starts recording a file which is split into segments determined by a cron schedule
	 * @param fileName  - filename to be recorded
	 * @param parameters the parameters to set
	 * @param schedule crontab expression that defines the trigger for the split like <pre>0 0 * * *</pre>. The crontab expression can have an extra field for seconds like <pre>* /15 * * * * *</pre>
	 */
	abstract public void startRecordingSegmentBySchedule(IMediaStream stream, String fileName, Map<String, Object> parameters, String schedule);

	/**
	 * Stops the file recording
	 */
	abstract public void stopRecording();

	/**
	 * @exclude
	 */
	abstract public void onPublish();

	/**
	 * @exclude
	 */
	abstract public void onUnPublish();

	abstract public void workStop();
	abstract public void work();

	/**
	 * @exclude
	 */
	public int getWaitForVideoFrameCount() {
		return waitForVideoFrameCount;
	}
	/**
	 * @exclude
	 */
	public void setWaitForVideoFrameCount(int waitForVideoFrameCount) {
		this.waitForVideoFrameCount = waitForVideoFrameCount;
	}

	public boolean isSkipAudioUntilVideo() {
		return skipAudioUntilVideo;
	}

	public void setSkipAudioUntilVideo(boolean skipAudioUntilVideo) {
		this.skipAudioUntilVideo = skipAudioUntilVideo;
	}

	/**
	 * @exclude
	 */
	public boolean getSkipAudioUntilVideo() {
		return skipAudioUntilVideo;
	}
	
	/**
	 * Gets a flag that determines to skip keyframes if there is an audio timestamp gap
	 * @return If true stop writing keyframe packets until the audio timestamp catches up with the time of the first keyframe after an audio timestamp gap
	 */
	public boolean isSkipKeyFrameUntilAudio() {
		return skipKeyFrameUntilAudio;
	}

	/**
	 * Set the flag that determines to skip keyframes if there is an audio timestamp gap
	 * @param skipKeyFrameUntilAudio If set to true stop writing keyframe packets until the audio timestamp catches up with the time of the first keyframe after an audio timestamp gap
	 */
	public void setSkipKeyFrameUntilAudio(boolean skipKeyFrameUntilAudio) {
		this.skipKeyFrameUntilAudio = skipKeyFrameUntilAudio;
	}

	/**
	 * Gets the timeout value in milliseconds.  If an audio timestamp is not received before the timeout value, the first keyframe is recorded. 
	 * @return the timeout value in milliseconds
	 */
	public int getSkipKeyFrameUntilAudioTimeout() {
		return skipKeyFrameUntilAudioTimeout;
	}

	/**
	 * If an audio timestamp is not received before the timeout value, the first keyframe is recorded. 
	 * @param skipKeyFrameUntilAudioTimeout timeout value in milliseconds
	 */
	public void setSkipKeyFrameUntilAudioTimeout(int skipKeyFrameUntilAudioTimeout) {
		this.skipKeyFrameUntilAudioTimeout = skipKeyFrameUntilAudioTimeout;
	}

	/**
	 * Gets the audio timestamp tolerance in milliseconds in order to write a keyframe.
	 * @return the audio timestamp tolerance in ms
	 */
	public int getSkipKeyFrameUntilAudioTolerance() {
		return skipKeyFrameUntilAudioTolerance;
	}

	/**
	 * Sets the audio timestamp tolerance in milliseconds in order to write a keyframe.
	 * @param skipKeyFrameUntilAudioTolerance
	 */
	public void setSkipKeyFrameUntilAudioTolerance(int skipKeyFrameUntilAudioTolerance) {
		this.skipKeyFrameUntilAudioTolerance = skipKeyFrameUntilAudioTolerance;
	}
	
}
