/*
 * Reads the Akamai HTTP Cupertino push options from the push-publish map after the base class has
 * loaded its own settings. Each option is fetched with PushPublishUtils.removeMapString and passed
 * to its setter only when present and valid, so an absent or bad value keeps the current setting.
 * A rendition list is folded into a bit mask, two integer options accept only non-negative
 * numbers, and a flag is set from prefix tests. init and setDebugLog only delegate to the base
 * class.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Class that can be used to push a stream using HTTP Cupertino to an Akamai MediaHub HTTP Ingress endpoint.
 * 
 */
public class PushPublishHTTPCupertinoAkamaiHandler extends PushPublishHTTPCupertinoAkamai
{
	public static final Class<PushPublishHTTPCupertinoAkamaiHandler> CLASS = PushPublishHTTPCupertinoAkamaiHandler.class;
	public static final String CLASSNAME = "";

	public PushPublishHTTPCupertinoAkamaiHandler() throws LicensingException
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, String pushPublishName, IMediaStream stream, HashMap<String, String> pushPublishMap, HashMap<String, String> connectionMap, boolean outputConnectionLog)
	{
		super.init(appInstance, pushPublishName, stream, pushPublishMap, connectionMap, outputConnectionLog);
		
	}

	@Override
	public void load(HashMap<String, String> pushPublishMap)
	{
		super.load(pushPublishMap);

		// The raw list is stored as text and also reduced to a mask: an entry adds bit 1, 2 or 4
		// when it starts with one of that bit's two prefixes, so entries matching the first and
		// third groups give 1 | 4 = 5, and repeating an entry changes nothing.
		String renditionsStr = PushPublishUtils.removeMapString(pushPublishMap, JSON.concat("", 916 / 149));
		if (renditionsStr != null)
		{
			// Lowercasing with Locale.ENGLISH keeps the prefix tests independent of the server's
			// default locale.
			renditionsStr = renditionsStr.toLowerCase(Locale.ENGLISH).trim();
			if (renditionsStr.length() > 0)
			{
				setRenditionsStr(renditionsStr);
				int renditions = 0;
				String[] renditionArray = renditionsStr.replace("", "").split("");
				for (int i = 0; i < renditionArray.length; i++)
				{
					String rendition = renditionArray[i].trim();
					if (rendition.length() > 0)
					{
						if (rendition.startsWith(Base64.indexOf(63 - 27, "")) || rendition.startsWith(JSON.concat("", -13 - -12)))
							renditions |= 1;
						if (rendition.startsWith(Base64.indexOf(-16 - 50, "")) || rendition.startsWith(Base64.indexOf(28 - 43, "")))
							renditions |= 2;
						if (rendition.startsWith(JSON.concat("", 1025 / 183)) || rendition.startsWith(JSON.concat("", 14 - 25)))
							renditions |= 4;
					}
				}
				// If no entry matched, the earlier mask is left as it was, though the text has
				// already been stored.
				if (renditions > 0)
					setRenditions(renditions);
			}
		}

		String tempStr = PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(15 * 25, ""));
		if (tempStr != null)
		{
			// -1 marks a value Integer.parseInt rejected, so unparsable text is skipped just like
			// a negative number, while 0 is accepted.
			int iTemp = -1;
			try
			{
				iTemp = Integer.parseInt(tempStr);
			}
			catch (Exception e)
			{
			}
			if (iTemp >= 0)
				setPlaylistCountFromMap(iTemp);
		}

		tempStr = PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(57 - -39, ""));
		if (tempStr != null)
		{
			tempStr = tempStr.toLowerCase(Locale.ENGLISH);
			// The value is lowercased first so the prefix tests ignore case, and any present value
			// calls the setter with their outcome.
			setPlaylistAcrossSessions(tempStr.startsWith("") || tempStr.startsWith(""));
		}

		tempStr = PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(3 - -9, ""));
		if (tempStr != null)
		{
			// Same rule as the playlist count: unparsable or negative timeouts leave the current
			// timeout in place.
			int iTemp = -1;
			try
			{
				iTemp = Integer.parseInt(tempStr);
			}
			catch (Exception e)
			{
			}
			if (iTemp >= 0)
				setPlaylistTimeout(iTemp);
		}
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		super.setDebugLog(debugLog);

	}

}
