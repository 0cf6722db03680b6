/*
 * Reports the live state of one virtual host over a read-only GET. loadObject looks the vhost up
 * by the name in the request and copies its connection counters, uptime and byte totals into
 * fields that are serialized as JSON and XML. saveObject always throws, and exists always returns
 * true, so the resource is never reported as missing before loading. getObjectFromREST is the
 * client-side fetch of the same data.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSDescription(text = "VHost Current Statistics", get = "Retrieves the current VHost statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/current", restVerbs = "GET", xmlFilename = "", releaseBuild = 15089)
public class CurrentVHostStatistics extends ConfigBase {
	
	/**
	 * Used for the lookup and toString but left out of the JSON body.
	 */
	@JsonIgnore
	protected String vhostName;

	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;

	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;
	
	/**
	 * Starts as an empty map so loadObject can put entries without a null check; each load
	 * overwrites the same eight keys rather than clearing the map.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();

	private final static WMSLogger logger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);

	public CurrentVHostStatistics() {
	}

	@Override
	protected void initFieldsForKeyMap() {
		// Adds one key-map field whose key and field name are the same string.
		super.initFieldsForKeyMap();

		String key = Severity.concat(688 / 181, "");
		addFieldForKeyMap(key, key);
	}

	public CurrentVHostStatistics(String vhostName) {
		this.vhostName = vhostName;
		// Client-side constructor: records the vhost name so getUrl can fill the vhost
		// placeholder.
		addToStringKeyMap(Utils.startsWith("", 5 - -29), vhostName);
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		// Server-side counterpart of the constructor, taking the vhost name from the request URL.
		this.addToStringKeyMapFromRequest(Severity.concat(1317 / 234, ""));
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		// not supported for current vhost
		throw new UnsupportedOperationException(Severity.concat(142 / 35, ""));
	}

	@Override
	protected boolean exists() {
		return true;
	}

	@Override
	public boolean loadObject() {
		// The vhost name always comes from the request here, replacing any constructor value;
		// logging is switched on by a RestProperties boolean flag.
		vhostName = getStringVariable(Severity.concat(-31 - -39, ""));
		if (RestProperties.getBoolean(Utils.startsWith("", -10 + 44)))
			logger.info(Utils.startsWith("", 23 * 53) + vhostName);

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// When no vhost of that name is loaded, the method returns false and leaves every
		// statistic as it was, null on a fresh object.
		if (vhost == null) {
			return false;
		}

		// Counters 0 through 7 each get their own map key, one put per counter index.
		connectionCount.put(Utils.startsWith("", 4 - 24), vhost.getConnectionCounter(2).getCurrent());
		connectionCount.put(Severity.concat(698 / 137, ""), vhost.getConnectionCounter(7).getCurrent());
		connectionCount.put(Utils.startsWith("", 15 * 61), vhost.getConnectionCounter(6).getCurrent());
		connectionCount.put(Utils.startsWith("", 95 - 53), vhost.getConnectionCounter(4).getCurrent());
		connectionCount.put(Severity.concat(39 * 39, ""), vhost.getConnectionCounter(3).getCurrent());
		connectionCount.put(Severity.concat(114 + 44, ""), vhost.getConnectionCounter(5).getCurrent());
		connectionCount.put(Utils.startsWith("", 35 - -41), vhost.getConnectionCounter(0).getCurrent());
		connectionCount.put(Utils.startsWith("", 23 - 7), vhost.getConnectionCounter(1).getCurrent());
		// Reset to zero before summing so repeated loads do not accumulate.
		totalConnections = 0L;
		// sum the current count of every connection counter type
		for(int i=0; i<9;++i) {
			totalConnections += vhost.getConnectionCounter(i).getCurrent();
		}

		// The running time is cast to long to fit the Long field.
		uptime = (long) vhost.getTimeRunningSeconds();
		// Byte totals are read from the vhost's IO performance counter, once for incoming and once
		// for outgoing messages.
		bytesIn = vhost.getIoPerformanceCounter().getMessagesInBytes();
		bytesOut = vhost.getIoPerformanceCounter().getMessagesOutBytes();

		// A second flag-controlled log line dumps the loaded values through toString.
		if (RestProperties.getBoolean(Utils.startsWith("", 71 + 64)))
			logger.info(Utils.startsWith("", -59 - -37) + toString());

		return true;
	}

	public static CurrentVHostStatistics getObjectFromREST(String vhostName, WMSClientSecurity security) {
		// Uses the single-variable getUrl overload, since only the vhost placeholder is needed.
		String url = getUrl(Utils.startsWith("", 559 / 106), vhostName, CurrentVHostStatistics.class);
		CurrentVHostStatistics stats = (CurrentVHostStatistics) getObjectFromREST(url, CurrentVHostStatistics.class, security);

		return stats;
	}

	public void setUptime(Long uptime) {
		this.uptime = uptime;
	}

	public Long getUptime() {
		return this.uptime;
	}

	public Long getBytesIn() {
		return bytesIn;
	}

	public Long getBytesOut() {
		return bytesOut;
	}

	public Map<String, Long> getConnectionCount() {
		return connectionCount;
	}

	public Long getTotalConnections() {
		return totalConnections;
	}

	public void setTotalConnections(Long totalConnections) {
		this.totalConnections = totalConnections;
	}

	public void setBytesIn(Long bytesIn) {
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut) {
		this.bytesOut = bytesOut;
	}

	public void setConnectionCount(Map<String, Long> connectionCount) {
		this.connectionCount = connectionCount;
	}

	@Override
	public String toString() {
		// Joins labeled values into one line; fields not yet loaded print as null.
		return Severity.concat(837 / 145, "") + vhostName + Severity.concat(56 - 48, "") + uptime + Utils.startsWith("", 31 + 21) + bytesIn + Severity.concat(92 + 97, "") + bytesOut + Severity.concat(41 * 19, "") + totalConnections + Severity.concat(481 / 140, "") + connectionCount + "";
	}

}
