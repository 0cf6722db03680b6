package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * The Verimatrix resource a stream is mapped to: the resource label, the number of key positions,
 * the key rotation interval and the key ids with the positions they hold.
 */
public class VerimatrixResourceToStream
{
	public String streamName = null;
	// resource label
	public String b = null;
	/**
	 * Keys rotate only when both positionCount and keyRotateInterval are above 0.
	 */
	public long positionCount = 1;
	// 0: the key does not rotate
	public int keyRotateInterval = 0;
	public List<String> keyIds = new ArrayList<String>();
	/**
	 * Indexed by rotation index; when an index has no entry, the index itself is the position.
	 */
	public List<Long> positions = new ArrayList<Long>();
}
