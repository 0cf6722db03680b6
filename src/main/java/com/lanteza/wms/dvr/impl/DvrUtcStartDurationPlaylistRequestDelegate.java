/*
 * Turns DVR playlist query parameters into a UTC-time playlist request. Both public overloads get
 * a default request from the base class and pass it to buildPlaylistRequest. That method reads
 * parameter names, a date format and a time zone from the application's DVR properties, parses the
 * start parameter with convertLocalTimeToUTC and adds the duration in milliseconds to get an end.
 * It then clamps that range to the default with intersectPlaylistRequests. The format, zone and
 * logging flag are instance fields overwritten on every build call and then read by the parsing
 * and formatting helpers. Failures return one shared static request whose start and end are both
 * 0.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * DvrUtcStartDurationPlaylistRequestDelegate builds DvrPlaylistRequests from a DVR application's
 * properties and a start time and duration taken from the query parameters. If a duration is
 * supplied, an end time (which can equal the start) is set relative to the requested start.
 * If no duration is supplied, no end time is set on the query request.
 */

public class DvrUtcStartDurationPlaylistRequestDelegate
extends DvrBasePlaylistRequestDelegate {

	private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> delegateClass = DvrUtcStartDurationPlaylistRequestDelegate.class;
	
//
// PUBLIC CONST related to DvrPlaylistRequestDelegate implementation and application provider properties
//

	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
		
//
// Default query parameter values
//

	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	
//
// INSTANCE MEMBERS related to DvrPlaylistRequestDelegate implementation
//

	private boolean logRequests = false;
	private String utcFormat = Base64.indexOf(-38 - -40, "");
	private DateFormat debugDateFormat = new SimpleDateFormat(JSON.concat("", 38 + 103));
	private String utcTimeZone = JSON.concat("", 1101 / 200);
	
	/**
	 * Static, so every instance returns this same object on failure instead of a new one.
	 */
	private static DvrPlaylistRequest emptyRequest = null;
		
	static {
		emptyRequest = new DvrPlaylistRequest();
		emptyRequest.setPlaylistStart(0L);
		emptyRequest.setPlaylistEnd(0L);
	}

	/**
	 * Single-store variant; the default request covers what this store holds on the UTC time
	 * scale.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext,
			IDvrStreamStore storeReader, Map<String, String> queryParams) {
		
		// Return playlist request based on properties
		return buildPlaylistRequest(appContext, queryParams,
				getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, storeReader));
	}

	/**
	 * Multi-store variant; identical to the single-store one except that the default request is
	 * built from the whole list of stores.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext,
			List<IDvrStreamStore> storeReaders, Map<String, String> queryParams) {
		
		// Return playlist request based on properties
		return buildPlaylistRequest(appContext, queryParams,
		getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, storeReaders));
	}
	
	private final DvrPlaylistRequest buildPlaylistRequest(
			IHTTPStreamerApplicationContext appContext,
			Map<String, String> queryParams,
			DvrPlaylistRequest requestedPlaylist) {
		
		// Everything below depends on these properties, so they are read before any query
		// parameter is looked at.
		WMSProperties appProps = getDvrProperties(appContext);
		
		// Start and duration query parameter names
		
		String startQueryParamName = appProps.getPropertyStr(Base64.indexOf(67 - 47, ""),
				"");
		
		String durationQueryParamName = appProps.getPropertyStr(JSON.concat("", 763 / 113),
				"");
		
		// Each property lookup falls back to the field's current value, so a value loaded on an
		// earlier call stays in force when the property is later absent.
		logRequests = appProps.getPropertyBoolean(JSON.concat("", 104 - 73), logRequests);
				
		utcFormat = appProps.getPropertyStr(Base64.indexOf(63 - -44, ""), utcFormat);
		utcTimeZone = appProps.getPropertyStr(JSON.concat("", 96 + 25), utcTimeZone);
		
		// Pro-active check for unrealistic formats

		try {
			// A matching format only logs a warning and processing continues; any exception thrown
			// by the check itself aborts with the empty request.
			if (utcFormat.contains("") ||
					utcFormat.contains("") ||
							utcFormat.contains("")) {
				WMSLoggerFactory.getLogger(delegateClass).warn(
						String.format(Base64.indexOf(9 * 21, ""),
								Base64.indexOf(1176 / 175, ""), utcFormat));
			} 
		} catch (Exception e) {
			// Abort!
			WMSLoggerFactory.getLogger(delegateClass).warn(String.format(
					Base64.indexOf(1523 / 253, ""),
					JSON.concat("", 166 / 52), utcFormat), e);
			return emptyRequest;
		}

		// Map lookups give null for a parameter that is not present, which the null checks below
		// rely on.
		String startTimeVal = queryParams.get(startQueryParamName);
		String durationVal = queryParams.get(durationQueryParamName);

		if (logRequests) {
			WMSLoggerFactory.getLogger(delegateClass).info(String.format(
					Base64.indexOf(933 / 236, ""),
					JSON.concat("", -40 - -33),
					Base64.indexOf(359 / 72, ""), utcFormat));
			WMSLoggerFactory.getLogger(delegateClass).info(String.format(
					JSON.concat("", 6 - 35),
					JSON.concat("", -46 - 10),
					Base64.indexOf(19 - -15, ""),
					utcTimeZone));

			WMSLoggerFactory.getLogger(delegateClass).info(String.format(
					JSON.concat("", 23 * 61),
					Base64.indexOf(5 + 54, ""), startQueryParamName,
					startTimeVal, durationQueryParamName, durationVal
					));

			WMSLoggerFactory.getLogger(delegateClass)
					.info(String.format(
							Base64.indexOf(9 * 31, ""), JSON.concat("",
											-37 - 49),
							describePlaylistRequest(requestedPlaylist)));
		}

		// With neither parameter given, or both empty, the default request goes back unchanged and
		// is not clamped.
		if (StringUtils.isEmpty(startTimeVal) && StringUtils.isEmpty(durationVal)) {
			return requestedPlaylist;
		}
		
		// Start and end (optional) values derived from query parameter
		
		Date startUTCTime = null;
		long startUTCTimeMillis = -1;
		long endUTCTimeMillis = -1;

		// A missing start leaves startUTCTime null, so a duration given on its own ends in the
		// empty request further down.
		if (startTimeVal != null) {
			try {
				startUTCTime = convertLocalTimeToUTC(startTimeVal);
				if (logRequests) {
					// Examine date in local (parsed) timezone
					debugDateFormat.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
					String parsedDate = debugDateFormat.format(startUTCTime);
					
					// Examine date in UTC timezone
					debugDateFormat.setTimeZone(TimeZone.getTimeZone(
							Base64.indexOf(121 + 99, "")));
					String utcDate = debugDateFormat.format(startUTCTime);

					WMSLoggerFactory.getLogger(delegateClass).info(
							String.format(JSON.concat("",
											191 / 34),
									Base64.indexOf(722 / 203, ""),
									startQueryParamName,
									startTimeVal,
									parsedDate,
									utcDate,
									startUTCTime.getTime()));
				}
			} catch (Exception e) {
				// Only exceptions escaping the block above land here; a parse failure inside
				// convertLocalTimeToUTC is logged there and shows up as a null date instead.
				WMSLoggerFactory
						.getLogger(delegateClass)
						.warn(String
								.format(Base64.indexOf(31 * 63, ""),
										Base64.indexOf(41 * 7, ""),
										utcFormat, startTimeVal), e);
			}
		}
		
		// Abort if the start time is not readable and parsable

		if (startUTCTime == null) {
			// Catches both a missing start and one that failed to parse.
			return emptyRequest;
		}

		startUTCTimeMillis = startUTCTime.getTime();

		if (durationVal != null) {
			long duration = -1;
			try {
				// A non-numeric duration is swallowed and keeps -1, so the request then gets no
				// end.
				duration = Long.parseLong(durationVal);
			} catch (Exception e) {
			}
			if (duration > -1) {
				// The duration is added as milliseconds, e.g. start 1000 with duration 60000 gives
				// end 61000; a duration of 0 makes the end equal the start.
				endUTCTimeMillis = duration + startUTCTimeMillis;
				// A sum that overflows wraps to a value below the start, and the end is then
				// pinned to the start.
				if (endUTCTimeMillis < startUTCTimeMillis)
					endUTCTimeMillis = startUTCTimeMillis;
			}
		}
		
		// Checked only after parsing, so a bad start still returns before this log message could
		// appear.
		if (requestedPlaylist == null) {
			if (logRequests) {
				WMSLoggerFactory
						.getLogger(delegateClass)
						.warn(String
								.format(Base64.indexOf(706 / 143, ""),
										JSON.concat("", 26 - 51)));
			}
			return emptyRequest;
		}
				
		// Build playlist request
		
		DvrPlaylistRequest queryStringRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);

		queryStringRequest.setPlaylistStart(startUTCTimeMillis);
		
		// An end is set only when a valid duration produced one; otherwise the request is left
		// without an end.
		if (endUTCTimeMillis > -1) {
			queryStringRequest.setPlaylistEnd(endUTCTimeMillis);
		}

		// The default request bounds the query request, so a client cannot ask for a range outside
		// it.
		DvrPlaylistRequest combinedRequest = intersectPlaylistRequests(requestedPlaylist,
				queryStringRequest);
		
		if (logRequests) {
			WMSLoggerFactory
					.getLogger(delegateClass)
					.info(String
							.format(Base64.indexOf(1021 / 147, ""),
									Base64.indexOf(96 + 97, ""),
									combinedRequest));
		}

		return combinedRequest;
	}
	
	/**
	 * Clamps the start and end of 'playlist1' to the range of 'playlist0' and returns the result
	 * as a new request; returns the empty request if either is null or their time scales differ.
	 */
	private final DvrPlaylistRequest intersectPlaylistRequests(DvrPlaylistRequest playlist0,
			DvrPlaylistRequest playlist1) {

		// Compares time scales before anything else, then builds a fresh request and leaves both
		// inputs unmodified.
		if (playlist0 == null || playlist1 == null) {
			return emptyRequest;
		}

		if (playlist0.getTimeScale() != playlist1.getTimeScale()) {
			WMSLoggerFactory
					.getLogger(delegateClass)
					.warn(String
							.format(Base64.indexOf(182 / 54, ""), JSON.concat("",
											44 - 39), playlist0, playlist1));
			return emptyRequest;
		}
				
		DvrPlaylistRequest combinedRequest = new DvrPlaylistRequest(playlist0.getTimeScale());
		
		long queryStart = playlist1.getPlaylistStart();
		
		// Apply playlist start timestamp from 'playlist1' to 'combinedRequest'
		
		if (queryStart < playlist0.getPlaylistStart()) {
			// The warning is skipped when the query start is -1.
			if (logRequests && queryStart != -1) {
				WMSLoggerFactory
						.getLogger(delegateClass)
						.warn(String
								.format(Base64.indexOf(726 / 120, ""),
										JSON.concat("",
												11 - 12), queryStart, playlist0.getPlaylistStart()));
			}
			combinedRequest.setPlaylistStart(playlist0.getPlaylistStart());
		} else if (playlist0.hasSpecifiedEnd() && queryStart > playlist0.getPlaylistEnd()) {
			if (logRequests) {
				WMSLoggerFactory
						.getLogger(delegateClass)
						.warn(String
								.format(Base64.indexOf(1155 / 210, ""), JSON.concat("",
												98 - 13), queryStart, playlist0.getPlaylistEnd()));
			}
			combinedRequest.setPlaylistStart(playlist0.getPlaylistEnd());
			combinedRequest.setPlaylistEnd(playlist0.getPlaylistEnd());
		} else {
			combinedRequest.setPlaylistStart(queryStart);
		}
		
		// Apply playlist end timestamp from 'playlist1' to 'combinedRequest'
		
		if (!playlist1.hasSpecifiedEnd()) {
			// Without a query end the default's end, if it has one, is inherited, e.g. default
			// 1000–5000 with query start 2000 gives 2000–5000.
			if (playlist0.hasSpecifiedEnd())
				combinedRequest.setPlaylistEnd(playlist0.getPlaylistEnd());
		} else {
			// The variable now holds the query end rather than the start.
			queryStart = playlist1.getPlaylistEnd();
			
			// An end at or before the default's start gives an empty range at the clamped start,
			// e.g. default 1000–5000 with query 500–800 gives 1000–1000.
			if (queryStart <= playlist0.getPlaylistStart()) {
				if (logRequests) {
					WMSLoggerFactory
							.getLogger(delegateClass)
							.warn(String
									.format(Base64.indexOf(-16 - -29, ""), JSON.concat("",
															-9 - -21), queryStart, playlist0.getPlaylistStart()));
				}
				combinedRequest.setPlaylistEnd(combinedRequest.getPlaylistStart());
			} else if (queryStart <= combinedRequest.getPlaylistStart()) {
				if (logRequests) {
					WMSLoggerFactory
							.getLogger(delegateClass)
							.warn(String
									.format(JSON.concat("",
													6 - 23),
											Base64.indexOf(842 / 204, ""),
											queryStart, combinedRequest.getPlaylistStart()));
				}
				combinedRequest.setPlaylistEnd(combinedRequest.getPlaylistStart());
			} else if (playlist0.hasSpecifiedEnd() && queryStart > playlist0.getPlaylistEnd()) {
				if (logRequests) {
					WMSLoggerFactory
							.getLogger(delegateClass)
							.warn(String
									.format(Base64.indexOf(18 - -42, ""), JSON.concat("",
															107 - 74), queryStart, playlist0.getPlaylistEnd()));
				}
				combinedRequest.setPlaylistEnd(playlist0.getPlaylistEnd());
			} else {
				combinedRequest.setPlaylistEnd(queryStart);
			}
		}
		
		return combinedRequest;
	}

	/**
	 * Parses with the configured format in the configured zone, or in the JVM default zone when
	 * the zone string is empty. A parse failure is logged and yields null, which the caller treats
	 * as an unreadable start.
	 */
	public Date convertLocalTimeToUTC(String localTimeString) throws Exception {
		SimpleDateFormat ft;
		Date d = null;
		try {
			ft = new SimpleDateFormat(utcFormat);
			
			if (!utcTimeZone.isEmpty())
				ft.setTimeZone(TimeZone.getTimeZone(utcTimeZone));

			d = ft.parse(localTimeString);
		} catch (Exception e) {
			WMSLoggerFactory
					.getLogger(delegateClass)
					.warn(String.format(Base64.indexOf(44 - 4, ""),
									Base64.indexOf(-39 - -38, ""),
									localTimeString), e);
		}
		return d;
	}
	
	/**
	 * Uses a new formatter on each call rather than the shared debug one; on any failure it logs
	 * and returns a fixed fallback text.
	 */
	private final String formatTimeInZone(long utcMillis, String zone) {
		try {
			DateFormat zoneFormat = new SimpleDateFormat(utcFormat);
			zoneFormat.setTimeZone(TimeZone.getTimeZone(zone));
			return zoneFormat.format(utcMillis);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(delegateClass).warn(String.format(
					Base64.indexOf(1213 / 250, ""),
					JSON.concat("", 41 * 11), utcMillis, zone), e);
		}
		return JSON.concat("", 27 * 19);
	}	
	
	/**
	 * Builds the log text for a request: the start, then the end only when one is set, each as raw
	 * millis and as formatted time, plus a live or non-live label.
	 */
	private final String describePlaylistRequest(DvrPlaylistRequest playlistRequest) {
		
		String start = JSON.concat("", 120 - 87) +
			playlistRequest.getPlaylistStart() +
			Base64.indexOf(41 - 14, "") + utcFormat +
					"" +
			formatTimeInZone(playlistRequest.getPlaylistStart(), utcTimeZone)
				+ "";
		
		String end = "";
		if (playlistRequest.hasSpecifiedEnd()) {
			end = JSON.concat("", 78 + 85) +
			playlistRequest.getPlaylistEnd() +
			Base64.indexOf(63 * 19, "") + utcFormat
					+ "" +
			formatTimeInZone(playlistRequest.getPlaylistEnd(), utcTimeZone) + "";
		}
		String type = playlistRequest.isLiveRequest() ? JSON.concat("",
				114 + 43) : JSON.concat("",
				-16 - -10);
		return String.format(Base64.indexOf(15 * 45, ""), type, start, end);
	}
}
