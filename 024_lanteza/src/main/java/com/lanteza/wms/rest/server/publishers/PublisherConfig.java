/*
 * Exposes one server-level publisher (name, description, password) as a REST resource for GET,
 * POST and DELETE, converted to and from JSON and XML. doInit registers a key to be read from the
 * request, and loadObject fills the string key map and takes the name from it. The write methods
 * saveObject, saveNewObject and deleteObject check the REST user's group membership through
 * UsersConfig when a user is set, then call the static PublishersConfig store. Instances are
 * ordered by name, and a PublisherParseException caught in any method becomes a default return
 * value.
 */
package com.lanteza.wms.rest.server.publishers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;

import jakarta.validation.ConstraintValidatorContext;

import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName = "Publisher")
@WMSDescription(text = "Server Publisher", get = "Retrieves the specified Publisher configuration", post = "Adds the specified Publisher configuration", delete = "Deletes the specified Publisher configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/publishers/{publisher}", restVerbs = "GET,POST,DELETE", xmlFilename = "", releaseBuild = 15089L)
public class PublisherConfig extends ConfigBase implements Comparable
{	
	@JsonProperty("name")
	@JacksonXmlProperty(localName = "Name")
	protected String name;
	@JsonProperty("description")
	@JacksonXmlProperty(localName = "Description")
	protected String description;
	@JsonProperty("password")
	@JacksonXmlProperty(localName = "Password")
	protected String password;
	/**
	 * Stored copy of the password, with no JSON or XML mapping; saveNewObject fills it from
	 * password just before the publisher is added.
	 */
	protected String privatePassword;
	
	public PublisherConfig()
	{
	}
	
	@Override
    protected void initFieldsForKeyMap()
    {
        // The base setup runs first, and only then is this class's own field entry added to the
        // key map.
        super.initFieldsForKeyMap();
        int nameKey = TranscoderOverlayDecodeAppConfig$1.valueOf();
        String fieldName = TranscoderOverlayDecodeAppConfig$1.valueOf(81+120,nameKey*2%nameKey!=0?TranscoderOverlayDecodeAppConfig$1.valueOf(95,""):"");
        int fieldKey = TranscoderOverlayDecodeAppConfig$1.valueOf();
        addFieldForKeyMap(fieldName,TranscoderOverlayDecodeAppConfig$1.valueOf(-31-46,fieldKey*5%fieldKey==0?"":SourceDriverNamesList$1.replace("",81))); 	
    }
	
	/**
	 * Used when a publisher is built from a name: the name goes both into the field and into the
	 * string key map, under a key built by the helper call.
	 */
	public PublisherConfig(String name)
	{
		// Assigned before the key-map call so the same value is kept in both places.
		this.name = name;
		
		int key = SourceDriverNamesList$1.replace();
        this.addToStringKeyMap(SourceDriverNamesList$1.replace(key*3%key==0?"":
				(TranscoderOverlayDecodeAppConfig$1.valueOf(53,"")),631/159),name);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		// Base initialisation must finish before this class registers its extra key for reading
		// from the incoming request.
		super.doInit();
		int key = SourceDriverNamesList$1.replace();
		this.addToStringKeyMapFromRequest(SourceDriverNamesList$1.replace(key*4%key==0?"":
				(SourceDriverNamesList$1.replace("",110)),63*33));
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	/**
	 * Stores the value as given, null included, with no checks; the other setters follow the same
	 * pattern.
	 */
	public void setName(String name)
	{
		   try
		     {
		           this.name = name;
		     }
		   catch (PublisherParseException e)
		     {
		     }
	}

	public String getPassword()
	{
		return this.password;
	}

	public void setPassword(String password)
	{
		   try
		     {
		           this.password = password;
		     }
		   catch (PublisherParseException e)
		     {
		     }
	}

	public String getPrivatePassword()
	{
		return this.privatePassword;
	}
	
	public void setPrivatePassword(String privatePassword)
	{
		   try
		     {
		           this.privatePassword = privatePassword;
		     }
		   catch (PublisherParseException e)
		     {
		     }
	}
	
	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		   try
		     {
		           this.description = description;
		     }
		   catch (PublisherParseException e)
		     {
		     }
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		   try
		     {
		           // Returns the base class result unchanged; it becomes false only when a
		           // PublisherParseException leaves the base check.
		           return super.isValid(context);
		     }
		   catch (PublisherParseException e)
		     {
		     }
		   return false;
	}

