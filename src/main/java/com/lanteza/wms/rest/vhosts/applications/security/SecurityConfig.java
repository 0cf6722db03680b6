package com.lanteza.wms.rest.vhosts.applications.security;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Security")
@WMSDescription(text = "Application Security Configuration", get = "Retrieves the Security configuration for the specified Application", put = "Updates the Security configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/security", restVerbs = "GET,PUT", xmlFilename = "Application.xml",releaseBuild=15089)
public class SecurityConfig extends ApplicationConfigBase {
    @JsonProperty("secureTokenVersion")
	@XStreamAlias("SecureTokenVersion")
    @WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenVersion", defaultValue = "0")
	protected int secureTokenVersion;

    @JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
    @WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

    @JsonProperty("publishRequirePassword")
	@XStreamAlias("PublishRequirePassword")
    @WMSXMLProperty(root = "/Root/Application", name = "securityPublishRequirePassword", defaultValue = "false")
	protected boolean publishRequirePassword;

    @JsonProperty("publishPasswordFile")
	@XStreamAlias("PublishPasswordFile")
    @WMSXMLProperty(root = "/Root/Application", name = "securityPublishPasswordFile", defaultValue = "")
	protected String publishPasswordFile;
    
    @JsonProperty("publishRTMPSecureURL")
	@XStreamAlias("PublishRTMPSecureURL")
    @WMSXMLProperty(root = "/Root/Application", name = "securityPublishRTMPSecureURL", defaultValue = "")
	protected String publishRTMPSecureURL;
    
    @JsonProperty("publishIPBlackList")
	@XStreamAlias("PublishIPBlackList")
    @WMSXMLProperty(root = "/Root/Application", name = "securityPublishIPBlackList", defaultValue = "")
	protected String publishIPBlackList;

    @JsonProperty("publishIPWhiteList")
	@XStreamAlias("PublishIPWhiteList")
    @WMSXMLProperty(root = "/Root/Application", name = "securityPublishIPWhiteList", defaultValue = "")
	protected String publishIPWhiteList;

    @JsonProperty("publishBlockDuplicateStreamNames")
	@XStreamAlias("PublishBlockDuplicateStreamNames")
    @WMSXMLProperty(root = "/Root/Application", name = "securityPublishBlockDuplicateStreamNames", defaultValue = "false")
	protected boolean publishBlockDuplicateStreamNames;

    @JsonProperty("publishValidEncoders")
	@XStreamAlias("PublishValidEncoders")
    @WMSXMLProperty(root = "/Root/Application", name = "securityPublishValidEncoders", defaultValue = "")
	protected String publishValidEncoders;

    @JsonProperty("publishAuthenticationMethod")
	@XStreamAlias("PublishAuthenticationMethod")
    @WMSXMLVariable(xpath="/Root/Application/RTP/Authentication/PublishMethod/text()")
	protected String publishAuthenticationMethod;

    @JsonProperty("playMaximumConnections")
	@XStreamAlias("PlayMaximumConnections")
    @WMSXMLProperty(root = "/Root/Application", name = "securityPlayMaximumConnections", defaultValue = "0")
	protected int playMaximumConnections;
    
    @JsonProperty("playRequireSecureConnection")
	@XStreamAlias("PlayRequireSecureConnection")
    @WMSXMLProperty(root = "/Root/Application", name = "securityPlayRequireSecureConnection", defaultValue = "false")
	protected boolean playRequireSecureConnection;

	@JsonProperty("secureTokenSharedSecret")
	@XStreamAlias("SecureTokenSharedSecret")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenSharedSecret", defaultValue = "")
	protected String secureTokenSharedSecret;

	@JsonProperty("secureTokenUseTEAForRTMP")
	@XStreamAlias("SecureTokenUseTEAForRTMP")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenUseTEAForRTMP", defaultValue = "false")
	protected boolean secureTokenUseTEAForRTMP;

	@JsonProperty("secureTokenIncludeClientIPInHash")
	@XStreamAlias("SecureTokenIncludeClientIPInHash")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenIncludeClientIPInHash", defaultValue = "false")
	protected boolean secureTokenIncludeClientIPInHash;

	@JsonProperty("secureTokenHashAlgorithm")
	@XStreamAlias("SecureTokenHashAlgorithm")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenHashAlgorithm", defaultValue = "")
	protected String secureTokenHashAlgorithm;
	
	@JsonProperty("secureTokenQueryParametersPrefix")
	@XStreamAlias("SecureTokenQueryParametersPrefix")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenQueryParametersPrefix", defaultValue = "")
	protected String secureTokenQueryParametersPrefix;

