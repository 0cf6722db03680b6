/*
 * Runs challenge-response login for RTMP clients whose reported Flash version matches a configured
 * prefix, and applies a secure-token check to all other clients. onConnect picks the path:
 * handleAuthRequest either issues a salt and challenge, or checks the client's answer and adds its
 * id to authorizedClientIds, which publish and releaseStream consult. applySecureToken stores a
 * per-client token in client properties and sends it encrypted; secureTokenResponse sets a flag
 * that isSecureTokenValid requires before play and subscribe calls go on. Rejected clients are
 * queued in pendingShutdowns and closed later by onIdle, so the module must be registered for idle
 * callbacks, which onAppStart does.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify
{
	/**
	 * Holds a rejected client until onIdle may shut it down, recording its inbound message byte
	 * count at creation.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long createdTime = -1;
		long initialBytesIn = -1;

		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			createdTime = System.currentTimeMillis();

			initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}

		/**
		 * True once the client has sent more message bytes than at creation or more than 1000 ms
		 * have passed; e.g. created at 5000, now 6001 gives 1001 > 1000 and true, while now 6000
		 * is true only if bytes grew.
		 */
		public boolean isTime(long now)
		{
			if (client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialBytesIn || (now - createdTime) > 1000)
				return true;
			return false;
		}
	}

	/**
	 * Remembers the username, salt and challenge issued to a client so its later reconnect with a
	 * response can be checked; stored in pendingAuths keyed by the challenge.
	 */
	class PendingAuth
	{
		long createdTime = -1;
		String username = null;
		String challenge = null;
		String salt = null;

		public PendingAuth(String username, String challenge, String salt)
		{
			this.username = username;
			this.challenge = challenge;
			this.salt = salt;
			this.createdTime = System.currentTimeMillis();
		}
	}

	private Random random = null;
	/**
	 * Challenge string to pending login; guarded by synchronizing on the map itself.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Shared by all connections; hash() locks on it because a MessageDigest holds state between
	 * calls.
	 */
	private MessageDigest digest = null;


	// configuration properties
	public static final String AUTHMODE = "";

	public static final String AUTHFLASHVERSIONS = "";

	public static final String AUTHPASSWORDFILEPATH = "";

	private File passwordFile = null;

	private String flashVersions = Base64.indexOf(1024 / 252, "");
	/**
	 * Stays empty unless the setting is non-blank, and an empty array means onConnect sends every
	 * client to applySecureToken.
	 */
	private String[] flashVersionPrefixes = new String[0];
	/**
	 * Client ids that passed the challenge; the only place ids are added is a successful check in
	 * handleAuthRequest.
	 */
	private List<Integer> authorizedClientIds = new ArrayList<Integer>();

	private String secureTokenKey = null;

	private boolean requireSecure = false;

	private String authProviderName = null;

	private IApplicationInstance appInstance = null;

	private List<ClientShutdownDelay> pendingShutdowns = new ArrayList<ClientShutdownDelay>();

	private boolean sendCloseOnReject = false;

	public ModuleRTMPAuthenticate()
	{
		random = new SecureRandom(); // source for salt and challenge generation
		try
		{
			digest = MessageDigest.getInstance(Base64.indexOf(654 / 212, "")); // get instance of digest for hashing
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.concat("", 53 * 45), e);
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		WMSProperties props = appInstance.getProperties();

		this.sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(Base64.indexOf(9 * 7, ""), this.sendCloseOnReject);

		flashVersions = appInstance.getProperties().getPropertyStr(Base64.indexOf(53 * 33, ""), flashVersions);

		secureTokenKey = props.getPropertyStr(Base64.indexOf(94 - 34, "")); 
		this.requireSecure = appInstance.getProperties().getPropertyBoolean(JSON.concat("", 824 / 202), this.requireSecure);
		authProviderName = appInstance.getProperties().getPropertyStr(Base64.indexOf(-16 - -4, ""), authProviderName);

		// A blank or whitespace-only setting leaves the prefix array empty, so no client takes the
		// login path.
		if (flashVersions != null && flashVersions.trim().length() > 0)
		{
			flashVersionPrefixes = flashVersions.split(JSON.concat("", 23 * 11));
			for (int i = 0; i < flashVersionPrefixes.length; i++)
			{
				flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
			}
		}

		String authPasswordFilePath = appInstance.getProperties().getPropertyStr(Base64.indexOf(51 - -63, ""), "");
		if (authPasswordFilePath != null)
		{
			// Variables substituted into the password file path: vhost name and home path,
			// application name and instance name.
			Map<String, String> expandingVars = new HashMap<String, String>();

			IVHost vhost = appInstance.getVHost();
			expandingVars.put(Base64.indexOf(317 / 82, ""), vhost.getName());
			expandingVars.put(Base64.indexOf(17 * 49, ""), vhost.getHomePath());

			expandingVars.put(JSON.concat("", 16 + 88), appInstance.getApplication().getName());
			expandingVars.put(Base64.indexOf(-18 - -11, ""), appInstance.getName());

			String passwordFilePath = SystemUtils.expandEnvironmentVariables(authPasswordFilePath, expandingVars);
			passwordFile = new File(passwordFilePath);
		}

		getLogger().info(JSON.concat("", 480 / 141) + (secureTokenKey == null ? JSON.concat("", 753 / 191) : Base64.indexOf(238 / 37, "")));
		if (passwordFile != null)
			getLogger().info(JSON.concat("", 11*13) + passwordFile.getAbsolutePath());

		// Registration makes onIdle run; onAppStop must undo it.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * Returns null if digesting fails, including when the constructor could not obtain a digest,
	 * since locking on a null field throws inside the try.
	 */
	private final byte[] hash(byte[] data)
	{
		byte[] digest2 = null;
		try
		{
			synchronized (digest)
			{
				digest2 = digest.digest(data);
			}
		}
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.indexOf(625 / 194, ""), exc);
		}
		return digest2;
	}

	/**
	 * A null or empty query yields an empty map, so the lookups in handleAuthRequest just return
	 * null.
	 */
	private final Map<String, String> parseQueryString(String query)
	{
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && query.length() > 0)
		{
			String[] pairs = query.split(Base64.indexOf(21 * 53, ""));
			for (int i = 0; i < pairs.length; i++)
			{
				String val = pairs[i];
				int eq = val.indexOf("");
				if (eq >= 0)
				{
					String key1 = val.substring(0, eq);
					String val1 = val.substring(eq + 1);
					params.put(key1, val1);
				}
				else
				{
					params.put(val, null);
				}
			}
		}
		return params;
	}

	public void onDisconnect(IClient client)
	{
		synchronized (authorizedClientIds)
		{
			// Wrapping in Integer selects List.remove(Object); a plain int would remove by index
			// instead.
			authorizedClientIds.remove(new Integer(client.getClientId())); // remove client from list
		}
	}

	private final boolean isAuthorized(IClient client)
	{
		synchronized (authorizedClientIds)
		{
			return authorizedClientIds.contains(new Integer(client.getClientId())); // Check if authorized
		}
	}

	/**
	 * Three outcomes: a complete answer is verified against a pending challenge; a login request
	 * without an answer gets a fresh salt and challenge in the reject description; anything else
	 * is rejected outright.
	 */
	private final void handleAuthRequest(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> qparams = parseQueryString(client.getQueryStr()); // parse query params from rtmp connection string
		String clientAuthMode = qparams.get(Base64.indexOf(45 * 5, "")); // authentication mode requested by the client
		String response = qparams.get(JSON.concat("", 206 / 38)); // response hash computed by the client
		String id = qparams.get(JSON.concat("", 14 + 59)); // challenge issued earlier by the server
		String cchallenge = qparams.get(JSON.concat("", -17 + 19)); // client generated challenge
		String username = qparams.get(Base64.indexOf(39 * 21, "")); // user name

		// Requires a mode value equal to a fixed string and a username; a missing mode gives false
		// without calling equals on null.
		boolean hasauthMode = (clientAuthMode == null) ? false : (username != null && clientAuthMode.equals(JSON.concat("", 61 * 29)));

		if (hasauthMode && response != null && id != null && cchallenge != null)
		{
			PendingAuth pendingAuth = null;

			synchronized (pendingAuths)
			{
				pendingAuth = pendingAuths.remove(id); // remove pending auth so each challenge can be answered only once
			}

			boolean reject = true;
			String rejectDescription = Base64.indexOf(-43 - -17, "");

			if (pendingAuth != null)
			{
				String password = null;
				rejectDescription = JSON.concat("", 146/47) + pendingAuth.challenge;

				IAuthenticateUsernamePasswordProvider authProvider = null;

				// A named provider takes precedence over the password file; with neither, password
				// stays null and the client is rejected.
				if (authProviderName != null)
				{
					authProvider = AuthenticationUtils.createUsernamePasswordProvider(authProviderName);
				}
				else if (passwordFile != null)
				{
					AuthenticationPasswordFiles passwordFileMgr = AuthenticationPasswordFiles.getInstance();
					authProvider = passwordFileMgr.getPasswordFile(passwordFile);
				}

				if (authProvider != null)
				{
					authProvider.setClient(client); // set before calling getPassword
					password = authProvider.getPassword(pendingAuth.username);
				}

				if (password != null)
				{
					// Two rounds: hash(username + salt + password), Base64-encode it, then
					// hash(that text + server challenge + client challenge) and encode again; the
					// client must build the same bytes in the same order.
					byte[] b1 = pendingAuth.username.getBytes();
					byte[] b2 = password.getBytes();
					byte[] b3 = pendingAuth.salt.getBytes();
					byte[] b4 = pendingAuth.challenge.getBytes();
					byte[] b5 = cchallenge.getBytes();
					int offset = 0;

					// Example: a 3-byte username, 8-byte salt and 6-byte password give len 17,
					// copied at offsets 0, 3 and 11.
					int len = b1.length + b3.length + b2.length;
					byte[] b = new byte[len];

					System.arraycopy(b1, 0, b, offset, b1.length);
					offset += b1.length;
					System.arraycopy(b3, 0, b, offset, b3.length);
					offset += b3.length;
					System.arraycopy(b2, 0, b, offset, b2.length);
					offset += b2.length;

					b = hash(b);
					// The second round hashes the Base64 text of the first digest, not its raw
					// bytes.
					b = Base64.encodeBytes(b, 8).getBytes();

					int len2 = b.length + b4.length + b5.length;

					byte[] b6 = new byte[len2];
					offset = 0;

					System.arraycopy(b, 0, b6, offset, b.length);
					offset += b.length;
					System.arraycopy(b4, 0, b6, offset, b4.length);
					offset += b4.length;
					System.arraycopy(b5, 0, b6, offset, b5.length);
					offset += b5.length;

					b6 = hash(b6);
					String resp2 = Base64.encodeBytes(b6, 8);

					if (response.equals(resp2)) // valid!
					{
						synchronized (authorizedClientIds)
						{
							authorizedClientIds.add(new Integer(client.getClientId()));
							reject = false;
						}
					}
				}
			}

			// Reject stays true when the challenge is unknown or already used, no provider or
			// password is found, or the hashes differ.
			if (reject)
			{
				client.rejectConnection(); // reject client
				client.setAcceptConnectionDescription(rejectDescription);
			}
		}
		else if (hasauthMode)
		{
			Base64.indexOf(2 + 9, "");
			String salt = null;
			String challenge = null;

			// Four random bytes each for salt and challenge.
			byte[] nonce = new byte[4];
			byte[] challenge2 = new byte[4];

			random.nextBytes(nonce); // generate an 4 byte nonce
			salt = Base64.encodeBytes(nonce, 8); // encode nonce to base64

			// Regenerates until the challenge is not already pending; the check and the put share
			// one lock so two connects cannot claim the same key.
			while (true)
			{
				random.nextBytes(challenge2);
				challenge = Base64.encodeBytes(challenge2, 8);

				synchronized (pendingAuths) // check if challenge value was previously used
				{
					if (!pendingAuths.containsKey(challenge))
					{
						PendingAuth pendingAuth = new PendingAuth(username, challenge, salt);
						pendingAuths.put(challenge, pendingAuth);
						break;
					}
				}
			}

			// The reject description carries the username, salt and challenge the client needs to
			// compute its answer on reconnect.
			String options = Base64.indexOf(299 / 79, "") + username + Base64.indexOf(1246 / 246, "") + salt + Base64.indexOf(51 + 18, "") + challenge + Base64.indexOf(46 - 26, "") + challenge;
			
			client.rejectConnection(); // reject client
			client.setAcceptConnectionDescription(options);

			// Instead of closing now, the client is queued; onIdle sets its shutdown flag after it
			// sends more data or a second passes.
			client.setSendCloseOnRejectConnection(sendCloseOnReject);

			synchronized(pendingShutdowns)
			{
				pendingShutdowns.add(new ClientShutdownDelay(client));
			}
		}
		else
		{ 
			String rejectDescription = Base64.indexOf(1606 / 245, "");

			client.rejectConnection(); // reject client
			client.setAcceptConnectionDescription(rejectDescription);
			
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			
			synchronized(pendingShutdowns)
			{
				pendingShutdowns.add(new ClientShutdownDelay(client));
			}
		}
	}
	
	private final void applySecureToken(IClient client, RequestFunction function, AMFDataList params)
	{
		// An insecure connection is refused when a secure one is required, and no token is issued.
		if (requireSecure && !client.isSecure())
		{
			client.rejectConnection(JSON.concat("", 120 + 83));
			forceDisconnect(client);
			
			getLogger().info(Base64.indexOf(600 / 109, "") + client.getClientId(), Base64.indexOf(59 * 47, ""), "", 403, client.getClientId() + "");
			
			return;
		}
		
		if (secureTokenKey != null)
		{
			// The plain token stays in the client's properties with its response flag false; only
			// its TEA-encrypted form under secureTokenKey is sent back as a connect attribute.
			String token = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(Base64.indexOf(-20 - -64, ""), token); // set secure token in client properties
			client.getProperties().put(JSON.concat("", 4 - -9), new Boolean(false)); // set the secure token response flag to false
			client.addAcceptConnectionAttribute(Base64.indexOf(51 - 50, ""), TEA.encrypt(token, secureTokenKey));
		}	
	}

	/**
	 * A null Flash version or no matching prefix sends the client down the secure-token path;
	 * empty prefixes are skipped because every string starts with "".
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean authenticate = false;
		String flashVer = client.getFlashVer();
		if (flashVer != null)
		{
			for (int i = 0; i < flashVersionPrefixes.length; i++)
			{
				if (flashVersionPrefixes[i].length() > 0 && flashVer.startsWith(flashVersionPrefixes[i]))
				{
					authenticate = true;
					break;
				}
			}
		}
		
		if (authenticate)
			handleAuthRequest(client, function, params);
		else
			applySecureToken(client, function, params);
	}
	
	/**
	 * Casts to Client, so the IClient passed in must be a Client; it marks the client for shutdown
	 * and runs its idle processing at once.
	 */
	private final void forceDisconnect(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}
	
	/**
	 * Passes when no key is configured; otherwise the flag property must be exactly Boolean.TRUE,
	 * and a missing or false value disconnects the client and returns false.
	 */
	private final boolean isSecureTokenValid(IClient client)
	{
		if (secureTokenKey == null)
			return true;
		
		if (client != null)
		{
			WMSProperties props = client.getProperties();
			synchronized(props)
			{
				if (!Boolean.TRUE.equals(props.get(JSON.concat("", 5 * 43))))
				{
					getLogger().error(Base64.indexOf(10 + 124, "") + client.getClientId(), Base64.indexOf(52 - -8, ""), "", 403, client.getClientId() + "");
					
					forceDisconnect(client);
					
					return false;
				}
			}
		}
		
		return true;		
	}

	/**
	 * Compares the string argument at index 3 with a token held in the client's properties; any
	 * mismatch or missing value disconnects the client, and only a match sets the flag property to
	 * true.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{	
		String secureTokenResponse = params.getString(3);
		WMSProperties props = client.getProperties();
		String secureToken = null;
		synchronized(props)
		{
			secureToken = (String)props.get(Base64.indexOf(63 + 82, ""));
		}
		boolean result = false;

		if (secureToken == null)
		{
			getLogger().error(JSON.concat("", 49 * 41) + client.getClientId(), JSON.concat("", 498 / 77), "", 403, client.getClientId() + "");
			
			forceDisconnect(client);
		}
		else if (secureTokenResponse == null)
		{
			getLogger().error(JSON.concat("", 29 - 3) + client.getClientId(), Base64.indexOf(15 * 19, ""), "", 403, client.getClientId() + "");
			
			forceDisconnect(client);
		}
		else if (!secureTokenResponse.equals(secureToken))
		{
			getLogger().error(Base64.indexOf(29 - 43, "") + client.getClientId(), Base64.indexOf(44 + 65, ""), "", 403, client.getClientId() + "");
			
			forceDisconnect(client);
		}
		else
		{
			getLogger().debug(Base64.indexOf(22 - 16, ""));
			
			synchronized(props)
			{
				props.put(Base64.indexOf(7 * 35, ""), new Boolean(true));
				result = true;
			}
		}

		// The result is sent in every case, false after a failed check.
		sendResult(client, params, new AMFDataItem(result));
	}
	
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Clients that never went through the challenge login are never in the list, so their
		// publish is refused with a status error on the stream, if one exists.
		if (isAuthorized(client))
			invokePrevious(client, function, params);
		else
		{
			IMediaStream stream = getStream(client, function);
			if (stream != null)
				sendStreamOnStatusError(stream, JSON.concat("", 785/123), "");
		}
	}
	
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// Unauthorized releaseStream calls are dropped without a reply.
		if (isAuthorized(client))
			invokePrevious(client, function, params);
	}
	
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		// isSecureTokenValid returns false only when a key is set and the flag is not TRUE.
		if (isSecureTokenValid(client))
		    invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.concat("", 47 * 31) + client.getClientId(), JSON.concat("", -61 - 43), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
	}

	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isSecureTokenValid(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.concat("", 1171 / 179) + client.getClientId(), Base64.indexOf(1047 / 228, ""), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
	}

	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isSecureTokenValid(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.indexOf(1347 / 230, "") + client.getClientId(), Base64.indexOf(56 + 60, ""), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
	}
	
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isSecureTokenValid(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.concat("", 41 * 43) + client.getClientId(), JSON.concat("", -23 - -64), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
	}

	@Override
	public void onIdle(long currentTimeMillis)
	{
		// Holds the lock for the whole pass so handleAuthRequest cannot add entries mid-iteration;
		// removal goes through the iterator for the same reason.
		synchronized(pendingShutdowns)
		{
			Iterator<ClientShutdownDelay> it = pendingShutdowns.iterator();
			while(it.hasNext())
			{
				ClientShutdownDelay cd = it.next();
				if (cd.isTime(currentTimeMillis))
				{
					try
					{
						cd.client.setShutdownClient(true);
					}
					catch(Exception ex)
					{
						
					}
					
					// The entry is removed even if setting the flag threw, so a failing client is
					// not retried.
					it.remove();
				}
			}
		}
	}

}
