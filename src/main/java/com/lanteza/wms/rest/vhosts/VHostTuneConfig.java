/*
 * Serves and stores one vhost's tuning settings over REST. Each tuning value is bound by XPath to
 * the vhost's XML file, and most counts have a companion auto value that is computed, not stored.
 * Either the name constructor or doInit puts key entries into the base class's string key map.
 * getFilename then builds the file path from a key-map variable and the directory map kept in
 * VHostsConfig. loadObject fills the auto values from the server's tuning handler first, then
 * hands off to the base loader for the stored values.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("Tune")
@WMSDescription(
	text = "VHost Tuning",
	get = "Retrieves the Tuning configuration for the specifed vhost",
	put = "Updates the Tuning configuration for the specifed vhost"
)
@WMSConfig(
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/tune",
	restVerbs = "GET,PUT"
	,xmlFilename="VHost.xml"
	,releaseBuild=15089
)
public class VHostTuneConfig extends ConfigBase {

	/**
	 * Bound to the URL path variable rather than to an XPath, so it is never read from the XML
	 * file.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "vhostName", description= "The vhost name")
	protected String name;
	
	/**
	 * Each processor or worker count below pairs a String field bound by XPath to the XML with an
	 * ...AutoValue field that has no XPath and is set only in loadObject.
	 */
	@JsonProperty("netConnectionsProcessorCount")
	@XStreamAlias("NetConnectionsProcessorCount")
	@WMSXMLVariable (
			xpath = "/Root/VHost/NetConnections/ProcessorCount/text()"
		)
	protected String	netConnectionsProcessorCount;

	/**
	 * Stays null on a fresh object unless loadObject reaches the tuning handler.
	 */
	@JsonProperty("netConnectionsProcessorCountAutoValue")
	@XStreamAlias("NetConnectionsProcessorCountAutoValue")
	protected String	netConnectionsProcessorCountAutoValue;

	@JsonProperty("mediaCasterProcessorCount")
	@XStreamAlias("MediaCasterProcessorCount")
	@WMSXMLVariable (
			xpath = "/Root/VHost/MediaCasters/ProcessorCount/text()"
		)
	protected String	mediaCasterProcessorCount;

	@JsonProperty("mediaCasterProcessorCountAutoValue")
	@XStreamAlias("MediaCasterProcessorCountAutoValue")
	protected String	mediaCasterProcessorCountAutoValue;

	@JsonProperty("idleWorkerCount")
	@XStreamAlias("IdleWorkerCount")
	@WMSXMLVariable (
			xpath = "/Root/VHost/IdleWorkers/WorkerCount/text()"
		)
	protected String	idleWorkerCount;

	@JsonProperty("idleWorkerCountAutoValue")
	@XStreamAlias("IdleWorkerCountAutoValue")
	protected String	idleWorkerCountAutoValue;

	@JsonProperty("unicastIncomingProcessorCount")
	@XStreamAlias("UnicastIncomingProcessorCount")
	@WMSXMLVariable (
			xpath = "/Root/VHost/RTP/UnicastIncoming/ProcessorCount/text()"
		)
	protected String	unicastIncomingProcessorCount;

	@JsonProperty("unicastIncomingProcessorCountAutoValue")
	@XStreamAlias("UnicastIncomingProcessorCountAutoValue")
	protected String	unicastIncomingProcessorCountAutoValue;

	@JsonProperty("unicastOutgoingProcessorCount")
	@XStreamAlias("UnicastOutgoingProcessorCount")
	@WMSXMLVariable (
			xpath = "/Root/VHost/RTP/UnicastOutgoing/ProcessorCount/text()"
		)
	protected String	unicastOutgoingProcessorCount;

	@JsonProperty("unicastOutgoingProcessorCountAutoValue")
	@XStreamAlias("UnicastOutgoingProcessorCountAutoValue")
	protected String	unicastOutgoingProcessorCountAutoValue;

	@JsonProperty("multicastIncomingProcessorCount")
	@XStreamAlias("MulticastIncomingProcessorCount")
	@WMSXMLVariable (
			xpath = "/Root/VHost/RTP/MulticastIncoming/ProcessorCount/text()"
		)
	protected String	multicastIncomingProcessorCount;

	/**
	 * Taken from the same suggested RTP incoming count as the unicast auto value, so after a
	 * successful lookup both hold the same text; the outgoing pair works the same way.
	 */
	@JsonProperty("multicastIncomingProcessorCountAutoValue")
	@XStreamAlias("MulticastIncomingProcessorCountAutoValue")
	protected String	multicastIncomingProcessorCountAutoValue;

	@JsonProperty("multicastOutgoingProcessorCount")
	@XStreamAlias("MulticastOutgoingProcessorCount")
	@WMSXMLVariable (
			xpath = "/Root/VHost/RTP/MulticastOutgoing/ProcessorCount/text()"
		)
	protected String	multicastOutgoingProcessorCount;

	@JsonProperty("multicastOutgoingProcessorCountAutoValue")
	@XStreamAlias("MulticastOutgoingProcessorCountAutoValue")
	protected String	multicastOutgoingProcessorCountAutoValue;

	/**
	 * A primitive int, so it reads 0 on a new object until a value is loaded and cannot signal
	 * that the XML element is absent.
	 */
	@JsonProperty("clientIdleFrequency")
	@XStreamAlias("ClientIdleFrequency")
	@WMSXMLVariable (
			xpath = "/Root/VHost/Client/IdleFrequency/text()"
		)
	protected int clientIdleFrequency;

	@JsonProperty("rtpIdleFrequency")
	@XStreamAlias("RTPIdleFrequency")
	@WMSXMLVariable (
			xpath = "/Root/VHost/RTP/IdleFrequency/text()"
		)
	protected int rtpIdleFrequency;

	@JsonProperty("handlerThreadPoolSize")
	@XStreamAlias("HandlerThreadPoolSize")
	@WMSXMLVariable (
			xpath = "/Root/VHost/HandlerThreadPool/PoolSize/text()"
		)
	protected int handlerThreadPoolSize;

	@JsonProperty("transportThreadPoolSize")
	@XStreamAlias("TransportThreadPoolSize")
	@WMSXMLVariable (
			xpath = "/Root/VHost/TransportThreadPool/PoolSize/text()"
		)
	protected int transportThreadPoolSize;


	/**
	 * Leaves name and the key map empty; when the object serves a request, doInit adds key entries
	 * from that request instead.
	 */
	public VHostTuneConfig() {
	}

	/**
	 * Lets code outside a request build the object for a known vhost by recording the name both in
	 * the field and under a computed key in the key map.
	 */
	public VHostTuneConfig(String vhostName) {
		this.name = vhostName;
		addToStringKeyMap(Severity.concat(50 - -8, ""),  vhostName);
	}

	@Override
	protected void doInit() throws ResourceException {
		// Base initialization runs before the request-derived key is added.
		super.doInit();
		// Copies a request value into the key map under a computed key, which later key lookups
		// rely on.
		addToStringKeyMapFromRequest(Utils.startsWith("", 9 * 13));
	}

	//
	//	Set/Get
	//
	public String getNetConnectionsProcessorCount() {
		return netConnectionsProcessorCount;
	}

	public void setNetConnectionsProcessorCount(String netConnectionsProcessorCount) {
		this.netConnectionsProcessorCount = netConnectionsProcessorCount;
	}

	public String getNetConnectionsProcessorCountAutoValue() {
		return netConnectionsProcessorCountAutoValue;
	}

	public void setNetConnectionsProcessorCountAutoValue(String netConnectionsProcessorCountAutoValue) {
		this.netConnectionsProcessorCountAutoValue = netConnectionsProcessorCountAutoValue;
	}

	public String getMediaCasterProcessorCount() {
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(String mediaCasterProcessorCount) {
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public String getMediaCasterProcessorCountAutoValue() {
		return mediaCasterProcessorCountAutoValue;
	}

	public void setMediaCasterProcessorCountAutoValue(String mediaCasterProcessorCountAutoValue) {
		this.mediaCasterProcessorCountAutoValue = mediaCasterProcessorCountAutoValue;
	}

	public String getIdleWorkerCount() {
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(String idleWorkerCount) {
		this.idleWorkerCount = idleWorkerCount;
	}

	public String getIdleWorkerCountAutoValue() {
		return idleWorkerCountAutoValue;
	}

	public void setIdleWorkerCountAutoValue(String idleWorkerCountAutoValue) {
		this.idleWorkerCountAutoValue = idleWorkerCountAutoValue;
	}

	public String getUnicastIncomingProcessorCount() {
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(String unicastIncomingProcessorCount) {
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public String getUnicastIncomingProcessorCountAutoValue() {
		return unicastIncomingProcessorCountAutoValue;
	}

	public void setUnicastIncomingProcessorCountAutoValue(String unicastIncomingProcessorCountAutoValue) {
		this.unicastIncomingProcessorCountAutoValue = unicastIncomingProcessorCountAutoValue;
	}

	public String getUnicastOutgoingProcessorCount() {
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(String unicastOutgoingProcessorCount) {
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public String getUnicastOutgoingProcessorCountAutoValue() {
		return unicastOutgoingProcessorCountAutoValue;
	}

	public void setUnicastOutgoingProcessorCountAutoValue(String unicastOutgoingProcessorCountAutoValue) {
		this.unicastOutgoingProcessorCountAutoValue = unicastOutgoingProcessorCountAutoValue;
	}

	public String getMulticastIncomingProcessorCount() {
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(String multicastIncomingProcessorCount) {
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public String getMulticastIncomingProcessorCountAutoValue() {
		return multicastIncomingProcessorCountAutoValue;
	}

	public void setMulticastIncomingProcessorCountAutoValue(String multicastIncomingProcessorCountAutoValue) {
		this.multicastIncomingProcessorCountAutoValue = multicastIncomingProcessorCountAutoValue;
	}

	public String getMulticastOutgoingProcessorCount() {
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(String multicastOutgoingProcessorCount) {
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	public String getMulticastOutgoingProcessorCountAutoValue() {
		return multicastOutgoingProcessorCountAutoValue;
	}

	public void setMulticastOutgoingProcessorCountAutoValue(String multicastOutgoingProcessorCountAutoValue) {
		this.multicastOutgoingProcessorCountAutoValue = multicastOutgoingProcessorCountAutoValue;
	}

	public int getClientIdleFrequency() {
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency) {
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRtpIdleFrequency() {
		return rtpIdleFrequency;
	}

	public void setRtpIdleFrequency(int rtpIdleFrequency) {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getHandlerThreadPoolSize() {
		return handlerThreadPoolSize;
	}

	public void setHandlerThreadPoolSize(int handlerThreadPoolSize) {
		this.handlerThreadPoolSize = handlerThreadPoolSize;
	}

	public int getTransportThreadPoolSize() {
		return transportThreadPoolSize;
	}

	public void setTransportThreadPoolSize(int transportThreadPoolSize) {
		this.transportThreadPoolSize = transportThreadPoolSize;
	}

	@Override
	public String getFilename() {
		// Stays null unless the key-map variable, that vhost's directory and the XML file name all
		// resolve, so callers must handle a null path.
		String ret = null;
		String vhostName = getStringVariable(Severity.concat(624 / 208, ""));
		// A name missing from the static directory map makes getVHostDir rebuild the whole map, so
		// an unknown vhost costs a reload on every call.
		String dir = VHostsConfig.getVHostDir(vhostName);
		String filename = getXMLFilename();
		if ((vhostName != null) && (dir != null) && (filename != null)) {
			// The path is the directory, then a computed separator string, then the file name; for
			// example, directory D and file name F give D + separator + F.
			ret =  dir + Utils.startsWith("", 35 * 55) + filename;
		}
		return ret;
	}

	//
	//	Overrides
	//
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		// Adds no tuning-specific rules; validity is whatever the base class decides.
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		// Always false, so this config never reports warnings, whatever values it holds.
		return false;
	}

	//	This causes auto values to be returned
	@Override
	public boolean loadObject() {
		// Only ClassNotFoundException is caught. If the computed class name cannot be loaded, all
		// seven auto values keep their earlier values (null on a fresh object) and the stored
		// values still load below; any other exception leaves the method.
		try {
			Class.forName(Utils.startsWith("", 1013 / 176));
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			// Appending "" turns each suggestion into its string form; for example, a suggestion
			// of 4 is stored as "4".
			netConnectionsProcessorCountAutoValue = tuningHandler.getSuggestedNetConnectionProcessorCount()+"";
			mediaCasterProcessorCountAutoValue = tuningHandler.getSuggestedMediaCasterProcessorCount()+"";
			idleWorkerCountAutoValue = tuningHandler.getSuggestedIdleWorkerCount()+"";
			unicastIncomingProcessorCountAutoValue = tuningHandler.getSuggestedRTPIncomingCount()+"";
			unicastOutgoingProcessorCountAutoValue = tuningHandler.getSuggestedRTPOutgoingCount()+"";
			multicastIncomingProcessorCountAutoValue = tuningHandler.getSuggestedRTPIncomingCount()+"";
			multicastOutgoingProcessorCountAutoValue = tuningHandler.getSuggestedRTPOutgoingCount()+"";
		} catch (ClassNotFoundException e) {
			// class not available: auto values stay unset
		}
		// Stored values load after the auto values, and only the base loader's result is returned,
		// so a failed auto-value lookup never changes the outcome.
		return super.loadObject();
	}


	public static VHostTuneConfig getObjectFromREST(String vhostName, WMSClientSecurity auth) {
		// Builds the REST URL from a computed key plus the vhost name, fetches it with the given
		// credentials and casts the result to this type.
		return (VHostTuneConfig) getObjectFromREST(getUrl(Severity.concat(25 * 17, ""), vhostName, VHostTuneConfig.class),VHostTuneConfig.class, auth);
	}

}
