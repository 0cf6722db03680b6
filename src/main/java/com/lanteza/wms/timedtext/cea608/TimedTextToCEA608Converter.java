/*
 * Turns a list of timed text captions into CEA-608 command sequences. init reads color, line width
 * and character set from the application's timed text properties. convertTextCaptionsToCEA608 then
 * walks the captions in order: it splits each text into lines no wider than charsPerLine and packs
 * them into 16-bit commands. Each sequence starts with ENM, RCL and a row code, positions every
 * line by row and ends with EDM and EOC. Zero-length ENM/EDM blanks are inserted wherever a
 * caption ends before the next begins, and one more follows the last.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private final static Class<TimedTextToCEA608Converter> loggerClass = TimedTextToCEA608Converter.class;

	final public static int DEFAULT_COLOR = 0;

	/**
	 * Used as an index into the per-channel control code tables; color likewise selects a row of
	 * COL0_LOWBYTE.
	 */
	protected int channel = 0;
	protected int charsPerLine = 32;
	protected int color = DEFAULT_COLOR;
	protected String characterSet = Base64.indexOf(421 / 126, "");

	protected ITimedTextContext timedTextReaderContext;

	@Override
	public void init(ITimedTextContext timedTextReaderContext)
	{
	    // Stored before the null checks, and getCaptionConversionContext repeats those checks on
	    // every use.
	    this.timedTextReaderContext = timedTextReaderContext;
		
		try
		{
			if (timedTextReaderContext == null || timedTextReaderContext.getAppInstance() == null)
				return;
			
			WMSProperties converterProperties = timedTextReaderContext.getAppInstance().getTimedTextProperties();
		
			// Each property falls back to the current field value, so setters called before init
			// act as defaults; an exception part-way leaves the later fields unchanged and is only
			// logged.
			this.color = converterProperties.getPropertyInt(Base64.indexOf(56 - 45, ""), this.color);
			this.charsPerLine = converterProperties.getPropertyInt(JSON.concat("", -50 - 16), this.charsPerLine); 
			this.characterSet = converterProperties.getPropertyStr(Base64.indexOf(9 + 4, ""), this.characterSet);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(59 * 37, ""),Base64.indexOf(11 * 49, ""),e.getMessage()), e);
		}
	}
	
	public int getChannel()
	{
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public int getCharsPerLine()
	{
		return charsPerLine;
	}
	
	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedTextRepresentation, String locale, List<TimedTextEntry> captionList)
	{
		List<TimedTextCEA608> entryList = new ArrayList<TimedTextCEA608>();

		if (captionList != null && !captionList.isEmpty())
		{
			long lastEnd = -1;
			// A blank goes in only when the previous end is strictly before the next start:
			// captions 0–2000 and 3000–4000 give caption, blank at 2000, caption, then the closing
			// blank at 4000; touching or overlapping captions get none between them.
			for(TimedTextEntry timedTextEntry : captionList)
			{
				// put enm between gaps 
				if (lastEnd != -1 && lastEnd < timedTextEntry.getStartTime())
					entryList.add(createBlankCaption(lastEnd));

				// create the caption
				entryList.add(toCEA608Entry(getCaptionConversionContext(timedTextReaderContext), timedTextEntry));
				lastEnd = timedTextEntry.getEndTime();
			}
			entryList.add(createBlankCaption(lastEnd));
		}
		return entryList;
	}
	
	/**
	 * Returns null as soon as the context, app instance or vhost is missing, and that null is
	 * passed on to the character encoder.
	 */
	private final CEACaptionConversionContext getCaptionConversionContext(ITimedTextContext timedTextReaderContext)
	{
		if (timedTextReaderContext == null)
			return null;
		
		IApplicationInstance appInstance = timedTextReaderContext.getAppInstance();
		if (appInstance == null)
			return null;
		
		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;
		
		return vhost.getCEACaptionConversionContext();
	}

	private final TimedTextCEA608 toCEA608Entry(CEACaptionConversionContext captionConversionContext, TimedTextEntry captionEntry)
	{
		List<String> captionLineList = splitIntoLines(captionEntry.getText());
		CEA608Command[] cmdList = encodeCommands(captionConversionContext, captionLineList, this.characterSet, this.channel, (short) 0);
		if(ArrayUtils.isEmpty(cmdList))	// couldn't convert
			return null;

		return new TimedTextCEA608(captionEntry.getStartTime(), captionEntry.getEndTime(), cmdList);
	}
	
	/**
	 * Splits first on HTML breaks, then strips the remaining HTML from each piece and wraps it at
	 * charsPerLine, so one break plus a long second part can yield three or more lines.
	 */
	private final List<String> splitIntoLines(String captionText)
	{
		List<String> lineList = new ArrayList<String>();
		String captionLines[] = TimedTextConversionUtils.breakOnHtmlBreaks(captionText);
		for(String captionLine : captionLines)
		{
			List<String> lines = TimedTextConversionUtils.breakTextIntoLines(TimedTextConversionUtils.removeHtml(captionLine), this.charsPerLine);
			lineList.addAll(lines);
		}
		
		return lineList;
	}
	
	private final TimedTextCEA608 createBlankCaption(long timecode)
	{
		CEA608Command[] cmdList = new CEA608Command[2];
		cmdList[0] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		cmdList[1] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		TimedTextCEA608 timedTextCEA608 = new TimedTextCEA608(timecode, timecode, cmdList);	// set start and end time to same value
		return timedTextCEA608;
	}
	
	/**
	 * The command array is sized from countCommandBytes, which must apply the same padding rules
	 * as the packing loop below or the index i will run past the array's end.
	 */
	private final CEA608Command[] encodeCommands(CEACaptionConversionContext captionConversionContext, List<String> textLineList, String characterSet, int channel, short flags)
	{
		// 3 start commands, 2 end commands and 2 commands per line
		int additionalCommands = 3 + 2 + textLineList.size()*2;
		int fileSize = countCommandBytes(captionConversionContext, textLineList, characterSet, channel);
		CEA608Command commands[] = new CEA608Command[fileSize/2 + additionalCommands];
		int i=0;

		commands[i++] = new CEA608Command(flags, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[i++] = new CEA608Command(flags, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		commands[i++] = new CEA608Command(flags, (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]));

		// Lines are bottom-aligned in 15 rows: with 2 lines row is 13 and the lines use table
		// indexes 13 and 14; past 15 lines row is 0 and only the first 15 are encoded.
		int row = 15 - textLineList.size();
		if (row < 0)
			row = 0;

		for (int lineCnt = 0; lineCnt < Math.min(textLineList.size(), 15); lineCnt++)
		{
			commands[i++] = new CEA608Command(flags, (short) (0xFFFF & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][row + lineCnt] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][row + lineCnt])));
			commands[i++] = new CEA608Command(flags, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);
			String textLine = textLineList.get(lineCnt);

			// print any character to the current row
			int count = 0;
			for(int index=0; index<textLine.length(); index++)
			{
				byte[] byteArray = encodeChar(captionConversionContext, textLine, index, characterSet, channel);
				for (int j = 0; j < byteArray.length; j++)
				{
					// A byte below 32 must start a command, so when it would land in the low half
					// the current command is padded with 0x80 and closed. Bytes 0x41, 0x11, 0x30
					// give 0x4180, then 0x11 high with 0x30 low.
					if  (((byteArray[j] & 0xFF) < 32) && (count % 2 > 0))
					{
						commands[i].command |= 0x80;
						count++;
						i++;
					}

				// An even count starts a new command with the byte shifted into the high 8 bits;
				// an odd count ORs it into the low half and advances i.
				if ((count % 2) <= 0)
				{
					commands[i] = new CEA608Command((short) 0, (short) byteArray[j]);
					count++;
					commands[i].command = (short)(commands[i].command << 8);
				}
				else
				{
					commands[i].command |= byteArray[j];
					count++;
					i++;
				}
			}
		}
		// A line ending on a half-filled command gets 0x80 in its low half, so the next row code
		// starts a fresh command.
		if ((count % 2) > 0)
		{
			commands[i].command |= 0x80;
			i++;
		}
	}
		
		commands[i++] = new CEA608Command(flags, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		commands[i++] = new CEA608Command(flags, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);	

		return commands;
	}
	
	private final byte[] encodeChar(CEACaptionConversionContext captionConversionContext, String textLine, int index, String characterSet, int channel)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(captionConversionContext, textLine, index, characterSet, channel);
	}

	/**
	 * Counts bytes without building commands: one per byte, plus a pad when a byte below 32 falls
	 * at an odd count, with each line rounded up to even. Bytes 0x41, 0x11, 0x30 count 4, two
	 * commands.
	 */
	private final int countCommandBytes(CEACaptionConversionContext captionConversionContext, List<String> textLineList, String characterSet, int channel)
	{
		int ccdSize = 0;
		for(String textLine : textLineList)
		{
			int line_ccd_size = 0;
			// find out how many bytes we need to reserve for each line
			for(int index=0; index<textLine.length(); index++)
			{
				byte byteArray[] = encodeChar(captionConversionContext, textLine, index, characterSet, channel);
				for (int j=0; j<byteArray.length; j++)
				{
					if (((byteArray[j] & 0xFF) < 32) && (line_ccd_size % 2 > 0))
						line_ccd_size++;
					line_ccd_size++;
				}
			}
			if (line_ccd_size % 2 > 0)
				line_ccd_size++;
	
			ccdSize += line_ccd_size;
		}
		
		return ccdSize;
	}
}
