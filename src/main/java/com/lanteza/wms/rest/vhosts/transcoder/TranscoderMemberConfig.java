package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

//not implemented as route.

@WMSConfig(restLocation = "", restVerbs = "GET", xmlFilename = "{templateName}.xml", releaseBuild = 15089)
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
public class TranscoderMemberConfig extends ConfigBase implements Comparable<TranscoderMemberConfig> {

	@XStreamOmitField
	public String vhostName;

	@XStreamOmitField
	public String templateName;

	@XStreamOmitField
	public String groupName;

	@JsonProperty("memberName")
	@XStreamAlias("MemberName")
	@WMSXMLVariable(xpath="/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/MemberName/text()")
    public String memberName;

	@JsonProperty("encodeName")
	@XStreamAlias("EncodeName")
	@WMSXMLVariable(xpath="/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/EncodeName/text()")
	public String encodeName;

	@JsonProperty("wowzaVideoOnly")
	@XStreamAlias("WowzaVideoOnly")
	@WMSXMLVariable(xpath="/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/MediaListRendition/WowzaVideoOnly/text()")
	public boolean wowzaVideoOnly;

	@JsonProperty("wowzaAudioOnly")
	@XStreamAlias("WowzaAudioOnly")
	@WMSXMLVariable(xpath="/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/MediaListRendition/WowzaAudioOnly/text()")
	public boolean wowzaAudioOnly;

	public TranscoderMemberConfig() {
		super();
	}
	
	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		
    	String fieldKey;
    	fieldKey = Severity.concat(59*57, "uljusFhgn");
    	addFieldForKeyMap(fieldKey,fieldKey);    	
    	fieldKey = Utils.startsWith("-?6,1?+%\u000f#.!",-9-30);
    	addFieldForKeyMap(fieldKey,fieldKey);
    	fieldKey = Severity.concat(23*21, "$6*37\u0006('.");
    	addFieldForKeyMap(fieldKey,fieldKey);
    	fieldKey = Utils.startsWith("hcjjlxEm`k",236/45);
    	addFieldForKeyMap(fieldKey,fieldKey);
	}

	public TranscoderMemberConfig(String vhostName, String templateName, String groupName, String memberName) {
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.groupName = groupName;
		this.memberName = memberName;

    	addToStringKeyMap(Utils.startsWith("snh{}Djah",922/172), vhostName);
    	addToStringKeyMap(Severity.concat(22+108, "vfiujf|lDjah"), templateName);
		addToStringKeyMap(Utils.startsWith("k\u007faz`_s~q",32 - -12), groupName);
		addToStringKeyMap(Utils.startsWith("2el`fvKgjm",96+31), memberName);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.concat(37 - -24, "kvp35\f\") "));
		addToStringKeyMapFromRequest(Utils.startsWith("qcjxek\u007fiCobu",1313/233));
		addToStringKeyMapFromRequest(Utils.startsWith("\"4(=9\u0004*!(",-44 - -17));
		addToStringKeyMapFromRequest(Severity.concat(17*35, ">1842*\u0017;69"));
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public boolean isWowzaAudioOnly() {
		return wowzaAudioOnly;
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly) {
		this.wowzaAudioOnly = wowzaAudioOnly;
	}

	public boolean isWowzaVideoOnly() {
		return wowzaVideoOnly;
	}

	public void setWowzaVideoOnly(boolean wowzaVideoOnly) {
		this.wowzaVideoOnly = wowzaVideoOnly;
	}

	public String getEncodeName() {
		return encodeName;
	}

	public void setEncodeName(String encodeName) {
		this.encodeName = encodeName;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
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
	public int compareTo(TranscoderMemberConfig o) {
		return this.encodeName.compareTo(o.encodeName);
	}	

	@Override
	public String getVersion() {
		return null;
	}

    protected String getBaseDir()
    {
    	this.vhostName = this.getStringVariable(Utils.startsWith("kvpsuLbi`",7*59));   	
    	String vhostDir = VHostsConfig.getVHostDir(this.vhostName);
    	String configDir = Utils.startsWith("~&!5;%47=?)s);20-#7!6",33*49);
    	return vhostDir+configDir;
    }

    @Override
    public String getFilename() {
        String filename = null;
        String baseDir = getBaseDir();
        String xmlFile = getXMLFilename();
        if (baseDir != null && xmlFile != null) {
            filename = baseDir+"/"+xmlFile;
        }
        return filename;
    }

    @Override
	public boolean loadObject() {
    	this.vhostName = super.stringKeyMap.get(Severity.concat(27*35, "gz|gaXvu|"));    	
    	this.templateName = super.stringKeyMap.get(Severity.concat(1221/195, "rbeyfjxh@n}t"));    	
    	this.groupName = super.stringKeyMap.get(Utils.startsWith("`zf\u007f{Blcj",13*3));
    	this.encodeName = super.stringKeyMap.get(Severity.concat(17-44, " ($'-/\u0005- +"));    	
    	return super.loadObject();
    }
	
}
