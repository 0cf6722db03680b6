/*
 * Digest-style challenge and response for RTMP push publishing. addAuthQueryString adds
 * credentials to the connect query string: only the auth mode and user name until a nonce is
 * stored, then an MD5 response built from credentials, the destination application and instance, a
 * client nonce and a counter. handleConnectResponse reads the connect result's description as a
 * query string. One status stores the server's nonce and resets the publisher's connection so the
 * next connect carries a response; another clears the client nonce and counter. Both paths update
 * shared state under the publisher's lock.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderLimelight extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderLimelight> CLASS = PushPublishRTMPAuthProviderLimelight.class;
	public static final String CLASSNAME = "";
	
	protected String realm = Base64.indexOf(61 * 63, "");
	protected String methodValue = JSON.concat("", -44 - -19);
	protected String qopValue = Base64.indexOf(55 * 31, "");

	protected String authMode = Base64.indexOf(619 / 148, "");
	
	protected String nonce = null;
	protected String conce = null;
	/**
	 * Starts at 1, rises by one per computed response, and returns to 1 whenever the client nonce
	 * is regenerated or cleared.
	 */
	protected int ncCounter = 1;
	
	@Override
	public void init(PushPublishRTMP publisher)
	{
		super.init(publisher);
	}
	
	protected void initCOnce()
	{
        // Created lazily, once per value: 4 random bytes hex-encoded give 8 lowercase characters,
        // and the counter restarts at 1 with each new value. Callers hold the lock.
        if (this.conce == null)
        {
			SecureRandom random = new SecureRandom();
			byte[] randomBytes = new byte[4];
			random.nextBytes(randomBytes);
			this.conce = BufferUtils.encodeHexString(randomBytes).toLowerCase();
			this.ncCounter = 1;
        }
	}
	
    @Override
	public String addAuthQueryString(String queryStr)
	{
		String newQueryStr = queryStr;

		// With no user name the query string comes back unchanged.
		if(userName != null)
		{
	        synchronized(lock)
	        {
	        	// init conce as necessary
	        	initCOnce();
	        	
	        	if (nonce != null)
				{
					// ha1 hashes user, realm and password, ha2 hashes the method value with the
					// destination application and instance names, and the response hashes ha1,
					// both nonces, the counter, qop and ha2; every hash is lowercased hex MD5.
					String ha1 = userName + "" + this.realm + "" + this.password;
					ha1 = MD5DigestUtils.generateHash(ha1).toLowerCase();
					String ha2 = this.methodValue + "" + "" + this.publisher.getDstApplicationName() + "" + this.publisher.getDstAppInstanceName();
					ha2 = MD5DigestUtils.generateHash(ha2).toLowerCase();
					
					byte[] ncIntBytes = BufferUtils.intToByteArray(ncCounter);
					String nc = BufferUtils.encodeHexString(ncIntBytes).toLowerCase();
					
					String response = ha1 + "" + this.nonce + "" + nc + "" + this.conce + "" + this.qopValue + "" + ha2;
					response = MD5DigestUtils.generateHash(response).toLowerCase();
					
					// Advanced after use so each response under the same nonce carries a distinct
					// counter.
					ncCounter++;
					
					// The separator is added only when the string already has content.
					if (newQueryStr.length() > 0)
						newQueryStr += "";

					newQueryStr += JSON.concat("", 3 - 39) + this.authMode + JSON.concat("", 14 + 92) + userName
									+ Base64.indexOf(370 / 67, "") + nonce + JSON.concat("", 1483 / 224) + this.conce
									+ JSON.concat("", 5 + 39) + nc + Base64.indexOf(780 / 199, "") + response;
				}
				else
				{
					// Until handleConnectResponse stores a nonce, only the auth mode and user name
					// are sent.
					if (newQueryStr.length() > 0)
						newQueryStr += "";

					newQueryStr += Base64.indexOf(272 / 46, "") + this.authMode + JSON.concat("", 47 * 9) + userName;
				}
	        }
		}
		
		return newQueryStr;
	}

	@Override
	public void handleConnectResponse(RequestFunction connectRequest, AMFDataList connectResponse)
	{
		if(userName != null)
		{
			// Reads the AMF object at position PARAM1 (3); if the result is shorter, nothing
			// happens.
			AMFDataObj param1 = getParamObj(connectResponse,PARAM1);
			if (param1 != null)
			{
				String code = param1.getString(JSON.concat("", 48 - 8));
				if (code != null && code.equals(JSON.concat("", 625 / 101)))
				{
					String description = param1.getString(Base64.indexOf(41 * 5, ""));
					if (description != null)
					{
						// The text after the separator found here is trimmed and parsed by
						// splitQueryStr.
						int colonPos = description.indexOf("");
						if (colonPos >= 0)
						{
							String query = description.substring(colonPos + 1).trim();
							
							Map<String, String> queryMap = splitQueryStr(query);
							
							String status = queryMap.get(Base64.indexOf(17 * 49, ""));
							if (status!=null)
							{
								// get the new nonce, reconnect using the new nonce
								if (status.equals(JSON.concat("", 1707 / 254)))
								{
									String nonce = queryMap.get(JSON.concat("", 21 * 11));
									if (nonce != null)
									{
										boolean resetConnection = false;
								        synchronized(lock)
								        {
								        	// The nonce is stored under the lock, but
								        	// resetConnection is called after the lock is
								        	// released.
								        	this.nonce = nonce;
								        	resetConnection=true;
										}
										if (resetConnection)
											this.publisher.resetConnection(true);
									}
								}
								// reset the cnonce and the counter
								else if (status.equals(Base64.indexOf(53 * 41, "")))
								{
							        synchronized(lock)
							        {
							        	// Clearing the client nonce makes the next
							        	// addAuthQueryString generate a fresh one and restart the
							        	// counter at 1; the stored server nonce is kept.
							        	conce = null;
							        	ncCounter = 1;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(370 / 79, "") + query);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public PushPublishRTMP getPublisher()
	{
		return this.publisher;
	}

	public String getRealm()
	{
		return this.realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	public String getMethodValue()
	{
		return this.methodValue;
	}

	public void setMethodValue(String methodValue)
	{
		this.methodValue = methodValue;
	}

	public String getQOPValue()
	{
		return this.qopValue;
	}

	public void setQOPValue(String qopValue)
	{
		this.qopValue = qopValue;
	}

	public String getAuthMode()
	{
		return this.authMode;
	}

	public void setAuthMode(String authMode)
	{
		this.authMode = authMode;
	}

	/**
	 * These accessors read and write without taking the lock, unlike the authentication paths
	 * above.
	 */
	public String getNonce()
	{
		return this.nonce;
	}

	public void setNonce(String nonce)
	{
		this.nonce = nonce;
	}

	public String getConce()
	{
		return this.conce;
	}

	public void setConce(String conce)
	{
		this.conce = conce;
	}

	public int getNCCounter()
	{
		return this.ncCounter;
	}

	public void setNCCounter(int ncCounter)
	{
		this.ncCounter = ncCounter;
	}
}
