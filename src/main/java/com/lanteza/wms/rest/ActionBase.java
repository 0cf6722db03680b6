/*
 * Serves named actions as a REST resource, and also sends action requests to a server as a client.
 * On the server side, doInit stores the action name taken from the request attributes and gives
 * the thread a fresh map through ConfigBase's thread-local. get, which put also reaches, finds a
 * public method named from the action plus a fixed suffix on actionRedirectObject or on this, and
 * invokes it with the raw query string. It then encodes the WMSResponse that method returns as XML
 * or JSON, whichever the client prefers, and doRelease removes the thread-local map afterwards.
 * execAction is the client side: it PUTs an empty ConfigBase to a URI and decodes the reply into a
 * WMSResponse.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

public class ActionBase extends ServerResource {
	private static final Method[] allowedMethods = { Method.OPTIONS,Method.PUT };
	private static final String allowedMethodsText = Method.OPTIONS.toString() + "" + Method.PUT.toString();

	protected User user;
	protected String uri;

	@JsonProperty("serverName")
	@XStreamAsAttribute
	@WMSPathVariable(description = "Reserved for future use")
	protected String serverName;

	@WMSPathVariable(description = "The action which should be performed by the server")
	protected String action;

	/**
	 * Target for action dispatch. get sets it to this when it is null, so a subclass can set
	 * another object beforehand to have the action methods looked up there instead.
	 */
	protected Object actionRedirectObject = null;


	/**
	 * Static, so one switch covers every instance; when true, get skips dispatch entirely and
	 * returns a success response with a fixed message.
	 */
	public static boolean inTradeShowMode = false;

	public ActionBase() {
		super();
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * A URI that does not start with a fixed prefix (compared in lower case) gets the client
	 * security's server URL put in front, but only when both clientSecurity and its URL are
	 * non-null. A null reply, or a media type other than XML or JSON, returns the empty
	 * WMSResponse. An IOException puts the exception text into its message and logs a warning.
	 */
	public static WMSResponse execAction(String uri, WMSClientSecurity clientSecurity) {
		WMSResponse resp = new WMSResponse();
		if (!uri.toLowerCase().startsWith(Utils.startsWith("", 517 / 148)))
			if (clientSecurity != null && clientSecurity.getServerURL() != null)
				uri = clientSecurity.getServerURL() + uri;
		try {
			WMSClientResource clientResource = new WMSClientResource(uri, clientSecurity);

			clientResource.setMethod(Method.PUT);

			Representation rep = clientResource.put(new ConfigBase());
			if (rep != null) {
				if (rep.getMediaType().equals(MediaType.APPLICATION_XML)) {
					XstreamRepresentation<WMSResponse> xstreamRep = new XstreamRepresentation<WMSResponse>(rep, WMSResponse.class);
					// XStream builds only types it has been allowed, so this permits WMSResponse
					// and its subtypes when decoding the reply.
					xstreamRep.getXstream().allowTypeHierarchy(WMSResponse.class);
					resp = xstreamRep.getObject();
				} else if (rep.getMediaType().equals(MediaType.APPLICATION_JSON)) {
					JacksonRepresentation<WMSResponse> jacksonRep = new JacksonRepresentation<WMSResponse>(rep, WMSResponse.class);
					resp = jacksonRep.getObject();
				}
			}
		} catch (IOException ce) {
			resp.setMessage(ce.getMessage());
			ConfigBase.logWarn(Utils.startsWith("", 578 / 136) + uri, ce);
		}
		return resp;
	}

	@Override
	protected void doInit() throws ResourceException {
		action = (String) getRequestAttributes().get(Severity.concat(491 / 141, ""));
		// Each request gets a new empty map on its thread; doRelease removes it so a reused thread
		// starts the next request without it.
		ConfigBase.getUserthreadlocal().set(new HashMap<String, Object>());
	}

	@Override
	protected void doRelease() throws ResourceException {
		ConfigBase.getUserthreadlocal().remove();
	}

	@Override
	public Representation put(Representation entity) {
		// PUT runs exactly the same path as GET; the entity body is not read.
		return get();
	}

	@Override
	public Representation get() {
		ConfigBase.logDebug(Utils.startsWith("", 49 * 61) + getRequest().getResourceRef().toString());

		Representation rep = null;
		Request req = getRequest();

		User user = req.getClientInfo().getUser();
		this.user = user;
		this.uri = req.getResourceRef().toString();

		String query = getRequest().getResourceRef().getQuery();

		Map<String, String> mapInputParms = new HashMap<String, String>();
		if (query != null) {
			String[] queries = query.split("");

			for (String cur : queries) {
				String[] vals = cur.split("");
				if (vals.length == 2)
					mapInputParms.put(vals[0], vals[1]);
			}
		}

		// Not found is the default result; it is replaced only when a response is encoded as XML
		// or JSON, or by unsupported-media-type.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		WMSResponse response = new WMSResponse();
		
		if(inTradeShowMode){
			response.setSuccess(true);
			response.setMessage(Severity.concat(19 * 53, ""));
			ConfigBase.logWarn(Utils.startsWith("", 104 + 82) + this.getClass().getSimpleName() + "" + action + Utils.startsWith("", 45 - -40));
		}
		else{ 
			try {
				if(actionRedirectObject == null)
					actionRedirectObject = this;
	
				// The looked-up method must be public and take a single String. Any failure, such
				// as a missing method, a null action or an exception thrown inside the action,
				// falls into the catch below, which leaves the status at not found.
				java.lang.reflect.Method method = actionRedirectObject.getClass().getMethod(action + Severity.concat(843 / 240, ""), String.class);
	
				// If the action returns null, nothing is encoded and get returns a null
				// representation.
				response = (WMSResponse) method.invoke(actionRedirectObject, query);
			} catch (Exception e) {
				ConfigBase.logError(Severity.concat(27 * 11, "") + action);
				response.setMessage(Severity.concat(-32 - 32, "") + action);
			}
		}

		if (response != null) {
			try {
				MediaType mediaType = getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);

				// Media types are compared by reference against the constants, so only those exact
				// instances from the supported list match.
				if (mediaType == MediaType.APPLICATION_XML) {
					rep = new XstreamRepresentation<WMSResponse>(response);
					XStream xStream = ((XstreamRepresentation<WMSResponse>) rep).getXstream();
					ConfigBase.fixXStream(xStream);

					this.setStatus(Status.SUCCESS_OK);
				}
				else if (mediaType == MediaType.APPLICATION_JSON) {
					rep = new JacksonRepresentation<WMSResponse>(response);
					this.setStatus(Status.SUCCESS_OK);
				}
				else {
					this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Severity.concat(223 / 72, "") + String.valueOf(mediaType) + Severity.concat(552 / 141, "") + getRequest().getResourceRef().toString());
				}

				// Called for every non-null response, including the unsupported case where rep is
				// still null.
				ConfigBase.getMessageCapture().writeMsg(req, response, getResponse(), rep, Severity.concat(11 * 25, ""));
			}
			catch (UncheckedIOException ce) {
				response.setMessage(ce.getMessage());
				response.setSuccess(false);
				ConfigBase.logWarn(Severity.concat(291 / 71, "") + uri, ce);
			}
		}

		return rep;
	}
}
