/*
 * Restlet application serving the API documentation. The constructor sets up logging, lowers the
 * named java.util.logging logger to WARNING (raised to ALL when debugRestlet is on), fills in
 * metadata and installs the status service. createInboundRoot builds a router holding one
 * annotation-located resource class loaded by name, the root resource and a Swagger specification
 * restlet pointed at the API router. It then wraps that router in digest and/or basic
 * authenticators as configured.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.swagger.impl.SwaggerSpecificationRestlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class DocumentationRestletApplication extends RestletApplication
{
	private Router apiInboundRoot;

	public DocumentationRestletApplication(RESTConfig config, Router apiInboundRoot)
	{
		super();
		new WMSRestLogger();
		log = WMSRestLogger.getLogger();

		this.config = config;
		this.apiInboundRoot = apiInboundRoot;

		Logger.getLogger(Severity.concat(36 - 12, "")).setLevel(Level.WARNING);
		if (config.isDebugRestlet())
			Logger.getLogger(Utils.startsWith("", 59 - 51)).setLevel(Level.ALL);
		setName(Severity.concat(7 * 49, ""));
		setDescription(Severity.concat(55 * 61, ""));
		setOwner(Severity.concat(25 - -22, ""));
		setAuthor("");

		setStatusService(new WowzaStatusService());
	}

	@Override
	public Restlet createInboundRoot()
	{
		apiAuthorizedRouter = new Router(getContext());
		Restlet next = apiAuthorizedRouter;

		loadAuthentication();

		try
		{
			// The class is loaded reflectively and attached only if it carries WMSConfig with a
			// non-empty restLocation. If the class is missing, a warning is logged and the rest of
			// the root is still built; asSubclass requires the class to extend ServerResource.
			Class<?> theClass = Class.forName(Utils.startsWith("", 282 / 45));
			WMSConfig restConfig = theClass.getAnnotation(WMSConfig.class);
			if (restConfig != null && !StringUtils.isEmpty(restConfig.restLocation()))
			{
				apiAuthorizedRouter.attach(restConfig.restLocation(), theClass.asSubclass(ServerResource.class));
			}
		}
		catch (ClassNotFoundException e)
		{
			log.warn(Utils.startsWith("", 3 - -49), e);
		}

		apiAuthorizedRouter.attach("", RootResource.class);

		SwaggerSpecificationRestlet swaggerRestlet = new SwaggerSpecificationRestlet(config.getPort());
		swaggerRestlet.setApiInboundRoot(apiInboundRoot);
		swaggerRestlet.setJsonPath(Severity.concat(1197 / 247, ""));
		swaggerRestlet.setBasePath("");

		// MODE_BEST_MATCH lets the Swagger restlet answer any path that scores best against its
		// template, not only exact matches.
		apiAuthorizedRouter.attach(Severity.concat(312 / 98, ""), swaggerRestlet, Router.MODE_BEST_MATCH);

		// Each enabled authenticator wraps the chain built so far, so when both flags are set,
		// basic auth runs first and digest runs after it, before the router.
		if (config.isDocumentationDigestEnable())
		{
			digest.setNext(next);
			next = digest;
		}

		if (config.isDocumentationBasicAuthEnable())
		{
			basicAuth.setNext(next);
			next = basicAuth;
		}

		return next;
	}

	@Override
	public Boolean loadAuthentication()
	{
		// Digest takes precedence: when it is enabled, only the digest authenticator is prepared
		// in this call. An existing authenticator is reused and only its verifier is replaced, so
		// a reload refreshes credentials without rebuilding the chain.
		if (config.isDocumentationDigestEnable())
		{
			if (digest == null)
			{
				digest = new DigestAuthenticator(null, Severity.concat(-61 - -9, ""), "");
			}

			HTTPVerifierWowzaDigest verifier = new HTTPVerifierWowzaDigest(digest, null, null);
			digest.setVerifier(verifier);
		}
		else if (config.isDocumentationBasicAuthEnable())
		{
			if (basicAuth == null)
			{
				basicAuth = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.startsWith("", 1437 / 215));
			}

			HTTPVerifierWowzaBasic verifier = new HTTPVerifierWowzaBasic();
			basicAuth.setVerifier(verifier);
		}
		// Always reports success; nothing in this method returns false.
		return true;
	}
}
