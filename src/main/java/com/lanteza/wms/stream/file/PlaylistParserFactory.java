/*
 * Builds a PlaylistParser from a fully qualified class name by loading the class and calling its
 * no-argument constructor, logging the error and returning null when loading, construction or the
 * cast fails.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public PlaylistParserFactory()
	{
	}

	public static PlaylistParser getInstance(String parserName)
	{
		PlaylistParser parser = null;
		try
		{
			Class parserClass = Class.forName(parserName);
			if (parserClass == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.concat("", 63 * 5) + parserName);
			}
			else
			{
				// A class that is not a PlaylistParser makes this cast throw, which the catch
				// below logs.
				parser = (PlaylistParser) parserClass.newInstance();
				if (parser == null)
				{
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.concat("", 54 - 3) + parserName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.concat("", 54 - -57) + parserName + JSON.concat("", 13 - 36), e);
		}

		return parser;
	}

}
