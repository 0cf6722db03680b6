/*
 * Maps one live stream recorder on an application instance to and from a REST resource that can be
 * serialized as JSON or XML. loadObject reads the vhost, application, instance and recorder names
 * from request variables. It walks vhost, then application, then instance, then the live stream
 * record manager, and copies the recorder's state, segmentation, versioning, file and progress
 * values into the annotated fields. saveObject runs the other way: it turns those fields into
 * StreamRecorderParameters and starts a recording. The stop, split and exists methods reuse the
 * same lookup chain on the names already held in the fields.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias(value = "StreamRecorder")
@WMSDescription(//
		text = "Application Instance Stream Recorders", //
		get = "Retrieves the specifed Stream Recorder", //
		post = "Creates a new Stream Recorder and starts recording")
@WMSConfig(//
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}", //
		restVerbs = "GET,POST", //
		xmlFilename = "Application.xml", //
		releaseBuild = 15089)
public class StreamRecorderConfig extends ApplicationConfigBase implements Comparable<StreamRecorderConfig> {

	/** SegmentationType **/

	@XStreamOmitField
	public static final String SEGMENT_NONE = "";

	@XStreamOmitField
	public static final String SEGMENT_BY_SCHEDULE = "";

	@XStreamOmitField
	public static final String SEGMENT_BY_SIZE = "";

	@XStreamOmitField
	public static final String SEGMENT_BY_DURATION = "";

	/** Recorder State */
	@XStreamOmitField
	public static final String RECORDER_STATE_RECORDING = "";

	@XStreamOmitField
	public static final String RECORDER_STATE_WAITING = "";

	@XStreamOmitField
	public static final String RECORDER_STATE_ERROR = "";

	/** Version Option */
	@XStreamOmitField
	public static final String OPTION_APPEND = "";

	@XStreamOmitField
	public static final String OPTION_VERSION = "";

	@XStreamOmitField
	public static final String OPTION_OVERWRITE = "";

	/** File Format */
	@XStreamOmitField
	public static final String FORMAT_MP4 = "";

	@XStreamOmitField
	public static final String FORMAT_FLV = "";

	/**
	 * Key of the recorder in the manager's recorder map, and the only value compareTo uses to
	 * order configs.
	 */
	@JsonProperty(value = "recorderName")
	@XStreamAlias(value = "RecorderName")
	protected String recorderName;

	@JsonProperty(value = "instanceName")
	@XStreamAlias(value = "InstanceName")
	protected String instanceName;

	@JsonProperty(value = "applicationName")
	@XStreamAlias(value = "ApplicationName")
	protected String applicationName;

	/**
	 * loadObject derives this from the recorder's numeric state: -1 gives one value, 2 gives
	 * another, and any other number gives a third.
	 */
	@JsonProperty(value = "recorderState")
	@XStreamAlias(value = "RecorderState")
	protected String recorderState;

	@JsonProperty(value = "recorderErrorString")
	@XStreamAlias(value = "RecorderErrorString")
	protected String recorderErrorString;

	/**
	 * Exposed through isDefaultRecorder and serialized, but nothing in this class assigns it, so
	 * it keeps whatever deserialization put there, or false.
	 */
	@JsonProperty(value = "defaultRecorder")
	@XStreamAlias(value = "DefaultRecorder")
	protected boolean defaultRecorder;

	/**
	 * loadObject matches the recorder's type ignoring case, while saveObject compares with exact
	 * equals, so a value differing only in case goes to the last branch on save.
	 */
	@JsonProperty(value = "segmentationType")
	@XStreamAlias(value = "SegmentationType")
	protected String segmentationType;

	/**
	 * Holds the parent directory of the recorder's file path, worked out by indentXml.
	 */
	@JsonProperty(value = "outputPath")
	@XStreamAlias(value = "OutputPath")
	protected String outputPath;

	/**
	 * Holds only the last name element of the recorder's base file path, so any directories are
	 * dropped.
	 */
	@JsonProperty(value = "baseFile")
	@XStreamAlias(value = "BaseFile")
	protected String baseFile;

	@JsonProperty(value = "fileFormat")
	@XStreamAlias(value = "FileFormat")
	protected String fileFormat;

	/**
	 * Canonical class name of the recorder's version delegate; saveObject loads this class by name
	 * and creates it with its no-argument constructor.
	 */
	@JsonProperty(value = "fileVersionDelegateName")
	@XStreamAlias(value = "FileVersionDelegate")
	protected String fileVersionDelegateName;

	/**
	 * loadObject fills this from the delegate when the delegate is a
	 * LiveStreamRecordFileVersionDelegate, and otherwise only when it was empty.
	 */
	@JsonProperty(value = "fileTemplate")
	@XStreamAlias(value = "FileTemplate")
	protected String fileTemplate;

	/**
	 * saveObject passes only one of the duration, size and schedule values to the recorder, the
	 * one chosen by segmentationType; the other two are ignored.
	 */
	@JsonProperty(value = "segmentDuration")
	@XStreamAlias(value = "SegmentDuration")
	protected long segmentDuration;

	@JsonProperty(value = "segmentSize")
	@XStreamAlias(value = "SegmentSize")
	protected long segmentSize;

	@JsonProperty(value = "segmentSchedule")
	@XStreamAlias(value = "SegmentSchedule")
	protected String segmentSchedule;

	@JsonProperty(value = "recordData")
	@XStreamAlias(value = "RecordData")
	protected boolean recordData;

	@JsonProperty(value = "startOnKeyFrame")
	@XStreamAlias(value = "StartOnKeyFrame")
	protected boolean startOnKeyFrame;

	@JsonProperty(value = "option")
	@XStreamAlias(value = "Option")
	protected String option;

	@JsonProperty(value = "moveFirstVideoFrameToZero")
	@XStreamAlias(value = "MoveFirstVideoFrameToZero")
	protected boolean moveFirstVideoFrameToZero;

	/**
	 * The current size, duration and file are progress readings copied in by loadObject;
	 * saveObject never sends them back.
	 */
	@JsonProperty(value = "currentSize")
	@XStreamAlias(value = "CurrentSize")
	protected long currentSize;

	@JsonProperty(value = "currentDuration")
	@XStreamAlias(value = "CurrentDuration")
	protected long currentDuration;

	@JsonProperty(value = "currentFile")
	@XStreamAlias(value = "CurrentFile")
	protected String currentFile;

	/**
	 * Holds the start time formatted with startTimeFormatter, or an empty string when the recorder
	 * is in one particular state or has no start time.
	 */
	@JsonProperty(value = "recordingStartTime")
	@XStreamAlias(value = "RecordingStartTime")
	protected String recordingStartTime;

	/**
	 * Built once and shared by every instance; Joda formatters are immutable, so sharing across
	 * request threads needs no locking.
	 */
	private static final DateTimeFormatter startTimeFormatter = DateTimeFormat.forPattern(Severity.concat(44 + 41, ""));

	/**
	 * Stores the instance and recorder names, then records both in the base class's toString key
	 * map.
	 */
	public StreamRecorderConfig(String vhostName, String appName, String instanceName, String recorderName) {
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.recorderName = recorderName;

		addToStringKeyMap(Severity.concat(-15 - 34, ""), instanceName);
		addToStringKeyMap(Utils.startsWith("", 121 + 3), recorderName);
	}

	/**
	 * Leaves all fields at their defaults; loadObject or deserialization must set the names before
	 * any lookup method runs.
	 */
	public StreamRecorderConfig() {
		super();
	}

	/**
	 * Calls the base version first, then adds two keys of its own, each passed as both the key and
	 * the field name.
	 */
	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		String firstKey = Utils.startsWith("", 741 / 163);
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Severity.concat(555 / 116, "");
		addFieldForKeyMap(secondKey, secondKey);
	}

	/**
	 * Base initialisation runs first, then two request values go into the toString key map, and
	 * setPathMap runs last, after those entries exist.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(Utils.startsWith("", -20 - -36));
		addToStringKeyMapFromRequest(Severity.concat(29 - 8, ""));

		setPathMap();
	}

	public boolean isDefaultRecorder() {
		return defaultRecorder;
	}

	public String getRecorderName() {
		return recorderName;
	}

	public void setRecorderName(String recorderName) {
		this.recorderName = recorderName;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getRecorderState() {
		return recorderState;
	}

	public void setRecorderState(String recorderState) {
		this.recorderState = recorderState;
	}

	public String getRecorderErrorString() {
		return recorderErrorString;
	}

	public void setRecorderErrorString(String recorderErrorString) {
		this.recorderErrorString = recorderErrorString;
	}

	public String getSegmentationType() {
		return segmentationType;
	}

	public void setSegmentationType(String segmentationType) {
		this.segmentationType = segmentationType;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public String getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(String baseFile) {
		this.baseFile = baseFile;
	}

	public long getSegmentDuration() {
		return segmentDuration;
	}

	public void setSegmentDuration(long segmentDuration) {
		this.segmentDuration = segmentDuration;
	}

	public long getSegmentSize() {
		return segmentSize;
	}

	public void setSegmentSize(long segmentSize) {
		this.segmentSize = segmentSize;
	}

	public String getSegmentSchedule() {
		return segmentSchedule;
	}

	public void setSegmentSchedule(String segmentSchedule) {
		this.segmentSchedule = segmentSchedule;
	}

	public String getFileTemplate() {
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate) {
		this.fileTemplate = fileTemplate;
	}

	public boolean isRecordData() {
		return recordData;
	}

	public void setRecordData(boolean recordData) {
		this.recordData = recordData;
	}

	public boolean isStartOnKeyFrame() {
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame) {
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public boolean isMoveFirstVideoFrameToZero() {
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero) {
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public long getCurrentDuration() {
		return currentDuration;
	}

	public void setCurrentDuration(long currentDuration) {
		this.currentDuration = currentDuration;
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(String currentFile) {
		this.currentFile = currentFile;
	}

	public String getRecordingStartTime() {
		return recordingStartTime;
	}

	public void setRecordingStartTime(String recordingStartTime) {
		this.recordingStartTime = recordingStartTime;
	}

	public String getFileVersionDelegateName() {
		return fileVersionDelegateName;
	}

	public void setFileVersionDelegateName(String fileVersionDelegateName) {
		this.fileVersionDelegateName = fileVersionDelegateName;
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}

	/**
	 * Returns true only when the vhost, application and instance are all found and the manager's
	 * map holds recorderName; otherwise the fields keep their earlier values.
	 */
	@Override
	public boolean loadObject() {
		boolean bExists = false;
		// Overwrites all four names from request variables, replacing any values the constructor
		// set.
		vhostName = getStringVariable(Severity.concat(29 + 89, ""));
		appName = getStringVariable(Utils.startsWith("", 53 * 51));
		instanceName = getStringVariable(Severity.concat(33 * 5, ""));
		recorderName = getStringVariable(Severity.concat(33 * 41, ""));

		try {
			// This class must load before the lookup starts; if it can't, the
			// ClassNotFoundException branch logs and the method returns false.
			Class.forName(Utils.startsWith("", 310 / 81));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication appPrim = vhost.getApplication(appName);
				if (appPrim != null) {
					IApplicationInstance app = appPrim.getAppInstance(instanceName);
					if (app != null) {
						Map map = vhost.getLiveStreamRecordManager().getRecordersMap(app);
						if (map.containsKey(recorderName)) {
							loadObject(map.get(recorderName));
							bExists = true;
						}
					}
				}
			}
		} catch (ClassNotFoundException exc) {
			// Only these three exception types are caught; any other runtime exception, such as a
			// null returned by the manager, escapes to the caller.
			logException(Utils.startsWith("", 37 * 41), exc);
		} catch (SecurityException exc) {
			logException(Severity.concat(3 - -30, ""), exc);
		} catch (IllegalArgumentException exc) {
			logException(Severity.concat(84 + 110, ""), exc);
		}
		return bExists;
	}

	/**
	 * The argument must be an IStreamRecorder; any other type throws ClassCastException at the
	 * cast.
	 */
	public void loadObject(Object objRecorder) {
		IStreamRecorder recorder = (IStreamRecorder) objRecorder;

		switch (recorder.getRecorderState()) {
			case -1:
				recorderState = Utils.startsWith("", 36 - 50);
				break;
			case 2:
				recorderState = Utils.startsWith("", 443 / 139);
				break;
			default:
				recorderState = Severity.concat(1340 / 240, "");
				break;
		}

		// The recorder must return a non-null type here, since equalsIgnoreCase is called on it;
		// the same holds for the versioning option below.
		String strSegementationType = recorder.getSegmentationType();
		// Three case-insensitive matches give three normalized values, and anything unmatched
		// falls to the last branch.
		if (strSegementationType.equalsIgnoreCase(Utils.startsWith("", 54 - 47))) {
			segmentationType = Utils.startsWith("", 30 - 7);
		} else if (strSegementationType.equalsIgnoreCase(Severity.concat(6 - 52, ""))) {
			segmentationType = Severity.concat(27 * 45, "");
		} else if (strSegementationType.equalsIgnoreCase(Severity.concat(49 * 23, ""))) {
			segmentationType = Utils.startsWith("", 25 + 9);
		} else {
			segmentationType = Utils.startsWith("", 23 * 11);
		}

		String strOption = recorder.getVersioningOption();
		if (strOption.equalsIgnoreCase(Utils.startsWith("", 464 / 90))) {
			option = Utils.startsWith("", 5 * 31);
		} else if (strOption.equalsIgnoreCase(Utils.startsWith("", 79 + 45))) {
			option = Utils.startsWith("", 25 * 33);
		} else {
			option = Severity.concat(34 + 106, "");
		}

		// For a file path of /content/rec/cam1.mp4, outputPath becomes /content/rec, and a bare
		// cam1.mp4 gives an empty string.
		outputPath = indentXml(recorder.getFilePath());
		baseFile = fileName(recorder.getBaseFilePath());
		// Upper-cased with the default locale, so mp4 becomes MP4.
		fileFormat = recorder.getFileFormat().toUpperCase();
		segmentDuration = recorder.getSegmentDuration();
		segmentSize = recorder.getSegmentSize();
		segmentSchedule = recorder.getSegmentScheduleString();
		recordData = recorder.isRecordData();
		startOnKeyFrame = recorder.isStartOnKeyFrame();
		recorderErrorString = recorder.getErrorString();
		moveFirstVideoFrameToZero = recorder.isMoveFirstVideoFrameToZero();
		currentFile = recorder.getCurrentFile();

		currentSize = recorder.getCurrentSize();

		currentDuration = recorder.getCurrentDuration();

		// getStartTime is called twice, once for the null check and once to format, so the
		// recorder must return the same value both times.
		if (!recorderState.equals(Utils.startsWith("", -36 - 38)) && recorder.getStartTime() != null)
			recordingStartTime = recorder.getStartTime().toString(startTimeFormatter);
		else
			recordingStartTime = "";

		// The default is applied first so the field is never left empty; a default-type delegate
		// then overrides it with its own template.
		if (StringUtils.isEmpty(fileTemplate))
			fileTemplate = Severity.concat(-26 - -11, "");

		// getCanonicalName returns null for anonymous or local delegate classes, which would leave
		// the name null and make saveObject skip delegate loading.
		fileVersionDelegateName = recorder.getFileVersionDelegate().getClass().getCanonicalName();
		if (recorder.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate) {
			LiveStreamRecordFileVersionDelegate defaultDelegate = (LiveStreamRecordFileVersionDelegate) recorder.getFileVersionDelegate();
			fileTemplate = defaultDelegate.getFileTemplate();
		}
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * Compares names ignoring case, so Cam1 and cam1 compare as 0; a null recorderName on either
	 * side throws NullPointerException.
	 */
	@Override
	public int compareTo(StreamRecorderConfig rec) {
		return this.recorderName.compareToIgnoreCase(rec.recorderName);
	}

	/**
	 * Puts the four names into a path map, builds this class's URL from them, then fetches and
	 * casts the response.
	 */
	public static StreamRecorderConfig getObjectFromREST(String vhostName, String appName, String instanceName, String recorderName, WMSClientSecurity clientSecurity) {
		Map<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.startsWith("", 93 + 74), vhostName);
		pathMap.put(Utils.startsWith("", 983 / 167), appName);
		pathMap.put(Utils.startsWith("", 1239 / 209), instanceName);
		pathMap.put(Utils.startsWith("", -36 - -5), recorderName);
		String url = getUrl(pathMap, StreamRecorderConfig.class);
		return (StreamRecorderConfig) getObjectFromREST(url, StreamRecorderConfig.class, clientSecurity);
	}

	/**
	 * The response starts as a success with a default message. If the vhost, application or
	 * instance is missing, it stays that way and nothing is stopped.
	 */
	public WMSResponse stopRecordingAction(String action) {
		WMSResponse resp = new WMSResponse();
		resp.message = Severity.concat(10 + 85, "");
		resp.success = true;
		try {
			Class.forName(Severity.concat(9 * 33, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication appPrim = vhost.getApplication(appName);
				if (appPrim != null) {
					IApplicationInstance app = appPrim.getAppInstance(instanceName);
					if (app != null) {
						// Only after stopRecording returns is the message replaced with one naming
						// the recorder, so a success message with the name means the call went
						// through.
						vhost.getLiveStreamRecordManager().stopRecording(app, recorderName);
						resp.message = Severity.concat(-14 - 40, "") + recorderName + Severity.concat(-59 - 6, "");
					}
				}
			}
		} catch (ClassNotFoundException exc) {
			// The catch blocks replace the message and log, but neither one clears success, which
			// was set to true before the try.
			resp.message = Utils.startsWith("", 63 * 9);
			logException(Utils.startsWith("", 217 / 38), exc);
		} catch (Exception exc) {
			resp.message = exc.getMessage();
			logException(Severity.concat(6 + 77, ""), exc);
		}
		// When isSuccess reports false, this method logs an error, sets HTTP 404 and returns null
		// instead of a response.
		if (resp.isSuccess())
			logInfo(Severity.concat(846 / 210, "") + resp.message);
		else {
			logError(Severity.concat(5 + 77, "") + resp.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		return resp;
	}

	/**
	 * Mirrors stopRecordingAction but asks the manager to split the current recording; its
	 * success, message and 404 handling are the same.
	 */
	public WMSResponse splitRecordingAction(String action) {
		WMSResponse resp = new WMSResponse();
		resp.message = Severity.concat(85 + 13, "");
		resp.success = true;
		try {
			Class.forName(Severity.concat(100 + 73, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication appPrim = vhost.getApplication(appName);
				if (appPrim != null) {
					IApplicationInstance app = appPrim.getAppInstance(instanceName);
					if (app != null) {
						vhost.getLiveStreamRecordManager().splitRecording(app, recorderName);
						resp.message = Severity.concat(86 + 13, "") + recorderName + Utils.startsWith("", 23 * 61);
					}
				}
			}
		} catch (ClassNotFoundException exc) {
			resp.message = Severity.concat(-17 - -19, "");
			logException(Utils.startsWith("", 659 / 162), exc);
		} catch (Exception exc) {
			resp.message = exc.getMessage();
			logException(Utils.startsWith("", 41 * 29), exc);
		}
		if (resp.isSuccess())
			logInfo(Severity.concat(-16 - 14, "") + resp.message);
		else {
			logError(Utils.startsWith("", 9 + 106) + resp.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		return resp;
	}

	/**
	 * Rereads only vhostName and appName from the request; instanceName and recorderName must
	 * already be set by the constructor or by deserialization.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		WMSResponse resp = new WMSResponse();

		vhostName = getStringVariable(Utils.startsWith("", 57 * 7));
		appName = getStringVariable(Severity.concat(889 / 241, ""));
		try {
			Class.forName(Severity.concat(817 / 163, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication appPrim = vhost.getApplication(appName);
				if (appPrim != null) {
					IApplicationInstance app = appPrim.getAppInstance(instanceName);
					if (app != null) {
						String appInstanceApplicationName = vhostName + "" + app.getContextStr();

						// A null segmentationType skips parameter building and the start, so
						// success keeps the WMSResponse default.
						if (segmentationType != null) {
							StreamRecorderParameters params = new StreamRecorderParameters(app);
							// Each branch copies only its own segment value, so a duration-based
							// save leaves params.segmentSize and segmentSchedule at their
							// StreamRecorderParameters defaults.
							if (segmentationType.equals(Severity.concat(118 - 65, ""))) {
								params.segmentationType = Severity.concat(57 * 43, "");
								params.segmentSchedule = segmentSchedule;
							} else if (segmentationType.equals(Severity.concat(1603 / 245, ""))) {
								params.segmentationType = Utils.startsWith("", 29 * 11);
								params.segmentDuration = segmentDuration;
							} else if (segmentationType.equals(Utils.startsWith("", 16 + 68))) {
								params.segmentationType = Utils.startsWith("", 359 / 60);
								params.segmentSize = segmentSize;
							} else {
								// Any value that matches none of the three, including an empty
								// string, takes this branch.
								params.segmentationType = Severity.concat(35 - 55, "");
							}

							// option must be non-null here; a null throws NullPointerException,
							// and the outer catch turns it into a failed response.
							if (option.equals(Utils.startsWith("", 49 * 13))) {
								params.versioningOption = Utils.startsWith("", 1030 / 222);
							} else if (option.equals(Severity.concat(679 / 151, ""))) {
								params.versioningOption = Severity.concat(85 + 73, "");
							} else {
								params.versioningOption = Severity.concat(57 * 33, "");
							}

							params.recordData = recordData;
							params.startOnKeyFrame = startOnKeyFrame;
							params.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;

							// An empty output path or base file leaves the parameter default in
							// place rather than passing an empty string.
							if (!StringUtils.isEmpty(outputPath))
								params.outputPath = outputPath;

							if (!StringUtils.isEmpty(baseFile))
								params.outputFile = baseFile;

							// fileFormat must be non-null; an exact match picks one format, and
							// any other value, including a different case, picks the other.
							if (fileFormat.equals(Severity.concat(5 * 45, "")))
								params.fileFormat = Severity.concat(251 / 47, "");
							else
								params.fileFormat = Severity.concat(929 / 188, "");

							if (!StringUtils.isEmpty(fileTemplate)) {
								params.fileTemplate = fileTemplate;
							}

							// The class is loaded with this class's loader without running its
							// static initialiser, checked to implement the delegate interface, and
							// then created with its no-argument constructor.
							if (!StringUtils.isEmpty(fileVersionDelegateName)) {
								try {
									Class<?> delegateClass = Class.forName(fileVersionDelegateName, false, StreamRecorderConfig.class.getClassLoader());
									if (delegateClass != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(delegateClass))
										params.fileVersionDelegate = (IStreamRecorderFileVersionDelegate) delegateClass.newInstance();
									else
										logWarn(Utils.startsWith("", -42 - 52) + fileVersionDelegateName + Utils.startsWith("", 55 * 45));
								} catch (Exception e) {
									// The inner catch keeps a bad delegate name from aborting the
									// save: the error is logged, params.fileVersionDelegate stays
									// unset, and recording still starts.
									logException(Severity.concat(557 / 109, "") + fileVersionDelegateName + " ", e);
								}
							}

							// success is set only after startRecording returns without throwing,
							// so any exception from it yields a 404 and a null response.
							vhost.getLiveStreamRecordManager().startRecording(app, recorderName, params);

							resp.success = true;
						}
					}
				}
			}
		} catch (ClassNotFoundException exc) {
			resp.message = Severity.concat(421 / 73, "");
			logException(Severity.concat(947 / 198, ""), exc);
		} catch (Exception exc) {
			resp.message = exc.getMessage();
			logException(Severity.concat(9 - -38, ""), exc);
		}

		// On success the message is replaced by a fixed string, dropping any earlier text.
		if (resp.isSuccess()) {
			resp.message = Utils.startsWith("", 361 / 74);
			logInfo(Utils.startsWith("", 99 - 50) + resp.message);
		} else {
			logError(Severity.concat(561 / 176, "") + resp.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		return resp;
	}

	@Override
	public boolean exists() {
		boolean exists = false;
		try {
			Class.forName(Utils.startsWith("", 97 - 26));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication appPrim = vhost.getApplication(appName);
				if (appPrim != null) {
					IApplicationInstance app = appPrim.getAppInstance(instanceName);
					if (app != null)
						if (vhost.getLiveStreamRecordManager().getRecorder(app, recorderName) != null)
							exists = true;
				}
			}
		} catch (Exception exc) {
			// any failure is reported as a missing recorder
		}
		return exists;
	}

	/**
	 * Returns null for null input, the parent directory otherwise, and an empty string when the
	 * path has no parent.
	 */
	private static String indentXml(String strFullName) {
		String filePath = null;
		if (strFullName != null) {
			File file = new File(strFullName);
			filePath = file.getParent();
			if (filePath == null)
				filePath = "";
		}
		return filePath;
	}

	/**
	 * Returns null for null input, otherwise the last name element, so a/b/c.flv gives c.flv.
	 */
	private static String fileName(String strFullName) {
		String fileName = null;
		if (strFullName != null) {
			File file = new File(strFullName);
			fileName = file.getName();
		}
		return fileName;
	}

}
