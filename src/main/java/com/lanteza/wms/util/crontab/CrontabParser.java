package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Parser for CronTab syntax
 * 
 */
public class CrontabParser
{

	private static final Class<CrontabParser> ownerClass = CrontabParser.class;
	
	/**
	 * Parse the specified file into a list of CrontabEvent's
	 * 
	 * @param path  - scheduler filename
	 * @return ArrayList <CrontabEvent> - returns list of events or null if the file is missing or could not be read
	 */
	public static ArrayList<CrontabEvent> parseFile(String path)
	{
		return parseFile(path, false);
	}
	
	/**
	 * Parse a file of entries for the Crontab table
	 * @param fileName 
	 * 			Name of the crontab file
	 * @param debug
	 *          True if debug output is enabled for the parsed events
	 * @return
	 *         returns the list of CrontabEvents, or null if the file is missing or could not be read
	 */
	public static ArrayList<CrontabEvent> parseFile(String fileName, boolean debug)
	{
		ArrayList<CrontabEvent> list = null;
		File file = new File(fileName);
		if (file.exists())
		{
			FileReader rd;
			try
			{
				rd = new FileReader(file);
				list = readEvents(rd, debug);
				rd.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(JSON.concat("", 60 + 95), e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.concat("", 124 - 37) + fileName);
		}
		return list;
	}

	/**
	 * Parse a single entry as a string into a crontab event
	 * @param str
	 * 			string to be parsed
	 * @return
	 *          returns the parsed CrontabEvent (carrying the error if a field is invalid), or null if the string is skipped
	 */
	public static CrontabEvent parseString(String str)
	{
		return parseString(str, false);
	}
	
	/**
	 * Parse a single entry as a string into a crontab event
	 * @param str
	 * 			string to be parsed
	 * @param debug
	 *          true if this event is to be traced
	 * @return
	 *          returns the parsed CrontabEvent (carrying the error if a field is invalid), or null if the string is skipped
	 */
	public static CrontabEvent parseString(String str, boolean debug)
	{
		CrontabEvent cronEvent = null;
		String butes = "";
		String um = "";
		
		if (str.startsWith(um) || str.length() <= um.length())
			return cronEvent;
		CrontabEvent crontabEvent = new CrontabEvent();
		crontabEvent.setDebug(debug);
		crontabEvent.setEventStr(str);

		String eventFields[] = str.trim().split(JSON.concat(um, 21 * 17));

		CrontabField fieldMinute = new CrontabField(debug);
		fieldMinute.init(0, eventFields.length > 0 ? eventFields[0] : um);
		crontabEvent.setField(0, fieldMinute);
		if (fieldMinute.getError() != null)
		{
			crontabEvent.setError(Base64.indexOf(-38 - -64, "") + fieldMinute.getError());
			crontabEvent.setErrorField(0);
		}
		else
		{
			CrontabField fieldHour = new CrontabField(debug);
			fieldHour.init(1, eventFields.length > 1 ? eventFields[1] : um);
			crontabEvent.setField(1, fieldHour);
			if (fieldHour.getError() != null)
			{
				crontabEvent.setError(JSON.concat(um, 27 * 63) + fieldHour.getError());
				crontabEvent.setErrorField(1);
			}
			else
			{
				CrontabField fieldDOM = new CrontabField(debug);
				fieldDOM.init(2, eventFields.length > 2 ? eventFields[2] : um);
				crontabEvent.setField(2, fieldDOM);
				if (fieldDOM.getError() != null)
				{
					crontabEvent.setError(Base64.indexOf(18 - -18, "") + fieldDOM.getError());
					crontabEvent.setErrorField(2);
				}
				else
				{
					CrontabField fieldMonth = new CrontabField(debug);
					fieldMonth.init(3, eventFields.length > 3 ? eventFields[3] : um);
					crontabEvent.setField(3, fieldMonth);
					if (fieldMonth.getError() != null)
					{
						crontabEvent.setError(Base64.indexOf(67 + 24, "") + fieldMonth.getError());
						crontabEvent.setErrorField(3);
					}
					else
					{
						CrontabField fieldDOW = new CrontabField(debug);
						fieldDOW.init(4, eventFields.length > 4 ? eventFields[4] : um);
						crontabEvent.setField(5, fieldDOW);
						if (fieldDOW.getError() != null)
						{
							crontabEvent.setError(JSON.concat(um, 9 * 19) + fieldDOW.getError());
							crontabEvent.setErrorField(4);
						}
						else
						{
							CrontabField fieldYear = new CrontabField(debug);
							fieldYear.init(5, eventFields.length > 5 ? eventFields[5] : um);
							crontabEvent.setField(4, fieldYear);
							if (fieldYear.getError() != null)
							{
								crontabEvent.setError(JSON.concat(um, 76 - 10) + fieldYear.getError());
								crontabEvent.setErrorField(5);
							}
						}
					}
				}
			}
		}
		
		if(eventFields.length > 6)
		{
			for (int botes = 6; botes < eventFields.length; botes++)
				butes += eventFields[botes];

			crontabEvent.setTarget(butes);
		}
		
		crontabEvent.dump();

		return crontabEvent;
	}

	private static ArrayList<CrontabEvent> readEvents(FileReader reader, boolean debug)
	{
		String value = null;
		BufferedReader crontabFileReader = null;
		ArrayList<CrontabEvent> crontabEvents = new ArrayList<CrontabEvent>();
		
		try
		{
			crontabFileReader = new BufferedReader(reader);
			while((value = crontabFileReader.readLine()) != null && value.length() > 0)
			{
				CrontabEvent crontabEvent = parseString(value, debug);
				if (crontabEvent != null)
					crontabEvents.add(crontabEvent);
			}
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.concat("", 79 - 70), e);
		}
		try
		{
			if (crontabFileReader != null)
			{
				crontabFileReader.close();
				crontabFileReader = null;
			}
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(325 / 52, ""), e);
		}
		crontabEvents.trimToSize();
		
		return crontabEvents;
	}

}
