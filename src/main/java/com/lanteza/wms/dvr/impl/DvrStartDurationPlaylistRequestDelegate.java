/*
 * Turns a client's start and duration query parameters into a DVR playlist window clipped to the
 * window that the stream store or stores allow. Both public entry points get a default request in
 * DVR time from the base class and pass it to getRequestFromQuery. That method reads the parameter
 * names and the logging switch from the DVR properties, parses the values and hands them to
 * buildRequest. buildRequest wraps them in a client request, and intersectRequests intersects that
 * with the default. The logRequests field is set in the first step and read by the later ones.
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
 * Implements the start/duration algorithm that plays back an arbitrary window of a recording
 */
public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	/**
	 * Fallback query parameter names, used by getRequestFromQuery when the DVR properties set
	 * none.
	 */
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	
	/**
	 * Reloaded from the DVR properties on every getRequestFromQuery call and then read by
	 * buildRequest and intersectRequests. It is instance state shared by every request this
	 * delegate serves.
	 */
	private boolean logRequests = false;
	/**
	 * A zero-length window at 0, built once and returned by reference from intersectRequests
	 * whenever no intersection can be computed, so every such caller gets the same object.
	 */
	private static DvrPlaylistRequest emptyRequest;
		
	static
	{
		emptyRequest= new DvrPlaylistRequest();
		emptyRequest.setPlaylistStart(0);
		emptyRequest.setPlaylistEnd(0);
	}
	
	/**
	 * Get the playlist request
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStreamStore, Map<String, String>queryParams)
	{
		// The default request describes the window the store makes available, in DVR time. If it
		// is null, buildRequest and intersectRequests turn it into the shared empty request.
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
		// Same flow as the single-store overload, with the default window taken from the list of
		// stores.
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME,multiDvrStreamStores);
		DvrPlaylistRequest request = getRequestFromQuery(httpStreamerApplicationContext,queryParams,defaultRequest);
		return request;
	}
	
	/**
	 * Builds a playlist request from the query strings in queryParams
	 * @return the application request intersected with the client's start/duration window
	 */
	private final DvrPlaylistRequest getRequestFromQuery(IHTTPStreamerApplicationContext httpStreamerApplicationContext, Map<String, String>queryParams, DvrPlaylistRequest applicationPlaylistRequest)
	{
		WMSProperties properties = getDvrProperties(httpStreamerApplicationContext);

		// Property values can override the names of the start and duration query parameters and
		// the logging switch.
		String dvrPlaylistStartStr = properties.getPropertyStr(Base64.indexOf(49*53,""),DVR_QUERYSTR_PLAYLIST_START);
		String dvrPlaylistDurationStr = properties.getPropertyStr(JSON.concat("",331/109),DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests=properties.getPropertyBoolean(Base64.indexOf(114-2,""), logRequests);
		String dvrPlaylistStartStrValue = queryParams.get(dvrPlaylistStartStr);
		String dvrPlaylistDurationStrValue = queryParams.get(dvrPlaylistDurationStr);
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("",202/64),Base64.indexOf(48+109,""),
					dvrPlaylistStartStr,dvrPlaylistStartStrValue,
					dvrPlaylistDurationStr,dvrPlaylistDurationStrValue));
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("",25*47), JSON.concat("",98+51),applicationPlaylistRequest));
		}
		

		// -1 marks a value the client did not send or that failed to parse. The empty catches make
		// a malformed number act like a missing one.
		long clientDvrRequestStart = -1;
		long clientDvrRequestDuration = -1;
		long clientDvrRequestEnd = -1;
		
		if (dvrPlaylistStartStrValue != null)
		{
			try
			{
				clientDvrRequestStart=Long.parseLong(dvrPlaylistStartStrValue);
			}
			catch (Exception e)
			{
			}
		}
		
		if (dvrPlaylistDurationStrValue != null)
		{
			try
			{
				clientDvrRequestDuration=Long.parseLong(dvrPlaylistDurationStrValue);
			}
			catch (Exception e)
			{
			}
			// An end is derived only for a non-negative duration: start 100 with duration 30 gives
			// 130, while a missing start stays -1 and gives 29. A negative or unparseable duration
			// leaves the end at -1, meaning open-ended.
			if (clientDvrRequestDuration > -1)
			{
				clientDvrRequestEnd=clientDvrRequestStart+clientDvrRequestDuration;
				// If start plus duration overflows a long and wraps below start, the window
				// collapses to zero length at the start.
				if (clientDvrRequestEnd < clientDvrRequestStart)
					clientDvrRequestEnd = clientDvrRequestStart;
			}
		}
		DvrPlaylistRequest clientRequest = buildRequest(applicationPlaylistRequest, clientDvrRequestStart,clientDvrRequestEnd);
		return clientRequest;
	}
	
	/**
	 * Builds a playlist request object.  Returns the intersection of applicationPlaylistRequest and
	 * clientPlaylistStartTime and clientPlaylistEndTime.
	 */
	private final DvrPlaylistRequest buildRequest(DvrPlaylistRequest applicationPlaylistRequest, long clientPlaylistStartTime, long clientPlaylistEndTime)
	{
		// A null application request is only logged here. intersectRequests then returns the
		// shared empty request.
		if (applicationPlaylistRequest == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(979/253,""),JSON.concat("",232/42)));
		}
	
		DvrPlaylistRequest clientPlaylistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		clientPlaylistRequest.setPlaylistStart(clientPlaylistStartTime);
		// Only a real end is stored, so -1 leaves the client request without a specified end.
		if (clientPlaylistEndTime>-1)
			clientPlaylistRequest.setPlaylistEnd(clientPlaylistEndTime);
		DvrPlaylistRequest intersectedRequest = intersectRequests(applicationPlaylistRequest,clientPlaylistRequest);
		if (logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("",-4-(-28)),JSON.concat("",25*33),intersectedRequest));
		return intersectedRequest;
	}
	
	/**
	 * Intersect request1 and request2.
	 * Returns an empty request if either request is null or the requests are on different timescales.
	 */
	private final DvrPlaylistRequest intersectRequests(DvrPlaylistRequest request1, DvrPlaylistRequest request2)
	{
		if (request1 == null || request2 == null)
			return emptyRequest;
		if (request1.getTimeScale() != request2.getTimeScale())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("",7*63),Base64.indexOf(100-92,""),request1,request2));
			return emptyRequest;
		}
		
		DvrPlaylistRequest intersectedPlaylistRequest=new DvrPlaylistRequest(request1.getTimeScale());

		long request1PlaylistStart = request1.getPlaylistStart();
		long request1PlaylistEnd = 	  request1.getPlaylistEnd();
		long request2PlaylistStart = request2.getPlaylistStart();
		long request2PlaylistEnd = 	  request2.getPlaylistEnd();

		// Compute the intersected start time
		if (request2PlaylistStart < request1PlaylistStart)
		{
			// A client start before the application start, including -1 for no start, is raised to
			// the application start: application [100,200] with client start 50 gives 100. -1 is
			// not logged because it only means no start was given.
			if (logRequests && request2PlaylistStart!=-1)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(27*27,""),JSON.concat("",49*63),request2PlaylistStart,request1PlaylistStart));
			}
			intersectedPlaylistRequest.setPlaylistStart(request1PlaylistStart);
		}
		else if (request1.hasSpecifiedEnd() == false || request2PlaylistStart <= request1PlaylistEnd)
			intersectedPlaylistRequest.setPlaylistStart(request2PlaylistStart);
		else
		{
			// The client start lies past the application end, so both start and end collapse onto
			// that end: client start 250 with application [100,200] gives [200,200]. The end
			// branches below keep 200 because a client end is never below its start.
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(44-(-34),""),Base64.indexOf(107+79,""),request2PlaylistStart,request1PlaylistEnd));
			}
			intersectedPlaylistRequest.setPlaylistStart(request1PlaylistEnd);
			intersectedPlaylistRequest.setPlaylistEnd(request1PlaylistEnd);
		}

		// With no client end, the result inherits the application end, or stays open-ended when
		// the application has none either.
		if (request2.hasSpecifiedEnd() == false)
		{
			if (request1.hasSpecifiedEnd())
				intersectedPlaylistRequest.setPlaylistEnd(request1PlaylistEnd);
		}
		else
		{
			// Compute the intersected end time
			if (request2PlaylistEnd <= request1PlaylistStart)
			{
				// A client end at or before the application start leaves nothing to play, so the
				// end is pinned to the start already computed.
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(61*45,""),JSON.concat("",61*59),request2PlaylistEnd,request1PlaylistStart));	
				intersectedPlaylistRequest.setPlaylistEnd(intersectedPlaylistRequest.getPlaylistStart()); // force the final empty playlist to be truly empty
			}
			else if (request2PlaylistEnd <= intersectedPlaylistRequest.getPlaylistStart())
			{
				// Catches a client end not past the computed start, such as a zero duration:
				// client [150,150] with application [100,200] gives [150,150].
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("",43*53),JSON.concat("",30+64),request2PlaylistEnd,intersectedPlaylistRequest.getPlaylistStart()));	
				intersectedPlaylistRequest.setPlaylistEnd(intersectedPlaylistRequest.getPlaylistStart()); // force the final empty playlist to be truly empty
			}
			else if (request1.hasSpecifiedEnd()==false || request2PlaylistEnd <= request1PlaylistEnd)
				intersectedPlaylistRequest.setPlaylistEnd(request2PlaylistEnd);
			else
			{
				// A client end past the application end is clamped to it: application [100,200]
				// with client [150,250] gives [150,200].
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(-66-(-35),""),JSON.concat("",25*49),request2PlaylistEnd,request1PlaylistEnd));
				intersectedPlaylistRequest.setPlaylistEnd(request1PlaylistEnd);
			}
		}
		return intersectedPlaylistRequest;
	}
}
