package com.lanteza.wms.httpstreamer.model;

/**
 * Creates the protocol's session object for a new HTTP streaming viewer.
 */
public interface IHTTPSessionFactory
{
	/**
	 * Return a new object per call, because HTTPStreamerSessions tells sessions apart by identity.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance();
}
