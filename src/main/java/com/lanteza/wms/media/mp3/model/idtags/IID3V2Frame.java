package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One ID3v2.4 frame: 10 byte header (id, sync safe size, flags) and a body.
 */
public interface IID3V2Frame
{
	public String getIdStr();

	public void setIdStr(String idStr);

	/**
	 * Key frames are grouped by in ID3Frames; the frame id unless a frame type distinguishes more.
	 */
	public String getMapIdStr();

	public int getFlags();

	public void setFlags(int flags);

	/**
	 * Header plus body size in bytes.
	 */
	public int getSize();

	/**
	 * Must equal the number of bytes serializeBody writes.
	 */
	public int getBodySize();

	public int serialize(byte[] buf, int off);

	public int serializeBody(byte[] buf, int off);

	/**
	 * Implementations treat the third argument as an end position in buf, not as a length.
	 */
	public void deserializeBody(byte[] buf, int off, int bufferSize);
}
