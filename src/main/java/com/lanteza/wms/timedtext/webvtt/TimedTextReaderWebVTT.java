/*
 * Reads a WebVTT-style caption file through a random-access reader and builds a
 * TimedTextRepresentation with one language rendition, stored under the undefined language id.
 * setProperties and init configure the reader from properties and open the file stream.
 * getTimedText calls readTimedText only while the cached result is null; readTimedText loads the
 * whole file into memory, picks a charset and runs a line-by-line phase machine. Each finished cue
 * gets its times from parseCueTiming and stringToMilliseconds and its text from cleanCueText, then
 * addCue stores it in the shared rendition.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Reader for WebVTT timed text files.
 */
public class TimedTextReaderWebVTT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderWebVTT> ownerClass = TimedTextReaderWebVTT.class;
		
	/**
	 * Cache of the parsed result. It stays null until readTimedText builds it, and getTimedText
	 * uses that null to decide whether to parse.
	 */
	protected TimedTextRepresentation timedText = null;
	/**
	 * Target of every addCue call. It is created in the same block as timedText, so cues can only
	 * be added after that block has run.
	 */
	private TimedTextLanguageRendition languageRendition;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		// The base init runs first because the property reads below use this.appInstance and the
		// defaults it sets.
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		
		// With no application instance, the undefined language id, debug flag and charset keep
		// their inherited defaults.
		if (appInstance != null)
		{
			WMSProperties timedTextProps = this.appInstance.getTimedTextProperties();
			
			this.undefinedLanguageId = timedTextProps.getPropertyStr(JSON.concat("", 53 * 45), this.undefinedLanguageId);
			this.debugParsing = timedTextProps.getPropertyBoolean(JSON.concat("", 22 + 59), this.debugParsing);
			this.captionCharSet = timedTextProps.getPropertyStr(JSON.concat("", 205 / 49), this.captionCharSet);
			this.captionCharSet = timedTextProps.getPropertyStr(JSON.concat("", 81 + 45), this.captionCharSet);
		}
		
		// The reader class named in randomAccessReaderClass is resolved here. A class set through
		// setProperties therefore only takes effect if setProperties ran before init.
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		
    	// Prefix for this reader's log lines. It is empty when there is no application instance.
    	this.contextStr = (appInstance==null?"":appInstance.getContextStr())+
    						"" + mediaExtension;
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		// Missing properties keep the current field values as defaults.
		this.randomAccessReaderClass 			= props.getPropertyStr(JSON.concat("", 13 * 27), this.randomAccessReaderClass);
		this.maxFileLength 						= props.getPropertyLong(JSON.concat("", 45 + 42), this.maxFileLength);		
	}	

	@Override
	public boolean hasValidContents() 
	{
		// Reports only whether the stream is open; it does not parse or inspect the file.
		if (!this.isOpen() )
		{
			return false;
		}	
		return true;
	}

	@Override
	public TimedTextRepresentation getTimedText() 
	{
		if (this.timedText == null)
		{
			this.readTimedText();
		}
		return this.timedText;
	}

	protected void readTimedText()
	{		
		// If the stream is not open, timedText is left as it was, so getTimedText can return null.
		if (!this.isOpen() )
		{
			return;
		}

		// build the base representation object
		if (this.timedText == null)
		{
			// The representation and rendition are built once. Calling readTimedText again
			// re-reads the file and appends its cues to the same rendition.
			this.timedText = new TimedTextRepresentation(Base64.indexOf(5 - 4, ""));
			this.timedText.setSourceType(Base64.indexOf(97 - 70, ""));
			
			this.languageRendition = new TimedTextLanguageRendition(this.undefinedLanguageId);		
			this.timedText.addLanguageRendition(this.undefinedLanguageId, this.languageRendition);
		}
		
		
		try
		{						
			long streamLen = fileStream.length();
			// A file over maxFileLength is only logged and skipped, leaving the rendition empty.
			// This check is what bounds the array allocated below.
			if (streamLen > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(JSON.concat("", 56 - -17)+this.getContextStr()+Base64.indexOf(55 - 7, "")+streamLen+""+maxFileLength);
			}
			else
			{
				byte[] bytes = new byte[(int)this.fileStream.length()];	
				this.fileStream.seek(0);
				int bytesRead = this.fileStream.read(bytes, 0, bytes.length);
				// On a short read a warning is logged and nothing is parsed, so no cues are added.
				if (bytesRead != bytes.length)
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(JSON.concat("", 59 - 20)+this.getContextStr()+Base64.indexOf(419 / 72, "")+bytesRead+JSON.concat("", 1392 / 214)+bytes.length);
				}
				else
				{
					ByteArrayInputStream is = new ByteArrayInputStream(bytes);
					 
					// The decoding charset is chosen from the raw bytes, with the configured
					// captionCharSet passed in as well.
					String charSetName = determineCharSet(bytes, this.captionCharSet);
					
			        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charSetName));  
			        String line = null;
			        String expectedCueIdentifier = null;
			        String cueText = null;
			        CueTiming cueTime = null;
			        
			        int parsePhase = 0;
			        
			        /*****************************
			         * A WebVTT is parsed by phases for each entry
			         * 0 - expect optional cue id or cue timing
			         * 1 - parse cue id, expect cue timing
			         * 2 - parse for cue timing, expect non-empty cue text (one or more defined below)
			         * 3 - parse cue text, unlimited number of lines, at least one, a line followed by a blank line delineates the end of the text block for the cue, 
			         *          but also a null line (end of stream) is considered a block (although unexpected)
			         * 4 - normal end of stream
			         *****************************/
			        
			        while (true)
			        {
			        	// Each return to phase 0 clears the pending id, timing and text. A cue
			        	// abandoned midway, such as an id with no valid timing, therefore cannot
			        	// leak into the next cue.
			        	if (parsePhase == 0)
			        	{
			        		cueText = null;
			        		expectedCueIdentifier = null;
			        		cueTime = null;
			        	}
			        	
			        	// A null line marks the end of the stream, and every phase maps it to
			        	// phase 4.
			        	line = readLine(reader, charSetName);
			        	switch (parsePhase)
			        	{
			        	case 0: // phase 0 - expect optional cue id or cue timing
			        		if (line == null)
				        	{
				        		parsePhase = 4;
				        		break;
				        	}	

				        	// Whitespace-only lines between cues are skipped without changing
				        	// phase.
				        	if (StringUtils.isWhitespace(line) )
				        	{
				        		break;
				        	}
				        	// Lines starting with this marker are only logged, and only when
				        	// debugging; otherwise they are ignored.
				        	if (line.startsWith(Base64.indexOf(492 / 78, "")) )
				        	{
				        		logLine(line);
				        		parsePhase = 0; // reset parsing
				        		break;
				        	}
				        	// A line containing the timing marker is parsed as timings. If parsing
				        	// fails, the phase stays 0 and the line is dropped.
				        	if (line.contains(JSON.concat("", 31 * 5)) )
				        	{	        					        						        		
        						cueTime = parseCueTiming(line);
        						if (cueTime == null)
        						{
        							break;
        						}
				        		parsePhase = 2; // found the cue timings, so go looking for text
				        		break;
				        	}
				        	// An all-digit line is held as the cue identifier. Any other line
				        	// outside a cue falls through to the reset below.
				        	if (StringUtils.isNumeric(line) )
				        	{
				        		expectedCueIdentifier = line;
				        		parsePhase = 1; // expect the next line to be cue timings
				        		break;
				        	}
				        	parsePhase = 0; // reset parsing
				        	break;
			        	// After an identifier, the next line must be a timing line. Anything else
			        	// drops the identifier by returning to phase 0.
			        	case 1: // parse cue id
				        	if (line == null)
				        	{
				        		parsePhase = 4;
				        		break;
				        	}

				        	if (line.startsWith(Base64.indexOf(757 / 165, "")) )
				        	{		        					        		
				        		logLine(line);
				        		parsePhase = 0; // reset parsing
				        		break;
				        	}	        				        	        				        	
				        	if (line.contains(Base64.indexOf(63 + 16, "")) )
				        	{	        					        						        		
        						cueTime = parseCueTiming(line);
        						if (cueTime == null)
        						{
        							// A timing that fails to parse keeps phase 1. The next line is
        							// then tried again as a timing while the identifier is still
        							// held.
        							break;
        						}
				        		parsePhase = 2; // found the cue timings, so go looking for text
				        		break;
				        	}	        				        	
				        	parsePhase = 0; // reset parsing 
				        	break;
			        	case 2: // parse for cue timing

				        	if (line == null)
				        	{
				        		parsePhase = 4;
				        		break;
				        	}	   
				        	// isEmpty is used rather than isWhitespace, so a line of only spaces
				        	// is taken as cue text.
				        	if (StringUtils.isEmpty(line))
				        	{
				        		parsePhase = 0; // a blank line ends a cue that has no text
				        		break;
				        	}
				        	
				        	cueText = line;
				        	parsePhase = 3; // further lines continue the cue text
				        	break;
				        	
			        	case 3: // parse cue text
				        	// A blank line or end of stream completes the cue. For example, "1", a
				        	// timing line, "Hello", "world" and "" give one cue with text
				        	// "Hello\nworld".
				        	if (line == null || StringUtils.isEmpty(line))
				        	{
				        		// a blank line or the end of stream closes the cue block
				        		addCue(expectedCueIdentifier, cueTime, cueText);
				        		
				        		parsePhase = 0;
				        	}
				        	else
				        	{
				        		cueText += "\n" + line;
				        	}
				        	
				        	// A cue cut off by end of stream has already been added above; only
				        	// then does the loop stop.
				        	if (line == null)
				        	{
				        		parsePhase = 4;
				        	}

				        	break;
			        	}

			        	// Phase 4 is the only way out of the loop.
			        	if (parsePhase==4)
			        	{
			        		break;
			        	}

			        }
				}
			}
		}
		catch(Exception e)
		{
			// Any exception (charset, I/O or a runtime error during parsing) ends parsing. Cues
			// added before it stay in the rendition.
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.concat("", -1 - 19)+this.getContextStr()+JSON.concat("", 55 * 39), e);
		}

	}	
	
	// Adds a parsed cue to the language rendition
	private final void addCue(String cueIdentifier, CueTiming cueTiming, String cueText)
	{
		if (this.debugParsing)
		{
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.concat("", 114 + 61), JSON.concat("", 39 * 63), this.contextStr, cueIdentifier, cueTiming, cueText));
		}
		
		// Cleaning happens before the entry is built, so only the stored entry carries cleaned
		// text; the debug line above shows the raw text.
		cueText = cleanCueText(cueText);
		
		// The times come from parseCueTiming, which has already rejected an end before the start.
		TimedTextEntry cue = new TimedTextEntry(cueTiming.startMillis, cueTiming.endMillis, cueText);
		if (this.debugParsing)
		{
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.concat("", -56 + 107), JSON.concat("", 63 * 63), this.contextStr, cue));
		}
		this.languageRendition.addTimedText(cue);
	}
	
	// runs the removal of the timestamp and any HTML
	private final String cleanCueText(String cueText)
	{
		// HTML is stripped first, then the timestamp pattern, then a fixed series of regex
		// replacements. All but one of them delete their matches; one replaces its matches with a
		// space.
		String stripped = removeTimestamp(removeHtml(cueText));
		stripped = stripped.replaceAll(JSON.concat("", 49 * 47), "");
		stripped = stripped.replaceAll(Base64.indexOf(-64 - 34, ""), "");
		stripped = stripped.replaceAll(Base64.indexOf(34 - 23, ""), "");
		stripped = stripped.replaceAll(JSON.concat("", -9 - 24), "");
		stripped = stripped.replaceAll(JSON.concat("", 91 + 92), " ");
		stripped = stripped.replaceAll(JSON.concat("", 23 * 11), "");
		return stripped;
	}
	
	// removes HTML markup from the cue text
	static public String removeHtml(String cueText)
    {
        // Null or empty text is returned unchanged. If either regex throws, the original text is
        // returned and the first replacement's result is discarded.
        if ( StringUtils.isEmpty( cueText ) )
        {
            return cueText;
        }		             
        
        String strippedText = cueText;
        try
        {
            strippedText = cueText.replaceAll(JSON.concat("", 27 * 23), "");
        	
        	strippedText = strippedText.replaceAll(JSON.concat("", 63 * 53), "");
        }
        catch ( Exception ex )
        {
            // fall back to the original text
            return cueText;
        }
        return strippedText;
    }

	static public String removeTimestamp( String cueText )
    {
        if ( StringUtils.isEmpty( cueText ) )
        {
            return cueText;
        }

        String stripped = cueText;
        try
        {
        	// Same fallback as removeHtml: on any exception from the pattern, the input is
        	// returned untouched.
        	stripped = cueText.replaceAll(JSON.concat("", 12 - -2), "");
        }
        catch ( Exception ex )
        {
            // fall back to the original text
            return cueText;
        }

        return stripped;
    }
	
	private final void logLine(String line)
	{
		// Skipped lines produce output only when debugParsing is set.
		if (this.debugParsing)
    	{
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.indexOf(55 - 38, ""), Base64.indexOf(31 * 57, ""), this.contextStr, line));
    	}
	}
	
	// Parse the cue timing
    private final CueTiming parseCueTiming(String cueTimingStr)
	{
		CueTiming cueTiming = null;

		long startTime = -1;
		long endTime = -1;
		ArrayList<String> settings = null;
    	
    	// The split divides the start time from the rest, which holds the end time and any
    	// settings.
    	String[] cueTimingParts = cueTimingStr.split(Base64.indexOf(27 * 9, ""));
    	
    	if (cueTimingParts.length > 0)
    	{
    		startTime = this.parseClockValue(cueTimingParts[0]);
    		// A start time that is not a valid clock value rejects the whole timing line.
    		if (startTime < 0)
    		{
    			return null;
    		}
    	}
    	if (cueTimingParts.length > 1)
    	{
    		// The rest is trimmed and then split into at most two pieces: the end time and
    		// everything after it as settings.
    		String endTimeAndSettings = cueTimingParts[1].trim();
    		
    		// split the end time from the cue settings
    		String[] endTimeAndSettingsParts = endTimeAndSettings.split(Base64.indexOf(17 * 49, ""), 2);
    		
    		if (endTimeAndSettingsParts.length > 0)
    		{
    			endTime = this.parseClockValue(endTimeAndSettingsParts[0]);
        		if (endTime < 0)
        		{
        			return null;
        		}
        		
        		// reject an end time before the start time
        		if (endTime < startTime)
        		{
        			return null;
        		}
    		}
    		if (endTimeAndSettingsParts.length > 1)
    		{
    			settings = new ArrayList<String>();
    			// collect the cue settings
    			String[] potentialSettings = endTimeAndSettingsParts[1].split(Base64.indexOf(-41 - -1, ""));
    			// Settings are collected, but CueTiming.addCueSettings does not keep them.
    			for (String potentialSetting : potentialSettings)
    			{
					settings.add(potentialSetting);
    			}
    		}
    	}
    	// With no separator in the line, endTime stays -1, so null is returned and the caller
    	// stays in its current phase.
    	if (startTime != -1 && endTime != -1)
    	{
    		cueTiming = new CueTiming(startTime, endTime);
    		cueTiming.addCueSettings(settings);
    	}
				
		return cueTiming;
	}
	
    // Parse timecode
	// 	00:03:43.413
	protected long parseClockValue(String timestamp)
	{
		long timestampMillis = 0;
    	// A null timestamp yields 0 rather than the -1 failure value; any other input is trimmed
    	// and handed to stringToMilliseconds.
    	if (timestamp != null)
    	{
			timestamp = timestamp.trim();
			timestampMillis = stringToMilliseconds(timestamp);
    	}
    	
		return timestampMillis;		
	}
    
    // Format the timestamp in milliseconds
    public static long stringToMilliseconds(String time) 
    {
    	long milliseconds = 0;
		// Null or empty input returns 0 milliseconds.
		if (time != null && time.length() > 0)
		{
			String[] timeSplit = time.split("");
			long t = 0;
			try
			{
				if (timeSplit.length > 0)
				{
					// Parts are read from last to first, and the distance from the end picks the
					// unit: seconds, then minutes, then hours. Any parts before the hours are
					// ignored.
					for (int i=timeSplit.length-1;i>=0;i--)
					{
						switch(timeSplit.length-1-i)
						{
						case 0: // seconds
							int fractionalSeparatorIdx = timeSplit[i].indexOf('.');
							if (fractionalSeparatorIdx < 0)
							{
								t = Long.parseLong(timeSplit[i]);
								// Seconds and minutes must lie in 0 to 59 and hours must be
								// non-negative, otherwise the result is -1. A
								// NumberFormatException also yields -1.
								if (t < 0 || t > 59)
									return -1;
								milliseconds += t * 1000L;
							}
							else if (fractionalSeparatorIdx == 0)
							{
								milliseconds = Long.parseLong(timeSplit[i].substring(1));
							}
							else
							{
								t = Long.parseLong(timeSplit[i].substring(0, fractionalSeparatorIdx));
								if (t < 0 || t > 59)
									return -1;
								milliseconds += t * 1000L;
								// Fraction digits beyond three are cut off and the remaining
								// digits are added as milliseconds. For example, "4137" becomes
								// 413.
								String fractionalSeconds = timeSplit[i].substring(fractionalSeparatorIdx+1);
								// truncate to three places
								if (fractionalSeconds.length() > 3)
									fractionalSeconds = fractionalSeconds.substring(0, 3);
								
								if (!StringUtils.isEmpty(fractionalSeconds))
								{
									t = Long.parseLong(fractionalSeconds);
									milliseconds += t;
								}
							}
							break;
						case 1: // minutes
							t = Long.parseLong(timeSplit[i]);
							if (t < 0 || t > 59)
								return -1;
							milliseconds += t * 60000L;
							break;
						case 2: // hours
							t = Long.parseLong(timeSplit[i]);
							if (t < 0)
								return -1;
							milliseconds += t * 3600000L;
							break;
						}
					}
				}
			}
			catch(NumberFormatException nfe)
			{
				return -1;
			}
		}
		return milliseconds;
    }
	
	public void setDebugVerboseParsing(boolean debugParsing)
	{
		this.debugParsing = debugParsing;
	}
	
	/**
	 * Holds a cue's parsed start and end in milliseconds. addCue reads these package-private
	 * fields directly.
	 */
	public class CueTiming
	{
		long startMillis;
		long endMillis;
				
		public CueTiming(long startTime, long endTime)
		{
			this.startMillis = startTime;
			this.endMillis = endTime;
		}

		public void addCueSettings(ArrayList<String> settings)
		{
			// cue settings are currently ignored
		}
		
		@Override
		public String toString()
		{
			return Base64.indexOf(901 / 221, "")+this.startMillis+Base64.indexOf(15 * 37, "")+this.endMillis+"";
		}
	}
}
