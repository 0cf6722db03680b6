/*
 * Holds the video renditions of a live playlist keyed by bitrate string, in the order they were
 * put, and keeps each entry's index equal to its position in that order after every put and remap.
 * The entry map methods synchronize on the playlist. The audio stream name and bitrate and the
 * entry bitrate and type fields are plain values set and read on their own.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live Smooth Streaming SMIL playlist: the video renditions by bitrate in playlist order, the
 * audio rendition's stream name and bitrate, and the bitrates and type of the first rendition.
 */
public class SmoothStreamingLivePlaylist
{
	/**
	 * Insertion order is the playlist order that get(int) and updateIndexes rely on; putting a
	 * bitrate that is already present replaces its entry but keeps its original position.
	 */
	private LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		entries.put(bitrate, entry);
		// Renumbers every entry after each put; for example, putting "300000" then "800000" gives
		// them indexes 0 and 1.
		updateIndexes();
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	// the entry at this position in playlist order, null when there is none
	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Copies the values into a new list on each call, so each lookup walks the whole map.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(SmoothStreamingLivePlaylistEntry entry : entries.values())
			streamNames.add(entry.getStreamName());
		return streamNames;
	}

	// re-keys the entries (old bitrate -> new bitrate), keeping playlist order; entries not in
	// the map keep their bitrate
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for(Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			// For example, a map of {"300000" -> "312000"} moves that entry to key "312000" and
			// sets its bitrate to match; if two old keys map to the same new bitrate, the later
			// entry replaces the earlier one in the first one's position.
			String bitrate = bitrateMap.get(entry.getKey());
			if (bitrate == null)
				bitrate = entry.getKey();
			entry.getValue().setBitrate(bitrate);
			remapped.put(bitrate, entry.getValue());
		}
		// The map may have shrunk through such collisions, so the indexes are rebuilt from the new
		// order.
		entries = remapped;
		updateIndexes();
	}

	/**
	 * Called only from put and remapBitrates, which already hold the playlist's lock.
	 */
	private void updateIndexes()
	{
		int index = 0;
		for(SmoothStreamingLivePlaylistEntry entry : entries.values())
			entry.setIndex(index++);
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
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
