package com.lanteza.wms.media.model;

/**
 * Codec facts of a stream (audio or video) that can be stored with dvr chunks.
 */
public interface IMediaCodecInfo
{
	public int getCodecId();

	public byte[] getCodecConfig();

	public int getSerializeSize();

	/**
	 * serialize and deserialize both return the index just past the bytes they handled.
	 */
	public int serialize(byte[] buffer, int offset);

	public byte[] serialize();

	public int deserialize(byte[] buffer, int offset, int size);
}
