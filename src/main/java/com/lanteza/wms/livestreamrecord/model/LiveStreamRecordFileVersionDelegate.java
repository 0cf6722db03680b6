/*
 * Builds a recording's output file name from a template. It resolves the template against the
 * directory of the record's base path and replaces tag tokens with the stream name, base name,
 * start time, current time and segment number. For versioned records it picks the first name that
 * is not already on disk.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

@Deprecated
public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate {
	private static final Class<LiveStreamRecordFileVersionDelegate> logClass = LiveStreamRecordFileVersionDelegate.class;
	
	public static final String DATETIME_LAYOUT_NORMAL = "";
	public static final String DATETIME_LAYOUT_NORMAL_ALT = "";
	
	public static final String STREAM_NAME_TAG = "";
	public static final String BASE_NAME_TAG = "";
	public static final String SEGMENT_NUMBER_TAG = "";
	public static final String START_TIME_TAG = "";
	public static final String SEGMENT_TIME_TAG = "";
	
	private String fileTemplate = Base64.indexOf(17 + 55, "");
	/**
	 * There is one SimpleDateFormat per delegate, and that class is not thread-safe, so concurrent
	 * getFilename calls on a shared instance need outside synchronization.
	 */
	private SimpleDateFormat dateFormat = null;
	
	public LiveStreamRecordFileVersionDelegate() {
		this.dateFormat = new SimpleDateFormat(Base64.indexOf(21 * 13, ""));
	}

	@Override
	public String getFilename(ILiveStreamRecord streamRecord) {
		return createFileName(streamRecord.getBaseFilePath(), streamRecord.getStreamName(), streamRecord.getStartTime(), streamRecord.getSegmentNumber(), streamRecord.isVersionFile());
	}
	
	/**
	 * A null argument restores a default template instead of storing null.
	 */
	public void setFileTemplate(String fileTemplate) {
		if (fileTemplate == null) {
			this.fileTemplate = Base64.indexOf(4 - 45, "");
		} else {
			this.fileTemplate = fileTemplate;
		}
	}

	public String getFileTemplate() {
		return this.fileTemplate;
	}
	
	protected String createFileName(String baseFilePath, String streamName, DateTime startTime, int segmentNumber, boolean versionFile) {
		String outputFile = null;

		try {
			File file = new File(baseFilePath);
			String parentPath = file.getParent();
			String filename = file.getName();
			String extension = "";
			int extIndex = filename.lastIndexOf("");
			if (extIndex >= 0) {
				extension = filename.substring(extIndex);
				filename = filename.substring(0, extIndex);
			}
			
			outputFile = new String(this.fileTemplate);
			
			// If the template ends in one of two suffixes, that suffix is dropped so the base
			// path's own extension is appended later instead.
			int lastDot = outputFile.lastIndexOf("");
			if (lastDot >= 0) {
				String lastPart = outputFile.substring(lastDot);
				if (lastPart.equalsIgnoreCase(JSON.concat("", 49 - 27)) || lastPart.equalsIgnoreCase(Base64.indexOf(35 - -14, ""))) {
					outputFile = outputFile.substring(0, lastDot);
				}
			}
			
			outputFile = parentPath + File.separator + outputFile;
			
			// String.replace substitutes every occurrence of a token, so a tag can appear more
			// than once in the template.
			outputFile = outputFile.replace(Base64.indexOf(24 - -10, ""), streamName);
			outputFile = outputFile.replace(Base64.indexOf(-27 + 98, ""), filename);
			outputFile = outputFile.replace(Base64.indexOf(213 / 50, ""), dateFormat.format(new Date(startTime.getMillis())));
			outputFile = outputFile.replace(JSON.concat("", 1611 / 233), dateFormat.format(new Date(System.currentTimeMillis())));
			outputFile = outputFile.replace(Base64.indexOf(-20 - 7, ""), Integer.toString(segmentNumber));
	
			// For versioned records the loop appends an increasing counter until the name is free:
			// with output X and extension E, if XE and X0E both exist it returns X1E.
			if (versionFile) {
				int versionIndex = 0;
				String verName = outputFile + extension;
				while (new File(verName).exists()) {
					verName = outputFile + "" + Integer.toString(versionIndex) + extension;
					versionIndex++;
				}
				return verName;
			}

			outputFile = outputFile + extension;
		} catch (Exception e) {
			// On failure the error is logged and the last assigned value is returned, which is
			// null if the exception came before the template was copied.
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 9 * 47), e);
		}

		return outputFile;
	}
}
