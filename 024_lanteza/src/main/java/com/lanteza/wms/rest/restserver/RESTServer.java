/*
 * RESTServer is a Restlet Component. Its constructor swaps the engine's server helpers for Jetty
 * HTTP/HTTPS ones, puts a Jackson converter first and loads a RESTConfig if none is passed. When
 * that config enables REST, it adds one HTTP or HTTPS connector on the configured port, with SSL
 * context parameters taken from the config, and attaches a RestletApplication to the default host.
 * start() retries binding every five seconds while the address is in use, then logs the settings,
 * starts a daemon thread that sends a first request to the server, and loads the application info
 * cache. The constructor sets restConfig and restApp, and start(), reloadAuthentication and
 * preloadServerConfig then read them.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;

import java.net.BindException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.ext.jetty.HttpServerHelper;
import org.restlet.ext.jetty.HttpsServerHelper;

/**
 * Extends Component, so getServers() and getDefaultHost() used below are the Restlet component's
 * own connector list and virtual host.
 */
public class RESTServer extends org.restlet.Component {

	/**
	 * Static and shared by every instance; it stays null until a RESTServer constructor runs and
	 * assigns it from WMSRestLogger.
	 */
	static Logger log = null;

	/**
	 * Set only when the config enables REST, so it is null for a disabled server and
	 * getRestletApplication then returns null.
	 */
	protected RestletApplication	restApp;
	protected RESTConfig			restConfig;
	/**
	 * Protected and true by default; setting it false before start() skips the background preload
	 * request.
	 */
	protected boolean				preloadREST = true;

