package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of encrypting one sample: its initialization vector, the encrypted data (when it was not
 * encrypted in place) and, for sub-sample encryption, the clear/encrypted byte counts of each sub-sample.
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	/**
	 * Stays empty when the sample was encrypted in place.
	 */
	private PacketFragmentList fragments = new PacketFragmentList();
	/**
	 * Kept in the order added. In PlayReadySampleData an empty list gives the sample no sub-sample
	 * entries.
	 */
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Add a sub-sample of clear bytes followed by encrypted bytes.
	 */
	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		PlayReadySubSampleInfo segment = new PlayReadySubSampleInfo();
		segment.bytesClear = bytesClear;
		segment.bytesEncrypted = bytesEncrypted;
		segments.add(segment);
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}
}
