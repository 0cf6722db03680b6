/*
 * Reads a companion caption file for H.264 media and serves its captions as CEA-608, AMF or WebVTT
 * data. init runs the base setup, reads naming, language, duration, charset and debug settings,
 * and then creates the three converters through their factories. indexTimedText loads timedText
 * from the companion reader and pre-converts every non-empty language to AMF. The AMF and WebVTT
 * getters use their pre-converted map when it holds entries. When the map is empty, they convert
 * on demand the captions that getGenericCaptions returns for the requested time window.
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

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a class designed to extract or convert data from SCC caption files (.scc)
 */
public class VODCaptionProviderSCC extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	// Logging
	static final Class<VODCaptionProviderSCC> providerClass = VODCaptionProviderSCC.class;

	// Converters
	protected ITimedTextCEA608Converter converterCea608;
	/**
	 * May be null; convertAllToAMF and getTimedTextAMF then skip conversion instead of failing.
	 */
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Keyed by language ID and filled by convertAllToAMF. While it is empty, getTimedTextAMF falls
	 * back to converting on each call.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String,TimedTextLanguageRenditionAMF>(); 
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * Plays the same role for WebVTT, but the shown code only reads it and never fills it.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String,TimedTextLanguageRenditionWebVTT>();

	public VODCaptionProviderSCC()
	{
		// The default CEA-608 converter class is set here and is not replaced from properties in
		// init.
		converterCea608Class = JSON.concat("", -34 - -61);
	}

	@Override
	public void init(String providerSrc, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(providerSrc, providerItem, mediaReader, ctx);
		this.mediaReaderType = Base64.indexOf(-28 - -39, "");

		// pull configuration
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			// This context string labels the indexing-time log line in indexTimedText.
			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			// Chained lookups such as those on the converter class lines pass the first result as
			// the fallback for the second.
			undefinedLanguageId = props.getPropertyStr(JSON.concat("", 51 - 26), undefinedLanguageId);
			converterAMFClass = props.getPropertyStr(Base64.indexOf(96 + 107, ""), converterAMFClass);	
			converterAMFClass = props.getPropertyStr(Base64.indexOf(768 / 197, ""), converterAMFClass);	
			converterWebVTTClass = props.getPropertyStr(JSON.concat("", 61 + 56), converterWebVTTClass);	
			converterWebVTTClass = props.getPropertyStr(Base64.indexOf(-15 + 97, ""), converterWebVTTClass);	
			captionPathNamingRule = props.getPropertyStr(JSON.concat("", 7 * 35), captionPathNamingRule);
			captionFileNamingRule = props.getPropertyStr(Base64.indexOf(1000 / 214, ""), captionFileNamingRule);
			maximumCaptionDuration = props.getPropertyInt(JSON.concat("", 71 + 119), maximumCaptionDuration);
			debugCaptionFileDetermination = props.getPropertyBoolean(Base64.indexOf(55 * 61, ""), debugCaptionFileDetermination);
			debugCaptionFileDetermination = props.getPropertyBoolean(JSON.concat("", 127 + 39), debugCaptionFileDetermination);
			captionCharSet = props.getPropertyStr(Base64.indexOf(23 * 57, ""), captionCharSet);
			debugIndexingTime = props.getPropertyBoolean(JSON.concat("", 448 / 70), debugIndexingTime);
		}

		// create CEA-608 converter
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);

		// The converters are created after the properties are read, so configured class names take
		// effect.
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public synchronized void indexTimedText()
	{
		// For any other reader type it returns without touching timedText or convertedAMF.
		if (!(mediaReader instanceof MediaReaderH264))
			return;	// can only support a H264 media reader

		// Start time for the debugIndexingTime log.
		Date dateBefore = new Date();

		// resolve reader for companion caption file
		ITimedTextReader ttReaderCaption = getCompanionCaptionFile();
		// With no companion file, nothing is indexed and earlier results stay.
		if (ttReaderCaption == null)
			return;	// no source available

		try
		{
			// we only need this companion file once, so we can close after reading
			if (!ttReaderCaption.isOpen())
				ttReaderCaption.open();

			// A null result leaves timedText null and skips AMF pre-conversion.
			timedText = ttReaderCaption.getTimedText();
			
			// convert to AMF
			if (timedText != null) {
				convertAllToAMF();
			}
		}
		catch(Exception ex)
		{
			// Read or open errors are logged and not rethrown, so callers see only missing
			// captions.
			WMSLoggerFactory.getLogger(providerClass).error(String.format(Base64.indexOf(-27 - -45, ""), Base64.indexOf(-11 - -4, ""), ex.getMessage()), ex);
		}
		finally
		{
			// Runs even when open or read throws, because the file is needed only once.
			ttReaderCaption.close();
		}

		if (debugIndexingTime)
		{
			Date dateAfter = new Date();
			// The elapsed milliseconds are the difference of the getTime values, for example 1250
			// - 1000 = 250.
			WMSLoggerFactory.getLogger(providerClass).info(String.format(JSON.concat("", 602 / 90), JSON.concat("", -41 - 17), contextStr, (dateAfter.getTime() - dateBefore.getTime())));
		}
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long tStart, long tEnd)
	{
		// Returns null rather than an empty set when there is no CEA-608 converter.
		if (converterCea608 == null)
			return null;

		List captions = getGenericCaptions(languageId, tStart, tEnd);
		// Only the captions inside the tStart to tEnd window reach the converter.
		List ccRecords = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, captions);
		return new TimedTextCEA608Set(ccRecords);
	}

	// convert all tracks to AMF captions
	private final void convertAllToAMF()
	{
		if (converterAmf == null) {
			return;
		}

		if (timedText == null) {
			return;
		}

		// pull all language renditions and conversion to AMF
		for (String languageId : timedText.getLanguageKeys()) {
			// retrieve language rendition
			TimedTextLanguageRendition ttRendition = timedText.getLanguageRendition(languageId);
			// Languages with a zero caption count or an empty caption list get no map entry.
			if (ttRendition == null || ttRendition.getNumberCaptions() <= 0)
				continue;
			List captions = ttRendition.getTimedText();

			if (captions == null || captions.isEmpty()) {
				continue;
			}

			// perform conversion
			List ttAmfRecords = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);

			// store language rendition of AMF
			TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(languageId);
			amfRendition.addTimedText(ttAmfRecords);
			// put replaces any earlier rendition for the same language, so re-indexing overwrites
			// older results.
			convertedAMF.put(languageId, amfRendition);
		}
	}

	/**
	 * Returns only what indexTimedText pre-converted; a language that was not converted yields
	 * null.
	 */
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId){
		// check if no conversion done previously
		if (convertedAMF == null) {
			return null;
		}

		// return pre-converted stored rendition
		return convertedAMF.get(languageId);
	}

	/**
	 * Once the map holds entries, a language missing from it yields an empty data set rather than
	 * null.
	 */
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long tStart, long tEnd)
	{
		// check if no conversion done previously
		if (convertedAMF.isEmpty()) {

			// On-demand path: it is taken only when nothing was pre-converted, and it returns null
			// without a converter.
			if (converterAmf == null) {
				return null;
			}

			List captions = getGenericCaptions(languageId, tStart, tEnd);
			List ttAmfRecords = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);			
			return new TimedTextAMFDataSet(ttAmfRecords);
		}

		// retrieve time-relevant pre-converted AMF
		if (!convertedAMF.containsKey(languageId))
			return new TimedTextAMFDataSet();
		// Time filtering is left to the stored rendition's getTimedText.
		List ttAmfRecords = convertedAMF.get(languageId).getTimedText(tStart, tEnd);
		return new TimedTextAMFDataSet(ttAmfRecords);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long tStart, long tEnd) {

		// check if no conversion done previously
		if (convertedWebVTT.isEmpty()) {

			if (converterWebVTT == null) {
				return null;
			}

			// Same on-demand pattern as the AMF path, limited to the requested window and
			// language.
			List captions = getGenericCaptions(languageId, tStart, tEnd);
			List ttWebVTTRecords = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, captions);	
			return new TimedTextWebVTTDataSet(languageId, ttWebVTTRecords);
		}

		// retrieve time-relevant pre-converted WebVTT
		List ttWebVTTRecords = convertedWebVTT.get(languageId).getTimedText(tStart, tEnd);
		return new TimedTextWebVTTDataSet(languageId, ttWebVTTRecords);
	}

	@Override
	public boolean canProvideTimedText()
	{
		// validate desired upstream file extension
		if (ctx != null && ctx.captionRequest != null)
		{
			// The request is rejected only when a filename has an extension that is not supported.
			// A null filename or extension falls through to the companion-file check.
			String filename = ctx.captionRequest.getFilename();
			if (filename != null)
			{
				String extension = getFileExtension(filename);
				if (extension != null && !supportsFileExtension(extension))
					return false;	// file extension request not supported, do not bother trying
			}
		}

		// must have a companion caption file
		ITimedTextReader ttReaderCaption = getCompanionCaptionFile();
		// The companion file is resolved again on every call, and this method does not open it.
		if (ttReaderCaption == null)
			return false;

		return true;
	}

	@Override
	public String toString()
	{
		// Formats the supported language IDs and file extensions as string lists.
		return String.format(JSON.concat("", 1417 / 239), JSON.concat("", 9 - 39), StringUtils.toStringList(this.getSupportedLanguageIDs()), StringUtils.toStringList(this.getFileExtensions()));
	}
}
