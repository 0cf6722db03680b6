/*
 * Turns a client's start and duration query parameters into a DVR playlist window that stays
 * inside the default window of the stream store or stores. Both public entry points get the
 * default request in DVR time from the base class and pass it to getRequestFromQuery. That method
 * copies the default, reads the parameter names and the logging switch from the DVR properties,
 * and accepts the client start and the start-plus-duration end only when each falls inside the
 * default window. A value outside the window, or one that fails to parse, is ignored instead of
 * clamped.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Implements the start/duration algorithm that plays back an arbitrary window of a recording.
 */
public class DvrStartDurationPlaylistRequestDelegateLegacy extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegateLegacy> logClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	
	/**
	 * Reloaded from the DVR properties on each getRequestFromQuery call, where it only gates
	 * logging.
	 */
	private boolean logRequests = false;
		
	/**
	 * Get the playlist request
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStreamStore, Map<String, String>queryParams)
	{
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME,dvrStreamStore);
		DvrPlaylistRequest request = getRequestFromQuery(httpStreamerApplicationContext,queryParams,defaultRequest);
		return request;
	}

	
	/**
	 * Get the playlist request
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerApplicationContext, List<IDvrStreamStore> multiDvrStreamStores,
			Map<String, String>queryParams)
	{
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME,multiDvrStreamStores);
		DvrPlaylistRequest request = getRequestFromQuery(httpStreamerApplicationContext,queryParams,defaultRequest);
		return request;
	}
	
	/**
	 * Builds a playlist request from the query strings in queryParams
	 * @return a new request, bounded by vodRequest when it is present
	 */
	private final DvrPlaylistRequest getRequestFromQuery(IHTTPStreamerApplicationContext httpStreamerApplicationContext, Map<String, String>queryParams, DvrPlaylistRequest vodRequest)
	{
		
		// Starts as a copy of the default window, so any client value rejected below leaves that
		// bound unchanged.
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		if (vodRequest != null)
		{
			playlistRequest.setPlaylistEnd(vodRequest.getPlaylistEnd());
			playlistRequest.setPlaylistStart(vodRequest.getPlaylistStart());
		}
		
		WMSProperties properties = getDvrProperties(httpStreamerApplicationContext);
		String dvrPlaylistStartStr = properties.getPropertyStr(JSON.concat("",55*39),DVR_QUERYSTR_PLAYLIST_START);
		String dvrPlaylistDurationStr = properties.getPropertyStr(JSON.concat("",-45-48),DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests=properties.getPropertyBoolean(JSON.concat("",-59-31), logRequests);
		String dvrPlaylistStartStrValue = queryParams.get(dvrPlaylistStartStr);
		String dvrPlaylistDurationStrValue = queryParams.get(dvrPlaylistDurationStr);
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(-4-(-50),""),JSON.concat("",45-27),dvrPlaylistStartStr,dvrPlaylistStartStrValue,dvrPlaylistDurationStr,dvrPlaylistDurationStrValue));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("",-16-58),JSON.concat("",38-31),vodRequest));
		}
		
		// Without a default window there is nothing to check against, so the query values are not
		// parsed and the fresh request is returned as built.
		if (vodRequest == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(102+4,""),JSON.concat("",9*57)));
			return playlistRequest;
		}
		
		if (dvrPlaylistStartStrValue != null)
		{
			try
			{
				// A start outside the default window is ignored, not clamped: default [100,200]
				// with start 50 or 250 keeps 100. An unparseable value is dropped by the empty
				// catch.
				long dvrPlaylistStartStrValueValue=Long.parseLong(dvrPlaylistStartStrValue);
				
				// verify that the request start time is not before the start time of the vod asset
				if (dvrPlaylistStartStrValueValue < vodRequest.getPlaylistStart())
				{
					// -1 is not logged as out of range.
					if (logRequests && dvrPlaylistStartStrValueValue!=-1)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("",21*37),Base64.indexOf(445/74,""),dvrPlaylistStartStrValueValue,vodRequest.getPlaylistStart()));
				}
				
				// verify that the request start time is not after the end time of the vod asset
				else if (vodRequest.hasSpecifiedEnd() && dvrPlaylistStartStrValueValue > vodRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(17*19,""),Base64.indexOf(619/124,""),dvrPlaylistStartStrValueValue,vodRequest.getPlaylistEnd()));
				}
				else
					playlistRequest.setPlaylistStart(dvrPlaylistStartStrValueValue);
			}
			catch (Exception e)	{}
		}
		
		if (dvrPlaylistDurationStrValue != null)
		{
			try
			{
				long dvrPlaylistDuration=Long.parseLong(dvrPlaylistDurationStrValue);
				// The end is measured from the start kept above, so after a rejected start the
				// duration counts from the default start. Default [100,200] with start 150 and
				// duration 30 gives 180. Duration 80 gives 230, which is rejected, so the end
				// stays 200.
				long end=playlistRequest.getPlaylistStart()+dvrPlaylistDuration;
				
				// make sure the working end time is after the start time of the vod asset
				if (end <= vodRequest.getPlaylistStart())
				{
					// An end at or before the default start is dropped, keeping the default end.
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("",45*31),JSON.concat("",1087/214),end,vodRequest.getPlaylistStart()));
				}
				
				// make sure the working end time is within the end time of the vod asset
				else if (vodRequest.hasSpecifiedEnd() && end > vodRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(85+67,""),Base64.indexOf(41*35,""),end,vodRequest.getPlaylistEnd()));
				}
				else
					playlistRequest.setPlaylistEnd(end);
			}
			catch (Exception e)	{}
		}

		if (logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("",4-(-28)),Base64.indexOf(54-41,""),playlistRequest));
		return playlistRequest;
	}
}
