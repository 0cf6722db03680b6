/*
 * Holds the property names a stream recorder is configured with, the string values some of those
 * properties take, and integer recorder states paired with display strings. Values are grouped
 * under the property they belong to.
 */
package com.lanteza.wms.livestreamrecord.manager;

public interface IStreamRecorderConstants
{
	public static final String PROPERTY_DEBUG_ENABLE = "streamRecorderDebugEnable";
	public static final String PROPERTY_USE_SIMPLE_FILE_VERSION_NAMING = "streamRecorderUseSimpleFileVersionNaming";
	
	/**
	 * Takes one of the four segment values below: no splitting, or splitting on a schedule, a size
	 * or a duration.
	 */
	public static final String PROPERTY_SEGMENTATION_TYPE = "streamRecorderSegmentationType";
	public static final String SEGMENT_NONE = "none";
	public static final String SEGMENT_BY_SCHEDULE = "schedule";
	public static final String SEGMENT_BY_SIZE = "size";
	public static final String SEGMENT_BY_DURATION = "duration";

	public static final String PROPERTY_FILE_FORMAT = "streamRecorderFileFormat";
	public static final String FORMAT_FLV = "";
	public static final String FORMAT_MP4 = "";

	/**
	 * Chooses what happens when the output file already exists: write a new version, append to it,
	 * or overwrite it.
	 */
	public final static String PROPERTY_VERSIONING_OPTION = "streamRecorderVersioningOption";
	public final static String VERSION_FILE = "version";
	public final static String APPEND_FILE = "append";
	public final static String OVERWRITE_FILE = "overwrite";

	public static final String PROPERTY_START_ON_KEYFRAME = "streamRecorderStartOnKeyFrame";
	public static final String PROPERTY_RECORD_DATA = "streamRecorderRecordData";
	public static final String PROPERTY_MOVE_FIRST_VIDEO_FRAME_TO_ZERO = "streamRecorderMoveFirstVideoFrameToZero";
	public static final String PROPERTY_SPLIT_ON_TC_DISCONTINUITY = "streamRecorderSplitOnTcDiscontinuity";
	public static final String PROPERTY_SEGMENT_SIZE = "streamRecorderSegmentSize";
	public static final String PROPERTY_SEGMENT_DURATION = "streamRecorderSegmentDuration";
	public static final String PROPERTY_SEGMENT_SCHEDULE = "streamRecorderSegmentSchedule";
	public static final String PROPERTY_OUTPUT_PATH = "streamRecorderOutputPath";
	public static final String PROPERTY_OUTPUT_FILE = "streamRecorderOutputFile";
	public static final String PROPERTY_BACK_BUFFER_TIME = "streamRecorderBackBufferTime";
	public static final String PROPERTY_NOTIFY_LISTENER = "streamRecorderNotifyListener";
	
	/**
	 * A delegate and a template are two separate properties for controlling version file names.
	 */
	public static final String PROPERTY_FILE_VERSION_DELEGATE = "streamRecorderFileVersionDelegate";
	public static final String PROPERTY_FILE_VERSION_TEMPLATE = "streamRecorderFileVersionTemplate";

	/**
	 * States run from pending (0) through waiting (1) to recording (2), and error is the negative
	 * value -1. Each code has a matching display string below with the same name plus _STRING.
	 */
	public final static int RECORDER_STATE_ERROR = -1;
	public final static int RECORDER_STATE_PENDING = 0;
	public final static int RECORDER_STATE_WAITING = 1;
	public final static int RECORDER_STATE_RECORDING = 2;
	
	public final static String RECORDER_STATE_ERROR_STRING = "Recorder Error";
	public final static String RECORDER_STATE_PENDING_STRING = "Pending";
	public final static String RECORDER_STATE_WAITING_STRING = "Waiting for Stream";
	public final static String RECORDER_STATE_RECORDING_STRING = "Recording";
	
}
