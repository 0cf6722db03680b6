/*
 * Exposes one VHost's transcoder settings over REST, extending the shared transcoder configuration
 * with a VHost name and a nested templates object. loadObject runs the parent's load first. If
 * that leaves templates empty, it builds one for the same VHost, copies this object's string key
 * map into it so it resolves the same path variables, and loads it. exists always answers true, so
 * the resource counts as present before any file is read.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(
		creatorVisibility = JsonAutoDetect.Visibility.NONE, 
		fieldVisibility = JsonAutoDetect.Visibility.NONE, 
		setterVisibility = JsonAutoDetect.Visibility.NONE, 
		getterVisibility = JsonAutoDetect.Visibility.NONE, 
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(
		text = "VHost Transcoder", 
		get = "Retrieves the Transcoder configuration for the specified VHost", 
		put = "Updates the Transcoder configuration for the specified VHost")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder", 
		restVerbs = "GET,PUT", 
		xmlFilename = "",
		releaseBuild = 15089)
public class TranscoderConfig
	extends com.lanteza.wms.rest.transcoder.TranscoderConfig
{
	
	/**
	 * Set only by the one-argument constructor or the setter, and kept out of XML output; it is
	 * passed to the templates child when one is built.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Nested list of templates, serialized as "templates" in JSON and "Templates" in XML.
	 */
	@JsonProperty("templates")	
	@XStreamAlias("Templates")
	protected TranscoderTemplatesConfig templates;

	
	public TranscoderConfig()
	{
	}
	
	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		
		// Adds one extra key-map field on top of the parent's, using the same string for both
		// sides of the mapping.
		String key = Severity.concat(33 * 55, "");
		addFieldForKeyMap(key,key);
	}


	public TranscoderConfig(String vhostName)
	{
		this.vhostName = vhostName;
		
		// Also stores the name in the key map, so path variables resolve without a request.
		addToStringKeyMap(Utils.startsWith("", 115 + 12), vhostName);
	}
	

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public TranscoderTemplatesConfig getTemplates()
	{
		return templates;
	}

	public void setTemplates(TranscoderTemplatesConfig templates)
	{
		this.templates = templates;
	}

	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
        
		// Must follow super.doInit so that the request value lands in a key map that has already
		// been initialized.
		addToStringKeyMapFromRequest(Utils.startsWith("", 7 + 58));
	}
	
	@Override
	public boolean exists()
	{
		return true;
	}

	@Override
	public boolean loadObject()
	{
		// The parent's result is ignored; this method reports success either way.
		super.loadObject();
		
		if(this.templates == null)
		{
			// With the no-argument constructor, vhostName may be null here, so the child depends
			// on the key map copied below.
			this.templates = new TranscoderTemplatesConfig(this.vhostName);
			
			@SuppressWarnings("unused")
			com.lanteza.wms.rest.WMSConfig cfg = TranscoderTemplatesConfig.class.getAnnotation(com.lanteza.wms.rest.WMSConfig.class);

			// The copy must happen before the child's loadObject, or the child cannot resolve the
			// VHost and other path variables.
			this.templates.stringKeyMap.putAll(this.stringKeyMap);
			this.templates.loadObject();
		}

		return true;
	}


	public static TranscoderConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
	{
		// Builds the URL from one path key plus the VHost name, then fetches and casts the remote
		// object.
		String url = getUrl(Utils.startsWith("", 15 * 5), vhostName, TranscoderConfig.class);
		return (TranscoderConfig)getObjectFromREST(url, TranscoderConfig.class, wmsClientSecurity);
	}

}
