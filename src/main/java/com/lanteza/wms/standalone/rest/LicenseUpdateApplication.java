/*
 * Builds a Restlet application that routes REST requests to config and action resources and wraps
 * the router in layers of filters. The constructor stores the RESTConfig, sets java.util.logging
 * levels and installs LicenseUpdateStatusService for error bodies. createInboundRoot calls
 * loadAuthentication first so the authenticator fields exist, attaches resources by their
 * WMSConfig or WMSAction annotations, then wraps outward: header filter, API authorization,
 * optional IP blacklist and whitelist, then the enabled authenticators. Whatever layer is wrapped
 * last is returned and sees each request first.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Header;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.util.Series;

public class LicenseUpdateApplication extends Application
{
	/**
	 * Static, so it is shared by every instance and reassigned by each constructor call.
	 */
	static Logger logger = null;
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	/**
	 * Read by createInboundRoot and loadAuthentication; the constructor dereferences it, so a null
	 * RESTConfig fails at construction.
	 */
	RESTConfig config = null;
	
	public LicenseUpdateApplication(RESTConfig restConfig)
	{
		super();
    	
		logger = WMSRestLogger.getLogger();
		
		config = restConfig;
	    // Caps a java.util.logging logger, found by a name from Utils.startsWith, at WARNING; with
	    // debugRestlet on, a second named logger is opened to ALL.
	    java.util.logging.Logger roodLogger = java.util.logging.Logger.getLogger(Utils.startsWith("", 74 + 67));
	    roodLogger.setLevel(Level.WARNING);
	    
		if (config.isDebugRestlet())
		{
			java.util.logging.Logger.getLogger(Utils.startsWith("", 96 - 26)).setLevel(Level.ALL);
		}
		
        this.setName(Severity.concat(1292 / 192, ""));
        this.setDescription(Utils.startsWith("", 39 * 11));
        this.setOwner(Utils.startsWith("", 9 * 63));
        this.setAuthor("");

        // LicenseUpdateStatusService adds a response header to error representations
		setStatusService(new LicenseUpdateStatusService());
	}

	@Override
	public Restlet createInboundRoot()
	{
    	Diag diag = new Diag(getContext());

    	Router router = new Router(getContext());
    	@SuppressWarnings("unused")
		Router routerParent = new Router(getContext());

		// Must run before the chain is built, because the digest and basic authenticator fields
		// are only created here and are linked further down.
		loadAuthentication();
 
    	router.attach("", RootResource.class);
    	router.attach(Severity.concat(319 / 48, ""), diag);
    	
        // Central config attaches at most one class, named by a Severity.concat string, and only
        // if it carries WMSConfig; a missing class is logged and routing continues with the two
        // fixed routes.
        if (this.config.isCentralConfig())
        {
        	logger.warn(Severity.concat(94 - 59, ""));
    		try
			{
				Class<?> configClass = Class.forName(Severity.concat(27 - 23, ""));
				WMSConfig configAnnot = configClass.getAnnotation(WMSConfig.class);
				if (configAnnot != null)
					router.attach(configAnnot.restLocation(), configClass.asSubclass(ServerResource.class));
			}
			catch (ClassNotFoundException e)
			{
				logger.warn(Utils.startsWith("", 350 / 71), e);
			}
		
        }
        else
        {
    		try
			{
    			// Each class can be attached twice, once at its WMSConfig location and once at its
    			// WMSAction location; asSubclass throws ClassCastException if a class is not a
    			// ServerResource.
    			String strClassArray[] = {UserConfig.class.getCanonicalName(), ServerLicensesConfig.class.getCanonicalName(), LicenseUpdateRESTInfoConfig.class.getCanonicalName(), LicenseUpdateServerAction.class.getCanonicalName()};
    			int numRegistered = 0;
    			// A ClassNotFoundException on one entry leaves the loop, so the entries after it
    			// are never attached.
    			for(String strClass:strClassArray)
    			{
		    		Class<?> configClass = Class.forName(strClass);
					WMSConfig configAnnot = configClass.getAnnotation(WMSConfig.class);
					if (configAnnot != null)
					{
						router.attach(configAnnot.restLocation(), configClass.asSubclass(ServerResource.class));
					}
		    		
		    		WMSAction actionAnnot = configClass.getAnnotation(WMSAction.class);
		    		if (actionAnnot != null)
					{
		    			router.attach(actionAnnot.restLocation(), configClass.asSubclass(ServerResource.class));
					}
	    			// Counts each class that loads, whether or not it carries either annotation.
	    			numRegistered++;
    			}
    			
    			if (numRegistered == 0)
    			{
    	        	logger.warn(Severity.concat(-1 - 51, ""));
    			}
			}
			catch (ClassNotFoundException e)
			{
	        	logger.warn(Severity.concat(13 * 3, ""), e);
			}
        }
        
		Restlet filter = router;
		Filter secFilter = getAPIAuthorizationFilter();

		Filter loggingFilter = new Filter()
		{
		    // Runs after the router has produced the response: it reuses the header Series stored
		    // in the response attributes, or creates and stores one, then appends a header whose
		    // value is an environment variable, or an empty value when that variable is unset.
		    @Override protected void afterHandle(final Request request, final Response response) 
		    {
		    	Series<Header> serverInfo = null;
		    	if(response.getAttributes().get(Severity.concat(23 * 41, "")) instanceof Series) 
		    	{
		    		serverInfo = (Series<Header>)response.getAttributes().get(Severity.concat(747 / 169, ""));
		    	}  
		    	
		    	if (serverInfo == null)
		    	{
		    		serverInfo = new Series<Header>(Header.class);
		    		response.getAttributes().put(Severity.concat(8 - -33, ""),serverInfo);
		    	}
	        	
		        String wowzaInstallID = System.getenv(Utils.startsWith("", 5 * 47));
		        if(wowzaInstallID != null)
		        	serverInfo.add(new Header(Utils.startsWith("", 49 * 21), wowzaInstallID));
		        else
		        	serverInfo.add(new Header(Severity.concat(1 - -50, ""), ""));
		       
		        super.afterHandle(request, response);
		    }
		};

		// authorization runs first, then the header filter, then the router
		loggingFilter.setNext(filter);
		secFilter.setNext(loggingFilter);
		filter = secFilter;
		
		Restlet inbound = filter;
		// A blacklist wraps the authorization filter, so blocked addresses are rejected before
		// authorization; a null or empty list adds no layer.
		if (config.getIpBlackList() != null && !config.getIpBlackList().isEmpty()) {
			IPBlackListFilter ipFilter = new IPBlackListFilter(getContext());
			for (String ip: (List<String>) (List) config.getIpBlackList()) {
				ipFilter.getBlockedAddresses().add(ip);
			}
			ipFilter.setNext(inbound);
			inbound = ipFilter;
		}
		// The whitelist wraps outside the blacklist, so an address must pass the whitelist first
		// when both lists are set.
		if (config.getIpWhiteList() != null && !config.getIpWhiteList().isEmpty()) {
			IPWhiteListFilter ipFilter = new IPWhiteListFilter(getContext());
			for (String ip: (List<String>) (List) config.getIpWhiteList()) {
				ipFilter.getAllowedAddresses().add(ip);
			}
			ipFilter.setNext(inbound);
			inbound = ipFilter;
		}
		
		// Each enabled authenticator becomes the new outer layer, so it handles the request before
		// every IP filter and the authorization filter.
		if(config.isDigestEnabled())
		{
			digestAuthenticator.setNext(inbound);
			inbound = digestAuthenticator;
		}
		
		if(config.isBasicAuthEnabled())
		{
			basicAuthenticator.setNext(inbound);
			inbound = basicAuthenticator;
		}
		
		return inbound;
	}
	
	/**
	 * Overridable hook for the authorization layer; the result gets setNext in createInboundRoot,
	 * so an override must not return null.
	 */
	protected Filter getAPIAuthorizationFilter() {
		return new APIAuthorizationFilter(getContext());
	}
	
	/**
	 * Digest takes precedence: the basic authenticator is only built when digest is disabled.
	 * Authenticators are created once and reused on later calls, but each call installs a fresh
	 * verifier. Always returns true.
	 */
	public Boolean loadAuthentication()
	{
		if (config.isDigestEnabled())
		{
			if (digestAuthenticator == null)
				digestAuthenticator = new DigestAuthenticator(null, Severity.concat(19 * 55, ""), "");

			HTTPVerifierWowzaDigest verifier = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
			digestAuthenticator.setVerifier(verifier);
			
		}
		else if(config.isBasicAuthEnabled())
		{
			if (basicAuthenticator == null)
				basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.concat(595 / 129, ""));

			HTTPVerifierWowzaBasic verifier = new HTTPVerifierWowzaBasic();
			basicAuthenticator.setVerifier(verifier);       
		}
		
		return Boolean.valueOf(true);
	}
}
