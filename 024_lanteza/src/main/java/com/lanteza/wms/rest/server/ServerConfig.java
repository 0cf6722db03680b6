/*
 * Holds the server-level settings served at a REST location with GET and PUT. Each field is mapped
 * to JSON and to an XML element, and most fields are also mapped to an xpath in an XML file. Plain
 * getters and setters carry the values. loadObject first fills the computed fields (suggested
 * thread counts, plus two identifiers and a timestamp taken from the server's secret key) and then
 * defers to the inherited load. The overridden validation and delete calls and getObjectFromREST
 * catch ServerConfigIOException and return false or null instead.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.util.Base64;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenersConfig;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.constraints.NotNull;

import java.util.Arrays;

import org.restlet.resource.ResourceException;

@JacksonXmlRootElement(localName = "Server")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize
@WMSDescription(
		text="Server Configuration"
,	get	= "Retrieves the Server configuration"
,	put	= "Updates the Server configuration"
)
@WMSConfig(
		restLocation="/v2/servers/{serverName}"
,	restVerbs = "GET,PUT"
,	xmlFilename="Server.xml"
,	releaseBuild=15089
)
@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.NONE
,	getterVisibility=JsonAutoDetect.Visibility.NONE
,	isGetterVisibility = JsonAutoDetect.Visibility.NONE
,	setterVisibility = JsonAutoDetect.Visibility.NONE
, 	creatorVisibility = JsonAutoDetect.Visibility.NONE
)
public class ServerConfig extends ConfigBase
{
	@JsonProperty("name")
	@JacksonXmlProperty(localName = "Name")
	@WMSXMLVariable(xpath="/Root/Server/Name/text()")
	protected String name;

	@JsonProperty("description")
	@JacksonXmlProperty(localName = "Description")
	@WMSXMLVariable(xpath="/Root/Server/Description/text()")
	protected String description;

	@JsonProperty("defaultStreamPrefix")
	@JacksonXmlProperty(localName = "DefaultStreamPrefix")
	@WMSXMLVariable(xpath="/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;

	/**
	 * Bean validation rejects the object when this is null, which affects what isValid reports.
	 */
	@NotNull
	@JsonProperty("ipAddress")
	@JacksonXmlProperty(localName = "IPAddress")
	@WMSXMLVariable(xpath="/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;

	@JsonProperty("port")
	@JacksonXmlProperty(localName = "Port")
	@WMSXMLVariable(xpath="/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;

	@JsonProperty("handlerThreadPool")
	@JacksonXmlProperty(localName = "HandlerThreadPool")
	@WMSXMLVariable(xpath="/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;

	/**
	 * Unlike handlerThreadPool this has no xpath mapping; loadObject fills it with the tuning
	 * handler's suggested count as text.
	 */
	@JsonProperty("handlerThreadPoolAutoValue")
	@JacksonXmlProperty(localName = "HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;

	@JsonProperty("transportThreadPool")
	@JacksonXmlProperty(localName = "TransportThreadPool")
	@WMSXMLVariable(xpath="/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;

	@JsonProperty("transportThreadPoolAutoValue")
	@JacksonXmlProperty(localName = "TransportThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;

	@JsonProperty("rtpDataPortSharing")
	@JacksonXmlProperty(localName = "RTPDataPortSharing")
	@WMSXMLVariable(xpath="/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;

	@JsonProperty("rtpDataPortSharingPort")
	@JacksonXmlProperty(localName = "RTPDataPortSharingPort")
	@WMSXMLVariable(xpath="/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;

	/**
	 * Starts as an empty config so the getter returns non-null until a caller sets null.
	 */
	@JsonProperty("serverListeners")
	@JacksonXmlProperty(localName = "ServerListeners")
	protected ServerListenersConfig serverListeners = new ServerListenersConfig();

	/**
	 * Filled by loadObject from the first quarter of the server secret key and carries only a JSON
	 * name, with no XML mapping.
	 */
	@JsonProperty("serverId1")
	protected String serverId1;
	@JsonProperty("serverId2")
	protected String serverId2;
	/**
	 * Copied from the secret key's timestamp in loadObject and left untouched when the key is
	 * null.
	 */
	@JsonProperty("serverTS")
	protected long serverTS;
	

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	/**
	 * Returns the version field inherited from ConfigBase, since this class declares none.
	 */
	@Override
	public String getVersion()
	{
		return version;
	}
	
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public void setHandlerThreadPool(String handlerThreadPool)
	{
		this.handlerThreadPool = handlerThreadPool;
	}

	public String getHandlerThreadPoolAutoValue()
	{
		return handlerThreadPoolAutoValue;
	}

	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue)
	{
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}

	public String getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public void setTransportThreadPool(String transportThreadPool)
	{
		this.transportThreadPool = transportThreadPool;
	}

	public String getTransportThreadPoolAutoValue()
	{
		return transportThreadPoolAutoValue;
	}

	public void setTransportThreadPoolAutoValue(String transportThreadPoolAutoValue)
	{
		this.transportThreadPoolAutoValue = transportThreadPoolAutoValue;
	}

	public boolean isRtpDataPortSharing()
	{
		return rtpDataPortSharing;
	}

	public void setRtpDataPortSharing(boolean rtpDataPortSharing)
	{
		this.rtpDataPortSharing = rtpDataPortSharing;
	}

	public int getRtpDataPortSharingPort()
	{
		return rtpDataPortSharingPort;
	}

	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort)
	{
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}

	public ServerListenersConfig getServerListeners()
	{
		return serverListeners;
	}

	public void setServerListeners(ServerListenersConfig serverListeners)
	{
		this.serverListeners = serverListeners;
	}

	public String getServerId1()
	{
		return serverId1;
	}

	public void setServerId1(String serverId1)
	{
		this.serverId1 = serverId1;
	}

	public String getServerId2()
	{
		return serverId2;
	}

	public void setServerId2(String serverId2)
	{
		this.serverId2 = serverId2;
	}

	public long getServerTS()
	{
		return serverTS;
	}

	public void setServerTS(long serverTS)
	{
		this.serverTS = serverTS;
	}
	
	/**
	 * Only ServerConfigIOException is turned into false; any other runtime exception from the base
	 * validation still propagates.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) 
	{
		try{
			return super.isValid(context);
		}catch (ServerConfigIOException e) {
			return false;
		}
	}

	/**
	 * Always false, so this config never reports warnings whatever its values.
	 */
	@Override
	public boolean hasWarnings() 
	{
		return false;
	}

	/**
	 * A ServerConfigIOException from the base delete yields null, so callers must handle a null
	 * response as well as a ResourceException.
	 */
	@Override
	public WMSResponse deleteObjectToREST(WMSClientSecurity security) throws ResourceException {
		try{
			return super.deleteObjectToREST(security);
		}catch (ServerConfigIOException e) {
			return null;
		}
	}
	
	@Override
	public boolean loadObject()
	{
		try {
			// If the class named by the looked-up string cannot be loaded, the whole
			// computed-field block is skipped and only super.loadObject runs.
			Class.forName(SourceDriverNamesList$1.replace("", 14));
			ServerTuningHandler th = null;
			th = Server.getInstance().getTuningHandler();
			// Concatenating with an empty string turns the int count into its decimal text, such
			// as 8 becoming "8".
			handlerThreadPoolAutoValue = ""+th.getSuggestedServerHandlerThreadCount();
			transportThreadPoolAutoValue = ""+th.getSuggestedServerTransportThreadCount();
			Server server = Server.getInstance();
			byte key[] = server.getSecretKey();
			// With no key, serverId1, serverId2 and serverTS keep whatever values they already
			// had.
			if (key != null) {
				// the key is cut into quarters; the first two identify the server
				int s = 0;
				// Integer division sets the quarter size; for a 16-byte key e is 4, s1 is 4, s2 is
				// 8 and s3 is 12, and for an 18-byte key the quarters are still 4 bytes with the
				// last 6 bytes going to the final range.
				int e = key.length/4;
				int s1 = e + s;
				int e1 = key.length/4 * 2;
				int s2 = e1 + s;
				int e3 = key.length/4 * 3;
				int s3 = e3 + s;
				// copyOfRange's end index is exclusive, so for a 16-byte key serverId1 encodes
				// bytes 0 to 3 and serverId2 bytes 4 to 7.
				serverId1 = Base64.encodeBytes(Arrays.copyOfRange(key, s, s1),8);
				serverId2 = Base64.encodeBytes(Arrays.copyOfRange(key, s1, s2),8);
				Arrays.copyOfRange(key, s2, s3);
				Arrays.copyOfRange(key, s3, key.length);
				
				serverTS = server.getSecretKeyTimestamp();
			}
			
		} catch (ClassNotFoundException e1) 
		{}
		return super.loadObject();
	}

	/**
	 * Returns null only on ServerConfigIOException; a ResourceException or other exception from
	 * the fetch reaches the caller.
	 */
	static public ServerConfig getObjectFromREST(WMSClientSecurity security)
	{
		String url = getUrl(ServerConfig.class);
		ServerConfig obj;
		try {
			obj = (ServerConfig) getObjectFromREST(url, ServerConfig.class, security);
		}catch (ServerConfigIOException e) {
			return null;
		}

		return obj;
	}
	
	/**
	 * Unlike getObjectFromREST, most failures are logged at debug level and answered with null,
	 * and status stays 0 when the client never obtained a status.
	 */
	static public ServerConfig getObjectFromRESTQuietly(WMSClientSecurity security)
	{
		int status = 0;
		ServerConfig obj = null;
		String url = getUrl(ServerConfig.class);
		Class<?> objClass = ServerConfig.class;
		WMSClientResource restClient=null;
		// When the lowercased URL lacks the looked-up prefix, the server URL from security is
		// prepended, but only if both security and its server URL are non-null.
		if(!url.toLowerCase().startsWith(SourceDriverNamesList$1.replace("", -14))){
			if(security!=null)
			{
				if(security.getServerURL()!=null)
				{
					url=security.getServerURL()+url;
				}
			}
		}
		try {
			// If the URL contains the looked-up marker it is used as is; otherwise a looked-up
			// separator and defaultMediaType are appended.
			if(url.contains(SourceDriverNamesList$1.replace("", 3)))
				restClient = new WMSClientResource(url,security);
			else if(url.contains(""))
				restClient = new WMSClientResource(url+SourceDriverNamesList$1.replace("", 145)+defaultMediaType,security);
			else 
				restClient = new WMSClientResource(url+SourceDriverNamesList$1.replace("", 2013)+defaultMediaType,security);
			// Both the GET and the conversion into a ServerConfig happen inside the try, so a
			// failure in either one lands in the catch.
			obj = (ServerConfig) getObject(restClient.get(), objClass, url);
		}catch (Exception e) {
			if(restClient!=null && restClient.getStatus()!=null)
				status = restClient.getStatus().getCode();
			// The exact-class comparison rethrows only a plain ResourceException; subclasses of it
			// and all other exceptions are logged and swallowed.
			if(e.getClass()==ResourceException.class)
				throw (ResourceException)e;
			logDebug(objClass.getName()+SourceDriverNamesList$1.replace("", 1421)+url+SourceDriverNamesList$1.replace("", 1739)+status);
		}
		// A null result is logged whether it came from a caught exception or from getObject
		// returning null, so a failed call can log twice.
		if(obj==null)
		{
			if(restClient!=null && restClient.getStatus()!=null)
				status = restClient.getStatus().getCode();
			logDebug(objClass.getName()+SourceDriverNamesList$1.replace("", -13)+url+SourceDriverNamesList$1.replace("", 4)+status+SourceDriverNamesList$1.replace("", 3));
		}
		return obj;
	}
	
}
