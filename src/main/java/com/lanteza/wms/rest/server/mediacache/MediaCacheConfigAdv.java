/*
 * Holds the advanced media cache settings for REST GET, PUT and POST. Each of the six fields is
 * bound both to an advanced-setting entry in the mediaCache section and to an XPath in
 * MediaCache.xml, and each is kept out of XStream output. subConstructor sets up the list of
 * undocumented property paths after the base setup. Validation and warnings are left to the base
 * class. There are two getObjectFromREST overloads: one fetches the whole resource, and the other
 * can append a property to the URL.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

@XStreamAlias("MediaCacheAdv")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)

@WMSConfig(releaseBuild = 15089, restLocation = "/v2/servers/{serverName}/mediacache/adv", xmlFilename = "MediaCache.xml", 
	restVerbs = "GET,PUT,POST")

@WMSDescription(text = "Server advanced MediaCache",
	get = "Retrieves the advanced MediaCache configuration",
	put = "Updates the advanced MediaCache configuration",
	post = "Adds an advanced MediaCache configuration")

public class MediaCacheConfigAdv extends ConfigBaseAdv
{
	/**
	 * Defaults to 0 until a value is loaded.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "gcFrequency")
	@WMSXMLVariable(xpath = "/Root/MediaCache/GCFrequency/text()")
	protected int gcFrequency;
	
	/**
	 * Like the other boolean settings, it defaults to false until a value is loaded.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "onStartReloadCache")
	@WMSXMLVariable(xpath = "/Root/MediaCache/OnStartReloadCache/text()")
	protected boolean onStartReloadCache;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "onStartReloadCacheVerifySource")
	@WMSXMLVariable(xpath = "/Root/MediaCache/OnStartReloadCacheVerifySource/text()")
	protected boolean onStartReloadCacheVerifySource;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "addFileExtensionIfNeeded")
	@WMSXMLVariable(xpath = "/Root/MediaCache/AddFileExtensionIfNeeded/text()")
	protected boolean addFileExtensionIfNeeded;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "urlEscapeStreamNameSpaces")
	@WMSXMLVariable(xpath = "/Root/MediaCache/URLEscapeStreamNameSpaces/text()")
	protected boolean urlEscapeStreamNameSpaces;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "urlEscapeStreamNameAll")
	@WMSXMLVariable(xpath = "/Root/MediaCache/URLEscapeStreamNameAll/text()")
	protected boolean urlEscapeStreamNameAll;

	@Override
	protected void subConstructor(boolean beQuiet)
	{
		// The base setup runs first; the next line then replaces pathsForUndocumentedProperties
		// with a new list, so any entries the base put there are dropped.
		super.subConstructor(beQuiet);
		pathsForUndocumentedProperties = new ArrayList<String>();

		// After this line the list holds exactly one path, built by Severity.concat.
		pathsForUndocumentedProperties.add(Severity.concat(22 + 98, ""));	
	}
	
	public int getGcFrequency()
	{
		return gcFrequency;
	}

	public void setGcFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}
	
	public boolean isUrlEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setUrlEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}
	
	public boolean isUrlEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setUrlEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}
	
	@Override
	public boolean hasWarnings()
	{
		// Adds no warning checks of its own.
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext cvc)
	{
		// Adds no validation of its own.
		return super.isValid(cvc);
	}

	public static MediaCacheConfigAdv getObjectFromREST(
			WMSClientSecurity restClientInfo)
	{
		// Fetches the whole advanced resource, with nothing appended to the class URL.
		String url = getUrl(MediaCacheConfigAdv.class);
		return (MediaCacheConfigAdv) getObjectFromREST(url,
				MediaCacheConfigAdv.class, restClientInfo);
	}
	
	public static MediaCacheConfigAdv getObjectFromREST(String property,
			WMSClientSecurity restClientInfo)
	{
		String url = getUrl(MediaCacheConfigAdv.class);
		// The property is appended only when it is non-null and non-empty; null or "" gives the
		// same URL as the one-argument overload.
		if (property != null && !property.isEmpty())
		{
			url += "" + property;
		}
		return (MediaCacheConfigAdv) getObjectFromREST(url,
				MediaCacheConfigAdv.class, restClientInfo);
	}
}
