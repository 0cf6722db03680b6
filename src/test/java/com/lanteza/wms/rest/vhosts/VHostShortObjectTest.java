/*
 * Checks VHostShortObject.equals: entries with the same name, address, port and URI are equal even
 * when the fourth argument differs. Null and a plain ShortObject with the same name and URI are
 * not equal.
 */
package com.lanteza.wms.rest.vhosts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rest.ShortObject;

import org.junit.Test;

public class VHostShortObjectTest
{
	@Test
	public void equalsIsFalseForNullAndForAnEntryOfAnotherKind()
	{
		VHostShortObject vhost = new VHostShortObject("_defaultVHost_", "127.0.0.1", 1935, "false", "/v2/servers/_defaultServer_/vhosts/_defaultVHost_");

		assertTrue(vhost.equals(new VHostShortObject("_defaultVHost_", "127.0.0.1", 1935, "true", "/v2/servers/_defaultServer_/vhosts/_defaultVHost_")));
		assertFalse(vhost.equals(null));
		assertFalse(vhost.equals(new ShortObject("_defaultVHost_", "/v2/servers/_defaultServer_/vhosts/_defaultVHost_")));
	}
}
