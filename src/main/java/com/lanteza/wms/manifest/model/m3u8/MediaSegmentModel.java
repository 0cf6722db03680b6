package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * One media segment of a playlist: its URI and duration (the EXTINF line), the tags written
 * in front of it (EXT-X-MAP, EXT-X-DISCONTINUITY, ...), and the segment data and packetizer
 * chunk it was made from.
 */
public class MediaSegmentModel
{
	protected URI uri = null;
	/**
	 * Written with three decimals as EXTINF and rounded into the target duration.
	 */
	protected double duration = 0;
	/**
	 * Written in list order in front of the segment's parts and EXTINF line.
	 */
	protected List<TagModel> tags = new ArrayList<TagModel>();
	protected PacketFragmentList fragmentList = null;
	protected IMediaSegment chunkInfoCupertino = null;
	
	public URI getUri()
	{
		return uri;
	}
	
	public void setUri(URI uri)
	{
		this.uri = uri;
	}
	
	/**
	 * Duration in seconds.
	 */
	public double getDuration()
	{
		return duration;
	}
	
	public void setDuration(double duration)
	{
		this.duration = duration;
	}
	
	public List<TagModel> getTags()
	{
		return tags;
	}
	
	public void addTag(TagModel tag)
	{
		tags.add(tag);
	}
	
	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}
	
	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
	
	public IMediaSegment getChunkInfoCupertino()
	{
		return chunkInfoCupertino;
	}
	
	public void setChunkInfoCupertino(IMediaSegment chunkInfoCupertino)
	{
		this.chunkInfoCupertino = chunkInfoCupertino;
	}
}
