package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One video rendition of a live Smooth Streaming SMIL playlist: the bitrate that keys it (which
 * may be remapped to the measured bitrate), the bitrate the playlist gave, its stream name and
 * extension, the rendition's bitrates and type, and its position in the playlist.
 */
public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * This is the 0-based position in the owning playlist. SmoothStreamingLivePlaylist renumbers
	 * it after every put and remap.
	 */
	private int index = 0;
	private String bitrate = null;
	private int bitrateNum = 0;
	private String playlistBitrate = null;
	private String streamName = null;
	private String streamExt = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * The playlist sets this when it remaps bitrates, so that it matches the map key. Changing it
	 * on an entry already in a playlist leaves that playlist's key unchanged.
	 */
	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
