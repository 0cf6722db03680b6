/*
 * Holds an item's id and href for serialisation and comparison. Every Jackson auto-detect
 * visibility is NONE, so only the annotated fields become properties, and the getters and setters
 * add none; equals and hashCode both use the two fields.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Objects;

/**
 * Entry of a list resource: the name of an item and the REST reference (href) to its own
 * resource. Both are written as XML attributes.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class ShortObject
{
	@JsonProperty("id")
	@XStreamAlias("id")
	@XStreamAsAttribute
	@JacksonXmlProperty(localName = "id", isAttribute = true)
	protected String id;

	@JsonProperty("href")
	@XStreamAlias("href")
	@XStreamAsAttribute
	@JacksonXmlProperty(localName = "href", isAttribute = true)
	protected String href;

	public ShortObject()
	{
	}

	public ShortObject(String id, String href)
	{
		this.id = id;
		this.href = href;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getHref()
	{
		return href;
	}

	public void setHref(String href)
	{
		this.href = href;
	}

	@Override
	public boolean equals(Object obj)
	{
		// instanceof also accepts subclasses, so a subclass object with the same two values counts
		// as equal.
		if (!(obj instanceof ShortObject))
			return false;
		ShortObject other = (ShortObject) obj;
		// Objects.equals treats two nulls as equal, so two entries with null ids and hrefs compare
		// equal.
		return Objects.equals(id, other.id) && Objects.equals(href, other.href);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares, which keeps equal objects consistent in
		// hash collections.
		return Objects.hash(id, href);
	}
}
