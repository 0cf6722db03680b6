/*
 * Holds the video pipeline settings for a transcoder stream: an integer implementation selector, a
 * GPU id that starts at -1, and a property set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamPipelineVideo
{
	private WMSProperties properties = new WMSProperties();
	private int implementation = 0;
	private int gpuId = -1;

	public TranscoderStreamPipelineVideo()
	{
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	/**
	 * Returns the live property object, so callers change this pipeline's properties in place.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

}
