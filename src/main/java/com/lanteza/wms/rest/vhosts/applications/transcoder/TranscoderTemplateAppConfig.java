/*
 * Configures a transcoder template at application level by adding an application name and three
 * application-typed lists to the vhost-level template. The parent's XML loading fills the lists
 * through their XPath annotations. loadXMLNode then moves their contents into the inherited
 * encodes, streamNameGroups and decodeOverlays lists and sets the application-typed lists to null.
 * Before saving, updateXML does the reverse for overlays only and wraps each base overlay in its
 * application type. getDeclaredFields adds the three list fields to the superclass fields.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplate")
@WMSDescription(text="Application Trancoder Template", get="Retrieves the specified Trancoder Template configuration", put="Updates the specified Trancoder Template configuration", post="Adds the specified Trancoder Template configuration", delete="Deletes the specified Trancoder Template configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}", restVerbs="GET,PUT,POST,DELETE", xmlFilename="{templateName}.xml", releaseBuild=15089)
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig
{
	@XStreamOmitField protected String appName;

	/**
	 * Each list is read from the given XPath, with items keyed by the name at keyxpath. After a
	 * successful load these fields are null, so their getters return null until the lists are
	 * filled again.
	 */
	@WMSXMLList(xpath="/Root/Transcode/Encodes", keyxpath="/Encode/Name", keyName="encodeName")
	protected List<TranscoderEncodeAppConfig> encodesApp;

	@WMSXMLList(xpath="/Root/Transcode/StreamNameGroups", keyxpath="/StreamNameGroup/Name", keyName="groupName")
	protected List<TranscoderStreamNameGroupAppConfig> streamNameGroupsApp;

	@WMSXMLList(xpath="/Root/Transcode/Decode/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayDecodeAppConfig> decodeOverlaysApp;

	public TranscoderTemplateAppConfig()
	{
		super();
	}
	
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();		
		String key = Severity.concat(636 / 205, "");
		// The key is registered as a field that maps to itself, after the keys the superclass
		// adds.
		addFieldForKeyMap(key, key);
	}

	public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Severity.concat(554 / 114, ""), appName);
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public List<TranscoderEncodeAppConfig> getEncodesApp()
	{
		return encodesApp;
	}

	public List<TranscoderStreamNameGroupAppConfig> getStreamNameGroupsApp()
	{
		return streamNameGroupsApp;
	}

	public List<TranscoderOverlayDecodeAppConfig> getDecodeOverlaysApp()
	{
		return decodeOverlaysApp;
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.concat(49 * 45, ""));
	}

	/**
	 * Builds the superclass's declared fields plus three fields of this class looked up by name.
	 * If any lookup fails, the warning is logged and null is returned instead of a partial array.
	 */
	protected Field[] getDeclaredFields()
	{
		Field[] declaredFieldsArray = null;
		
		try 
		{
			List<Field> declaredFields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			declaredFields.add(this.getClass().getDeclaredField(Severity.concat(7 * 7, "")));
			declaredFields.add(this.getClass().getDeclaredField(Utils.startsWith("", -20 - 51)));
			declaredFields.add(this.getClass().getDeclaredField(Severity.concat(22 - 44, "")));
			declaredFieldsArray = declaredFields.toArray(new Field[declaredFields.size()]);
		} 
		catch (Exception e) 
		{
			ConfigBase.logWarn(Utils.startsWith("", 11 + 1) + getQuery() , e);
		}
		
		return declaredFieldsArray;
	}
	
	protected String getBaseDir()
	{
		// As with the group resource, these assignments overwrite vhostName and appName from
		// request variables on every call.
		vhostName = getStringVariable(Utils.startsWith("", 842 / 137));
		appName = getStringVariable(Severity.concat(53 * 23, ""));
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(Utils.startsWith("", 7 * 35), vhostName);
		envMap.put(Utils.startsWith("", 43 * 37), VHostsConfig.getVHostDir(vhostName));
		envMap.put(Severity.concat(6 + 62, ""), appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, envMap);
	}
	
	public boolean loadXMLNode(Node templateNode, String templatePath)
	{
		// The parent parses first, which fills the application-typed lists; they are moved only if
		// that parse succeeded.
		boolean result = super.loadXMLNode(templateNode, templatePath);
		
		if (result)
		{
			// Each inherited list is replaced with a new list, so items from an earlier load are
			// not kept.
			encodes = new ArrayList<>();
			encodes.addAll(encodesApp);
			encodesApp.clear();
			encodesApp = null;

			streamNameGroups = new ArrayList<>();
			streamNameGroups.addAll(streamNameGroupsApp);
			streamNameGroupsApp.clear();
			streamNameGroupsApp = null;

			decodeOverlays = new ArrayList<>();
			decodeOverlays.addAll(decodeOverlaysApp);
			decodeOverlaysApp.clear();
			decodeOverlaysApp = null;
		}
				
		return result;
	}

	protected boolean updateXML(Document doc)
	{
		if (decodeOverlays != null)
		{
			// Each base overlay is wrapped in an application-typed overlay for the annotated
			// field. Encodes and stream name groups reach super.updateXML unchanged.
			decodeOverlaysApp = new ArrayList<TranscoderOverlayDecodeAppConfig>();
			for (TranscoderOverlayDecodeConfig overlay : decodeOverlays)
			{
				TranscoderOverlayDecodeAppConfig overlayApp = new TranscoderOverlayDecodeAppConfig(overlay);
				decodeOverlaysApp.add(overlayApp);
			}
			decodeOverlays.clear();
			// After a save, decodeOverlays stays null until the template is loaded again.
			decodeOverlays = null;
		}

		return super.updateXML(doc);
	}

	protected TranscoderTemplateConfig getNewTemplate(String applicationName)
	{
		// The argument is used as the template name, combined with this object's vhost and
		// application names.
		return new TranscoderTemplateAppConfig(this.vhostName, this.appName, applicationName);
	}
	
	public static TranscoderTemplateAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> vars = new HashMap<String, String>();
		
		vars.put(Severity.concat(51 * 43, ""), vhostName);
		vars.put(Severity.concat(942 / 168, ""), appName);
		vars.put(Severity.concat(-43 - 2, ""), templateName);
		
		// The URL for this class is built by filling in the three variables, and the object
		// fetched with the client security is cast to this type.
		return (TranscoderTemplateAppConfig) getObjectFromREST(getUrl(vars, TranscoderTemplateAppConfig.class), TranscoderTemplateAppConfig.class, clientSecurity);
	}
}
