/*
 * Builds the Restlet application for a REST server: it assembles a chain of request handlers and
 * adds response headers and usage counts to each request it handles. createInboundRoot scans
 * configured packages (or one class under central config) for classes whose WMSConfig or WMSAction
 * annotation gives a REST location and attaches them to an authorized router behind an
 * authorization filter. That router is wrapped by optional diagnostic routes, IP blacklist and
 * whitelist filters, and digest or basic authenticators, with the outermost router returned as the
 * root. loadAuthentication must run before that chain is built, because it fills the authenticator
 * fields. handle parses configured CORS and extra headers on the first request and reapplies the
 * stored values to every response.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCORSHeaders;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.sourcecontrol.StringPatcher;
import com.lanteza.wms.rest.vhosts.applications.transcoder.StringCodec;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

import org.apache.logging.log4j.Logger;
import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.crypto.internal.HttpDigestVerifier;
import org.restlet.routing.Filter;
import org.restlet.routing.Route;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.util.RouteList;
import org.restlet.util.Series;

public class RestletApplication extends Application {
    /**
     * Innermost router: holds the annotated resource classes and sits behind the authorization
     * filter returned by getAPIAuthorizationFilter.
     */
    protected Router apiAuthorizedRouter;
    /**
     * Outermost router returned by createInboundRoot; its one default attachment is the head of
     * the filter and authenticator chain.
     */
    protected Router apiUnAuthorizedRouter;
    /**
     * Middle router that holds the optional diagnostic routes and, as its default attachment, the
     * authorization filter.
     */
    protected Router apiRouter;

    protected Logger log = null;
    /**
     * Packages scanned for annotated resource classes in createInboundRoot; the constructor adds a
     * default entry and addPackageName adds more, so additions only count before createInboundRoot
     * runs.
     */
    protected List<String> packageNames = new ArrayList<String>();
    /**
     * Created lazily by loadAuthentication, and only when no digest-style mode is enabled.
     */
    protected ChallengeAuthenticator basicAuth = null;
    /**
     * Shared by the plain digest, digest-file and remote verifiers; created once by
     * loadAuthentication and reused on later calls.
     */
    protected DigestAuthenticator digest = null;
    
    protected final static String digestRealm = "";
    protected final static String digestKey = "";

    /**
     * Configured headers that are not CORS fields, keyed by header name; added to every response
     * by handle.
     */
    private HashMap<String, String> extraHeaders = new HashMap<String, String>();
    /**
     * Configured headers are parsed only on the first handled request, so later changes to the
     * configuration maps do not reach the stored CORS fields or extraHeaders.
     */
    private boolean headersInitialized = false;
    RESTConfig restConfig;
    /**
     * The CORS fields stay null until a matching configured header sets them; handle writes only
     * the non-null ones to the response.
     */
    private String accessControlAllowOrigin;
    private Boolean accessControlAllowCredentials;
    private Set<String> accessControlExposeHeaders;
    private Set<Method> accessControlAllowMethods;
    private Set<String> accessControlAllowHeaders;
    private Integer accessControlMaxAge;    
    
    /**
     * Leaves restConfig and log null, so handle, createInboundRoot and loadAuthentication need an
     * instance built with a RESTConfig.
     */
    public RestletApplication() {
    }
    
    public RestletApplication(RESTConfig restConfig) {
        // The instance is created before the static getLogger call, which suggests getLogger reads
        // state the constructor sets up.
        new WMSRestLogger();
        this.log = WMSRestLogger.getLogger();
        packageNames.add(StringPatcher.replace("", 12));
        
        this.restConfig = restConfig;
        
        // Lowers one java.util.logging logger to WARNING; in debug mode a second logger is raised
        // to ALL.
        java.util.logging.Logger.getLogger(StringPatcher.replace("", 186)).setLevel(Level.WARNING);
        if (restConfig.isDebugRestlet())
            java.util.logging.Logger.getLogger(StringPatcher.replace("", 102)).setLevel(Level.ALL);
        

        this.setName(StringPatcher.replace("", 1599));
        this.setDescription(StringPatcher.replace("", 741));
        this.setOwner(StringPatcher.replace("", -24));
        this.setAuthor("");

        // Installs a custom status service, which decides how error statuses are written back to
        // clients.
        this.setStatusService(new WowzaStatusService());
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public void handle(Request request,Response response) {
    	// Routing runs first, so everything below adjusts a response that the resource or an
    	// authenticator has already produced.
    	super.handle(request, response);
        
    	// Only when an authenticator issued a challenge and a password encoder is configured; the
    	// first challenge's digest algorithm is replaced when the encoder equals a specific value.
    	if (response.getChallengeRequests() != null && restConfig.getPasswordEncoder() != null && ! response.getChallengeRequests().isEmpty())
    	{
        	if (restConfig.getPasswordEncoder().equals(StringCodec.valueOf(194, "")))
        	{
        		List<ChallengeRequest> challengeRequests = response.getChallengeRequests();
        		ChallengeRequest cR = challengeRequests.get(0);
        		cR.setDigestAlgorithm(StringCodec.valueOf(81, ""));
        		challengeRequests.set(0, cR);
        		response.setChallengeRequests(challengeRequests);
        	}
    	}
    	
    	// Runs once, on the first request, and turns the configured header maps into the CORS
    	// fields and extraHeaders.
    	if(!headersInitialized){
    		applyConfiguredHeaders(response);
    		headersInitialized = true;
    	}
    	    	
    	if(extraHeaders.size() > 0){
    		for (String header : extraHeaders.keySet()) {
				// Extra headers go into the raw message header series, not through typed Response
				// setters.
				APIAuthorizationFilter.getMessageHeaders(response).add(header, extraHeaders.get(header));
			}
    	}
    	
		if (accessControlAllowOrigin != null)
			response.setAccessControlAllowOrigin(accessControlAllowOrigin);
		if (accessControlAllowCredentials != null)
			response.setAccessControlAllowCredentials(accessControlAllowCredentials);
		if (accessControlExposeHeaders != null)
			response.setAccessControlExposeHeaders(accessControlExposeHeaders);
		if (accessControlAllowMethods != null)
			response.setAccessControlAllowMethods(accessControlAllowMethods);
		if (accessControlAllowHeaders != null)
			response.setAccessControlAllowHeaders(accessControlAllowHeaders);
		if (accessControlMaxAge != null)
			response.setAccessControlMaxAge(accessControlMaxAge);
		// Preflight OPTIONS requests always get 204 No Content, whatever status the routing step
		// set.
		if(request.getMethod() == Method.OPTIONS)
        	response.setStatus(Status.SUCCESS_NO_CONTENT);
        
        try {
            // Counts each request as anonymous or not, depending on whether one request header is
            // present; requests whose X-Requested-With-style header holds one token but not
            // another are not counted.
            RESTUsageTracker restUsageTracker = Server.getInstance().getRESTUsageTracker();
        	Series headers;
            boolean isAnon;
            boolean isBlocked = false;
        	String xRequestedWith;
        	// Reads the raw request header series from the request attributes; if that attribute
        	// is absent the cast value is null and the empty catch below skips the count.
        	headers = (Series) request.getAttributes().get(StringCodec.valueOf(195, ""));
        	// A request is anonymous when the looked-up header is absent; getFirstValue returning
        	// any value marks it authenticated.
        	isAnon = headers.getFirstValue(StringCodec.valueOf(182, "")) != null? false : true;
        	xRequestedWith = headers.getFirstValue(StringCodec.valueOf(697, ""));
        	isBlocked = xRequestedWith != null && xRequestedWith.indexOf(StringCodec.valueOf(6, "")) >= 0 && xRequestedWith.indexOf(StringCodec.valueOf(20, "")) < 0;
        	if(!isBlocked)
        		restUsageTracker.incrementUsage(isAnon);
        } catch (Exception e) {}
    }
    
    /**
     * The CORS header map is applied before the user header map, so when both hold the same key
     * the user map's value is the one kept.
     */
    private final void applyConfiguredHeaders(Response response) {
        if (this.restConfig != null && this.restConfig.getRESTCORSHeaders() != null)
        	applyHeaderMap(response, restConfig.getRESTCORSHeaders().getHeaders());
    	if (this.restConfig != null && this.restConfig.getRESTUserHTTPHeadersMap() != null)
    		applyHeaderMap(response, restConfig.getRESTUserHTTPHeadersMap());
    }
    
    /**
     * Each recognised header name goes to its typed field: comma-separated values become sets,
     * credentials become a Boolean and max age an Integer; any other name is kept verbatim in
     * extraHeaders.
     */
    private final void applyHeaderMap(Response response, Map<String, String> headers) {
    	try {
    		for(String header : headers.keySet()) {
    			if(header.equals(StringPatcher.replace("", 30))) {
    				accessControlAllowOrigin = headers.get(header);
    			} else if(header.equals(StringPatcher.replace("", 16))) {
    				// Boolean.valueOf yields false for any text other than a case-insensitive
    				// "true", so a misspelled value quietly disables credentials.
    				accessControlAllowCredentials = Boolean.valueOf(headers.get(header));
    			} else if(header.equals(StringPatcher.replace("", 3))) {
    				accessControlExposeHeaders = HTTPCORSHeaders.commaDelimitedHeaderValuesToSet(headers.get(header));
    			} else if(header.equals(StringPatcher.replace("", 8))) {
    				accessControlAllowMethods = HTTPCORSHeaders.commaDelimitedHttpMethodsStringToSet(headers.get(header));
    			} else if(header.equals(StringPatcher.replace("", 3021))) {
    				accessControlAllowHeaders = HTTPCORSHeaders.commaDelimitedHeaderValuesToSet(headers.get(header));
    			} else if(header.equals(StringPatcher.replace("", 95))) {
    				accessControlMaxAge = Integer.valueOf(headers.get(header));
    			} else {
    				extraHeaders.put(header,headers.get(header));
    			}
    		}
    	} catch (RestletApplicationIOException e) {
    	}
    }
    
    /**
     * Reads the route path from the class's WMSConfig annotation; returns false without attaching
     * when the annotation is missing.
     */
    public boolean addAuthorizedRESTAPI(@SuppressWarnings("rawtypes") Class clazz) {
    	boolean success = false;
        WMSConfig wAnnotation = (WMSConfig) clazz.getAnnotation(WMSConfig.class);
        if (wAnnotation != null)
        	success = addAuthorizedRESTAPI(clazz,wAnnotation.restLocation());
        return success;
    }
    
    /**
     * Needs createInboundRoot to have run, since that is where the router is created. The route
     * just attached sits at the end of the list and is moved to the front by shifting the others
     * down one place, so it is tried before earlier routes: [A,B,C] plus D becomes [A,B,C,D], then
     * [D,A,B,C].
     */
    public boolean addAuthorizedRESTAPI(@SuppressWarnings("rawtypes") Class clazz, String authorization) {
    	this.apiAuthorizedRouter.attach(authorization, clazz);
        Route lastRoute = this.apiAuthorizedRouter.getRoutes().get(this.apiAuthorizedRouter.getRoutes().size()-1);
        RouteList rList = this.apiAuthorizedRouter.getRoutes();
        // Walks from the second-to-last index down to zero, copying each route one slot right,
        // which overwrites the last slot whose route is already saved in lastRoute.
        for(int index=rList.size()-2; index >=0; index--)
        	rList.set(index+1, rList.get(index));
        rList.set(0, lastRoute);
        this.apiAuthorizedRouter.getRoutes();
    	return true;
    }

    /**
     * Same as the authorized variant, but the route goes on the outermost router and so is matched
     * before any authenticator or IP filter in the chain.
     */
    public boolean addUnAuthorizedRESTAPI(@SuppressWarnings("rawtypes") Class clazz) {
        boolean success = false;
        WMSConfig wAnnotation = (WMSConfig) clazz.getAnnotation(WMSConfig.class);
        if (wAnnotation != null)
        	success = addUnAuthorizedRESTAPI(clazz,wAnnotation.restLocation());
        return success;
    }
    
    /**
     * Same front-insertion as addAuthorizedRESTAPI: the new route is moved to index zero of the
     * outermost router's route list.
     */
    public boolean addUnAuthorizedRESTAPI(@SuppressWarnings("rawtypes") Class clazz, String authorization) {
    	this.apiUnAuthorizedRouter.attach(authorization, clazz);
        Route lastRoute = this.apiUnAuthorizedRouter.getRoutes().get(this.apiUnAuthorizedRouter.getRoutes().size()-1);
        RouteList rList = this.apiUnAuthorizedRouter.getRoutes();
        for(int index=rList.size()-2; index >=0; index--)
        	rList.set(index+1, rList.get(index));
        rList.set(0, lastRoute);
        this.apiUnAuthorizedRouter.getRoutes();
    	return true;
    }
    
    public void addPackageName(String packageName) {
        try {
            this.packageNames.add(packageName);
        } catch (RestletApplicationIOException e) {
        }
    }

    /**
     * Builds the handler chain from the inside out. Requests pass through basic auth, then digest,
     * then the IP whitelist, then the blacklist (each only if configured), then the middle router,
     * then the authorization filter and the annotated resources.
     */
    public Restlet createInboundRoot() {
        this.apiAuthorizedRouter = new Router(getContext());

        // Must come before the chain is built below, since it creates the digest and basicAuth
        // instances that the chain links in.
        loadAuthentication();

        if (restConfig.isEnableXMLFile())
        {
            // Starts-with matching lets this one resource serve every path under its prefix.
            apiAuthorizedRouter.attach(StringPatcher.replace("", 13), 
                XMLViewResource.class).getTemplate().setMatchingMode(Template.MODE_STARTS_WITH);
        }
            
        // Under central configuration, package scanning is skipped and only one named class is
        // loaded and attached.
        if (restConfig.isCentralConfig())
        {
            log.warn(StringPatcher.replace("", 945));
            try 
            {
                Class<?> wAnnotationClass = Class.forName(StringPatcher.replace("", 101));
                WMSConfig wAnnotation = (WMSConfig) wAnnotationClass.getAnnotation(WMSConfig.class);
                if (wAnnotation != null)
                    this.apiAuthorizedRouter.attach(wAnnotation.restLocation(),wAnnotationClass);
            } catch (ClassNotFoundException e) 
            {
                log.warn(StringPatcher.replace("", 6), e);
            }            
        } 
        else
        {
            try {
                int count = 0;
                
                for(String strPackage: this.packageNames) {
                    List<String> classList = new ArrayList<String>();
                    // Scans through the context class loader first, which finds classes laid out
                    // as directories on the class path.
                    classList = listPackageClassNames(strPackage);
                    // Nothing found through the class loader: scan the jar that holds ConfigBase instead.
                    if (classList.size() == 0) {
                        CodeSource codeSource = ConfigBase.class.getProtectionDomain().getCodeSource();
                        if (codeSource != null) {
                            URL jar = codeSource.getLocation();
                            classList = getClasseNames(strPackage, jar.getPath());
                        }
                    }

                    // A class can carry both annotations and so be attached at two locations; a
                    // class with neither is loaded but not routed.
                    for(String classname : classList) {
                        Class<?> wAnnotationClass = Class.forName(classname);
                        WMSConfig wAnnotation = (WMSConfig) wAnnotationClass.getAnnotation(WMSConfig.class);
                        if (wAnnotation != null && !StringUtils.isEmpty(wAnnotation.restLocation()))
                            this.apiAuthorizedRouter.attach(wAnnotation.restLocation(),wAnnotationClass);

                        WMSAction wAnnotationAction= (WMSAction) wAnnotationClass.getAnnotation(WMSAction.class);
                        if (wAnnotationAction != null && !StringUtils.isEmpty(wAnnotationAction.restLocation()))
                            this.apiAuthorizedRouter.attach(wAnnotationAction.restLocation(), wAnnotationClass);
                    }
                    // count adds up classes found, not routes attached, so the warning below fires
                    // only when every package scan found nothing.
                    count += classList.size();
                    
                }

                if (count == 0)
                    log.warn(StringPatcher.replace("", 78));
                
            } catch (ClassNotFoundException e) {
                log.warn(StringPatcher.replace("", 25), e);
            }
            
        }
        // The authorization filter guards only the annotated resources; diagnostic routes on
        // apiRouter bypass it.
        Filter filter = getAPIAuthorizationFilter();
        filter.setNext(this.apiAuthorizedRouter);
        Restlet finalRouter=null;

        this.apiRouter = new Router(getContext());
        
        if (restConfig.isDiagnosticURLEnable())
        {
            // The empty path sends the bare root URL to the root resource.
            this.apiRouter.attach("", 
                    RootResource.class);
            
            this.apiRouter.attach(StringPatcher.replace("", 68), 
                    new Diag(getContext()));
        }
        
        // Attached without a path, so the filter becomes the default route for anything the
        // diagnostic routes do not match.
        this.apiRouter.attach(filter);
        finalRouter = this.apiRouter;

        if (restConfig.getIpBlackList() != null && ! restConfig.getIpBlackList().isEmpty())
        {
            // create an authorization filter using IP
            IPBlackListFilter ipBlackListFilter = new IPBlackListFilter(getContext());
            for(String strBlackIP :  restConfig.getIpBlackList())
                ipBlackListFilter.getBlockedAddresses().add(strBlackIP);
            // attach the router to it with logical next
            ipBlackListFilter.setNext(finalRouter);
            // Each wrapper becomes the new head, so filters added later run earlier: the whitelist
            // added next is checked before this blacklist.
            finalRouter=ipBlackListFilter;
        }
        
        if (restConfig.getIpWhiteList() != null && ! restConfig.getIpWhiteList().isEmpty())
        {
            IPWhiteListFilter ipWhiteListFilter = new IPWhiteListFilter(getContext());
            for(String strAllowIP :  restConfig.getIpWhiteList())
                ipWhiteListFilter.getAllowedAddresses().add(strAllowIP);
            // attach the router to it with logical next
            ipWhiteListFilter.setNext(finalRouter);
            finalRouter=ipWhiteListFilter;
        }

        
        // One authenticator serves all three digest-style modes; which verifier it uses was fixed
        // in loadAuthentication.
        if (restConfig.isDigestEnabled() ||  restConfig.isRemoteAuthEnabled() || restConfig.isDigestFileEnabled())
        {
            this.digest.setNext(finalRouter);
            finalRouter=this.digest;
        }

        
        // Added last, so it is the outermost check and runs before digest authentication and the
        // IP filters.
        if(restConfig.isBasicAuthEnabled())
        {
            basicAuth.setNext(finalRouter);
            finalRouter=basicAuth;
        }

        // A fresh outermost router replaces any earlier one, so routes added by
        // addUnAuthorizedRESTAPI before this call are lost.
        this.apiUnAuthorizedRouter = new Router(getContext());
        this.apiUnAuthorizedRouter.attach(finalRouter);
        return this.apiUnAuthorizedRouter;
    }

    public Router getApiAuthorizedRouter() {
        return this.apiAuthorizedRouter;
    }
    
    public Router getApiUnAuthorizedRouter() {
        return this.apiUnAuthorizedRouter;
    }

    // allow override.
    protected Filter getAPIAuthorizationFilter() {
        try {
            return new APIAuthorizationFilter(getContext());
        } catch (RestletApplicationIOException e) {
        }
        return null;
    }
    
    /**
     * Reads the given jar file entry by entry and returns the names of entries under the package
     * path that end with the required suffix. Open or read errors are logged, and the names
     * collected so far are returned.
     */
    public List<String> getClasseNames(String packageName, String jarName){
        ArrayList<String> classes = new ArrayList<String>();
        // Turns the dotted package name into the path prefix that jar entry names use.
        String searchPackage= packageName.replaceAll(StringCodec.valueOf(97, ""), "");
        
        JarInputStream jarFile;
        try {
            jarFile = new JarInputStream(new FileInputStream(
                    jarName));
        
            JarEntry jarEntry;
        
            while(true) {
                jarEntry = jarFile.getNextJarEntry ();
                if(jarEntry == null){
                    break;
                }
                if((jarEntry.getName().startsWith(searchPackage)) && 
                        (jarEntry.getName().endsWith(StringCodec.valueOf(2303, "")))) {
                    String className = jarEntry.getName().replaceAll("", StringCodec.valueOf(97, ""));
                    // Trims six trailing characters, the length of the suffix matched above, to
                    // leave the bare class name.
                    classes.add(className.substring(0, className.length() - 6));
                }
            }
            jarFile.close();
        }
        catch(Exception ex) {
            log.warn(StringCodec.valueOf(855, "")+ searchPackage +StringCodec.valueOf(495, "") +jarName, ex);
        }
        return classes;
    }

    /**
     * Private auxiliary method to find the classes case the packages was found out of a jar file.
     *
     * @param pckgname - The package name.
     * @return A list of the class names.
     */
    @SuppressWarnings("unused")
    private final List<String> listPackageClassNames(String pckgname) {
        List<String> classes = new ArrayList<String>();
        // Both names refer to the same list, so the entries added through classNames are what the
        // method returns.
        List<String> classNames = classes;
        ClassLoader cld = Thread.currentThread().getContextClassLoader();
        String path = pckgname.replace('.', '/');
        assert cld != null;
        try {
            Enumeration<URL> resources = cld.getResources(path);
            if (resources.hasMoreElements()) {
                List<File> dirs = new ArrayList<File>();
                while (resources.hasMoreElements()) {
                    URL resource = resources.nextElement();
                    dirs.add(new File(resource.getFile()));
                }
                for (File directory : dirs) {
                    classNames.addAll(collectClassNames(directory, pckgname));
                }
                
            }
        }
        catch (IOException e) {
            log.warn(StringPatcher.replace("", -1)+pckgname, e);
        }
        catch (ClassNotFoundException e2) {
            log.warn(StringPatcher.replace("", -42)+pckgname, e2);
        }
        return classNames;
    }

    /**
     * Recurses into subdirectories, adding each directory's name to the package prefix, and names
     * each file with the required suffix as package plus '.' plus file name minus six characters.
     * A directory that does not exist yields an empty list.
     */
    private static List<String> collectClassNames(File dir, String pckgname) throws ClassNotFoundException {
        List<String> classes = new ArrayList<String>();
        if (!dir.exists())
            return classes;
        File[] entries = dir.listFiles();
        for (File entry : entries) 
        {
            if (entry.isDirectory()) 
            {
                assert !entry.getName().contains("");
                List<String> next = collectClassNames(entry, pckgname + "" + entry.getName());
                classes.addAll(next);
                continue;
            }
            if (!entry.getName().endsWith(StringPatcher.replace("", 74))) 
                continue;
            // For example, package p and a file named X followed by a six-character suffix gives
            // the class name p.X.
            classes.add(pckgname +'.'+entry.getName().substring(0, entry.getName().length()-6));
        }
        return classes;
    }
    
    /**
     * Picks at most one authentication mode: any digest-style mode (plain digest, digest file or
     * remote) takes priority, and basic auth is set up only when none of them is enabled. Always
     * returns true.
     */
    public Boolean loadAuthentication()
    {
    	HTTPVerifierWowzaDigest authVDigest;
        HTTPVerifierWowzaDigestFile authVDigestFile;
        HTTPVerifierWowzaBasic authVBasic;
        HTTPVerifierWowzaRemoteHTTP authVRemote;

        
        if(restConfig.isDigestEnabled() || restConfig.isDigestFileEnabled() || restConfig.isRemoteAuthEnabled())
        {
            if (this.digest == null)
            {
        	// Created once and reused, so calling this method again only replaces the verifier.
        	this.digest = new DigestAuthenticator(null, StringCodec.valueOf(83, ""), StringCodec.valueOf(-80, ""));
            }
            HttpDigestVerifier cAuthenticator = null;
            // The checks run in order and each overwrites cAuthenticator, so the last enabled mode
            // wins: with digest and remote both enabled, the remote verifier is the one installed.
            if(restConfig.isDigestEnabled())
            {
                authVDigest = new HTTPVerifierWowzaDigest(this.digest, null, null,
                        restConfig.getPasswordEncoder());
                cAuthenticator=authVDigest;
            }

            if(restConfig.isDigestFileEnabled())
            {
                authVDigestFile = new HTTPVerifierWowzaDigestFile(this.digest, null, null,
                        restConfig.getPasswordEncoder());

                cAuthenticator=authVDigestFile;
            }
            
            if(restConfig.isRemoteAuthEnabled())
            {
                // The remote verifier gets the authentication URL and shared secret, plus a backup
                // file with conditions and a retry setting, for when that URL cannot be used.
                authVRemote = new HTTPVerifierWowzaRemoteHTTP(this.digest, null, null, 
                        StringCodec.valueOf(134, ""), restConfig.getAuthenticationURL(),
                        restConfig.getAuthenticationURLSharedSecret(), restConfig.getAuthenticationURLIdentity(), 
                        restConfig.getAuthenticationURLBackupFile(), restConfig.getAuthenticationURLBackupFileConditions(),
                        restConfig.getAuthenticationURLBackupFileRetry(), restConfig.debugRESTEnabled, restConfig.getPasswordEncoder());
                
                cAuthenticator=authVRemote;
            }

            // Installs the verifier chosen above; all three branches build it on the same digest
            // authenticator.
            this.digest.setVerifier(cAuthenticator);
        }
        else if (restConfig.isBasicAuthEnabled())
        {
            // Reused if it already exists; the verifier is replaced on each call.
            if (basicAuth == null)
                this.basicAuth = new ChallengeAuthenticator(getContext(), 
                        ChallengeScheme.HTTP_BASIC, 
                        StringCodec.valueOf(34, ""));
            
            authVBasic = new HTTPVerifierWowzaBasic();
            basicAuth.setVerifier(authVBasic);

        }
        return true;
    }
    
    public RESTConfig getRESTConfig() {
        return restConfig;
    }
}
