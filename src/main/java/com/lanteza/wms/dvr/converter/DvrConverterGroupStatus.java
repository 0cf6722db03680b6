/*
 * Holds the status of one converter group: its id, state, error code, accumulated error strings
 * and one DvrConverterStatus entry per conversion in the group. The public fields are serialized
 * to JSON through Jackson and to XML through XStream, using the key names in the annotations. The
 * reference to the owning group is set separately through setDvrConverterGroup and is left out of
 * XML output. Defaults are state STOPPED, code NONE and empty lists.
 */
package com.lanteza.wms.dvr.converter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.dvr.converter.IDvrConverter.DVRCONVERTER_STATE;
import com.lanteza.wms.dvr.converter.IDvrConverter.DVRCONVERTER_STATUS_CODE;

import java.util.ArrayList;
import java.util.List;

public class DvrConverterGroupStatus implements IDvrConverterGroupStatus
{
	/**
	 * Excluded from XStream output; it links the status back to the group that owns it and stays
	 * null until setDvrConverterGroup is called.
	 */
	@XStreamOmitField
	private IDvrConverterGroup				converterGroup	= null;

	@JsonProperty("id")
	@XStreamAlias("Id")
	public int								id				= 0;

	@JsonProperty("state")
	@XStreamAlias("State")
	public DVRCONVERTER_STATE				state			= DVRCONVERTER_STATE.STOPPED;

	@JsonProperty("errorCode")
	@XStreamAlias("ErrorCode")
	public DVRCONVERTER_STATUS_CODE			errorCode		= DVRCONVERTER_STATUS_CODE.NONE;

	@JsonProperty("errorStrings")
	@XStreamAlias("ErrorStrings")
	public List<String>						errorStrings	= new ArrayList<String>();

	/**
	 * XStreamImplicit writes each entry as its own ConversionStatus element with no wrapping list
	 * element; in JSON the key is conversionStatusList.
	 */
	@JsonProperty("conversionStatusList")
	@XStreamAlias("ConversionStatusList")
	@XStreamImplicit(itemFieldName = "ConversionStatus")
	public List<DvrConverterStatus>			renditionStatusList	= new ArrayList<DvrConverterStatus>();

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public void setId(int id)
	{
		this.id = id;
	}

	@Override
	public DVRCONVERTER_STATE getState()
	{
		return state;
	}

	@Override
	public void setState(DVRCONVERTER_STATE state)
	{
		this.state = state;
	}

	@Override
	public DVRCONVERTER_STATUS_CODE getErrorCode()
	{
		return errorCode;
	}

	@Override
	public void setErrorCode(DVRCONVERTER_STATUS_CODE errorCode)
	{
		this.errorCode = errorCode;
	}

	@Override
	public List<String> getErrorStrings()
	{
		// Returns the live list, so changes made by the caller alter this status.
		return this.errorStrings;
	}

	@Override
	public void setErrorStrings(List<String> errorStrings)
	{
		// Appends instead of replacing: with ["a"] held and ["b","c"] passed, the list becomes
		// ["a","b","c"]; a null argument makes addAll throw NullPointerException.
		this.errorStrings.addAll(errorStrings);
	}

	@Override
	public void addErrorString(String errorString)
	{
		this.errorStrings.add(errorString);
	}

	@Override
	public List<DvrConverterStatus> getRenditionStatusList()
	{
		return renditionStatusList;
	}

	@Override
	public void setRenditionStatusList(List<DvrConverterStatus> conversionStatusList)
	{
		// Keeps the caller's list by reference, so later changes to that list show here, and a
		// null argument is stored as null.
		this.renditionStatusList = conversionStatusList;
	}

	@Override
	public void setDvrConverterGroup(IDvrConverterGroup converterGroup)
	{
		this.converterGroup = converterGroup;
	}

	@Override
	public IDvrConverterGroup getDvrConverterGroup()
	{
		return this.converterGroup;
	}

}
