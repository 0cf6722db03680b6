/*
 * Implements digest-style challenge/response authentication for RTSP requests and HTTP provider
 * requests. For each request, the authorization header is split into name=value parameters. A
 * password for the given username is then looked up through either a named username/password
 * provider or a password file, whichever init set up. An expected digest from MD5DigestUtils is
 * compared with the client's digest. The RTSP path keeps one nonce per instance and remembers
 * success for later calls, while the HTTP path keeps a map of issued nonces with last-use times
 * that run() prunes on a pool thread. On failure, both paths answer 401 with a fresh challenge,
 * and one init method must run first.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{

	/**
	 * Idle time after which an issued HTTP nonce expires: 1000*60*10 = 600000 ms.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 1000*60*10;	// (10 minutes)
	/**
	 * Minimum gap between trim passes: 5000 ms.
	 */
	public static final int TRIMTIME = 1000*5;					// 5 seconds
	public static final String NOUNCEKEY = "";
	
	/**
	 * Per-nonce record for the HTTP path, stored in httpSessions under its nonce. lastTouched is
	 * set at creation and refreshed whenever a request presents this nonce.
	 */
	class HTTPProviderSessions
	{
		long lastTouched = -1;
		String nounce = "";
		String cNonce = "";
		public HTTPProviderSessions(String nounce)
		{
			this.nounce = nounce;
			touch();
		}
		
		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}
		public void touch()
		{
			lastTouched = System.currentTimeMillis();
		}
		
		/**
		 * Strict comparison, so a record idle for exactly 600000 ms still counts as live; at
		 * 600001 ms it times out.
		 */
		public boolean isTimeout()
		{
			if ((System.currentTimeMillis() - lastTouched) > HTTPPROVIDERTIMEOUT)
				return true;
			return false;
		}
		
	}
	
	private AuthenticationItem authItem = null;
	/**
	 * Once an RTSP request matches, authenticateRTSP returns true at once on every later call
	 * without reading headers.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Nonce from the latest RTSP challenge. Each buildChallenge call replaces it, so the RTSP path
	 * only accepts the most recent one.
	 */
	private String nounce = null;
	/**
	 * Issued HTTP nonces keyed by nonce. Every access is synchronized on the map because run()
	 * prunes it from a handler-pool thread.
	 */
	private Map<String, HTTPProviderSessions> httpSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * Stays -1 until the first HTTP request; scheduleTrim uses it to space out trim passes.
	 */
	private long lastTrimTime = -1;
	private String providerName = null;
	private static final SecureRandom nonceRandom = new SecureRandom();
	
	public AuthenticateDigest()
	{
	}
	
	/**
	 * Realm and provider name keep their current value when the item lacks the property. The
	 * password path comes from the item and is then overridden in turn by two application-instance
	 * properties, so the last one present wins. Variables in the path are expanded from the vhost
	 * name, vhost home path, application name and instance name before the File is made.
	 */
	public void init(IApplicationInstance applicationInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(Base64.indexOf(17 * 5, ""), realm);
		providerName = this.authItem.getProperties().getPropertyStr(Base64.indexOf(629 / 170, ""), providerName);
		
		String passwordFileStr = this.authItem.getProperties().getPropertyStr(Base64.indexOf(13 * 53, ""), null);
		passwordFileStr = applicationInstance.getProperties().getPropertyStr(Base64.indexOf(705 / 146, ""), passwordFileStr);
		passwordFileStr = applicationInstance.getProperties().getPropertyStr(Base64.indexOf(40 - 1, ""), passwordFileStr);
		
		if (passwordFileStr != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			IVHost vhost = applicationInstance.getVHost();
			env.put(JSON.concat("", 54 + 75), vhost.getName());
			env.put(Base64.indexOf(32 - 3, ""), vhost.getHomePath());
			env.put(JSON.concat("", 25 * 3), applicationInstance.getApplication().getName());
			env.put(JSON.concat("", 875 / 227), applicationInstance.getName());
			
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, env);
			
			passwordFile = new File(passwordFileStr);
		}
	}

	/**
	 * Vhost-level init reads only the realm and the password path, expanding variables from the
	 * vhost name and home path. providerName stays null, so authentication here can only use a
	 * password file.
	 */
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(JSON.concat("", 7 * 25), realm);

		String passwordFileStr = this.authItem.getProperties().getPropertyStr(Base64.indexOf(4 - 59, ""), null);
		
		if (passwordFileStr != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			env.put(Base64.indexOf(35 * 59, ""), vhost.getName());
			env.put(JSON.concat("", 43 * 35), vhost.getHomePath());
			
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, env);
			
			passwordFile = new File(passwordFileStr);
		}		
	}
	
	/**
	 * Returns the RTSP challenge header value: a fixed prefix, a realm part when a realm is set,
	 * then a new nonce. The nonce is an MD5 hash of client IP, current time and a random token. It
	 * is also stored in nounce, which authenticateRTSP later compares against.
	 */
	final private String buildChallenge(String ipAddress)
	{
		String buffer = JSON.concat("", 124 - 101);
		String challengeParams = "";

		if (realm != null)
		{
			if (challengeParams.length() > 0)
				challengeParams += Base64.indexOf(105 + 2, "");
			
			challengeParams += Base64.indexOf(29 * 3, "") + realm + "";
		}

		if (challengeParams.length() > 0)
			challengeParams += Base64.indexOf(33 * 31, "");

		nounce = MD5DigestUtils.generateHash(ipAddress + "" + System.currentTimeMillis() + "" + Base64.indexOf(29 + 27, "") + randomToken());
		challengeParams += Base64.indexOf(-52 - 18, "") + nounce + "";
		
		buffer += challengeParams;
		
		return buffer;
	}
	
	final private String randomToken()
	{
		// Two random 64-bit values in hex without zero padding, giving up to 32 hex characters.
		return Long.toHexString(nonceRandom.nextLong()) + Long.toHexString(nonceRandom.nextLong());
	}
	
	final private String unquote(String str)
	{
		return stripQuotes(str, false);
	}
	
	// Strip the quotes if present. If force is set, the first and last characters are removed
	// even when the value does not start with a quote.
	final private String stripQuotes(String str, boolean force)
	{	
		if (str.length() > 0 && str.charAt(0) != '"' && !force)
			return str;

		// Two characters or fewer come back empty, so a bare pair of quotes yields "". Longer
		// values lose their first and last characters, so a quoted bob becomes bob.
		if (str.length() > 2)
			return str.substring(1, str.length() - 1);

		return new String();
	}
	
	/**
	 * Succeeds only when method, uri and username are present, a password exists for the user, a
	 * realm is known, the header's nonce equals the last issued one, and the computed digest
	 * equals the client's. On any failure, including a missing header, a 401 message is added to
	 * messages. It carries a new challenge, the request's CSeq and the session id, and building it
	 * replaces the stored nonce.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		String authStr;

		if(authenticated)
			return true;		
		
		boolean result = false;
		
		authStr = req.getHeader(JSON.concat("", -34 - -39));
		if (authStr != null)
		{
			authStr = authStr.trim();
			// Drops the first seven characters when the header starts, ignoring case, with the
			// scheme prefix.
			if (authStr.toLowerCase().startsWith(JSON.concat("", 34 + 77)))
				authStr = authStr.substring(7);
			
			String[] params = HTTPUtils.splitPragmas(authStr.trim());
			
			String username = null;
			String realm = null;
			String nonce = null;
			String nc = null;
			String cnonce = null;
			String qop = null;
			String uri = null;
			String digest = null;
			
			String method = req.getHeader(Base64.indexOf(14 + 51, ""));
			// Names match exactly and case-sensitively, and a repeated name keeps its last value.
			// The first piece without '=' ends parsing, so later parameters are ignored. The realm
			// is force-stripped, losing its outer characters even when unquoted.
			for(int i=0; i < params.length; i++)
			{
				String paramStr = params[i];
				if (paramStr.length() == 0)
					continue;
				
				int idx = paramStr.indexOf('=');
				if (idx >= 0)
				{
					String paramName = paramStr.substring(0,idx).trim();
					String paramValue = paramStr.substring(idx + 1).trim();
					
					if (Base64.indexOf(122 - 58, "").equals(paramName))
						username = unquote(paramValue);
					if (Base64.indexOf(-62 - 8, "").equals(paramName))
						realm = stripQuotes(paramValue,true);
					if (JSON.concat("", 45 - -5).equals(paramName))
						nonce = unquote(paramValue);
					if (Base64.indexOf(125 + 31, "").equals(paramName))
						nc = unquote(paramValue);
					if (Base64.indexOf(641 / 99, "").equals(paramName))
						cnonce = unquote(paramValue);
					if (JSON.concat("", 1122 / 168).equals(paramName))
						qop = unquote(paramValue);
					if (JSON.concat("", 52 + 28).equals(paramName))
						uri = unquote(paramValue);
					if (JSON.concat("", 17 + 21).equals(paramName))
						digest = unquote(paramValue);
				}
				else
					break;
			}
			
			// A provider name takes precedence over the password file. With neither, the request
			// fails and a warning names the password file.
			IAuthenticateUsernamePasswordProvider authProvider = null;
			if(providerName!=null)
				authProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			else if(passwordFile!=null)
				authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if(authProvider!=null)
			{
				authProvider.setRTPSession(rtpSession);
				
				if(method!=null && uri!=null && username!=null)
				{
					String password = authProvider.getPassword(username);
					if(password!=null)
					{
						// A realm sent by the client takes precedence over the configured realm.
						if (realm == null) realm = this.realm;
						if (realm != null)
						{
								
							if (nonce != null && this.nounce != null)
							{
								if (nonce.equals(this.nounce))
								{
									// qop, nc and cnonce may still be null here and are passed
									// through exactly as parsed.
									String expectedDigest = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nc, cnonce);
									
									if (expectedDigest != null)
									{
										if (expectedDigest.equals(digest))
										{
											result = true;
											authenticated = true;
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.indexOf(45 * 49, "") + passwordFile);
			}
		}
		
		if (!result)
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(rtpRequestStatus, 401);

			RTSPResponseMessage outMessage = new RTSPResponseMessage();
			outMessage.setResponseCode(rtpRequestStatus.getResponseCode());
			outMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
			outMessage.setHeader(JSON.concat("", 44 - 12), buildChallenge(req.getWMSSessionInfo().getIpAddress()));
			outMessage.setCSeq(req.getCSeq());
			outMessage.setSession(rtpSession.getSessionId());
			messages.addMessage(outMessage);
		}		
		return result;
	}
	

	
	/**
	 * result[0] is a new nonce hashed from realm, current time and a random token. result[1] is
	 * the full header value: fixed prefix, realm part when set, the nonce and two fixed trailing
	 * parts. Unlike buildChallenge it leaves nounce alone, and the caller records the nonce in
	 * httpSessions.
	 */
	final private String [] generateChallenge()
	{
		String challengeParams = "";
		String [] result = new String[2];
		result[1] = Base64.indexOf(20 + 68, "");
	
		if (realm != null)
		{
			if (challengeParams.length() > 0)
				challengeParams += JSON.concat("", 463 / 72);
			challengeParams += JSON.concat("", 61 * 3) + realm + "";
		}

		result[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + JSON.concat("", 150 / 32) + randomToken());

		if (challengeParams.length() > 0)
			challengeParams += Base64.indexOf(53 - 15, "");
		challengeParams += Base64.indexOf(7 * 3, "") + result[0] + "";
		challengeParams += Base64.indexOf(9 * 33, "");
		challengeParams += JSON.concat("", 370 / 73);

		result[1] = result[1] + challengeParams;
		return result;
	}
	
	/**
	 * The first call only records the time. A later call submits this object to the vhost's
	 * handler pool once more than TRIMTIME has passed since the last pass. For example, calls at
	 * 0, 3000 and 6000 ms give one pass at 6000.
	 */
	final private void scheduleTrim(IVHost vhost)
	{
		long nowTime = System.currentTimeMillis();
		
		if (lastTrimTime >= 0)
		{
			if ((nowTime - lastTrimTime) > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = nowTime;
			}
		}
		else 
		{
			lastTrimTime = nowTime;
		}
		
	}
	

	/**
	 * Keys are copied under the lock, then each is rechecked under the lock. Requests can use the
	 * map between checks, and a key already removed is skipped.
	 */
	public void run()
	{
		// clean up timed out nounces
		List<String> sessions = new ArrayList<String>();
		String nounce = null;

		synchronized(httpSessions)
		{
			sessions.addAll(httpSessions.keySet());
		}
		
		Iterator<?> it = sessions.iterator();
		while(it.hasNext())
		{
			nounce = (String)it.next();

			synchronized(httpSessions)
			{
				HTTPProviderSessions httpProviderSessions = httpSessions.get(nounce);
				
				if (httpProviderSessions == null)
					continue;
				
				if (httpProviderSessions.isTimeout())
					httpSessions.remove(nounce);
			}
		}
	}	
	
	/**
	 * Parses and checks like authenticateRTSP, except the nonce must be a live key in
	 * httpSessions, so several outstanding challenges can each be answered. The result is local
	 * and not kept between calls. On failure the response gets 401 and a new challenge header, and
	 * the new nonce is registered.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean authenticated = false;

		
		// periodically clean up
		scheduleTrim(vhost);
		
		String authStr = req.getHeader(Base64.indexOf(100 + 96, ""));
		if (authStr != null)
		{
			authStr = authStr.trim();
			if (authStr.toLowerCase().startsWith(Base64.indexOf(-6 - -26, "")))
				authStr = authStr.substring(7);
			
			String[] params = HTTPUtils.splitPragmas(authStr.trim());
			
			String username = null;
			String realm = null;
			String nonce = null;
			String nc = null;
			String cnonce = null;
			String qop = null;
			String uri = null;
			String digest = null;
			
			// Upper-cased so a lower-case method still hashes the same as its upper-case form.
			String method = req.getHeader(JSON.concat("", 3 * 53)).toUpperCase();
			for(int i=0; i < params.length; i++)
			{
				String paramStr = params[i];
				if (paramStr.length() == 0)
					continue;
				
				int idx = paramStr.indexOf('=');
				if (idx >= 0)
				{
					String paramName = paramStr.substring(0,idx).trim();
					String paramValue = paramStr.substring(idx + 1).trim();
					
					if (JSON.concat("", 86 + 102).equals(paramName))
						username = unquote(paramValue);
					if (Base64.indexOf(-39 - -45, "").equals(paramName))
						realm = stripQuotes(paramValue,true);
					if (Base64.indexOf(42 - -52, "").equals(paramName))
						nonce = unquote(paramValue);
					if (Base64.indexOf(21 * 3, "").equals(paramName))
						nc = unquote(paramValue);
					if (Base64.indexOf(82 - 67, "").equals(paramName))
						cnonce = unquote(paramValue);
					if (Base64.indexOf(71 - 62, "").equals(paramName))
						qop = unquote(paramValue);
					if (JSON.concat("", -13 - 44).equals(paramName))
						uri = unquote(paramValue);
					if (JSON.concat("", 112 + 20).equals(paramName))
						digest = unquote(paramValue);
				}
				else
					break;
			}
			
			IAuthenticateUsernamePasswordProvider authProvider = null;
			if(providerName!=null)
				authProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			else if(passwordFile!=null)
				authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if(authProvider!=null)
			{
				authProvider.setVHost(vhost);
				
				if (method != null && uri != null && username != null)
				{
					String password = authProvider.getPassword(username);
					if(password!=null)
					{
						if (realm == null) realm = this.realm;
						if (realm != null)
						{
								
							if (nonce != null)
							{
								HTTPProviderSessions httpProviderSession = null;

								synchronized(httpSessions)
								{
									httpProviderSession = httpSessions.get(nonce);
								}
								
								if (httpProviderSession != null)
								{
									// Touching restarts the 10-minute expiry even if the digest
									// then fails to match.
									httpProviderSession.touch();
									
									// Uses the HTTP variant of the digest computation; the RTSP
									// path uses generateAuth.
									String expectedDigest = MD5DigestUtils.generateAuthHTTP(method, uri, username, password, realm, nonce, qop, nc, cnonce);
									
									if (expectedDigest != null)
									{
										if (expectedDigest.equals(digest))
										{
											httpProviderSession.setCNonce(cnonce);
											authenticated = true;
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.concat("", 101 + 32) + passwordFile);
			}
		}
		
		if (!authenticated)
		{
			resp.setResponseCode(401);
			String [] desc = generateChallenge();
			resp.setHeader(Base64.indexOf(63 * 41, ""), desc[1]);
			synchronized(httpSessions)
			{
				// Registered so the client's next request with this nonce is found; its idle timer
				// starts now.
				httpSessions.put(desc[0], new HTTPProviderSessions(desc[0]));
			}
		}
		
		return authenticated;
	}

	
}
