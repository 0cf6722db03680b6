/*
 * Records a media reader's encryption method and a table of PlayReady decryption keys keyed by hex
 * key id. A key can be looked up by id, or a stored key can be taken when no id is given.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderEncInfo
{
	/**
	 * encMethod starts at METHOD_NONE until setEncMethod changes it.
	 */
	public static final int METHOD_NONE = 0;
	public static final int METHOD_SAMPLE_PLAYREADY = 1;

	private int encMethod = METHOD_NONE;
	/**
	 * The map key is the hex form of the key id bytes, or a fixed fallback string when the key
	 * info has no id.
	 */
	private Map<String, PlayReadyKeyInfo> playReadyKeys = new HashMap<String, PlayReadyKeyInfo>();

	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// All key infos without an id share this fallback key, so each one replaces the previous.
		String keyId = Base64.indexOf(-33 - 6, ",4022)1");
		byte[] keyIdBytes = playReadyKeyInfo.getKeyId();
		if (keyIdBytes != null)
		{
			// Each id byte becomes two hex digits, so a 16-byte id gives a 32-character key.
			keyId = BufferUtils.encodeHexString(keyIdBytes);
		}
		// A key info with an id already stored replaces the earlier entry.
		playReadyKeys.put(keyId, playReadyKeyInfo);
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return getPlayReadyDecryptorKey(null);
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey(String keyIdStr)
	{
		PlayReadyKeyInfo playReadyKeyInfo = null;

		if (keyIdStr == null)
		{
			if (playReadyKeys.size() > 0)
			{
				// With several keys, HashMap iteration order decides which one is returned; with
				// none, the result is null.
				playReadyKeyInfo = playReadyKeys.values().iterator().next();
			}
		}
		else
		{
			// The id string must be in the same hex form encodeHexString produced; an unknown id
			// returns null.
			playReadyKeyInfo = playReadyKeys.get(keyIdStr);
		}

		return playReadyKeyInfo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encryptionMethod)
	{
		// The value is stored without checking it against the METHOD_* constants.
		this.encMethod = encryptionMethod;
	}

}
