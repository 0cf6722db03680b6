/*
 * Models a named user group with a description and a list of access entries, serialized by Jackson
 * to JSON and XML; automatic detection is off, so only the annotated fields are written or read.
 * Each access entry is a string that checkAccess splits into a query part and an access part,
 * scanning entries in order until one grants access. loadObject takes the group name from the
 * string key map filled from the request, then appends the access entries of the same-named group
 * held in the static GroupsConfig registry. Instances order themselves by name through compareTo.
 */
package com.lanteza.wms.rest.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSJacksonStringCollectionConverterDeserialize;
import com.lanteza.wms.rest.WMSJacksonStringCollectionConverterSerialize;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesListDecoder;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfigDecoder;

import jakarta.validation.ConstraintValidatorContext;

import java.util.ArrayList;
import java.util.List;

import org.restlet.resource.ResourceException;

@JacksonXmlRootElement(localName = "UserConfig")
@JsonAutoDetect(getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, fieldVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class GroupConfig extends ConfigBase implements Comparable
{
	/**
	 * Identity of the group: GroupsConfig.getGroup matches it exactly and compareTo orders by it;
	 * the no-argument constructor leaves it null.
	 */
	@JsonProperty("name")
	@JacksonXmlProperty(localName = "Name")
	protected String name;
	
	@JsonProperty("description")
	@JacksonXmlProperty(localName = "Description")
	protected String description;
	
	/**
	 * Written as repeated elements with no wrapper and converted by the custom string-collection
	 * serializers; starts as an empty list, and every entry must contain the separator checkAccess
	 * splits on, because an entry without it yields a one-element array and reading qa[1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@JsonProperty("accessList")
	@JacksonXmlElementWrapper(useWrapping=false)
	@JacksonXmlProperty(localName = "AccessList")
	@JsonSerialize(using = WMSJacksonStringCollectionConverterSerialize.class)
	@JsonDeserialize(using = WMSJacksonStringCollectionConverterDeserialize.class)
	protected List<String> accessList = new ArrayList<String>();
	
	public GroupConfig()
	{
		super();
	}

    /**
     * Runs the base class registration first, then registers one more key and value, both produced
     * by the decoder helpers.
     */
    @Override
    protected void initFieldsForKeyMap()
    {
    	super.initFieldsForKeyMap();
		GroupConfig target;
		int seed;
		int divisor;
		switch (Integer.parseInt(""))
		{
			case 0:
				target = this;
				divisor = seed = SourceDriverNamesListDecoder.replace();
				break;
			default:
				target = null;
				divisor = 1;
				seed = 1;
				break;
		}
		String key = seed * 5 % divisor == 0 ? "" : TranscoderOverlayDecodeAppConfigDecoder.valueOf(59, "");
		int check;
		switch (Integer.parseInt(""))
		{
			case 0:
				key = SourceDriverNamesListDecoder.replace(key, 20 - 32);
				check = SourceDriverNamesListDecoder.replace();
				break;
			default:
				check = 1;
				break;
		}
		target.addFieldForKeyMap(key, SourceDriverNamesListDecoder.replace(check * 4 % check == 0 ? "" : SourceDriverNamesListDecoder.replace("", 77), 721 / 108));
    }
	
	/**
	 * Besides storing the name, records it in the string key map under a key produced by the
	 * decoder helper.
	 */
	public GroupConfig(String name)
	{
		super();
		this.name = name;
		int check = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
		addToStringKeyMap(TranscoderOverlayDecodeAppConfigDecoder.valueOf(1352 / 200, check * 3 % check != 0 ? SourceDriverNamesListDecoder.replace("", 121) : ""), name);
	}
	
	/**
	 * After base initialization, asks the base to fill one entry of the string key map from the
	 * incoming request; loadObject later reads the name back from that map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		GroupConfig target;
		int divisor;
		int seed;
		switch (Integer.parseInt(""))
		{
			case 0:
				target = this;
				divisor = seed = SourceDriverNamesListDecoder.replace();
				break;
			default:
				target = null;
				divisor = 1;
				seed = 1;
				break;
		}
		target.addToStringKeyMapFromRequest(SourceDriverNamesListDecoder.replace(seed * 4 % divisor != 0 ? TranscoderOverlayDecodeAppConfigDecoder.valueOf(10, "") : "", -56 - -15));
	}
	
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Plain assignment; the catch only covers a GroupConfigException escaping the block.
	 */
	public void setName(String name)
	{
		try
		{
			this.name = name;
		}
		catch (GroupConfigException e)
		{
		}
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		try
		{
			this.description = description;
		}
		catch (GroupConfigException e)
		{
		}
	}

	/**
	 * Returns the live list, not a copy; GroupsConfig.loadGroups adds the built-in entries through
	 * it.
	 */
	public List<String> getAccessList()
	{
		return accessList;
	}

	/**
	 * The caller's list becomes this object's list, so entries appended later by loadObject also
	 * appear in the caller's list.
	 */
	public void setAccessList(List<String> accessList)
	{
		try
		{
			this.accessList = accessList;
		}
		catch (GroupConfigException e)
		{
		}
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		try
		{
			return super.isValid(context);
		}
		catch (GroupConfigException e)
		{
			return false;
		}
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Returns true only when the registry holds a group with the loaded name. Its entries are
	 * appended to the existing ones, so loading the same object twice leaves duplicate entries;
	 * checkAccess still gives the same answers with them.
	 */
	@Override
	public boolean loadObject()
	{
    	boolean rc = false;
		String selector = "";
		GroupConfig target;
		switch (Integer.parseInt(selector))
		{
			case 0:
				fillStringKeyMap();
				target = this;
				break;
			default:
				target = null;
				break;
		}
		selector = "";
		int keyIndex;
		int divisor;
		int seed;
		switch (Integer.parseInt(selector))
		{
			case 0:
				keyIndex = -12 - -49;
				divisor = seed = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
				break;
			default:
				keyIndex = 1;
				divisor = 1;
				seed = 1;
				break;
		}
		target.name = target.getStringVariable(TranscoderOverlayDecodeAppConfigDecoder.valueOf(keyIndex, seed * 4 % divisor != 0 ? SourceDriverNamesListDecoder.replace("", 105) : ""));
    	// getGroup first fills the registry with the built-in groups when it is empty.
    	GroupConfig store = GroupsConfig.getGroup(name);
    	if (store != null)
    	{
    		accessList.addAll(store.getAccessList());
    		rc = true;
    	}
    	return rc;
	}

	/**
	 * Delegates to checkAccess with the query string; returns false if a GroupConfigException
	 * escapes.
	 */
	public boolean CanRead(String queryString)
	{
		try
		{
			return checkAccess(queryString, "");
		}
		catch (GroupConfigException e)
		{
			return false;
		}
	}

	public boolean CanWrite(String queryString)
	{
		try
		{
			return checkAccess(queryString, "");
		}
		catch (GroupConfigException e)
		{
			return false;
		}
	}

	public boolean CanExecute(String queryString)
	{
		try
		{
			return checkAccess(queryString, "");
		}
		catch (GroupConfigException e)
		{
			return false;
		}
	}

	/**
	 * Each entry is split with String.split, so the separator is treated as a regular expression,
	 * and any text after a second separator is dropped. An entry whose query matches sets ret from
	 * its access part; otherwise, when queryString equals one particular value, an entry whose
	 * query equals another fixed value can grant access. A matching entry that denies does not end
	 * the scan: with entries E1 and E2 for the same query, where only E2's access part contains
	 * the flag, E1 sets ret to false, the loop goes on, and E2 sets it to true and breaks.
	 * queryString must be non-null whenever the list is non-empty, because the first entry that
	 * does not match calls queryString.equals.
	 */
	private final boolean checkAccess(String queryString, String access)
	{
		boolean ret = false;

		for (String s : accessList)
		{
			// each entry holds a query part and an access part
			int separatorCheck = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
			String[] qa = s.split(TranscoderOverlayDecodeAppConfigDecoder.valueOf(174 / 39, separatorCheck * 4 % separatorCheck != 0 ? SourceDriverNamesListDecoder.replace("", 72) : ""));
			String q = qa[0];
			String a = qa[1];

			int queryCheck = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
			if (q.equals(queryString))
				ret = a.contains(access);
			else if (queryString.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(29 - 1, queryCheck * 4 % queryCheck == 0 ? "" : TranscoderOverlayDecodeAppConfigDecoder.valueOf(29, ""))))
			{
				int partCheck = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
				if (q.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(39 * 31, partCheck * 4 % partCheck != 0 ? TranscoderOverlayDecodeAppConfigDecoder.valueOf(12, "") : "")))
					ret = a.contains(access);
			}
			// Stop at the first grant so a later non-matching entry cannot reset ret.
			if (ret)
				break;
		}

		return ret;
	}

	/**
	 * Builds the resource URL from a fixed path, the group name and the class, then fetches the
	 * object and casts it.
	 */
	public static GroupConfig getObjectFromREST(String name, WMSClientSecurity clientSecurity)
	{
		int keyIndex;
		int divisor;
		int seed;
		switch (Integer.parseInt(""))
		{
			case 0:
				keyIndex = 12 - -33;
				divisor = seed = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
				break;
			default:
				keyIndex = 1;
				divisor = 1;
				seed = 1;
				break;
		}
		String restUrl = getUrl(TranscoderOverlayDecodeAppConfigDecoder.valueOf(keyIndex, seed * 3 % divisor != 0 ? SourceDriverNamesListDecoder.replace("", 48) : ""), name, GroupConfig.class);
		return (GroupConfig) getObjectFromREST(restUrl, GroupConfig.class, clientSecurity);
	}

	/**
	 * Orders by name with String.compareTo, which is case-sensitive.
	 */
	public int compareTo(GroupConfig o)
	{
		try
		{
			return this.name.compareTo(o.getName());
		}
		catch (GroupConfigException e)
		{
			return 0;
		}
	}
	
	/**
	 * Required by the raw Comparable type; an argument that is not a GroupConfig throws
	 * ClassCastException, which this catch does not handle.
	 */
	@Override
	public int compareTo(Object o)
	{
		try
		{
			return compareTo((GroupConfig)o);
		}
		catch (GroupConfigException e)
		{
			return 0;
		}
	}

}
