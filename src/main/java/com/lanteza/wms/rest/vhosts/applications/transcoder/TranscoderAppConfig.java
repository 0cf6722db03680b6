package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(text="Application Transcoder",
			    get="Retrieves the Transcoder configuration for the specified Application",
				put="Updates the Transcoder configuration for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder",
		   restVerbs="GET,PUT",
		   xmlFilename="Application.xml",
		   releaseBuild=15089)
public class TranscoderAppConfig extends TranscoderConfig
{

	@XStreamOmitField
	protected String appName;
				
	@WMSXMLVariable(xpath="/Root/Application/Transcoder/LiveStreamTranscoder/text()")
	@JsonProperty("liveStreamTranscoder")
	@XStreamAlias("LiveStreamTranscoder")
	public String liveStreamTranscoder;
	
	@WMSXMLVariable(xpath="/Root/Application/Transcoder/Templates/text()")
	@JsonProperty("templatesInUse")
	@XStreamAlias("TemplatesInUse")
	protected String templatesInUse;
	
	@WMSXMLVariable(xpath="/Root/Application/Transcoder/ProfileDir/text()")
	@JsonProperty("profileDir")
	@XStreamAlias("ProfileDir")
	protected String profileDir;

	@WMSXMLVariable(xpath="/Root/Application/Transcoder/TemplateDir/text()")
	@JsonProperty("templateDir")
	@XStreamAlias("TemplatesDir")
	protected String templateDir;

	@JsonProperty("createTemplateDir")
	@XStreamAlias("CreateTemplateDir")
	protected boolean createTemplateDir = false;
			
	
	public TranscoderAppConfig()
	{
		
	}
	
	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		String keyValue = Severity.concat(-26, "'78\u0007+&)");
		addFieldForKeyMap(keyValue, keyValue);
	}
	
	public TranscoderAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName = appName;
		this.addToStringKeyMap(Severity.concat(663, "vhiTzqx"), appName);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("gwxGkfi", 6));
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public void setLiveStreamTranscoder(String liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public String getTemplatesInUse()
	{
		return templatesInUse;
	}

	public void setTemplatesInUse(String templatesInUse)
	{
		this.templatesInUse = templatesInUse;
	}

	public String getProfileDir()
	{
		return profileDir;
	}
	
	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
	
	public String getTemplateDir()
	{
		return templateDir;
	}
	
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	public void setCreateTemplateDir(boolean createTemplateDir)
	{
		this.createTemplateDir = createTemplateDir;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public String getFilename()
	{
		String filename = null;
		String vHostName = this.getStringVariable(Utils.startsWith("tkkvrIido", 34));
		String appName = this.getStringVariable(Severity.concat(20, "uefYyt\u007f"));
		String xmlFilename = this.getXMLFilename();
		if (vHostName != null && appName != null && xmlFilename != null)
		{
			if (appName.trim().equals(Utils.startsWith("Zbbnh\u007fgxR", 5)))
				filename = ((VHostsConfig.getVHostDir(vHostName) + Severity.concat(102, "i$'',d") + xmlFilename));
			else
				filename =(VHostsConfig.getVHostDir(vHostName) + Severity.concat(-19, "b- >7}") + appName.trim() + "/" + xmlFilename);
		}
		return filename;
	}
		
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		vhostName = this.getStringVariable(Severity.concat(1785, "/24/)\u0010>md"));
		appName = this.getStringVariable(Severity.concat(855, "6()\u0014:18"));

		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		
		if (createTemplateDir)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(Severity.concat(-32, "#./m3*1=)g=&?c- >%7+ {\u0000\u001f7*."), vhostName);
			map.put(Utils.startsWith("vyz6nulf|0hmr,`kkrbp}$]Db}{S~|u}r^xu|", 1173), VHostsConfig.getVHostDir(vhostName));
			map.put(Utils.startsWith("gjk)\u007ff}qm#ybc?q|zasol7[klqw|auklj", 4), appName);
			try
			{
				new File(SystemUtils.expandEnvironmentVariables(templateDir, map)).mkdir();
			}
			catch(Exception e)
			{
				logException(Utils.startsWith("\u000e)=3-<oegqEuvDgglbk#}nft]q~puc6tq\u007fuo", 122), e);
			}
		}
		
		return super.saveObject();
	}
	

	@Override
	public boolean loadXMLNode(Node parentNode, String path)
	{
		boolean result = super.loadXMLNode(parentNode, path);
		
		if (result)
		{
			HashMap<String, String> userData = getUserthreadlocal().get();
			if (userData == null)
			{
				getUserthreadlocal().set(new HashMap<String, String>());
				userData = getUserthreadlocal().get();
			}
			String key = Severity.concat(23, "Cjxth\u007frzzr@rsGjhaan$") + this.vhostName+"."+this.appName+Utils.startsWith("-p`kwdh~nHd|", 3);
			if (!userData.containsKey(key))
				userData.put(key, templateDir);
			
			templates = (new TranscoderTemplatesAppConfig(vhostName, appName));
			((TranscoderTemplatesAppConfig)templates).setTemplateDir(templateDir);
			WMSConfig wmsConfigAnno = TranscoderTemplatesAppConfig.class.getAnnotation(WMSConfig.class);
			templates.loadObject();
		}
		return result;
	}
	

	public static TranscoderAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity credentials)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Severity.concat(5, "snh{}Djah"), vhostName);
		params.put(Utils.startsWith("~01\f\") ", 1599), appName);
		return (TranscoderAppConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(params, TranscoderAppConfig.class), TranscoderAppConfig.class, credentials);
	}
	
	public static String getTemplateDir(String vhostName, String appName)
	{
		HashMap<String, String> userData = getUserthreadlocal().get();
		if (userData == null)
		{
			getUserthreadlocal().set(new HashMap<String, String>());
			userData = getUserthreadlocal().get();
		}
		// the template dir is cached per thread; load the application config on a miss
		String key = Utils.startsWith("Mhzrn}pddpBtuEhfocl\"", 153) + vhostName+"."+appName+Severity.concat(15, "!dt\u007fcxtbr\\ph");
		if (!userData.containsKey(key))
		{
			TranscoderAppConfig app = new TranscoderAppConfig(vhostName, appName);
			app.loadObject();
			userData.put(key, app.getTemplateDir());
		}
		return userData.get(key);
	}

}
