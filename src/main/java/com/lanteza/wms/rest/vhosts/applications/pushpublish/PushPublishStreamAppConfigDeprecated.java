/*
 * Describes a push-publish entry addressed by a numeric index rather than a name, for the hidden
 * sourcestreams routes. It adds an index field to the key map and to the string keys taken from
 * the request. When fields are set from the key map, the index is turned into the inherited
 * entryName, so the parent's handling works on the index's text form. getDeclaredFields merges
 * this class's fields with its parent's, so index is seen alongside the inherited fields.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("PushPublishStreamDeprecated")
@WMSDescription(text = "Application PushPublish Stream (DEPRECATED)", post="Adds the specified PushPublish Stream configuration (DEPRECATED)", delete="Deletes the specified PushPublish Stream configuration (DEPRECATED)")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/sourcestreams/{index}", 
		restVerbs = "POST,DELETE",
		xmlFilename = "",
		hiddenAPI=true,
		releaseBuild = 15089)
public class PushPublishStreamAppConfigDeprecated extends PushPublishStreamAppConfig
{
	/**
	 * Stays -1 if nothing sets it, which then yields the entryName "-1".
	 */
	@JsonProperty("index") @XStreamAlias("Index") protected int index = -1;

	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		String fieldName = Severity.concat(391 / 122, "");
		// The same name is used as both key and field name.
		addFieldForKeyMap(fieldName, fieldName);
	}
	
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.concat(25 * 5, ""));
	}
	
	@Override
	public void setFieldsFromKeyMap()
	{
		super.setFieldsFromKeyMap();
		
		// set the entryName from the index for deprecated options
		super.entryName = ""+this.index;
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;
		try {
			// Fields declared here come first, then those of the runtime class's direct
			// superclass; fields from classes further up are not included.
			List<Field> fieldList = new ArrayList<Field>(Arrays.asList(this.getClass().getDeclaredFields()));
			fieldList.addAll(new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields())));
			fields = fieldList.toArray(new Field[fieldList.size()]);
		} catch (Exception e)
		{
			// On failure the warning is logged and null is returned instead of an array.
			ConfigBase.logWarn(Utils.startsWith("", 53 * 7) + getQuery(), e);
		}
		
		return fields;
	}
}
