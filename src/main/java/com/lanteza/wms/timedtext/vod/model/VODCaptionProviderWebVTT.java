/*
 * Serves captions for an on-demand stream from a companion caption file, in CEA-608, AMF and
 * WebVTT forms. init reads caption settings from the application's timed-text properties and then
 * builds one converter per format through its factory. indexTimedText opens the caption file,
 * stores its timed text in the shared timedText field, and then converts every language to AMF in
 * advance. The query methods select captions by language and time range from that shared timed
 * text, or from a per-language cache, and pass them to the matching converter. init must run
 * before indexTimedText, and indexTimedText must run before the query methods have anything to
 * return.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class VODCaptionProviderWebVTT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<VODCaptionProviderWebVTT> loggerClass = VODCaptionProviderWebVTT.class;

	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Holds AMF renditions keyed by language id and is filled only by convertCaptionsToAMF. When
	 * it is empty, getTimedTextAMF converts captions on each request instead.
	 */
	protected Map<String,TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String,TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * Holds WebVTT renditions keyed by language; getTimedTextWebVTT uses its emptiness to choose
	 * between this cache and on-demand conversion.
	 */
	protected Map<String,TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String,TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String appName, VODTimedTextProviderItem timedTextProviderItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// super.init runs first because the property reads below go through this.ctx, which relies
		// on the base class having stored the context.
		super.init(appName, timedTextProviderItem, mediaReader, ctx);
		mediaReaderType = Base64.indexOf(33 * 31, "");
		// Without an application instance, the inherited defaults stay in place, and the
		// converters are still built from the default class names.
		if (ctx!=null && ctx.appInstance!=null)
		{
			WMSProperties properties = this.ctx.appInstance.getTimedTextProperties();
			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			undefinedLanguageId = properties.getPropertyStr(JSON.concat("", 79 + 74), undefinedLanguageId);
			converterCea608Class = properties.getPropertyStr(JSON.concat("", 2 + 4), converterCea608Class);
			// Each pair of reads targets the same field and passes the current value as the
			// default, so when both keys are set the second one wins.
			converterCea608Class = properties.getPropertyStr(Base64.indexOf(1530 / 224, ""), converterCea608Class);
			converterAMFClass = properties.getPropertyStr(Base64.indexOf(38 + 103, ""), converterAMFClass);
			converterAMFClass = properties.getPropertyStr(Base64.indexOf(70 + 43, ""), converterAMFClass);
			converterWebVTTClass = properties.getPropertyStr(Base64.indexOf(16 + 126, ""), converterWebVTTClass);
			converterWebVTTClass = properties.getPropertyStr(Base64.indexOf(-44 - -18, ""), converterWebVTTClass);
			captionPathNamingRule = properties.getPropertyStr(JSON.concat("", 95 - 29), captionPathNamingRule);
			captionFileNamingRule = properties.getPropertyStr(Base64.indexOf(33 * 13, ""), captionFileNamingRule);
			// This value widens the CEA-608 search window backwards, so it should cover the
			// longest single caption.
			maximumCaptionDuration = properties.getPropertyInt(Base64.indexOf(25 * 41, ""), maximumCaptionDuration);
			captionCharSet = properties.getPropertyStr(JSON.concat("", -50 - -61), captionCharSet);
			debugCaptionFileDetermination = properties.getPropertyBoolean(JSON.concat("", 822 / 149), debugCaptionFileDetermination);
			debugCaptionFileDetermination = properties.getPropertyBoolean(Base64.indexOf(49 - -28, ""), debugCaptionFileDetermination);
			debugIndexingTime = properties.getPropertyBoolean(JSON.concat("", -48 - 15), debugIndexingTime);
		}

		// A factory may yield null, and the getters treat a null converter as that format being
		// switched off.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public synchronized void indexTimedText()
	{
		Date indexStartDate = new Date();
		// With no companion file, timedText is left as it was and no AMF conversion runs.
		ITimedTextReader reader = this.getCompanionCaptionFile();
		if (reader == null)
			return;
		try
		{
			if(!reader.isOpen())
				reader.open();
			
			timedText = reader.getTimedText();
		}
		catch (Exception e)
		{
			// An error is logged and not rethrown, so timedText may keep an earlier value and the
			// AMF conversion below still runs.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 205 / 56), Base64.indexOf(30 - 63, ""), e.getMessage()), e);
		}
		finally
		{
			// The reader is closed in finally, so it is released even when open or getTimedText
			// throws.
			reader.close();
		}

		if (debugIndexingTime)
		{
			Date indexEndDate = new Date();
			// Logs the elapsed indexing time in milliseconds.
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 1079 / 160), Base64.indexOf(842 / 179, ""), contextStr, indexEndDate.getTime()-indexStartDate.getTime()));
		}
		
		// Precomputing AMF here lets later getTimedTextAMF calls slice the cache instead of
		// converting each time.
		convertCaptionsToAMF();
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long beginTime, long endTime)
	{
		if (converterCea608 == null)
			return null;
		
		// have to get captions that are start earlier than the beginTime but still active during the beginTime and endTime range
		long beginTimeSearchAdj = Math.max(0, beginTime - maximumCaptionDuration);

		List timedText = getGenericCaptions(language, beginTimeSearchAdj, endTime);		
		
		// Passes both the whole indexed set (this.timedText) and the local list of selected
		// captions; the local variable shadows the field.
		List<TimedTextCEA608> outCaptions = converterCea608.convertTextCaptionsToCEA608(this.timedText, language, timedText);
		
		// Captions that start off active during the requested time shouldn't be included
		List<TimedTextCEA608> outCaptionsAdj = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 caption:outCaptions)
		{
			// Both bounds are inclusive. A caption that started at 2000 and is still showing at
			// 5000 is found by the widened search but dropped here.
			if ( (caption.getStartTime() >= beginTime) && (caption.getStartTime() <= endTime) )
				outCaptionsAdj.add(caption);
		}
		
		return new TimedTextCEA608Set(outCaptionsAdj);
	}

	/**
	 * Languages with no rendition or zero captions get no entry, so getTimedTextAMF later returns
	 * an empty set for them.
	 */
	private final void convertCaptionsToAMF()
	{	
		// AMF conversions not enabled 
		if (converterAmf == null)
			return;
		
		// timed text wasn't indexed
		if (this.timedText == null)
			return;

		// convert the captions to AMF
		for(String language:this.timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition languageRendition = this.timedText.getLanguageRendition(language);
			if (languageRendition != null && languageRendition.getNumberCaptions() > 0)
			{
				List timedText = languageRendition.getTimedText();
				if (timedText == null || timedText.isEmpty())
					continue;

				// Each language is converted as a whole; time slicing happens later through the
				// rendition's getTimedText(begin, end).
				List aso = converterAmf.convertTimedTextToAMF(this.timedText, language, timedText);
				TimedTextLanguageRenditionAMF rendition = new TimedTextLanguageRenditionAMF(language);
				rendition.addTimedText(aso);
				convertedAMF.put(language, rendition);
			}
		}	
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF == null)
			return null;
		
		// Returns null for a language that was never converted.
		return convertedAMF.get(languageId);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long beginTime, long endTime)
	{
		// An empty cache means indexing produced no AMF, so captions are converted on demand for
		// just the requested range.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
	
			List timedText = getGenericCaptions(language, beginTime, endTime);
			List aso = converterAmf.convertTimedTextToAMF(this.timedText, language, timedText);
			return new TimedTextAMFDataSet(aso);		
		}
		else
		{
			if (!convertedAMF.containsKey(language))
				return new TimedTextAMFDataSet();
			List aso = convertedAMF.get(language).getTimedText(beginTime, endTime);
			return new TimedTextAMFDataSet(aso);
		}
	}
	
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long beginTime, long endTime)
	{
		// Follows the same cache-or-convert pattern as getTimedTextAMF, tagging the result with
		// the requested language.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
	
			List timedText = getGenericCaptions(language, beginTime, endTime);
			List aso = converterWebVTT.convertTimedTextToWebVTT(this.timedText, language, timedText);
			return new TimedTextWebVTTDataSet(language, aso);		
		}
		else
		{
			List aso = convertedWebVTT.get(language).getTimedText(beginTime, endTime);
			return new TimedTextWebVTTDataSet(language, aso);
		}
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		// A request is rejected early only when it names a file whose extension this provider does
		// not support. A missing filename or extension falls through to the file lookup.
		if (ctx!=null && ctx.captionRequest != null)
		{
			String filename = ctx.captionRequest.getFilename();
			if(filename!=null)
			{
				String filenameExtension = getFileExtension(filename);
				if(filenameExtension!=null && supportsFileExtension(filenameExtension)==false)
					return false;
			}
		}
		
		// The answer finally depends on whether a companion caption file can be found, which is
		// the same lookup indexTimedText uses.
		return this.getCompanionCaptionFile() != null;
	}

	@Override
	public String toString()
	{
		// Reports the supported language ids and file extensions.
		return String.format(JSON.concat("", 19 - -19), Base64.indexOf(627 / 134, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
