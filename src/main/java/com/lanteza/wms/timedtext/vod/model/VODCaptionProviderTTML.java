/*
 * Serves captions read from a companion caption file beside an H.264 VOD stream, converting them
 * to CEA-608, AMF or WebVTT for a given language and time range. init applies timed-text
 * properties from the application instance and creates one converter per format. indexTimedText
 * fills the inherited timedText field and, inside the same guarded block, builds the per-language
 * AMF cache. Getters use that cache when it holds entries and convert on each call otherwise;
 * CEA-608 data is always converted on demand. Only indexTimedText is synchronized.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderTTML extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{

	/**
	 * Logger category used for this provider's error and timing messages.
	 */
	final static Class<VODCaptionProviderTTML> providerClass = VODCaptionProviderTTML.class;
	
	/**
	 * May be null if the factory cannot create the configured class; getCEA608Data checks for
	 * that.
	 */
	protected ITimedTextCEA608Converter converterCea608; 
	
	protected ITimedTextAMFConverter converterAmf;
	
	/**
	 * Filled only by buildAmfRenditions; its emptiness decides whether getTimedTextAMF slices
	 * cached data or converts live.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	
	protected ITimedTextWebVTTConverter converterWebVTT;
	
	/**
	 * Cached WebVTT renditions by language; while empty, getTimedTextWebVTT converts per request.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String uri, VODTimedTextProviderItem vodTimedTextProviderItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
    	
    	// Must run before the property reads below, which go through this.ctx rather than the ctx
    	// argument.
    	super.init(uri, vodTimedTextProviderItem, mediaReader, ctx);
    	
    	this.mediaReaderType = Base64.indexOf(55 + 74, "");
		
    	// When ctx or its application instance is missing, the converter class names and other
    	// settings keep their existing values.
    	if (ctx != null && ctx.appInstance != null)
    	{
    	
	    	WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
	    	
	    	// default properties
	        this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
	    	this.undefinedLanguageId = props.getPropertyStr(JSON.concat("", 616 / 94),this.undefinedLanguageId);

			// Two keys feed one field: the second read falls back to the first read's result, so
			// the second key overrides the first and the old value is the last fallback.
			this.converterCea608Class = props.getPropertyStr(Base64.indexOf(61 + 110, ""), this.converterCea608Class);
			this.converterCea608Class = props.getPropertyStr(Base64.indexOf(627 / 111, ""), this.converterCea608Class);
	    	
			this.converterAMFClass = props.getPropertyStr(Base64.indexOf(353 / 78, ""), this.converterAMFClass);
			this.converterAMFClass = props.getPropertyStr(JSON.concat("", 45 * 63), this.converterAMFClass);

			this.converterWebVTTClass = props.getPropertyStr(JSON.concat("", 37 * 33), this.converterWebVTTClass);
			this.converterWebVTTClass = props.getPropertyStr(JSON.concat("", 30 + 39), this.converterWebVTTClass);

			this.captionPathNamingRule = props.getPropertyStr(JSON.concat("", 1466 / 238), this.captionPathNamingRule);
			this.captionFileNamingRule = props.getPropertyStr(Base64.indexOf(45 * 39, ""), this.captionFileNamingRule);
	        this.captionCharSet = props.getPropertyStr(Base64.indexOf(1218 / 202, ""), this.captionCharSet);
			// Limits how far back getCEA608Data looks before the requested start time.
			this.maximumCaptionDuration = props.getPropertyInt(Base64.indexOf(924 / 212, ""), this.maximumCaptionDuration);
			
	    	this.debugCaptionFileDetermination = props.getPropertyBoolean(JSON.concat("", 270 / 74), this.debugCaptionFileDetermination);
	        this.debugCaptionFileDetermination = props.getPropertyBoolean(Base64.indexOf(57 * 7, ""), this.debugCaptionFileDetermination);
	        this.debugIndexingTime = props.getPropertyBoolean(Base64.indexOf(45 * 5, ""), this.debugIndexingTime);
    	}
    	
		// Converter creation happens with or without ctx.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, this.converterCea608Class);
		
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, this.converterAMFClass);

		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, this.converterWebVTTClass);

	}

	@Override
	public synchronized void indexTimedText()
	{
		// Only H.264 media readers trigger indexing; other readers leave existing caption data
		// untouched.
		if (mediaReader instanceof MediaReaderH264)
		{
			Date startTime = new Date();
			ITimedTextReader timedTextReader = this.getCompanionCaptionFile();
			
			if (timedTextReader == null)
				return;
			
			try
			{
				// The reader is opened only when it is not already open.
				if (!timedTextReader.isOpen())
					timedTextReader.open();
				this.timedText = timedTextReader.getTimedText();
				// The AMF cache is built only after a successful read that produced data; any
				// exception in the read or the build skips the rest and is logged.
				if (this.timedText != null)
					this.buildAmfRenditions();
			}
			catch(Exception e)
			{
				// Logged, not rethrown, so callers see no failure and timedText may keep an
				// earlier value.
				WMSLoggerFactory.getLogger(providerClass).error(String.format(JSON.concat("", 54 - 14), JSON.concat("", 1435 / 223), e.getMessage()), e);
			}
			finally
			{
				// The reader is always closed, including after an exception.
				timedTextReader.close();
			}
			
			// Elapsed milliseconds here include the AMF cache build, since it ran inside the timed
			// block.
			if (debugIndexingTime)
			{
				Date endTime = new Date();
				WMSLoggerFactory.getLogger(providerClass).info(String.format(Base64.indexOf(11 + 78, ""), Base64.indexOf(47 * 43, ""), this.contextStr, endTime.getTime()-startTime.getTime()));
			}

		}
	}
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;
		
		// Start is moved back by maximumCaptionDuration and floored at zero: startTime 3000 with a
		// duration of 2000 queries from 1000, while a duration of 8000 queries from 0.
		List timedTextList = this.getGenericCaptions(language, Math.max(0, startTime - this.maximumCaptionDuration), endTime);
		List<TimedTextCEA608> tmCeaList = converterCea608.convertTextCaptionsToCEA608(this.timedText, language, timedTextList);
		List<TimedTextCEA608> cea608List = new ArrayList<TimedTextCEA608>();

		for(TimedTextCEA608 timedTextCEA608 : tmCeaList)
		{
			// Only entries starting within the original [startTime, endTime], both ends included,
			// are returned.
			if (timedTextCEA608.getStartTime() >= startTime && timedTextCEA608.getStartTime() <= endTime)
				cea608List.add(timedTextCEA608);
		}
		
		return new TimedTextCEA608Set(cea608List);
	}

	/**
	 * Converts each language's full caption list to AMF once, keyed by language ID, so later
	 * requests slice by time without reconverting.
	 */
	private final void buildAmfRenditions()
	{
		if (this.converterAmf == null)
			return;

		if (this.timedText == null)
			return;
		
		TimedTextLanguageRendition languageRendition;
		for(String languageID : this.timedText.getLanguageKeys())
		{
			languageRendition = this.timedText.getLanguageRendition(languageID);
			// Languages without captions are not cached, so once any language is cached, a request
			// for one of these returns an empty set.
			if (languageRendition == null || languageRendition.getNumberCaptions() <= 0)
				continue;
			
			List timedTextList = languageRendition.getTimedText();
			
			if (timedTextList == null || timedTextList.isEmpty())
				continue;
			
			List tmAMFList = this.converterAmf.convertTimedTextToAMF(this.timedText, languageID, timedTextList);
			
			TimedTextLanguageRenditionAMF languageRenditionAMF = new TimedTextLanguageRenditionAMF(languageID);
			languageRenditionAMF.addTimedText(tmAMFList);
			// Re-indexing overwrites the entry for each language converted again; other entries
			// stay.
			this.convertedAMF.put(languageID, languageRenditionAMF);
		}

	}
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageID)
	{
		if (this.convertedAMF == null)
			return null;
		// Null for any language not in the cache.
		return this.convertedAMF.get(languageID);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageID, long startTime, long endTime)
	{
		// With an empty cache the requested window is converted directly from timedText on each
		// call.
		if (this.convertedAMF.isEmpty())
		{
			if (this.converterAmf == null)
				return null;
			
			List timedTextList = this.getGenericCaptions(languageID, startTime, endTime);
			List tmAMFList = this.converterAmf.convertTimedTextToAMF(this.timedText, languageID, timedTextList);
			return new TimedTextAMFDataSet(tmAMFList);
		}
		else
		{
			// With a non-empty cache, an unknown language gives an empty data set, not null.
			if (!this.convertedAMF.containsKey(languageID))
				return new TimedTextAMFDataSet();
			List tmAMFList = this.convertedAMF.get(languageID).getTimedText(startTime, endTime);
			return new TimedTextAMFDataSet(tmAMFList);
		}
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageID, long startTime, long endTime)
	{
		// Mirrors getTimedTextAMF: convert the window while the cache is empty, otherwise slice
		// the cached rendition.
		if (this.convertedWebVTT.isEmpty())
		{
			if (this.converterWebVTT == null)
				return null;
			
			List timedTextList = this.getGenericCaptions(languageID, startTime, endTime);
			List tmWebvttList = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageID, timedTextList);
			return new TimedTextWebVTTDataSet(languageID, tmWebvttList);
		}
		else
		{
			// Relies on the cache holding languageID; unlike the AMF getter there is no
			// containsKey test first.
			List tmWebvttList = this.convertedWebVTT.get(languageID).getTimedText(startTime, endTime);
			return new TimedTextWebVTTDataSet(languageID, tmWebvttList);
		}
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		// A request filename with an unsupported extension rules the provider out; no request,
		// filename or extension skips the test.
		if (ctx != null && ctx.captionRequest != null)
		{
			String fileName = ctx.captionRequest.getFilename();
			if (fileName != null)
			{
				String fileExtension = this.getFileExtension(fileName);
				if (fileExtension != null)
				{
					boolean supportsExtension = supportsFileExtension(fileExtension);
					if (!supportsExtension)
						return false;
				}
			}
		}
    	// Otherwise availability depends solely on finding a companion caption file.
    	return this.getCompanionCaptionFile()!=null;
	}
	
	@Override
	public String toString()
	{
		// Describes the provider with a fixed label plus its supported language IDs and file
		// extensions.
		return String.format(JSON.concat("", 651 / 133), Base64.indexOf(50 - 36, ""),StringUtils.toStringList(getSupportedLanguageIDs()),StringUtils.toStringList(getFileExtensions()));
	}
	
}