	@JsonProperty("secureTokenOriginSharedSecret")
	@XStreamAlias("SecureTokenOriginSharedSecret")
	@WMSXMLProperty(root = "/Root/Application", name = "secureTokenOriginSharedSecret", defaultValue = "")
	protected String secureTokenOriginSharedSecret;

    @JsonProperty("playIPBlackList")
	@XStreamAlias("PlayIPBlackList")
    @WMSXMLProperty(root = "/Root/Application", name = "securityPlayIPBlackList", defaultValue = "")
	protected String playIPBlackList;

    @JsonProperty("playIPWhiteList")
	@XStreamAlias("PlayIPWhiteList")
    @WMSXMLProperty(root = "/Root/Application", name = "securityPlayIPWhiteList", defaultValue = "")
	protected String playIPWhiteList;

    @JsonProperty("playAuthenticationMethod")
	@XStreamAlias("PlayAuthenticationMethod")
    @WMSXMLVariable(xpath="/Root/Application/RTP/Authentication/PlayMethod/text()")
	protected String playAuthenticationMethod;

    public SecurityConfig()
    {
    	super();
    }
    
    public SecurityConfig(String vhostName, String appName)
    {
    	super(vhostName,appName);
    }
    
    // If publishValidEncoders is not set, take it from the vhost config so inherited values can be identified.
    @Override
    public boolean loadObject()
    {
    	boolean ret = super.loadObject();
    	if(ret == true)
    	{
			String configurationFilePath = getStringVariable(Utils.startsWith(".15((\u0013?2%", 19+69));
			try
			{
		    	if(publishValidEncoders==null || publishValidEncoders.isEmpty())
		    	{
	    			VHostConfig vhostConfig = new VHostConfig(configurationFilePath);
	    			vhostConfig.loadObject();
		    		publishValidEncoders = vhostConfig.getSecurityPublishValidEncoders();
		    	}
			}
			catch(Exception e)
			{
				
			}
    	}
    	return ret;
    }

    private final void clearInheritedValidEncoders()
    {
    	if(publishValidEncoders!=null)
    	{
			String configurationFilePath = getStringVariable(Severity.concat(-60-19, "gz|gaXvu|"));
			VHostConfig vhostConfig = new VHostConfig(configurationFilePath);
			vhostConfig.loadObject();
			if(publishValidEncoders.equals(vhostConfig.getSecurityPublishValidEncoders()))
			{
				publishValidEncoders="";
			}
    	}    	
    }
    
	@Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
    {
		clearInheritedValidEncoders();
		return(super.saveObject());
    }
	
	@Override
    public WMSResponse saveNewObject() throws ConfigBase.ConfigBaseException
    {
		clearInheritedValidEncoders();
		return(super.saveNewObject());
    }

	public boolean isPublishRequirePassword() {
		return publishRequirePassword;
	}

	public void setPublishRequirePassword(boolean publishRequirePassword) {
		this.publishRequirePassword = publishRequirePassword;
	}

	public String getPublishPasswordFile() {
		return publishPasswordFile;
	}

	public void setPublishPasswordFile(String publishPasswordFile) {
		this.publishPasswordFile = publishPasswordFile;
	}

	public String getPublishRTMPSecureURL()
	{
		return publishRTMPSecureURL;
	}

	public void setPublishRTMPSecureURL(String publishRTMPSecureURL)
	{
		this.publishRTMPSecureURL = publishRTMPSecureURL;
	}

     
	public String getPublishIPWhiteList() {
		return publishIPWhiteList;
	}

	public void setPublishIPWhiteList(String publishIPWhiteList) {
		this.publishIPWhiteList = publishIPWhiteList;
	}

	public String getPublishIPBlackList() {
		return publishIPBlackList;
	}

	public void setPublishIPBlackList(String publishIPBlackList) {
		this.publishIPBlackList = publishIPBlackList;
	}

	public boolean isPublishBlockDuplicateStreamNames() {
		return publishBlockDuplicateStreamNames;
	}

	public void setPublishBlockDuplicateStreamNames(boolean publishBlockDuplicateStreamNames) {
		this.publishBlockDuplicateStreamNames = publishBlockDuplicateStreamNames;
	}

	public String getPublishValidEncoders() {
		return publishValidEncoders;
	}

	public void setPublishValidEncoders(String publishValidEncoders) {
		this.publishValidEncoders = publishValidEncoders;
	}

	public String getPublishAuthenticationMethod() {
		return publishAuthenticationMethod;
	}

