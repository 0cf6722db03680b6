/*
 * Pairs integer type and codec values with an IMediaCodecInfo, which may be null, and formats all
 * three for debug output.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type = 0;
	public int codec = 0;
	public IMediaCodecInfo codecInfo = null;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	
	public String toString()
	{
		String debug = String.format(Base64.indexOf(-27 - -52,""),type,codec,codecInfo);
		return debug;
	}
}
