/*
 * A REST result that Jackson (JSON and XML) and XStream build straight from its three public
 * fields; Jackson's auto-detection is switched off, so only the annotated fields are written.
 * Jackson leaves out a null message or null data, while success, a primitive, is always written.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Result of a REST save, delete or action: whether it succeeded, a message and optional data
 * (such as a captured image).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@JsonInclude(value = Include.NON_NULL)
@XStreamAlias("Response")
@JacksonXmlRootElement(localName = "Response")
public class WMSResponse
{
	/**
	 * Starts false, so a response stays a failure until code sets it true.
	 */
	@JsonProperty("success")
	@XStreamAlias("Success")
	@JacksonXmlProperty(localName = "Success")
	public boolean success = false;

	@JsonProperty("message")
	@XStreamAlias("Message")
	@JacksonXmlProperty(localName = "Message")
	public String message = null;

	/**
	 * Optional payload carried as text, such as a captured image; it stays null unless it is set.
	 */
	@JsonProperty("data")
	@XStreamAlias("Data")
	@JacksonXmlProperty(localName = "Data")
	public String data = null;

	public WMSResponse()
	{
	}

	/**
	 * Sets only the outcome; message and data stay null.
	 */
	public WMSResponse(boolean success)
	{
		this.success = success;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}
}
