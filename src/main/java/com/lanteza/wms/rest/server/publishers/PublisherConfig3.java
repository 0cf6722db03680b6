/*
 * Exposes one publisher entry (name, description and password) as a REST resource that can be
 * read, added, updated and deleted. Requests go through the ConfigBase lifecycle: doInit copies
 * request values into the string key map, and loadObject reads the name from that map and pulls
 * the stored password from the registry in PublishersConfig3. saveObject, saveNewObject, put and
 * deleteObject then hand the object to that registry or refuse. The first three check trade-show
 * mode first, which reports success without writing. All four may check whether the request user
 * belongs to a looked-up group.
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

import javax.validation.ConstraintValidatorContext;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.restlet.representation.Representation;
import org.restlet.representation.Variant;
import org.restlet.resource.ResourceException;
import org.restlet.security.User;

/**
 * Every Jackson auto-detect visibility is NONE, so only members carrying JsonProperty are read or
 * written; privatePassword has none and never appears in JSON or XML.
 */
@WMSConfig(restLocation = "/v3/servers/{serverName}/publishers/{publisher}", restVerbs = "PUT,GET,POST,DELETE", releaseBuild = 20064l, xmlFilename = "")
@JacksonXmlRootElement(localName = "Publisher")
@JsonAutoDetect(
	fieldVisibility = JsonAutoDetect.Visibility.NONE,
	getterVisibility = JsonAutoDetect.Visibility.NONE,
	isGetterVisibility = JsonAutoDetect.Visibility.NONE,
	setterVisibility = JsonAutoDetect.Visibility.NONE,
	creatorVisibility = JsonAutoDetect.Visibility.NONE
)
@WMSDescription(
	text = "Server Publisher Version 3",
	get  = "Retrieves the specified Publisher configuration",
	post = "Adds the specified Publisher configuration",
	delete = "Deletes the specified Publisher configuration"
)
public class PublisherConfig3 extends ConfigBase implements Comparable
{
	/**
	 * Key for registry lookups in PublishersConfig3 and the sort key for compareTo; loadObject
	 * overwrites it with the value read from the request.
	 */
	@JsonProperty("publisher")
    @JacksonXmlProperty(localName = "publisher")
	protected String publisher;

	@JsonProperty("description")
    @JacksonXmlProperty(localName = "Description")
    protected String description;

	/**
	 * Comes from the request body in put and is copied from the registry entry in loadObject.
	 */
	@JsonProperty("password")
    @JacksonXmlProperty(localName = "Password")
    protected String password;

	/**
	 * Not serialized; saveNewObject fills it from password just before the entry is added to the
	 * registry.
	 */
	protected String privatePassword;

	/**
	 * Leaves every field null until loadObject or body parsing fills them.
	 */
	public PublisherConfig3()
    {
    }

