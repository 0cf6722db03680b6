package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

/**
 * Smooth Streaming settings of one application instance, read from the HTTP streamer properties
 * (property names as the getters): cache control headers, the video FourCC written to manifests
 * for H.264, how far (milliseconds) a live video fragment request may miss a fragment start, the
 * live playlist length needed before the first manifest, the answer to a request for a read-ahead
 * fragment that is not made yet, and whether SMIL bitrates or measured bitrates name renditions.
 */
public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	private String cacheControlPlaylist = "max-age=1";
	private String cacheControlMediaChunk = "max-age=86400";
	private String cacheControlDataChunk = "max-age=86400";
	private String h264CodecId = "H264";
	/**
	 * Milliseconds; 0 means a live video fragment request must hit a fragment start exactly.
	 */
	private int keyFrameAlignmentTolerance = 0;
	/**
	 * Milliseconds of live playlist needed before the first manifest; 20 seconds by default.
	 */
	private int minPlaylistStartDuration = 20000;
	private boolean respondImmediatelyOnReadAheadFragmentNotReady = false;
	/**
	 * HTTP status sent for a read-ahead fragment that is not made yet, when answering at once is
	 * on.
	 */
	private int readAheadFragmentNotReadyStatus = 412;
	private boolean smoothStreamingUseSMILBitrates = false;

	/**
	 * Each property read falls back to the field's current value, so a property left unset keeps
	 * the default above.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);

		WMSProperties props = getProperties();

		cacheControlPlaylist = props.getPropertyStr("cacheControlPlaylist", cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr("cacheControlMediaChunk", cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr("cacheControlDataChunk", cacheControlDataChunk);
		h264CodecId = props.getPropertyStr("h264CodecId", h264CodecId);
		keyFrameAlignmentTolerance = props.getPropertyInt("keyFrameAlignmentTolerance", keyFrameAlignmentTolerance);
		minPlaylistStartDuration = props.getPropertyInt("minPlaylistStartDuration", minPlaylistStartDuration);
		respondImmediatelyOnReadAheadFragmentNotReady = props.getPropertyBoolean("respondImmediatelyOnReadAheadFragmentNotReady", respondImmediatelyOnReadAheadFragmentNotReady);
		readAheadFragmentNotReadyStatus = props.getPropertyInt("readAheadFragmentNotReadyStatus", readAheadFragmentNotReadyStatus);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean("smoothStreamingUseSMILBitrates", smoothStreamingUseSMILBitrates);
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public boolean isRespondImmediatelyOnReadAheadFragmentNotReady()
	{
		return respondImmediatelyOnReadAheadFragmentNotReady;
	}

	public int getReadAheadFragmentNotReadyStatus()
	{
		return readAheadFragmentNotReadyStatus;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}
}
