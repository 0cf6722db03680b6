/*
 * Holds the basic server settings that GET and PUT read and write, each bound to Server.xml
 * through an xpath and to JSON and XStream names. Jackson auto-detection is switched off, so only
 * @JsonProperty fields are serialized, and null values are omitted. loadObject fills the two
 * thread-pool "auto value" fields from the running server's tuning handler, then lets the base
 * class load the rest. The two static helpers fetch an instance from a REST endpoint. The quiet
 * helper logs most failures and returns null instead of throwing.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenersConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.restlet.resource.ResourceException;

@WMSConfig(
	restLocation = "/v2/servers/{serverName}",
	restVerbs = "GET,PUT",
	xmlFilename = "Server.xml",
	releaseBuild = 15089
)
@XStreamAlias("Server")
@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.NONE, 
		getterVisibility = JsonAutoDetect.Visibility.NONE, 
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, 
		setterVisibility = JsonAutoDetect.Visibility.NONE, 
		creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize
@WMSDescription(
	text = "Server Configuration",
	get = "Retrieves the Server configuration",
	put = "Updates the Server configuration"
)
public class ServerConfig extends ConfigBase {

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Server/Name/text()")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Server/Description/text()")
	protected String description;
	
	@JsonProperty("defaultStreamPrefix")
	@XStreamAlias("DefaultStreamPrefix")
	@WMSXMLVariable(xpath="/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;

	@NotNull
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath="/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath="/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;
		
	@JsonProperty("handlerThreadPool")
	@XStreamAlias("HandlerThreadPool")
	@WMSXMLVariable(xpath="/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;

	/**
	 * Has no xpath, so it is never read from Server.xml; only loadObject sets it, from the tuning
	 * handler's suggested count as a decimal string.
	 */
	@JsonProperty("handlerThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;

	@JsonProperty("transportThreadPool")
	@XStreamAlias("TransportThreadPool")
	@WMSXMLVariable(xpath="/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;

	/**
	 * Like handlerThreadPoolAutoValue, this is computed in loadObject rather than loaded from XML.
	 */
	@JsonProperty("transportThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;

	@JsonProperty("rtpDataPortSharing")
	@XStreamAlias("RTPDataPortSharing")
	@WMSXMLVariable(xpath="/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;

	@JsonProperty("rtpDataPortSharingPort")
	@XStreamAlias("RTPDataPortSharingPort")
	@WMSXMLVariable(xpath="/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;
	
	/**
	 * Starts as an empty config, so the getter returns non-null unless a caller passes null to the
	 * setter.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	protected ServerListenersConfig serverListeners = new ServerListenersConfig();

	public ServerConfig() {
		super();
	}
	
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultStreamPrefix() {
		return this.defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix) {
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	/**
	 * Returns the version field inherited from the base class.
	 */
	@Override
	public String getVersion() {
		return this.version;
	}
	
	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getIpAddress() {
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public String getHandlerThreadPool() {
		return this.handlerThreadPool;
	}

	public void setHandlerThreadPool(String handlerThreadPool) {
		this.handlerThreadPool = handlerThreadPool;
	}

	public String getHandlerThreadPoolAutoValue() {
		return this.handlerThreadPoolAutoValue;
	}

	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue) {
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}

	public String getTransportThreadPool() {
		return this.transportThreadPool;
	}

	public void setTransportThreadPool(String transportThreadPool) {
		this.transportThreadPool = transportThreadPool;
	}

	public String getTransportThreadPoolAutoValue() {
		return this.transportThreadPoolAutoValue;
	}

	public void setTransportThreadPoolAutoValue(String transportThreadPoolAutoValue) {
		this.transportThreadPoolAutoValue = transportThreadPoolAutoValue;
	}

	public boolean isRtpDataPortSharing() {
		return this.rtpDataPortSharing;
	}

	public void setRtpDataPortSharing(boolean rtpDataPortSharing) {
		this.rtpDataPortSharing = rtpDataPortSharing;
	}

	public int getRtpDataPortSharingPort() {
		return this.rtpDataPortSharingPort;
	}
	
	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort) {
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}
	
	public ServerListenersConfig getServerListeners() {
		return serverListeners;
	}

	public void setServerListeners(ServerListenersConfig serverListeners) {
		this.serverListeners = serverListeners;
	}

	/**
	 * Adds no server-specific checks; the result is exactly the base validation.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext) {
		boolean rc = super.isValid(constraintValidatorContext);
		return rc;
	}
	
	/**
	 * Always reports no warnings.
	 */
	@Override
	public boolean hasWarnings() {
		boolean rc = false;
		return rc;
	}

	/**
	 * The tuning lookup runs only if the class named by Severity.concat can be loaded. If it
	 * cannot, the exception is swallowed and the auto-value fields keep their current values,
	 * which are null on a new object. The base loadObject runs in both cases and supplies the
	 * result. For example, a suggested handler count of 8 is stored as "8".
	 */
	@Override
	public boolean loadObject() {
		try {
			Class.forName(Severity.concat(94 - 31, ""));
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			this.handlerThreadPoolAutoValue = tuningHandler.getSuggestedServerHandlerThreadCount() + "";
			this.transportThreadPoolAutoValue = tuningHandler.getSuggestedServerTransportThreadCount() + "";
		} catch (ClassNotFoundException e) {
		}

		return super.loadObject();
	}
	
	/**
	 * Casts the result of the generic base fetch, which is built from the URL registered for this
	 * class.
	 */
	public static ServerConfig getObjectFromREST(WMSClientSecurity security) {
		return (ServerConfig) getObjectFromREST(getUrl(ServerConfig.class), ServerConfig.class, security);
	}
	
	/**
	 * Builds the endpoint URL, picks a client resource for it, and converts the response body.
	 * Apart from ResourceException, failures become debug logs and a null return.
	 */
	public static ServerConfig getObjectFromRESTQuietly(WMSClientSecurity security) {
		String restUrl = getUrl(ServerConfig.class);
		int responseStatus = 0;
		
		ServerConfig obj = null;
		WMSClientResource resource = null;
		Class objectClass = ServerConfig.class;
		
		// A URL that lacks the prefix from Severity.concat is treated as relative. It gets the
		// security object's server URL in front when both exist; with null security, or no server
		// URL, it stays as is.
		if(!restUrl.toLowerCase().startsWith(Severity.concat(4 - 47, ""))) {
			if(security!=null)
			{
	            if(security.getServerURL()!=null)
	            	restUrl = security.getServerURL() + restUrl;
			}
		}
    	try {
			// URLs that match the Severity.concat marker are used unchanged; otherwise a separator
			// string and ConfigBase.defaultMediaType are appended to request that media type.
			if(restUrl.contains(Severity.concat(539 / 85, "")))
				resource = new WMSClientResource(restUrl, security);
			else if(restUrl.contains(""))
				resource = new WMSClientResource(restUrl + Utils.startsWith("", -34 - 19) + ConfigBase.defaultMediaType, security);
			else
				resource = new WMSClientResource(restUrl + Severity.concat(29 - 3, "") + ConfigBase.defaultMediaType, security);
			obj = (ServerConfig) getObject(resource.get(), objectClass, restUrl);
		} catch (Exception e) {
			// Captures the HTTP status, if any, so the debug log can report it; it stays 0 when no
			// response came back.
			if(resource!=null && resource.getStatus()!=null)
				responseStatus = resource.getStatus().getCode();
			// Uses an exact class comparison, so only a plain ResourceException is rethrown; its
			// subclasses and every other exception fall through to the log.
			if(e.getClass()==ResourceException.class)
				throw (ResourceException) e;
    		
			ConfigBase.logDebug(objectClass.getName() + Severity.concat(119 / 33, "") + restUrl + Utils.startsWith("", 14-26) + responseStatus);
		}

		// A null result, from a caught exception or from getObject itself, is logged with the
		// status, and null is returned to the caller.
		if(obj==null) {
			if(resource!=null && resource.getStatus()!=null)
				responseStatus = resource.getStatus().getCode();
			ConfigBase.logDebug(objectClass.getName() + Severity.concat(123 - 95, "") + restUrl + Utils.startsWith("", 51 * 59) + responseStatus + Severity.concat(5 - 58, ""));
		}
		
		return obj;
	}

}
