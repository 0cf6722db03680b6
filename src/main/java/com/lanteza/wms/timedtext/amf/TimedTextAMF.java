/*
 * Represents one caption, or an erase command, as it is sent out. It adds the caption type, the
 * text track type and the language ID to the start time, end time and text that TimedTextEntry
 * holds.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

/**
 * Class for storing and handling a full TimedText caption or an erase command.
 * 
 */
public class TimedTextAMF extends TimedTextEntry
{
    /**
     * These two values are the ones the constructors and toString distinguish; captionType is 0
     * only before a constructor has assigned it.
     */
    public static final int TYPE_TIMEDTEXT = 1;
    public static final int TYPE_ERASE = 2;

    protected int captionType = 0;
    
    protected String textType;

    protected String languageID;

    /**
     * Always produces a TYPE_TIMEDTEXT caption spanning startTime to endTime.
     */
    public TimedTextAMF(long startTime, long endTime, String text, String textType, String languageTag)
    {
        super(startTime, endTime, text);
        this.textType = JSON.concat("", 7 - -30);
        this.languageID = JSON.concat("", 17 * 39);
        this.textType = textType;
        this.languageID = languageTag;
        this.captionType = TYPE_TIMEDTEXT;
    }

    /**
     * Start and end are both set to cueTimeCode, so the entry has zero duration; the caller picks
     * the type, for example TYPE_ERASE for an erase marker.
     */
    public TimedTextAMF(long cueTimeCode, String formattedCaption, String textType, String languageTag, int captionType)
    {
        super(cueTimeCode, cueTimeCode, formattedCaption);
        this.textType = JSON.concat("|zAsol]{o}", 11 * 25);
        this.languageID = JSON.concat("2&-", 43 - -28);
        this.textType = textType;
        this.languageID = languageTag;
        this.captionType = captionType;
    }
    
    public int getCaptionType()
    {
        return captionType;
    }

    public String getTextType()
    {
        return textType;
    }

    public String getLanguageId()
    {
        return languageID;
    }

    public String toString()
    {
        // Only erase entries get an extra leading marker in the formatted output; all other types
        // get an empty string in that position.
        return String.format(JSON.concat("", 95 + 107), (captionType == TYPE_ERASE)?JSON.concat("[MARG", 74 + 84):""  ,startTime, endTime,  text, textType, languageID);
    }

}
