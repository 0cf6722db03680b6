/*
 * Declares callbacks on a media reader's life: created, initialized, opened, metadata extracted
 * and closed. Every callback after creation also gets the stream.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderActionNotify
{
	public abstract void onMediaReaderCreate(IMediaReader mediaReader);

	public abstract void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);

	public abstract void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);

	public abstract void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);

	public abstract void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
