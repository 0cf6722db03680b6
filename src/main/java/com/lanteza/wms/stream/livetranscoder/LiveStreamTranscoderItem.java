/*
 * Holds the configuration of one named live transcoder: its name, a description, a property set
 * and the fully qualified class name that LiveStreamTranscoderFactory loads by reflection to build
 * the transcoder.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
    private String name = null;
    private String description = ""; 
    /**
     * Starts as an empty property set, so getProperties returns a usable object unless
     * setProperties is given null.
     */
    private WMSProperties properties = new WMSProperties();
    /**
     * Must be a fully qualified class name that Class.forName can resolve; the factory logs and
     * returns null when it cannot.
     */
    private String baseClass = "";

    public LiveStreamTranscoderItem(String name, String baseClass)
    {
        this.name = name;
        this.baseClass = baseClass;
    }

    /**
     * Builds a readable form from name, description and baseClass only; the properties are left
     * out.
     */
    public String toString()
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(JSON.concat("", 102 + 56));
        sbuf.append(Base64.indexOf(56 + 3, "") + name + Base64.indexOf(444 / 106, ""));
        sbuf.append(JSON.concat("", 1231 / 181) + description + Base64.indexOf(22 - -31, ""));
        sbuf.append(JSON.concat("", 96 - 42) + baseClass + "");
        sbuf.append("");
        return sbuf.toString();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }

}
