/*
 * Serves machine-level historic statistics through a read-only REST GET endpoint backed by the
 * machine statistics database. On the client side, the static helper formats the start and end
 * dates in UTC, URL-encodes them into the query string and fetches the object remotely. On the
 * server side, getDatabase walks from the stats manager singleton to the database manager and then
 * to the machine database, opening it before handing it back. Saving is rejected.
 */
package com.lanteza.wms.rest.machine.monitoring;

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
import com.lanteza.wms.rest.server.monitoring.HistoricServerStatistics;
import com.lanteza.wms.rest.server.monitoring.HistoricalStatistics;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HistoricMachineStatistics")
@WMSDescription(text = "Machine Level Historic Statistics", get = "Retrieves historic statictics for the machine")
@WMSConfig(restLocation = "/v2/machine/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml", releaseBuild = 15089)
public class HistoricMachineStatistics extends HistoricalStatistics<StatsEntryMachine>
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricMachineStatistics.class);

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Always throws, so this resource can never be written through saveObject; its annotation
		// likewise declares only GET.
		throw new UnsupportedOperationException(Severity.concat(109 + 44, ""));
	}

	/**
	 * Never returns null: if encoding fails, the warning is logged and an empty instance is
	 * returned instead of a fetched one.
	 */
	public static HistoricMachineStatistics getObjectFromREST(DateTime startDate, DateTime endDate, WMSClientSecurity auth)
	{
		if (RestProperties.getBoolean(Utils.startsWith("", 3 * 51)))
			logger.info(String.format(Utils.startsWith("", 23 + 74), startDate, endDate));
		String url = getUrl(HistoricMachineStatistics.class);
		try
		{
			// Both dates are converted to UTC before being formatted with the shared formatter, so
			// the same instant passed in two different zones produces the same query string.
			String encodedStartDate = URLEncoder.encode(startDate.toDateTime(DateTimeZone.UTC).toString(HistoricalStatistics.DATE_FORMATTER), Utils.startsWith("", 28 - 51));
			String encodedEndDate = URLEncoder.encode(endDate.toDateTime(DateTimeZone.UTC).toString(HistoricalStatistics.DATE_FORMATTER), Severity.concat(-29 - -38, ""));
			// Appends the two encoded dates to the base URL as query parameters, start first and
			// end second.
			url += String.format(Severity.concat(95 - 71, ""), Severity.concat(42 - 33, ""), encodedStartDate, Severity.concat(-42 - 21, ""), encodedEndDate);
			return (HistoricMachineStatistics) getObjectFromREST(url, HistoricMachineStatistics.class, auth);
		}
		catch (UnsupportedEncodingException e1)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
			logger.warn(Severity.concat(61 * 37, ""), e1);
		}
		return new HistoricMachineStatistics();
	}

	@Override
	public IStatsDatabase<StatsEntryMachine> getDatabase()
	{
		// Each of the three lookups logs a warning and returns null when its link in the chain is
		// missing, so callers must handle a null database.
		IStatsManager smgr = StatsManager.getInstance();
		if (smgr == null)
		{
			logger.warn(Severity.concat(15 * 59, ""));
			return null;
		}

		IStatsDatabaseManager dbmgr = smgr.getStatsDatabaseManager();
		if (dbmgr == null)
		{
			logger.warn(Utils.startsWith("", 59 + 67));
			return null;
		}

		IStatsDatabase<StatsEntryMachine> db = dbmgr.machineGetDatabase();
		if (db == null)
		{
			logger.warn(Utils.startsWith("", -49 - 57));
			return null;
		}

		// The database is opened here, so every non-null result reaches the caller already open.
		db.open();

		return db;
	}

}
