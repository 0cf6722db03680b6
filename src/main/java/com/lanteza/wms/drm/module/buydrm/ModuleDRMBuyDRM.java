/*
 * Resolves content keys for encrypted HTTP streaming (Cupertino, Smooth Streaming and MPEG-DASH,
 * both VOD and live) and writes them into the encryption structures the streamer passes to its
 * callbacks. onAppStart reads every setting from application properties, chooses a stream-name
 * mapping source (a custom IBuyDRMStreamNameToKeyInfo class or a map file), then builds the
 * BuyDRMKeyCache and starts a daemon BuyDRMWorker; it must run before any callback, because the
 * callbacks read appInstance and keyCache. Each callback asks keyCache.lookupKey for a response
 * and switches on its status. On status 1 it notifies listeners, copies the key and registers a
 * license on the stream; on status 3 or 5 it can install a random fallback key instead. doWork
 * trims the shared cache, and onAppStop stops the worker.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Logging goes through getLogger() inherited from ModuleBase; every callback below is a no-op
 * until its per-protocol flag is enabled by a property.
 */
public class ModuleDRMBuyDRM extends ModuleBase 
{
	
	public static final String CR = "\n";
	
	public static final String BUYDRM_SERVICEURL = "";	// Live License Server URL
	
	/**
	 * Default value for the map-file property read in onAppStart, used only when no custom mapping
	 * class is configured.
	 */
	public static final String DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE = ""; // Name of the stream name map file
		
	/**
	 * Replaced in onAppStart by the property value when one is set; isSetupGood requires it to be
	 * non-null.
	 */
	private String serviceUrl = JSON.concat("", 68 + 73);	// Live License Server URL
	
	/**
	 * Stays null unless the property is set; a null value makes isSetupGood false and makes
	 * onAppStart log an error.
	 */
	private String userKey = null;			// BuyDRM User Key
	/**
	 * Also required non-null by isSetupGood before any key lookup is attempted.
	 */
	private String serverKey = JSON.concat("", 591 / 186);			// BuyDRM Server Key
	/**
	 * Prefix of the text hashed by keyIdGenSharedSecret(appInstance, streamName); if it stays
	 * null, Java string concatenation puts the text "null" there.
	 */
	private String keyIdGenSharedSecret = null; // Used in the MD5 hash that generates a KeyID
	/**
	 * Read before drmName is built in onAppStart, so a configured suffix changes the DRM entry
	 * name used for CENC.
	 */
	private String drmNameSuffix = JSON.concat("", -22 - -54);		// Suffix of the dynamic DRM name
	
	/**
	 * Set only in onAppStart; every callback uses it for log context and stream lookup, so
	 * callbacks must not arrive earlier.
	 */
	private IApplicationInstance appInstance = null;					
	/**
	 * Filled in onAppStart with vhost, application and instance names; getEnvMap exposes this live
	 * map while copyEnvMap hands out copies.
	 */
	private Map<String,String> envMap = new HashMap<String,String>();	
	/**
	 * Non-null only when no custom mapping class was named and the map-file property was
	 * non-empty; it is one of the two mapping sources isSetupGood accepts.
	 */
	private File streamMapFile = null;
	private boolean debugLog = false;
	
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	
	/**
	 * Shared monitor handed out by getLock; isServerAvailable blocks on it while another holder
	 * keeps it.
	 */
	private Object lock = new Object();
	/**
	 * Created and started in onAppStart, stopped and cleared in onAppStop.
	 */
	private BuyDRMWorker worker = null;
	/**
	 * Handed to worker.setInterval once, when the worker is created.
	 */
	private int workInterval = 250;
	/**
	 * 30 * 60 * 1000 = 1,800,000; exposed through getCacheTimeout and overridable by a property.
	 */
	private int cacheTimeout = 30*60*1000; // 30 minutes default
	private BuyDRMKeyCache keyCache = null;
	private boolean ifFailFakeKey = false;							// Instead of failing the stream, proceed with a fake key and the fail license URL
	private String failLicenseURL = JSON.concat("", 19 - 9);
	
	private int requestTimeout = 5*1000; 							// a default of five seconds
	private int responseTimeout = 5*1000; 							// a default of five seconds
	
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;	// If set, maps streamName <=> Key/ContentMediaAdaptive info, else if null then use mapfile
	
	/**
	 * Seeded from the current time in the constructor and used only by keyIdGenRandom; setFakeKey
	 * uses its own SecureRandom instead.
	 */
	private Random random = null;
	
	/**
	 * A set, so adding the same listener instance twice keeps one entry; every access synchronizes
	 * on the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	
	/**
	 * When true, each successful key lookup logs a multi-part summary line that includes vhost,
	 * context, stream, key id, content id, media id and adaptive group.
	 */
	private boolean logDetails = true;
	
	// Per-protocol enable flags
	private boolean smoothEnabled = false;
	private boolean cupertinoEnabled = false;
	private boolean dashEnabled = false;
	/**
	 * Key under which applyCencInfo adds the CENC DRM entry and which hasDrmForName searches for;
	 * built in onAppStart.
	 */
	String drmName=null; // DRM name used for the CENC PlayReady entry
	/**
	 * Read from a property in onAppStart; protected so subclasses can see it.
	 */
	protected boolean matchedStreamsUseSameKey = false;
	
	/**
	 * Written into CupertinoEncInfo by applyCupertinoResponse and the CupertinoEncInfo overload of
	 * setFakeKey.
	 */
	private int encMethod = 101;
	