	public void setPublishAuthenticationMethod(String publishAuthenticationMethod) {
		this.publishAuthenticationMethod = publishAuthenticationMethod;
	}
	
	public String getClientStreamWriteAccess() {
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess) {
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public int getPlayMaximumConnections() {
		return playMaximumConnections;
	}

	public void setPlayMaximumConnections(int playMaximumConnections) {
		this.playMaximumConnections = playMaximumConnections;
	}

	public boolean isPlayRequireSecureConnection() {
		return playRequireSecureConnection;
	}

	public void setPlayRequireSecureConnection(boolean playRequireSecureConnection) {
		this.playRequireSecureConnection = playRequireSecureConnection;
	}

	public String getSecureTokenSharedSecret() {
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret) {
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getSecureTokenOriginSharedSecret() {
		return secureTokenOriginSharedSecret;
	}

	public void setSecureTokenOriginSharedSecret(String secureTokenOriginSharedSecret) {
		this.secureTokenOriginSharedSecret = secureTokenOriginSharedSecret;
	}

	public String getPlayIPBlackList() {
		return playIPBlackList;
	}

	public void setPlayIPBlackList(String playIPBlackList) {
		this.playIPBlackList = playIPBlackList;
	}

	public String getPlayIPWhiteList() {
		return playIPWhiteList;
	}

	public void setPlayIPWhiteList(String playIPWhiteList) {
		this.playIPWhiteList = playIPWhiteList;
	}

	public String getPlayAuthenticationMethod() {
		return playAuthenticationMethod;
	}

	public void setPlayAuthenticationMethod(String playAuthenticationMethod) {
		this.playAuthenticationMethod = playAuthenticationMethod;
	}
	
	public int getSecureTokenVersion() {
		return secureTokenVersion;
	}

	public void setSecureTokenVersion(int secureTokenVersion) {
		this.secureTokenVersion = secureTokenVersion;
	}

	public boolean isSecureTokenUseTEAForRTMPSecurity() {
		return secureTokenUseTEAForRTMP;
	}

	public void setSecureTokenUseTEAForRTMPSecurity(boolean secureTokenUseTEAForRTMP) {
		this.secureTokenUseTEAForRTMP = secureTokenUseTEAForRTMP;
	}
	
	public boolean isSecureTokenIncludeClientIPInHash() {
		return secureTokenIncludeClientIPInHash;
	}

	public void setSecureTokenIncludeClientIPInHash(boolean secureTokenIncludeClientIPInHash) {
		this.secureTokenIncludeClientIPInHash = secureTokenIncludeClientIPInHash;
	}

	public String getSecureTokenHashAlgorithm() {
		return secureTokenHashAlgorithm;
	}
	
	public void setSecureTokenHashAlgorithm(String secureTokenHashAlgorithm) {
		this.secureTokenHashAlgorithm = secureTokenHashAlgorithm;
	}
	
	public String getSecureTokenQueryParametersPrefix() {
		return secureTokenQueryParametersPrefix;
	}
	
	public void setSecureTokenQueryParametersPrefix(String secureTokenQueryParametersPrefix) {
		this.secureTokenQueryParametersPrefix = secureTokenQueryParametersPrefix;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return(super.isValid(context));
	}

	@Override
	public boolean hasWarnings()
	{
		return(super.hasWarnings());
	}
	
	public static SecurityConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.startsWith("<##>:\u00011<7", -1-53), vhostName);
		params.put(Utils.startsWith("gwxGkfi", 1355/211), appName);
		return((SecurityConfig)SecurityConfig.getObjectFromREST(SecurityConfig.getUrl(params, SecurityConfig.class), SecurityConfig.class, security));
	}
	
	public boolean useCoreSecurityModule()
	{
		boolean useCore = false;
		
		//Publish Security
		if (publishRequirePassword)
			useCore = true;
		if (publishIPWhiteList != null && publishIPWhiteList.length() > 0)
			useCore = true;
		if (publishIPBlackList != null && publishIPBlackList.length() > 0)
			useCore = true;
		if (publishBlockDuplicateStreamNames)
			useCore = true;
		if (publishValidEncoders != null && publishValidEncoders.length() > 0)
			useCore = true;
		
		//Play Security
		if (playRequireSecureConnection)
			useCore = true;
		if (secureTokenSharedSecret != null && secureTokenSharedSecret.length() > 1)
			useCore = true;
		if (playIPWhiteList != null && playIPWhiteList.length() > 1)
			useCore = true;
		if (playIPBlackList != null && playIPBlackList.length() > 1)
			useCore = true;
		if (playMaximumConnections > 0)
			useCore = true;

		return useCore;
	}
}
