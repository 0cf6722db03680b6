/*
 * Holds a stream name and a lock object; setLock lets callers swap in a lock shared with other
 * code.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode
{
	private String name = null;
	private Object lock = new Object();

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public void setLock(Object obj)
	{
		lock = obj;
	}

	public Object getLock()
	{
		return lock;
	}
}