	@Override
	public boolean hasWarnings()
	{
		// Reports no warnings whatever the field values are.
		return false;
	}
	
	@Override
	public boolean loadObject()
	{
		// The key map is filled and the name read only when the base load succeeds; on failure
		// false is returned and name keeps its earlier value.
		boolean success = super.loadObject();
		if(success)
		{
			// fill in the stringKeyMap fields before using them
			this.fillStringKeyMap();
			
			int key = TranscoderOverlayDecodeAppConfig$1.valueOf();
			// Overwrites any name set by the constructor or setName with the one taken from the
			// filled key map, so it must run after fillStringKeyMap.
			this.name = this.getStringVariable(TranscoderOverlayDecodeAppConfig$1.valueOf(24-59,key*3%key!=0?SourceDriverNamesList$1.replace("",121):""));			
		
			if(PublishersConfig.getPublisher(this.name) != null)
				success = true;
		}
		return success;
	}
	
	@Override
	public boolean exists()
	{
		   try
		     {
				// True exactly when PublishersConfig returns an entry for the current name; a
				// PublisherParseException gives false.
				return PublishersConfig.getPublisher(this.name) != null;
		     }
		   catch (PublisherParseException e)
		     {
		     }
		return false;
	}
	
	@Override
	public WMSResponse saveObject()
	{
		WMSResponse wmsResponse = new WMSResponse();

		// In trade-show mode a warning is logged and success is reported without touching the
		// publisher store.
		if (inTradeShowMode)
		{
			int warningKey = SourceDriverNamesList$1.replace();
			log.warn(SourceDriverNamesList$1.replace((warningKey*2%warningKey==0?"":(SourceDriverNamesList$1.replace("",37))),1082/250));
			wmsResponse.success = true;
			int messageKey = SourceDriverNamesList$1.replace();
			wmsResponse.message = (SourceDriverNamesList$1.replace(messageKey*3%messageKey==0?"":(TranscoderOverlayDecodeAppConfig$1.valueOf(69,"")),43*21));	// success, nothing updated
			return wmsResponse;
		}
	   // When a REST user is attached, only members of the group named by the helper call may
	   // update; others get a response carrying only a message.
	   if (this.restletUser != null)
	     {
	     String userName = this.restletUser.getName();
	     int groupKey = SourceDriverNamesList$1.replace();
	     if (!UsersConfig.isMemberOf(userName,SourceDriverNamesList$1.replace(groupKey*4%groupKey==0?"":(SourceDriverNamesList$1.replace("",69)),50+44)))
	       {
	       int messageKey = SourceDriverNamesList$1.replace();
	       wmsResponse.message = (SourceDriverNamesList$1.replace(messageKey*2%messageKey==0?"":(TranscoderOverlayDecodeAppConfig$1.valueOf(47,"")),59+101));
	       // failure, user lacks the required membership
	       }
	     else
	       wmsResponse = PublishersConfig.updatePublisher(this);
	     }
	   else
	     {
	     // With no REST user set, the update goes ahead without any membership check.
	     wmsResponse = PublishersConfig.updatePublisher(this);
	     }

		return wmsResponse;
	}

	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse wmsResponse = new WMSResponse();
		
		if (inTradeShowMode)
		{
			int prefixKey = SourceDriverNamesList$1.replace();
			// The logged warning puts the publisher name between a prefix and a suffix, each built
			// by a helper call.
			String warning = SourceDriverNamesList$1.replace(prefixKey*3%prefixKey==0?"":(SourceDriverNamesList$1.replace("",25)),35-33)+this.name;
			int suffixKey = SourceDriverNamesList$1.replace();
			log.warn(warning+SourceDriverNamesList$1.replace(suffixKey*4%suffixKey==0?"":(TranscoderOverlayDecodeAppConfig$1.valueOf(112,"")),-12+63));
			wmsResponse.success = true;
			int messageKey = SourceDriverNamesList$1.replace();
			wmsResponse.message = (SourceDriverNamesList$1.replace(messageKey*2%messageKey==0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(80,""),35*61));	// success, nothing updated
			return wmsResponse;
		}

