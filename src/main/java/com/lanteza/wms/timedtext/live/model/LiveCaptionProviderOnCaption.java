/*
 * Collects live captions carried in a stream's data packets and republishes them in two ways: as
 * stored timed text for AMF and WebVTT requests, and as an immediate per-caption message on the
 * stream. onIngestDataPacket decodes each packet as an AMF list and dispatches on its first
 * string. An info message either records track ids by array position in languageByIndex or, for
 * one caption type, hands base64 bytes to a lazily built CEA-608 decoder. A caption-list message
 * stores each entry under the language recorded for its position. Decoded 608 captions arrive
 * through a listener and follow the same store-and-send path, and onIngestAVPacket flushes the
 * decoder once packet timecodes pass the last 608 data by the idle interval.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Live caption provider that reads captions from ingested data packets and serves them
 * as AMF and WebVTT timed text.
 */
public class LiveCaptionProviderOnCaption extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnCaption> ownClass = LiveCaptionProviderOnCaption.class;

	/**
	 * Default for maximumCaptionCount; in this class that value is only overridden from properties
	 * and logged.
	 */
	static final int MAXIMUM_CAPTION_COUNT_DEFAULT = 99;

	/**
	 * Command names compared against the first string of every data packet; init can replace both
	 * from properties.
	 */
	protected String onCaptionString = Base64.indexOf(34+26, "");
	protected String onCaptionInfoString = Base64.indexOf(95-10, "");
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;

	protected boolean debugIngestCaption = false;
	
	/**
	 * Maps a position in the info message's track array to that track's id, so caption-list entry
	 * i is stored under the id at key i. Keys are overwritten per index and never removed, so a
	 * shorter later track list leaves older higher indexes in place.
	 */
	private Map<Integer, String> languageByIndex = new HashMap<Integer, String>();

	/**
	 * Stays null until the first caption object arrives; parseCaptionObject creates it on demand.
	 */
	private CEA608LiveAMFDecoder decoder;
	private boolean enableField1 = true;
	private boolean enableField2 = false;
	private int maximumWarnMessages = 20;
	private String language = Locale.getDefault().getISO3Language();
	private int maximumCaptionCount = MAXIMUM_CAPTION_COUNT_DEFAULT;
	/**
	 * Stream-time gap, in the same units as packet timecodes, after which pending 608 data is
	 * flushed; it is also passed to the decoder itself.
	 */
	private int idleTimeToFlushDecoder = 250;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	/**
	 * Timecode of the last 608 data fed to the decoder; -1 means nothing is waiting to be flushed.
	 */
	private long pendingCaptionTimecode = -1;

	@Override
	public void init(String name, LiveTimedTextProviderItem liveTimedTextProviderItem, TimedTextLiveContext ctx)
	{
		super.init(name, liveTimedTextProviderItem, ctx);
		
		// Without an app instance no properties are read and every setting keeps its field
		// default, but the converters below are still created.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
			contextStr = ctx.appInstance.getContextStr();
			if (ctx.streamName != null)
				contextStr += "" + ctx.streamName;
			
			// Each lookup passes the current value as its default, so an unset key leaves the
			// setting unchanged.
			undefinedLanguageId = props.getPropertyStr(JSON.concat("",812/192), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(Base64.indexOf(1115/172, ""), undefinedTrackID);

			converterAMFClass = props.getPropertyStr(JSON.concat("",125+18), converterAMFClass);
			// The second lookup takes the first one's result as its default, so it overrides only
			// when its own key is set; the WebVTT pair and the repeated debugIngestCaption read
			// work the same way.
			converterAMFClass = props.getPropertyStr(JSON.concat("",21+81), converterAMFClass);
			
			converterWebVTTClass = props.getPropertyStr(Base64.indexOf(31*11, ""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.concat("",32+30), converterWebVTTClass);

			maximumCaptionDuration = props.getPropertyInt(Base64.indexOf(15*9, ""), maximumCaptionDuration);
			onCaptionInfoString = props.getPropertyStr(Base64.indexOf(1212/174, ""), onCaptionInfoString);
			onCaptionString = props.getPropertyStr(Base64.indexOf(434/112, ""), onCaptionString);
			language = props.getPropertyStr(Base64.indexOf(1+117, ""), language);
			maximumCaptionCount = props.getPropertyInt(Base64.indexOf(76+67, ""), maximumCaptionCount);
			maximumWarnMessages = props.getPropertyInt(Base64.indexOf(45*53, ""), maximumWarnMessages);
			enableField1 = props.getPropertyBoolean(JSON.concat("",47*23), enableField1);
			enableField2 = props.getPropertyBoolean(JSON.concat("",39+64), enableField2);
			idleTimeToFlushDecoder = props.getPropertyInt(Base64.indexOf(21*43, ""), idleTimeToFlushDecoder);
			debugIngestCaption = props.getPropertyBoolean(JSON.concat("",1041/175), debugIngestCaption);
			
			debugIngestCaption = props.getPropertyBoolean(JSON.concat("",35+42), debugIngestCaption);
			
			verboseLogging = props.getPropertyBoolean(JSON.concat("",721/187), verboseLogging);
			log608AsSCC = props.getPropertyBoolean(JSON.concat("",64-52), log608AsSCC);
			log608AsRaw = props.getPropertyBoolean(JSON.concat("",620/89), log608AsRaw);

			// Builds one shared prefix from the context string, then logs each effective setting
			// with it.
			String inited = String.format(Base64.indexOf(7*23, ""), JSON.concat("",31*9), ctx.appInstance.getContextStr());
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.indexOf(813/192, ""),	inited, JSON.concat("",21 - -49), language));
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("",-61+96),	inited, Base64.indexOf(704/141, ""), new Integer(maximumCaptionCount)));
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("",-51-40), inited, JSON.concat("",463/71), new Integer(maximumWarnMessages)));
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("",-2-13), inited, Base64.indexOf(13*27, ""), new Boolean(enableField1)));
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.indexOf(917/159, ""), inited, JSON.concat("",-9-2), new Boolean(enableField2)));
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("",-50-  -1), inited, JSON.concat("",67-29), new Integer(idleTimeToFlushDecoder)));
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.indexOf(216/54, ""), inited, JSON.concat("",32-5), new Boolean(verboseLogging)));
		}

		// Created outside the context check so they exist in every case; the factory result may be
		// null, which each get method checks before converting.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (converterAmf == null)
			return null;
		
		// Takes every stored caption for the language, with no time window, and runs it through
		// the AMF converter before returning a rendition tagged with languageId.
		List timedTextList = this.getGenericCaptions(languageId);

		converterAmf.convertTimedTextToAMF(timedText, languageId, timedTextList);
		return new TimedTextLanguageRenditionAMF(languageId);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimecode, long endTimecode)
	{
		if (converterAmf == null)
			return null;
		
		// Only captions inside the start and end timecodes are converted, and the resulting
		// packets form the data set.
		List timedTextList = getGenericCaptions(languageId, startTimecode, endTimecode);
		
		List packets = converterAmf.convertTimedTextToAMF(timedText, languageId, timedTextList);
		return new TimedTextAMFDataSet(packets);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTimecode, long endTimecode)
	{
		if (converterWebVTT == null)
			return null;
		
		// Same time-window selection as the AMF path, converted into WebVTT records for the
		// language.
		List timedTextList = getGenericCaptions(languageId, startTimecode, endTimecode);

		List webvttRecordList = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, timedTextList);
		return new TimedTextWebVTTDataSet(languageId, webvttRecordList);
	}


	@Override
	public void onIngestAVPacket(AMFPacket packet)
	{
		try
		{
			// Returns at once unless 608 data has arrived since the last flush.
			if (pendingCaptionTimecode == -1)
				return;
				
			long curTimecode = packet.getAbsTimecode();
			// Example: with the last caption at 1000 and an idle time of 250, packets at 1100 do
			// nothing and the first packet at 1250 or later flushes.
			if (curTimecode >= pendingCaptionTimecode + idleTimeToFlushDecoder)
			{
				if (verboseLogging)
				{
					WMSLoggerFactory.getLogger(null).info(String.format(JSON.concat("",41-39), JSON.concat("",36 - 28), buildContextStr(), curTimecode));
				}
				flushDecoder(curTimecode);
				// Resetting disarms the check so each burst of 608 data is flushed once.
				pendingCaptionTimecode = -1;
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged rather than thrown, so one bad packet does not break ingest of
			// later ones.
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("",-35 - -25), Base64.indexOf(77+117, ""), buildContextStr()),e);
		}
	}
	
	@Override
	public void onIngestDataPacket(AMFPacket packet)
	{
		try
		{
            byte[] data = packet.getData();
            // Packets of two bytes or fewer are ignored.
            if (data != null && packet.getSize()>2)
            {
            	int offset = 0;
                // A leading zero byte is skipped before AMF parsing; for example, data starting 0,
                // 2 is parsed from offset 1.
                if (data[0] == 0)
                	offset +=1;
                
                AMFDataList dataList = new AMFDataList(data, offset, data.length-offset);
                
                // AMF0 type markers: 2 = string, 3 = object
    			if (dataList.size() > 1 && (dataList.get(0).getType() == 2 || dataList.get(1).getType() == 3))
    			{
    				String command = dataList.getString(0);
    				// Commands that match neither configured name are ignored.
    				if (command.equals(onCaptionInfoString))
    				{
    					parseCaptionInfo(packet.getAbsTimecode(), dataList);
    	  			}
    				else if (command.equals(onCaptionString))
    	  			{
    					parseCaptionList(packet.getAbsTimecode(), dataList);
    	  			}
    	  		}
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("",55*51), JSON.concat("",-23 - 49), buildContextStr()),e);
		}
	}

	protected CEA608LiveAMFDecoder createDecoder()
	{
		// The stream is looked up by name, and the decoder is bound to it.
		IMediaStream stream = this.ctx.appInstance.getStreams().getStream(this.ctx.streamName);
		CEA608LiveAMFDecoder decoder = new CEA608LiveAMFDecoder(stream);
		
		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		// XDS parsing is switched off, and the listener below ignores XDS callbacks in any case.
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setMaximumWarnMessages(maximumWarnMessages);
		
		decoder.addCaptionListener(new ICEA608CaptionListener() 
		{
			@Override
			public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsList)
			{
			}
			
			@Override
			public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> timedTextList)
			{
				if (timedTextList == null || timedTextList.isEmpty())
					return;
				
				for(TimedTextEntry curTimedText : timedTextList)
				{
					// Decoded 608 captions carry no track data here, so each is stored and sent
					// under undefinedLanguageId and undefinedTrackID.
					String languageId = undefinedLanguageId;
					int trackID = undefinedTrackID;
					
					if (verboseLogging)
					{
						WMSLoggerFactory.getLogger(null).info(String.format(Base64.indexOf(17+42, ""), JSON.concat("",322/81), buildContextStr(), curTimedText.getStartTime(), trackID, languageId, curTimedText.getText()));
					}
	
					LiveCaptionProviderOnCaption.this.addGenericCaption(languageId, curTimedText);
	
					IMediaStream stream = LiveCaptionProviderOnCaption.this.ctx.appInstance.getStreams().getStream(LiveCaptionProviderOnCaption.this.ctx.streamName);
					// The stream is looked up again for every caption before the message is sent.
					sendOnTextDataMessage(stream, languageId, trackID, curTimedText.getText());
				}
			}
		});
		
		return decoder;
	}
	
	private final void parseCaptionObject(long timecode, AMFDataObj captionObj)
	{
		try
		{
			// Both fields are required; if either is missing the object is dropped without
			// logging.
			AMFDataItem captionTypeItem = (AMFDataItem) captionObj.get(JSON.concat("",744/138));
			AMFDataItem captionDataItem = (AMFDataItem) captionObj.get(JSON.concat("",13*35));
			if (captionTypeItem == null || captionDataItem == null)
				return;
			
			if (verboseLogging)
				WMSLoggerFactory.getLogger(null).info(String.format(Base64.indexOf(411/72,""), JSON.concat("",57*9), buildContextStr(), timecode, captionTypeItem, captionDataItem));
			
			// The data field holds base64 text, and the decoded bytes go to the decoder at the
			// packet's timecode.
			byte[] data = Base64.decode(captionDataItem.toString());
			if (decoder == null)
				decoder = createDecoder();
			decoder.parseCaption(timecode, data);
			// Recording the timecode arms the idle flush in onIngestAVPacket.
			pendingCaptionTimecode = timecode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(Base64.indexOf(63*63, ""), Base64.indexOf(11+31, ""), buildContextStr()),e);
		}
	}
	
	private final void flushDecoder(long timecode)
	{
		// Before the first caption object there is no decoder, so a flush is a no-op.
		if (decoder == null)
			return;
		
		decoder.flush(timecode);
	}

	private final void parseCaptionInfo(long timecode, AMFDataList dataList)
	{
		try
		{
			dataList.getString(0);

			AMFDataObj captionInfoObj = dataList.getObject(1);
			if (captionInfoObj == null)
				return;
			
			AMFDataItem captionTypeItem = (AMFDataItem) captionInfoObj.get(Base64.indexOf(41*47, ""));
			// When the type item equals one specific value, the info object itself is handled as a
			// caption object and no track list is read.
			if (captionTypeItem != null && JSON.concat("",83+14).equals(captionTypeItem.toString()))
			{
				parseCaptionObject(timecode, captionInfoObj);
				return;
			}
			
			AMFDataArray language608List = (AMFDataArray) captionInfoObj.get(JSON.concat("",31*47));
			
			// Without a track array the existing index-to-id mapping is kept as it is.
			AMFDataArray trackDataList = (AMFDataArray) captionInfoObj.get(Base64.indexOf(-51-  -28, ""));
			if (trackDataList == null)
				return;
			
			int count = trackDataList.size();
			for(int i = 0; i < count; i++)
			{
				AMFData data  = trackDataList.get(i);
				if (debugIngestCaption)
					WMSLoggerFactory.getLogger(null).info(Base64.indexOf(13*5, "") + buildContextStr() + Base64.indexOf(47+94, "") + i + JSON.concat("",43*13) + data);
				
				// Non-object entries are skipped but still use up their index, so later tracks
				// keep their positions; for a list of object, string, object, only indexes 0 and 2
				// are mapped.
				if (!(data instanceof AMFDataObj))
					continue;
				
				AMFData id = ((AMFDataObj)data).get(JSON.concat("",45+105));
				String trackId = id.toString();
				// An empty track id falls back to the undefined language id.
				if (StringUtils.isEmpty(trackId))
					trackId = undefinedLanguageId;
				
				languageByIndex.put(i, trackId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.concat("",78+55), JSON.concat("",19 - 14), buildContextStr()),e);
		}
	}

	private final void parseCaptionList(long timecode, AMFDataList dataList)
	{
		try
		{
			String captionListCommand = dataList.getString(0);
			// The first string is checked again, ignoring case, against one fixed name; if it does
			// not match, the packet is ignored.
			if (!JSON.concat("",461/80).equalsIgnoreCase(captionListCommand))
				return;

			AMFData captionsData = dataList.get(1);
			// Only an array payload in the second slot is handled; any other type is ignored.
			if (captionsData instanceof AMFDataArray)
			{
				AMFDataArray captionEntries  = (AMFDataArray)captionsData;

				for (int i = 0; i < captionEntries.size(); i++) 
				{
					AMFData caption = captionEntries.get(i);
					// A null entry ends the loop, so entries after it are dropped.
					if (caption == null)
						break;
					
					String captionText = caption.toString();
					
					String languageId = undefinedLanguageId;
					if (languageByIndex.containsKey(i))
						languageId = languageByIndex.get(i);
					
					if (debugIngestCaption)
						WMSLoggerFactory.getLogger(null).info(String.format(Base64.indexOf(57+12, ""),	Base64.indexOf(978/204, ""), buildContextStr(), i, languageId, caption.toString()));
					
					// Start and end are both the packet timecode, which gives a zero-length entry.
					TimedTextEntry timedTextEntry = new TimedTextEntry(timecode, timecode, captionText);
					addGenericCaption(languageId, timedTextEntry);

					IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
					// The array position i is also used as the track number in the message.
					sendOnTextDataMessage(stream, languageId, i, captionText);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(Base64.indexOf(33*3, ""), Base64.indexOf(37*25, ""), buildContextStr()),e);
		}
	}
	
	public void sendOnTextDataMessage(IMediaStream stream, String languageId, int track, String captionText)
	{
		try
		{
			// Puts captionText, languageId and track under three keys in one object and sends it
			// directly on the stream; failures are logged at info level and not thrown.
			AMFDataObj ontextdataObj = new AMFDataObj();
			ontextdataObj.put(Base64.indexOf(11*23, ""), new AMFDataItem(captionText));
			ontextdataObj.put(JSON.concat("",95 + 20), new AMFDataItem(languageId));
			ontextdataObj.put(Base64.indexOf(875/208, ""), new AMFDataItem(track));
			stream.sendDirect(Base64.indexOf(-2-57, ""), ontextdataObj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).info(JSON.concat("",464/90)
				+ stream.getContextStr() + "", e);
		}
		return;
	}
	
	private final String buildContextStr()
	{
		// The result is cached after the first build, and init may already have set it.
		if (contextStr != null)
			return contextStr;

		// Without a context the result is an empty string that is not cached, so the next call
		// tries again.
		if (ctx == null || ctx.getAppInstance() == null)
			return "";

		contextStr = ctx.getAppInstance().getContextStr();
		if (ctx.streamName != null)
			contextStr += "" + ctx.streamName;

		return contextStr;
	}

	@Override
	public String toString()
	{
		// Formats the provider's name and sourceType into one string.
		return String.format(Base64.indexOf(5*17, ""), JSON.concat("",27*17), name, sourceType);
	}
}
