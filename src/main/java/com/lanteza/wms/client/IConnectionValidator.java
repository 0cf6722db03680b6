package com.lanteza.wms.client;

/**
 * Decides whether a ConnectionCounter may take one more connection.
 */
public interface IConnectionValidator
{
	/**
	 * Returns true to let the counter accept the connection.
	 */
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] connectionFlag);
}
