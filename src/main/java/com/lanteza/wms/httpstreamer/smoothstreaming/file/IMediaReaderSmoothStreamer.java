/*
 * Declares the reader the Smooth Streaming index works through. It is set up with an application
 * instance, stream and media name, indexes each index entry's fragments, and returns one audio or
 * video fragment for an entry and bitrate. It also holds the Smooth Streaming media version, the
 * audio and video flags and the HTTP streamer session as properties.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Media reader that indexes a VOD file into Smooth Streaming fragments and reads one audio or
 * video fragment (moof and mdat) by its start timecode.
 */
public interface IMediaReaderSmoothStreamer
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName);

	public void open(String basePath, String mediaName);

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry e);

	/**
	 * Both fragment getters return the fragment together with fillSuccessful, which tells whether
	 * it was read completely.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry e, long chunkTargetTimecode, int bitrate);

	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry e, long timecode, int bitrate);

	public int getSmoothStreamingMediaMajorVersion();

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);

	public int getSmoothStreamingMediaMinorVersion();

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);

	public boolean isSmoothVideo();

	public void setSmoothVideo(boolean isSmoothVideo);

	public boolean isSmoothAudio();

	public void setSmoothAudio(boolean isSmoothAudio);

	public IHTTPStreamerSession getHttpStreamerSession();

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
