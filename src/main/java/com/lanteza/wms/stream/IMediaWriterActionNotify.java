/*
 * Notifies a listener when a stream's file write completes, and lets it add extra FLV metadata
 * entries.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	public abstract void onWriteComplete(IMediaStream stream, File file);

	public abstract void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata);
}
