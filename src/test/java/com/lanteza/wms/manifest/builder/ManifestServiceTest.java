/*
 * Checks that a manifest update reaches only listeners registered under an equal playlist key, and
 * only until they unregister. It also checks that the stored playlist can be read back from
 * template values naming the same four key parts, and that removing it leaves nothing to find.
 * Every call goes through ManifestService's static methods, so the registration and the stored
 * manifest are shared state. The steps must run in the order written.
 */
package com.lanteza.wms.manifest.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.httpstreamer.PlaylistKey;
import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;

public class ManifestServiceTest
{
	@Test
	public void updatesReachListenersOfAnEqualKeyUntilUnregistered()
	{
		final List<ManifestUpdate> updates = new ArrayList<ManifestUpdate>();
		Consumer<ManifestUpdate> listener = update -> updates.add(update);
		// A separate but equal key is built for each call, so lookups depend on key equality
		// rather than on the same instance.
		ManifestService.registerManifestRequest(new PlaylistKey("live", "_definst_", "cam1", "video"), listener);
		
		MediaPlaylist playlist = new MediaPlaylist();
		ManifestService.updateManifest(new PlaylistKey("live", "_definst_", "cam1", "video"), playlist);
		// This key differs only in content type ("audio"), so the listener is not called and the
		// count stays at 1.
		ManifestService.updateManifest(new PlaylistKey("live", "_definst_", "cam1", "audio"), new MediaPlaylist());
		assertEquals(1, updates.size());
		// The update carries the very instance passed in, not a copy.
		assertSame(playlist, updates.get(0).getManifest());
		
		Map<String, Object> templateValues = new HashMap<String, Object>();
		templateValues.put(ManifestService.TEMPLATE_APPNAME, "live");
		templateValues.put(ManifestService.TEMPLATE_APPINSTANCENAME, "_definst_");
		templateValues.put(ManifestService.TEMPLATE_STREAMNAME, "cam1");
		templateValues.put(ManifestService.TEMPLATE_CONTENTTYPE, "video");
		// The four template entries match the video key, so the lookup finds the playlist stored
		// by the update above.
		assertSame(playlist, ManifestService.getManifestModel(templateValues, null, null));
		
		ManifestService.unRegisterManifestRequest(new PlaylistKey("live", "_definst_", "cam1", "video"), listener);
		ManifestService.updateManifest(new PlaylistKey("live", "_definst_", "cam1", "video"), new MediaPlaylist());
		// After unregistering, the new update is not delivered and the count stays at 1.
		assertEquals(1, updates.size());
		
		ManifestService.removeManifest(new PlaylistKey("live", "_definst_", "cam1", "video"));
		// Once removed, the same lookup returns null.
		assertNull(ManifestService.getManifestModel(templateValues, null, null));
	}
}
