package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

/**
 * PlayReady protection header of a media file: the system ID and the header data (PlayReady object)
 * of its protection system box.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * @return the system ID as a GUID string (8-4-4-4-12 upper case hex digits), null if there is none
	 */
	public String getSystemIdAsString()
	{
		if (systemId == null)
			return null;

		String hex = BufferUtils.encodeHexString(systemId).toUpperCase();
		// A system ID that is not 16 bytes comes back as plain hex without dashes.
		if (hex.length() != 32)
			return hex;

		// The 32 hex digits are split 8-4-4-4-12, giving 36 characters.
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
