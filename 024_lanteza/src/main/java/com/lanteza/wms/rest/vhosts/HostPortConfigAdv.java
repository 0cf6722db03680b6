/*
 * Serves the advanced settings of one host port of a virtual host as a REST resource that can be
 * read (GET) and written (PUT). The port's fields map to XPath locations under the HostPort entry
 * whose Name matches {portname} in the host's VHost.xml. The constructors, initFieldsForKeyMap and
 * doInit put the identifying keys into the base class's string key map. getFilename then uses one
 * of those values to find the vhost directory and the XML file. After the base load, loadObject
 * fills processorCountAutoValue from the server tuning handler according to the port type, and
 * getDefaultConfigBaseAdv also chooses its defaults by port type.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import jakarta.validation.ConstraintValidatorContext;

import java.util.HashMap;

import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}/adv", restVerbs = "GET,PUT", xmlFilename="VHost.xml", releaseBuild = 15089)
@WMSDescription(text = "Server HostPort, Advanced settings",
		get = "Retrieves the advanced HostPort configuration for the specified vhost and port"
)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, 
getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, 
setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName = "HostPortAdv")
public class HostPortConfigAdv  extends ConfigBaseAdv
{
	/**
	 * Has no JSON or XPath mapping. It is set by the two-argument constructor and the setter, and
	 * overwritten in getDefaultConfigBaseAdv.
	 */
	protected String vhostName;
	
	/**
	 * Bound to the portname path variable. Its XPath selects the Name of the HostPort entry whose
	 * Name equals that same placeholder.
	 */
	@WMSPathVariable(name = "portname", description="The port name")
	@JsonProperty("name")
	@JacksonXmlProperty(localName = "Name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;
	
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="type", hidden=true)
	@JsonProperty("type")
	@JacksonXmlProperty(localName = "Type")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;
	
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="ipAddress", hidden=true)
	@JsonProperty("ipAddress")
	@JacksonXmlProperty(localName = "IPAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String IPAddress;
	
	/**
	 * Mapped to the Port element even though its advanced-setting name is processorCount.
	 */
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="processorCount", hidden=true)
	@JsonProperty("port")
	@JacksonXmlProperty(localName = "Port")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;
	
	/**
	 * Held as a String rather than an int, unlike processorCountAutoValue.
	 */
	@JsonProperty("processorCount")
	@JacksonXmlProperty(localName = "ProcessorCount")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/ProcessorCount/text()")
	protected String  processorCount;
	
	/**
	 * Has no XPath, so it is never read from the XML. loadObject computes it on each load.
	 */
	@JsonProperty("processorCountAutoValue")
	@JacksonXmlProperty(localName = "ProcessorCountAutoValue")
	protected int processorCountAutoValue;
	
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="reuseAddress")
	@WMSXMLVariable(	xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReuseAddress/text()")
	protected boolean reuseAddress;
	
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="receiveBufferSize")
	@WMSXMLVariable(	xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;
	
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="readBufferSize")
	@WMSXMLVariable(	xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;
	
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="sendBufferSize")
	@WMSXMLVariable(	xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;
	
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="keepAlive")
	@WMSXMLVariable(	xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;
	
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="acceptorBackLog")
	@WMSXMLVariable(	xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/AcceptorBackLog/text()")
	protected int acceptorBackLog;
	
	/**
	 * This field and the three after it are the only settings marked canRemove=true.
	 */
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="trafficClass")
	@WMSXMLVariable(	xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TrafficClass/text()", canRemove=true)
	protected int trafficClass;
	
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="oobInline")
	@WMSXMLVariable(	xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/OobInline/text()", canRemove=true)
	protected boolean oobInline;
	
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="soLingerTime")
	@WMSXMLVariable(	xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SoLingerTime/text()", canRemove=true)
	protected int soLingerTime;
	
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="tcpNoDelay")
	@WMSXMLVariable(	xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TcpNoDelay/text()", canRemove=true)
	protected boolean tcpNoDelay;
	
	
	/**
	 * The no-argument constructor only sets a starting port type, using the string from
	 * SourceDriverNamesList$1.replace. No keys are added to the key map.
	 */
	public HostPortConfigAdv()
	{
		this.type = SourceDriverNamesList$1.replace("", 21 * 7);
	}
	
	/**
	 * Sets a starting type and stores both identifiers, then registers the port name and the vhost
	 * name in the string key map under two fixed keys.
	 */
	public HostPortConfigAdv(String vhostName, String name)
	{
		this.type = TranscoderOverlayDecodeAppConfig$1.valueOf(103 - 24, "");
		this.vhostName=vhostName;
		this.name=name;
		addToStringKeyMap(TranscoderOverlayDecodeAppConfig$1.valueOf(32 - -58, ""), name);
		addToStringKeyMap(TranscoderOverlayDecodeAppConfig$1.valueOf(-57 - -9, ""), vhostName);
	}
	
	@Override
	protected void initFieldsForKeyMap()
	{
		// Calls the parent first so its key-map fields are kept, then adds one more field pair.
		super.initFieldsForKeyMap();
		addFieldForKeyMap(
		TranscoderOverlayDecodeAppConfig$1.valueOf(13 * 35, ""),
		TranscoderOverlayDecodeAppConfig$1.valueOf(46 - 2, ""));
	}
	
	@Override
	protected void doInit() throws ResourceException {
		// Runs the parent's request initialization first, then copies two request values into the
		// string key map.
		super.doInit();
		
		addToStringKeyMapFromRequest(TranscoderOverlayDecodeAppConfig$1.valueOf(612 / 133, ""));
		addToStringKeyMapFromRequest(TranscoderOverlayDecodeAppConfig$1.valueOf(59 - -63, ""));
	}

	public String getVhostName()
	{
		return vhostName;
	}
	
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}

	public String getIPAddress()
	{
		return IPAddress;
	}

	public void setIPAddress(String IPAddress)
	{
		this.IPAddress = IPAddress;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(String processorCount)
	{
		this.processorCount = processorCount;
	}

	public int getProcessorCountAutoValue()
	{
		return processorCountAutoValue;
	}

	public void setProcessorCountAutoValue(int processorCountAutoValue)
	{
		this.processorCountAutoValue = processorCountAutoValue;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public boolean isOobInline()
	{
		return oobInline;
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	public int getSoLingerTime()
	{
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime)
	{
		this.soLingerTime = soLingerTime;
	}

	public boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	@Override
	public String getFilename()
	{
		// The vhost name comes from the string variables, not from the vhostName field, so it
		// depends on the key map.
		String vhostName = getStringVariable(SourceDriverNamesList$1.replace("", 49 * 39));
		String fullFilename = null;
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		String xmlFilename = getXMLFilename();
		// Returns null unless all three parts resolve. For example, an unknown vhost whose
		// directory is null gives null even when the XML filename is set.
		if (vhostName!=null && vhostDir != null && xmlFilename!=null)
			fullFilename = vhostDir + SourceDriverNamesList$1.replace("", 462 / 103) + xmlFilename;
		return fullFilename;
	}
	
	/**
	 * Builds the resource URL from the class's REST template and fetches the object over REST with
	 * the given client credentials.
	 */
	public static HostPortConfigAdv getObjectFromREST(String vhostName, String portName, WMSClientSecurity authClient)
	{
		// The map supplies two placeholder values: the vhost name and the port name.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(SourceDriverNamesList$1.replace("", 1 + 91), vhostName);
		map.put(SourceDriverNamesList$1.replace("", 1466 / 249), portName);

		String url = getUrl(map, HostPortConfigAdv.class);
		// The cast assumes the fetch yields a HostPortConfigAdv. Any other type would throw a
		// ClassCastException.
		return (HostPortConfigAdv)getObjectFromREST(url, HostPortConfigAdv.class, authClient);
	}

	@Override
	public boolean hasWarnings()
	{
		// Adds no checks of its own and returns the parent's result unchanged.
		boolean hasWarnings = super.hasWarnings();
		return hasWarnings;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Validation is left entirely to the parent.
		boolean isValid = super.isValid(context);
		return isValid;
	}
	
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		// Starts from the parent's default. That default is kept for any type other than the two
		// handled below.
		ConfigBaseAdv defaultConfigBaseAdv = super.getDefaultConfigBaseAdv();

		// Overwrites this object's vhostName from the string variables as a side effect, before
		// the replacement default is built.
		this.vhostName = getStringVariable(TranscoderOverlayDecodeAppConfig$1.valueOf(6 - 61, ""));
		// the default settings depend on the port type
		if (this.type.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(11 * 23, "")))
		{
			// For this type, the default is a fresh HostPortConfigAdv for the same vhost with a
			// fixed port name, so its values come from that object's own setup.
			defaultConfigBaseAdv = new HostPortConfigAdv(this.vhostName, TranscoderOverlayDecodeAppConfig$1.valueOf(59 * 39, ""));
		}
		else if (this.type.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(1164 / 217, "")))
		{
			defaultConfigBaseAdv = new HostPortConfigAdv(this.vhostName, TranscoderOverlayDecodeAppConfig$1.valueOf(51 * 63, ""));
		}
		// Compares type case-sensitively, while loadObject lowercases type first. The same stored
		// value can therefore match in one method and not in the other.
		return defaultConfigBaseAdv;
	}

	@Override
	protected String getDefalutXMLFilename()
	{
		// Fallback name of the XML file, used by the base class when no other filename is given.
		return TranscoderOverlayDecodeAppConfig$1.valueOf(1293 / 206, "");
	}
	
	@Override
	public boolean loadObject()
	{
		// The base load fills the XPath-mapped fields first, so type is already set for the branch
		// below.
		boolean isLoaded = super.loadObject();

		try
		{
			// The auto value is computed only if this class lookup succeeds. If it fails,
			// processorCountAutoValue keeps whatever value it had before.
			Class.forName(TranscoderOverlayDecodeAppConfig$1.valueOf(14 - 10, ""));
			// The suggested counts come from the tuning handler of the Server singleton.
			ServerTuningHandler tune = Server.getInstance().getTuningHandler();
			// Uses the lowercased type to choose between the streaming and the admin
			// processor-count suggestion.
			if (this.type.toLowerCase().equals(TranscoderOverlayDecodeAppConfig$1.valueOf(497 / 125, "")))
			{
				this.processorCountAutoValue = tune.getSuggestedHostPortStreamingProcessorCount();
			}
			else if (this.type.toLowerCase().equals(TranscoderOverlayDecodeAppConfig$1.valueOf(-15 - 28, "")))
			{
				this.processorCountAutoValue = tune.getSuggestedHostPortAdminProcessorCount();
			}
			else
			{
				// other port types use a fixed processor count
				this.processorCountAutoValue = 2;
			}
		}
		catch (ClassNotFoundException e)
		{
		}

		// The result reflects only the base load. Whether the auto value was computed does not
		// change it.
		return isLoaded;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Saving needs no handling specific to host ports, so it is fully delegated to the parent.
		return super.saveObject();
	}

}
