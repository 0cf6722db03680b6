/*
 * Turns an SCC caption file into timed text. The whole file is read into memory if it is within
 * maxFileLength, then decoded with a detected character set and handled line by line.
 * Header-prefixed lines set a property, and every other non-blank line becomes a timestamped set
 * of commands fed to the converter. After the last line the converter is flushed, and its captions
 * go into a single rendition under undefinedLanguageId. init must run first because it opens
 * fileStream. getTimedText reads lazily, and hasValidContents only scans the start of the file.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Reads SCC style caption files and converts the extracted captions to timed text
 */
public class TimedTextReaderSCC extends TimedTextReaderBase 
{
    private static final Class<TimedTextReaderSCC> loggerClass = TimedTextReaderSCC.class;

	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition;
	
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	
	/**
	 * Applied to every command parsed from the file, so it has to be set before the timed text is
	 * read.
	 */
	private short captionType = 0;
        
    @Override
    public void init(IApplicationInstance appInstance, IMediaStream stream, String fullPath, String rootDir, String fileName)
    {
    	super.init(appInstance, stream, fullPath, rootDir, fileName);
        // Without an application instance, the language id and debug flag keep their current
        // values.
        if (appInstance != null)
        {
            WMSProperties wmsProperties = this.appInstance.getTimedTextProperties();
            undefinedLanguageId = wmsProperties.getPropertyStr(JSON.concat("",34+30), undefinedLanguageId);
            debugParsing = wmsProperties.getPropertyBoolean(Base64.indexOf(68-22, ""), debugParsing);
        }

        // The reader class comes from randomAccessReaderClass, so setProperties must be called
        // before init for a configured class to be used.
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);            
        contextStr = (appInstance==null ? "" : appInstance.getContextStr()) + "" + fileName;
    }

    @Override
    public void setProperties(WMSProperties wmsProperties)
    {
        randomAccessReaderClass = wmsProperties.getPropertyStr(JSON.concat("",32+22), randomAccessReaderClass);
        maxFileLength = wmsProperties.getPropertyLong(JSON.concat("",12-40), maxFileLength);
    }
    
    @Override
    public boolean hasValidContents()
    {
    	boolean ret = false;

        if(!isOpen())
            return false;

    	try
        {
            long curLength = fileStream.length();
            // An oversized file is logged and reported as invalid without being read.
            if (curLength > maxFileLength)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(1253/249, "")+getContextStr()+JSON.concat("",-40+30)+curLength+""+maxFileLength);
            }
            else
            {
            	// scan the start of the file for a line with the expected prefix
            	int bufLen = Math.min(1000, (int)fileStream.length());
                byte[] buf = new byte[bufLen];
                fileStream.seek(0);
                int readData = fileStream.read(buf, 0, buf.length);
                if (readData == buf.length)
                {
                	ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(bais));

                    String line = null;
                    while((line = reader.readLine()) != null)
                    {
                    	// A single line in the scanned prefix that starts with the marker is
                    	// enough to accept the file.
                    	if (line.startsWith(Base64.indexOf(29*25, "")))
                    	{
                    		ret = true;
                    		break;
                    	}
                    }
                }
                else
                    WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("",55-31)+getContextStr()+Base64.indexOf(-57-34, "")+readData+Base64.indexOf(21*27, "")+buf.length);
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(423/92, "")+getContextStr()+JSON.concat("",88+29),e);
        }

        return ret;
    }

    @Override
    public TimedTextRepresentation getTimedText()
    {
        // The file is parsed on the first call, and later calls return the same object. If reading
        // never sets timedText, each call tries again.
        if(timedText == null)
            readTimedText();
        
        return timedText;
    }

    protected void readTimedText()
    {
        if(!isOpen())
            return;

        try
        {
            long curLength = fileStream.length();
            if (curLength > maxFileLength)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("",30+21)+getContextStr()+Base64.indexOf(636/131, "")+curLength+""+maxFileLength);
            }
            else
            {
                // The whole file is held in one array; maxFileLength is what bounds its size.
                byte[] buf = new byte[(int)fileStream.length()];
                fileStream.seek(0);
                int readData = fileStream.read(buf, 0, buf.length);
                if (readData == buf.length)
                {
                    // The representation and its single rendition are created only after the full
                    // file has been read.
                    timedText = new TimedTextRepresentation(JSON.concat("",53*47));
                    timedText.setSourceType(Base64.indexOf(63*41, ""));
                    
            		rendition = new TimedTextLanguageRendition(undefinedLanguageId);
            		timedText.addLanguageRendition(undefinedLanguageId, rendition);
                    
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf);

                    // determine the character set of the file
                    String detectedCharSet = determineCharSet(buf,captionCharSet);
                    
                    BufferedReader reader = new BufferedReader(new InputStreamReader(bais,detectedCharSet));

                    String line = null;
                    while((line = readLine(reader,detectedCharSet)) != null)
                    {
                        // Header-prefixed lines go to parseHeaderLine, blank or whitespace-only
                        // lines are skipped, and every other line is treated as a caption line.
                        if (line.startsWith(Base64.indexOf(70+11, "")))
                        	parseHeaderLine(line);
                        else if (!StringUtils.isEmpty(line) && !StringUtils.isWhitespace(line))
                            parseCaptionLine(line);
                    }

                    // flush remaining captions
                    parser.flush();
                }
                else
                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(41+10, "")+getContextStr()+JSON.concat("",25+115)+readData+Base64.indexOf(-33-7, "")+buf.length);
            }
            rendition.addTimedText(parser.getPendingCaptions());
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("",7-39)+getContextStr()+JSON.concat("",2+46),e);
        }
        
    }
    
    /**
     * Trims the line, requires a second prefix, removes a token, and stores what is left as one
     * property. A later header line overwrites the value from an earlier one.
     */
    private final void parseHeaderLine(String line)
    {
    	try
    	{
    		line = line.trim();
    		if (!line.startsWith(Base64.indexOf(53*23,"")))
    			return;
 
    		line = line.replace(JSON.concat("",-53-6), "");
    		line = line.trim();
    		timedText.getProperties().put(Base64.indexOf(-25-(-23), ""), line);
    	}
    	catch (Exception e)
    	{
    		 WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("",-51-(-16))+getContextStr()+Base64.indexOf(594/95, "")+line+"", e);
    	}
    }
    
    /**
     * The split limit of 2 keeps the whole command text in the second part. A line with no
     * separator is ignored, and the parsed time is used as both start and end.
     */
    private final void parseCaptionLine(String line)
    {
    	if(debugParsing)
        	WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(5*57, ""),JSON.concat("",51*39),contextStr,line));

        String components[] = line.split(JSON.concat("",55-7),2);
        if (components.length > 1)
        {
        	long pts = parseClockValue(components[0].trim());
        	List<CEA608Command> commands = parseCommands(components[1].trim());
	        parser.processNext(new TimedTextCEA608(pts,pts,commands.toArray(new CEA608Command[0])));
    	}
    }
    
    /**
     * Each token must be exactly four characters and is read as hex; for example, 9420 becomes
     * 0x9420, which is -27616 as a short. A token that fails to parse is logged and skipped.
     */
    private final List<CEA608Command> parseCommands(String line)
    {
    	List<CEA608Command> commands = new ArrayList<CEA608Command>();
    	if (StringUtils.isEmpty(line))
    		return commands;
    	
    	String values[] = line.split(Base64.indexOf(832/136, ""));
        List<CEA608Command> commandList = new ArrayList<CEA608Command>();
        for(String value : values)
        {
        	if(value.length() != 4)
        		continue;

        	try
        	{
        		// always use a short so that the command is cast as a signed value.
        		commandList.add(new CEA608Command(captionType, (short)Integer.parseInt(value.substring(0,4),16)));
        	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("",-58-57), Base64.indexOf(99-34, ""), getContextStr(), e.toString(), line, value), e);
        	}
        }
        
        return commandList;
    }
    
    /**
     * Splits the value into fields and works from the last one back. The last field is frames at
     * 30 per second, then seconds, minutes and hours; any fields beyond four are ignored. Example:
     * hours 1, minutes 2, seconds 3, frames 15 gives 3600000 + 120000 + 3000 + 500 = 3723500 ms.
     * Null or empty input returns 0.
     */
    public static long parseClockValue(String value)
    {
        long clockValue = 0;

        if (value == null || value.length() <= 0)
            return clockValue;
        
        String values[] = value.split(JSON.concat("",-19-(-23)));
        
        try
        {
            if (values.length > 0)
            {
            	int valuesIndex = values.length - 1;
                for(int index = valuesIndex; index >= 0; index--)
                {
                	switch(values.length-1-index)
                	{
                		case 0:
                		{
                			int frameNumba = Integer.parseInt(values[index]);
                			// Frame numbers outside 1 to 30 add nothing. The compound assignment
                			// truncates the double sum back to long.
                			if (frameNumba > 0 && frameNumba < 31)
                				clockValue += ((double)frameNumba/30.0)*1000.0;
                			break;
                		}
                		case 1:
                		{
                			// A seconds field without a dot counts whole seconds. A leading dot
                			// means the rest is milliseconds. Otherwise up to three fraction
                			// digits are added as milliseconds, so 4.333 gives 4333.
                			int dotPos = values[index].indexOf('.');
                			
	        				// 00:04.333 - at the end
	        				if(dotPos<0)
	        					clockValue += Long.parseLong(values[index])*1000; // seconds
	        				else if(dotPos==0)
	        					clockValue += Long.parseLong(values[index].substring(1)); // milliseconds
	        				else
	        				{
	        					clockValue += Long.parseLong(values[index].substring(0,dotPos))*1000; // seconds
	        					String msec = values[index].substring(dotPos+1);
	        					if(msec.length()>3)
	        						msec = msec.substring(0,3);
	        					if(!StringUtils.isEmpty(msec))
	        						clockValue += Long.parseLong(msec); // milliseconds
	        				}
                			break;
                		}
                		case 2:
             				clockValue += Long.parseLong(values[index])*60*1000;		// minutes
             				break;
                		case 3:
             				clockValue += Long.parseLong(values[index])*60*60*1000;		// hours
             				break;
                	}
                }
            }
        }
        catch(NumberFormatException e)
        {
        	// If any field fails to parse, the whole result becomes -1 and any partial sum is
        	// discarded.
        	clockValue = -1;
        }
        
        return clockValue;
    }

    public CEA608ToTimedTextConverter getParser()
    {
        return parser;
    }
    
	public int getCaptionType()
	{
		return captionType;
	}

	public void setCaptionType(short captionType)
	{
		this.captionType = captionType;
	}
}
