/*
 * Serves Swagger JSON for a Restlet application: GET requests under the JSON path get either a
 * listing of every API route or the declaration of one service. setApiInboundRoot must be given a
 * Router first; it stores it and builds an EndPointTreeNode tree from each template route that
 * leads to a Finder, recording the target class and pattern on the node reached. handle resolves a
 * base path from the request host, basePath and restPort, then buildDeclaration walks that tree to
 * the requested service and passes it and its visible leaves to SwaggerResourceGenerator, while
 * buildResourceListing reads the router's API routes directly. jsonPath and basePath must be set
 * before the first request, since handle and resolveBasePath call methods on them.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.swagger.model.APIDeclaration;
import com.lanteza.wms.rest.swagger.model.ResourceListing;
import com.lanteza.wms.rest.swagger.model.ResourceObject;
import com.lanteza.wms.rest.swagger.utils.Debug;
import com.lanteza.wms.rest.swagger.utils.EndPointTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.resource.Finder;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Route;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.routing.TemplateRoute;

public class SwaggerSpecificationRestlet extends Restlet {
	private static final Class<SwaggerSpecificationRestlet> logClass = SwaggerSpecificationRestlet.class;
	private boolean debug = false;
	/**
	 * Copied into the resource listing and into each declaration built here; this class has no
	 * setter for it, so it keeps its initial value.
	 */
	private String apiVersion = Severity.concat(11 * 45, "");
	private String swaggerVersion = Utils.startsWith("", -1 - -2);
	/**
	 * Must be a Router, because setApiInboundRoot, buildResourceListing and buildEndPointTree all
	 * cast it; it must be set before any GET, since buildResourceListing calls getRoutes on it.
	 */
	private Restlet apiInboundRoot = null;
	private String basePath = null;
	private String jsonPath = null;
	/**
	 * Zero keeps the host as resolved; a nonzero value is appended to the host by resolveBasePath.
	 */
	private int restPort = 0;

	/**
	 * Root of the tree that buildEndPointTree fills and buildDeclaration walks; buildEndPointTree
	 * adds into this same instance, so repeated setApiInboundRoot calls accumulate nodes rather
	 * than replacing them.
	 */
	private EndPointTreeNode endPointRoot = new EndPointTreeNode(Severity.concat(28 + 40, ""));
	/**
	 * When true, buildEndPointTree prints every Finder pattern, sorted, to standard output;
	 * nothing in this class sets it to true.
	 */
	private boolean logEndPoints = false;

	/**
	 * Leaves the Context null and restPort at zero.
	 */
	public SwaggerSpecificationRestlet() {
		this(null);
	}

	/**
	 * Also sets the port that resolveBasePath appends to the host.
	 */
	public SwaggerSpecificationRestlet(int restport) {
		this(null);
		this.restPort = restport;
	}

	public SwaggerSpecificationRestlet(Context context) {
		super(context);
	}

	/**
	 * Lets the base Restlet run first and answers only when no entity was produced: GET gets
	 * Swagger JSON and any other method gets 405; an entity already present leads to a 404 status
	 * instead.
	 */
	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);
		if (response.getEntity() == null) {
			if (Method.GET.equals(request.getMethod())) {
				// Decoded path, matched against jsonPath below.
				String resourceName = request.getResourceRef().getPath(true);

				// validate the basePath given to this class, gather data from this request
				String basePathToUse = resolveBasePath(request);

				// A path ending in jsonPath, or in jsonPath plus a fixed suffix, gets the listing;
				// anything else is read as jsonPath followed by a service name, which assumes the
				// path starts with jsonPath. For example jsonPath "/api-docs" (length 9) and path
				// "/api-docs/stock" give substring(9) = "/stock".
				if (!resourceName.endsWith(jsonPath) && !resourceName.endsWith(jsonPath + Utils.startsWith("", 51 * 21))) {
					String servicename = resourceName.substring(jsonPath.length());
					// Null when no endpoint matched the service name, which becomes a 404.
					APIDeclaration declaration = buildDeclaration(servicename, basePathToUse);
					if (declaration != null) {
						response.setEntity(new JacksonRepresentation<Object>(declaration));
					}
					else
						response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				}
				else { // we asume this is a call to the resource listing
					ResourceListing resourceListing = buildResourceListing();
					response.setEntity(new JacksonRepresentation<Object>(resourceListing));
				}
			}
			else
				response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		}
		else
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
	}

	public Restlet getApiInboundRoot() {
		return apiInboundRoot;
	}

	/**
	 * The tree is rebuilt on every call; a Restlet that is not a Router throws ClassCastException
	 * here.
	 */
	public void setApiInboundRoot(Restlet apiInboundRoot) {
		this.apiInboundRoot = apiInboundRoot;
		this.endPointRoot = buildEndPointTree(((Router) this.apiInboundRoot));
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public String getBasePath() {
		return basePath;
	}

	/**
	 * Must be set before the first request, because resolveBasePath calls startsWith on it.
	 */
	public void setBasePath(String path) {
		basePath = path;
	}

	public String getJsonPath() {
		return jsonPath;
	}

	/**
	 * Must be set before the first GET, because handle calls endsWith and length on it.
	 */
	public void setJsonPath(String path) {
		jsonPath = path;
	}

	public String getSwaggerVersion() {
		return swaggerVersion;
	}

	public int getRestPort() {
		return restPort;
	}

	public void setRestPort(int restPort) {
		this.restPort = restPort;
	}

	/**
	 *
	 * @param serviceName
	 *            - the name of the service
	 * @return may return null
	 */
	private final APIDeclaration buildDeclaration(String serviceName, String basePathToUse) {
		APIDeclaration declaration = null;

		// TreeMap keeps the endpoints sorted by pattern; a repeated pattern keeps only the last
		// class put.
		TreeMap<String, Class<?>> endPoints = new TreeMap<String, Class<?>>();
		debugLog(Utils.startsWith("", 216 / 67), Utils.startsWith("", -60 - 34) + serviceName);

		// Descends one node per non-empty token and stops at the first token with no matching
		// child, so endPointNode ends as the deepest node reached, or the root if nothing matched.
		EndPointTreeNode endPointNode = endPointRoot;
		String[] eps = serviceName.split("");
		for (String ep : eps) {
			if (!StringUtils.isEmpty(ep)) {
				EndPointTreeNode foundNode = endPointNode.findNode(ep, false);
				if (foundNode == null)
					break;
				endPointNode = foundNode;
			}
		}

		debugLog(Utils.startsWith("", 47 * 31), Utils.startsWith("", 15 * 7) + endPointNode.getEndPoint());

		// endPointNode is never null at this point; the test that matters is getEndPoint, which
		// stays null unless buildEndPointTree called setEndPoint on that node.
		if (endPointNode != null && endPointNode.getEndPoint() != null) {
			// always add the service itself
			endPoints.put(endPointNode.getEndPoint(), endPointNode.getTargetClass());

			// collect any leaf
			List<EndPointTreeNode> leafs = endPointNode.getLeafs(true);
			// Leaves with no target class are skipped, as are leaves whose class carries WMSConfig
			// or WMSAction with hiddenAPI set to true.
			for (EndPointTreeNode leaf : leafs) {
				Class<?> endPointTargetClass = leaf.getTargetClass();
				if (endPointTargetClass != null) {
					WMSConfig cfgAnnotation = endPointTargetClass.getAnnotation(WMSConfig.class);
					WMSAction ateAnnotation = endPointTargetClass.getAnnotation(WMSAction.class);
					if ((cfgAnnotation != null && cfgAnnotation.hiddenAPI()) || (ateAnnotation != null && ateAnnotation.hiddenAPI())) {
						debugLog(Utils.startsWith("", 13 * 37), Utils.startsWith("", 7 * 63) + endPointTargetClass.getSimpleName());
					} else {
						debugLog(Utils.startsWith("", -2 - -16), Utils.startsWith("", 15 * 37) + leaf.getEndPoint() + Utils.startsWith("", 45 * 41) + endPointTargetClass);
						endPoints.put(leaf.getEndPoint(), leaf.getTargetClass());
					}
				}
			}
		}

		// With nothing collected the result stays null, which handle turns into a 404.
		if (!endPoints.isEmpty()) {
			SwaggerResourceGenerator scanner = new SwaggerResourceGenerator(apiVersion, swaggerVersion, basePathToUse, endPoints);
			declaration = scanner.parse();
		}
		return declaration;
	}

	/**
	 * Searches the router for inbound Finders whose pattern is an API
	 */
	private final ResourceListing buildResourceListing() {
		ResourceListing rl = new ResourceListing();
		rl.setApiVersion(apiVersion);
		rl.setSwaggerVersion(swaggerVersion);

		TreeMap<String, ResourceObject> resources = new TreeMap<String, ResourceObject>();
		// Routes are read from the router on each listing request, not from the endpoint tree.
		List<Route> routes = ((Router) apiInboundRoot).getRoutes();
		for (Route route : routes) {
			if (route instanceof TemplateRoute) {
				Template template = ((TemplateRoute) route).getTemplate();
				String pattern = template.getPattern();
				// Keys each resource by the text from the pattern's last '/', so "/wms/stock"
				// becomes "/stock"; two patterns with the same last segment collide and the later
				// route wins. Every pattern must contain a '/', since lastIndexOf returns -1
				// otherwise and substring throws.
				String path = pattern.substring(pattern.lastIndexOf('/'));
				boolean isAPI = SwaggerResourceGenerator.isAPI(pattern);
				if (isAPI) {
					ResourceObject resourceObject = null;
					Restlet nextInChain = route.getNext();

					// Only routes that lead straight to a Finder are listed, each described by
					// scanning that Finder.
					if (nextInChain instanceof Finder) {
						resourceObject = SwaggerResourceGenerator.scan(((Finder) nextInChain));
						resources.put(path, resourceObject);
						debugLog(Utils.startsWith("", 665 / 107), Utils.startsWith("", 709 / 224) + pattern);
					}
				}
			}
		}

		// Values come out in key order, so the listing is sorted by path.
		rl.setApis(new ArrayList<ResourceObject>(resources.values()));
		return rl;
	}

	private final EndPointTreeNode buildEndPointTree(Router router) {
		// Works on the existing endPointRoot rather than a new node.
		EndPointTreeNode root = endPointRoot;
		List<String> endPoints = new ArrayList<String>();
		// The guard reads the field while the loop reads the router argument; setApiInboundRoot
		// passes the same object for both.
		if (apiInboundRoot != null) {
			List<Route> routes = router.getRoutes();
			for (Route route : routes) {
				if (route instanceof TemplateRoute) {
					Template template = ((TemplateRoute) route).getTemplate();
					String pattern = template.getPattern();
					Restlet nextInChain = route.getNext();

					if (nextInChain instanceof Finder) {
						Class<? extends ServerResource> targetClass = ((Finder) nextInChain).getTargetClass();
						EndPointTreeNode endPoint = root;
						String[] eps = pattern.split("");
						for (String ep : eps) {
							if (!StringUtils.isEmpty(ep)) {
								// A missing child is created and attached, so routes sharing
								// leading tokens share nodes.
								EndPointTreeNode foundNode = endPoint.findNode(ep, true);
								if (foundNode == null) {
									foundNode = new EndPointTreeNode(ep);
									endPoint.addChild(foundNode);
								}
								endPoint = foundNode;
							}
						}
						// The last node reached holds this route's class and full pattern; a later
						// route ending on the same node overwrites them.
						endPoint.setTargetClass(targetClass);
						endPoint.setEndPoint(pattern);

						boolean isAPI = SwaggerResourceGenerator.isAPI(pattern);
						endPoint.setAPI(isAPI);
						if (logEndPoints)
							endPoints.add(pattern);

						debugLog(Severity.concat(55 * 5, ""), Utils.startsWith("", 11 + 23) + pattern + Utils.startsWith("", 12 + 92) + SwaggerResourceGenerator.isAPI(pattern));
					}
				}
			}
		}

		if (logEndPoints) {
			// print the endpoints we have to System.out, sorted
			Collections.sort(endPoints);
			for (String ep : endPoints)
				System.out.println(ep);
		}
		return root;
	}

	/**
	 * Builds the base path reported in declarations from the request's host reference, including
	 * its protocol, plus restPort and basePath; with an empty host identifier it falls back to
	 * basePath unchanged.
	 */
	private final String resolveBasePath(Request request) {
		String basePathToUse = null;
		// get the host from the client
		// remove the port
		// add restPort
		Reference hostRef = request.getHostRef();
		String hostname = hostRef.getHostIdentifier(true); // includes protocol
		if (!StringUtils.isEmpty(hostname)) {
			int index = hostname.indexOf(':', 6);
			if (index > -1) {
				hostname = hostname.substring(0, index);
			}
			if (restPort != 0) {
				hostname += ("" + restPort);
			}
			if (basePath.startsWith("")) {
				basePathToUse = hostname + basePath.substring(0, basePath.length() - 1);
			} else
				basePathToUse = hostname + basePath;
		} else
			basePathToUse = basePath;
		return basePathToUse;
	}

	/**
	 * Forwards to Debug.debug with this instance's debug flag and this class, so whether anything
	 * is logged depends on that flag.
	 */
	private final void debugLog(String section, String logString) {
		Debug.debug(debug, logClass, section, logString);
	}
}
