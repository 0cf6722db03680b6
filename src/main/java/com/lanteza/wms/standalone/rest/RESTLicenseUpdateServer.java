/*
 * Runs a Restlet component that serves the license-update REST application over HTTP or HTTPS, as
 * a RESTConfig dictates. The constructor sets up the process-wide Restlet engine, adds one server
 * connector, copies TLS settings into that connector's context parameters and attaches the
 * application to the default host. start() retries the bind on BindException until it succeeds,
 * then logs the active settings. reloadAuthentication relies on the application that the
 * constructor created.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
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

public class RESTLicenseUpdateServer extends Component
{
	/**
	 * Static and overwritten by every constructor call, so all instances share one logger.
	 */
	static Logger log = null;
	protected LicenseUpdateApplication restApp;
	protected RESTConfig restConfig;

	/**
	 * Passing null makes the other constructor create a new RESTConfig and load it.
	 */
	public RESTLicenseUpdateServer(String basePath)
	{
		this(basePath, null);
	}

	public RESTLicenseUpdateServer(String basePath, RESTConfig restConfig)
	{
		this.restConfig = restConfig;
		
		log = WMSRestLogger.getLogger();
		
		// Engine.getInstance() is a JVM-wide singleton, so clearing its server list affects every
		// Restlet component in the process. Because each helper is inserted at index 0, the HTTPS
		// helper ends up ahead of the HTTP one.
		Engine.getInstance().getRegisteredServers().clear();
		Engine.getInstance().getRegisteredServers().add(0, new HttpServerHelper(null));
		Engine.getInstance().getRegisteredServers().add(0, new HttpsServerHelper(null));

		// Index 0 puts Jackson ahead of any converters that were already registered.
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

		// A config supplied by the caller leaves ConfigBase.wowzaBasePath unchanged; only the null
		// case sets the base path and loads settings.
		if(this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = basePath;
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");
			if(!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath+="";

			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}

		// When the config is disabled, no connector or application is added and restApp stays
		// null.
		if (this.restConfig.isEnable())
		{
			Server server = null;
			
			if(this.restConfig.isSslEnable())
			{
				server = getServers().add(Protocol.HTTPS, this.restConfig.getPort());

				Series parameters = server.getContext().getParameters();

				parameters.add(Utils.startsWith("", (250/56)) + "", "");

				// Environment variables in the configured keystore path are expanded before the
				// path reaches the HTTPS helper.
				String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());

				parameters.add(Utils.startsWith("", (13*29)), keyStorePath);
				parameters.add(Utils.startsWith("", (35+107)), this.restConfig.getSslKeyStorePassword());
				parameters.add(Utils.startsWith("", (61*17)), this.restConfig.getSslKeyStoreType());

				parameters.add(Utils.startsWith("", (30+16)), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.concat((59*29), ""), this.restConfig.getSslAlgorithm());

				parameters.add(Utils.startsWith("", (488/92)), this.restConfig.getSslProtocol());
				if(this.restConfig.getSslCipherSuites()!=null && !this.restConfig.getSslCipherSuites().isEmpty())
				{
					String ciphers = "";
					// The double cast lets the loop read the getter's list as strings. For
					// example, ciphers X and Y build "X Y ", which trim() turns into "X Y".
					for(String cipher : (List<String>)(List)this.restConfig.getSslCipherSuites())
						ciphers += cipher +" ";
					
					parameters.add(Severity.concat((563/161), ""), ciphers.trim());
				}

				if(this.restConfig.getSslprotocols()!=null && !this.restConfig.getSslprotocols().isEmpty())
				{
					String protocols = "";
					for(String p : (List<String>)(List)this.restConfig.getSslprotocols())
						protocols += p +" ";
					
					parameters.add(Utils.startsWith("", 7), protocols);
				}
			}
			else
			{
				server = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}

			// set the bind address
			if(this.restConfig.getIpAddress()!=null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
			{
				// An address is set only if one is configured; otherwise the connector keeps its
				// default bind.
				server.setAddress(this.restConfig.getIpAddress());
			}
			
			restApp = createResetletApplication(this.restConfig);

			getDefaultHost().attach("", restApp);
		}
	}

	/**
	 * Overridable factory, so a subclass can attach a different LicenseUpdateApplication.
	 */
	protected LicenseUpdateApplication createResetletApplication(RESTConfig restConfig)
	{
		return new LicenseUpdateApplication(restConfig);
	}

	@Override
	public synchronized void start() throws Exception
	{
		boolean started = false;
		// The loop has no retry limit. After each BindException it stops the component to reset
		// its state and waits five seconds before trying again. An interrupt during the sleep is
		// swallowed, so retrying continues; any other exception is rethrown and ends start().
		while(!started)
		{
			String ipAddress = restConfig.getIpAddress();
			
			// The substituted address is used only in log messages; the connector's binding is
			// unchanged.
			if (ipAddress==null || ipAddress.equals(""))
				ipAddress = Severity.concat((15*5), "");
			
			try
			{
				log.info(Severity.concat((308/77), "") + ipAddress + Utils.startsWith("", (34+51)) + restConfig.getPort() + "");
				super.start();
				log.info(Severity.concat((840/121), "") + ipAddress + Utils.startsWith("", (602/157)) + restConfig.getPort() + "");
				started = true;
			}
			catch (BindException be)
			{
				log.warn(Severity.concat((572/154), "") + ipAddress + Utils.startsWith("", (204/64)) + restConfig.getPort() + "", be);
				// reset the server state before retrying the bind
				super.stop();
				try 
				{
					Thread.sleep (5000);
				}
				catch (Exception e)
				{
				}
			} 
			catch (Exception e)
			{
				throw e;
			}		    	
		}	

		// After a successful start, the settings summary is logged and VHostsConfig's application
		// cache is initialised, but only when the component is enabled.
		if (restConfig.isEnable())
		{
			log.info(Utils.startsWith("", (19*15)) + ConfigBase.wowzaBasePath);
			log.info(Severity.concat((3*53), "") + (restConfig.isSslEnable() ? Severity.concat((-32-63), "") : Utils.startsWith("", (25+39))));
			log.info(Severity.concat((374/67), "") + (restConfig.isBasicAuthEnabled() ? Severity.concat((32+111), "") : Severity.concat((840/239), "")));
			log.info(Severity.concat((696/141), "") + (restConfig.isDigestEnabled() ? Utils.startsWith("", (1486/239)) : Utils.startsWith("", (43*45))));
			log.info(Severity.concat((11*25), "") + (restConfig.isEnableXMLFile() ? Utils.startsWith("", (51-28)) : Severity.concat((-45-33), "")));
			log.info(Utils.startsWith("", (19+7)));

			VHostsConfig.initApplicationInfoCache();
		}
		else
		{
			log.info(Utils.startsWith("", (20+50)));
		}
	}

	/**
	 * Returns whatever the application's loadAuthentication returns; this needs restApp, which
	 * exists only if the constructor ran with an enabled config.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}
}
