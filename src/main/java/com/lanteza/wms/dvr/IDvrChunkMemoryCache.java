package com.lanteza.wms.dvr;

/**
 * Memory cache of the chunks of one DVR stream store.
 */
public interface IDvrChunkMemoryCache
{
	/**
	 * Binds the cache to the one store whose chunks it holds.
	 */
	public void init(IDvrStreamStore streamStore);

	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk);

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry chunkEntry);
}
