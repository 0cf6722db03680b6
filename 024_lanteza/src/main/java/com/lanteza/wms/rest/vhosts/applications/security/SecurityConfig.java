package com.lanteza.wms.rest.vhosts.applications.security;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesListDecoder;
import com.lanteza.wms.rest.vhosts.VHostConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfigDecoder;

import jakarta.validation.ConstraintValidatorContext;

import java.util.HashMap;

@WMSConfig(
	releaseBuild = 15089L,
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/security",
	restVerbs = "GET,PUT",
	xmlFilename = "Application.xml")
@WMSDescription(
	text = "Application Security Configuration",
	get = "Retrieves the Security configuration for the specified Application",
	put = "Updates the Security configuration for the specified Application")
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE,creatorVisibility=JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName="Security")
public class SecurityConfig extends ApplicationConfigBase
{
	@JsonProperty("secureTokenVersion")
	@JacksonXmlProperty(localName="SecureTokenVersion")
	@WMSXMLProperty(root="/Root/Application",name="securitySecureTokenVersion",defaultValue="0")
	protected int secureTokenVersion;
	
	@JsonProperty("clientStreamWriteAccess")
	@JacksonXmlProperty(localName="ClientStreamWriteAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

	@JsonProperty("publishRequirePassword")
	@JacksonXmlProperty(localName="PublishRequirePassword")
	@WMSXMLProperty(root="/Root/Application",name="securityPublishRequirePassword",defaultValue="false")
	protected boolean publishRequirePassword;

	@JsonProperty("publishPasswordFile")
	@JacksonXmlProperty(localName="PublishPasswordFile")
	@WMSXMLProperty(root="/Root/Application",name="securityPublishPasswordFile",defaultValue="")
	protected String publishPasswordFile;
	
	@JsonProperty("publishRTMPSecureURL")
	@JacksonXmlProperty(localName="PublishRTMPSecureURL")
	@WMSXMLProperty(root="/Root/Application",name="securityPublishRTMPSecureURL",defaultValue="")
	protected String publishRTMPSecureURL;

	@JsonProperty("publishIPBlackList")
	@JacksonXmlProperty(localName="PublishIPBlackList")
	@WMSXMLProperty(root="/Root/Application",name="securityPublishIPBlockList",defaultValue="")
	protected String publishIPBlackList;

	@JsonProperty("publishIPWhiteList")
	@JacksonXmlProperty(localName="PublishIPWhiteList")
	@WMSXMLProperty(root="/Root/Application",name="securityPublishIPAllowList",defaultValue="")
	protected String publishIPWhiteList;
	
	@JsonProperty("publishBlockDuplicateStreamNames")
	@JacksonXmlProperty(localName="PublishBlockDuplicateStreamNames")
	@WMSXMLProperty(root="/Root/Application",name="securityPublishBlockDuplicateStreamNames",defaultValue="false")
	protected boolean publishBlockDuplicateStreamNames;

	@JsonProperty("publishValidEncoders")
	@JacksonXmlProperty(localName="PublishValidEncoders")
	@WMSXMLProperty(root="/Root/Application",name="securityPublishValidEncoders",defaultValue="")
	protected String publishValidEncoders;

	@JsonProperty("publishAuthenticationMethod")
	@JacksonXmlProperty(localName="PublishAuthenticationMethod")
	@WMSXMLVariable(xpath="/Root/Application/RTP/Authentication/PublishMethod/text()")
	protected String publishAuthenticationMethod;
	
	@JsonProperty("playMaximumConnections")
	@JacksonXmlProperty(localName="PlayMaximumConnections")
	@WMSXMLProperty(root="/Root/Application",name="securityPlayMaximumConnections",defaultValue="0")
	protected int playMaximumConnections;
	
	@JsonProperty("playRequireSecureConnection")
	@JacksonXmlProperty(localName="PlayRequireSecureConnection")
	@WMSXMLProperty(root="/Root/Application",name="securityPlayRequireSecureConnection",defaultValue="false")
	protected boolean playRequireSecureConnection;

	@JsonProperty("secureTokenSharedSecret")
	@JacksonXmlProperty(localName="SecureTokenSharedSecret")
	@WMSXMLProperty(root="/Root/Application",name="securitySecureTokenSharedSecret",defaultValue="")
	protected String secureTokenSharedSecret;

	@JsonProperty("secureTokenUseTEAForRTMP")
	@JacksonXmlProperty(localName="SecureTokenUseTEAForRTMP")
	@WMSXMLProperty(root="/Root/Application",name="securitySecureTokenUseTEAForRTMP",defaultValue="false")
	protected boolean secureTokenUseTEAForRTMP;

	@JsonProperty("secureTokenIncludeClientIPInHash")
	@JacksonXmlProperty(localName="SecureTokenIncludeClientIPInHash")
	@WMSXMLProperty(root="/Root/Application",name="securitySecureTokenIncludeClientIPInHash",defaultValue="false")
	protected boolean secureTokenIncludeClientIPInHash;

	@JsonProperty("secureTokenHashAlgorithm")
	@JacksonXmlProperty(localName="SecureTokenHashAlgorithm")
	@WMSXMLProperty(root="/Root/Application",name="securitySecureTokenHashAlgorithm",defaultValue="")
	protected String secureTokenHashAlgorithm;

	@JsonProperty("secureTokenQueryParametersPrefix")
	@JacksonXmlProperty(localName="SecureTokenQueryParametersPrefix")
	@WMSXMLProperty(root="/Root/Application",name="securitySecureTokenQueryParametersPrefix",defaultValue="")
	protected String secureTokenQueryParametersPrefix;

	@JsonProperty("secureTokenOriginSharedSecret")
	@JacksonXmlProperty(localName="SecureTokenOriginSharedSecret")
	@WMSXMLProperty(root="/Root/Application",name="secureTokenOriginSharedSecret",defaultValue="")
	protected String secureTokenOriginSharedSecret;

	@JsonProperty("playIPBlackList")
	@JacksonXmlProperty(localName="PlayIPBlackList")
	@WMSXMLProperty(root="/Root/Application",name="securityPlayIPBlockList",defaultValue="")
	protected String playIPBlackList;
	
	@JsonProperty("playIPWhiteList")
	@JacksonXmlProperty(localName="PlayIPWhiteList")
	@WMSXMLProperty(root="/Root/Application",name="securityPlayIPAllowList",defaultValue="")
	protected String playIPWhiteList;

	@JsonProperty("playAuthenticationMethod")
	@JacksonXmlProperty(localName="PlayAuthenticationMethod")
	@WMSXMLVariable(xpath="/Root/Application/RTP/Authentication/PlayMethod/text()")
	protected String playAuthenticationMethod;

	public SecurityConfig()
	{
		super();
	}

	public SecurityConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	@Override
	public boolean loadObject()
	{
		boolean res = super.loadObject();
		if(res)
		{
			String vhostName = getStringVariable(TranscoderOverlayDecodeAppConfigDecoder.valueOf(96, "6)-00\u000b'*-"));
			try {
				// fall back to the vhost-level value when the application has none
				if(publishValidEncoders == null || publishValidEncoders.isEmpty())
				{
					VHostConfig vhostObj = new VHostConfig(vhostName);
					vhostObj.loadObject();
					publishValidEncoders = vhostObj.getSecurityPublishValidEncoders();
				}
			} catch (Exception e) {
			}
		}
		return res;
	}
	
	// clears publishValidEncoders when it only repeats the vhost-level value
	private final void clearInheritedPublishValidEncoders()
	{
		if(publishValidEncoders == null)
			return;
		
		String overrideVorValidEncoders = getStringVariable(
			TranscoderOverlayDecodeAppConfigDecoder.valueOf(-2, "(7orvMehc")
		);
		VHostConfig vhostObj = new VHostConfig(overrideVorValidEncoders);
		vhostObj.loadObject();
		String inheritedPublishValidEncoders = vhostObj.getSecurityPublishValidEncoders();
		if(publishValidEncoders.equals(inheritedPublishValidEncoders))
			publishValidEncoders = "";
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		try {
			clearInheritedPublishValidEncoders();
			return super.saveObject();
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBase.ConfigBaseException
	{
		try {
			clearInheritedPublishValidEncoders();
			return super.saveNewObject();
		} catch (ParseException e) {
			return null;
		}
	}
	
	public boolean isPublishRequirePassword()
        {
                return publishRequirePassword;
        }

	public void setPublishRequirePassword(boolean publishRequirePassword)
        {
                this.publishRequirePassword = publishRequirePassword;
        }

	public String getPublishPasswordFile()
	{
		return publishPasswordFile;
	}

	public void setPublishPasswordFile(String publishPasswordFile)
	{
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

	public String getPublishIPWhiteList()
	{
		return publishIPWhiteList;
	}

	public void setPublishIPWhiteList(String publishIPWhiteList)
	{
		this.publishIPWhiteList = publishIPWhiteList;
	}

	public String getPublishIPBlackList()
	{
		return publishIPBlackList;
	}

	public void setPublishIPBlackList(String publishIPBlackList)
	{
		this.publishIPBlackList = publishIPBlackList;
	}

	public boolean isPublishBlockDuplicateStreamNames()
	{
		return publishBlockDuplicateStreamNames;
	}

	public void setPublishBlockDuplicateStreamNames(boolean publishBlockDuplicateStreamNames)
	{
		this.publishBlockDuplicateStreamNames = publishBlockDuplicateStreamNames;
	}

	public String getPublishValidEncoders()
	{
		return publishValidEncoders;
	}

	public void setPublishValidEncoders(String publishValidEncoders)
	{
		this.publishValidEncoders = publishValidEncoders;
	}

	public String getPublishAuthenticationMethod()
	{
		return publishAuthenticationMethod;
	}

	public void setPublishAuthenticationMethod(String publishAuthenticationMethod)
	{
		this.publishAuthenticationMethod = publishAuthenticationMethod;
	}
	
	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public int getPlayMaximumConnections()
	{
		return playMaximumConnections;
	}

	public void setPlayMaximumConnections(int playMaximumConnections)
	{
		this.playMaximumConnections = playMaximumConnections;
	}

	public boolean isPlayRequireSecureConnection()
	{
		return playRequireSecureConnection;
	}

	public void setPlayRequireSecureConnection(boolean playRequireSecureConnection)
	{
		this.playRequireSecureConnection = playRequireSecureConnection;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getSecureTokenOriginSharedSecret()
	{
		return secureTokenOriginSharedSecret;
	}

	public void setSecureTokenOriginSharedSecret(String secureTokenOriginSharedSecret)
	{
		this.secureTokenOriginSharedSecret = secureTokenOriginSharedSecret;
	}

	public String getPlayIPBlackList()
	{
		return playIPBlackList;
	}

	public void setPlayIPBlackList(String playIPBlackList)
	{
		this.playIPBlackList = playIPBlackList;
	}
	
	public String getPlayIPWhiteList()
	{
		return playIPWhiteList;
	}

	public void setPlayIPWhiteList(String playIPWhiteList)
	{
		this.playIPWhiteList = playIPWhiteList;
	}
	
	public String getPlayAuthenticationMethod()
	{
		return playAuthenticationMethod;
	}
	
	public void setPlayAuthenticationMethod(String playAuthenticationMethod)
	{
		this.playAuthenticationMethod = playAuthenticationMethod;
	}
	
	public int getSecureTokenVersion()
	{
		return secureTokenVersion;
	}

	public void setSecureTokenVersion(int secureTokenVersion)
	{
		this.secureTokenVersion = secureTokenVersion;
	}
	
	public boolean isSecureTokenUseTEAForRTMPSecurity()
	{
		return secureTokenUseTEAForRTMP;
	}

	public void setSecureTokenUseTEAForRTMPSecurity(boolean secureTokenUseTEAForRTMP)
	{
		this.secureTokenUseTEAForRTMP = secureTokenUseTEAForRTMP;
	}
	
	public boolean isSecureTokenIncludeClientIPInHash()
	{
		return secureTokenIncludeClientIPInHash;
	}

	public void setSecureTokenIncludeClientIPInHash(boolean secureTokenIncludeClientIPInHash)
	{
		this.secureTokenIncludeClientIPInHash = secureTokenIncludeClientIPInHash;
	}
	
	public String getSecureTokenHashAlgorithm()
	{
		return secureTokenHashAlgorithm;
	}

	public void setSecureTokenHashAlgorithm(String secureTokenHashAlgorithm)
	{
		this.secureTokenHashAlgorithm = secureTokenHashAlgorithm;
	}

	public String getSecureTokenQueryParametersPrefix()
	{
		return secureTokenQueryParametersPrefix;
	}

	public void setSecureTokenQueryParametersPrefix(String secureTokenQueryParametersPrefix)
	{
		this.secureTokenQueryParametersPrefix = secureTokenQueryParametersPrefix;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		try {
			return super.isValid(context);
		} catch (ParseException e) {
			return false;
		}
	}

	@Override
	public boolean hasWarnings()
	{
		try {
			return super.hasWarnings();
		} catch (ParseException e) {
			return false;
		}
	}

	public static SecurityConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsSecurityClient)
	{
		HashMap keyMap = new HashMap<>();
		keyMap.put(SourceDriverNamesListDecoder.replace("snh{}Djah", 5),vhostName);
		keyMap.put(SourceDriverNamesListDecoder.replace("\u007fopOcna", 30),appName);
		
		String url = getUrl(keyMap,SecurityConfig.class);
		return (SecurityConfig)getObjectFromREST(url,SecurityConfig.class,wmsSecurityClient);
	}
	
	public boolean useCoreSecurityModule()
	{
		boolean ret = false;
		if (publishRequirePassword) ret = true;
		if (publishIPWhiteList!=null && publishIPWhiteList.length()>0) ret = true;
		if (publishIPBlackList!=null && publishIPBlackList.length()>0) ret = true;
		if (publishBlockDuplicateStreamNames) ret = true;
		if (publishValidEncoders!=null && publishValidEncoders.length()>0) ret = true;
		if (playRequireSecureConnection) ret = true;
		if (secureTokenSharedSecret!=null && secureTokenSharedSecret.length()>1) ret = true;
		if (playIPWhiteList!=null && playIPWhiteList.length()>1) ret = true;
		if (playIPBlackList!=null && playIPBlackList.length()>1) ret = true;
		if (playMaximumConnections>0) ret = true;
		
		return ret;
	}
	
}
