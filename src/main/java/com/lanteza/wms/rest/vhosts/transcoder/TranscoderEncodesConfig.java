package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@XStreamAlias("TranscoderEncodes")
@WMSDescription(text = "VHost Transcoder Encodes", get = "Retrieves the list of Transcoder Encode Configurations for the specified VHost", post = "Adds a Transcoder Encode Configuration to the specified VHost", postModel = "TranscoderEncodeConfig")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes", restVerbs = "GET,POST", xmlFilename = "{templateName}.xml", releaseBuild = 15089)
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
public class TranscoderEncodesConfig extends ConfigBase {

	@XStreamOmitField
	public String vhostName;

	@XStreamOmitField
	public String templateName;

	@JsonProperty("encodes")
	@XStreamImplicit(itemFieldName="Encode")
    protected List<ShortObject> encodes = new ArrayList<ShortObject>();
	
	public TranscoderEncodesConfig() {
		super();
	}
	
	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		
    	String fieldKey;
    	fieldKey = Utils.startsWith("snh{}Djah",244/43);
    	addFieldForKeyMap(fieldKey,fieldKey);
    	fieldKey = Severity.concat(-38 - -24, "&69%:6,<\u0014:18");
    	addFieldForKeyMap(fieldKey,fieldKey);
	}

	public TranscoderEncodesConfig(String vhostName, String templateName) {
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;

		addToStringKeyMap(Severity.concat(-64 - -27, "-42-+\u000e /&"), vhostName);
		addToStringKeyMap(Utils.startsWith("<,'; ,:*\u001e0?6",45 - -27), templateName);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.concat(978/209, "rmit|Gkfi"));
		addToStringKeyMapFromRequest(Severity.concat(44 - -28, "<,'; ,:*\u001e0?6"));
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public List<ShortObject> getEncodes() {
		return this.encodes;
	}

	public void setEncodes(List<ShortObject> encodes) {
		this.encodes = encodes;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext cvc) {
		return super.isValid(cvc);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}

	@Override
	public boolean loadObject() {
		TranscoderTemplateConfig transcoderTemplateConfig = new TranscoderTemplateConfig(this.vhostName,this.templateName);
		transcoderTemplateConfig.loadObject();
		this.encodes.clear();
		Iterator<TranscoderEncodeConfig> it = transcoderTemplateConfig.getEncodes().iterator();
		while(it.hasNext()) {
			TranscoderEncodeConfig transcoderEncodeConfig = it.next();
			ShortObject shortObject = new ShortObject(transcoderEncodeConfig.encodeName, this.getUrl()+"/"+transcoderEncodeConfig.encodeName);
			this.encodes.add(shortObject);
		}		
		return true;
	}

	// route methods
	
	@Override
    public Representation post(Representation entity) {
		TranscoderEncodeConfig transcodeEncodeRoute = new TranscoderEncodeConfig();
		Representation transcodeRep = transcodeEncodeRoute.post(entity, this.getRequest());
		setStatus(transcodeEncodeRoute.getStatus());
		if (((ConfigBase) transcodeEncodeRoute).currentException!=null) {
			getResponse().setEntity(((ConfigBase) transcodeEncodeRoute).currentException.getXML(),MediaType.APPLICATION_XML);
		}
		return transcodeRep;
	}
	
    public static TranscoderEncodesConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity clientSecurity) {
		HashMap<String, String> replacements = new HashMap<String, String>();
		replacements.put(Utils.startsWith("%<:%#\u001687>",37*55), vhostName);
		replacements.put(Utils.startsWith("zj}a~r`pXvu|",79+95), templateName);

		String restUrl = getUrl(replacements, TranscoderEncodesConfig.class);
		return (TranscoderEncodesConfig) TranscoderEncodesConfig.getObjectFromREST(restUrl, TranscoderEncodesConfig.class, clientSecurity);
    }
	
}
