package com.lanteza.wms.media.h265;

import com.lanteza.wms.media.h264.H264CodecConfigParts;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameter set NAL units taken out of an hvcC codec config.
 */
public class H265CodecConfigParts extends H264CodecConfigParts
{
	/**
	 * Only the first VPS is kept; later ones passed to addVPS are dropped.
	 */
	public byte[] vps = null;
	// all sequence parameter sets; sps is the first
	public List<byte[]> psps = null;

	public void addVPS(byte[] nal)
	{
		if (this.vps == null)
			this.vps = nal;
	}

	public void addSPS(byte[] nal)
	{
		// psps collects every SPS in arrival order, in addition to whatever the base class keeps.
		super.addSPS(nal);
		if (this.psps == null)
			this.psps = new ArrayList<byte[]>();
		this.psps.add(nal);
	}

	/**
	 * RFC 7798 sprop-vps: base64 of the VPS.
	 */
	public String getSpropVPS()
	{
		return this.vps == null ? null : java.util.Base64.getEncoder().encodeToString(this.vps);
	}

	/**
	 * RFC 7798 sprop-sps: base64 of each SPS, comma separated.
	 */
	public String getSpropSPS()
	{
		if (this.psps != null)
			return toBase64List(this.psps);
		// Falls back to the single sps when psps was never filled.
		return this.sps == null ? null : java.util.Base64.getEncoder().encodeToString(this.sps);
	}

	/**
	 * RFC 7798 sprop-pps: base64 of each PPS, comma separated.
	 */
	public String getSpropPPS()
	{
		return toBase64List(this.ppss);
	}

	private static String toBase64List(List<byte[]> nals)
	{
		// Returns null rather than an empty string when there is nothing to list.
		if (nals == null || nals.isEmpty())
			return null;
		StringBuffer st = new StringBuffer();
		for (byte[] nal : nals)
		{
			if (st.length() > 0)
				st.append(",");
			st.append(java.util.Base64.getEncoder().encodeToString(nal));
		}
		return st.toString();
	}
}