	/**
	 * Passes a null config, which makes the other constructor publish the base path and load its
	 * own RESTConfig.
	 */
	public RESTServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}
	
	/**
	 * When a non-null restConfig is given, wowzaBasePath is ignored and ConfigBase.wowzaBasePath
	 * is left untouched.
	 */
	public RESTServer(String wowzaBasePath, RESTConfig restConfig)
	{
		
		this.restConfig = restConfig;
		
	    log = WMSRestLogger.getLogger();

		//replace the registered restlet server helpers with the Jetty ones
        List serverHelpers = org.restlet.engine.Engine.getInstance().getRegisteredServers();
        // The Engine instance is JVM-wide, so clearing its registered servers affects every
        // Component in the process, not just this one.
        serverHelpers.clear();
        serverHelpers.add(0, new HttpServerHelper(null));
        // Both helpers are inserted at index 0, so after these two lines the HTTPS helper sits
        // ahead of the HTTP helper.
        serverHelpers.add(0, new HttpsServerHelper(null));
        
        //register the Jackson converter ahead of the other converters
        org.restlet.engine.Engine.getInstance().getRegisteredConverters().add(0, new org.restlet.ext.jackson.JacksonConverter());
		
		// The static base path is set before the RESTConfig is created, so it is already in place
		// when loadObject runs.
		if(this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");
			
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath+="";

			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}

		// With REST disabled, no connector is added and nothing is attached, so start() only logs
		// a single message.
		if (this.restConfig.isEnable())
		{
			
			//start standalone REST server
			
			Server restServer;
			
			if (this.restConfig.isSslEnable())
			{
				// add SSL server
				restServer = getServers().add(Protocol.HTTPS, this.restConfig.getPort());

				// configure SSL parameters
				int key = TranscoderOverlayDecodeAppConfig$1.valueOf();
				// Each SSL setting goes into the connector's context parameters as a name/value
				// pair; the names come from TranscoderOverlayDecodeAppConfig$1.valueOf, and key is
				// re-read before every such call.
				String name = TranscoderOverlayDecodeAppConfig$1.valueOf(431 / 112, key * 3 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(7, ""));
				key = TranscoderOverlayDecodeAppConfig$1.valueOf();
				// Unlike the later parameters, this value comes from the same helper rather than
				// from restConfig.
				restServer.getContext().getParameters().add(name, TranscoderOverlayDecodeAppConfig$1.valueOf(1033 / 153, key * 3 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(97, "")));
				// Environment variables in the configured keystore path are expanded through
				// SystemUtils before the path is handed to the connector.
				String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				key = TranscoderOverlayDecodeAppConfig$1.valueOf();
				restServer.getContext().getParameters().add(TranscoderOverlayDecodeAppConfig$1.valueOf(106 - 66, key * 2 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(88, "") : ""), keyStorePath);
				key = TranscoderOverlayDecodeAppConfig$1.valueOf();
				// The keystore password is added here and again further down under a second
				// parameter name.
				restServer.getContext().getParameters().add(TranscoderOverlayDecodeAppConfig$1.valueOf(33 * 5, key * 2 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(116, "")), this.restConfig.getSslKeyStorePassword());
				key = TranscoderOverlayDecodeAppConfig$1.valueOf();
				restServer.getContext().getParameters().add(TranscoderOverlayDecodeAppConfig$1.valueOf(37 - -56, key * 2 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(43, "")), this.restConfig.getSslKeyStoreType());
				key = TranscoderOverlayDecodeAppConfig$1.valueOf();
				restServer.getContext().getParameters().add(TranscoderOverlayDecodeAppConfig$1.valueOf(107 - 19, key * 4 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 80)), this.restConfig.getSslKeyStorePassword());
				key = TranscoderOverlayDecodeAppConfig$1.valueOf();
				restServer.getContext().getParameters().add(TranscoderOverlayDecodeAppConfig$1.valueOf(-13 - 9, key * 2 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(9, "")), this.restConfig.getSslAlgorithm());
				key = TranscoderOverlayDecodeAppConfig$1.valueOf();
				restServer.getContext().getParameters().add(TranscoderOverlayDecodeAppConfig$1.valueOf(-12 - -43, key * 2 % key != 0 ? SourceDriverNamesList$1.replace("", 81) : ""), this.restConfig.getSslProtocol());

				// Cipher suites are added only for a non-null, non-empty list, joined with single
				// spaces and trimmed; for example, ["A", "B"] becomes "A B " and then "A B".
				if(this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty())
				{
					String strArray = "";
					for (String cipherSuite : this.restConfig.getSslCipherSuites())
					{
						strArray += cipherSuite + " ";
					}
					key = TranscoderOverlayDecodeAppConfig$1.valueOf();
					restServer.getContext().getParameters().add(TranscoderOverlayDecodeAppConfig$1.valueOf(1004 / 213, key * 2 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 85)), strArray.trim());
				}

				// Protocols are joined the same way, one space after each entry, and passed on
				// under their own parameter name.
				if(this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty())
				{
					String strArray = "";
					for (String sslStrProtocol : this.restConfig.getSslprotocols())
					{
						strArray += sslStrProtocol + " ";
					}
					key = TranscoderOverlayDecodeAppConfig$1.valueOf();
					restServer.getContext().getParameters().add(TranscoderOverlayDecodeAppConfig$1.valueOf(23 * 55, key * 4 % key != 0 ? SourceDriverNamesList$1.replace("", 65) : ""), strArray);
				}

			}
			else
			{
				// add normal server
				restServer = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}

			// The bind address is set only when the configured IP is non-null and non-empty;
			// otherwise the connector's address is left unset.
			if(this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
				restServer.setAddress(this.restConfig.getIpAddress());
			
			// Protected factory, so a subclass can supply its own application; it returns null if
			// the RestletApplication constructor throws RESTServer$NullPointerException.
			restApp = createResetletApplication(this.restConfig);

			// Attached at the empty path of the default host, so this application receives the
			// requests routed to the component's host.
			getDefaultHost().attach("", restApp);
		}
	}
	
	public RESTConfig getRESTConfig()
	{
		return this.restConfig;
	}
	
	public RestletApplication getRestletApplication() {
		return this.restApp;
	}
	
	/**
	 * Turns a RESTServer$NullPointerException from the RestletApplication constructor into a null
	 * result instead of letting it propagate.
	 */
	protected RestletApplication createResetletApplication(RESTConfig restConfig)
	{
		try
		{
			return new RestletApplication(restConfig);
		}
		catch (RESTServer$NullPointerException e)
		{
			return null;
		}
	}
	
	/**
	 * Synchronized, so a second start() call waits until the retry loop and the logging of a first
	 * call have finished.
	 */
	@Override
	public synchronized void start() throws Exception {
		int key;
		String label;
		String value;
		if (restConfig.enable)
		{
			boolean started = false;
			
			// The loop ends only when super.start() succeeds. A BindException stops the component
			// and waits five seconds before trying again, and any other exception is rethrown.
			// There is no attempt limit, so an address that stays busy keeps start() and this
			// object's lock busy too.
			while(!started)	//retry at a delay while the address is still in use
			{
				String serverIp = restConfig.ipAddress;
				// With no configured IP, a fallback host string from
				// SourceDriverNamesList$1.replace is used; serverIp here only feeds the log
				// messages.
				if(serverIp == null || serverIp.equals(""))
				{
					key = SourceDriverNamesList$1.replace();
					serverIp = SourceDriverNamesList$1.replace(key * 2 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 70), 5 + 106);
				}

				try
				{
					key = SourceDriverNamesList$1.replace();
					label = SourceDriverNamesList$1.replace(key * 4 % key != 0 ? SourceDriverNamesList$1.replace("", 103) : "", 5 * 39);
					key = SourceDriverNamesList$1.replace();
					log.info(label + serverIp + SourceDriverNamesList$1.replace(key * 5 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(57, "") : "", 16 + 98) + restConfig.port + "");
					
					// Starts the component's connectors; a port or address already in use surfaces
					// here as the BindException caught below.
					super.start();
					started = true;
					
					key = SourceDriverNamesList$1.replace();
					label = SourceDriverNamesList$1.replace(key * 5 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 98), 86 - 74);
					key = SourceDriverNamesList$1.replace();
					log.info(label + serverIp + SourceDriverNamesList$1.replace(key * 3 % key != 0 ? SourceDriverNamesList$1.replace("", 39) : "", 616 / 116) + restConfig.port + "");
					key = SourceDriverNamesList$1.replace();
					log.info(SourceDriverNamesList$1.replace(key * 4 % key != 0 ? SourceDriverNamesList$1.replace("", 63) : "", 33 * 55));
					
					// The preload runs on its own thread, so start() does not wait for the HTTP
					// round trip to its own server.
					if (preloadREST)
					{
						Thread serverConfigPreloadThread = new Thread(new Runnable() {
							@Override
							public void run()
							{
								try{preloadServerConfig();}catch (RESTServer$NullPointerException e){}
							}
						});
						
						// As a daemon thread it does not keep the JVM alive if the preload request
						// is still pending at shutdown.
						serverConfigPreloadThread.setDaemon(true);
						serverConfigPreloadThread.start();
					}
				}
				catch (BindException e)
				{
					key = SourceDriverNamesList$1.replace();
					label = SourceDriverNamesList$1.replace(key * 5 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(57, "") : "", 5 * 19);
					key = SourceDriverNamesList$1.replace();
					log.warn(label + serverIp + SourceDriverNamesList$1.replace(key * 3 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 37), 668 / 138) + restConfig.port + "", e);
					// The component is stopped before sleeping, so the next attempt calls
					// super.start() from a stopped state.
					super.stop();
	                
	                // Any exception from the sleep, including an interrupt, is swallowed, so
	                // interrupting this thread does not end the retry loop.
	                try{Thread.sleep(5000);}catch(Exception e2){}
				}
				catch (Exception e)
				{
					throw e;
				}
			}

			// After startup, the base path is logged, then one label/value line each for SSL,
			// basic auth, digest, digest file, remote auth and XML file; each value is chosen from
			// two strings by the matching config flag.
			key = SourceDriverNamesList$1.replace();
			log.info(SourceDriverNamesList$1.replace(key * 4 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(108, "") : "", 30 - 4) + ConfigBase.wowzaBasePath);
			
			key = SourceDriverNamesList$1.replace();
			label = SourceDriverNamesList$1.replace(key * 5 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(124, ""), 55 + 50);
			if(restConfig.isSslEnable())
			{
				key = SourceDriverNamesList$1.replace();
				value = SourceDriverNamesList$1.replace(key * 3 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(77, ""), 1067 / 168);
			}
			else
			{
				key = SourceDriverNamesList$1.replace();
				value = SourceDriverNamesList$1.replace(key * 3 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 66), 54 + 17);
			}
			log.info(label + value);
			
			key = SourceDriverNamesList$1.replace();
			label = SourceDriverNamesList$1.replace(key * 4 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(7, ""), 53 * 15);
			if(restConfig.isBasicAuthEnabled())
			{
				key = SourceDriverNamesList$1.replace();
				value = SourceDriverNamesList$1.replace(key * 2 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(60, "") : "", 334 / 63);
			}
			else
			{
				key = SourceDriverNamesList$1.replace();
				value = SourceDriverNamesList$1.replace(key * 4 % key != 0 ? SourceDriverNamesList$1.replace("", 82) : "", -42 - 59);
			}
			log.info(label + value);

			key = SourceDriverNamesList$1.replace();
			label = SourceDriverNamesList$1.replace(key * 3 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(90, "") : "", 952 / 149);
			if(restConfig.isDigestEnabled())
			{
				key = SourceDriverNamesList$1.replace();
				value = SourceDriverNamesList$1.replace(key * 5 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(124, "") : "", 476 / 99);
			}
			else
			{
				key = SourceDriverNamesList$1.replace();
				value = SourceDriverNamesList$1.replace(key * 3 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(62, ""), 25 * 43);
			}
			log.info(label + value);

			key = SourceDriverNamesList$1.replace();
			label = SourceDriverNamesList$1.replace(key * 4 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(7, ""), 10 - 42);
			if(restConfig.isDigestFileEnabled())
			{
				key = SourceDriverNamesList$1.replace();
				value = SourceDriverNamesList$1.replace(key * 4 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(29, ""), 74 + 115);
			}
			else
			{
				key = SourceDriverNamesList$1.replace();
				value = SourceDriverNamesList$1.replace(key * 3 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(42, ""), 53 * 11);
			}
			log.info(label + value);

			key = SourceDriverNamesList$1.replace();
			label = SourceDriverNamesList$1.replace(key * 2 % key != 0 ? SourceDriverNamesList$1.replace("", 43) : "", 431 / 84);
			if(restConfig.isRemoteAuthEnabled())
			{
				key = SourceDriverNamesList$1.replace();
				value = SourceDriverNamesList$1.replace(key * 3 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 96), 418 / 118);
			}
			else
			{
				key = SourceDriverNamesList$1.replace();
				value = SourceDriverNamesList$1.replace(key * 4 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(39, ""), -61 - -2);
			}
			log.info(label + value);

			key = SourceDriverNamesList$1.replace();
			label = SourceDriverNamesList$1.replace(key * 3 % key != 0 ? SourceDriverNamesList$1.replace("", 118) : "", 124 + 68);
			if(restConfig.isEnableXMLFile())
			{
				key = SourceDriverNamesList$1.replace();
				value = SourceDriverNamesList$1.replace(key * 4 % key != 0 ? SourceDriverNamesList$1.replace("", 67) : "", -56 - -6);
			}
			else
			{
				key = SourceDriverNamesList$1.replace();
				value = SourceDriverNamesList$1.replace(key * 3 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(5, ""), 120 - 17);
			}
			log.info(label + value);
			
			// load the application info cache
			try
			{
				// A failure here is logged as an error but does not fail start(), so the REST
				// server stays up without the cache.
				VHostsConfig.initApplicationInfoCache();
			}
			catch(Exception e1)
			{
				key = SourceDriverNamesList$1.replace();
				log.error(SourceDriverNamesList$1.replace(key * 2 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(3, "") : "", 45 * 15), e1);
			}
		}
		else
		{
			// Disabled branch: nothing is started, and only one message is logged.
			key = SourceDriverNamesList$1.replace();
			log.info(SourceDriverNamesList$1.replace(key * 3 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 30), -51 - -57));
		}

	}
	
	/**
	 * Returns a Boolean object, so null can mean that loadAuthentication threw
	 * RESTServer$NullPointerException; it relies on restApp having been created, which only
	 * happens when REST is enabled.
	 */
	public Boolean reloadAuthentication() {
		try
		{
			return restApp.loadAuthentication();
		}
		catch (RESTServer$NullPointerException e)
		{
			return null;
		}
	}

	// Issues a first REST request against this server in the background.
	private final void preloadServerConfig()
	{
		// The outer catch swallows every Exception, so a failed preload leaves no trace beyond the
		// debug log below.
		try
		{
			int key;
			String serverIp = restConfig.ipAddress;
			// Uses the same fallback as start() when no IP is configured, so the request goes to
			// the host that start() logs.
			if(serverIp == null || serverIp.equals(""))
			{
				key = TranscoderOverlayDecodeAppConfig$1.valueOf();
				serverIp = TranscoderOverlayDecodeAppConfig$1.valueOf(52 - 45, key * 3 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(17, ""));
			}
			
			WMSClientSecurity security = new WMSClientSecurity();
			key = TranscoderOverlayDecodeAppConfig$1.valueOf();
			// The server URL is a prefix from the helper, then the host, an empty separator and
			// the configured port.
			security.setServerURL(TranscoderOverlayDecodeAppConfig$1.valueOf(17 * 47, key * 5 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 19)) + serverIp + "" + restConfig.port);
			security.setDigest(restConfig.digestEnabled);
			// Digest and basic auth flags are copied from restConfig, so the client authenticates
			// the same way the server expects.
			security.setBasicAuth(restConfig.basicAuthEnabled);
			UsersConfig usersConfig = new UsersConfig();
			key = TranscoderOverlayDecodeAppConfig$1.valueOf();
			// A default username and password from the helper are used unless a matching user is
			// found below.
			security.setUsername(TranscoderOverlayDecodeAppConfig$1.valueOf(264 / 80, key * 2 % key != 0 ? SourceDriverNamesList$1.replace("", 110) : ""));
			key = TranscoderOverlayDecodeAppConfig$1.valueOf();
			security.setPassword(TranscoderOverlayDecodeAppConfig$1.valueOf(57 * 57, key * 3 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(40, "")));

			// If the users configuration does not load, no request is sent at all.
			if (usersConfig.loadObject())
			{
				// The first user that belongs to the group named by the helper supplies the
				// credentials, and the loop stops there; with no match the defaults stay.
				for (UserConfig user : usersConfig.getUsers())
				{
					key = TranscoderOverlayDecodeAppConfig$1.valueOf();
					if(user.isMemberOf(TranscoderOverlayDecodeAppConfig$1.valueOf(66 - 59, key * 5 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 21))))
					{
						security.setPassword(user.getPrivatePassword());
						security.setUsername(user.getUserName());
						break;
					}
				}

				try
				{
					// The returned ServerConfig is not used further; success is logged at info
					// level and a failure at debug level only.
					ServerConfig serverConfig = ServerConfig.getObjectFromRESTQuietly(security);
					key = TranscoderOverlayDecodeAppConfig$1.valueOf();
					log.info(TranscoderOverlayDecodeAppConfig$1.valueOf(807 / 174, key * 5 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 82)));
					
				}
				catch (Exception e)
				{
					key = TranscoderOverlayDecodeAppConfig$1.valueOf();
					log.debug(TranscoderOverlayDecodeAppConfig$1.valueOf(13 * 63, key * 5 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 7)), e);
				}
			}
		}
		catch (Exception e)
		{
		}
		
		
	}
}
