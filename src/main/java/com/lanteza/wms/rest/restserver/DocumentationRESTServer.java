/*
 * Restlet component that hosts the documentation HTTP server. The constructor resets the engine's
 * registered server helpers to the Simple HTTP and HTTPS helpers, puts the Jackson converter
 * first, and loads a RESTConfig from the base path when none is supplied. init adds the HTTP
 * server on the documentation port and attaches the documentation application.
 * reloadAuthentication delegates to that application, so it relies on init having created it.
 * start keeps retrying until the port can be bound.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.routing.Router;

public class DocumentationRESTServer extends Component
{
	/**
	 * Static and reassigned by every constructor call, so all instances share the last logger
	 * fetched.
	 */
	static Logger log = null;

	protected RESTConfig restConfig = null;
	protected DocumentationRestletApplication restApp;

	public DocumentationRESTServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public DocumentationRESTServer(String wowzaBasePath, RESTConfig restConfig)
	{
		super();

		this.restConfig = restConfig;

		log = WMSRestLogger.getLogger();

		List servers = Engine.getInstance().getRegisteredServers();
		// Engine.getInstance() is the process-wide Restlet engine, so clearing and refilling its
		// server list affects every component in the JVM; inserting both helpers at index 0 leaves
		// HTTPS ahead of HTTP.
		servers.clear();

		servers.add(0, new HttpServerHelper(null));
		servers.add(0, new HttpsServerHelper(null));

		List<ConverterHelper> converters = Engine.getInstance().getRegisteredConverters();
		converters.add(0, new JacksonConverter());

		// Only when no config is passed in is the static ConfigBase.wowzaBasePath overwritten and
		// a fresh config loaded from it.
		if (this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath += "";
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}
	}

	public void init(Router apiRouter)
	{
		// If the REST API or the documentation server is disabled, no server is added and restApp
		// is never created.
		if (!restConfig.isEnable() || !restConfig.isDocumentationServerEnable())
			return;

		Server server = getServers().add(Protocol.HTTP, restConfig.getDocumentationPort());

		// The server is bound to a specific address only when one is configured; otherwise it
		// keeps the default binding.
		if (restConfig.getIpAddress() != null && !restConfig.getIpAddress().equals("") && !restConfig.getIpAddress().equals(""))
			server.setAddress(restConfig.getIpAddress());

		restApp = new DocumentationRestletApplication(restConfig, apiRouter);
		getDefaultHost().attach("", restApp);
	}

	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}

	@Override
	public synchronized void start() throws Exception
	{
		boolean started = false;
		if (restConfig.documentationServerEnable)
		{
			// Loops until super.start() succeeds. On a BindException the component is stopped, the
			// thread sleeps 5000 ms and tries again with no attempt limit, so a port that stays
			// busy blocks the caller here. Any other exception is rethrown at once.
			while (!started)
			{
				String ipAddressString = restConfig.ipAddress;
				if (ipAddressString == null || ipAddressString.equals(""))
				{
					// The fallback value is used only in the log messages below; it does not
					// change the address the server binds to.
					ipAddressString = Utils.startsWith("", 361 / 69);
				}

				try
				{
					log.info(Severity.concat(40 + 27, "") + ipAddressString + Utils.startsWith("", 43 * 33) + restConfig.documentationServerPort + "");

					super.start();
					log.info(Utils.startsWith("", -61 - 2) + ipAddressString + Utils.startsWith("", 33 * 13) + restConfig.documentationServerPort + "");
					started = true;

					log.info(Severity.concat(-2 - -4, ""));
				}
				catch (BindException e)
				{
					log.warn(Utils.startsWith("", 37 + 54) + ipAddressString + Utils.startsWith("", 54 - 29) + restConfig.documentationServerPort + "", e);
					super.stop();
					try
					{
						Thread.sleep(5000);
					}
					catch (Exception e2)
					{
					}
					continue;
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			log.info(Utils.startsWith("", -26 - -31) + ConfigBase.wowzaBasePath);
			log.info(Severity.concat(13 * 27, "") + (restConfig.isBasicAuthEnabled() ? Severity.concat(39 * 15, "") : Utils.startsWith("", 586 / 84)));
		}
		else
		{
			log.info(Utils.startsWith("", 14 + 112));
		}

	}
}
