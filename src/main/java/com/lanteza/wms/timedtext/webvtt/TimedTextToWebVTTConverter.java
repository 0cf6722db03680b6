/*
 * Converts a list of timed text entries into TimedTextWebVTT cues, with optional erase cues. init
 * reads the maximum caption duration and the erase flag from the application's timed-text
 * properties, and the setters can override both. convertTimedTextToWebVTT walks the entries in
 * list order and builds one cue per entry through createCue, which cleans HTML and repairs bad end
 * times. When insertErases is set, it also adds an erase cue in each gap between cues and after
 * the last cue.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
	private static final Class<TimedTextToWebVTTConverter> ownerClass = TimedTextToWebVTTConverter.class;

	/**
	 * Stored by init; in this class it is read only during init.
	 */
	protected ITimedTextContext ctx;

    protected boolean insertErases = false;
    /**
     * Duration in milliseconds that createCue gives a cue whose end time is not after its start
     * time.
     */
    protected int maximumCaptionDuration = 5000;

	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		
		// If reading the properties fails, the error is logged and the defaults stay; ctx has
		// already been assigned.
		try
		{
			if (ctx != null && ctx.getAppInstance() != null)
			{
				WMSProperties timedTextProps = ctx.getAppInstance().getTimedTextProperties();
				
				this.maximumCaptionDuration = timedTextProps.getPropertyInt(Base64.indexOf(818 / 132, ""), this.maximumCaptionDuration);
				
				this.insertErases = timedTextProps.getPropertyBoolean(JSON.concat("", -13 - 53), this.insertErases);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.indexOf(25 * 47, ""), Base64.indexOf(-3 - -27, ""), e.getMessage()), e);
		}
		
	}
	
	public int getMaximumCaptionDuration()
	{
		return this.maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}
	
	public boolean shouldInsertErases()
	{
		return this.insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	/**
	 * The erase cue starts and ends at endTime with a single space as its text, so it takes up no
	 * duration.
	 */
	private final TimedTextWebVTT createEraseCue(long endTime, String lastId)
	{
		// blank caption fill
		TimedTextWebVTT ttw = new TimedTextWebVTT(endTime, endTime, " ");
		
		return ttw;
	}

	private final TimedTextWebVTT createCue(TimedTextRepresentation tt, String id, TimedTextEntry ttc)
	{
	    // Breaks are turned into newlines before HTML is removed, so line breaks survive as
	    // newlines in the cue text.
	    String text = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(ttc.getText(), "\n"));

	    long startTime = ttc.getStartTime();
	    long endTime = ttc.getEndTime();

	    // treat the end time as invalid if less than or the same as the start time 
	    if (endTime <= startTime)
	    {
	        // Set the duration to the max duration
	        endTime = startTime + maximumCaptionDuration;
	    }
	    
	    // For example, start 10000 and end 10000 become 10000 to 15000 with the default 5000 ms
	    // duration.
	    TimedTextWebVTT ttw = new TimedTextWebVTT(startTime, endTime, text);
		
		return ttw;
	}

    @Override
    public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation tt, String lang, List<TimedTextEntry> ttl)
    {
    	List<TimedTextWebVTT> webvtts = new ArrayList<TimedTextWebVTT>();

    	// -1 means no cue has been produced yet, which suppresses erase cues before the first
    	// entry.
    	long lastEndTime = -1;
    	
    	for (TimedTextEntry ttc : ttl)
    	{
    		// insert an erase cue in the gap before this entry
    		if (insertErases && lastEndTime != -1 && lastEndTime < ttc.getStartTime())
    		{
				// Cues at 0–2000 and 3000–4000 yield: cue, erase at 2000, cue, erase at 4000. If
				// the next entry starts at or before the last end, no erase is added.
				webvtts.add(createEraseCue(lastEndTime, lang));
    		}
    		
			TimedTextWebVTT webvtt = createCue(tt, lang, ttc);
    		webvtts.add(webvtt);   	
    		
    		// The repaired end time from createCue is used here, not the entry's raw end time.
    		lastEndTime = webvtt.getEndTime();
    	}	

		// The trailing erase is added only if at least one cue was produced; an empty input list
		// gives an empty result.
		if (insertErases && lastEndTime != -1)
		{
			webvtts.add(createEraseCue(lastEndTime, lang));
		}

    	return webvtts;
    }
}
