package com.lanteza.wms.webapp.application.streamtargets;

import com.lanteza.wms.rest.AdvancedSetting;
import com.lanteza.wms.webapp.ModelBaseAdv;

import java.util.ArrayList;
import java.util.List;

/**
 * The advanced tab of a stream target: its custom options, shown as the "Custom" table. The rows
 * are the stream target model's own custom list, which that model saves.
 */
public class StreamTargetModelAdv extends ModelBaseAdv
{
	/**
	 * Starts with an empty custom list; getCustomList returns that list.
	 */
	public StreamTargetModelAdv()
	{
		this(new ArrayList<AdvancedSetting>());
	}

	/**
	 * The given list is what the Custom table reads and edits.
	 */
	public StreamTargetModelAdv(List<AdvancedSetting> customList)
	{
		advancedTables.put(CUSTOM_SECTION, customList);
	}

	public List<AdvancedSetting> getCustomList()
	{
		return advancedTables.get(CUSTOM_SECTION);
	}
}
