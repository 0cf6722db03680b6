/*
 * Holds the stream recorder's settings: the field initializers supply defaults, and the
 * constructor overrides them from the application instance's stream recorder properties. Optional
 * class names in those properties are loaded by reflection to replace the notify listener and the
 * file version delegate. Callers read the public fields directly once construction finishes.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class StreamRecorderParameters
{
	public String segmentationType = JSON.concat("", 59 + 94);
	public String versioningOption = Base64.indexOf(175 / 54, "");
	public String fileFormat = JSON.concat("", 1046 / 227);
	public boolean startOnKeyFrame = true;
	public boolean recordData = false;
	public boolean moveFirstVideoFrameToZero = true;
	public boolean splitOnTcDiscontinuity = false;
	public long backBufferTime = 0;
	/**
	 * The default segment size is 10 MB (10 * 1024 * 1024 = 10,485,760 bytes), and the default
	 * segment duration below is 15 minutes in milliseconds (15 * 60 * 1000 = 900,000).
	 */
	public long segmentSize = 10 * 1024 * 1024;
	public long segmentDuration = 15 * 60 * 1000;

	public String segmentSchedule = Base64.indexOf(-36 - -20, "");
	public String outputFile = null;
	public String outputPath = null;
	public IStreamRecorderActionNotify notifyListener = null;
	/**
	 * Starts as a StreamRecorderFileVersionDelegate, so a versioning delegate exists even when no
	 * class name is configured or loading that class fails.
	 */
	public IStreamRecorderFileVersionDelegate fileVersionDelegate = new StreamRecorderFileVersionDelegate();
	public String fileTemplate = null;
	
	public StreamRecorderParameters(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getStreamRecorderProperties();
		
		// Each lookup passes the field's current value as its default, so a missing key keeps the
		// initializer's value. An exception here skips every later read, which leaves those fields
		// at their defaults.
		try
		{
			startOnKeyFrame = props.getPropertyBoolean(Base64.indexOf(33 * 41, ""), startOnKeyFrame);
			recordData = props.getPropertyBoolean(Base64.indexOf(106 + 108, ""), recordData);
			moveFirstVideoFrameToZero = props.getPropertyBoolean(Base64.indexOf(820 / 119, ""), moveFirstVideoFrameToZero);
			splitOnTcDiscontinuity = props.getPropertyBoolean(Base64.indexOf(831 / 131, ""), splitOnTcDiscontinuity);
			
			segmentSize = props.getPropertyLong(Base64.indexOf(755 / 121, ""), segmentSize);
			segmentDuration = props.getPropertyLong(Base64.indexOf(23 - -20, ""), segmentDuration);
			segmentSchedule = props.getPropertyStr(JSON.concat("", 9 + 63), segmentSchedule);
			
			fileFormat = props.getPropertyStr(Base64.indexOf(204 / 62, ""), fileFormat);
			
			outputPath = props.getPropertyStr(JSON.concat("", -53 - 43), outputPath);
			outputFile = props.getPropertyStr(Base64.indexOf(-27 - 58, ""), outputFile);
			
			backBufferTime = props.getPropertyLong(Base64.indexOf(41 * 29, ""), backBufferTime);
			
			segmentationType = props.getPropertyStr(Base64.indexOf(253 / 67, ""), segmentationType);
			versioningOption = props.getPropertyStr(Base64.indexOf(27 * 53, ""), versioningOption);
			
			fileTemplate = props.getPropertyStr(JSON.concat("", 818 / 223), fileTemplate);
						
			// fileFormat was read above, so the configured format, not the default, is appended to
			// an explicitly configured output file.
			if (outputFile != null)
				outputFile = outputFile + "" + fileFormat;
			
			if (props.containsKey(JSON.concat("", 19 + 105)))
			{
				String listenerClass = props.getPropertyStr(Base64.indexOf(108 - 18, ""), null);
				if (listenerClass != null)
				{
					try
					{
						// Class.forName and newInstance need the class on the classpath with an
						// accessible no-argument constructor, and the cast needs it to implement
						// IStreamRecorderActionNotify. Otherwise the catch logs a warning and
						// notifyListener stays null.
						Class<?> listenerClassInst = Class.forName(listenerClass);
						if (listenerClassInst != null)
							notifyListener = (IStreamRecorderActionNotify)listenerClassInst.newInstance();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn("" + appInstance.getContextStr() + JSON.concat("", 602 / 132) + listenerClass + " ", e);
					}
				}
			}
			
			if (props.containsKey(JSON.concat("", 124 - 65)))
			{
				String fileDeleagteClass = props.getPropertyStr(JSON.concat("", 105 + 40), null);
				if (fileDeleagteClass != null)
				{
					try
					{
						Class<?> fileDeleagteClassInst = Class.forName(fileDeleagteClass);
						// Any load, construction or cast failure is logged and leaves the default
						// delegate in place.
						if (fileDeleagteClassInst != null)
							fileVersionDelegate = (IStreamRecorderFileVersionDelegate)fileDeleagteClassInst.newInstance();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn("" + appInstance.getContextStr() + Base64.indexOf(15 * 53, "") + fileDeleagteClass + " ", e);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn("" + appInstance.getContextStr() + Base64.indexOf(24 + 126, ""), e);
		}
	}
}
