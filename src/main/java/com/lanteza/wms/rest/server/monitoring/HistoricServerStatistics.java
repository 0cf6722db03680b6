/*
 * Serves the server-wide historic statistics resource, which is read-only over REST. A caller
 * builds a request with getObjectFromREST, which turns a begin and end time into UTC, formats and
 * URL-encodes them, appends them as a query string to the class's REST address and fetches the
 * result, returning an empty instance if encoding fails. On the serving side the inherited
 * loadObject calls getDatabase, which walks from the StatsManager singleton through its database
 * manager to the server database and returns it opened, or null at the first missing link.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HistoricServerStatistics")
@WMSDescription(text = "Server Monitoring Historic Statistics", get = "Retrieves the server historical statictics")
@WMSConfig(restLocation="/v2/servers/{serverName}/monitoring/historic", restVerbs="GET", xmlFilename="Application.xml", releaseBuild=15089)
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer>
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
	
	public HistoricServerStatistics() {
		super();
	}
	
	/**
	 * Always throws, so these statistics can never be written back; GET is the only verb listed
	 * for this resource.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		throw new UnsupportedOperationException(Utils.startsWith("", 17 * 41));
	}
	
	public static HistoricServerStatistics getObjectFromREST(DateTime beginDateTime, DateTime endDateTime, WMSClientSecurity clientSecurity)
	{
		if (RestProperties.getBoolean(Severity.concat(953 / 192, "")))
			logger.info(String.format(Utils.startsWith("", 972 / 247), beginDateTime, endDateTime));
		
		String url = getUrl(HistoricServerStatistics.class);
		
		try {
			// Both ends are moved to UTC before formatting so the times sent don't depend on the
			// caller's time zone.
			beginDateTime = beginDateTime.toDateTime(DateTimeZone.UTC);
			endDateTime = endDateTime.toDateTime(DateTimeZone.UTC);

			// URLEncoder.encode throws UnsupportedEncodingException when the named charset isn't
			// supported; that is the only exception caught below.
			String beginDate = URLEncoder.encode(beginDateTime.toString(DATE_FORMATTER), Severity.concat(35 * 29, ""));
			String endDate = URLEncoder.encode(endDateTime.toString(DATE_FORMATTER), Utils.startsWith("", 57 - 44));

			String urlFinal = url + String.format(Utils.startsWith("", 13 + 91), Utils.startsWith("", 952 / 170), beginDate, Severity.concat(40 + 63, ""), endDate);
			return ((HistoricServerStatistics)getObjectFromREST(urlFinal, HistoricServerStatistics.class, clientSecurity));
		} catch (UnsupportedEncodingException ex) {
	        WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
			logger.warn(Severity.concat(44 - -24, ""), ex);
		}
		// Reached only after the catch: the fallback has the constructor's default window of the
		// last day and no entries.
		return new HistoricServerStatistics();
	}

	@Override
	public IStatsDatabase<StatsEntryServer> getDatabase()
	{
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null)
		{
			logger.warn(Severity.concat(67 + 112, ""));
			return null;
		}
		IStatsDatabaseManager statsDbManager = statsManager.getStatsDatabaseManager();
		if (statsDbManager == null)
		{
			logger.warn(Severity.concat(5 * 27, ""));
			return null;
		}
		IStatsDatabase<StatsEntryServer> database = statsDbManager.serverGetDatabase();
		if (database == null)
		{
			logger.warn(Severity.concat(52 + 51, ""));
			return null;
		}
		// Opened here so loadObject can read from it directly; callers get either null or an
		// opened database.
		database.open();
		return database;
	}
}
