package com.lanteza.wms.webapp;

import com.lanteza.wms.rest.AdvancedSetting;
import com.lanteza.wms.rest.ConfigBaseAdv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the advanced-settings models. The advanced settings of a config are shown as one table
 * per section (advancedTables, keyed by section name); settings the config does not document go
 * to the "Custom" table. advSection limits the model to one section ("*" for all).
 */
public class ModelBaseAdv extends ModelBase
{
	public static final String CUSTOM_SECTION = "Custom";

	protected String advSection = "*";
	protected Map<String, List<AdvancedSetting>> advancedTables = new LinkedHashMap<String, List<AdvancedSetting>>();

	public ModelBaseAdv()
	{
	}

	public String getAdvSection()
	{
		return advSection;
	}

	public void setAdvSection(String advSection)
	{
		this.advSection = advSection;
	}

	public Map<String, List<AdvancedSetting>> getAdvancedTables()
	{
		return advancedTables;
	}

	public void setAdvancedTables(Map<String, List<AdvancedSetting>> advancedTables)
	{
		this.advancedTables = advancedTables;
	}

	protected boolean useSection(String sectionName)
	{
		// Null, empty or "*" selects every section. Otherwise names compare case-insensitively, so
		// "rtp" selects "RTP".
		return advSection == null || advSection.isEmpty() || advSection.equals("*") || advSection.equalsIgnoreCase(sectionName);
	}

	/**
	 * Fills advancedTables from the config's advanced settings: documented settings under their
	 * section, undocumented ones under "Custom". Boolean settings also get their checkbox state.
	 */
	protected void loadAdvancedData(ConfigBaseAdv config)
	{
		if (config == null || config.advancedSettingsList == null)
			return;

		for (AdvancedSetting setting : config.advancedSettingsList)
		{
			// Every undocumented setting lands in "Custom", whatever its own section. A documented
			// setting without a section name is skipped.
			String table = setting.documented ? setting.sectionName : CUSTOM_SECTION;
			if (table == null || !useSection(table))
				continue;
			if ("Boolean".equalsIgnoreCase(setting.type))
				setting.uiBooleanValue = Boolean.parseBoolean(setting.value);
			List<AdvancedSetting> rows = advancedTables.get(table);
			if (rows == null)
			{
				rows = new ArrayList<AdvancedSetting>();
				// The LinkedHashMap keeps the tables in the order their first setting appears.
				advancedTables.put(table, rows);
			}
			rows.add(setting);
		}
	}

	/**
	 * Writes the edited tables back into the config: removed rows are disabled (documented) or
	 * dropped (custom); other rows update the setting of the same section and name, and custom
	 * rows the config does not have yet are added.
	 */
	protected void commitUIDataAdv(ConfigBaseAdv config)
	{
		if (config == null || advancedTables == null)
			return;

		for (Map.Entry<String, List<AdvancedSetting>> table : advancedTables.entrySet())
		{
			if (table.getValue() == null)
				continue;
			for (AdvancedSetting setting : table.getValue())
			{
				if (setting == null || setting.name == null || setting.name.trim().isEmpty())
					continue;
				// A posted row can arrive without a section name. The table key fills it in, which
				// is "Custom" for custom rows.
				if (setting.sectionName == null)
					setting.sectionName = table.getKey();

				if (setting.isRemoved())
				{
					if (setting.documented)
						config.disable(setting.sectionName, setting.name);
					else
						config.removeAdvSetting(setting.sectionName, setting.name);
					continue;
				}

				if ("Boolean".equalsIgnoreCase(setting.type))
					setting.value = Boolean.toString(setting.uiBooleanValue);

				// A documented setting the config does not hold is never added; only custom rows
				// are.
				if (!config.update(setting) && !setting.documented)
				{
					// The section path is preferred over the section name when adding.
					String sectionPath = setting.section != null ? setting.section : setting.sectionName;
					config.add(sectionPath, setting.name, setting.value, setting.defaultValue, setting.type);
				}
			}
		}
	}

	public void removeAdvancedSetting(String table, String name)
	{
		List<AdvancedSetting> rows = advancedTables.get(table);
		if (rows == null)
			return;
		Iterator<AdvancedSetting> iter = rows.iterator();
		while (iter.hasNext())
		{
			AdvancedSetting setting = iter.next();
			// name must not be null. Rows whose own name is null never match.
			if (name.equals(setting.name))
				iter.remove();
		}
	}

	public void removeAdvancedTable(String table)
	{
		advancedTables.remove(table);
	}

	/**
	 * Drops the tables left without rows.
	 */
	public void pruneTables()
	{
		Iterator<Map.Entry<String, List<AdvancedSetting>>> iter = advancedTables.entrySet().iterator();
		while (iter.hasNext())
		{
			List<AdvancedSetting> rows = iter.next().getValue();
			if (rows == null || rows.isEmpty())
				iter.remove();
		}
	}

	@Override
	public void setFieldsToSave()
	{
		// Replaces the list, so a save writes and validates only the tables.
		saveFieldList = new ArrayList<String>();
		saveFieldList.add("advancedTables");
	}
}
