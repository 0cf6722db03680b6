package com.lanteza.wms.media.opus;

/**
 * Facts of an Opus packet taken from its TOC byte (RFC 6716 3.1).
 */
public class OpusFrame
{
	/**
	 * Stays 0 for empty input or a code 3 packet missing its count byte.
	 */
	protected int samplesPerFrame = 0;

	/**
	 * Samples (at 48 kHz) of all frames of the packet.
	 */
	public int getSamplesPerFrame()
	{
		return this.samplesPerFrame;
	}
}