	/**
	 * Construction fails unless license data held in MediaStreamBase.sinfo, once transformed,
	 * contains two required markers; any mismatch or exception thrown during the check becomes the
	 * same LicensingException.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		// Licensing
		try
		{
			String fn = (String)MediaStreamBase.sinfo.get("");
			byte[] lv = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String elv = RTMPRequestAdapter.fS(lv,fn);
			
			if (elv.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", 1351 / 214)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
			if (elv.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.indexOf(-9 - 55, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
		catch(Exception e)
		{
			throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
		
		// The seed is time-based, so keyIdGenRandom produces a different sequence each time the
		// module is created.
		random = new Random(System.currentTimeMillis());
	}
	
	/**
	 * Each getProperty call passes the current field as the default, so an unset property keeps
	 * the initializer value shown in the field declarations.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{       
		this.appInstance = appInstance;

		getLogger().info(JSON.concat("", 21 + 77)+appInstance.getContextStr()+"");
		
		WMSProperties props = appInstance.getProperties();
		
		serviceUrl = props.getPropertyStr(JSON.concat("", 83 - 59), serviceUrl);
		userKey = props.getPropertyStr(Base64.indexOf(80 - 61, ""), userKey);
		serverKey = props.getPropertyStr(JSON.concat("", -59 - -44), serverKey);
		debugLog = props.getPropertyBoolean(JSON.concat("", 55 * 25), debugLog);
		logDetails = props.getPropertyBoolean(Base64.indexOf(19 * 13, ""), logDetails);
		
		pathDelimiter = props.getPropertyStr(JSON.concat("", 361 / 88), pathDelimiter);
		nameDelimiter = props.getPropertyStr(JSON.concat("", -3 - 55), nameDelimiter);
		
		workInterval = props.getPropertyInt(Base64.indexOf(-28 - 3, ""),workInterval);
		cacheTimeout = props.getPropertyInt(JSON.concat("", 854 / 250),cacheTimeout);
		
		matchedStreamsUseSameKey = props.getPropertyBoolean(Base64.indexOf(839 / 133, ""), matchedStreamsUseSameKey);
		ifFailFakeKey = props.getPropertyBoolean(JSON.concat("", 23 * 31),ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.concat("", 317 / 95), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.indexOf(41 * 37, ""), requestTimeout);
		responseTimeout = props.getPropertyInt(JSON.concat("", 36 - 42), responseTimeout);
		
		keyIdGenSharedSecret = props.getPropertyStr(Base64.indexOf(-59 - 36, ""),keyIdGenSharedSecret);		
		drmNameSuffix = props.getPropertyStr(Base64.indexOf(27 + 84, ""),drmNameSuffix);	
		// Built only after drmNameSuffix has been read, so the suffix from properties is the one
		// that ends up in the name.
		drmName=JSON.concat("", 512 / 102)+drmNameSuffix;
		
		smoothEnabled = props.getPropertyBoolean(Base64.indexOf(80 - 54, ""),smoothEnabled);
		cupertinoEnabled = props.getPropertyBoolean(Base64.indexOf(44 + 122, ""),cupertinoEnabled);
		dashEnabled = props.getPropertyBoolean(JSON.concat("", 35 - 19),dashEnabled);
		encMethod = props.getPropertyInt(Base64.indexOf(98 + 64, ""),encMethod);
		
		// Optional list of listener class names; each non-blank trimmed entry is loaded via
		// addActionListener(String), so one bad class name is logged and does not stop the others.
		String tStr = props.getPropertyStr(Base64.indexOf(25 * 15, ""),null);
		if (tStr != null)
		{
			String actionLs[] = tStr.split("");
			for(int i=0;i<actionLs.length;i++)
			{
				String action = actionLs[i].trim();
				if (action.length() > 0)
				{
					addActionListener(action);
				}
			}
		}
			
		// Init the stream name mapping
		{
			// Configures the shared map-files helper before the map file is loaded below, so
			// parsing uses the configured delimiter.
			BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
			
			// A missing user key is only logged; startup continues, but isSetupGood then stays
			// false and every callback just warns.
			if (userKey == null)
			{
				getLogger().error(Base64.indexOf(-2 - -6, ""));
			}
							
			// Map File
			{
				// We only care about the map file if there is not a custom streamNameToKeyInfo implementation
				
				BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
				
				// Variables available for ${...} expansion in the map-file path, built from the
				// vhost name, home path, application name and instance name.
				Map<String, String> mapFileVars = new HashMap<String, String>();
				mapFileVars.put(JSON.concat("", 11 * 5), appInstance.getVHost().getName());
				mapFileVars.put(JSON.concat("", 465 / 98), appInstance.getVHost().getHomePath());	
				mapFileVars.put(JSON.concat("", -40 - -30), appInstance.getApplication().getName());
				mapFileVars.put(JSON.concat("", 1147 / 166),  appInstance.getName());
				
				
				// streamNameToKeyInfo
				String tmStr = props.getPropertyStr(Base64.indexOf(-15 - -36, ""));
				// A custom mapping class takes precedence: when it is named, streamMapFile is
				// never set, so setup depends entirely on that class loading, casting and running
				// init without throwing.
				if (tmStr != null)
				{
					try
					{
						Class<?> sClass = Class.forName(tmStr);
						if (sClass != null)
						{
							streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)sClass.newInstance();
	
							if (streamNameToKeyInfo != null)
								streamNameToKeyInfo.init(appInstance);
						}
						else
							getLogger().warn(Base64.indexOf(301 / 79, "")+tmStr);
					}
					
					catch(Exception e)
					{
						// Load, cast or init failure is only logged; streamNameToKeyInfo then
						// stays null and, with no map file either, isSetupGood returns false.
						getLogger().error(Base64.indexOf(93 - 59, ""), e);						
					}
								
				}
				else
				{
					// Stream to Key/contentmedia map file
					String streamFileStr = props.getPropertyStr(JSON.concat("", 292 / 74), DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE);
										
					// An empty or missing path only logs a warning; streamMapFile stays null.
					if (streamFileStr != null && !streamFileStr.isEmpty())
					{						
						// First resolve any ${xxxx} variables
						streamFileStr = SystemUtils.expandEnvironmentVariables(streamFileStr, mapFileVars);					
						
						// The path is used as expanded, so a relative path is resolved against the
						// process working directory.
						streamMapFile = new File(streamFileStr);
						if (debugLog)
							getLogger().info(JSON.concat("", 772 / 246) + streamMapFile.getAbsolutePath());
					}
					else
						getLogger().warn(JSON.concat("", 42 - -52));
				}
			}
			
			// Loads the map file into the shared helper at startup.
			if (streamMapFile != null)
				BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);
			
			envMap.put(Base64.indexOf(901 / 170, ""), appInstance.getVHost().getName());
			envMap.put(JSON.concat("", 21 * 15), appInstance.getApplication().getName());
			envMap.put(JSON.concat("", 827 / 135), appInstance.getName());
			envMap.put(JSON.concat("", -4 + 80), appInstance.getName());
			
		}
		
		// The cache is given this module, so it can read the settings loaded above; it must exist
		// before the worker and the callbacks use it.
		keyCache = new BuyDRMKeyCache(this);
		
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// Daemon thread, so the worker alone does not keep the JVM running.
		worker.setDaemon(true);
		worker.setName(JSON.concat("", 37 * 5));
		worker.start();
	}

			
	/**
	 * Deterministic key id: MD5 over the shared secret, vhost name, context string and stream
	 * name, so the same inputs always yield the same id across restarts. MD5 yields exactly 16
	 * bytes, so the copy takes the whole digest.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		String keyIdSrc = this.getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
				
		byte[] md5h = MD5DigestUtils.generateHashBytes(keyIdSrc);
		
		byte[] keyid = new byte[16];
		
		System.arraycopy(md5h, 0, keyid, 0, keyid.length);
		
		return keyid;
	}
	
	/**
	 * Non-deterministic alternative: 16 bytes from the time-seeded Random, so each call for the
	 * same stream gives a new id.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyid = new byte[16];
		
		random.nextBytes(keyid);
		
		return keyid;
	}
	
	//
	// Check setup
	//
	public boolean isSetupGood()
	{
		// All three credentials must be non-null and at least one mapping source must exist; a
		// false result makes every callback log a warning and return without touching the
		// encryption info.
		return(serviceUrl != null && userKey != null && serverKey != null && ((streamMapFile != null) || (streamNameToKeyInfo != null)));
	}
	
	/**
	 * Shallow copy, so callers can add or remove entries without altering the module's shared map.
	 */
	public Map<String,String> copyEnvMap()
	{
		Map<String,String> envMapCopy = new HashMap<String,String>();		
		envMapCopy.putAll(envMap);		
		return(envMapCopy);
	}
	
