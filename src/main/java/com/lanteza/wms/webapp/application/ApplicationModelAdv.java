/*
 * Advanced-settings model for application pages. After the base class loads its settings tables,
 * it removes the tables and settings that do not apply to the app type. Live types drop VOD
 * caption and packetizer settings, VOD types drop live ones, and only origin types keep HTTP cache
 * origin settings.
 */
package com.lanteza.wms.webapp.application;

public class ApplicationModelAdv extends ApplicationModelBaseAdv 
{
	/**
	 * Placeholder identity, with section "main" and every advanced subsection ("*").
	 */
	public ApplicationModelAdv()
	{
		this("unknown", "unknown", "unknown", "main", "*");
	}

	public ApplicationModelAdv(String vhost, String appName, String appType, String section, String advSection)
	{
		super(vhost, appName, appType, section, advSection);
	}
	
	@Override
	public boolean loadUIData()
	{
		// The base load runs first, so the pruning below works on fully loaded tables. The base
		// result is returned unchanged.
		boolean retVal = super.loadUIData();
		
		// The prefix match means "liveedge" and "livehttporigin" are pruned like "live".
		if (appType.toLowerCase().startsWith("live"))
		{
			if (advancedTables.containsKey("TimedText"))
			{
				removeAdvancedSetting("TimedText", "captionLanguages");
				removeAdvancedSetting("TimedText", "cupertinoVODCaptionsUseWebVTT");

				removeAdvancedSetting("TimedText", "debugVODCaptionLanguageSelection");
				removeAdvancedSetting("TimedText", "debugVODCaptionProviderDetermination");
				removeAdvancedSetting("TimedText", "debugVODCaptionFileDetermination");
				removeAdvancedSetting("TimedText", "debugTTMLCaptionParser");
				removeAdvancedSetting("TimedText", "debugTTMLVODCaptionFileDetermination");
				removeAdvancedSetting("TimedText", "debug3GPPCaptionParser");
			}
			
			removeAdvancedSetting("cupertinostreamingpacketizer", "cupertinoEnableDataEventsVOD");
			removeAdvancedSetting("cupertinostreamingpacketizer", "cupertinoPacketizeAllStreamsAsTSVOD");

			// The DVR table is hidden only on the main page; the ndvr section uses its own model.
			if (section.equals("main"))
			{
				advancedTables.remove("DVR");
			}
			
		}		
		if (appType.toLowerCase().startsWith("vod"))
		{
			if (advancedTables.containsKey("TimedText"))
			{
				removeAdvancedSetting("TimedText", "closedCaptionLiveMaxDisplayTime");
				removeAdvancedSetting("TimedText", "ccIngestCEA608EnableField1");
				removeAdvancedSetting("TimedText", "ccIngestCEA608EnableField2");
				removeAdvancedSetting("TimedText", "ccIngestCEA608LogCaptions");
				removeAdvancedSetting("TimedText", "ccIngestCEA608VerboseLogging");
				removeAdvancedSetting("TimedText", "ccIngestCEA608MaxWarnMessages");
				removeAdvancedSetting("TimedText", "cupertinoLiveCaptionsUseWebVTT");
				removeAdvancedSetting("TimedText", "captionLiveIngestLanguages");
			}
			
			// VOD types drop these packetizer tables and recording settings entirely, not setting
			// by setting.
			removeAdvancedTable("cupertinostreamingpacketizer");
			removeAdvancedTable("smoothstreamingpacketizer");
			removeAdvancedTable("sanjosestreamingpacketizer");
			removeAdvancedTable("mpegdashstreamingpacketizer");
			removeAdvancedTable("LiveStreamRecord");
		}		
		
		// For example, "vodedge" contains no "origin", so it loses HTTPCacheOrigin, while
		// "vodhttporigin" keeps it.
		if (!appType.toLowerCase().contains("origin"))
		{
			if (advancedTables.containsKey("HTTPCacheOrigin"))
				removeAdvancedTable("HTTPCacheOrigin");
		}
		
		// Runs after every removal, so it sees the final state of the tables.
		pruneTables();
		
		return retVal;
	}
}
