/*
 * Status of one group conversion: an id, an overall state and error code, collected error strings,
 * one DvrConverterStatus per rendition, and a link back to the group it describes.
 */
package com.lanteza.wms.dvr.converter;

import com.lanteza.wms.dvr.converter.IDvrConverter.DVRCONVERTER_STATE;
import com.lanteza.wms.dvr.converter.IDvrConverter.DVRCONVERTER_STATUS_CODE;

import java.util.List;

/**
 * Status of a group conversion.
 */
public interface IDvrConverterGroupStatus
{
	public int getId();

	public void setId(int id);

	public DVRCONVERTER_STATE getState();

	public void setState(DVRCONVERTER_STATE state);

	public DVRCONVERTER_STATUS_CODE getErrorCode();

	public void setErrorCode(DVRCONVERTER_STATUS_CODE errorCode);

	public List<String> getErrorStrings();

	public void setErrorStrings(List<String> errorStrings);

	public void addErrorString(String errorString);

	/**
	 * One entry for each rendition store converted by the group.
	 */
	public List<DvrConverterStatus> getRenditionStatusList();

	public void setRenditionStatusList(List<DvrConverterStatus> renditionStatusList);

	public IDvrConverterGroup getDvrConverterGroup();

	public void setDvrConverterGroup(IDvrConverterGroup converterGroup);
}
