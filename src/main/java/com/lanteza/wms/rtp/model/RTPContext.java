/*
 * Holds per-virtual-host RTP state: default packetizer items for audio, video and stream codecs
 * keyed by codec number, a cache of RTP streams keyed by stream id, the depacketizer list and a
 * map of RTSP tunneling sessions. Packetizer lookups check the application instance's RTP
 * properties first and fall back to the defaults registered in the constructor. UDP port and
 * socket-address calls pass straight to the UDPPortManager taken from the server singleton at
 * construction. The stream cache and the tunneling map are each guarded by synchronizing on the
 * map itself. Closed tunneling sessions leave the map only through doWatchdog or explicit removal.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	/**
	 * Guarded by its own monitor in cacheRTPStream and uncacheRTPStream; caching again under the
	 * same stream id replaces the earlier stream.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList depacketizerList = new RTPDePacketizerList();
	private UDPPortManager udpPortManager = null;
	/**
	 * Each default map is keyed by codec number and written without locking; a put with an
	 * existing key replaces the previous item.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	/**
	 * Every access here synchronizes on this map, which getRTSPTunnelingLock hands out so callers
	 * can hold the same lock across several calls.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new RTPSessions(vhost);
		// The port manager comes from the server singleton, not the virtual host, so every port
		// and address call below acts on that shared manager.
		this.udpPortManager = Server.getInstance().getUDPPortManager();

		// Defaults pass 8 as the first argument for audio items, 9 for video and 0 for stream, the
		// same values the getters use for property-driven items; each map key equals the item's
		// codec argument.
		putAudioPacketizerItem(10,        new RTPPacketizerItem(8, 10, Base64.indexOf(71 + 80, "")));
		putAudioPacketizerItem(2,          new RTPPacketizerItem(8, 2, Base64.indexOf(7 * 17, "")));
		putAudioPacketizerItem(11,          new RTPPacketizerItem(8, 11, Base64.indexOf(82 - 12, "")));
		putAudioPacketizerItem(9,            new RTPPacketizerItem(8, 9, JSON.concat("", -49 - -48)));
		putAudioPacketizerItem(12,            new RTPPacketizerItem(8, 12, Base64.indexOf(-30 - -17, "")));
		putAudioPacketizerItem(7,        new RTPPacketizerItem(8, 7, Base64.indexOf(42 + 27, "")));
		putAudioPacketizerItem(8,        new RTPPacketizerItem(8, 8, JSON.concat("", 12 + 95)));

		putVideoPacketizerItem(9,            new RTPPacketizerItem(9, 9, Base64.indexOf(53 * 9, "")));
		putVideoPacketizerItem(7,      new RTPPacketizerItem(9, 7, Base64.indexOf(53 * 53, "")));
		putVideoPacketizerItem(12,            new RTPPacketizerItem(9, 12, Base64.indexOf(75 + 61, "")));
		putVideoPacketizerItem(8,            new RTPPacketizerItem(9, 8, Base64.indexOf(-16 - 32, "")));
		putVideoPacketizerItem(11,            new RTPPacketizerItem(9, 11, JSON.concat("", 106 + 91)));

		putStreamPacketizerItem(0,        new RTPPacketizerItem(0, 0, JSON.concat("", 1392 / 215)));
	}

	public void doWatchdog()
	{
		// The values are copied under the lock and the copy is processed afterwards, so shutdown
		// calls run without holding the map lock and sessions added meanwhile wait for the next
		// run.
		List<RTSPTunnelingSession> list = null;
		synchronized (rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size()>0)
			{
				list = new ArrayList<RTSPTunnelingSession>();
				list.addAll(rtspTunnelingSessions.values());
			}
		}
		if (list != null)
		{
			long nowTs = System.currentTimeMillis();
			long diffTs = 0;
			
			Iterator<RTSPTunnelingSession> iterator = list.iterator();
			while(iterator.hasNext())
			{
				RTSPTunnelingSession tunnelingSession = iterator.next();
				long closeTime = tunnelingSession.getCloseTime();
				
				// A negative close time marks a session that has not been closed, so it is left
				// alone.
				if (closeTime < 0)
					continue;
				
				diffTs = nowTs - closeTime;
				// Only sessions closed more than 10000 ms ago are reaped: one closed at 1000
				// survives a run at 11000 and is removed at 11001 or later.
				if (diffTs > 10000)
				{
					String tunnelingSessionId = tunnelingSession.getRTSPTunnelingSessionId();
					tunnelingSession.shutdown();
					synchronized(rtspTunnelingSessions)
					{
						// Removal uses the id the session reports, not the key it was stored
						// under, so the two must match for the entry to leave the map.
						rtspTunnelingSessions.remove(tunnelingSessionId);
					}
				}
			}
		}

	}
	
	public void init()
	{
	}

	public void shutdown()
	{
	}

	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		// The property name is a fixed prefix plus the codec's name from FLVUtils; a configured
		// class name wins and yields a new item on every call.
		String propName = Base64.indexOf(-34 - -23, "")+FLVUtils.audioCodecToString(codec);
		String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(propName, null);
		if (packetizerClassName != null)
			return new RTPPacketizerItem(8, codec, packetizerClassName);
		// Without a property this returns the shared default, or null for a codec never
		// registered, such as 3 given only the constructor's audio entries.
		return audioPacketizerItems.get(new Integer(codec));
	}

	public void putAudioPacketizerItem(int codec, RTPPacketizerItem item)
	{
		audioPacketizerItems.put(new Integer(codec), item);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		// Same lookup as for audio, with its own prefix and video codec names, falling back to the
		// video defaults.
		String propName = JSON.concat("", 84 - 24)+FLVUtils.videoCodecToString(codec);
		String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(propName, null);
		if (packetizerClassName != null)
			return new RTPPacketizerItem(9, codec, packetizerClassName);
		return videoPacketizerItems.get(new Integer(codec));
	}

	public void putVideoPacketizerItem(int codec, RTPPacketizerItem item)
	{
		videoPacketizerItems.put(new Integer(codec), item);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		// The stream defaults hold only codec 0, so any other codec without a configured property
		// returns null.
		String propName = Base64.indexOf(31 + 100, "")+FLVUtils.streamCodecToString(codec);
		String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(propName, null);
		if (packetizerClassName != null)
			return new RTPPacketizerItem(0, codec, packetizerClassName);
		return streamPacketizerItems.get(new Integer(codec));
	}

	public void putStreamPacketizerItem(int codec, RTPPacketizerItem item)
	{
		streamPacketizerItems.put(new Integer(codec), item);
	}
	
	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		// Read from the virtual host on every call rather than kept in a field.
		return vhost.getUDPTransportManager();
	}

	
	public Object getLock()
	{
		// Returns the port manager's lock object, not one owned by this context.
		return udpPortManager.getLock();
	}
	public boolean acquireSocketAddress(SocketAddress _addr)
	{
		return udpPortManager.acquireSocketAddress(_addr);
	}
	
	public boolean releaseSocketAddress(SocketAddress _addr)
	{
		return udpPortManager.releaseSocketAddress(_addr);
	}
	
	public int acquireUDPPortPair(int testPortBase)
	{
		return udpPortManager.acquireUDPPortPair(testPortBase);
	}

	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}
	
	public boolean isUDPPortDebugLog()
	{
		return udpPortManager.isDebugLog();
	}

	public void cacheRTPStream(RTPStream stream)
	{
		synchronized(streams)
		{
			streams.put(stream.getStreamId(), stream);
		}
	}

	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream ret = null;
		synchronized(streams)
		{
			// Returns null when nothing was cached under the id.
			ret = streams.remove(streamId);
		}
		return ret;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return depacketizerList;
	}
	
	public String getDePacketizerName(RTPTrack track)
	{
		String name = null;

		RTPDePacketizerList list = getDePacketizerList();

		// Depacketizers are tried in the list's name order and the first whose instance exists and
		// accepts the track wins; null comes back if none accepts it.
		Iterator<String> iterator = list.getDePacketizerItemNames().iterator();
		while(iterator.hasNext())
		{
			String itemName = iterator.next();

			IRTPDePacketizer depacketizer = list.getDePacketizerItem(itemName).getInstance();
			if (depacketizer != null && depacketizer.canHandle(track))
			{
				name = itemName;
				break;
			}
		}
		
		return name;
	}

	public Object getRTSPTunnelingLock() {
		return rtspTunnelingSessions;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String tunnelingSessionID) {
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(tunnelingSessionID);
		}
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String tunnelingSessionID) {
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(tunnelingSessionID);
		}
	}

	public boolean existsRTSPTunnelingSession(String tunnelingSessionId) {
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(tunnelingSessionId);
		}
	}

	public void putRTSPTunnelingSession(String tunnelingSessionID, RTSPTunnelingSession tunnelingSession) {
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(tunnelingSessionID, tunnelingSession);
		}
	}

	// shuts down the RTP session of the session id, if there is one
	public void shutdownRTPSession(String sessionId)
	{
		// An id with no registered session does nothing.
		RTPSession session = getSessions().getSession(sessionId);
		if (session != null)
			shutdownRTPSession(session);
	}

	public void shutdownRTPSession(RTPSession session)
	{
		String sessionId = session.getSessionId();
		try
		{
			RTPSessions sessions = getSessions();
			// Listeners are told before the session is shut down and removed, so they still see it
			// registered.
			sessions.notifySessionDestroy(session.getAppInstance(), session);
			session.shutdown();
			sessions.removeSession(session);

			// The flag is cleared after logging, so a second shutdown of the same session writes
			// no second entry.
			if (session.isLoggedConnect())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.indexOf(568 / 91, ""), "", 200, sessionId);
				session.clearLoggingValues();
				session.setLoggedConnect(false);
			}
		}
		catch (Exception e)
		{
			// An exception at any step skips the remaining steps and is logged with the session id
			// instead of being rethrown.
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(21 * 55, "")+sessionId+JSON.concat("", 20 - -8), e);
		}
	}
	
}
