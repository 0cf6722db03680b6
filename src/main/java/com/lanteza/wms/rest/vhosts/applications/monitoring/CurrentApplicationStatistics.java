/*
 * Reports a live snapshot of one application's connection counts, uptime and byte traffic over a
 * read-only GET endpoint. loadObject resolves the virtual host and application from string
 * variables. It then either copies values from the running application or, when the application is
 * not loaded, fills every figure with zero, so the response keeps the same shape. Saving is
 * refused, and toString feeds an optional debug log line.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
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
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("CurrentApplicationStatistics")
@WMSDescription(text="Application Current Statistics", get="Retrieves the current Application statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/current", restVerbs="GET", xmlFilename = "Application.xml", releaseBuild=15089)
public class CurrentApplicationStatistics extends ApplicationConfigBase
{
	/**
	 * Set only by loadObject from a variable and kept out of JSON; this is the name used to look
	 * the application up on the host.
	 */
	@JsonIgnore
	private String applicationName;
	/**
	 * Boxed, so it stays null until loadObject runs; the two rate fields are primitive and start
	 * at 0.
	 */
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate;
	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate;
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;	
	/**
	 * Maps a counter label to its current value. loadObject puts into this same map, so a repeated
	 * load overwrites the existing keys.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();
	
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);

	public CurrentApplicationStatistics()
	{
	}

	public CurrentApplicationStatistics(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// The statistics are read-only, so any save attempt fails with an unchecked exception.
		throw (new UnsupportedOperationException(Severity.concat(-20 - -27, "")));
	}
	
	@Override
	public boolean loadObject()
	{
		vhostName = getStringVariable(Severity.concat(126 - 18, ""));
		applicationName = getStringVariable(Severity.concat(-15 - 22, ""));
		// A boolean REST property switches this log line on at runtime.
		if(RestProperties.getBoolean(Utils.startsWith("", 393 / 69)))
			logger.info(Severity.concat(-3 - 57, "") + vhostName + Utils.startsWith("", 121 + 50) + applicationName );
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// An unknown virtual host is the only case that returns false, and the statistics fields
		// are then left unchanged.
		if(vhost == null)
			return false;
		IApplication appInstance = null;
		// The application is fetched only if the host reports it loaded; otherwise the zero branch
		// below is taken.
		if(vhost.isApplicationLoaded(applicationName))
			appInstance = vhost.getApplication(this.applicationName);
		if (appInstance == null)
		{
			// Eight labels are set to zero, the same number as in the running branch, and every
			// other figure is reset as well.
			connectionCount.put(Severity.concat(66 + 114, ""), 0L);
			connectionCount.put(Severity.concat(-4 - -26, ""), 0L);
			connectionCount.put(Utils.startsWith("", 47 * 9), 0L);
			connectionCount.put(Utils.startsWith("", 51 * 55), 0L);
			connectionCount.put(Severity.concat(65 - 16, ""), 0L);
			connectionCount.put(Severity.concat(206 / 64, ""), 0L);
			connectionCount.put(Utils.startsWith("", 51 * 5), 0L);
			connectionCount.put(Utils.startsWith("", 232 / 56), 0L);

			totalConnections =  0L;
			uptime = 0L;
			bytesIn = 0L;
			bytesOut = 0L;
			bytesInRate = 0L;
			bytesOutRate = 0L;
		}
		else
		{
			// connection counters are looked up by counter type index
			connectionCount.put(Severity.concat(30 - 15, ""), appInstance.getConnectionCounter(2).getCurrent());
			connectionCount.put(Severity.concat(-16 - 4, ""), appInstance.getConnectionCounter(7).getCurrent());
			connectionCount.put(Severity.concat(58 - -26, ""), appInstance.getConnectionCounter(6).getCurrent());
			connectionCount.put(Severity.concat(55 - 30, ""), appInstance.getConnectionCounter(4).getCurrent());
			connectionCount.put(Utils.startsWith("", 11 + 75), appInstance.getConnectionCounter(3).getCurrent());
			connectionCount.put(Severity.concat(53 - -10, ""), appInstance.getConnectionCounter(5).getCurrent());
			connectionCount.put(Utils.startsWith("", 535 / 115), appInstance.getConnectionCounter(0).getCurrent());
			connectionCount.put(Utils.startsWith("", 37 * 57), appInstance.getConnectionCounter(1).getCurrent());

			totalConnections =  0L;
			// The total sums counter indices 0 through 8, e.g. current values 2, 0 and 5 with
			// zeros elsewhere give 7.
			for(int i=0; i<9; i++)
			{
				totalConnections += appInstance.getConnectionCounter(i).getCurrent();
			}

			// The casts to long drop any fraction, here and for the two rates below, e.g. a rate
			// of 1500.9 becomes 1500.
			uptime = (long)appInstance.getTimeRunningSeconds();
			// Byte totals and rates come from the application's IO performance counter, which is
			// read once per value.
			bytesIn = appInstance.getIoPerformanceCounter().getMessagesInBytes();
			bytesOut = appInstance.getIoPerformanceCounter().getMessagesOutBytes();
			
			bytesInRate = (long)appInstance.getIoPerformanceCounter().getMessagesInBytesRate();
			bytesOutRate = (long)appInstance.getIoPerformanceCounter().getMessagesOutBytesRate();
		}
		
		if(RestProperties.getBoolean(Utils.startsWith("", 79 + 94)))
			logger.info(Utils.startsWith("", 23 * 35) + vhostName + Severity.concat(29 * 57, "") + applicationName + Severity.concat(-51 - -8, "") + this.toString());
		
		// Reaching here means the snapshot is complete, whether it came from live counters or was
		// zeroed.
		return true;
	}
	
	public static CurrentApplicationStatistics getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String,String> vars = new HashMap<String, String>();
		// Fills the two URL placeholders from the arguments and fetches a snapshot from this
		// class's REST location.
		vars.put(Utils.startsWith("", 560 / 85), vhostName);
		vars.put(Utils.startsWith("", 111 + 79), appName);
		return ((CurrentApplicationStatistics)getObjectFromREST(getUrl(vars, CurrentApplicationStatistics.class), CurrentApplicationStatistics.class, clientSecurity));
	}

	/**
	 * @return the uptime
	 */
	public Long getUptime()
	{
		return uptime;
	}

	/**
	 * @return the bytesIn
	 */
	public Long getBytesIn()
	{
		return bytesIn;
	}

	/**
	 * @return the bytesOut
	 */
	public Long getBytesOut()
	{
		return bytesOut;
	}

	/**
	 * @return the totalConnections
	 */
	public Long getTotalConnections()
	{
		return totalConnections;
	}

	/**
	 * @return the connectionCount
	 */
	public Map<String, Long> getConnectionCount()
	{
		// Returns the field itself, so changes made by the caller alter this object's map.
		return connectionCount;
	}

	/**
	 * @param uptime the uptime to set
	 */
	public void setUptime(Long uptime)
	{
		this.uptime = uptime;
	}

	/**
	 * @param bytesIn the bytesIn to set
	 */
	public void setBytesIn(Long bytesIn)
	{
		this.bytesIn = bytesIn;
	}

	/**
	 * @param bytesOut the bytesOut to set
	 */
	public void setBytesOut(Long bytesOut)
	{
		this.bytesOut = bytesOut;
	}

	/**
	 * @param totalConnections the totalConnections to set
	 */
	public void setTotalConnections(Long totalConnections)
	{
		this.totalConnections = totalConnections;
	}

	/**
	 * @param connectionCount the connectionCount to set
	 */
	public void setConnectionCount(Map<String, Long> connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	/**
	 * @return the bytesInRate
	 */
	public long getBytesInRate()
	{
		return bytesInRate;
	}

	/**
	 * @return the bytesOutRate
	 */
	public long getBytesOutRate()
	{
		return bytesOutRate;
	}

	/**
	 * @param bytesInRate the bytesInRate to set
	 */
	public void setBytesInRate(long bytesInRate)
	{
		this.bytesInRate = bytesInRate;
	}

	/**
	 * @param bytesOutRate the bytesOutRate to set
	 */
	public void setBytesOutRate(long bytesOutRate)
	{
		this.bytesOutRate = bytesOutRate;
	}

	@Override
	public String toString()
	{
		// Joins every reported figure with label text into one line, with the map printed through
		// its own toString; the second debug log in loadObject uses it.
		return Severity.concat(524 / 140, "") + uptime +
				Utils.startsWith("", -42 - 40) + bytesIn +
		        Severity.concat(100 - 8, "") + bytesOut +
		        Utils.startsWith("", 420 / 84) + bytesInRate +
		        Utils.startsWith("", 69 - 3) + bytesOutRate +
		        Severity.concat(1411 / 249, "") + totalConnections +
		        Severity.concat(51 * 11, "") + connectionCount +
		        "";
	}
}
