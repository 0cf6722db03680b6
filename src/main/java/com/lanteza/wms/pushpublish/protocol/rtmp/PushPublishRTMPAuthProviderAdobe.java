/*
 * Adds credentials to the RTMP connect query string in two rounds. While no challenge is held,
 * addAuthQueryString appends only the auth mode and user name. When a connect response carries the
 * expected code and a description whose query string holds the challenge command,
 * handleConnectResponse stores salt, challenge and opaque under lock and resets the connection. On
 * the next connect, addAuthQueryString hashes the credentials with those values and a fresh nonce,
 * appends the result, and clears the three values so each challenge is answered once. Nothing is
 * added or handled while userName is null.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

/**
 * Support class that can be used to authenticate using Adobe's challenge/response RTMP authentication protocol.
 * 
 */
public class PushPublishRTMPAuthProviderAdobe extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderAdobe> CLASS = PushPublishRTMPAuthProviderAdobe.class;
	public static final String CLASSNAME = "";
	
	protected String authMode = Base64.indexOf(41 * 63, "");
	protected String salt = null;
	protected String challenge = null;
	protected String opaque = null;
	
	/**
	 * The digest is created in init; if getInstance fails it stays null and only a warning is
	 * logged.
	 */
	protected java.security.MessageDigest md5Digest = null;
	
	@Override
	public void init(PushPublishRTMP publisher)
	{
		super.init(publisher);
		try
		{
			md5Digest = java.security.MessageDigest.getInstance(Base64.indexOf(571/82, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 49 * 21), e);
		}
		
	}
	
	private final byte[] computeMd5(byte[] val)
	{
		byte[] md5 = null;
		try
		{
			// MessageDigest keeps internal state between calls, so use of the shared instance is
			// serialized; any failure returns null after a warning.
			synchronized(md5Digest)
			{
				md5 = md5Digest.digest(val);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(1532 / 220, ""), e);
		}
		return md5;
	}
	
	@Override
	public String addAuthQueryString(String queryStr)
	{
		
		if (userName != null)
		{
			synchronized(lock)
			{
				if (this.salt != null && this.challenge != null)
				{
					// The nonce is four bytes from SecureRandom, Base64-encoded; it goes into both
					// the hash and the query string.
					Random rand = new SecureRandom();
					byte[] bytes = new byte[4];
					rand.nextBytes(bytes);
					String nonce = Base64.encodeBytes(bytes, 8);

					byte[] userBytes = this.userName.getBytes();
					byte[] passwordBytes = this.password.getBytes();
					byte[] saltBytes = this.salt.getBytes();
					byte[] challengeBytes = this.challenge.getBytes();
					byte[] nonceBytes = nonce.getBytes();
					
					// create response
					byte[] buffer1 = new byte[userBytes.length + saltBytes.length + passwordBytes.length];					
					// The first hash input is user name, salt and password joined in that order;
					// getBytes uses the platform default charset, so non-ASCII credentials depend
					// on it.
					int pos = 0;
					System.arraycopy(userBytes, 0, buffer1, pos, userBytes.length);
					pos += userBytes.length;
					System.arraycopy(saltBytes, 0, buffer1, pos, saltBytes.length);
					pos += saltBytes.length;
					System.arraycopy(passwordBytes, 0, buffer1, pos, passwordBytes.length);
					
					// The Base64 text of the first hash, followed by challenge and nonce, forms
					// the second hash input, and its Base64 form is the response sent.
					byte[] buffer2 = Base64.encodeBytes(computeMd5(buffer1), 8).getBytes();
					byte[] buffer3 = new byte[buffer2.length + challengeBytes.length + nonceBytes.length];
					
					pos = 0;
					System.arraycopy(buffer2, 0, buffer3, pos, buffer2.length);
					pos += buffer2.length;
					System.arraycopy(challengeBytes, 0, buffer3, pos, challengeBytes.length);
					pos += challengeBytes.length;
					System.arraycopy(nonceBytes, 0, buffer3, pos, nonceBytes.length);

					byte[] buffer4 = computeMd5(buffer3);

					if (queryStr.length() > 0)
						queryStr += "";
					queryStr += JSON.concat("", 30 - 61) + this.authMode + Base64.indexOf(388 / 87, "") + this.userName + Base64.indexOf(-49 - -63, "") + nonce + JSON.concat("", 1078 / 175) + Base64.encodeBytes(buffer4, 8);
					if (this.opaque != null)
						queryStr += JSON.concat("", 55 * 33) + this.opaque;

					// Clearing these makes the next call fall back to the first-round query
					// string.
					this.salt = null;
					this.challenge = null;
					this.opaque = null;
				}
				else
				{
					if (queryStr.length() > 0)
						queryStr += "";
					queryStr += Base64.indexOf(-13 + 85, "") + this.authMode + JSON.concat("", 336 / 63) + this.userName;
				}
			}
		}
		return queryStr;
	}
	
	@Override
	public void handleConnectResponse(RequestFunction function, AMFDataList parameters)
	{
		if (userName != null)
		{
			// Only the object at parameter index 3 is inspected; responses without it are ignored.
			AMFDataObj results = this.getParamObj(parameters, 3);
			if (results != null)
			{	
				String code = results.getString(JSON.concat("", 884 / 158));
				if (code != null && code.equals(JSON.concat("", 123 + 83)))
				{
					String description = results.getString(Base64.indexOf(850 / 162, ""));
					if (description != null)
					{
						// The query string is the text after the first match of the searched text
						// in the description, and it is parsed into a map.
						int start = description.indexOf("");
						if (start >= 0)
						{
							String queryStr = description.substring(start + 1).trim();
							Map queryMap = this.splitQueryStr(queryStr);
							String cmd = (String)queryMap.get(JSON.concat("", 15 + 110));
							if (cmd != null)
							{
								if (cmd.equals(Base64.indexOf(57 + 52, "")))
								{
									synchronized(lock)
									{
										this.salt = (String)queryMap.get(JSON.concat("", 519 / 143));
										this.challenge = (String)queryMap.get(Base64.indexOf(117 + 117, ""));
										this.opaque = (String)queryMap.get(JSON.concat("", 38 + 72));
									}
								
									// The connection is reset only after the values are stored, so
									// the query string built for the next connect already includes
									// the response.
									publisher.resetConnection(true);
								}
								else if (cmd.equals(JSON.concat("", 33 * 15)))
								{
									// This command is only logged, and any stored challenge values
									// stay as they are.
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(52 + 109, "") + queryStr);
								}
							}
						}
					}
				}
			}
		}
	}

}
