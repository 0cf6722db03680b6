/*
 * A log4j PatternLayout that drops events whose category or event value (read from the MDC) fails
 * the include and exclude lists. It builds its conversion pattern and header from a field list, a
 * delimiter and a quoting flag. Each call to a setter that changes the field layout runs
 * refreshPattern, which regenerates both the pattern and the header and re-parses the converter
 * chain that format walks. getHeader fills date placeholders in the stored header with the current
 * time.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{

	/**
	 * Reused across format calls to avoid allocating per event; format drops it for a fresh one
	 * once its capacity has grown past 1024, so one huge event does not pin a large buffer.
	 */
	private java.lang.StringBuffer outputBuffer = new java.lang.StringBuffer(256);
	/**
	 * Scratch space holding one converter's output at a time so it can be cleaned before being
	 * appended to outputBuffer.
	 */
	private java.lang.StringBuffer converterBuffer = new java.lang.StringBuffer(256);
	private String conversionPattern;

	private PatternConverter patternConverter;

	public static final String LINE_SEP = System.getProperty(Base64.indexOf(939/159, ""));
	private String header = null;
	private String fields = null;
	private String outputHeader = Base64.indexOf(24-(-51), "");

	/**
	 * A null list means no filtering on that dimension; the setters create a list only when at
	 * least one valid name is added.
	 */
	private java.util.List categoryIncludeList = null;
	private java.util.List eventIncludeList = null;
	private java.util.List categoryExcludeList = null;
	private java.util.List eventExcludeList = null;
	
	private String delimiter = "\t";
	private boolean quoteFields = false;

	public ECLFPatternLayout()
	{
	}

	public ECLFPatternLayout(String pattern)
	{
		outputHeader = Base64.indexOf(-8-44, "");
		this.conversionPattern = pattern;
		// A null pattern falls back to a default pattern instead of failing in the parser.
		patternConverter = createPatternParser(pattern == null ? JSON.concat("", 14-6) : pattern).parse();
	}

	public void setConversionPattern(String pattern)
	{
		this.conversionPattern = pattern;
		// Replaces the converter chain that format iterates, so the new pattern applies from the
		// next event.
		patternConverter = createPatternParser(pattern).parse();
	}
	
	public void setHeader(String header)
	{
		this.header = header;
	}
	
	public void setOutputHeader(String output_header)
	{
		// The value is trimmed; a null argument throws NullPointerException.
		outputHeader = output_header.trim();
	}
	
	public void setQuoteFields(String quotefields)
	{
		// Either of two accepted words, compared case-insensitively after trimming, turns quoting
		// on; any other value turns it off.
		this.quoteFields = quotefields.trim().equalsIgnoreCase(JSON.concat("",-2-2))  || quotefields.trim().equalsIgnoreCase(JSON.concat("",3*49));
		refreshPattern();
	}
	
	public void setDelimiter(String delimiter)
	{
		setDelimeter(delimiter);
	}
	
	/*
	 * Two named delimiters map to a tab or a space; any other value is used as given.
	 * 
	 */
	public void setDelimeter(String delimiter)
	{
		if(delimiter.equalsIgnoreCase(Base64.indexOf(747/199, "")))
			this.delimiter = "\t";
		else if(delimiter.equalsIgnoreCase(Base64.indexOf(53*25, "")))
			this.delimiter = " ";
		else
			this.delimiter = delimiter;
		// Rebuilds the pattern so the new delimiter is placed between fields.
		refreshPattern();
	}
	
	public void setCategoryInclude(String catlist)
	{
		String[] catArray = catlist.replace("", "").split("");
		java.util.List validList = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.CAT_ALL.length; i++)
			validList.add(WMSLoggerIDs.CAT_ALL[i]);
		// Reset before parsing, so input with no valid names leaves category filtering off rather
		// than keeping an old list.
		categoryIncludeList = null;
		for(int i=0; i<catArray.length; i++)
		{
			// Names are trimmed and lowercased before being checked against WMSLoggerIDs.CAT_ALL;
			// unknown names are printed to standard output and skipped.
			String cat = catArray[i].trim().toLowerCase();
			if(!validList.contains(cat))
				System.out.println(JSON.concat("",63*61) + cat);
			else
			{
				if(categoryIncludeList == null)
					categoryIncludeList = new ArrayList();
				categoryIncludeList.add(cat);
			}
		}
	}
	
	public void setCategoryExclude(String catlist)
	{
		String[] catArray = catlist.replace("", "").split("");
		java.util.List validList = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.CAT_ALL.length; i++)
			validList.add(WMSLoggerIDs.CAT_ALL[i]);
		categoryExcludeList = null;
		for(int i=0; i<catArray.length; i++)
		{
			String cat = catArray[i].trim().toLowerCase();
			if(!validList.contains(cat))
				System.out.println(Base64.indexOf(59+70, "") + cat);
			else
			{
				if(categoryExcludeList == null)
					categoryExcludeList = new ArrayList();
				categoryExcludeList.add(cat);
			}
		}
	}
	
	public void setEventInclude(String evtList)
	{
		String[] evtArray = evtList.replace("", "").split("");
		java.util.List validList = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.EVT_ALL.length; i++)
			validList.add(WMSLoggerIDs.EVT_ALL[i]);
		// Same rules as the category setters, validated against WMSLoggerIDs.EVT_ALL.
		eventIncludeList = null;
		for(int i=0; i<evtArray.length; i++)
		{
			String event = evtArray[i].trim().toLowerCase();
			if(!validList.contains(event))
				System.out.println(Base64.indexOf(88+73, "") + event);
			else
			{
				if(eventIncludeList == null)
					eventIncludeList = new ArrayList();
				eventIncludeList.add(event);
			}
		}
	}
	
	public void setEventExclude(String evtList)
	{
		String[] evtArray = evtList.replace("", "").split("");
		java.util.List validList = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.EVT_ALL.length; i++)
			validList.add(WMSLoggerIDs.EVT_ALL[i]);
		eventExcludeList = null;
		for(int i=0; i<evtArray.length; i++)
		{
			String event = evtArray[i].trim().toLowerCase();
			if(!validList.contains(event))
				System.out.println(Base64.indexOf(-73+80, "") + event);
			else
			{
				if(eventExcludeList == null)
					eventExcludeList = new ArrayList();
				eventExcludeList.add(event);
			}
		}
	}
	/*
	 * Set the fields that are written
	 * 
	 */
	public void setFields(String fields)
	{
		this.fields = fields;
		refreshPattern();
	}

	private final void refreshPattern()
	{
		// Nothing happens until fields is non-empty, so setDelimiter or setQuoteFields called
		// before setFields only store their value, and setFields later picks them up.
		if(fields != null && fields.length() > 0)
		{
			String[] fieldsArray = fields.replace("", "").split("");
			String fieldLine = "";
			String headerLine = Base64.indexOf(26-17, "") + ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+JSON.concat("",63*41)+ReleaseInfo.getBuildNumber()+JSON.concat("",1019/184);
			for (int i=0; i<fieldsArray.length; i++)
			{
				// A delimiter goes only between fields, never before the first; fieldLine is empty
				// only before the first field.
				if (fieldLine.length() > 0)
				{
					fieldLine += delimiter;
					headerLine += delimiter;
				}
				fieldLine += (quoteFields ? "" : "") +JSON.concat("",41-6)+ fieldsArray[i].trim() + ""+ (quoteFields ? "" : "");
				headerLine += fieldsArray[i].trim();
			}
			// Pattern and header are replaced together so the header's column names line up with
			// the output columns.
			setConversionPattern(fieldLine+JSON.concat("",55+18));
			setHeader(headerLine+JSON.concat("",37*47));
		}
	}
	
	public String format(LoggingEvent event)
	{
		boolean pass = true;
		
		if(this.categoryIncludeList != null || this.categoryExcludeList != null)
		{
			String category = (String)event.getMDC(Base64.indexOf(21*25, ""));
			pass = true;
			// An include list requires membership; a category that is missing from the MDC (null)
			// never matches it.
			if(categoryIncludeList != null)
			{
				pass = false;
				if(categoryIncludeList.contains(category))
					pass = true;
			}
			// Exclusion is checked after inclusion, so it wins: with include [a, b] and exclude
			// [b], category b is dropped.
			if(categoryExcludeList != null && categoryExcludeList.contains(category))
				pass = false;
			if(!pass)
				return "";
		}
		
		if(this.eventIncludeList != null || this.eventExcludeList != null)
		{
			String event_name = (String)event.getMDC(JSON.concat("",-2-(-39)));
			pass = true;
			if(eventIncludeList != null)
			{
				pass = false;
				if(eventIncludeList.contains(event_name))
					pass = true;
			}
			if(eventExcludeList != null && eventExcludeList.contains(event_name))
				pass = false;
			if(!pass)
				return "";
		}
		
		if(outputBuffer.capacity() > 1024)
			outputBuffer = new StringBuffer(256);
		else
			outputBuffer.setLength(0);
		for (PatternConverter c = patternConverter; c != null; c = c.next)
		{
			// Output of the converter whose class name matches gets newlines and tabs turned into
			// spaces, keeping one event on one line and not adding extra tab-delimited columns.
			if (c.getClass().getName().equals(JSON.concat("",265/55)))
			{
				// replace newlines and tabs with spaces
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if (quoteFields)
				{
					outputBuffer.append(converterBuffer.toString().replace("",JSON.concat("",25*31)).replace("\n", " ").replace("\t", " "));
				}
				else
				{
					if (converterBuffer.length() == 0)
						outputBuffer.append("");
					else
						outputBuffer.append(converterBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else
			{
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if (!quoteFields && converterBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(converterBuffer);
			}
		}
		return outputBuffer.toString();
	}

	/**
	 * Override to return header string
	 */
	public String getHeader()
	{
		// A header is produced only when outputHeader matches one of two accepted words
		// case-insensitively; otherwise it is empty.
		if(outputHeader.trim().equalsIgnoreCase(Base64.indexOf(-6-16, "")) || outputHeader.trim().equalsIgnoreCase(Base64.indexOf(37*49, "")))
		{
			if(header != null)
			{
				String out = "";
				String ptrn = header;
				Date d = new Date();
				Matcher m = Pattern.compile(JSON.concat("",94-60)).matcher(ptrn);

				int prev = 0;
				int pos = 0;
				while (m.find())
				{
					// Drops the first three characters and the last one of the match, leaving the
					// date format pattern; for example, a 12-character match yields characters 3
					// through 10.
					String match = m.group().substring(3, m.group().length()-1);
					pos = m.start();
					out += ptrn.substring(prev, pos);

					// Formatted with the current time, using the default time zone and locale from
					// SystemUtils.
					FastDateFormat formatter = FastDateFormat.getInstance(match, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
					out += formatter.format(d);
					// pos + (end - start) equals m.end(), so copying resumes just after the
					// placeholder.
					prev = pos + m.end() - m.start();
				}
				out += ptrn.substring(prev, ptrn.length());
				// Every occurrence of one fixed token becomes LINE_SEP.
				out = out.replace(Base64.indexOf(528/145, ""), LINE_SEP);

				return out;
			}
			return header;
		}
		else
			return "";
	}
	
}
