package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameter set NAL units taken out of an avcC codec config.
 */
public class H264CodecConfigParts
{
	// profile_idc, profile compatibility (constraint flags), level_idc: bytes 1-3 of the avcC
	public byte[] profileLevel = null;
	public byte[] sps = null;
	public List<byte[]> ppss = null;

	public void addSPS(byte[] nal)
	{
		if (this.sps == null)
			this.sps = nal;
	}

	public void addPPS(byte[] nal)
	{
		if (this.ppss == null)
			this.ppss = new ArrayList<byte[]>();
		this.ppss.add(nal);
	}

	/**
	 * The RFC 6184 profile-level-id: profile_idc, constraint flags and level_idc as six hex digits.
	 */
	public String getProfileLevelIdStr()
	{
		byte[] pl = this.profileLevel;
		if ((pl == null || pl.length < 3) && this.sps != null && this.sps.length >= 4)
			pl = new byte[] {this.sps[1], this.sps[2], this.sps[3]};
		if (pl == null || pl.length < 3)
			return null;
		return String.format("%02X%02X%02X", pl[0] & 0xFF, pl[1] & 0xFF, pl[2] & 0xFF);
	}

	/**
	 * The RFC 6184 sprop-parameter-sets: base64 of the SPS then each PPS, comma separated.
	 */
	public String getSpropParameterSetsStr()
	{
		if (this.sps == null)
			return null;
		StringBuffer st = new StringBuffer();
		st.append(java.util.Base64.getEncoder().encodeToString(this.sps));
		if (this.ppss != null)
		{
			for (byte[] pps : this.ppss)
				st.append("," + java.util.Base64.getEncoder().encodeToString(pps));
		}
		return st.toString();
	}
}