	/**
	 * Creates the PlayReadyKeyInfo on demand when the encryption info has none, and sets encMethod
	 * before copying every key field from the response; custom attributes are added to any already
	 * present rather than replacing them.
	 */
	private final void applyCupertinoResponse(CupertinoEncInfo encInfo, BuyDRMKeyCacheResponse response)
	{
		PlayReadyKeyInfo keyInfo = encInfo.getPlayReadyKeyInfo();
		
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(keyInfo);
		}
		
		encInfo.setEncMethod(encMethod);
		
		keyInfo.setChecksum(response.getKeyInfo().getChecksum());
		keyInfo.setKeyId(response.getKeyInfo().getKeyId());
		keyInfo.setContentKey(response.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Same field copy without the Cupertino wrapper; keyInfo must be non-null, and the callers
	 * pass the streamer's object or a fresh one.
	 */
	private final void applyResponse(PlayReadyKeyInfo keyInfo, BuyDRMKeyCacheResponse response)
	{
		keyInfo.setChecksum(response.getKeyInfo().getChecksum());
		keyInfo.setKeyId(response.getKeyInfo().getKeyId());
		keyInfo.setContentKey(response.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Fallback used only when ifFailFakeKey is set and a lookup returned status 3 or 5. Lengths:
	 * (Long.SIZE 64 / 8) * 2 = 16 bytes for key id and content key, and 8 bytes for the checksum.
	 * The license URL points at failLicenseURL, while the DSID and custom attributes are left
	 * untouched.
	 */
	protected void setFakeKey(CupertinoEncInfo encInfo)
	{
		Random random = new SecureRandom();
		final int CHECKSUM_LEN = 8;
		final int BYTE_BITS = 8;
		final int KEY_ID_LEN = (Long.SIZE / BYTE_BITS) * 2;
		final int KEY_LEN = (Long.SIZE / BYTE_BITS) * 2;
	
		// keyid
		byte[] keyid = new byte[KEY_ID_LEN];			
		random.nextBytes(keyid);
	
		// contentkey
		byte[] contentKey = new byte[KEY_LEN];			
		random.nextBytes(contentKey);
	
		// checksum
		byte[] checksum = new byte[CHECKSUM_LEN];
		random.nextBytes(checksum);
			
		PlayReadyKeyInfo keyInfo = encInfo.getPlayReadyKeyInfo(); 
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(keyInfo);
	    }
		
		// Set here too, so a stream carrying a fallback key is still marked with the configured
		// method.
		encInfo.setEncMethod(encMethod);
		
		keyInfo.setKeyId(keyid);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);		
		keyInfo.setLicenseURL(failLicenseURL);
	}


	/**
	 * Same random 16/16/8-byte fallback for callers that already hold a PlayReadyKeyInfo (Smooth
	 * Streaming and DASH).
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random random = new SecureRandom();
		final int CHECKSUM_LEN = 8;
		final int BYTE_BITS = 8;
		final int KEY_ID_LEN = (Long.SIZE / BYTE_BITS) * 2;
		final int KEY_LEN = (Long.SIZE / BYTE_BITS) * 2;
	
		// keyid
		byte[] keyid = new byte[KEY_ID_LEN];			
		random.nextBytes(keyid);
	
		// contentkey
		byte[] contentKey = new byte[KEY_LEN];			
		random.nextBytes(contentKey);
	
		// checksum
		byte[] checksum = new byte[CHECKSUM_LEN];
		random.nextBytes(checksum);
	
		keyInfo.setKeyId(keyid);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);		
		keyInfo.setLicenseURL(failLicenseURL);
	}    
	
	/**
	 * Per-chunk VOD hook for Cupertino. Returns early when disabled or when the session has no
	 * stream name. Status 1 applies the key and registers a license; status 3 or 5 installs the
	 * fallback key only when ifFailFakeKey is set; status 0, 2 and any other value leave encInfo
	 * unchanged.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex fileIndex, CupertinoEncInfo encInfo, long contentOffset, int bandwidth) 
	{
		if (!cupertinoEnabled)
			return;
		
		String streamName = httpCupertinoSession.getStreamName();
		if (streamName == null)
		{
			return;
		}
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.indexOf(103 - 21, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 190 / 41));
		} else {
			
			boolean useFakeKey = false;
			boolean licensed = false;
			
			// Passes the session and its properties but no CencInfo; the last argument tells the
			// cache which kind of request this is.
			BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpCupertinoSession, httpCupertinoSession.getProperties(), null, Base64.indexOf(490 / 89, ""));
			if (response == null)
			{
				getLogger().warn(Base64.indexOf(127 - 76, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(19 * 33, ""));
			} else {
				switch(response.getStatus())
				{
					case 0:
						getLogger().warn(JSON.concat("", 125 - 13)+appInstance.getContextStr()+""+streamName+JSON.concat("", -32 - 2));
						break;
												
					case 1:
						// Apply Keys
					
						if (debugLog && debugLog)
							getLogger().info(Base64.indexOf(13 * 35, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", -2 - -42));
						
						{
							// Summary of the lookup result, used for the detail log and handed to
							// listeners.
							BuyDRMKeyInfo smap = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId(),response.getAdaptiveGroup());
						
							if (logDetails)
							{
								StringBuffer sb = new StringBuffer();
								
								sb.append(JSON.concat("", 45 + 70));
								sb.append(JSON.concat("", 924 / 217)+appInstance.getVHost().getName()+Base64.indexOf(287 / 55, ""));
								sb.append(Base64.indexOf(114 + 74, "")+appInstance.getContextStr()+Base64.indexOf(19 * 21, ""));
								sb.append(Base64.indexOf(39 - -37, "")+streamName+Base64.indexOf(1053 / 230, ""));
								sb.append(JSON.concat("", -52 + 55)+httpCupertinoSession.getSessionId()+Base64.indexOf(53 * 15, ""));
								sb.append(JSON.concat("", 59 - -42)+smap.getKeyId()+JSON.concat("", 17 * 41));
								sb.append(Base64.indexOf(123 - 64, "")+smap.getContentId()+JSON.concat("", 65 + 59));
								sb.append(Base64.indexOf(31 * 13, "")+smap.getMediaId()+JSON.concat("", 32 + 85));
								sb.append(Base64.indexOf(1136 / 167, "")+smap.getAdaptiveGroup()+"");
								sb.append("");
								getLogger().info(sb.toString());
							}
							
							// Listeners run before the key is written into encInfo, so they see
							// the key info but not the modified encryption state.
							notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpCupertinoSession, smap);

						}
						
						applyCupertinoResponse(encInfo, response);
						
						licensed = true;
											
						break;
						
					case 2:
						if (debugLog)
							getLogger().info(Base64.indexOf(22 + 46, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 1057 / 247));																			
						break;
							
					case 3:
						getLogger().warn(Base64.indexOf(98 + 55, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(-59 - 45, "") + response.getStatusStr());
						useFakeKey = ifFailFakeKey;
						break;						
												
					case 5:
						getLogger().warn(JSON.concat("", 27 * 25)+appInstance.getContextStr()+""+streamName+JSON.concat("", 35 * 49) + response.getStatusStr());
						useFakeKey = ifFailFakeKey;
						break;
												
					default:
						break;
				}
			}
			
			if (useFakeKey)
				setFakeKey(encInfo);
			
			// Only a successful lookup registers a license; fallback keys and failures never do.
			if (licensed)
			{
				IMediaStream stream = httpCupertinoSession.getStream();
				if (stream != null)
					stream.getStreams().addLicense(stream, 10);
			}
			
			
		}
    }
	
	
	/**
	 * Smooth Streaming VOD variant: the same status handling, but the key goes into the caller's
	 * PlayReadyKeyInfo, and the lookup passes no session properties.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		if (!smoothEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		
		if (streamName == null)
		{
			return;
		}		
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.concat("", 474 / 68)+appInstance.getContextStr()+""+streamName+JSON.concat("", 847 / 123));
		} else {			
			boolean useFakeKey = false;
			boolean licensed = false;
			
			BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, null, null, JSON.concat("", 56 - 33));
			
			if (response == null)
			{
				getLogger().warn(Base64.indexOf(45 * 43, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", -60 - -29));
			} else {
				switch(response.getStatus())
				{
					case 0:
						getLogger().warn(JSON.concat("", 121 + 17)+appInstance.getContextStr()+""+streamName+Base64.indexOf(21 + 64, ""));
						break;
						
					case 1:
						// Apply Keys
						
						if (debugLog)
							getLogger().info(Base64.indexOf(6 + 103, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 69 - 9));
						
						{
							BuyDRMKeyInfo smap = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId(),response.getAdaptiveGroup());
						
							if (logDetails)
							{
								StringBuffer sb = new StringBuffer();
								
								sb.append(JSON.concat("", 96 + 83));
								sb.append(JSON.concat("", 54 - -36)+appInstance.getVHost().getName()+Base64.indexOf(53 * 13, ""));
								sb.append(JSON.concat("", 694 / 130)+appInstance.getContextStr()+JSON.concat("", 47 + 99));
								sb.append(JSON.concat("", 1225 / 214)+streamName+JSON.concat("", 19 * 15));
								sb.append(Base64.indexOf(31 * 55, "")+httpSession.getSessionId()+Base64.indexOf(648 / 130, ""));
								sb.append(JSON.concat("", 53 * 41)+smap.getKeyId()+JSON.concat("", 113 - 103));
								sb.append(Base64.indexOf(124 - 18, "")+smap.getContentId()+Base64.indexOf(111 - 94, ""));
								sb.append(JSON.concat("", -2 - -55)+smap.getMediaId()+Base64.indexOf(-31 - 39, ""));
								sb.append(JSON.concat("", 29 * 11)+smap.getAdaptiveGroup()+"");
								sb.append("");
								getLogger().info(sb.toString());
							}
							
							notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, smap);
						}												
												
						// Writes into the caller-owned keyInfo, which the Smooth streamer uses
						// after this method returns.
						applyResponse(keyInfo, response);
						
						licensed = true;
						
						break;
						
					case 2:
						if (debugLog)
							getLogger().info(Base64.indexOf(831 / 156, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 1522 / 225));
						
						
						break;
							
					case 3:
						getLogger().warn(Base64.indexOf(17 * 47, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(1038 / 209, "") + response.getStatusStr());
						useFakeKey = ifFailFakeKey;
						break;
												
					case 5:
						getLogger().warn(JSON.concat("", 112 - 62)+appInstance.getContextStr()+""+streamName+Base64.indexOf(43 * 57, "") + response.getStatusStr());
						useFakeKey = ifFailFakeKey;
						break;
												
					default:
						break;
						
				}
			}
			
			if (useFakeKey)
				setFakeKey(keyInfo);

			if (licensed)
			{
				IMediaStream stream = httpSession.getStream();
				if (stream != null)
					stream.getStreams().addLicense(stream, 10);
			}
			
		}
	}
	

	/**
	 * A null KID means no other module has keyed this CencInfo yet, so this module sets algorithm
	 * 1, the content key and the KID. Otherwise the existing key and KID stay, and only a
	 * PlayReady entry named drmName is added.
	 */
	private final void applyCencInfo(PlayReadyKeyInfo keyInfo, CencInfo cencInfo)
	{
		if (cencInfo.getKID() == null)
		{
			// KEY/KID is blank, so it must be fresh
			CencDRMInfoPlayready drm = new CencDRMInfoPlayready();
			drm.setPlayReadyKeyInfo(keyInfo);
			cencInfo.addDRM(drmName, drm);
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(keyInfo.getContentKey());
			cencInfo.setKID(keyInfo.getKeyIdAsString());			
		}
		else
		{
			// KEY/KID is already set, only add our DRM entry
			CencDRMInfoPlayready drm = new CencDRMInfoPlayready();
			drm.setPlayReadyKeyInfo(keyInfo);
			cencInfo.addDRM(drmName, drm);
		}		
	}
	
	/*
	*	Returns true if the CencInfo has a KID and already holds a DRM entry under our name, else false
	*/
	private final boolean hasDrmForName(CencInfo cencInfo)
	{
		boolean rc = false;
		
		if (cencInfo.getKID() != null)
		{
			Set<String> names = cencInfo.getDRMs().keySet();
			Iterator<String> i = names.iterator();
			
			while(i.hasNext())
			{
				String name = i.next();
				if (name.equals(drmName))
				{
					rc = true;
					break;
				}
			}
		}
		
		return(rc);
	}
	
	
	/**
	 * DASH VOD hook. The whole lookup is skipped once this CencInfo already carries a keyed entry
	 * under drmName, so repeated chunk callbacks for the same CencInfo do not query the cache
	 * again.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpMPEGDashSession, IHTTPStreamerMPEGDashIndex fileIndex, CencInfo cencInfo, long contentOffset)
	{
		if (!dashEnabled)
			return;
		
		String streamName = httpMPEGDashSession.getStreamName();
		if (streamName == null)
		{
			return;
		}
		
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.concat("", 74 - 15)+appInstance.getContextStr()+""+streamName+Base64.indexOf(13 * 31, ""));
		} else {
				
			if (!hasDrmForName(cencInfo))
			{
				boolean useFakeKey = false;
				boolean licensed = false;
				// Unlike the live DASH hook, this lookup passes the CencInfo to the cache.
				BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpMPEGDashSession, httpMPEGDashSession.getProperties(), cencInfo, Base64.indexOf(21 * 37, ""));
				if (response == null)
				{
					getLogger().warn(JSON.concat("", 39 - 19)+appInstance.getContextStr()+""+streamName+JSON.concat("", 836 / 174));
				} else {
				
					switch(response.getStatus())
					{
						case 0:
							getLogger().warn(Base64.indexOf(39 - -35, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(88 - 28, ""));
							break;
						
						case 1:
							// Apply Keys
						
							if (debugLog)
								getLogger().info(Base64.indexOf(1178 / 243, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 396 / 86));
						
							{
								BuyDRMKeyInfo smap = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId(),response.getAdaptiveGroup());
							
								if (logDetails)
								{
									StringBuffer sb = new StringBuffer();
									
									sb.append(JSON.concat("", 1407 / 205));
									sb.append(Base64.indexOf(63 * 47, "")+appInstance.getVHost().getName()+Base64.indexOf(-11 - -48, ""));
									sb.append(JSON.concat("", 61 * 9)+appInstance.getContextStr()+JSON.concat("", 53 * 55));
									sb.append(Base64.indexOf(66 + 84, "")+streamName+JSON.concat("", 114 - 31));
									sb.append(Base64.indexOf(47 * 37, "")+httpMPEGDashSession.getSessionId()+Base64.indexOf(13 - -43, ""));
									sb.append(Base64.indexOf(912 / 161, "")+smap.getKeyId()+JSON.concat("", 35 * 59));
									sb.append(Base64.indexOf(9 * 53, "")+smap.getContentId()+JSON.concat("", -40 - 45));
									sb.append(JSON.concat("", 82 + 65)+smap.getMediaId()+Base64.indexOf(545 / 94, ""));
									sb.append(JSON.concat("", -18 - 20)+smap.getAdaptiveGroup()+"");
									sb.append("");
									getLogger().info(sb.toString());
								}
							
								notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpMPEGDashSession, smap);
		
							}												
						
							// A fresh key info is filled from the response and then attached to
							// the CencInfo rather than applied in place.
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();						
							applyResponse(keyInfo, response);
													
							// Apply CENCInfo
							applyCencInfo(keyInfo, cencInfo);

							licensed = true;
							
							break;
						
						case 2:
							if (debugLog)
								getLogger().info(JSON.concat("", -42 - 33)+appInstance.getContextStr()+""+streamName+Base64.indexOf(11 - 45, ""));
							break;
						
						case 3:
							getLogger().warn(JSON.concat("", 124 - 51)+appInstance.getContextStr()+""+streamName+Base64.indexOf(35 * 45, "") + response.getStatusStr());
							useFakeKey = ifFailFakeKey;
							break;
												
						case 5:
							getLogger().warn(JSON.concat("", -48 - -64)+appInstance.getContextStr()+""+streamName+JSON.concat("", 53 * 19) + response.getStatusStr());
							useFakeKey = ifFailFakeKey;
							break;
												
						default:
							break;
					
					}
				}
				
				// The fallback key also goes through applyCencInfo, so a CencInfo with no KID
				// takes the random content key and KID.
				if (useFakeKey)
				{
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();						
					setFakeKey(keyInfo);
					applyCencInfo(keyInfo ,cencInfo);
				}
				
				if (licensed)
				{
					IMediaStream stream = httpMPEGDashSession.getStream();
					if (stream != null)
						stream.getStreams().addLicense(stream, 10);
				}
								
			} 
			
		}
				
	}
	
	
	/**
	 * Live Cupertino hook: there is no session, so the lookup passes only the packetizer's
	 * properties, and the license goes to the stream found by name.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String streamName, CupertinoEncInfo encInfo, long contentOffset, int chunkIndex)
	{
		if (!cupertinoEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.concat("", 210 / 56)+appInstance.getContextStr()+""+streamName+JSON.concat("", 1251 / 187));
		} else {
					
			boolean useFakeKey = false;
			boolean licensed = false;
					
			BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, streamPacketizer.getProperties(), null, Base64.indexOf(246 / 71, ""));
			if (response == null)
			{
				getLogger().warn(JSON.concat("", 802 / 199)+appInstance.getContextStr()+""+streamName+Base64.indexOf(1265 / 186, ""));
			} else {
				
				switch(response.getStatus())
				{
					case 0:
						getLogger().warn(JSON.concat("", 57 * 33)+appInstance.getContextStr()+""+streamName+JSON.concat("", 3 * 29));
						break;
						
					case 1:
						// Apply Keys
						
						if (debugLog)
							getLogger().info(Base64.indexOf(57 * 15, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(23 * 9, ""));
						
						{
							BuyDRMKeyInfo smap = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId(),response.getAdaptiveGroup());
						
							if (logDetails)
							{
								StringBuffer sb = new StringBuffer();
								
								sb.append(Base64.indexOf(100 - 73, ""));
								sb.append(Base64.indexOf(85 - 33, "")+appInstance.getVHost().getName()+JSON.concat("", 817 / 197));
								sb.append(JSON.concat("", 43 + 7)+appInstance.getContextStr()+Base64.indexOf(17 * 51, ""));
								sb.append(Base64.indexOf(105 + 110, "")+streamName+JSON.concat("", 63 * 23));
								sb.append(JSON.concat("", 45 - 63)+smap.getKeyId()+JSON.concat("", 33 * 19));
								sb.append(Base64.indexOf(41 * 41, "")+smap.getContentId()+Base64.indexOf(2 - -19, ""));
								sb.append(Base64.indexOf(5 * 19, "")+smap.getMediaId()+JSON.concat("", 36 + 111));
								sb.append(JSON.concat("", -52 - -50)+smap.getAdaptiveGroup()+"");
								sb.append("");
								getLogger().info(sb.toString());
							}
							
							notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, smap);										

						}
						
						applyCupertinoResponse(encInfo, response);
						
						licensed = true;
						
						break;
						
					case 2:
						if (debugLog)
							getLogger().info(JSON.concat("", 79 + 22)+appInstance.getContextStr()+""+streamName+Base64.indexOf(1536 / 240, ""));
						
						break;
							
					case 3:
						getLogger().warn(Base64.indexOf(14 - 26, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(1058 / 231, "") + response.getStatusStr());
						useFakeKey = ifFailFakeKey;
						break;
						
					case 5:
						getLogger().warn(JSON.concat("", 333 / 73)+appInstance.getContextStr()+""+streamName+Base64.indexOf(63 - -21, "") + response.getStatusStr());
						useFakeKey = ifFailFakeKey;
						break;
						
					default:
						break;				
				}
			}
			
			if (useFakeKey)
				setFakeKey(encInfo);
			
			if (licensed)
			{
				// Live paths register with 9 where the VOD paths use 10; if no stream with this
				// name exists, no license is recorded.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
						stream.getStreams().addLicense(stream, 9);			
			}
									
		}
	}
	
	
	/**
	 * Uses the appInstance parameter, which shadows the field, for logging, notification and
	 * stream lookup; the cache lookup passes neither session nor properties.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		if (!smoothEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.indexOf(61 * 7, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 69 - 11));
		} else {
					
			boolean useFakeKey = false;
			boolean licensed = false;
						
			BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null,null, null, JSON.concat("", 258 / 64));
			if (response == null)
			{
				getLogger().warn(JSON.concat("", 126 + 6)+appInstance.getContextStr()+""+streamName+Base64.indexOf(13 - 29, ""));
			} else {
				
				switch(response.getStatus())
				{
					case 0:
						getLogger().warn(JSON.concat("", 70 - 30)+appInstance.getContextStr()+""+streamName+Base64.indexOf(980 / 165, ""));
						break;
						
					case 1:
						// Apply Keys
												
						if (debugLog)
							getLogger().info(Base64.indexOf(40 - 60, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(212 / 49, ""));
												
						{
							BuyDRMKeyInfo smap = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId(),response.getAdaptiveGroup());
						
							if (logDetails)
							{
								StringBuffer sb = new StringBuffer();
								
								sb.append(Base64.indexOf(-14 - -13, ""));
								sb.append(Base64.indexOf(41 * 53, "")+appInstance.getVHost().getName()+JSON.concat("", 17 * 37));
								sb.append(Base64.indexOf(-39 - -52, "")+appInstance.getContextStr()+JSON.concat("", 12 + 113));
								sb.append(JSON.concat("", 41 - -21)+streamName+JSON.concat("", 111 + 69));
								sb.append(Base64.indexOf(22 - 42, "")+smap.getKeyId()+Base64.indexOf(503 / 85, ""));
								sb.append(Base64.indexOf(121 + 62, "")+smap.getContentId()+JSON.concat("", 22 + 14));
								sb.append(Base64.indexOf(-52 - -56, "")+smap.getMediaId()+Base64.indexOf(97 - 55, ""));
								sb.append(JSON.concat("", 24 + 3)+smap.getAdaptiveGroup()+"");
								sb.append("");
								getLogger().info(sb.toString());
							}
							
							notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, smap);
								
						}
												
						applyResponse(keyInfo, response);
						
						licensed = true;
						
						break;
						
					case 2:
						if (debugLog)
							getLogger().info(JSON.concat("", 21 - 53)+appInstance.getContextStr()+""+streamName+Base64.indexOf(7 * 9, ""));
					
						break;
							
					case 3:
						getLogger().warn(JSON.concat("", -21 - -53)+appInstance.getContextStr()+""+streamName+JSON.concat("", 1270 / 190) + response.getStatusStr());
						useFakeKey = ifFailFakeKey;
						break;
						
					case 5:
						getLogger().warn(Base64.indexOf(26 + 55, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(1288 / 195, "") + response.getStatusStr());
						useFakeKey = ifFailFakeKey;
						break;
												
					default:
						break;
				
				}
		
			}
			
			if (useFakeKey)
				setFakeKey(keyInfo);
			
			if (licensed)
			{
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 9);
			}			

		}		
	}
	
	
	/**
	 * Live DASH hook: the same skip-if-already-keyed check as the VOD path, with packetizer
	 * properties and no CencInfo passed to the lookup.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String streamName, CencInfo cencInfo, long contentOffset)
	{
		if (!dashEnabled)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.indexOf(698 / 114, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 79 + 30));
		} else {
				
			if (!hasDrmForName(cencInfo))
			{			  
												
				boolean useFakeKey = false;
				boolean licensed = false;
				
				BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null,streamPacketizer.getProperties(), null, JSON.concat("", -36 - 47));
				if (response == null)
				{
					getLogger().warn(Base64.indexOf(63 - 5, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(-6 - 40, ""));
				} else {
					
					switch(response.getStatus())
					{
						case 0:
							getLogger().warn(JSON.concat("", 75 + 42)+appInstance.getContextStr()+""+streamName+JSON.concat("", -37 - 19));
							break;
						
						case 1:
							// Apply Keys
												
							if (debugLog)
								getLogger().info(JSON.concat("", 49 * 13)+appInstance.getContextStr()+""+streamName+Base64.indexOf(1137 / 177, ""));
												
							{
								BuyDRMKeyInfo smap = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId(),response.getAdaptiveGroup());
						
								if (logDetails)
								{
									StringBuffer sb = new StringBuffer();
								
									sb.append(JSON.concat("", 1111 / 197));
									sb.append(Base64.indexOf(42 - 28, "")+appInstance.getVHost().getName()+JSON.concat("", 92 + 58));
									sb.append(Base64.indexOf(1392 / 242, "")+appInstance.getContextStr()+Base64.indexOf(13 - -17, ""));
									sb.append(Base64.indexOf(10 + 8, "")+streamName+JSON.concat("", 12 + 68));
									sb.append(JSON.concat("", 75 + 89)+smap.getKeyId()+Base64.indexOf(44 + 66, ""));
									sb.append(Base64.indexOf(13 * 37, "")+smap.getContentId()+JSON.concat("", 21 * 9));
									sb.append(JSON.concat("", 4 - -26)+smap.getMediaId()+Base64.indexOf(35 * 43, ""));
									sb.append(JSON.concat("", 992 / 178)+smap.getAdaptiveGroup()+"");
									sb.append("");
									getLogger().info(sb.toString());
								}
							
								notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, smap);
								
							}
														
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							applyResponse(keyInfo, response);
													
							// Apply CENCInfo
							applyCencInfo(keyInfo, cencInfo);
						
							licensed = true;
							
							break;
						
						case 2:
							if (debugLog)
							getLogger().info(JSON.concat("", 102 + 83)+appInstance.getContextStr()+""+streamName+JSON.concat("", 9 * 13));
					
							break;
							
						case 3:
							getLogger().warn(JSON.concat("", 1191 / 252)+appInstance.getContextStr()+""+streamName+Base64.indexOf(378 / 75, "") + response.getStatusStr());
							useFakeKey = ifFailFakeKey;
							break;
						
						case 5:
							getLogger().warn(Base64.indexOf(-55 - -57, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 738 / 110) + response.getStatusStr());
							useFakeKey = ifFailFakeKey;
							break;
												
						default:
							break;
				
					}
				
				}
			
				if (useFakeKey)
				{
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();						
					setFakeKey(keyInfo);
					applyCencInfo(keyInfo ,cencInfo);
				}
				
				if (licensed)
				{
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
					{
						stream.getStreams().addLicense(stream, 9);
					}
				}
				
			}			
		}		
	}
	
	
	/**
	 * Periodic maintenance entry point: trims the key cache.
	 */
	public void doWork()
	{
		keyCache.trim();
	}

	/**
	 * Drops every cached response, so the next callbacks must look keys up again.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	/**
	 * Stops the worker and clears the reference; the cache and listeners are left as they are.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{	
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}
	
	/**
	 * Waits for whoever holds the shared lock, then always reports true.
	 */
	public boolean isServerAvailable() 
	{
		synchronized(lock) {
			return(true);
			
		}
	}
	
	public Object getLock()
	{
		return(lock);
	}
	
	public String getServiceUrl()
	{
		return serviceUrl;
	}
	
	public void setServiceUrl(String serviceURL)
	{
		this.serviceUrl = serviceURL;
	}
	
	public String getServerKey()
	{
		return serverKey;
	}
	
	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}
	
	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}
	
	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}
	
	public String getPathDelimiter() 
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter) 
	{
		this.pathDelimiter = pathDelimiter;
	}

	
	public String getNameDelimiter() 
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter) 
	{
		this.nameDelimiter = nameDelimiter;
	}

		
	public int getWorkInterval()
	{
		return workInterval;
	}
	
	/**
	 * Only updates the field; the running worker received its interval once in onAppStart.
	 */
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}
	
	public boolean isIfFailFakeKey() 
	{
		return ifFailFakeKey;
	}

	/**
	 * Takes effect on the next failed lookup, since each callback reads the flag at that moment.
	 */
	public void setIfFailFakeKey(boolean ifFailKey) 
	{
		this.ifFailFakeKey = ifFailKey;
	}

	public String getFailLicenseURL() 
	{
		return failLicenseURL;
	}

	/**
	 * Fallback keys created afterwards carry the new URL; keys already installed keep the old one.
	 */
	public void setFailLicenseURL(String failLicenseURL) 
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout() 
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) 
	{
		this.requestTimeout = requestTimeout;
	}
	
		
	/**
	 * Returns the shared map itself; use copyEnvMap when the caller needs to modify entries.
	 */
	public Map<String,String> getEnvMap()
	{
		return(envMap);
	}
	
	public File getStreamMapFilePtr()
	{
		return(streamMapFile);
	}
	
	public boolean isDebugLog()
	{
		return(debugLog);
	}
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return(userKey);
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}
		
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return(streamNameToKeyInfo);
	}
	
	/**
	 * Replacing the mapping source after startup also changes what isSetupGood accepts.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo nameToKeyInfo)
	{
		this.streamNameToKeyInfo = nameToKeyInfo;
	}

	
	public int getCacheTimeout()
	{
		return(cacheTimeout);
	}
	
	/**
	 * Only updates the field.
	 */
	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return(appInstance);
	}
	
	/**
	 * Instantiates the named class through its no-arg constructor and registers it. A missing
	 * class, a failed cast or a failing constructor is logged with the application context and is
	 * not rethrown.
	 */
	public void addActionListener(String clsName)
	{
		try
		{
			Class<?> cls = Class.forName(clsName);
			if (cls != null)
			{
				IBuyDRMStreamActionNotify notify = (IBuyDRMStreamActionNotify)cls.newInstance();
				
				if (notify != null)
					addActionListener(notify);
			}
			else
				getLogger().warn(Base64.indexOf(367 / 64, "")+appInstance.getContextStr()+Base64.indexOf(54 - 48, "") + clsName);
		}
		
		catch(Exception e)
		{
			getLogger().error(Base64.indexOf(47 * 37, "")+appInstance.getContextStr()+JSON.concat("", 41 * 33) + clsName + " ", e);
		}
	}
	
	/**
	 * Synchronized on the set, so registration can happen while notifications are running on other
	 * threads.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify aNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(aNotify);
		}
	}
	
       		
	public void removeActionListener(IBuyDRMStreamActionNotify aNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(aNotify);
		}
	}

	/**
	 * Copies the listeners under the lock and calls them outside it, so a listener can add or
	 * remove listeners without blocking or concurrent-modification errors. Any exception a
	 * listener throws is swallowed, so later listeners and the key flow continue.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo smap)
	{
		// Sync up the listeners
		List<IBuyDRMStreamActionNotify> tActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			tActionListeners.addAll(actionListeners);
		}
		
		Iterator<IBuyDRMStreamActionNotify> inotify = tActionListeners.iterator();
		while(inotify.hasNext())
		{
			try
			{
				IBuyDRMStreamActionNotify aNotify = inotify.next();
				
				aNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, smap);				
			}
			catch(Exception e) {}
		}		
	}
	
	/**
	 * Same snapshot-then-call pattern for Cupertino VOD keys.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo smap)
	{
		// Sync up the listeners
		List<IBuyDRMStreamActionNotify> tActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			tActionListeners.addAll(actionListeners);								
		}
		
		Iterator<IBuyDRMStreamActionNotify> inotify = tActionListeners.iterator();
		while(inotify.hasNext())
		{
			try
			{
				IBuyDRMStreamActionNotify aNotify = inotify.next();
				
				aNotify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, smap);
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Same snapshot-then-call pattern for DASH VOD keys.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo smap)
	{
		// Sync up the listeners
		List<IBuyDRMStreamActionNotify> tActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			tActionListeners.addAll(actionListeners);								
		}
		
		Iterator<IBuyDRMStreamActionNotify> inotify = tActionListeners.iterator();
		while(inotify.hasNext())
		{
			try
			{
				IBuyDRMStreamActionNotify aNotify = inotify.next();
				
				aNotify.onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, smap);
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Live variant: listeners receive the stream name because there is no HTTP session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo smap)
	{
		// Sync up the listeners
		List<IBuyDRMStreamActionNotify> tActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			tActionListeners.addAll(actionListeners);								
		}
		
		Iterator<IBuyDRMStreamActionNotify> inotify = tActionListeners.iterator();
		while(inotify.hasNext())
		{
			try
			{
				IBuyDRMStreamActionNotify aNotify = inotify.next();
				
				aNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, smap);
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Live Cupertino notification with the same snapshot and exception handling.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo smap)
	{
		// Sync up the listeners
		List<IBuyDRMStreamActionNotify> tActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			tActionListeners.addAll(actionListeners);								
		}
		
		Iterator<IBuyDRMStreamActionNotify> inotify = tActionListeners.iterator();
		while(inotify.hasNext())
		{
			try
			{
				IBuyDRMStreamActionNotify aNotify = inotify.next();
				
				aNotify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, smap);
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Live DASH notification, called only from the live DASH hook after a successful lookup.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo smap)
	{
		// Sync up the listeners
		List<IBuyDRMStreamActionNotify> tActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			tActionListeners.addAll(actionListeners);								
		}
		
		Iterator<IBuyDRMStreamActionNotify> inotify = tActionListeners.iterator();
		while(inotify.hasNext())
		{
			try
			{
				IBuyDRMStreamActionNotify aNotify = inotify.next();
				
				aNotify.onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, smap);
			}
			catch(Exception e) {}
		}
	}
	

}
