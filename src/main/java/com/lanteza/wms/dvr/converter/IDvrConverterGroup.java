package com.lanteza.wms.dvr.converter;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.Map;

/**
 * Conversions of several stores (the renditions of a multi-bitrate stream) run as one group.
 */
public interface IDvrConverterGroup
{
	/**
	 * id is what getId() returns; the map holds one converter per store of the group.
	 */
	public void init(int id, String streamContext, Map<String, IDvrConverter> converters, IApplicationInstance appInstance);

	public int getId();

	public DvrConverterGroupStatus getStatus();

	public boolean isExpired(boolean onlyIfAllHaveStopped);
}
