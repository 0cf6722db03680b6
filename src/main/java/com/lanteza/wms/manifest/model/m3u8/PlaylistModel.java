package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.wms.manifest.model.ManifestModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.writer.m3u8.PlaylistWriter;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An m3u8 playlist (RFC 8216): where it is published (its URI), its compatibility version and
 * its playlist tags in order. As such it is a master playlist; MediaPlaylist adds segments.
 */
public class PlaylistModel extends ManifestModel
{
	protected URI uri = null;
	/**
	 * Written as EXT-X-VERSION; stays 3 unless a caller sets it.
	 */
	protected int version = 3;
	protected List<TagModel> tags = new ArrayList<TagModel>();
	
	public URI getUri()
	{
		return uri;
	}
	
	public void setUri(URI uri)
	{
		this.uri = uri;
	}
	
	public int getVersion()
	{
		return version;
	}
	
	public void setVersion(int version)
	{
		this.version = version;
	}
	
	public List<TagModel> getTags()
	{
		return tags;
	}
	
	public void addTag(TagModel tag)
	{
		tags.add(tag);
	}
	
	public boolean isMediaPlaylist()
	{
		return false;
	}
	
	/**
	 * Returns the first playlist tag of the given type, or null.
	 */
	public <T extends TagModel> T findTag(Class<T> tagClass)
	{
		for(TagModel tag : tags)
		{
			// isInstance also matches subclasses, so findTag(TagModel.class) returns the first tag
			// of any kind.
			if (tagClass.isInstance(tag))
				return tagClass.cast(tag);
		}
		return null;
	}
	
	@Override
	public String getManifest()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An unset URI becomes the text "null"; it only labels a write failure in the log.
		new PlaylistWriter(out, String.valueOf(uri)).write(this);
		// The writer encodes in UTF-8, so the bytes are decoded the same way.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
