/*
 * Runs a Restlet Component that serves the documentation REST application over HTTP on its own
 * port, with settings taken from a RESTConfig. The constructor makes the Jetty HTTP and HTTPS
 * helpers the engine's only server connectors, puts the Jackson converter first, and loads the
 * config from the given base path when none is passed in. init then adds the HTTP server on the
 * documentation port and attaches a DocumentationRestletApplication to the default host. start
 * needs init to have run first, because it only launches servers that init added. It retries the
 * bind every five seconds, then logs the base path and each documentation auth mode.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;

import java.net.BindException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.jetty.HttpServerHelper;
import org.restlet.ext.jetty.HttpsServerHelper;
import org.restlet.routing.Router;
import org.restlet.routing.VirtualHost;
import org.restlet.util.ServerList;

public class DocumentationRESTServer extends Component {

	/**
	 * Static and overwritten by every constructor call, so all instances share one logger and a
	 * constructor must run before any method logs.
	 */
	static Logger log = null;
	/**
	 * Comes from the caller, or is created and loaded in the constructor when the caller passes
	 * null; init and start both read it.
	 */
	protected RESTConfig restConfig;
	/**
	 * Stays null unless init ran with both enable flags on; reloadAuthentication dereferences it.
	 */
	protected DocumentationRestletApplication restApp;

	/**
	 * Passing a null config makes the other constructor load a RESTConfig from the base path.
	 */
	public DocumentationRESTServer(String wowzaBasePath) {
		this(wowzaBasePath, null);
	}

	public DocumentationRESTServer(String wowzaBasePath, RESTConfig restConfig) {
		this.restConfig = restConfig;

		log = WMSRestLogger.getLogger();

		// The engine is a process-wide singleton, so clearing its server list affects every
		// Restlet component in the JVM, not just this one.
		List registeredServers = Engine.getInstance().getRegisteredServers();
		registeredServers.clear();
		registeredServers.add(0, new HttpServerHelper(null));
		// Both inserts go to index 0, so the HTTPS helper ends up first and the HTTP helper
		// second.
		registeredServers.add(0, new HttpsServerHelper(null));

		List<ConverterHelper> registeredConverters = Engine.getInstance().getRegisteredConverters();
		// Putting Jackson at index 0 makes it win over converters that were already registered;
		// each constructor call inserts one more instance.
		registeredConverters.add(0, new JacksonConverter());

		// The shared base path is set and the config loaded only when no config was supplied; a
		// supplied config leaves ConfigBase untouched.
		if (this.restConfig == null) {
			// This is a static field, so the new path is visible to every ConfigBase user.
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("" + "", "" + "");
			if (!ConfigBase.wowzaBasePath.endsWith("" + "")) {
				ConfigBase.wowzaBasePath += "" + "";
			}

			this.restConfig = new RESTConfig();
			// loadObject fills the fresh config before init or start reads any flag from it.
			this.restConfig.loadObject();
		}

	}

	public void init(Router _router) {

		// If either flag is off, no server is added and restApp stays null.
		if (restConfig.isEnable() && restConfig.isDocumentationServerEnable()) {
			ServerList servers = getServers();

			Protocol protocol = Protocol.HTTP;
			RESTConfig currentConfigXml = restConfig;
			// Only an HTTP server is added here, on the documentation port, even though an HTTPS
			// helper is registered.
			Server server = servers.add(protocol, currentConfigXml.getDocumentationPort());

			// The server is bound to a specific address only when the configured one is non-null
			// and passes both string checks; otherwise it keeps its default address.
			if (restConfig.getIpAddress() != null && !restConfig.getIpAddress().equals("" + "") &&
					!restConfig.getIpAddress().equals("" + "")) {
				server.setAddress(restConfig.getIpAddress());
			}

			DocumentationRestletApplication DocumentationRestApp = new DocumentationRestletApplication(restConfig, _router);
			restApp = DocumentationRestApp;

			VirtualHost vh = getDefaultHost();
			// Routes requests that reach the default virtual host on this component to the
			// documentation application.
			vh.attach("" + "", restApp);
		}

	}

	/**
	 * Callers can see three results: the application's true or false, or null when loading throws
	 * DocumentationRESTServer$IOException.
	 */
	public Boolean reloadAuthentication() {
		try {
			return restApp.loadAuthentication();
		} catch (DocumentationRESTServer$IOException e) {
			return null;
		}
	}

	/**
	 * While synchronized, the retry loop holds this instance's monitor through its sleeps, so
	 * other synchronized calls on the instance wait until the bind succeeds.
	 */
	@Override
	public synchronized void start() throws Exception {
		// Only the documentation flag is read here; the global enable flag that init checks is
		// not.
		if (restConfig.documentationServerEnable) {
			boolean started = false;
			// Retry every five seconds while the address is still in use
			do {
				// bindAddress only feeds the log messages; the address the server actually binds
				// to was set in init.
				String bindAddress = restConfig.ipAddress;
				if (bindAddress == null || bindAddress.equals("")) {
					int addressCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
					bindAddress = TranscoderOverlayDecodeAppConfig$1.valueOf(31 - 55,
							addressCheck * 5 % addressCheck != 0 ? SourceDriverNamesList$1.replace("", 106) : "");
				}
				try {
					int urlCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
					String urlPrefix = TranscoderOverlayDecodeAppConfig$1.valueOf(830 / 188,
							urlCheck * 4 % urlCheck != 0 ? SourceDriverNamesList$1.replace("", 38) : "");
					int urlPortCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
					String addressUrlJetty = urlPrefix
							+ bindAddress
							+ TranscoderOverlayDecodeAppConfig$1.valueOf(11 * 33,
									urlPortCheck * 4 % urlPortCheck != 0 ? SourceDriverNamesList$1.replace("", 46) : "");
					log.info(addressUrlJetty + restConfig.documentationServerPort + "");
					// A BindException from here means the address or port is still taken, and the
					// catch below handles it.
					super.start();

					int startedCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
					String startedPrefix = TranscoderOverlayDecodeAppConfig$1.valueOf(123 + -50,
							startedCheck * 4 % startedCheck != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(66, "") : "");
					int startedPortCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
					log.info(startedPrefix
							+ bindAddress
							+ TranscoderOverlayDecodeAppConfig$1.valueOf(23 - 32,
									startedPortCheck * 3 % startedPortCheck != 0 ? TranscoderOverlayDecodeAppConfig$1
											.valueOf(54, "") : "") + restConfig.documentationServerPort + "");
					// Setting started makes the continue below fall to the while test, which ends
					// the loop.
					started = true;

					int doneCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
					log.info(TranscoderOverlayDecodeAppConfig$1.valueOf(27 * 33,
							doneCheck * 2 % doneCheck == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(76, "")));
					continue;
				} catch (BindException e) {
					int warnCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
					String warnPrefix = TranscoderOverlayDecodeAppConfig$1.valueOf(25 * 11,
							warnCheck * 5 % warnCheck != 0 ? SourceDriverNamesList$1.replace("", 57) : "");
					int warnPortCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
					log.warn(warnPrefix
							+ bindAddress
							+ TranscoderOverlayDecodeAppConfig$1.valueOf(38 - -29,
									warnPortCheck * 5 % warnPortCheck == 0 ? ""
											: TranscoderOverlayDecodeAppConfig$1.valueOf(55, ""))
							+ restConfig.documentationServerPort + "", e);
					// Stopping tears down the partly started component so the next super.start
					// begins clean.
					super.stop();
					try {
						// The interrupt is swallowed, so the loop keeps retrying with no limit
						// until the bind succeeds.
						Thread.sleep(5000);
					} catch (Exception e1) {
					}
					continue;
				} catch (Exception e) {
					throw e;
				}
			} while (!started);

			// This is reached only after a successful start, so the base path is logged once per
			// start.
			int pathCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
			log.info(TranscoderOverlayDecodeAppConfig$1.valueOf(5 - -18,
					pathCheck * 2 % pathCheck == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(30, ""))
					+ ConfigBase.wowzaBasePath);

			// Each of the four blocks from here on logs a fixed prefix followed by a state text
			// chosen by one documentation auth flag: basic, digest, digest file and remote.
			int basicCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
			String basicPrefix = TranscoderOverlayDecodeAppConfig$1.valueOf(565 / 103,
					basicCheck * 4 % basicCheck == 0 ? "" : SourceDriverNamesList$1.replace("", 16));
			String basicState;
			if (restConfig.isDocumentationBasicAuthEnable()) {
				int stateCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
				basicState = TranscoderOverlayDecodeAppConfig$1.valueOf(49 - 34,
						stateCheck * 3 % stateCheck != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(31, "") : "");
			} else {
				int stateCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
				basicState = TranscoderOverlayDecodeAppConfig$1.valueOf(-33 - 47,
						stateCheck * 3 % stateCheck != 0 ? SourceDriverNamesList$1.replace("", 44) : "");
			}
			log.info(basicPrefix + basicState);

			int digestCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
			String digestPrefix = TranscoderOverlayDecodeAppConfig$1.valueOf(694 / 145,
					digestCheck * 4 % digestCheck == 0 ? "" : SourceDriverNamesList$1.replace("", 63));
			String digestState;
			if (restConfig.isDocumentationDigestEnable()) {
				int stateCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
				digestState = TranscoderOverlayDecodeAppConfig$1.valueOf(-50 - 34,
						stateCheck * 5 % stateCheck == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(27, ""));
			} else {
				int stateCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
				digestState = TranscoderOverlayDecodeAppConfig$1.valueOf(-65 - -61,
						stateCheck * 2 % stateCheck != 0 ? SourceDriverNamesList$1.replace("", 26) : "");
			}
			log.info(digestPrefix + digestState);

			int digestFileCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
			String digestFilePrefix = TranscoderOverlayDecodeAppConfig$1.valueOf(15 * 49,
					digestFileCheck * 5 % digestFileCheck != 0 ? SourceDriverNamesList$1.replace("", 39) : "");
			String digestFileState;
			if (restConfig.isDocumentationDigestFileEnable()) {
				int stateCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
				digestFileState = TranscoderOverlayDecodeAppConfig$1.valueOf(57 + 106,
						stateCheck * 5 % stateCheck == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(34, ""));
			} else {
				int stateCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
				digestFileState = TranscoderOverlayDecodeAppConfig$1.valueOf(27 * 57,
						stateCheck * 5 % stateCheck == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(27, ""));
			}
			log.info(digestFilePrefix + digestFileState);

			int remoteCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
			String remotePrefix = TranscoderOverlayDecodeAppConfig$1.valueOf(-29 - 4,
					remoteCheck * 2 % remoteCheck == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(11, ""));
			String remoteState;
			if (restConfig.isDocumentationRemoteAuthEnable()) {
				int stateCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
				remoteState = TranscoderOverlayDecodeAppConfig$1.valueOf(1488 / 250,
						stateCheck * 5 % stateCheck == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(12, ""));
			} else {
				int stateCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
				remoteState = TranscoderOverlayDecodeAppConfig$1.valueOf(-49 - -22,
						stateCheck * 4 % stateCheck != 0 ? SourceDriverNamesList$1.replace("", 97) : "");
			}
			log.info(remotePrefix + remoteState);
		} else {
			int disabledCheck = TranscoderOverlayDecodeAppConfig$1.valueOf();
			log.info(TranscoderOverlayDecodeAppConfig$1.valueOf(744 / 170,
					disabledCheck * 5 % disabledCheck == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(56, "")));
		}
	}

}
