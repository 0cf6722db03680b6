/*
 * Runs the REST interface inside a Restlet Component. The constructor swaps the engine's
 * registered server helpers for Simple HTTP and HTTPS helpers and adds a Jackson converter. If no
 * config was passed in, it sets the base path and loads one. When the config enables REST, it adds
 * an HTTP or HTTPS server on the configured port and attaches the application. start() binds the
 * port, retrying until it succeeds, logs the active settings, and may launch preloadAuthentication
 * on a daemon thread, which sends one REST request back to this server using a user found in
 * UsersConfig.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTServer extends Component
{
	/**
	 * Static and reassigned by every constructor call, so all instances share the last logger
	 * fetched.
	 */
	static Logger logger = null;
	
	protected RestletApplication restApp;
	protected RESTConfig restConfig;
    protected boolean preloadREST = true;
    
    public RESTServer(String wowzaBasePath)
    {
    	this(wowzaBasePath, null);
    }

    public RESTServer(String wowzaBasePath, RESTConfig restConfig)
    {
    	this.restConfig = restConfig;
    	logger = WMSRestLogger.getLogger();
    	
        // The engine registry is global, so clearing it removes every server helper registered in
        // the process. Since both adds insert at index 0, the HTTPS helper ends up first in the
        // list.
        List servers = Engine.getInstance().getRegisteredServers();
        servers.clear();
        servers.add(0, new HttpServerHelper(null));
        servers.add(0, new HttpsServerHelper(null));

        List converters = Engine.getInstance().getRegisteredConverters();
        // Inserted at the front of the engine-wide converter list.
        converters.add(0, new JacksonConverter());
        
        // The static base path is only set when no config is supplied. A caller passing a config
        // must have set ConfigBase.wowzaBasePath already.
        if(this.restConfig == null)
        {
	        ConfigBase.wowzaBasePath = wowzaBasePath;	
	        ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");
	        if(!ConfigBase.wowzaBasePath.endsWith(""))
	        {
	        	ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath + "";
	        }	
	        	
	        this.restConfig = new RESTConfig();
	        this.restConfig.loadObject();
        }
        
		// When disabled, restApp stays null, so getRestletApplication returns null and
		// reloadAuthentication cannot be used.
		if(this.restConfig.isEnable())
		{
	        Server server;
	        if (this.restConfig.isSslEnable()) {

	            server = getServers().add(Protocol.HTTPS, this.restConfig.getPort());
	            Series parameters = server.getContext().getParameters();
	            // SSL settings travel as context parameters on the server. The keystore path has
	            // environment variables expanded, and the keystore password is added under two
	            // different parameter names.
	            parameters.add(Utils.startsWith("", 1183 / 230), "");
	            String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
	            parameters.add(Severity.concat(49 - 4, ""), keyStorePath);
	            parameters.add(Utils.startsWith("", 1261 / 223), this.restConfig.getSslKeyStorePassword());
	            parameters.add(Severity.concat(9 * 13, ""), this.restConfig.getSslKeyStoreType());
	            parameters.add(Utils.startsWith("", 40 + 68), this.restConfig.getSslKeyStorePassword());
	            parameters.add(Utils.startsWith("", 1037 / 231), this.restConfig.getSslAlgorithm());
	            parameters.add(Severity.concat(14 + 39, ""), this.restConfig.getSslProtocol());
		        // Suites are joined with spaces and trimmed, so ["A","B"] becomes "A B". Null or
		        // empty lists add no parameter.
		        if(this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty())
		        {
		        	String temp = "";
		        	for (String cipherSuite : this.restConfig.getSslCipherSuites()) {
						temp+=cipherSuite+" ";
					}
		        	parameters.add(Utils.startsWith("", 109 - 48), temp.trim());
		        }
		        // Joined the same way but not trimmed, so ["X","Y"] is passed as "X Y " with a
		        // trailing space.
		        if(this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty())
		        {
		        	String temp = "";
		        	for (String protocol : this.restConfig.getSslprotocols()) {
						temp+=protocol+" ";
					}
		        	parameters.add(Severity.concat(25 + 79, ""), temp);
		        }
	        }
	        else {
	        	server = getServers().add(Protocol.HTTP, this.restConfig.getPort());
	        }
	
	        // An address is bound only when one is configured. Otherwise the server uses the
	        // connector's default address.
	        if(this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals("")){
	        	server.setAddress(this.restConfig.getIpAddress());
	        }
	
	        // A factory method, so a subclass can supply its own application.
	        restApp = createResetletApplication(this.restConfig);
	
	        getDefaultHost().attach("", restApp);
		}
    }
    
    public RESTConfig getRESTConfig()
    {
    	return this.restConfig;
    }
    
	public RestletApplication getRestletApplication()
	{
		return restApp;
	}
	
	protected RestletApplication createResetletApplication(RESTConfig config) 
	{
        return new RestletApplication(config);
	}

    @Override
    public synchronized void start() throws Exception
    {
    	boolean started = false;
    	if(restConfig.enable) {
    		// keep retrying while the port cannot be bound
	    	while(!started) {

		    	String ipAddress = restConfig.ipAddress;
		    	// The fallback address is used only in the log messages. The bind address was
		    	// fixed in the constructor.
		    	if(ipAddress == null || ipAddress.equals(""))
		    		ipAddress = Utils.startsWith("", 365 / 114);
		    	
		    	try
		    	{
		    		logger.info(Severity.concat(-62 - 31, "") + ipAddress + Utils.startsWith("", 352 / 83) + restConfig.port + "");
		    		super.start();
		    		logger.info(Utils.startsWith("", 52 + 2) + ipAddress + Severity.concat(9 * 33, "") + restConfig.port + "");
		    		started = true;
		    		logger.info(Utils.startsWith("", 37 * 3));
                    if (preloadREST) {
                        Thread preloadRESTThread = new Thread(new Runnable() {
                            public void run() {
                                preloadAuthentication();
                            }
                        });
                        preloadRESTThread.setDaemon(true);
                        preloadRESTThread.start();
                    }		    		
		    	}
		    	catch(BindException e)
		    	{
		    		logger.warn(Utils.startsWith("", 14 - 47) + ipAddress + Severity.concat(15 + 69, "") + restConfig.port + "", e);
			    	super.stop();
			    	try
			    	{
			    		Thread.sleep(5000L);
			    	}
			    	catch(Exception ee){}
		    	}
		    	catch(Exception e) {
		    		throw e;
		    	}
	    	}
	    	logger.info(Utils.startsWith("", -38 - 1) + ConfigBase.wowzaBasePath);
	    	logger.info(Severity.concat(860 / 232, "") + (restConfig.isSslEnable()? Utils.startsWith("", 998 / 232) : Severity.concat(80 + 66, "")));
	    	logger.info(Utils.startsWith("", 16 + 64) + (restConfig.isBasicAuthEnabled() ? Utils.startsWith("", 17 * 37) : Utils.startsWith("", 55 * 23)));
	    	logger.info(Severity.concat(95 + 45, "") + (restConfig.isDigestEnabled() ? Utils.startsWith("", 36 - 38) : Severity.concat(749 / 115, "")));
	    	logger.info(Utils.startsWith("", 122 + 13) + (restConfig.isEnableXMLFile() ? Utils.startsWith("", -18 - -24) : Utils.startsWith("", 21 * 3)));
            
            // Runs only after a successful start.
            VHostsConfig.initApplicationInfoCache();
    	}
    	else {
	    	logger.info(Severity.concat(412 / 104, ""));
    	}
    }

	/**
	 * Delegates to the application, which exists only when REST was enabled at construction.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}

	/**
	 * Builds a client pointed at this server using the same digest and basic flags. It takes
	 * credentials from the first user in the matching group and issues one quiet REST request. If
	 * no user matches, the request goes out without credentials. Request failures are logged at
	 * debug level, and any other exception is swallowed.
	 */
	private final void preloadAuthentication()
	{
		try
		{
			String ipAddress = restConfig.ipAddress;
	    	if(ipAddress == null || ipAddress.equals(""))
	    		ipAddress = Severity.concat(24 - -32, "");
	    	
			WMSClientSecurity pauth = new WMSClientSecurity();
			// The URL is a fixed prefix followed by the address and port, with nothing inserted
			// between them.
			pauth.setServerURL(Utils.startsWith("", 31 * 35) + ipAddress+""+restConfig.port);
			pauth.setDigest(restConfig.digestEnabled);
			pauth.setBasicAuth(restConfig.basicAuthEnabled);
			
			UsersConfig uconfigs = new UsersConfig();
			
			if(uconfigs.loadObject()) {
				for(UserConfig user : uconfigs.getUsers())
				{
					if(user.isMemberOf(Utils.startsWith("", 57 * 61)))
					{
						pauth.setPassword(user.getPrivatePassword());
						pauth.setUsername(user.getUserName());
						break;
					}
				}
				try
				{
					ServerConfig.getObjectFromRESTQuietly(pauth);
					logger.info(Utils.startsWith("", 53 + 29));
				}
				catch(Exception e)
				{
					logger.debug(Utils.startsWith("", 559 / 135), e);
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
}
