package com.lanteza.wms.wowzavideo.api.wse.v2.livestreams;

import java.util.Locale;

/**
 * State of a live stream (transcoder) of the video cloud.
 */
public enum WowzaVideoLiveStreamState
{
	STARTING, STARTED, STOPPING, STOPPED, RESETTING, UNKNOWN;

	/**
	 * @return the state named (any case), UNKNOWN when not known
	 */
	public static WowzaVideoLiveStreamState fromString(String state)
	{
		if (state != null)
		{
			try
			{
				// Trimmed and upper-cased with English rules, so " started" gives STARTED under
				// any default locale.
				return valueOf(state.trim().toUpperCase(Locale.ENGLISH));
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		return UNKNOWN;
	}
}
