/*
 * Builds the path of a recorder's next output file: the base file path is split into parent, name
 * and extension, the template's tags are replaced, the result is joined to the parent and the base
 * extension appended. With versioning on, numbered names are probed until one does not exist. A
 * template ending in .mp4 or .flv has that suffix dropped so the base extension wins. On an
 * exception the error is logged and the method returns whatever outputFile held, null if the path
 * was not yet built.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Names recorder output files from a template beside the base file. Template tags:
 * ${SourceStreamName} (stream name), ${BaseFileName} (base file name without extension),
 * ${SegmentNumber}, ${RecordingStartTime} and ${SegmentTime} (now). The base file's extension
 * is kept. When the recorder versions files and the name is taken, _0, _1, ... is added.
 */
public class StreamRecorderFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	private static final Class<StreamRecorderFileVersionDelegate> logClass = StreamRecorderFileVersionDelegate.class;

	private static final String STREAM_NAME_TAG = "${SourceStreamName}";
	private static final String BASE_NAME_TAG = "${BaseFileName}";
	private static final String SEGMENT_NUMBER_TAG = "${SegmentNumber}";
	private static final String START_TIME_TAG = "${RecordingStartTime}";
	private static final String SEGMENT_TIME_TAG = "${SegmentTime}";

	private static final String DEFAULT_FILE_TEMPLATE = BASE_NAME_TAG + "_" + START_TIME_TAG + "_" + SEGMENT_NUMBER_TAG;

	/**
	 * zzz gives the time zone's short name; a new SimpleDateFormat is made per call, since
	 * instances of that class are not thread-safe.
	 */
	private static final String DATETIME_LAYOUT = "yyyy-MM-dd-HH.mm.ss.SSS-zzz";

	private String fileTemplate = DEFAULT_FILE_TEMPLATE;

	public void setFileTemplate(String fileTemplate)
	{
		// Null resets to the default template.
		this.fileTemplate = fileTemplate == null ? DEFAULT_FILE_TEMPLATE : fileTemplate;
	}

	public String getFileTemplate()
	{
		return fileTemplate;
	}

	@Override
	public String getFilename(IStreamRecorder recorder)
	{
		String outputFile = null;
		try
		{
			File baseFile = new File(recorder.getBaseFilePath());
			String parentPath = baseFile.getParent();
			String baseName = baseFile.getName();
			String extension = "";
			// For example, "/content/myStream.mp4" gives parent "/content", baseName "myStream"
			// and extension ".mp4"; a name with no dot gets an empty extension.
			int extIndex = baseName.lastIndexOf('.');
			if (extIndex >= 0)
			{
				extension = baseName.substring(extIndex);
				baseName = baseName.substring(0, extIndex);
			}

			String name = fileTemplate;
			// a template that names the format itself keeps the base file's extension instead
			int templateExt = name.lastIndexOf('.');
			if (templateExt >= 0)
			{
				String ext = name.substring(templateExt);
				if (ext.equalsIgnoreCase(".mp4") || ext.equalsIgnoreCase(".flv"))
					name = name.substring(0, templateExt);
			}

			SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_LAYOUT);
			DateTime startTime = recorder.getStartTime();
			// Without a recording start time the current time is used.
			long startMillis = startTime == null ? System.currentTimeMillis() : startTime.getMillis();

			// String.valueOf writes "null" for a missing stream name.
			name = name.replace(STREAM_NAME_TAG, String.valueOf(recorder.getStreamName()));
			name = name.replace(BASE_NAME_TAG, baseName);
			name = name.replace(START_TIME_TAG, dateFormat.format(new Date(startMillis)));
			name = name.replace(SEGMENT_TIME_TAG, dateFormat.format(new Date()));
			name = name.replace(SEGMENT_NUMBER_TAG, Integer.toString(recorder.getSegmentNumber()));

			outputFile = (parentPath == null ? "" : parentPath + File.separator) + name;

			if (recorder.isVersionFile())
			{
				String versionName = outputFile + extension;
				int version = 0;
				// For example, with extension ".mp4" this tries name.mp4, then name_0.mp4,
				// name_1.mp4 and so on, returning the first that does not exist.
				while (new File(versionName).exists())
				{
					versionName = outputFile + "_" + version + extension;
					version++;
				}
				return versionName;
			}

			outputFile = outputFile + extension;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("StreamRecorderFileVersionDelegate.getFilename: ", e);
		}
		return outputFile;
	}
}
