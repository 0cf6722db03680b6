package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the player adapters the encryption of a chunk. The base version returns the encryption of the
 * requested type that was stored with the chunk entry.
 */
public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * @param encryptionType encryption type (see IDvrEncryptionInfo.getEncryptionType())
	 * @param chunkIndex index of the chunk
	 * @param manifestEntry manifest entry of the chunk
	 * @param context HTTP streamer context of the request
	 * @param streamStore store holding the chunk
	 * @return the encryption info or null
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext context, IDvrStreamStore streamStore)
	{
		// Only chunk entries carry encryptions; any other entry, including null, yields null.
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry) manifestEntry).getEncryptions();
		// An empty holder returns null without being asked for the type.
		if (encryptions == null || encryptions.isEmpty())
			return null;

		return encryptions.getEncryption(encryptionType);
	}
}
