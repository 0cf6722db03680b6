package com.lanteza.wms.amf;

/**
 * One piece of an RTMP message body as it arrived in a chunk.
 */
public class AMFObjChunk
{
	/**
	 * offset and len mark the used part of buffer; AMFObj.addChunk always gives its own copy
	 * starting at 0.
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