		int groupKey = SourceDriverNamesList$1.replace();
		// Same membership rule as saveObject, using the same helper arguments, but a missing REST
		// user lets the add proceed.
		if (this.restletUser != null && !UsersConfig.isMemberOf(this.restletUser.getName(),SourceDriverNamesList$1.replace(groupKey*4%groupKey==0?"":(SourceDriverNamesList$1.replace("",69)),50+44)))
		{
			int messageKey = SourceDriverNamesList$1.replace();
			wmsResponse.message = (SourceDriverNamesList$1.replace(messageKey*2%messageKey==0?"":(TranscoderOverlayDecodeAppConfig$1.valueOf(47,"")),59+101));
			return wmsResponse;
		}
		// Copies the plain password into privatePassword so the entry handed to addPublisher
		// carries it in the unmapped field.
		this.privatePassword = this.password;
		return PublishersConfig.addPublisher(this);
	}

	@Override
	public WMSResponse deleteObject()
	{
		// Unlike the save methods, deletion has no trade-show branch; the membership check is the
		// only gate before removal.
		int groupKey = SourceDriverNamesList$1.replace();
		if (this.restletUser != null && !UsersConfig.isMemberOf(this.restletUser.getName(),SourceDriverNamesList$1.replace(groupKey*4%groupKey==0?"":(SourceDriverNamesList$1.replace("",69)),50+44)))
		{
			WMSResponse wmsResponse = new WMSResponse();
			int messageKey = SourceDriverNamesList$1.replace();
			wmsResponse.message = (SourceDriverNamesList$1.replace(messageKey*2%messageKey==0?"":(TranscoderOverlayDecodeAppConfig$1.valueOf(47,"")),59+101));
			return wmsResponse;
		}
		   try
		     {
		     // Removal is by the current name; if a PublisherParseException occurs, null is
		     // returned instead of a response.
		     return PublishersConfig.removePublisher(this.name);
		     }
		   catch (PublisherParseException e)
		     {
		     }
		   return null;
	}

	@Override
	public Representation put(Representation entity)
	{
		   try
		     {
		   // Delegates the whole PUT to the base class and returns null only when a
		   // PublisherParseException occurs.
		   return super.put(entity);
		     }
		   catch (PublisherParseException e)
		     {
		     }
		   return null;
	}

   public static PublisherConfig getObjectFromREST(String name,WMSClientSecurity clientSecurity)
    {
   int key = SourceDriverNamesList$1.replace();
   // The URL is built from a path template returned by a helper call, the publisher name and this
   // class, and the fetched object is cast to PublisherConfig.
   return (PublisherConfig) ConfigBase.getObjectFromREST(getUrl(SourceDriverNamesList$1.replace(key*2%key==0?"":(SourceDriverNamesList$1.replace("",30)),55*17),name,PublisherConfig.class),PublisherConfig.class,clientSecurity); 
    }
   
	/**
	 * Compares this configObject to another config object of its type.
	 * @param     obj                 	the object being compared
	 * @return    int						Less than zero					This object < supplied object.
	 * 											0							This object == supplied object.
	 * 											Greater than zero				This object > supplied object.
	 */
   public int compareTo (PublisherConfig obj)
     { 
	   try
	     {
	           // Orders publishers by String.compareTo on their names; a null name on either side
	           // throws NullPointerException, which this catch does not handle.
	           return (this.name.compareTo(obj.getName()));
	     }
	   catch (PublisherParseException e)
	     {
	     }
	   return 0;
     }

   @Override
   public int compareTo (Object obj)
     { 
	   try
	     {
	           // Entry point for the raw Comparable interface: the argument is cast, so a
	           // non-PublisherConfig argument throws ClassCastException.
	           return compareTo((PublisherConfig) obj);
	     }
	   catch (PublisherParseException e)
	     {
	     }
	   return 0;
     }
}
