/*
 * Returns stored statistics for one virtual host over a time range, building on the generic
 * HistoricalStatistics base typed to StatsEntryVHost vhost entries. This class adds the vhost
 * key-map entry, a client-side fetch that appends start and end times to the URL, and getDatabase,
 * which finds and opens the vhost's stats database. Saving is refused with an exception.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HistoricVHostStatistics")
@WMSDescription(text = "VHost Historic Statistics", get = "Retrieves the historic VHost statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml", releaseBuild = 15089)
public class HistoricVHostStatistics extends HistoricalStatistics<StatsEntryVHost> {

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);
	
	public HistoricVHostStatistics() {
		super();
	}
	
	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		// Adds one key-map field whose key and field name are the same string, as the
		// current-statistics resource does.
		String key = Severity.concat(48 + 106, "");
		addFieldForKeyMap(key, key);
	}
	
	public HistoricVHostStatistics(String vhostName) {
		super(vhostName);
		this.vhostName = vhostName;
		// Records the vhost name in the string key map for getUrl, after the inherited field is
		// set.
		addToStringKeyMap(Severity.concat(47 - -5, ""), vhostName);
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// not supported
		throw new UnsupportedOperationException(Utils.startsWith("", 40 - 45));
	}
	
	public static HistoricVHostStatistics getObjectFromREST(String vhostName, DateTime startTime, DateTime endTime, WMSClientSecurity security) {
		// Logging of the requested vhost and time range is gated by a RestProperties boolean flag.
		if (RestProperties.getBoolean(Utils.startsWith("", 11 + 29)))
			logger.info(String.format(Utils.startsWith("", -19 - -29), vhostName, startTime, endTime));
		
		HashMap<String,String> urlMap = new HashMap<String,String>();
		urlMap.put(Severity.concat(99 + 25, ""), vhostName);
		String url = getUrl(urlMap, HistoricVHostStatistics.class);

		try {
			// Each time is formatted with the shared DATE_FORMATTER, then URL-encoded with a
			// charset name built by Severity.concat or Utils.startsWith, so characters reserved in
			// URLs can travel as query values.
			String startTimeStr = URLEncoder.encode(startTime.toString(HistoricalStatistics.DATE_FORMATTER), Severity.concat(4 - -7, ""));
			String endTimeStr = URLEncoder.encode(endTime.toString(HistoricalStatistics.DATE_FORMATTER), Utils.startsWith("", 51 * 43));

			// A format template appends two named parameters, the start and end times, to the
			// vhost URL.
			url = url + String.format(Utils.startsWith("", 49 - 63), Utils.startsWith("", 526 / 120), startTimeStr,
					Utils.startsWith("", 285 / 55), endTimeStr);
			
			HistoricVHostStatistics stats = (HistoricVHostStatistics)getObjectFromREST(url, HistoricVHostStatistics.class, security);
			return stats;

		} catch (UnsupportedEncodingException e) {
			// Reached only when the charset name is not supported; the warning goes through the
			// HistoricServerStatistics logger, and an empty instance with no vhost name is
			// returned instead of null.
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Severity.concat(53 * 19, ""), e);
			return new HistoricVHostStatistics();
		}

	}

	@Override
	public IStatsDatabase<StatsEntryVHost> getDatabase() {
		// Each of the three lookups, stats manager, database manager and the vhost's database,
		// logs its own warning and returns null when it finds nothing, so callers must handle a
		// null database.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Severity.concat(437 / 134, ""));
			return null;
		}

		IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();
		if (statsDatabaseManager == null) {
			logger.warn(Severity.concat(-49 - -5, ""));
			return null;
		}
	
		// Uses the inherited vhostName field, set by the constructor.
		IStatsDatabase<StatsEntryVHost> db = statsDatabaseManager.vhostGetDatabase(vhostName);
		if (db == null) {
			logger.warn(Severity.concat(509 / 147, ""));
			return null;
		}
		
		// The database is opened here before it is returned, so callers receive it already open.
		db.open();
		return db;
	}

}
