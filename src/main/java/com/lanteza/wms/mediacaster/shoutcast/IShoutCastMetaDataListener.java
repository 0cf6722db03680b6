/*
 * Adds and removes IShoutCastMetaDataNotify listeners; removal returns a boolean result.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public abstract void addMetaDataListener(IShoutCastMetaDataNotify listener);

	public abstract boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
