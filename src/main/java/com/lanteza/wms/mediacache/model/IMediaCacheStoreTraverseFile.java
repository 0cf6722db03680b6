/*
 * Visitor callback that is given a File while a cache store is walked.
 */
package com.lanteza.wms.mediacache.model;

import java.io.File;

public interface IMediaCacheStoreTraverseFile
{
	public void onFile(File file);
}
