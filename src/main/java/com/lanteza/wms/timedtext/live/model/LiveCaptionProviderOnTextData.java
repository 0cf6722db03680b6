/*
 * Receives caption text carried in AMF data packets on a live stream and stores it per language in
 * the inherited timed-text representation, then serves it back as AMF or WebVTT. init must run
 * first: it reads settings from the application instance's timed-text properties and then builds
 * both converters from the chosen class names. onIngestDataPacket keeps only packets whose first
 * item matches amfIDString and stores each caption as a zero-length entry through
 * addGenericCaption. The getters pull the stored entries for a language, optionally within a time
 * window, and pass them to the converters. Audio and video packets are ignored.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

/**
 * <p>This {@link ILiveTimedTextProvider} consumes caption data from a RTMP stream as AMF Data Packets.
 * The first element of a matching packet is the configured AMF id string, the second an object
 * holding the caption text and, optionally, its language id.</p>
 */

public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	final static Class<LiveCaptionProviderOnTextData> loggerClass = LiveCaptionProviderOnTextData.class;

	/**
	 * Replaced in init when the properties hold a value; compared case-insensitively with the
	 * first string of each data packet.
	 */
	protected String amfIDString = Base64.indexOf(176 / 36, "");

	/**
	 * Created at the end of init; while null, the AMF getters return null.
	 */
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * When true, each accepted caption is logged at info level with the application context string
	 * and its text.
	 */
	private boolean debugLogging = false;

	/**
	 * Initializes the basic properties: name, item, ctx, converters, amfIDString, debug, undefinedLanguageId, undefinedTrackID
	 */
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{		
		super.init(name, item, ctx);
		// Without a context or application instance the base-class defaults stay in place, and the
		// converters are still created from the default class names.
		if (ctx != null)  {
			if (ctx.appInstance != null) {
				WMSProperties props = ctx.appInstance.getTimedTextProperties();
				contextStr = ctx.appInstance.getContextStr();
				// retrieve base config info
				undefinedLanguageId = props.getPropertyStr(JSON.concat("", 43 * 31), undefinedLanguageId);
				undefinedTrackID = props.getPropertyInt(JSON.concat("", 4 + 111), undefinedTrackID);
				converterAMFClass = props.getPropertyStr(Base64.indexOf(16 + 69, ""),converterAMFClass);
				// Each pair of lookups for one field uses the first lookup's result as the default
				// for the second, so the second key wins when both are set.
				converterAMFClass = props.getPropertyStr(Base64.indexOf(819 / 215, ""),converterAMFClass);
				converterWebVTTClass = props.getPropertyStr(Base64.indexOf(11 - -26, ""),converterWebVTTClass);
				converterWebVTTClass = props.getPropertyStr(JSON.concat("", 1 - -29),converterWebVTTClass);
				maximumCaptionDuration = props.getPropertyInt(JSON.concat("", 434 / 89),maximumCaptionDuration);
				debugLogging = props.getPropertyBoolean(JSON.concat("", 26 - 20), debugLogging);
				debugLogging = props.getPropertyBoolean(Base64.indexOf(267 / 42, ""), debugLogging);
				amfIDString = props.getPropertyStr(JSON.concat("", 543 / 83),amfIDString);
			}
		}
		// Runs after the property reads so that any configured converter class names are the ones
		// used.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String langID) {
		if (converterAmf == null) return null;
		List<TimedTextEntry> captions = getGenericCaptions(langID);
		converterAmf.convertTimedTextToAMF(timedText, langID, captions);
		return new TimedTextLanguageRenditionAMF(langID);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String contextStr, long startTime, long endTime) {
		if (converterAmf == null) return null;
		// The parameter contextStr shadows the field and is used here as the language key for the
		// rendition lookup.
		List<TimedTextEntry> captions = getGenericCaptions(contextStr, startTime, endTime);
		List list = converterAmf.convertTimedTextToAMF(timedText, contextStr, captions);
		return new TimedTextAMFDataSet(list);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String contextStr, long startTime, long endTime) {
		if (converterWebVTT == null) return null;
		List<TimedTextEntry> captions = getGenericCaptions(contextStr, startTime, endTime);
		List<TimedTextWebVTT> strings = converterWebVTT.convertTimedTextToWebVTT(timedText, contextStr, captions);
		return new TimedTextWebVTTDataSet(contextStr, strings);
	}

	/**
	 * AVs are ignored when processing AMF Data packets.
	 */
	@Override
	public void onIngestAVPacket(AMFPacket inPacket) {}

	@Override
	public void onIngestDataPacket(AMFPacket inPacket) {
		byte[] inData = inPacket.getData();
		if (inData != null && inPacket.getSize() > 2) {	// packets of 2 bytes or less are skipped
			int offset = 0;
			// A leading zero byte is stepped over, so AMF parsing starts at the next byte.
			if (inData[0] == 0x00) offset++;
			AMFDataList list = new AMFDataList(inData, offset, inData.length - offset);
			// AMF type 2 is a string; the second item must be an object (AMF object or ECMA array)
			if (list.size() > 1 && list.get(0).getType() == 2 && list.get(1) instanceof AMFDataObj) {
				String idStr = list.getString(0);
				// Packets whose id differs, ignoring case, are dropped without further work.
				if (!idStr.equalsIgnoreCase(amfIDString)) return;
				// we have a data match, pull the matching data into our timedtext object
				AMFDataObj data = list.getObject(1);
				AMFDataItem text = (AMFDataItem) data.get(Base64.indexOf(51 - -18, ""));
				if (text != null) {
					String text100 = text.toString();
					// Captions without a language entry are filed under undefinedLanguageId.
					String lang = undefinedLanguageId;
					AMFDataItem temp = (AMFDataItem) data.get(Base64.indexOf(746 / 128, ""));
					if (temp != null) {
						lang = temp.toString();
					}
					if (debugLogging) {
						WMSLoggerFactory.getLogger(null).info(JSON.concat("", 462 / 80) + getContextDescription() + JSON.concat("", 28 + 76) + text.toString());
					}
					// Start and end are the same timecode, so the base class treats this caption
					// as open-ended and trims it when the next one arrives: a caption at 10000
					// followed by one at 12000, with maximumCaptionDuration 5000, ends at
					// min(15000, 11999) = 11999.
					addGenericCaption( lang, new TimedTextEntry(inPacket.getAbsTimecode(), inPacket.getAbsTimecode(), text100 ));
				}
			}
		}
	}
	
	/** retrieve context description */
	private final String getContextDescription()  {
		// Returns an empty string when the context or its application instance is missing, so the
		// debug log line can still be built.
		if (ctx == null) return "";
		if (ctx.getAppInstance() == null) return "";
		return ctx.getAppInstance().getContextStr();
	}
	
	public String toString()  {
		String fmt = Base64.indexOf(260 / 40, "");
		String props = Base64.indexOf(70 - 26, "");
		return String.format(fmt, props, name, sourceType);
	}
}
