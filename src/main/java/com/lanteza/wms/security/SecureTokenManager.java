package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Secure tokens of one virtual host: the seed definitions, the one-time tokens handed out (by id) and
 * the clients using them, and the validated tokens of the HTTP, RTP and RTMP sessions (by session id).
 */
public class SecureTokenManager
{
	/**
	 * One manager per virtual host, created on first request. Access to this map is guarded by the
	 * class lock of getInstance, and entries are never removed here.
	 */
	private static Map<IVHost, SecureTokenManager> instances = new HashMap<IVHost, SecureTokenManager>();

	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();
	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<IClient, SecureToken> clientTokens = new HashMap<IClient, SecureToken>();
	private Map<String, SecureTokenHTTP> sessionTokens = new HashMap<String, SecureTokenHTTP>();

	public static synchronized SecureTokenManager getInstance(IVHost vhost)
	{
		SecureTokenManager manager = instances.get(vhost);
		if (manager == null)
		{
			manager = new SecureTokenManager();
			instances.put(vhost, manager);
		}
		return manager;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	/**
	 * Tokens handed out, by id; callers synchronize on the map.
	 */
	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public String newGUID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * The tokenList monitor also guards clientTokens, so both maps change together with callers
	 * that synchronize on tokenList.
	 */
	public void registerClient(IClient client, SecureToken token)
	{
		synchronized (tokenList)
		{
			clientTokens.put(client, token);
		}
	}

	/**
	 * The client is gone: its token is dropped, so it cannot be used again.
	 */
	public void unregisterClient(IClient client)
	{
		synchronized (tokenList)
		{
			SecureToken token = clientTokens.remove(client);
			if (token != null)
				tokenList.remove(token.getId());
		}
	}

	/**
	 * Session tokens are guarded by the manager's own monitor, not by the tokenList lock.
	 */
	public synchronized void addSession(String sessionId, SecureTokenHTTP secureToken)
	{
		sessionTokens.put(sessionId, secureToken);
	}

	public synchronized SecureTokenHTTP getSecureToken(String sessionId)
	{
		return sessionTokens.get(sessionId);
	}

	public synchronized void removeSession(String sessionId)
	{
		sessionTokens.remove(sessionId);
	}
}
