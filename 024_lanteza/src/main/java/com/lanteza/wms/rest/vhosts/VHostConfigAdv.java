/*
 * Holds the advanced settings of one virtual host and serves them as a REST resource that answers
 * GET and PUT. Each protected field is tied by its WMSXMLVariable xpath to one element under
 * /Root/VHost in the VHost XML file, and WMSXMLAdvSetting groups the fields into named sections:
 * NetConnections, HTTPTunnel, Application, the two RTP datagram directions and SRTListener. The
 * one-argument constructor and doInit both put the host name into the inherited string key map.
 * getFilename builds the XML file's path from a stored directory variable. The static
 * getObjectFromREST overloads build a URL with getUrl and hand the fetch to
 * VHostConfig.getObjectFromREST, then cast the result to this class.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesListDecoder;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfigDecoder;

import jakarta.validation.ConstraintValidatorContext;

import java.util.ArrayList;

import org.restlet.resource.ResourceException;

/**
 * Every Jackson auto-detection kind is set to NONE, so neither the public getters and setters nor
 * the protected fields become JSON or XML properties through Jackson's default discovery.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName="VHostAdv")
@WMSConfig(releaseBuild=15089, restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/adv", restVerbs="GET,PUT", xmlFilename="VHost.xml")
@WMSDescription(text="Server VHost, Advanced settings", get="Retrieves the specified advanced VHost configuration", put="Updates the specified advanced VHost configuration")
public class VHostConfigAdv extends ConfigBaseAdv
{
	/**
	 * Set only by the one-argument constructor, so an instance made with the no-argument
	 * constructor keeps it null.
	 */
	protected String vhostName;

	//NetConnections
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/IdleFrequency/text()")
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "idleFrequency", hasDefault = true, defaultInt = 250)
	protected int idleFrequency;
	/**
	 * In the NetConnections section only idleFrequency (250) and trafficClass (0) declare a
	 * default, so this and the other buffer sizes rely on whatever the setting handler does when
	 * no default is given.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReceiveBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "receiveBufferSize")
	protected int receiveBufferSize;
	/**
	 * Same SocketConfiguration parent element as the receive and send buffer sizes; only the final
	 * element name differs.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReadBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "readBufferSize")
	protected int readBufferSize;
	/**
	 * Bound like the two sizes above; without a default annotation, the int field stays at Java's
	 * 0 until a value is loaded or set.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SendBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "sendBufferSize")
	protected int sendBufferSize;
	/**
	 * A boolean field, so its accessor is isKeepAlive, and it reads false until loaded or set.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/KeepAlive/text()")
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "keepAlive")
	protected boolean keepAlive;
	/**
	 * The first socket option marked canRemove; it also carries an explicit default of 0, the same
	 * value the int field holds before loading.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TrafficClass/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "trafficClass", hasDefault = true, defaultInt = 0)
	protected int trafficClass;
	/**
	 * Marked canRemove like the traffic class, but with no declared default.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/OobInline/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "oobInline")
	protected boolean oobInline;
	/**
	 * An int field marked canRemove; it reads 0 before any load or set.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SoLingerTime/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "soLingerTime")
	protected int soLingerTime;
	/**
	 * A boolean marked canRemove, read back through isTcpNoDelay.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TcpNoDelay/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "tcpNoDelay")
	protected boolean tcpNoDelay;
	/**
	 * The last NetConnections option; it is marked canRemove and has no default.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/AcceptorBackLog/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "acceptorBackLog")
	protected int acceptorBackLog;

	//HTTPTunnel	
	@WMSXMLVariable(xpath = "/Root/VHost/HTTPTunnel/KeepAliveTimeout/text()")
	@WMSXMLAdvSetting(sectionName = "HTTPTunnel", name = "keepAliveTimeout")
	protected int keepAliveTimeout;

	//Application
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ApplicationTimeout/text()")
	@WMSXMLAdvSetting(sectionName = "Application", name = "applicationTimeout")
	protected int applicationTimeout;
	/**
	 * Bound under the same Application element as applicationTimeout, with no default, so it reads
	 * 0 until loaded.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/Application/PingTimeout/text()")
	@WMSXMLAdvSetting(sectionName = "Application", name = "pingTimeout")
	protected int pingTimeout;
	/**
	 * An Application-section int; its getter and setter pair follows the same pattern as the
	 * timeout accessors.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ValidationFrequency/text()")
	@WMSXMLAdvSetting(sectionName = "Application", name = "validationFrequency")
	protected int validationFrequency;
	/**
	 * Stored as an int, so any value written through the setter is limited to the int range.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumPendingWriteBytes/text()")
	@WMSXMLAdvSetting(sectionName = "Application", name = "maximumPendingWriteBytes")
	protected int maximumPendingWriteBytes;
	/**
	 * An Application-section int, read through getMaximumSetBufferTime.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumSetBufferTime/text()")
	@WMSXMLAdvSetting(sectionName = "Application", name = "maximumSetBufferTime")
	protected int maximumSetBufferTime;
	/**
	 * The only Application setting with a declared default, 30000; the Java field itself still
	 * starts at 0 until loading applies a value.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/Application/UnidentifiedSessionTimeout/text()")
	@WMSXMLAdvSetting(sectionName = "Application", name = "unidentifiedSessionTimeout", hasDefault = true, defaultInt = 30000)
	protected int unidentifiedSessionTimeout;

	// RTPDatagramIncoming

	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReuseAddress/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "reuseAddress_in")
	protected boolean reuseAddress_in;
	/**
	 * The incoming RTP datagram settings use an _in suffix in both the field name and the setting
	 * name, which keeps them apart from the matching _out settings below.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReceiveBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "receiveBufferSize_in")
	protected int receiveBufferSize_in;
	/**
	 * Mirrors receiveBufferSize_in, with the element name SendBufferSize.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/SendBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "sendBufferSize_in")
	protected int sendBufferSize_in;
	/**
	 * Read back through isMulticastTimeout_in, which returns this int.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastTimeout/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastTimeout_in")
	protected int multicastTimeout_in;
	/**
	 * The last incoming option without canRemove; the three that follow are all marked canRemove.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/DatagramMaximumPacketSize/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "datagramMaximumPacketSize_in")
	protected int datagramMaximumPacketSize_in;
	// more options
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastBindToAddress/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastBindToAddress_in")
	protected boolean multicastBindToAddress_in;
	/**
	 * The only String among the incoming settings, so its getter returns null rather than 0 when
	 * nothing has been loaded.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastInterfaceAddress/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastInterfaceAddress_in")
	protected String multicastInterfaceAddress_in;
	/**
	 * Bound to the incoming TrafficClass element and, unlike the NetConnections trafficClass,
	 * declared without a default.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/TrafficClass/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "trafficClass_in")
	protected int trafficClass_in;

	// RTPDatagramOutgoing
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReuseAddress/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "reuseAddress_out")
	protected boolean reuseAddress_out;
	/**
	 * The outgoing block repeats the incoming block's elements in the same order, under Outgoing
	 * and with an _out suffix.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReceiveBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "receiveBufferSize_out")
	protected int receiveBufferSize_out;
	/**
	 * Mirrors sendBufferSize_in for the Outgoing element.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/SendBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "sendBufferSize_out")
	protected int sendBufferSize_out;
	/**
	 * Read back through isMulticastTimeout_out, which returns this int.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastTimeout/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastTimeout_out")
	protected int multicastTimeout_out;
	/**
	 * The last outgoing option without canRemove.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/DatagramMaximumPacketSize/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "datagramMaximumPacketSize_out")
	protected int datagramMaximumPacketSize_out;
	// more options
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastBindToAddress/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastBindToAddress_out")
	protected boolean multicastBindToAddress_out;
	/**
	 * A String, so it is null until it is loaded or set.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastInterfaceAddress/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastInterfaceAddress_out")
	protected String multicastInterfaceAddress_out;
	/**
	 * The final RTP option; it is marked canRemove and has no default.
	 */
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/TrafficClass/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "trafficClass_out")
	protected int trafficClass_out;

	// SRTListener
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtListenerBacklog")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtListenerBacklog/text()")
	protected int srtListenerBacklog;

	/**
	 * In the SRTListener group the two annotations appear in the reverse order, which Java does
	 * not treat as significant. The XML element names here start in lower case, and none of these
	 * fields is marked canRemove or given a default.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtKeyLength")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtKeyLength/text()")
	protected int srtKeyLength;

	/**
	 * The only String in the SRT group; getsrtPassPhrase returns it unchanged, null if nothing was
	 * loaded.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtPassPhrase")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtPassPhrase/text()")
	protected String srtPassPhrase;

	/**
	 * The SRT group has getters but no setters in this class, so these values are read here and
	 * never assigned through accessors.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtReceiveBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtReceiveBufferSize/text()")
	protected int srtReceiveBufferSize;

	/**
	 * A separate element from srtReceiveBufferSize; the two are stored and returned independently.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtReceiveBufferSizeUDP")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtReceiveBufferSizeUDP/text()")
	protected int srtReceiveBufferSizeUDP;

	/**
	 * An int read through getsrtLatency.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtLatency")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtLatency/text()")
	protected int srtLatency;

	/**
	 * The first of the SRT booleans; its getter uses a get prefix rather than is.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtTooLatePacketDrop")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtTooLatePacketDrop/text()")
	protected boolean srtTooLatePacketDrop;

	/**
	 * A boolean returned by getsrtSendNakReports.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtSendNakReports")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtSendNakReports/text()")
	protected boolean srtSendNakReports;
	
	/**
	 * A boolean returned by getsrtTimestampBasedDeliveryMode.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtTimestampBasedDeliveryMode")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtTimestampBasedDeliveryMode/text()")
	protected boolean srtTimestampBasedDeliveryMode;

	/**
	 * An int returned by getsrtMaximumSegmentSize.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtMaximumSegmentSize")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtMaximumSegmentSize/text()")
	protected int srtMaximumSegmentSize;

	/**
	 * An int returned by getsrtFlightFlagSize.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtFlightFlagSize")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtFlightFlagSize/text()")
	protected int srtFlightFlagSize;

	/**
	 * Stored as an int, so the values it can hold are limited to the int range.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtMaximumBandwidth")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtMaximumBandwidth/text()")
	protected int srtMaximumBandwidth;

	/**
	 * An int returned by getsrtInputBandwidth.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtInputBandwidth")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtInputBandwidth/text()")
	protected int srtInputBandwidth;
	
	/**
	 * An int returned by getsrtOverheadBandwidth.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtOverheadBandwidth")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtOverheadBandwidth/text()")
	protected int srtOverheadBandwidth;

	/**
	 * An int returned by getsrtPacketLossTolerance.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtPacketLossTolerance")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtPacketLossTolerance/text()")
	protected int srtPacketLossTolerance;

	/**
	 * An int returned by getsrtTimesToPrintStats.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtTimesToPrintStats")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtTimesToPrintStats/text()")
	protected int srtTimesToPrintStats;

	/**
	 * The last SRT setting, a boolean returned by getsrtDebug.
	 */
	@WMSXMLAdvSetting(sectionName = "SRTListener", name = "srtDebug")
	@WMSXMLVariable(xpath = "/Root/VHost/SRTListener/srtDebug/text()")
	protected boolean srtDebug;

	/**
	 * Leaves vhostName null and adds nothing to the string key map; when this object serves a
	 * request, doInit adds a key taken from the request instead.
	 */
	public VHostConfigAdv()
	{
	}

	/**
	 * Stores the host name and registers it in the inherited string key map under a fixed key, so
	 * the map carries the name without a request.
	 */
	public VHostConfigAdv(String vhostName)
	{
		this.vhostName = vhostName;
		// The key string is built by a helper call rather than written as a literal.
		this.addToStringKeyMap(TranscoderOverlayDecodeAppConfigDecoder.valueOf(62 - -17,"98>!'\u001a4;2"), vhostName);
	}

	/**
	 * Runs the base setup first, then installs this class's own list of paths for undocumented
	 * properties.
	 */
	protected void subConstructor(boolean isAdv)
	{
		super.subConstructor(isAdv);
		
		// The assignment comes after super.subConstructor, so any list the superclass left in this
		// field is replaced here rather than extended.
		pathsForUndocumentedProperties = new ArrayList<String>();
		// The list holds exactly one path, built by the helper call on this line.
		pathsForUndocumentedProperties.add(SourceDriverNamesListDecoder.replace("*Thg}%]Db}{",905/174));
	}

	/**
	 * Returns the value loaded from Application/ApplicationTimeout, or 0 if nothing has been
	 * loaded or set, since an int field starts at 0.
	 */
	public int getApplicationTimeout()
	{
	    try
	    {
		    return this.applicationTimeout;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	/**
	 * Overwrites the field directly and does no range check, so 0 and negative values are stored
	 * as given.
	 */
	public void setApplicationTimeout(int applicationTimeout)
	{
	    try
	    {
		    this.applicationTimeout = applicationTimeout;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the ping timeout, 0 before any load or set.
	 */
	public int getPingTimeout()
	{
	    try
	    {
		    return this.pingTimeout;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	/**
	 * Stores the value as given; this setter does no validation, as with the other setters here.
	 */
	public void setPingTimeout(int pingTimeout)
	{
	    try
	    {
		    this.pingTimeout = pingTimeout;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the validation frequency, 0 before any load or set.
	 */
	public int getValidationFrequency()
	{
	    try
	    {
		    return this.validationFrequency;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setValidationFrequency(int validationFrequency)
	{
	    try
	    {
		    this.validationFrequency = validationFrequency;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the int byte limit, 0 before any load or set.
	 */
	public int getMaximumPendingWriteBytes()
	{
	    try
	    {
		    return this.maximumPendingWriteBytes;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	/**
	 * Any int is accepted, negative values included.
	 */
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
	    try
	    {
		    this.maximumPendingWriteBytes = maximumPendingWriteBytes;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the stored buffer time, 0 before any load or set.
	 */
	public int getMaximumSetBufferTime()
	{
	    try
	    {
		    return this.maximumSetBufferTime;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
	    try
	    {
		    this.maximumSetBufferTime = maximumSetBufferTime;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * The Java field reads 0 until something loads or sets it, even though its annotation declares
	 * a default of 250.
	 */
	public int getIdleFrequency()
	{
	    try
	    {
		    return this.idleFrequency;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setIdleFrequency(int idleFrequency)
	{
	    try
	    {
		    this.idleFrequency = idleFrequency;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * The NetConnections socket getters return the plain field values, 0 or false before any load
	 * or set.
	 */
	public int getReceiveBufferSize()
	{
	    try
	    {
		    return this.receiveBufferSize;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	/**
	 * Stores the value as given, with no check against readBufferSize or sendBufferSize.
	 */
	public void setReceiveBufferSize(int receiveBufferSize)
	{
	    try
	    {
		    this.receiveBufferSize = receiveBufferSize;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the NetConnections read buffer size.
	 */
	public int getReadBufferSize()
	{
	    try
	    {
		    return this.readBufferSize;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setReadBufferSize(int readBufferSize)
	{
	    try
	    {
		    this.readBufferSize = readBufferSize;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the NetConnections send buffer size.
	 */
	public int getSendBufferSize()
	{
	    try
	    {
		    return this.sendBufferSize;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setSendBufferSize(int sendBufferSize)
	{
	    try
	    {
		    this.sendBufferSize = sendBufferSize;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns false until a value is loaded or set.
	 */
	public boolean isKeepAlive()
	{
	    try
	    {
		    return this.keepAlive;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return false;
	    }    	
	}

	public void setKeepAlive(boolean keepAlive)
	{
	    try
	    {
		    this.keepAlive = keepAlive;
		} 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the NetConnections traffic class, which is separate from trafficClass_in and
	 * trafficClass_out.
	 */
	public int getTrafficClass()
	{
	    try
	    {
		    return this.trafficClass;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	/**
	 * Accepts any int; nothing here limits it to a byte-sized range.
	 */
	public void setTrafficClass(int trafficClass)
	{
	    try
	    {
		    this.trafficClass = trafficClass;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns false until a value is loaded or set.
	 */
	public boolean isOobInline()
	{
	    try
	    {
		    return this.oobInline;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return false;
	    }    	
	}

	public void setOobInline(boolean oobInline)
	{
	    try
	    {
		    this.oobInline = oobInline;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the linger time as an int, 0 by default.
	 */
	public int getSoLingerTime()
	{
	    try
	    {
		    return this.soLingerTime;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setSoLingerTime(int soLingerTime)
	{
	    try
	    {
		    this.soLingerTime = soLingerTime;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns false until a value is loaded or set.
	 */
	public boolean isTcpNoDelay()
	{
	    try
	    {
			return this.tcpNoDelay;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return false;
	    }    	
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
	    try
	    {
		    this.tcpNoDelay = tcpNoDelay;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the backlog, 0 before any load or set.
	 */
	public int getAcceptorBackLog()
	{
	    try
	    {
		    return this.acceptorBackLog;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
	    try
	    {
		    this.acceptorBackLog = acceptorBackLog;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * The only HTTPTunnel setting; it returns 0 before any load or set.
	 */
	public int getKeepAliveTimeout()
	{
	    try
	    {
		    return this.keepAliveTimeout;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
	    try
	    {
		    this.keepAliveTimeout = keepAliveTimeout;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * The incoming datagram accessors read and write only the _in fields and never touch their
	 * _out counterparts.
	 */
	public boolean isReuseAddress_in()
	{
	    try
	    {
		    return this.reuseAddress_in;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return false;
	    }    	
	}

	public void setReuseAddress_in(boolean reuseAddress_in)
	{
	    try
	    {
		    this.reuseAddress_in = reuseAddress_in;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the incoming RTP receive buffer size, which is separate from the NetConnections
	 * receiveBufferSize.
	 */
	public int getReceiveBufferSize_in()
	{
	    try
	    {
		    return this.receiveBufferSize_in;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setReceiveBufferSize_in(int receiveBufferSize_in)
	{
	    try
	    {
		    this.receiveBufferSize_in = receiveBufferSize_in;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the incoming RTP send buffer size.
	 */
	public int getSendBufferSize_in()
	{
	    try
	    {
		    return this.sendBufferSize_in;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setSendBufferSize_in(int sendBufferSize_in)
	{
	    try
	    {
		    this.sendBufferSize_in = sendBufferSize_in;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns false until a value is loaded or set.
	 */
	public boolean isMulticastBindToAddress_in()
	{
	    try
	    {
		    return this.multicastBindToAddress_in;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return false;
	    }    	
	}

	public void setMulticastBindToAddress_in(boolean multicastBindToAddress_in)
	{
	    try
	    {
		    this.multicastBindToAddress_in = multicastBindToAddress_in;
		} 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the stored String as is, null when nothing has been loaded or set.
	 */
	public String getMulticastInterfaceAddress_in()
	{
	    try
	    {
		    return this.multicastInterfaceAddress_in;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return null;
	    }    	
	}

	/**
	 * Stores null as given, so passing null clears the value.
	 */
	public void setMulticastInterfaceAddress_in(String multicastInterfaceAddress_in)
	{
	    try
	    {
		    this.multicastInterfaceAddress_in = multicastInterfaceAddress_in;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    	
	}

	/**
	 * Returns the incoming traffic class, 0 by default.
	 */
	public int getTrafficClass_in()
	{
	    try
	    {  	    
	    	return this.trafficClass_in;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setTrafficClass_in(int trafficClass_in)
	{
	    try
	    {
		    this.trafficClass_in = trafficClass_in;
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    
	}

	/**
	 * Uses an is prefix but returns the int timeout, so callers must use this exact name; the
	 * matching setter uses the set prefix.
	 */
	public int isMulticastTimeout_in()
	{
	    try
	    {
	    	return this.multicastTimeout_in;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setMulticastTimeout_in(int multicastTimeout_in)
	{
	    try
	    {
		    this.multicastTimeout_in = multicastTimeout_in;
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    
	}

	/**
	 * Returns the incoming maximum packet size, 0 by default.
	 */
	public int getDatagramMaximumPacketSize_in()
	{
	    try
	    {
			return this.datagramMaximumPacketSize_in;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setDatagramMaximumPacketSize_in(int datagramMaximumPacketSize_in)
	{
	    try
	    {
		    this.datagramMaximumPacketSize_in = datagramMaximumPacketSize_in;
		} 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    
	    
	}

	/**
	 * The outgoing accessors mirror the incoming ones and read and write only the _out fields.
	 */
	public boolean isReuseAddress_out()
	{
	    try
	    {
		    return this.reuseAddress_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return false;
	    }    	
	}

	public void setReuseAddress_out(boolean reuseAddress_out)
	{
	    try
	    {
			this.reuseAddress_out = reuseAddress_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    
	}

	/**
	 * Returns the outgoing RTP receive buffer size.
	 */
	public int getReceiveBufferSize_out()
	{
	    try
	    {
		    return this.receiveBufferSize_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setReceiveBufferSize_out(int receiveBufferSize_out)
	{
	    try
	    {
		    this.receiveBufferSize_out = receiveBufferSize_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    
	}

	/**
	 * Returns the outgoing RTP send buffer size.
	 */
	public int getSendBufferSize_out()
	{
	    try
	    {
		    return this.sendBufferSize_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setSendBufferSize_out(int sendBufferSize_out)
	{
	    try
	    {
		    this.sendBufferSize_out = sendBufferSize_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    
	}

	/**
	 * Returns false until a value is loaded or set.
	 */
	public boolean isMulticastBindToAddress_out()
	{
	    try
	    {
		    return this.multicastBindToAddress_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return false;
	    }    	
	}

	public void setMulticastBindToAddress_out(boolean multicastBindToAddress_out)
	{
	    try
	    {
		    this.multicastBindToAddress_out = multicastBindToAddress_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    
	}

	/**
	 * Returns the stored String, null when unset.
	 */
	public String getMulticastInterfaceAddress_out()
	{
	    try
	    {
		    return this.multicastInterfaceAddress_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return null;
	    }    	
	}

	/**
	 * Stores null as given.
	 */
	public void setMulticastInterfaceAddress_out(String multicastInterfaceAddress_out)
	{
	    try
	    {
		    this.multicastInterfaceAddress_out = multicastInterfaceAddress_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    
	}

	/**
	 * Returns the outgoing traffic class, 0 by default.
	 */
	public int getTrafficClass_out()
	{
	    try
	    {
		    return this.trafficClass_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setTrafficClass_out(int trafficClass_out)
	{
	    try
	    {
		    this.trafficClass_out = trafficClass_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    
	}

	/**
	 * Like isMulticastTimeout_in, this uses an is prefix but returns an int.
	 */
	public int isMulticastTimeout_out()
	{
	    try
	    {
	    	return this.multicastTimeout_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setMulticastTimeout_out(int multicastTimeout_out)
	{
	    try
	    {
		    this.multicastTimeout_out = multicastTimeout_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    
	}

	/**
	 * Returns the outgoing maximum packet size, 0 by default.
	 */
	public int getDatagramMaximumPacketSize_out()
	{
	    try
	    {
		    return this.datagramMaximumPacketSize_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return 0;
	    }    	
	}

	public void setDatagramMaximumPacketSize_out(int datagramMaximumPacketSize_out)
	{
	    try
	    {
		    this.datagramMaximumPacketSize_out = datagramMaximumPacketSize_out;    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return;
	    }    
	}
	
	
	/**
	 * The SRT getters return their fields directly without a try block; the get prefix is followed
	 * by a lower-case srt.
	 */
	public int getsrtListenerBacklog() {
		return srtListenerBacklog;
	}

	public int getsrtKeyLength() {
		return srtKeyLength;
	}
	
	/**
	 * May return null if no passphrase was loaded.
	 */
	public String getsrtPassPhrase() {
		return srtPassPhrase;
	}

	public int getsrtReceiveBufferSize() {
		return srtReceiveBufferSize;
	}

	public int getsrtReceiveBufferSizeUDP() {
		return srtReceiveBufferSizeUDP;
	}

	public int getsrtLatency() {
		return srtLatency;
	}

	/**
	 * A boolean returned through a get-prefixed accessor rather than an is-prefixed one.
	 */
	public boolean getsrtTooLatePacketDrop() {
		return srtTooLatePacketDrop;
	}

	public boolean getsrtSendNakReports() {
		return srtSendNakReports;
	}
	
	public boolean getsrtTimestampBasedDeliveryMode() {
		return srtTimestampBasedDeliveryMode;
	}

	public int getsrtMaximumSegmentSize() {
		return srtMaximumSegmentSize;
	}

	public int getsrtFlightFlagSize() {
		return srtFlightFlagSize;
	}

	public int getsrtMaximumBandwidth() {
		return srtMaximumBandwidth;
	}

	public int getsrtInputBandwidth() {
		return srtInputBandwidth;
	}

	public int getsrtOverheadBandwidth() {
		return srtOverheadBandwidth;
	}

	public int getsrtPacketLossTolerance() {
		return srtPacketLossTolerance;
	}

	public int getsrtTimesToPrintStats() {
		return srtTimesToPrintStats;
	}

	public boolean getsrtDebug() {
		return srtDebug;
	}

	/**
	 * Calls the base initialisation first, then adds a key taken from the request to the string
	 * key map, so the map is filled for request-built instances too.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(TranscoderOverlayDecodeAppConfigDecoder.valueOf(51+43,"(7/26\r%(#"));
	}

	/**
	 * Builds the path of this host's XML file and returns null if either the host directory or the
	 * XML filename is missing.
	 */
	public String getFilename()
	{
		String homeDir = null;
		// advConfig is just another reference to this object; reads through it are reads of this
		// instance.
		VHostConfigAdv advConfig = this;
		// Reads a stored string variable and passes it to VHostsConfig.getVHostDir, which turns it
		// into the host directory.
		String persistDir = advConfig.getStringVariable(TranscoderOverlayDecodeAppConfigDecoder.valueOf(27*47,"#>8+-\u0014:18"));
		homeDir = VHostsConfig.getVHostDir(persistDir);

		String advFilename = null;
		String xmlFilename = advConfig.getXMLFilename();
		// When either homeDir or xmlFilename is null, advFilename stays null and null is returned,
		// rather than a path containing the text "null".
		if (homeDir != null && xmlFilename != null)
		{
			// The path is homeDir, then a fixed segment made by the helper call, then xmlFilename,
			// joined in that order.
			advFilename = homeDir + TranscoderOverlayDecodeAppConfigDecoder.valueOf(1336/231,"*ehfo%") + xmlFilename;
		}

		return advFilename;
	}

	/**
	 * Passes the superclass result through unchanged, but a NullPointerException thrown there
	 * makes this return false, meaning no warnings.
	 */
	public boolean hasWarnings()
	{
	    try
	    {
	    	return super.hasWarnings();    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return false;
	    }    	
	}

	/**
	 * A NullPointerException thrown during the superclass validation is reported as invalid
	 * (false) rather than passed on to the validator.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
	    try
	    {
	    	return super.isValid(context);    	
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return false;
	    }    	
	}

	/**
	 * A NullPointerException thrown while the superclass loads the object is turned into a false
	 * result, the same as any other failed load.
	 */
	public boolean loadObject()
	{
	    try
	    {
	    	return super.loadObject();
	    } 
	    catch (java.lang.NullPointerException e) 
	    {
	    	return false;
	    }    	
	}

	/**
	 * Builds the REST path from a fixed method segment and the server name, then fetches through
	 * VHostConfig's generic loader and casts the result to this class.
	 */
	public static VHostConfigAdv getObjectFromREST(String serverName, WMSClientSecurity security)
	{
		String method= SourceDriverNamesListDecoder.replace("pogz~Em`k",284/43);
		// getUrl receives this class, so it can use the class's own metadata when building the
		// path.
		method= getUrl(method, serverName, VHostConfigAdv.class);
		return (VHostConfigAdv)VHostConfig.getObjectFromREST(method, VHostConfigAdv.class, security);
	}

	/**
	 * Works like the two-argument overload but can also append a query string.
	 */
	public static VHostConfigAdv getObjectFromREST(String serverName, String queryString, WMSClientSecurity security)
	{
		String method= getUrl(TranscoderOverlayDecodeAppConfigDecoder.valueOf(778/254,"uljusFhgn"), serverName, VHostConfigAdv.class);
		// The query is added only when it is non-null and non-empty. For example, "a=1" turns the
		// URL U into U?a=1, while null or "" leaves U unchanged. The text is appended exactly as
		// given, with no encoding.
		if(queryString!=null&&!queryString.isEmpty())
			method+="?"+queryString;
		// The same generic fetch and cast as the other overload, using the URL that may now carry
		// a query.
		return (VHostConfigAdv)VHostConfig.getObjectFromREST(method, VHostConfigAdv.class, security);
	}

}
