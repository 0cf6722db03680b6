/*
 * Resolves a recording's file name by passing its base path to FileUtils.versionFile and returning
 * that path in absolute form.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

@Deprecated
public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate {
	private static final Class<LiveStreamRecordSimpleFileVersionDelegate> logClass = LiveStreamRecordSimpleFileVersionDelegate.class;
	
	@Override
	public String getFilename(ILiveStreamRecord streamRecord) {
		return createFileName(streamRecord.getBaseFilePath());
	}
	
	protected String createFileName(String baseFilePath) {
		String outputFile = null;
		Object versionedFile = null;
		
		try {
			File file = new File(baseFilePath);
			FileUtils.versionFile(file);
			outputFile = file.getAbsolutePath();
		} catch (Exception e) {
			// Any exception is logged as an error and null is returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(49 * 49, ""), e);
		}
		return outputFile;
	}
}
