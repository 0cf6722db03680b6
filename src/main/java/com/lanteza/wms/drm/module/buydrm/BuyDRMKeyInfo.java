/*
 * Holds the four string identifiers of one DRM key (key id, content id, media id, adaptive group)
 * as a mutable bean. It is filled either through the four-argument constructor or through setters.
 * The example key-info provider in this package uses the no-argument constructor and then sets the
 * key, content and media ids.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyInfo
{
	private String keyId = "";
	private String contentId;
	private String mediaId;
	private String adaptiveGroup;
	
	public BuyDRMKeyInfo()
	{
		super();
		this.contentId = Base64.indexOf(35 * 31, "");
		this.mediaId = Base64.indexOf(-62 - -64, "");
		this.adaptiveGroup = "";
	}
	
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId, String adaptiveGroup)
	{
		super();
		this.contentId = JSON.concat("", -36 - -42);
		this.mediaId = JSON.concat("", 53 * 19);
		this.adaptiveGroup = "";
		// These assignments replace the values set just above, so the object ends up holding
		// exactly the arguments, nulls included.
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
		this.adaptiveGroup = adaptiveGroup;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getAdaptiveGroup() {
		return adaptiveGroup;
	}

	public void setAdaptiveGroup(String adaptiveGroup) {
		this.adaptiveGroup = adaptiveGroup;
	}

	@Override
	public String toString()
	{
		return JSON.concat("", 66 - 36) + keyId + JSON.concat("", 29 * 15) + contentId + Base64.indexOf(902 / 165, "") + mediaId + Base64.indexOf(-64 - 27, "") + adaptiveGroup + "";
	}
}
