/*
 * Builds the server's Restlet request pipeline: createInboundRoot finds annotated ServerResource
 * classes, either by scanning the configured packages or, in central-config mode, by loading one
 * named class. It attaches them to the authorized router and wraps that router in an authorization
 * filter, optional diagnostic routes, IP black and white list filters and the enabled
 * authenticators, all under an outer unauthorized router. handle runs each request through that
 * tree, then adds configured headers and records usage. The add...RESTAPI methods put extra
 * resources at the front of either router and need createInboundRoot to have created the routers
 * first.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Filter;
import org.restlet.routing.Route;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.util.RouteList;
import org.restlet.util.Series;

public class RestletApplication extends Application
{
	protected static final String digestRealm = "";
	/**
	 * digestKey is passed as the server key when loadAuthentication creates the digest
	 * authenticator.
	 */
	protected static final String digestKey = "";

	protected Router apiRouter;
	protected Router apiAuthorizedRouter;
	/**
	 * Outermost router returned by createInboundRoot; its initial route enters the authentication
	 * chain, and addUnAuthorizedRESTAPI places routes ahead of it.
	 */
	protected Router apiUnAuthorizedRouter;

	protected Logger log = null;

	/**
	 * Packages scanned for annotated resources; the constructor adds one entry, and entries from
	 * addPackageName only count if added before createInboundRoot runs.
	 */
	protected List<String> packageNames = new ArrayList<String>();
	
	/**
	 * Filled lazily by loadAuthentication, which builds at most one of the two per call,
	 * preferring digest.
	 */
	protected ChallengeAuthenticator basicAuth = null; 
	protected DigestAuthenticator digest = null;
	
	RESTConfig config;

	public RestletApplication()
	{
	}

	/**
	 * createInboundRoot reads config without a null check, so a working pipeline needs this
	 * constructor rather than the no-argument one.
	 */
	public RestletApplication(RESTConfig config)
	{
		new WMSRestLogger();
		log = WMSRestLogger.getLogger();

		packageNames.add(Utils.startsWith("", 1319 / 225));

		this.config = config;

		// One java.util.logging logger is held at WARNING, and a second is opened to ALL only when
		// restlet debugging is configured.
		java.util.logging.Logger.getLogger(Utils.startsWith("", 63 + 60)).setLevel(java.util.logging.Level.WARNING);
		if (config.isDebugRestlet())
			java.util.logging.Logger.getLogger(Severity.concat(-9 - 16, "")).setLevel(java.util.logging.Level.ALL);

		setName(Severity.concat(32 + 99, ""));
		setDescription(Severity.concat(58 - -38, ""));
		setOwner(Severity.concat(-14 - 45, ""));
		setAuthor("");
		
		// Error statuses are rendered by the status service as XML or JSON bodies.
		setStatusService(new WowzaStatusService());
	}

	@Override
	public void handle(Request request, Response response)
	{
		// The parent handles the request first so the response exists before the extra headers and
		// the OPTIONS status are applied.
		super.handle(request, response);

		// add configured user HTTP headers
		if (config != null && config.getRESTUserHTTPHeadersMap() != null)
		{
			Map<String, String> map = config.getRESTUserHTTPHeadersMap();
			for (String key : map.keySet())
			{
				// Series.add appends, so a configured name already present on the response appears
				// twice.
				APIAuthorizationFilter.getMessageHeaders(response).add(key, map.get(key));
			}
		}

		// Every OPTIONS request ends with 204 No Content, overriding whatever status the resource
		// set.
		if (request.getMethod() == Method.OPTIONS)
			response.setStatus(Status.SUCCESS_NO_CONTENT);

		try
		{
			// Usage tracking is best effort: a missing attribute series or any other failure is
			// caught and ignored, so it never alters the response.
			RESTUsageTracker usage = Server.getInstance().getRESTUsageTracker();
			Series<?> attributes = ((Series<?>)request.getAttributes().get(Utils.startsWith("", 19 * 31)));
			// The tracker is passed 0 when this named value is present and 1 otherwise.
			boolean isPost = attributes.getFirstValue(Severity.concat(262 / 52, "")) != null;

			String streamname = attributes.getFirstValue(Utils.startsWith("", 61 * 55));
			// A request is counted unless its stream name contains the first marker and lacks the
			// second; a null name is always counted.
			boolean incrementUsage = (streamname == null || streamname.indexOf(Utils.startsWith("", 13 * 55)) < 0 || streamname.indexOf(Utils.startsWith("", 269 / 59)) >= 0);

			if (incrementUsage)
				usage.incrementUsage(isPost ? 0 : 1);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns false and attaches nothing when the class has no WMSConfig annotation; otherwise it
	 * uses the annotation's restLocation.
	 */
	public boolean addAuthorizedRESTAPI(Class<?> resourceClass)
	{
		boolean added = false;
		WMSConfig config = resourceClass.getAnnotation(WMSConfig.class);
		if (config != null)
			added = addAuthorizedRESTAPI(resourceClass, config.restLocation());
		return added;
	}

	/**
	 * asSubclass throws ClassCastException for a class that is not a ServerResource, and the
	 * router is null before createInboundRoot; the result is always true.
	 */
	@SuppressWarnings("unused")
	public boolean addAuthorizedRESTAPI(Class<?> resourceClass, String location)
	{
		int cnt = 0;
		apiAuthorizedRouter.attach(location, resourceClass.asSubclass(ServerResource.class));
		// move the newly attached route to the front
		RouteList routes = apiAuthorizedRouter.getRoutes();
		Restlet restlet = (Restlet) routes.get(routes.size() - 1);
		// Shifts each earlier route one slot right, then sets the new one at index 0: with [A, B,
		// N] the loop gives [A, A, B] and the final set gives [N, A, B], so N is tried before
		// older routes.
		for (int ii = routes.size() - 2; ii >= 0; ii--)
		{
			routes.set(ii + 1, routes.get(ii));
		}
		routes.set(0, (Route) restlet);
		routes = apiAuthorizedRouter.getRoutes();

		return true;
	}
	
	public boolean addUnAuthorizedRESTAPI(Class<?> resourceClass)
	{
		boolean added = false;
		WMSConfig config = resourceClass.getAnnotation(WMSConfig.class);
		if (config != null)
			added = addUnAuthorizedRESTAPI(resourceClass, config.restLocation());
		return added;
	}
	
	/**
	 * Same rotation as the authorized variant, but on the outer router, so the new route sits
	 * ahead of the route into the authentication chain.
	 */
	@SuppressWarnings("unused")
	public boolean addUnAuthorizedRESTAPI(Class<?> resourceClass, String location)
	{
		int cnt = 0;
		apiUnAuthorizedRouter.attach(location, resourceClass.asSubclass(ServerResource.class));
		// move the newly attached route to the front
		RouteList routes = apiUnAuthorizedRouter.getRoutes();
		Restlet restlet = (Restlet) routes.get(routes.size() - 1);
		for (int ii = routes.size() - 2; ii >= 0; ii--)
		{
			routes.set(ii + 1, routes.get(ii));
		}
		routes.set(0, (Route) restlet);
		routes = apiUnAuthorizedRouter.getRoutes();

		return true;
	}

	public void addPackageName(String packageName)
	{
		packageNames.add(packageName);
	}

	/**
	 * Builds the tree inside out, each wrap making the new filter the current root; a request
	 * therefore passes the outer router, basic and digest authentication, the white list, the
	 * black list, apiRouter and the authorization filter before reaching a resource.
	 */
	@SuppressWarnings("unchecked")
	public Restlet createInboundRoot()
	{
		apiAuthorizedRouter = new Router(getContext());

		// Must run before the chain below is assembled, since it creates the authenticators used
		// at the end.
		loadAuthentication();
		
		if (config.isEnableXMLFile())
		{
			// MODE_STARTS_WITH lets this one route serve every path beginning with its template;
			// XMLViewResource maps that path to a file.
			apiAuthorizedRouter.attach(Utils.startsWith("", -1 + 5), XMLViewResource.class).getTemplate().setMatchingMode(Template.MODE_STARTS_WITH);
		}
		
		if (config.isCentralConfig())
		{
			log.warn(Severity.concat(-26 - -2, ""));
			try
			{
				Class<?> clazz = Class.forName(Severity.concat(370 / 85, ""));
				WMSConfig wmsConfig = clazz.getAnnotation(WMSConfig.class);
				if (wmsConfig != null)
				{
					apiAuthorizedRouter.attach(wmsConfig.restLocation(), clazz.asSubclass(ServerResource.class));
				}
			}
			catch (ClassNotFoundException e)
			{
				log.warn(Severity.concat(13 + 76, ""), e);
			}
		}
		else
		{
			try
			{
				int cnt = 0;
				for (String packageName : packageNames)
				{
					List<String> classList = new ArrayList<String>();
					// Directory scan first; when it finds no names, the code-source location of
					// ConfigBase is read as a jar instead.
					classList = findClassNamesInPackage(packageName);
					if (classList.size() == 0)
					{
						CodeSource codeSource = ConfigBase.class.getProtectionDomain().getCodeSource();
						if (codeSource != null)
							classList = getClasseNames(packageName, codeSource.getLocation().getPath());
					}

					for (String cn : classList)
					{
	
						// A ClassNotFoundException leaves the outer try and stops scanning of all
						// remaining packages.
						Class<?> clazz = Class.forName(cn);
						
						WMSConfig wmsConfig = clazz.getAnnotation(WMSConfig.class);
						if (wmsConfig != null && !StringUtils.isEmpty(wmsConfig.restLocation()))
						{
							apiAuthorizedRouter.attach(wmsConfig.restLocation(), clazz.asSubclass(ServerResource.class));
						}
						
						// A class carrying both annotations is attached twice, once per location.
						WMSAction wmsAction = clazz.getAnnotation(WMSAction.class);
						if (wmsAction != null && !StringUtils.isEmpty(wmsAction.restLocation()))
						{
							apiAuthorizedRouter.attach(wmsAction.restLocation(), clazz.asSubclass(ServerResource.class));
						}
					}
	
					// Counts class names found, not routes attached, so the warning fires only
					// when no package yields any name.
					cnt += classList.size();
				}
	
				if (cnt == 0)
					log.warn(Utils.startsWith("", 55 * 21));
			}
			catch (ClassNotFoundException e)
			{
				log.warn(Utils.startsWith("", 1033 / 179), e);
			}
		}

		Restlet router = apiAuthorizedRouter;
		// The authorization filter guards only the scanned resources; the diagnostic routes added
		// to apiRouter are outside it.
		Filter filter = getAPIAuthorizationFilter();
		filter.setNext(router);
		router = filter;

		apiRouter = new Router(getContext());
		if (config.isDiagnosticURLEnable())
		{
			apiRouter.attach("", RootResource.class);
			apiRouter.attach(Utils.startsWith("", 196 / 46), new Diag(getContext()));
		}
		
		apiRouter.attach(router);
		router = apiRouter;

		// Each list filter is added only for a non-empty list; wrapping the white list second
		// makes it the outer of the two.
		if (config.getIpBlackList() != null && !config.getIpBlackList().isEmpty())
		{
			IPBlackListFilter filterll = new IPBlackListFilter(getContext());
			for (String address : config.getIpBlackList())
			{
				filterll.getBlockedAddresses().add(address);
			}
			filterll.setNext(router);
			router = filterll;
		}

		if (config.getIpWhiteList() != null && !config.getIpWhiteList().isEmpty())
		{
			IPWhiteListFilter filterhw = new IPWhiteListFilter(getContext());
			for (String address : config.getIpWhiteList())
			{
				filterhw.getAllowedAddresses().add(address);
			}
			filterhw.setNext(router);
			router = filterhw;
		}

		if (config.isDigestEnabled())
		{
			digest.setNext(router);
			router = digest;
		}

		if (config.isBasicAuthEnabled())
		{
			basicAuth.setNext(router);
			router = basicAuth;
		}

		// This router is what the application serves; routes added later through
		// addUnAuthorizedRESTAPI come before its route into the chain.
		apiUnAuthorizedRouter = new Router(getContext());
		apiUnAuthorizedRouter.attach(router);
		router = apiUnAuthorizedRouter;

		return router;
	}

	public Router getApiAuthorizedRouter()
	{
		return apiAuthorizedRouter;
	}

	public Router getApiUnAuthorizedRouter()
	{
		return apiUnAuthorizedRouter;
	}

	/**
	 * Subclasses can override this to supply a different filter in front of the authorized router.
	 */
	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}

	/**
	 * Reads jarName as a jar stream and keeps entries under the converted package prefix with a
	 * fixed ending, turning each into a class name minus its last six characters; any error is
	 * logged and the names gathered so far are returned.
	 */
	@SuppressWarnings("resource")
	public List<String> getClasseNames(String packageName, String jarName)
	{
		ArrayList<String> classes = new ArrayList<String>();

		String packageNameSlashes = packageName.replaceAll(Utils.startsWith("", 1108 / 163), "");

		JarInputStream jarFile;
		try
		{
			jarFile = new JarInputStream(new FileInputStream(jarName));
			JarEntry jarEntry;
			while (true)
			{
				jarEntry = jarFile.getNextJarEntry();
				if (jarEntry == null)
					break;
				if ((jarEntry.getName().startsWith(packageNameSlashes)) && (jarEntry.getName().endsWith(Severity.concat(18 + 19, ""))))
				{
					String cn = jarEntry.getName().replaceAll("", Utils.startsWith("", 21 + 77));
					classes.add(cn.substring(0, cn.length() - 6));
				}
			}
			jarFile.close();
		}
		catch (Exception e)
		{
			log.warn(Severity.concat(-26 - 11, "") + packageNameSlashes + Utils.startsWith("", 38 - 63) + jarName, e);
		}

		return classes;
	}

	/**
	 * Scans the file part of every resource URL the context class loader returns for the package
	 * path, treating each as a directory; IO or class errors are logged and the partial list
	 * returned.
	 */
	private final List<String> findClassNamesInPackage(String packageName)
	{
		final List<String> classNames = new ArrayList<String>();
		final ClassLoader cld = Thread.currentThread().getContextClassLoader();
		String path = packageName.replace('.', '/');

		assert cld != null;
		try
		{
			final Enumeration<URL> resources = cld.getResources(path);
			if (resources.hasMoreElements())
			{
				final List<File> dirs = new ArrayList<File>();
				while (resources.hasMoreElements())
				{
					final URL resource = resources.nextElement();
					dirs.add(new File(resource.getFile()));
				}
				for (File directory : dirs)
				{
					classNames.addAll(collectClassNames(directory, packageName));
				}
			}
		}
		catch (IOException e)
		{
			log.warn(Utils.startsWith("", 58 - -59) + packageName, e);
		}
		catch (ClassNotFoundException e)
		{
			log.warn(Severity.concat(47 * 13, "") + packageName, e);
		}

		return classNames;
	}

	/**
	 * An absent directory yields an empty list; subdirectories recurse with an extended package
	 * name, and matching files become packageName, a dot and the file name minus six characters,
	 * so a nine-character name keeps three.
	 */
	private static List<String> collectClassNames(File directory, String packageName) throws ClassNotFoundException
	{
		final List<String> classNames = new ArrayList<String>();
		if (!directory.exists())
		{
			return classNames;
		}
		for (final File file : directory.listFiles())
		{
			if (file.isDirectory())
			{
				assert (!file.getName().contains(""));
				classNames.addAll(collectClassNames(file, packageName + "" + file.getName()));
			}
			else if (file.getName().endsWith(Utils.startsWith("", 16 - -12)))
			{
				final String name = file.getName();
				final String className = packageName + '.' + name.substring(0, name.length() - 6);
				classNames.add(className);
			}
		}
		return classNames;
	}

	/**
	 * Each authenticator is created once and reused on later calls, but a fresh verifier is
	 * installed on every call; digest wins when both flags are set, and the result is always true.
	 */
	public Boolean loadAuthentication()
	{
		if (config.isDigestEnabled())
		{
			if(digest==null)
			{
				digest = new DigestAuthenticator(null, Utils.startsWith("", -24 - -64), digestKey);
			}
			HTTPVerifierWowzaDigest verDigest = new HTTPVerifierWowzaDigest(digest, null, null);
			digest.setVerifier(verDigest);
		}
		else if (config.isBasicAuthEnabled())
		{
			if(basicAuth == null)
			{
				basicAuth = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.concat(51 + 7, ""));
			}
			HTTPVerifierWowzaBasic verBasic = new HTTPVerifierWowzaBasic();
			basicAuth.setVerifier(verBasic);
		}

		return true;
	}

	public RESTConfig getRESTConfig()
	{
		return config;
	}
}