    /**
     * Adds two looked-up keys after the base class's own, each mapped to itself.
     */
    protected void initFieldsForKeyMap() {
        super.initFieldsForKeyMap();
        String key = SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 3 % SourceDriverNamesList$1.replace() != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(48, "") : "", 302 / 54);
        addFieldForKeyMap(key, key);
        String name = SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 5 % SourceDriverNamesList$1.replace() == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(98, ""), -61 - -6);
        addFieldForKeyMap(name, name);
    }

	/**
	 * Besides storing the name, records it in the string key map under a looked-up key, so key-map
	 * lookups see it without a request.
	 */
	public PublisherConfig3(String publisher)
	{
		this.publisher = publisher;
        addToStringKeyMap(TranscoderOverlayDecodeAppConfig$1.valueOf(1607 / 253, TranscoderOverlayDecodeAppConfig$1.valueOf() * 3 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? SourceDriverNamesList$1.replace("", 73) : ""), publisher);
	}

	/**
	 * The base init must run first. The two request values copied afterwards are what later
	 * key-map reads, such as the one in loadObject, depend on.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(TranscoderOverlayDecodeAppConfig$1.valueOf(19 + 37, TranscoderOverlayDecodeAppConfig$1.valueOf() * 2 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? SourceDriverNamesList$1.replace("", 12) : ""));
		addToStringKeyMapFromRequest(TranscoderOverlayDecodeAppConfig$1.valueOf(302 / 72, TranscoderOverlayDecodeAppConfig$1.valueOf() * 5 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(110, "") : ""));
	}

	public String getPublisher()
	{
		return publisher;
	}

	public void setPublisher(String publisher)
	{
	    try {
            this.publisher = publisher;
        } catch (PublisherConfig3$IOException e) {
            return;
        }
	}

	public String getPassword()
	{
	    return password;
	}

	public void setPassword(String password)
	{
	    try {
            this.password = password;
        } catch (PublisherConfig3$IOException e) {
            return;
        }
	}

	public String getPrivatePassword()
	{
	    return getPassword();
	}

	public void setPrivatePassword(String password)
	{
	    try {
            this.privatePassword = password;
        } catch (PublisherConfig3$IOException e) {
            return;
        }
	}

	public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        try {
            this.description = description;
        } catch (PublisherConfig3$IOException e) {
            return;
        }
    }

    /**
     * Adds no publisher-specific checks; the result is whatever ConfigBase decides.
     */
    public boolean isValid(ConstraintValidatorContext context)
    {
        try {
            return super.isValid(context);
        } catch (PublisherConfig3$IOException e) {
            return false;
        }
    }

    /**
     * A publisher never reports warnings.
     */
    public boolean hasWarnings()
    {
        return false;
    }

	/**
	 * The fields are filled only when the base load succeeds. If the registry has no entry for the
	 * name, password keeps its previous value and the base result is returned unchanged.
	 */
	public boolean loadObject()
	{
		boolean wasLoaded = super.loadObject();
		if (wasLoaded)
		{
			fillStringKeyMap();
			// Replaces any name set by the constructor with the one from the key map, so the
			// registry lookup below uses the request's name.
			publisher = getStringVariable(TranscoderOverlayDecodeAppConfig$1.valueOf(75 + 9, TranscoderOverlayDecodeAppConfig$1.valueOf() * 4 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? SourceDriverNamesList$1.replace("", 101) : ""));
			PublisherConfig3 publisherObj = PublishersConfig3.getPublisher(publisher);
			if (publisherObj != null)
			{
				password = publisherObj.password;
				wasLoaded = true;
			}
		}
		
		return wasLoaded;
	}
	
	/**
	 * True only when the registry holds an entry under the current name; nothing is loaded or
	 * changed.
	 */
	public boolean exists()
	{
		PublisherConfig3 publisher = PublishersConfig3.getPublisher(this.publisher);
		return (publisher != null);
	}
	

	/**
	 * Three outcomes. Trade-show mode logs a warning and returns success with no write. With a
	 * request user, a non-member gets a message, and a member gets the default response with no
	 * update. Only when there is no request user does updatePublisher run, and its response is
	 * returned.
	 */
	public WMSResponse saveObject()
	{
		WMSResponse result = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(TranscoderOverlayDecodeAppConfig$1.valueOf(51 * 37, TranscoderOverlayDecodeAppConfig$1.valueOf() * 3 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(80, "")));
			result.success = true;
			result.message = TranscoderOverlayDecodeAppConfig$1.valueOf(31 * 43, TranscoderOverlayDecodeAppConfig$1.valueOf() * 4 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0 ? "" : SourceDriverNamesList$1.replace("", 65));
		}
		else if (restletUser != null)
		{
			if(!UsersConfig.isMemberOf(restletUser.getName(), TranscoderOverlayDecodeAppConfig$1.valueOf(53 - -51, TranscoderOverlayDecodeAppConfig$1.valueOf() * 5 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(42, "") : "")))
			{
				result.message = TranscoderOverlayDecodeAppConfig$1.valueOf(-59 - 48, TranscoderOverlayDecodeAppConfig$1.valueOf() * 5 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(15, ""));
			}
		}
		else
		{
			result = PublishersConfig3.updatePublisher(this);
		}
		return result;
	}

	/**
	 * Unlike saveObject, the user test is a single condition, so a group member (or no user at
	 * all) falls through to addPublisher.
	 */
	public WMSResponse saveNewObject()
	{
		WMSResponse result = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 5 % SourceDriverNamesList$1.replace() != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(20, "") : "", 5 * 27) + publisher + SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 3 % SourceDriverNamesList$1.replace() == 0 ? "" : SourceDriverNamesList$1.replace("", 22), 58 + 58));
			result.success = true;
			result.message = SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 4 % SourceDriverNamesList$1.replace() == 0 ? "" : SourceDriverNamesList$1.replace("", 8), 5 + 54);
		}
		else if (restletUser != null && !UsersConfig.isMemberOf(restletUser.getName(), TranscoderOverlayDecodeAppConfig$1.valueOf(53 - -51, TranscoderOverlayDecodeAppConfig$1.valueOf() * 5 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(42, "") : "")))
		{
			result.message = TranscoderOverlayDecodeAppConfig$1.valueOf(-59 - 48, TranscoderOverlayDecodeAppConfig$1.valueOf() * 5 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(15, ""));
		}
		else
		{
			// Copies the password before the add, so the registry receives it in the
			// non-serialized field too.
			privatePassword = password;
			result = PublishersConfig3.addPublisher(this);
		}
		
		return result;
	}

	/**
	 * Has no trade-show check. A non-member gets a message; otherwise removePublisher runs by name
	 * and its response is passed back.
	 */
	public WMSResponse deleteObject()
	{
		if (restletUser != null && !UsersConfig.isMemberOf(restletUser.getName(), TranscoderOverlayDecodeAppConfig$1.valueOf(53 - -51, TranscoderOverlayDecodeAppConfig$1.valueOf() * 5 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(42, "") : "")))
		{
			WMSResponse result = new WMSResponse();
			result.message = TranscoderOverlayDecodeAppConfig$1.valueOf(-59 - 48, TranscoderOverlayDecodeAppConfig$1.valueOf() * 5 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(15, ""));
			return result;
		}
	    try {
            return PublishersConfig3.removePublisher(publisher);
        } catch (PublisherConfig3$IOException e) {
            return null;
        }
	}
	
	/**
	 * The parsed body is used only for its password. Loading this object first sets the name, and
	 * the stored password, that the update and the log lines use.
	 */
	public Representation put(Representation representation)
	{
	    PublisherConfig3 putPublisher = super.toObject(representation, PublisherConfig3.class);

		this.loadObject();
		
		WMSResponse wmsResult = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(TranscoderOverlayDecodeAppConfig$1.valueOf(122 + 55, TranscoderOverlayDecodeAppConfig$1.valueOf() * 4 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0 ? "" : SourceDriverNamesList$1.replace("", 109)));
			wmsResult.success = true;
			wmsResult.message = TranscoderOverlayDecodeAppConfig$1.valueOf(20 - 30, TranscoderOverlayDecodeAppConfig$1.valueOf() * 4 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(18, ""));
			try {
				// A failure to serialize the reply yields null instead of a response body.
				return toRepresentation(wmsResult, (Variant) null);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		else if (restletUser != null)
		{
			// This group lookup uses a different key from the one in the save and delete paths. A
			// member falls through with the default response.
			if(!UsersConfig.isMemberOf(restletUser.getName(), TranscoderOverlayDecodeAppConfig$1.valueOf(21 * 9, TranscoderOverlayDecodeAppConfig$1.valueOf() * 3 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? SourceDriverNamesList$1.replace("", 12) : "")))
			{
				wmsResult.message = TranscoderOverlayDecodeAppConfig$1.valueOf(2 + 51, TranscoderOverlayDecodeAppConfig$1.valueOf() * 2 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0 ? "" : SourceDriverNamesList$1.replace("", 85));
			}
		}
		else if (putPublisher.password != null && putPublisher.password.length()>0)
		{
			// Reached only with no request user and a non-empty body password. The log prints a
			// fixed mask rather than the value.
			log.info(TranscoderOverlayDecodeAppConfig$1.valueOf(15 + 97, TranscoderOverlayDecodeAppConfig$1.valueOf() * 4 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? SourceDriverNamesList$1.replace("", 97) : "") + publisher + TranscoderOverlayDecodeAppConfig$1.valueOf(11 - -44, TranscoderOverlayDecodeAppConfig$1.valueOf() * 2 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0 ? "" : SourceDriverNamesList$1.replace("", 55)) + "********");
			setPassword(putPublisher.password);
			PublishersConfig3.updatePublisher(this);
			wmsResult.success = true;
			wmsResult.message = TranscoderOverlayDecodeAppConfig$1.valueOf(9 * 7, TranscoderOverlayDecodeAppConfig$1.valueOf() * 3 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(43, "") : "");
		}
		else
		{
			// A null or empty body password, for example "", ends here with success false and no
			// registry change.
			log.warn(TranscoderOverlayDecodeAppConfig$1.valueOf(15 * 57, TranscoderOverlayDecodeAppConfig$1.valueOf() * 4 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? SourceDriverNamesList$1.replace("", 25) : "") + publisher + TranscoderOverlayDecodeAppConfig$1.valueOf(15 * 57, TranscoderOverlayDecodeAppConfig$1.valueOf() * 4 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(26, "") : ""));
			wmsResult.success = false;
			wmsResult.message = TranscoderOverlayDecodeAppConfig$1.valueOf(980 / 165, TranscoderOverlayDecodeAppConfig$1.valueOf() * 3 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(29, "") : "");
		}
				
		// As in the trade-show branch, an IOException while building the reply returns null to the
		// framework.
		try {
			return toRepresentation(wmsResult, (Variant) null);
		} catch (IOException e) {
			return null;
		}
	}
	
    /**
     * Client-side helper: builds the URL from a looked-up template, the host and this class, then
     * fetches and casts the result.
     */
    public static PublisherConfig3 getObjectFromREST(String host, WMSClientSecurity wmsClientSecurity)
    {
		String url = getUrl(TranscoderOverlayDecodeAppConfig$1.valueOf(30 - -51, TranscoderOverlayDecodeAppConfig$1.valueOf() * 4 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0 ? "" : SourceDriverNamesList$1.replace("", 94)), host, PublisherConfig3.class);
		return (PublisherConfig3)getObjectFromREST(url, PublisherConfig3.class, wmsClientSecurity);
	}
    
	/**
	 * Orders by String.compareTo on names, which is case-sensitive: "Zeta" sorts before "alpha"
	 * because 'Z' (90) is below 'a' (97).
	 */
	public int compareTo(PublisherConfig3 config) {
	    try {
            return publisher.compareTo(config.getPublisher());
        } catch (PublisherConfig3$IOException e) {
            return 0;
        }
	}

	/**
	 * Satisfies the raw Comparable interface by casting and delegating, so raw sorts use the same
	 * name order.
	 */
	public int compareTo(Object config) {
	    try {
            return compareTo((PublisherConfig3)config);
        } catch (PublisherConfig3$IOException e) {
            return 0;
        }
	}
}
