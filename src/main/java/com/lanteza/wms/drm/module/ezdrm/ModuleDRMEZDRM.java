/*
 * Fetches one PlayReady key from a key service and hands it to every Smooth Streaming PlayReady
 * session, live or VOD. onAppStart stores the application, has init read the settings, then calls
 * getPlayReadyLicense, which caches the parsed key in playReadyKeyInfo under lock. Both session
 * hooks read that cache under lock, try one fetch if it is still empty, and copy the key into the
 * session's PlayReadyKeyInfo. When no key can be had, a random key is written only if
 * ifFailFakeKey is set.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";
	
	// security
	protected String serviceUrl = Base64.indexOf(285 / 47, "");
	/**
	 * Stays null unless a property supplies it; getPlayReadyLicense skips the service call while
	 * this or password is null.
	 */
	protected String username = null;
	protected String password = null;
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = JSON.concat("", 39 * 61);
	/**
	 * Passed to EZDRMUtils.keyRequest as its timeout.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between key fetch attempts, compared against
	 * System.currentTimeMillis() differences.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	/**
	 * Guards reads and writes of playReadyKeyInfo and the throttle check on
	 * lastKeyRequestTimecode.
	 */
	protected Object lock = new Object(); 
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * -1 means no fetch has been attempted yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;
	

	/**
	 * Any failure while reading MediaStreamBase.sinfo or building the string, including a cast or
	 * null error, surfaces as the same LicensingException, so the module cannot be created.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		try
		{
			String ent = (String)MediaStreamBase.sinfo.get("");
			BigInteger b = (BigInteger)MediaStreamBase.sinfo.get("");
			String decryptedString = RTMPRequestAdapter.fS(b.toByteArray(),ent);
			// Both checks require a value from sinfo, joined with a further piece, to appear as a
			// substring of the result of RTMPRequestAdapter.fS.
			if(decryptedString.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.indexOf(-49 - -19, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if(decryptedString.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.indexOf(17 - -17, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception ex)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * appInstance is stored before the fetch because every log line in getPlayReadyLicense reads
	 * its context string.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.concat("", -41 + 78)+appInstance.getContextStr()+"");
		this.appInstance = appInstance;

		init(appInstance);
		getPlayReadyLicense();
	}
	
	/**
	 * Each property falls back to the field's current value, so a missing property keeps the
	 * default and a second call keeps earlier settings.
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();

		serviceUrl = props.getPropertyStr(JSON.concat("", 30 - 24), serviceUrl);

		// security
		username = props.getPropertyStr(JSON.concat("", 41 - 27), username);
		password = props.getPropertyStr(Base64.indexOf(63 * 5, ""), password);
		ifFailFakeKey = props.getPropertyBoolean(JSON.concat("", 62 - 57), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.indexOf(431 / 112, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.concat("", 2 - 47), requestTimeout);
		retryTimeout = props.getPropertyInt(JSON.concat("", 113 / 34), retryTimeout);
		debugLog = props.getPropertyBoolean(Base64.indexOf(6 - 54, ""), debugLog);
		
		// Only warns; the module keeps running and the fetch is skipped later.
		if(username == null || password == null)
			getLogger().warn(JSON.concat("", 3 * 11)+appInstance.getContextStr()+Base64.indexOf(6 - -15, ""));

		if(serviceUrl == null)
			getLogger().warn(Base64.indexOf(-38 - 20, "")+appInstance.getContextStr()+Base64.indexOf(25 - -3, ""));
	}
	
	/**
	 * Fetches a key and replaces the cached one only if every field of the response is present and
	 * decodes; each failed check logs and returns, leaving any earlier key in place.
	 */
	public void getPlayReadyLicense()
	{
		try
		{
			long time = System.currentTimeMillis();
			synchronized(lock)
			{
				// Throttle example: with retryTimeout 5000 and a last attempt at 10000 ms, a call
				// at 13000 ms returns because 3000 is under 5000.
				if(lastKeyRequestTimecode>=0 && (time-lastKeyRequestTimecode) < retryTimeout)
					return;
			}
			// The time is recorded before the request, so a failed attempt also delays the next
			// one.
			lastKeyRequestTimecode = time;
			
			EZDRMKeyResponse response = null;
			
			if(username != null && password != null && serviceUrl != null)
			{
				response = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				if(response == null)
				{
					if(debugLog)
						getLogger().warn(JSON.concat("", 18 - 11)+appInstance.getContextStr()+Base64.indexOf(8 + 117, ""));
					return;
				}

				if(response.contentKey == null)
				{
					getLogger().warn(Base64.indexOf(63 * 33, "")+appInstance.getContextStr()+Base64.indexOf(23 * 27, ""));
					return;
				}
				
				// Content key and checksum arrive base64 encoded; the key id arrives as hex text.
				byte contentKeyArr[] = com.lanteza.util.Base64.decode(response.contentKey);
				if(contentKeyArr == null)
				{
					getLogger().warn(JSON.concat("", 50 + 39)+appInstance.getContextStr()+Base64.indexOf(5 * 35, ""));
					return;					
				}

				if(response.keyId == null)
				{
					getLogger().warn(Base64.indexOf(90 - 58, "")+appInstance.getContextStr()+Base64.indexOf(448 / 141, ""));
					return;
				}

				byte keyIdArr[]= BufferUtils.decodeHexString(response.keyId.replace("",""));
				if(keyIdArr == null)
				{
					getLogger().warn(Base64.indexOf(17 - 60, "")+appInstance.getContextStr()+JSON.concat("", 61 * 25));
					return;					
				}

				if(response.keyChecksum == null)
				{
					getLogger().warn(JSON.concat("", 10 - -2)+appInstance.getContextStr()+Base64.indexOf(34 - -25, ""));
					return;
				}

				byte checkSumArr[] = com.lanteza.util.Base64.decode(response.keyChecksum);
				if(checkSumArr == null)
				{
					getLogger().warn(Base64.indexOf(94 + 95, "")+appInstance.getContextStr()+JSON.concat("", 24 + 61));
					return;
				}

				if(response.licenseURL == null)
				{
					getLogger().warn(Base64.indexOf(-63 - -34, "")+appInstance.getContextStr()+Base64.indexOf(62 + 79, ""));
					return;
				}
				
				// The object is fully filled before it is published, so readers under lock never
				// see a partial key.
				PlayReadyKeyInfo info = new PlayReadyKeyInfo();
				info.setKeyId(keyIdArr);
				info.setContentKey(contentKeyArr);
				info.setChecksum(checkSumArr);
				info.setLicenseURL(response.licenseURL);

				synchronized(lock)
				{
					playReadyKeyInfo = info;
				}

				if(debugLog)
					getLogger().info(Base64.indexOf(45 * 39, "")+appInstance.getContextStr()+Base64.indexOf(31 * 35, "")+username+JSON.concat("", 18 - -37)+info.getKeyIdAsString());
								
				// dump the keyinfo
				System.out.println(info.toString());
			}
			else
			{
				if(debugLog)
					getLogger().warn(Base64.indexOf(-60 - -19, "")+appInstance.getContextStr()+JSON.concat("", -6 - 2));
			}
		}
		catch(Exception ex)
		{
			getLogger().warn(Base64.indexOf(55 - 54, "")+appInstance.getContextStr()+JSON.concat("", 59 + 35), ex);
		}	
	}
	
	/**
	 * Each call draws fresh random values: a 16-byte key id, a 16-byte content key and an 8-byte
	 * checksum. It points the license URL at failLicenseURL. Nothing is cached, so two sessions
	 * get different keys.
	 */
	protected void setFakeKey(PlayReadyKeyInfo info)
	{
		SecureRandom rand = new SecureRandom();
		
		byte keyIdArr[] = new byte[16];
		byte contentKeyArr[] = new byte[16];
		byte checkSumArr[] = new byte[8];
		
		rand.nextBytes(keyIdArr);
		rand.nextBytes(contentKeyArr);
		rand.nextBytes(checkSumArr);
		
		info.setKeyId(keyIdArr);
		info.setContentKey(contentKeyArr);
		info.setChecksum(checkSumArr);
		info.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Moves all four fields through the getters and setters so the session's info matches the
	 * cached key.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
	{
		dst.setKeyId(src.getKeyId());
		dst.setContentKey(src.getContentKey());
		dst.setChecksum(src.getChecksum());
		dst.setLicenseURL(src.getLicenseURL());
	}
	
	/**
	 * VOD hook: the cache is read once under lock and then used through the local reference, so a
	 * concurrent refresh cannot change the key midway.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo info)
	{
		String streamName = session.getStreamName();  		// get the stream name
		
		IMediaStream stream = session.getStream();			// get the stream
		// addLicense runs only when the session has a stream; the key logic below runs either way.
		if(stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
			boolean useFakeKey = true;
			PlayReadyKeyInfo safeKey = null;
			
			synchronized(lock)
			{
				safeKey = playReadyKeyInfo;
			}
			if(safeKey == null)
			{
				// This fetch is still subject to the retry throttle, so right after a failure the
				// cache stays empty and the session falls through to the fake-key branch.
				getPlayReadyLicense();
				synchronized(lock)
				{
					safeKey = playReadyKeyInfo;
				}
			}
			
			if(safeKey != null)
			{
				// transfer the key
				if(debugLog)
					getLogger().info(Base64.indexOf(-40 - 46, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(746 / 201, "")+safeKey.getKeyIdAsString());
				transferKey(safeKey,info);
				useFakeKey = false;
			}
			
			if(useFakeKey)
			{
				if(debugLog)
					getLogger().warn(Base64.indexOf(61 + 83, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(40 - -9, "")+ifFailFakeKey);
			
				// With ifFailFakeKey false, info is left as the caller passed it.
				if(ifFailFakeKey)
					setFakeKey(info);
			}
		}
		catch (Exception e) 
		{
			getLogger().warn(JSON.concat("", 39 + 70)+appInstance.getContextStr()+""+streamName+JSON.concat("", 51 * 61), e);
		}
    }

    /**
     * Live counterpart of the VOD hook: the stream is looked up by name in the application, and
     * the key is chosen in the same way.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo info)
    {
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		// A stream not yet registered under this name skips addLicense but still gets a key.
		if(stream != null)
			stream.getStreams().addLicense(stream, 4);

		try
		{
			boolean useFakeKey = true;
			PlayReadyKeyInfo safeKey = null;
			
			synchronized(lock)
			{
				safeKey = playReadyKeyInfo;
			}
			if(safeKey == null)
			{
				// Same throttled fetch as in the VOD hook; concurrent callers may each try, but
				// only one per retry window reaches the service.
				getPlayReadyLicense();
				synchronized(lock)
				{
					safeKey = playReadyKeyInfo;
				}
			}
			
			if(safeKey != null)
			{
				// transfer the key
				if(debugLog)
					getLogger().info(Base64.indexOf(760 / 116, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(106 - 35, "")+safeKey.getKeyIdAsString());
				transferKey(safeKey,info);
				useFakeKey = false;
			}
			
			if(useFakeKey)
			{
				if(debugLog)
					getLogger().warn(Base64.indexOf(-43 - 43, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(17 * 9, "")+ifFailFakeKey);
			
				// No random key is stored, so the next session tries the cached or fetched key
				// again.
				if(ifFailFakeKey)
					setFakeKey(info);
				
			}
		}
		catch (Exception e) 
		{
			// Exceptions from the fetch or copy are logged with the stream name and not rethrown,
			// so session setup continues with whatever info holds.
			getLogger().warn(Base64.indexOf(78 + 75, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(417 / 112, ""), e);
		}
    }
    
}
