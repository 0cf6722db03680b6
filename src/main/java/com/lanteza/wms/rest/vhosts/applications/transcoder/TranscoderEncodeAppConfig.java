package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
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
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(text="Application Trancoder Encode",
				get="Retrieves the specified Trancoder Encode configuration",
				put="Updates the specified Trancoder Encode configuration",
				post="Adds the specified Trancoder Encode configuration",
				delete="Deletes the specified Trancoder Encode configuration"
)
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}",
 		   restVerbs="GET,POST,PUT,DELETE",
		   xmlFilename="{templateName}.xml",
		   releaseBuild=15089)
public class TranscoderEncodeAppConfig extends TranscoderEncodeConfig
{
	@XStreamOmitField
	protected String appName;

	@WMSXMLList(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp;
	
	public TranscoderEncodeAppConfig()
	{
		
	}
	
	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		String keyValue = Utils.startsWith("(:;\u0002,#*", 73);
		addFieldForKeyMap(keyValue, keyValue);
	}
	
	public TranscoderEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);
		this.appName = appName;
		this.addToStringKeyMap(Severity.concat(-66, "\u007fo0\u000f#.!"), appName);
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith(":,-\u0010>-$", -37));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] allFields = null;
		try
		{
			List<Field> fieldList = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fieldList.add(this.getClass().getDeclaredField(Severity.concat(5, "`hdgmoDzh|cqhaRde")));
			fieldList.remove(this.getClass().getSuperclass().getDeclaredField(Severity.concat(6, "cikfnnC{k}|pk`")));
			fieldList.add(this.getClass().getSuperclass().getDeclaredField(Severity.concat(-58, "#)+&..\u0003;+=<0+ ")));
			allFields = fieldList.toArray(new Field[fieldList.size()]);
		}
		catch (Exception e)
		{
			ConfigBase.logWarn(Utils.startsWith("\r,0bmgn$bcs|`dl,ikl|p`vp5p~}u~h&=", -3) + getQuery(), e);
		}
		return allFields;
	}

	@Override
	public boolean loadXMLNode(Node parentNode, String path)
	{
		boolean ret = super.loadXMLNode(parentNode, path);
		if (ret)
		{
			encodeOverlays = new ArrayList<>();
			encodeOverlays.addAll(encodeOverlaysApp);
			encodeOverlaysApp.clear();
			encodeOverlaysApp = null;
		}
		return ret;
	}
	
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return super.saveNewObject();
	}
	
	@Override
	protected String getBaseDir()
	{
		String templateDir = TranscoderAppConfig.getTemplateDir(this.vhostName, this.appName);
		Map<String, String> map = new HashMap<String, String>();
		map.put(Severity.concat(25, "zuv2jqhz`,tiv(dgg~nty YX~ag"), this.vhostName);
		map.put(Utils.startsWith("&)*f>%<6,`8=\"|0;;\"2 -t\r\u00142-+CnlembNhel", 357), VHostsConfig.getVHostDir(this.vhostName));
		map.put(Severity.concat(4, "gjk)\u007ff}qm#ybc?q|zasol7[klqw|auklj"), this.appName);
		String ret = SystemUtils.expandEnvironmentVariables(templateDir, map);
		return ret;
	}
	
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return (new TranscoderTemplateAppConfig(this.vhostName, this.appName, templateName));
	}

	public static TranscoderEncodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity credentials)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.startsWith("%<:%#\u001687>", 83), vhostName);
		params.put(Severity.concat(-42, "7'(\u0017;69"), appName);
		params.put(Severity.concat(5, "qcjxek\u007fiCobu"), templateName);
		params.put(Severity.concat(4, "akehllDjah"), encodeName);
		return (TranscoderEncodeAppConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(params, TranscoderEncodeAppConfig.class), TranscoderEncodeAppConfig.class, credentials);
	}
	
}
