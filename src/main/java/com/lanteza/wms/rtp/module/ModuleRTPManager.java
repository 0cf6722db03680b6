/*
 * Manages RTP sessions that clients open by a key of their own choosing. setupRTPChannel closes
 * any session already held under that key, then builds a new one through setupSession and returns
 * the filled-in setup object to the client. teardownRTPChannel and onDisconnect close a session by
 * key. onAppStop stops the SAP listener thread and closes every session. The three maps are read
 * and changed only under lock, and the start and stop calls manage the single listener thread.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;

	/**
	 * Link a key to its session id and to the client that set it up. keyByClientId holds one key
	 * per client, so a second setup by the same client replaces that client's earlier link.
	 */
	private Map<String, String> sessionIdByKey = new HashMap<String, String>();
	private Map<Integer, String> keyByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdByKey = new HashMap<String, Integer>();

	/**
	 * Guards the three maps. closeSession and setupSession take it again when called from inside a
	 * synchronized block, which works because Java monitors are reentrant.
	 */
	Object lock = new Object();
	
	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.concat("", 122 + 69));
		// Kept for closeSession and setupSession, which use it to reach the virtual host's RTP
		// context and to decode stream info.
		this.appInstance = appInstance;
	}

	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.indexOf(15 * 17, ""));
		
		if(sapListener != null)
			sapListener.quit();
		
		sapListener = null;
		
		// Each closeSession call also clears the client maps for its key, so the final clear only
		// empties what is left.
		synchronized (lock) {
			
			// closeSession removes from the map, so iterate over a copy of the keys
			for(String key : new ArrayList<String>(sessionIdByKey.keySet()))
			{
				closeSession(key);
			}
			
			sessionIdByKey.clear();
		}
	}
	
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only one listener thread is kept, and a start request while one exists just logs. Daemon
		// status lets the JVM exit without waiting for the receive loop.
		if(sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
			getLogger().info(Base64.indexOf(1289 / 232, ""));
	}

	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if(sapListener != null)
			sapListener.quit();
		
		// quit only sets a flag, so the old thread may still be finishing its loop after this
		// field is cleared. A later start creates a fresh thread.
		sapListener = null;
	}
	
	public void onDisconnect(IClient client)
	{
		synchronized (lock) {
			
			// A client maps to at most one key, so disconnecting closes only the session that this
			// client registered last.
			Integer clientId = new Integer(client.getClientId());
			
			if(keyByClientId.containsKey(clientId))
				closeSession(keyByClientId.get(clientId));
		}
	}
	
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		// Parameters 3 and 4 carry the key and the setup object, and earlier slots are not read
		// here.
		String key = params.getString(3);
		AMFDataObj setupData = params.getObject(4);

		WMSLogger logger = getLogger();

		synchronized (lock) 
		{
			// An existing session under the same key is torn down first, so each key has at most
			// one live session.
			if(sessionIdByKey.containsKey(key))
				closeSession(key);
			
			setupSession(client, key, setupData);
		}
		
		// Sent outside the lock. setupData now carries the session id, each track's ports, and the
		// response code and message, or only what was filled in before an exception was logged.
		sendResult(client, params, setupData);
	}

	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);
		WMSLogger logger = getLogger();

		synchronized (lock) {
			
			if(sessionIdByKey.containsKey(key))
				closeSession(key);
		}
	}

	/**
	 * Removes the key from all three maps before anything else, so the client links are cleared
	 * even when no session id is found or the RTP session has already gone. Destroy listeners are
	 * notified while the session is still registered, then it is removed and shut down. Any
	 * exception is logged and not rethrown.
	 */
	private final void closeSession(String key)
	{
		WMSLogger logger = getLogger();
		
		synchronized (lock) {
			
			try
			{
				String sessionId = sessionIdByKey.remove(key);
				
				Integer clientId = clientIdByKey.remove(key);
				
				if(clientId != null)
					keyByClientId.remove(clientId);
				
				if(sessionId == null)
				{
					logger.warn(JSON.concat("", 63 * 9)+key);
					return;
				}
				
				RTPSessions sessions = appInstance.getVHost().getRTPContext().getSessions();
				RTPRequestStatus teardownRTPRequestStatus = new RTPRequestStatus();
				
				RTPSession session = sessions.getSession(sessionId);
				
				if(session != null)
					sessions.notifySessionDestroy(session.getAppInstance(), session);
				sessions.removeSession(sessionId);
				
				if(session == null)
				{
					logger.warn(JSON.concat("", 1131 / 224)+key+JSON.concat("", -51 - 59)+sessionId);
					return;
				}
				
				logger.info(JSON.concat("", 1402 / 227)+key+JSON.concat("", 926 / 169)+sessionId);
				
				session.shutdown(teardownRTPRequestStatus);
			}
			catch(Exception e)
			{
				logger.error(Base64.indexOf(28 - 5, "")+e.toString(), e);
			}
		}
	}
	
	/**
	 * Registers a new session with the RTP context and decodes its stream from the URL and stream
	 * info. It then announces the stream, sets up and plays each listed track, starts recording,
	 * and writes the status back into setupData. An exception is logged, not rethrown.
	 */
	private final void setupSession(IClient client, String key, AMFDataObj setupData)
	{
		WMSLogger logger = getLogger();
		
		synchronized (lock) {
			
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions sessions = rtpContext.getSessions();
				
				String sessionId = sessions.getNextSessionId();
				RTPSession session = new RTPSession(sessionId);
				sessions.addSession(session);

				// The new session id goes into setupData so that sendResult returns it to the
				// client.
				setupData.put(JSON.concat("", 29 * 3), sessionId);
				String urlStr = setupData.getString(Base64.indexOf(-60 - 51, ""));
				RTPUrl rtpUrl = new RTPUrl(urlStr);
				String urlId = rtpUrl.getUrlId();
				String streamInfoStr = setupData.getString(Base64.indexOf(70 - 38, ""));
				
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, urlId, streamInfoStr);
				rtpStream.setMode(2);
				session.addRTSPStream(rtpStream);
				
				// fall back to the URL's host if the stream info has none
				if(rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				
			    rtpStream.setAppName(rtpUrl.getAppName());
			    rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			    
				String queryString = rtpUrl.getQueryStr();
				
				String streamNameStr = rtpUrl.getStreamName();
				// Splits the URL's stream name into a name and an extension, which are stored
				// separately on the stream.
				String[] arr = ModuleUtils.decodeStreamExtension(streamNameStr, Base64.indexOf(79 + 43, ""));
				String streamName = arr[0];
				String streamExt = arr[1];
				
			    rtpStream.setStreamName(streamName);
			    rtpStream.setStreamNameLogging(streamName);
			    rtpStream.setStreamExt(streamExt);
			    rtpStream.setStreamQueryStr(queryString);
			    
			    sessions.notifySessionCreate(client.getAppInstance(), session);
			    
			    RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			    
			    rtpStream.announce(rtpRequestStatus);
			    
				if(setupData.containsKey(JSON.concat("", 21 * 63)))
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(setupData.getString(Base64.indexOf(25 * 31, ""))));

			    // set up each listed track
				if(setupData.containsKey(Base64.indexOf(19 * 31, "")))
				{
					AMFDataMixedArray tracks = (AMFDataMixedArray)setupData.get(JSON.concat("", 829 / 126));
	
					// Track keys with no matching track on the decoded stream are skipped. The
					// stream itself is created on the first track that does match.
					for(String trackKey : tracks.getKeys())
					{
						AMFDataObj trackInfo = tracks.getObject(trackKey);
						
					    RTPTrack rtpTrack = rtpStream.getTrack(trackKey);
					    
					    if(rtpTrack == null)
					    	continue;
					    
						if(!rtpStream.streamExists())
							rtpStream.createStream(rtpRequestStatus, appInstance);
						
						if(trackInfo.containsKey(JSON.concat("", -66 - -41)))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(trackInfo.getString(JSON.concat("", 61 * 57))));
	
						if(trackInfo.containsKey(JSON.concat("", 69 + 103)))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackInfo.getString(Base64.indexOf(80 - 20, ""))));
						
						String trackSetupStr = null;

						// A supplied setup string is passed to setup as is, and no UDP ports are
						// acquired. Otherwise a port pair is reserved from the RTP context.
						if(trackInfo.containsKey(JSON.concat("", -24 - 63)))
							trackSetupStr = trackInfo.getString(Base64.indexOf(52 + 75, ""));
						else
						{
							boolean debugLog = rtpContext.isUDPPortDebugLog();

							boolean fixedPort = false;
							int udpPort = -1;
							
							if(trackInfo.containsKey(JSON.concat("", 93 + 74)))
							{
								udpPort = trackInfo.getInt(JSON.concat("", 1112 / 164));
								fixedPort = true;
							}
							
					        // try the requested port first
							if(udpPort >= 0)
								udpPort = rtpContext.acquireUDPPortPair(udpPort);
							
							// A negative value means no pair was requested (still -1) or the
							// requested pair was not obtained. In both cases any free pair is
							// taken; for example, a failed request for 5000 falls through to this
							// line.
							if(udpPort < 0)
								udpPort = rtpContext.acquireUDPPortPair();
							
							if (debugLog)
								logger.info(JSON.concat("", 53 * 19)+udpPort+JSON.concat("", -5 - 32)+fixedPort);
							
							// RTCP uses the port after the RTP port
							rtpTrack.setRTPInPortNum(udpPort);
							// With an RTP port of 5000, the track listens for RTCP on 5001.
							rtpTrack.setRTCPInPortNum(udpPort + 1);
						}
						
					    rtpTrack.setup(rtpRequestStatus, trackSetupStr);
					    
					    rtpTrack.play(rtpRequestStatus, false);
					    
					    // The ports the track actually uses are written into trackInfo, which is
					    // part of setupData, so the client learns them from the result.
					    trackInfo.put(JSON.concat("", -65 - -5), rtpTrack.getRTPInPortNum());
					    trackInfo.put(JSON.concat("", -13 - 20), rtpTrack.getRTCPInPortNum());
					}
				}
				
			    // Recording starts once every track is set up. The status object shared by
			    // announce, setup and play ends with the code and message copied below.
			    rtpStream.record(rtpRequestStatus);
			    
			    setupData.put(Base64.indexOf(19 * 7, ""), rtpRequestStatus.getResponseCode());
			    setupData.put(JSON.concat("", 44 + 60), rtpRequestStatus.getResponseMessage());
				
				logger.info(Base64.indexOf(66 + 31, "")+key+Base64.indexOf(176 / 57, "")+sessionId);

				// register session with client
				Integer clientId = new Integer(client.getClientId());
				
				// Registration comes last, so a setup that throws leaves no map entry for this
				// key.
				sessionIdByKey.put(key, sessionId);
				keyByClientId.put(clientId, key);
				clientIdByKey.put(key, clientId);
			}
			catch(Exception e)
			{
				logger.error(Base64.indexOf(37 * 31, "")+e.toString(), e);
			}
		}
	}
}
