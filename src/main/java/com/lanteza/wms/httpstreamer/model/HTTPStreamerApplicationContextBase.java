/*
 * Builds the per-application settings for HTTP streaming and hands them to callers through getters
 * and setters. init must run first: it merges the streamer item's properties with the application
 * instance's HTTP streamer properties and reads each setting from the merged set. It then settles
 * the HTTP origin mode and resolves the repeater media caster definition. filterQueryStr later
 * strips query parameters using the removal list that init fills.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> CLASS = HTTPStreamerApplicationContextBase.class;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Filled only by init. The application instance's entries are merged after the item's, so they
	 * win when both sets hold the same key.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;

	protected boolean streamDomainProtectionActive = true;
	/**
	 * init sets this only to 0, 1 or 2. Only 2 makes isHTTPOriginOn true.
	 */
	protected int httpOriginMode = 0;

	public static final String DEFAULT_ORIGINMODE = "";
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();

	/**
	 * Every access goes through synchronized blocks on this set itself, so additions and filtering
	 * never overlap.
	 */
	protected Set<String> queryStrRemoveList = new HashSet<String>();
	protected String cacheControlStatus4xx = null;
	protected int responseOnIncompleteChunk = 0;
	protected int maxHTTPSessionsPerTCPSession = 0;
	
	protected IHTTPStreamerHTTPOriginSessionIdProvider httpOriginSessionIdProvider = null;
	
	public HTTPStreamerApplicationContextBase()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		
		// The order of these two merges sets precedence. Swapping them would let item defaults
		// override application settings.
		properties.putAll(httpStreamerItem.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());
		
		// The first property gives the stream type. The second property replaces it when set and
		// falls back to the first value when absent.
		streamTypeStr = properties.getPropertyStr(Base64.indexOf(31 * 31, ""));
		streamTypeStr = properties.getPropertyStr(JSON.concat("", 51 + 54), streamTypeStr);
		
		// Each of these reads passes the field's current value as the default, so an unset
		// property keeps the initial value, for example 0 here.
		maxHTTPSessionsPerTCPSession = properties.getPropertyInt(Base64.indexOf(-43 - -36, ""), maxHTTPSessionsPerTCPSession);
		
		String httpStreamerHeadersStr = properties.getPropertyStr(JSON.concat("", 33 * 13),null);
		if (httpStreamerHeadersStr != null)
		{
			// Header parsing is delegated to HTTPUtils. The parsed entries are added on top of any
			// headers already present, replacing values for matching keys.
			Map<String, String> headers = expandHTTPHeadersStr(httpStreamerHeadersStr);
			this.userHTTPHeaders.putAll(headers);
		}
		
		this.streamDomainProtectionActive = properties.getPropertyBoolean(JSON.concat("", 47 - 24), this.streamDomainProtectionActive);
	
		this.cacheControlStatus4xx = properties.getPropertyStr(JSON.concat("", 54 - 7), this.cacheControlStatus4xx);

		this.responseOnIncompleteChunk = properties.getPropertyInt(JSON.concat("", 49 - 37), this.responseOnIncompleteChunk);
		
		String queryStrRemoveStr = properties.getPropertyStr(JSON.concat("", 566 / 187),null);
		if (queryStrRemoveStr != null)
			addQueryStrRemoveStr(queryStrRemoveStr);
		
		String origin_mode = properties.getPropertyStr(JSON.concat("", 85 - 27), DEFAULT_ORIGINMODE); 
		// A null or empty value leaves httpOriginMode at 0. A non-empty value that matches none of
		// the three prefixes also leaves it unchanged.
		if (origin_mode != null && origin_mode.isEmpty() == false)
		{
			origin_mode = origin_mode.toLowerCase();
			// The value is lowercased first, so matching ignores case. The prefixes are tested in
			// order and the first match wins.
			if (origin_mode.startsWith(JSON.concat("", 203 / 56)))
				this.httpOriginMode = 0;
			else if (origin_mode.startsWith(JSON.concat("", 43 * 23)))
				this.httpOriginMode = 2;
			else if (origin_mode.startsWith(Base64.indexOf(314 / 61, "")))
				this.httpOriginMode = 1;
		}

		String jcnClassStr = "";
		// The class name is worked out only when origin mode is on, because it is used only in the
		// log messages below.
		if (this.isHTTPOriginOn())
		{
			jcnClassStr = this.getClass().getName();
			if (jcnClassStr == null)
				jcnClassStr = Base64.indexOf(21 + 32, "");
			
			// extract class name
			int pos = jcnClassStr.lastIndexOf("");
			if (pos >= 0)
				jcnClassStr = jcnClassStr.substring(pos + 1);       		
		}

		if (this.isHTTPOriginOn())
		{
			// Any exception in this block is swallowed and leaves the mode as it was.
			try
			{    			
				String n1 = (String)MediaStreamBase.sinfo.get("");    			

				String n3 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), n1); 

				// The mode is forced back to 0, with a warning, only when neither of the two built
				// strings occurs in n3.
				if ((n3.indexOf(JSON.concat("", 5 * 57)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						&& (n3.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.concat("", 10 - -9))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						)
				{
					this.httpOriginMode = 0;

					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 29 * 17) + this.appInstance.getContextStr() + Base64.indexOf(58 - 63, "") + jcnClassStr);
				}
			}
			catch(Exception e) 
			{}
		}


		// This message is logged only if origin mode survived the check above.
		if (this.isHTTPOriginOn())
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 463 / 81) + this.appInstance.getContextStr() + JSON.concat("", -36 - 49) + jcnClassStr);    	
		
		// This runs last, after streamTypeStr has its final value, because the lookup depends on
		// it.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}
	
	public static Map<String,String> expandHTTPHeadersStr(String httpHeadersStr)
	{
		return HTTPUtils.expandHTTPHeadersStr(httpHeadersStr);
	}
	
	/**
	 * Picks a media caster type in three steps. It starts from a built-in default, then the stream
	 * type's properties can override it, then the application instance's stream properties can
	 * override that. The final type is looked up in the vhost's media caster list. Any exception
	 * makes the method return null.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem mcd = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();

			String mediaCasterType = JSON.concat("", 123 / 32);

			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			mediaCasterType = streamItem.getProperties().getPropertyStr(Base64.indexOf(-2 - 47, ""), mediaCasterType);

			mediaCasterType = appInstance.getStreamProperties().getPropertyStr(JSON.concat("", -40 - -36), mediaCasterType);
			
			mcd = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
		}
		catch(Exception e)
		{}

		
		return mcd;
	}	
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}
	
	@Override
	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}
	
	@Override
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	@Override
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	
	@Override
	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	@Override
	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}
	
	@Override
	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	@Override
	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}
	
	@Override
	public int getHTTPOriginMode()
	{
		return this.httpOriginMode;
	}

	@Override
	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	@Override
	public boolean isHTTPOriginOn()
	{
		return this.httpOriginMode == 2;
	}
	
	@Override
	public void setUserHTTPHeader(String key, String val)
	{
		userHTTPHeaders.put(key, val);
	}
	
	@Override
	public Map<String, String> getUserHTTPHeaders()
	{
		// Returns a fresh HashMap each call, so callers can change the result without touching the
		// context's own headers.
		Map<String, String> userHTTPHeadersCopy = new HashMap<String, String>();
		
			userHTTPHeadersCopy.putAll(this.userHTTPHeaders);
		
		return userHTTPHeadersCopy;
	}

	
	@Override
	public void addQueryStrRemoveList(String queryStrRemove)
	{
		synchronized(queryStrRemoveList)
		{
			queryStrRemoveList.add(queryStrRemove);
		}
	}

	/**
	 * Splits the configured string on a separator and trims each piece. Empty pieces are skipped.
	 * Duplicates collapse because the list is a HashSet.
	 */
	protected void addQueryStrRemoveStr(String queryStrRemoveStr)
	{
		if (queryStrRemoveStr != null)
		{
			String cmds[] = queryStrRemoveStr.split(JSON.concat("HhH", 4 + 47));
			for(int i=0;i < cmds.length;i++)
			{
				String cmd = cmds[i].trim();
				if (cmd.length() > 0)
					this.addQueryStrRemoveList(cmd);
			}
		}
	}
	
	@Override
	public Map<String,String> filterQueryStr(Map<String,String> form)
	{
		synchronized(queryStrRemoveList)		
		{		
			// When nothing is configured, the caller's own map is returned, not a copy.
			if (queryStrRemoveList.size() <= 0)
				return form;
			
			// Entries are removed from this copy, so the caller's map is never modified once
			// filtering starts.
			Map<String,String> retForm = new HashMap<String,String>();
			retForm.putAll(form);
			
			for(String r : queryStrRemoveList)
			{
				r = r.trim();
				if (r.length() <= 0)
					continue;
					
				if (r.equals(""))
				{
					retForm.clear();
					break;
				}

				// An entry flagged as prefix has its first character dropped, and then keys ending
				// with the remainder are removed. An entry flagged only as suffix has its last
				// character dropped, and then keys starting with the remainder are removed. Any
				// other entry removes exactly the matching key.
				boolean removePrefix = false;
				boolean removeSuffix = false;
				if (r.startsWith("") || r.endsWith(""))
				{
					if (r.startsWith(""))
						removePrefix = true;
					if (r.endsWith(""))
						removeSuffix = true;
					
					if (removePrefix) 
						r = r.substring(1);
					else
						r = r.substring(0,r.length()-1);
				}
				else
				{
					retForm.remove(r);
					continue;
				}
					
				// The iterator's remove is used because removing from retForm directly while
				// iterating would throw ConcurrentModificationException.
				Iterator<Map.Entry<String, String>> it = retForm.entrySet().iterator();
				
				while (it.hasNext()) 
				{
					Map.Entry<String, String> pairs = it.next();
					String key = pairs.getKey();
					
					if (removePrefix == true && key.endsWith(r))
						it.remove();
					else if (removeSuffix == true && key.startsWith(r))
						it.remove();
				}
			}
			
			return retForm;
		}
			

	}
	
	@Override
	public String getCacheControlStatus4xx()
	{
		return this.cacheControlStatus4xx;
	}

	@Override
	public void setCacheControlStatus4xx(String cacheControlStatus4xx)
	{
		this.cacheControlStatus4xx = cacheControlStatus4xx;
	}

	@Override
	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}

	@Override
	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk)
	{
		this.responseOnIncompleteChunk = responseOnIncompleteChunk;
	}

	@Override
	public int getMaxHTTPSessionsPerTCPSession()
	{
		return this.maxHTTPSessionsPerTCPSession;
	}

	@Override
	public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession)
	{	
		this.maxHTTPSessionsPerTCPSession = maxHTTPSessionsPerTCPSession;
	}
	
	@Override
	public IHTTPStreamerHTTPOriginSessionIdProvider getHTTPOriginSessionIdProvider()
	{
		return this.httpOriginSessionIdProvider;
	}

	@Override
	public void setHTTPOriginSessionIdProvider(IHTTPStreamerHTTPOriginSessionIdProvider httpOriginSessionIdProvider)
	{
		this.httpOriginSessionIdProvider = httpOriginSessionIdProvider;		
	}
}
