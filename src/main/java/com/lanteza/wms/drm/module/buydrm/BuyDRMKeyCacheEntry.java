/*
 * Holds one cached key lookup: PlayReady key info with its content id, media id and adaptive
 * group, plus the time of last use. BuyDRMKeyCache reads and writes timecode directly when serving
 * hits and when trimming.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheEntry
{
	/**
	 * Milliseconds since the epoch; -1 until set. The cache sets it at creation and updates it on
	 * each hit.
	 */
	protected long timecode = -1;
	protected BuyDRMStreamNameMapMatch match = null;
	protected PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId = null;
	protected String adaptiveGroup = null;

	public long getTimecode() 
	{
		return timecode;
	}

	public void setTimecode(long timecode) 
	{
		this.timecode = timecode;
	}

	public BuyDRMStreamNameMapMatch getMatch() 
	{
		return match;
	}

	public void setMatch(BuyDRMStreamNameMapMatch match) 
	{
		this.match = match;
	}

	public PlayReadyKeyInfo getKeyInfo() 
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo) 
	{
		this.keyInfo = keyInfo;
	}

	public String getContentId() 
	{
		return contentId;
	}

	public void setContentId(String contentId) 
	{
		this.contentId = contentId;
	}

	public String getMediaId() 
	{
		return mediaId;
	}

	public void setMediaId(String mediaId) 
	{
		this.mediaId = mediaId;
	}

	public String getAdaptiveGroup() 
	{
		return adaptiveGroup;
	}

	public void setAdaptiveGroup(String adaptiveGroup) 
	{
		this.adaptiveGroup = adaptiveGroup;
	}
}
