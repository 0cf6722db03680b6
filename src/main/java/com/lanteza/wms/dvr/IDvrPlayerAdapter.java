/*
 * Per-format builder of DVR playlists. It decides a stream version for a stream name, checks
 * whether a playlist can be served yet, estimates a bitrate for a channel type at a timecode, and
 * builds playlist requests from user query parameters. Each check and request method has a
 * single-store and a store-list overload; the list forms serve one request from several stores.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

/**
 * Builds the DVR playlists of one HTTP streaming format.
 */
public interface IDvrPlayerAdapter
{
	public void setEnableDataEvents(boolean enableDataEvents);

	public String determineStreamVersion(IDvrStreamManager streamManager, String streamName);

	public boolean isPlaylistReady(IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest);

	public boolean isPlaylistReady(List<IDvrStreamStore> streamStores, DvrPlaylistRequest playlistRequest);

	public int calcBitrate(IDvrStreamStore streamStore, int type, long timeCode);

	/**
	 * The request built here carries a time scale; one in packet or UTC time can be turned into
	 * DVR time with DvrTimeScaleUtils.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> userQueryParams);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> userQueryParams);

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
