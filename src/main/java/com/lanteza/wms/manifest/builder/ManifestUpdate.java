package com.lanteza.wms.manifest.builder;

import com.lanteza.wms.httpstreamer.PlaylistKey;
import com.lanteza.wms.manifest.model.ManifestModel;

/**
 * A new version of the playlist of one PlaylistKey, as handed to the listeners registered with
 * ManifestService.
 */
public class ManifestUpdate
{
	private final PlaylistKey playlistKey;
	private final ManifestModel manifest;
	
	/**
	 * Keeps the given key and model as references, so later changes to the model show through this
	 * update.
	 */
	public ManifestUpdate(PlaylistKey playlistKey, ManifestModel manifest)
	{
		this.playlistKey = playlistKey;
		this.manifest = manifest;
	}
	
	public PlaylistKey getPlaylistKey()
	{
		return playlistKey;
	}
	
	public ManifestModel getManifest()
	{
		return manifest;
	}
}
