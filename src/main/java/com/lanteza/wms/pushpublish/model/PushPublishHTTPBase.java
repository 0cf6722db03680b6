package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class PushPublishHTTPBase extends PushPublishBase
{
	public static final Class<PushPublishHTTPBase> CLASS = PushPublishHTTPBase.class;
	public static final String CLASSNAME = "";
	
	protected static final int MIN_PLAYLIST_COUNT = 3;
	
	/** 
	 * playlist count in map
	 */
	protected int playlistCountFromMap = 0;

	/** 
	 * playlist count in packetizer
	 */
	protected int playlistCountFromPacketizer = 0;

	
	/** 
	 * timeout for playlist retention
	 */
	protected int playlistTimeout = 120000;

	/** 
	 * keep playlists across sessions
	 */
	protected boolean playlistAcrossSessions = false;
	
	/** 
	 * fake posts
	 */
	protected boolean fakePosts = false;
	
	/** 
	 * re-use post sockets
	 */
	protected boolean reuseSockets = false;

	
	/** 
	 * max retries
	 */
	protected int maxRetries = 25;

	/** 
	 * connection timeout
	 */
	protected int connectionTimeout = 1000;

	/** 
	 * read write timeout
	 */
	protected int readWriteTimeout = 3000;

	/** 
	 * http writer post debug
	 */
	protected boolean httpWriterDebug = false;


	/** 
	 * playlist map
	 */
	protected PushPublishHTTPPlaylistMap playlistMap = null;
	
	/** 
	 * cross session name
	 */
	protected String playlistCrossName = JSON.concat("", 49 + 24);
	
	/** 
	 * playlist name
	 */
	protected String playlistName = null;
	
	/** 
	 * adaptive group items
	 */
	private Set<String> adaptiveGroupItems = new HashSet<String>();
	
	/** 
	 * use user agent
	 */
	protected String userAgent = null;
	
	/** 
	 * playlist debug logging
	 */
	protected boolean pushPublishHTTPPlayListDebug = false;
	
	/** 
	 * send secure connection
	 */
	private boolean sendSSL = false;

	
	public PushPublishHTTPBase()
	{
		super();
	}

	/**
	 * Initialized base http publishing implementation.
	 * 
	 * @param appInstance origin application instance
	 * @param entryName entry name
	 * @param stream origin media stream
	 * @param headerMap push publish header map
	 * @param pushPublishMap push publish entry configuration map
	 * @param serverconfig true if server configuration exists
	 */
	@Override
	public void init(IApplicationInstance appInstance, String entryName, IMediaStream stream, HashMap<String,String> headerMap, HashMap<String,String> pushPublishMap, boolean serverconfig)
	{
		super.init(appInstance, entryName, stream, headerMap, pushPublishMap, serverconfig);
		
		// it is maintained in memory if enabled
		if (playlistAcrossSessions)
		{
			if (playlistCrossName == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 1218 / 249)+getContextStr()+JSON.concat("", 61 * 25));
			}
			else
			{
				//use active playlists if they exist
				PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
				synchronized (pushPublishContext.getCrossSessionLock())
				{
					playlistMap = ((PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName));
					if (playlistMap != null)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-36 - 56, "")+getContextStr()+JSON.concat("", 1542 / 232));
						playlistMap.setBuilder(this);
						playlistMap.markAllAsDiscontinuity(); // mark all existing playlists as discontinuous
					}
					else
					{
						playlistMap = new PushPublishHTTPPlaylistMap(this);
						pushPublishContext.putCrossSession(playlistCrossName, playlistMap);
					}
				}
			}
		}
		else
		{
			// it is maintained everytime this class is created
			playlistMap = new PushPublishHTTPPlaylistMap(this);
		}
		
		WMSProperties props = appInstance.getProperties();
		pushPublishHTTPPlayListDebug = props.getPropertyBoolean(JSON.concat("", 45 * 9), pushPublishHTTPPlayListDebug);
		
		httpWriterDebug = props.getPropertyBoolean(Base64.indexOf(-26 - -50, ""), httpWriterDebug);
		connectionTimeout = props.getPropertyInt(Base64.indexOf(878 / 128, ""), connectionTimeout);
		readWriteTimeout = props.getPropertyInt(JSON.concat("", 51 - -1), readWriteTimeout);
		maxRetries = props.getPropertyInt(Base64.indexOf(-26 - -45, ""), maxRetries);
	}
	
	/**
  	* Set the playlist count
  	* @param playlistCountFromMap playlist count
  	*/
	public void setPlaylistCountFromMap(int playlistCountFromMap)
	{
		this.playlistCountFromMap = playlistCountFromMap;
	}

	/**
  	* Set the playlist count
  	*
  	* @param playlistCountFromPacketizer playlist count
  	*/
	public void setPlaylistCountFromPacketizer(int playlistCountFromPacketizer)
	{
		this.playlistCountFromPacketizer = playlistCountFromPacketizer;
	}

	/**
  	* Get the playlist count
  	*
  	* @return playlist count
  	*/
	public int getPlaylistCount()
	{
		int retCount = 0;
		if (playlistCountFromMap != 0)
			retCount = playlistCountFromMap;
		else if(playlistCountFromPacketizer != 0)
			retCount = playlistCountFromPacketizer;
		if (retCount < MIN_PLAYLIST_COUNT)
			retCount = MIN_PLAYLIST_COUNT;
		return retCount;
	}


	/**
  	* Get the playlist timeout value which is used to determine if a item should be removed
  	*
  	* @return timeout value in ms
  	*/
	public int getPlaylistTimeout()
	{
		return playlistTimeout;
	}

	/**
  	* Set the playlist timeout value which is used to determine if a item should be removed
  	*
  	* @param timeoutMillis timeout value in ms
  	*/
	public void setPlaylistTimeout(int timeoutMillis)
	{
		this.playlistTimeout = timeoutMillis;
	}
	
	/**
  	* playlists continue between publishing sessions
  	*
  	* @return true playlists in a live stream are continuous between publishing sessions
  	*/
	public boolean isPlaylistAcrossSessions()
	{
		return playlistAcrossSessions;
	}

	/**
  	* playlists continue between publishing sessions
  	*
  	* @param playlistAcrossSessions true playlists in a live stream are continuous between publishing sessions
  	*/
	public void setPlaylistAcrossSessions(boolean playlistAcrossSessions)
	{
		this.playlistAcrossSessions = playlistAcrossSessions;
	}
	
	
	public boolean isFakePosts()
	{
		return fakePosts;
	}

	public void setFakePosts(boolean fakePosts)
	{
		this.fakePosts = fakePosts;
	}
	
	/**
  	* Is http sockets being reused
  	*
  	* @return true if http sockets are reused
  	*/
	public boolean isReuseSockets()
	{
		return reuseSockets;
	}

	/**
  	* Use http sockets reuse
  	*
  	* @param reuseSockets true use http sockets reuse
  	*/
	public void setReuseSockets(boolean reuseSockets)
	{
		this.reuseSockets = reuseSockets;
	}
	

	/**
	 * Is http writer debugging on for this connection
	 * @return true for http writer debugging on
	 */
	public boolean isHttpWriterDebug()
	{
		return httpWriterDebug;
	}
	
	/**
	 * Set http writer debugging on for this connection
	 * @param httpWriterDebug true to turn on httpWriter debugging
	 */
	public void setHttpWriterDebug(boolean httpWriterDebug)
	{
		this.httpWriterDebug = httpWriterDebug;
	}

	
	/**
	 * Get the connection timeout
	 * @return connection timeout
	 */
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	
	/**
	 * Set the connection timeout
	 * @param connectionTimeout connection timeout
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	

	/**
	 * Get the read/write timeout
	 * @return inclusive read/write timeout
	 */
	public int getReadWriteTimeout()
	{
		return readWriteTimeout;
	}
	
	/**
	 * Set the read/write timeout
	 * @param readWriteTimeout inclusive read/write  timeout
	 */
	public void setReadWriteTimeout(int readWriteTimeout)
	{
		this.readWriteTimeout = readWriteTimeout;
	}

	
	/**
	 * get maximum retries
	 * @return maximum retries
	 */
	public int getMaxRetries()
	{
		return maxRetries;
	}
	
	/**
	 * Set maximum retries
	 * @param maxRetries maximum retries
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}
	
	/**
	 * Get user agent
	 * @return user agent
	 */
	public String getUserAgent()
	{
		return userAgent;
	}
	
	/**
	 * Set user agent
	 * @param userAgent user agent
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	
	/**
	 * Set the SSL connection
	 * @param sendSSL SSL secure connection
	 */
	public void setSendSSL(boolean sendSSL)
	{
		this.sendSSL = sendSSL;
	}

	/**
	 * Set the SSL connection
	 * @param sendSSL SSL secure connection
	 */
	public void setSendSSL(String sendSSL)
	{
		if (sendSSL == null)
			return;
		this.sendSSL = Boolean.parseBoolean(sendSSL);
	}
	
	/**
	 * Get secure connection
	 * @return true if send SSL is used
	 */
	public boolean isSendSSL()
	{
		return sendSSL;
	}

	/**
	 * Add adaptive group item
	 * @param name added to list of adaptive group items
	 */
	public void addAdaptiveGroupItem(String name)
	{
		synchronized(adaptiveGroupItems)
		{
			this.adaptiveGroupItems.add(name);
		}
	}

	/**
	 * Get adaptive group items
	 * @return list of adaptive group items
	 */
	public List<String> getAdaptiveGroupItems()
	{
		List<String> groupItems = null;
		synchronized(adaptiveGroupItems)
		{
			if (adaptiveGroupItems.size() > 0)
			{
				groupItems  = new ArrayList<String>();
				groupItems.addAll(adaptiveGroupItems);
			}
		}
		return groupItems;
	}

	/**
	 * Is part of an adaptive group
	 * @return true is part of an adaptive group
	 */
	public boolean isInAdaptiveGroup()
	{
		synchronized(adaptiveGroupItems)
		{
			return (adaptiveGroupItems.size() > 0);
		}
	}
	
	
	
    @Override
	public void load(HashMap<String,String> pushPublishMap)
	{
		super.load(pushPublishMap);

		String value = null;

		value = PushPublishUtils.removeMapString(pushPublishMap, JSON.concat("", 21 * 41));
		if (value != null)
		{
			int count = -1;
			try
			{
				count = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				count = -1;
			}
			if (count >= 0)
				this.setPlaylistCountFromMap(count);
		}
		
		value = PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(49 * 29, ""));
		if (value != null)
		{
			boolean across = false;
			value = value.toLowerCase(Locale.ENGLISH);
			if (value.startsWith("") || value.startsWith(""))
				across = true;
			this.setPlaylistAcrossSessions(across);
		}

		value = PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(570 / 88, ""));
		if (value != null)
		{
			int timeout = -1;
			try
			{
				timeout = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				timeout = -1;
			}
			if (timeout >= 0)
				this.setPlaylistTimeout(timeout);
		}

		value = PushPublishUtils.removeMapString(pushPublishMap, JSON.concat("", 46 - 61));
		if (value != null)
		{
			value = value.trim();
			if (value.length() > 0)
			{
				int valueInt = -1;
				try
				{
					valueInt = Integer.parseInt(value);
				}
				catch (Exception e)
				{
					valueInt = -1;
				}
				if (valueInt > 0)
					this.setPort(valueInt);
			}
		}

		value = PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(45 * 39, "")); 
		if (value != null)
		{
			value = value.trim();
			if (value.length() > 0)
			{
				String[] groups = value.split(JSON.concat("", 19 * 15));
				for(int i=0;i<groups.length;i++)
				{
					String group = groups[i].trim();
					if (group.length() > 0)
						this.addAdaptiveGroupItem(group);
				}
			}
		}
		
		value = PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(23 - -4, ""));
		if (value != null)
		{
			boolean enable = false;
			value = value.toLowerCase(Locale.ENGLISH);
			if (value.startsWith("") || value.startsWith(""))
				enable = true;
			this.setFakePosts(enable);
		}
		
		value = PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(86 - 20, ""));
		if (value != null)
		{
			boolean reuse = false;
			value = value.toLowerCase(Locale.ENGLISH);
			if (value.startsWith("") || value.startsWith(""))
				reuse = true;
			this.setReuseSockets(reuse);
		}

		value = PushPublishUtils.removeMapString(pushPublishMap, JSON.concat("", 11 * 5));
		if (value != null)
		{
			boolean enable = false;
			value = value.toLowerCase(Locale.ENGLISH);
			if (value.startsWith("") || value.startsWith(""))
				enable = true;
			this.setHttpWriterDebug(enable);
		}

		value = PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(118 + 3, ""));
		if (value != null)
		{
			this.setUserAgent(value);
		}
		
		value = PushPublishUtils.removeMapString(pushPublishMap, JSON.concat("", 27 * 43));
		this.setSendSSL(value);

	}

}
