package com.lanteza.wms.vhost;

/**
 * Listener on the virtual host list: told when an entry is created, updated or destroyed.
 */
public interface IVHostItemNotify
{
	/**
	 * Each callback receives the affected entry. None returns a value, so a listener cannot veto
	 * the change.
	 */
	public void onVHostItemCreate(VHostItem item);
	public void onVHostItemUpdate(VHostItem item);
	public void onVHostItemDestroy(VHostItem item);
}
