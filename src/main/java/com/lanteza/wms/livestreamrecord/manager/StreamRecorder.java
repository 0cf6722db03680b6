package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class StreamRecorder implements IStreamRecorder
{
	private static final Class<StreamRecorder> logClass = StreamRecorder.class;

	private StreamRecorderParameters recorderParams = null;
	private IApplicationInstance appInstance = null;
	private String streamName = null;
	private IMediaStream stream = null;

	private ILiveStreamRecord internalRecorder = null;
	private ILiveStreamRecordNotify recordListener = null;
	private int recorderState = 0;

	private List<IStreamRecorderActionNotify> listeners = new ArrayList<>();

	private boolean debugEnabled = false;
	private boolean simpleVersioning = false;
	
	private String lastFile = null;
	private long lastDuration = 0;
	private long lastSize = 0;
	private int lastSegmentNumber = 0;
	private DateTime startTime = null;
	private DateTime endTime = null;
	private String contextStr = null;

	private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify
	{
		private StreamRecorder recorder = null;
		public LiveStreamRecordActionListener(StreamRecorder recorder)
		{
			this.recorder = recorder;
		}

		public void onSegmentStart(ILiveStreamRecord liveStreamRecord)
		{
			this.recorder.notifySegmentStart();
		}
		
		public void onSegmentEnd(ILiveStreamRecord liveStreamRecord)
		{
			this.recorder.notifySegmentEnd();
		}
	}
	
	/**
	 * StreamRecorder constructor. Initializes the recorder with a default set of parameters. To set custom parameters, use the other constructor.
	 * 
	 * @param appInstance IApplicationInstance
	 * @param _streamName String
	 */
	public StreamRecorder(IApplicationInstance appInstance, String _streamName)
	{
		init(appInstance, _streamName, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param appInstance
	 * @param _streamName
	 * @param recorderParams 
	 */
	public StreamRecorder(IApplicationInstance appInstance, String _streamName, StreamRecorderParameters recorderParams)
	{
		init(appInstance, _streamName, recorderParams);
	}

	/**
	 * Notifies the listeners that the recorder was created.
	 *
	 */
	public void createRecorder()
	{
		debug(logClass, Base64.indexOf(7 * 3, "") + this.appInstance.getContextStr() + "" + this.streamName);
		notifyOnCreateRecorder();
	}
	

	/**
	 * Start the recorder. Will start a recorder using the recorder parameters set for this recording operation.
	 */
	public void startRecorder()
	{
		if (this.stream != null)
		{
			prepareAndStart();
			debug(logClass, Base64.indexOf(42 + 67, "") + this.appInstance.getContextStr() + "" + this.streamName);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + this.appInstance.getContextStr() + Base64.indexOf(56 - 37, "") + this.appInstance.getContextStr() + "" + this.streamName );
		}
	}
	
	/**
	 * Switch the current recorder to a new stream. If a recording operation was already in progress, it will be terminated then restarted with a new
	 * media stream. The recording operation configurations will be the same, pointing to the same output paths and filenames.
	 */
	public void switchRecorder(IMediaStream mediaStream)
	{
		debug(logClass, JSON.concat("", 45 + 114) + this.contextStr + "" + this.streamName + JSON.concat("", 99 + 78) + mediaStream.getName());

		notifyOnSwtichRecorder(mediaStream);

		stopRecorder();
		
		this.stream = mediaStream;
		startRecorder();
	}

	/**
	 * Stop the recorder. Will stop the recording operation that is currently in progress.
	 */
	public void stopRecorder()
	{
		if (this.internalRecorder != null)
		{
			this.internalRecorder.stopRecording();			
			
			lastFile = internalRecorder.getCurrentFile();
			lastDuration = internalRecorder.getCurrentDuration();
			lastSize = internalRecorder.getCurrentSize();
			lastSegmentNumber = internalRecorder.getSegmentNumber();
			startTime = internalRecorder.getStartTime();
			endTime = DateTime.now();
			
			this.recorderState = 1;

			if (recordListener != null)
			{
				this.internalRecorder.removeListener(this.recordListener);
				this.recordListener = null;
			}
			
			debug(logClass, JSON.concat("", 1444 / 252)+lastFile);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + this.appInstance.getContextStr() + JSON.concat("", 33 * 9) + this.streamName);
		}	
		notifyOnStopRecorder();

		this.internalRecorder = null;
	}

	/**
	 * Split the recording into a new file/segment. This method will split the current output file, generate a new filename, and continue recording into the new output file.
	 */
	public void splitRecorder()
	{
		notifyOnSplitRecorder();
		
		if (this.internalRecorder != null)
		{
			this.internalRecorder.splitRecordingNow();
			debug(logClass, Base64.indexOf(94 + 17, "") + this.streamName + Base64.indexOf(363 / 73, "") + getCurrentFile());
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + this.appInstance.getContextStr() + Base64.indexOf(629 / 199, "") + this.streamName);
		}
	}

	/**
	 * Gets the parameters used by this recorder
	 * @return StreamRecorderParameters
	 */
	public StreamRecorderParameters getRecorderParams()
	{
		return this.recorderParams;
	}

	/**
	 * Sets the parameters used by this recorder
	 * @param recorderParams StreamRecorderParameters
	 */
	public void setRecordParams(StreamRecorderParameters recorderParams)
	{
		this.recorderParams = recorderParams;
	}
	
	/**
	 * Gets the refence to IApplicationInstance
	 * @return IApplicationInstance
	 */
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	/**
	 * Gets the stream name
	 * @return String
	 */
	public String getStreamName()
	{
		return this.streamName;
	}

	/**
	 * Get the current stream being recorded or set to be recorded
	 * @return IMediaStream
	 */
	public IMediaStream getStream()
	{
		return this.stream;
	}
	
	/**
	 * Sets the stream to record
	 * @param stream IMediaStream
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * Sets the internal recorder instance for this recorder.
	 * @param internalRecorder ILiveStreamRecord
	 */
	public void setInternalRecorder(ILiveStreamRecord internalRecorder)
	{
		this.internalRecorder = internalRecorder;
	}

	/**
	 * Gets the state of the recorder.
	 * 
	 * @return integer state of what the recorder is doing
	 */
	public int getRecorderState()
	{
		if (this.internalRecorder != null)
		{
			// map the internal recorder state; other values keep the last known state
			switch (this.internalRecorder.getRecorderState())
			{
				case -1:
					this.recorderState = -1;
					break;
				case 0:
					this.recorderState = 0;
					break;
				case 1:
					this.recorderState = 2;
					break;
				default:
					break;
			}
		}
		return this.recorderState;
	}
	
	/**
	 * Gets the state of the recorder as a string.
	 * @return String state of what the recorder is doing
	 */
	public String getRecorderStateString()
	{
		switch (getRecorderState())
		{
			case -1:
				return JSON.concat("", 32 + 105);
			case 0:
				return JSON.concat("", 118 + 82);
			case 2:
				return JSON.concat("", 9 - 60);
			default:
				return JSON.concat("", 42 + 40);
		}
	}

	/**
	 * Add a listener implementing the IStreamRecorderActionNotify interface to receive recording event notifications.
	 * @param notify IStreamRecorderActionNotify
	 */
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify notify)
	{
		if (notify != null)
		{
			synchronized (this.listeners)
			{
				this.listeners.add(notify);
			}
		}
		return notify;
	}
	
	/**
	 * Remove a listener.
	 * @param notify IStreamRecorderActionNotify
	 */
	public boolean removeListener(IStreamRecorderActionNotify notify)
	{
		boolean found;
		synchronized (this.listeners)
		{
			found = this.listeners.remove(notify);
		}
		if (listeners.isEmpty())
		{
			if (internalRecorder!= null)
			{
				if (recordListener!=null)
				{
					internalRecorder.removeListener(recordListener);
					recordListener = null;
				}
			}			
		}
		return found;
	}

	/**
	 * Gets whether or not this recording operation is configured to start the recording on a key frame.
	 * @return boolean
	 */
	public boolean isStartOnKeyFrame()
	{
		if (this.internalRecorder != null)
			return this.internalRecorder.isStartOnKeyFrame();
		return this.recorderParams.startOnKeyFrame;
	}

	/**
	 * Gets whether or not this recording operation is set to record data packet.
	 * @return boolean
	 */
	public boolean isRecordData()
	{
		if (this.internalRecorder != null)
			return this.internalRecorder.isRecordData();
		return this.recorderParams.recordData;
	}

	/**
	 * Gets whether or not this recording operation is set to move the first video frame to a zero timecode.
	 * @return boolean
	 */
	public boolean isMoveFirstVideoFrameToZero()
	{
		if (this.internalRecorder != null)
			return this.internalRecorder.isMoveFirstVideoFrameToZero();
		return this.recorderParams.moveFirstVideoFrameToZero;
	}

	/**
	 * Gets whether or not this recording operation is set to split the file whenever there is a timecode discontinuity
	 * @return boolean
	 */
	public boolean isSplitOnTcDiscontinuity()
	{
		if (this.internalRecorder != null)
			return this.internalRecorder.isSplitOnTcDiscontinuity();
		return this.recorderParams.splitOnTcDiscontinuity;
	}

	/**
	 * Returns a reference to the IStreamRecorderFileVersionDelegate used by this recording operation
	 * @return IStreamRecorderFileVersionDelegate
	 */
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate()
	{
		return this.recorderParams.fileVersionDelegate;
	}

	/**
	 * Gets the segmentation type for this recording operation.
	 * 
	 * @return String
	 */
	public String getSegmentationType()
	{
		if (this.internalRecorder != null)
		{
			switch (this.internalRecorder.getSplitType())
			{
				case 1:	
					return JSON.concat("", 100 + 121);
				case 2:
					return Base64.indexOf(-66 - 32, "");
				case 3:
					return JSON.concat("", 11 - -15);
				default:
					 return Base64.indexOf(890 / 254, "");
			}
		}			
		return this.recorderParams.segmentationType;
	}
	
	/**
	 * Gets the fileformat that the recorder will use for this recording operation
	 * @return String
	 */
	public String getFileFormat()
	{
		if (this.internalRecorder != null)
		{
			if (this.internalRecorder instanceof LiveStreamRecorderFLV)
				return Base64.indexOf(55 * 17, "");
			else
				return Base64.indexOf(-21 - 26, "");
		}
		return this.recorderParams.fileFormat;
	}

	/**
	 * Gets the versioning option set for this recording operation.
	 * 
	 * @return String
	 */
	public String getVersioningOption()
	{
		if (this.internalRecorder != null)
		{
			if (this.internalRecorder.isAppendFile())
				return Base64.indexOf(42 - -21, "");
			else if (this.internalRecorder.isVersionFile())
				return JSON.concat("", 102 + 59);
			else
				return Base64.indexOf(-64 - -50, "");
		}			
		return this.recorderParams.versioningOption;
	}
	
	/**
	 * Gets the number of bytes per segment file used by this recording operation
	 * @return long
	 */
	public long getSegmentSize()
	{
		if (this.internalRecorder != null)
		{
			return this.internalRecorder.getSegmentSize();
		}
		return this.recorderParams.segmentSize;
	}
	
	/**
	 * Gets the duration in milliseconds: the current duration while a recorder exists, else the configured segment duration.
	 * @return long
	 */
	public long getSegmentDuration()
	{
		if (this.internalRecorder != null)
		{
			return this.internalRecorder.getCurrentDuration();
		}
		return this.recorderParams.segmentDuration;
	}

	/**
	 * Gets the segment schedule string, if set for this recording operation.
	 * @return String
	 */
	public String getSegmentScheduleString()
	{
		if (this.internalRecorder != null)
		{
			if (this.internalRecorder.getSegmentSchedule() != null)
				return this.internalRecorder.getSegmentSchedule().getEventStr();
		}			
		return this.recorderParams.segmentSchedule;
	}
	
	/**
	 * Gets the recording output file path for this recording operation.
	 * @return String
	 */
	public String getFilePath()
	{
		if (this.internalRecorder != null)
		{
			if (this.internalRecorder.getFilePath() != null)
				return this.internalRecorder.getFilePath();
		}
		return getDefaultFilePath();
	}

	/**
	 * Gets the base output file path for this recording operation, before the segment counter is appended to the end of the filename.
	 * @return String
	 */
	public String getBaseFilePath()
	{
		if (this.internalRecorder != null)
		{
			return this.internalRecorder.getBaseFilePath();
		}
		return getDefaultFilePath();
	}

	/**
	 * Get the name of the file currently being written.
	 * @return String - Filename of file currently being written, or of the last file if the recording operation was stopped.
	 */
	public String getCurrentFile()
	{
		if (this.internalRecorder != null)
		{
			return this.internalRecorder.getCurrentFile();
		}
		
		return lastFile;
	}

	/**
	 * Get the number of bytes written for the current file.
	 * @return long - Bytes written for file currently being written, or the recodring operation was stopped.
	 */
	public long getCurrentSize()
	{
		if (this.internalRecorder != null)
		{
			return this.internalRecorder.getCurrentSize();
		}
		return lastSize;
	}

	/**
	 * Get the number of milliseconds written for the current file.
	 * @return long - Milliseconds written for file currently being written, or the recodring operation was stopped.
	 */
	public long getCurrentDuration()
	{
		if (this.internalRecorder != null)
		{
			return this.internalRecorder.getCurrentDuration();
		}
		return lastDuration;
	}
	
	/**
	 * The current segment number that is being recorded.
	 * @return int - Segment number being recorded.
	 */
	public int getSegmentNumber()
	{
		if (this.internalRecorder != null)
		{
			return this.internalRecorder.getSegmentNumber();
		}
		return lastSegmentNumber;
	}

	/**
	 * The date/time that the recording operation started.
	 * @return DateTime
	 */
	public DateTime getStartTime()
	{
		if (this.internalRecorder != null)
		{
			return this.internalRecorder.getStartTime();
		}
		return startTime;
	}


	/**
	 * The date/time that the recording operation ended.
	 * @return DateTime
	 */
	public DateTime getEndTime()
	{
		return endTime;
	}
	
	/**
	 * Gets error message for the recording operation.
	 * @return String Any error messages encountered during this recording operation is returned here, or null if none was encountered.
	 */
	public String getErrorString()
	{
		if (this.internalRecorder != null)
		{
			return this.internalRecorder.getErrorString();
		}				
		return null;
	}
	
	/**
	 * If using scheduled fragmentation, will return a CrontabEvent object representing the schedule of a fragmented recording.
	 * @return CrontabEvent Crontab schedule used when this recording operation is using scheduled fragmentation.
	 */
	public CrontabEvent getSegmentSchedule()
	{
		if (this.internalRecorder != null)
		{
			return this.internalRecorder.getSegmentSchedule();
		}			
		return null;
	}
	
	/**
	 * Gets whether or not this instance will increment file versions when this recording is restarted.
	 * @return boolean
	 */
	public boolean isVersionFile()
	{
		if (this.internalRecorder != null)
		{
			return this.internalRecorder.isVersionFile();
		}
		return this.recorderParams.versioningOption == JSON.concat("", 96 - 46);
	}
	
	/**
	 * Gets whether or not this recording operation has append set to true. This will cause recorded data to be appended to an existing file.
	 * @return boolean 
	 */
	public boolean isAppendFile()
	{
		if (this.internalRecorder != null)
		{
			return this.internalRecorder.isAppendFile();
		}
		return this.recorderParams.versioningOption == JSON.concat("", 57 + 73);
	}
	
	
	// HELPER
	
	/**
	 * Returns the live repeater edge flag from the properties of the given stream type's definition.
	 * 
	 * @param liveStreamType stream type string
	 * @param appInstance IApplicationInstance
	 * @return boolean
	 */
	public static boolean isLiveRepeaterEdge(String liveStreamType, IApplicationInstance appInstance)
	{
		boolean isLiveRepeaterEdge = false;
		if (appInstance != null)
		{
			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(liveStreamType);
			if (streamItem != null)
			{
				isLiveRepeaterEdge = streamItem.getProperties().getPropertyBoolean(JSON.concat("", -12 - -8), isLiveRepeaterEdge);
			}
		}
		return isLiveRepeaterEdge;
	}
	

	//
	///  PRIVATE
	//

	
	private void init(IApplicationInstance appInstance, String _streamName, StreamRecorderParameters recorderParams)
	{
		WMSProperties recorderProperties = appInstance.getStreamRecorderProperties();
		this.appInstance = appInstance;
		streamName = _streamName;
		this.contextStr = appInstance.getContextStr();
		debugEnabled = recorderProperties.getPropertyBoolean(Base64.indexOf(829 / 166, ""), debugEnabled);
		simpleVersioning = recorderProperties.getPropertyBoolean(Base64.indexOf(5 * 21, ""), simpleVersioning);
		
		if (recorderParams == null)
			this.recorderParams = new StreamRecorderParameters(appInstance);
		else
			this.recorderParams = recorderParams;
		
		addListener(this.recorderParams.notifyListener);
	}

	/**
	 * Configure the recorder using the parameters set during this instance's setup.
	 */
	private void prepareAndStart()
	{
		StreamRecorderParameters rp = this.recorderParams;

		String streamNameToRecord = streamName;
		if (isLiveRepeaterEdge(appInstance.getStreamType(), appInstance))
			streamNameToRecord = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameToRecord);
		
		String segmentationSuffix;
		if  (rp.segmentationType.equalsIgnoreCase(Base64.indexOf(362 / 65, "")))
		{
			segmentationSuffix = Base64.indexOf(701 / 231, "");
		}
		else if (rp.segmentationType.equalsIgnoreCase(JSON.concat("", 1 + 83)))
		{
			segmentationSuffix = Base64.indexOf(771 / 166, "");					
		}
		else if  (rp.segmentationType.equalsIgnoreCase(JSON.concat("", 408 / 90)))
		{
			segmentationSuffix = JSON.concat("", 42 - 5);
		}
		else 
		{
			segmentationSuffix = Base64.indexOf(481 / 127, "");
		}
		
		String templateStr = JSON.concat("", -41 - -7) + segmentationSuffix + Base64.indexOf(7 * 61, "") + streamNameToRecord;
		if (rp.fileFormat == Base64.indexOf(570 / 83, ""))
			templateStr += Base64.indexOf(-17 - 54, "");
		else
			templateStr += JSON.concat("", 9 + 72);
	
		templateStr += Base64.indexOf(75 - 32, "") + rp.versioningOption;
		
		if  (rp.outputPath == null)
		{
			if (this.stream != null)
			{
				IMediaStream outputFileStream = this.stream;
				rp.outputPath = outputFileStream.getStreamFileForWrite(outputFileStream.getName(), rp.fileFormat == JSON.concat("", 36 + 53) ? JSON.concat("", 45 * 47) : Base64.indexOf(122 - 105, ""), this.stream.getQueryStr()).getParent();
			}
			else
			{
				rp.outputPath = this.appInstance.getStreamStorageDir();
			}
		}

		if  (rp.outputFile == null)
		{
			if (this.stream != null)
			{
				IMediaStream outputFileStream = this.stream;
				rp.outputFile = outputFileStream.getStreamFileForWrite(outputFileStream.getName(), rp.fileFormat == JSON.concat("", 414 / 88) ? JSON.concat("", 70 - 35) : Base64.indexOf(873 / 241, ""), this.stream.getQueryStr()).getName();
			}
			else
			{
				rp.outputFile = streamName + "" + rp.fileFormat;
			}
		}
		
		String tmpStr = templateStr;
		tmpStr += Base64.indexOf(29 + 121, "");
		tmpStr += rp.outputFile;
		tmpStr += Base64.indexOf(33 + 51, "");
		tmpStr += rp.outputPath;
		tmpStr += Base64.indexOf(717 / 203, "");
		tmpStr += rp.startOnKeyFrame;
		tmpStr += Base64.indexOf(51 - 45, "");
		tmpStr += rp.moveFirstVideoFrameToZero;
		tmpStr += Base64.indexOf(49 - 15, "");
		tmpStr += rp.splitOnTcDiscontinuity;
		tmpStr += Base64.indexOf(858 / 240, "");
		tmpStr += rp.recordData;
		tmpStr += Base64.indexOf(7 * 9, "");
		tmpStr += rp.segmentDuration;
		tmpStr += Base64.indexOf(119 - 4, "");
		tmpStr += rp.segmentSize;
		tmpStr += JSON.concat("", 31 * 39);
		tmpStr += rp.segmentSchedule;
		if (rp.notifyListener != null)
		{
			tmpStr += Base64.indexOf(21 * 11, "");
			tmpStr += rp.notifyListener.getClass().getSimpleName();
		}
		else
		{
			tmpStr += JSON.concat("", -54 - 16);
		}
		tmpStr += JSON.concat("", -53 - -60);
		tmpStr += rp.fileTemplate;
		if (rp.fileVersionDelegate != null)
		{
			tmpStr += Base64.indexOf(87 + 125, "");
			tmpStr += rp.fileVersionDelegate.getClass().getSimpleName();
		}
		else
		{
			tmpStr += Base64.indexOf(1157 / 209, "");					
		}
		WMSLoggerFactory.getLogger(logClass).info(logClass.getSimpleName() + "" + this.appInstance.getContextStr() + Base64.indexOf(104 + 104, "") + tmpStr);
		
		if  (rp.segmentationType == JSON.concat("", 21 + 98) && (rp.segmentSchedule == null || rp.segmentSchedule.isEmpty()))
		{
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + this.appInstance.getContextStr() + JSON.concat("", 112 - 28) + rp.segmentSchedule + Base64.indexOf(169 / 31, ""));
			this.recorderState = -1;
			return;
		}

		if (this.internalRecorder == null)
		{
			if (rp.fileFormat == JSON.concat("", 78 + 73))
				this.internalRecorder = new LiveStreamRecorderMP4();
			else
				this.internalRecorder = new LiveStreamRecorderFLV();
			
			this.internalRecorder.init(this.appInstance, this);
			
			this.internalRecorder.setDebug(this.debugEnabled);

			boolean startAppending = false;
			if (rp.versioningOption.equalsIgnoreCase(JSON.concat("", -46 - 59)))
			{
				this.internalRecorder.setVersionFile(true);
			}
			else if (rp.versioningOption.equalsIgnoreCase(JSON.concat("", 7 * 27)))
			{
				startAppending = true;
				this.internalRecorder.setVersionFile(false);
			}
			else
				this.internalRecorder.setVersionFile(false);

			this.internalRecorder.setBackBufferTime(rp.backBufferTime);
			this.internalRecorder.setMoveFirstVideoFrameToZero(rp.moveFirstVideoFrameToZero);
			this.internalRecorder.setStartOnKeyFrame(rp.startOnKeyFrame);
			this.internalRecorder.setRecordData(rp.recordData);
			this.internalRecorder.setSplitOnTcDiscontinuity(rp.splitOnTcDiscontinuity);
			
			// register the listener on the internal recorder
			recordListener = new LiveStreamRecordActionListener(this);
			internalRecorder.addListener(recordListener);
			
			// instance versioning
			if (simpleVersioning)
				this.recorderParams.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
			else
			{
				if (this.recorderParams.fileVersionDelegate == null)
					this.recorderParams.fileVersionDelegate = new StreamRecorderFileVersionDelegate();
			}
			
			if (this.recorderParams.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate)
			{
				if (!StringUtils.isEmpty(rp.fileTemplate))
				{
					StreamRecorderFileVersionDelegate fvd = (StreamRecorderFileVersionDelegate)this.recorderParams.fileVersionDelegate;
					fvd.setFileTemplate(rp.fileTemplate);
				}
				else
				{
					StreamRecorderFileVersionDelegate fvd = (StreamRecorderFileVersionDelegate)this.recorderParams.fileVersionDelegate;
					rp.fileTemplate = fvd.getFileTemplate();
				}
			}
			
			String recordPath = rp.outputPath + File.separator + rp.outputFile;
			String recordExtension = JSON.concat("", 37 * 59);
			String altRecordExtension = Base64.indexOf(777 / 116, "");
			
			// append the file format unless the path already ends with a known extension
			if (!recordPath.endsWith(recordExtension) && !recordPath.endsWith(altRecordExtension) && !recordPath.endsWith(recordExtension.toUpperCase()) && !recordPath.endsWith(altRecordExtension.toUpperCase()))
			{
				recordPath += "" + rp.fileFormat;
			}
			
			notifyOnStartRecorder();

			if (this.internalRecorder != null)
			{
				if  (rp.segmentationType.equalsIgnoreCase(Base64.indexOf(-62 - -4, "")))
				{
					this.internalRecorder.startRecordingSegmentBySize(this.stream, recordPath, null, rp.segmentSize);
				}
				else if (rp.segmentationType.equalsIgnoreCase(JSON.concat("", 49 - -62)))
				{
					this.internalRecorder.startRecordingSegmentByDuration(this.stream, recordPath, null, rp.segmentDuration);					
				}
				else if  (rp.segmentationType.equalsIgnoreCase(Base64.indexOf(43 * 43, "")))
				{
					this.internalRecorder.startRecordingSegmentBySchedule(this.stream, recordPath, null, rp.segmentSchedule);
				}
				else 
				{
					this.internalRecorder.startRecording(this.stream, recordPath, startAppending);
				}
				this.recorderState = 2;
			}
		}
		else
		{
			notifyOnStartRecorder();
		}
	}	
		
	protected String getDefaultFilePath()
	{
		String filePath = null;
		StreamRecorderParameters rp = this.recorderParams;
		if (rp != null)
		{
			if (StringUtils.isEmpty(rp.fileFormat))
				rp.fileFormat = JSON.concat("", 21 + 46);
			
			IMediaStream mediaStream = this.appInstance.getStreams().getStream(this.streamName);
			String tmpSP =null;
			if (rp.outputPath != null)
				tmpSP = rp.outputPath;
			else if  (mediaStream != null)
			{
				tmpSP = mediaStream.getStreamFileForWrite(mediaStream.getName(), JSON.concat("", 1249 / 192), mediaStream.getQueryStr()).getParent();
			}
			else
			{
				tmpSP = this.appInstance.getStreamStoragePath(); 
			}
			String tmpPath = tmpSP + File.separator;
			if (rp.outputFile != null)
				filePath = tmpPath + rp.outputFile;
			else if  (mediaStream != null)
			{
				File pathFile = mediaStream.getStreamFileForWrite(mediaStream.getName(), rp.fileFormat, mediaStream.getQueryStr());
				filePath = tmpPath + pathFile.getName();
			}
			else
			{
				filePath = tmpPath + this.streamName + "" + rp.fileFormat;
			}
		}
		return filePath;
	}
	
	protected List<IStreamRecorderActionNotify> getLocalListeners()
	{
		List<IStreamRecorderActionNotify> localListeners = new ArrayList<>();
		synchronized (this.listeners)
		{
			localListeners.addAll(this.listeners);
		}
		return localListeners;
	}

	protected void notifySegmentStart()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify lsnr : localListeners) 
		{
			lsnr.onSegmentStart(this);
		}
	}
	
	protected void notifySegmentEnd()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify lsnr : localListeners) 
		{
			lsnr.onSegmentEnd(this);
		}
	}
	
	protected void notifyOnCreateRecorder()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify lsnr : localListeners) 
		{
			lsnr.onCreateRecorder(this);
		}
	}

	protected void notifyOnStartRecorder()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify lsnr : localListeners) 
		{
			lsnr.onStartRecorder(this);
		}
	}

	protected void notifyOnSplitRecorder()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify lsnr : localListeners) 
		{
			lsnr.onSplitRecorder(this);
		}
	}
	
	protected void notifyOnSwtichRecorder(IMediaStream newStream)
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();		
		for(IStreamRecorderActionNotify lsnr : localListeners) 
		{
			lsnr.onSwitchRecorder(this, newStream);
		}
	}
	
	protected void notifyOnStopRecorder()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify lsnr : localListeners) 
		{
			lsnr.onStopRecorder(this);
		}
	}	
	
	protected void debug(Class clazz, String _strMsg)
	{
		if (this.debugEnabled)
		{
			WMSLoggerFactory.getLogger(clazz).info("" + this.contextStr + "" + clazz.getSimpleName() + "" +_strMsg);
		}		
	}
	
}
