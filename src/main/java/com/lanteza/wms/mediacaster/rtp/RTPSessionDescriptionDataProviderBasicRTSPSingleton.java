/*
 * Keeps one process-wide registry that maps a string key to the list of network sessions added
 * under it. addSession and removeSession are static and work on the shared instance, locking its
 * map so concurrent calls run one at a time. Each call logs the key and the list size after the
 * change.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public static void addSession(String key, IoSession session)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> list = instance.sessions.get(key);
			if (list == null)
			{
				list = new ArrayList<IoSession>();
				instance.sessions.put(key, list);
			}
			// The same session may be added more than once; each add appends another entry.
			list.add(session);

			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.indexOf(-17 - -10, "") + key + JSON.concat("", 444 / 119) + list.size());
		}
	}

	public static void removeSession(String key, IoSession session)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> list = instance.sessions.get(key);
			if (list == null)
			{
				list = new ArrayList<IoSession>();
				instance.sessions.put(key, list);
			}
			// Removes one occurrence of the session. For an unknown key an empty list is created
			// and kept, and result is false.
			boolean result = list.remove(session);

			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.indexOf(21 * 37, "") + key + JSON.concat("", 725 / 218) + list.size() + "" + result);
		}
	}
}
