/*
 * Checks that a playlist request on the UTC time scale is turned into a DVR time request through
 * the manifest's time map, and that a request already on DVR time is returned unchanged.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrTimeScaleUtilsTest
{
	@Test
	public void utcRequestIsMappedToDvrTime()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 1000, 1000000, new TimeMapRecord(0, 1000, 1000000)));
		entries.add(new DvrManifestTimeMapEntry(1, 5, 10000, 50000, 1020000, new TimeMapRecord(10000, 50000, 1020000)));
		manifest.addToManifest(entries);

		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		// The first record maps UTC 1000000 to DVR 0, so 1005000 gives 5000. The record at UTC
		// 1020000 maps to DVR 10000, so the end of 1021000 gives 11000.
		request.setPlaylistStart(1005000);
		request.setPlaylistEnd(1021000);
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
		assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, dvrRequest.getTimeScale());
		assertEquals(5000, dvrRequest.getPlaylistStart());
		assertEquals(11000, dvrRequest.getPlaylistEnd());

		DvrPlaylistRequest dvrTimeRequest = new DvrPlaylistRequest();
		// The default request is already on DVR time, so the same object is returned.
		assertSame(dvrTimeRequest, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrTimeRequest));
	}
}
