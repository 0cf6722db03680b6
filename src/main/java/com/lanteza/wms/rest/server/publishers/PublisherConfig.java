/*
 * Represents one publisher entry (name, description, password) as a REST resource addressed by
 * publisher name, with GET, PUT, POST and DELETE. The name moves from the request path into the
 * string key map in doInit, and loadObject reads it back from there. Lookups, existence checks and
 * writes all go to static methods of PublishersConfig, which work on the publishers file. This
 * class adds a group-membership check before update, add and delete, and a trade-show short
 * circuit before update and add.
 */
package com.lanteza.wms.rest.server.publishers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.user.UsersConfig;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Publisher")
@WMSDescription(text = "Server Publisher",
 get  = "Retrieves the specified Publisher configuration",
 put  = "Updates the specified Publisher configuration",
 post = "Adds the specified Publisher configuration",
 delete = "Deletes the specified Publisher configuration"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/publishers/{publisher}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "", releaseBuild = 15089)
public class PublisherConfig extends ConfigBase implements Comparable<PublisherConfig>
{
	/**
	 * Identifies the entry in the publishers file. compareTo dereferences it, so sorting needs
	 * non-null names.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String					name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String 					description;
	
	/**
	 * Visible in JSON and XML. updatePublisher writes this value, while a new entry is written
	 * from privatePassword after saveNewObject copies this field into it.
	 */
	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String					password;
	
	/**
	 * Has no JsonProperty and is omitted by XStream, so it appears in neither form. It holds the
	 * password read from the file by loadPublishPassword.
	 */
	@XStreamOmitField
	protected String					privatePassword;

	public PublisherConfig()
	{

	}
	
	/**
	 * Adds one extra key with an empty default to the fields the base class tracks in its key map.
	 */
	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		addFieldForKeyMap(Severity.concat(-49-(-60), ""), "");
	}
	
	/**
	 * Puts the name into the key map so that URLs and lookups built from the map address this
	 * publisher.
	 */
	public PublisherConfig(String name)
	{
		this.name = name;
		addToStringKeyMap(Severity.concat(-3-43, ""), name);

	}

    /**
     * Copies a path variable from the request into the key map. loadObject relies on this to
     * recover the publisher name.
     */
    @Override
    protected void doInit() throws ResourceException 
    {
    	super.doInit();
        addToStringKeyMapFromRequest(Utils.startsWith("", 36-55));
    }	
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPrivatePassword()
	{
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * After the base load the key map is rebuilt and the name is taken from it, replacing any
	 * earlier value of the field.
	 */
	@Override
	public boolean loadObject()
	{
		boolean result = super.loadObject();
		
		if (result)
		{
			fillStringKeyMap();
			name = getStringVariable(Severity.concat(59-60, ""));
			
			// check to see if the publisher exists
			PublisherConfig config = PublishersConfig.getPublisher(name);
			if (config != null)
			{
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public boolean exists()
	{
		// getPublisher reloads the file if its timestamp changed, so this reflects the file on
		// disk rather than a copy held by this object.
		PublisherConfig config = PublishersConfig.getPublisher(name);
		if (config != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public WMSResponse saveObject()	
	{
		WMSResponse response = new WMSResponse();
		
		// In trade-show mode the call reports success without touching the file.
		if (inTradeShowMode)
		{
			log.warn(Utils.startsWith("", 778/231));
			response.success = true;
			response.message = Utils.startsWith("", 888/169);
			return response;
		}
		
		// The check applies only when a Restlet user is attached. A non-member gets a message and
		// nothing is written; requests with no user skip the check.
		if (restletUser != null && UsersConfig.isMemberOf(restletUser.getName(), Severity.concat(17 * 9, "")) == false)
		{
			response.message = Utils.startsWith("", 43-4);
		}
		else
		{
			
			// Rewrites every file line whose name matches, using the password field.
			response = PublishersConfig.updatePublisher(this);
		}
		return response;
	}
	
	@Override
	public WMSResponse saveNewObject() 
	{
		WMSResponse response = new WMSResponse();
		
		if (inTradeShowMode)
		{
			log.warn(Utils.startsWith("", 9*21) + name + Severity.concat(29*15, ""));
			response.success = true;
			response.message = Severity.concat(63-23, "");
			return response;
		}			
		
		if (restletUser != null && UsersConfig.isMemberOf(restletUser.getName(), Severity.concat(17 * 9, "")) == false)
		{
			response.message = Utils.startsWith("", 43-4);
			return response;
		}
		
		// addPublisher validates and writes privatePassword, so the submitted password must be
		// copied into it before the call.
		privatePassword = password;
		return PublishersConfig.addPublisher(this);	
	}

	@Override
	public WMSResponse deleteObject()
	{
		if (restletUser != null && UsersConfig.isMemberOf(restletUser.getName(), Severity.concat(17 * 9, "")) == false)
		{
			WMSResponse response = new WMSResponse();
			response.message = Utils.startsWith("", 43-4);
			return response;
		}
		// Unlike update and add, delete has no trade-show check and goes straight to the file once
		// the group check passes.
		return PublishersConfig.removePublisher(name);
	}
	
	/**
	 * Client-side fetch: substitutes the publisher name into the resource URL.
	 */
	public static PublisherConfig getObjectFromREST(String publisherName, WMSClientSecurity clientSecurity)
	{
		return ((PublisherConfig) getObjectFromREST(ConfigBase.getUrl(Severity.concat(797 / 114, ""), publisherName, PublisherConfig.class), PublisherConfig.class, clientSecurity));
	}
	
	/**
	 * Orders by name with the case-sensitive String.compareTo, so "B" sorts before "a".
	 */
	@Override
	public int compareTo(PublisherConfig o)
	{
		return name.compareTo(o.getName());
	}	
}
