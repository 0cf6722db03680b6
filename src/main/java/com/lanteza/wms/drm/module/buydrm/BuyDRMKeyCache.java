/*
 * Resolves content-protection key info for a stream and caches it. lookupKey maps a lookup pattern
 * to an alias string, using either the module's IBuyDRMStreamNameToKeyInfo callback or the
 * configured stream-name map file, and parseAliases splits that string into four aliases: key id,
 * content id, media id and adaptive group. On a cache miss, placeholder aliases are replaced from
 * the CENC KID, generated ids or session properties, and the media id may have variables expanded.
 * BuyDRMUtils.keyRequestFast is then called, and a 2xx answer becomes a PlayReadyKeyInfo. The
 * entries map is guarded by a lock shared with the module; lookups refresh an entry's timecode and
 * trim evicts entries idle longer than cacheTimeout.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BuyDRMKeyCache
{
	static public final String TYPE_VOD = "";
	static public final String TYPE_LIVE = "";
	
	/**
	 * Indexes into the four-element array built by parseAliases; ALIASMATCH_TOTAL equals that
	 * array length.
	 */
	static public final int ALIASMATCH_KEYID = 0;
	static public final int ALIASMATCH_CONTENTID = 1;
	static public final int ALIASMATCH_MEDIAID = 2;
	static public final int ALIASMATCH_ADAPTIVEGROUP = 3;
	static public final int ALIASMATCH_TOTAL = 4;

	static public final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	static public final String ALIASCONST_KEYIDGEN_RANDOM = "";
	static public final String ALIASCONST_KEYID = "";
	static public final String ALIASCONST_STREAMNAME = "";
	
	static public final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	static public final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";
	
	/**
	 * Keyed by the composite name built in lookupKey; every read and write happens under lock.
	 */
	private Map<String,BuyDRMKeyCacheEntry> entries = new HashMap<String,BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM moduleDRM = null;
	/**
	 * Milliseconds (1800000 is 30 minutes), replaced from the module in the constructor; a value
	 * of zero or less stops new entries from being stored.
	 */
	private int cacheTimeout = 1800000;
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Settings and the lock are copied from the module once, so later changes on the module are
	 * not seen here.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM moduleDRM)
	{
		this.moduleDRM = moduleDRM;
		lock = moduleDRM.getLock();
		debugLog = moduleDRM.isDebugLog();
		cacheTimeout = moduleDRM.getCacheTimeout();
		appInstance = moduleDRM.getAppInstance();
	}
	
	/**
	 * The status stays STATUS_UNKNOWN when no map file is available or the alias string is blank.
	 * The appInstance parameter builds the cache name, while debug logs use the field from the
	 * constructor.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String lookupPattern, IHTTPStreamerSession httpSession, WMSProperties properties, CencInfo cencInfo, String streamName)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();

		BuyDRMStreamNameMapMatch match = null;
		BuyDRMKeyInfo keyInfoCallback = null;
		
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfoImp = moduleDRM.getStreamNameToKeyInfo();
		if(streamNameToKeyInfoImp!=null)
		{
			// A null from the callback means no mapping; otherwise its toString is parsed as the
			// alias string. The pattern is the lookup pattern itself, with no wildcard matches.
			keyInfoCallback = streamNameToKeyInfoImp.streamNameToKeyInfo(streamName,appInstance,lookupPattern,httpSession);
			if(keyInfoCallback == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
			
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = lookupPattern;
			match.alias = keyInfoCallback.toString();
		}
		else
		{
   			BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
   			if(mapFiles==null || moduleDRM.getStreamMapFilePtr()==null)
   			{
   				return response;				
   			}

   			BuyDRMStreamNameMapFile mapFile = mapFiles.getMapFile(moduleDRM.getStreamMapFilePtr());
   			if(mapFile==null)
   			{
   				return response;
   			}
   			
 			match = mapFile.findMap(lookupPattern);
 			if (match == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}

		/*
		 *  Parse the aliases from the key string
		 */
		String[] aliases = parseAliases(match.alias);
		// parseAliases gives null for a missing or blank alias string.
		if(aliases==null)
		{
			return response;
		}
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.concat("", 1047 / 151)+this.appInstance.getContextStr()+""+lookupPattern+
					JSON.concat("", -5 - -19)+aliases[0]+JSON.concat("", 748 / 109)+aliases[1]+
					JSON.concat("", 59 * 19)+aliases[2]+JSON.concat("", 8 + 104)+aliases[3]);
		}
		
		String cacheEntryName=null;
		String key = null;
		// With no adaptive group, the key part is the lookup pattern, or the map pattern that
		// matched it when matchedStreamsUseSameKey is set; otherwise the adaptive group is used.
		if (StringUtils.isEmpty(aliases[3]))
		{
			key = lookupPattern;
			if (moduleDRM.matchedStreamsUseSameKey)
			{
				key = match.pattern;
			}
		}
		else
		{
			key = aliases[3];
		}

		cacheEntryName = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr()+ "" + key + "" + match.alias;
		
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.concat("", 23 * 51)+this.appInstance.getContextStr()+""+lookupPattern+JSON.concat("", 24 - 55)+cacheEntryName);
		}
		
		BuyDRMKeyCacheEntry cacheEntry = null;
		// One timestamp serves both to refresh a hit and to stamp a new entry.
		long timecode = System.currentTimeMillis();
		
		synchronized (lock)
		{
			cacheEntry = entries.get(cacheEntryName);
			// A hit refreshes timecode, so trim measures idle time since the last use rather than
			// since creation.
			if(cacheEntry!=null)
			{
				cacheEntry.timecode = timecode;
			}
			
			if (cacheEntry != null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
				response.setKeyInfo(cacheEntry.getKeyInfo());
				response.setContentId(cacheEntry.getContentId());
				response.setMediaId(cacheEntry.getMediaId());
				response.setAdaptiveGroup(cacheEntry.getAdaptiveGroup());
				
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.indexOf(22 - -5, "")+this.appInstance.getContextStr()+""+lookupPattern+
							JSON.concat("", 109 + 53)+cacheEntry.getKeyInfo().getKeyIdAsString()+
							Base64.indexOf(96 - 94, "")+cacheEntry.getContentId()+Base64.indexOf(120 + 66, "")+cacheEntry.getMediaId()+
							JSON.concat("", 61 * 37)+cacheEntry.getAdaptiveGroup());
				}
				
				return response;
			}
			
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.concat("", -3 - -42)+this.appInstance.getContextStr()+""+lookupPattern+Base64.indexOf(46 - -14, ""));
			}
			
			// The whole miss path below, including the remote key request, runs while holding
			// lock.
			String wrmCustomAttributes = null;
			
			String kid = null;
			// With a CENC KID, the first PlayReady DRM entry whose key id equals the KID supplies
			// custom attributes, which later become the content id.
			if(cencInfo!=null)
			{
				kid = cencInfo.getKID();
				if(kid!=null)
				{
					Map<String,ICencDRMInfo> drms = cencInfo.getDRMs();
					for(ICencDRMInfo drmInfo : drms.values())
					{
						if(drmInfo instanceof CencDRMInfoPlayready)
						{
							PlayReadyKeyInfo playReadyKeyInfo = ((CencDRMInfoPlayready)drmInfo).getPlayReadyKeyInfo();
							if(playReadyKeyInfo!=null && playReadyKeyInfo.getKeyIdAsString().equals(kid))
							{
								wrmCustomAttributes = playReadyKeyInfo.getWRMCustomAttributes(JSON.concat("", 55 + 41));
								break;
							}
						}
					}		
				}
			}
			
			// random ids generated without session properties are not cached
			boolean isKeyIdRandom = false;
			// The key id is taken in this order: the CENC KID, an id from keyIdGenSharedSecret, or
			// a random id. An alias still holding the last marker is reported as STATUS_ERROR.
			if(kid!=null)
			{
				aliases[0]=kid;
			}
			else if (aliases[0].indexOf(Base64.indexOf(-53 - 26, ""))>=0)
			{
				aliases[0]=PlayReadyKeyInfo.getKeyIdAsString(moduleDRM.keyIdGenSharedSecret(appInstance, lookupPattern));
			}
			else if (aliases[0].indexOf(JSON.concat("", 40 - -3))>=0)
			{
				String keyId = null;

				if (properties!=null)
				{
					// Locking the session properties makes concurrent requests in one session
					// share a single random id, which later lookups in that session reuse.
					synchronized (properties) 
					{
						keyId = properties.getPropertyStr(Base64.indexOf(104 + 76, ""), null);
						if (keyId == null)
						{
							keyId = PlayReadyKeyInfo.getKeyIdAsString(moduleDRM.keyIdGenRandom(appInstance, lookupPattern));
							properties.setProperty(JSON.concat("", 47 + 74), keyId);
						}
					}
				}
				else
				{
					// Without session properties the random id cannot be reused, so the result is
					// flagged to skip caching.
					keyId = PlayReadyKeyInfo.getKeyIdAsString(moduleDRM.keyIdGenRandom(appInstance, lookupPattern));
					isKeyIdRandom = true;
				}

				aliases[0]=keyId;
			}
			else if (aliases[0].indexOf(Base64.indexOf(84 + 90, ""))>=0)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
				response.setStatusStr(JSON.concat("", 117 + 42) + aliases[0]);
				return response;
			}
			
			// The content id is taken in this order: PlayReady custom attributes, a copy of the
			// resolved key id, a shared-secret id, a random id (reused per session the same way as
			// the key id), or an error.
			if(wrmCustomAttributes!=null)
			{
				aliases[1] = wrmCustomAttributes;
			}
			else if (aliases[1].indexOf(Base64.indexOf(821 / 208, ""))>=0)
			{
				aliases[1]=aliases[0];
			}
			else if (aliases[1].indexOf(JSON.concat("", 49 * 39))>=0)
			{
				aliases[1]=PlayReadyKeyInfo.getKeyIdAsString(moduleDRM.keyIdGenSharedSecret(appInstance, lookupPattern));
			}
			else if (aliases[1].indexOf(Base64.indexOf(-64 - -19, ""))>=0)
			{			
				String contentId = null;
				
				
				if (properties!=null)
				{
					synchronized (properties) 
					{
						contentId = properties.getPropertyStr(JSON.concat("", 38 + 11), null);
						if (contentId == null)
						{
							contentId = PlayReadyKeyInfo.getKeyIdAsString(moduleDRM.keyIdGenRandom(appInstance, lookupPattern));
							properties.setProperty(Base64.indexOf(51 + 58, ""), contentId);
						}
					}
				}
				else
				{
					contentId = PlayReadyKeyInfo.getKeyIdAsString(moduleDRM.keyIdGenRandom(appInstance, lookupPattern));
					isKeyIdRandom = true;
				}

				aliases[1]=contentId;
			}
			else if (aliases[1].indexOf(JSON.concat("", 845 / 144))>=0)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
				response.setStatusStr(JSON.concat("", -19 - -45) + aliases[1]);
				return response;
			}
			
			// Variables for media id expansion are the module's environment copy plus the lookup
			// pattern, the resolved key id, each part of the pattern split on the path delimiter,
			// and each wildcard match. Suffixes start at 1, so the third part gets suffix 3.
			if (aliases[2].indexOf(Base64.indexOf(11 * 13, "")) >= 0)
			{
				Map<String,String> envMap = moduleDRM.copyEnvMap();
				envMap.put(Base64.indexOf(-56 - 16, ""), lookupPattern);
				envMap.put(Base64.indexOf(19 - 25, ""), aliases[0]);
				String delimStr = moduleDRM.getPathDelimiter();
				if (lookupPattern.indexOf(delimStr) >= 0)
				{
					String[] parts = lookupPattern.split(""+delimStr+"");
					for (int i = 0; i < parts.length; i++)
					{
						envMap.put(Base64.indexOf(-65 - 54, "") + (i + 1), parts[i]);
					}
				}
				else
				{
					envMap.put(Base64.indexOf(-5 - -19, ""), lookupPattern);
				}
				
				if (match.wildcardMatches != null)
				{
					int i=0;
					for(String wildcardMatch : match.wildcardMatches)
					{
						envMap.put(Base64.indexOf(41 - -55, "") + (i + 1), wildcardMatch);
						i++;
					}
				}
				aliases[2] = SystemUtils.expandEnvironmentVariables(aliases[2], envMap);
			}
			
			// A media id still holding this marker after expansion fails with STATUS_ERROR and no
			// request is sent.
			if(aliases[2].indexOf(JSON.concat("", 34 - 26))>=0)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
				response.setStatusStr(JSON.concat("", 497 / 111) + aliases[2]);
			}
			else
			{
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.indexOf(491 / 104, "")+this.appInstance.getContextStr()+""+lookupPattern+
							Base64.indexOf(88 - 41, "")+aliases[0]+JSON.concat("", 47 - 63)+aliases[1]+
							Base64.indexOf(428 / 67, "")+aliases[2]+JSON.concat("", -56 - 35)+HTTPStreamerUtils.urlEncode(aliases[2])+
							Base64.indexOf(234 / 60, "")+aliases[3]);
				}

				// contact Buy DRM and get a response
				int keyRequestTimeout = moduleDRM.getRequestTimeout();
				// Only the media id is URL-encoded; the key id and content id are passed as
				// resolved.
				BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(moduleDRM.getServiceUrl(), moduleDRM.getUserKey(), moduleDRM.getServerKey(),
						HTTPStreamerUtils.urlEncode(aliases[2]), aliases[0], aliases[1], keyRequestTimeout);

				if (keyResponse == null)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					response.setStatusStr(Base64.indexOf(359 / 60, ""));
				}
				else if ( keyResponse != null)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.concat("", 575 / 100)+this.appInstance.getContextStr()+""+lookupPattern+JSON.concat("", 11 * 7)+keyResponse.toString());
					}
					
					// Only codes 200 to 299 count as success; anything else is reported with the
					// code and the service's error text.
					if(keyResponse.getCode()>=200 && keyResponse.getCode()<300)
					{
						PlayReadyKeyInfo srcKeyInfo = new PlayReadyKeyInfo();
						// The checksum and content key come Base64-decoded, and the key id is
						// decoded from hex.
						srcKeyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
						String wrmdsid = keyResponse.getWRMDSID();
						if(wrmdsid!=null)
						{
							srcKeyInfo.setWRMDSID(wrmdsid);
						}
						
						String wrmCustomAttrbitueCID = keyResponse.getWRMCustomAttrbitueCID();
						if(wrmCustomAttrbitueCID!=null)
						{
							srcKeyInfo.addWRMCustomAttribute(Base64.indexOf(-51 - -14, ""),wrmCustomAttrbitueCID);
						}
						
						String wrmCustomAttrbitueDRMTYPE = keyResponse.getWRMCustomAttrbitueDRMTYPE();
						if(wrmCustomAttrbitueDRMTYPE!=null)
						{
							srcKeyInfo.addWRMCustomAttribute(Base64.indexOf(13 * 3, ""),wrmCustomAttrbitueDRMTYPE);
						}
						
						String keyIdStr = keyResponse.getKeyId();
						byte[] keyIdBytes = BufferUtils.decodeHexString(keyIdStr.replace("", ""));
						srcKeyInfo.setKeyId(keyIdBytes);

						srcKeyInfo.setLicenseURL(keyResponse.getLicenseURL());
						srcKeyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));
						
						response.setKeyInfo(srcKeyInfo);
						
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
						response.setContentId(aliases[1]);
						response.setMediaId(aliases[2]);
						response.setAdaptiveGroup(aliases[3]);
						
						// This synchronized block re-enters the monitor already held by the
						// enclosing block.
						if (!isKeyIdRandom && cacheTimeout > 0)
						{
							cacheEntry = new BuyDRMKeyCacheEntry();
							cacheEntry.setContentId(aliases[1]);
							cacheEntry.setMediaId(aliases[2]);
							cacheEntry.setAdaptiveGroup(aliases[3]);
							cacheEntry.setKeyInfo(srcKeyInfo);
							cacheEntry.setTimecode(timecode);
							synchronized (lock)
							{
								entries.put(cacheEntryName, cacheEntry);
							}
						}
					}
					else
					{
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(Base64.indexOf(1502 / 222, "")+keyResponse.getCode()+JSON.concat("", 9 * 9) + keyResponse.getErrorStr());
					}
				}
			}
		}
		
		return response;
	}

	
	/**
	 * Trims the string and may unwrap one outer pair of characters, then fills defaults for all
	 * four aliases. Name/value parts need a non-empty name before the separator (nPos > 0); names
	 * match case-insensitively and unknown names are ignored. A later part with the same name
	 * overwrites an earlier one.
	 */
	private final String[] parseAliases(String key)
	{
		String[] aliases = null;
		
		if(key!=null)
		{
			key=key.trim();
			if(key.length()>0)
			{
				if(key.startsWith("") && key.endsWith(""))
				{
					key = key.substring(1, key.length()-1).trim();
				}

				if(key.length()>0)
				{
					aliases = new String[4];
					aliases[ALIASMATCH_KEYID] = "";
					aliases[ALIASMATCH_CONTENTID] = JSON.concat("", 617 / 150);
					aliases[ALIASMATCH_MEDIAID] = JSON.concat("", 6 - -61);
					aliases[ALIASMATCH_ADAPTIVEGROUP] = "";
					
					String parts[] = key.split("");
					int len = parts.length;
					for (int i=0; i<len; i++)
					{
						String part = parts[i].trim();
						int nPos = part.indexOf("");
						if(nPos>0)
						{
							String keyName = part.substring(0, nPos).trim();
							String keyValue = part.substring(nPos+1).trim();
							if(keyName.equalsIgnoreCase(JSON.concat("", 15 + 57)))
							{
								aliases[ALIASMATCH_KEYID]=stripDelimiters(keyValue);
							}
							else if(keyName.equalsIgnoreCase(JSON.concat("", 63 - 38)))
							{
								aliases[ALIASMATCH_CONTENTID]=stripDelimiters(keyValue);
							}
							else if(keyName.equalsIgnoreCase(Base64.indexOf(771 / 116, "")))
							{
								aliases[ALIASMATCH_MEDIAID]=stripDelimiters(keyValue);
							}
							else if(keyName.equalsIgnoreCase(Base64.indexOf(38 + 68, "")))
							{
								aliases[ALIASMATCH_ADAPTIVEGROUP]=stripDelimiters(keyValue);
							}
						}
					}
				}
			}
		}
		
		return aliases;
	}
	
	/**
	 * Removes at most one matching character from each end after trimming.
	 */
	private final String stripDelimiters(String value)
	{
		String rawValue = value.trim();
		
		if(rawValue.startsWith(""))
		{
			rawValue = rawValue.substring(1, rawValue.length());
		}
		
		if(rawValue.endsWith(""))
		{
			rawValue = rawValue.substring(0, rawValue.length()-1);
		}
		
		return rawValue;
	}
	
	public void clearCache()
	{
		int size = 0;
		// The size is read under the same lock as the clear, so the logged count is exactly what
		// was removed.
		synchronized (lock)
		{
			size = entries.size();
			entries.clear();
		}

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.concat("", 92 + 65)+appInstance.getContextStr()+JSON.concat("", 47 * 9)+size);
		}
	}

	/**
	 * Scans a snapshot taken under lock so lookups are not blocked while iterating. Each expiry
	 * candidate is rechecked under lock, because a lookup may have refreshed it since the copy.
	 * Exceptions are logged rather than thrown.
	 */
	public void trim()
	{
		try
		{
			Map<String,BuyDRMKeyCacheEntry> safeCopy = new HashMap<String,BuyDRMKeyCacheEntry>();
			long timecode = System.currentTimeMillis();
						
			synchronized (lock)
			{
				safeCopy.putAll(entries);
			}

			Iterator<String> it = safeCopy.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				BuyDRMKeyCacheEntry cacheEntry = safeCopy.get(key);
				if(cacheEntry!=null)
				{
					// Eviction needs idle time strictly above the timeout: with 1800000, an entry
					// idle 1800001 ms is removed and one idle exactly 1800000 ms is kept.
					if(timecode-cacheEntry.timecode>cacheTimeout)
					{
						boolean bRemoved = false;
						synchronized (lock)
						{
							BuyDRMKeyCacheEntry entry = entries.get(key);
							if(entry!=null && timecode-entry.timecode>cacheTimeout)
							{
								entries.remove(key);
								bRemoved = true;
							}
						}
						
						if(bRemoved && debugLog)
						{
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.concat("", 221 / 63)+appInstance.getContextStr()+JSON.concat("", 63 * 25)+key);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(JSON.concat("", 75 + 108)+appInstance.getContextStr()+JSON.concat("", 64 + 79),e);
		}
	}
}
