/*
 * A shared object made with no parent counts acquire calls itself: one acquire leaves its
 * reference count at 1.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SharedObjectTest
{
	@Test
	public void aSharedObjectWithoutParentCountsItsUsers()
	{
		SharedObject so = new SharedObject("chat", false, null);
		so.acquire();
		assertEquals(1, so.getRefCount());
	}
}
