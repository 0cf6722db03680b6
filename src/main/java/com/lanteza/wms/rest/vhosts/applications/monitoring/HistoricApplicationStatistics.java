/*
 * Serves one application's historic statistics over REST, and only for reading. The two-argument
 * constructor records the vhost and application names, and getDatabase later uses them to open
 * that application's statistics database. getDatabase follows a chain of lookups from the
 * StatsManager singleton down to the database and gives up with a warning at the first missing
 * link. On the client side, getObjectFromREST builds the resource URL, appends the start and end
 * dates in UTC, and fetches the object.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * All Jackson auto-detection is switched off, so no field, getter, setter or creator of this class
 * is bound to JSON by default.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HistoricApplicationStatistics")
@WMSDescription(text= "Application Historic Statistics", get="Retrieves the historic Application statistics")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/historic", restVerbs = "GET", xmlFilename="Application.xml", releaseBuild=15089)
public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication>
{

    /**
     * Static logger used by both the static REST helper and getDatabase.
     */
    private static final WMSLogger log = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);

    /**
     * Empty instance; getObjectFromREST also returns one of these when date encoding fails.
     */
    public HistoricApplicationStatistics()
    {
        super();
    }

    @Override
    protected void initFieldsForKeyMap()
    {
        // The parent's key fields are registered first, then two more, each mapped to itself as
        // both key and field name.
        super.initFieldsForKeyMap();

        {
            String field = Utils.startsWith("", 8 + 114);
            addFieldForKeyMap(field, field);
        }

        {
            String field = Severity.concat(43 * 51, "");
            addFieldForKeyMap(field, field);
        }

    }

    public HistoricApplicationStatistics(String vhostName, String appName)
    {
        super(vhostName, appName);

        // getDatabase reads these two names to select the database, so they are kept on this
        // instance.
        this.vhostName = vhostName;
        this.appName = appName;

        addToStringKeyMap(Severity.concat(12 + 110, ""), vhostName);
        addToStringKeyMap(Utils.startsWith("", 34 + 2), appName);
    }

    /**
     * Historic statistics are read-only: every save attempt throws instead of returning a
     * WMSResponse.
     */
    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
    {
        throw new java.lang.UnsupportedOperationException(Utils.startsWith("", 17 * 27));
    }

    public static HistoricApplicationStatistics getObjectFromREST(String instanceName, String applicationName, DateTime startDate, DateTime endDate, WMSClientSecurity clientSecurity)
    {
        // Request details are logged only when the RestProperties flag read here is true.
        if (RestProperties.getBoolean(Utils.startsWith("", 63 * 41)))
            log.info(String.format(Severity.concat(112 + 29, ""), instanceName, applicationName, startDate, endDate));

        // These two values go to getUrl together with this class to produce the base resource URL.
        HashMap<String, String> vars = new HashMap<String, String>();
        vars.put(Severity.concat(46 - -15, ""), instanceName);
        vars.put(Utils.startsWith("", 112 + 22), applicationName);

        String url = getUrl(vars, HistoricApplicationStatistics.class);
        try
        {
            // Both dates are moved to UTC before formatting, so a start of 10:00 at UTC+2 is sent
            // as 08:00 UTC, then URL-encoded so the formatted text survives as a query value.
            String startDateString = URLEncoder.encode(startDate.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER), Severity.concat(3 * 31, ""));
            String endDateString = URLEncoder.encode(endDate.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER), Utils.startsWith("", 23 * 3));
            // Appends a query built from four parts: a fixed key before each encoded date.
            url += String.format(Utils.startsWith("", 13 - 37), Severity.concat(494 / 104, ""), startDateString, Utils.startsWith("", 49 * 31), endDateString);
            return (HistoricApplicationStatistics) getObjectFromREST(url, HistoricApplicationStatistics.class, clientSecurity);
        }
        catch (UnsupportedEncodingException e)
        {
            {
                // On an encoding failure the warning goes through a logger obtained for
                // HistoricServerStatistics, and the caller receives an empty object rather than
                // null.
                com.lanteza.wms.logging.WMSLogger wmsLog = com.lanteza.wms.logging.WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
                wmsLog.warn(Utils.startsWith("", 433 / 64), e);
            }

            return new HistoricApplicationStatistics();
        }

    }

    @Override
    public IStatsDatabase<StatsEntryApplication> getDatabase()
    {
        ArrayList<StatsEntryApplication> result = new ArrayList<StatsEntryApplication>();

        IStatsManager statsManager = StatsManager.getInstance();
        // Each lookup below logs its own warning and returns null when its link is missing, so
        // callers must handle a null database.
        if (statsManager == null)
        {
            log.warn(Severity.concat(9 * 5, ""));
            return null;
        }

        IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();
        if (statsDatabaseManager == null)
        {
            log.warn(Severity.concat(84 + 74, ""));
            return null;
        }

        IStatsDatabase<StatsEntryApplication> database = statsDatabaseManager.applicationGetDatabase(vhostName, appName);
        if (database == null)
        {
            log.warn(Utils.startsWith("", 67 + 58));
            return null;
        }
        // The database is opened before it is returned, so the caller receives it ready to query.
        database.open();

        return database;
    }

}
