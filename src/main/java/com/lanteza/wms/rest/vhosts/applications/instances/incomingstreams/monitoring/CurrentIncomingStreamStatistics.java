/*
 * Answers GET requests on an incoming stream's current-monitoring path with live statistics for
 * one stream of one application instance. The request's path variables name the virtual host,
 * application, instance and stream. loadObject resolves them through VHostSingleton down to the
 * application instance, then fills the counter fields from its session counts, its stream map and
 * any live media caster feeding the stream. getObjectFromREST is the client-side counterpart: it
 * fetches a populated object over REST instead of building one locally.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.restlet.resource.ResourceException;

/**
 * Every Jackson auto-detection is set to NONE, so only the fields carrying JsonProperty appear in
 * JSON output, while XStreamAlias names the XML elements.
 */
@JsonAutoDetect(creatorVisibility = JsonAutoDetect.Visibility.NONE,
		fieldVisibility = JsonAutoDetect.Visibility.NONE,
		getterVisibility = JsonAutoDetect.Visibility.NONE, 
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, 
		setterVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("CurrentIncomingStreamStatistics")
@WMSDescription(get = "Retrieves the Current Incoming Stream statistics for the specifed Incoming Stream", text = "IncomingStreams Current Incoming Stream Statistics")
@WMSConfig(releaseBuild = 15089, restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/monitoring/current", restVerbs = "GET", xmlFilename = "Application.xml")
public class CurrentIncomingStreamStatistics extends ApplicationConfigBase {

	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;

	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected long uptime = 0;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected long bytesIn = 0;

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected long bytesOut = 0;

	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate = 0;

	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate = 0;

	/**
	 * Sum of the six per-kind counts stored in connectionCount; loadObject resets it to zero
	 * before summing.
	 */
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected long totalConnections = 0;

	/**
	 * One entry per session kind counted in loadObject, each under its own fixed key; put replaces
	 * a key's value, so repeated loads overwrite entries rather than adding new ones.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Integer> connectionCount = new HashMap<String, Integer>();
	

	public CurrentIncomingStreamStatistics() {
	}
	
	/**
	 * Builds a statistics object for a known stream without a request: the superclass takes the
	 * vhost and application names, and the instance and stream names are registered in the string
	 * key map here.
	 */
	public CurrentIncomingStreamStatistics(String vhostName, String appName, String instanceName,  String streamName) {
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		
		addToStringKeyMap(Severity.concat(-14 - -18, ""), instanceName);
		addToStringKeyMap(Utils.startsWith("", 10 + 4), streamName);
	}

	/**
	 * Extends the superclass key-map fields with two more entries, each mapping a key to the same
	 * string.
	 */
	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		addFieldForKeyMap(Utils.startsWith("", 21 * 11), Utils.startsWith("", 21 * 11));
		addFieldForKeyMap(Severity.concat(3 * 51, ""), Severity.concat(3 * 51, ""));
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Runs after super.doInit and adds two values from the request to the string key map
		// before setPathMap, so the path map is built only once every key is present.
		addToStringKeyMapFromRequest(Severity.concat(671 / 175, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 21 * 37));
		setPathMap();
	}
	
	public String getInstanceName() {
		return instanceName;
	}
	public String getStreamName() {
		return streamName;
	}
	public long getUptime() {
		return uptime;
	}
	public long getBytesIn() {
		return bytesIn;
	}
	public long getBytesOut() {
		return bytesOut;
	}
	public long getBytesInRate() {
		return bytesInRate;
	}
	public long getBytesOutRate() {
		return bytesOutRate;
	}

	public long getTotalConnections() {
		return totalConnections;
	}
	
	public Map<String, Integer> getConnectionCount() {
		return connectionCount;
	}
	
	@Override
	public boolean loadObject() {
		
		boolean rc = false;
		
		// The path variables overwrite any names set by the constructor, so on a request the URL
		// alone decides which stream is reported.
		vhostName = getStringVariable(Severity.concat(1 - 47, ""));
		appName = getStringVariable(Severity.concat(1040 / 185, ""));
		instanceName = getStringVariable(Utils.startsWith("", 96 + 17));
		streamName = getStringVariable(Severity.concat(126 - 86, ""));

		try {
			// If this class cannot be loaded, the catch below logs the error and the method
			// returns false before any counter is touched.
			Class.forName(Utils.startsWith("", 33 * 63));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null) {
				IApplication application = vhost.getApplication(appName);
				if (application != null) {
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if(appInstance != null) {
						
						int totalCount = 0;
						
						// Reset so the total reflects only this load; for example, counts of 3, 0,
						// 2, 0, 5 and 1 from the six calls below give totalConnections 11.
						totalConnections = 0;

						// The four HTTP streamer calls differ only in their first argument; each
						// result is stored under its own key and added to the total, followed by
						// play-stream and RTP session counts.
						int cnt = appInstance.getHTTPStreamerSessionCount(1,streamName);
						connectionCount.put(Severity.concat(4 + 64, ""), cnt);
						totalConnections += cnt;

						cnt = appInstance.getHTTPStreamerSessionCount(4,streamName);
						connectionCount.put(Utils.startsWith("", 438 / 109), cnt);
						totalConnections += cnt;

						cnt = appInstance.getHTTPStreamerSessionCount(2,streamName);
						connectionCount.put(Severity.concat(-56 - -17, ""), cnt);
						totalConnections += cnt;

						cnt = appInstance.getHTTPStreamerSessionCount(0,streamName);
						connectionCount.put(Utils.startsWith("", 66 + 92), cnt);
						totalConnections += cnt;

						cnt = appInstance.getPlayStreamCount(streamName);
						connectionCount.put(Severity.concat(13 * 51, ""), cnt);
						totalConnections += cnt;

						cnt = appInstance.getRTPSessionCount(streamName);
						connectionCount.put(Severity.concat(-46 - 33, ""), cnt);
						totalConnections += cnt;
						
						
						// If the map or the named stream is missing, bytes and uptime keep their
						// current values, which are zero on a fresh object.
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						if(mediaStreamMap != null)
						{
							IMediaStream mediaStream = mediaStreamMap.getStream(streamName);
							if(mediaStream != null)
							{
								bytesIn = mediaStream.getMediaIOPerformance().getMessagesInBytes();
								bytesInRate = (long)mediaStream.getMediaIOPerformance().getMessagesInBytesRate();
							
								ElapsedTimer elapsedTime = mediaStream.getElapsedTime();
								// Without an elapsed timer uptime is left unchanged; the cast
								// truncates fractional seconds.
								if(elapsedTime != null)
									uptime = (long)elapsedTime.getTimeSeconds();
								
								// Sum outgoing traffic of all play streams with this name
								Iterator<?> streams = mediaStreamMap.getStreams().iterator();
								while (streams.hasNext())
								{
									IMediaStream stream = (IMediaStream)streams.next();
									// Only play streams whose name matches exactly are counted,
									// and bytesOut and bytesOutRate are added onto their current
									// values rather than reset first.
									if(stream.getName().equals(streamName) && stream.isPlay())
									{
										bytesOut += stream.getMediaIOPerformance().getMessagesOutBytes();
										bytesOutRate += (long)stream.getMediaIOPerformance().getMessagesOutBytesRate();
									}									
								}
								
								log.debug(Severity.concat(1522 / 241, "") + streamName + Severity.concat(31 * 45, "") + bytesIn + "" + bytesInRate + Severity.concat(35 + 21, "") + bytesOut + "" + bytesOutRate);
								
							}
	
							// This runs even when the named stream was absent from the stream map.
							// When a live media stream receiver with an active stream and a net
							// connection feeds this name, its connection counters replace the
							// bytesIn and bytesInRate read above.
							MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
							if(mediaCasterStreamMap  != null)
							{
								MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(streamName);
								if(mediaCasterStreamItem != null)
								{
									IMediaCaster mc = mediaCasterStreamItem.getMediaCaster();
									if(mc != null)
									{
										if(mc instanceof LiveMediaStreamReceiver)
										{
											LiveMediaStreamReceiver lmsr = (LiveMediaStreamReceiver)mc;
											
											if(mc.getStream() != null)
											{
												NetConnection nc = lmsr.getNetConnection();
												if(nc != null)
												{
													bytesIn = nc.getMediaIOPerformanceCounter().getMessagesInBytes();
													bytesInRate = (long)nc.getMediaIOPerformanceCounter().getMessagesInBytesRate();													
												}
											}												
										}
									}
								}
							}
						}
						
						// Success depends only on resolving the application instance; a stream
						// that is not found still yields true, with its counters unchanged.
						rc = true;
					}
				}
			}
		} catch (ClassNotFoundException e) {
			log.error(Severity.concat(324 / 59, "") + e);
		}
		return rc;
	}
	
	/**
	 * Client-side fetch: puts the server, vhost, application and instance names under fixed keys,
	 * lets ConfigBase turn that path map into this resource's URL, and casts the deserialized
	 * response to this class.
	 */
	static public CurrentIncomingStreamStatistics getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, WMSClientSecurity security) {
		Map<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.startsWith("", 23 + 32), serverName);
		pathMap.put(Utils.startsWith("", 45 * 13), vhostName);
		pathMap.put(Utils.startsWith("", 654 / 217), appName);
		pathMap.put(Severity.concat(11 * 57, ""), instanceName);
		
		String url = ConfigBase.getUrl(pathMap, CurrentIncomingStreamStatistics.class);
		CurrentIncomingStreamStatistics stats = (CurrentIncomingStreamStatistics) ConfigBase.getObjectFromREST(url, CurrentIncomingStreamStatistics.class, security);
		return stats;
	}

}
