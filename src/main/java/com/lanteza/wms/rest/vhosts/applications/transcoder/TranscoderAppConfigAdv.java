package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
@XStreamAlias("TranscoderAdv")
@WMSDescription(text="Application Advanced Transcoder",
				get="Retrieves the Advanced Transcoder configuration for the specified Application",
				put="Updates the Advanced Transcoder configuration for the specified Application"
)
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/adv",
		   restVerbs="GET,PUT",
		   xmlFilename="Application.xml",
		   releaseBuild=15089)
public class TranscoderAppConfigAdv extends ApplicationConfigAdvBase
{
	@XStreamOmitField
	protected String name;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Transcoder", name="shoutcastMP3GroupCount", hasDefault=true, defaultInt=1)
	@WMSXMLProperty(root="/Root/Application/MediaCaster", name="shoutcastMP3GroupCount")
	protected int shoutcastMP3GroupCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Transcoder", name="shoutcastAACGroupCount", hasDefault=true, defaultInt=1)
	@WMSXMLProperty(root="/Root/Application/MediaCaster", name="shoutcastAACGroupCount")
	protected int shoutcastAACGroupCount;
	
	public TranscoderAppConfigAdv()
	{
		super();
	}
	
	public TranscoderAppConfigAdv(String vHostName, String appName)
	{
		super(vHostName, appName);
	}
	
	@Override
	protected void subConstructor(boolean createSettings)
	{
		super.subConstructor(createSettings);
		
		((ConfigBaseAdv)this).pathsForUndocumentedProperties = new ArrayList<String>();
		((ConfigBaseAdv)this).pathsForUndocumentedProperties.add(Severity.concat(1961, "&Xdcy!N`a~zwtb~ww5On|pl#.&&6"));
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	public static TranscoderAppConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity credentials)
	{
		return getObjectFromREST(vhostName, appName, "", credentials);
	}
	
	public static TranscoderAppConfigAdv getObjectFromREST(String vhostName, String appName, String query, WMSClientSecurity credentials)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Severity.concat(193, "7*,71\b&%,"), vhostName);
		params.put(Severity.concat(105, "(:;\u0002,#*"), appName);
		String url = getUrl(params, TranscoderAppConfigAdv.class);
		if (query != null && !query.isEmpty())
			url = url + "?" + query;
		return (TranscoderAppConfigAdv)getObjectFromREST(url, TranscoderAppConfigAdv.class, credentials);
	}
	
}
