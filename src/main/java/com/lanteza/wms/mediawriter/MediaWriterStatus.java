package com.lanteza.wms.mediawriter;

// Outcome of a media write: success, or the exception that stopped it.
public class MediaWriterStatus
{
	/**
	 * A null exception means the write succeeded; isSuccess relies on that.
	 */
	private Exception exception = null;

	public MediaWriterStatus()
	{
	}

	public MediaWriterStatus(Exception exception)
	{
		this.exception = exception;
	}

	public boolean isSuccess()
	{
		return exception == null;
	}

	public Exception getException()
	{
		return exception;
	}
}
