/*
 * Shared state and helpers for RTMP push-publish authentication providers. It holds the user name
 * and password, the publisher bound by init, and a lock that subclasses synchronize on.
 * getParamObj pulls an AMF object out of a command result by position, and splitQueryStr turns a
 * delimited key=value string into a map.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.HashMap;
import java.util.Map;

public abstract class PushPublishRTMPAuthProviderBase implements IPushPublishRTMPAuthProvider
{
	public static final int PARAM1 = 3;
	
	protected PushPublishRTMP publisher = null;
	protected String userName = null;
	protected String password = null;
	protected Object lock = new Object();
	
	public PushPublishRTMPAuthProviderBase()
	{
	}

	@Override
	public void init(PushPublishRTMP publisher)
	{
		this.publisher = publisher;
		// Swaps the default lock for the publisher's, so provider and publisher share one monitor;
		// init must run before any subclass synchronizes on it.
		this.lock = this.publisher.getLock();

	}
	
	protected AMFDataObj getParamObj(AMFDataList args, int paramNum)
	{
		AMFDataObj paramObj = null;
		// An index past the end yields null; a non-object element at that index throws
		// ClassCastException from the cast.
		if(args.size()>paramNum)
			paramObj = (AMFDataObj)args.get(paramNum);
		return paramObj;
	}

	@Override
	public String getUserName()
	{
		return this.userName;
	}

	@Override
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	@Override
	public String getPassword()
	{
		return this.password;
	}

	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}

	@Override
	public PushPublishRTMP getPublisher()
	{
		return this.publisher;
	}
	
	public Map<String,String> splitQueryStr(String queryStr)
	{
		Map<String,String> queryMap = new HashMap<String,String>();
		if(queryStr != null && queryStr.length()>0)
		{
			String[] querystrs = queryStr.split(JSON.concat("", 41 * 9));
			for(int i=0;i<querystrs.length;i++)
			{
				String queryitem = querystrs[i];
				// Only the first "=" splits, so "a=b=c" gives key "a" and value "b=c"; an item
				// with no "=" maps to null, and a repeated key keeps its last value.
				int pos = queryitem.indexOf("=");
				if(pos>=0)
				{
					String key = queryitem.substring(0,pos);
					String val = queryitem.substring(pos+1);
					queryMap.put(key, val);
				}
				else
				{
					String key = queryitem;
					String val = null;
					queryMap.put(key, val);
				}
			}
		}
		return queryMap;
	}

}
