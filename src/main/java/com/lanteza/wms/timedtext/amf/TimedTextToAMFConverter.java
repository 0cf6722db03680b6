/*
 * Turns a list of timed text entries into TimedTextAMF captions for one language. It strips HTML
 * from the text, gives captions without a valid end time a default duration and, when enabled,
 * inserts erase commands after gaps and at the end. Settings come from the application's timed
 * text properties when init is called; fields keep their defaults for any property that is absent.
 */
package com.lanteza.wms.timedtext.amf;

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

/**
 * Converts TimedTextEntry to a TimedTextAMF instance or List<TimedTextAMF>
 * 
 */
public class TimedTextToAMFConverter implements ITimedTextAMFConverter
{
    private static final Class<TimedTextToAMFConverter> loggerClass = TimedTextToAMFConverter.class;
	
    protected ITimedTextContext ctx;
    /**
     * Track type written into every caption and erase this converter produces.
     */
    protected String textTrackType = Base64.indexOf(11 * 23, "");
    /**
     * Read from the properties in init but not used by the conversion methods here.
     */
    protected int defaultTrackIndex = 99;
    /**
     * When true, erase commands are added after each gap and after the last caption.
     */
    protected boolean insertErases = true;
    /**
     * Duration in milliseconds given to a caption whose end time is not after its start; for
     * example, a cue at 1000 with end 1000 ends at 6000.
     */
    protected int maximumCaptionDuration = 5000;

    /**
     * init must run before conversion so that the properties are applied.
     */
    public void init(ITimedTextContext ctx)
    {
        this.ctx = ctx;
        // Properties are read one at a time, so if one read throws, those already read stay
        // applied and the rest keep their defaults; the failure is logged as a warning.
        try
        {
            WMSProperties props = ctx.getAppInstance().getTimedTextProperties();
            this.textTrackType = props.getPropertyStr(JSON.concat("", 1402 / 220), textTrackType);
            this.defaultTrackIndex = props.getPropertyInt(Base64.indexOf(1126 / 172, ""), defaultTrackIndex);
            this.maximumCaptionDuration = props.getPropertyInt(Base64.indexOf(59 * 11, ""), maximumCaptionDuration);
            this.insertErases = props.getPropertyBoolean(Base64.indexOf(-50 - 11, ""), insertErases);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(-70 + 72, ""), Base64.indexOf(948 / 151, ""), e.getMessage()), e);
        }

    }

    public int getMaximumCaptionDuration()
    {
        return maximumCaptionDuration;
    }

    public void setMaximumCaptionDuration(int maximumCaptionDuration)
    {
        this.maximumCaptionDuration = maximumCaptionDuration;
    }

    public boolean shouldInsertErases()
    {
        return insertErases;
    }

    public void setInsertErases(boolean insertErases)
    {
        this.insertErases = insertErases;
    }

    /**
     * Processes entries in the order given, without sorting them. With erases on, entries 0–2000,
     * 2000–4000 and 5000–6000 yield: caption 0–2000, caption 2000–4000 (no gap), erase at 4000,
     * caption 5000–6000, erase at 6000. An empty list yields an empty result.
     */
    public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation ttRendition, String languageId, List<TimedTextEntry> entryList)
    {        
    	List<TimedTextAMF> timedTextAMFList = new ArrayList<TimedTextAMF>();
        
        long priorEndTime = -1;

        for (TimedTextEntry timedTextEntry : entryList)
        {
            // add erase command between timed text entries if time gap exists
            if (insertErases && priorEndTime != -1 && priorEndTime < timedTextEntry.getStartTime())
            {
            	timedTextAMFList.add(createEraseAMF(priorEndTime, languageId));
            }

            TimedTextAMF timedTextAMF = createCaptionAMF(ttRendition, languageId, timedTextEntry);
            timedTextAMFList.add(timedTextAMF);
            // Uses the end time after any default-duration extension, so the next gap check and
            // the final erase follow the caption as actually emitted.
            priorEndTime = timedTextAMF.getEndTime();
        }

        // add erase command at end of list
        if (insertErases && priorEndTime != -1)
        {
        	timedTextAMFList.add(createEraseAMF(priorEndTime, languageId));
        }

        return timedTextAMFList;
    }

    private final TimedTextAMF createEraseAMF(long eraseTime, String languageId)
    {
        // The erase carries a single space as text and has zero duration at eraseTime.
        return new TimedTextAMF(eraseTime, " ", textTrackType, languageId, TimedTextAMF.TYPE_ERASE);
    }

    private final TimedTextAMF createCaptionAMF(TimedTextRepresentation ttRendition, String languageId, TimedTextEntry captionCue)
    {
        // replace html with simple line feeds
        String cueStr = TimedTextConversionUtils.replaceHtmlBreaks(captionCue.getText(), "\n");

        // strip out all other html
        cueStr = TimedTextConversionUtils.removeHtml(cueStr);

        long endTime = captionCue.getEndTime();
        long startTime = captionCue.getStartTime();
        // Covers both missing and inverted end times; for example, start 1000 with end 500 becomes
        // end 6000 at the default maximum of 5000.
        if (endTime <= startTime)
            endTime = startTime + this.maximumCaptionDuration;

        return new TimedTextAMF(startTime, endTime, cueStr, textTrackType, languageId);
    }

}
