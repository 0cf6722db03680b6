package com.lanteza.wms.dvr;

/**
 * Converts playlist requests to DVR time.
 */
public class DvrTimeScaleUtils
{
	/**
	 * @return the request in DVR time (the request itself if it is in DVR time already or there is no
	 *         time map), null for a null request
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		// A null time scale is treated like DVR time, so the same request object comes back.
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME || timeMap == null)
			return request;

		// A new request is built, so the caller's request is left as it was.
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);

		long start = timeMap.toDvr(request.getPlaylistStart(), timeScale);
		// A start before the recording, which maps to a negative DVR time, becomes 0.
		dvrRequest.setPlaylistStart(Math.max(start, 0));

		if (request.hasSpecifiedEnd())
		{
			long end = timeMap.toDvr(request.getPlaylistEnd(), timeScale);
			// A negative end is not copied, so the new request keeps no end taken from this
			// request.
			if (end >= 0)
				dvrRequest.setPlaylistEnd(Math.max(end, dvrRequest.getPlaylistStart()));
		}

		return dvrRequest;
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore streamStore, DvrPlaylistRequest request)
	{
		// A missing store or manifest leaves the map null, and the request is returned unchanged.
		IDvrTimeMap timeMap = null;
		if (streamStore != null && streamStore.getManifest() != null)
			timeMap = streamStore.getManifest().getTimeMap();

		return convertToDvrTimeScale(timeMap, request);
	}
}
