package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

/**
 * Records to the base file itself; a file already there is first renamed to a free version name.
 */
public class StreamRecorderSimpleFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	private static final Class<StreamRecorderSimpleFileVersionDelegate> logClass = StreamRecorderSimpleFileVersionDelegate.class;

	@Override
	public String getFilename(IStreamRecorder recorder)
	{
		String outputFile = null;
		try
		{
			// The path returned is always the base file's absolute path, or null if versioning the
			// old file failed.
			File file = new File(recorder.getBaseFilePath());
			if (file.exists())
				FileUtils.versionFile(file);
			outputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("StreamRecorderSimpleFileVersionDelegate.getFilename: ", e);
		}
		return outputFile;
	}
}
