/*
 * Checks how PushPublishContext picks the cloud storage providers out of a push publish profile's
 * key/value map, and how it lists profile names.
 */
package com.lanteza.wms.pushpublish.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PushPublishContextTest
{
	@Test
	public void cloudStorageProvidersOfAProfile()
	{
		PushPublishContext context = new PushPublishContext(null);
		HashMap<String, String> profile = new HashMap<String, String>();
		profile.put("baseclass", "some.Publisher");
		profile.put("CloudStorageProvider.Oracle", "some.OracleController");
		// Keys starting with "CloudStorageProvider." in any case map their lower-cased suffix to
		// the class, and a key with an empty suffix is skipped.
		profile.put("cloudstorageprovider.", "ignored");
		context.putProfileData("cmaf-cloud", profile);
		context.putProfileData("rtmp", new HashMap<String, String>());

		Map<String, String> providers = context.getProfileCloudStorageProviders("cmaf-cloud");
		assertEquals(1, providers.size());
		assertEquals("some.OracleController", providers.get("oracle"));
		// A profile with no provider keys gives null rather than an empty map, the same as an
		// unknown profile does.
		assertNull(context.getProfileCloudStorageProviders("rtmp"));
		assertNull(context.getProfileCloudStorageProviders("none"));
		assertEquals(2, context.getProfileNames().size());
	}
}
