package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

/**
 * Index of one Smooth Streaming VOD presentation (a file or a SMIL playlist) for an HTTP streamer
 * session: its audio and video entries by bitrate, the client manifest, its fragments and its
 * PlayReady encryption.
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * playStart, playDuration and playSeek are in milliseconds; 0 or less means none was given
	 * with the request.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appCtx, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String transcodeNGRP);

	public void open();

	public void indexFile();

	public void close();

	public String getPlaylistStr();

	public List<String> getStreamNames();

	public SmoothStreamerFileFragmentList getFragment(int chunkType, int idx, long chunkTimecode, boolean append);

	public IHTTPStreamerSession getHttpStreamerSession();

	public IHTTPStreamerApplicationContext getAppContext();

	public PlayReadyKeyInfo getPlayReadyKeyInfo();

	public PlayReadyEncryptor getPlayReadyEncryptorAudio();

	public PlayReadyEncryptor getPlayReadyEncryptorVideo();

	/**
	 * Start of the first video fragment in milliseconds. With a play start, audio indexing aligns
	 * its first fragment to this value.
	 */
	public long getIndexVideoStartTimecode();

	public void setIndexVideoStartTimecode(long startTimecode);

	/**
	 * When false, each fragment is encrypted with a copy of getEncryptionIVBytes that is made
	 * unique per fragment and bitrate.
	 */
	public boolean isEncryptionRandomIV();

	public byte[] getEncryptionIVBytes();

	/**
	 * True after a playlist indexing found no renditions, meaning the media list should be parsed
	 * again.
	 */
	public boolean isReloadMediaList();
}
