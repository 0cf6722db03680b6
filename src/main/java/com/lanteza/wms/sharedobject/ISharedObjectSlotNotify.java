package com.lanteza.wms.sharedobject;

/**
 * Listener on one shared object: told when one of its slots is set or deleted.
 */
public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot);
	public void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot);
}
