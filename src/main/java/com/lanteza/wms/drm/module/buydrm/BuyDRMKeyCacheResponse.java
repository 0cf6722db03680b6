/*
 * Carries the outcome of BuyDRMKeyCache.lookupKey: a status code, status text, key info and the
 * resolved content id, media id and adaptive group. The status starts as STATUS_UNKNOWN and is
 * left there when no map file or alias string is available. In lookupKey, key info and the ids are
 * set only with STATUS_SUCCESS, so callers should check the status before using them.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse
{
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_NOMAPENTRY = 2;
	public static final int STATUS_KEYREQUESTFAILURE = 3;
	public static final int STATUS_ERROR = 5;
	
	/**
	 * Zero is STATUS_UNKNOWN.
	 */
	private int status = 0;
	private String statusStr = JSON.concat("", 88 - 79);
	private PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId = null;
	protected String adaptiveGroup = null;
	
	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}
	
	public String getStatusStr() 
	{
		return statusStr;
	}

	/**
	 * Failure paths in lookupKey put the reason here; on cache hits and successes the default text
	 * is left unchanged.
	 */
	public void setStatusStr(String statusStr) 
	{
		this.statusStr = statusStr;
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
